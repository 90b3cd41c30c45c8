/*
 * Edits and uploads one recorded lesson observation, identified by the "pid" extra. It loads the
 * course_record row, its scores and the course_record_detail_2 rows from SQLite into one long
 * form, and lets the user add photos, drawings, audio and video to a per-lesson folder; save()
 * writes everything back. Each detail row's widgets get numeric view ids made of a fixed base plus
 * the row's _id, and save() and the click handlers find the widgets again through those ids
 * instead of keeping references. Attachments are tracked as "|"-separated lists of folder plus
 * numeric id in hidden EditTexts, which save() stores as they are. Upload saves first, then zips
 * the folder with two generated XML files on a worker thread and passes the zip to an HTTP task
 * through uploadHandler, while a menu option can push periodic screenshots over one socket shared
 * by all instances.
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
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.GestureDetector;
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
 * Most fields are filled in onCreate. addEvaluate must run there before the mark list and the
 * detail rows are built, because it sets pDir, subjectId and the score box ids that later steps
 * read.
 */
public class Show4Activity extends Activity {
	/**
	 * Key of the course_record row, taken from the launching intent; every query and update on
	 * this screen filters on it.
	 */
	private String pid;
	/**
	 * Per-lesson folder name under saveDir, ending in "/", read from the currenttimemillis column
	 * in addEvaluate; attachment files and the upload zip are named from it.
	 */
	private String pDir;
	/**
	 * Holds "0" while the record has no server id; it picks the title suffix and decides whether
	 * the export menu item is added.
	 */
	private String serverCourseId;
	/**
	 * Characters 2 and 3 of outlineid, set in addEvaluate. It stays null when outlineid is empty,
	 * and then no score items are loaded and every mark spinner starts at its first entry.
	 */
	private String subjectId;
	private TextView tv_showTitle;
	private LinearLayout llOtherElement;// 包含所有拍照、视频等附属元素的部分
	private TextView tv_customTitle;
	private EditText et_tagcontent_1;
	private EditText et_tagcontent_2;
	private EditText et_tagcontent_3;
	private EditText et_tagcontent_4;
	private EditText et_tagcontent_5;
	private EditText et_tagaudio;// 当拍照或者录音后赋值，没有就为空
	private EditText et_tagphoto;
	private EditText et_tagvideo;
	private ImageButton btn_teacher;
	private ImageButton btn_student;
	private ImageButton btn_meiti;
	private ImageButton btn_fansi;
	private TextView tv_taping_1;
	private TextView tv_taping_2;
	private TextView tv_taping_3;
	private TextView tv_taping_4;
	private TextView tv_taping_5;
	private TextView tv_taping_6;
	/**
	 * Last attachment id handed out by IOUtil.getTagContentId. The video branch of
	 * onActivityResult names the new thumbnail with it, so it has to keep its value between
	 * starting the camera and the result arriving.
	 */
	private int id;

	/**
	 * Table that receives the two rows built by addEvaluate: item names on top, score boxes below.
	 */
	private TableLayout tl;
	/**
	 * Container the design blocks are added to; detail rows go into the blocks, not into this view
	 * directly.
	 */
	private LinearLayout ll;
	private Button btn_save;
	private Button btn_upload;
	private Button btn_record;
	private Button btn_design;
	private TextView tv_teacher_time;
	private TextView tv_student_time;
	private TextView tv_teacher_student_time;
	private TextView tv_totalscore;

	private SimpleAdapter adapter;

	private ImageButton btn_photo;
	private ImageButton btn_paint;
	private ImageButton btn_audio;
	private ImageButton btn_video;
	private Button btn_pencil;
	private DrawView drawView;

	private Bitmap photo;
	/**
	 * Target of the pending photo, drawing or video request; request 1 in onActivityResult decodes
	 * whatever file it names.
	 */
	private File file;

	/**
	 * _id of every detail row shown, in display order; save() walks this list to find each row's
	 * widgets by the id scheme.
	 */
	private List<Integer> tagContentIdList = new ArrayList<Integer>();
	/**
	 * Root folder on external storage; an attachment's path is saveDir + pDir + numeric id +
	 * extension.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath()
			+ "/tingke/";
	private String photoSaveName;
	private String videoSaveName;
	private String audioSaveName;
	private Boolean isSaved = true;
	/**
	 * True when the record already has a server id or once an upload task has started; it only
	 * chooses which confirmation text the upload dialog shows.
	 */
	private Boolean isUploaded = false;
	/**
	 * Sum of the score boxes, loaded from totalscore and recomputed when a score box loses focus.
	 */
	private int totalScore;

	private ProgressDialog progressDialog;

	private XmlResourceParser xrpEvaluate = null;
	/**
	 * Score items for the subject, each map carrying "id", "name" and "score"; stays empty unless
	 * the record has an outlineid.
	 */
	private List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
	/**
	 * Stored scores split on "|"; index 0 is the empty text before the leading bar, so item i is
	 * at index i + 1.
	 */
	private String[] evaluateArr;
	/**
	 * Seconds added up from each row's minutime by activity letter; a row marked with both "t" and
	 * "s" adds to all three counters.
	 */
	private int teacherSeconds = 0;
	private int studentSeconds = 0;
	private int teacherStudentSeconds = 0;
	/**
	 * View ids of the score boxes in table order. save() and the focus handler sum the boxes in
	 * this order, so evaluatestr stays aligned with the item list.
	 */
	private List<Integer> evaluateEtId = new ArrayList<Integer>();

	private DatabaseHelper helper;
	private SQLiteDatabase db;

	/**
	 * Built on the first audio click and kept between recordings; the video button and onDestroy
	 * release it.
	 */
	private AudioRecord mRecorder;
	/**
	 * Filled by the writer thread through mRecorder.read.
	 */
	private short[] mBuffer;
	/**
	 * Set on the UI thread and polled by the writer thread, so it is volatile; clearing it ends
	 * the write loop.
	 */
	private volatile boolean isRecording = false;
	/**
	 * Thread of the recording in progress; the stop branch joins it before it uses the raw file.
	 */
	private Thread writer;

	private NotificationManager nm; // 通知管理对象
	private Notification m_Notification; // 通知对象

	/**
	 * Mark choices for the subject, each with "name" and "id"; every row's spinner shares them
	 * through adapter.
	 */
	private List<Map<String, Object>> listMarkItems = new ArrayList<Map<String, Object>>();
	private XmlResourceParser xrpMark = null;

	private Context context;
	private Timer timer;
	/**
	 * Screenshot files written while broadcasting; onStop deletes them.
	 */
	private List<String> listShotPngName = new ArrayList<String>();
	/**
	 * Title of the broadcast menu item, read from Declare in onStart.
	 */
	private String zhuanboTitle;
	/**
	 * One socket for the whole process, shared across instances; ServerThread and the stop branch
	 * both touch it only while holding the Show4Activity class lock.
	 */
	private static SocketFile socketFile;
	private Declare declare;

