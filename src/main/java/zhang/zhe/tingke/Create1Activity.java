/*
 * Records a lesson as a sequence of time points, each inflated from a layout whose child views get
 * ids built as a type offset plus the time point's id, so every listener, onActivityResult and
 * saveTags reach a time point's widgets through findViewById rather than stored references.
 * Focusing one of a time point's four content boxes chooses where photos, videos and audio clips
 * attach; the camera, the paint screen and the microphone write files into a per-lesson folder and
 * append "|" plus folder and file number to that box's text fields. Audio is captured as raw PCM
 * by a writer thread that runs while isRecording is set, then converted to MP3 after it stops.
 * saveTags rewrites the lesson's database rows from the views and is called by the save button, a
 * five-minute timer and classOver, which also ends recordings before opening BrowseActivity.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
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

import zhang.zhe.tingke.paint.PaintActivity;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.IOUtil;
import zhang.zhe.tingke.util.XmlUtil;

/**
 * All lesson state lives in fields shared by the anonymous listeners, the audio writer thread and
 * the timer-driven handler; isRecording is the only field the writer thread polls, so it is the
 * only volatile one.
 */
public class Create1Activity extends Activity{
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	
	/**
	 * Ids of the time points in creation order; every derived view id is an offset plus one of
	 * these. saveTags removes entries whose time point is empty, and both saveTags and the options
	 * menu walk this list to reach each time point's views.
	 */
	private List<Integer> tagContentIdList = new ArrayList<Integer>();
	
	/**
	 * Created on first use by a clip or by the whole-class recording, and released before the
	 * video camera starts and in onDestroy, so the next recording builds a fresh instance.
	 */
	private AudioRecord mRecorder;
	private Notification m_Notification;
	/**
	 * Sized from the minimum buffer size for 16000 Hz mono 16-bit input; the writer thread fills
	 * it with read and writes out only the first readSize entries.
	 */
	private short[] mBuffer;
	/**
	 * Last bitmap decoded for an attachment icon, either a photo thumbnail or a fixed drawable.
	 */
	private Bitmap photo;
	private NotificationManager nm;
	private int nowTypeId = 0;//当前聚焦的标签内容类型(3-6)
	private int photoFocusId = 0;//插入类型时自动聚焦id
	private int audioFocusId = 0;//插入类型时自动聚焦id
	private int audioTypeId = 0;// part of the time point the clip belongs to
	private int videoFocusId = 0;//插入类型时自动聚焦id
	/**
	 * Free-text fields on the screen itself, saved into course_record as ev_content_3 to
	 * ev_content_5.
	 */
	private EditText et_tagcontent_3,et_tagcontent_4,et_tagcontent_5;
	/**
	 * Target file of the latest photo or paint request; onActivityResult reads it for request code
	 * 1, so starting a new request replaces the pending one.
	 */
	private File file;
	/**
	 * File names in saveDir, each a tag content id plus an extension, e.g. "1234.jpg" or
	 * "1234.raw".
	 */
	private String photoSaveName,videoSaveName,audioSaveName;
	/**
	 * Number of the latest video or audio clip; for request code 2, onActivityResult uses it as
	 * the icon id and file number, so it must still hold the value set when the camera was
	 * launched.
	 */
	private int id;
	/**
	 * pid keys the course_record row and its detail rows; pDir is the lesson folder name ending in
	 * a slash, prefixed to every stored attachment reference; outlineid selects the mark list.
	 */
	private String pid,pDir,outlineid;
	/**
	 * Set and cleared on the UI thread and polled by the writer thread, hence volatile; true
	 * during both a clip and the whole-class recording.
	 */
	private volatile boolean isRecording = false;
	/**
	 * Thread started by startBufferedWrite; the stop paths join it so the raw file is closed
	 * before conversion starts.
	 */
	private Thread writer;
	/**
	 * Base folder on external storage; onCreate appends pDir so each lesson gets its own folder.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath()+"/tingke/";
	private ImageButton btn_add,btn_photo,btn_video,btn_audio,btn_paint,btn_xiake,btn_save;
	private TextView tv_customTitle;
	private LinearLayout ll;
	/**
	 * Shared by every time point's mark spinner; it stays null when outlineid is empty.
	 */
	private SimpleAdapter adapter;
	
	/**
	 * Runs task every five minutes once the first time point exists; cancelled in classOver and
	 * onDestroy, after which this Timer accepts no further scheduling.
	 */
	private Timer timer = new Timer();
	
	/**
	 * prevId is the id of the newest time point, 0 before the first; num is the number the next
	 * time point shows in its hint, and 1 means none has been added yet.
	 */
	private int prevId = 0 , num =1;
	
	/**
	 * True only while the recording started from the first-time-point dialog is running; while it
	 * is set, the audio button stops that recording instead of toggling a clip.
	 */
	private boolean isEntireRecording = false;
	/**
	 * Mark entries, each map holding "name" and "id"; the spinner adapter and the spinner
	 * selection listener both read from this same list.
	 */
	private List<Map<String, Object>> listMarkItems = new ArrayList<Map<String, Object>>();
	
	/**
	 * Parser over the mark XML resource, handed once to XmlUtil.getList in onCreate.
	 */
	private XmlResourceParser xrpMark = null;
	
