package zhang.zhe.tingke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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

	/** Storage mounted and the media store the camera intents ask, as on a device. */
	public static void cameraReady() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/**
	 * The system's media store: the platform has it scan a file:// capture target and puts the Uri
	 * it answers into the intent; this one answers the file's own Uri.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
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

	/** A press of the back key, down and up, as a device delivers it. */
	public static void pressBack(android.app.Activity a) {
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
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
