/*
 * Runs the app's start path under Robolectric and prints the first real screen. It resolves the
 * launcher activity from the package manager, sets it up, then sets up whichever activity it
 * started (taken from nextStarted). It then walks the visible view tree and prints each text, or
 * the bracketed hint when the text is empty.
 */
package zhang.zhe.tingke;

import static zhang.zhe.tingke.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: does the launcher's part, starting the app's launcher screen, then
 * prints the screen the app moves on to and the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		startServer();
		// The launch intent comes from the manifest's launcher entry, so no activity class is
		// hard-coded here.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Robolectric.buildActivity(activityClass(launcher), launcher).setup();
		Intent next = nextStarted();
		Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
		// Loads the class named by the intent's component so Robolectric can build it; an intent
		// with no component would throw here.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// Every TextView, including buttons and edit fields, prints its text. An empty one
			// prints its hint in brackets, such as "[hint]", and "[null]" when it has no hint.
			System.out.println("  " + (tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
