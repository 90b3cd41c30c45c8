/*
 * Robolectric tests for the data and helpers the lesson screens depend on: the school and outline
 * XML cascades read by XmlUtil, the mark and rubric resources keyed by subject code,
 * ZipCompressor's archive, the upload refusal for user "0", PaintActivity's saved JPEG, and the
 * design list fetched for a parent course. The XML tests copy raw resources into the cache
 * directory and read them back by path, and the mark and rubric tests walk every subject in the
 * outline to check each against both resources. The upload and design tests depend on TestSupport
 * and BrowseTest helpers for the database record, the upload context and the server.
 */
package zhang.zhe.tingke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zhang.zhe.tingke.paint.PaintActivity;
import zhang.zhe.tingke.upload.Upload;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.EvaluateUtil;
import zhang.zhe.tingke.util.XmlUtil;
import zhang.zhe.tingke.util.ZipCompressor;

/** The rules the lesson screens rest on: the lists, the rubric, the package, the paint board, the designs. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	/** The file as WelcomeActivity copies it out of the raw resources. */
	private static String copy(int raw, String name) throws Exception {
		// REPLACE_EXISTING lets several tests copy the same file without an error, and the path is
		// returned because XmlUtil.getList is called here with a file path string.
		File f = new File(app().getCacheDir(), name);
		Files.copy(app().getResources().openRawResource(raw), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getPath();
	}

	/**
	 * Keeps the list order and renders it with List.toString, so maps with ids 001 and 002 give
	 * "[001, 002]"; a map with no "id" key adds "null".
	 */
	private static String ids(List<? extends Map<String, ?>> list) {
		List<Object> ids = new ArrayList<Object>();
		for (Map<String, ?> m : list) {
			ids.add(m.get("id"));
		}
		return ids.toString();
	}

	@Test
	public void schoolAndOutlineCascades() throws Exception {
		String school = copy(R.raw.school, "school.xml");
		// A parent id of "0" gives the top level, and child ids extend their parent's id, so the
		// children of 001001 are 0010010001 and 0010010002.
		assertEquals("[001, 002]", ids(XmlUtil.getList(school, "0")));
		assertEquals("[0010010001, 0010010002]", ids(XmlUtil.getList(school, "001001")));
		assertEquals("李明", XmlUtil.getList(school, "0010010001").get(0).get("name"));
		// getPosition gives the child's index in its parent's list: 002002 is the second child of
		// 002, so 1. An id that is not found gives 0, not -1, and an unknown parent gives an empty
		// list.
		assertEquals(1, XmlUtil.getPosition(school, "002002", "002"));
		assertEquals(0, XmlUtil.getPosition(school, "999", "002"));
		assertTrue(XmlUtil.getList(school, "999").isEmpty());

		String outline = copy(R.raw.outline, "outline.xml");
		// In the outline, stages have two-digit ids and subjects four-digit ids, so 2004 sits at
		// index 2 under stage 20.
		assertEquals("[10, 20]", ids(XmlUtil.getList(outline, "0")));
		assertEquals("[1001000100010001, 1001000100010002]", ids(XmlUtil.getList(outline, "100100010001")));
		assertEquals(2, XmlUtil.getPosition(outline, "2004", "20"));
		// A leaf outline entry has no children, which gives an empty list rather than an error.
		assertTrue(XmlUtil.getList(outline, "1001000100010001").isEmpty());
	}

	@Test
	public void everySubjectHasMarksAndRubric() throws Exception {
		String outline = copy(R.raw.outline, "outline.xml");
		for (Map<String, Object> stage : XmlUtil.getList(outline, "0")) {
			for (Map<String, Object> subject : XmlUtil.getList(outline, (String) stage.get("id"))) {
				// The subject code is characters 2 and 3 of the subject id, so "2004" gives "04";
				// that code keys both the mark and evaluate resources.
				String code = ((String) subject.get("id")).substring(2, 4);
				// This overload reads a compiled XML resource parser instead of a file path.
				List<Map<String, Object>> marks = XmlUtil.getList(app().getResources().getXml(R.xml.mark), code);
				assertTrue(code, marks.size() > 1);
				assertEquals("请选择", marks.get(0).get("name"));
				for (int i = 0; i < marks.size(); i++) {
					// Mark ids must be the code followed by a two-digit, 1-based index: for code
					// "04" they run 0401, 0402, and so on with no gaps, and 0401 is the "请选择"
					// prompt.
					assertEquals(code + String.format("%02d", i + 1), marks.get(i).get("id"));
				}
				List<Map<String, String>> rubric = EvaluateUtil.getList(app().getResources().getXml(R.xml.evaluate), code);
				assertFalse(code, rubric.isEmpty());
				// Each rubric item's id must parse as an int and be unique within its subject,
				// because it is used as a view id. The score must also parse, and parseInt throws
				// NumberFormatException on anything else, which fails the test.
				HashSet<Integer> viewIds = new HashSet<Integer>();
				for (Map<String, String> item : rubric) {
					assertTrue(viewIds.add(Integer.parseInt(item.get("id"))));
					Integer.parseInt(item.get("score"));
				}
			}
		}
		// An unknown code gives empty lists from both readers rather than an exception.
		assertTrue(XmlUtil.getList(app().getResources().getXml(R.xml.mark), "99").isEmpty());
		assertTrue(EvaluateUtil.getList(app().getResources().getXml(R.xml.evaluate), "99").isEmpty());
	}

	@Test
	public void zipHoldsTheFolderFiles() throws Exception {
		File dir = new File(app().getCacheDir(), "course");
		// The empty "sub" folder must add no entry, so the archive holds exactly the two files.
		// The entries are named relative to the folder, for example "b.jpg".
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "a.xml").toPath(), "<a/>".getBytes());
		Files.write(new File(dir, "b.jpg").toPath(), new byte[] { 1, 2, 3 });
		// The source folder is passed with a trailing slash, and the archive is written beside it
		// as course.zip.
		new ZipCompressor(dir + ".zip").compress(dir + "/");
		ZipFile zip = new ZipFile(dir + ".zip");
		assertEquals(2, zip.size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, zip.getInputStream(zip.getEntry("b.jpg")).readAllBytes());
		assertEquals("<a/>", new String(zip.getInputStream(zip.getEntry("a.xml")).readAllBytes()));
		zip.close();
	}

	@Test
	public void uploadRefusesUserZero() throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app()).getWritableDatabase();
		// The record is stored under the tingke folder on external storage, the same folder whose
		// course_record.xml is checked at the end.
		String saveDir = Environment.getExternalStorageDirectory().getPath() + "/tingke/";
		String id = BrowseTest.record(db, saveDir, "0", 1, "F", "0", "1700000000001");
		db.close();
		BrowseTest.uploadContext(Robolectric.setupActivity(MainActivity.class));
		// The first argument names the record's folder, matching the timestamp given to
		// BrowseTest.record.
		Upload.upload("1700000000001/", id, 1, false);
		// When the upload is refused, it shows only a toast, opens no dialog and writes no
		// course_record.xml.
		assertEquals("请您登录后再进行上传的操作~", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(saveDir + "1700000000001/course_record.xml").exists());
	}

	/**
	 * Sends a down, move and up sequence 10 ms apart, from (10,10) to (60,80), which is enough to
	 * draw one stroke.
	 */
	private static void swipe(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 80, 0));
	}

	private static PaintActivity drawAndSave(String imgPath) {
		// The "imgPath" extra tells PaintActivity which file to load, if it exists, and where to
		// save.
		Intent i = new Intent(app(), PaintActivity.class).putExtra("imgPath", imgPath);
		PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, i).setup().get();
		swipe(paint.findViewById(R.id.paint_drawView));
		paint.findViewById(R.id.paint_save).performClick();
		// Saving must both set RESULT_OK and finish the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
		assertTrue(paint.isFinishing());
		return paint;
	}

	private static void assertJpeg(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// A JPEG starts with the bytes FF D8. Masking with 0xff turns Java's signed bytes into 0
		// to 255 before comparing.
		assertTrue(b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8);
	}

	@Test
	public void paintSavesNewDrawingAndDrawingOverPhoto() throws Exception {
		// This path has no file yet, so the board starts blank and the save creates the file.
		File drawing = new File(app().getCacheDir(), "1.jpg");
		drawAndSave(drawing.getPath());
		assertJpeg(drawing);

		File photo = new File(app().getCacheDir(), "2.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// A 200x100 JPEG written first acts as the photo: PaintActivity shows it in paint_image
		// and saves the drawing back over the same file.
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		PaintActivity paint = drawAndSave(photo.getPath());
		assertTrue(((ImageView) paint.findViewById(R.id.paint_image)).getDrawable() != null);
		assertJpeg(photo);
	}

	@Test
	public void designListOfParentCourse() {
		// The design list comes from the server started by TestSupport. Parent course 2001 has
		// three designs in order, and an unknown id gives an empty list.
		startServer();
		List<Map<String, String>> designs = XmlUtil.getDesignList("2001");
		assertEquals("[620101, 620102, 620103]", ids(designs));
		assertTrue(designs.get(0).get("content").startsWith("<p><b>一、激趣导入</b></p>"));
		assertTrue(XmlUtil.getDesignList("9999").isEmpty());
	}
}