	/**
	 * Reads the lesson keys from the launching intent, opens the database, loads the mark list and
	 * wires the bottom buttons. The extras must carry outlineid, since equals is called on it
	 * directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		
		nm= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		pid=bundle.getString("pid");
		pDir=bundle.getString("currenttimemillis")+"/";
		outlineid=bundle.getString("outlineid");
		saveDir+=pDir;
		
		
		helper = new DatabaseHelper(getBaseContext());
		db = helper.getWritableDatabase();
		
		// An empty outlineid loads no marks and leaves adapter null, so the spinners show nothing.
		// Otherwise characters 2 and 3 pick the list, e.g. "ab07xyz" gives "07", so a non-empty
		// outlineid needs at least four characters.
		if(!outlineid.equals("")){
			xrpMark = this.getResources().getXml(R.xml.mark);
			listMarkItems = XmlUtil.getList(xrpMark, outlineid.substring(2,4));
			adapter=new SimpleAdapter(this, listMarkItems,
					R.layout.list2item1, new String[]{"name","id"}, new int[]{R.id.objectNAME,R.id.objectID});
		}
		
		et_tagcontent_3 = (EditText) findViewById(R.id.et_tagcontent_3);
		et_tagcontent_4 = (EditText) findViewById(R.id.et_tagcontent_4);
		et_tagcontent_5 = (EditText) findViewById(R.id.et_tagcontent_5);
		
		
		btn_save = (ImageButton) findViewById(R.id.btn_save);
		btn_add = (ImageButton) findViewById(R.id.btn_add);
		btn_audio = (ImageButton) findViewById(R.id.btn_audio);
		btn_photo = (ImageButton) findViewById(R.id.btn_photo);
		btn_paint = (ImageButton) findViewById(R.id.btn_paint);
		btn_video = (ImageButton) findViewById(R.id.btn_video);
		btn_xiake = (ImageButton) findViewById(R.id.btn_xiake);
		ll = (LinearLayout) findViewById(R.id.taglist);
		
		// Opens the paint screen on a new image path in the lesson folder under request code 1,
		// the camera's code, so onActivityResult attaches whatever file it leaves there as a photo
		// of the focused box.
		btn_paint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A zero focus id means no content box has been focused yet, so there is no box to
				// attach to.
				if(photoFocusId==0){
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}else{
										
					// file is set before launching so onActivityResult can find the picture when
					// the paint screen returns.
					photoSaveName = IOUtil.getTagContentId()+".jpg";
					file = new File(saveDir,photoSaveName);
					
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), PaintActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("imgPath", saveDir+photoSaveName);
					intent.putExtras(bundle);
					
					startActivityForResult(intent, 1);
				}
			}
		});
		
		// Ending the class goes through a confirmation dialog, as the back key does.
		btn_xiake.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Create1Activity.this)
				.setTitle("确定下课了吗？")
				.setMessage("下课后将不能再添加时间点，编辑不受限制~")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						classOver();
					}				
				}).show();
			}
		});
		
		// Video capture needs a focused box and is refused while any audio recording runs, since
		// the camera app needs the microphone.
		btn_video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(videoFocusId==0){
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}else if(isRecording){
					Toast.makeText(getApplicationContext(), "系统正在进行录音~", Toast.LENGTH_LONG).show();
				}else{
					// The idle recorder is released before handing over to the camera app; the
					// next audio press builds a new one.
					if(mRecorder!=null){
						mRecorder.release();
						mRecorder=null;
					}
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					 
					// Kept in the field because the camera result carries no name;
					// onActivityResult reuses it as the icon id and file number.
					id=IOUtil.getTagContentId();
					videoSaveName = id+".mp4";
					file = new File(saveDir+videoSaveName);
					Uri uri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 2);
				}
			}
		});
		
		// Toggles a clip tied to the focused content box, or ends the whole-class recording if
		// that one is running. A clip starts on one press and ends on the next; audioFocusId and
		// audioTypeId stay fixed while isRecording is true, so the clip attaches where it began
		// even if focus moves.
		btn_audio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isEntireRecording){
					stopEntireRecording();
				}else{
					if(audioFocusId==0){
						Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
					}else{
						// The recorder is built once and reused for every later clip until
						// something releases it.
						if(mRecorder==null){
							int bufferSize = AudioRecord.getMinBufferSize(16000,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
							mBuffer = new short[bufferSize];
							mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
								bufferSize);
						}
						// Stop path: clearing isRecording ends the writer loop and stop ends
						// capture before the join.
						if(isRecording){
							btn_audio.setImageResource(R.drawable.audio);
							nm.cancel(1);
	
							isRecording=false;
							mRecorder.stop();
							// The raw file is complete once its writer has closed it.
							try {
								writer.join();
							} catch (InterruptedException e) {
							}
							// The icon and reference are added only when the raw file exists;
							// conversion runs on its own thread, so the MP3 may not exist yet when
							// the icon first appears.
							File f1 = new File(saveDir, audioSaveName);
							if(f1.exists()){
								// The 16000 passed to the converter matches the capture rate used
								// for the AudioRecord.
								new Thread() {
									public void run() {	
										FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
										lameUtils.raw2mp3(saveDir+audioSaveName, saveDir+audioSaveName.replace(".raw", ".mp3"));
									}
								}.start();
								photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.mp3));
								ImageView iv_image = new ImageView(getApplicationContext());
								iv_image.setLayoutParams(new LayoutParams(70, 80));
								iv_image.setImageBitmap(photo);
								// The icon id is the clip number, e.g. "1234.raw" gives 1234,
								// which the click and delete handlers turn back into 1234.mp3 in
								// saveDir.
								iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
								iv_image.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {		
										 Intent intent = new Intent();
								         intent.setAction(Intent.ACTION_VIEW);
								         intent.setDataAndType(Uri.fromFile(new File(saveDir+v.getId()+".mp3")), "audio/*");
								         startActivity(intent);
									}
								});
								
								// Long press asks for confirmation, then hides the icon and
								// deletes the MP3 from saveDir.
								iv_image.setOnLongClickListener(new OnLongClickListener() {
									
									public boolean onLongClick(final View v) {
										new AlertDialog.Builder(Create1Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(android.R.drawable.ic_dialog_info)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定", new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int which) {
												v.setVisibility(View.GONE);
												File file = new File(saveDir+v.getId()+".mp3");
												if(file.exists()){
													file.delete();
												}
											}				
										}).show();
										return true;
									}
								});
								// Derived ids: a clip started in the s box (audioTypeId 4) of time
								// point 42 targets icon row 4*100000000+90000000+42 = 490000042
								// and audio field 410000042, the ids addText gave them.
								LinearLayout t_llOtherElement = (LinearLayout) findViewById(audioTypeId*100000000+90000000+audioFocusId);
								t_llOtherElement.addView(iv_image);
								EditText et_audio = (EditText) findViewById(audioTypeId*100000000+10000000+audioFocusId);
								// Starting from an empty field, references accumulate as "|" plus
								// folder plus number, so two clips give "|dir/11|dir/12".
								et_audio.setText(et_audio.getText().toString()+"|"+pDir+audioSaveName.replace(".raw", ""));
								
							}
						}else{
							// Start path: the flag is set before the writer starts, because its
							// loop exits as soon as isRecording reads false.
							btn_audio.setImageResource(R.drawable.luyining);
							isRecording=true;
							mRecorder.startRecording();
							id=IOUtil.getTagContentId();
							audioSaveName = id+".raw";
							startBufferedWrite(new File(saveDir, audioSaveName));
							
							int icon = R.drawable.audio;
							CharSequence tickerText = "听课大师正在录音";
							long when = System.currentTimeMillis();
							// An ongoing, non-clearable notification with id 1 stays up until a
							// stop path or onDestroy cancels id 1.
							m_Notification = new Notification(icon, tickerText, when);
							
							m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
							m_Notification.flags |= Notification.FLAG_NO_CLEAR;
							
							m_Notification.setLatestEventInfo(Create1Activity.this, "听课大师正在录音", "再次点击录音按钮结束本次录音", null);
							
							nm.notify(1, m_Notification);
						}
					}
				}
			}
		});
		
		// Points the camera app at a new, empty file in the lesson folder; the result returns as
		// request code 1.
		btn_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				if(photoFocusId==0){
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}else{
					destroyImage();// 第一次拍照不执行
					String status = Environment.getExternalStorageState();//判断SDcard是否存在
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						photoSaveName = IOUtil.getTagContentId()+".jpg";
						file = new File(saveDir,photoSaveName);
						// Creating the file first means a failure to write into the folder is
						// reported now rather than after the camera returns.
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e1) {
								e1.printStackTrace();
								Toast.makeText(getApplicationContext(),"照片创建失败!",Toast.LENGTH_LONG).show();	
								return;
							}
						}					
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// 指定照片的路径
						intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
						startActivityForResult(intent, 1);
					} else {
						Toast.makeText(getApplicationContext(),"sdcard无效或没有插入!",Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});

		// Created here, before any listener can run, because clicks are delivered only after
		// onCreate returns.
		File savePath = new File(saveDir);
		if(!savePath.exists()){
				savePath.mkdirs();
		}
		
		btn_add.setOnClickListener(new addTextTip());
		// Manual save passes "not all", which leaves the newest time point out of the database, as
		// the autosave does.
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTags("not all");
			}
		});
	}
	
	/**
	 * Ends the whole-class recording the same way a clip ends, then shows its icon in the
	 * dedicated row and replaces, rather than appends to, the dedicated text field, which saveTags
	 * stores as entire_record.
	 */
	private void stopEntireRecording(){
		btn_audio.setImageResource(R.drawable.audio);
		nm.cancel(1);

		isRecording = false;
		isEntireRecording = false;
		mRecorder.stop();
		// The raw file is complete once its writer has closed it.
		try {
			writer.join();
		} catch (InterruptedException e) {
		}
		// Without a raw file nothing is shown and the dedicated field keeps its previous text.
		File f1 = new File(saveDir, audioSaveName);
		if(f1.exists()){
			new Thread() {
				public void run() {
					FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
					lameUtils.raw2mp3(saveDir+audioSaveName,
							saveDir
									+ audioSaveName.replace(".raw", ".mp3"));

				}
			}.start();

			ImageView iv_image = new ImageView(
					getApplicationContext());
			iv_image.setLayoutParams(new LayoutParams(70, 80));
			iv_image.setImageBitmap(BitmapFactory
					.decodeStream(getResources()
							.openRawResource(
									R.drawable.yinpin)));
			// As with clips, the icon id is the file number that its click and delete handlers
			// turn back into the MP3 path.
			iv_image.setId(Integer
					.parseInt(audioSaveName.replace(".raw", "")));
			iv_image.setOnClickListener(new OnClickListener() {				
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(new File(saveDir
									+ v.getId() + ".mp3")),
							"audio/*");
					startActivity(intent);
				}
			});

