/*
 * Robolectric tests of the pending-course list (DaitingkeActivity) and the stored-course screen
 * (DaitingkeShowActivity). Each test inserts course_record rows directly, with is_started 'F',
 * plus one course_design row when a design is wanted. The tests open the list or show screen and
 * answer the confirmation dialog. They then check the next started activity and the rows left in
 * the database.
 */
package zhang.zhe.tingke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zhang.zhe.tingke.util.DatabaseHelper;

/** Jobs 21-22: the pending list and a stored pending course. */
@RunWith(RobolectricTestRunner.class)
public class PendingTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = new DatabaseHelper(app()).getWritableDatabase();
	}

	/** A pending course as DaitingkeShowActivity stores it; with a design, one course_design row. */
	private String pending(String name, String time, boolean design) {
		// Only the columns the list and show screens read are filled. The nanoTime value keeps
		// currenttimemillis different for each row.
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("time", time);
		v.put("currenttimemillis", "" + System.nanoTime());
		v.put("schoolname", "示例学院");
		v.put("teachername", "李明");
		v.put("outlinename", "01aoe");
		v.put("outlineid", "1001000100010001");
		v.put("is_started", "F");
		v.put("have_design", design ? "T" : "F");
		String id = "" + db.insert("course_record", null, v);
		if (design) {
			ContentValues d = new ContentValues();
			// The design row is tied to its course through pid, the new course_record _id.
			d.put("pid", id);
			d.put("server_design_id", "620101");
			d.put("content", "<p>一、激趣导入</p>");
			db.insert("course_design", null, d);
		}
		return id;
	}

	private static void confirm() {
		// Idling first lets the dialog appear before its button is pressed, and idling again lets
		// the click's work finish.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DaitingkeShowActivity open(String id) {
		Intent i = new Intent(app(), DaitingkeShowActivity.class).putExtra("id", id);
		return Robolectric.buildActivity(DaitingkeShowActivity.class, i).setup().get();
	}

	@Test
	public void pendingListOpensAndDeletesCourses() {
		String id = pending("秋天", "2030-09-01", true);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.daitingke).performClick();
		Intent list = shadowOf(main).getNextStartedActivity();
		DaitingkeActivity screen = Robolectric.buildActivity(DaitingkeActivity.class, list).setup().get();
		ListView listView = (ListView) screen.findViewById(R.id.listCourseName);
		assertEquals(1, listView.getCount());
		// The label joins school, teacher, outline and name with "->", and " [教]" is added because
		// this course has a design.
		assertEquals("示例学院->李明->01aoe->秋天 [教]", ((java.util.Map<?, ?>) listView.getItemAtPosition(0)).get("name"));
		listView.getOnItemClickListener().onItemClick(listView, null, 0, 0);
		assertEquals(id, shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
		// A long click returns true to consume the event and asks for confirmation. Confirming
		// deletes the course together with its course_design rows.
		assertTrue(listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0));
		confirm();
		assertEquals(0, listView.getCount());
		assertEquals(0, db.rawQuery("select * from course_design where pid=?", new String[] { id }).getCount());
	}

	@Test
	public void startNowOpensRecordingScreenByTemplateAndDesign() {
		// A design leads to Create3Activity even though the preference is moban 1.
		app().getSharedPreferences("UserInfo", 0).edit().putInt("moban", 1).commit();
		DaitingkeShowActivity withDesign = open(pending("秋天", "2999-01-01", true));
		assertEquals("秋天", ((TextView) withDesign.findViewById(R.id.courseName)).getText().toString());
		withDesign.findViewById(R.id.btn_tingkeNow).performClick();
		confirm();
		assertEquals(Create3Activity.class.getName(), nextStarted().getComponent().getClassName());

		app().getSharedPreferences("UserInfo", 0).edit().putInt("moban", 2).commit();
		String id = pending("春天", "2999-01-01", false);
		open(id).findViewById(R.id.btn_tingkeNow).performClick();
		confirm();
		Intent create = nextStarted();
		// Without a design, the moban preference picks the screen, and starting marks the row
		// is_started 'T' with that moban.
		assertEquals(Create2Activity.class.getName(), create.getComponent().getClassName());
		assertEquals(id, create.getStringExtra("pid"));
		android.database.Cursor c = db.rawQuery("select is_started, moban from course_record where _id=?", new String[] { id });
		c.moveToFirst();
		assertEquals("T", c.getString(0));
		assertEquals("2", c.getString(1));
	}

	@Test
	public void expiredCourseIsOfferedForDeletion() {
		// The course date is already past, so start now asks to delete it; confirming removes the
		// row and returns to the pending list.
		String id = pending("旧课", "2001-01-01", false);
		open(id).findViewById(R.id.btn_tingkeNow).performClick();
		confirm();
		assertEquals(DaitingkeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(0, db.rawQuery("select * from course_record where _id=?", new String[] { id }).getCount());
	}

	@Test
	public void designButtonOpensTheDesign() {
		String id = pending("秋天", "2999-01-01", true);
		DaitingkeShowActivity screen = open(id);
		// A course with a design shows this button, and it opens ShowDesignActivity with the
		// course id as "pid".
		assertTrue(screen.findViewById(R.id.btn_showDesign).isShown());
		screen.findViewById(R.id.btn_showDesign).performClick();
		Intent design = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShowDesignActivity.class.getName(), design.getComponent().getClassName());
		assertEquals(id, design.getStringExtra("pid"));
	}
}
