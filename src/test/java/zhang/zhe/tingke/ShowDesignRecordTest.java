/*
 * Robolectric tests for the record screens that carry a teaching design (Show3, Show4 and Show6)
 * and for the design screen they open. Each test writes straight into the app's SQLite database
 * instead of recording through the app. record() inserts a started course_record row and copies
 * the matching course's designs from designs.xml into course_design. point() adds one detail row
 * tied to a design id, and open() starts a screen with the record's pid. walk() then drives the
 * path the three screens share: edit, photo, pen, rubric, save, upload, list, export and design
 * button. setUp must run startServer and cameraReady from TestSupport before any screen opens.
 */
package zhang.zhe.tingke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zhang.zhe.tingke.entity.Course;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;

/** Jobs 16-18 and 20: records with a teaching design (Show3, Show4, Show6) and the design screen. */
@RunWith(RobolectricTestRunner.class)
public class ShowDesignRecordTest {
	/**
	 * Opened fresh in each setUp through the app's DatabaseHelper; rows the helpers insert here
	 * are the ones the screens read, and the values the screens save are read back through it.
	 */
	private SQLiteDatabase db;


	@Before
	public void setUp() {
		startServer();
		// Set before any screen opens; record() stores it as the row's userid, and walk() expects
		// uid=1001 in the export link.
		Declare.userId = "1001";
		cameraReady();
		db = new DatabaseHelper(app()).getWritableDatabase();
	}

