package zhang.zhe.tingke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

import com.baidu.android.pushservice.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;

/** Jobs 1-5: the start, logging in, registering, skipping the login and logging out. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
	private SharedPreferences prefs;
	private String name;

	@Before
	public void setUp() {
		startServer();
		prefs = app().getSharedPreferences("UserInfo", 0);
		Declare.userId = "";
		name = "user" + System.nanoTime();
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void startWithNothingSavedOpensLogin() {
		Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(LoginActivity.class.getName(), screen(nextStarted()));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "tingke/tempShot").isDirectory());
	}

	@Test
	public void startWithSavedLoginOpensMainMenu() throws Exception {
		String userId = register(name, "pw1");
		prefs.edit().putString("username", name).putString("password", "pw1").commit();
		Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(MainActivity.class.getName(), screen(nextStarted()));
		assertEquals(userId, Declare.userId);
		waitFor(() -> new File(Environment.getExternalStorageDirectory(), "tingke/outline.xml").length() > 0);
	}

	@Test
	public void startWithRefusedSavedPasswordOpensLogin() throws Exception {
		register(name, "pw1");
		prefs.edit().putString("username", name).putString("password", "changed").commit();
		Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(LoginActivity.class.getName(), screen(nextStarted()));
	}

	@Test
	public void startOfflineWithSavedUserOpensMainMenu() {
		offline();
		prefs.edit().putString("userId", "1234").commit();
		Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(MainActivity.class.getName(), screen(nextStarted()));
		assertEquals("1234", Declare.userId);
	}

	private LoginActivity login(String user, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.userEditText)).setText(user);
		((EditText) login.findViewById(R.id.pwdEditText)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loginChecksFieldsAndPassword() throws Exception {
		register(name, "right");
		login(name, " ");
		assertEquals("密码是必填项！", dialogMessage());
		login(name, "wrong");
		waitFor(() -> "帐号或密码错误，请重新输入！".equals(dialogMessage()));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void loginOpensMainMenuAndRemembers() throws Exception {
		String userId = register(name, "right");
		LoginActivity login = login(name, "right");
		assertTrue(((CheckBox) login.findViewById(R.id.autologin)).isChecked());
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), screen(next));
		assertEquals(userId, next.getStringExtra("userId"));
		assertEquals("right", prefs.getString("password", ""));
		assertEquals(userId, prefs.getString("userId", ""));
		// the push tags the server gives for the user are set
		assertTrue(PushManager.getTags().contains("user" + userId));
	}

	@Test
	public void loginTakesOverRecordsMadeWhileSkipped() throws Exception {
		String userId = register(name, "right");
		SQLiteDatabase db = new DatabaseHelper(app()).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("userid", "0");
		long id = db.insert("course_record", null, row);
		login(name, "right");
		nextStarted();
		Cursor c = db.rawQuery("select userid from course_record where _id=?", new String[] { "" + id });
		c.moveToFirst();
		assertEquals(userId, c.getString(0));
	}

	private AlertDialog registerDialog(String password, String password1) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.btnRegister).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_reg_username)).setText(name);
		((EditText) dialog.findViewById(R.id.et_reg_password)).setText(password);
		((EditText) dialog.findViewById(R.id.et_reg_password1)).setText(password1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void registerRefusesDifferingPasswords() {
		registerDialog("a", "b");
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void registerCreatesAccountAndOpensMainMenu() {
		registerDialog("pw", "pw");
		assertEquals(MainActivity.class.getName(), screen(nextStarted()));
		assertEquals(name, prefs.getString("username", ""));
		assertTrue(Declare.userId.length() > 2);
	}

	@Test
	public void skipLoginWhenOfflineOpensMainMenuAsUserZero() {
		offline();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.tvTiaoGuo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted();
		Robolectric.buildActivity(MainActivity.class, next).setup();
		assertEquals("0", Declare.userId);
	}

	@Test
	public void logoutForgetsSavedLogin() {
		prefs.edit().putString("username", "a").putString("password", "p").putString("userId", "1234").commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), screen(nextStarted()));
		assertEquals("", prefs.getString("password", "x"));
		assertEquals("", prefs.getString("userId", "x"));
	}
}
