/*
 * Exercises the settings screen under Robolectric against the stub server started before each
 * test: template choice, push switch, download of the school and outline files, password change,
 * the about and update log screens, and screen relay. Settings go into the UserInfo preferences
 * when btn_ok is pressed, so several tests press OK and then open a fresh SettingActivity to check
 * what was kept. Relay tests also reach into SettingActivity's static socketFile by reflection to
 * see that stopping closes the connection.
 */
package zhang.zhe.tingke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.SocketFile;
import zhang.zhe.tingke.view.SlipButton;

/** Jobs of the settings: template, push, data update, password, about, update log and the relay. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private SharedPreferences prefs;
	private File dir;

	@Before
	public void setUp() {
		startServer();
		// The same preferences file the screen writes, read directly to check what was kept.
		prefs = app().getSharedPreferences("UserInfo", 0);
		// Declare.userId is a static shared by all tests, so it is reset to empty before each one.
		Declare.userId = "";
		// what WelcomeActivity makes at the start
		dir = new File(Environment.getExternalStorageDirectory(), "tingke");
		// The screenshot folder the relay writes into, made as at app start.
		new File(dir, "tempShot").mkdirs();
	}

	private static SettingActivity open() {
		return Robolectric.setupActivity(SettingActivity.class);
	}

	@Test
	public void mainMenuOpensSettingsAndTemplateIsKept() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.setting).performClick();
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
		SettingActivity s = open();
		s.findViewById(R.id.rb_moban3).performClick();
		s.findViewById(R.id.btn_ok).performClick();
		assertTrue(s.isFinishing());
		assertEquals(3, prefs.getInt("moban", 0));
		// A screen opened anew must show the saved template as checked.
		assertTrue(((RadioButton) open().findViewById(R.id.rb_moban3)).isChecked());
	}

	@Test
	public void pushSwitchStopsAndStartsPush() {
		// bound, as after the welcome screen's start
		PushManager.startWork(app(), 0, "key");
		shadowOf(Looper.getMainLooper()).idle();
		SettingActivity s = open();
		SlipButton slip = (SlipButton) s.findViewById(R.id.slipBtn);
		assertTrue(slip.isChecked());
		// The switch alone changes nothing; the push preference and PushManager change only after
		// OK.
		slip.performClick();
		s.findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("push", true));
		assertFalse(PushManager.isStarted());
		s = open();
		slip = (SlipButton) s.findViewById(R.id.slipBtn);
		assertFalse(slip.isChecked());
		slip.performClick();
		s.findViewById(R.id.btn_ok).performClick();
		assertTrue(prefs.getBoolean("push", false));
		assertTrue(PushManager.isStarted());
	}

	@Test
	public void schoolAndOutlineReplacedFromServer() throws Exception {
		SettingActivity s = open();
		s.findViewById(R.id.cb_school).performClick();
		s.findViewById(R.id.cb_outline).performClick();
		s.findViewById(R.id.btn_ok).performClick();
		// The screen finishes only after the downloads, so the test polls instead of asserting at
		// once.
		waitFor(s::isFinishing);
		assertTrue(read(new File(dir, "school.xml")).contains("苏州市第五中学"));
		assertTrue(read(new File(dir, "outline.xml")).contains("03dtnl"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void changePassword(SettingActivity s, String old, String pw, String pw1) {
		s.findViewById(R.id.btn_modi_password).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_orgi_password)).setText(old);
		((EditText) d.findViewById(R.id.et_new_password)).setText(pw);
		((EditText) d.findViewById(R.id.et_new_password1)).setText(pw1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's click handling before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changePasswordChecksAndSaves() throws Exception {
		Declare.userId = register("user" + System.nanoTime(), "old");
		SettingActivity s = open();
		// Empty and mismatched passwords are refused at once, without the server.
		changePassword(s, "old", "", "new");
		assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
		changePassword(s, "old", "new", "other");
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		changePassword(s, "wrong", "new", "new");
		// Checking the old password needs the server, so these two outcomes are polled.
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		changePassword(s, "old", "new", "new");
		waitFor(() -> "恭喜您，修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		// A successful change also stores the new password in the preferences.
		assertEquals("new", prefs.getString("password", ""));
	}

	@Test
	public void aboutShowsVersionAndUpdateLogOpens() {
		SettingActivity s = open();
		s.findViewById(R.id.btn_about_us).performClick();
		AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class, nextStarted()).setup().get();
		assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		s.findViewById(R.id.btn_update_log).performClick();
		UpdateLogActivity log = Robolectric.buildActivity(UpdateLogActivity.class, nextStarted()).setup().get();
		assertEquals(app().getString(R.string.update_log),
				((TextView) log.findViewById(R.id.tv_update_log)).getText().toString());
		shadowOf(log).clickMenuItem(android.R.id.home);
		assertTrue(log.isFinishing());
	}

	private static MenuItem relayItem(SettingActivity s) {
		// Builds the options menu on a fresh menu; the relay entry is its first item.
		RoboMenu menu = new RoboMenu(s);
		s.onCreateOptionsMenu(menu);
		return menu.getItem(0);
	}

	private static int shots(File d) {
		return d.list().length;
	}

	@Test
	public void relaySendsScreenshotsUntilStopped() throws Exception {
		SettingActivity s = open();
		s.onOptionsItemSelected(relayItem(s));
		// Without a relay address, starting is refused with a toast.
		assertEquals("请先设置转播地址~", ShadowToast.getTextOfLatestToast());

		File out = Files.createTempDirectory("relay").toFile();
		// The stub relay listens on port 9091 and stores each received screenshot in out.
		stubs.TingkeServer.startRelay(9091, out);
		((EditText) s.findViewById(R.id.et_zhuanbo)).setText("127.0.0.1:9091");
		s.findViewById(R.id.btn_ok).performClick();
		s = open();
		MenuItem item = relayItem(s);
		// The item's title flips between start and stop each time it is selected.
		assertEquals("开始转播", item.getTitle());
		s.onOptionsItemSelected(item);
		assertEquals("停止转播", item.getTitle());
		waitFor(() -> shots(out) >= 2);
		byte[] png = Files.readAllBytes(out.listFiles()[0].toPath());
		// The received files start with the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		Field held = SettingActivity.class.getDeclaredField("socketFile");
		held.setAccessible(true);
		Field socket = SocketFile.class.getDeclaredField("socket");
		socket.setAccessible(true);
		// held.get(null) reads a static field, so the connection stays reachable from any screen.
		Socket connection = (Socket) socket.get(held.get(null));

		s.onOptionsItemSelected(item);
		// Stopping sets the app's relay state back to start and closes the socket.
		assertEquals("开始转播", ((Declare) app()).getZhuanboState());
		assertTrue(connection.isClosed());
		shadowOf(Looper.getMainLooper()).idle();
		File local = new File(dir, "tempShot");
		int made = shots(local);
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		// After 2.5 s no new screenshot has been made, so stopping also stops the local capture.
		assertEquals(made, shots(local));

		// without the screenshot folder a tick is skipped and the relay goes on
		for (File shot : local.listFiles())
			shot.delete();
		local.delete();
		// With the screenshot folder gone, the relay restarts and keeps running.
		s.onOptionsItemSelected(item);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("停止转播", item.getTitle());
		// Stops the relay so it does not keep running after the test.
		s.onOptionsItemSelected(item);
	}
}
