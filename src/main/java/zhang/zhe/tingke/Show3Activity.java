/*
 * Displays and edits one saved lesson-observation record, chosen by the "pid" extra. addEvaluate
 * reads the course_record row into the header, the text boxes, the media strips and the score
 * table. onCreate then inflates one view per course_record_detail_1 row. Each child view's id is a
 * fixed offset plus the row's _id, so save(), showAllTags and the touch handlers find the views
 * again by arithmetic and write them back. Audio, photo, video and drawings are stored as numbered
 * files under saveDir + pDir. Their "|"-separated paths are kept in hidden text fields that save()
 * persists. Upload exports both tables as XML, zips the folder and posts it. A menu toggle sends
 * periodic screenshots through a shared SocketFile.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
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
 * Much of the state lives in fields rather than locals because camera, video and paint results
 * come back later through onActivityResult. That method reads the file and id fields that were set
 * just before each launch.
 */
public class Show3Activity extends Activity {
	/**
	 * These five evaluation text boxes map one-to-one to the columns ev_content_1 to ev_content_5.
	 * addEvaluate fills them and save() writes them back. The taping() template inserts text only
	 * into the second box.
	 */
	private EditText et_tagcontent_1, et_tagcontent_2, et_tagcontent_3,
			et_tagcontent_4, et_tagcontent_5;
	/**
	 * pid is the course_record _id from the Intent and also the pid key of course_design and
	 * course_record_detail_1 rows. subjectId stays null unless the record's outlineid is
	 * non-empty. serverCourseId holds the stored servercourseid text, and "0" marks a record not
	 * yet uploaded.
	 */
	private String pid, subjectId, zhuanboTitle, serverCourseId;
	private ImageButton btn_teacher, btn_student, btn_meiti, btn_fansi,
			btn_photo, btn_video, btn_audio, btn_paint;
	private Button btn_pencil, btn_save, btn_upload, btn_record, btn_showall,
			btn_design;
	/**
	 * These are hidden carriers for the record-level media lists. Each holds tokens of the form
	 * "|" + pDir + number, appended on every capture and saved as ev_audio, ev_photo and ev_video.
	 */
	private EditText et_tagaudio, et_tagphoto, et_tagvideo;
	private TextView tv_customTitle, tv_teacher_time, tv_student_time,
			tv_teacher_student_time, tv_showTitle, tv_totalscore;
	private TextView tv_taping_1, tv_taping_2, tv_taping_3, tv_taping_4,
			tv_taping_5, tv_taping_6;
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	private LinearLayout llOtherElement; // 盛放拍照
	private Timer timer; // 截屏器
	/**
	 * Static, so one sender is shared by every instance of this screen and by ServerThread. It is
	 * created lazily and closed while holding the Show3Activity.class lock, so a send and a stop
	 * cannot run at the same time.
	 */
	private static SocketFile socketFile;
	private Context context;
	private NotificationManager nm;
	/**
	 * Every stored file sits under this root: the per-record folders, the zip archives built
	 * beside them and the tempShot screenshot folder.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath()
			+ "/tingke/";
	/**
	 * pDir is the record folder relative to saveDir. addEvaluate builds it from the
	 * currenttimemillis column, and it ends in "/". The three save names hold the file name of the
	 * latest photo, video or audio capture.
	 */
	private String pDir, photoSaveName, videoSaveName, audioSaveName;
	/**
	 * Holds the target of the latest photo or paint launch. When request code 1 returns,
	 * onActivityResult reads this field to build the thumbnail, so it must be assigned before
	 * startActivityForResult.
	 */
	private File file;
	/**
	 * The most recently decoded thumbnail or icon. It is reused by every thumbnail builder, and
	 * destroyImage drops the reference before a new photo capture.
	 */
	private Bitmap photo;
	private LinearLayout ll;
	private TableLayout tl;
	private ProgressDialog progressDialog;
	/**
	 * Set from servercourseid in addEvaluate and again after an upload starts. It only selects
	 * which confirmation text the upload dialog shows.
	 */
	private Boolean isUploaded = false;
	private Notification m_Notification;

	private XmlResourceParser xrpEvaluate = null;
	private SimpleAdapter adapter;
	/**
	 * Evaluation items (name, id, score) for the current subject. The list stays empty when
	 * outlineid is empty, and then the score table gets no cells and no total column.
	 */
	private List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
	/**
	 * Sums, in seconds, of the per-row "minutime" values. They are computed once in onCreate from
	 * rows that have teacher content, student content, or both.
	 */
	private int teacherSeconds = 0, studentSeconds = 0, teacherStudentSeconds = 0; // 计算老师，学生活动时长
	/**
	 * totalScore is the sum of the score boxes. id is the last media number taken from
	 * IOUtil.getTagContentId; the video result reads it back as the thumbnail id.
	 */
	private int totalScore, id;
	/**
	 * View ids of the score boxes in table order. save() walks them in this order, so each score's
	 * position in evaluatestr matches its position here.
	 */
	private List<Integer> evaluateEtId = new ArrayList<Integer>();
	/**
	 * The stored scores split on "|". Entry 0 is the empty text before the leading bar, so the
	 * score for table item i sits at index i + 1.
	 */
	private String[] evaluateArr;
	/**
	 * Written on the UI thread and polled by the writer thread. volatile makes the stop visible to
	 * that loop, which then ends after its current read.
	 */
	private volatile boolean isRecording = false;
	/**
	 * The raw-audio writer thread. Stopping a recording joins it, so the raw file is flushed and
	 * closed before mp3 conversion reads it.
	 */
	private Thread writer;
	/**
	 * Mark choices for the current subject, shared by every row's spinner through one adapter.
	 * Selecting an entry copies its name and id into that row's hidden mark fields.
	 */
	private List<Map<String, Object>> listMarkItems = new ArrayList<Map<String, Object>>();
	private AudioRecord mRecorder;
	private XmlResourceParser xrpMark = null;
	/**
	 * Paths of screenshots sent during rebroadcast. onStop deletes each listed file.
	 */
	private List<String> listShotPngName = new ArrayList<String>();
	private DrawView drawView;
	/**
	 * Sample buffer reused by every recorder read. It is sized only when the recorder is created.
	 */
	private short[] mBuffer;
	/**
	 * The _id of each detail row, in query order. Every per-row view id is this value plus a fixed
	 * offset, so save(), showAllTags and the double-tap toggle use this list to find those views.
	 */
	private List<Integer> tagContentIdList = new ArrayList<Integer>();

