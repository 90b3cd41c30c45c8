/*
 * Push helpers. setBind writes the bind flag to the private "push" preferences under bind_flag,
 * and hasBind reads it, giving false before any write. getMetaValue reads a string from the
 * application's manifest meta-data.
 */
package zhang.zhe.tingke.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 推送相关：是否已绑定（推送接收器绑定成功后记录），以及读取清单中的meta-data
 */
public class Utils {
	private static final String PREFS = "push";
	private static final String KEY_BIND = "bind_flag";

	public static boolean hasBind(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BIND, false);
	}

	public static void setBind(Context context, boolean flag) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_BIND, flag);
		// commit stores synchronously, so a hasBind call right after sees the new value.
		editor.commit();
	}

	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Null when the manifest has no meta-data, the key is absent, or the package lookup
			// fails.
			return ai.metaData == null ? null : ai.metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
