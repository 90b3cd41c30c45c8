/*
 * Robolectric tests for the template 1 and 2 record screens (Show1, Show2) and the per-activity
 * GridActivity, reached as a user reaches them. record() inserts a course_record row, drives
 * Create1 or Create2 to add one point and end the lesson, then taps the newest entry in
 * BrowseActivity and starts the screen that opens. The tests then edit, capture media, score, save
 * and upload, following each started intent by building the activity its component names. The
 * shared db and outline fields feed every helper, and outline must be set before record() runs, as
 * the edit-title test does.
 */
package zhang.zhe.tingke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zhang.zhe.tingke.entity.Course;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.HttpUtil;

/** Jobs 14, 15 and 19: showing a template 1 or 2 record (Show1, Show2) and the per-activity grid. */
@RunWith(RobolectricTestRunner.class)
public class ShowRecord12Test {
	/**
	 * Opened fresh in each setUp; column() and pointId() read what the screens saved through it.
	 */
	private SQLiteDatabase db;
	/**
	 * Read by record() for both the inserted row and the Create intent, so changing it changes
	 * every record made after.
	 */
	private String outline = "1001000100010001";

	@Before
	public void setUp() {
		startServer();
		// Only the row's userid comes from record()'s argument; uploadNeedsNetworkAndLogin passes
		// "0" to get the login refusal.
		Declare.userId = "1234";
		cameraReady();
		db = new DatabaseHelper(app()).getWritableDatabase();
	}


	private static void idle() {
		// Runs tasks posted to the main looper so a click's work has finished before the test
		// checks its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Records one point the way the app does: the course_record row the new-course screen writes
	 * (its skip values), then the matching recording screen: add a point, name it, type the text
	 * (template 2: mark it 教师活动), 下课. Returns the screen the list then opens for the record.
	 */
	private Activity record(int moban, String userId, String text) throws Exception {
		String millis = String.valueOf(System.currentTimeMillis());
		// The positional arguments fill the currenttimemillis, name, outlineid, userid and moban
		// columns; have_design is 'F', so these records carry no teaching design.
		db.execSQL("insert into course_record(currenttimemillis,time,name,schoolid,schoolname,teacherid,"
				+ "teachername,outlineid,outlinename,userid,ev_content_1,ev_content_2,ev_content_3,ev_content_4,"
				+ "ev_content_5,ev_photo,ev_audio,ev_video,entire_record,address,servercourseid,totalscore,"
				+ "parentid,is_started,moban,have_design) values(?,'2024-01-01 08:00:00',?,'0010010001','示例学院',"
				+ "'53c79f6c972a83770a636137','李明',?,'01aoe',?,'','','','','','','','','','','0','0','0','T',?,'F')",
				new Object[] { millis, "课" + moban, outline, userId, "" + moban });
		// max(_id) returns the row just inserted, since SQLite assigns rising ids.
		String pid = column("select max(_id) from course_record");

		// Template 1 records through Create1Activity and any other number through Create2Activity.
		Intent i = new Intent(app(), moban == 1 ? Create1Activity.class : Create2Activity.class)
				.putExtra("pid", pid).putExtra("outlineid", outline)
				.putExtra("currenttimemillis", millis);
		Activity create = start(i);
		create.findViewById(R.id.btn_add).performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE); // no whole-lesson recording
		// The first point's view id is taken from the list; the tests later use pointId's detail
		// row _id with the same offsets, so the two are expected to match.
		int id = ((android.view.ViewGroup) create.findViewById(R.id.taglist)).getChildAt(0).getId();
		((EditText) create.findViewById(700000000 + id)).setText("要点");
		((EditText) create.findViewById(300000000 + id)).setText(text);
		if (moban == 2) {
			// Template 2 only: this tap marks the point as a teacher activity, which is why the
			// Show2 test finds it in the teacher grid alone.
			create.findViewById(410000000 + id).performClick(); // 教师活动
		}
		create.findViewById(R.id.btn_xiake).performClick();
		// Ending the lesson must lead to BrowseActivity, from which open() reaches the record's
		// screen.
		confirm(DialogInterface.BUTTON_POSITIVE);
		Intent browse = nextStarted();
		assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
		return open(browse);
	}