	/**
	 * Builds the screen in a fixed order: toolbar listeners, design buttons, media buttons, then
	 * addEvaluate, which sets pDir and subjectId. After that come the mark adapter, the upload
	 * button, the design blocks, and one inflated view per detail row. Reading the extras assumes
	 * "pid" is present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show);
		context = this.getApplicationContext();
		Intent i = getIntent();
		pid = i.getExtras().getString("pid");
		btn_pencil = (Button) findViewById(R.id.btn_pencil);
		drawView = (DrawView) findViewById(R.id.drawView);
		// Toggles the drawing overlay. Hiding it also clears its strokes, so annotations exist
		// only while the overlay is shown.
		btn_pencil.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (drawView.getVisibility() == View.VISIBLE) {
					drawView.clearPath();
					drawView.setVisibility(View.GONE);
					btn_pencil.setText("标注");
				} else {
					drawView.setVisibility(View.VISIBLE);
					btn_pencil.setText("清除");
				}
			}
		});
		tv_showTitle = (TextView) findViewById(R.id.tv_showTitle);
		llOtherElement = (LinearLayout) findViewById(R.id.otherElement); // 盛放拍照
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
		// Each category button saves first and then opens GridActivity for the same record with
		// its letter, so unsaved edits are stored before the grid works on them.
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
		// All six labels share one behaviour: each inserts a bracketed template line carrying its
		// own text into the second evaluation box.
		tv_taping_1.setOnClickListener(taping());
		tv_taping_2.setOnClickListener(taping());
		tv_taping_3.setOnClickListener(taping());
		tv_taping_4.setOnClickListener(taping());
		tv_taping_5.setOnClickListener(taping());
		tv_taping_6.setOnClickListener(taping());
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); // 录音时显示通知
		ll = (LinearLayout) findViewById(R.id.taglist);
		tl = (TableLayout) findViewById(R.id.evaluatelist);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_record = (Button) findViewById(R.id.btn_record);
		btn_design = (Button) findViewById(R.id.btn_design);
		btn_showall = (Button) findViewById(R.id.btn_showall);
		tv_teacher_time = (TextView) findViewById(R.id.teacher_time);
		tv_student_time = (TextView) findViewById(R.id.student_time);
		tv_teacher_student_time = (TextView) findViewById(R.id.teacher_student_time);
		tv_totalscore = (TextView) findViewById(R.id.total_score);
		btn_photo = (ImageButton) findViewById(R.id.btn_photo);
		btn_paint = (ImageButton) findViewById(R.id.btn_paint);
		btn_audio = (ImageButton) findViewById(R.id.btn_audio);
		btn_video = (ImageButton) findViewById(R.id.btn_video);
		// 显示全部标签
		btn_showall.setVisibility(View.VISIBLE);
		btn_showall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示所有标签
				showAllTags();
			}
		});
		// Picks a fresh numbered jpg under the record folder and opens the paint board on it with
		// request code 1, the same code the camera uses. onActivityResult then adds the saved
		// drawing as a photo thumbnail through file.
		btn_paint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 启动画板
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

		// 添加设计标记按钮
		helper = new DatabaseHelper(getBaseContext());
		db = helper.getWritableDatabase();
		Cursor cursor_design = db
				.rawQuery("select * from course_design where pid=?",
						new String[] { pid });
		// The record and design buttons appear only when the record has course_design rows. The
		// record button saves silently, opens Show1Activity on the same pid and finishes this
		// screen.
		if (cursor_design.getCount() > 0) {
			btn_record.setVisibility(View.VISIBLE);
			btn_design.setVisibility(View.VISIBLE);
			btn_record.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(), Show1Activity.class);
					i.putExtra("pid", pid);
					save(false);
					startActivity(i);
					Show3Activity.this.finish();
				}
			});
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

		// 视频按钮
		btn_video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Video capture is refused while audio is recording. Otherwise the audio recorder
				// is released so the next audio press builds a fresh one. A new number then names
				// the mp4, and the camera app writes to that file. Request code 2 returns to
				// onActivityResult, which uses the id field for the thumbnail.
				if (isRecording) {
					Toast.makeText(getApplicationContext(), "系统正在进行录音~", Toast.LENGTH_LONG)
							.show();
				} else {
					if (Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {

						if (mRecorder != null) {
							mRecorder.release();
							mRecorder = null;
						}

						Intent intent = new Intent(
								MediaStore.ACTION_VIDEO_CAPTURE);
						id = IOUtil.getTagContentId();
						videoSaveName = id + ".mp4";
						file = new File(saveDir + pDir + videoSaveName);
						Uri uri = Uri.fromFile(file);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, 2);
					} else {
						Toast.makeText(getApplicationContext(),
								"sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// 录音按钮
		btn_audio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Created on the first press and again after a video capture released it. It
				// records 16000 Hz mono 16-bit PCM, using the minimum buffer size the platform
				// reports for that format.
				if (mRecorder == null) {
					int minBufferSize = AudioRecord.getMinBufferSize(16000,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					mBuffer = new short[minBufferSize];
					mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
							16000, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
				}
				// The stop path runs in order: clear the flag, stop the recorder, then join the
				// writer. Only after the join is the raw file complete enough to convert.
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
					File file = new File(saveDir + pDir, audioSaveName);
					if (file.exists()) {
						new Thread() {
							@Override
							public void run() {
								// Conversion runs on its own thread and writes the mp3 beside the
								// raw file under the same number. The raw copy stays until an
								// upload deletes all ".raw" files in the folder.
								FLameUtils lameUtils = new FLameUtils(1, 16000,
										96);
								lameUtils.raw2mp3(
										saveDir + pDir + audioSaveName,
										saveDir
												+ pDir
												+ audioSaveName.replace(".raw",
														".mp3"));
							}
						}.start();
						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.mp3));
						ImageView iv_image = new ImageView(
								getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						// The icon's view id is the numeric file name: "42.raw" gives 42. Tap and
						// delete rebuild the file path as saveDir + pDir + 42 + ".mp3".
						iv_image.setId(Integer.parseInt(audioSaveName.replace(
								".raw", "")));
						iv_image.setOnClickListener(new OnClickListener() {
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
								new AlertDialog.Builder(Show3Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setNegativeButton("取消", null)
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														v.setVisibility(View.GONE);
														File file = new File(
																saveDir + pDir
																		+ v.getId()
																		+ ".mp3");
														if (file.exists())
															file.delete();
													}
												}).show();
								return true;
							}
						});
						llOtherElement.addView(iv_image);
						// Appends "|" + pDir + number. With pDir "A/" and number 42 this adds
						// "|A/42", and showEle later splits on "|" and looks for saveDir +
						// "A/42.mp3".
						et_tagaudio.setText(et_tagaudio.getText().toString()
								+ "|"
								+ pDir
								+ audioSaveName.replace(".raw", ""));
					}
				} else {
					// The flag is set before recording starts and before the writer thread starts,
					// so the writer's loop sees true on its first check. A new number names the
					// raw file. Notification id 1 is ongoing and cannot be cleared by the user;
					// only the stop path or onDestroy cancels it.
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
					m_Notification.setLatestEventInfo(Show3Activity.this,
							"听课大师正在录音", "再次点击录音按钮结束本次录音", null);
					nm.notify(1, m_Notification);
				}
			}
		});
		// 拍照按钮
		btn_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops the old bitmap reference, then deletes and recreates an empty target file
				// under a new number before launching the camera. If the file cannot be created, a
				// toast is shown and no capture starts.
				destroyImage();
				if (Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					photoSaveName = IOUtil.getTagContentId() + ".jpg";
					file = new File(saveDir + pDir, photoSaveName);
					file.delete();
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									"照片创建失败!", Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					Uri uri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getApplicationContext(), "sdcard无效或没有插入!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 评价表
		addEvaluate();

		// 获取Mark列表，用于Spinner
		xrpMark = getResources().getXml(R.xml.mark);
		// XmlUtil.getList filters mark.xml by subjectId. The adapter binds each entry's name and
		// id into a list2item1 row, and every detail row's spinner shares it.
		listMarkItems = XmlUtil.getList(xrpMark, subjectId);
		adapter = new SimpleAdapter(Show3Activity.this, listMarkItems,
				R.layout.list2item1, new String[] { "name", "id" },
				new int[] { R.id.objectNAME, R.id.objectID });

		// 防止焦点定位到第一个edittext
		tv_teacher_time.setFocusable(true);
		tv_teacher_time.setFocusableInTouchMode(true);
		tv_teacher_time.requestFocus();
		tv_teacher_time.requestFocusFromTouch();

		// 上传听课包按钮
		btn_upload.setOnClickListener(new OnClickListener() {
			// Upload needs an active network and a non-zero userid on the record; zero stops with
			// a login toast. The dialog text depends on isUploaded, and only the positive button
			// calls startUpload.
			@Override
			public void onClick(View v) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					Cursor c = db.rawQuery(
							"select userid from course_record where _id=?",
							new String[] { pid });
					c.moveToFirst();
					if (c.getInt(0) == 0) {
						Toast.makeText(getApplicationContext(),
								"请您登录后再进行上传的操作~", Toast.LENGTH_LONG).show();
					} else {
						String message = isUploaded ? getResources().getString(
								R.string.upload_long_time_tip) : getResources()
								.getString(R.string.upload_long_time);
						new AlertDialog.Builder(Show3Activity.this)
								.setTitle(R.string.upload_confirm)
								.setMessage(message)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setNegativeButton(R.string.upload_next_time,
										null)
								.setPositiveButton(
										R.string.upload_sure,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												startUpload();
											}
										}).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.no_network_connection, Toast.LENGTH_LONG).show();
				}
			}
		});

		// 设计标记数据库
		Cursor c = db
				.rawQuery(
						"select * from course_design where pid=? order by _id",
						new String[] { pid });
		while (c.moveToNext()) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listborder, null);

			LinearLayout p_llt = (LinearLayout) view
					.findViewById(R.id.listborder); // 边框
			int designId = c.getInt(c.getColumnIndex("server_design_id"));
			p_llt.setId(designId);
			TextView tv = (TextView) view.findViewById(R.id.listborderText); // 设计标记
			tv.setId(designId + 1000);
			tv.setText(Html.fromHtml(c.getString(c.getColumnIndex("content")))); // 设计标记内容
			ll.addView(view);
		}
		c.close();

		// Each detail row inflates one listtag1 view. These are appended to ll after the design
		// blocks, in query order.
		Cursor cursor = db.rawQuery(
				"select * from course_record_detail_1 where pid=?",
				new String[] { pid });
		while (cursor.moveToNext()) {

			int server_design_id = cursor.getInt(cursor
					.getColumnIndex("server_design_id")); // 设计标记ID
			LinearLayout ll = (LinearLayout) findViewById(server_design_id);

			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listtag1, null);

			EditText et_tagname = (EditText) view.findViewById(R.id.et_tagname); // 标签名字
			TextView tv_tagtime = (TextView) view.findViewById(R.id.tv_tagtime); // 时间标签
			TextView tv_tagminutime = (TextView) view
					.findViewById(R.id.tv_tagminutime); // 时间标签
			Spinner markSpinner = (Spinner) view.findViewById(R.id.mark_spanner); // Mark标签
			TextView tv_tagbiaoshi = (TextView) view
					.findViewById(R.id.tv_tagbiaoshi); // Mark标签
			EditText et_tagbiaoshi_id = (EditText) view
					.findViewById(R.id.et_tagbiaoshi_id); // Mark标签ID
			TextView tv_tagtypename = (TextView) view
					.findViewById(R.id.tv_tagtypename); // 标签类型
			EditText et_tagtypename_custom = (EditText) view
					.findViewById(R.id.et_tagtypename_custom); // 自定义标签类型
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
					.findViewById(R.id.et_t_tagcontent); // 老师板书内容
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

			// 数据库读取的数据以及ID设置
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			tagContentIdList.add(id);
			String name = cursor.getString(cursor.getColumnIndex("name")); // 标签名字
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
			// A row with an empty name hides its name box. showAllTags makes it visible again.
			if (name.equals(""))
				et_tagname.setVisibility(View.GONE);

			tv_tagtime.setText(cursor.getString(cursor.getColumnIndex("time"))); // 时间标签
			tv_tagtime.setId(100000000 + id);
			String strMinuTime = cursor.getString(cursor
					.getColumnIndex("minutime")); // 时间标签
			tv_tagminutime.setText(strMinuTime);
			tv_tagminutime.setId(110000000 + id);
			markSpinner.setId(710000000 + id);

			tv_tagbiaoshi.setId(720000000 + id);
			tv_tagbiaoshi.setText(cursor.getString(cursor
					.getColumnIndex("biaoshi"))); // 标识
			et_tagbiaoshi_id.setId(730000000 + id);
			et_tagbiaoshi_id.setText(cursor.getString(cursor
					.getColumnIndex("biaoshi_id"))); // bs_id
			markSpinner.setAdapter(adapter);
			int position;
			// The stored mark id is the list index offset by subjectId followed by "01". Example:
			// subjectId "12" and stored "1205" give 1205 - 1201 = 4. An empty id, or a hand-typed
			// outline (subjectId null) with no mark list, selects item 0.
			if (et_tagbiaoshi_id.getText().toString().equals("") || subjectId == null)
				position = 0;
			else
				position = Integer.parseInt(et_tagbiaoshi_id.getText()
						.toString())
						- Integer.parseInt(subjectId + "01");
			// A computed index greater than the mark list's size falls back to item 0.
			if (position > listMarkItems.size())
				position = 0;

			markSpinner.setSelection(position, true);
			// Maps a spinner back to its row. Its id 710000000 + _id plus 10000000 is the mark
			// text view (720000000 + _id), and plus 20000000 is the hidden mark id box (730000000
			// + _id). Both are overwritten from listMarkItems at the selected position.
			markSpinner
					.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View v, int position, long id) {
							TextView tv = (TextView) findViewById(parent.getId() + 10000000);
							EditText et = (EditText) findViewById(parent
									.getId() + 20000000);
							tv.setText(listMarkItems.get(position).get("name")
									.toString());
							et.setText(listMarkItems.get(position).get("id")
									.toString());
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			// The five type icons use offsets 220000000 to 260000000, spaced 10000000 apart. Each
			// handler finds the shared type label by subtracting its own base and adding
			// 210000000. It finds the custom text box by adding 290000000 instead, and dims its
			// four siblings by stepping in multiples of 10000000.
			iv_tagtype1.setId(220000000 + id);
			iv_tagtype2.setId(230000000 + id);
			iv_tagtype3.setId(240000000 + id);
			iv_tagtype4.setId(250000000 + id);
			iv_tagtype5.setId(260000000 + id);
			iv_tagtype1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					TextView tv = (TextView) findViewById(v.getId() - 220000000
							+ 210000000); // 标签类型名称
					EditText et = (EditText) findViewById(v.getId() - 220000000
							+ 290000000); // 自定义标签类型名称
					// Alpha 0.2 marks an unselected icon. Pressing a dim icon sets the label to
					// its text, lights the icon, and shows and focuses the custom box. Pressing a
					// lit icon clears the label and hides the box. In both cases the other four
					// icons are dimmed, so at most one stays lit.
					if (v.getAlpha() == 0.2f) {
						tv.setText("亮点~");
						Toast.makeText(getApplicationContext(), "亮点~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1f);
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
			// Same as the first handler, based at 230000000. Its siblings lie one step below and
			// three steps above.
			iv_tagtype2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					TextView tv = (TextView) findViewById(v.getId() - 230000000
							+ 210000000); // 标签类型名称
					EditText et = (EditText) findViewById(v.getId() - 230000000
							+ 290000000); // 自定义标签类型名称
					if (v.getAlpha() == 0.2f) {
						tv.setText("有疑问~");
						Toast.makeText(getApplicationContext(), "有疑问~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1f);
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
			})
					;
			// Same pattern based at 240000000, with two sibling steps below and two above.
			iv_tagtype3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					TextView tv = (TextView) findViewById(v.getId() - 240000000
							+ 210000000); // 标签类型名称
					EditText et = (EditText) findViewById(v.getId() - 240000000
							+ 290000000); // 自定义标签类型名称
					if (v.getAlpha() == 0.2f) {
						tv.setText("超赞~");
						Toast.makeText(getApplicationContext(), "超赞~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1f);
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
			})
					;
			// Same pattern based at 250000000, with three sibling steps below and one above.
			iv_tagtype4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {

					TextView tv = (TextView) findViewById(v.getId() - 250000000
							+ 210000000); // 标签类型名称
					EditText et = (EditText) findViewById(v.getId() - 250000000
							+ 290000000); // 自定义标签类型名称
					if (v.getAlpha() == 0.2f) {
						tv.setText("赞~");
						Toast.makeText(getApplicationContext(), "赞~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1f);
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
			})
					;
			// Same pattern based at 260000000. All four siblings lie below, down to 220000000.
			iv_tagtype5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {

					TextView tv = (TextView) findViewById(v.getId() - 260000000
							+ 210000000); // 标签类型名称
					EditText et = (EditText) findViewById(v.getId() - 260000000
							+ 290000000); // 自定义标签类型名称
					if (v.getAlpha() == 0.2f) {
						tv.setText("待进步~");
						Toast.makeText(getApplicationContext(), "待进步~",
								Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1f);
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
			})
					;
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
			tv_tagtypename.setId(210000000 + id);
			String typeName = cursor.getString(cursor
					.getColumnIndex("typename")); // 标签类型名称
			// The stored typename is the label plus custom text, so "赞~很好" splits into "赞" and
			// "很好". The label then becomes "赞~" and the custom box shows "很好". A bare "赞~" splits
			// into one part and leaves the box hidden. A "~" at index 0, or no "~" at all, skips
			// this block.
			if (!typeName.equals("") && typeName.indexOf("~") > 0) {
				String[] typeArr = typeName.split("\\~");
				typeName = typeArr[0] + "~";
				tv_tagtypename.setText(typeName);
				if (typeArr.length > 1) {
					et_tagtypename_custom.setText(typeArr[1]); // 自定义标签类型名称
					et_tagtypename_custom.setVisibility(View.VISIBLE);
				}
				if (typeName.equals("亮点~")) {
					view.findViewById(220000000 + id).setAlpha(1f);
				} else if (typeName.equals("有疑问~")) {
					view.findViewById(230000000 + id).setAlpha(1f);
				} else if (typeName.equals("超赞~")) {
					view.findViewById(240000000 + id).setAlpha(1f);
				} else if (typeName.equals("赞~")) {
					view.findViewById(250000000 + id).setAlpha(1f);
				} else if (typeName.equals("待进步~")) {
					view.findViewById(260000000 + id).setAlpha(1f);
				}
			}

			// 标示老师或学生有内容的情况

			Boolean t = false;
			Boolean s = false;
			Boolean m = false;
			Boolean f = false;

			// Teacher section ids: parent 350000000 + _id, media strip 390000000, content
			// 300000000, audio 310000000, photo 320000000, video 330000000 and rating 340000000.
			// Student, media and reflection repeat the pattern at 400, 500 and 600 million;
			// reflection has no rating bar.
			llt_t_parent.setId(350000000 + id);
			t_llOtherElement.setId(390000000 + id);
			String strContent30 = cursor.getString(cursor
					.getColumnIndex("t_content")); // 老师板书内容
			et_t_tagcontent.setId(300000000 + id);
			if (!strContent30.equals("")) {
				et_t_tagcontent.setText(strContent30);
				t = true;
			}
			et_t_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});
			String strAudio31 = cursor.getString(cursor
					.getColumnIndex("t_audio")); // 板书录音
			et_t_tagaudio.setId(310000000 + id);
			if (!strAudio31.equals("")) {
				et_t_tagaudio.setText(strAudio31);
				// showEle takes type 1 for audio, 2 for photos and 3 for video. Each existing file
				// gets an icon in this section's own strip rather than the record-level one.
				showEle(strAudio31, 1, t_llOtherElement);
				t = true;
			}
			String strPhoto32 = cursor.getString(cursor
					.getColumnIndex("t_photo"));// 板书拍照
			et_t_tagphoto.setId(320000000 + id);
			if (!strPhoto32.equals("")) {
				et_t_tagphoto.setText(strPhoto32);
				showEle(strPhoto32, 2, t_llOtherElement);
				t = true;
			}
			String strVideo33 = cursor.getString(cursor
					.getColumnIndex("t_video"));// 板书录像
			et_t_tagvideo.setId(330000000 + id);
			if (!strVideo33.equals("")) {
				et_t_tagvideo.setText(strVideo33);
				showEle(strVideo33, 3, t_llOtherElement);
				t = true;
			}
			float rating34 = cursor.getFloat(cursor
					.getColumnIndex("t_rating")); // 老师亮点

			rb_t_tagxx.setId(340000000 + id);
			if (rating34 > 0) {
				rb_t_tagxx.setRating(rating34);
				rb_t_tagxx.setVisibility(View.VISIBLE);
				t = true;
			}
			// A double tap on the content box toggles the rating bar at its id plus 40000000, e.g.
			// 300000005 to 340000005. Returning false keeps normal text-editing touch handling.
			et_t_tagcontent.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) { // 双击切换评分条的显示
						RatingBar rb = (RatingBar) findViewById(v.getId() + 40000000);
						if (rb.getVisibility() != View.GONE)
							rb.setVisibility(View.GONE);
						else
							rb.setVisibility(View.VISIBLE);
					}
					return false;
				}
			});
			// A row's minutime counts toward teacher time only when the teacher section has
			// something stored; otherwise the section is hidden and adds nothing.
			if (t)
				teacherSeconds += IOUtil.strToSeconds(strMinuTime);
			else
				llt_t_parent.setVisibility(View.GONE);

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

				@Override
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
					.getColumnIndex("s_rating")); // 学生亮点
			rb_s_tagxx.setId(440000000 + id);
			if (rating44 > 0) {
				rb_s_tagxx.setRating(rating44);
				rb_s_tagxx.setVisibility(View.VISIBLE);
				s = true;
			}
			et_s_tagcontent.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) { // 双击切换评分条的显示
						RatingBar rb = (RatingBar) findViewById(v.getId() + 40000000);
						if (rb.getVisibility() != View.GONE)
							rb.setVisibility(View.GONE);
						else
							rb.setVisibility(View.VISIBLE);
					}
					return false;
				}
			});
			if (s)
				studentSeconds += IOUtil.strToSeconds(strMinuTime);
			else
				llt_s_parent.setVisibility(View.GONE);

			// A row with both teacher and student content feeds all three totals. Rows of 60 s
			// (teacher only), 90 s (both) and 30 s (student only) give teacher 150, student 120
			// and both 90.
			if (t && s)
				teacherStudentSeconds += IOUtil.strToSeconds(strMinuTime);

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

				@Override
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
					.getColumnIndex("m_rating")); // 亮点

			rb_m_tagxx.setId(540000000 + id);
			if (rating54 > 0) {
				rb_m_tagxx.setRating(rating54);
				rb_m_tagxx.setVisibility(View.VISIBLE);
				m = true;
			}
			et_m_tagcontent.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) { // 双击切换评分条的显示
						RatingBar rb = (RatingBar) findViewById(v.getId() + 40000000);
						if (rb.getVisibility() != View.GONE)
							rb.setVisibility(View.GONE);
						else
							rb.setVisibility(View.VISIBLE);
					}
					return false;
				}
			});
			// Media and reflection sections are only hidden when empty; they feed none of the time
			// totals.
			if (!m)
				llt_m_parent.setVisibility(View.GONE);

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

				@Override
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
			if (!f)
				llt_f_parent.setVisibility(View.GONE);

			// A double tap on any row's name hides or shows the four sections of every row at
			// once. The choice follows the first row's teacher section: if it is visible, all
			// become GONE; otherwise all become VISIBLE. Rating bars and name boxes are not
			// touched.
			et_tagname.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) { // 双击切换所有标签内容的显示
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
		// 显示课堂活动时间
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
	 * A factory, so each category button gets a listener bound to its own letter. The "moban"
	 * extra is always passed as 1.
	 */
	private OnClickListener showGrid(final String type) {
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				save(false);
				Intent i = new Intent(getApplicationContext(),
						GridActivity.class);
				i.putExtra("pid", pid);
				i.putExtra("activity_str", type);
				i.putExtra("moban", 1);
				startActivity(i);
			}
		};
		return listener;
	}

	/**
	 * An empty or whitespace-only box gets "（）" + label + "：" with no newline. Otherwise the
	 * template goes on a new line after the existing text. For label "讲授" and an empty box the
	 * result is "（）讲授：".
	 */
	private OnClickListener taping() {
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) v;
				String s = et_tagcontent_2.getText().toString().trim().equals(
						"") ? et_tagcontent_2.getText().toString() + "（）"
						+ tv.getText().toString() + "：" : et_tagcontent_2
						.getText().toString()
						+ "\n" + "（）" + tv.getText().toString() + "：";
				et_tagcontent_2.setText(s);
				et_tagcontent_2.requestFocus();
				// lastIndexOf("）") is the index of the closing bracket, so the cursor lands
				// between the brackets. In "（）讲授：" that index is 1.
				et_tagcontent_2.setSelection(s.lastIndexOf("）"));
			}
		};
		return listener;
	}

	/**
	 * For every row, makes the four section parents (350 to 650 million), the three rating bars
	 * (340 to 540 million) and the name box visible. This undoes the hiding done at load and by
	 * save().
	 */
	protected void showAllTags() {
		for (int i = 0; i < tagContentIdList.size(); i++) {
			// t、s、m、f 的父布局
			for (int j = 350000000; j <= 650000000; j += 100000000) {
				LinearLayout llt = (LinearLayout) findViewById(tagContentIdList
						.get(i) + j);
				llt.setVisibility(View.VISIBLE);
			}
			// t、s、m 的评分条
			for (int j = 340000000; j <= 540000000; j += 100000000) {
				RatingBar rb = (RatingBar) findViewById(tagContentIdList.get(i)
						+ j);
				rb.setVisibility(View.VISIBLE);
			}
			// et_tagname
			EditText tv = (EditText) findViewById(tagContentIdList.get(i)
					+ 700000000);
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Splits a media list on "|" and starts at index 1, because index 0 is the empty text before
	 * the leading bar. Each item is a path relative to saveDir without its extension. An icon is
	 * added only when the file with that type's extension exists, so missing files are skipped
	 * without notice.
	 */
	private void showEle(final String strPhoto, int type,
			LinearLayout llOtherElement) {
		String[] arr = strPhoto.split("\\|");
		if (type == 1) {
			if (arr.length >= 1) {
				for (int m = 1; m < arr.length; m++) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inSampleSize = 50;
					if (new File(saveDir + arr[m] + ".mp3").exists()) {
						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.mp3));
						ImageView iv_image = new ImageView(
								getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						// The icon id is the item with its first 14 characters removed, parsed as
						// an int. Tap and delete rebuild the path as saveDir + pDir + id, so the
						// remainder must be the numeric file name inside this record's folder.
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));
						iv_image.setOnClickListener(new OnClickListener() {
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
								new AlertDialog.Builder(Show3Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setNegativeButton("取消", null)
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														v.setVisibility(View.GONE);
														File file = new File(
																saveDir + pDir
																		+ v.getId()
																		+ ".mp3");
														if (file.exists())
															file.delete();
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
				for (int m = 1; m < arr.length; m++) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					// Photos are decoded at sample size 100, enough for the 70 by 80 thumbnail.
					option.inSampleSize = 100;
					if (new File(saveDir + arr[m] + ".jpg").exists()) {
						photo = BitmapFactory.decodeFile(saveDir + arr[m]
								+ ".jpg", option);
						ImageView iv_image = new ImageView(
								getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));
						// Tapping offers two choices: open the jpg in an image viewer, or edit it
						// in PaintActivity under request code 9. That request adds no thumbnail
						// when it returns.
						iv_image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>(); // 在数组中存放数据
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("ItemName", "直接打开");
								HashMap<String, String> map2 = new HashMap<String, String>();
								map2.put("ItemName", "使用画图板打开");
								listItem.add(map1);
								listItem.add(map2);
								String[] from = { "ItemName" };
								int[] to = { android.R.id.text1 };
								SimpleAdapter adapter = new SimpleAdapter(
										Show3Activity.this, listItem,
										android.R.layout.select_dialog_item,
										from, to);
								ListView mListview = new ListView(
										Show3Activity.this);
								mListview.setAdapter(adapter);
								final Dialog dialog = new AlertDialog.Builder(
										Show3Activity.this)
										.setIcon(
												android.R.drawable.ic_input_delete)
										.setView(mListview).create();
								mListview
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												if (position == 0) {
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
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
								new AlertDialog.Builder(Show3Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setNegativeButton("取消", null)
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														v.setVisibility(View.GONE);
														File file = new File(
																saveDir + pDir
																		+ v.getId()
																		+ ".jpg");
														if (file.exists())
															file.delete();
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
				for (int m = 1; m < arr.length; m++) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inSampleSize = 50;
					if (new File(saveDir + arr[m] + ".mp4").exists()) {
						photo = BitmapFactory.decodeStream(getResources()
								.openRawResource(R.drawable.video));
						ImageView iv_image = new ImageView(
								getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));
						iv_image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri uri = Uri.fromFile(new File(saveDir + pDir
										+ v.getId() + ".mp4"));
								intent.setDataAndType(uri, "video/*");
								startActivity(intent);
							}
						});
						iv_image.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show3Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setNegativeButton("取消", null)
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														v.setVisibility(View.GONE);
														File file = new File(
																saveDir + pDir
																		+ v.getId()
																		+ ".mp4");
														if (file.exists())
															file.delete();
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
	 * Reads the single course_record row for pid. It fills the title, the five text boxes, the
	 * record-level media strip, the whole-lesson recording icon and the score table. It also sets
	 * pDir, serverCourseId, isUploaded, totalScore and subjectId, which later onCreate code and
	 * the listeners rely on.
	 */
	private void addEvaluate() {
		Cursor cursor = db.rawQuery("select * from course_record where _id=?",
				new String[] { pid });
		cursor.moveToFirst();
		// The title is school, teacher and outline joined by "->", with "|#|" markers removed. The
		// record name is added when set, then an uploaded or not-uploaded tag based on whether
		// servercourseid is "0".
		String title = cursor.getString(cursor.getColumnIndex("schoolname"))
				.replace("|#|", "")
				+ "->"
				+ cursor.getString(cursor.getColumnIndex("teachername"))
				+ "->"
				+ cursor.getString(cursor.getColumnIndex("outlinename")).replace(
						"|#|", "");
		if (!cursor.getString(cursor.getColumnIndex("name")).equals("")) {
			title = title + "->"
					+ cursor.getString(cursor.getColumnIndex("name"));
		}
		serverCourseId = cursor.getString(cursor.getColumnIndex("servercourseid"));
		if (!serverCourseId.equals("0")) { // 是否已上传
			title += " [已上传]";
		} else {
			title += " [未上传]";
		}
		tv_showTitle.setText(title);
		// From here on every media path is saveDir + pDir + number, so this assignment must happen
		// before any capture or thumbnail tap.
		pDir = cursor.getString(cursor.getColumnIndex("currenttimemillis"))
				+ "/";

		String entireRecord = cursor.getString(cursor
				.getColumnIndex("entire_record"));
		File f = new File(saveDir + entireRecord + ".mp3");
		// The whole-lesson recording gets an icon only when its column is non-empty and the mp3
		// exists. The icon id comes from the same 14-character trim used by showEle.
		if (!entireRecord.equals("") && f.exists()) {
			LinearLayout llt = (LinearLayout) findViewById(R.id.tv_entire_record);
			ImageView iv_image = new ImageView(getApplicationContext());
			iv_image.setLayoutParams(new LayoutParams(70, 80));
			iv_image.setImageBitmap(BitmapFactory.decodeStream(getResources()
					.openRawResource(R.drawable.yinpin)));
			iv_image.setId(Integer.parseInt(entireRecord.substring(14)));
			iv_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(new File(saveDir + pDir + v.getId()
							+ ".mp3"));
					intent.setDataAndType(uri, "audio/*");
					startActivity(intent);
				}
			});
			iv_image.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(Show3Activity.this)
							.setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir + pDir
													+ v.getId() + ".mp3");
											if (file.exists())
												file.delete();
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

		// 录音拍照显示
		String strAudio = cursor.getString(cursor.getColumnIndex("ev_audio"));
		et_tagaudio.setText(strAudio);
		showEle(strAudio, 1, llOtherElement);

		String strPhoto = cursor.getString(cursor.getColumnIndex("ev_photo"));
		et_tagphoto.setText(strPhoto);
		showEle(strPhoto, 2, llOtherElement);

		String strVideo = cursor.getString(cursor.getColumnIndex("ev_video"));
		et_tagvideo.setText(strVideo);
		showEle(strVideo, 3, llOtherElement);

		// 改为已上传
		if (!cursor.getString(cursor.getColumnIndex("servercourseid")).equals(
				"0")) {
			isUploaded = true;
		}
		totalScore = cursor.getInt(cursor.getColumnIndex("totalscore"));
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
			xrpEvaluate = getResources().getXml(R.xml.evaluate);
			// subjectId is the characters at indices 2 and 3 of outlineid, so "AB12CD" gives "12".
			// It selects the evaluation items here and the mark list back in onCreate.
			subjectId = cursor.getString(cursor.getColumnIndex("outlineid"))
					.substring(2, 4);
			listItems = EvaluateUtil.getList(xrpEvaluate, subjectId);
		}
		// 创建表格
		TableRow tableRow1 = new TableRow(this);
		TableRow tableRow2 = new TableRow(this);
		// Header and score cells cycle through three colours by index, so items 0, 3 and 6 share
		// c1.
		int res[] = { R.color.c1, R.color.c2, R.color.c3 };
		for (int i = 0; i < listItems.size(); i++) {
			Map<String, String> map = listItems.get(i);
			TextView tv = new TextView(this);
			tv.setText(map.get("name"));
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(res[i % res.length]);
			tableRow1.addView(tv);
			EditText et = new EditText(this);
			// Each score box takes the item's id as its view id and shows the item's score as a
			// hint. The length filter accepts at most two digits.
			int id = Integer.parseInt(map.get("id"));
			evaluateEtId.add(id);
			et.setId(id);
			et.setHint(map.get("score"));
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setBackgroundResource(res[i % res.length]);
			et.setGravity(Gravity.CENTER);
			et
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							2) });
			// A stored 0, or an item beyond the stored scores (the subject changed through 编辑标题),
			// leaves the box empty so the hint (max score) shows.
			if (evaluateStr != null && !evaluateStr.equals("")
					&& i + 1 < evaluateArr.length && !evaluateArr[i + 1].equals("0"))
				et.setText(evaluateArr[i + 1]);
			// When a box loses focus, a value above 10 becomes 10 with a toast. The total is then
			// recomputed from every score box and written to box 999999999. Entries 8, 12 and
			// empty become 8, 10 and 0, and the total shows "18分".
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
							if (!str.equals(""))
								score = Integer.parseInt(str);
							totalScore += score;
						}
						EditText et = (EditText) findViewById(999999999);
						et.setText(totalScore + "分");
					}
				}
			});
			tableRow2.addView(et);
		}
		// The total column is added only when items exist. It is disabled, so only the focus
		// handler above writes it, and up to three characters fit.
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
			et
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							3) });
			if (totalScore != 0)
				et.setText(totalScore + "分");
			tableRow2.addView(et);
		}
		tl.addView(tableRow1);
		tl.addView(tableRow2);
		cursor.close();
	}

	// 各控件内容保存
	private void save(boolean tip) {
		// 保存评价表
		String evaluate = "";
		int totalscore = 0;
		// Builds evaluatestr in table order with a bar before each score, and an empty box counts
		// as 0. Scores 8, empty and 10 give "|8|0|10" and totalscore 18, matching what addEvaluate
		// splits on "|".
		for (int i = 0; i < evaluateEtId.size(); i++) {
			EditText et = (EditText) findViewById(evaluateEtId.get(i));
			String str = et.getText().toString();
			int score = 0;
			if (!str.equals(""))
				score = Integer.parseInt(str);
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

		// 保存听课记录
		for (int i = 0; i < tagContentIdList.size(); i++) {

			Boolean t = false;
			Boolean s = false;
			Boolean m = false;
			Boolean f = false;
			int id = tagContentIdList.get(i);

			EditText et_name = (EditText) findViewById(700000000 + id);
			TextView tv_tagbiaoshi = (TextView) findViewById(720000000 + id); // 标签标识
			EditText et_tagbiaoshi_id = (EditText) findViewById(730000000 + id); // 标签标识
																					// bs_id
			TextView tv_time = (TextView) findViewById(100000000 + id); // 时间标签
			TextView tv_minutime = (TextView) findViewById(110000000 + id); // 时间标签
			TextView tv_typename = (TextView) findViewById(210000000 + id); // 标签类型名称
			EditText et_typename_custom = (EditText) findViewById(290000000 + id); // 自定义标签类型名称

			EditText et_t_content = (EditText) findViewById(300000000 + id); // 老师板书内容
			EditText et_t_audio = (EditText) findViewById(310000000 + id);
			EditText et_t_photo = (EditText) findViewById(320000000 + id);
			EditText et_t_video = (EditText) findViewById(330000000 + id);
			RatingBar rb_t_tagxx = (RatingBar) findViewById(340000000 + id); // 亮点
			LinearLayout llt_t_parent = (LinearLayout) findViewById(350000000 + id); // 老师的LinearLayout
			// Ratings below 0.1 are hidden before the emptiness checks below, which treat a zero
			// rating as no content.
			if (rb_t_tagxx.getRating() < 0.1)
				rb_t_tagxx.setVisibility(View.GONE);

			EditText et_s_content = (EditText) findViewById(400000000 + id);
			EditText et_s_audio = (EditText) findViewById(410000000 + id);
			EditText et_s_photo = (EditText) findViewById(420000000 + id);
			EditText et_s_video = (EditText) findViewById(430000000 + id);
			RatingBar rb_s_tagxx = (RatingBar) findViewById(440000000 + id); // 亮点
			LinearLayout llt_s_parent = (LinearLayout) findViewById(450000000 + id); // 学生的LinearLayout
			if (rb_s_tagxx.getRating() < 0.1)
				rb_s_tagxx.setVisibility(View.GONE);

			EditText et_m_content = (EditText) findViewById(500000000 + id);
			EditText et_m_audio = (EditText) findViewById(510000000 + id);
			EditText et_m_photo = (EditText) findViewById(520000000 + id);
			EditText et_m_video = (EditText) findViewById(530000000 + id);
			RatingBar rb_m_tagxx = (RatingBar) findViewById(540000000 + id); // 亮点
			LinearLayout llt_m_parent = (LinearLayout) findViewById(550000000 + id); // 媒体的LinearLayout
			if (rb_m_tagxx.getRating() < 0.1)
				rb_m_tagxx.setVisibility(View.GONE);

			EditText et_f_content = (EditText) findViewById(600000000 + id);
			EditText et_f_audio = (EditText) findViewById(610000000 + id);
			EditText et_f_photo = (EditText) findViewById(620000000 + id);
			EditText et_f_video = (EditText) findViewById(630000000 + id);
			LinearLayout llt_f_parent = (LinearLayout) findViewById(650000000 + id); // 反思的LinearLayout

			// 标签名字为空则隐藏
			if (et_name.getText().toString().trim().equals(""))
				et_name.setVisibility(View.GONE);

			// A section counts as filled when it has trimmed text, any media token or a non-zero
			// rating; reflection has no rating. Empty sections are hidden at once, matching the
			// load logic.
			if (et_t_content.getText().toString().trim().equals("")
					&& et_t_audio.getText().toString().equals("")
					&& et_t_photo.getText().toString().equals("")
					&& et_t_video.getText().toString().equals("")
					&& rb_t_tagxx.getRating() == 0)
				llt_t_parent.setVisibility(View.GONE);
			else
				t = true;

			if (et_s_content.getText().toString().trim().equals("")
					&& et_s_audio.getText().toString().equals("")
					&& et_s_photo.getText().toString().equals("")
					&& et_s_video.getText().toString().equals("")
					&& rb_s_tagxx.getRating() == 0)
				llt_s_parent.setVisibility(View.GONE);
			else
				s = true;

			if (et_m_content.getText().toString().trim().equals("")
					&& et_m_audio.getText().toString().equals("")
					&& et_m_photo.getText().toString().equals("")
					&& et_m_video.getText().toString().equals("")
					&& rb_m_tagxx.getRating() == 0)
				llt_m_parent.setVisibility(View.GONE);
			else
				m = true;

			if (et_f_content.getText().toString().trim().equals("")
					&& et_f_audio.getText().toString().equals("")
					&& et_f_photo.getText().toString().equals("")
					&& et_f_video.getText().toString().equals(""))
				llt_f_parent.setVisibility(View.GONE);
			else
				f = true;
			// A row is deleted only when its name is empty, its mark text is still "请选择", it has
			// no type label and all four sections are empty. Otherwise every field is written
			// back, with text trimmed and typename stored as label plus custom text so onCreate
			// can split it on "~".
			if (et_name.getText().toString().equals("")
					&& tv_tagbiaoshi.getText().toString().equals("请选择")
					&& tv_typename.getText().toString().equals("") && !t && !s
					&& !m && !f) {
				db.delete("course_record_detail_1", "_id=?",
						new String[] { id + "" });
			} else {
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
		if (tip)
			Toast.makeText(getApplicationContext(), "保存成功~",
					Toast.LENGTH_SHORT).show();
	}

	// 上传听课包
	private void startUpload() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在生成听课包，请稍后~");
		progressDialog.setCancelable(false);
		progressDialog.show();
		save(false);
		new Thread() {
			public void run() {
				Cursor cursor = db.rawQuery(
						"select * from course_record where _id=?",
						new String[] { pid });
				cursor.moveToFirst();
				// fileName is pDir without its trailing slash, so the archive saveDir + fileName +
				// ".zip" sits beside the folder. uploadHandler rebuilds the same path.
				final String fileName = pDir.substring(0, pDir.length() - 1);
				File filePath = new File(saveDir + pDir);
				if (filePath.exists()) {
					File f = new File(saveDir + pDir);
					File[] arr = f.listFiles();
					// Raw recordings are deleted first, so only their mp3 copies go into the
					// archive.
					for (int i = 0; i < arr.length; i++) {
						if (arr[i].getName().lastIndexOf(".raw") > 0)
							arr[i].delete();
					}

					// 基础数据表保存为xml
					String[] courseColumn = new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseColumn[i] = cursor.getColumnName(i);
					}
					Document doc = null;
					Element root = null;
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();
						doc = builder.newDocument();
						root = doc.createElement("course");
						doc.appendChild(root);
					} catch (ParserConfigurationException e1) {
						e1.printStackTrace();
					}

					Element element;
					for (int i = 0; i < courseColumn.length; i++) {
						element = doc.createElement(courseColumn[i]); // 度量名定义
						element.setTextContent(cursor.getString(cursor
								.getColumnIndex(courseColumn[i]))); // 度量的值定义
						root.appendChild(element); // 向根元素下添加子元素
					}
					// 加入deviceId和IMEI
					Element element1 = doc.createElement("deviceId_IMEI");
					TelephonyManager telephonyManager = (TelephonyManager) Show3Activity.this
							.getSystemService(Context.TELEPHONY_SERVICE);
					element1.setTextContent(telephonyManager.getDeviceId());
					root.appendChild(element1);
					XmlUtil.saveXml(saveDir + pDir + "course_record.xml", doc);

					// 明细数据表保存为xml
					cursor = db.rawQuery(
							"select * from course_record_detail_1 where pid=?",
							new String[] { pid });
					// 字段
					String[] courseDetailColumn = new String[cursor
							.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseDetailColumn[i] = cursor.getColumnName(i);
					}
					try {
						builder = factory.newDocumentBuilder();
						doc = builder.newDocument();
						root = doc.createElement("courseDetail");
						doc.appendChild(root);
					} catch (ParserConfigurationException e1) {
						e1.printStackTrace();
					}

					while (cursor.moveToNext()) {
						element = doc.createElement("detail"); // 度量名定义
						for (int i = 0; i < courseDetailColumn.length; i++) {
							element.setAttribute(courseDetailColumn[i], cursor
									.getString(cursor
											.getColumnIndex(courseDetailColumn[i]))); // 度量的值定义
						}
						root.appendChild(element); // 向根元素下添加子元素
					}

					XmlUtil.saveXml(saveDir + pDir
							+ "course_record_detail.xml", doc);
					// 文件夹压缩
					ZipCompressor zc = new ZipCompressor(saveDir + fileName
							+ ".zip");
					zc.compress(saveDir + pDir);
					progressDialog.cancel();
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
	 * Runs on the UI thread. what 2 starts HttpMultipartPost with the zip path and pid, then marks
	 * the record as uploaded for the next dialog. what 3 closes the dialog and reports that the
	 * folder is missing.
	 */
	Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				progressDialog.cancel();
				try {
					// 上传文件至服务器
					HttpMultipartPost task = new HttpMultipartPost(
							Show3Activity.this, saveDir
									+ pDir.substring(0, pDir.length() - 1)
									+ ".zip", pid);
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
	 * The writer reads up to mBuffer.length samples per pass and writes each one with writeShort,
	 * high byte first. It stops once isRecording is false and the current read returns. The stream
	 * is flushed and closed in finally, and I/O errors are shown as toasts.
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
						int bufferReadResult = mRecorder
								.read(mBuffer, 0, mBuffer.length);
						for (int i = 0; i < bufferReadResult; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Show3Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Show3Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								Toast.makeText(Show3Activity.this,
										e.getMessage(), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				}
			}
		})).start();
	}

	// 释放内存
	private void destroyImage() {
		if (photo != null && !photo.isRecycled()) {
			photo = null;
		}
	}

	/**
	 * onDoubleTap returns true, so onTouchEvent reports true for the touch that completes a double
	 * tap. The content-box and name-box listeners test for exactly that.
	 */
	final GestureDetector gestureDetector = new GestureDetector(
			new SimpleOnGestureListener() {// 只处理双击
				public boolean onDoubleTap(MotionEvent e) { // 双击
					return true;
				}
			});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled captures add nothing. Request code 1 comes from both the camera and the draw
		// button, both of which set file first. Code 2 comes from video. Code 9, editing an existing
		// photo in the paint board, adds no thumbnail here.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) { // 拍照
				if (file != null && file.exists()) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inSampleSize = 50;
					// The thumbnail id is the number in the file name, so "57.jpg" gives 57. "|" +
					// pDir + 57 is then appended to et_tagphoto, and save() stores it as ev_photo.
					photo = BitmapFactory.decodeFile(file.getPath(), option);
					ImageView iv_image = new ImageView(getApplicationContext());
					iv_image.setLayoutParams(new LayoutParams(70, 80));
					iv_image.setImageBitmap(photo);
					iv_image.setId(Integer.parseInt(file.getName().replace(
							".jpg", "")));
					et_tagphoto.setText(et_tagphoto.getText().toString() + "|"
							+ pDir + iv_image.getId());
					// Tapping the new thumbnail offers the same two choices as in showEle: view
					// the image, or edit it in the paint board under request code 9.
					iv_image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {

							ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>(); // 在数组中存放数据
							HashMap<String, String> map1 = new HashMap<String, String>();
							map1.put("ItemName", "直接打开");
							HashMap<String, String> map2 = new HashMap<String, String>();
							map2.put("ItemName", "使用画图板打开");
							listItem.add(map1);
							listItem.add(map2);
							String[] from = { "ItemName" };

							int[] to = { android.R.id.text1 };
							SimpleAdapter adapter = new SimpleAdapter(
									Show3Activity.this, listItem,
									android.R.layout.select_dialog_item, from,
									to);
							ListView mListview = new ListView(
									Show3Activity.this);
							mListview.setAdapter(adapter);
							final Dialog dialog = new AlertDialog.Builder(
									Show3Activity.this).setIcon(
									android.R.drawable.ic_input_delete).setView(
									mListview).create();
							mListview
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											if (position == 0) {
												Intent intent = new Intent();
												intent
														.setAction(Intent.ACTION_VIEW);
												Uri uri = Uri
														.fromFile(new File(
																saveDir + pDir
																		+ v.getId()
																		+ ".jpg"));
												intent.setDataAndType(uri,
														"image/*");
												startActivity(intent);
												dialog.dismiss();
											} else {
												Intent intent = new Intent();
												intent
														.setClass(
																getApplicationContext(),
																PaintActivity.class);
												Bundle bundle = new Bundle();
												bundle.putString("imgPath",
														saveDir + pDir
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
						@Override
						public boolean onLongClick(final View v) {
							new AlertDialog.Builder(Show3Activity.this)
									.setTitle("确定删除吗？")
									.setMessage("删除后无法恢复~")
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setNegativeButton("取消", null)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													v.setVisibility(View.GONE);
													File file = new File(
															saveDir + pDir
																	+ v.getId()
																	+ ".jpg");
													if (file.exists())
														file.delete();
												}
											}).show();
							return true;
						}
					});
					llOtherElement.addView(iv_image);
				}
			} else if (requestCode == 2) { // 摄像
				// The video icon's id is the id field set when the capture was launched. The mp4
				// path is rebuilt from it as saveDir + pDir + id + ".mp4".
				photo = BitmapFactory.decodeStream(getResources()
						.openRawResource(R.drawable.video));
				ImageView iv_image = new ImageView(getApplicationContext());
				iv_image.setLayoutParams(new LayoutParams(70, 80));
				iv_image.setImageBitmap(photo);
				iv_image.setId(id);
				et_tagvideo.setText(et_tagvideo.getText().toString() + "|"
						+ pDir + iv_image.getId());
				iv_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(new File(saveDir + pDir
								+ v.getId() + ".mp4"));
						intent.setDataAndType(uri, "video/*");
						startActivity(intent);
					}
				});
				iv_image.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						new AlertDialog.Builder(Show3Activity.this)
								.setTitle("确定删除吗？")
								.setMessage("删除后无法恢复~")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setNegativeButton("取消", null)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												v.setVisibility(View.GONE);
												File file = new File(saveDir
														+ pDir + v.getId()
														+ ".mp4");
												if (file.exists())
													file.delete();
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
	 * Back asks whether to save, and both answers finish the screen; "保存" calls save(true) first.
	 * Returning true stops the default back handling, so the screen waits for the dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle("需要保存吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("不保存",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Show3Activity.this.finish();
								}
							})
					.setPositiveButton("保存",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									save(true);
									Show3Activity.this.finish();
								}
							}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Item 1 edits the title, and item 2 appears only once the record has a server id. Item 3's
	 * title is zhuanboTitle, the rebroadcast state read in onResume, and it doubles as the
	 * toggle's current state.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu.FIRST, 1, "编辑标题");// groupId, itemId, order, title
		if (!serverCourseId.equals("0"))
			menu.add(0, Menu.FIRST + 1, 2, "导出word版");
		menu.add(0, Menu.FIRST + 2, 3, zhuanboTitle);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			// Opens SelectPropertyActivity for the same pid and finishes this screen without
			// calling save().
			Intent i = new Intent(this, SelectPropertyActivity.class);
			i.putExtra("pid", pid);
			startActivity(i);
			finish();
			break;
		case Menu.FIRST + 1:
			// Opens the server's export path for this record in a viewer, using serverCourseId and
			// Declare.userId as query parts.
			Intent intent1 = new Intent();
			intent1.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse("http://server.example/tingke//cr/"
					+ serverCourseId + "/exportPath.json?uid=" + Declare.userId);
			intent1.setData(content_url);
			startActivity(intent1);
			break;
		case Menu.FIRST + 2:

			// Rebroadcast needs a configured address and a live connection as reported by declare.
			// The item's title acts as the state: "开始转播" starts a Timer that posts message 1 every
			// Constant.ScreenShotPeriod milliseconds. The new title is stored in declare so
			// onResume and other screens see it.
			if (declare.getAdd_zhuanbo().equals("")) {
				Toast.makeText(getApplicationContext(), "请先设置转播地址~",
						Toast.LENGTH_SHORT).show();
			} else if (!declare.isConnected()) {
				Toast.makeText(getApplicationContext(), "无法连接转播服务器~",
						Toast.LENGTH_SHORT).show();
			} else {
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
					declare.setZhuanboState("停止转播"); // 将转播标题记入全局变量
				} else {
					// Stopping cancels the timer, then closes and clears the shared socket under
					// the class lock that ServerThread also holds, so the close waits for any send
					// in progress.
					timer.cancel(); // 关闭截屏
					synchronized (Show3Activity.class) {
						if (socketFile != null)
							socketFile.closeSocket(); // 停止发送
						socketFile = null; // 删除发送对象
					}
					item.setTitle("开始转播");
					declare.setZhuanboState("开始转播"); // 将转播标题记入全局变量
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Timer tasks run off the UI thread, so each tick is passed here and shot() runs on the UI
	 * thread, where it may read views.
	 */
	Handler handler = new Handler() {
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
	 * The thread starts itself from its constructor. run() creates the shared SocketFile if needed
	 * and sends one file while holding the class lock, so sends happen one at a time.
	 */
	class ServerThread extends Thread {
		private String fileName;

		public ServerThread(String fileName) {
			this.fileName = fileName;
			start();
		}

		public void run() {
			synchronized (Show3Activity.class) {
				if (socketFile == null)
					socketFile = new SocketFile(context);
				socketFile.sendFile(fileName);
			}
		}
	}

	// 截屏方法
	private Bitmap shot() {
		View view = getWindow().getDecorView();
		Display display = getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		view.layout(0, 0, w, h);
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
		for (String name : listShotPngName)
			new File(name).delete();
		if (timer != null)
			timer.cancel();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A recording still running ends with the screen.
		isRecording = false;
		// Cancels notification id 1 and releases the recorder if one exists, then closes the
		// database and helper opened in onCreate.
		nm.cancel(1);
		if (mRecorder != null)
			mRecorder.release();
		db.close();
		helper.close();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// declare is the application object cast to Declare. It is assigned here, so the
		// rebroadcast menu actions can use it only after the first onResume. A stored "停止转播" means
		// rebroadcast is active, and capturing restarts at the same period.
		declare = (Declare) getApplicationContext();
		zhuanboTitle = declare.getZhuanboState(); // 获取全局变量状态
		if (zhuanboTitle.equals("停止转播")) {
			// 开始截屏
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

	/**
	 * Set in onResume and read by the rebroadcast menu actions for the address, the connection
	 * check and the shared toggle state.
	 */
	private Declare declare; // 全局量
}