			iv_image.setOnLongClickListener(new OnLongClickListener() {

				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(
							Create1Activity.this)
							.setTitle(
									"确定删除吗？")
							.setMessage(
									"删除后无法恢复~")
							.setIcon(
									android.R.drawable.ic_dialog_info)
							.setNegativeButton(
									"取消", null)
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											v.setVisibility(View.GONE);
											File file = new File(
													saveDir
															+ v.getId()
															+ ".mp3");
											if (file
													.exists()) {
												file.delete();
											}
										}
									}).show();
					return true;
				}
			});
			LinearLayout t_llOtherElement = (LinearLayout) findViewById(R.id.entireJourneyRecording);
			t_llOtherElement.addView(iv_image);
			// Holds a single reference with no leading "|", e.g. "dir/1234".
			EditText et_audio = (EditText) findViewById(R.id.et_entireJourneyRecording);
			et_audio.setText(pDir
					+ audioSaveName.replace(".raw", ""));
			// The row becomes visible only once there is a recording to show.
			t_llOtherElement.setVisibility(View.VISIBLE);

		}
	}
	
	/**
	 * Add button handler: the first press also starts autosave and offers the whole-class
	 * recording, and every press adds a time point.
	 */
	class addTextTip implements OnClickListener{
		public void onClick(View v) {
			// num is still 1 only before the first addText has run.
			if(num==1){
				// First autosave five minutes after the first time point, then every five minutes,
				// e.g. at 5, 10 and 15 minutes.
				timer.schedule(task, 300000, 300000);
				
				new AlertDialog.Builder(Create1Activity.this)
				.setTitle("需要全程录音吗？")
				.setMessage("点击确定将直接开始录音，您可以通过停止录音按钮随时停止~")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
												
						// The dialog does not block, so by the time this runs addText has already
						// added the first time point.
						if(mRecorder==null){
							int bufferSize = AudioRecord.getMinBufferSize(16000,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
							mBuffer = new short[bufferSize];
							mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
								bufferSize);
						}				
						// Both flags are set: isRecording keeps the writer loop running and blocks
						// video, isEntireRecording routes the next audio press to
						// stopEntireRecording.
						isEntireRecording = true;
						btn_audio.setImageResource(R.drawable.luyining);
						isRecording=true;
						mRecorder.startRecording();
						id=IOUtil.getTagContentId();
						audioSaveName = id+".raw";
						startBufferedWrite(new File(saveDir, audioSaveName));
						
						int icon = R.drawable.audio;
						CharSequence tickerText = "听课大师正在全程录音";
						long when = System.currentTimeMillis();
						m_Notification = new Notification(icon, tickerText, when);
						
						m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
						m_Notification.flags |= Notification.FLAG_NO_CLEAR;
						
						m_Notification.setLatestEventInfo(Create1Activity.this, "听课大师正在全程录音", "再次点击录音按钮结束全程录音", null);
						
						nm.notify(1, m_Notification);
					}				
				}).show();
	
			}
			// Runs whether or not the dialog is answered, and on every press.
			addText();
			
		}
		
	}
	
	/**
	 * Inflates one time point, renumbers its child views from layout ids to offset plus id, wires
	 * their listeners and appends it to the list. Offsets: 100000000 time, 110000000 minutes,
	 * 210000000 to 290000000 type label, icons and custom type, 300000000 to 690000000 the t, s, m
	 * and f groups, 700000000 to 730000000 name and mark. The ranges stay apart only while each
	 * tag id is below 10000000.
	 */
	private void addText(){
		String nowTime = IOUtil.getNowTime();
		LayoutInflater inflater=(LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View tagElement=inflater.inflate(R.layout.listtag1,null);
	        
		EditText et_tagname=(EditText)tagElement.findViewById(R.id.et_tagname);
		TextView tv_tagtime=(TextView)tagElement.findViewById(R.id.tv_tagtime);
		TextView tv_tagminutime=(TextView)tagElement.findViewById(R.id.tv_tagminutime);
		
		TextView tv_tagtypename=(TextView)tagElement.findViewById(R.id.tv_tagtypename);
		EditText et_tagtypename_custom=(EditText)tagElement.findViewById(R.id.et_tagtypename_custom);
		ImageView iv_tagtype1=(ImageView)tagElement.findViewById(R.id.iv_tagtype_1);
		ImageView iv_tagtype2=(ImageView)tagElement.findViewById(R.id.iv_tagtype_2);
		ImageView iv_tagtype3=(ImageView)tagElement.findViewById(R.id.iv_tagtype_3);
		ImageView iv_tagtype4=(ImageView)tagElement.findViewById(R.id.iv_tagtype_4);
		ImageView iv_tagtype5=(ImageView)tagElement.findViewById(R.id.iv_tagtype_5);
		Spinner markSpinner=(Spinner)tagElement.findViewById(R.id.mark_spanner);		
		TextView tv_tagbiaoshi=(TextView)tagElement.findViewById(R.id.tv_tagbiaoshi);
		EditText et_tagbiaoshi_id=(EditText)tagElement.findViewById(R.id.et_tagbiaoshi_id);
		
		EditText et_t_tagcontent=(EditText)tagElement.findViewById(R.id.et_t_tagcontent);
		EditText et_t_tagaudio=(EditText)tagElement.findViewById(R.id.et_t_tagaudio);
		EditText et_t_tagphoto=(EditText)tagElement.findViewById(R.id.et_t_tagphoto);
		EditText et_t_tagvideo=(EditText)tagElement.findViewById(R.id.et_t_tagvideo);
		RatingBar rb_t_tagxx=(RatingBar)tagElement.findViewById(R.id.rb_t_tagrating);
		LinearLayout t_llOtherElement=(LinearLayout)tagElement.findViewById(R.id.t_otherElement);
		
		
		LinearLayout llt_t_parent=(LinearLayout)tagElement.findViewById(R.id.llt_t_parent);
		EditText et_s_tagcontent=(EditText)tagElement.findViewById(R.id.et_s_tagcontent);
		EditText et_s_tagaudio=(EditText)tagElement.findViewById(R.id.et_s_tagaudio);
		EditText et_s_tagphoto=(EditText)tagElement.findViewById(R.id.et_s_tagphoto);
		EditText et_s_tagvideo=(EditText)tagElement.findViewById(R.id.et_s_tagvideo);
		RatingBar rb_s_tagxx=(RatingBar)tagElement.findViewById(R.id.rb_s_tagrating);
		LinearLayout s_llOtherElement=(LinearLayout)tagElement.findViewById(R.id.s_otherElement);
		LinearLayout llt_s_parent=(LinearLayout)tagElement.findViewById(R.id.llt_s_parent);
		
		EditText et_m_tagcontent=(EditText)tagElement.findViewById(R.id.et_m_tagcontent);
		EditText et_m_tagaudio=(EditText)tagElement.findViewById(R.id.et_m_tagaudio);
		EditText et_m_tagphoto=(EditText)tagElement.findViewById(R.id.et_m_tagphoto);
		EditText et_m_tagvideo=(EditText)tagElement.findViewById(R.id.et_m_tagvideo);
		RatingBar rb_m_tagxx=(RatingBar)tagElement.findViewById(R.id.rb_m_tagrating);
		LinearLayout m_llOtherElement=(LinearLayout)tagElement.findViewById(R.id.m_otherElement);
		LinearLayout llt_m_parent=(LinearLayout)tagElement.findViewById(R.id.llt_m_parent);
		
		EditText et_f_tagcontent=(EditText)tagElement.findViewById(R.id.et_f_tagcontent);
		EditText et_f_tagaudio=(EditText)tagElement.findViewById(R.id.et_f_tagaudio);
		EditText et_f_tagphoto=(EditText)tagElement.findViewById(R.id.et_f_tagphoto);
		EditText et_f_tagvideo=(EditText)tagElement.findViewById(R.id.et_f_tagvideo);   
		LinearLayout f_llOtherElement=(LinearLayout)tagElement.findViewById(R.id.f_otherElement);
		LinearLayout llt_f_parent=(LinearLayout)tagElement.findViewById(R.id.llt_f_parent);

		// 各控件id = 类型偏移量 + 时间点id，之后通过findViewById取回
		int id=IOUtil.getTagContentId();
		// Closes the previous time point: its minutes field gets IOUtil.minuTime of its start time
		// and now, so each duration is filled when the next time point begins; classOver fills the
		// last one.
		if(prevId!=0){
			TextView tvTime = (TextView) findViewById(100000000+prevId);
			TextView tvMinu = (TextView) findViewById(110000000+prevId);
			tvMinu.setText(IOUtil.minuTime(tvTime.getText().toString(), nowTime));
		}
		// The whole time point gets the bare tag id, which saveTags uses to hide it.
		prevId = id;
		tagElement.setId(id);
		// Name field at 700000000 plus id, e.g. 700000042.
		et_tagname.setId(700000000+id);
		
		// The hint starts with the running number, e.g. the third time point's hint begins with
		// "3、".
		et_tagname.setHint(num+"、本时间点所属环节等");
		// On focus an empty name is prefilled with the hint up to and including its last "、", e.g.
		// "3、", with the cursor at the end; on blur a name that is still only that prefix is
		// cleared, so an untouched name saves as empty.
		et_tagname.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et_temp = (EditText) v;
				String str = et_temp.getHint().toString();
				if(hasFocus){   
					v.setBackgroundResource(R.drawable.layout_border2);
					
					if(et_temp.getText().toString().equals("")){
						et_temp.setText(str.substring(0,str.lastIndexOf("、")+1));
						et_temp.setSelection(et_temp.getText().toString().length());
					}
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
					if(et_temp.getText().toString().equals(str.substring(0,str.lastIndexOf("、")+1))){
						et_temp.setText("");
					}
				}
			}
		});
		// The start time shown here is what saveTags stores as time and what the next time point
		// or classOver measures from.
		tv_tagtime.setText(nowTime);
		tv_tagtime.setId(100000000+id);
		tv_tagminutime.setId(110000000+id);
		markSpinner.setId(710000000+id);
		tv_tagbiaoshi.setId(720000000+id);
		et_tagbiaoshi_id.setId(730000000+id);
		
		// With a null adapter, from an empty outlineid, the spinner has no items to select.
		markSpinner.setAdapter(adapter);
		// The spinner reaches its label and hidden id field by adding 10000000 and 20000000 to its
		// own id, e.g. 710000042 reaches 720000042 and 730000042.
		markSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> markSpinner, View v,
					int position, long id) {					
				TextView tv = (TextView) findViewById(markSpinner.getId()+10000000);
				EditText et = (EditText) findViewById(markSpinner.getId()+20000000);
				tv.setText(listMarkItems.get(position).get("name").toString());
				et.setText(listMarkItems.get(position).get("id").toString());				
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		// The label holds the chosen type's text and the custom field a free addition; saveTags
		// concatenates them into typename.
		tv_tagtypename.setId(210000000+id);
		et_tagtypename_custom.setId(290000000+id);
		et_tagtypename_custom.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){   
					v.setBackgroundResource(R.drawable.layout_border2);			
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		// Icon ids step by 10000000, which the icon handlers rely on to find each other.
		iv_tagtype1.setId(220000000+id);
		iv_tagtype2.setId(230000000+id);
		iv_tagtype3.setId(240000000+id);
		iv_tagtype4.setId(250000000+id);
		iv_tagtype5.setId(260000000+id);
		// The five type icons act as one choice, with alpha 0.2 meaning off. Pressing an off icon
		// lights it, writes its label and opens the custom field; pressing a lit one clears both.
		// Either way the other four are dimmed, e.g. for time point 42 icon 220000042 dims
		// 230000042 to 260000042, and reaches label 210000042 by subtracting 220000000 and adding
		// 210000000.
		iv_tagtype1.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId()-220000000+210000000);
				EditText et = (EditText) findViewById(v.getId()-220000000+290000000);
				
				if(v.getAlpha()==0.2f){
					tv.setText("亮点~");
					Toast.makeText(getApplicationContext(), "亮点~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				findViewById(v.getId()+10000000).setAlpha(0.2f);
				findViewById(v.getId()+20000000).setAlpha(0.2f);
				findViewById(v.getId()+30000000).setAlpha(0.2f);
				findViewById(v.getId()+40000000).setAlpha(0.2f);
			}
		});
		
		// Same rule as the first icon; here the siblings lie one step below and two to three
		// above, e.g. 230000042 dims 220000042, 240000042, 250000042 and 260000042.
		iv_tagtype2.setOnClickListener(new OnClickListener() {		
			
			public void onClick(View v) {
				
				TextView tv = (TextView) findViewById(v.getId()-230000000+210000000);
				EditText et = (EditText) findViewById(v.getId()-230000000+290000000);
				if(v.getAlpha()==0.2f){
					tv.setText("有疑问~");
					Toast.makeText(getApplicationContext(), "有疑问~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				
				findViewById(v.getId()-10000000).setAlpha(0.2f);
				findViewById(v.getId()+10000000).setAlpha(0.2f);
				findViewById(v.getId()+20000000).setAlpha(0.2f);
				findViewById(v.getId()+30000000).setAlpha(0.2f);
			}
		});
		
		// Same rule; siblings lie two steps below and two above this icon's id.
		iv_tagtype3.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				
				TextView tv = (TextView) findViewById(v.getId()-240000000+210000000);
				EditText et = (EditText) findViewById(v.getId()-240000000+290000000);
				if(v.getAlpha()==0.2f){
					tv.setText("超赞~");					
					Toast.makeText(getApplicationContext(), "超赞~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				
				findViewById(v.getId()-10000000).setAlpha(0.2f);
				findViewById(v.getId()-20000000).setAlpha(0.2f);
				findViewById(v.getId()+10000000).setAlpha(0.2f);
				findViewById(v.getId()+20000000).setAlpha(0.2f);
			}
		});
		// Same rule; siblings lie three steps below and one above this icon's id.
		iv_tagtype4.setOnClickListener(new OnClickListener() {		
			
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId()-250000000+210000000);
				EditText et = (EditText) findViewById(v.getId()-250000000+290000000);
				if(v.getAlpha()==0.2f){
					tv.setText("赞~");
					Toast.makeText(getApplicationContext(), "赞~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				
				
				findViewById(v.getId()-10000000).setAlpha(0.2f);
				findViewById(v.getId()-20000000).setAlpha(0.2f);
				findViewById(v.getId()-30000000).setAlpha(0.2f);
				findViewById(v.getId()+10000000).setAlpha(0.2f);	
			}
		});
		// Same rule; all four siblings lie below this icon's id.
		iv_tagtype5.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId()-260000000+210000000);
				EditText et = (EditText) findViewById(v.getId()-260000000+290000000);
				if(v.getAlpha()==0.2f){
					tv.setText("待进步~");
					Toast.makeText(getApplicationContext(), "待进步~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				
				findViewById(v.getId()-10000000).setAlpha(0.2f);
				findViewById(v.getId()-20000000).setAlpha(0.2f);
				findViewById(v.getId()-30000000).setAlpha(0.2f);
				findViewById(v.getId()-40000000).setAlpha(0.2f);

			}
		});
		
		// t group: content at 300000000 plus id, audio, photo and video fields at +10000000 steps,
		// rating at +40000000, wrapper at +50000000 and icon row at +90000000. The leading 3
		// equals the nowTypeId set on focus, which is how onActivityResult rebuilds these ids.
		et_t_tagcontent.setId(300000000+id);
		et_t_tagaudio.setId(310000000+id);
		et_t_tagphoto.setId(320000000+id);
		et_t_tagvideo.setId(330000000+id);
		rb_t_tagxx.setId(340000000+id);
		t_llOtherElement.setId(390000000+id);
		llt_t_parent.setId(350000000+id);
		// Focusing a content box makes it the target for photos and videos at once, but for audio
		// only when nothing is recording, so a clip in progress stays bound to the box where it
		// began.
		et_t_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowTypeId = 3;
					photoFocusId = videoFocusId = v.getId()-300000000;
					if(!isRecording){
						audioFocusId = v.getId()-300000000;
						audioTypeId = 3;
					}
					
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}

			}
		});

		
		// A double tap toggles this box's rating bar at content id plus 40000000; returning false
		// lets the EditText still handle the touch itself.
		et_t_tagcontent.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					RatingBar rb0 = (RatingBar) findViewById(v
							.getId() + 40000000);
					if (rb0.getVisibility()!=View.GONE) {
						rb0.setVisibility(View.GONE);
					} else {
						rb0.setVisibility(View.VISIBLE);
					}

				}
				return false;
			}
		});
		
		// s group, same layout of offsets with leading digit 4.
		et_s_tagcontent.setId(400000000+id);
		et_s_tagaudio.setId(410000000+id);
		et_s_tagphoto.setId(420000000+id);
		et_s_tagvideo.setId(430000000+id);
		rb_s_tagxx.setId(440000000+id);
		s_llOtherElement.setId(490000000+id);
		llt_s_parent.setId(450000000+id);
		et_s_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowTypeId = 4;
					photoFocusId = videoFocusId = v.getId()-400000000;
					if(!isRecording){
						audioFocusId = v.getId()-400000000;
						audioTypeId = 4;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}

			}
		});
		// Same double-tap toggle, reaching the s rating bar at 440000000 plus id.
		et_s_tagcontent.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if(gestureDetector.onTouchEvent(event)){
					RatingBar rb0=(RatingBar)findViewById(v.getId()+40000000);
					if(rb0.getVisibility()!=View.GONE){
						rb0.setVisibility(View.GONE);
					}else{
						rb0.setVisibility(View.VISIBLE);
					}   
				}
				return false;
			}
		});
		
		// m group, same layout of offsets with leading digit 5.
		et_m_tagcontent.setId(500000000+id);
		et_m_tagaudio.setId(510000000+id);
		et_m_tagphoto.setId(520000000+id);
		et_m_tagvideo.setId(530000000+id);
		rb_m_tagxx.setId(540000000+id);
		m_llOtherElement.setId(590000000+id);
		llt_m_parent.setId(550000000+id);
		et_m_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowTypeId = 5;
					photoFocusId = videoFocusId = v.getId()-500000000;
					if(!isRecording){
						audioFocusId = v.getId()-500000000;
						audioTypeId = 5;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		et_m_tagcontent.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if(gestureDetector.onTouchEvent(event)){
					RatingBar rb0=(RatingBar)findViewById(v.getId()+40000000);
					if(rb0.getVisibility()!=View.GONE){
						rb0.setVisibility(View.GONE);
					}else{
						rb0.setVisibility(View.VISIBLE);
					}   
				}
				return false;
			}
		});
		
		// f group, leading digit 6; it has no rating bar and no double-tap listener.
		et_f_tagcontent.setId(600000000+id);
		et_f_tagaudio.setId(610000000+id);
		et_f_tagphoto.setId(620000000+id);
		et_f_tagvideo.setId(630000000+id);
		f_llOtherElement.setId(690000000+id);
		llt_f_parent.setId(650000000+id);
		et_f_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowTypeId = 6;
					photoFocusId = videoFocusId = v.getId()-600000000;
					if(!isRecording){
						audioFocusId = v.getId()-600000000;
						audioTypeId = 6;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		
		// Added to the list only after the view is attached, so saveTags and the menu can find its
		// ids.
		ll.addView(tagElement);
		tagContentIdList.add(id);
		
		// Focus moves to the new name field, which triggers its prefill.
		et_tagname.setFocusable(true);
		et_tagname.setFocusableInTouchMode(true);
		et_tagname.requestFocus();
		et_tagname.requestFocusFromTouch();
		
		// Incremented last so the hint above used the current number.
		num++;
	}
	
	/**
	 * Created with the activity on the UI thread, so messages posted from the timer thread run
	 * saveTags where views may be read.
	 */
	Handler handler = new Handler(){ 
        @Override 
        public void handleMessage(Message msg) { 
        	
            switch (msg.what) { 
            case 1: 
            	saveTags("auto save");
                break; 
            } 
            super.handleMessage(msg); 
        } 
    }	; 
	
	/**
	 * Only posts message 1; the timer thread never touches views itself.
	 */
	TimerTask task;
	
	
	{
		task = new TimerTask() { 
        @Override 
        public void run() { 
            Message message = new Message(); 
            message.what = 1; 
            handler.sendMessage(message); 
        } 
	};
	}
	/**
	 * onDoubleTap returning true makes onTouchEvent report true for a double tap; other gestures
	 * report false.
	 */
	final GestureDetector gestureDetector =  new GestureDetector(new SimpleOnGestureListener() {
		public boolean onDoubleTap(final MotionEvent e) {
			return true;
		}
	});
	
	
	/**
	 * Only RESULT_OK is acted on; code 1 covers camera and paint photos, code 2 video, and other
	 * codes, such as 9 from reopening a photo in the paint screen, change nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				// file was set when the request began; the camera writes into it and the paint
				// screen is given its path.
				if(file!=null&&file.exists()){
					Options option = new Options();
					// A large sample size makes the decoder return a much smaller bitmap, enough
					// for the 70 by 80 icon.
					option.inSampleSize=  50;
					photo = BitmapFactory.decodeFile(file.getPath(),option);
					ImageView iv_image = new ImageView(getApplicationContext());
					iv_image.setLayoutParams(new LayoutParams(70, 80));
					iv_image.setImageBitmap(photo);
					// "1234.jpg" gives icon id 1234, which its handlers turn back into the path in
					// saveDir.
					iv_image.setId(Integer.parseInt(file.getName().replace(".jpg", "")));		
					// Photo field of the focused box, e.g. nowTypeId 5 and time point 42 give
					// 520000042.
					EditText et_photo = (EditText) findViewById(nowTypeId*100000000+20000000+photoFocusId);
					et_photo.setText(et_photo.getText().toString()+"|"+pDir+iv_image.getId());
					
					// Click offers opening the image in a viewer or in the paint screen.
					iv_image.setOnClickListener(new OnClickListener() {
						public void onClick(final View v) {					
							
							ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>(); 
							
							HashMap<String, String> map1 = new HashMap<String, String>(); 
							map1.put("ItemName", "直接打开");          
							HashMap<String, String> map2 = new HashMap<String, String>(); 
							map2.put("ItemName", "使用画图板打开");
							
							listItem.add(map1); 
							listItem.add(map2);
							
							String[] from = new String[] { "ItemName" }; 
							int[] to = new int[] { android.R.id.text1 }; 
							SimpleAdapter adapter = new SimpleAdapter(Create1Activity.this, listItem, 
									android.R.layout.select_dialog_item, from, to); 
							ListView mListview = new ListView(Create1Activity.this); 
							mListview.setAdapter(adapter);
							
							final Dialog dialog = new AlertDialog.Builder(Create1Activity.this)
							.setIcon(android.R.drawable.ic_input_delete) 
							.setView(mListview).create();
							
							mListview.setOnItemClickListener(new OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view,
				                         int position, long id) {
									// Position 0 is the viewer entry, any other position the paint
									// entry.
									if(position==0){
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri
												.fromFile(new File(saveDir
														+ v.getId() + ".jpg")),
												"image/*");
										startActivity(intent);
										dialog.dismiss();
									}else{
										
									
										Intent intent = new Intent();
										intent.setClass(getApplicationContext(), PaintActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("imgPath", saveDir+v.getId()+".jpg");
										intent.putExtras(bundle);
										
										// The paint screen edits the same file under code 9, so no
										// new icon or reference is added.
										startActivityForResult(intent, 9);
										dialog.dismiss();
										
										
									}
								}
							});

							dialog.show();// 显示对话框
						}
					});			
					
					// Long press asks for confirmation, then hides the icon and deletes the JPEG
					// from saveDir.
					iv_image.setOnLongClickListener(new OnLongClickListener() {
						
						public boolean onLongClick(final View v) {
							
							new AlertDialog.Builder(Create1Activity.this)
							.setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									v.setVisibility(View.GONE);
									File file = new File(saveDir+v.getId()+".jpg");
									if(file.exists()){
										file.delete();
									}
								}				
							}).show();
							return true;
						}
					});	
					// Icon row of the same box, e.g. 590000042 for the m box of time point 42.
					LinearLayout t_llOtherElement = (LinearLayout) findViewById(nowTypeId*100000000+90000000+photoFocusId);
					t_llOtherElement.addView(iv_image);
				}
			}else if(requestCode==2){
				// Videos get a fixed drawable as their icon rather than a thumbnail.
				photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.video));
				
				ImageView iv_image = new ImageView(getApplicationContext());
				iv_image.setLayoutParams(new LayoutParams(70, 80));
				iv_image.setImageBitmap(photo);
				// The clip number saved when the camera was launched.
				iv_image.setId(id);
				// Video field of the focused box, e.g. 330000042 for the t box of time point 42.
				EditText et_video = (EditText) findViewById(nowTypeId*100000000+30000000+videoFocusId);
				
				et_video.setText(et_video.getText().toString()+"|"+pDir+iv_image.getId());
				
				iv_image.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						Intent intent = new Intent();
				         intent.setAction(Intent.ACTION_VIEW);
				         intent.setDataAndType(Uri.fromFile(new File(saveDir+v.getId()+".mp4")), "video/*");
				         startActivity(intent);
					}
				});
				
				
				
				iv_image.setOnLongClickListener(new OnLongClickListener() {
					
					
					public boolean onLongClick(final View v) {
						new AlertDialog.Builder(Create1Activity.this)
						.setTitle("确定删除吗？")
						.setMessage("删除后无法恢复~")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								v.setVisibility(View.GONE);
								File file = new File(saveDir+v.getId()+".mp4");
								if(file.exists()){
									file.delete();
								}
							}				
						}).show();
						return true;
					}
				});	
				
				LinearLayout t_llOtherElement = (LinearLayout) findViewById(nowTypeId*100000000+90000000+videoFocusId);
				t_llOtherElement.addView(iv_image);
			}
		}
	}
	
	/**
	 * Starts the thread that drains the recorder into the raw file, two bytes per sample, until
	 * isRecording turns false; stop paths join it so the file is flushed and closed first. IO
	 * errors from writing and flushing are shown as toasts on the UI thread.
	 */
	private void startBufferedWrite(final File file) {
		(writer = new Thread(new Runnable() {
			public void run() {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					// The flag is checked once per read, so one more buffer can be written after
					// it clears.
					while (isRecording) {
						// read blocks until samples arrive and returns how many it stored; a
						// negative error code makes the inner loop write nothing.
						int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Create1Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Flush and close sit in separate try blocks, so a failed flush still closes
					// the stream.
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Create1Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								Toast.makeText(Create1Activity.this,
										e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		})).start();
	}
	
	/**
	 * Cancels autosave and the recording notification, releases the recorder and closes the
	 * database.
	 */
	@Override
	protected void onDestroy() {
		timer.cancel();
		// A recording still running ends with the screen.
		isRecording = false;
		nm.cancel(1);
		if(mRecorder!=null)
			mRecorder.release();
		db.close();
		helper.close();
		super.onDestroy();
	}
	
	/**
	 * Clears the photo field before a new capture when it still holds an unrecycled bitmap.
	 */
	private void destroyImage(){
		if(photo!=null&&!photo.isRecycled()){
			photo = null;
		}
	}
	
	/**
	 * Updates the course_record row, then deletes every detail row of pid and inserts one per kept
	 * time point, so each save replaces the previous set. "all" includes the newest time point;
	 * any other value leaves it out because it may still be in progress, and "auto save" only
	 * changes the toast.
	 */
	private void saveTags(String type){	
		EditText et = (EditText) findViewById(R.id.et_entireJourneyRecording);
		ContentValues values0 = new ContentValues();
		values0.put("entire_record", et.getText().toString());	
		values0.put("ev_content_3", et_tagcontent_3.getText().toString());	
		values0.put("ev_content_4", et_tagcontent_4.getText().toString());	
		values0.put("ev_content_5", et_tagcontent_5.getText().toString());
		
		// Only updates by _id, so the course_record row must already exist.
		db.update("course_record", values0, "_id=?", new String[]{pid});	 
		
		db.delete("course_record_detail_1", "pid=?", new String[]{pid});

		// E.g. five time points saved as "not all" write only the first four.
		int total = tagContentIdList.size();
		String tip = "保存成功~";
		if(!type.equals("all")){
			total-=1;
		}
		if(type.equals("auto save")){
			tip = "已自动保存~";
		}
		for (int i = 0; i < total; i++) {
			Boolean t=false,s=false,m=false,f=false;
			int id = tagContentIdList.get(i);					
			View view = findViewById(id);
			EditText et_name=(EditText)findViewById(700000000+id);
			TextView tv_tagbiaoshi=(TextView)findViewById(720000000+id);
			EditText et_tagbiaoshi_id=(EditText)findViewById(730000000+id);
			TextView tv_time=(TextView)findViewById(100000000+id);
			TextView tv_minutime=(TextView)findViewById(110000000+id);
			TextView tv_typename=(TextView)findViewById(210000000+id);
			EditText et_typename_custom=(EditText)findViewById(290000000+id);
			EditText et_t_content=(EditText)findViewById(300000000+id);
			EditText et_t_audio=(EditText)findViewById(310000000+id);
			EditText et_t_photo=(EditText)findViewById(320000000+id);
			EditText et_t_video=(EditText)findViewById(330000000+id);
			
			RatingBar rb_t_tagxx=(RatingBar)findViewById(340000000+id);
			LinearLayout llt_t_parent=(LinearLayout)findViewById(350000000+id);
			EditText et_s_content=(EditText)findViewById(400000000+id);
			EditText et_s_audio=(EditText)findViewById(410000000+id);
			EditText et_s_photo=(EditText)findViewById(420000000+id);
			EditText et_s_video=(EditText)findViewById(430000000+id);
			
			RatingBar rb_s_tagxx=(RatingBar)findViewById(440000000+id);
			LinearLayout llt_s_parent=(LinearLayout)findViewById(450000000+id);
			EditText et_m_content=(EditText)findViewById(500000000+id);
			EditText et_m_audio=(EditText)findViewById(510000000+id);
			EditText et_m_photo=(EditText)findViewById(520000000+id);
			EditText et_m_video=(EditText)findViewById(530000000+id);
			
			RatingBar rb_m_tagxx=(RatingBar)findViewById(540000000+id);
			LinearLayout llt_m_parent=(LinearLayout)findViewById(550000000+id);
			EditText et_f_content=(EditText)findViewById(600000000+id);
			EditText et_f_audio=(EditText)findViewById(610000000+id);
			EditText et_f_photo=(EditText)findViewById(620000000+id);
			EditText et_f_video=(EditText)findViewById(630000000+id);
			
			LinearLayout llt_f_parent=(LinearLayout)findViewById(650000000+id);
			
			// Empty parts are hidden as a side effect of saving; the options menu shows them
			// again.
			if(et_name.getText().toString().trim().equals("")){
				et_name.setVisibility(View.GONE);
			}
			if(rb_t_tagxx.getRating()==0){
				rb_t_tagxx.setVisibility(View.GONE);
			}
			if(rb_s_tagxx.getRating()==0){
				rb_s_tagxx.setVisibility(View.GONE);
			}
			if(rb_m_tagxx.getRating()==0){
				rb_m_tagxx.setVisibility(View.GONE);
			}	
			// A group counts as used when it has trimmed content, any attachment reference or a
			// non-zero rating.
			if((et_t_content.getText().toString().trim()).equals("")&&et_t_audio.getText().toString().equals("")&&et_t_photo.getText().toString().equals("")&&et_t_video.getText().toString().equals("")&&rb_t_tagxx.getRating()==0){
				llt_t_parent.setVisibility(View.GONE);
			}else{
				t=true;
			}
			
			if((et_s_content.getText().toString().trim()).equals("")&&et_s_audio.getText().toString().equals("")&&et_s_photo.getText().toString().equals("")&&et_s_video.getText().toString().equals("")&&rb_s_tagxx.getRating()==0){
				llt_s_parent.setVisibility(View.GONE);
			}else{
				s = true;
			}
			
			if((et_m_content.getText().toString().trim()).equals("")&&et_m_audio.getText().toString().equals("")&&et_m_photo.getText().toString().equals("")&&et_m_video.getText().toString().equals("")&&rb_m_tagxx.getRating()==0){
				llt_m_parent.setVisibility(View.GONE);
			}else{
				m = true;
			}	
			
			// The f group has no rating, so only text and references count.
			if((et_f_content.getText().toString().trim()).equals("")&&et_f_audio.getText().toString().equals("")&&et_f_photo.getText().toString().equals("")&&et_f_video.getText().toString().equals("")){
				llt_f_parent.setVisibility(View.GONE);
			}else{
				f = true;
			}	
			// A time point with no used group, an empty name, the mark label still reading "请选择"
			// and no type is hidden and removed; i and total step back so the next id is not
			// skipped. E.g. with ids [10,11,12] and 11 empty, index 1 then holds 12 and is visited
			// next.
			if(!t&&!s&&!m&&!f&&et_name.getText().toString().equals("")&&tv_tagbiaoshi.getText().toString().equals("请选择")&&tv_typename.getText().toString().equals("")){
				view.setVisibility(View.GONE);
				tagContentIdList.remove(i);
				total-=1;
				i--;
			}else{
				// Each kept time point becomes one row holding its texts as shown.
				ContentValues values = new ContentValues();
				values.put("pid", pid);	
				values.put("name", et_name.getText().toString());
				values.put("biaoshi", tv_tagbiaoshi.getText().toString());
				values.put("biaoshi_id", et_tagbiaoshi_id.getText().toString());
				values.put("time", tv_time.getText().toString());
				values.put("minutime", tv_minutime.getText().toString());
				// A chosen type plus custom text are stored joined, e.g. label "赞~" and custom
				// "ok" give "赞~ok".
				values.put("typename", tv_typename.getText().toString()+et_typename_custom.getText().toString());		
				values.put("t_content", et_t_content.getText().toString().trim());
				values.put("t_audio", et_t_audio.getText().toString());
				values.put("t_photo", et_t_photo.getText().toString());
				values.put("t_video", et_t_video.getText().toString());
				// Ratings are stored as text, e.g. 2.0 becomes "2.0".
				values.put("t_rating",rb_t_tagxx.getRating()+"");
				
				values.put("s_content", et_s_content.getText().toString().trim());
				values.put("s_audio", et_s_audio.getText().toString());
				values.put("s_photo", et_s_photo.getText().toString());
				values.put("s_video", et_s_video.getText().toString());
				values.put("s_rating",rb_s_tagxx.getRating()+"");
				
				values.put("m_content", et_m_content.getText().toString().trim());
				values.put("m_audio", et_m_audio.getText().toString());
				values.put("m_photo", et_m_photo.getText().toString());
				values.put("m_video", et_m_video.getText().toString());
				values.put("m_rating",rb_m_tagxx.getRating()+"");
				
				values.put("f_content", et_f_content.getText().toString().trim());
				values.put("f_audio", et_f_audio.getText().toString());
				values.put("f_photo", et_f_photo.getText().toString());
				values.put("f_video", et_f_video.getText().toString());
				// Always written empty here.
				values.put("server_design_id","");
				db.insert("course_record_detail_1", null, values);
			}		
		}
		Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Back is consumed and leads out only through the confirmation and classOver; other keys get
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			new AlertDialog.Builder(Create1Activity.this)
			.setTitle("确定返回吗？")
			.setMessage("返回后将不能再添加时间点，编辑不受限制~")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("取消", null)
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					classOver();
				}				
			}).show();
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Ends the lesson: stops autosave, fills the last time point's minutes, ends any recording,
	 * saves every time point and replaces this screen with BrowseActivity.
	 */
	private void classOver(){
		timer.cancel();
		String nowTime = IOUtil.getNowTime();
		if(prevId!=0){
			TextView tvTime = (TextView) findViewById(100000000+prevId);
			TextView tvMinu = (TextView) findViewById(110000000+prevId);
			tvMinu.setText(IOUtil.minuTime(tvTime.getText().toString(), nowTime));
		}
		// The whole-class recording must stop before saveTags, because stopping writes its entry
		// into et_entireJourneyRecording, which saveTags reads first.
		// A running clip is stopped and kept through its button.
		if(isEntireRecording){
			stopEntireRecording();
		} else if (isRecording) {
			// performClick runs the audio button's stop path right away on the UI thread, so the
			// clip's reference is in its field before saveTags reads it.
			btn_audio.performClick();
		}
		// "all" includes the newest time point, since it has now been closed.
		saveTags("all");
		finish();
		Intent i = new Intent(getBaseContext(),BrowseActivity.class);
		startActivity(i);
		
	}
	
	/**
	 * One entry whose id is Menu.FIRST, which is 1 and is matched below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int base = Menu.FIRST;
		
		menu.add(0, base, base, "显示全部");
		
		return true;
	}
	/**
	 * Shows again the name, ratings and groups that saveTags hid; time points removed as empty are
	 * no longer in tagContentIdList and stay hidden.
	 */
	@Override  
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case 1:
			for(int i = 0; i <tagContentIdList.size();i++){
				
				int id = tagContentIdList.get(i);					
				
				EditText et_name=(EditText)findViewById(700000000+id);				
				RatingBar rb_t_tagxx=(RatingBar)findViewById(340000000+id);
				LinearLayout llt_t_parent=(LinearLayout)findViewById(350000000+id);
				
				
				RatingBar rb_s_tagxx=(RatingBar)findViewById(440000000+id);
				LinearLayout llt_s_parent=(LinearLayout)findViewById(450000000+id);
				
				RatingBar rb_m_tagxx=(RatingBar)findViewById(540000000+id);
				LinearLayout llt_m_parent=(LinearLayout)findViewById(550000000+id);
				
				LinearLayout llt_f_parent=(LinearLayout)findViewById(650000000+id);
				
				
				et_name.setVisibility(View.VISIBLE);				
				rb_t_tagxx.setVisibility(View.VISIBLE);
				llt_t_parent.setVisibility(View.VISIBLE);
				
				
				rb_s_tagxx.setVisibility(View.VISIBLE);
				llt_s_parent.setVisibility(View.VISIBLE);
				
				rb_m_tagxx.setVisibility(View.VISIBLE);
				llt_m_parent.setVisibility(View.VISIBLE);
				
				llt_f_parent.setVisibility(View.VISIBLE);
			}
			break;
		}
		
		return true;
	}
}