	/**
	 * onDoubleTap returns true, so onTouchEvent reports a handled event on a double tap. The
	 * content box touch listener uses that signal to show or hide the row's rating bar.
	 */
	final GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show);
		context = getApplicationContext();
		Intent i = getIntent();
		// The activity must be started with a "pid" string extra; every database access below is
		// keyed on it.
		pid = i.getExtras().getString("pid");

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
		// Each category button saves silently, then opens GridActivity with a one-letter activity
		// type: "t", "s", "m" or "f".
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
		// All six labels get their own listener from taping(); each listener reads the text of the
		// label that was tapped.
		tv_taping_1.setOnClickListener(taping());
		tv_taping_2.setOnClickListener(taping());
		tv_taping_3.setOnClickListener(taping());
		tv_taping_4.setOnClickListener(taping());
		tv_taping_5.setOnClickListener(taping());
		tv_taping_6.setOnClickListener(taping());
		btn_pencil = (Button) findViewById(R.id.btn_pencil);

		drawView = (DrawView) findViewById(R.id.drawView);
		// The first press shows the drawing overlay and relabels the button. The second press
		// clears the drawn path and hides the overlay again.
		btn_pencil.setOnClickListener(new OnClickListener() {
			@Override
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
		// 获得一个通知管理器对象
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ll = (LinearLayout) findViewById(R.id.taglist);
		tl = (TableLayout) findViewById(R.id.evaluatelist);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_record = (Button) findViewById(R.id.btn_record);
		btn_design = (Button) findViewById(R.id.btn_design);
		tv_teacher_time = (TextView) findViewById(R.id.teacher_time);
		tv_student_time = (TextView) findViewById(R.id.student_time);
		tv_teacher_student_time = (TextView) findViewById(R.id.teacher_student_time);
		tv_totalscore = (TextView) findViewById(R.id.total_score);

		btn_photo = (ImageButton) findViewById(R.id.btn_photo);
		btn_paint = (ImageButton) findViewById(R.id.btn_paint);
		btn_audio = (ImageButton) findViewById(R.id.btn_audio);
		btn_video = (ImageButton) findViewById(R.id.btn_video);

		// Allocates a new attachment id, points file at saveDir + pDir + id.jpg and asks
		// PaintActivity to draw to that path. Request code 1 is shared with the camera, so the
		// same result branch shows the drawing, and only if the file exists afterwards.
		btn_paint.setOnClickListener(new OnClickListener() { // 调用画板
					@Override
					public void onClick(View v) {
						photoSaveName = IOUtil.getTagContentId()
								+ ".jpg";
						// 将保存图片的路径和图片名称初始化
						file = new File(saveDir + pDir, photoSaveName);
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								PaintActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("imgPath", saveDir + pDir
								+ photoSaveName);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				});

		helper = new DatabaseHelper(getBaseContext());
		db = helper.getWritableDatabase();

		// 设置请并进行录制按钮是否可见
		Cursor cursor = db.rawQuery(
				"select * from course_design where pid=?", new String[] {
				    pid });
		// The re-record and design buttons appear only when course_design holds rows for this
		// record; otherwise they keep their layout visibility and get no listeners.
		int designCount = cursor.getCount();
		if (designCount > 0) {
			btn_record.setVisibility(View.VISIBLE);
			btn_design.setVisibility(View.VISIBLE);
			// Saves without a toast before leaving, because finish() closes this screen and
			// Show2Activity continues with the same pid.
			btn_record.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(), Show2Activity.class);
					i.putExtra("pid", pid);
					// 执行保存
					save(false);
					startActivity(i);
					finish();
				}
			});
			// Opens the design view on top of this screen; nothing is saved and this screen stays
			// open.
			btn_design.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(),
							ShowDesignActivity.class);
					i.putExtra("pid", pid);
					startActivity(i);
				}
			});
		}

		// While audio is being captured the camera is not started. Otherwise mRecorder is released
		// and set to null, so the next audio click builds a fresh one. The new id goes into the
		// field id because the video result branch names the thumbnail with it.
		btn_video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRecording) {
					Toast.makeText(getApplicationContext(), "系统正在进行录音~",
							Toast.LENGTH_LONG).show();
				} else {
					String sdState = Environment.getExternalStorageState();
					if (sdState.equals(Environment.MEDIA_MOUNTED)) {
						// 启动系统录音机之前先释放录音机
						if (mRecorder != null) {
							mRecorder.release();
							mRecorder = null;
						}
						Intent intent = new Intent(
								MediaStore.ACTION_VIDEO_CAPTURE);
						id = IOUtil.getTagContentId();
						videoSaveName = id
								+ ".mp4";
						// 将保存视频的路径和名称初始化
						file = new File(saveDir + pDir + videoSaveName);
						Uri uri = Uri.fromFile(file);
						// 将保存视频的路径设置好
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, 2);
					} else {
						Toast.makeText(getApplicationContext(),
								"sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// One button both starts and stops audio capture. The recorder is built lazily for 16 kHz
		// mono 16-bit PCM. Starting allocates an id, streams raw samples to id.raw through
		// startBufferedWrite and posts notification 1. Stopping cancels that notification, stops
		// the recorder, waits for the writer, then converts the file and adds its icon.
		btn_audio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == mRecorder) {
					// 根据定义好的几个配置，来获取合适的缓冲大小
					int bufferSize = AudioRecord.getMinBufferSize(16000,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// getMinBufferSize returns a size in bytes, and it is used here as the number
					// of shorts, so each read asks for up to that many samples.
					mBuffer = new short[bufferSize];
					mRecorder = new AudioRecord(
							MediaRecorder.AudioSource.MIC, // 从MIC采集声音
							16000,// 设置模拟采样频率
							AudioFormat.CHANNEL_IN_MONO,// 单声道
							AudioFormat.ENCODING_PCM_16BIT, // 录制精度
							bufferSize);// 录制文件缓冲区大小，要>=最小值
				}
				// Stop branch: isRecording is cleared before stop() so the writer loop exits after
				// its current read.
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
					// A missing raw file means nothing was written; then no icon and no list entry
					// are added.
					File file = new File(saveDir + pDir, audioSaveName);
					if (file.exists()) {
						// MP3 conversion runs on its own thread. The arguments 1 and 16000 match
						// the mono 16 kHz capture, and the output sits next to the raw file with
						// ".raw" replaced by ".mp3".
						new Thread() {
							public void run() {
								FLameUtils lameUtils = new FLameUtils(1, 16000,
										96);
								lameUtils.raw2mp3(
										saveDir + pDir + audioSaveName, saveDir
												+ pDir
												+ audioSaveName.replace(".raw",
														".mp3"));
							}
						}.start();
						// The icon's view id is the numeric file name, e.g. "57.raw" gives 57; the
						// click and delete handlers rebuild saveDir + pDir + 57 + ".mp3" from that
						// id.
						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.mp3));
						ImageView iv_image = new ImageView(
								getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						iv_image.setId(Integer.parseInt(audioSaveName.replace(
								".raw", "")));
						iv_image.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri uri = Uri.fromFile(new File(saveDir + pDir
										+ v.getId() + ".mp3"));
								intent.setDataAndType(uri, "audio/*");
								startActivity(intent);
							}
						});
						// A confirmed delete hides the icon and removes the mp3 but keeps the
						// entry in et_tagaudio, so save() still stores it; showEle later skips
						// entries whose file is gone.
						iv_image.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show4Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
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
						// Appends "|" + pDir + id, so an empty box becomes "|" + pDir + "57", the
						// same format showEle reads back.
						et_tagaudio.setText(et_tagaudio.getText().toString()
								+ "|"
								+ pDir
								+ audioSaveName.replace(".raw", ""));
					}
				} else {
					// Start branch: the icon swaps to the recording image until the next click.
					btn_audio.setImageResource(R.drawable.luyining);
					isRecording = true;
					mRecorder.startRecording();
					// The raw file is named by the new id, e.g. 57.raw inside the lesson folder,
					// and the stop branch reads audioSaveName to find it again.
					id = IOUtil.getTagContentId();
					audioSaveName = id + ".raw";
					startBufferedWrite(new File(saveDir + pDir, audioSaveName));
					// 设置通知的图标、标题、内容和时间
					int icon = R.drawable.audio;
					CharSequence tickerText = "听课大师正在录音";
					long when = System.currentTimeMillis();
					// The ongoing and no-clear flags keep the notification in the shade until the
					// stop branch or onDestroy cancels id 1.
					m_Notification = new Notification(icon, tickerText, when);
					m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
					m_Notification.flags |= Notification.FLAG_NO_CLEAR;
					// 设置通知具体信息，各参数意义请看使用API说明
					m_Notification.setLatestEventInfo(Show4Activity.this,
							"听课大师正在录音", "再次点击录音按钮结束本次录音", null);
					nm.notify(1, m_Notification);
				}
			}
		});

		// Drops the previous bitmap reference, then prepares id.jpg in the lesson folder as the
		// camera's output. If that file cannot be created, a toast is shown and the camera is not
		// started.
		btn_photo.setOnClickListener(new OnClickListener() { // 照相
			@Override
			public void onClick(View v) {
				destroyImage();
				String sdState = Environment.getExternalStorageState();
				if (sdState.equals(Environment.MEDIA_MOUNTED)) {
					photoSaveName = IOUtil.getTagContentId()
							+ ".jpg";
					// 将保存图片的路径和图片名称初始化
					file = new File(saveDir + pDir, photoSaveName);
					// Deleting first means a leftover file with the same name is replaced by a new
					// empty one before the camera writes to it.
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
					Uri uri = Uri.fromFile(file);
					// 将保存图片的路径设置好，参数uri就是我们在上面创建的uri实例
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getApplicationContext(),
							"sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Runs before the mark list below because it sets subjectId, which selects the marks for
		// this subject, and pDir, which the attachment buttons use.
		addEvaluate();

		// 根据科目显示标注类型
		xrpMark = getResources().getXml(R.xml.mark);
		// Every row spinner built later shares this single adapter.
		listMarkItems = XmlUtil.getList(xrpMark, subjectId);
		adapter = new SimpleAdapter(this, listMarkItems, R.layout.list2item1,
				new String[] { "name", "id" }, new int[] { R.id.objectNAME,
				    R.id.objectID });
		// Focus is moved to a plain label so that no text box starts with focus.
		tv_teacher_time.setFocusable(true);
		tv_teacher_time.setFocusableInTouchMode(true);
		tv_teacher_time.requestFocus();
		tv_teacher_time.requestFocusFromTouch();

		// 上传
		btn_upload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 测试网络是否通畅
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// No active network, or one reported unavailable, stops the upload here with a
				// toast.
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info == null || !info.isAvailable()) {
					Toast.makeText(getApplicationContext(),
							R.string.no_network_connection, Toast.LENGTH_LONG)
							.show();
					return;
				}
				Cursor cursor = db
						.rawQuery(
								"select userid from course_record where _id=?",
								new String[] { pid });
				cursor.moveToFirst();
				// A userid of 0 in course_record is handled as not logged in and blocks the upload
				// with a toast.
				if (cursor.getInt(0) == 0) {
					Toast.makeText(getApplicationContext(),
							"请您登录后再进行上传的操作~", Toast.LENGTH_LONG).show();
				} else {
					String message = "";
					// Chooses between two confirmation texts: one for a record that has already
					// been uploaded and one for a first upload.
					if (isUploaded) {
						message = getResources().getString(
								R.string.upload_long_time_tip);
					} else {
						message = getResources().getString(
								R.string.upload_long_time);
					}
					new AlertDialog.Builder(Show4Activity.this)
							.setTitle(R.string.upload_confirm)
							.setMessage(message)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton(R.string.upload_next_time, null)
							.setPositiveButton(R.string.upload_sure,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											startUpload();
										}
									}).show();
				}
			}
		});

		// 显示课程设计各环节
		cursor = db.rawQuery(
				"select * from course_design where pid=? order by _id",
				new String[] { pid });
		// Each design block's container takes server_design_id as its view id, and its text view
		// gets that id plus 1000; the detail loop below finds its block through the first id.
		while (cursor.moveToNext()) {
			// 生成tag
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listborder, null);
			LinearLayout p_llt = (LinearLayout) view
					.findViewById(R.id.listborder);
			int designId = cursor
					.getInt(cursor.getColumnIndex("server_design_id"));
			p_llt.setId(designId);
			TextView tv = (TextView) view.findViewById(R.id.listborderText);
			tv.setId(designId + 1000);
			tv.setText(Html.fromHtml(cursor.getString(cursor
					.getColumnIndex("content"))));
			ll.addView(view);
		}
		cursor.close();

		cursor = db.rawQuery(
				"select * from course_record_detail_2 where pid=?",
				new String[] { pid });
		// Each course_record_detail_2 row becomes one listtag2 view placed inside the design block
		// with the same server_design_id. Its widgets get ids of base + _id; for _id 5 the name
		// box is 700000005 and the content box 300000005. save() uses the same bases, so changing
		// a base here means changing it there as well.
		while (cursor.moveToNext()) {
			int server_design_id = cursor.getInt(cursor
					.getColumnIndex("server_design_id"));
			// This local ll shadows the field; it is the design block the row is added to at the
			// end of the loop.
			LinearLayout ll = (LinearLayout) findViewById(server_design_id);

			// 生成tag
			final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listtag2, null);
			final EditText et_tagname = (EditText) view
					.findViewById(R.id.et_tagname);
			TextView tv_tagtime = (TextView) view.findViewById(R.id.tv_tagtime);
			TextView tv_tagminutime = (TextView) view
					.findViewById(R.id.tv_tagminutime);
			final Spinner markSpinner = (Spinner) view
					.findViewById(R.id.mark_spanner);
			final TextView tv_tagbiaoshi = (TextView) view
					.findViewById(R.id.tv_tagbiaoshi);
			final EditText et_tagbiaoshi_id = (EditText) view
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
			EditText et_all_tagcontent = (EditText) view
					.findViewById(R.id.et_all_tagcontent);
			EditText et_tagcontent_fansi = (EditText) view
					.findViewById(R.id.et_tagcontent_fansi);
			EditText et_all_tagaudio = (EditText) view
					.findViewById(R.id.et_all_tagaudio);
			EditText et_all_tagphoto = (EditText) view
					.findViewById(R.id.et_all_tagphoto);
			EditText et_all_tagvideo = (EditText) view
					.findViewById(R.id.et_all_tagvideo);
			EditText et_all_type = (EditText) view
					.findViewById(R.id.et_all_type);
			final RatingBar rb_all_tagxx = (RatingBar) view
					.findViewById(R.id.rb_all_tagrating);

			final LinearLayout all_llOtherElement = (LinearLayout) view
					.findViewById(R.id.all_otherElement);
			ImageView iv_teacher = (ImageView) view
					.findViewById(R.id.iv_teacher);
			ImageView iv_student = (ImageView) view
					.findViewById(R.id.iv_student);
			ImageView iv_meiti = (ImageView) view.findViewById(R.id.iv_meiti);
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			// Recorded so save() can visit this row later.
			tagContentIdList.add(id);
			String name = cursor.getString(cursor.getColumnIndex("name"));
			et_tagname.setText(name);
			et_tagname.setId(700000000 + id);
			et_tagname.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});
			// A row with an empty name shows no name box.
			if (name.equals("")) {
				et_tagname.setVisibility(View.GONE);
			}
			tv_tagtime.setText(cursor.getString(cursor.getColumnIndex("time")));
			tv_tagtime.setId(100000000 + id);
			String strMinuTime = cursor.getString(cursor
					.getColumnIndex("minutime"));
			tv_tagminutime.setText(strMinuTime);
			tv_tagminutime.setId(110000000 + id);

			// Spinner, mark label and hidden mark id box sit at 710, 720 and 730 million plus _id,
			// so the listener reaches the label at the spinner id + 10000000 and the id box at +
			// 20000000.
			markSpinner.setId(710000000 + id);
			tv_tagbiaoshi.setId(720000000 + id);
			tv_tagbiaoshi.setText(cursor.getString(cursor
					.getColumnIndex("biaoshi"))); // 标识
			et_tagbiaoshi_id.setId(730000000 + id);
			et_tagbiaoshi_id.setText(cursor.getString(cursor
					.getColumnIndex("biaoshi_id"))); // 标识对应id
			markSpinner.setAdapter(adapter);
			// The stored mark id is turned back into a list position by subtracting subjectId +
			// "01". With subjectId "03" and biaoshi_id "305", that is 305 - 301 = 4. An empty id
			// selects the first entry, and so does a hand-typed outline (subjectId null).
			int position;
			if (et_tagbiaoshi_id.getText().toString().equals("") || subjectId == null) {
				position = 0;
			} else {
				position = Integer.parseInt(et_tagbiaoshi_id.getText()
						.toString())
						- Integer.parseInt(subjectId + "01");
			}
			// A computed position past the list size resets to the first entry.
			if (position > listMarkItems.size()) {
				position = 0;
			}
			markSpinner.setSelection(position, true);
			// Selecting a mark copies its name into the label and its id into the hidden box;
			// save() writes these as biaoshi and biaoshi_id.
			markSpinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View v, int position, long id) {
							TextView tv = (TextView) Show4Activity.this
									.findViewById(parent.getId() + 10000000);
							EditText et = (EditText) Show4Activity.this
									.findViewById(parent.getId() + 20000000);
							tv.setText(listMarkItems.get(position).get("name")
									.toString());
							et.setText(listMarkItems.get(position).get("id")
									.toString());
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// The five evaluation icons are at 220 to 260 million plus _id. The label is at 210
			// million and the custom text box at 290 million, so each handler subtracts its own
			// base and adds those to reach them.
			iv_tagtype1.setId(220000000 + id);
			iv_tagtype2.setId(230000000 + id);
			iv_tagtype3.setId(240000000 + id);
			iv_tagtype4.setId(250000000 + id);
			iv_tagtype5.setId(260000000 + id);
			// An icon at alpha 0.2 is off and one at 1.0 is on. Turning an icon on writes its
			// label, then shows and focuses the custom box; turning it off clears the label and
			// hides the box. In both cases the other four icons are dimmed, so at most one icon
			// per row stays lit.
			iv_tagtype1.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView tv = (TextView) Show4Activity.this
									.findViewById(v.getId() - 220000000
											+ 210000000);
							EditText et = (EditText) Show4Activity.this
									.findViewById(v.getId() - 220000000
											+ 290000000);
							if (v.getAlpha() == 0.2f) {
								tv.setText("亮点~");
								Toast.makeText(getApplicationContext(), "亮点~",
										Toast.LENGTH_SHORT).show();
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(1.0f);
								et.setVisibility(View.VISIBLE);
								et.setFocusable(true);
								et.setFocusableInTouchMode(true);
								et.requestFocus();
								et.requestFocusFromTouch();
							} else {
								tv.setText("");
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(0.2f);
								et.setVisibility(View.INVISIBLE);
							}
							// From the first icon, the other four are 10, 20, 30 and 40 million
							// above it.
							Show4Activity.this
									.findViewById(v.getId() + 10000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 20000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 30000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 40000000)
									.setAlpha(0.2f);
						}
					});
			// Same toggle with label "有疑问~"; the other icons are one step below and one to three
			// steps above.
			iv_tagtype2.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView tv = (TextView) Show4Activity.this
									.findViewById(v.getId() - 230000000
											+ 210000000);
							EditText et = (EditText) Show4Activity.this
									.findViewById(v.getId() - 230000000
											+ 290000000);
							if (v.getAlpha() == 0.2f) {
								tv.setText("有疑问~");
								Toast.makeText(getApplicationContext(),
										"有疑问~", Toast.LENGTH_SHORT).show();
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(1.0f);
								et.setVisibility(View.VISIBLE);
								et.setFocusable(true);
								et.setFocusableInTouchMode(true);
								et.requestFocus();
								et.requestFocusFromTouch();
							} else {
								tv.setText("");
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(0.2f);
								et.setVisibility(View.INVISIBLE);
							}
							Show4Activity.this
									.findViewById(v.getId() - 10000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 10000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 20000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 30000000)
									.setAlpha(0.2f);
						}
					});
			// Same toggle with label "超赞~"; the other icons are one or two steps below and one or
			// two steps above.
			iv_tagtype3.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView tv = (TextView) Show4Activity.this
									.findViewById(v.getId() - 240000000
											+ 210000000);
							EditText et = (EditText) Show4Activity.this
									.findViewById(v.getId() - 240000000
											+ 290000000);
							if (v.getAlpha() == 0.2f) {
								tv.setText("超赞~");
								Toast.makeText(getApplicationContext(), "超赞~",
										Toast.LENGTH_SHORT).show();
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(1.0f);
								et.setVisibility(View.VISIBLE);
								et.setFocusable(true);
								et.setFocusableInTouchMode(true);
								et.requestFocus();
								et.requestFocusFromTouch();
							} else {
								tv.setText("");
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(0.2f);
								et.setVisibility(View.INVISIBLE);
							}
							Show4Activity.this
									.findViewById(v.getId() - 10000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() - 20000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 10000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 20000000)
									.setAlpha(0.2f);
						}
					});
			// Same toggle with label "赞~"; the other icons are one to three steps below and one
			// step above.
			iv_tagtype4.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView tv = (TextView) Show4Activity.this
									.findViewById(v.getId() - 250000000
											+ 210000000);
							EditText et = (EditText) Show4Activity.this
									.findViewById(v.getId() - 250000000
											+ 290000000);
							if (v.getAlpha() == 0.2f) {
								tv.setText("赞~");
								Toast.makeText(getApplicationContext(), "赞~",
										Toast.LENGTH_SHORT).show();
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(1.0f);
								et.setVisibility(View.VISIBLE);
								et.setFocusable(true);
								et.setFocusableInTouchMode(true);
								et.requestFocus();
								et.requestFocusFromTouch();
							} else {
								tv.setText("");
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(0.2f);
								et.setVisibility(View.INVISIBLE);
							}
							Show4Activity.this
									.findViewById(v.getId() - 10000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() - 20000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() - 30000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() + 10000000)
									.setAlpha(0.2f);
						}
					});
			// Same toggle with label "待进步~"; all four other icons are below it, one to four steps
			// down.
			iv_tagtype5.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView tv = (TextView) Show4Activity.this
									.findViewById(v.getId() - 260000000
											+ 210000000);
							EditText et = (EditText) Show4Activity.this
									.findViewById(v.getId() - 260000000
											+ 290000000);
							if (v.getAlpha() == 0.2f) {
								tv.setText("待进步~");
								Toast.makeText(getApplicationContext(),
										"待进步~", Toast.LENGTH_SHORT).show();
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(1.0f);
								et.setVisibility(View.VISIBLE);
								et.setFocusable(true);
								et.setFocusableInTouchMode(true);
								et.requestFocus();
								et.requestFocusFromTouch();
							} else {
								tv.setText("");
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(0.2f);
								et.setVisibility(View.INVISIBLE);
							}
							Show4Activity.this
									.findViewById(v.getId() - 10000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() - 20000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() - 30000000)
									.setAlpha(0.2f);
							Show4Activity.this
									.findViewById(v.getId() - 40000000)
									.setAlpha(0.2f);
						}
					});
			tv_tagtypename.setId(210000000 + id);
			tv_tagtypename
					.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								v.setBackgroundResource(R.drawable.layout_border2);
							} else {
								v.setBackgroundResource(R.drawable.bg_edittext);
							}
						}
					});
			et_tagtypename_custom.setId(290000000 + id);
			et_tagtypename_custom
					.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								v.setBackgroundResource(R.drawable.layout_border2);
							} else {
								v.setBackgroundResource(R.drawable.bg_edittext);
							}
						}
					});

			// 显示图标类型
			String typeName = cursor.getString(cursor
					.getColumnIndex("typename"));
			// The stored typename is the label followed by the custom text, e.g. "亮点~讲得好".
			// Splitting on "~" gives "亮点" and "讲得好", so the label becomes "亮点~", the custom box
			// shows "讲得好" and the matching icon is lit. A tilde at position 0, or no tilde at all,
			// leaves the row without a label.
			if (!typeName.equals("") && typeName.indexOf("~") > 0) {
				String[] typeArr = typeName.split("\\~");
				typeName = typeArr[0] + "~";
				tv_tagtypename.setText(typeName);
				if (typeArr.length > 1) {
					et_tagtypename_custom.setText(typeArr[1]);
					et_tagtypename_custom.setVisibility(View.VISIBLE);
				}
				// view.findViewById is used because the row is not yet attached to the window, so
				// the activity's own lookup could not find these ids yet.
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

			// The type box is at 400 million, and the teacher, student and media icons are 10, 20
			// and 30 million above it; each handler subtracts its offset to reach the box.
			et_all_type.setId(400000000 + id);
			iv_teacher.setId(410000000 + id);
			iv_student.setId(420000000 + id);
			iv_meiti.setId(430000000 + id);
			// Lighting the icon appends "t" to the type string, and dimming it removes every "t";
			// the student and media handlers do the same with "s" and "m".
			iv_teacher.setOnClickListener(new android.view.View.OnClickListener() { // 教师行为
						@Override
						public void onClick(View v) {
							EditText et = (EditText) Show4Activity.this
									.findViewById(v.getId() - 10000000);
							if (v.getAlpha() == 0.2f) {
								et.setText(et.getText().toString() + "t");
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(1.0f);
								Toast.makeText(getApplicationContext(),
										"已标记为教师活动~", Toast.LENGTH_SHORT).show();
							} else {
								et.setText(et.getText().toString()
										.replace("t", ""));
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(0.2f);
							}
						}
					});
			iv_student.setOnClickListener(new android.view.View.OnClickListener() { // 学生行为
						@Override
						public void onClick(View v) {
							EditText et = (EditText) Show4Activity.this
									.findViewById(v.getId() - 20000000);
							if (v.getAlpha() == 0.2f) {
								et.setText(et.getText().toString() + "s");
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(1.0f);
								Toast.makeText(getApplicationContext(),
										"已标记为学生活动~", Toast.LENGTH_SHORT).show();
							} else {
								et.setText(et.getText().toString()
										.replace("s", ""));
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(0.2f);
							}
						}
					});
			iv_meiti.setOnClickListener(new android.view.View.OnClickListener() { // 媒体行为
						@Override
						public void onClick(View v) {
							EditText et = (EditText) Show4Activity.this
									.findViewById(v.getId() - 30000000);
							if (v.getAlpha() == 0.2f) {
								et.setText(et.getText().toString() + "m");
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(1.0f);
								Toast.makeText(getApplicationContext(),
										"已标记为媒体行为~", Toast.LENGTH_SHORT).show();
							} else {
								et.setText(et.getText().toString()
										.replace("m", ""));
								Show4Activity.this.findViewById(v.getId())
										.setAlpha(0.2f);
							}
						}
					});

			// Strip for this row's audio, photo and video icons, filled by the showEle calls
			// below.
			all_llOtherElement.setId(390000000 + id); // 显示音频等附属元素
			String strContent30 = cursor.getString(cursor
					.getColumnIndex("content"));
			et_all_tagcontent.setId(300000000 + id);
			et_all_tagcontent.setText(strContent30);
			et_all_tagcontent
					.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								v.setBackgroundResource(R.drawable.layout_border2);
							} else {
								v.setBackgroundResource(R.drawable.bg_edittext);
							}
						}
					});

			String strContent_fansi = cursor.getString(cursor
					.getColumnIndex("content_fansi"));
			et_tagcontent_fansi.setId(360000000 + id);
			et_tagcontent_fansi.setText(strContent_fansi);
			et_tagcontent_fansi
					.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								v.setBackgroundResource(R.drawable.layout_border2);
							} else {
								v.setBackgroundResource(R.drawable.bg_edittext);
							}
						}
					});

			// Each hidden box keeps the stored "|"-list unchanged for save(), and showEle adds one
			// icon to the row strip for each entry whose file still exists.
			String strAudio31 = cursor.getString(cursor
					.getColumnIndex("audio"));
			et_all_tagaudio.setId(310000000 + id);
			et_all_tagaudio.setText(strAudio31);
			showEle(strAudio31, 1, all_llOtherElement);

			String strPhoto32 = cursor.getString(cursor
					.getColumnIndex("photo"));
			et_all_tagphoto.setId(320000000 + id);
			et_all_tagphoto.setText(strPhoto32);
			showEle(strPhoto32, 2, all_llOtherElement);

			String strVideo33 = cursor.getString(cursor
					.getColumnIndex("video"));
			et_all_tagvideo.setId(330000000 + id);
			et_all_tagvideo.setText(strVideo33);
			showEle(strVideo33, 3, all_llOtherElement);

			float rating34 = cursor.getFloat(cursor
					.getColumnIndex("rating"));
			rb_all_tagxx.setId(340000000 + id);
			// The rating bar appears only when a rating above 0 is stored; a double tap on the
			// content box can show it later.
			if (rating34 > 0) {
				rb_all_tagxx.setRating(rating34);
				rb_all_tagxx.setVisibility(View.VISIBLE);
			}

			// Returns false so the text box still receives the touch for editing; the rating bar
			// is found at the content box id + 40000000.
			et_all_tagcontent.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) { // 切换ratingBar的显示和隐藏
						RatingBar rb = (RatingBar) Show4Activity.this
								.findViewById(v.getId() + 40000000);
						if (rb.getVisibility() != View.GONE) {
							rb.setVisibility(View.GONE);
						} else {
							rb.setVisibility(View.VISIBLE);
						}
					}
					return false;
				}
			});

			String activity_str = cursor.getString(cursor
					.getColumnIndex("activity_str")); // 更新活动类型统计信息
			// The stored activity string decides which icons are lit, rebuilds the type box and
			// adds the row's minutime to the totals. For "ts", where strToSeconds gives 90, the
			// teacher, student and combined counters each grow by 90.
			if (activity_str.indexOf("t") > -1) {
				teacherSeconds += IOUtil.strToSeconds(strMinuTime);
				et_all_type
						.setText(et_all_type.getText().toString() + "t");
				iv_teacher.setAlpha(1.0f);
			}
			if (activity_str.indexOf("s") > -1) {
				studentSeconds += IOUtil.strToSeconds(strMinuTime);
				et_all_type
						.setText(et_all_type.getText().toString() + "s");
				iv_student.setAlpha(1.0f);
			}
			if (activity_str.indexOf("t") > -1
					&& activity_str.indexOf("s") > -1) {
				teacherStudentSeconds += IOUtil.strToSeconds(strMinuTime);
			}
			if (activity_str.indexOf("m") > -1) {
				et_all_type
						.setText(et_all_type.getText().toString() + "m");
				iv_meiti.setAlpha(1.0f);
			}
			ll.addView(view);
		}
		cursor.close();

		// Totals are shown once, after every row has been counted.
		tv_teacher_time.setText("教师活动时间："
				+ IOUtil.secondsToStr(teacherSeconds));
		tv_student_time.setText("学生活动时间："
				+ IOUtil.secondsToStr(studentSeconds));
		tv_teacher_student_time.setText("师生活动时间："
				+ IOUtil.secondsToStr(teacherStudentSeconds));

		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save(true);
			}
		});
	}

	/**
	 * Builds a listener for one category letter. It saves without a toast so that the database
	 * holds the current form before GridActivity opens with that letter and moban 2.
	 */
	private OnClickListener showGrid(final String type) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				save(false);
				Intent i = new Intent(getApplicationContext(),
						GridActivity.class);
				i.putExtra("pid", pid);
				i.putExtra("activity_str", type);
				i.putExtra("moban", 2);
				startActivity(i);
			}
		};
	}

	private OnClickListener taping() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				String s;
				// A blank box gets the new entry directly; otherwise it starts on a new line. With
				// an empty box and label "讲授", the text becomes "（）讲授：".
				if (et_tagcontent_2.getText().toString().trim().equals("")) {
					s = et_tagcontent_2.getText().toString() + "（）"
							+ tv.getText().toString() + "：";
				} else {
					s = et_tagcontent_2.getText().toString() + "\n" + "（）"
							+ tv.getText().toString() + "：";
				}
				et_tagcontent_2.setText(s);
				et_tagcontent_2.requestFocus();
				// The cursor goes onto the closing bracket, index 1 in that example, so typing
				// lands between the brackets.
				et_tagcontent_2
						.setSelection(s.lastIndexOf("）"));
			}
		};
	}

	// 显示第二次进入或者修改后再次进入时所有录音等附属元素
	private void showEle(String strPhoto, int type, LinearLayout llOtherElement) {
		// Turns one stored "|"-list into icons in the given strip: type 1 is .mp3, 2 is .jpg and 3
		// is .mp4. Index 0 is skipped because the list starts with "|". Each entry is folder plus
		// id, and the icon is added only when saveDir + entry + extension exists.
		BitmapFactory.Options option = null;
		String[] arr = strPhoto.split("\\|");
		if (type == 1) { // 音频
			if (arr.length >= 1) {
				for (int m = 1; m < arr.length; m++) {
					option = new BitmapFactory.Options();
					option.inSampleSize = 100;
					if (new File(saveDir + arr[m] + ".mp3").exists()) {
						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.mp3));
						ImageView iv_image = new ImageView(
								getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						// Dropping the first 14 characters leaves the numeric id when the folder
						// part is 13 digits plus "/"; the handlers rebuild the file path from pDir
						// and that id.
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));
						iv_image.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								Uri uri = Uri.fromFile(new File(saveDir + pDir
										+ v.getId() + ".mp3"));
								intent.setDataAndType(uri, "audio/*");
								startActivity(intent);
							}
						});
						iv_image.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show4Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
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
		} else if (type == 2) { // 图片
			if (arr.length >= 1) {
				for (int m = 1; m < arr.length; m++) {
					option = new BitmapFactory.Options();
					// inSampleSize 100 tells the decoder to return a strongly reduced image,
					// enough for the 70 by 80 thumbnail.
					option.inSampleSize = 100;
					if (new File(saveDir + arr[m] + ".jpg").exists()) {
						photo = BitmapFactory.decodeFile(saveDir + arr[m]
								+ ".jpg", option);
						ImageView iv_image = new ImageView(
								getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));
						iv_image.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// A tap offers two choices: open the image in an external viewer,
								// or reopen it in PaintActivity on the same path with request code
								// 9.
								ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("ItemName", "直接打开");
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("ItemName", "使用画图板打开");

								listItem.add(map);
								listItem.add(map1);

								String[] from = new String[] { "ItemName" };
								int[] to = new int[] { android.R.id.text1 };
								SimpleAdapter adapter = new SimpleAdapter(
										Show4Activity.this,
										listItem,
										android.R.layout.select_dialog_item,
										from, to);
								ListView mListview = new ListView(
										Show4Activity.this);
								mListview.setAdapter(adapter);
								final AlertDialog dialog = new AlertDialog.Builder(
										Show4Activity.this)
										.setIcon(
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
													Uri uri = Uri
															.fromFile(new File(
																	saveDir
																			+ pDir
																			+ v.getId()
																			+ ".jpg"));
													intent.setDataAndType(uri,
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
						iv_image.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show4Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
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
		} else if (type == 3) { // 视频
			if (arr.length >= 1) {
				for (int m = 1; m < arr.length; m++) {
					option = new BitmapFactory.Options();
					option.inSampleSize = 100;
					if (new File(saveDir + arr[m] + ".mp4").exists()) {
						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.video));
						ImageView iv_image = new ImageView(
								getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));
						iv_image.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								Uri uri = Uri.fromFile(new File(saveDir + pDir
										+ v.getId() + ".mp4"));
								intent.setDataAndType(uri, "video/*");
								startActivity(intent);
							}
						});
						iv_image.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show4Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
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
	 * Loads the course_record row into the title, the evaluation text boxes and the attachment
	 * strips, then builds the two-row score table. It also sets pDir, subjectId, serverCourseId,
	 * isUploaded and totalScore, which later code reads.
	 */
	private void addEvaluate() {
		// 显示基本信息
		Cursor cursor = db.rawQuery(
				"select * from course_record where _id=?",
				new String[] { pid });
		// The record row is expected to exist; all fields below are read from it.
		cursor.moveToFirst();
		// The title joins school, teacher and outline with "->", removes the "|#|" markers and
		// adds the record name only when it is not empty.
		String title = cursor.getString(cursor.getColumnIndex("schoolname"))
				.replace("|#|", "")
				+ "->"
				+ cursor.getString(cursor.getColumnIndex("teachername"))
				+ "->"
				+ cursor.getString(cursor.getColumnIndex("outlinename"))
						.replace("|#|", "");
		if (!cursor.getString(cursor.getColumnIndex("name")).equals("")) {
			title = title
					+ "->"
					+ cursor.getString(cursor.getColumnIndex("name"));
		}
		serverCourseId = cursor
				.getString(cursor.getColumnIndex("servercourseid"));
		if (!serverCourseId.equals("0")) {
			title = title + " [已上传]";
		} else {
			title = title + " [未上传]";
		}
		tv_showTitle.setText(title);

		// Every attachment path built later depends on this folder.
		pDir = cursor.getString(cursor.getColumnIndex("currenttimemillis"))
				+ "/";
		String entireRecord = cursor.getString(cursor
				.getColumnIndex("entire_record"));
		// entire_record holds folder plus id in the same form as attachment entries; its icon is
		// shown only when that mp3 exists.
		File f = new File(saveDir + entireRecord + ".mp3");
		if (!entireRecord.equals("") && f.exists()) {
			LinearLayout llt = (LinearLayout) findViewById(R.id.tv_entire_record);
			ImageView iv_image = new ImageView(getApplicationContext());
			iv_image.setLayoutParams(new LayoutParams(70, 80));
			iv_image.setImageBitmap(BitmapFactory.decodeStream(getResources()
					.openRawResource(R.drawable.yinpin)));
			iv_image.setId(Integer.parseInt(entireRecord.substring(14)));
			iv_image.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(new File(saveDir + pDir
							+ v.getId() + ".mp3"));
					intent.setDataAndType(uri, "audio/*");
					startActivity(intent);
				}
			});
			iv_image.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(Show4Activity.this)
							.setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir + pDir
													+ v.getId() + ".mp3");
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
		et_tagcontent_1.setText(strContent_1);
		String strContent_2 = cursor.getString(cursor
				.getColumnIndex("ev_content_2"));
		et_tagcontent_2.setText(strContent_2);
		String strContent_3 = cursor.getString(cursor
				.getColumnIndex("ev_content_3"));
		et_tagcontent_3.setText(strContent_3);
		String strContent_4 = cursor.getString(cursor
				.getColumnIndex("ev_content_4"));
		et_tagcontent_4.setText(strContent_4);
		String strContent_5 = cursor.getString(cursor
				.getColumnIndex("ev_content_5"));
		et_tagcontent_5.setText(strContent_5);

		String strAudio = cursor
				.getString(cursor.getColumnIndex("ev_audio"));
		et_tagaudio.setText(strAudio);
		// The evaluation-level audio, photo and video lists go into the shared strip
		// llOtherElement, unlike the per-row strips.
		showEle(strAudio, 1, llOtherElement);

		String strPhoto = cursor
				.getString(cursor.getColumnIndex("ev_photo"));
		et_tagphoto.setText(strPhoto);
		showEle(strPhoto, 2, llOtherElement);

		String strVideo = cursor
				.getString(cursor.getColumnIndex("ev_video"));
		et_tagvideo.setText(strVideo);
		showEle(strVideo, 3, llOtherElement);

		String s = cursor.getString(cursor.getColumnIndex("servercourseid"));
		// Any server id other than "0" marks the record as uploaded.
		if (!s.equals("0")) {
			isUploaded = true;
		}

		totalScore = cursor.getInt(cursor.getColumnIndex("totalscore"));
		// A total of 0 leaves the score label hidden.
		if (totalScore != 0) {
			tv_totalscore.setText("本课整体评分：" + totalScore + "分");
			tv_totalscore.setVisibility(View.VISIBLE);
		}

		String evaluateStr = cursor.getString(cursor
				.getColumnIndex("evaluatestr"));
		if (evaluateStr != null && !evaluateStr.equals("")) {
			evaluateArr = evaluateStr.split("\\|");
		}

		if (!cursor.getString(cursor.getColumnIndex("outlineid")).equals("")) {
			// 根据科目显示评课分级指标
			xrpEvaluate = getResources().getXml(R.xml.evaluate);
			// Characters 2 and 3 of outlineid select the subject, e.g. "xx05yy" gives "05".
			subjectId = cursor.getString(cursor.getColumnIndex("outlineid"))
					.substring(2, 4);
			listItems = EvaluateUtil.getList(xrpEvaluate, subjectId);
		}
		TableRow tableRow1;
		TableRow tableRow2;
		tableRow1 = new TableRow(this);
		tableRow2 = new TableRow(this);
		TextView tv;
		EditText et;
		// Column colours repeat every three items; item 4 uses c2 because 4 % 3 = 1.
		int[] res = { R.color.c1, R.color.c2, R.color.c3 };
		for (int i = 0; i < listItems.size(); i++) {
			Map<String, String> map = listItems.get(i);
			tv = new TextView(this);
			tv.setText(map.get("name"));
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(res[i % res.length]);
			tableRow1.addView(tv);
			et = new EditText(this);
			int id = Integer.parseInt(map.get("id"));
			evaluateEtId.add(id);
			// The box's view id is the item's own id from the XML, which is how save() and the
			// total handler find it again.
			et.setId(id);
			et.setHint(map.get("score"));
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setBackgroundResource(res[i % res.length]);
			et.setGravity(Gravity.CENTER);
			// At most two digits can be typed; the focus handler below caps any value above 10.
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
			// evaluateArr comes from a string with a leading "|", so item i is at index i + 1. Zero,
			// or an item beyond the stored scores (the subject changed through 编辑标题), is shown
			// as an empty box.
			if (evaluateStr != null && !evaluateStr.equals("")
					&& i + 1 < evaluateArr.length && !evaluateArr[i + 1].equals("0")) {
				et.setText(evaluateArr[i + 1]);
			}
			// When a box loses focus, a value over 10 becomes "10", then the total is rebuilt from
			// every box, counting blanks as 0, into box 999999999. Boxes 8, blank and 12 give 8 +
			// 0 + 10 = 18.
			et.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						EditText etTemp = (EditText) v;
						if (!etTemp.getText().toString().equals("")
								&& Integer.parseInt(etTemp.getText()
										.toString()) > 10) {
							etTemp.setText("10");
							Toast.makeText(getApplicationContext(), "最大分数为10",
									Toast.LENGTH_SHORT).show();
						}
						totalScore = 0;
						for (int i = 0; i < evaluateEtId.size(); i++) {
							EditText et = (EditText) Show4Activity.this
									.findViewById(evaluateEtId.get(i));
							String str = et.getText().toString();
							int score = 0;
							if (!str.equals("")) {
								score = Integer.parseInt(str);
							}
							totalScore += score;
						}
						EditText et = (EditText) Show4Activity.this
								.findViewById(999999999);
						et.setText(totalScore + "分");
					}
				}
			});
			tableRow2.addView(et);
		}
		// The total column is added only when there are score items; otherwise both table rows
		// stay empty.
		if (listItems.size() > 0) {
			tv = new TextView(this);
			tv.setText("总分");
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(R.color.c4);
			tableRow1.addView(tv);
			et = new EditText(this);
			et.setId(999999999);
			et.setHint("总分");
			et.setEnabled(false);
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setBackgroundResource(R.color.c4);
			et.setGravity(Gravity.CENTER);
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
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
	 * Writes the whole form back. Scores become evaluatestr with a leading "|" and 0 for blanks,
	 * so boxes 8, blank and 10 give "|8|0|10" and total 18, the form addEvaluate splits. The five
	 * texts and three attachment lists go to course_record, and then each detail row is deleted or
	 * updated in place.
	 */
	private void save(boolean tip) {
		int i;
		String evaluate = "";
		int totalscore = 0;
		for (i = 0; i < evaluateEtId.size(); i++) {
			EditText et = (EditText) findViewById(evaluateEtId.get(i));
			String str = et.getText().toString();
			int score = 0;
			if (!str.equals("")) {
				score = Integer.parseInt(str);
			}
			evaluate += "|" + score;
			totalscore += score;
		}
		ContentValues values = new ContentValues();
		values.put("evaluatestr", evaluate);
		values.put("totalscore", totalscore + "");
		values.put("ev_content_1", et_tagcontent_1.getText().toString());
		values.put("ev_content_2", et_tagcontent_2.getText().toString());
		values.put("ev_content_3", et_tagcontent_3.getText().toString());
		values.put("ev_content_4", et_tagcontent_4.getText().toString());
		values.put("ev_content_5", et_tagcontent_5.getText().toString());
		values.put("ev_photo", et_tagphoto.getText().toString());
		values.put("ev_audio", et_tagaudio.getText().toString());
		values.put("ev_video", et_tagvideo.getText().toString());
		db.update("course_record", values, "_id=?", new String[] { pid });

		Boolean t;

		for (i = 0; i < tagContentIdList.size(); i++) {
			t = false;
			int id = tagContentIdList.get(i);
			EditText et_name = (EditText) findViewById(700000000 + id);
			TextView tv_tagbiaoshi = (TextView) findViewById(720000000 + id);
			EditText et_tagbiaoshi_id = (EditText) findViewById(730000000 + id);
			TextView tv_time = (TextView) findViewById(100000000 + id);
			TextView tv_minutime = (TextView) findViewById(110000000 + id);
			TextView tv_typename = (TextView) findViewById(210000000 + id);
			EditText et_typename_custom = (EditText) findViewById(290000000 + id);
			EditText et_all_content = (EditText) findViewById(300000000 + id);
			EditText et_content_fansi = (EditText) findViewById(360000000 + id);
			EditText et_all_audio = (EditText) findViewById(310000000 + id);
			EditText et_all_photo = (EditText) findViewById(320000000 + id);
			EditText et_all_video = (EditText) findViewById(330000000 + id);
			RatingBar rb_all_tagxx = (RatingBar) findViewById(340000000 + id);
			EditText et_all_type = (EditText) findViewById(400000000 + id);
			String activity_str = et_all_type.getText().toString();
			// Saving also tidies the screen by hiding a blank name box and a zero rating bar.
			if (et_name.getText().toString().trim().equals("")) {
				et_name.setVisibility(View.GONE);
			}
			if (rb_all_tagxx.getRating() == 0) {
				rb_all_tagxx.setVisibility(View.GONE);
			}

			// A row counts as filled when it has content, any attachment list, a rating, or an
			// activity string other than "a".
			if (!et_all_content.getText().toString().trim().equals("")
					|| !et_all_audio.getText().toString().equals("")
					|| !et_all_photo.getText().toString().equals("")
					|| !et_all_video.getText().toString().equals("")
					|| rb_all_tagxx.getRating() != 0
					|| !activity_str.equals("a")) {
				t = true;
			}

			// An unfilled row is deleted only when its name is also empty, its mark label still
			// reads "请选择" and it has no evaluation label; any one of these keeps the row.
			if (!t && et_name.getText().toString().equals("")
					&& tv_tagbiaoshi.getText().toString().equals("请选择")
					&& tv_typename.getText().toString().equals("")) {
				db.delete("course_record_detail_2", "_id=?",
						new String[] { id + "" });
			} else {
				ContentValues values1 = new ContentValues();
				values1.put("pid", pid);
				values1.put("name", et_name.getText().toString());
				values1.put("biaoshi", tv_tagbiaoshi.getText().toString());
				values1.put("biaoshi_id", et_tagbiaoshi_id.getText().toString());
				values1.put("time", tv_time.getText().toString());
				values1.put("minutime", tv_minutime.getText().toString());
				// The label and custom text are saved joined together; the "~" split in onCreate
				// takes them apart again.
				values1.put("typename", tv_typename.getText().toString()
						+ et_typename_custom.getText().toString());
				String content = et_all_content.getText().toString().trim();
				String content_fansi = et_content_fansi.getText().toString()
						.trim();
				String audio = et_all_audio.getText().toString();
				String photo = et_all_photo.getText().toString();
				String video = et_all_video.getText().toString();
				String rating = rb_all_tagxx.getRating() + "";
				values1.put("content", content);
				values1.put("content_fansi", content_fansi);
				values1.put("audio", audio);
				values1.put("photo", photo);
				values1.put("video", video);
				values1.put("rating", rating);
				values1.put("activity_str", activity_str);

				db.update("course_record_detail_2", values1, "_id=?",
						new String[] { id + "" });
			}
		}
		if (tip) {
			Toast.makeText(getApplicationContext(), "保存成功~", Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 听课包生成后开始上传，或提示文件夹不存在
	Handler uploadHandler = new Handler() {
		// Runs on the main thread for the worker in startUpload. Message 2 means the zip was
		// written, so the HTTP upload of saveDir + folder + ".zip" starts with pid; message 3
		// means the lesson folder no longer exists.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					progressDialog.cancel();
					try {
						HttpMultipartPost task = new HttpMultipartPost(
								Show4Activity.this, saveDir
										+ pDir.substring(0, pDir.length() - 1)
										+ ".zip", pid);
						task.execute();
						// From now on the upload dialog shows the text for an already uploaded
						// record.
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
	 * Saves, then builds the upload package on a worker thread behind a non-cancellable progress
	 * dialog. Results go back through uploadHandler because the upload task and the toasts need the main
	 * thread.
	 */
	private void startUpload() {
		// The dialog cannot be cancelled, and only uploadHandler or onDestroy closes it.
		progressDialog = new ProgressDialog(Show4Activity.this);
		progressDialog.setMessage("正在生成听课包，请稍后~");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Saving before the worker starts means the rows it reads hold the current form.
		save(false);

		new Thread() {
			public void run() {
				Cursor cursor = db.rawQuery(
						"select * from course_record where _id=?",
						new String[] { pid });
				cursor.moveToFirst();
				// A missing lesson folder skips packaging and sends message 3.
				if (new File(saveDir + pDir).exists()) {
					File[] arr;
					File f = new File(saveDir + pDir);
					// 删除未转码的原始录音文件
					arr = f.listFiles();
					for (int i = 0; i < arr.length; i++) {
						// lastIndexOf(".raw") > 0 matches names containing ".raw" after the first
						// character, such as "57.raw"; their mp3 copies stay.
						if (arr[i].getName().lastIndexOf(".raw") > 0) {
							arr[i].delete();
						}
					}
					// 生成course_record.xml
					String[] courseColumn = new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseColumn[i] = cursor.getColumnName(i);
					}
					Document doc = null;
					DocumentBuilderFactory factory = null;
					DocumentBuilder builder = null;
					Element root = null;
					factory = DocumentBuilderFactory.newInstance();
					try {
						builder = factory.newDocumentBuilder();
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

					Element element1 = doc.createElement("deviceId_IMEI");
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					element1.setTextContent(telephonyManager
							.getDeviceId());
					root.appendChild(element1);
					XmlUtil.saveXml(saveDir + pDir + "/course_record.xml", doc);

					// 生成course_record_detail.xml
					cursor = db
							.rawQuery(
									"select * from course_record_detail_2 where pid=?",
									new String[] { pid });
					// course_record_detail.xml gets one "detail" element per detail row, with one
					// attribute per column.
					String[] courseDetailColumn = new String[cursor
							.getColumnCount()];
					Document docDetail = null;
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseDetailColumn[i] = cursor.getColumnName(i);
					}
					try {
						builder = factory.newDocumentBuilder();
						docDetail = builder.newDocument();
						root = docDetail.createElement("courseDetail");
						docDetail.appendChild(root);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					while (cursor.moveToNext()) {
						Element element = docDetail.createElement("detail");
						for (int i = 0; i < courseDetailColumn.length; i++) {
							element.setAttribute(
									courseDetailColumn[i],
									cursor.getString(cursor
											.getColumnIndex(courseDetailColumn[i])));
						}
						root.appendChild(element);
					}
					XmlUtil.saveXml(saveDir + pDir
							+ "course_record_detail.xml", docDetail);
					cursor.close();
					// The zip is a sibling of the folder, named after it.
					// "/…/tingke/1234567890123/" becomes "/…/tingke/1234567890123.zip". Case 2 in
					// uploadHandler rebuilds this same path.
					ZipCompressor zc = new ZipCompressor(saveDir
							+ pDir.substring(0, pDir.length() - 1) + ".zip");

					// The zip is written before message 2 is sent, so the upload task starts only
					// after the file is complete.
					zc.compress(saveDir + pDir);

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
	 * Starts the thread kept in writer, which copies samples from mRecorder into the file until
	 * isRecording turns false. DataOutputStream.writeShort writes each sample as two big-endian
	 * bytes. The stream is flushed and closed in finally, and errors from writing and flushing are
	 * shown as toasts on the UI thread.
	 */
	private void startBufferedWrite(final File file) {
		(writer = new Thread(new Runnable() {
			@Override
			public void run() {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					while (isRecording) {
						int readSize = mRecorder.read(mBuffer, 0,
								mBuffer.length);
						// readSize bounds the copy, so only the samples filled by this read are
						// written; a negative error code writes nothing.
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Show4Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Show4Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								Toast.makeText(Show4Activity.this,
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
	 * Drops the reference to the last bitmap if it has not been recycled.
	 */
	private void destroyImage() {
		if (photo != null && !photo.isRecycled()) {
			photo = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; a cancelled camera or paint screen adds nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) { // 拍照和画图
				// Request 1 covers both camera and drawing, and the thumbnail is added only when
				// the file named in the field file exists.
				if (file != null && file.exists()) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inSampleSize = 100;
					photo = BitmapFactory.decodeFile(file.getPath(), option);
					final ImageView iv_image = new ImageView(
							getApplicationContext());
					iv_image.setLayoutParams(new LayoutParams(70, 80));
					iv_image.setImageBitmap(photo);
					// The view id is the file name without ".jpg", e.g. 57; it is appended to
					// et_tagphoto as "|" + pDir + 57.
					iv_image.setId(Integer.parseInt(file.getName().replace(
							".jpg", "")));
					et_tagphoto.setText(et_tagphoto.getText().toString() + "|"
							+ pDir + iv_image.getId());
					iv_image.setOnClickListener(new OnClickListener() { // 点击该图片，选择打开方式
								@Override
								public void onClick(final View v) {
									ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("ItemName", "直接打开");
									HashMap<String, String> map1 = new HashMap<String, String>();
									map1.put("ItemName", "使用画图板打开");

									listItem.add(map);
									listItem.add(map1);

									String[] from = new String[] { "ItemName" };
									int[] to = new int[] { android.R.id.text1 };
									SimpleAdapter adapter = new SimpleAdapter(
											Show4Activity.this,
											listItem,
											android.R.layout.select_dialog_item,
											from, to);
									ListView mListview = new ListView(
											Show4Activity.this);
									mListview.setAdapter(adapter);
									final AlertDialog dialog = new AlertDialog.Builder(
											Show4Activity.this)
											.setIcon(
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
														Uri uri = Uri
																.fromFile(new File(
																		saveDir
																				+ pDir
																				+ v.getId()
																				+ ".jpg"));
														intent.setDataAndType(
																uri,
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
														startActivityForResult(
																intent, 9);
														dialog.dismiss();
													}
												}
											});
									dialog.show();
								}
							});
					iv_image.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(final View v) {
							new AlertDialog.Builder(Show4Activity.this)
									.setTitle("确定删除吗？")
									.setMessage("删除后无法恢复~")
									.setIcon(
											android.R.drawable.ic_dialog_info)
									.setNegativeButton("取消", null)
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													v.setVisibility(View.GONE);
													File file = new File(saveDir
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
			} else if (requestCode == 2) { // 录制视频
				photo = BitmapFactory.decodeStream(getResources()
						.openRawResource(R.drawable.video));
				final ImageView iv_image = new ImageView(getApplicationContext());
				iv_image.setLayoutParams(new LayoutParams(70, 80));
				iv_image.setImageBitmap(photo);
				iv_image.setId(id);
				et_tagvideo.setText(et_tagvideo.getText().toString() + "|" + pDir
						+ iv_image.getId());
				iv_image.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(new File(saveDir + pDir
								+ v.getId() + ".mp4"));
						intent.setDataAndType(uri, "video/*");
						startActivity(intent);
					}
				});
				iv_image.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						new AlertDialog.Builder(Show4Activity.this)
								.setTitle("确定删除吗？")
								.setMessage("删除后无法恢复~")
								.setIcon(
										android.R.drawable.ic_dialog_info)
								.setNegativeButton("取消", null)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												v.setVisibility(View.GONE);
												File file = new File(saveDir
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

	/**
	 * Back is consumed and replaced by a dialog. Both answers finish the screen, one after
	 * save(true); other keys pass through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle("需要保存吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("不保存",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Show4Activity.this.finish();
								}
							})
					.setPositiveButton("保存",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									save(true);
									Show4Activity.this.finish();
								}
							}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, "编辑标题");
		// The export item is added only for uploaded records, because its address is built from
		// serverCourseId.
		if (!serverCourseId.equals("0")) {
			menu.add(0, 2, 2, "导出word版");
		}
		// Item 3's title is the stored broadcast state, "开始转播" or "停止转播", which
		// onOptionsItemSelected compares against.
		menu.add(0, 3, 3, zhuanboTitle);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				Intent i = new Intent(this, SelectPropertyActivity.class);
				i.putExtra("pid", pid);
				startActivity(i);
				// The title editor takes over this pid and this screen closes without saving.
				finish();
				break;
			case 2:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The export address combines serverCourseId with the static Declare.userId and
				// opens in a viewer through ACTION_VIEW.
				Uri content_url = Uri
						.parse("http://server.example/tingke//cr/" + serverCourseId
								+ "/exportPath.json?uid=" + Declare.userId);
				intent.setData(content_url);
				startActivity(intent);
				break;
			case 3: // 转播
				// Broadcasting needs a configured address and a live connection from Declare;
				// either one missing only shows a toast.
				if (declare.getAdd_zhuanbo().equals("")) {
					Toast.makeText(getApplicationContext(), "请先设置转播地址~",
							Toast.LENGTH_SHORT).show();
				} else if (!declare.isConnected()) {
					Toast.makeText(getApplicationContext(), "无法连接转播服务器~",
							Toast.LENGTH_SHORT).show();
				} else {
					// The item title holds the state. "开始转播" starts a timer that posts message 1
					// to handler immediately and then every Constant.ScreenShotPeriod ms; "停止转播"
					// cancels it and closes the shared socket. The new title is also stored in
					// Declare so onStart can resume broadcasting when the screen comes back.
					if (item.getTitle().equals("开始转播")) {
						timer = new java.util.Timer(); // 定时截屏
						timer.schedule(new java.util.TimerTask() {
							@Override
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
						// Closing under the class lock means no ServerThread is in the middle of
						// sending on the socket.
						synchronized (Show4Activity.class) {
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
			default:
				break;
		}
		return true;
	}

	/**
	 * TimerTask runs on the timer's own thread, so it only posts message 1 here, and the
	 * screenshot is taken on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					shot(); // 执行屏幕截屏
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Lays out the window's decor view to the display size, copies its drawing cache into a new
	 * bitmap and saves it as a timestamped png under tempShot. The file is then handed to a new
	 * ServerThread and its name kept for onStop; when saving fails, nothing is sent.
	 */
	private Bitmap shot() {
		View view = this.getWindow().getDecorView();
		Display display = this.getWindowManager().getDefaultDisplay();
		view.layout(0, 0, display.getWidth(), display.getHeight());
		view.setDrawingCacheEnabled(true);
		// 启用DrawingCache并创建位图
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
		view.destroyDrawingCache();

		// 保存到SD卡中
		String fileName = saveDir + "tempShot/" + System.currentTimeMillis()
				+ ".png";
		File bitmapFile = new File(fileName);
		// 注意压缩图像之后才能够释放内存bmp.recycle()
		if (!IOUtil.savePng(bmp, bitmapFile)) {
			return bmp;
		}
		new ServerThread(fileName);
		listShotPngName.add(fileName);
		bmp.recycle(); // 回收内存
		return bmp;
	}

	@Override
	protected void onStop() {
		// 将缓存清理
		for (String name : listShotPngName) {
			// Removes every screenshot written while the screen was visible.
			File file = new File(name);
			file.delete();
		}
		// Stops the screenshot timer while the screen is not visible; onStart restarts it if
		// Declare still says broadcasting is on.
		if (timer != null) {
			timer.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// A recording still running ends with the screen.
		isRecording = false;
		// Notification 1 is the recording notice posted by the audio button.
		nm.cancel(1);
		if (mRecorder != null) {
			mRecorder.release();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The database is closed after the other cleanup; nothing on this screen reads it after
		// this point.
		db.close();
		helper.close();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// The application object is a Declare; it holds the broadcast state across screens.
		declare = (Declare) getApplicationContext();
		zhuanboTitle = declare.getZhuanboState();
		// A stored title of "停止转播" means broadcasting was on, so the timer that onStop cancelled
		// starts again.
		if (zhuanboTitle.equals("停止转播")) {
			timer = new java.util.Timer(); // 定时截屏
			timer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}, 0, Constant.ScreenShotPeriod);
		}
		super.onStart();
	}

	/**
	 * Starts itself from its constructor. Each send holds the class lock, so screenshots go out
	 * one at a time over the single socketFile, which the first send creates with the application
	 * context.
	 */
	class ServerThread extends Thread {
		private String fileName;

		public ServerThread(String fileName) {
			this.fileName = fileName;
			start();
		}

		// socket只初始化一次
		@Override
		public void run() {
			synchronized (Show4Activity.class) {
				if (socketFile == null) {
					socketFile = new SocketFile(context);
				}
				socketFile.sendFile(fileName);
			}
		}
	}

}
