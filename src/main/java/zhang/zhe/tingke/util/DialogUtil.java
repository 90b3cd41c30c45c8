/*
 * Shows a non-cancelable message dialog with a single 确定 button; when closeActivity is true,
 * pressing the button finishes the activity.
 */
package zhang.zhe.tingke.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 显示只有“确定”按钮的提示框；closeActivity为true时点击后关闭当前Activity
 */
public class DialogUtil {
	public static void showDialog(final Context ctx, String msg, boolean closeActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(msg).setCancelable(false);
		if (closeActivity) {
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				// In this case ctx must be an Activity, or the cast fails when the button is
				// pressed.
				public void onClick(DialogInterface dialog, int which) {
					((Activity) ctx).finish();
				}
			});
		} else {
			builder.setPositiveButton("确定", null);
		}
		builder.create().show();
	}
}
