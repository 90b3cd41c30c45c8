/*
 * Edits one course_record row, picked by the pid intent extra, together with its course_design and
 * course_record_detail_5 rows. onCreate calls addEvaluate first, which fills the record-level
 * fields and the score table and sets pDir and subjectId. It then builds one view per detail row
 * and gives each generated view an id of a fixed offset plus the row _id, which the click handlers
 * and save() use to find it again. Photo, paint, video and audio capture store files under
 * saveDir+pDir and append '|'+pDir+id entries to text fields that save() writes back to SQLite.
 * startUpload saves, writes two XML files and zips the folder on a worker thread, and
 * uploadHandler then starts the HTTP upload; separately, a Timer posts message 1 to handler, whose
 * shot() saves a screenshot that ServerThread sends over a static SocketFile guarded by the class
 * lock.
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
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * Per-row state lives in views rather than fields. Each generated view gets an id made of an
 * offset plus the row's _id, and save() and the click handlers find views again through
 * findViewById with the same offsets, so an offset changed in one place must be changed everywhere
 * it is used.
 */
public class Show6Activity extends Activity {
	/**
	 * Application object, cast in onStart. The third menu item reads its zhuanbo address,
	 * connection flag and zhuanbo state, and that state outlives this activity so onStart can
	 * resume the screenshot timer.
	 */
	private Declare declare;
	/**
	 * Title of the third menu item, copied from the stored zhuanbo state in onStart, which runs
	 * before the options menu is built.
	 */
	private String zhuanboTitle;
	/**
	 * Application context kept for ServerThread, which creates the shared SocketFile with it.
	 */
	private Context context;
	private TextView tv_showTitle;
	private LinearLayout llOtherElement;
	/**
	 * Five free-text fields mirrored to ev_content_1 through ev_content_5, plus three fields
	 * holding the '|'-joined audio, photo and video entries of the record as a whole. Capture
	 * handlers append to the last three and save() writes all eight back.
	 */
	private EditText et_tagcontent_1, et_tagcontent_2,et_tagcontent_3,et_tagcontent_4, et_tagcontent_5,
			et_tagaudio, et_tagphoto, et_tagvideo;
	/**
	 * Looked up and hidden at once in onCreate; nothing else in this class shows them.
	 */
	private ImageButton btn_teacher, btn_student, btn_meiti, btn_fansi;
	/**
	 * Clickable labels; each gets its own listener from taping(), which inserts the clicked
	 * label's text into et_tagcontent_2.
	 */
	private TextView tv_taping_1,tv_taping_2,tv_taping_3,tv_taping_4,tv_taping_5,tv_taping_6;
	private Button btn_save, btn_upload, btn_record, btn_design;
	/**
	 * _id of every detail row placed on screen, in load order. save() walks this list and rebuilds
	 * each view id from the offsets assigned in onCreate.
	 */
	private List<Integer> tagContentIdList = new ArrayList<Integer>();
	/**
	 * Id of the media item being captured, taken from IOUtil.getTagContentId(). The request code 2
	 * branch of onActivityResult uses it as the video thumbnail id and list entry, so it must
	 * still hold the value chosen when the capture started.
	 */
	private int id;
	/**
	 * _id of the course_record row, and the pid key of its course_design and
	 * course_record_detail_5 rows.
	 */
	private String pid;
	/**
	 * Media folder name with a trailing '/', read from the currenttimemillis column in
	 * addEvaluate. It is null before that call, so every path built by the handlers depends on
	 * addEvaluate having run in onCreate.
	 */
	private String pDir;
	/**
	 * Names of the last captured video, photo and audio files. audioSaveName ends in '.raw' while
	 * recording and is mapped to '.mp3' once the conversion is started.
	 */
	private String videoSaveName, photoSaveName, audioSaveName;
	/**
	 * Root folder on external storage for every file this screen reads or writes. The '|' lists
	 * stored in the database hold entries relative to it, each pDir followed by a numeric id.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath() + "/tingke/";
	/**
	 * Target file of the last photo, paint or video capture; the request code 1 branch of
	 * onActivityResult reads it back.
	 */
	private File file;
	/**
	 * Bitmap most recently decoded for a thumbnail; each thumbnail builder overwrites it.
	 */
	private Bitmap photo;
	private LinearLayout ll;
	private TableLayout tl;
	private ImageButton btn_audio, btn_photo, btn_video, btn_paint;
	private Button btn_pencil;
	private DrawView drawView;
	private TextView tv_tiwen_time, tv_houda_time, tv_jiaoda_time, tv_lida_time, tv_totalscore;
	private Boolean isSaved = true;
	/**
	 * Chooses which confirmation text the upload dialog shows. It becomes true when servercourseid
	 * is not '0' or once an upload task has been started.
	 */
	private Boolean isUploaded = false;
	private XmlResourceParser xrpEvaluate = null, xrpMark = null;
	/**
	 * Evaluation items from EvaluateUtil, each map having name, id and score. It stays empty when
	 * the record has no outlineid, which leaves the score table without cells.
	 */
	private List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
	private int tiwenSeconds = 0, houdaSeconds = 0, jiaodaSeconds = 0, lidaSeconds = 0;
	// 输入分数的et的集合
	private List<Integer> evaluateEtId = new ArrayList<Integer>();
	/**
	 * Opened in onCreate and closed in onDestroy; every query and update here goes through db,
	 * including the queries on the upload worker thread.
	 */
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	/**
	 * servercourseid of the record. The string '0' marks a record that has not been uploaded,
	 * which drives the title suffix and whether the export menu item appears.
	 */
	private String serverCourseId;
	/**
	 * Sum of the score fields: loaded from totalscore, then recomputed whenever a score field
	 * loses focus.
	 */
	private int totalScore;
	/**
	 * Stored scores split on '|'; stays null when evaluatestr is null or empty.
	 */
	private String[] evaluateArr;
	private AudioRecord mRecorder;
	private short[] mBuffer;
	/**
	 * Written on the UI thread and read by the writer thread, hence volatile; setting it false
	 * ends the writer's read loop.
	 */
	private volatile boolean isRecording = false;
	/**
	 * Thread started by startBufferedWrite for the current recording; the stop branch of the audio
	 * button joins it.
	 */
	private Thread writer;
	private ProgressDialog progressDialog;
	/**
	 * Periodic screenshot timer. onStart or the third menu item creates it; the same menu item and
	 * onStop cancel it.
	 */
	private Timer timer;
	/**
	 * Characters 2 and 3 of outlineid. It selects the evaluation and mark item lists and offsets
	 * the spinner positions, and stays null when outlineid is empty.
	 */
	private String subjectId;
	private NotificationManager nm;
	private Notification m_Notification;
	/**
	 * Mark items from XmlUtil, each map with name and id; backs every row's spinner through the
	 * shared adapter.
	 */
	private List<Map<String, Object>> listMarkItems = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	/**
	 * One socket connection shared by all instances. ServerThread and the stop branch of the menu
	 * read or replace it only while holding the Show6Activity.class lock.
	 */
	private static SocketFile socketFile;
	/**
	 * Paths of screenshots written by shot(); onStop deletes these files.
	 */
	private List<String> listShotPngName=new ArrayList<String>();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show5);

		context=getApplicationContext();
		
		Intent i = getIntent();
		// The caller must pass pid as an extra; getExtras() returns null when the intent carries
		// no extras.
		pid = i.getExtras().getString("pid");
		
		tv_showTitle=(TextView) findViewById(R.id.tv_showTitle);
		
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
		btn_teacher.setVisibility(View.INVISIBLE);
		btn_student.setVisibility(View.INVISIBLE);
		btn_meiti.setVisibility(View.INVISIBLE);
		btn_fansi.setVisibility(View.INVISIBLE);
		
		tv_taping_1=(TextView) findViewById(R.id.tv_taping_1);
		tv_taping_2=(TextView) findViewById(R.id.tv_taping_2);
		tv_taping_3=(TextView) findViewById(R.id.tv_taping_3);
		tv_taping_4=(TextView) findViewById(R.id.tv_taping_4);
		tv_taping_5=(TextView) findViewById(R.id.tv_taping_5);
		tv_taping_6=(TextView) findViewById(R.id.tv_taping_6);
		// The six labels get separate listener instances that behave the same, because each reads
		// the text of the view that was clicked.
		tv_taping_1.setOnClickListener(taping());
		tv_taping_2.setOnClickListener(taping());
		tv_taping_3.setOnClickListener(taping());
		tv_taping_4.setOnClickListener(taping());
		tv_taping_5.setOnClickListener(taping());
		tv_taping_6.setOnClickListener(taping());
		
		btn_pencil=(Button) findViewById(R.id.btn_pencil);
		drawView=(DrawView)findViewById(R.id.drawView);
		// The first press shows the drawing overlay; the next press calls clearPath, hides the
		// overlay and switches the button text back.
		btn_pencil.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(drawView.getVisibility()!=View.VISIBLE){
					drawView.setVisibility(View.VISIBLE);
					btn_pencil.setText("清除");
				}else{
					drawView.clearPath();
					drawView.setVisibility(View.GONE);
					btn_pencil.setText("标注");
				}
			}
		});

		// Used for the ongoing notification with id 1 that is posted when audio recording starts
		// and cancelled on stop or in onDestroy.
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		ll = (LinearLayout) findViewById(R.id.taglist);
		tl = (TableLayout) findViewById(R.id.evaluatelist);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_record = (Button) findViewById(R.id.btn_record);
		btn_design = (Button) findViewById(R.id.btn_design);
		tv_tiwen_time = (TextView) findViewById(R.id.tiwen_time);
		tv_houda_time = (TextView) findViewById(R.id.houda_time);
		tv_jiaoda_time = (TextView) findViewById(R.id.jiaoda_time);
		tv_lida_time = (TextView) findViewById(R.id.lida_time);
		tv_totalscore = (TextView) findViewById(R.id.total_score);
		// 标注栏目
		btn_photo = (ImageButton) findViewById(R.id.btn_photo);
		btn_paint = (ImageButton) findViewById(R.id.btn_paint);
		btn_audio = (ImageButton) findViewById(R.id.btn_audio);
		btn_video = (ImageButton) findViewById(R.id.btn_video);
		
		// Opens PaintActivity on a new file name in the record folder with request code 1, the
		// camera's code. onActivityResult adds a photo thumbnail only if PaintActivity returns
		// RESULT_OK and the file exists by then.
		btn_paint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoSaveName = IOUtil.getTagContentId() + ".jpg";
				file = new File(saveDir+ pDir, photoSaveName);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), PaintActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("imgPath", saveDir+ pDir+ photoSaveName);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});

		// The helper and database stay open for the activity's lifetime; onDestroy closes both.
		helper = new DatabaseHelper(getBaseContext());
		db = helper.getWritableDatabase();
		// 判断是不是教学设计的记录
		Cursor c1 = db.rawQuery("select * from course_design where pid=?",new String[] { pid });
		if (c1.getCount() > 0) {
			btn_design.setVisibility(View.VISIBLE);
			// record
			btn_record.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(), Show2Activity.class);
					i.putExtra("pid", pid);
					save(false);
					startActivity(i);
					finish();
				}
			});
			// design
			btn_design.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(),ShowDesignActivity.class);
					i.putExtra("pid", pid);
					startActivity(i);
				}
			});
		}

		 btn_video.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // Video capture is refused while audio is recording. Otherwise an idle
				 // AudioRecord is released and set to null, so the audio button builds a fresh one
				 // on its next press.
				 if(isRecording){
					 Toast.makeText(getApplicationContext(), "系统正在进行录音~",
								Toast.LENGTH_LONG).show();
				 }else{
					// 判断外存状态
					if (Environment.getExternalStorageState(). equals(Environment.MEDIA_MOUNTED)) {
						if(mRecorder!=null){
							mRecorder.release();
							mRecorder=null;
						}
						// 产生获得多媒体信息的 Intent 实例 
						Intent intent = new Intent();
						intent.setAction( MediaStore.ACTION_VIDEO_CAPTURE);
						// Fresh id kept in the field: the request code 2 branch of
						// onActivityResult uses it for the thumbnail id and for the '|' entry
						// appended to et_tagvideo.
						id = IOUtil.getTagContentId() ;
						// 该视频存放的文件名
						videoSaveName = id + ".mp4" ;
						// 得到该视频的 Uri
						file = new File(saveDir + pDir+videoSaveName);
						// The camera app is asked to write to saveDir+pDir+id+'.mp4' through
						// EXTRA_OUTPUT; showEle and the thumbnail handlers rebuild the same path
						// from the id.
						Uri uri = Uri.fromFile(file);
						intent.putExtra(MediaStore.EXTRA_OUTPUT , uri);
						startActivityForResult (intent, 2);
					}else {
						Toast.makeText(getApplicationContext(),"sdcard无效或没有插入!", Toast.LENGTH_SHORT ).show();
					}
				 }
			 }
		 });

		 btn_audio.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // Built lazily, and rebuilt after the video button released it: 16000 Hz mono
				 // 16-bit PCM from the microphone, with mBuffer holding as many samples as the
				 // minimum buffer size the platform reports.
				 if(mRecorder==null){
					// 参数：音频来源，采样频率，声道设置，音频格式，缓冲区大小
					 int bufferSize=AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);  
					 mBuffer=new short[bufferSize];
					 mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, 
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				 }
				 // A press while recording stops it. isRecording goes false first so the writer
				 // loop exits, then the recorder stops, and the writer is joined before the raw
				 // file is converted.
				 if(isRecording){
					 btn_audio.setImageResource(R.drawable.audio);
					 // 删除音频影标
					 nm.cancel( 1);
					 isRecording=false;

					 mRecorder.stop();
					 // The raw file is complete once its writer has closed it.
					 try {
					 	writer.join();
					 } catch (InterruptedException e) {
					 }
					 // Nothing is added when the raw file was never created, for example when the
					 // writer failed to open it.
					 File file=new File(saveDir + pDir, audioSaveName);
					 if(file.exists()){
						 // LAME conversion runs on its own thread with the recorder's mono 16000
						 // Hz settings. The .mp3 keeps the numeric name of the .raw file, and the
						 // thumbnail below is added at once without waiting for the conversion.
						 new Thread(){
								public void run() {
									FLameUtils lameUtils = new FLameUtils( 1, 16000, 96);
									lameUtils.raw2mp3(saveDir + pDir+audioSaveName, saveDir + pDir+audioSaveName.replace(".raw", ".mp3"));
								}
							}.start();
						 // Audio thumbnails show a fixed mp3 icon from resources rather than
						 // anything derived from the recording.
						 photo = BitmapFactory.decodeStream( getResources().openRawResource(R.drawable.mp3));
						 ImageView iv_image = new ImageView(getApplicationContext());
						 iv_image.setLayoutParams(new android.view.ViewGroup.LayoutParams(70,80));
						 iv_image.setImageBitmap(photo);
						 // The view id is the numeric file name, for example 42 from '42.raw', so
						 // the click and delete handlers rebuild saveDir+pDir+'42.mp3' from the
						 // view alone.
						 iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
						 iv_image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent .setAction(Intent.ACTION_VIEW );
								Uri uri = Uri.fromFile( new File(saveDir + pDir+v.getId()+".mp3"));
								intent.setDataAndType(uri, "audio/*" );
								startActivity(intent);
							}
						 });
						 // A confirmed delete hides the thumbnail and removes the .mp3 file.
						 iv_image.setOnLongClickListener(new OnLongClickListener(){
							@Override
							public boolean onLongClick(final View v) {
								new AlertDialog.Builder(Show6Activity.this)
									.setTitle("确定删除吗？")
									.setMessage("删除后无法恢复~")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setNegativeButton("取消", null)
									.setPositiveButton("确定",new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog,int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir + pDir+v.getId() + ".mp3");
											if (file.exists()) {
												file.delete();
											}
										}
									}).show();
								return true;
							}
						 });
						 llOtherElement.addView(iv_image);
						 // Appends '|'+pDir+id: with pDir '1234567890123/' and id 42 the field
						 // gains '|1234567890123/42', the form showEle parses back when the row is
						 // loaded.
						 et_tagaudio.setText(et_tagaudio.getText().toString()+"|"+pDir+audioSaveName.replace(".raw", ""));
					 }
				 }else{
					 // Start branch: the recorder starts before the writer thread begins reading,
					 // and the output is named from a fresh id with '.raw'.
					 btn_audio.setImageResource(R.drawable.luyining);
					 isRecording=true;
					 mRecorder.startRecording();
					 id = IOUtil.getTagContentId() ;
					 audioSaveName = id + ".raw";
					 startBufferedWrite(new File(saveDir + pDir, audioSaveName));
					 
					 // 添加影标
					 // 1.声明
					 int icon = R.drawable.audio;
					 // The notification is ongoing and cannot be cleared by the user; it stays
					 // until this code cancels id 1.
					 CharSequence tickerText = "听课大师正在录音";
					 long when = System.currentTimeMillis();
					 // 2.创建通知实例
					 m_Notification = new Notification(icon, tickerText, when);
					 // 3.设置通知的行为
					 m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
					 m_Notification.flags |= Notification.FLAG_NO_CLEAR;
					 // 4.设置通知细节
					 // 弹开通知时显示的内容
					 m_Notification.setLatestEventInfo(Show6Activity.this,
							 "听课大师正在录音", "再次点击录音按钮结束本次录音", null);
					 // 5.发出通知
					 nm.notify(1, m_Notification);
				 }
			 }
		 });

		// The previous thumbnail reference is dropped, then any file with the new name is deleted
		// and an empty one created before the camera writes into it through EXTRA_OUTPUT; request
		// code 1 later adds the thumbnail.
		btn_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destroyImage();
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					photoSaveName = IOUtil.getTagContentId() + ".jpg";
					// 该照片的绝对路径
					file = new File(saveDir + pDir, photoSaveName);
					// Deleting first means createNewFile below runs on a missing file, so the
					// camera always starts from an empty target.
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
					// create intent用来打开照相程序.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// set location of image
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getApplicationContext(), "sdcard无效或没有插入!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Must run before the mark list and the detail rows: it sets subjectId, which selects the
		// mark items and the spinner offset, and pDir, which showEle and every capture path need.
		addEvaluate();

		xrpMark = getResources().getXml(R.xml.mark);
		listMarkItems = XmlUtil.getList(xrpMark, subjectId);
		// One adapter is shared by every row's spinner, so all rows choose from the same mark
		// list.
		adapter = new SimpleAdapter(this, listMarkItems,
				R.layout.list2item1, 
				new String[]{"name", "id"}, 	
				new int[]{R.id.objectNAME, R.id.objectID});

		btn_upload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					// Upload needs an active network and a non-zero userid on the record; a zero
					// userid gets a login toast instead of the dialog.
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					if (info != null && info.isAvailable()) {
						Cursor cursor = db.rawQuery( "select userid from course_record where _id=?",
							new String[] { pid });
						cursor.moveToFirst();
						int userId = cursor.getInt(0);
						if (userId == 0) {
							Toast.makeText(getApplicationContext(),"请您登录后再进行上传的操作~",
									Toast.LENGTH_LONG).show();
						} else {
							// The confirmation text differs once the record has been uploaded;
							// confirming calls startUpload.
							String msg = isUploaded ? getResources().getString(
									R.string.upload_long_time_tip) : getResources()
									.getString(R.string.upload_long_time);
							new AlertDialog.Builder(Show6Activity.this)
									.setTitle(R.string.upload_confirm)
									.setMessage(msg)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setNegativeButton(R.string.upload_next_time,
											null)
									.setPositiveButton(R.string.upload_sure,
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
						Toast.makeText(getApplicationContext(),	R.string.no_network_connection,
								Toast.LENGTH_LONG).show();
					}
			}
		});

		// Each design row becomes a bordered block whose LinearLayout id is server_design_id and
		// whose text view id is that plus 1000; the detail loop below finds its block by the same
		// id.
		Cursor cursor = db.rawQuery("select * from course_design where pid=? order by _id",new String[] { pid });
		while (cursor.moveToNext()) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listborder, null);
			LinearLayout p_llt = (LinearLayout) view.findViewById(R.id.listborder );
			int designId = cursor.getInt(cursor.getColumnIndex("server_design_id"));
			p_llt.setId(designId);
			TextView tv= (TextView) view.findViewById(R.id.listborderText);
			tv.setId(designId + 1000);
			tv.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("content"))));
			ll.addView(view);
		}
		cursor.close();
		
		// One inflated listtag5 view per detail row, attached to its design block or to the list.
		Cursor cursor2 = db.rawQuery("select * from course_record_detail_5 where pid=?",new String[] { pid });
		while (cursor2.moveToNext()) {
			int server_design_id = cursor2.getInt(cursor2.getColumnIndex("server_design_id"));
			// Looks up the design block created above by its server_design_id.
			LinearLayout ll = (LinearLayout) findViewById(server_design_id);
			// A record made without a design has no block: its rows go into the list itself.
			if(ll == null){
				ll = this.ll;
			}
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listtag5, null);
			// 每一条的具体内容
			EditText  et_tagname=(EditText)view.findViewById(R.id.et_tagname);
			TextView tv_tagtime = (TextView) view.findViewById(R.id.tv_tagtime);
			TextView tv_tagminutime = (TextView) view.findViewById(R.id.tv_tagminutime);
			Spinner markSpinner=(Spinner) view.findViewById(R.id.mark_spanner);
			TextView tv_tagbiaoshi=(TextView)view.findViewById(R.id.tv_tagbiaoshi);
			EditText et_tagbiaoshi_id=(EditText)view.findViewById(R.id.et_tagbiaoshi_id);
			TextView  tv_tagtypename=(TextView)view.findViewById(R.id.tv_tagtypename);
			EditText et_tagtypename_custom =(EditText)view.findViewById(R.id.et_tagtypename_custom);
			ImageView iv_tagtype1 = (ImageView) view.findViewById(R.id.iv_tagtype_1);
			ImageView iv_tagtype2 = (ImageView) view.findViewById(R.id.iv_tagtype_2);
			ImageView iv_tagtype3 = (ImageView) view.findViewById(R.id.iv_tagtype_3);
			ImageView iv_tagtype4 = (ImageView) view.findViewById(R.id.iv_tagtype_4);
			ImageView iv_tagtype5 = (ImageView) view.findViewById(R.id.iv_tagtype_5);
			EditText et_all_tagcontent = (EditText) view.findViewById(R.id.et_all_tagcontent);
			EditText et_all_tagaudio = (EditText) view.findViewById(R.id.et_all_tagaudio);
			EditText et_all_tagphoto = (EditText) view.findViewById(R.id.et_all_tagphoto);
			EditText et_all_tagvideo = (EditText) view.findViewById(R.id.et_all_tagvideo);
			EditText et_all_type = (EditText) view.findViewById(R.id.et_all_type);
			RatingBar rb_all_tagxx = (RatingBar) view.findViewById(R.id.rb_all_tagrating);
			
			LinearLayout all_llOtherElement = (LinearLayout) view.findViewById(R.id.all_otherElement);
			LinearLayout llt_icon_property=(LinearLayout)view.findViewById(R.id.llt_icon_property);
			
			ImageView iv_tiwen=(ImageView)view.findViewById(R.id.iv_icon_tiwen);
			ImageView iv_houda=(ImageView)view.findViewById(R.id.iv_icon_houda);
			ImageView iv_jiaoda=(ImageView)view.findViewById(R.id.iv_icon_jiaoda);
			ImageView iv_lida=(ImageView)view.findViewById(R.id.iv_icon_lida);
			

			// 基本信息
			int id = cursor2.getInt(cursor2.getColumnIndex("_id"));
			tagContentIdList.add(id);
			String name=cursor2.getString(cursor2.getColumnIndex("name"));
			et_tagname.setText(name);
			// Every view of this row gets a fixed offset plus the row _id: _id 5 gives name
			// 700000005, time 100000005 and content 300000005, and save() reads them back with the
			// same offsets. The panel ids step by 100000, so they stay distinct between rows only
			// while _id is below 100000.
			et_tagname.setId(700000000+id);
			et_tagname.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});
			// An empty name hides its field; save() hides a blank name the same way.
			if(name.equals("")){
				et_tagname.setVisibility(View.GONE);
			}
			
			// minutime is the row's duration text; for rows with a type letter it is also added to
			// that type's total through IOUtil.strToSeconds.
			tv_tagtime.setText(cursor2.getString(cursor2.getColumnIndex("time")));
			tv_tagtime.setId(100000000+id);
			String strMinuTime=cursor2.getString(cursor2.getColumnIndex("minutime"));
			tv_tagminutime.setText(strMinuTime);
			tv_tagminutime.setId(110000000+id);

			// 标识行为
			markSpinner.setId(710000000+id);
			tv_tagbiaoshi.setId(720000000+id);
			tv_tagbiaoshi.setText(cursor2.getString(cursor2.getColumnIndex("biaoshi")));
			et_tagbiaoshi_id.setId(730000000+id);
			et_tagbiaoshi_id.setText(cursor2.getString(cursor2.getColumnIndex("biaoshi_id")));
			markSpinner.setAdapter(adapter);
			int position;
			// An empty stored id, or a hand-typed outline (subjectId null), selects the first entry.
			if(et_tagbiaoshi_id.getText().toString().equals("") || subjectId == null){
				position=0;
			}else{
				// The index is biaoshi_id minus subjectId followed by '01': subjectId '12' and
				// biaoshi_id '1205' give 1205 - 1201 = 4.
				position=Integer.parseInt(et_tagbiaoshi_id.getText().toString())-Integer.parseInt(subjectId+"01");
			}
			if(position>listMarkItems.size()){
				position=0;
			}
			markSpinner.setSelection(position, true);
			// Selecting an item copies its name into the text at the spinner id plus 10000000
			// (720000000+_id) and its id into the field at plus 20000000 (730000000+_id); save()
			// stores these as biaoshi and biaoshi_id.
			markSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {
					TextView tv=(TextView)findViewById(parent.getId()+10000000);
					EditText et=(EditText)findViewById(parent.getId()+20000000);
					tv.setText(listMarkItems.get(position).get("name").toString());
					et.setText(listMarkItems.get(position).get("id").toString());
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		
			// 标签类型
			iv_tagtype1.setId(220000000+id);
			iv_tagtype2.setId(230000000+id);
			iv_tagtype3.setId(240000000+id);
			iv_tagtype4.setId(250000000+id);
			iv_tagtype5.setId(260000000+id);
			// The five type icons at offsets 220000000 to 260000000 form one exclusive choice; the
			// chosen label goes into the text view at 210000000+_id, with an optional note in the
			// field at 290000000+_id.
			iv_tagtype1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Both lookups subtract the icon's own offset and add the target's, so icon
					// 220000005 finds label 210000005 and note field 290000005; the greying steps
					// below from the first icon are all upward, +10000000 to +40000000.
					TextView tv_tagtypename=(TextView)findViewById(v.getId()-220000000+210000000);
					EditText et_tagtypename_custom=(EditText)findViewById(v.getId()-220000000+290000000);
					// An icon counts as unselected when its alpha prints as '0.2'. Selecting sets
					// full alpha, writes the label and shows and focuses the note field; a second
					// click clears the label, dims the icon and hides the field.
					if("0.2" .equals(v.getAlpha()+"")){
						tv_tagtypename.setText("亮点~");
						Toast.makeText(getApplicationContext(),"亮点~",Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						// 添加自定义
						et_tagtypename_custom.setVisibility(View.VISIBLE);
						et_tagtypename_custom.setFocusable(true);  
						et_tagtypename_custom.setFocusableInTouchMode(true);    
						et_tagtypename_custom.requestFocus();  
						et_tagtypename_custom.requestFocusFromTouch();
					}else{
						tv_tagtypename.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et_tagtypename_custom.setVisibility(View.INVISIBLE);
					}
					// 其余的类型置灰
					findViewById(v.getId() + 10000000).setAlpha(0.2f);
					findViewById(v.getId() + 20000000).setAlpha(0.2f);
					findViewById(v.getId() + 30000000).setAlpha(0.2f);
					findViewById(v.getId() + 40000000).setAlpha(0.2f);	
				}
			});
			iv_tagtype2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TextView tv_tagtypename=(TextView)findViewById(v.getId()-230000000+210000000);
					EditText et_tagtypename_custom=(EditText)findViewById(v.getId()-230000000+290000000);
					if("0.2" .equals(v.getAlpha()+"")){
						tv_tagtypename.setText("有疑问~");
						Toast.makeText(getApplicationContext(),"有疑问~",Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						// 添加自定义
						et_tagtypename_custom.setVisibility(View.VISIBLE);
						et_tagtypename_custom.setFocusable(true);  
						et_tagtypename_custom.setFocusableInTouchMode(true);    
						et_tagtypename_custom.requestFocus();  
						et_tagtypename_custom.requestFocusFromTouch();
					}else{
						tv_tagtypename.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et_tagtypename_custom.setVisibility(View.INVISIBLE);
					}
					// 其余的类型置灰
					findViewById(v.getId() - 10000000).setAlpha(0.2f);
					findViewById(v.getId() + 10000000).setAlpha(0.2f);
					findViewById(v.getId() + 20000000).setAlpha(0.2f);
					findViewById(v.getId() + 30000000).setAlpha(0.2f);
				}
			});
			iv_tagtype3.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TextView tv_tagtypename=(TextView)findViewById(v.getId()-240000000+210000000);
					EditText et_tagtypename_custom=(EditText)findViewById(v.getId()-240000000+290000000);
					if("0.2" .equals(v.getAlpha()+"")){
						tv_tagtypename.setText("超赞~");
						Toast.makeText(getApplicationContext(),"超赞~",Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						// 添加自定义
						et_tagtypename_custom.setVisibility(View.VISIBLE);
						et_tagtypename_custom.setFocusable(true);  
						et_tagtypename_custom.setFocusableInTouchMode(true);    
						et_tagtypename_custom.requestFocus();  
						et_tagtypename_custom.requestFocusFromTouch();
					}else{
						tv_tagtypename.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et_tagtypename_custom.setVisibility(View.INVISIBLE);
					}
					// 其余的类型置灰
					findViewById(v.getId() - 10000000).setAlpha(0.2f);
					findViewById(v.getId() - 20000000).setAlpha(0.2f);
					findViewById(v.getId() + 10000000).setAlpha(0.2f);
					findViewById(v.getId() + 20000000).setAlpha(0.2f);
				}
			});
			iv_tagtype4.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TextView tv_tagtypename=(TextView)findViewById(v.getId()-250000000+210000000);
					EditText et_tagtypename_custom=(EditText)findViewById(v.getId()-250000000+290000000);
					if("0.2" .equals(v.getAlpha()+"")){
						tv_tagtypename.setText("赞~");
						Toast.makeText(getApplicationContext(),"赞~",Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						// 添加自定义
						et_tagtypename_custom.setVisibility(View.VISIBLE);
						et_tagtypename_custom.setFocusable(true);  
						et_tagtypename_custom.setFocusableInTouchMode(true);    
						et_tagtypename_custom.requestFocus();  
						et_tagtypename_custom.requestFocusFromTouch();
					}else{
						tv_tagtypename.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et_tagtypename_custom.setVisibility(View.INVISIBLE);
					}
					// 其余的类型置灰
					findViewById(v.getId() - 10000000).setAlpha(0.2f);
					findViewById(v.getId() - 20000000).setAlpha(0.2f);
					findViewById(v.getId() - 30000000).setAlpha(0.2f);
					findViewById(v.getId() + 10000000).setAlpha(0.2f);
				}
			});
			iv_tagtype5.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TextView tv_tagtypename=(TextView)findViewById(v.getId()-260000000+210000000);
					EditText et_tagtypename_custom=(EditText)findViewById(v.getId()-260000000+290000000);
					if("0.2" .equals(v.getAlpha()+"")){
						tv_tagtypename.setText("待进步~");
						Toast.makeText(getApplicationContext(),"待进步~",Toast.LENGTH_SHORT).show();
						findViewById(v.getId()).setAlpha(1.0f);
						// 添加自定义
						et_tagtypename_custom.setVisibility(View.VISIBLE);
						et_tagtypename_custom.setFocusable(true);  
						et_tagtypename_custom.setFocusableInTouchMode(true);    
						et_tagtypename_custom.requestFocus();  
						et_tagtypename_custom.requestFocusFromTouch();
					}else{
						tv_tagtypename.setText("");
						findViewById(v.getId()).setAlpha(0.2f);
						et_tagtypename_custom.setVisibility(View.INVISIBLE);
					}
					// 其余的类型置灰
					findViewById(v.getId() - 10000000).setAlpha(0.2f);
					findViewById(v.getId() - 20000000).setAlpha(0.2f);
					findViewById(v.getId() - 30000000).setAlpha(0.2f);
					findViewById(v.getId() - 40000000).setAlpha(0.2f);	
				}
			});
			// Gets the id that every type icon handler computes as its own id minus its offset
			// plus 210000000.
			tv_tagtypename.setId(210000000 + id);
			tv_tagtypename.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});
			et_tagtypename_custom.setId(290000000+id);
			et_tagtypename_custom.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});
			
			// 【TypeName】
			String typeName = cursor2.getString(cursor2.getColumnIndex("typename"));
			// save() stores label and note joined, so '赞~' with note 'ok' is saved as '赞~ok';
			// splitting on '~' gives '赞' and 'ok', the label is rebuilt as '赞~' and the icon with
			// that label is lit. A '~' at index 0, or none, leaves the label and note blank.
			if(!typeName.equals("")){
				if (typeName.indexOf("~") > 0) {
					String[] typeArr = typeName.split("\\~");
					typeName = typeArr[0] + "~";
					tv_tagtypename.setText(typeName);
					if(typeArr.length>1){
						et_tagtypename_custom.setText(typeArr[1]);
						et_tagtypename_custom.setVisibility(View.VISIBLE);
					}
					if (typeName.equals("亮点~")) 	view.findViewById(220000000+id).setAlpha(1f);
					else if (typeName.equals("有疑问~")) 	view.findViewById(230000000+id).setAlpha(1f);
					else if (typeName.equals("超赞~")) view.findViewById(240000000+id).setAlpha(1f);
					else if (typeName.equals("赞~")) view.findViewById(250000000+id).setAlpha(1f);
					else if (typeName.equals("待进步~")) view.findViewById(260000000+id).setAlpha(1f);
				}
			}
			
			// et_all_type holds the row's activity letter; the four activity icons sit 10000000 to
			// 40000000 above it, and each handler finds it by subtracting its own step.
			et_all_type.setId(400000000+id);
			iv_tiwen.setId(410000000+id);
			iv_houda.setId(420000000+id);
			iv_jiaoda.setId(430000000+id);
			iv_lida.setId(440000000+id);
			llt_icon_property.setId(490000000+id);
			
			iv_tiwen.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					EditText et=(EditText) findViewById(v.getId()-10000000);
					// A letter already set to another type blocks switching. Otherwise alpha 0.2
					// or 0.7 counts as off: a click sets the letter, lights the icon and shows the
					// panel, and the next click dims it to 0.7 and hides the panel without
					// clearing the letter.
					if (!et.getText().toString().equals("") && !et.getText().toString().contains("t")) {
						Toast.makeText(getApplicationContext(), "暂不允许更改类型~", Toast.LENGTH_SHORT).show();
					} else {
						if(v.getAlpha()==0.2f || v.getAlpha()==0.7f){
							et.setText("t");
							findViewById(v.getId()).setAlpha(1.0f);
							llt_icon_property.setVisibility(View.VISIBLE);
						}else{
							findViewById(v.getId()).setAlpha(0.7f);
							llt_icon_property.setVisibility(View.GONE);
						}
					}
				}
			});
			
			iv_houda.setOnClickListener(new View.OnClickListener(){
				@Override		
				public void onClick(View v) {
					EditText et=(EditText) findViewById(v.getId()-20000000);
					if (!et.getText().toString().equals("")&&!et.getText().toString().contains("h")) {
						Toast.makeText(getApplicationContext(),"暂不允许更改类型~", Toast.LENGTH_SHORT).show();
					} else {
						if(v.getAlpha()==0.2f || v.getAlpha()==0.7f){
							et.setText("h");
							findViewById(v.getId()).setAlpha(1.0f);
							llt_icon_property.setVisibility(View.VISIBLE);
							// The panel is inflated only when the container has no tag yet, and
							// the tag then records that one exists, so repeated clicks do not
							// stack panels.
							if (llt_icon_property.getTag() == null) {
								View view = inflater.inflate(R.layout.icon_houda_property, null);
								llt_icon_property.addView(view);
								llt_icon_property.setTag("houda");
							}
						}else{
							findViewById(v.getId()).setAlpha(0.7f);
							llt_icon_property.setVisibility(View.GONE);
						}
					}
				}
			});
			
			iv_jiaoda.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					EditText et=(EditText) findViewById(v.getId()-30000000);
					if (!et.getText().toString().equals("")&&!et.getText().toString().contains("j")) {
						Toast.makeText(getApplicationContext(), "暂不允许更改类型~", Toast.LENGTH_SHORT).show();
					} else {
						if(v.getAlpha()==0.2f || v.getAlpha()==0.7f){
							et.setText("j");
							findViewById(v.getId()).setAlpha(1.0f);
							llt_icon_property.setVisibility(View.VISIBLE);
							if (llt_icon_property.getTag() == null) {
								View view = inflater.inflate(R.layout.icon_jiaoda_property, null);
								llt_icon_property.addView(view);
								llt_icon_property.setTag("jiaoda");
							}
						}else{
							findViewById(v.getId()).setAlpha(0.7f);
							llt_icon_property.setVisibility(View.GONE);
						}
					}
				}
			});
			
			iv_lida.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					EditText et=(EditText) findViewById(v.getId()-40000000);
					if (!et.getText().toString().equals("")&&!et.getText().toString().contains("l")) {
						Toast.makeText(getApplicationContext(), "暂不允许更改类型~", Toast.LENGTH_SHORT).show();
					} else {
						if(v.getAlpha()==0.2f || v.getAlpha()==0.7f){
							et.setText("l");
							findViewById(v.getId()).setAlpha(1.0f);
							llt_icon_property.setVisibility(View.VISIBLE);
							if (llt_icon_property.getTag() == null) {
								View view = inflater.inflate(R.layout.icon_lida_property, null);
								llt_icon_property.addView(view);
								llt_icon_property.setTag("lida");
							}
						}else{
							findViewById(v.getId()).setAlpha(0.7f);
							llt_icon_property.setVisibility(View.GONE);
						}
					}
				}
			});
			
			// Thumbnail strip of this row, given the id 390000000+_id.
			all_llOtherElement.setId(390000000+id);
			
			// 标注内容
			String strContent30=cursor2.getString(cursor2.getColumnIndex("content"));
			// Content field at 300000000+_id; save() trims it and treats any non-blank text as a
			// reason to keep the row.
			et_all_tagcontent.setId(300000000 + id);
			et_all_tagcontent.setText(strContent30);
			et_all_tagcontent.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.layout_border2);
					} else {
						v.setBackgroundResource(R.drawable.bg_edittext);
					}
				}
			});

			String strAudio31=cursor2.getString(cursor2.getColumnIndex("audio"));
			et_all_tagaudio.setId(310000000 + id);
			et_all_tagaudio.setText(strAudio31);
			// The text field keeps the raw '|' list for save(); showEle adds thumbnails only for
			// entries whose files exist.
			showEle(strAudio31, 1, all_llOtherElement);

			String strPhoto32=cursor2.getString(cursor2.getColumnIndex("photo"));
			et_all_tagphoto.setId(320000000 + id);
			et_all_tagphoto.setText(strPhoto32);
			showEle(strPhoto32, 2, all_llOtherElement);

			String strVideo33=cursor2.getString(cursor2.getColumnIndex("video"));
			et_all_tagvideo.setId(330000000 + id);
			et_all_tagvideo.setText(strVideo33);
			showEle(strVideo33, 3, all_llOtherElement);

			// A positive saved rating shows the bar; save() hides it again when the rating is 0.
			float rating34=cursor2.getFloat(cursor2.getColumnIndex("rating"));
			rb_all_tagxx.setId(340000000 + id);
			if(rating34>0){
				rb_all_tagxx.setRating(rating34);
				rb_all_tagxx.setVisibility(View.VISIBLE);
			}
			
			// A double tap on the content field toggles the rating bar 40000000 ids above it
			// (340000000+_id). Returning false lets the EditText still handle the touch.
			et_all_tagcontent.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)){
						RatingBar rb=(RatingBar)findViewById(v.getId() + 40000000);
						if(rb.getVisibility()!=View.GONE){
							rb.setVisibility(View.GONE);
						}else{
							rb.setVisibility(View.VISIBLE);
						}
					}
					return false;
				}
			});

			// 会诊标注
			String content_jianyi=cursor2.getString(cursor2.getColumnIndex("content_jianyi"));
			String select_a=cursor2.getString(cursor2.getColumnIndex("select_a"));
			String select_b=cursor2.getString(cursor2.getColumnIndex("select_b"));
			float rating_1=cursor2.getFloat(cursor2.getColumnIndex("rating_1"));
			float rating_2=cursor2.getFloat(cursor2.getColumnIndex("rating_2"));
			float rating_3=cursor2.getFloat(cursor2.getColumnIndex("rating_3"));
			// Panel data for rows that have an activity letter; which of these fields the panel
			// shows depends on the letter.
			String activity_str=cursor2.getString(cursor2.getColumnIndex("activity_str"));
			
			// Type t: adds this row's minutime to the t total, dims the icon to 0.7, inflates the
			// panel and gives its views ids from 410100000 to 411900000 plus _id, which save()
			// reads back.
			if(activity_str.equals("t")){
				tiwenSeconds += IOUtil.strToSeconds(strMinuTime);
				et_all_type.setText("t");
				iv_tiwen.setAlpha(0.7f);
				View view1 = inflater.inflate(R.layout.icon_tiwen_property, null);
				llt_icon_property.addView(view1);
				
				RadioGroup radioGroupA=(RadioGroup)view1.findViewById(R.id.rg_tiwen_a);
				RadioButton radioButtonA1 = (RadioButton) view1.findViewById(R.id.rb_tiwen_a1);
				RadioButton radioButtonA2 = (RadioButton) view1.findViewById(R.id.rb_tiwen_a2);
				RadioButton radioButtonA3 = (RadioButton) view1.findViewById(R.id.rb_tiwen_a3);
				RadioButton radioButtonA4 = (RadioButton) view1.findViewById(R.id.rb_tiwen_a4);
				RadioButton radioButtonA5 = (RadioButton) view1.findViewById(R.id.rb_tiwen_a5);
        		
				RadioGroup radioGroupB=(RadioGroup)view1.findViewById(R.id.rg_tiwen_b);
        		RadioButton radioButtonB1 = (RadioButton) view1.findViewById(R.id.rb_tiwen_b1);
				RadioButton radioButtonB2 = (RadioButton) view1.findViewById(R.id.rb_tiwen_b2);
				RadioButton radioButtonB3 = (RadioButton) view1.findViewById(R.id.rb_tiwen_b3);
				RadioButton radioButtonB4 = (RadioButton) view1.findViewById(R.id.rb_tiwen_b4);
				RadioButton radioButtonB5 = (RadioButton) view1.findViewById(R.id.rb_tiwen_b5);
				RadioButton radioButtonB6 = (RadioButton) view1.findViewById(R.id.rb_tiwen_b6);
				
				RatingBar ratingBar1 = (RatingBar) view1.findViewById(R.id.rb_tiwen1);
        		RatingBar ratingBar2 = (RatingBar) view1.findViewById(R.id.rb_tiwen2);
        		RatingBar ratingBar3 = (RatingBar) view1.findViewById(R.id.rb_tiwen3);
        		
        		EditText et_tiwen_a = (EditText) view1.findViewById(R.id.et_tiwen_a);
            	EditText et_tiwen_b = (EditText) view1.findViewById(R.id.et_tiwen_b);
            	EditText et_tiwen = (EditText) view1.findViewById(R.id.et_tiwen);
            	
            	// Group, buttons, ratings and fields share the 4101xxxxx to 4119xxxxx range; the
            	// listeners below compare checked ids against these exact values.
            	radioGroupA.setId(410100000+id);
        		radioButtonA1.setId(410200000+id);
        		radioButtonA2.setId(410300000+id);
        		radioButtonA3.setId(410400000+id);
        		radioButtonA4.setId(410500000+id);
        		radioButtonA5.setId(410600000+id);
        		
        		radioGroupB.setId(410700000+id);
        		radioButtonB1.setId(410800000+id);
        		radioButtonB2.setId(410900000+id);
        		radioButtonB3.setId(411000000+id);
        		radioButtonB4.setId(411100000+id);
        		radioButtonB5.setId(411200000+id);
        		radioButtonB6.setId(411300000+id);
        		
        		ratingBar1.setId(411400000+id);
        		ratingBar2.setId(411500000+id);
        		ratingBar3.setId(411600000+id);
        		
        		et_tiwen_a.setId(411700000+id);
        		et_tiwen_b.setId(411800000+id);
        		et_tiwen.setId(411900000+id);
        		
        		et_tiwen.setText(content_jianyi);
        		et_tiwen_a.setText(select_a);
        		et_tiwen_b.setText(select_b);
        		ratingBar1.setRating(rating_1);
        		ratingBar2.setRating(rating_2);
        		ratingBar3.setRating(rating_3);
        		
        		// Each stored answer checks the radio button with the same text; an empty or
        		// unknown value leaves the group unchecked.
        		if(select_a.equals("是何")){
        			radioButtonA1.setChecked(true);
        		}
        		if(select_a.equals("如何")){
        			radioButtonA2.setChecked(true);
        		}
        		if(select_a.equals("为何")){
        			radioButtonA3.setChecked(true);
        		}
        		if(select_a.equals("若何")){
        			radioButtonA4.setChecked(true);
        		}
        		if(select_a.equals("由何")){
        			radioButtonA5.setChecked(true);
        		}
        		
        		if(select_b.equals("识记")){
        			radioButtonB1.setChecked(true);
        		}
        		if(select_b.equals("理解")){
        			radioButtonB2.setChecked(true);
        		}
        		if(select_b.equals("应用")){
        			radioButtonB3.setChecked(true);
        		}
        		if(select_b.equals("分析")){
        			radioButtonB4.setChecked(true);
        		}
        		if(select_b.equals("综合")){
        			radioButtonB5.setChecked(true);
        		}
        		if(select_b.equals("评价")){
        			radioButtonB6.setChecked(true);
        		}
            	// The answer field is the group id plus 1600000: 410100000+_id becomes
            	// 411700000+_id, the field save() stores as select_a.
            	radioGroupA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId==410200000+id)
	        				((EditText)findViewById(radioGroupA.getId()+1600000)).setText("是何");
        				if(checkedId==410300000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("如何");
	        				if(checkedId==410400000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("为何");
        				if(checkedId==410500000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("若何");
	        				if(checkedId==410600000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("由何");
					}
				});
            	// Group B adds 1100000: 410700000+_id becomes 411800000+_id, which save() stores
            	// as select_b.
            	radioGroupB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId==410800000+id)
	        				((EditText)findViewById(radioGroupB.getId()+1100000)).setText("识记");
        				if(checkedId==410900000+id)
        					((EditText)findViewById(radioGroupB.getId()+1100000)).setText("理解");
	        				if(checkedId==411000000+id)
        					((EditText)findViewById(radioGroupB.getId()+1100000)).setText("应用");
        				if(checkedId==411100000+id)
        					((EditText)findViewById(radioGroupB.getId()+1100000)).setText("分析");
	        				if(checkedId==411200000+id)
        					((EditText)findViewById(radioGroupB.getId()+1100000)).setText("综合");
	        				if(checkedId==411300000+id)
	        					((EditText)findViewById(radioGroupB.getId()+1100000)).setText("评价");
					}
				});
            	// The panel of a loaded type starts visible; the icon handlers hide or show it
            	// afterwards.
            	llt_icon_property.setVisibility(View.VISIBLE);
			}

			// Type h: the same id layout with a single group, so no 411800000 field exists and
			// save() writes an empty select_b.
			if(activity_str.equals("h")){
				houdaSeconds += IOUtil.strToSeconds(strMinuTime);
				et_all_type.setText("h");
				iv_houda.setAlpha(0.7f);
				View view1 = inflater.inflate(R.layout.icon_houda_property, null);
				llt_icon_property.addView(view1);
				// The tag marks the panel as present, so the h icon handler does not inflate a
				// second one.
				llt_icon_property.setTag("houda");
				
				RadioGroup radioGroupA=(RadioGroup)view1.findViewById(R.id.rg_houda_a);
				RadioButton radioButtonA1 = (RadioButton) view1.findViewById(R.id.rb_houda_a1);
				RadioButton radioButtonA2 = (RadioButton) view1.findViewById(R.id.rb_houda_a2);
				RadioButton radioButtonA3 = (RadioButton) view1.findViewById(R.id.rb_houda_a3);
				
				RatingBar ratingBar1 = (RatingBar) view1.findViewById(R.id.rb_houda1);
        		RatingBar ratingBar2 = (RatingBar) view1.findViewById(R.id.rb_houda2);
        		RatingBar ratingBar3 = (RatingBar) view1.findViewById(R.id.rb_houda3);
        		
        		EditText et_houda_a = (EditText) view1.findViewById(R.id.et_houda_a);
            	EditText et_houda = (EditText) view1.findViewById(R.id.et_houda);
            	
            	radioGroupA.setId(410100000+id);
        		radioButtonA1.setId(410200000+id);
        		radioButtonA2.setId(410300000+id);
        		radioButtonA3.setId(410400000+id);
        		
        		ratingBar1.setId(411400000+id);
        		ratingBar2.setId(411500000+id);
        		ratingBar3.setId(411600000+id);
        		
        		et_houda_a.setId(411700000+id);
        		et_houda.setId(411900000+id);
        		
        		et_houda.setText(content_jianyi);
        		et_houda_a.setText(select_a);
        		ratingBar1.setRating(rating_1);
        		ratingBar2.setRating(rating_2);
        		ratingBar3.setRating(rating_3);
        		
        		// Three possible answers, matched by exact text as in the t panel.
        		if(select_a.equals("教师提问后")){
        			radioButtonA1.setChecked(true);
        		}
        		if(select_a.equals("学生回答前")){
        			radioButtonA2.setChecked(true);
        		}
        		if(select_a.equals("教师反馈前")){
        			radioButtonA3.setChecked(true);
        		}
        		
            	// Same +1600000 step from the group to its answer field as the t panel.
            	radioGroupA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId==410200000+id)
	        				((EditText)findViewById(radioGroupA.getId()+1600000)).setText("教师提问后");
        				if(checkedId==410300000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("学生回答前");
	        				if(checkedId==410400000+id)
	        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("教师反馈前");
					}
				});
            	llt_icon_property.setVisibility(View.VISIBLE);
			}

			// Type j: two groups laid out with the same ids and offsets as type t.
			if(activity_str.equals("j")){
				jiaodaSeconds += IOUtil.strToSeconds(strMinuTime);
				et_all_type.setText("j");
				iv_jiaoda.setAlpha(0.7f);
				View view1 = inflater.inflate(R.layout.icon_jiaoda_property, null);
				llt_icon_property.addView(view1);
				llt_icon_property.setTag("jiaoda");
				
				RadioGroup radioGroupA=(RadioGroup)view1.findViewById(R.id.rg_jiaoda_a);
				RadioButton radioButtonA1 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_a1);
				RadioButton radioButtonA2 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_a2);
				RadioButton radioButtonA3 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_a3);
				RadioButton radioButtonA4 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_a4);
				RadioButton radioButtonA5 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_a5);
        		
				RadioGroup radioGroupB=(RadioGroup)view1.findViewById(R.id.rg_jiaoda_b);
        		RadioButton radioButtonB1 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_b1);
				RadioButton radioButtonB2 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_b2);
				RadioButton radioButtonB3 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_b3);
				RadioButton radioButtonB4 = (RadioButton) view1.findViewById(R.id.rb_jiaoda_b4);
				
				RatingBar ratingBar1 = (RatingBar) view.findViewById(R.id.rb_jiaoda1);
        		RatingBar ratingBar2 = (RatingBar) view.findViewById(R.id.rb_jiaoda2);
        		RatingBar ratingBar3 = (RatingBar) view.findViewById(R.id.rb_jiaoda3);
        		
        		EditText et_jiaoda_a = (EditText) view.findViewById(R.id.et_jiaoda_a);
            	EditText et_jiaoda_b = (EditText) view.findViewById(R.id.et_jiaoda_b);
            	EditText et_jiaoda = (EditText) view.findViewById(R.id.et_jiaoda);
            	
            	// Reusing the t offsets lets save() read any type's panel with one set of lookups.
            	radioGroupA.setId(410100000+id);
        		radioButtonA1.setId(410200000+id);
        		radioButtonA2.setId(410300000+id);
        		radioButtonA3.setId(410400000+id);
        		radioButtonA4.setId(410500000+id);
        		radioButtonA5.setId(410600000+id);
        		
        		radioGroupB.setId(410700000+id);
        		radioButtonB1.setId(410800000+id);
        		radioButtonB2.setId(410900000+id);
        		radioButtonB3.setId(411000000+id);
        		radioButtonB4.setId(411100000+id);
        		
        		ratingBar1.setId(411400000+id);
        		ratingBar2.setId(411500000+id);
        		ratingBar3.setId(411600000+id);
        		
        		et_jiaoda_a.setId(411700000+id);
        		et_jiaoda_b.setId(411800000+id);
        		et_jiaoda.setId(411900000+id);
        		
        		et_jiaoda.setText(content_jianyi);
        		et_jiaoda_a.setText(select_a);
        		et_jiaoda_b.setText(select_b);
        		ratingBar1.setRating(rating_1);
        		ratingBar2.setRating(rating_2);
        		ratingBar3.setRating(rating_3);
        		
        		if(select_a.equals("个体")){
        			radioButtonA1.setChecked(true);
        		}
        		if(select_a.equals("小组")){
        			radioButtonA2.setChecked(true);
        		}
        		if(select_a.equals("全班男生")){
        			radioButtonA3.setChecked(true);
        		}
        		if(select_a.equals("全班女生")){
        			radioButtonA4.setChecked(true);
        		}
        		if(select_a.equals("全班学生")){
        			radioButtonA5.setChecked(true);
        		}
        		
        		if(select_b.equals("举手点答")){
        			radioButtonB1.setChecked(true);
        		}
        		if(select_b.equals("针对性点名")){
        			radioButtonB2.setChecked(true);
        		}
        		if(select_b.equals("轮流回答")){
        			radioButtonB3.setChecked(true);
        		}
        		if(select_b.equals("其他")){
        			radioButtonB4.setChecked(true);
        		}
        		
            	radioGroupA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId==410200000+id)
	        				((EditText)findViewById(radioGroupA.getId()+1600000)).setText("个体");
        				if(checkedId==410300000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("小组");
	        				if(checkedId==410400000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("全班男生");
        				if(checkedId==410500000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("全班女生");
	        				if(checkedId==410600000+id)
        					((EditText)findViewById(radioGroupA.getId()+1600000)).setText("全班学生");
					}
				});
            	radioGroupB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId==410800000+id)
	        				((EditText)findViewById(radioGroupB.getId()+1100000)).setText("举手点答");
        				if(checkedId==410900000+id)
        					((EditText)findViewById(radioGroupB.getId()+1100000)).setText("针对性点名");
	        				if(checkedId==411000000+id)
        					((EditText)findViewById(radioGroupB.getId()+1100000)).setText("轮流回答");
        				if(checkedId==411100000+id)
        					((EditText)findViewById(radioGroupB.getId()+1100000)).setText("其他");
					}
				});
            	llt_icon_property.setVisibility(View.VISIBLE);
			}

			// Type l: a checkbox list instead of radio groups; select_a holds the checked words,
			// each followed by '#'.
			if(activity_str.equals("l")){
				lidaSeconds += IOUtil.strToSeconds(strMinuTime);
				et_all_type.setText("l");
				iv_lida.setAlpha(0.7f);
				View view1 = inflater.inflate(R.layout.icon_lida_property, null);
				llt_icon_property.addView(view1);
				llt_icon_property.setTag("lida");
				
				CheckBox cb_lida_A1=(CheckBox)view1.findViewById(R.id.cb_lida_a1);
				CheckBox cb_lida_A2=(CheckBox)view1.findViewById(R.id.cb_lida_a2);
				CheckBox cb_lida_A3=(CheckBox)view1.findViewById(R.id.cb_lida_a3);
				CheckBox cb_lida_A4=(CheckBox)view1.findViewById(R.id.cb_lida_a4);
				CheckBox cb_lida_A5=(CheckBox)view1.findViewById(R.id.cb_lida_a5);
				CheckBox cb_lida_A6=(CheckBox)view1.findViewById(R.id.cb_lida_a6);
				CheckBox cb_lida_A7=(CheckBox)view1.findViewById(R.id.cb_lida_a7);
				CheckBox cb_lida_A8=(CheckBox)view1.findViewById(R.id.cb_lida_a8);
				CheckBox cb_lida_A9=(CheckBox)view1.findViewById(R.id.cb_lida_a9);
				CheckBox cb_lida_A10=(CheckBox)view1.findViewById(R.id.cb_lida_a10);
        		
				RatingBar ratingBar1 = (RatingBar) view1.findViewById(R.id.rb_lida1);
        		RatingBar ratingBar2 = (RatingBar) view1.findViewById(R.id.rb_lida2);
        		RatingBar ratingBar3 = (RatingBar) view1.findViewById(R.id.rb_lida3);
        		
        		EditText et_lida_a = (EditText) view1.findViewById(R.id.et_lida_a);
            	EditText et_lida = (EditText) view1.findViewById(R.id.et_lida);
            	
        		// Only ratings and the two text fields get row ids; save() finds no 411800000
        		// field for this type and writes an empty select_b.
        		ratingBar1.setId(411400000+id);
        		ratingBar2.setId(411500000+id);
        		ratingBar3.setId(411600000+id);
        		
        		et_lida_a.setId(411700000+id);
        		et_lida.setId(411900000+id);
        		
        		et_lida.setText(content_jianyi);
        		et_lida_a.setText(select_a);
        		ratingBar1.setRating(rating_1);
        		ratingBar2.setRating(rating_2);
        		ratingBar3.setRating(rating_3);
        		
        		// Restored with contains, so the order in the stored text does not matter:
        		// '表扬#追问#' checks the third and seventh boxes.
        		if(select_a.contains("肯定")){
        			cb_lida_A1.setChecked(true);
        		}
        		if(select_a.contains("否定")){
        			cb_lida_A2.setChecked(true);
        		}
        		if(select_a.contains("表扬")){
        			cb_lida_A3.setChecked(true);
        		}
        		if(select_a.contains("代答")){
        			cb_lida_A4.setChecked(true);
        		}
        		if(select_a.contains("引答")){
        			cb_lida_A5.setChecked(true);
        		}
        		if(select_a.contains("澄清")){
        			cb_lida_A6.setChecked(true);
        		}
        		if(select_a.contains("追问")){
        			cb_lida_A7.setChecked(true);
        		}
        		if(select_a.contains("转问")){
        			cb_lida_A8.setChecked(true);
        		}
        		if(select_a.contains("反问")){
        			cb_lida_A9.setChecked(true);
        		}
        		if(select_a.contains("悬置")){
        			cb_lida_A10.setChecked(true);
        		}
        		
            	// Attached after the boxes are restored; attached earlier, each restored check
            	// would append its word a second time. Checking appends the word plus '#',
            	// unchecking removes it: with '肯定#' present, checking 表扬 gives '肯定#表扬#', and
            	// unchecking 肯定 then leaves '表扬#'.
            	cb_lida_A1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"肯定#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("肯定#", ""));
        				}
					}
				});
            	cb_lida_A2.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"否定#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("否定#", ""));
        				}
					}
				});
            	cb_lida_A3.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"表扬#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("表扬#", ""));
        				}
					}
				});
            	cb_lida_A4.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"代答#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("代答#", ""));
        				}
					}
				});
            	cb_lida_A5.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"引答#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("引答#", ""));
        				}
					}
				});
            	cb_lida_A6.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"澄清#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("澄清#", ""));
        				}
					}
				});
            	cb_lida_A7.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"追问#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("追问#", ""));
        				}
					}
				});
            	cb_lida_A8.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"转问#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("转问#", ""));
        				}
					}
				});
            	cb_lida_A9.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"反问#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("反问#", ""));
        				}
					}
				});
            	cb_lida_A10.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							et_lida_a.setText(et_lida_a.getText().toString()+"悬置#");
        				}else{
        					et_lida_a.setText(et_lida_a.getText().toString().replace("悬置#", ""));
        				}
					}
				});
            	
            	llt_icon_property.setVisibility(View.VISIBLE);
			}
			
			// ll here is the local variable: the design block found above, or the screen's list.
			ll.addView(view);
		}
		// The four totals below are set after the loop, so they include every loaded row; later
		// edits do not change them.
		cursor2.close();
		
		
		// 加载完成后加上时间
		tv_tiwen_time.setText("提问时间：" + IOUtil.secondsToStr(tiwenSeconds));
		tv_houda_time.setText("候答时间：" + IOUtil.secondsToStr(houdaSeconds));
		tv_jiaoda_time.setText("叫答时间：" + IOUtil.secondsToStr(jiaodaSeconds));
		tv_lida_time.setText("理答时间：" + IOUtil.secondsToStr(lidaSeconds));

		// 无论如何都要保存数据
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(true);
			}
		});
	}
	
	/**
	 * Returns a listener that adds a '（）label：' line to et_tagcontent_2 and puts the cursor inside
	 * the brackets.
	 */
	private OnClickListener taping(){
		return new OnClickListener(){
			@Override
			public void onClick(View v) {
				TextView tv=(TextView)v;
				String s;
				// Blank or whitespace-only text gets no leading newline: for a blank field and
				// label 'A' the text becomes '（）A：' and the cursor goes to index 1, between the
				// brackets.
				if(et_tagcontent_2.getText().toString().trim().equals("")){
					s=et_tagcontent_2.getText().toString()+"（）"+tv.getText().toString()+"：";
				}else{
					s=et_tagcontent_2.getText().toString()+"\n"+"（）"+tv.getText().toString()+"：";
				}
				et_tagcontent_2.setText(s);
				et_tagcontent_2.requestFocus();
				et_tagcontent_2.setSelection(s.lastIndexOf("）"));
			}
		};
	}

	/**
	 * Turns a stored '|' list into thumbnails in the given layout. Each entry is a path relative
	 * to saveDir without extension; type 1 looks for .mp3, 2 for .jpg and 3 for .mp4, and entries
	 * whose file is missing are skipped.
	 */
	private void showEle(final String strPhoto, int type, LinearLayout llOtherElement) {
		String[] arr = strPhoto.split("\\|");
		if (type == 1) {
			// 音频
			if (arr.length >= 1) {
				// Splitting '|1234567890123/42|1234567890123/43' gives an empty first element and
				// two entries, so the loop starts at 1; an empty list yields one empty element and
				// no thumbnails.
				for (int m = 1; m < arr.length; m++) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inSampleSize = 100;
					if (new File(saveDir + arr[m]+".mp3" ).exists()) {
						photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.mp3));
						ImageView iv_image = new ImageView(getApplicationContext());
						iv_image.setLayoutParams(new android.view.ViewGroup.LayoutParams(70,80));
						iv_image.setImageBitmap(photo);
						// substring(14) drops the first 14 characters, which is pDir when its
						// folder name has 13 characters: '1234567890123/42' gives id 42. The
						// handlers then rebuild the path from the current pDir and that id.
						iv_image.setId(Integer.parseInt(arr[m].substring(14)));
						iv_image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW );
							Uri uri = Uri.fromFile(new File(saveDir + pDir+v.getId()+".mp3"));
							intent.setDataAndType(uri, "audio/*" );
							startActivity(intent);
							}
						});
						iv_image.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(final View v) {
							new AlertDialog.Builder(Show6Activity.this)
							.setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir + pDir+v.getId() + ".mp3");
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
				for (int m = 1; m < arr.length; m++) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					// inSampleSize 100 decodes a small thumbnail; the decoder rounds the factor
					// down to a power of two, 64.
					option.inSampleSize = 100;
					if (new File(saveDir + arr[m]+".jpg" )
					.exists()) {
					photo = BitmapFactory.decodeFile(saveDir +
					arr[m]+".jpg", option);
					ImageView iv_image = new ImageView(getApplicationContext());
					iv_image.setLayoutParams(new android.view.ViewGroup.LayoutParams(70,80));
					iv_image.setImageBitmap(photo);
					iv_image.setId(Integer.parseInt(arr[m].substring(14)));
					iv_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
					ArrayList<HashMap<String, String>> listItem=new ArrayList<HashMap<String,String>>();
					HashMap<String, String> map1=new HashMap<String, String>();
					map1.put("ItemName", "直接打开");
					HashMap<String, String> map2=new HashMap<String, String>();
					map2.put("ItemName", "使用画图板打开");
					listItem.add(map1);
					listItem.add(map2);
					String[] from={"ItemName"};
					int[] to={android.R.id.text1};
					SimpleAdapter adapter=new SimpleAdapter(
							Show6Activity.this,
							listItem,
							android.R.layout.select_dialog_item,
							from, to);
					final ListView mListview = new ListView(Show6Activity.this);
					mListview.setAdapter(adapter);
					final AlertDialog dialog = new AlertDialog.Builder(Show6Activity.this)
							.setIcon(android.R.drawable.ic_input_delete)
							.setView(mListview).create();
					mListview.setOnItemClickListener(new OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
						// Item 0 opens the image in another app; item 1 opens it in PaintActivity
						// with request code 9, which onActivityResult does not handle, so no
						// thumbnail is added on return.
						if(position==0){
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW );
							Uri uri = Uri.fromFile(new File(saveDir + pDir+v.getId()+".jpg"));
							intent.setDataAndType(uri, "image/*" );
							startActivity(intent);
							dialog.dismiss();
						}else{
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), PaintActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("imgPath", saveDir + pDir+v.getId()+".jpg");
							intent.putExtras(bundle);
							startActivityForResult(intent, 9);
							dialog.dismiss();
						}
					}});
					dialog.show();
					}
					});
					iv_image.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						new AlertDialog.Builder(Show6Activity.this)
								.setTitle("确定删除吗？")
								.setMessage("删除后无法恢复~")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setNegativeButton("取消", null)
								.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir + pDir+v.getId() +".jpg");
											if (file.exists()) {
												file.delete();
										}
									}
								}).show();
								return true;
							}
						});
						llOtherElement.addView(iv_image);
					}}
				}
			} else if (type == 3) {
			// video
				if (arr.length >= 1) {
					for (int m = 1; m < arr.length; m++) {
						BitmapFactory.Options option = new BitmapFactory.Options();
						option.inSampleSize = 100;
						// Video thumbnails show a fixed icon; tapping plays saveDir+pDir+id+'.mp4'
						// and a confirmed long press deletes that file.
						if (new File(saveDir + arr[m]+".mp4" )
								.exists()) {
							// 指定图片
							photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.video));
							// 创建一个imageview对象用来显示photo
							ImageView iv_image = new ImageView(getApplicationContext());
							// 设置imageview的宽与高
							iv_image.setLayoutParams(new android.view.ViewGroup.LayoutParams(70,80));
							// photo设置到imageview上
							iv_image.setImageBitmap(photo);
							// 给每个创建的图片设置ID，这个ID取/后面的部分
							iv_image.setId(Integer.parseInt(arr[m].substring(14)));
							iv_image.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW );
								Uri uri = Uri.fromFile(new File(saveDir + pDir+v.getId()+".mp4"));
								intent.setDataAndType(uri, "video/*" );
								startActivity(intent);
							}});
					// 长按事件
					iv_image.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(final View v) {
						new AlertDialog.Builder(Show6Activity.this)
							.setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir + pDir+v.getId() +".mp4");
											if (file.exists()) {
												file.delete();
											}
										}
									}).show();
									return true;
								}
								});
							// 插入到标注框中
							llOtherElement.addView(iv_image);
						}
					}
				}
			}
		}

	/**
	 * Loads the course_record row for pid into the title, the record-level fields and thumbnails,
	 * sets pDir, subjectId, isUploaded and totalScore, and builds the two-row score table. It
	 * expects that row to exist.
	 */
	private void addEvaluate() {
		Cursor cursor = db.rawQuery("select * from course_record where _id=?",new String[] { pid });
		cursor.moveToFirst();
		// The title is school, teacher and outline joined by '->', with '|#|' removed from school
		// and outline, then the record name when non-empty, then an upload marker: for example
		// 'S->T->O->N [已上传]'.
		String title = cursor.getString(cursor.getColumnIndex("schoolname")).replace("|#|", "");
		title += "->";
		title += cursor.getString(cursor.getColumnIndex("teachername"));
		title += "->";
		title +=cursor.getString(cursor.getColumnIndex("outlinename")).replace("|#|", "");
		if (!cursor.getString(cursor.getColumnIndex("name")).equals("")) {
			title += "->" + cursor.getString(cursor.getColumnIndex("name"));
		}
		// Also stored in the field, where the options menu reads it to decide on the export item.
		serverCourseId=cursor.getString(cursor.getColumnIndex("servercourseid"));
		if(!serverCourseId.equals("0")){
			title +=" [已上传]";
		}else{
			title +=" [未上传]";
		}
		tv_showTitle.setText(title);
		// pDir is set here; the capture handlers and showEle calls made afterwards depend on it.
		pDir = cursor.getString(cursor.getColumnIndex("currenttimemillis")) + "/";
	
		// entire_record
		String entireRecord = cursor.getString(cursor.getColumnIndex("entire_record"));
		File f=new File(saveDir + entireRecord + ".mp3");
		// The whole-record audio thumbnail appears only when entire_record is non-empty and its
		// mp3 exists; its id is again substring(14) of the stored entry.
		if (!entireRecord.equals("") && f.exists()) {
			LinearLayout llt = (LinearLayout) findViewById(R.id.tv_entire_record);
			ImageView iv_image = new ImageView(getApplicationContext());
			iv_image.setLayoutParams(new android.view.ViewGroup.LayoutParams( 70, 80));
			iv_image.setImageBitmap(BitmapFactory.decodeStream( getResources().openRawResource(R.drawable.yinpin)));
			iv_image.setId(Integer.parseInt(entireRecord.substring(14)));
			
			iv_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(new File(saveDir + pDir + v.getId()+ ".mp3"));
					intent.setDataAndType(uri, "audio/*");
					startActivity(intent);
				}
			});
			iv_image.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(Show6Activity.this).setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir + pDir+ v.getId() + ".mp3");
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
		// ev_content_1
		String strContent_1=cursor.getString(cursor.getColumnIndex("ev_content_1"));
		et_tagcontent_1.setText(strContent_1);
		// ev_content_2
		String strContent_2=cursor.getString(cursor.getColumnIndex("ev_content_2"));
		et_tagcontent_2.setText(strContent_2);
		// ev_content_3
		String strContent_3=cursor.getString(cursor.getColumnIndex("ev_content_3"));
		et_tagcontent_3.setText(strContent_3);
		// ev_content_4
		String strContent_4=cursor.getString(cursor.getColumnIndex("ev_content_4"));
		et_tagcontent_4.setText(strContent_4);
		// ev_content_5
		String strContent_5=cursor.getString(cursor.getColumnIndex("ev_content_5"));
		et_tagcontent_5.setText(strContent_5);
		// ev_audio
		String strAudio = cursor.getString(cursor.getColumnIndex("ev_audio"));
		// Each '|' list is copied into its hidden field for save() and then drawn by showEle into
		// the record-level strip.
		et_tagaudio.setText(strAudio);
		showEle(strAudio, 1, llOtherElement);
		// ev_photo
		String strPhoto= cursor.getString(cursor.getColumnIndex("ev_photo"));
		et_tagphoto.setText(strPhoto);
		showEle(strPhoto, 2, llOtherElement);
		// ev_video
		String strVideo = cursor.getString(cursor.getColumnIndex("ev_video"));
		et_tagvideo.setText(strVideo);
		showEle(strVideo, 3, llOtherElement);

		// servercourseid
		String scId=cursor.getString(cursor.getColumnIndex("servercourseid"));
		// Any servercourseid other than '0' marks the record as uploaded for the upload dialog
		// text.
		if (!scId.equals("0")) {
			isUploaded = true;
		}
		//totalscore
		totalScore = cursor.getInt(cursor.getColumnIndex("totalscore"));
		// A stored total of 0 leaves the summary line hidden.
		if(totalScore!=0){
			tv_totalscore.setText("本课整体评分："+totalScore+"分");
			tv_totalscore.setVisibility(View.VISIBLE);
		}
		// evaluatestr
		String evaluateStr = cursor.getString(cursor.getColumnIndex("evaluatestr" ));
		// Without stored scores evaluateArr stays null; the check in the loop tests evaluateStr
		// first, so the array is not indexed then.
		if (evaluateStr != null && !evaluateStr.equals( "")) {
			evaluateArr = evaluateStr.split("\\|");
		}
		// 绑定评价的列表
		if(!cursor.getString(cursor.getColumnIndex("outlineid")).equals("")){
			xrpEvaluate = getResources().getXml(R.xml.evaluate);
			// substring(2, 4) takes characters 2 and 3, so outlineid 'ab12cd' gives subjectId
			// '12'; outlineid needs at least 4 characters.
			subjectId = cursor.getString(cursor.getColumnIndex("outlineid")).substring(2, 4);
			listItems = EvaluateUtil.getList(xrpEvaluate, subjectId);
		}
		
		TableRow tableRow1 = new TableRow(this);
		TableRow tableRow2 = new TableRow(this);
		// Cells cycle through three colours by index, so items 0, 3 and 6 share c1.
		int[] res = new int[] { R.color.c1, R.color.c2, R.color.c3 };
		for (int i = 0; i < listItems.size(); i++) {
			Map<String, String> map = listItems.get(i);
			TextView tv = new TextView(this);
			tv.setText(map.get("name"));
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(res[i % res.length]);
			tableRow1.addView(tv);

			EditText et = new EditText(this);
			// The item id from the XML becomes the field's view id, and evaluateEtId records it so
			// the total and save() can find each score field.
			int id = Integer.parseInt(map.get("id"));
			evaluateEtId.add(id);
			et.setId(id);
			et.setHint(map.get("score"));
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setBackgroundResource(res[i % res.length]);
			et.setGravity(Gravity.CENTER);
			// At most two digits can be typed; values over 10 are clamped when the field loses
			// focus.
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
			// The stored string starts with "|", so element 0 of the split is empty and item i is
			// at i + 1. "|8|0|10" gives ["", "8", "0", "10"]. A stored 0 is left blank so the hint
			// shows.
			// Items beyond the stored scores (the subject changed through 编辑标题) stay blank too.
			if (evaluateStr != null && !evaluateStr.equals("") && i+1 < evaluateArr.length && !evaluateArr[i+1].equals("0")) {
				et.setText(evaluateArr[i + 1]);
			}
			// On focus loss the field is clamped to 10 and the total recomputed from all score
			// fields, blanks counting 0: 8, blank and 12 become 8, 0 and 10 for a total of 18.
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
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
							EditText et = (EditText) findViewById(evaluateEtId.get(i));
							String str = et.getText().toString();
							int score = 0;
							if (!str.equals("")) {
								score = Integer.parseInt(str);
							}
							totalScore += score;
						}
						// The result goes into the read-only total field, written as '18分' for the
						// example above.
						EditText et =(EditText) findViewById(999999999);
						et.setText(totalScore+"分");
					}
				}
			});
			tableRow2.addView(et);
		}
		// The total column exists only when there are items, so the focus handler's lookup of
		// 999999999 finds it whenever that handler exists.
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
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
			// Shows the stored total until a score field loses focus and recomputes it.
			if (totalScore != 0) {
				et.setText(totalScore+"分");
			}
			tableRow2.addView(et);
		}
		tl.addView(tableRow1);
		tl.addView(tableRow2);
		cursor.close();
	}

	/**
	 * Writes the screen back to the database: scores and the record-level texts to course_record,
	 * then each listed detail row is either deleted when empty or updated. tip only controls the
	 * closing toast.
	 */
	private void save(boolean tip) {
		// 评价部分
		String evaluate = "";
		int totalscore = 0;
		// A blank score counts as 0 and is still written, which keeps positions aligned with the
		// items: 7, blank, 9 give '|7|0|9' with total 16.
		for (int i = 0; i < evaluateEtId.size(); i++) {
			EditText et = (EditText) findViewById(evaluateEtId.get(i));
			String str = et.getText().toString();
			int score = 0;
			if (!str.equals("")) {
				score = Integer.parseInt(str);
			}
			evaluate += "|" + score;
			totalscore += score;
		}
		// totalscore is recomputed here from the fields rather than taken from the totalScore
		// field.
		ContentValues values = new ContentValues();
		values.put("evaluatestr", evaluate);
		values.put("totalscore", totalscore+"");
		values.put("ev_content_1", et_tagcontent_1.getText().toString());
		values.put("ev_content_2", et_tagcontent_2.getText().toString());
		values.put("ev_content_3", et_tagcontent_3.getText().toString());
		values.put("ev_content_4", et_tagcontent_4.getText().toString());
		values.put("ev_content_5", et_tagcontent_5.getText().toString());
		values.put("ev_photo", et_tagphoto.getText().toString());
		values.put("ev_audio", et_tagaudio.getText().toString());
		values.put("ev_video", et_tagvideo.getText().toString());
		db.update("course_record", values, "_id=?",new String[] { pid });

		// 标注部分
		for (int i = 0; i < tagContentIdList.size(); i++) {
			Boolean t=false;
			// Each row's views are found with the offsets onCreate assigned to that _id.
			int id = tagContentIdList.get(i);
			EditText et_name=(EditText)findViewById(700000000+id);
			TextView tv_tagbiaoshi=(TextView)findViewById(720000000+id);
			EditText et_tagbiaoshi_id=(EditText)findViewById(730000000+id);
			TextView tv_time=(TextView)findViewById(100000000+id);
			TextView tv_minutime=(TextView)findViewById(110000000+id);
			TextView tv_typename=(TextView)findViewById(210000000+id);
			EditText et_typename_custom=(EditText)findViewById(290000000+id);
			EditText et_all_content=(EditText)findViewById(300000000+id);
			EditText et_all_audio=(EditText)findViewById(310000000+id);
			EditText et_all_photo=(EditText)findViewById(320000000+id);
			EditText et_all_video=(EditText)findViewById(330000000+id);
			RatingBar rb_all_tagxx=(RatingBar)findViewById(340000000+id);
			
			EditText et_all_type=(EditText)findViewById(400000000+id);
			String activity_str=et_all_type.getText().toString();
			RatingBar rb1=(RatingBar)findViewById(411400000+id);
			RatingBar rb2=(RatingBar)findViewById(411500000+id);
			RatingBar rb3=(RatingBar)findViewById(411600000+id);
			EditText et_a=(EditText)findViewById(411700000+id);
			EditText et_b=(EditText)findViewById(411800000+id);
			EditText et_jianyi=(EditText)findViewById(411900000+id);
			
			// 有填任何内容都要保留，都为空时代表没有需要保存的条目了
			if(et_name.getText().toString().trim().equals("")){
				// Blank names and zero ratings are hidden again, matching how onCreate shows a
				// freshly loaded row.
				et_name.setVisibility(View.GONE);
			}
			if(rb_all_tagxx.getRating()==0){
				rb_all_tagxx.setVisibility(View.GONE);
			}
			
			// t marks a row with content: non-blank text, any media entry, a non-zero rating, or a
			// type letter other than 'a'.
			if (!et_all_content.getText().toString().trim().equals("")
					|| !et_all_audio.getText().toString().equals("")
					|| !et_all_photo.getText().toString().equals("")
					|| !et_all_video.getText().toString().equals("")
					|| rb_all_tagxx.getRating() != 0
					|| !activity_str.equals("a")) {
				t=true;
			}
			
			// A row is deleted only when t is false, the name is empty, the mark text is still
			// '请选择' and no type label is set; any one of these keeps it.
			if(!t && et_name.getText().toString().equals("") && 
					tv_tagbiaoshi.getText().toString().equals("请选择")&&tv_typename.getText().toString().equals("")){
				db.delete("course_record_detail_5", "_id=?",new String[]{id+""});
			}else{
				ContentValues values1 = new ContentValues();
				values1.put("pid", pid);
				values1.put("name", et_name.getText().toString());
				values1.put("biaoshi", tv_tagbiaoshi.getText().toString());
				values1.put("biaoshi_id", et_tagbiaoshi_id.getText().toString());
				values1.put("time", tv_time.getText().toString());
				values1.put("minutime", tv_minutime.getText().toString());
				
				// Label and note are stored as one string; onCreate splits them again on '~'.
				values1.put("typename", tv_typename.getText().toString()+ et_typename_custom.getText().toString());
			
				String content = et_all_content.getText().toString().trim();
				String audio = et_all_audio.getText().toString();
				String photo = et_all_photo.getText().toString();
				String video = et_all_video.getText().toString();
				String rating = rb_all_tagxx.getRating() + "";
				values1.put("content", content);
				values1.put("audio", audio);
				values1.put("photo", photo);
				values1.put("video", video);
				values1.put("rating", rating);
				
				// The panel fields exist only for a point whose activity type was chosen.
				if(rb1 != null){
				values1.put("rating_1", rb1.getRating()+"");
				values1.put("rating_2", rb2.getRating()+"");
				values1.put("rating_3", rb3.getRating()+"");
				values1.put("select_a", et_a.getText().toString());
				if(et_b!=null){
					values1.put("select_b", et_b.getText().toString());
				}else{
					values1.put("select_b", "");
				}
				values1.put("content_jianyi", et_jianyi.getText().toString());
				}
				
				// The update is keyed by the row _id; pid is rewritten with the value it already
				// has.
				db.update("course_record_detail_5", values1, "_id=?",new String[] { id + "" });
			}
		}
		if (tip) {
			Toast.makeText(getApplicationContext(), "保存成功~", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Upload runs in two stages. A worker thread builds the package, and uploadHandler starts the HTTP
	 * upload on the main thread once message 2 arrives.
	 */
	private void startUpload() {
		// The dialog cannot be cancelled by the user; uploadHandler closes it on either message.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在生成听课包，请稍后~");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Saving first makes the database, which the worker serialises to XML, match the screen.
		save(false);
		new Thread() {
			public void run() {
				Cursor cursor = db.rawQuery("select * from course_record where _id=?", new String[] { pid });
				cursor.moveToFirst();
				// A missing folder sends message 3 instead of building anything.
				if (new File(saveDir + pDir).exists()) {
					File f = new File(saveDir + pDir);
					File[] arr = f.listFiles();
					for (int i = 0; i < arr.length; i++) {
						// Files with '.raw' in the name after its first character are deleted
						// before zipping, so raw recordings are not packed.
						if(arr[i].getName().lastIndexOf(".raw")>0){
							arr[i].delete();
						}
					}
					
					// 提交一些公用信息
					String[] courseColumn = new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseColumn[i] = cursor.getColumnName(i);
					}
					Document doc = null;
					Element root = null;
					// course_record.xml gets a course root with one child per column of the row,
					// named after the column and holding its text, plus a deviceId_IMEI child.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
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
						element.setTextContent(cursor.getString(cursor.getColumnIndex(courseColumn[i])));
						root.appendChild(element);
					}
					// 添加设备IMEI
					Element element = doc.createElement("deviceId_IMEI");
					element.setTextContent(((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId());
					root.appendChild(element);
					// 保存
					XmlUtil.saveXml(saveDir + pDir + "/course_record.xml",doc);
					// 提交详细信息
					cursor = db.rawQuery("select * from course_record_detail_5 where pid=?", new String[] { pid });
					// course_record_detail.xml gets a courseDetail root with one detail element
					// per row, each column stored as an attribute.
					String[] courseDetailColumn = new String[cursor.getColumnCount()];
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
							element1.setAttribute(courseDetailColumn[i],cursor.getString(cursor.getColumnIndex(courseDetailColumn[i])));
							}
							root.appendChild(element1);
					}
					// 保存
					XmlUtil.saveXml(saveDir + pDir + "course_record_detail.xml",doc);
					// The zip is written only after both XML files, so the package includes them.
					cursor.close();
					// 创建zip
					ZipCompressor zc = new ZipCompressor(saveDir
							+ pDir.substring(0, pDir.length() - 1) + ".zip");
					// The zip is named after the folder without its trailing "/", for example
					// ".../tingke/<dir>.zip". uploadHandler uses the same path for the upload.
					zc.compress(saveDir + pDir);
					 // Message 2 hands off to uploadHandler on the main thread, which starts the
					 // HTTP task.
					 Message message = new Message();
					 message.what = 2;
					 uploadHandler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = 3;
						uploadHandler.sendMessage(message);
					}
			};
		}.start();
	}
	
	/**
	 * Starts the writer thread that copies microphone samples to the file while isRecording is
	 * true. The stream is flushed and closed in finally, and an IOException is shown as a toast on
	 * the UI thread.
	 */
	private void startBufferedWrite(final File file) {
		(writer = new Thread(new Runnable() {
			@Override
			public void run() {
				DataOutputStream dataOut = null;
				try {
					dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
					int readSize = 0;
					while (isRecording) {
						// read fills mBuffer and returns the sample count; a negative error code
						// makes the inner loop write nothing before reading again.
						readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
						for (int i = 0; i < readSize; i++) {
							// DataOutputStream.writeShort stores each sample high byte first, so
							// the .raw file holds big-endian 16-bit PCM.
							dataOut.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Show6Activity.this, e.getMessage(),Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (dataOut != null) {
						try {
							dataOut.flush();
						} catch (IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Show6Activity.this, e.getMessage(),Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							try {
								dataOut.close();
							} catch (IOException e) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(Show6Activity.this, e.getMessage(),Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
				}
			}
		})).start();
	}

	/**
	 * Drops the reference to the last thumbnail bitmap before a new photo is taken.
	 */
	private void destroyImage() {
		if (photo != null && !photo.isRecycled()) {
			photo = null;
		}
	}

	/**
	 * Only RESULT_OK counts. Code 1, from the camera or PaintActivity, adds a photo thumbnail when
	 * the target file exists; code 2 adds a video thumbnail with the id chosen when capture
	 * started. Other codes, 9 included, do nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			 if (requestCode ==1) {
				 // file is the field set by the last photo, paint or video press; when it is null
				 // or no file was written, no thumbnail is added.
				 if (file != null && file.exists()) {
					 BitmapFactory.Options option = new BitmapFactory.Options();
					option.inSampleSize = 100;
					// The same inSampleSize of 100 as in showEle, rounded by the decoder to 64.
					photo = BitmapFactory.decodeFile(file.getPath(), option);
					// 创建一个imageview对象用来显示photo
					ImageView iv_image = new ImageView(getApplicationContext());
					// 设置imageview的宽与高
					iv_image.setLayoutParams(new android.view.ViewGroup.LayoutParams(
							70, 80));
					// photo设置到imageview上
					iv_image.setImageBitmap(photo);
					// 给每个创建的图片设置ID，这个ID取文件名
					iv_image.setId(Integer.parseInt(file.getName().replace(".jpg", "")));
					// 新创建照片时，照片的文件名被加入到标注项中
					et_tagphoto.setText(et_tagphoto.getText().toString() + "|"+ pDir + iv_image.getId());
					// 给图片设置点击事件
					iv_image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								ArrayList<HashMap<String, String>> listItem=new ArrayList<HashMap<String,String>>();
								HashMap<String, String> map1=new HashMap<String, String>();
								map1.put("ItemName", "直接打开");
								HashMap<String, String> map2=new HashMap<String, String>();
								map2.put("ItemName", "使用画图板打开");
								listItem.add(map1);
								listItem.add(map2);
								String[] from={"ItemName"};
								int[] to={android.R.id.text1};
								SimpleAdapter adapter=new SimpleAdapter(
										Show6Activity.this,
										listItem,
										android.R.layout.select_dialog_item,
										from, to);
								final ListView mListview = new ListView(Show6Activity.this);
								mListview.setAdapter(adapter);
								final AlertDialog dialog = new AlertDialog.Builder(Show6Activity.this)
										.setIcon(android.R.drawable.ic_input_delete)
										.setView(mListview).create();
								mListview.setOnItemClickListener(new OnItemClickListener(){
									@Override
									public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
										if(position==0){
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											Uri uri = Uri.fromFile(new File(saveDir + pDir+v.getId()+".jpg"));
											intent.setDataAndType(uri, "image/*" );
											startActivity(intent);
											dialog.dismiss();
										}else{
											Intent intent = new Intent();
											intent.setClass(getApplicationContext(), PaintActivity.class);
											Bundle bundle = new Bundle();
											bundle.putString("imgPath", saveDir + pDir+v.getId()+".jpg");
											intent.putExtras(bundle);
											startActivityForResult(intent, 9);
											dialog.dismiss();
										}
									}});
								dialog.show();
								}
							});
							// 长按事件
							iv_image.setOnLongClickListener(new OnLongClickListener() {
								@Override
								public boolean onLongClick(final View v) {
							new AlertDialog.Builder(Show6Activity.this)
									.setTitle("确定删除吗？").setMessage("删除后无法恢复~")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setNegativeButton("取消", null)
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,int which) {
												v.setVisibility(View.GONE);
												File file = new File(saveDir + pDir+ v.getId() + ".jpg");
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
					 // The video thumbnail is a fixed icon; the entry '|'+pDir+id appended to
					 // et_tagvideo below is what save() stores.
					 photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.video));
					 ImageView iv_image = new ImageView(getApplicationContext());
					 iv_image.setLayoutParams(new android.view.ViewGroup.LayoutParams(70, 80));
					// photo设置到imageview上
					iv_image.setImageBitmap(photo);
					// id is the field set by the video button, so a thumbnail matches the file
					// only when no other capture changed it in between.
					iv_image.setId(id);
					// 设置存放视频文件名称
					et_tagvideo.setText(et_tagvideo.getText().toString() + "|" + pDir+ iv_image.getId());
					iv_image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.fromFile(new File(saveDir + pDir+ v.getId() + ".mp4"));
							intent.setDataAndType(uri, "video/*");
							startActivity(intent);
							}
						});
							// 长按事件
					iv_image.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(final View v) {
					new AlertDialog.Builder(Show6Activity.this)
							.setTitle("确定删除吗？").setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir + pDir+ v.getId() + ".mp4");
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
		// Back is consumed and replaced by a dialog: one choice finishes without saving, the other
		// saves with a toast and then finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle("需要保存吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("不保存",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							}).setPositiveButton("保存",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									save(true);
									finish();
								}
							}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports double taps as handled; the content fields' touch listener uses that to toggle their
	 * rating bar. It is built at field initialisation, before onCreate.
	 */
	final GestureDetector gestureDetector = new GestureDetector(
			new SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}
			});

	// 添加菜单项
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Built after onCreate, so serverCourseId is already set; the export item appears only for
		// uploaded records, and the third item's title is the zhuanbo state read in onStart.
		menu.add(Menu.NONE, Menu.FIRST, 1, "编辑标题");
		if(!serverCourseId.equals("0")){
			menu.add(Menu.NONE, Menu.FIRST + 1, 2, "导出word版");
		}
		menu.add(Menu.NONE, Menu.FIRST + 2, 3, zhuanboTitle);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			// Leaves this screen for SelectPropertyActivity with the same pid and finishes, so the
			// record is reloaded if this screen is opened again.
			Intent i = new Intent( this, SelectPropertyActivity.class);
			i.putExtra("pid", pid);
			startActivity(i);
			finish();
			break;
		case Menu.FIRST + 1:
				// Opens the export address built from serverCourseId and Declare.userId in any app
				// that handles ACTION_VIEW.
				Intent intent1 = new Intent();
				intent1.setAction(Intent.ACTION_VIEW ); 
				Uri content_url = Uri.parse("http://tingke.example/tingke//cr/"+serverCourseId+"/exportPath.json?uid="+Declare.userId);
				intent1.setData(content_url);  
				startActivity(intent1);
			break;
		case Menu.FIRST + 2:
				// Needs a zhuanbo address and a connection; the item title decides the direction,
				// and the state is stored in declare so onStart can resume.
				if(declare.getAdd_zhuanbo().equals("")){
					Toast.makeText(getApplicationContext(),"请先设置转播地址~", Toast.LENGTH_SHORT).show();
				}else if(!declare.isConnected()){
					Toast.makeText(getApplicationContext(),"无法连接转播服务器~", Toast.LENGTH_SHORT).show();
				}else{
					if(item.getTitle().equals("开始转播")){
						// Starting schedules message 1 at once and then every
						// Constant.ScreenShotPeriod milliseconds.
						timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								Message message=new Message();
								message.what=1;
								handler.sendMessage(message);
							}}, 0, Constant.ScreenShotPeriod);
						
						item.setTitle("停止转播");
						declare.setZhuanboState("停止转播");
					}else{
						// Stopping cancels the timer, then closes and clears the shared socket
						// under the class lock, so the next ServerThread opens a new one.
						timer.cancel();
						synchronized (Show6Activity.class) {
							if(socketFile!=null){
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
	 * Runs on the main thread: message 2 closes the dialog and starts HttpMultipartPost on the zip
	 * startUpload wrote; message 3 reports the missing folder.
	 */
	Handler uploadHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			 switch (msg.what) {
			case 2:
				progressDialog.cancel();
				try {
					HttpMultipartPost task=new HttpMultipartPost(Show6Activity.this,
							saveDir +pDir.substring(0,pDir.length()-1)+".zip", pid);
					task.execute();
					// Set as soon as the task starts, whatever its outcome, which switches the
					// dialog text for the next upload.
					isUploaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				progressDialog.cancel();
				Toast.makeText(getApplicationContext(),"顶级文件夹不存，可能已被删除~",Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Receives the timer's message 1 on the main thread, where shot() can read the window's views.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				shot();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Captures the window to a PNG and hands it to a ServerThread. If saving fails, the unsent
	 * bitmap is returned; otherwise the bitmap is recycled before it is returned, and the handler
	 * ignores the return value.
	 */
	private Bitmap shot() {
		// 获取屏幕
		View view = this.getWindow().getDecorView();
		Display display = this.getWindowManager().getDefaultDisplay();
		// 获取屏幕的宽与高
		view.layout(0, 0, display.getWidth(), display.getHeight());
		// The decor view is first laid out at display size, and its drawing cache is copied into a
		// new bitmap before the cache is destroyed.
		view.setDrawingCacheEnabled(true);

		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
		view.destroyDrawingCache();

		// Files go to saveDir/tempShot/ named by the current time in milliseconds.
		String fileName=saveDir + "tempShot/" +System.currentTimeMillis() + ".png";
		File bitmapFile = new File(fileName);
		if (!IOUtil.savePng(bmp, bitmapFile)) {
			return bmp;
		}
		// 发送文件
		new ServerThread(fileName);
		// Kept so onStop can delete the file after it has been sent.
		listShotPngName.add(fileName);

		bmp.recycle();
		return bmp;
	}
	
	@Override
	protected void onStop() {
		// Deletes every screenshot written so far and stops the timer; onStart restarts it when
		// the stored state asks for it.
		for(String name:listShotPngName){
			new File(name).delete();
		}
		if(timer!=null){
			timer.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A recording still running ends with the screen.
		isRecording = false;
		// Remaining cleanup: the notification is cancelled, the recorder released, an open
		// progress dialog dismissed and the database closed.
		nm.cancel(1);
		if(mRecorder!=null){
			mRecorder.release();
		}
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		db.close();
		helper.close();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		// declare is obtained here, before the menu needs it. When the stored state is '停止转播', the
		// title set while screenshots are being sent, the timer resumes with the same period.
		declare=(Declare)getApplicationContext();	
		zhuanboTitle=declare.getZhuanboState();
		if(zhuanboTitle.equals("停止转播")){
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message message=new Message();
					message.what=1;
					handler.sendMessage(message);
				}}, 0, Constant.ScreenShotPeriod);
		}
		super.onStart();
	}

	/**
	 * Sends one screenshot file in the background and starts itself from the constructor.
	 */
	class ServerThread extends Thread {
		private String fileName;
		public ServerThread(String fileName){
			this.fileName=fileName;
			start();
		}
		@Override
		public void run() {
			synchronized (Show6Activity.class) {
				// The class lock serialises sends across threads and instances and guards the lazy
				// creation of the shared SocketFile with the application context.
				if(socketFile==null){
					socketFile=new SocketFile(context);
				}
				socketFile.sendFile(fileName);
			}
		}
	}
}
