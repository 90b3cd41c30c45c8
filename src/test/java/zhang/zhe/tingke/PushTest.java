/*
 * Robolectric tests of the push entry points. A pushed message or a notification click, broadcast
 * to the app's own package, must open DaitingkeShowActivity in a new task. A message passes its
 * raw text in "str", while a click passes each custom-content field as its own extra and sets
 * "fromPush". A JSON invitation stored from the show screen becomes a pending course whose designs
 * come from the server. PushManager.startWork must leave a bind that Utils.hasBind reports.
 */
package zhang.zhe.tingke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;

import zhang.zhe.tingke.service.Utils;
import zhang.zhe.tingke.util.DatabaseHelper;

/** Job 23: a pushed message or a notification click opens the pending course; a bind is remembered. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The invitation uses short keys, as the screen checks show: s is the school, i the inviter, c
	 * the course name and ca the address; iid and pid are the ids stored as inviteid and parentid.
	 */
	static final String INVITATION = "{\"sid\":\"0010010001\",\"s\":\"示例学院\","
			+ "\"tid\":\"53c79f6c972a83770a636137\",\"t\":\"李明\",\"iid\":\"7\",\"i\":\"王老师\","
			+ "\"oid\":\"1001000100010001\",\"o\":\"01aoe\",\"c\":\"拼音aoe\",\"ct\":\"2030-09-01 08:00\","
			+ "\"ca\":\"三楼301\",\"pid\":\"2001\",\"did\":\"d1\"}";

	/** Delivers a push the way the stand-in does: a broadcast to the app's package. */
	private static Intent push(String action, String key, String value) {
		Intent intent = new Intent(action);
		// Setting the package limits delivery to this app's receivers, and idling the main looper
		// delivers the broadcast.
		intent.setPackage(app().getPackageName());
		intent.putExtra(key, value);
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = nextStarted();
		assertEquals(DaitingkeShowActivity.class.getName(), started.getComponent().getClassName());
		// The screen is started from a receiver, not from an activity, so FLAG_ACTIVITY_NEW_TASK
		// is required.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return started;
	}

	@Test
	public void pushedInvitationOpensPendingCourse() {
		Intent show = push(PushMessageReceiver.ACTION_MESSAGE, PushMessageReceiver.EXTRA_MESSAGE, INVITATION);
		assertEquals(INVITATION, show.getStringExtra("str"));
		assertFalse(show.getBooleanExtra("fromPush", false));
		// The server must run before setup, because storing the course fetches the designs of
		// parent course 2001.
		startServer();
		DaitingkeShowActivity screen = Robolectric.buildActivity(DaitingkeShowActivity.class, show).setup().get();
		assertEquals("示例学院", text(screen, R.id.schoolName));
		assertEquals("王老师", text(screen, R.id.inviteName));
		assertEquals("拼音aoe", text(screen, R.id.courseName));
		assertEquals("三楼301", text(screen, R.id.courseAddress));
		screen.findViewById(R.id.btn_addDaiTingke).performClick();
		assertEquals(DaitingkeActivity.class.getName(), nextStarted().getComponent().getClassName());
		// stored as a pending course, with the designs the server keeps for its parent course
		SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase();
		Cursor c = db.rawQuery("select _id, is_started, have_design, inviteid, parentid from course_record where name=?",
				new String[] { "拼音aoe" });
		assertTrue(c.moveToFirst());
		assertEquals("F", c.getString(1));
		assertEquals("T", c.getString(2));
		assertEquals("7", c.getString(3));
		assertEquals("2001", c.getString(4));
		// Parent course 2001 has three designs on the server, so three course_design rows are
		// stored, and have_design is 'T'.
		assertEquals(3, db.rawQuery("select * from course_design where pid=?", new String[] { c.getString(0) }).getCount());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pushedTextGoesToPendingCourseScreen() {
		Intent show = push(PushMessageReceiver.ACTION_MESSAGE, PushMessageReceiver.EXTRA_MESSAGE, "明天开会");
		assertEquals("明天开会", show.getStringExtra("str"));
		// Text that is not an invitation makes the show screen forward it to ShowMessageActivity.
		Robolectric.buildActivity(DaitingkeShowActivity.class, show).setup();
		Intent message = nextStarted();
		ShowMessageActivity screen = Robolectric.buildActivity(ShowMessageActivity.class, message).setup().get();
		assertEquals("明天开会", text(screen, R.id.showmsg));
	}

	@Test
	public void notificationClickOpensCourseFromCustomContent() {
		String custom = "{\"schoolId\":\"0010010001\",\"schoolName\":\"示例学院\",\"teacherId\":\"t1\","
				+ "\"teacherName\":\"李明\",\"inviteId\":\"7\",\"inviteName\":\"王老师\","
				+ "\"outlineId\":\"1001000100010001\",\"outlineName\":\"01aoe\",\"courseName\":\"拼音aoe\","
				+ "\"courseTime\":\"2030-09-01 08:00\",\"courseAddress\":\"三楼301\",\"parentId\":\"p1\","
				+ "\"designId\":\"d1\"}";
		// Each custom-content field arrives as an extra under the same key, so the show screen
		// needs no JSON parsing on this path.
		Intent show = push(PushMessageReceiver.ACTION_NOTIFICATION_CLICK, PushMessageReceiver.EXTRA_CUSTOM_CONTENT, custom);
		assertTrue(show.getBooleanExtra("fromPush", false));
		assertEquals("示例学院", show.getStringExtra("schoolName"));
		assertEquals("0010010001", show.getStringExtra("schoolId"));
		assertEquals("t1", show.getStringExtra("teacherId"));
		assertEquals("李明", show.getStringExtra("teacherName"));
		assertEquals("7", show.getStringExtra("inviteId"));
		assertEquals("王老师", show.getStringExtra("inviteName"));
		assertEquals("1001000100010001", show.getStringExtra("outlineId"));
		assertEquals("01aoe", show.getStringExtra("outlineName"));
		assertEquals("拼音aoe", show.getStringExtra("courseName"));
		assertEquals("2030-09-01 08:00", show.getStringExtra("courseTime"));
		assertEquals("三楼301", show.getStringExtra("courseAddress"));
		assertEquals("p1", show.getStringExtra("parentId"));
		assertEquals("d1", show.getStringExtra("designId"));
		DaitingkeShowActivity screen = Robolectric.buildActivity(DaitingkeShowActivity.class, show).setup().get();
		assertEquals("李明", text(screen, R.id.teacherName));
		assertEquals("01aoe", text(screen, R.id.outlineName));
		assertEquals("2030-09-01 08:00", text(screen, R.id.courseTime));
	}

	@Test
	public void startWorkRemembersBind() {
		// There is no bind before startWork. The api key is read from the manifest meta-data, and
		// the bind is recorded once the main looper has run.
		assertFalse(Utils.hasBind(app()));
		PushManager.startWork(app(), 0, Utils.getMetaValue(app(), "api_key"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Utils.hasBind(app()));
	}
}
