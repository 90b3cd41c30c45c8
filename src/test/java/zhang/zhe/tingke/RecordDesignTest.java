/*
 * Drives the screens for lessons that have a teaching design, end to end under Robolectric. A
 * pending course row and its course_design rows are inserted, then opened and started in
 * DaitingkeShowActivity, which must launch the screen for the chosen template and mark the row
 * started. Each test adds time points, fills views whose ids are a point's id plus a fixed offset,
 * ends the class, and compares the saved detail rows as a comma and semicolon string. Every query
 * binds pid, so startFromPending or the new-course path must set it before column or rows run.
 */
package zhang.zhe.tingke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;

/** Jobs 9-11: recording a lesson with a teaching design (Create3, Create4, Create6). */
@RunWith(RobolectricTestRunner.class)
public class RecordDesignTest {
	/**
	 * Writable handle opened before each test; it is used both to seed rows and to read back what
	 * the screens saved.
	 */
	private SQLiteDatabase db;
	/**
	 * _id of the course_record row under test, kept as text because it is passed on as a String
	 * extra and bound as the only ? of every query.
	 */
	private String pid;

	@Before
	public void setUp() {
		db = new DatabaseHelper(app()).getWritableDatabase();
	}

	/** A pending course row as DaitingkeShowActivity saves it, with designs; opened there and started now. */
	private Activity startFromPending(int moban, Class<? extends Activity> expected, int... designIds) {
		// Written with commit so it is stored before the show screen is built; this number must
		// pick the started screen and be copied into the row's moban column, as the
		// is_started||moban assertion checks.
		app().getSharedPreferences("UserInfo", 0).edit().putInt("moban", moban).commit();
		ContentValues v = new ContentValues();
		v.put("currenttimemillis", "1700000000000");
		v.put("time", "2999-01-01 08:00");
		v.put("name", "圆的面积");
		v.put("schoolname", "示例学院");
		v.put("teachername", "李明");
		v.put("outlineid", "1002000100010001");
		v.put("outlinename", "数学");
		// Media and free-text columns start as empty strings rather than null; moban is blanked
		// here and is expected to be filled when the lesson starts.
		for (String c : "ev_content_1 ev_content_2 ev_content_3 ev_content_4 ev_content_5 ev_photo ev_audio ev_video entire_record address moban".split(" ")) {
			v.put(c, "");
		}
		v.put("servercourseid", "0");
		v.put("totalscore", "0");
		// The row begins unstarted and flagged as having a design; starting must turn is_started
		// to T.
		v.put("is_started", "F");
		v.put("have_design", "T");
		// db.insert returns the new rowid, which becomes the pid that every design row and later
		// query refers to.
		pid = db.insert("course_record", null, v) + "";
		// One course_design row per given id; these server_design_id values are what the saved
		// detail rows later report, e.g. 7 or 8.
		for (int d : designIds) {
			ContentValues dv = new ContentValues();
			dv.put("pid", pid);
			dv.put("server_design_id", d + "");
			dv.put("content", "<b>环节" + d + "</b>");
			db.insert("course_design", null, dv);
		}
		Activity show = Robolectric.buildActivity(DaitingkeShowActivity.class,
				new Intent().putExtra("id", pid)).setup().get();
		// The start button only raises a confirmation dialog; its positive button starts the
		// lesson.
		show.findViewById(R.id.btn_tingkeNow).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// || concatenates in SQLite, so for template 3 the single expected value is T3.
		assertEquals("T" + moban, column("select is_started||moban from course_record where _id=?"));
		// The fired intent is handed to the new screen unchanged, so it receives the same extras
		// the show screen put in.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Taps a section's title (0 = none) and 添加; the first add's recording question is refused. */
	private int addPoint(Activity a, int titleId, int listId) {
		// titleId 0 skips choosing a section, for screens whose points go straight into the main
		// list.
		if (titleId != 0) {
			a.findViewById(titleId).performClick();
		}
		// Comparing the latest dialog before and after the add tells whether this add raised the
		// recording question; when no new dialog appears, nothing is answered.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.btn_add).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		if (ask != before) {
			// The question is declined, and the main looper is idled so work posted by the dialog
			// runs before the list is read.
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ViewGroup list = (ViewGroup) a.findViewById(listId);
		// The new point is taken to be the list's last child; its view id is the base that every
		// per-point offset is added to.
		return list.getChildAt(list.getChildCount() - 1).getId();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void mark(Activity a, int point, int position) {
		((Spinner) a.findViewById(710000000 + point)).setSelection(position);
		// Idling lets the spinner's selection listener run before the next step reads or saves the
		// point.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void classOver(Activity a) {
		// Ends the lesson through its confirmation dialog; the screen must finish and start
		// BrowseActivity, which is then built so opening the list after class runs too.
		a.findViewById(R.id.btn_xiake).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		Intent next = nextStarted();
		assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(BrowseActivity.class, next).setup();
	}

	/**
	 * Returns the first column of the first row, or null when the query finds no row.
	 */
	private String column(String sql) {
		Cursor c = db.rawQuery(sql, new String[] { pid });
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/**
	 * Columns are joined with commas and each row ends with a semicolon, e.g. one row 8, 讲解半径
	 * gives 8,讲解半径,...; so the order of the select decides the string.
	 */
	private String rows(String sql) {
		Cursor c = db.rawQuery(sql, new String[] { pid });
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				sb.append(i == 0 ? "" : ",").append(c.getString(i));
			}
			sb.append(";");
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void create3FromPendingCourseSavesPointsInDesignSections() {
		// Sections for designs 7 and 8; the point is added under the title whose id ends in 8, so
		// its saved row carries server_design_id 8.
		Activity a = startFromPending(3, Create3Activity.class, 7, 8);
		int p = addPoint(a, 110008, 1100008);
		// The spaces around the text are trimmed on save, as the expected t_content shows.
		type(a, 300000000 + p, "  讲解半径  ");
		// This button sets the typename to 亮点~, and the text typed at the 290000000 offset is
		// appended to it, giving 亮点~好.
		a.findViewById(220000000 + p).performClick();
		type(a, 290000000 + p, "好");
		// Spinner position 2 is saved as the label 概念讲解 with the code 0203.
		mark(a, p, 2);
		classOver(a);
		assertEquals("8,讲解半径,亮点~好,概念讲解,0203;",
				rows("select server_design_id,t_content,typename,biaoshi,biaoshi_id from course_record_detail_1 where pid=?"));
	}

	@Test
	public void create4SavesPointsWithReflectionAndActivityLetters() {
		Activity a = startFromPending(4, Create4Activity.class, 7, 8);
		int p = addPoint(a, 110007, 1100007);
		type(a, 300000000 + p, "学生讨论");
		type(a, 360000000 + p, "语速偏快");
		// The two buttons at the 410000000 and 420000000 offsets together save the activity
		// letters ts, and the 240000000 button gives the typename 超赞~.
		a.findViewById(410000000 + p).performClick();
		a.findViewById(420000000 + p).performClick();
		a.findViewById(240000000 + p).performClick();
		mark(a, p, 1);
		classOver(a);
		assertEquals("7,学生讨论,语速偏快,ts,超赞~,导入新课;",
				rows("select server_design_id,content,content_fansi,activity_str,typename,biaoshi from course_record_detail_2 where pid=?"));
	}

	@Test
	public void create6SavesQuestionPanelInDesignSection() {
		Activity a = startFromPending(6, Create6Activity.class, 501, 502);
		int p = addPoint(a, 10502, 1000502);
		type(a, 300000000 + p, "圆的周长怎么求？");
		a.findViewById(410000000 + p).performClick();
		// Choosing the first activity type opens the question panel at the 490000000 offset.
		assertEquals(View.VISIBLE, a.findViewById(490000000 + p).getVisibility());
		a.findViewById(410300000 + p).performClick();
		a.findViewById(411000000 + p).performClick();
		((RatingBar) a.findViewById(411400000 + p)).setRating(4);
		type(a, 411900000 + p, "多追问");
		mark(a, p, 3);
		classOver(a);
		// The rating of 4 is stored as the float text 4.0.
		assertEquals("502,圆的周长怎么求？,t,如何,应用,4.0,多追问,例题分析;",
				rows("select server_design_id,content,activity_str,select_a,select_b,rating_1,content_jianyi,biaoshi from course_record_detail_5 where pid=?"));
	}

	@Test
	public void create6WithoutDesignFromNewCourse() {
		// The static user id is set before the new course is created.
		Declare.userId = "1001";
		// Skipping the property choice opens template 6 for a new course; its pid comes back as a
		// string extra and replaces the field, so column and rows query this course.
		Robolectric.setupActivity(SelectPropertyActivity.class).findViewById(R.id.btn_tiaoguo).performClick();
		Intent next = nextStarted();
		assertEquals(Create6Activity.class.getName(), next.getComponent().getClassName());
		pid = next.getStringExtra("pid");
		Activity a = Robolectric.buildActivity(Create6Activity.class, next).setup().get();
		int p = addPoint(a, 0, R.id.taglist);
		type(a, 300000000 + p, "板书");
		mark(a, p, 3);
		classOver(a);
		// No activity type was chosen, so activity_str is saved as an empty string, not null.
		assertEquals("板书,识字写字,;",
				rows("select content,biaoshi,activity_str from course_record_detail_5 where pid=?"));
		// the record opens in Show6 as the browse list opens it, its point in the list itself
		Activity show = Robolectric.buildActivity(Show6Activity.class,
				new Intent().putExtra("pid", pid)).setup().get();
		assertEquals(1, ((ViewGroup) show.findViewById(R.id.taglist)).getChildCount());
		// a point without an activity type is saved and uploaded from Show6
		String id = column("select _id from course_record_detail_5 where pid=?");
		// In Show6 a point's field id is the detail row's _id plus the same offset used on the
		// recording screen.
		type(show, 300000000 + Integer.parseInt(id), "板书工整");
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("板书工整", column("select content from course_record_detail_5 where pid=?"));
		// Upload needs the stub server; waitFor polls until servercourseid is no longer the
		// initial 0.
		startServer();
		show.findViewById(R.id.btn_upload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !"0".equals(column("select servercourseid from course_record where _id=?")));
	}

	@Test
	public void create6PanelsWriteChoicesAndTypeIsFixedOnceChosen() {
		Activity a = startFromPending(6, Create6Activity.class, 501, 502);
		int p1 = addPoint(a, 10501, 1000501);
		a.findViewById(440000000 + p1).performClick();
		View panel = a.findViewById(490000000 + p1);
		// Ticking a1, then a7, then a1 again leaves only a7, which is saved as 追问#.
		panel.findViewById(R.id.cb_lida_a1).performClick();
		panel.findViewById(R.id.cb_lida_a7).performClick();
		panel.findViewById(R.id.cb_lida_a1).performClick();
		// Once a type is chosen for a point, picking another is refused with a toast.
		a.findViewById(410000000 + p1).performClick();
		assertEquals("暂不允许更改类型~", ShadowToast.getTextOfLatestToast());
		// Pressing the chosen type again only hides or shows its panel.
		a.findViewById(440000000 + p1).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		a.findViewById(440000000 + p1).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		int p2 = addPoint(a, 10502, 1000502);
		a.findViewById(420000000 + p2).performClick();
		// Under type h the same 410300000 offset saves 学生回答前, while under type t in the earlier
		// test it saved 如何.
		a.findViewById(410300000 + p2).performClick();
		classOver(a);
		assertEquals("501,l,追问#,;502,h,学生回答前,;",
				rows("select server_design_id,activity_str,select_a,select_b from course_record_detail_5 where pid=? order by _id"));
	}

	@Test
	public void create3SavesEachPointInItsSectionSkipsNewestAndDropsEmpty() {
		Activity a = startFromPending(3, Create3Activity.class, 7, 8);
		// Adding before any section is selected is refused with a toast.
		a.findViewById(R.id.btn_add).performClick();
		assertEquals("请先选择插入点~", ShadowToast.getTextOfLatestToast());
		int p1 = addPoint(a, 110007, 1100007);
		type(a, 300000000 + p1, "一");
		addPoint(a, 110008, 1100008);
		int p3 = addPoint(a, 110007, 1100007);
		type(a, 400000000 + p3, "三");
		// Save writes only the first point: the newest point is skipped and the point under 8,
		// which has no text, is dropped.
		a.findViewById(R.id.btn_save).performClick();
		String sql = "select server_design_id,name,t_content,s_content from course_record_detail_1 where pid=? order by _id";
		assertEquals("7,,一,;", rows(sql));
		classOver(a);
		// At class over the newest point is saved as well, with the name 3、; the empty point under
		// 8 is still missing.
		assertEquals("7,,一,;7,3、,,三;", rows(sql));
	}
}
