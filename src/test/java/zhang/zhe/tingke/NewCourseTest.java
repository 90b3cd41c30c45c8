/*
 * Robolectric tests of the new-course flow through SelectPropertyActivity, ending at the recording
 * screen, the pending list or a show screen. Each test starts from the main menu as user 1234 or
 * opens the selection screen directly with a pid. It drives the spinner cascades, the free-text
 * fields, the skip button or the quick-select dialog, then checks both the next started activity
 * and the course_record row written. A "moban" value in the UserInfo preferences, together with
 * the record's own moban and have_design, decides which Create or Show screen opens. The school
 * and outline XML are copied to external storage before each test because the selection screen
 * reads them from there.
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
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;

/** Jobs 6, 12 and 27: a new course, leaving a recording screen before any point, editing a record's title. */
@RunWith(RobolectricTestRunner.class)
public class NewCourseTest {
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// The user id is cleared so no value is left over from another test.
		Declare.userId = "";
		File dir = new File(Environment.getExternalStorageDirectory(), "tingke");
		dir.mkdirs();
		// The selection screen reads these two files from the tingke folder, so they must exist
		// before it is set up.
		copy(R.raw.school, new File(dir, "school.xml"));
		copy(R.raw.outline, new File(dir, "outline.xml"));
		helper = new DatabaseHelper(app());
		db = helper.getWritableDatabase();
	}

	@After
	public void tearDown() {
		helper.close();
	}

	private static void copy(int raw, File to) throws Exception {
		try (InputStream in = app().getResources().openRawResource(raw);
				FileOutputStream out = new FileOutputStream(to)) {
			in.transferTo(out);
		}
	}

	private static void idle() {
		// Runs the tasks posted to the main looper. Spinner selection callbacks that refill the
		// lower lists only fire after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void moban(int moban) {
		// commit writes synchronously, so the screen set up next reads the new template number.
		app().getSharedPreferences("UserInfo", 0).edit().putInt("moban", moban).commit();
	}

	private static SelectPropertyActivity select(Intent intent) {
		SelectPropertyActivity a = Robolectric.buildActivity(SelectPropertyActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** The main menu's new course button, as user 1234. */
	private static SelectPropertyActivity newCourse() {
		// MainActivity needs the "userId" extra, which ends up in the row's userid column. The
		// create button starts SelectPropertyActivity, which select then builds from the recorded
		// intent.
		Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("userId", "1234"))
				.setup().get().findViewById(R.id.create).performClick();
		return select(nextStarted());
	}

	/** Picks the item with this name in a spinner, as the user would, and lets the cascade run. */
	private static void choose(Activity a, int spinnerId, String name) {
		Spinner spinner = (Spinner) a.findViewById(spinnerId);
		Adapter adapter = spinner.getAdapter();
		// Matches on the "name" key of each adapter item map and selects the first match. A
		// missing name throws AssertionError so a changed data file fails clearly.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((Map<?, ?>) adapter.getItem(i)).get("name"))) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not in list");
	}

	private static String shown(Activity a, int spinnerId) {
		return (String) ((Map<?, ?>) ((Spinner) a.findViewById(spinnerId)).getSelectedItem()).get("name");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** The course_record row: name, school, teacher and outline ids and names, moban, is_started, userid. */
	private String row(String pid) {
		// The columns are joined with single spaces in query order. An empty column shows as a
		// double space, and a null one appears as the word "null".
		Cursor c = db.rawQuery("select name,schoolid,schoolname,teacherid,teachername,outlineid,outlinename,"
				+ "moban,is_started,userid from course_record where _id=?", new String[] { pid });
		c.moveToFirst();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < c.getColumnCount(); i++) {
			s.append(i == 0 ? "" : " ").append(c.getString(i));
		}
		c.close();
		return s.toString();
	}

	@Test
	public void newCourseThroughCascadesOpensTemplateOfSettings() {
		moban(2);
		SelectPropertyActivity a = newCourse();
		choose(a, R.id.spinner_province, "江苏省");
		choose(a, R.id.spinner_city, "苏州市");
		choose(a, R.id.spinner_outline1, "初中");
		choose(a, R.id.spinner_outline2, "数学");
		choose(a, R.id.spinner_outline5, "02有理数及其运算");
		type(a, R.id.courseName, "有理数");
		a.findViewById(R.id.btn_startCourse).performClick();
		Intent next = nextStarted();
		assertEquals(Create2Activity.class.getName(), screen(next));
		// The expected row is the course name, school id and name, teacher id and name, outline id
		// and name, moban 2 from preferences, is_started T and user 1234.
		assertEquals("有理数 0020020001 苏州市第三小学 53c7a4d2972a83770a636501 周敏 2002000100010002 02有理数及其运算 2 T 1234",
				row(next.getStringExtra("pid")));
		Robolectric.buildActivity(Create2Activity.class, next).setup();
	}

	@Test
	public void newCourseThroughCustomEntry() {
		moban(3);
		SelectPropertyActivity a = newCourse();
		// With these two radio buttons clicked, the values saved come from the text fields filled
		// below instead of the spinners.
		a.findViewById(R.id.rb_moban2).performClick();
		a.findViewById(R.id.rb_moban4).performClick();
		int[] fields = { R.id.et_province, R.id.et_city, R.id.et_school, R.id.et_teacher, R.id.et_xueduan,
				R.id.et_kemu, R.id.et_chubanshe, R.id.et_nianji, R.id.et_danyuan, R.id.courseName };
		String[] texts = { "浙江省", "杭州市", "西湖小学", "钱老师", "小学", "科学", "教科版", "三年级", "01水", "水" };
		// The two arrays are parallel, so fields[i] receives texts[i].
		for (int i = 0; i < fields.length; i++) {
			type(a, fields[i], texts[i]);
		}
		a.findViewById(R.id.btn_startCourse).performClick();
		Intent next = nextStarted();
		assertEquals(Create1Activity.class.getName(), screen(next));
		// Typed entries carry no ids, so the id columns are empty and show as double spaces.
		// Province, city and school are joined with "|#|" into schoolname, and the five outline
		// levels are joined the same way into outlinename. The row stores moban 1 and
		// Create1Activity opens.
		assertEquals("水  浙江省|#|杭州市|#|西湖小学  钱老师  小学|#|科学|#|教科版|#|三年级|#|01水 1 T 1234",
				row(next.getStringExtra("pid")));
		Robolectric.buildActivity(Create1Activity.class, next).setup();
	}

	@Test
	public void skipWritesPlaceholdersAndOpensDefaultTemplate() {
		SelectPropertyActivity a = newCourse();
		// With no preference set, skip saves the placeholder name and the first item of every
		// list, stores moban 6 and opens Create6Activity.
		a.findViewById(R.id.btn_tiaoguo).performClick();
		Intent next = nextStarted();
		assertEquals(Create6Activity.class.getName(), screen(next));
		assertEquals("【尚未设置基本信息】 0010010001 示例学院 53c79f6c972a83770a636137 李明 1001000100010001 01aoe 6 T 1234",
				row(next.getStringExtra("pid")));
		Robolectric.buildActivity(Create6Activity.class, next).setup();
	}

	/** An earlier record whose choices are not the first items of their lists. */
	private String earlierRecord() {
		// The values are alternating column and value pairs, read two at a time below. The teacher
		// and outline differ from the first list items, so a preselection from this record can be
		// told apart from the default.
		String[] columns = { "name", "有理数", "schoolid", "0010010002", "schoolname", "海淀区第一实验小学",
				"teacherid", "53c7a01e972a83770a636202", "teachername", "刘洋", "outlineid", "2002000100010002",
				"outlinename", "02有理数及其运算", "moban", "2", "have_design", "F", "is_started", "T", "userid", "1234",
				"currenttimemillis", "1400000000000", "servercourseid", "0", "totalscore", "0", "parentid", "0" };
		ContentValues v = new ContentValues();
		// These text columns are set to "" rather than left null.
		for (String blank : "ev_content_1 ev_content_2 ev_content_3 ev_content_4 ev_content_5 ev_photo ev_audio ev_video entire_record address".split(" ")) {
			v.put(blank, "");
		}
		for (int i = 0; i < columns.length; i += 2) {
			v.put(columns[i], columns[i + 1]);
		}
		// insert returns the new _id, or -1 if it fails, which would then be used as a pid.
		return String.valueOf(db.insert("course_record", null, v));
	}

	/** Opens the quick-select dialog of a new course and taps its only row. */
	private SelectPropertyActivity quickSelect() {
		SelectPropertyActivity a = newCourse();
		a.findViewById(R.id.btn_quick_select).performClick();
		// The dialog content is a ListView of earlier records, each labelled
		// school->teacher->outline->name.
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("海淀区第一实验小学->刘洋->02有理数及其运算->有理数",
				((Map<?, ?>) list.getAdapter().getItem(0)).get("objectNAME"));
		list.performItemClick(null, 0, 0);
		Intent again = nextStarted();
		// Tapping a row restarts SelectPropertyActivity with isQuickSelect set, and that intent is
		// built again here.
		assertEquals(true, again.getBooleanExtra("isQuickSelect", false));
		return select(again);
	}

	@Test
	public void newCourseThroughQuickSelect() {
		moban(5);
		String earlier = earlierRecord();
		SelectPropertyActivity a = quickSelect();
		assertEquals("刘洋", shown(a, R.id.spinner_teacher));
		assertEquals("02有理数及其运算", shown(a, R.id.spinner_outline5));
		a.findViewById(R.id.btn_startCourse).performClick();
		Intent next = nextStarted();
		assertEquals(Create6Activity.class.getName(), screen(next));
		// Quick select copies every column of the earlier record except moban. The new row stores
		// 6, not the earlier 2, so the two rows are equal once " 2 T" is replaced by " 6 T".
		assertEquals(row(earlier).replace(" 2 T", " 6 T"), row(next.getStringExtra("pid")));
	}

	@Test
	public void quickSelectDoesNotOverrideLaterChanges() {
		earlierRecord();
		SelectPropertyActivity a = quickSelect();
		// Changing school and subject after quick select refills the lists below them with their
		// first items, while the quick-selected course name is kept.
		choose(a, R.id.spinner_school, "示例学院");
		choose(a, R.id.spinner_outline2, "语文");
		assertEquals("李明", shown(a, R.id.spinner_teacher));
		assertEquals("01散文诗二首", shown(a, R.id.spinner_outline5));
		a.findViewById(R.id.btn_startCourse).performClick();
		assertEquals("有理数 0010010001 示例学院 53c79f6c972a83770a636137 李明 2001000100010001 01散文诗二首 6 T 1234",
				row(nextStarted().getStringExtra("pid")));
	}

	@Test
	public void choosingAnUpperLevelRefillsTheLowerLists() {
		SelectPropertyActivity a = newCourse();
		// Before any choice, every spinner shows the first item of its list.
		assertEquals("李明", shown(a, R.id.spinner_teacher));
		choose(a, R.id.spinner_province, "江苏省");
		// Picking a province refills city, school and teacher from that province's first entries;
		// picking a stage gives its three subjects.
		assertEquals(2, ((Spinner) a.findViewById(R.id.spinner_city)).getCount());
		assertEquals("南京市", shown(a, R.id.spinner_city));
		assertEquals("南京市实验中学", shown(a, R.id.spinner_school));
		assertEquals("赵磊", shown(a, R.id.spinner_teacher));
		choose(a, R.id.spinner_outline1, "初中");
		assertEquals(3, ((Spinner) a.findViewById(R.id.spinner_outline2)).getCount());
		assertEquals("01散文诗二首", shown(a, R.id.spinner_outline5));
	}

	/** Opens a recording screen through skip and presses back before adding any point. */
	private Activity recordingLeftAtOnce(int moban, Class<? extends Activity> create) {
		moban(moban);
		newCourse().findViewById(R.id.btn_tiaoguo).performClick();
		Activity c = Robolectric.buildActivity(create, nextStarted()).setup().get();
		// Pressing back before any point is added asks for confirmation instead of finishing.
		pressBack(c);
		assertFalse(c.isFinishing());
		return c;
	}

	private static void answer(int button) {
		// The main looper is idled after the click so the work the click posts has run before the
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void leavingTemplate6BeforeAnyPointMovesCourseToPendingList() {
		recordingLeftAtOnce(6, Create6Activity.class);
		// On template 6, the positive answer sends the course to the pending list instead of
		// returning to browse.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent next = nextStarted();
		assertEquals(DaitingkeActivity.class.getName(), screen(next));
		Activity pending = Robolectric.buildActivity(DaitingkeActivity.class, next).setup().get();
		ListView list = (ListView) pending.findViewById(R.id.listCourseName);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("示例学院->李明->01aoe->【尚未设置基本信息】", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void leavingBeforeAnyPointGoesBackToBrowse() {
		Activity c = recordingLeftAtOnce(6, Create6Activity.class);
		// Template 6 returns to browse on the negative answer, templates 1 and 2 on the positive
		// one, and each finishes the recording screen.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(BrowseActivity.class.getName(), screen(nextStarted()));
		assertTrue(c.isFinishing());
		for (int moban = 1; moban <= 2; moban++) {
			c = recordingLeftAtOnce(moban, moban == 1 ? Create1Activity.class : Create2Activity.class);
			answer(DialogInterface.BUTTON_POSITIVE);
			assertEquals(BrowseActivity.class.getName(), screen(nextStarted()));
			assertTrue(c.isFinishing());
		}
		// All three courses made in this test keep is_started 'T', so leaving early deletes
		// nothing and does not unstart them.
		Cursor cur = db.rawQuery("select count(*) from course_record where is_started='T'", null);
		cur.moveToFirst();
		assertEquals(3, cur.getInt(0));
		cur.close();
	}

	@Test
	public void editingTitleReturnsToTheRecordsShowScreen() {
		String pid = earlierRecord();
		Activity show = Robolectric.buildActivity(Show2Activity.class,
				new Intent(app(), Show2Activity.class).putExtra("pid", pid)).setup().get();
		// Menu item 1 opens SelectPropertyActivity to edit this record. The skip button is hidden
		// there, and the spinners start from the record's values.
		shadowOf(show).clickMenuItem(1);
		Intent edit = nextStarted();
		assertEquals(SelectPropertyActivity.class.getName(), screen(edit));
		SelectPropertyActivity a = select(edit);
		assertEquals(android.view.View.GONE, a.findViewById(R.id.btn_tiaoguo).getVisibility());
		assertEquals("刘洋", shown(a, R.id.spinner_teacher));
		type(a, R.id.courseName, "有理数的加法");
		choose(a, R.id.spinner_teacher, "张伟");
		a.findViewById(R.id.btn_startCourse).performClick();
		Intent back = nextStarted();
		assertEquals(Show2Activity.class.getName(), screen(back));
		assertEquals(pid, back.getStringExtra("pid"));
		Robolectric.buildActivity(Show2Activity.class, back).setup();
		// The edit updates the same row in place: the new name and teacher id and name are stored,
		// and every other column stays as it was.
		assertEquals("有理数的加法 0010010002 海淀区第一实验小学 53c7a01e972a83770a636201 张伟 2002000100010002 02有理数及其运算 2 T 1234",
				row(pid));
	}

	@Test
	public void editingReturnsToTheScreenBrowseOpensByTemplateAndDesign() {
		String pid = earlierRecord();
		// Each case is the record's moban, its have_design value and the show screen expected. The
		// row is updated before each run, so the same pid is reused.
		String[][] cases = { { "1", "F", "Show1Activity" }, { "3", "T", "Show3Activity" }, { "4", "F", "Show2Activity" },
				{ "2", "T", "Show4Activity" }, { "5", "F", "Show6Activity" }, { "6", "T", "Show6Activity" } };
		for (String[] c : cases) {
			ContentValues v = new ContentValues();
			v.put("moban", c[0]);
			v.put("have_design", c[1]);
			db.update("course_record", v, "_id=?", new String[] { pid });
			select(new Intent(app(), SelectPropertyActivity.class).putExtra("pid", pid))
					.findViewById(R.id.btn_startCourse).performClick();
			// Each case's moban and have_design are used as the failure message, so a wrong screen
			// names its case.
			assertEquals(c[0] + c[1], "zhang.zhe.tingke." + c[2], screen(nextStarted()));
		}
	}
}
