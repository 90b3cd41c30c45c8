package zhang.zhe.tingke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;

import zhang.zhe.tingke.service.Utils;

/** Job 23: a pushed message or a notification click opens the pending course; a bind is remembered. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String SHOW = "zhang.zhe.tingke.DaitingkeShowActivity";
	static final String INVITATION = "{\"sid\":\"0010010001\",\"s\":\"示例学院\","
			+ "\"tid\":\"53c79f6c972a83770a636137\",\"t\":\"李明\",\"iid\":\"7\",\"i\":\"王老师\","
			+ "\"oid\":\"1001000100010001\",\"o\":\"01aoe\",\"c\":\"拼音aoe\",\"ct\":\"2030-09-01 08:00\","
			+ "\"ca\":\"三楼301\",\"pid\":\"p1\",\"did\":\"d1\"}";

	/** Delivers a push the way the stand-in does: a broadcast to the app's package. */
	private static Intent push(String action, String key, String value) {
		Intent intent = new Intent(action);
		intent.setPackage(app().getPackageName());
		intent.putExtra(key, value);
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = nextStarted();
		assertEquals(SHOW, started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return started;
	}

	@Test
	public void pushedInvitationOpensPendingCourse() {
		Intent show = push(PushMessageReceiver.ACTION_MESSAGE, PushMessageReceiver.EXTRA_MESSAGE, INVITATION);
		assertEquals(INVITATION, show.getStringExtra("str"));
		assertFalse(show.getBooleanExtra("fromPush", false));
	}

	@Test
	public void pushedTextGoesToPendingCourseScreen() {
		Intent show = push(PushMessageReceiver.ACTION_MESSAGE, PushMessageReceiver.EXTRA_MESSAGE, "明天开会");
		assertEquals("明天开会", show.getStringExtra("str"));
	}

	@Test
	public void notificationClickOpensCourseFromCustomContent() {
		String custom = "{\"schoolId\":\"0010010001\",\"schoolName\":\"示例学院\",\"teacherId\":\"t1\","
				+ "\"teacherName\":\"李明\",\"inviteId\":\"7\",\"inviteName\":\"王老师\","
				+ "\"outlineId\":\"1001000100010001\",\"outlineName\":\"01aoe\",\"courseName\":\"拼音aoe\","
				+ "\"courseTime\":\"2030-09-01 08:00\",\"courseAddress\":\"三楼301\",\"parentId\":\"p1\","
				+ "\"designId\":\"d1\"}";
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
	}

	@Test
	public void startWorkRemembersBind() {
		assertFalse(Utils.hasBind(app()));
		PushManager.startWork(app(), 0, Utils.getMetaValue(app(), "api_key"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Utils.hasBind(app()));
	}
}
