package zhang.zhe.tingke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.TingkeServer;

/** Shared steps of the tests: the web stand-in, the network switch and waiting on worker threads. */
public class TestSupport {
	/** Starts the web stand-in, unless one already listens on port 80 (the README's start command). */
	public static void startServer() {
		try {
			TingkeServer.start(80);
		} catch (java.io.UncheckedIOException e) {
			if (!(e.getCause() instanceof java.net.BindException)) {
				throw e;
			}
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until the condition holds, for work that a screen hands to a thread. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next screen the app starts and returns its intent. */
	public static Intent nextStarted() {
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return found[0];
	}

	public static String register(String name, String password) throws Exception {
		java.util.Map<String, String> map = new java.util.HashMap<String, String>();
		map.put("username", name);
		map.put("password", password);
		return new org.json.JSONObject(zhang.zhe.tingke.util.HttpUtil.postRequest(
				"http://server.example/tingke/appReg.json", map)).getString("userId");
	}
}
