/*
 * Stand-in for the crash-log collection service: keeps its settings and uploads nothing, so the
 * upload address the app names is never contacted.
 */
package com.qihoo.linker.logcollector;

import android.content.Context;

import com.qihoo.linker.logcollector.upload.HttpParameters;

public class LogCollector {
	private static Context context;
	private static String uploadUrl;
	private static HttpParameters params;
	private static boolean debugMode;

	public static void init(Context c, String url, HttpParameters p) {
		context = c;
		uploadUrl = url;
		params = p;
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** The real service sent the collected logs here; the stand-in has none to send. */
	public static void upload(boolean wifiOnly) {
	}
}
