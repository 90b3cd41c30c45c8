/*
 * Handles push-service callbacks. Bind and unbind results update the stored bind flag through
 * Utils.setBind. Both an incoming message and a tapped notification start DaitingkeShowActivity in
 * a new task. A message passes its text as "str"; a notification passes fromPush plus each KEYS
 * field read from its JSON custom content.
 */
package zhang.zhe.tingke.service;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;

import zhang.zhe.tingke.DaitingkeShowActivity;

/**
 * 推送接收器：绑定成功后记录绑定标志，解绑成功后清除；收到消息或点击通知时打开待听课界面
 */
public class PushReceiver extends PushMessageReceiver {
	// 通知自定义内容中的字段，原样交给待听课界面
	private static final String[] KEYS = { "schoolId", "schoolName", "teacherId", "teacherName",
			"inviteId", "inviteName", "outlineId", "outlineName", "courseName", "courseTime",
			"courseAddress", "parentId", "designId" };

	@Override
	public void onBind(Context context, int errorCode, String userId, String channelId) {
		// 绑定成功
		if (errorCode == 0) {
			Utils.setBind(context, true);
		}
	}

	@Override
	public void onUnbind(Context context, int errorCode) {
		// 解绑成功
		if (errorCode == 0) {
			Utils.setBind(context, false);
		}
	}

	/**
	 * 透传消息：邀请（JSON）由待听课界面显示，其他文字由它转给消息界面
	 */
	@Override
	public void onMessage(Context context, String message, String customContent) {
		Intent intent = new Intent(context, DaitingkeShowActivity.class);
		// A receiver's context is not an activity, so NEW_TASK is needed to start one from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("str", message);
		context.startActivity(intent);
	}

	/**
	 * 点击通知：自定义内容中的课程信息交给待听课界面
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContent) {
		Intent intent = new Intent(context, DaitingkeShowActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fromPush", true);
		try {
			JSONObject json = new JSONObject(customContent);
			for (String key : KEYS) {
				intent.putExtra(key, json.optString(key));
			}
		} catch (JSONException e) {
			// Custom content that is not valid JSON starts no screen at all.
			return;
		}
		context.startActivity(intent);
	}
}