	private static ListView browseList(Intent browseIntent) {
		return (ListView) Robolectric.buildActivity(BrowseActivity.class, browseIntent).setup().get()
				.findViewById(R.id.listCourseName);
	}

	/** The list screen: taps the newest record and starts the screen it opens. */
	private Activity open(Intent browseIntent) throws Exception {
		// Position 0 is the newest record; clicking it starts the screen for that record's
		// template.
		browseList(browseIntent).performItemClick(null, 0, 0);
		return start(nextStarted());
	}

	/** Starts the screen an intent names. */
	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception {
		// The activity class is loaded by the name in the intent's component, so the test follows
		// whichever screen the app chose.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()),
				intent).setup().get();
	}

	/** The next intent the screen started for a result (plain starts are skipped). */
	private static Intent startedForResult(Activity a) {
		ShadowActivity.IntentForResult r;
		// The empty loop drops entries with a negative request code, which are plain starts, until
		// it reaches one started for a result.
		while ((r = shadowOf(a).getNextStartedActivityForResult()).requestCode < 0) {
		}
		return r.intent;
	}

	private int pointId(String table) {
		// Reads the first row's _id; each test calls it when the table holds only the point just
		// recorded.
		return Integer.parseInt(column("select _id from " + table));
	}

	private String column(String sql) {
		// Returns the first column of the first row as text, whatever the query.
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types a score into a rubric field and moves the focus on, as a user does. */
	private static void score(Activity a, int id, String value) {
		EditText et = (EditText) a.findViewById(id);
		et.requestFocus();
		et.setText(value);
		// Moving focus to teacher_time is what follows the typing, the step after which the clamp
		// toast and total are checked.
		a.findViewById(R.id.teacher_time).requestFocus();
	}

	/** Taps a camera button and plays the camera: writes the file it was asked for, answers OK. */
	private static File capture(Activity show, int button) throws Exception {
		// The capture intent is found with startedForResult, since plain starts may be queued
		// ahead of it.
		show.findViewById(button).performClick();
		Intent camera = startedForResult(show);
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream os = new FileOutputStream(out)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(show).receiveResult(camera, Activity.RESULT_OK, null);
		return out;
	}

	private static String media(File f) {
		// The regex drops everything from the first dot, so folder "123" and file "5.jpg" give
		// "|123/5", the form the record's media columns hold.
		return "|" + f.getParentFile().getName() + "/" + f.getName().replaceAll("\\..*", "");
	}

	/** 上传 and its confirmation; waits for the stand-in's server id to be stored. */
	private String upload(Activity show) {
		// The pid comes from the screen's own intent, so the lookup follows whichever record the
		// screen shows.
		String sql = "select servercourseid from course_record where _id=" + show.getIntent().getStringExtra("pid");
		show.findViewById(R.id.btn_upload).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !"0".equals(column(sql)));
		// Waits for both the stored server id and the completion toast before returning that id.
		waitFor(() -> "上传完成~".equals(ShadowToast.getTextOfLatestToast()));
		return column(sql);
	}

	private static String listedName() {
		// A new BrowseActivity is built on each call, so the name reflects the database as it is
		// now.
		return ((Course) browseList(new Intent(app(), BrowseActivity.class)).getAdapter().getItem(0)).getName();
	}

	private static Intent grid(Activity show, int button) {
		show.findViewById(button).performClick();
		Intent i = nextStarted();
		// Only checks the target and returns the intent; gridList starts a new GridActivity from
		// it each time.
		assertEquals(GridActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	private static ListView gridList(Intent grid) throws Exception {
		return (ListView) start(grid).findViewById(R.id.lv_grid);
	}

	/** Picks an item of the screen's menu; returns the screen it starts, or null if not offered. */
	private static Intent menuItem(Activity show, int item) {
		// The menu is filled by the screen's own onCreateOptionsMenu; an id it did not add yields
		// null, which is how the export's absence before upload is shown.
		RoboMenu menu = new RoboMenu(show);
		show.onCreateOptionsMenu(menu);
		if (menu.findItem(item) == null) {
			return null;
		}
		show.onOptionsItemSelected(menu.findItem(item));
		return nextStarted();
	}

	@Test
	public void show1EditsScoresSavesAndUploads() throws Exception {
		Activity show = record(1, "1234", "导入");
		assertEquals(Show1Activity.class, show.getClass());
		// 课1 is the name record() inserted for template 1.
		assertTrue(text(show, R.id.tv_showTitle).endsWith("->课1 [未上传]"));
		int id = pointId("course_record_detail_1");
		assertEquals("导入", text(show, 300000000 + id));

		((EditText) show.findViewById(300000000 + id)).setText("导入新课");
		File jpg = capture(show, R.id.btn_photo);
		score(show, 9001, "8");
		score(show, 9002, "9");
		// The two scores sum to 8 + 9 = 17, shown at view 999999999 and later stored as
		// totalscore.
		assertEquals("17分", text(show, 999999999));
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("保存成功~", ShadowToast.getTextOfLatestToast());
		assertEquals("导入新课", column("select t_content from course_record_detail_1"));
		assertEquals(media(jpg), column("select ev_photo from course_record"));
		assertEquals("17", column("select totalscore from course_record"));

		String serverId = upload(show);
		// After the upload the record folder holds course_record_detail.xml containing the edited
		// point text.
		assertTrue(new String(java.nio.file.Files.readAllBytes(
				new File(jpg.getParentFile(), "course_record_detail.xml").toPath()), "UTF-8").contains("导入新课"));
		assertTrue(listedName().endsWith(" [已上传]"));

		// reopened, it offers the export of the uploaded record
		String export = menuItem(open(new Intent(app(), BrowseActivity.class)), 2).getDataString();
		assertEquals("http://server.example/tingke//cr/" + serverId + "/exportPath.json?uid=1234", export);
		assertTrue(HttpUtil.getRequest(export).contains("/cr/" + serverId + "/package.zip"));
	}

	@Test
	public void backOffersToSaveTheEdits() throws Exception {
		Activity show = record(1, "1234", "导入");
		((EditText) show.findViewById(300000000 + pointId("course_record_detail_1"))).setText("导入新课");
		// Back with unsaved edits keeps the screen open until the save dialog is confirmed.
		pressBack(show);
		assertFalse(show.isFinishing());
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertTrue(show.isFinishing());
		assertEquals("导入新课", column("select t_content from course_record_detail_1"));
	}

	@Test
	public void uploadWithoutRecordFolderSaysSoAndFreesTheScreen() throws Exception {
		Activity show = record(1, "1234", "导入");
		File folder = new File(Environment.getExternalStorageDirectory(), "tingke/"
				+ column("select currenttimemillis from course_record where _id=" + show.getIntent().getStringExtra("pid")));
		// The files go first because File.delete does not remove a directory that still has
		// entries.
		for (File f : folder.listFiles())
			f.delete();
		folder.delete();
		show.findViewById(R.id.btn_upload).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "顶级文件夹不存，可能已被删除~".equals(ShadowToast.getTextOfLatestToast()));
		// After the missing-folder message, the latest dialog must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void show2EditsScoresSavesUploadsAndShowsGrid() throws Exception {
		Activity show = record(2, "1234", "讨论");
		assertEquals(Show2Activity.class, show.getClass());
		int id = pointId("course_record_detail_2");
		assertEquals("讨论", text(show, 300000000 + id));

		((EditText) show.findViewById(300000000 + id)).setText("分组讨论");
		// The video button goes through the same camera flow; only the file's path is stored, as
		// ev_video.
		File mp4 = capture(show, R.id.btn_video);
		score(show, 9003, "6");
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("分组讨论", column("select content from course_record_detail_2"));
		assertEquals(media(mp4), column("select ev_video from course_record"));
		// Only the third rubric field was scored, so the other four entries stay 0.
		assertEquals("|0|0|6|0|0", column("select evaluatestr from course_record"));

		// the point was marked 教师活动 while recording, so only the teacher grid lists it
		Intent teacher = grid(show, R.id.btn_teacher);
		assertEquals(2, teacher.getIntExtra("moban", 0));
		// Column index 4 of the grid's cursor row holds the point's content.
		assertEquals("分组讨论", ((Cursor) gridList(teacher).getAdapter().getItem(0)).getString(4));
		assertEquals(0, gridList(grid(show, R.id.btn_student)).getAdapter().getCount());

		String serverId = upload(show);
		assertTrue(listedName().endsWith(" [已上传]"));
		String export = menuItem(open(new Intent(app(), BrowseActivity.class)), 2).getDataString();
		assertEquals("http://course-server.example/tingke//cr/" + serverId + "/exportPath.json?uid=1234", export);
		assertTrue(HttpUtil.getRequest(export).contains("\"success\":\"true\""));
	}

	@Test
	public void gridListsOneColumnAndTakesThePen() throws Exception {
		Activity show = record(1, "1234", "讲授");
		Intent teacher = grid(show, R.id.btn_teacher);
		assertEquals("t", teacher.getStringExtra("activity_str"));
		// A template 1 point is listed in the teacher grid, whose label reads 教师活动.
		assertEquals(1, teacher.getIntExtra("moban", 0));
		Activity grid = start(teacher);
		assertEquals("教师活动", text(grid, R.id.tv_content_type));
		ListView list = (ListView) grid.findViewById(R.id.lv_grid);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("讲授", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		assertEquals("要点", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(0, gridList(grid(show, R.id.btn_fansi)).getAdapter().getCount());

		View pen = grid.findViewById(R.id.drawView);
		grid.findViewById(R.id.btn_pencil).performClick();
		assertEquals(View.VISIBLE, pen.getVisibility());
		assertEquals("清除", text(grid, R.id.btn_pencil));
		long t = SystemClock.uptimeMillis();
		// The touches go straight to the pen view: down at (10, 10), then move and up at (60, 40).
		pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
		assertEquals(1, strokes(pen));
		grid.findViewById(R.id.btn_pencil).performClick();
		assertEquals(View.GONE, pen.getVisibility());
		assertEquals("标注", text(grid, R.id.btn_pencil));
		assertEquals(0, strokes(pen));
	}

	private static int strokes(View pen) {
		// Every path the canvas received is counted, so after clearing, an empty drawing gives 0.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		pen.draw(canvas);
		return shadowOf(canvas).getPathPaintHistoryCount();
	}

	@Test
	public void rubricClampsToTenTotalsAndReadsBack() throws Exception {
		Activity show = record(1, "1234", "导入");
		score(show, 9001, "8");
		score(show, 9002, "12");
		// 12 is over the limit, so the toast shows and the field is set to 10; the total is 8 + 10
		// = 18.
		assertEquals("最大分数为10", ShadowToast.getTextOfLatestToast());
		assertEquals("10", text(show, 9002));
		assertEquals("18分", text(show, 999999999));
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("|8|10|0|0|0", column("select evaluatestr from course_record"));

		Activity again = open(new Intent(app(), BrowseActivity.class));
		// Reopened, the saved 8 and 10 come back, an unscored 0 shows as an empty field, and the
		// total label repeats 18.
		assertEquals("8", text(again, 9001));
		assertEquals("10", text(again, 9002));
		assertEquals("", text(again, 9003));
		assertEquals("18分", text(again, 999999999));
		assertEquals("本课整体评分：18分", text(again, R.id.total_score));
	}

	@Test
	public void uploadNeedsNetworkAndLogin() throws Exception {
		// The login check comes first, with the network still on; offline() then brings out the
		// network message.
		Activity show = record(1, "0", "导入");
		show.findViewById(R.id.btn_upload).performClick();
		assertEquals("请您登录后再进行上传的操作~", ShadowToast.getTextOfLatestToast());
		offline();
		show.findViewById(R.id.btn_upload).performClick();
		assertEquals(app().getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadAfterShowAllOrAClearedNameCompletes() throws Exception {
		Activity show1 = record(1, "1234", "导入");
		int id = pointId("course_record_detail_1");
		show1.findViewById(R.id.btn_showall).performClick();
		upload(show1);
		assertEquals(View.GONE, show1.findViewById(450000000 + id).getVisibility()); // empty 学生活动 hidden again

		Activity show2 = record(2, "1234", "讨论");
		id = pointId("course_record_detail_2");
		((EditText) show2.findViewById(700000000 + id)).setText("");
		upload(show2);
		assertEquals(View.GONE, show2.findViewById(700000000 + id).getVisibility());
	}

	/** 编辑标题 with a new outline from the lists, or typed by hand; 确定 reopens the screen. */
	private static Activity editTitle(Activity show, String pid, boolean typed) throws Exception {
		// Menu item 1 finishes the screen and starts SelectPropertyActivity for the same pid.
		Intent edit = menuItem(show, 1);
		assertEquals(SelectPropertyActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(pid, edit.getStringExtra("pid"));
		assertTrue(show.isFinishing());
		Activity select = start(edit);
		if (typed) {
			select.findViewById(R.id.rb_moban4).performClick();
			((EditText) select.findViewById(R.id.et_kemu)).setText("科学");
		} else {
			for (int spinner : new int[] { R.id.spinner_outline2, R.id.spinner_outline3, R.id.spinner_outline4,
					R.id.spinner_outline5 }) {
				((Spinner) select.findViewById(spinner)).setSelection(0); // 语文 ... 01aoe
				idle();
			}
		}
		// Starting the course reopens a record screen, which start() builds from the intent.
		select.findViewById(R.id.btn_startCourse).performClick();
		return start(nextStarted());
	}

	@Test
	public void editTitleReopensWithOtherRubricOrTypedOutline() throws Exception {
		Robolectric.setupActivity(WelcomeActivity.class); // installs the school and outline lists
		// Discards the intent the welcome screen starts, so later nextStarted calls see the test's
		// own intents.
		nextStarted();
		outline = "1003000100010001"; // 英语: four rubric items
		editTitleTwice(1);
		editTitleTwice(2);
	}

	private void editTitleTwice(int moban) throws Exception {
		Activity show = record(moban, "1234", "导入");
		String pid = show.getIntent().getStringExtra("pid");
		String table = "course_record_detail_" + moban;
		int id = pointId(table);
		((Spinner) show.findViewById(710000000 + id)).setSelection(2);
		idle();
		// The English outline has four rubric items, so a score in the fourth field gives
		// "|0|0|0|7".
		score(show, 9004, "7");
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("|0|0|0|7", column("select evaluatestr from course_record where _id=" + pid));
		assertEquals("0303", column("select biaoshi_id from " + table));
		assertNull(menuItem(show, 2)); // no export before an upload

		Activity chinese = editTitle(show, pid, false); // 语文: five rubric items
		assertEquals(show.getClass(), chinese.getClass());
		assertEquals("1001000100010001", column("select outlineid from course_record where _id=" + pid));
		// After switching to the Chinese outline the fourth score is kept and the new fifth field
		// is empty.
		assertEquals("7", text(chinese, 9004));
		assertEquals("", text(chinese, 9005));

		Activity typed = editTitle(chinese, pid, true);
		assertTrue(text(typed, R.id.tv_showTitle).contains("->科学->"));
		// With a typed outline, the point shows 词汇教学 at 720000000 plus the row id.
		assertEquals("词汇教学", text(typed, 720000000 + id));
	}
}