	/** A started record as DaitingkeShowActivity stores it, with the stand-in's designs of the parent course. */
	private String record(int moban, String parentId) throws Exception {
		// The one millisecond string is both the currenttimemillis column and the record's folder
		// name under tingke, made at the end; storedPhoto and the ev_photo check rely on the two
		// matching.
		String millis = "" + System.currentTimeMillis();
		// Starting from blank() gives every column a value; the name/value pairs below then
		// overwrite the chosen ones.
		ContentValues v = blank("course_record");
		String[] columns = { "currenttimemillis", millis, "outlineid", "1001000100010001", "userid", Declare.userId,
				"servercourseid", "0", "totalscore", "0", "parentid", parentId, "is_started", "T", "moban", "" + moban,
				"have_design", "T" };
		// The array is read as name/value pairs, so i steps by two and columns[i + 1] is the value
		// for columns[i].
		for (int i = 0; i < columns.length; i += 2)
			v.put(columns[i], columns[i + 1]);
		// The new row id, as text, becomes the pid that the course_design rows, the intents and
		// every lookup below use.
		String pid = "" + db.insert("course_record", null, v);
		NodeList courses = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("stubs/data/designs.xml")).getElementsByTagName("course");
		for (int i = 0; i < courses.getLength(); i++) {
			NodeList designs = ((Element) courses.item(i)).getElementsByTagName("design");
			// The parentId test sits in the loop condition, so for any other course the inner loop
			// runs zero times; record(1, "2001") copies only the designs of the course whose
			// parentId is 2001.
			for (int j = 0; ((Element) courses.item(i)).getAttribute("parentId").equals(parentId)
					&& j < designs.getLength(); j++) {
				ContentValues d = new ContentValues();
				d.put("pid", pid);
				d.put("server_design_id", ((Element) designs.item(j)).getAttribute("id"));
				// Trimmed so the XML's indentation around the text is not stored in content.
				d.put("content", designs.item(j).getTextContent().trim());
				db.insert("course_design", null, d);
			}
		}
		// Makes the record folder, where storedPhoto writes its picture and where the screen's own
		// photos are expected to land.
		new File(Environment.getExternalStorageDirectory(), "tingke/" + millis).mkdirs();
		return pid;
	}

	/** Every column "" and every rating "0.0", as the app's screens write empty fields. */
	private ContentValues blank(String table) {
		ContentValues v = new ContentValues();
		// "limit 0" returns no rows but still reports the column names, giving the table's columns
		// without reading any data.
		Cursor c = db.rawQuery("select * from " + table + " limit 0", null);
		for (String column : c.getColumnNames())
			if (!column.equals("_id"))
				v.put(column, column.contains("rating") ? "0.0" : "");
		c.close();
		return v;
	}

	/** One time point under a design, as the Create screen's save writes it, with the given columns. */
	private long point(String table, String pid, String designId, String... columns) {
		// Fixed values for the time point's label, clock time and duration; the varargs pairs
		// after them can replace any of these, as show6RestoresAndSavesEveryActivityType does for
		// minutime.
		ContentValues v = blank(table);
		v.put("pid", pid);
		v.put("biaoshi", "导入新课");
		v.put("biaoshi_id", "0102");
		v.put("time", "09:01:00");
		v.put("minutime", "1分0秒");
		v.put("typename", "亮点~");
		v.put("server_design_id", designId);
		// Same name/value pairing as in record(); the returned row id is what the tests add to
		// view id offsets to find the point's views.
		for (int i = 0; i < columns.length; i += 2)
			v.put(columns[i], columns[i + 1]);
		return db.insert(table, null, v);
	}

	private static void picture(String path) throws Exception {
		// A 40 by 40 JPEG at quality 80, so the file is real image data with a length above zero.
		FileOutputStream os = new FileOutputStream(path);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, os);
		os.close();
	}

	/** A photo the Create screen stored in the record's folder, as its "|folder/number" entry. */
	private String storedPhoto(String pid) throws Exception {
		String folder = value("currenttimemillis", "course_record", pid);
		// For a folder named "123" this writes tingke/123/77.jpg and returns "|123/77".
		picture(Environment.getExternalStorageDirectory() + "/tingke/" + folder + "/77.jpg");
		return "|" + folder + "/77";
	}

	private String value(String column, String table, Object id) {
		// Looks up one column by _id with a bound argument; id is an Object so both a String pid
		// and a long point id work, and the row is expected to exist.
		Cursor c = db.rawQuery("select " + column + " from " + table + " where _id=?", new String[] { "" + id });
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	private static <T extends Activity> T open(Class<T> screen, String pid) {
		// setup() runs the activity through create, start and resume, so the screen's views are
		// built from the pid before the test touches them.
		return Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("pid", pid)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The camera writes a picture where the screen asked, then hands the result back. */
	private static void takePhoto(Activity a) throws Exception {
		a.findViewById(R.id.btn_photo).performClick();
		// The screen must have asked for an image capture; the test writes the picture to the
		// EXTRA_OUTPUT path the screen chose, then returns RESULT_OK with no data.
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The strokes the pen layer draws that have a line in them. */
	private static int strokes(View drawView) {
		// The pen view is drawn onto a throwaway 50 by 50 canvas, and the shadow canvas records
		// each path it was given.
		Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
		drawView.draw(canvas);
		int n = 0;
		for (int i = 0; i < shadowOf(canvas).getPathPaintHistoryCount(); i++) {
			RectF bounds = new RectF();
			shadowOf(canvas).getDrawnPath(i).computeBounds(bounds, true);
			// A path counts only if its bounds have positive width, so a drawn stroke counts 1 and
			// an empty path counts 0.
			n += bounds.width() > 0 ? 1 : 0;
		}
		return n;
	}

	/** The annotation pen: shown over the screen, a finger stroke draws, a second tap clears and hides it. */
	private static void pen(Activity a) {
		Button pencil = (Button) a.findViewById(R.id.btn_pencil);
		View drawView = a.findViewById(R.id.drawView);
		pencil.performClick();
		// Lets posted main-looper work run before the button label is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("清除", pencil.getText().toString());
		int[] at = new int[2];
		// The view's window position lets the touches go through the decor view and still land
		// inside drawView: down at offset 10, move and up at offset 40, a 30-pixel diagonal
		// stroke.
		drawView.getLocationInWindow(at);
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			int d = action == MotionEvent.ACTION_DOWN ? 10 : 40;
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + d, at[1] + d, 0));
		}
		assertEquals(1, strokes(drawView));
		// The second tap must clear the stroke and hide the layer, turning the label back to 标注.
		pencil.performClick();
		assertEquals(View.GONE, drawView.getVisibility());
		assertEquals("标注", pencil.getText().toString());
		assertEquals(0, strokes(drawView));
	}

	/** Confirms the upload and waits for the stand-in's server id. */
	private void upload(Activity show, String pid) {
		// Uploading confirms the dialog, then polls until servercourseid is no longer "0", the
		// value record() stores.
		startServer();
		show.findViewById(R.id.btn_upload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !"0".equals(value("servercourseid", "course_record", pid)));
	}

	/**
	 * What the three screens share: the design with its point; edit the point's text, a photo, the pen,
	 * scores with the total, save; upload and save again; the list marks it uploaded; export; the design button.
	 */
	private <T extends Activity> T walk(Class<T> screen, String pid, long id, String table, String column,
			int designId, String designTitle) throws Exception {
		T show = open(screen, pid);
		assertTrue(text(show, R.id.tv_showTitle).endsWith("[未上传]"));
		// A design's title view id is the design id plus 1000; for 620102 that is 621102.
		assertTrue(text(show, designId + 1000).startsWith(designTitle));
		// The point's editor sits inside its design's container at 300000000 plus the row id; row
		// id 5 gives 300000005.
		EditText content = (EditText) show.findViewById(designId).findViewById((int) (300000000 + id));
		// 77, the number storedPhoto gave the picture, is also the view id expected under the
		// design.
		assertTrue(show.findViewById(designId).findViewById(77) != null);
		content.setText("改过的内容");
		takePhoto(show);
		pen(show);
		// Each rubric field gets focus, is typed in, then loses focus to the editor, as a user
		// would; the second field's 12 is stored as 10, so the total reads 8 + 10 = 18.
		for (int i = 0; i < 2; i++) {
			show.findViewById(9001 + i).requestFocus();
			((EditText) show.findViewById(9001 + i)).setText(i == 0 ? "8" : "12");
			content.requestFocus();
		}
		assertEquals("18分", text(show, 999999999));
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("保存成功~", ShadowToast.getTextOfLatestToast());
		assertEquals("改过的内容", value(column, table, id));
		// Five rubric entries, each after a bar; the 12 typed is held at 10.
		assertEquals("|8|10|0|0|0", value("evaluatestr", "course_record", pid));
		assertEquals("18", value("totalscore", "course_record", pid));
		String photo = value("ev_photo", "course_record", pid);
		// ev_photo holds "|folder/name"; substring(1) drops the bar and ".jpg" is appended to
		// reach the file takePhoto wrote.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "tingke/" + photo.substring(1) + ".jpg").length() > 0);

		upload(show, pid);
		// An edit made after the upload must still save to the same row.
		content.setText("上传后再改");
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("上传后再改", value(column, table, id));
		ListView list = (ListView) Robolectric.setupActivity(BrowseActivity.class).findViewById(R.id.listCourseName);
		assertTrue(((Course) list.getItemAtPosition(0)).getName().endsWith("[已上传]"));

		// A second instance opened after the upload offers the export item, Menu.FIRST + 1, whose
		// link carries the stored server id and the user id.
		T again = open(screen, pid);
		Menu menu = new RoboMenu(again);
		again.onCreateOptionsMenu(menu);
		again.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
		String serverId = value("servercourseid", "course_record", pid);
		String export = shadowOf(again).getNextStartedActivity().getDataString();
		assertTrue(export.contains("/cr/" + serverId + "/exportPath.json?uid=1001"));

		// The first instance is still live, so its design button is tapped there, and it must pass
		// the same pid on.
		show.findViewById(R.id.btn_design).performClick();
		Intent design = shadowOf(show).getNextStartedActivity();
		assertEquals(ShowDesignActivity.class.getName(), design.getComponent().getClassName());
		assertEquals(pid, design.getStringExtra("pid"));
		return show;
	}

	/** The per-activity grid button: the screen saves, then GridActivity lists that activity's point. */
	private static void grid(Activity show, int button, String activity, int moban, String expected) {
		// The intent carries the activity letter and template number, and GridActivity is built
		// from that same intent, so exactly the one point must be listed with the text walk()
		// saved last.
		show.findViewById(button).performClick();
		Intent next = shadowOf(show).getNextStartedActivity();
		assertEquals(activity, next.getStringExtra("activity_str"));
		assertEquals(moban, next.getIntExtra("moban", 0));
		GridActivity grid = Robolectric.buildActivity(GridActivity.class, next).setup().get();
		assertEquals(1, ((ListView) grid.findViewById(R.id.lv_grid)).getCount());
		assertEquals(expected, text(grid, R.id.tv_content));
	}

	@Test
	public void show3WithDesign() throws Exception {
		// Template 1 keeps its points in course_record_detail_1 with t_content and t_photo
		// columns, unlike templates 2 and 6.
		String pid = record(1, "2001");
		long id = point("course_record_detail_1", pid, "620102", "t_content", "板书生字", "t_photo", storedPhoto(pid));
		Show3Activity show = walk(Show3Activity.class, pid, id, "course_record_detail_1", "t_content", 620102, "二、初读课文");
		grid(show, R.id.btn_teacher, "t", 1, "上传后再改");
	}

	@Test
	public void show4WithDesign() throws Exception {
		String pid = record(2, "2002");
		long id = point("course_record_detail_2", pid, "620202", "content", "学生练习", "activity_str", "s",
				"photo", storedPhoto(pid));
		Show4Activity show = walk(Show4Activity.class, pid, id, "course_record_detail_2", "content", 620202, "二、例题讲解");
		grid(show, R.id.btn_student, "s", 2, "上传后再改");
	}

	@Test
	public void show6WithDesign() throws Exception {
		// Template 6 uses course_record_detail_5; after walk() its selections and ratings must
		// still hold the seeded values.
		String pid = record(6, "2001");
		long id = point("course_record_detail_5", pid, "620101", "content", "提问", "rating_1", "3.0",
				"select_a", "是何", "select_b", "识记", "activity_str", "t", "photo", storedPhoto(pid));
		walk(Show6Activity.class, pid, id, "course_record_detail_5", "content", 620101, "一、激趣导入");
		assertEquals("是何", value("select_a", "course_record_detail_5", id));
		assertEquals("3.0", value("rating_1", "course_record_detail_5", id));
	}

	@Test
	public void designScreenShowsTheDesignsWithThePen() throws Exception {
		String pid = record(1, "2001");
		Show3Activity show = open(Show3Activity.class, pid);
		show.findViewById(R.id.btn_design).performClick();
		ShowDesignActivity design = Robolectric
				.buildActivity(ShowDesignActivity.class, shadowOf(show).getNextStartedActivity()).setup().get();
		// Parent course 2001 supplies the three designs listed, and the third's title sits at
		// 620103 + 1000.
		assertEquals(3, ((ViewGroup) design.findViewById(R.id.taglist)).getChildCount());
		assertTrue(text(design, 620103 + 1000).startsWith("三、总结拓展"));
		pen(design);
		// The home item must finish the design screen.
		design.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(design.isFinishing());
	}

	/** Upload saves first, and saving hides what "显示全部" showed and names the user cleared. */
	@Test
	public void uploadAfterShowAllOrAClearedName() throws Exception {
		// Each case passes only if upload() sees a server id stored, which shows the save run
		// before the upload went through after show-all or a cleared name field.
		String pid = record(1, "2001");
		point("course_record_detail_1", pid, "620101", "t_content", "板书生字");
		Show3Activity show3 = open(Show3Activity.class, pid);
		show3.findViewById(R.id.btn_showall).performClick();
		upload(show3, pid);

		pid = record(2, "2002");
		long id = point("course_record_detail_2", pid, "620201", "name", "环节一", "content", "列方程");
		Show4Activity show4 = open(Show4Activity.class, pid);
		((EditText) show4.findViewById((int) (700000000 + id))).setText("");
		upload(show4, pid);

		pid = record(6, "2001");
		id = point("course_record_detail_5", pid, "620101", "name", "环节一", "content", "提问", "activity_str", "t");
		Show6Activity show6 = open(Show6Activity.class, pid);
		((EditText) show6.findViewById((int) (700000000 + id))).setText("");
		upload(show6, pid);
	}

	/** Show6 restores each activity's panel (提问/候答/叫答/理答), sums its times, and saves the panel's choices. */
	@Test
	public void show6RestoresAndSavesEveryActivityType() throws Exception {
		String pid = record(6, "2001");
		String[] types = { "t", "h", "j", "l" };
		String[] a = { "如何", "教师提问后", "小组", "肯定#" };
		long[] ids = new long[4];
		// Four points, one per letter t, h, j and l, lasting 1 to 4 minutes in turn, all under
		// design 620102.
		for (int i = 0; i < 4; i++)
			ids[i] = point("course_record_detail_5", pid, "620102", "content_jianyi", "建议" + i, "select_a", a[i],
					"select_b", i == 0 ? "理解" : "", "activity_str", types[i], "minutime", (i + 1) + "分0秒");
		Show6Activity show = open(Show6Activity.class, pid);
		// Each type's time label sums the durations of its points: the single t point gives 1
		// minute and the single l point 4.
		assertEquals("提问时间：1分0秒", text(show, R.id.tiwen_time));
		assertEquals("理答时间：4分0秒", text(show, R.id.lida_time));
		((RadioButton) show.findViewById((int) (410300000 + ids[1]))).setChecked(true);
		((CheckBox) show.findViewById(R.id.cb_lida_a7)).setChecked(true);
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("理解", value("select_b", "course_record_detail_5", ids[0]));
		assertEquals("学生回答前", value("select_a", "course_record_detail_5", ids[1]));
		assertEquals("小组", value("select_a", "course_record_detail_5", ids[2]));
		assertEquals("肯定#追问#", value("select_a", "course_record_detail_5", ids[3]));
		assertEquals("建议3", value("content_jianyi", "course_record_detail_5", ids[3]));
	}

	/** Show4's activity icons toggle the point's letters, which decide the grid it is listed in. */
	@Test
	public void show4ActivityIconsDecideTheGrid() throws Exception {
		String pid = record(2, "2002");
		long id = point("course_record_detail_2", pid, "620201", "content", "列方程", "activity_str", "s");
		Show4Activity show = open(Show4Activity.class, pid);
		// Starting from "s", tapping both of the point's icons leaves only "t", so the point moves
		// from the student grid to the teacher grid.
		show.findViewById((int) (410000000 + id)).performClick();
		show.findViewById((int) (420000000 + id)).performClick();
		show.findViewById(R.id.btn_save).performClick();
		assertEquals("t", value("activity_str", "course_record_detail_2", id));
		grid(show, R.id.btn_teacher, "t", 2, "列方程");
	}
}
