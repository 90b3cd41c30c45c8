/*
 * Records lessons on template screens 1 and 2 under Robolectric with simulated hardware: a
 * microphone that returns one constant sample, and camera and video intents answered by writing
 * files at the Uri they carry. open inserts the course_record row and builds the screen, keeping
 * its controller for lifecycle tests. The helpers add points, type into views at fixed offsets
 * from a point id, attach photos, drawings, clips and videos, and end the class. Saved detail rows
 * are read back through query, and media fields are resolved to files under the external tingke
 * folder to check that clips hold the sample and were turned into mp3 files.
 */
package zhang.zhe.tingke;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;
import static zhang.zhe.tingke.TestSupport.*;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import zhang.zhe.tingke.entity.Course;
import zhang.zhe.tingke.paint.PaintActivity;
import zhang.zhe.tingke.util.DatabaseHelper;

/** Jobs 7-8: recording a lesson with templates 1 and 2, and the rules those screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordTemplate12Test {
	/**
	 * Kept so tearDown can close it after each test.
	 */
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	/**
	 * millis is the course's folder name, and every media entry must start with it; pid is the
	 * row's _id as text.
	 */
	private String millis, pid;
	/**
	 * Controller of the opened screen, so a test can drive its lifecycle itself.
	 */
	private ActivityController<? extends Activity> screen;


	@Before
	public void setUp() {
		cameraReady();
		// 麦克风：每次读取给出恒定样本 0x1234
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Each read fills the requested range with the same sample and sleeps 10 ms, so a clip
			// grows with wall-clock time and a 200 ms pause yields real data; returning size
			// reports a full read.
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (short) 0x1234);
				pause(10);
				return size;
			}
		});
		helper = new DatabaseHelper(app());
		db = helper.getWritableDatabase();
	}

	@After
	public void tearDown() {
		helper.close();
	}

	/** Inserts the course_record row as SelectPropertyActivity.CreateNewCourse does and opens the screen. */
	private <T extends Activity> T open(Class<T> screen, String moban) {
		// The current time in milliseconds is both the row's currenttimemillis and the name of the
		// folder the media files go into.
		millis = String.valueOf(System.currentTimeMillis());
		ContentValues v = new ContentValues();
		v.put("currenttimemillis", millis);
		v.put("time", "2024-05-06 08:00:00");
		v.put("name", "识字课");
		v.put("schoolname", "示例学院");
		v.put("teachername", "李明");
		v.put("outlineid", "1001000100010001");
		v.put("outlinename", "01aoe");
		v.put("entire_record", "");
		v.put("servercourseid", "0");
		// The row is saved already started, with no design, as a newly created course is.
		v.put("is_started", "T");
		v.put("moban", moban);
		v.put("have_design", "F");
		pid = String.valueOf(db.insert("course_record", null, v));
		Intent i = new Intent(app(), screen).putExtra("pid", pid).putExtra("currenttimemillis", millis)
				.putExtra("outlineid", "1001000100010001");
		ActivityController<T> opened = Robolectric.buildActivity(screen, i).setup();
		this.screen = opened;
		return opened.get();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted sleep fails the test instead of being ignored.
			throw new AssertionError(e);
		}
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper before the test checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a time point, answering the first press's whole-lesson recording question; returns its id. */
	private static int addPoint(Activity a, int recordAnswer) {
		// recordAnswer 0 means no question is expected, which holds for every add after the first
		// one on a screen.
		click(a, R.id.btn_add);
		if (recordAnswer != 0) {
			answer(recordAnswer);
		}
		ViewGroup list = (ViewGroup) a.findViewById(R.id.taglist);
		// The new point is the last child of the list, and its id is the base for all per-point
		// offsets.
		return list.getChildAt(list.getChildCount() - 1).getId();
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	private static void write(Activity a, int id, String text) {
		// Focus comes first because media buttons attach to the focused field; without a focused
		// field they show 请先选择插入位置~.
		field(a, id).requestFocus();
		field(a, id).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icons(Activity a, int id) {
		return ((ViewGroup) a.findViewById(id)).getChildCount();
	}

	/** Double tap on a content field, then a rating on the bar it shows. */
	private static void rate(Activity a, int field, float rating) {
		// Two down-up pairs 50 ms apart at the same spot form a double tap; the rating bar then
		// sits at the field id plus 40000000, e.g. field 300000000 plus row gives the bar at
		// 340000000 plus row.
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int k = 0; k < actions.length; k++) {
			a.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * k, actions[k], 5, 5, 0));
		}
		RatingBar bar = (RatingBar) a.findViewById(field + 40000000);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.setRating(rating);
	}

	private static IntentForResult started(Activity a, String action) {
		// Takes the next activity started for a result and checks its action; an explicit intent
		// such as PaintActivity's has a null action.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, r.intent.getAction());
		return r;
	}

	/** The camera writes a JPEG at the Uri it was given and answers RESULT_OK. */
	private static void photo(Activity a) throws Exception {
		click(a, R.id.btn_photo);
		IntentForResult r = started(a, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A blank 320 by 240 image is written as JPEG so the saved photo is not empty; the Uri's
		// path is used as a local file path.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		// No result data is passed because the image already sits at the EXTRA_OUTPUT path.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
	}

	/** Draws through PaintActivity, started with imgPath, and hands its result back. */
	private static void paint(Activity a) {
		click(a, R.id.btn_paint);
		IntentForResult r = started(a, null);
		assertEquals(PaintActivity.class.getName(), r.intent.getComponent().getClassName());
		// PaintActivity is built from the very intent the screen fired, so it writes to the
		// imgPath extra the screen chose.
		PaintActivity p = Robolectric.buildActivity(PaintActivity.class, r.intent).setup().get();
		click(p, R.id.paint_save);
		assertTrue(p.isFinishing() && new File(r.intent.getStringExtra("imgPath")).length() > 0);
		// PaintActivity's own result code and intent are handed back, as the system would deliver
		// them.
		shadowOf(a).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	private static void clip(Activity a) {
		// The first press starts a clip and the second stops it, with 200 ms of samples in
		// between.
		click(a, R.id.btn_audio);
		pause(200);
		click(a, R.id.btn_audio);
	}

	private static void video(Activity a) throws Exception {
		click(a, R.id.btn_video);
		IntentForResult r = started(a, "android.media.action.VIDEO_CAPTURE");
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Four bytes are enough, since the test only checks that the video file exists.
		Files.write(new File(out.getPath()).toPath(), new byte[] {0, 0, 0, 24});
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
	}

	/** The files of one "|dir/n|dir/n" media field (or one "dir/n" entry), with the extension. */
	private File[] files(String field, String ext) {
		// A leading bar is removed before splitting, e.g. |m/1|m/2 gives m/1 and m/2 and then
		// tingke/m/1.jpg and tingke/m/2.jpg, where m is millis.
		String[] entries = field.replaceFirst("^\\|", "").split("\\|");
		File[] files = new File[entries.length];
		for (int k = 0; k < entries.length; k++) {
			assertTrue(entries[k], entries[k].startsWith(millis + "/"));
			files[k] = new File(Environment.getExternalStorageDirectory(), "tingke/" + entries[k] + ext);
		}
		return files;
	}

	/** The clip's .raw holds the samples big-endian, and an mp3 is made from it. */
	private void assertMp3(String field) throws Exception {
		// Only the first file of the field is checked.
		File raw = files(field, ".raw")[0], mp3 = files(field, ".mp3")[0];
		byte[] b = new byte[2];
		try (FileInputStream in = new FileInputStream(raw)) {
			in.read(b);
		}
		// The bytes 0x12 then 0x34 rebuild 0x1234 when read big-endian; both are below 0x80, so
		// sign extension does not change the sum.
		assertEquals(0x1234, (b[0] << 8) | b[1]);
		// The mp3 may appear after the clip ends, so waitFor polls until it passes 200 bytes.
		waitFor(() -> mp3.length() > 200);
	}

	private Cursor query(String sql) {
		Cursor c = db.rawQuery(sql, new String[] {pid});
		// The cursor is left on its first row; callers check getCount before reading when the row
		// count matters.
		c.moveToFirst();
		return c;
	}

	private static String col(Cursor c, String name) {
		return c.getString(c.getColumnIndexOrThrow(name));
	}

	private static String cols(Cursor c, String names) {
		StringBuilder b = new StringBuilder();
		for (String name : names.split(",")) {
			b.append(col(c, name)).append(',');
		}
		return b.toString();
	}

	private void classOver(Activity a) {
		click(a, R.id.btn_xiake);
		answer(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		Intent next = nextStarted();
		assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
		// The browse list is built from the started intent and must hold only this course, marked
		// as not yet uploaded.
		ListView list = (ListView) Robolectric.buildActivity(BrowseActivity.class, next).setup().get()
				.findViewById(R.id.listCourseName);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((Course) list.getAdapter().getItem(0)).getName().endsWith("识字课 [未上传]"));
	}

	@Test
	public void recordLessonWithTemplate1() throws Exception {
		Create1Activity c = open(Create1Activity.class, "1");
		// Answering yes to the first add's question starts the whole-lesson recording.
		int row = addPoint(c, BUTTON_POSITIVE);
		write(c, 700000000 + row, "导入");
		((Spinner) c.findViewById(710000000 + row)).setSelection(2);
		click(c, 240000000 + row);
		field(c, 290000000 + row).setText("讲得好");
		write(c, 300000000 + row, " 教师讲解 ");
		rate(c, 300000000 + row, 3.5f);
		photo(c);
		paint(c);
		// This press ends the whole-lesson recording, and its player view then shows.
		click(c, R.id.btn_audio); // 结束全程录音
		assertEquals(View.VISIBLE, c.findViewById(R.id.entireJourneyRecording).getVisibility());
		write(c, 400000000 + row, "学生朗读");
		clip(c);
		write(c, 500000000 + row, "课件");
		video(c);
		// The video's icon is counted at the 590000000 offset of the row.
		assertEquals(1, icons(c, 590000000 + row));

		int row2 = addPoint(c, 0);
		write(c, 600000000 + row2, "反思");
		click(c, R.id.btn_save);
		assertEquals("保存成功~", ShadowToast.getTextOfLatestToast());
		String details = "select * from course_record_detail_1 where pid=? order by _id";
		// Save writes only the first point; the newest one is left out.
		assertEquals(1, query(details).getCount());
		// Runs the timed autosave task at once instead of waiting for its timer.
		c.task.run(); // 五分钟一次的自动保存
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已自动保存~", ShadowToast.getTextOfLatestToast());
		classOver(c);

		Cursor d = query(details);
		// Class over saves the newest point too, giving two rows.
		assertEquals(2, d.getCount());
		assertEquals("导入,朗读指导,0103,超赞~讲得好,教师讲解,3.5,学生朗读,课件,",
				cols(d, "name,biaoshi,biaoshi_id,typename,t_content,t_rating,s_content,m_content"));
		File[] photos = files(col(d, "t_photo"), ".jpg");
		// The photo and the drawing both go into t_photo, giving two non-empty JPEG files.
		assertTrue(photos.length == 2 && photos[0].length() > 0 && photos[1].length() > 0);
		assertMp3(col(d, "s_audio"));
		assertTrue(files(col(d, "m_video"), ".mp4")[0].exists());
		assertTrue(col(d, "minutime").endsWith("秒"));
		d.moveToNext();
		assertEquals("反思", col(d, "f_content"));
		assertTrue(col(d, "minutime").endsWith("秒"));
		// The whole-lesson recording saved on the course row holds the same samples and an mp3.
		assertMp3(query("select entire_record from course_record where _id=?").getString(0));
	}

	@Test
	public void recordLessonWithTemplate2() throws Exception {
		Create2Activity c = open(Create2Activity.class, "2");
		// Declining the question leaves entire_record empty, as checked at the end.
		int row = addPoint(c, BUTTON_NEGATIVE);
		write(c, 700000000 + row, "新授");
		((Spinner) c.findViewById(710000000 + row)).setSelection(3);
		click(c, 220000000 + row);
		click(c, 410000000 + row);
		// The buttons at the 410000000 and 420000000 offsets together save the activity letters
		// ts.
		click(c, 420000000 + row);
		write(c, 300000000 + row, "师生问答");
		rate(c, 300000000 + row, 4f);
		photo(c);
		write(c, 360000000 + row, "节奏好");
		paint(c);
		clip(c);
		video(c);
		// The photo, drawing, clip and video each add an icon at the 390000000 offset, four in
		// all.
		assertEquals(4, icons(c, 390000000 + row));
		classOver(c);

		Cursor d = query("select * from course_record_detail_2 where pid=?");
		assertEquals(1, d.getCount());
		assertEquals("新授,识字写字,0104,亮点~,ts,师生问答,节奏好,4.0,",
				cols(d, "name,biaoshi,biaoshi_id,typename,activity_str,content,content_fansi,rating"));
		assertEquals(2, files(col(d, "photo"), ".jpg").length);
		assertMp3(col(d, "audio"));
		assertTrue(files(col(d, "video"), ".mp4")[0].exists());
		assertEquals("", query("select entire_record from course_record where _id=?").getString(0));
	}

	@Test
	public void newPointClosesElapsedTimeOfThePreviousOne() {
		Create1Activity c = open(Create1Activity.class, "1");
		int row = addPoint(c, BUTTON_NEGATIVE);
		assertEquals("", text(c, 110000000 + row));
		// 第一个时间点当作 65 秒前开始
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		// The first point's start is set 65 s back; assumeTrue skips the test when that crosses
		// midnight, where HH:mm:ss text would compare the wrong way.
		String start = f.format(System.currentTimeMillis() - 65000);
		assumeTrue(start.compareTo(f.format(System.currentTimeMillis())) < 0);
		((TextView) c.findViewById(100000000 + row)).setText(start);
		int row2 = addPoint(c, 0);
		// 65 s plus the time the test takes is written as 1分5秒 or 1分6秒 once the next point is
		// added.
		assertTrue(text(c, 110000000 + row).matches("1分[56]秒"));
		assertEquals("", text(c, 110000000 + row2));
	}

	@Test
	public void videoThumbnailGoesToTheFocusedRow() throws Exception {
		Create1Activity c = open(Create1Activity.class, "1");
		int a = addPoint(c, BUTTON_NEGATIVE);
		int b = addPoint(c, 0);
		field(c, 300000000 + a).requestFocus();
		click(c, R.id.btn_audio);
		field(c, 400000000 + b).requestFocus(); // 录音中换行换栏：录音仍归 a 的教师栏
		click(c, R.id.btn_audio);
		video(c);
		// The clip went to the field focused when it started, so its icon is under a, while the
		// video follows the field focused now, under b.
		assertEquals(1, icons(c, 390000000 + a));
		assertEquals(1, icons(c, 490000000 + b));
		// a long press asks to delete and is consumed, so no click plays the clip
		assertTrue(((ViewGroup) c.findViewById(390000000 + a)).getChildAt(0).performLongClick());
		// The video also leaves text in b's field at the 430000000 offset.
		assertTrue(field(c, 430000000 + b).getText().length() > 0);
	}

	@Test
	public void classOverKeepsARunningClip() throws Exception {
		Create2Activity c = open(Create2Activity.class, "2");
		int row = addPoint(c, BUTTON_NEGATIVE);
		field(c, 300000000 + row).requestFocus();
		click(c, R.id.btn_audio);
		pause(200);
		classOver(c);
		// Ending the class while a clip runs clears every notification, and the clip is still
		// saved with its mp3.
		assertTrue(shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertMp3(query("select audio from course_record_detail_2 where pid=?").getString(0));
	}

	@Test
	public void leavingWhileRecordingEndsTheRecording() {
		Create2Activity c = open(Create2Activity.class, "2");
		field(c, 300000000 + addPoint(c, BUTTON_NEGATIVE)).requestFocus();
		click(c, R.id.btn_audio);
		// Pausing, stopping and destroying the screen must also leave no notification behind.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void template2RecordsAudioAgainAfterVideo() throws Exception {
		Create2Activity c = open(Create2Activity.class, "2");
		int row = addPoint(c, BUTTON_NEGATIVE);
		field(c, 300000000 + row).requestFocus();
		clip(c);
		video(c);
		clip(c);
		String audio = field(c, 310000000 + row).getText().toString();
		assertEquals(2, files(audio, ".mp3").length);
		// substring keeps the last bar, e.g. |m/1|m/2 gives |m/2, which files then strips, so the
		// second clip is the one checked.
		assertMp3(audio.substring(audio.lastIndexOf('|')));
	}

	@Test
	public void mediaWaitsForAFieldAndClassOverEndsTheWholeRecording() throws Exception {
		Create2Activity c = open(Create2Activity.class, "2");
		// Every media button is refused with the same toast while no point exists.
		for (int id : new int[] {R.id.btn_photo, R.id.btn_paint, R.id.btn_audio, R.id.btn_video}) {
			click(c, id);
			assertEquals("请先选择插入位置~", ShadowToast.getTextOfLatestToast());
		}
		int row = addPoint(c, BUTTON_POSITIVE);
		write(c, 300000000 + row, "板书");
		click(c, R.id.btn_video);
		// The whole-lesson recording is running, so video is refused and no capture intent is
		// started.
		assertEquals("系统正在进行录音~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(c).getNextStartedActivityForResult());
		pause(200);
		classOver(c);
		assertTrue(shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertMp3(query("select entire_record from course_record where _id=?").getString(0));
	}

	@Test
	public void pointWithTypeTakenBackIsDroppedAsBlank() {
		Create1Activity c = open(Create1Activity.class, "1");
		int a = addPoint(c, BUTTON_NEGATIVE);
		click(c, 220000000 + a);
		click(c, 240000000 + a);
		// Choosing 240000000 after 220000000 dims the first button to alpha 0.2 and makes the
		// typename 超赞~.
		assertEquals(0.2f, c.findViewById(220000000 + a).getAlpha(), 0);
		assertEquals("超赞~", text(c, 210000000 + a));
		// Pressing the chosen type again clears the typename and hides the field at 290000000.
		click(c, 240000000 + a);
		assertEquals("", text(c, 210000000 + a));
		assertEquals(View.INVISIBLE, c.findViewById(290000000 + a).getVisibility());
		int b = addPoint(c, 0);
		write(c, 300000000 + b, "讲解");
		classOver(c);
		// Point a, which has neither type nor text, is hidden at class over and never saved, so
		// only b's row remains.
		assertEquals(View.GONE, c.findViewById(a).getVisibility());
		Cursor d = query("select * from course_record_detail_1 where pid=?");
		assertEquals(1, d.getCount());
		assertEquals("讲解", col(d, "t_content"));
	}
}
