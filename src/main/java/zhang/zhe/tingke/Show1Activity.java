/*
 * Displays and edits one saved lesson-observation record, chosen by the "pid" extra, from the
 * SQLite tables course_record and course_record_detail_1. addEvaluate fills the summary fields,
 * media thumbnails and score table from the course_record row. onCreate then inflates one listtag1
 * view per detail row and gives each child a view id of a fixed offset plus the row _id, which
 * later handlers and save() use to find it again. Photo, drawing, video and audio captures append
 * "|"-prefixed paths to hidden EditTexts that save() writes back. Upload saves, exports XML, zips
 * the course folder and posts it, while a Timer-driven relay screenshots the window and sends each
 * image over a shared SocketFile.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pocketdigi.utils.FLameUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zhang.zhe.tingke.paint.PaintActivity;
import zhang.zhe.tingke.upload.HttpMultipartPost;
import zhang.zhe.tingke.util.Constant;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.EvaluateUtil;
import zhang.zhe.tingke.util.IOUtil;
import zhang.zhe.tingke.util.SocketFile;
import zhang.zhe.tingke.util.XmlUtil;
import zhang.zhe.tingke.util.ZipCompressor;
import zhang.zhe.tingke.view.DrawView;

/**
 * Shared state: pDir and subjectId are set by addEvaluate and read by most later steps, so
 * addEvaluate must run before the mark list is built or any media is captured.
 */
public class Show1Activity extends Activity {

	/**
	 * The five summary text areas plus three hidden fields. et_tagphoto, et_tagaudio and
	 * et_tagvideo each hold a list of entries written as "|" + pDir + numeric id, so an empty list
	 * is "" and element 0 after splitting on "|" is empty.
	 */
	private EditText et_tagcontent_1, et_tagcontent_2, et_tagcontent_3,
			et_tagcontent_4, et_tagcontent_5, et_tagphoto, et_tagaudio,
			et_tagvideo;
	private TextView tv_showTitle;
	private String[] evaluateArr;
	private TextView tv_teacher_time, tv_student_time, tv_teacher_student_time,
			tv_totalscore;

	/**
	 * Six prompt labels; a click on any of them appends a bracketed prompt line built from its own
	 * text to et_tagcontent_2 (see taping).
	 */
	private TextView tv_taping_1, tv_taping_2, tv_taping_3, tv_taping_4,
			tv_taping_5, tv_taping_6;
	private Button btn_save, btn_upload, btn_showall;
	private ImageButton btn_photo, btn_audio, btn_paint, btn_video, btn_teacher,
			btn_student, btn_meiti, btn_fansi;// 照相按钮
	private DrawView drawView;
	/**
	 * Target of the most recent photo, painting or video capture. onActivityResult with request
	 * code 1 decodes it, so it must still point at that capture when the result arrives.
	 */
	private File file;// 照片文件
	/**
	 * Names are "<id>.jpg", "<id>.mp4" and "<id>.raw", where id comes from IOUtil.getTagContentId;
	 * the numeric part later doubles as the thumbnail's view id.
	 */
	private String photoSaveName, videoSaveName, audioSaveName;// 照片保存名字
																// 和录音保存名字
	private String saveDir = Environment.getExternalStorageDirectory().getPath()
			+ "/tingke/";// 保存目录
	/**
	 * Course folder below saveDir, read from the currenttimemillis column with a trailing "/" so
	 * file names can be appended directly; set by addEvaluate.
	 */
	private String pDir;
	private LinearLayout llOtherElement;
	/**
	 * Last decoded thumbnail; each new thumbnail overwrites it, so it refers to one image at a
	 * time.
	 */
	private Bitmap photo;// 图片文件
	private SQLiteDatabase db;
	/**
	 * servercourseid column as text; "0" marks a record not yet uploaded and decides the title
	 * suffix and whether the export menu item appears.
	 */
	private String serverCourseId;// 服务器上的课程id
	private Boolean isUploaded = false;
	/**
	 * Characters 2 and 3 of outlineid. It stays null when outlineid is empty, and that null makes
	 * every mark spinner start at position 0.
	 */
	private String subjectId;
	private Timer timer;
	/**
	 * Sum of the score fields; loaded from the record, then recomputed whenever a score field
	 * loses focus.
	 */
	private int totalScore;
	private XmlResourceParser xrpEvaluate = null;
	private List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * The _id of each detail row in the order shown; adding a fixed offset to an entry gives the
	 * view id of any child of that row.
	 */
	private List<Integer> tagContentIdList = new ArrayList<Integer>();// 重点标记ID列表
	/**
	 * Totals in seconds of the minutime values of rows whose teacher, student, or both sections
	 * have content; computed once in onCreate.
	 */
	private int teacherSeconds = 0;// 教师活动时间
	private int studentSeconds = 0;// 学生活动时间
	private int teacherStudentSeconds = 0;// 师生活动时间

	/**
	 * View ids of the score EditTexts, equal to the item ids from the evaluate XML; save() and the
	 * focus listener read the scores in this order.
	 */
	private List<Integer> evaluateEtId = new ArrayList<Integer>();
	/**
	 * Read by the writer thread on every loop pass; volatile so that clearing it on the screen's
	 * thread ends that loop.
	 */
	private volatile boolean isRecording = false;
	/**
	 * Thread started by startBufferedWrite; stopping a recording joins it so the raw file is
	 * closed before it is converted.
	 */
	private Thread writer;

	private List<Map<String, Object>> listMarkItems = new ArrayList<Map<String, Object>>();
	private XmlResourceParser xrpMark = null;

	/**
	 * Application object, assigned in onResume; holds the relay address, connection state and
	 * relay menu title across screens.
	 */
	private Declare declare;
	/**
	 * Title of options item 3, either "开始转播" or "停止转播", copied from declare in onResume.
	 */
	private String zhuanboTitle;
	/**
	 * Screenshot files written by shot(); onStop deletes every one of them.
	 */
	private List<String> listShotPngName = new ArrayList<String>();

	private DatabaseHelper helper;
	private Context context;

	/**
	 * Ongoing notice shown while recording, posted under id 1 and cancelled both when recording
	 * stops and in onDestroy.
	 */
	private Notification m_Notification;
	private NotificationManager nm;
	/**
	 * Created lazily on the first audio press and released and set to null before a video capture,
	 * so the next audio press builds a new one.
	 */
	private AudioRecord mRecorder;
	private short[] mBuffer;
	private Button btn_pencil;
	private TableLayout tl;
	private LinearLayout ll;
	private ProgressDialog progressDialog;
	/**
	 * Id of the latest video or audio capture; the video result handler uses it as the thumbnail
	 * view id. The loop in onCreate declares a local id that shadows it.
	 */
	private int id;// 标记ID
	/**
	 * _id of the course_record row, taken from the "pid" extra and used in every query and update
	 * on this screen.
	 */
	private String pid;// 课程id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show);
		context = getApplicationContext();
		helper = new DatabaseHelper(context);
		// The writable database stays open for the screen's lifetime and is closed in onDestroy.
		db = helper.getWritableDatabase();

