/*
 * Robolectric tests of the record list reached from the main menu's browse button. Rows come
 * newest first with markers for design and upload state. A click opens the screen matching each
 * record's moban, a long press deletes a record with its detail rows and folder, and the upload
 * button packs and posts a record. Records go straight into course_record with their folders, and
 * results are checked in the database, on disk and in the list rows.
 */
package zhang.zhe.tingke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;

import zhang.zhe.tingke.upload.Upload;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.HttpUtil;

/** Job 13: the list of records, opening each, deleting by long press and uploading from the list. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private SQLiteDatabase db;
	private String saveDir;
	/**
	 * Counter for unique millis values: the nth record in a test gets 170000000000 followed by n,
	 * e.g. 1700000000001.
	 */
	private int made;

	@Before
	public void setUp() {
		startServer();
		db = new DatabaseHelper(app()).getWritableDatabase();
		saveDir = Environment.getExternalStorageDirectory().getPath() + "/tingke/";
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** A started record as SelectPropertyActivity stores it, with its folder; returns its _id. */
	static String record(SQLiteDatabase db, String saveDir, String userid, int moban, String design,
			String serverId, String millis) {
		ContentValues v = new ContentValues();
		v.put("currenttimemillis", millis);
		// The time text varies with the last digit of millis, so consecutive records get different
		// times.
		v.put("time", "2024-05-0" + millis.charAt(millis.length() - 1) + " 10:00:00");
		v.put("name", "课" + moban);
		v.put("schoolname", "示例学院");
		v.put("teachername", "李明");
		v.put("outlinename", "小学|#|语文|#|01aoe");
		v.put("userid", userid);
		// "0" means not uploaded: rows show [未上传] for "0" and [已上传] for a server id such as 3005.
		v.put("servercourseid", serverId);
		v.put("is_started", "T");
		v.put("moban", "" + moban);
		// "T" puts the [教] marker in the record's row; "F" leaves it out.
		v.put("have_design", design);
		// The folder is named by millis under saveDir; deletion and upload act on this folder.
		new File(saveDir + millis).mkdirs();
		// insert returns the new row id, used as the record's _id and as the pid of its detail
		// rows.
		return "" + db.insert("course_record", null, v);
	}

	private String record(int moban, String design, String serverId) {
		// Every record belongs to user 1001 and takes the next millis value.
		return record(db, saveDir, "1001", moban, design, serverId, "170000000000" + (++made));
	}

	/** Opens the list as the user does: the main menu's browse button. */
	private BrowseActivity browse() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Going through the menu also checks that its browse button starts BrowseActivity.
		main.findViewById(R.id.browse).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
		// Idling the main looper runs anything posted during setup before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return browse;
	}

	private static ListView list(Activity browse) {
		return (ListView) browse.findViewById(R.id.listCourseName);
	}

	private static List<String> rows(Activity browse) {
		ListView list = list(browse);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built from the adapter with no recycled view, so every row is read, not
			// only those laid out.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.courseName)).getText().toString());
		}
		return names;
	}

	private static String screen(Activity browse, int position) {
		ListView list = list(browse);
		// The started intent's short class name and pid extra show which screen opened and for
		// which record.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent i = shadowOf(browse).getNextStartedActivity();
		return i.getComponent().getShortClassName() + " " + i.getStringExtra("pid");
	}

	@Test
	public void listMarksRecordsAndOpensEachInItsShowScreen() {
		// Inserted with moban 1, 3, 2, 4, 6, 5; rows run in reverse, so row i is ids[5 - i].
		String[] ids = { record(1, "F", "0"), record(3, "T", "3005"), record(2, "F", "0"),
				record(4, "T", "0"), record(6, "F", "0"), record(5, "T", "0") };
		BrowseActivity browse = browse();
		// newest first
		List<String> rows = rows(browse);
		assertEquals(6, rows.size());
		// Row 0 is the last record, moban 5 with design "T" and server id "0"; the outline's |#|
		// separators are dropped from the text.
		assertEquals("示例学院->李明->小学语文01aoe->课5 [教] [未上传]", rows.get(0));
		// Row 4 is the moban-3 record with server id 3005, hence [已上传].
		assertTrue(rows.get(4), rows.get(4).endsWith("->课3 [教] [已上传]"));
		assertTrue(rows.get(5), rows.get(5).endsWith("->课1 [未上传]"));
		// Rows carry moban 5, 6, 4, 2, 3, 1, so moban 5 and moban 6 both open Show6Activity.
		String[] expected = { ".Show6Activity", ".Show6Activity", ".Show4Activity", ".Show2Activity",
				".Show3Activity", ".Show1Activity" };
		for (int i = 0; i < 6; i++) {
			assertEquals(expected[i] + " " + ids[5 - i], screen(browse, i));
		}
	}

	@Test
	public void longPressDeletesRecordAndFolder() {
		// keep is inserted first, so the newer record gone is row 0 and receives the long press.
		String keep = record(1, "F", "0");
		String gone = record(2, "F", "0");
		// A detail row pointing at gone checks that deletion also clears course_record_detail_2.
		ContentValues detail = new ContentValues();
		detail.put("pid", gone);
		db.insert("course_record_detail_2", null, detail);
		BrowseActivity browse = browse();
		assertTrue(list(browse).getChildAt(0).performLongClick()); // consumed, so no click opens the record
		// Pressing the dialog's positive button carries out the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(browse).size());
		assertTrue(rows(browse).get(0).endsWith("->课1 [未上传]"));
		// gone was the second record, so its folder is 1700000000002; keep's folder 1700000000001
		// must survive.
		assertFalse(new File(saveDir + "1700000000002").exists());
		assertTrue(new File(saveDir + "1700000000001").isDirectory());
		assertEquals(0, count("select * from course_record where _id=" + gone));
		assertEquals(0, count("select * from course_record_detail_2 where pid=" + gone));
		assertEquals(1, count("select * from course_record where _id=" + keep));
	}

	private int count(String sql) {
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * WelcomeActivity sets Declare.context, and Upload takes it, with the storage folder, when it is
	 * first loaded; that may have been in an earlier test, so both are set again for this one.
	 */
	static void uploadContext(Activity activity) throws Exception {
		Declare.context = activity;
		java.lang.reflect.Field f = Upload.class.getDeclaredField("context");
		f.setAccessible(true);
		f.set(null, activity);
		f = Upload.class.getDeclaredField("saveDir");
		f.setAccessible(true);
		f.set(null, Environment.getExternalStorageDirectory().getPath() + "/tingke/");
	}

	@Test
	public void uploadFromListPostsPackageAndKeepsServerId() throws Exception {
		// The only record, so it is row 0 and its folder is 1700000000001.
		String pid = record(6, "F", "0");
		String dir = saveDir + "1700000000001/";
		// Two detail rows for this record; the exported detail XML must contain both.
		for (int i = 1; i <= 2; i++) {
			ContentValues detail = new ContentValues();
			detail.put("pid", pid);
			detail.put("name", "提问" + i);
			db.insert("course_record_detail_5", null, detail);
		}
		// Empty a.raw and a.mp3 files: after upload the .raw is gone and only the .mp3 joins the
		// two XML files in the zip.
		new FileOutputStream(dir + "a.raw").close();
		new FileOutputStream(dir + "a.mp3").close();
		BrowseActivity browse = browse();
		uploadContext(browse);
		list(browse).getChildAt(0).findViewById(R.id.courseUpload).performClick();
		// Pressing the positive button confirms the upload; completion shows as servercourseid
		// leaving "0", the value set by record.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda store the id it read, since lambdas cannot assign
		// local variables.
		final String[] serverId = new String[1];
		waitFor(() -> !"0".equals(serverId[0] = servercourseid(pid)));

		// course_record.xml is written into the record folder during upload; it holds the name and
		// one deviceId_IMEI element.
		Document course = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir + "course_record.xml");
		assertEquals("课6", course.getElementsByTagName("name").item(0).getTextContent());
		assertEquals(1, course.getElementsByTagName("deviceId_IMEI").getLength());
		Document details = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir + "course_record_detail.xml");
		assertEquals(2, details.getElementsByTagName("detail").getLength());
		assertFalse(new File(dir + "a.raw").exists());
		// The zip is named by millis and sits beside the folder, not inside it.
		ZipFile zip = new ZipFile(saveDir + "1700000000001.zip");
		List<String> names = new ArrayList<String>();
		for (ZipEntry e : java.util.Collections.list(zip.entries())) {
			names.add(e.getName());
		}
		zip.close();
		// Sorted because entry order follows listFiles, which guarantees no order.
		java.util.Collections.sort(names);
		assertEquals("[a.mp3, course_record.xml, course_record_detail.xml]", names.toString());
		// the stand-in keeps the package under that id
		assertEquals("true", new JSONObject(HttpUtil.getRequest("http://server.example/tingke/cr/" + serverId[0]
				+ "/exportPath.json?uid=1001")).getString("success"));
		// A fresh browse screen reloads from the database, so the stored server id now shows as
		// [已上传].
		assertTrue(rows(browse()).get(0).endsWith("->课6 [已上传]"));
	}

	private String servercourseid(String pid) {
		Cursor c = db.rawQuery("select servercourseid from course_record where _id=?", new String[] { pid });
		// pid must name an existing row; the first column is the only one selected.
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}
}
