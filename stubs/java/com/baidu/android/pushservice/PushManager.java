/*
 * Stand-in for the push service's client: remembers whether work was started and which tags are
 * set, and on startWork reports a successful bind to the app's push receiver, as the service did
 * once it had connected, and on stopWork reports an unbind the same way. No push server is contacted.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushManager {
	private static boolean started;
	private static final Set<String> tags = new LinkedHashSet<String>();

	public static void startWork(Context context, int loginType, String apiKey) {
		started = true;
		Intent intent = result(context, PushMessageReceiver.METHOD_BIND);
		intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, apiKey + "-user");
		intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void stopWork(Context context) {
		started = false;
		context.sendBroadcast(result(context, PushMessageReceiver.METHOD_UNBIND));
	}

	/** A successful result of the given method, for the app's push receiver. */
	private static Intent result(Context context, String method) {
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_METHOD, method);
		intent.putExtra(PushMessageReceiver.EXTRA_ERROR, 0);
		return intent;
	}

	public static boolean isStarted() {
		return started;
	}

	public static void setTags(Context context, List<String> newTags) {
		tags.addAll(newTags);
	}

	public static void delTags(Context context, List<String> oldTags) {
		tags.removeAll(oldTags);
	}

	public static Set<String> getTags() {
		return tags;
	}
}