		btn_pencil = (Button) findViewById(R.id.btn_pencil);
		drawView = (DrawView) findViewById(R.id.drawView);
		// First press shows the drawing overlay; the next press clears its path, hides it and
		// switches the button label back.
		btn_pencil.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (drawView.getVisibility() != View.VISIBLE) {
					drawView.setVisibility(View.VISIBLE);
					btn_pencil.setText("清除");
				} else {
					drawView.clearPath();
					drawView.setVisibility(View.GONE);
					btn_pencil.setText("标注");
				}
			}

		});

		tv_showTitle = (TextView) findViewById(R.id.tv_showTitle);
		llOtherElement = (LinearLayout) findViewById(R.id.otherElement);

		et_tagcontent_1 = (EditText) findViewById(R.id.et_tagcontent_1);
		et_tagcontent_2 = (EditText) findViewById(R.id.et_tagcontent_2);
		et_tagcontent_3 = (EditText) findViewById(R.id.et_tagcontent_3);
		et_tagcontent_4 = (EditText) findViewById(R.id.et_tagcontent_4);
		et_tagcontent_5 = (EditText) findViewById(R.id.et_tagcontent_5);
		et_tagphoto = (EditText) findViewById(R.id.et_tagphoto);
		et_tagaudio = (EditText) findViewById(R.id.et_tagaudio);
		et_tagvideo = (EditText) findViewById(R.id.et_tagvideo);

		btn_teacher = (ImageButton) findViewById(R.id.btn_teacher);
		btn_student = (ImageButton) findViewById(R.id.btn_student);
		btn_meiti = (ImageButton) findViewById(R.id.btn_meiti);
		btn_fansi = (ImageButton) findViewById(R.id.btn_fansi);

		// Each section button saves silently and opens GridActivity for section t, s, m or f (see
		// showGrid).
		btn_teacher.setOnClickListener(showGrid("t"));
		btn_student.setOnClickListener(showGrid("s"));
		btn_meiti.setOnClickListener(showGrid("m"));
		btn_fansi.setOnClickListener(showGrid("f"));

		tv_taping_1 = (TextView) findViewById(R.id.tv_taping_1);
		tv_taping_2 = (TextView) findViewById(R.id.tv_taping_2);
		tv_taping_3 = (TextView) findViewById(R.id.tv_taping_3);
		tv_taping_4 = (TextView) findViewById(R.id.tv_taping_4);
		tv_taping_5 = (TextView) findViewById(R.id.tv_taping_5);
		tv_taping_6 = (TextView) findViewById(R.id.tv_taping_6);

		// taping() returns a new listener on each call; all six behave alike because each reads
		// the clicked label's own text.
		tv_taping_1.setOnClickListener(taping());
		tv_taping_2.setOnClickListener(taping());
		tv_taping_3.setOnClickListener(taping());
		tv_taping_4.setOnClickListener(taping());
		tv_taping_5.setOnClickListener(taping());
		tv_taping_6.setOnClickListener(taping());

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		ll = (LinearLayout) findViewById(R.id.taglist);
		tl = (TableLayout) findViewById(R.id.evaluatelist);

		btn_save = (Button) findViewById(R.id.btn_save);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_showall = (Button) findViewById(R.id.btn_showall);
		tv_teacher_time = (TextView) findViewById(R.id.teacher_time);
		tv_student_time = (TextView) findViewById(R.id.student_time);
		tv_teacher_student_time = (TextView) findViewById(R.id.teacher_student_time);
		tv_totalscore = (TextView) findViewById(R.id.total_score);

		btn_photo = (ImageButton) findViewById(R.id.btn_photo);
		btn_paint = (ImageButton) findViewById(R.id.btn_paint);
		btn_audio = (ImageButton) findViewById(R.id.btn_audio);
		btn_video = (ImageButton) findViewById(R.id.btn_video);

		btn_showall.setVisibility(View.VISIBLE);
		btn_showall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAllTags();
			}
		});

		// Drawing on a blank image: the file name is reserved now and PaintActivity is given the
		// full path. Request code 1 is shared with the camera, so onActivityResult adds a
		// thumbnail only if that file exists when the result comes back.
		btn_paint.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoSaveName = IOUtil.getTagContentId() + ".jpg";
				file = new File(saveDir + pDir, photoSaveName);

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), PaintActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("imgPath", saveDir + pDir + photoSaveName);

				intent.putExtras(bundle);
				startActivityForResult(intent, 1);

			}
		});

		btn_video.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A video capture is refused while an audio recording runs.
				if (isRecording) {
					Toast.makeText(getApplicationContext(), "系统正在进行录音~",
							Toast.LENGTH_LONG).show();
					return;
				}

				String sdState = Environment.getExternalStorageState();
				if (sdState.equals(Environment.MEDIA_MOUNTED)) {
					// Releasing the AudioRecord and setting it to null makes the next audio press
					// create a fresh one.
					if (mRecorder != null) {
						mRecorder.release();
						mRecorder = null;
					}
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// The id is kept in the field because the request code 2 result handler needs
					// it; no separator goes between pDir and the name because pDir already ends
					// with "/".
					id = IOUtil.getTagContentId();
					videoSaveName = id + ".mp4";
					file = new File(saveDir + pDir + videoSaveName);
					Uri uri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 2);
				} else {
					Toast.makeText(getApplicationContext(), "sdcard无效或没有插入!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_audio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Lazy setup at 16 kHz, mono, 16-bit PCM with the platform's minimum buffer size;
				// the same rate and one channel are passed to FLameUtils when converting.
				if (mRecorder == null) {
					int bufferSize = AudioRecord.getMinBufferSize(16000,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					mBuffer = new short[bufferSize];
					mRecorder = new AudioRecord(
							MediaRecorder.AudioSource.MIC, 16000,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				}
				// Stopping: the flag is cleared before stop() and join(), so the writer leaves its
				// loop and flushes and closes the raw file before it is checked and converted.
				if (isRecording) {
					btn_audio.setImageResource(R.drawable.audio);
					nm.cancel(1);
					isRecording = false;
					mRecorder.stop();
					// The raw file is complete once its writer has closed it.
					try {
						writer.join();
					} catch (InterruptedException e) {
					}
					// This local shadows the field file, leaving the photo and video target
					// untouched.
					File file = new File(saveDir + pDir, audioSaveName);
					if (file.exists()) {
						// Conversion to .mp3 runs on its own thread, so the thumbnail appears at
						// once while the .mp3 may still be written; the .raw file stays until
						// startUpload deletes it.
						new Thread() {
							public void run() {

								FLameUtils lameUtils = new FLameUtils(1, 16000,
										96);
								lameUtils.raw2mp3(saveDir + pDir + audioSaveName, saveDir + pDir
										+ audioSaveName.replace(".raw", ".mp3"));

							}
						}.start();

						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.mp3));
						ImageView iv_image = new ImageView(
								getApplicationContext());

						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						// The thumbnail's view id is the numeric file name, so its click and
						// delete handlers rebuild the .mp3 path as saveDir + pDir + id.
						iv_image.setId(Integer.parseInt(audioSaveName.replace(
								".raw", "")));

						// 重新播放
						iv_image.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(
										Uri.fromFile(new File(saveDir + pDir
												+ v.getId() + ".mp3")),
										"audio/*");
								startActivity(intent);
							}
						});
						// 长按删除
						iv_image.setOnLongClickListener(new OnLongClickListener() {

							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show1Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													// 确定按钮点击事件
													public void onClick(
															DialogInterface dialog,
															int which) {

														// Deleting hides the thumbnail and removes the file
														// but leaves its entry in the hidden path field; on
														// the next load showEle skips entries whose file no
														// longer exists.
														v.setVisibility(View.GONE);
														File file = new File(
																saveDir
																		+ pDir
																		+ v.getId()
																		+ ".mp3");
														if (file.exists()) {
															file.delete();
														}
													}
												}).show();
								return true;
							}
						});
						llOtherElement.addView(iv_image);

						// Appends "|" + pDir + id; with an empty field and id 7 the text becomes
						// "|" + pDir + "7", and showEle later splits on "|" and skips element 0.
						et_tagaudio.setText(et_tagaudio.getText().toString()
								+ "|"
								+ pDir
								+ audioSaveName.replace(".raw", ""));
					}
				} else {
					// Starting: recording begins before the writer thread so its first read has
					// data, a new id names the raw file, and a non-clearable ongoing notice is
					// posted.
					btn_audio.setImageResource(R.drawable.luyining);
					isRecording = true;
					mRecorder.startRecording();
					id = IOUtil.getTagContentId();
					audioSaveName = id + ".raw";
					startBufferedWrite(new File(saveDir + pDir, audioSaveName));
					int icon = R.drawable.audio;
					CharSequence tickerText = "听课大师正在录音";
					long when = System.currentTimeMillis();
					m_Notification = new Notification(icon, tickerText, when);
					m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
					m_Notification.flags |= Notification.FLAG_NO_CLEAR;
					m_Notification.setLatestEventInfo(Show1Activity.this,
							"听课大师正在录音", "再次点击录音按钮结束本次录音", null);
					nm.notify(1, m_Notification);
				}
			}

		});

		btn_photo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Drops the reference to the last thumbnail before a new capture.
				destroyImage();
				String sdState = Environment.getExternalStorageState();
				if (sdState.equals(Environment.MEDIA_MOUNTED)) {
					// Any file with the new name is deleted and an empty one created before the
					// camera runs; if creation fails, no capture is started.
					photoSaveName = IOUtil.getTagContentId() + ".jpg";
					file = new File(saveDir + pDir, photoSaveName);
					file.delete();
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "照片创建失败!",
									Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(file));
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getApplicationContext(), "sdcard无效或没有插入!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		// pid is needed before addEvaluate, which queries course_record by it.
		pid = bundle.getString("pid");

		// addEvaluate sets subjectId and pDir, so it has to run before the mark list is loaded and
		// before any detail row is built.
		addEvaluate();

		xrpMark = getResources().getXml(R.xml.mark);
		// The subject's mark list feeds one SimpleAdapter shared by every row's spinner.
		listMarkItems = XmlUtil.getList(xrpMark, subjectId);

		adapter = new SimpleAdapter(this, listMarkItems, R.layout.list2item1,
				new String[] { "name", "id" }, new int[] { R.id.objectNAME,
						R.id.objectID });

		// Puts initial focus on a label so that no input field starts focused.
		tv_teacher_time.setFocusable(true);
		tv_teacher_time.setFocusableInTouchMode(true);
		tv_teacher_time.requestFocus();
		tv_teacher_time.requestFocusFromTouch();

		btn_upload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Upload needs an active network and a logged-in record: userid 0 in course_record
				// stops with a toast. The confirmation text differs when the record was already
				// uploaded.
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					Cursor cursor = db.rawQuery(
							"select userid from course_record where _id=?",
							new String[] { pid });
					cursor.moveToFirst();
					if (cursor.getInt(0) == 0) {
						// 未登录上传时提示
						Toast.makeText(getApplicationContext(),
								"请您登录后再进行上传的操作~", Toast.LENGTH_LONG).show();
						return;
					} else {
						String uploadTip;
						if (isUploaded) {
							uploadTip = getResources().getString(
									R.string.upload_long_time_tip);
						} else {
							uploadTip = getResources().getString(
									R.string.upload_long_time);
						}
						new AlertDialog.Builder(Show1Activity.this)
								.setTitle(R.string.upload_confirm)
								.setMessage(uploadTip)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setNegativeButton(R.string.upload_next_time,
										null)
								.setPositiveButton(R.string.upload_sure,
										new DialogInterface.OnClickListener() {
											// 确定按钮点击事件
											public void onClick(
													DialogInterface dialog,
													int which) {
												startUpload();
											}
										}).show();
					}

				} else {
					Toast.makeText(getApplicationContext(),
							R.string.no_network_connection, Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		// Builds one listtag1 view per detail row. Each child gets view id = offset + _id:
		// 700000000 name, 100000000 time, 110000000 minutime, 710000000 spinner, 720000000 mark
		// label, 730000000 mark id, 210000000 type label, 220000000 to 260000000 the five type
		// icons, 290000000 custom type text.
		Cursor cursor = db.rawQuery(
				"select * from course_record_detail_1 where pid=?",
				new String[] { pid });
		while (cursor.moveToNext()) {

			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listtag1, null);

			EditText et_tagname = (EditText) view.findViewById(R.id.et_tagname);
			TextView tv_tagtime = (TextView) view.findViewById(R.id.tv_tagtime);
			TextView tv_tagminutime = (TextView) view
					.findViewById(R.id.tv_tagminutime);
			Spinner markSpinner = (Spinner) view
					.findViewById(R.id.mark_spanner);
			TextView tv_tagbiaoshi = (TextView) view
					.findViewById(R.id.tv_tagbiaoshi);
			EditText et_tagbiaoshi_id = (EditText) view
					.findViewById(R.id.et_tagbiaoshi_id);
			TextView tv_tagtypename = (TextView) view
					.findViewById(R.id.tv_tagtypename);
			EditText et_tagtypename_custom = (EditText) view
					.findViewById(R.id.et_tagtypename_custom);
			ImageView iv_tagtype1 = (ImageView) view
					.findViewById(R.id.iv_tagtype_1);
			ImageView iv_tagtype2 = (ImageView) view
					.findViewById(R.id.iv_tagtype_2);
			ImageView iv_tagtype3 = (ImageView) view
					.findViewById(R.id.iv_tagtype_3);
			ImageView iv_tagtype4 = (ImageView) view
					.findViewById(R.id.iv_tagtype_4);
			ImageView iv_tagtype5 = (ImageView) view
					.findViewById(R.id.iv_tagtype_5);

			EditText et_t_tagcontent = (EditText) view
					.findViewById(R.id.et_t_tagcontent);
			EditText et_t_tagaudio = (EditText) view
					.findViewById(R.id.et_t_tagaudio);
			EditText et_t_tagphoto = (EditText) view
					.findViewById(R.id.et_t_tagphoto);
			EditText et_t_tagvideo = (EditText) view
					.findViewById(R.id.et_t_tagvideo);
			RatingBar rb_t_tagxx = (RatingBar) view
					.findViewById(R.id.rb_t_tagrating);
			LinearLayout t_llOtherElement = (LinearLayout) view
					.findViewById(R.id.t_otherElement);
			LinearLayout llt_t_parent = (LinearLayout) view
					.findViewById(R.id.llt_t_parent);

			EditText et_s_tagcontent = (EditText) view
					.findViewById(R.id.et_s_tagcontent);
			EditText et_s_tagaudio = (EditText) view
					.findViewById(R.id.et_s_tagaudio);
			EditText et_s_tagphoto = (EditText) view
					.findViewById(R.id.et_s_tagphoto);
			EditText et_s_tagvideo = (EditText) view
					.findViewById(R.id.et_s_tagvideo);
			RatingBar rb_s_tagxx = (RatingBar) view
					.findViewById(R.id.rb_s_tagrating);
			LinearLayout s_llOtherElement = (LinearLayout) view
					.findViewById(R.id.s_otherElement);
			LinearLayout llt_s_parent = (LinearLayout) view
					.findViewById(R.id.llt_s_parent);

			EditText et_m_tagcontent = (EditText) view
					.findViewById(R.id.et_m_tagcontent);
			EditText et_m_tagaudio = (EditText) view
					.findViewById(R.id.et_m_tagaudio);
			EditText et_m_tagphoto = (EditText) view
					.findViewById(R.id.et_m_tagphoto);
			EditText et_m_tagvideo = (EditText) view
					.findViewById(R.id.et_m_tagvideo);
			RatingBar rb_m_tagxx = (RatingBar) view
					.findViewById(R.id.rb_m_tagrating);
			LinearLayout m_llOtherElement = (LinearLayout) view
					.findViewById(R.id.m_otherElement);
			LinearLayout llt_m_parent = (LinearLayout) view
					.findViewById(R.id.llt_m_parent);

			EditText et_f_tagcontent = (EditText) view
					.findViewById(R.id.et_f_tagcontent);
			EditText et_f_tagaudio = (EditText) view
					.findViewById(R.id.et_f_tagaudio);
			EditText et_f_tagphoto = (EditText) view
					.findViewById(R.id.et_f_tagphoto);
			EditText et_f_tagvideo = (EditText) view
					.findViewById(R.id.et_f_tagvideo);
			LinearLayout f_llOtherElement = (LinearLayout) view
					.findViewById(R.id.f_otherElement);
			LinearLayout llt_f_parent = (LinearLayout) view
					.findViewById(R.id.llt_f_parent);

			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			tagContentIdList.add(id);
			String name = cursor.getString(cursor.getColumnIndex("name"));
			et_tagname.setText(name);
			et_tagname.setId(700000000 + id);

			et_tagname.setOnFocusChangeListener(new OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});

			// Rows without a name hide the name field; save() hides it again whenever the trimmed
			// name is empty.
			if (name.equals("")) {
				et_tagname.setVisibility(View.GONE);
			}

			tv_tagtime
					.setText(cursor.getString(cursor.getColumnIndex("time")));
			tv_tagtime.setId(100000000 + id);
			String strMinuTime = cursor.getString(cursor
					.getColumnIndex("minutime"));
			tv_tagminutime.setText(strMinuTime);
			tv_tagminutime.setId(110000000 + id);
			markSpinner.setId(710000000 + id);
			tv_tagbiaoshi.setId(720000000 + id);
			tv_tagbiaoshi.setText(cursor.getString(cursor
					.getColumnIndex("biaoshi")));
			et_tagbiaoshi_id.setId(730000000 + id);
			et_tagbiaoshi_id.setText(cursor.getString(cursor
					.getColumnIndex("biaoshi_id")));
			markSpinner.setAdapter(adapter);
			int position;
			// A hand-typed outline (subjectId null) has no mark list, so the stored mark is kept.
			if (et_tagbiaoshi_id.getText().toString().equals("") || subjectId == null) {
				position = 0;
			} else {
				// The spinner position is the stored mark id minus the number formed by subjectId
				// followed by "01": subjectId "05" and stored "0503" give 503 - 501 = 2. A
				// position greater than the list size falls back to 0.
				position = Integer.parseInt(et_tagbiaoshi_id.getText()
						.toString())
						- Integer.parseInt(subjectId + "01");
			}
			if (position > listMarkItems.size()) {
				position = 0;
			}
			markSpinner.setSelection(position, true);

			markSpinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent,
								View v, int position, long id) {
							// The spinner's id is 710000000 + _id, so +10000000 reaches the mark
							// label (720000000 + _id) and +20000000 the hidden mark id (730000000
							// + _id); both are overwritten with the selected item's name and id.
							TextView tv = (TextView) findViewById(parent.getId() + 10000000);
							EditText et = (EditText) findViewById(parent.getId() + 20000000);
							tv.setText(listMarkItems.get(position).get("name")
									.toString());
							et.setText(listMarkItems.get(position).get("id")
									.toString());
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// The five type icons sit 10000000 apart, so each listener reaches its siblings by
			// adding or subtracting multiples of 10000000.
			iv_tagtype1.setId(220000000 + id);
			iv_tagtype2.setId(230000000 + id);
			iv_tagtype3.setId(240000000 + id);
			iv_tagtype4.setId(250000000 + id);
			iv_tagtype5.setId(260000000 + id);

			iv_tagtype1.setOnClickListener(new OnClickListener() {

				// Alpha 0.2 means off. Clicking an off icon lights it, writes its label into the
				// type label (210000000 + _id) and shows the custom text field (290000000 + _id);
				// clicking a lit icon clears both. Either way the other four icons are dimmed, so
				// at most one stays lit.
				public void onClick(View v) {
					TextView tv = (TextView) findViewById(v.getId() - 220000000
							+ 210000000);
					EditText et = (EditText) findViewById(v.getId() - 220000000
							+ 290000000);
					if (v.getAlpha() == 0.2f) {
						tv.setText("亮点~");
						Toast.makeText(getApplicationContext(), "亮点~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						et.setVisibility(View.VISIBLE);
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
						et.requestFocus();
						et.requestFocusFromTouch();
					} else {
						tv.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et.setVisibility(View.INVISIBLE);
					}
					findViewById(v.getId() + 10000000).setAlpha(0.2f);
					findViewById(v.getId() + 20000000).setAlpha(0.2f);
					findViewById(v.getId() + 30000000).setAlpha(0.2f);
					findViewById(v.getId() + 40000000).setAlpha(0.2f);
				}
			});

			iv_tagtype2.setOnClickListener(new OnClickListener() {

				// Same toggle as the first icon; being second, this one dims one sibling below it
				// and three above.
				public void onClick(View v) {
					TextView tv = (TextView) findViewById(v.getId() - 230000000
							+ 210000000);
					EditText et = (EditText) findViewById(v.getId() - 230000000
							+ 290000000);
					if (v.getAlpha() == 0.2f) {
						tv.setText("有疑问~");
						Toast.makeText(getApplicationContext(), "有疑问~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						et.setVisibility(View.VISIBLE);
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
						et.requestFocus();
						et.requestFocusFromTouch();
					} else {
						tv.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et.setVisibility(View.INVISIBLE);
					}
					findViewById(v.getId() - 10000000).setAlpha(0.2f);
					findViewById(v.getId() + 10000000).setAlpha(0.2f);
					findViewById(v.getId() + 20000000).setAlpha(0.2f);
					findViewById(v.getId() + 30000000).setAlpha(0.2f);
				}
			});

			iv_tagtype3.setOnClickListener(new OnClickListener() {

				// Same toggle; the third icon dims two siblings below and two above.
				public void onClick(View v) {
					TextView tv = (TextView) findViewById(v.getId() - 240000000
							+ 210000000);
					EditText et = (EditText) findViewById(v.getId() - 240000000
							+ 290000000);
					if (v.getAlpha() == 0.2f) {
						tv.setText("超赞~");
						Toast.makeText(getApplicationContext(), "超赞~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						et.setVisibility(View.VISIBLE);
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
						et.requestFocus();
						et.requestFocusFromTouch();
					} else {
						tv.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et.setVisibility(View.INVISIBLE);
					}
					findViewById(v.getId() - 10000000).setAlpha(0.2f);
					findViewById(v.getId() - 20000000).setAlpha(0.2f);
					findViewById(v.getId() + 10000000).setAlpha(0.2f);
					findViewById(v.getId() + 20000000).setAlpha(0.2f);
				}
			});

			iv_tagtype4.setOnClickListener(new OnClickListener() {

				// Same toggle; the fourth icon dims three siblings below and one above.
				public void onClick(View v) {
					TextView tv = (TextView) findViewById(v.getId() - 250000000
							+ 210000000);
					EditText et = (EditText) findViewById(v.getId() - 250000000
							+ 290000000);
					if (v.getAlpha() == 0.2f) {
						tv.setText("赞~");
						Toast.makeText(getApplicationContext(), "赞~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						et.setVisibility(View.VISIBLE);
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
						et.requestFocus();
						et.requestFocusFromTouch();
					} else {
						tv.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et.setVisibility(View.INVISIBLE);
					}
					findViewById(v.getId() - 10000000).setAlpha(0.2f);
					findViewById(v.getId() - 20000000).setAlpha(0.2f);
					findViewById(v.getId() - 30000000).setAlpha(0.2f);
					findViewById(v.getId() + 10000000).setAlpha(0.2f);
				}
			});

			iv_tagtype5.setOnClickListener(new OnClickListener() {

				// Same toggle; the last icon dims the four siblings below it.
				public void onClick(View v) {
					TextView tv = (TextView) findViewById(v.getId() - 260000000
							+ 210000000);
					EditText et = (EditText) findViewById(v.getId() - 260000000
							+ 290000000);
					if (v.getAlpha() == 0.2f) {
						tv.setText("待进步~");
						Toast.makeText(getApplicationContext(), "待进步~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						et.setVisibility(View.VISIBLE);
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
						et.requestFocus();
						et.requestFocusFromTouch();
					} else {
						tv.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et.setVisibility(View.INVISIBLE);
					}
					findViewById(v.getId() - 10000000).setAlpha(0.2f);
					findViewById(v.getId() - 20000000).setAlpha(0.2f);
					findViewById(v.getId() - 30000000).setAlpha(0.2f);
					findViewById(v.getId() - 40000000).setAlpha(0.2f);
				}
			});

			et_tagtypename_custom.setId(290000000 + id);

			et_tagtypename_custom
					.setOnFocusChangeListener(new OnFocusChangeListener() {

						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								v.setBackgroundResource(R.drawable.layout_border2);
							} else {
								v.setBackgroundResource(R.drawable.bg_edittext);
							}
						}
					});

			tv_tagtypename.setId(210000000 + id);
			String typeName = cursor.getString(cursor
					.getColumnIndex("typename"));
			// The stored typename is a label ending in "~" followed by optional custom text, and
			// splitting on "~" rebuilds both: "亮点~good" gives label "亮点~" and custom text "good".
			// A value without "~", or starting with it, leaves the label empty.
			if (!typeName.equals("") && typeName.indexOf("~") > 0) {
				String[] typeArr = typeName.split("\\~");
				typeName = typeArr[0] + "~";
				tv_tagtypename.setText(typeName);
				if (typeArr.length > 1) {
					et_tagtypename_custom.setText(typeArr[1]);
					et_tagtypename_custom.setVisibility(View.VISIBLE);
				}
				// The row is not yet attached to the activity, so the lit icon is found through
				// view.findViewById rather than the activity's lookup.
				if (typeName.equals("亮点~")) {
					view.findViewById(220000000 + id).setAlpha(1.0f);
				} else if (typeName.equals("有疑问~")) {
					view.findViewById(230000000 + id).setAlpha(1.0f);
				} else if (typeName.equals("超赞~")) {
					view.findViewById(240000000 + id).setAlpha(1.0f);
				} else if (typeName.equals("赞~")) {
					view.findViewById(250000000 + id).setAlpha(1.0f);
				} else if (typeName.equals("待进步~")) {
					view.findViewById(260000000 + id).setAlpha(1.0f);
				}
			}

			// t, s, m and f record whether each of the four sections has content; sections without
			// any stay hidden. Section ids use bases 300000000, 400000000, 500000000 and
			// 600000000: +0 text, +10000000 audio, +20000000 photo, +30000000 video, +40000000
			// rating, +50000000 parent, +90000000 media container. For _id 12 the teacher rating
			// is 340000012. The scheme needs _id below 10000000 so the ranges don't overlap.
			Boolean t = false, s = false, m = false, f = false;

			llt_t_parent.setId(350000000 + id);
			t_llOtherElement.setId(390000000 + id);
			String strContent30 = cursor.getString(cursor
					.getColumnIndex("t_content"));
			et_t_tagcontent.setId(300000000 + id);
			if (!strContent30.equals("")) {
				et_t_tagcontent.setText(strContent30);
				t = true;
			}

			et_t_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});

			String strAudio31 = cursor.getString(cursor
					.getColumnIndex("t_audio"));
			et_t_tagaudio.setId(310000000 + id);
			if (!strAudio31.equals("")) {
				et_t_tagaudio.setText(strAudio31);
				// Type 1 adds an audio thumbnail for each listed entry whose .mp3 exists; types 2
				// and 3 below do the same for photos and videos.
				showEle(strAudio31, 1, t_llOtherElement);
				t = true;
			}

			String strPhoto32 = cursor.getString(cursor
					.getColumnIndex("t_photo"));
			et_t_tagphoto.setId(320000000 + id);
			if (!strPhoto32.equals("")) {
				et_t_tagphoto.setText(strPhoto32);
				showEle(strPhoto32, 2, t_llOtherElement);
				t = true;
			}

			String strVideo33 = cursor.getString(cursor
					.getColumnIndex("t_video"));
			et_t_tagvideo.setId(330000000 + id);
			if (!strVideo33.equals("")) {
				et_t_tagvideo.setText(strVideo33);
				showEle(strVideo33, 3, t_llOtherElement);
				t = true;
			}

			float rating34 = cursor.getFloat(cursor
					.getColumnIndex("t_rating"));
			rb_t_tagxx.setId(340000000 + id);
			// A rating of 0 counts as unset and leaves the bar hidden.
			if (rating34 > 0) {
				rb_t_tagxx.setRating(rating34);
				rb_t_tagxx.setVisibility(View.VISIBLE);
				t = true;
			}

			// gestureDetector returns true only for a double tap, which toggles this section's
			// rating bar at content id + 40000000. Returning false lets the EditText still handle
			// the touch.
			et_t_tagcontent.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) {
						RatingBar rb = (RatingBar) findViewById(v.getId() + 40000000);
						if (rb.getVisibility() != View.GONE) {
							rb.setVisibility(View.GONE);
						} else {
							rb.setVisibility(View.VISIBLE);
						}
					}
					return false;
				}
			});

			// A row's minutime counts toward the teacher total only when its teacher section has
			// content; IOUtil.strToSeconds converts the stored text.
			if (t) {
				teacherSeconds = teacherSeconds + IOUtil.strToSeconds(strMinuTime);
			} else {
				llt_t_parent.setVisibility(View.GONE);
			}

			llt_s_parent.setId(450000000 + id);
			s_llOtherElement.setId(490000000 + id);
			String strContent40 = cursor.getString(cursor
					.getColumnIndex("s_content"));
			et_s_tagcontent.setId(400000000 + id);
			if (!strContent40.equals("")) {
				et_s_tagcontent.setText(strContent40);
				s = true;
			}

			et_s_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});

			String strAudio41 = cursor.getString(cursor
					.getColumnIndex("s_audio"));
			et_s_tagaudio.setId(410000000 + id);
			if (!strAudio41.equals("")) {
				et_s_tagaudio.setText(strAudio41);
				showEle(strAudio41, 1, s_llOtherElement);
				s = true;
			}

			String strPhoto42 = cursor.getString(cursor
					.getColumnIndex("s_photo"));
			et_s_tagphoto.setId(420000000 + id);
			if (!strPhoto42.equals("")) {
				et_s_tagphoto.setText(strPhoto42);
				showEle(strPhoto42, 2, s_llOtherElement);
				s = true;
			}

			String strVideo43 = cursor.getString(cursor
					.getColumnIndex("s_video"));
			et_s_tagvideo.setId(430000000 + id);
			if (!strVideo43.equals("")) {
				et_s_tagvideo.setText(strVideo43);
				showEle(strVideo43, 3, s_llOtherElement);
				s = true;
			}

			float rating44 = cursor.getFloat(cursor
					.getColumnIndex("s_rating"));
			rb_s_tagxx.setId(440000000 + id);
			if (rating44 > 0) {
				rb_s_tagxx.setRating(rating44);
				rb_s_tagxx.setVisibility(View.VISIBLE);
				s = true;
			}
			et_s_tagcontent.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) {
						RatingBar rb = (RatingBar) findViewById(v.getId() + 40000000);
						if (rb.getVisibility() != View.GONE) {
							rb.setVisibility(View.GONE);
						} else {
							rb.setVisibility(View.VISIBLE);
						}
					}
					return false;
				}
			});

			if (s) {
				studentSeconds = studentSeconds + IOUtil.strToSeconds(strMinuTime);
			} else {
				llt_s_parent.setVisibility(View.GONE);
			}

			// Rows with both teacher and student content also count toward the shared total.
			if (t && s) {
				teacherStudentSeconds = teacherStudentSeconds + IOUtil.strToSeconds(strMinuTime);
			}

			llt_m_parent.setId(550000000 + id);
			m_llOtherElement.setId(590000000 + id);
			et_m_tagcontent.setId(500000000 + id);
			String strContent50 = cursor.getString(cursor
					.getColumnIndex("m_content"));
			if (!strContent50.equals("")) {
				et_m_tagcontent.setText(strContent50);
				m = true;
			}

			et_m_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});

			String strAudio51 = cursor.getString(cursor
					.getColumnIndex("m_audio"));
			et_m_tagaudio.setId(510000000 + id);
			if (!strAudio51.equals("")) {
				et_m_tagaudio.setText(strAudio51);
				showEle(strAudio51, 1, m_llOtherElement);
				m = true;
			}

			String strPhoto52 = cursor.getString(cursor
					.getColumnIndex("m_photo"));
			et_m_tagphoto.setId(520000000 + id);
			if (!strPhoto52.equals("")) {
				et_m_tagphoto.setText(strPhoto52);
				showEle(strPhoto52, 2, m_llOtherElement);
				m = true;
			}

			String strVideo53 = cursor.getString(cursor
					.getColumnIndex("m_video"));
			et_m_tagvideo.setId(530000000 + id);
			if (!strVideo53.equals("")) {
				et_m_tagvideo.setText(strVideo53);
				showEle(strVideo53, 3, m_llOtherElement);
				m = true;
			}

			float rating54 = cursor.getFloat(cursor
					.getColumnIndex("m_rating"));
			rb_m_tagxx.setId(540000000 + id);
			if (rating54 > 0) {
				rb_m_tagxx.setRating(rating54);
				rb_m_tagxx.setVisibility(View.VISIBLE);
				m = true;
			}

			et_m_tagcontent.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) {
						RatingBar rb = (RatingBar) findViewById(v.getId() + 40000000);
						if (rb.getVisibility() != View.GONE) {
							rb.setVisibility(View.GONE);
						} else {
							rb.setVisibility(View.VISIBLE);
						}
					}
					return false;
				}
			});

			// The media section uses the same checks as the teacher and student sections but adds
			// to no time total.
			if (!m) {
				llt_m_parent.setVisibility(View.GONE);
			}

			// The reflection section has no rating bar, so only its text and media decide whether
			// it shows.
			llt_f_parent.setId(650000000 + id);
			f_llOtherElement.setId(690000000 + id);
			et_f_tagcontent.setId(600000000 + id);
			String strContent60 = cursor.getString(cursor
					.getColumnIndex("f_content"));
			et_f_tagcontent.setText(strContent60);
			if (!strContent60.equals("")) {
				et_f_tagcontent.setText(strContent60);
				f = true;
			}

			et_f_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});

			String strAudio61 = cursor.getString(cursor
					.getColumnIndex("f_audio"));
			et_f_tagaudio.setId(610000000 + id);
			if (!strAudio61.equals("")) {
				et_f_tagaudio.setText(strAudio61);
				showEle(strAudio61, 1, f_llOtherElement);
				f = true;
			}

			String strPhoto62 = cursor.getString(cursor
					.getColumnIndex("f_photo"));
			et_f_tagphoto.setId(620000000 + id);
			if (!strPhoto62.equals("")) {
				et_f_tagphoto.setText(strPhoto62);
				showEle(strPhoto62, 2, f_llOtherElement);
				f = true;
			}

			String strVideo63 = cursor.getString(cursor
					.getColumnIndex("f_video"));
			et_f_tagvideo.setId(630000000 + id);
			if (!strVideo63.equals("")) {
				et_f_tagvideo.setText(strVideo63);
				showEle(strVideo63, 3, f_llOtherElement);
				f = true;
			}

			if (!f) {
				llt_f_parent.setVisibility(View.GONE);
			}

			// Double-tapping any row's name hides or shows all four sections of every row; the
			// first row's teacher section decides which, and the list holds at least this row.
			et_tagname.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) {
						LinearLayout ll_t_temp = (LinearLayout) findViewById(tagContentIdList
								.get(0) + 350000000);
						if (ll_t_temp.getVisibility() == View.VISIBLE) {
							for (int i = 0; i < tagContentIdList.size(); i++) {
								LinearLayout ll_t = (LinearLayout) findViewById(tagContentIdList
										.get(i) + 350000000);
								LinearLayout ll_s = (LinearLayout) findViewById(tagContentIdList
										.get(i) + 450000000);
								LinearLayout ll_m = (LinearLayout) findViewById(tagContentIdList
										.get(i) + 550000000);
								LinearLayout ll_f = (LinearLayout) findViewById(tagContentIdList
										.get(i) + 650000000);

								ll_t.setVisibility(View.GONE);
								ll_s.setVisibility(View.GONE);
								ll_m.setVisibility(View.GONE);
								ll_f.setVisibility(View.GONE);
							}
						} else {
							for (int i = 0; i < tagContentIdList.size(); i++) {
								LinearLayout ll_t = (LinearLayout) findViewById(tagContentIdList
										.get(i) + 350000000);
								LinearLayout ll_s = (LinearLayout) findViewById(tagContentIdList
										.get(i) + 450000000);
								LinearLayout ll_m = (LinearLayout) findViewById(tagContentIdList
										.get(i) + 550000000);
								LinearLayout ll_f = (LinearLayout) findViewById(tagContentIdList
										.get(i) + 650000000);

								ll_t.setVisibility(View.VISIBLE);
								ll_s.setVisibility(View.VISIBLE);
								ll_m.setVisibility(View.VISIBLE);
								ll_f.setVisibility(View.VISIBLE);
							}
						}
					}
					return false;
				}
			});

			ll.addView(view);
		}
		cursor.close();

		// Totals are shown once, after every row is read; later edits do not update them.
		tv_teacher_time.setText("教师活动时间：" + IOUtil.secondsToStr(teacherSeconds));
		tv_student_time.setText("学生活动时间：" + IOUtil.secondsToStr(studentSeconds));
		tv_teacher_student_time.setText("师生活动时间："
				+ IOUtil.secondsToStr(teacherStudentSeconds));

		// Only this button and the save choice on back pass true, which shows the confirmation
		// toast.
		btn_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save(true);
			}
		});
	}

	/**
	 * Appends "（）" + label + "：" to et_tagcontent_2, preceded by a newline only if the field
	 * already has non-blank text, then puts the cursor at the last "）". For an empty field and
	 * label "A" the text becomes "（）A：" and the cursor sits at index 1, between the brackets.
	 */
	private OnClickListener taping() {
		return new OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) v;
				String s;
				if (et_tagcontent_2.getText().toString().trim().equals("")) {
					s = et_tagcontent_2.getText().toString() + "（）"
							+ tv.getText().toString() + "：";
				} else {
					s = et_tagcontent_2.getText().toString() + "\n" + "（）"
							+ tv.getText().toString() + "：";
				}
				et_tagcontent_2.setText(s);
				et_tagcontent_2.requestFocus();
				et_tagcontent_2.setSelection(s.lastIndexOf("）"));
			}
		};
	}

	/**
	 * Saves without a toast so GridActivity reads the current data, then opens it with the record
	 * id, the section letter and moban 1.
	 */
	private View.OnClickListener showGrid(final String type) {
		return new View.OnClickListener() {
			public void onClick(View view) {
				save(false);
				Intent i = new Intent(getApplicationContext(),
						GridActivity.class);
				i.putExtra("pid", pid);
				i.putExtra("activity_str", type);
				i.putExtra("moban", 1);
				startActivity(i);
			}
		};
	}

	/**
	 * For each row, the first loop steps by 100000000 over the four parent layouts (350000000 to
	 * 650000000), the second over the three rating bars (340000000 to 540000000; the reflection
	 * section has none), then the name field is shown.
	 */
	protected void showAllTags() {
		for (int i = 0; i < tagContentIdList.size(); i++) {
			for (int j = 350000000; j <= 650000000; j = j + 100000000) {
				LinearLayout llt = (LinearLayout) findViewById(tagContentIdList
						.get(i) + j);
				llt.setVisibility(View.VISIBLE);
			}
			for (int j = 340000000; j <= 540000000; j = j + 100000000) {
				RatingBar rb = (RatingBar) findViewById(tagContentIdList.get(i)
						+ j);
				rb.setVisibility(View.VISIBLE);
			}
			EditText tv = (EditText) findViewById(tagContentIdList.get(i)
					+ 700000000);
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds a thumbnail to llOtherElement for each entry of a "|"-separated list whose file exists:
	 * type 1 .mp3, type 2 .jpg, type 3 .mp4. Entries are paths relative to saveDir, and the list
	 * starts with "|", so the loop begins at 1 and an empty string yields no thumbnails.
	 */
	private void showEle(String strPhoto, int type,
			final LinearLayout llOtherElement) {
		String[] arr = strPhoto.split("\\|");
		if (type == 1) {
			if (arr.length >= 1) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				for (int m = 1; m < arr.length; m++) {
					// inSampleSize only affects the type 2 decodeFile call; icon decoding ignores
					// these options.
					option.inSampleSize = 50;
					if (new File(saveDir + arr[m] + ".mp3").exists()) {
						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.mp3));
						ImageView iv_image = new ImageView(
								getApplicationContext());

						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						// substring(14) keeps what follows the first 14 characters of the entry,
						// and parseInt needs that rest to be the bare numeric id; handlers rebuild
						// paths from the current pDir and this id.
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));

						// 重新播放
						iv_image.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(
										Uri.fromFile(new File(saveDir + pDir
												+ v.getId() + ".mp3")),
										"audio/*");
								startActivity(intent);
							}
						});
						// 长按删除
						iv_image.setOnLongClickListener(new OnLongClickListener() {

							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show1Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													// 确定按钮点击事件
													public void onClick(
															DialogInterface dialog,
															int which) {

														// As with new captures, only the file is removed;
														// the path entry stays until the file's absence
														// makes showEle skip it.
														v.setVisibility(View.GONE);
														File file = new File(
																saveDir
																		+ pDir
																		+ v.getId()
																		+ ".mp3");
														if (file.exists()) {
															file.delete();
														}
													}
												}).show();
								return true;
							}
						});
						llOtherElement.addView(iv_image);
					}
				}
			}
		} else if (type == 2) {
			if (arr.length >= 1) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				for (int m = 1; m < arr.length; m++) {
					// Downsamples the photo; the decoder rounds 100 down to the power of two 64,
					// keeping one pixel in 64 per side.
					option.inSampleSize = 100;
					if (new File(saveDir + arr[m] + ".jpg").exists()) {
						photo = BitmapFactory.decodeFile(saveDir + arr[m]
								+ ".jpg", option);
						ImageView iv_image = new ImageView(
								getApplicationContext());

						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));

						// 重新编辑
						iv_image.setOnClickListener(new OnClickListener() {

							// Offers two choices: open the .jpg in a viewer, or open it in
							// PaintActivity under request code 9.
							public void onClick(final View v) {
								ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("ItemName", "直接打开");
								HashMap<String, String> map2 = new HashMap<String, String>();
								map2.put("ItemName", "使用画图板打开");
								listItem.add(map1);
								listItem.add(map2);
								String[] from = { "ItemName" };
								int[] to = { android.R.id.text1 };
								SimpleAdapter adapter = new SimpleAdapter(
										Show1Activity.this,
										listItem,
										android.R.layout.select_dialog_item,
										from, to);
								ListView mListview = new ListView(
										Show1Activity.this);
								mListview.setAdapter(adapter);
								final AlertDialog dialog = new AlertDialog.Builder(
										Show1Activity.this).setIcon(
										android.R.drawable.ic_input_delete)
										.setView(mListview).create();
								mListview
										.setOnItemClickListener(new OnItemClickListener() {
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												if (position == 0) {
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													intent.setDataAndType(Uri
															.fromFile(new File(
																	saveDir
																			+ pDir
																			+ v.getId()
																			+ ".jpg")),
															"image/*");
													startActivity(intent);
													dialog.dismiss();
												} else {
													Intent intent = new Intent();
													intent.setClass(
															getApplicationContext(),
															PaintActivity.class);

													Bundle bundle = new Bundle();
													bundle.putString("imgPath",
															saveDir + pDir
																	+ v.getId()
																	+ ".jpg");

													intent.putExtras(bundle);
													startActivityForResult(
															intent, 9);
													dialog.dismiss();
												}
											}
										});
								dialog.show();
							}
						});
						// 长按删除
						iv_image.setOnLongClickListener(new OnLongClickListener() {

							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show1Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													// 确定按钮点击事件
													public void onClick(
															DialogInterface dialog,
															int which) {

														v.setVisibility(View.GONE);
														File file = new File(
																saveDir
																		+ pDir
																		+ v.getId()
																		+ ".jpg");
														if (file.exists()) {
															file.delete();
														}
													}
												}).show();
								return true;
							}
						});
						llOtherElement.addView(iv_image);
					}
				}
			}
		} else if (type == 3) {
			if (arr.length >= 1) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				for (int m = 1; m < arr.length; m++) {
					option.inSampleSize = 50;
					if (new File(saveDir + arr[m] + ".mp4").exists()) {
						// Videos get a fixed icon rather than a frame of the clip.
						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.video));
						ImageView iv_image = new ImageView(
								getApplicationContext());

						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));

						// 重新播放
						iv_image.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(
										Uri.fromFile(new File(saveDir + pDir
												+ v.getId() + ".mp4")),
										"video/*");
								startActivity(intent);
							}
						});
						// 长按删除
						iv_image.setOnLongClickListener(new OnLongClickListener() {

							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show1Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													// 确定按钮点击事件
													public void onClick(
															DialogInterface dialog,
															int which) {

														v.setVisibility(View.GONE);
														File file = new File(
																saveDir
																		+ pDir
																		+ v.getId()
																		+ ".mp4");
														if (file.exists()) {
															file.delete();
														}
													}
												}).show();
								return true;
							}
						});
						llOtherElement.addView(iv_image);
					}
				}
			}
		}
	}

	/**
	 * Fills the title, summary fields, course media and score table from the course_record row. It
	 * also sets pDir, subjectId, isUploaded and totalScore for the rest of the screen.
	 */
	private void addEvaluate() {
		// Expects the row to exist. The "|#|" markers in the school and outline names are removed
		// for the title, and a non-empty name becomes its last segment.
		Cursor cursor = db.rawQuery("select * from course_record where _id=?",
				new String[] { pid });
		cursor.moveToFirst();
		String title = cursor.getString(cursor.getColumnIndex("schoolname"))
				.replace("|#|", "")
				+ "->"
				+ cursor.getString(cursor.getColumnIndex("teachername"))
				+ "->"
				+ cursor.getString(cursor.getColumnIndex("outlinename"))
						.replace("|#|", "");
		if (!cursor.getString(cursor.getColumnIndex("name")).equals("")) {
			title += "->" + cursor.getString(cursor.getColumnIndex("name"));
		}
		serverCourseId = cursor.getString(cursor
				.getColumnIndex("servercourseid"));
		if (!serverCourseId.equals("0")) {
			title += " [已上传]";
		} else {
			title += " [未上传]";
		}
		tv_showTitle.setText(title);

		// pDir is set here from currenttimemillis and used by every file path this screen builds.
		pDir = cursor.getString(cursor.getColumnIndex("currenttimemillis"))
				+ "/";
		String entireRecord = cursor.getString(cursor
				.getColumnIndex("entire_record"));
		// The whole-lesson recording is named by entire_record relative to saveDir; its thumbnail
		// appears only when the column is set and the .mp3 exists.
		File f = new File(saveDir + entireRecord + ".mp3");
		if (!entireRecord.equals("") && f.exists()) {
			LinearLayout llt = (LinearLayout) findViewById(R.id.tv_entire_record);
			ImageView iv_image = new ImageView(getApplicationContext());

			iv_image.setLayoutParams(new LayoutParams(70, 80));
			iv_image.setImageBitmap(BitmapFactory.decodeStream(getResources()
					.openRawResource(R.drawable.yinpin)));
			// As in showEle, the part after the first 14 characters must be the numeric id for
			// parseInt to succeed.
			iv_image.setId(Integer.parseInt(entireRecord.substring(14)));

			// 重新播放
			iv_image.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(new File(saveDir + pDir
									+ v.getId() + ".mp3")),
							"audio/*");
					startActivity(intent);
				}
			});
			// 长按删除
			iv_image.setOnLongClickListener(new OnLongClickListener() {

				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(Show1Activity.this)
							.setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										// 确定按钮点击事件
										public void onClick(
												DialogInterface dialog,
												int which) {

											v.setVisibility(View.GONE);
											File file = new File(saveDir
													+ pDir + v.getId()
													+ ".mp3");
											if (file.exists()) {
												file.delete();
											}
										}
									}).show();
					return true;
				}
			});
			llt.addView(iv_image);
			llt.setVisibility(View.VISIBLE);
		}
		String strContent_1 = cursor.getString(cursor
				.getColumnIndex("ev_content_1"));
		et_tagcontent_1.setText(strContent_1);// 自己听课的主要内容
		String strContent_2 = cursor.getString(cursor
				.getColumnIndex("ev_content_2"));
		et_tagcontent_2.setText(strContent_2);// 听课过程中你有什么疑问
		String strContent_3 = cursor.getString(cursor
				.getColumnIndex("ev_content_3"));
		et_tagcontent_3.setText(strContent_3);// 这节课的亮点是什么？

		String strContent_4 = cursor.getString(cursor
				.getColumnIndex("ev_content_4"));
		et_tagcontent_4.setText(strContent_4);

		String strContent_5 = cursor.getString(cursor
				.getColumnIndex("ev_content_5"));
		et_tagcontent_5.setText(strContent_5);

		String strAudio = cursor.getString(cursor.getColumnIndex("ev_audio"));
		et_tagaudio.setText(strAudio);
		// All three media lists are rendered into the summary's media container llOtherElement.
		showEle(strAudio, 1, llOtherElement);

		String strPhoto = cursor.getString(cursor.getColumnIndex("ev_photo"));
		et_tagphoto.setText(strPhoto);
		showEle(strPhoto, 2, llOtherElement);

		String strVideo = cursor.getString(cursor.getColumnIndex("ev_video"));
		et_tagvideo.setText(strVideo);
		showEle(strVideo, 3, llOtherElement);

		if (!cursor.getString(cursor.getColumnIndex("servercourseid")).equals(
				"0")) {
			isUploaded = true;
		}
		totalScore = cursor.getInt(cursor.getColumnIndex("totalscore"));
		// A stored total of 0 is treated as unscored and keeps the label hidden.
		if (totalScore != 0) {
			tv_totalscore.setText("本课整体评分：" + totalScore + "分");
			tv_totalscore.setVisibility(View.VISIBLE);
		}
		String evaluateStr = cursor.getString(cursor
				.getColumnIndex("evaluatestr"));
		if (evaluateStr != null && !evaluateStr.equals("")) {
			evaluateArr = evaluateStr.split("\\|");
		}

		// Only records with an outline id get subjectId and an evaluate item list; otherwise
		// listItems stays empty and no score fields are built.
		if (!cursor.getString(cursor.getColumnIndex("outlineid")).equals("")) {
			xrpEvaluate = getResources().getXml(R.xml.evaluate);
			subjectId = cursor.getString(cursor.getColumnIndex("outlineid"))
					.substring(2, 4);
			listItems = EvaluateUtil.getList(xrpEvaluate, subjectId);
		}

		TableRow tableRow1 = new TableRow(this);
		TableRow tableRow2 = new TableRow(this);

		int[] res = { R.color.c1, R.color.c2, R.color.c3 };// 背景色array，这样能保证相邻的不同
		for (int i = 0; i < listItems.size(); i++) {

			Map<String, String> map = listItems.get(i);

			TextView tv = new TextView(this);
			tv.setText(map.get("name"));
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(res[i % res.length]);
			tableRow1.addView(tv);

			EditText et = new EditText(this);
			// Each score field's view id is the item id from the evaluate XML, also recorded in
			// evaluateEtId.
			int id = Integer.parseInt(map.get("id"));
			evaluateEtId.add(id);

			et.setId(id);
			et.setHint(map.get("score"));

			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setBackgroundResource(res[i % res.length]);
			et.setGravity(Gravity.CENTER);
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });// 限制长度为2
			// save() writes "|" before every score, so element 0 is empty and score i sits at i +
			// 1. Items beyond the stored scores (the subject changed through 编辑标题) stay blank,
			// and so does a stored "0", so the hint shows.
			if (evaluateStr != null && !evaluateStr.equals("")
					&& i + 1 < evaluateArr.length && !evaluateArr[i + 1].equals("0")) {
				et.setText(evaluateArr[i + 1]);
			}

			// On focus loss a value above 10 is clamped to 10 (the length filter allows up to 99).
			// The total is then recomputed from every score field, blanks counting as 0, and
			// written to the field with id 999999999.
			et.setOnFocusChangeListener(new OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						EditText etTemp = (EditText) v;
						if (!etTemp.getText().toString().equals("")
								&& Integer.parseInt(etTemp.getText().toString()) > 10) {
							etTemp.setText("10");
							Toast.makeText(getApplicationContext(), "最大分数为10",
									Toast.LENGTH_SHORT).show();
						}
						totalScore = 0;
						for (int i = 0; i < evaluateEtId.size(); i++) {
							EditText et = (EditText) findViewById(evaluateEtId
									.get(i));
							String str = et.getText().toString();
							int score = 0;
							if (!str.equals("")) {
								score = Integer.parseInt(str);
							}
							totalScore = totalScore + score;
						}
						EditText et = (EditText) findViewById(999999999);
						et.setText(totalScore + "分");
					}
				}
			});

			tableRow2.addView(et);
		}

		// The read-only total field is added only when there are score items; its id 999999999 is
		// what the focus listener writes to.
		if (listItems.size() > 0) {

			TextView tv = new TextView(this);
			tv.setText("总分");
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(R.color.c4);
			tableRow1.addView(tv);

			EditText et = new EditText(this);
			et.setId(999999999);
			et.setHint("总分");
			et.setEnabled(false);
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setBackgroundResource(R.color.c4);
			et.setGravity(Gravity.CENTER);
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });// 限制长度为3
			if (totalScore != 0) {
				et.setText(totalScore + "分");
			}
			tableRow2.addView(et);
		}

		tl.addView(tableRow1);
		tl.addView(tableRow2);
		cursor.close();
	}

	/**
	 * Drops the reference to the last thumbnail without recycling it; an already recycled bitmap
	 * is left referenced.
	 */
	private void destroyImage() {
		if (photo != null) {
			if (!photo.isRecycled()) {
				photo = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 serves both the camera and PaintActivity, and the shared file field says
		// which file to show. The thumbnail id is the numeric file name, and "|" + pDir + id is
		// appended to et_tagphoto. Results for code 9 match no branch.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				if (file != null && file.exists()) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					// The decoder rounds 50 down to 32, keeping one pixel in 32 per side.
					option.inSampleSize = 50;
					photo = BitmapFactory.decodeFile(file.getPath(), option);

					ImageView iv_image = new ImageView(getApplicationContext());
					iv_image.setLayoutParams(new LayoutParams(70, 80));
					iv_image.setImageBitmap(photo);
					iv_image.setId(Integer.parseInt(file.getName().replace(
							".jpg", "")));

					et_tagphoto.setText(et_tagphoto.getText().toString() + "|"
							+ pDir + iv_image.getId());

					// 重新编辑照片
					iv_image.setOnClickListener(new OnClickListener() {

						public void onClick(final View v) {
							ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
							HashMap<String, String> map1 = new HashMap<String, String>();
							map1.put("ItemName", "直接打开");
							HashMap<String, String> map2 = new HashMap<String, String>();
							map2.put("ItemName", "使用画图板打开");
							listItem.add(map1);
							listItem.add(map2);
							String[] from = { "ItemName" };
							int[] to = { android.R.id.text1 };
							SimpleAdapter adapter = new SimpleAdapter(
									Show1Activity.this,
									listItem,
									android.R.layout.select_dialog_item, from,
									to);
							ListView mListview = new ListView(
									Show1Activity.this);
							mListview.setAdapter(adapter);
							final AlertDialog dialog = new AlertDialog.Builder(
									Show1Activity.this).setIcon(
									android.R.drawable.ic_input_delete)
									.setView(mListview).create();
							mListview
									.setOnItemClickListener(new OnItemClickListener() {
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											if (position == 0) {
												Intent intent = new Intent(
														Intent.ACTION_VIEW);
												intent.setDataAndType(
														Uri.fromFile(new File(
																saveDir
																		+ pDir
																		+ v.getId()
																		+ ".jpg")),
														"image/*");
												startActivity(intent);
												dialog.dismiss();
											} else {
												Intent intent = new Intent();
												intent.setClass(
														getApplicationContext(),
														PaintActivity.class);

												Bundle bundle = new Bundle();
												bundle.putString(
														"imgPath",
														saveDir
																+ pDir
																+ v.getId()
																+ ".jpg");

												intent.putExtras(bundle);
												startActivityForResult(intent,
														9);
												dialog.dismiss();
											}
										}
									});
							dialog.show();
						}
					});

					iv_image.setOnLongClickListener(new OnLongClickListener() {

						public boolean onLongClick(final View v) {
							new AlertDialog.Builder(Show1Activity.this)
									.setTitle("确定删除吗？")
									.setMessage("删除后无法恢复~")
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setNegativeButton("取消", null)
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												// 确定按钮点击事件
												public void onClick(
														DialogInterface dialog,
														int which) {

													v.setVisibility(View.GONE);
													File file = new File(
															saveDir + pDir
																	+ v.getId()
																	+ ".jpg");
													if (file.exists()) {
														file.delete();
													}
												}
											}).show();
							return true;
						}
					});
					llOtherElement.addView(iv_image);
				}
			} else if (requestCode == 2) {

				// Video results add a thumbnail with the id saved when the capture started,
				// without checking that the file exists.
				photo = BitmapFactory.decodeStream(getResources()
						.openRawResource(R.drawable.video));
				ImageView iv_image = new ImageView(getApplicationContext());
				iv_image.setLayoutParams(new LayoutParams(70, 80));
				iv_image.setImageBitmap(photo);
				iv_image.setId(id);

				et_tagvideo.setText(et_tagvideo.getText().toString() + "|"
						+ pDir + iv_image.getId());

				// 重新播放
				iv_image.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(saveDir + pDir
										+ v.getId() + ".mp4")),
								"video/*");
						startActivity(intent);
					}
				});
				// 长按删除
				iv_image.setOnLongClickListener(new OnLongClickListener() {

					public boolean onLongClick(final View v) {
						new AlertDialog.Builder(Show1Activity.this)
								.setTitle("确定删除吗？")
								.setMessage("删除后无法恢复~")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setNegativeButton("取消", null)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											// 确定按钮点击事件
											public void onClick(
													DialogInterface dialog,
													int which) {

												v.setVisibility(View.GONE);
												File file = new File(saveDir
														+ pDir + v.getId()
														+ ".mp4");
												if (file.exists()) {
													file.delete();
												}
											}
										}).show();
						return true;
					}
				});
				llOtherElement.addView(iv_image);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and replaced by a dialog: finish without saving, or save with a toast
		// and finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle("需要保存吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("不保存",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setPositiveButton("保存",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									save(true);
									finish();
								}
							}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes the screen back to the database. Scores are joined as "|" + score each, blanks as 0:
	 * scores 8, blank, 10 give "|8|0|10" and a total of 18. Each detail row is then updated in
	 * place or deleted, and sections that became empty are hidden.
	 */
	private void save(boolean tip) {
		int totalscore = 0;
		String evaluate = "";
		for (int i = 0; i < evaluateEtId.size(); i++) {
			EditText et = (EditText) findViewById(evaluateEtId.get(i));
			String str = et.getText().toString();
			int score = 0;
			if (!str.equals("")) {
				score = Integer.parseInt(str);
			}
			evaluate = evaluate + "|" + score;
			totalscore = totalscore + score;
		}
		ContentValues values = new ContentValues();
		values.put("evaluatestr", evaluate);
		values.put("totalscore", totalscore + "");
		values.put("ev_content_1", et_tagcontent_1.getText().toString());// 听课主要内容
		values.put("ev_content_2", et_tagcontent_2.getText().toString());// 听课疑问
		values.put("ev_content_3", et_tagcontent_3.getText().toString());// 听课亮点
		values.put("ev_content_4", et_tagcontent_4.getText().toString());
		values.put("ev_content_5", et_tagcontent_5.getText().toString());
		values.put("ev_photo", et_tagphoto.getText().toString());
		values.put("ev_audio", et_tagaudio.getText().toString());
		values.put("ev_video", et_tagvideo.getText().toString());
		db.update("course_record", values, "_id=?", new String[] { pid });

		for (int i = 0; i < tagContentIdList.size(); i++) {
			Boolean t = false, s = false, m = false, f = false;
			int id = tagContentIdList.get(i);
			EditText et_name = (EditText) findViewById(700000000 + id);
			TextView tv_tagbiaoshi = (TextView) findViewById(720000000 + id);
			EditText et_tagbiaoshi_id = (EditText) findViewById(730000000 + id);
			TextView tv_time = (TextView) findViewById(100000000 + id);
			TextView tv_minutime = (TextView) findViewById(110000000 + id);
			TextView tv_typename = (TextView) findViewById(210000000 + id);
			EditText et_typename_custom = (EditText) findViewById(290000000 + id);
			EditText et_t_content = (EditText) findViewById(300000000 + id);
			EditText et_t_audio = (EditText) findViewById(310000000 + id);
			EditText et_t_photo = (EditText) findViewById(320000000 + id);
			EditText et_t_video = (EditText) findViewById(330000000 + id);
			RatingBar rb_t_tagxx = (RatingBar) findViewById(340000000 + id);
			LinearLayout llt_t_parent = (LinearLayout) findViewById(350000000 + id);
			// Unset rating bars are hidden; a rating below 0.1 counts as unset.
			if (rb_t_tagxx.getRating() < 0.1) {
				rb_t_tagxx.setVisibility(View.GONE);
			}

			EditText et_s_content = (EditText) findViewById(400000000 + id);
			EditText et_s_audio = (EditText) findViewById(410000000 + id);
			EditText et_s_photo = (EditText) findViewById(420000000 + id);
			EditText et_s_video = (EditText) findViewById(430000000 + id);
			RatingBar rb_s_tagxx = (RatingBar) findViewById(440000000 + id);
			LinearLayout llt_s_parent = (LinearLayout) findViewById(450000000 + id);
			if (rb_s_tagxx.getRating() < 0.1) {
				rb_s_tagxx.setVisibility(View.GONE);
			}

			EditText et_m_content = (EditText) findViewById(500000000 + id);
			EditText et_m_audio = (EditText) findViewById(510000000 + id);
			EditText et_m_photo = (EditText) findViewById(520000000 + id);
			EditText et_m_video = (EditText) findViewById(530000000 + id);
			RatingBar rb_m_tagxx = (RatingBar) findViewById(540000000 + id);
			LinearLayout llt_m_parent = (LinearLayout) findViewById(550000000 + id);
			if (rb_m_tagxx.getRating() < 0.1) {
				rb_m_tagxx.setVisibility(View.GONE);
			}

			EditText et_f_content = (EditText) findViewById(600000000 + id);
			EditText et_f_audio = (EditText) findViewById(610000000 + id);
			EditText et_f_photo = (EditText) findViewById(620000000 + id);
			EditText et_f_video = (EditText) findViewById(630000000 + id);
			LinearLayout llt_f_parent = (LinearLayout) findViewById(650000000 + id);

			if (et_name.getText().toString().trim().equals("")) {
				et_name.setVisibility(View.GONE);
			}

			// A section counts as filled when its trimmed text, any media list or its rating is
			// non-empty; otherwise its layout is hidden.
			if (!et_t_content.getText().toString().trim().equals("")
					|| !et_t_audio.getText().toString().equals("")
					|| !et_t_photo.getText().toString().equals("")
					|| !et_t_video.getText().toString().equals("")
					|| rb_t_tagxx.getRating() != 0) {
				t = true;
			} else {
				llt_t_parent.setVisibility(View.GONE);
			}

			if (!et_s_content.getText().toString().trim().equals("")
					|| !et_s_audio.getText().toString().equals("")
					|| !et_s_photo.getText().toString().equals("")
					|| !et_s_video.getText().toString().equals("")
					|| rb_s_tagxx.getRating() != 0) {
				s = true;
			} else {
				llt_s_parent.setVisibility(View.GONE);
			}

			if (!et_m_content.getText().toString().trim().equals("")
					|| !et_m_audio.getText().toString().equals("")
					|| !et_m_photo.getText().toString().equals("")
					|| !et_m_video.getText().toString().equals("")
					|| rb_m_tagxx.getRating() != 0) {
				m = true;
			} else {
				llt_m_parent.setVisibility(View.GONE);
			}

			if (!et_f_content.getText().toString().trim().equals("")
					|| !et_f_audio.getText().toString().equals("")
					|| !et_f_photo.getText().toString().equals("")
					|| !et_f_video.getText().toString().equals("")) {
				f = true;
			} else {
				llt_f_parent.setVisibility(View.GONE);
			}

			// A row is deleted only when its name is empty, the mark label still reads the default
			// "请选择", the type label is empty and all four sections are empty. It stays in
			// tagContentIdList and on screen, so later saves run the same delete.
			if (et_name.getText().toString().equals("")
					&& tv_tagbiaoshi.getText().toString().equals("请选择")
					&& tv_typename.getText().toString().equals("") && !t && !s
					&& !m && !f) {
				db.delete("course_record_detail_1", "_id=?",
						new String[] { id + "" });
			} else {
				// Existing rows are updated by _id, and this method never inserts. typename stores
				// the type label followed by the custom text, which onCreate splits back on "~".
				ContentValues values1 = new ContentValues();
				values1.put("pid", pid);
				values1.put("name", et_name.getText().toString());
				values1.put("biaoshi", tv_tagbiaoshi.getText().toString());
				values1.put("biaoshi_id", et_tagbiaoshi_id.getText().toString());
				values1.put("time", tv_time.getText().toString());
				values1.put("minutime", tv_minutime.getText().toString());
				values1.put("typename", tv_typename.getText().toString()
						+ et_typename_custom.getText().toString());
				values1.put("t_content", et_t_content.getText().toString()
						.trim());
				values1.put("t_audio", et_t_audio.getText().toString());
				values1.put("t_photo", et_t_photo.getText().toString());
				values1.put("t_video", et_t_video.getText().toString());
				values1.put("t_rating", rb_t_tagxx.getRating() + "");
				values1.put("s_content", et_s_content.getText().toString()
						.trim());
				values1.put("s_audio", et_s_audio.getText().toString());
				values1.put("s_photo", et_s_photo.getText().toString());
				values1.put("s_video", et_s_video.getText().toString());
				values1.put("s_rating", rb_s_tagxx.getRating() + "");
				values1.put("m_content", et_m_content.getText().toString()
						.trim());
				values1.put("m_audio", et_m_audio.getText().toString());
				values1.put("m_photo", et_m_photo.getText().toString());
				values1.put("m_video", et_m_video.getText().toString());
				values1.put("m_rating", rb_m_tagxx.getRating() + "");
				values1.put("f_content", et_f_content.getText().toString()
						.trim());
				values1.put("f_audio", et_f_audio.getText().toString());
				values1.put("f_photo", et_f_photo.getText().toString());
				values1.put("f_video", et_f_video.getText().toString());
				db.update("course_record_detail_1", values1, "_id=?",
						new String[] { id + "" });
			}
		}
		if (tip) {
			Toast.makeText(getApplicationContext(), "保存成功~", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Shows a non-cancelable progress dialog and saves, then on a worker thread writes both XML
	 * files into the course folder and zips it. uploadHandler then sends the zip.
	 */
	private void startUpload() {

		// The dialog is cancelled by the worker after zipping and again by uploadHandler.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在生成听课包，请稍后~");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Saves first so the exported XML reflects what is on screen. save() also hides emptied
		// views, so it runs here on the screen's thread.
		save(false);
		new Thread() {
			public void run() {
				// 读取course_record数据
				Cursor cursor = db.rawQuery(
						"select * from course_record where _id=?",
						new String[] { pid });
				cursor.moveToFirst();
				// Folder name without the trailing "/"; the zip is written beside the folder as
				// saveDir + name + ".zip".
				String fileName = pDir.substring(0, pDir.length() - 1);

				if (new File(saveDir + pDir).exists()) {
					// 删除所有.raw音频文件
					File f = new File(saveDir + pDir);
					File[] arr = f.listFiles();
					for (int i = 0; i < arr.length; i++) {
						// Leftover .raw recordings are removed so that only converted files go
						// into the zip.
						if (arr[i].getName().lastIndexOf(".raw") > 0) {
							arr[i].delete();
						}
					}

					// 生成course_record.xml文件
					String[] courseColumn = new String[cursor.getColumnCount()];// 课程字段名
					// course_record.xml has root "course" with one child element per column of the
					// record, holding the column value, plus a deviceId_IMEI element from
					// TelephonyManager.
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseColumn[i] = cursor.getColumnName(i);
					}
					Document doc = null;
					Element root = null;
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						doc = builder.newDocument();
						root = doc.createElement("course");
						doc.appendChild(root);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					for (int i = 0; i < courseColumn.length; i++) {
						Element element = doc.createElement(courseColumn[i]);
						element.setTextContent(cursor.getString(cursor
								.getColumnIndex(courseColumn[i])));

						root.appendChild(element);
					}
					// 添加IMEI标签
					Element element = doc.createElement("deviceId_IMEI");
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					element.setTextContent(tm.getDeviceId());
					root.appendChild(element);
					XmlUtil.saveXml(saveDir + pDir + "course_record.xml", doc);

					// 生成course_record_detail.xml文件
					cursor = db.rawQuery(
							"select * from course_record_detail_1 where pid=?",
							new String[] { pid });
					String[] courseDetailColumn = new String[cursor
							.getColumnCount()];// 课程详情字段名
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseDetailColumn[i] = cursor.getColumnName(i);
					}
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						doc = builder.newDocument();
						root = doc.createElement("courseDetail");
						doc.appendChild(root);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					while (cursor.moveToNext()) {
						Element element1 = doc.createElement("detail");
						for (int i = 0; i < courseDetailColumn.length; i++) {
							element1.setAttribute(courseDetailColumn[i],
									cursor.getString(cursor
											.getColumnIndex(courseDetailColumn[i])));
						}
						root.appendChild(element1);
					}
					XmlUtil.saveXml(saveDir + pDir
							+ "course_record_detail.xml", doc);

					// 生成.zip文件
					ZipCompressor zc = new ZipCompressor(saveDir + fileName
							+ ".zip");
					zc.compress(saveDir + pDir);
					progressDialog.cancel();

					// what 2 tells uploadHandler the zip is ready; what 3 means the course folder
					// is missing.
					Message message = new Message();
					message.what = 2;
					uploadHandler.sendMessage(message);

				} else {

					Message message = new Message();
					message.what = 3;
					uploadHandler.sendMessage(message);
				}
			}
		}.start();

	}

	/**
	 * While isRecording is true the writer reads from mRecorder into mBuffer and writes each
	 * sample with writeShort, which is big-endian, so the raw file is 16-bit big-endian mono PCM.
	 * A negative read result writes nothing. The stream is flushed and closed when the loop ends,
	 * which the stop branch waits for through join().
	 */
	private void startBufferedWrite(final File file) {
		(writer = new Thread(new Runnable() {
			public void run() {
				DataOutputStream output = null;

				try {
					output = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					while (isRecording) {
						int readSize = mRecorder.read(mBuffer, 0,
								mBuffer.length);
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					// Errors are shown through runOnUiThread because toasts need the screen's
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Show1Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Show1Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								Toast.makeText(Show1Activity.this,
										e.getMessage(), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				}
			}
		})).start();
	}

	/**
	 * Created with the activity, so messages run on the screen's thread. Message 2 starts
	 * HttpMultipartPost with the zip path and pid and marks the record uploaded for the next
	 * confirmation text; message 3 reports the missing folder.
	 */
	Handler uploadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				progressDialog.cancel();

				try {
					HttpMultipartPost task = new HttpMultipartPost(
							Show1Activity.this, (saveDir
									+ pDir.substring(0, pDir.length() - 1) + ".zip"),pid);
					task.execute();
					isUploaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 3:
				progressDialog.cancel();
				Toast.makeText(getApplicationContext(), "顶级文件夹不存，可能已被删除~",
						Toast.LENGTH_LONG).show();
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * One connection shared by every instance, guarded by the Show1Activity.class lock;
	 * ServerThread creates it lazily and stopping the relay closes and clears it.
	 */
	private static SocketFile socketFile;

	/**
	 * Only onDoubleTap returns true, so onTouchEvent reports true just for double taps, which the
	 * touch listeners above rely on.
	 */
	final GestureDetector gestureDetector = new GestureDetector(
			new SimpleOnGestureListener() {
				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}
			});

	/**
	 * Receives the relay timer's ticks (what 1) on the screen's thread and takes a screenshot.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				shot();
				break;

			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Lays out the decor view at the display size, copies its drawing cache into a new bitmap and
	 * saves it as a timestamped PNG under saveDir/tempShot. On success the file is sent by a new
	 * ServerThread, remembered for deletion in onStop, and the bitmap is recycled.
	 */
	private Bitmap shot() {
		View view = getWindow().getDecorView();
		Display display = getWindowManager().getDefaultDisplay();
		view.layout(0, 0, display.getWidth(), display.getHeight());
		view.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
		view.destroyDrawingCache();

		String fileName = saveDir + "tempShot/" + System.currentTimeMillis()
				+ ".png";
		File bitmapFile = new File(fileName);
		if (!IOUtil.savePng(bmp, bitmapFile)) {
			return bmp;
		}
		new ServerThread(fileName);
		listShotPngName.add(fileName);
		bmp.recycle();
		return bmp;
	}

	@Override
	protected void onStop() {
		// Deletes every screenshot this screen wrote and stops the relay timer; onResume restarts
		// it if the relay is still on.
		for (String name : listShotPngName) {
			File file = new File(name);
			file.delete();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the microphone and closes the database opened in onCreate.
		// A recording still running ends with the screen.
		isRecording = false;
		nm.cancel(1);
		if (mRecorder != null) {
			mRecorder.release();
		}
		db.close();
		helper.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 2 appears only for uploaded records; item 3's title is the relay state read from
		// declare in onResume.
		menu.add(0, 1, 1, "编辑标题");
		if (!serverCourseId.equals("0")) {
			menu.add(0, 2, 2, "导出word版");
		}
		menu.add(0, 3, 3, zhuanboTitle);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1 reopens SelectPropertyActivity for this record and closes this screen. Item 2
		// opens the server's export page for this course and user in a browser. Item 3 starts or
		// stops the relay depending on the item's current title.
		switch (item.getItemId()) {
		case 1:
			Intent i = new Intent(Show1Activity.this,
					SelectPropertyActivity.class);
			i.putExtra("pid", pid);
			startActivity(i);
			finish();
			break;
		case 2:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse("http://server.example/tingke//cr/"
					+ serverCourseId + "/exportPath.json?uid=" + Declare.userId);
			intent.setData(content_url);
			startActivity(intent);
			break;
		case 3:
			if (declare.getAdd_zhuanbo().equals("")) {
				Toast.makeText(getApplicationContext(), "请先设置转播地址~",
						Toast.LENGTH_SHORT).show();
			} else {
				if (!declare.isConnected()) {
					Toast.makeText(getApplicationContext(), "无法连接转播服务器~",
							Toast.LENGTH_SHORT).show();
					break;
				}
				// Starting schedules a screenshot message at once and then every
				// Constant.ScreenShotPeriod milliseconds, storing the state in declare so other
				// screens and onResume see it. Stopping cancels the timer and closes and clears
				// the shared connection under the class lock.
				if (item.getTitle().equals("开始转播")) {
					timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					}, 0, Constant.ScreenShotPeriod);

					item.setTitle("停止转播");
					declare.setZhuanboState("停止转播");
				} else {
					timer.cancel();
					synchronized (Show1Activity.class) {
						if (socketFile != null) {
							socketFile.closeSocket();
						}
						socketFile = null;
					}
					item.setTitle("开始转播");
					declare.setZhuanboState("开始转播");
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Starts itself from the constructor. It sends one file while holding the class lock, so sends
	 * never overlap and the connection is created once before first use.
	 */
	class ServerThread extends Thread {
		private String fileName;

		public ServerThread(String fileName) {
			this.fileName = fileName;
			start();
		}

		@Override
		public void run() {
			synchronized (Show1Activity.class) {
				if (socketFile == null) {
					socketFile = new SocketFile(context);
				}
				socketFile.sendFile(fileName);
			}
		}
	}

	@Override
	protected void onResume() {
		// Reads the relay state from the application object; if the relay is on, restarts the
		// timer that onStop cancelled.
		declare = (Declare) getApplicationContext();
		zhuanboTitle = declare.getZhuanboState();
		if (zhuanboTitle.equals("停止转播")) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}, 0, Constant.ScreenShotPeriod);
		}
		super.onResume();
	}
}
