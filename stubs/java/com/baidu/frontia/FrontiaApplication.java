/*
 * Stand-in for the push SDK's application base class: a plain Application, so that the app's
 * Declare can extend it. The real SDK set up its services here; this stand-in needs none.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
