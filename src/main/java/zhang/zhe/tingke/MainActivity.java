/*
 * Main menu screen. On creation it copies any userId extra into the shared Declare.userId and
 * binds four buttons to their screens through open. The logout button opens a confirmation dialog.
 * Confirming it blanks the saved password and userId in the UserInfo preferences and in
 * Declare.userId, starts LoginActivity and finishes this screen so Back cannot return to the menu.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import zhang.zhe.tingke.util.Declare;

/**
 * 主菜单：新建听课、浏览记录、待听课、设置、注销
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 登录或跳过登录时传入的userId（跳过为"0"）
		String userId = getIntent().getStringExtra("userId");
		// A missing extra keeps the value already in Declare.userId rather than overwriting it
		// with null.
		if (userId != null) {
			Declare.userId = userId;
		}

		// 新建听课、浏览记录、待听课、设置
		open(R.id.create, SelectPropertyActivity.class);
		open(R.id.browse, BrowseActivity.class);
		open(R.id.daitingke, DaitingkeActivity.class);
		open(R.id.setting, SettingActivity.class);

		Button btnLogout = (Button) findViewById(R.id.logout);
		btnLogout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(R.string.logout)
						.setMessage(R.string.sure_to_logout)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 忘记保存的密码与userId
								SharedPreferences.Editor edt = getSharedPreferences("UserInfo", MODE_PRIVATE).edit();
								edt.putString("password", "");
								edt.putString("userId", "");
								// commit writes synchronously, so the cleared values are stored
								// before LoginActivity starts.
								edt.commit();
								Declare.userId = "";
								startActivity(new Intent(MainActivity.this, LoginActivity.class));
								finish();
							}
						}).show();
			}
		});
	}

	/**
	 * Makes the button with this id start the given activity class when clicked; screen is final
	 * so the anonymous listener can capture it.
	 */
	private void open(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen));
			}
		});
	}
}
