/*
 * Lets the user pick or type the school, teacher and curriculum outline for a course record. It
 * then either inserts a new course_record row or updates an existing one, and opens the next
 * screen. School data comes from school.xml and outline data from outline.xml under the
 * external-storage tingke folder. Each is shown as a chain of spinners, where selecting an item
 * loads the children of its id into the next spinner. An optional pid extra loads a stored record:
 * with isQuickSelect it pre-fills a new course, and without it the screen edits that record in
 * place.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhang.zhe.tingke.util.Constant;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.IOUtil;
import zhang.zhe.tingke.util.XmlUtil;

public class SelectPropertyActivity extends Activity {

	private Spinner provinceSpinner;
	private Spinner citySpinner;
	private Spinner schoolSpinner;
	private Spinner teacherSpinner;
	private Spinner outlineSpinner1, outlineSpinner2, outlineSpinner3,
			outlineSpinner4, outlineSpinner5;
	private Button btn_startCourse;
	private Button btn_tiaoguo;
	private Button btn_quick_select;
	/**
	 * Each list holds the rows of one spinner as maps with "name" and "id" keys, and is rebuilt
	 * whenever the spinner above it changes. The position a listener receives indexes the matching
	 * list.
	 */
	private List<Map<String, Object>> listProvinceItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listCityItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listSchoolItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listTeacherItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listOutlineItems1 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listOutlineItems2 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listOutlineItems3 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listOutlineItems4 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listOutlineItems5 = new ArrayList<Map<String, Object>>();
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	/**
	 * Folder holding school.xml and outline.xml, from which every spinner list is read.
	 */
	private String saveDir = Environment.getExternalStorageDirectory()
			.getPath() + "/tingke/";
	/**
	 * Only a scratch reference: each cascade step builds a new adapter here and hands it to its
	 * spinner, so the field holds whichever adapter was built last.
	 */
	private SimpleAdapter adapter;
	/**
	 * Values written to the database on save. They are set by the school, teacher and outline5
	 * listeners, by the skip defaults, or by the free-text fields.
	 */
	private String schoolId, teacherId, outlineId, outlineName, schoolName,
			teacherName;
	/**
	 * Taken from the stored record named by pid. sid and oid are prefix-coded ids whose leading
	 * characters name each ancestor level, which is how the spinners are restored.
	 */
	private String oid, sid, tid, pid;
	private String userId;
	/**
	 * isEdit and isQuickSelect are the two modes that have a stored record. The isSeted flags let
	 * each restored selection happen at most once. iszidingyiSchool and iszidingyiOutline follow
	 * the radio buttons now, while the forms ending in 0 record whether the loaded record itself
	 * used free text.
	 */
	private Boolean isQuickSelect = false, isEdit = false,
			isSetedSchool = false, isSetedCity = false,
			isSetedTeacher = false, isSetedOutline2 = false,
			isSetedOutline3 = false, isSetedOutline4 = false,
			isSetedOutline5 = false, iszidingyiSchool = false,
			iszidingyiSchool0 = false, iszidingyiOutline = false,
			iszidingyiOutline0 = false;
	private LinearLayout llt_zhijiexuanze, llt_zidingyi, llt_zhijiexuanze2,
			llt_zidingyi2;
	private RadioGroup group, group2;
	private RadioButton rb_btn1, rb_btn2, rb_btn3, rb_btn4;
	private EditText et_province, et_city, et_school, et_teacher, et_kemu,
			et_chubanshe, et_danyuan, et_xueduan, et_nianji, et_courseName;
	/**
	 * Read only for the "moban" template number when a course is created.
	 */
	private SharedPreferences spLoginStat;
	/**
	 * Course name of the loaded record; it stays null for a fresh course.
	 */
	private String name;
	/**
	 * Quick-select dialog, kept so onDestroy can dismiss it.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectproperty);

		// One writable connection serves every query, insert and update in this activity and is
		// closed in onDestroy.
		helper = new DatabaseHelper(getBaseContext());
		db = helper.getWritableDatabase();

		userId = Declare.userId;
		System.out.println("userId=======" + userId);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		provinceSpinner = (Spinner) findViewById(R.id.spinner_province);
		citySpinner = (Spinner) findViewById(R.id.spinner_city);
		schoolSpinner = (Spinner) findViewById(R.id.spinner_school);
		teacherSpinner = (Spinner) findViewById(R.id.spinner_teacher);
		outlineSpinner1 = (Spinner) findViewById(R.id.spinner_outline1);
		outlineSpinner2 = (Spinner) findViewById(R.id.spinner_outline2);
		outlineSpinner3 = (Spinner) findViewById(R.id.spinner_outline3);
		outlineSpinner4 = (Spinner) findViewById(R.id.spinner_outline4);
		outlineSpinner5 = (Spinner) findViewById(R.id.spinner_outline5);

		// 基本信息设置
		llt_zhijiexuanze = (LinearLayout) findViewById(R.id.llt_zhijiexuanze);
		llt_zidingyi = (LinearLayout) findViewById(R.id.llt_zidingyi);
		group = (RadioGroup) findViewById(R.id.rg_moban);
		rb_btn1 = (RadioButton) findViewById(R.id.rb_moban1);
		rb_btn2 = (RadioButton) findViewById(R.id.rb_moban2);

		// 课程标准设置
		llt_zhijiexuanze2 = (LinearLayout) findViewById(R.id.llt_zhijiexuanze2);
		llt_zidingyi2 = (LinearLayout) findViewById(R.id.llt_zidingyi2);
		group2 = (RadioGroup) findViewById(R.id.rg_moban2);
		rb_btn3 = (RadioButton) findViewById(R.id.rb_moban3);
		rb_btn4 = (RadioButton) findViewById(R.id.rb_moban4);

		et_province = (EditText) findViewById(R.id.et_province);
		et_city = (EditText) findViewById(R.id.et_city);
		et_school = (EditText) findViewById(R.id.et_school);
		et_teacher = (EditText) findViewById(R.id.et_teacher);
		et_xueduan = (EditText) findViewById(R.id.et_xueduan);
		et_kemu = (EditText) findViewById(R.id.et_kemu);
		et_chubanshe = (EditText) findViewById(R.id.et_chubanshe);
		et_nianji = (EditText) findViewById(R.id.et_nianji);
		et_danyuan = (EditText) findViewById(R.id.et_danyuan);

		// Toggles between the spinner panel and the free-text panel. The flag decides at save time
		// which source the school and teacher values come from. The setChecked calls later in
		// onCreate also pass through here.
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rb_btn1.getId()) {// 直接选择
					llt_zhijiexuanze.setVisibility(View.VISIBLE);
					llt_zidingyi.setVisibility(View.GONE);
					iszidingyiSchool = false;
				} else if (checkedId == rb_btn2.getId()) {// 自定义
					llt_zhijiexuanze.setVisibility(View.GONE);
					llt_zidingyi.setVisibility(View.VISIBLE);
					iszidingyiSchool = true;
				}
			}
		});
		// Same switch for the outline section, driving iszidingyiOutline.
		group2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rb_btn3.getId()) {// 直接选择
					llt_zhijiexuanze2.setVisibility(View.VISIBLE);
					llt_zidingyi2.setVisibility(View.GONE);
					iszidingyiOutline = false;
				} else if (checkedId == rb_btn4.getId()) {// 自定义
					llt_zhijiexuanze2.setVisibility(View.GONE);
					llt_zidingyi2.setVisibility(View.VISIBLE);
					iszidingyiOutline = true;
				}
			}
		});

		spLoginStat = getSharedPreferences("UserInfo", MODE_PRIVATE);

		btn_startCourse = (Button) findViewById(R.id.btn_startCourse);
		btn_tiaoguo = (Button) findViewById(R.id.btn_tiaoguo);
		btn_quick_select = (Button) findViewById(R.id.btn_quick_select);

		btn_quick_select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 生成动态数组，加入数据
				final ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();

				// Returns one row per teacher/outline pair, newest ids first, so repeated courses
				// on the same lesson appear once.
				Cursor cursor = db
						.rawQuery(
								"select * from course_record group by teachername, outlinename order by _id desc",
								null);

				while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<String, String>();

					// The label is school->teacher->outline, with the free-text separators removed
					// from the school part only. For example, P|#|C|#|S becomes PCS.
					String name = cursor.getString(cursor
							.getColumnIndex("schoolname")).replace("|#|", "")
							+ "->"
							+ cursor.getString(cursor
									.getColumnIndex("teachername"))
							+ "->"
							+ cursor.getString(cursor
									.getColumnIndex("outlinename"));
					// The course name is appended only when it is non-empty.
					if (!cursor.getString(cursor.getColumnIndex("name"))
							.equals("")) {
						name += "->"
								+ cursor.getString(cursor.getColumnIndex("name"));
					}
					String id = cursor.getString(cursor.getColumnIndex("_id"));
					map.put("objectNAME", name);
					map.put("objectID", id);
					listItem.add(map);
				}
				cursor.close();

				// 生成适配器，数组===》ListItem
				String[] from = { "objectNAME", "objectID" };
				SimpleAdapter adapter = new SimpleAdapter(
						SelectPropertyActivity.this, listItem,
						R.layout.list2item1, from, new int[] {
								R.id.objectNAME, R.id.objectID });

				// 添加并且显示
				ListView mListview = new ListView(SelectPropertyActivity.this);
				mListview.setAdapter(adapter);
				// Picking a row restarts this activity on that record's _id in quick-select mode
				// and closes the current one. The form comes back pre-filled, but saving still
				// inserts a new row.
				mListview.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent(SelectPropertyActivity.this,
								SelectPropertyActivity.class);
						i.putExtra("pid", listItem.get(position).get(
								"objectID"));
						i.putExtra("isQuickSelect", true);
						startActivity(i);
						finish();
					}
				});

				dialog = new AlertDialog.Builder(SelectPropertyActivity.this,
						AlertDialog.THEME_TRADITIONAL)
						.setTitle("快速选择")
						.setMessage("通过已有记录，快速选择。")
						.setIcon(android.R.drawable.ic_input_add)
						.setNegativeButton("取消", null).setView(mListview)
						.create();
				dialog.show();

			}
		});

		et_courseName = (EditText) findViewById(R.id.courseName);

		// pid is present for both quick select and edit; without it the form starts blank for a
		// new course.
		if (getIntent().getExtras() != null) {
			pid = getIntent().getExtras().getString("pid");
		}

		if (pid != null && !pid.equals("")) {
			Cursor cursor = db.rawQuery(
					"select * from course_record where _id=?",
					new String[] { pid });
			cursor.moveToFirst();

			sid = cursor.getString(cursor.getColumnIndex("schoolid"));
			tid = cursor.getString(cursor.getColumnIndex("teacherid"));
			oid = cursor.getString(cursor.getColumnIndex("outlineid"));
			schoolName = cursor.getString(cursor.getColumnIndex("schoolname"));
			teacherName = cursor
					.getString(cursor.getColumnIndex("teachername"));
			outlineName = cursor
					.getString(cursor.getColumnIndex("outlinename"));

			// An empty schoolid or outlineid marks a record saved from the free-text fields, so
			// the matching name holds |#|-joined texts instead of a spinner choice.
			if (sid.equals("")) {
				iszidingyiSchool0 = true;
			}
			if (oid.equals("")) {
				iszidingyiOutline0 = true;
			}
			name = cursor.getString(cursor.getColumnIndex("name"));
			// Extras are non-null here, since pid came from them. Without the quick-select flag
			// the record is edited in place: the main button becomes confirm and saves through
			// UpdateCourse.
			if (getIntent().getExtras().getBoolean("isQuickSelect", false)) {
				isQuickSelect = true;
			} else {
				isEdit = true;
				btn_startCourse.setText("确定");
			}
		}

		et_courseName.setText(name);

		// 按钮事件
		btn_startCourse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode rewrites row pid; every other mode inserts a new row.
				if (isEdit) {
					UpdateCourse();
				} else {
					CreateNewCourse(false);
				}
			}
		});

		// Skip and quick select only apply when creating, so both are hidden while editing.
		if (isEdit) {
			btn_tiaoguo.setVisibility(View.GONE);
			btn_quick_select.setVisibility(View.GONE);
		}

		// Skip creates the course at once with fixed sample selections, leaving the details to be
		// set later.
		btn_tiaoguo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateNewCourse(true);
			}
		});

		// Restores a free-text school. Checking rb_btn2 also fires the group listener, which sets
		// iszidingyiSchool, so a save reads the text fields again rather than the spinners.
		if (iszidingyiSchool0) {
			rb_btn1.setChecked(false);
			rb_btn2.setChecked(true);

			llt_zidingyi.setVisibility(View.VISIBLE);
			llt_zhijiexuanze.setVisibility(View.GONE);

			// Splits the stored name back into its parts, e.g. P|#|C|#|S gives P, C and S.
			String[] temp = schoolName.split("\\|#\\|", 4);
			et_province.setText(temp[0]);
			et_city.setText(temp[1]);
			et_school.setText(temp[2]);
			et_teacher.setText(teacherName);
		}

		// Restores a free-text outline the same way, in five parts, e.g. a|#|b|#|c|#|d|#|e fills
		// the five fields in order.
		if (iszidingyiOutline0) {
			rb_btn3.setChecked(false);
			rb_btn4.setChecked(true);

			llt_zidingyi2.setVisibility(View.VISIBLE);
			llt_zhijiexuanze2.setVisibility(View.GONE);

			String[] temp = outlineName.split("\\|#\\|", 5);
			et_xueduan.setText(temp[0]);
			et_kemu.setText(temp[1]);
			et_chubanshe.setText(temp[2]);
			et_nianji.setText(temp[3]);
			et_danyuan.setText(temp[4]);
		}

		// 生成动态数组，加入数据
		listProvinceItems = XmlUtil.getList(saveDir + "school.xml", "0");

		// 生成适配器，数组===》ListItem
		adapter = new SimpleAdapter(this, listProvinceItems, R.layout.list2item,
				new String[] { "name", "id" }, new int[] { R.id.objectNAME,
						R.id.objectID });
		// Provinces are the school.xml children of parent "0", the same root id used when
		// restoring the province below.
		provinceSpinner.setAdapter(adapter);

		// Each level's listener builds the next level from the selected item's id and installs
		// that level's listener, chaining province, city, school and teacher. A spinner reports
		// its first item once a new adapter is laid out, so one selection refreshes every level
		// below it.
		provinceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position1, long id) {

				// 生成动态数组，加入数据
				listCityItems = XmlUtil.getList(saveDir + "school.xml",
						listProvinceItems.get(position1).get("id").toString());

				// 生成适配器，数组===》ListItem
				adapter = new SimpleAdapter(getApplicationContext(),
						listCityItems, R.layout.list2item, new String[] {
								"name", "id" }, new int[] { R.id.objectNAME,
								R.id.objectID });
				citySpinner.setAdapter(adapter);

				citySpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, final int position2, long id) {

								// 生成动态数组，加入数据
								listSchoolItems = XmlUtil.getList(saveDir
										+ "school.xml", listCityItems
										.get(position2).get("id").toString());

								// 生成适配器，数组===》ListItem
								adapter = new SimpleAdapter(
										getApplicationContext(),
										listSchoolItems, R.layout.list2item,
										new String[] { "name", "id" },
										new int[] { R.id.objectNAME,
												R.id.objectID });
								schoolSpinner.setAdapter(adapter);
								schoolSpinner
										.setOnItemSelectedListener(new OnItemSelectedListener() {
											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view,
													final int position, long id) {
												// Stored for saving; the school id also becomes the
												// parent id of the teacher list.
												schoolId = listSchoolItems
														.get(position).get("id")
														.toString();
												schoolName = listSchoolItems
														.get(position)
														.get("name").toString();

												// 生成动态数组，加入数据
												listTeacherItems = XmlUtil
														.getList(
																saveDir
																		+ "school.xml",
																listSchoolItems
																		.get(position)
																		.get("id")
																		.toString());

												// 生成适配器，数组===》ListItem
												adapter = new SimpleAdapter(
														getApplicationContext(),
														listTeacherItems,
														R.layout.list2item,
														new String[] {
																"name", "id" },
														new int[] {
																R.id.objectNAME,
																R.id.objectID });
												teacherSpinner
														.setAdapter(adapter);
												teacherSpinner
														.setOnItemSelectedListener(new OnItemSelectedListener() {
															@Override
															public void onItemSelected(
																	AdapterView<?> parent,
																	View view,
																	int position,
																	long id) {
																// Only this final level sets teacherId and
																// teacherName for saving.
																teacherId = listTeacherItems
																		.get(position)
																		.get("id")
																		.toString();
																teacherName = listTeacherItems
																		.get(position)
																		.get("name")
																		.toString();
															}

															@Override
															public void onNothingSelected(
																	AdapterView<?> parent) {
															}
														});
												// In edit and quick-select mode the stored teacher
												// is reapplied only once, guarded by isSetedTeacher.
												// The lookup
												// passes the teacher id with the full school id as
												// its parent.
												if ((!isSetedTeacher && (isEdit || isQuickSelect))
														&& !iszidingyiSchool0) {
													teacherSpinner
															.setSelection(
																	XmlUtil.getPosition(
																			saveDir
																					+ "school.xml",
																			tid,
																			sid),
																	true);
													isSetedTeacher = true;
												}
											}

											@Override
											public void onNothingSelected(
													AdapterView<?> parent) {
											}
										});
								// Restores the stored school once, under its city parent. For sid
								// 0010010001 the parent is all but the last four characters,
								// 001001.
								if ((!isSetedSchool && (isEdit || isQuickSelect))
										&& !iszidingyiSchool0) {
									SelectPropertyActivity.this.schoolSpinner
											.setSelection(
													XmlUtil.getPosition(saveDir
															+ "school.xml", sid,
															sid.substring(0,
																	sid.length() - 4)),
													true);
									SelectPropertyActivity.this.isSetedSchool = true;
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				// Restores the stored city once. For sid 0010010001 the city is the first six
				// characters, 001001, under province 001 (all but the last seven).
				if ((!isSetedCity && (isEdit || isQuickSelect))
						&& !iszidingyiSchool0) {
					SelectPropertyActivity.this.citySpinner
							.setSelection(
									XmlUtil.getPosition(saveDir + "school.xml",
											sid.substring(0, sid.length() - 4),
											sid.substring(0, sid.length() - 7)),
									true);
					isSetedCity = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Starts the restore chain by selecting the stored province, e.g. 001 for sid 0010010001.
		// That fires the city step above, which fires school and then teacher. The province
		// listener is installed first so this selection reaches it.
		if ((isEdit || isQuickSelect) && !iszidingyiSchool0) {
			provinceSpinner.setSelection(
					XmlUtil.getPosition(saveDir + "school.xml",
							sid.substring(0, sid.length() - 7), "0"), true);
		}

		// 生成动态数组，加入数据
		listOutlineItems1 = XmlUtil.getList(saveDir + "outline.xml", "0");
		adapter = new SimpleAdapter(getApplicationContext(),
				listOutlineItems1, R.layout.list2item, new String[] { "name",
						"id" }, new int[] { R.id.objectNAME, R.id.objectID });
		// The outline chain uses the member listener classes below, one per level, each loading
		// the next level.
		outlineSpinner1.setAdapter(adapter);
		outlineSpinner1.setOnItemSelectedListener(new outlineListener1());

		// Outline ids grow by prefix: for oid 1001000100010001 the levels are 10, 1001, 10010001,
		// 100100010001 and the full id. This selects level one, and outlineListener1 continues
		// from there.
		if ((isEdit || isQuickSelect) && !iszidingyiOutline0) {
			outlineSpinner1.setSelection(
					XmlUtil.getPosition(saveDir + "outline.xml",
							oid.substring(0, 2), "0"), true);
		}
	}

	/**
	 * Loads level two from the chosen level-one id and wires outlineListener2. Once, it restores
	 * the stored level two: the first four characters of oid under its first two.
	 */
	class outlineListener1 implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// 生成动态数组，加入数据
			listOutlineItems2 = XmlUtil.getList(saveDir + "outline.xml",
					listOutlineItems1.get(position).get("id").toString());
			adapter = new SimpleAdapter(getApplicationContext(),
					listOutlineItems2, R.layout.list2item, new String[] {
							"name", "id" }, new int[] { R.id.objectNAME,
							R.id.objectID });
			outlineSpinner2.setAdapter(adapter);
			outlineSpinner2.setOnItemSelectedListener(new outlineListener2());

			// Reapplied once in edit and quick-select mode.
			if ((!isSetedOutline2 && (isEdit || isQuickSelect))
					&& !iszidingyiOutline0) {
				outlineSpinner2
						.setSelection(
								XmlUtil.getPosition(saveDir + "outline.xml",
										oid.substring(0, 4),
										oid.substring(0, 2)), true);
				isSetedOutline2 = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Loads level three and restores the first eight characters of oid under its first four.
	 */
	class outlineListener2 implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// 生成动态数组，加入数据
			listOutlineItems3 = XmlUtil.getList(saveDir + "outline.xml",
					listOutlineItems2.get(position).get("id").toString());
			adapter = new SimpleAdapter(getApplicationContext(),
					listOutlineItems3, R.layout.list2item, new String[] {
							"name", "id" }, new int[] { R.id.objectNAME,
							R.id.objectID });
			outlineSpinner3.setAdapter(adapter);
			outlineSpinner3.setOnItemSelectedListener(new outlineListener3());

			if ((!isSetedOutline3 && (isEdit || isQuickSelect))
					&& !iszidingyiOutline0) {
				outlineSpinner3
						.setSelection(
								XmlUtil.getPosition(saveDir + "outline.xml",
										oid.substring(0, 8),
										oid.substring(0, 4)), true);
				isSetedOutline3 = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Loads level four and restores the first twelve characters of oid under its first eight.
	 */
	class outlineListener3 implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// 生成动态数组，加入数据
			listOutlineItems4 = XmlUtil.getList(saveDir + "outline.xml",
					listOutlineItems3.get(position).get("id").toString());
			adapter = new SimpleAdapter(getApplicationContext(),
					listOutlineItems4, R.layout.list2item, new String[] {
							"name", "id" }, new int[] { R.id.objectNAME,
							R.id.objectID });
			outlineSpinner4.setAdapter(adapter);
			outlineSpinner4.setOnItemSelectedListener(new outlineListener4());

			if ((!isSetedOutline4 && (isEdit || isQuickSelect))
					&& !iszidingyiOutline0) {
				outlineSpinner4.setSelection(
						XmlUtil.getPosition(saveDir + "outline.xml",
								oid.substring(0, 12), oid.substring(0, 8)),
						true);
				isSetedOutline4 = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Loads level five and restores the full oid under its first twelve characters.
	 */
	class outlineListener4 implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// 生成动态数组，加入数据
			listOutlineItems5 = XmlUtil.getList(saveDir + "outline.xml",
					listOutlineItems4.get(position).get("id").toString());
			adapter = new SimpleAdapter(getApplicationContext(),
					listOutlineItems5, R.layout.list2item, new String[] {
							"name", "id" }, new int[] { R.id.objectNAME,
							R.id.objectID });
			outlineSpinner5.setAdapter(adapter);
			outlineSpinner5.setOnItemSelectedListener(new outlineListener5());

			if ((!isSetedOutline5 && (isEdit || isQuickSelect))
					&& !iszidingyiOutline0) {
				outlineSpinner5.setSelection(
						XmlUtil.getPosition(saveDir + "outline.xml", oid,
								oid.substring(0, 12)), true);
				isSetedOutline5 = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Only the last outline level sets outlineId and outlineName for saving.
	 */
	class outlineListener5 implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			outlineId = listOutlineItems5.get(position).get("id").toString();
			outlineName = listOutlineItems5.get(position).get("name")
					.toString();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Inserts a new course_record from the current fields and opens the matching create screen
	 * with the new row id as pid. When tiaoguo is true (the skip button), fixed sample values fill
	 * every selection and the name marks the course as not set up. Free-text choices still
	 * override those values afterwards.
	 */
	private void CreateNewCourse(boolean tiaoguo) {
		// The template number comes from the saved preferences, falling back to
		// Constant.defaultMoban.
		int moban = spLoginStat.getInt("moban", Constant.defaultMoban);
		String courseName = et_courseName.getText().toString().trim();

		if (tiaoguo) {
			courseName = "【尚未设置基本信息】";
			schoolId = "0010010001";
			schoolName = "示例学院";
			teacherId = "53c79f6c972a83770a636137";
			teacherName = "李明";
			outlineId = "1001000100010001";
			outlineName = "01aoe";
		}

		// Free text empties the ids and joins the fields, e.g. P, C, S becomes P|#|C|#|S. The
		// restore path in onCreate splits this again.
		if (iszidingyiSchool) {
			schoolId = "";
			schoolName = et_province.getText().toString() + "|#|"
					+ et_city.getText().toString() + "|#|"
					+ et_school.getText().toString();
			teacherId = "";
			teacherName = et_teacher.getText().toString();
		}
		if (iszidingyiOutline) {
			outlineId = "";
			outlineName = et_xueduan.getText().toString() + "|#|"
					+ et_kemu.getText().toString() + "|#|"
					+ et_chubanshe.getText().toString() + "|#|"
					+ et_nianji.getText().toString() + "|#|"
					+ et_danyuan.getText().toString();
		}

		// Evaluation, media and score columns start empty or zero. is_started T and have_design F
		// mark a course that has just begun without a design, and UpdateCourse later reads
		// have_design to pick a show screen.
		ContentValues values = new ContentValues();

		String currenttimemillis = IOUtil.getCurrentTimeMillis();
		values.put("currenttimemillis", currenttimemillis);
		values.put("time", IOUtil.getNowDateTime());
		values.put("name", courseName);
		values.put("schoolid", schoolId);
		values.put("schoolname", schoolName);
		values.put("teacherid", teacherId);
		values.put("teachername", teacherName);
		values.put("outlineid", outlineId);
		values.put("outlinename", outlineName);
		values.put("userid", userId);
		values.put("ev_content_1", "");
		values.put("ev_content_2", "");
		values.put("ev_content_3", "");
		values.put("ev_content_4", "");
		values.put("ev_content_5", "");
		values.put("ev_photo", "");
		values.put("ev_audio", "");
		values.put("ev_video", "");
		values.put("entire_record", "");
		values.put("servercourseid", "0");
		values.put("totalscore", "0");
		values.put("parentid", "0");
		values.put("is_started", "T");
		values.put("address", "");

		Intent intent = null;
		// moban must be 1 to 6. Any other value leaves intent null, and it is used below without a
		// check, after the row is already inserted.
		switch (moban) {
		// Templates are paired on one screen: 1 and 3 store "1", 2 and 4 store "2", 5 and 6 store
		// "6".
		case 1:
		case 3:
			intent = new Intent(getBaseContext(), Create1Activity.class);
			values.put("moban", "1");
			break;
		case 2:
		case 4:
			intent = new Intent(getBaseContext(), Create2Activity.class);
			values.put("moban", "2");
			break;
		case 5:
		case 6:
			intent = new Intent(getBaseContext(), Create6Activity.class);
			values.put("moban", "6");
			break;
		}

		values.put("have_design", "F");

		// LAST_INSERT_ROWID on this same connection returns the _id just inserted, which the
		// create screen receives as pid.
		db.insert("course_record", null, values);

		// 跳转
		// 获取数据库中最后一条记录ID
		Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
		cur.moveToFirst();
		String pid = cur.getString(0);

		// Passes the chosen names and ids so the next screen can show the course without querying
		// it again.
		intent.putExtra("userId", userId);
		intent.putExtra("schoolName", schoolName);
		intent.putExtra("teacherName", teacherName);
		intent.putExtra("outlineName", outlineName);
		intent.putExtra("courseName", courseName);
		intent.putExtra("pid", pid);
		intent.putExtra("outlineid", outlineId);
		intent.putExtra("currenttimemillis", currenttimemillis);
		
		startActivity(intent);
		// Finishing means back does not return to this form.
		finish();
	}

	/**
	 * Rewrites only the name and the school, teacher and outline columns of row pid, so
	 * evaluations and media stay intact. It then opens the show screen for that row. The free-text
	 * handling matches CreateNewCourse.
	 */
	private void UpdateCourse() {
		String courseName = et_courseName.getText().toString().trim();

		if (iszidingyiSchool) {
			schoolId = "";
			schoolName = et_province.getText().toString() + "|#|"
					+ et_city.getText().toString() + "|#|"
					+ et_school.getText().toString();
			teacherId = "";
			teacherName = et_teacher.getText().toString();
		}

		if (iszidingyiOutline) {
			outlineId = "";
			outlineName = et_xueduan.getText().toString() + "|#|"
					+ et_kemu.getText().toString() + "|#|"
					+ et_chubanshe.getText().toString() + "|#|"
					+ et_nianji.getText().toString() + "|#|"
					+ et_danyuan.getText().toString();
		}

		ContentValues values = new ContentValues();
		values.put("name", courseName);
		values.put("schoolid", schoolId);
		values.put("schoolname", schoolName);
		values.put("teacherid", teacherId);
		values.put("teachername", teacherName);
		values.put("outlineid", outlineId);
		values.put("outlinename", outlineName);

		db.update("course_record", values, "_id=?", new String[] { pid });

		// 跳转到浏览列表为该记录打开的页面（按板式和有无教学设计）
		Cursor cursor = db.rawQuery("select moban,have_design from course_record where _id=?",
				new String[] { pid });
		// moban is stored as text and parsed here; have_design counts only when it is exactly "T".
		cursor.moveToFirst();
		int moban = Integer.parseInt(cursor.getString(0));
		boolean haveDesign = "T".equals(cursor.getString(1));
		cursor.close();
		// moban 5 or 6 always gives Show6Activity. Otherwise odd uses Show3 or Show1 and even uses
		// Show4 or Show2, depending on the design flag. For example, moban 2 with have_design T
		// gives Show4Activity.
		Class<?> show = moban >= 5 ? Show6Activity.class : moban % 2 == 1
				? (haveDesign ? Show3Activity.class : Show1Activity.class)
				: (haveDesign ? Show4Activity.class : Show2Activity.class);
		Intent intent = new Intent(getApplicationContext(), show);
		intent.putExtra("pid", pid);
		startActivity(intent);
		finish();

		// The toast uses the application context, so it still shows after this activity finishes.
		Toast.makeText(getApplicationContext(), "编辑成功~", Toast.LENGTH_SHORT)
				.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
		helper.close();
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
