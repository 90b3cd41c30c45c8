/*
 * Runs the live lesson-observation screen. It lays out one bordered section for each
 * teaching-design row of the record given by pid, and lets the user add timed points into the
 * chosen section. Photos, drawings, video and audio clips attach to whichever point has focus, and
 * everything is written to SQLite. Each point's child views are found again by numeric ids built
 * as a fixed base plus the point's generated id, so addText, the media handlers, saveTags and the
 * menu all depend on the same offsets. Recording state (isRecording, isEntireRecording, mRecorder,
 * writer) is shared by the audio button, the whole-lesson dialog, classOver and onDestroy, and a
 * timer posts an auto-save every five minutes once the first point exists.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
 * Per-session state lives in the fields below and is reused across callbacks, so a value set in
 * one click handler is often read later in onActivityResult, saveTags or classOver.
 */
public class Create6Activity extends Activity{
	
	/**
	 * Opened in onCreate and closed in onDestroy; every update, delete and insert in this class
	 * goes through db.
	 */
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	private String pid;//听课记录的id
	private String pDir;//本次听课文件存放的子目录
	private String outlineid;//教学大纲id，第3、4位用于筛选标识列表
	private String photoSaveName;//照片保存的名字
	private String videoSaveName;//视频保存的名字
	private String audioSaveName;//音频保存的名字，与照片命名规则相同 为自动生成的id.raw
	/**
	 * onCreate appends the pDir subfolder, so after creation every media path is root plus session
	 * folder, e.g. .../tingke/1500/ when currenttimemillis is 1500.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath() + "/tingke/"; //保存文件的根目录
	private ImageButton btn_save; //保存
	private ImageButton btn_add; //添加文本
	private ImageButton btn_audio; //录音按钮
	private ImageButton btn_paint; //画图按钮
	private ImageButton btn_photo; //拍照按钮
	private ImageButton btn_video; //录制视频按钮
	private ImageButton btn_xiake; //下课按钮
	private TextView tv_customTitle; //自定义标题
	private EditText et_tagcontent_3; //评价文本3
	private EditText et_tagcontent_4; //评价文本4
	private EditText et_tagcontent_5; //评价文本5
	private LinearLayout ll; //外层容器
	private List<Integer> tagContentIdList = new ArrayList<Integer>(); //tag各控件id队列
	private List<Integer> tagParentLLTIdList = new ArrayList<Integer>(); //parent队列
	private SimpleAdapter adapter; //spinner适配器
	/**
	 * Target of the latest photo, drawing or video request; the request-code-1 branch of
	 * onActivityResult reads it back, so it must be set before that activity is started.
	 */
	private File file;
	/**
	 * Zero means no point's content field has had focus yet, and each media button refuses to act
	 * while its value is 0; the values are bare point ids, not view ids.
	 */
	private int photoFocusId = 0; //当前插入照片的时间点id
	private int audioFocusId = 0; //当前插入音频的时间点id
	private int videoFocusId = 0; //当前插入视频的时间点id
	private Bitmap photo; //照片
	/**
	 * Last media id generated for a video or audio recording; the video branch of onActivityResult
	 * uses it as the thumbnail's view id, matching the .mp4 name chosen in the video button.
	 */
	private int id;
	/**
	 * Written on the UI thread and read by the writer thread's loop; volatile so the writer sees
	 * the change, and clearing it is what ends the write loop.
	 */
	private volatile boolean isRecording = false; //判断是否正在录音
	/**
	 * Holds only the most recent writer thread; starting a new recording replaces the reference,
	 * and the stop paths join it.
	 */
	private Thread writer;
	/**
	 * Created lazily at 16 kHz, mono, 16-bit PCM by whichever path starts recording first, then
	 * reused for later clips until released.
	 */
	private AudioRecord mRecorder;    
	private short[] mBuffer; //录音相关变量
	private Notification m_Notification; //通知
	private NotificationManager nm;//通知管理
	
	/**
	 * Scheduled once with task when the first point is added; cancelled in classOver and
	 * onDestroy.
	 */
	private Timer timer = new Timer();
	/**
	 * Id of the newest point, 0 before any; its minutes field is filled when the next point is
	 * added or the class ends.
	 */
	private int prevId = 0; //上一个时间点id
	/**
	 * Starts at 1 and grows by one per added point, so num == 1 means no points exist yet; it also
	 * numbers the name hints.
	 */
	private int num = 1; //记录点击添加文本次数
	private boolean isEntireRecording = false; //是否正在全程录音
	/**
	 * Entries read from R.xml.mark for the outline; each map must carry name and id keys, which
	 * both the spinner adapter and its selection listener read.
	 */
	private List<Map<String,Object>> listMarkItems=new ArrayList<Map<String,Object>>();
	private XmlResourceParser xrpMark = null; //得到XML文件的内容
	/**
	 * View id of the container that receives new points; 0 until a section title is tapped, or
	 * R.id.taglist when the record has no design sections.
	 */
	private int nowParentLltID = 0;
	private HashMap<Integer, String> hashMap = new HashMap<>();
	/**
	 * Created on the UI thread, so its messages run there; saveTags touches views and therefore
	 * must not run on the Timer thread.
	 */
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case 1:
				// Auto save leaves out the newest point and shows its own toast; see saveTags.
				saveTags("auto save");
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs on the Timer's own thread, so it only posts message 1 to handler instead of saving
	 * directly.
	 */
	TimerTask task = new TimerTask(){

		@Override
		public void run() {
			
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
			
		}

	};
	/**
	 * The listener answers true only for a double tap, so onTouchEvent returns true on the event
	 * that completes one; the content field's touch listener uses that to toggle the rating bar.
	 */
	final GestureDetector gestureDetector = new GestureDetector(
			new SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}
			});
	/**
	 * Requires extras holding pid, currenttimemillis and outlineid; outlineid may be empty but
	 * must be present. Builds the session folder path, opens the database, wires every toolbar
	 * button and inflates the design sections.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create);
		
		nm=(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		
		Intent intent=this.getIntent(); 									  //获取已有intent的Bundle
		Bundle bundle = intent.getExtras();
		
		pid = bundle.getString("pid"); 
		pDir = bundle.getString("currenttimemillis") + "/";
		outlineid = bundle.getString("outlineid");
		
		// From here saveDir names this session's folder; the folder itself is created further
		// down, before any button can record into it.
		saveDir += pDir;
		helper = new DatabaseHelper(this.getBaseContext());
		db = helper.getWritableDatabase();
		
		// With an empty outlineid no mark list is loaded and adapter stays null, so every point's
		// spinner is left without items.
		if(!outlineid.equals("")){
			xrpMark = getResources().getXml(R.xml.mark);
			// The code needs outlineid to be at least four characters long; for "AB07xx" the
			// filter key is "07".
			listMarkItems = XmlUtil.getList(xrpMark, outlineid.substring(2,4));
			adapter= new SimpleAdapter(this, listMarkItems, R.layout.list2item1,new String[]{"name","id"},new int[]{R.id.objectNAME,R.id.objectID});
		}
		
		btn_save = (ImageButton) findViewById(R.id.btn_save);
		btn_add = (ImageButton) findViewById(R.id.btn_add);
		btn_audio = (ImageButton) findViewById(R.id.btn_audio);
		btn_photo = (ImageButton) findViewById(R.id.btn_photo);
		btn_paint = (ImageButton) findViewById(R.id.btn_paint);
		btn_video = (ImageButton) findViewById(R.id.btn_video);
		btn_xiake = (ImageButton) findViewById(R.id.btn_xiake);
		ll = (LinearLayout) findViewById(R.id.taglist);
		
		et_tagcontent_3 = (EditText) findViewById(R.id.et_tagcontent_3);
		et_tagcontent_4 = (EditText) findViewById(R.id.et_tagcontent_4);
		et_tagcontent_5 = (EditText) findViewById(R.id.et_tagcontent_5);

		// Drawing reuses request code 1, so a finished image returns through the photo branch of
		// onActivityResult, which finds it through file, the same name passed as imgPath.
		btn_paint.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(photoFocusId == 0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
					return;
				}
				photoSaveName = IOUtil.getTagContentId() + ".jpg";	
				file = new File(saveDir, photoSaveName);
				Intent intent=new Intent();
				intent.setClass(getApplicationContext(), PaintActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("imgPath",saveDir+photoSaveName);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});
		// Confirming leads to classOver, which saves all points, including the newest, and leaves
		// the screen.
		btn_xiake.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Create6Activity.this)
				.setTitle("确定下课了吗？")
				.setMessage("下课后将不能再添加时间点，编辑不受限制~")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						classOver();
						
					}
				}).show();
			}
		});
		btn_video.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(videoFocusId == 0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
					return;
				}
				// Video capture is refused while any recording runs, whole-lesson or clip;
				// otherwise an idle recorder is released here and is rebuilt lazily by the next
				// recording start.
				if(isRecording) {
					Toast.makeText(getApplicationContext(), "系统正在进行录音~", Toast.LENGTH_LONG).show();
					return;
				}else {
					if(mRecorder != null) {
						mRecorder.release(); //将录音对象drop掉
						mRecorder = null;
					}
				}
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// The same id names the .mp4 and, through the field, the thumbnail built in
				// onActivityResult; e.g. id 123 gives saveDir + 123.mp4.
				id = IOUtil.getTagContentId();//为拍摄的照片和视频更改命名规则 用id命名
				videoSaveName = id + ".mp4";
				file = new File(saveDir + videoSaveName);
				Uri uri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, 2);
			}
		});
		
		// One tap has three outcomes: stop the whole-lesson recording, stop the current clip, or
		// start a clip for the focused point.
		btn_audio.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				
				// The whole-lesson recording takes precedence, so a tap during it ends it even
				// when no point has focus, and no clip can start meanwhile.
				if(isEntireRecording){
					stopEntireRecording();
				}else{
					
					if(audioFocusId == 0) {
						Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
						return;
					}
				
					if (mRecorder == null) {
						// The minimum size reported in bytes is used as the short count, so the
						// buffer holds that many samples.
						int bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				        mBuffer = new short[bufferSize];
				        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize);
					}
					
					if (isRecording) {
							
							btn_audio.setImageResource(R.drawable.audio);
							nm.cancel(1);
					
							// Order matters: clearing the flag first lets the writer loop exit
							// after its current read so the join below can return; joining while
							// the flag is still true would wait indefinitely.
							isRecording = false;
							mRecorder.stop();
							// The raw file is complete once its writer has closed it.
							try {
								writer.join();
							} catch (InterruptedException e) {
							}
							
							final File oldFile = new File(saveDir, audioSaveName);
							if (oldFile.exists()) {
								
								// Encoding to the same id with .mp3 runs on its own thread while
								// the thumbnail is added at once; the play and delete handlers
								// below use the .mp3 name, not the .raw one.
								new Thread() {
									public void run() {
										FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
										lameUtils.raw2mp3(saveDir+audioSaveName, saveDir+audioSaveName.replace(".raw", ".mp3"));
									}
								}.start();
				                    
								photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.mp3));
								ImageView iv_image = new ImageView(getApplicationContext());
								iv_image.setLayoutParams(new LayoutParams(70,80));
								iv_image.setImageBitmap(photo);
								// The view id is the numeric clip id, e.g. 123.raw gives 123, and
								// both handlers rebuild saveDir + id + .mp3 from it.
								iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
								//将播放音频加入到点击事件中
								iv_image.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent= new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(new File(saveDir+v.getId()+".mp3")), "audio/*");
										startActivity(intent);
									}
								});
								
								//将音频加入到长按事件中
								iv_image.setOnLongClickListener(new OnLongClickListener() {
									
									@Override
									public boolean onLongClick(final View v) {
										new AlertDialog.Builder(Create6Activity.this)
										.setTitle("确定删除吗？")
										.setMessage("删除后无法恢复~")
										.setIcon(android.R.drawable.ic_dialog_info)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												v.setVisibility(View.GONE);
												File oldFile = new File(saveDir+v.getId()+".mp3");
												if(oldFile.exists()){
													oldFile.delete();
												}
												
											}
										}).show();
										
										
										return true;
									}
								});
								
								// 390000000 + point id is that point's media row and 310000000 +
								// point id its hidden audio-reference field, both numbered in
								// addText.
								LinearLayout t_llOtherElement = (LinearLayout) findViewById(390000000+audioFocusId);
								t_llOtherElement.addView(iv_image);//为当前机会点的音频框添加音频
								
								EditText et_audio = (EditText) findViewById(310000000+audioFocusId); 
								// References accumulate with a leading bar: clips 123 and 130 in
								// folder 1500/ give |1500/123|1500/130.
								et_audio.setText(et_audio.getText().toString() + "|" + pDir + audioSaveName.replace(".raw", "")); //设置音频id
								
								
							}
					} else {
						btn_audio.setImageResource(R.drawable.luyining);
						
						// The flag must be true before startBufferedWrite; a writer started while
						// it is false exits at once and leaves an empty file.
						isRecording = true;
				        mRecorder.startRecording();
				        id = IOUtil.getTagContentId();
				        audioSaveName = id + ".raw";
				        startBufferedWrite(new File(saveDir, audioSaveName));
				        
				        // 设置通知属性参数
				        int icon = R.drawable.audio;
				        CharSequence tickerText = "听课大师正在录音";
				        long when = System.currentTimeMillis();
				        // Ongoing and no-clear flags keep the notification in place until
				        // nm.cancel(1) on stop, in stopEntireRecording or in onDestroy.
				        m_Notification = new Notification(icon, tickerText, when);
				        m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
				        m_Notification.flags |= Notification.FLAG_NO_CLEAR;
				        m_Notification.setLatestEventInfo(Create6Activity.this,"听课大师正在录音","再次点击录音按钮结束本次录音",null);
				        nm.notify(1, m_Notification);
					}			
					}
			}		
		});
		btn_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(photoFocusId == 0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Drops the previously decoded thumbnail reference before a new capture.
				destroyImage();
				
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
		            photoSaveName = IOUtil.getTagContentId()+ ".jpg";
		            file = new File(saveDir, photoSaveName);
		            // Any old file of that name is removed and an empty one created at the path
		            // that file keeps for onActivityResult; if creation fails the camera is never
		            // started.
		            file.delete();
		            if(!file.exists()) {  
		                try {  
		                    file.createNewFile();
		                } catch (IOException e) {  
		                    e.printStackTrace();
		                    Toast.makeText(getApplicationContext(), "照片创建失败!", Toast.LENGTH_LONG).show();
		                    return; 
		                }  
		            }  
		            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));  
		            startActivityForResult(intent, 1);  
		        }else {  
		            Toast.makeText(getApplicationContext(), "sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
		        } 
			}
		});
		
		//初始化保存照片、音频、视频的文件夹
		File savePath = new File(saveDir);
		// Created here so recordings, photos and videos all have a folder to write into.
		if(!savePath.exists()) {
			savePath.mkdirs();
		}
		
		btn_add.setOnClickListener(new addTextTip());
		btn_save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveTags("not all");
			}
		});
		//读取环节信息
		Cursor cursor = db.rawQuery("select * from course_design where pid=? order by _id", new String[]{pid});
		while(cursor.moveToNext()) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listborder, null);
			LinearLayout p_llt = (LinearLayout) view.findViewById(R.id.listborder);
			int designId = cursor.getInt(cursor.getColumnIndex("server_design_id"));
			p_llt.setId(designId);
			tagParentLLTIdList.add(designId);
			
			TextView tv = (TextView) view.findViewById(R.id.listborderText);
			tv.setId(designId+10000);
			tv.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("content"))));
			tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping a title clears every section's border, then borders the tapped one
					// and makes its inner container the target: title 10057 borders view 57 and
					// sets nowParentLltID to 1000057.
					for(int i = 0;i < tagParentLLTIdList.size();i++){
						LinearLayout templlt = (LinearLayout) findViewById(tagParentLLTIdList.get(i));
						templlt.setBackgroundResource(0);
					}
					nowParentLltID = v.getId() - 10000 + 1000000;
					LinearLayout llt = (LinearLayout) findViewById(v.getId()-10000);
					llt.setBackgroundResource(R.drawable.layout_border1);
				}
			});
			LinearLayout llt = (LinearLayout) view.findViewById(R.id.listborderLlt);
			llt.setId(1000000 + designId);
			ll.addView(view);
		}
		cursor.close();
		// Without a teaching design there is no section to choose, so points go straight into
		// the list.
		if(tagParentLLTIdList.size() == 0){
			nowParentLltID = R.id.taglist;
		}
	}
	/**
	 * Ends the whole-lesson recording the way a clip ends: flags off, stop, join, encode in the
	 * background, then one thumbnail in the entireJourneyRecording row. Unlike clips, the
	 * reference field is overwritten, not appended, so it holds a single folder/id value such as
	 * 1500/123. Callers invoke it only while isEntireRecording is true, which is set after
	 * startRecording.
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
		
		File oldFile = new File(saveDir, audioSaveName);
		if (oldFile.exists()) {
			
			new Thread() {
				public void run() {
					FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
					lameUtils.raw2mp3(saveDir+audioSaveName, saveDir+audioSaveName.replace(".raw", ".mp3"));
				}
			}.start();
		        
			ImageView iv_image = new ImageView(getApplicationContext());
			iv_image.setLayoutParams(new LayoutParams(70,80));
			// The whole-lesson thumbnail uses its own drawable, while per-point clips use the mp3
			// one.
			Bitmap bitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.yinpin) );
			iv_image.setImageBitmap(bitmap);
			iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
			//将播放音频加入到点击事件中
			iv_image.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent= new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(saveDir+v.getId()+".mp3")), "audio/*");
					startActivity(intent);
				}
			});
			
			//将音频加入到长按事件中
			iv_image.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(Create6Activity.this)
					.setTitle("确定删除吗？")
					.setMessage("删除后无法恢复~")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							v.setVisibility(View.GONE);
							File oldFile = new File(saveDir+v.getId()+".mp3");
							if(oldFile.exists()){
								oldFile.delete();
							}
							
						}
					}).show();
					
					
					return true;
				}
			});
			
			LinearLayout t_llOtherElement = (LinearLayout) findViewById(R.id.entireJourneyRecording);
			t_llOtherElement.addView(iv_image);//添加全程录音
			
			EditText et_audio = (EditText) findViewById(R.id.et_entireJourneyRecording); 
			// No leading bar here, unlike the per-point audio field; saveTags stores this text as
			// entire_record.
			et_audio.setText(pDir + audioSaveName.replace(".raw", "")); //设置音频id
			
			// The row becomes visible once a whole-lesson recording exists.
			t_llOtherElement.setVisibility(LinearLayout.VISIBLE);
			
			
		}
	}
	
	/**
	 * 添加时间点文本tip
	 */
	private void addText() { 

		// Builds one point from listtag5 and renumbers every child as base + id so later code can
		// find it anywhere in the window; id 123 gives time 100000123, minutes 110000123, content
		// 300000123 and media row 390000123. Bases must stay far enough apart that no base + id
		// collides with another.
		String nowTime = IOUtil.getNowTime();

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.listtag5, null);
		EditText et_tagname = (EditText) view.findViewById(R.id.et_tagname);
		TextView tv_tagtime = (TextView) view.findViewById(R.id.tv_tagtime);
		TextView tv_tagminutime = (TextView) view.findViewById(R.id.tv_tagminutime);
		
		TextView tv_tagtypename = (TextView) view.findViewById(R.id.tv_tagtypename);
		EditText et_tagtypename_custom = (EditText) view.findViewById(R.id.et_tagtypename_custom);
		ImageView iv_tagtype1 = (ImageView) view.findViewById(R.id.iv_tagtype_1);
		ImageView iv_tagtype2 = (ImageView) view.findViewById(R.id.iv_tagtype_2);
		ImageView iv_tagtype3 = (ImageView) view.findViewById(R.id.iv_tagtype_3);
		ImageView iv_tagtype4 = (ImageView) view.findViewById(R.id.iv_tagtype_4);
		ImageView iv_tagtype5 = (ImageView) view.findViewById(R.id.iv_tagtype_5);
		
		Spinner t_markSpinner = (Spinner) view.findViewById(R.id.mark_spanner);
		TextView tv_tagbiaoshi = (TextView) view.findViewById(R.id.tv_tagbiaoshi);
		EditText et_tagbiaoshi_id = (EditText) view.findViewById(R.id.et_tagbiaoshi_id);
		
		EditText et_all_tagcontent = (EditText) view.findViewById(R.id.et_all_tagcontent);
		EditText et_all_tagaudio = (EditText) view.findViewById(R.id.et_all_tagaudio);
		EditText et_all_tagphoto = (EditText) view.findViewById(R.id.et_all_tagphoto);
		EditText et_all_tagvideo = (EditText) view.findViewById(R.id.et_all_tagvideo);
		EditText et_all_type =  (EditText) view.findViewById(R.id.et_all_type);
		RatingBar rb_all_tagxx = (RatingBar) view.findViewById(R.id.rb_all_tagrating);
		
		LinearLayout all_llOtherElement = (LinearLayout) view.findViewById(R.id.all_otherElement);
		LinearLayout t_llt = (LinearLayout) view.findViewById(R.id.llt_all_parent);
			
		LinearLayout llt_icon_property =  (LinearLayout) view.findViewById(R.id.llt_icon_property);
		ImageView iv_tiwen = (ImageView) view.findViewById(R.id.iv_icon_tiwen);
		ImageView iv_houda = (ImageView) view.findViewById(R.id.iv_icon_houda);
		ImageView iv_jiaoda = (ImageView) view.findViewById(R.id.iv_icon_jiaoda);
		ImageView iv_lida = (ImageView) view.findViewById(R.id.iv_icon_lida);
		// Every per-point lookup in this class adds this id to a fixed base.
		int id = IOUtil.getTagContentId();
		System.out.println("tagId===="+id);
		// The previous point's minutes field receives the span from its start time to now; the
		// newest point's span stays open until the next point or classOver.
		if(prevId != 0){
			TextView tvTime = (TextView) findViewById(100000000 + prevId);
			TextView tvMinu = (TextView) findViewById(110000000 + prevId);
			tvMinu.setText(IOUtil.minuTime(tvTime.getText().toString(),nowTime));
		}
		prevId = id;
		// The bare id marks the whole point view, which saveTags hides when the point is empty.
		view.setId(id);//为view添加id  用来控制list的删除
		
		et_tagname.setId(700000000+id);
		et_tagname.setHint(num + "、本时间点所属环节等");
		// On focus, an empty name is prefilled with 问题设计 plus the hint's number prefix, e.g. hint
		// 3、… gives 问题设计3、 with the cursor at the end; on blur the text is cleared only when it
		// equals the bare prefix 3、.
		et_tagname.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et_temp = (EditText) v;
				String str = et_temp.getHint().toString();
				if(hasFocus){
					v.setBackgroundResource(R.drawable.layout_border2);
					if(et_temp.getText().toString().equals("")){
						et_temp.setText("问题设计" + str.substring(0,str.lastIndexOf("、")+1));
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
		tv_tagtime.setText(nowTime);
		tv_tagtime.setId(100000000 + id);
		tv_tagminutime.setId(110000000 + id);
		// Spinner, label and label-id fields sit 10000000 apart, so the selection listener reaches
		// the label at spinner id + 10000000 and the hidden id at + 20000000.
		t_markSpinner.setId(710000000 +  id);
		tv_tagbiaoshi.setId(720000000 + id);
		et_tagbiaoshi_id.setId(730000000 + id);
		
		t_markSpinner.setAdapter(adapter);
		t_markSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				TextView tv=(TextView)findViewById(adapterView.getId()+10000000);
				EditText et=(EditText)findViewById(adapterView.getId()+20000000);
				// position indexes listMarkItems directly, so the adapter must be built from this
				// same list.
				tv.setText(listMarkItems.get(position).get("name").toString());
				et.setText(listMarkItems.get(position).get("id").toString());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Holds the activity letter t, h, j or l; the four icons sit 10000000, 20000000, 30000000
		// and 40000000 above it, and each icon handler subtracts its own offset to reach it.
		et_all_type.setId(400000000 +  id);
		
		iv_tiwen.setId(410000000 + id);
		iv_houda.setId(420000000 + id);
		iv_jiaoda.setId(430000000 + id);
		iv_lida.setId(440000000 + id);
		llt_icon_property.setId(490000000 + id);
		//课堂提问属性添加监听
		iv_tiwen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(v.getId() - 10000000);
				// Once the point holds a letter other than t the type is locked; an empty field or
				// one already holding t lets the tap through.
				if(!et.getText().toString().equals("") && !et.getText().toString().contains("t")){
					Toast.makeText(getApplicationContext(), "暂不允许更改类型~", Toast.LENGTH_SHORT).show();
				}else{
					// An icon at alpha 0.2 or 0.7 becomes selected (alpha 1, letter set, panel
					// shown); a selected icon drops to 0.7 and hides the panel, but the letter
					// stays, so the type stays locked.
					if(v.getAlpha() == 0.2f || v.getAlpha() == 0.7f){
						et.setText("t");
						findViewById(v.getId()).setAlpha(1.0f);//记录该操作
						llt_icon_property.setVisibility(LinearLayout.VISIBLE);
						// The panel is inflated only while the container has no tag, so it is
						// built once per point and later selections just show it again.
						if(llt_icon_property.getTag() == null){
							View view = inflater.inflate(R.layout.icon_tiwen_property, null);
							llt_icon_property.addView(view);
							llt_icon_property.setTag("tiwen");
							RadioGroup radioGroupA = (RadioGroup) view.findViewById(R.id.rg_tiwen_a);
							RadioButton radioButtonA1 = (RadioButton) view.findViewById(R.id.rb_tiwen_a1);
							RadioButton radioButtonA2 = (RadioButton) view.findViewById(R.id.rb_tiwen_a2);
							RadioButton radioButtonA3 = (RadioButton) view.findViewById(R.id.rb_tiwen_a3);
							RadioButton radioButtonA4 = (RadioButton) view.findViewById(R.id.rb_tiwen_a4);
							RadioButton radioButtonA5 = (RadioButton) view.findViewById(R.id.rb_tiwen_a5);
							RadioGroup radioGroupB = (RadioGroup) view.findViewById(R.id.rg_tiwen_b);
							RadioButton radioButtonB1 = (RadioButton) view.findViewById(R.id.rb_tiwen_b1);
							RadioButton radioButtonB2 = (RadioButton) view.findViewById(R.id.rb_tiwen_b2);
							RadioButton radioButtonB3 = (RadioButton) view.findViewById(R.id.rb_tiwen_b3);
							RadioButton radioButtonB4 = (RadioButton) view.findViewById(R.id.rb_tiwen_b4);
							RadioButton radioButtonB5 = (RadioButton) view.findViewById(R.id.rb_tiwen_b5);
							RadioButton radioButtonB6 = (RadioButton) view.findViewById(R.id.rb_tiwen_b6);
							RatingBar ratingBar1 = (RatingBar) view.findViewById(R.id.rb_tiwen1);
							RatingBar ratingBar2 = (RatingBar) view.findViewById(R.id.rb_tiwen2);
							RatingBar ratingBar3 = (RatingBar) view.findViewById(R.id.rb_tiwen3);
							final EditText et_tiwen_a = (EditText) view.findViewById(R.id.et_tiwen_a);
							final EditText et_tiwen_b = (EditText) view.findViewById(R.id.et_tiwen_b);
							EditText et_tiwen = (EditText) view.findViewById(R.id.et_tiwen);
							// All four panel layouts reuse the same bases (group A 410100000,
							// ratings 411400000 to 411600000, text A 411700000, text B 411800000,
							// advice 411900000, each plus id), so saveTags reads any panel without
							// knowing its type. Here id is addText's local point id, not the
							// field.
							radioGroupA.setId(410100000 + id);
							radioButtonA1.setId(410200000 + id);
							radioButtonA2.setId(410300000 + id);
							radioButtonA3.setId(410400000 + id);
							radioButtonA4.setId(410500000 + id);
							radioButtonA5.setId(410600000 + id);
							radioGroupB.setId(410700000 + id);
							radioButtonB1.setId(410800000 + id);
							radioButtonB2.setId(410900000 + id);
							radioButtonB3.setId(411000000 + id);
							radioButtonB4.setId(411100000 + id);
							radioButtonB5.setId(411200000 + id);
							radioButtonB6.setId(411300000 + id);
							ratingBar1.setId(411400000 + id);
							ratingBar2.setId(411500000 + id);
							ratingBar3.setId(411600000 + id);
							et_tiwen_a.setId(411700000 + id);
							et_tiwen_b.setId(411800000 + id);
							et_tiwen.setId(411900000 + id);
							radioGroupA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
									// radioGroupA's id + 1600000 is 411700000 + id, the text-A
									// field; each button writes a fixed label into it.
									if(checkedId == 410200000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("是何");
									}
									if(checkedId == 410300000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("如何");
									}
									if(checkedId == 410400000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("为何");
									}
									if(checkedId == 410500000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("若何");
									}
									if(checkedId == 410600000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("由何");
									}
								}
							});
							radioGroupB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
									// radioGroupB's id + 1100000 is 411800000 + id, the text-B
									// field.
									if(checkedId == 410800000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("识记");
									}
									if(checkedId == 410900000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("理解");
									}
									if(checkedId == 411000000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("应用");
									}
									if(checkedId == 411100000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("分析");
									}
									if(checkedId == 411200000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("综合");
									}
									if(checkedId == 411300000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("评价");
									}
								}
							});
						}
					}else{
						findViewById(v.getId()).setAlpha(0.7f);
						llt_icon_property.setVisibility(LinearLayout.GONE);
					}
				}
			}
		});
		//课堂回答属性添加监听
		iv_houda.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(v.getId() - 20000000);
				if(!et.getText().toString().equals("") && !et.getText().toString().contains("h")){
					Toast.makeText(getApplicationContext(), "暂不允许更改类型~", Toast.LENGTH_SHORT).show();
				}else{
					if(v.getAlpha() == 0.2f || v.getAlpha() == 0.7f){
						et.setText("h");
						findViewById(v.getId()).setAlpha(1.0f);//记录该操作
						llt_icon_property.setVisibility(LinearLayout.VISIBLE);
						if(llt_icon_property.getTag() == null){
							View view = inflater.inflate(R.layout.icon_houda_property, null);
							llt_icon_property.addView(view);
							llt_icon_property.setTag("houda");
							RadioGroup radioGroupA = (RadioGroup) view.findViewById(R.id.rg_houda_a);
							RadioButton radioButtonA1 = (RadioButton) view.findViewById(R.id.rb_houda_a1);
							RadioButton radioButtonA2 = (RadioButton) view.findViewById(R.id.rb_houda_a2);
							RadioButton radioButtonA3 = (RadioButton) view.findViewById(R.id.rb_houda_a3);
							RatingBar ratingBar1 = (RatingBar) view.findViewById(R.id.rb_houda1);
							RatingBar ratingBar2 = (RatingBar) view.findViewById(R.id.rb_houda2);
							RatingBar ratingBar3 = (RatingBar) view.findViewById(R.id.rb_houda3);
							final EditText et_houda_a = (EditText) view.findViewById(R.id.et_houda_a);
							EditText et_houda = (EditText) view.findViewById(R.id.et_houda);
							// The answer panel has group A only and no text-B field, so saveTags
							// finds et_b null for such a point and stores an empty select_b.
							radioGroupA.setId(410100000 + id);
							radioButtonA1.setId(410200000 + id);
							radioButtonA2.setId(410300000 + id);
							radioButtonA3.setId(410400000 + id);
							ratingBar1.setId(411400000 + id);
							ratingBar2.setId(411500000 + id);
							ratingBar3.setId(411600000 + id);
							et_houda_a.setId(411700000 + id);
							et_houda.setId(411900000 + id);
							radioGroupA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
									if(checkedId == 410200000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("教师提问后");
									}
									if(checkedId == 410300000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("学生回答前");
									}
									if(checkedId == 410400000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("教师反馈前");
									}
								}
							});
						}
					}else{
						findViewById(v.getId()).setAlpha(0.7f);
						llt_icon_property.setVisibility(LinearLayout.GONE);
					}
				}
			}
		});
		//课堂叫答属性添加监听
		iv_jiaoda.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(v.getId() - 30000000);
				if(!et.getText().toString().equals("") && !et.getText().toString().contains("j")){
					Toast.makeText(getApplicationContext(), "暂不允许更改类型~", Toast.LENGTH_SHORT).show();
				}else{
					if(v.getAlpha() == 0.2f || v.getAlpha() == 0.7f){
						et.setText("j");
						findViewById(v.getId()).setAlpha(1.0f);//记录该操作
						llt_icon_property.setVisibility(LinearLayout.VISIBLE);
						if(llt_icon_property.getTag() == null){
							View view = inflater.inflate(R.layout.icon_jiaoda_property, null);
							llt_icon_property.addView(view);
							llt_icon_property.setTag("jiaoda");
							RadioGroup radioGroupA = (RadioGroup) view.findViewById(R.id.rg_jiaoda_a);
							RadioButton radioButtonA1 = (RadioButton) view.findViewById(R.id.rb_jiaoda_a1);
							RadioButton radioButtonA2 = (RadioButton) view.findViewById(R.id.rb_jiaoda_a2);
							RadioButton radioButtonA3 = (RadioButton) view.findViewById(R.id.rb_jiaoda_a3);
							RadioButton radioButtonA4 = (RadioButton) view.findViewById(R.id.rb_jiaoda_a4);
							RadioButton radioButtonA5 = (RadioButton) view.findViewById(R.id.rb_jiaoda_a5);
							RadioGroup radioGroupB = (RadioGroup) view.findViewById(R.id.rg_jiaoda_b);
							RadioButton radioButtonB1 = (RadioButton) view.findViewById(R.id.rb_jiaoda_b1);
							RadioButton radioButtonB2 = (RadioButton) view.findViewById(R.id.rb_jiaoda_b2);
							RadioButton radioButtonB3 = (RadioButton) view.findViewById(R.id.rb_jiaoda_b3);
							RadioButton radioButtonB4 = (RadioButton) view.findViewById(R.id.rb_jiaoda_b4);
							RatingBar ratingBar1 = (RatingBar) view.findViewById(R.id.rb_jiaoda1);
							RatingBar ratingBar2 = (RatingBar) view.findViewById(R.id.rb_jiaoda2);
							RatingBar ratingBar3 = (RatingBar) view.findViewById(R.id.rb_jiaoda3);
							final EditText et_jiaoda_a = (EditText) view.findViewById(R.id.et_jiaoda_a);
							final EditText et_jiaoda_b = (EditText) view.findViewById(R.id.et_jiaoda_b);
							EditText et_jiaoda = (EditText) view.findViewById(R.id.et_jiaoda);
							// Same id layout as the question panel, with four buttons in group B
							// instead of six.
							radioGroupA.setId(410100000 + id);
							radioButtonA1.setId(410200000 + id);
							radioButtonA2.setId(410300000 + id);
							radioButtonA3.setId(410400000 + id);
							radioButtonA4.setId(410500000 + id);
							radioButtonA5.setId(410600000 + id);
							radioGroupB.setId(410700000 + id);
							radioButtonB1.setId(410800000 + id);
							radioButtonB2.setId(410900000 + id);
							radioButtonB3.setId(411000000 + id);
							radioButtonB4.setId(411100000 + id);
							ratingBar1.setId(411400000 + id);
							ratingBar2.setId(411500000 + id);
							ratingBar3.setId(411600000 + id);
							et_jiaoda_a.setId(411700000 + id);
							et_jiaoda_b.setId(411800000 + id);
							et_jiaoda.setId(411900000 + id);
							radioGroupA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
									if(checkedId == 410200000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("个体");
									}
									if(checkedId == 410300000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("小组");
									}
									if(checkedId == 410400000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("全班男生");
									}
									if(checkedId == 410500000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("全班女生");
									}
									if(checkedId == 410600000 + id){
										((EditText)findViewById(radioGroupA.getId() + 1600000)).setText("全班学生");
									}
								}
							});
							radioGroupB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
									if(checkedId == 410800000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("举手点答");
									}
									if(checkedId == 410900000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("针对性点名");
									}
									if(checkedId == 411000000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("轮流回答");
									}
									if(checkedId == 411100000 + id){
										((EditText)findViewById(radioGroupB.getId() + 1100000)).setText("其他");
									}
								}
							});
						}
					}else{
						findViewById(v.getId()).setAlpha(0.7f);
						llt_icon_property.setVisibility(LinearLayout.GONE);
					}
				}
			}
		});
		//课堂评价属性添加监听
		iv_lida.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(v.getId() - 40000000);
				if(!et.getText().toString().equals("") && !et.getText().toString().contains("l")){
					Toast.makeText(getApplicationContext(), "暂不允许更改类型~", Toast.LENGTH_SHORT).show();
				}else{
					if(v.getAlpha() == 0.2f || v.getAlpha() == 0.7f){
						et.setText("l");
						findViewById(v.getId()).setAlpha(1.0f);//记录该操作
						llt_icon_property.setVisibility(LinearLayout.VISIBLE);
						if(llt_icon_property.getTag() == null){
							View view = inflater.inflate(R.layout.icon_lida_property, null);
							llt_icon_property.addView(view);
							llt_icon_property.setTag("lida");
							CheckBox cb_lida_A1 = (CheckBox) view.findViewById(R.id.cb_lida_a1);
							CheckBox cb_lida_A2 = (CheckBox) view.findViewById(R.id.cb_lida_a2);
							CheckBox cb_lida_A3 = (CheckBox) view.findViewById(R.id.cb_lida_a3);
							CheckBox cb_lida_A4 = (CheckBox) view.findViewById(R.id.cb_lida_a4);
							CheckBox cb_lida_A5 = (CheckBox) view.findViewById(R.id.cb_lida_a5);
							CheckBox cb_lida_A6 = (CheckBox) view.findViewById(R.id.cb_lida_a6);
							CheckBox cb_lida_A7 = (CheckBox) view.findViewById(R.id.cb_lida_a7);
							CheckBox cb_lida_A8 = (CheckBox) view.findViewById(R.id.cb_lida_a8);
							CheckBox cb_lida_A9 = (CheckBox) view.findViewById(R.id.cb_lida_a9);
							CheckBox cb_lida_A10 = (CheckBox) view.findViewById(R.id.cb_lida_a10);
							RatingBar ratingBar1 = (RatingBar) view.findViewById(R.id.rb_lida1);
							RatingBar ratingBar2 = (RatingBar) view.findViewById(R.id.rb_lida2);
							RatingBar ratingBar3 = (RatingBar) view.findViewById(R.id.rb_lida3);
							final EditText et_lida_a = (EditText) view.findViewById(R.id.et_lida_a);
							EditText et_lida = (EditText) view.findViewById(R.id.et_lida);
							// The evaluation panel gives its checkboxes no ids and has no text-B
							// field; its boxes write straight into text A.
							ratingBar1.setId(411400000 + id);
							ratingBar2.setId(411500000 + id);
							ratingBar3.setId(411600000 + id);
							et_lida_a.setId(411700000 + id);
							et_lida.setId(411900000 + id);
							// Each box appends or removes its own token ending in #: checking 肯定
							// then 表扬 gives 肯定#表扬#, and unchecking 肯定 leaves 表扬#.
							cb_lida_A1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "肯定#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("肯定#", ""));
									}
								}
							});
							cb_lida_A2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "否定#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("否定#", ""));
									}
								}
							});
							cb_lida_A3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "表扬#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("表扬#", ""));
									}
								}
							});
							cb_lida_A4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "代答#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("代答#", ""));
									}
								}
							});
							cb_lida_A5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "引答#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("引答#", ""));
									}
								}
							});
							cb_lida_A6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "澄清#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("澄清#", ""));
									}
								}
							});
							cb_lida_A7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "追问#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("追问#", ""));
									}
								}
							});
							cb_lida_A8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "转问#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("转问#", ""));
									}
								}
							});
							cb_lida_A9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "反问#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("反问#", ""));
									}
								}
							});
							cb_lida_A10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(isChecked){
										et_lida_a.setText(et_lida_a.getText().toString() + "悬置#");
									}else{
										et_lida_a.setText(et_lida_a.getText().toString().replace("悬置#", ""));
									}
								}
							});
						}
					}else{
						findViewById(v.getId()).setAlpha(0.7f);
						llt_icon_property.setVisibility(LinearLayout.GONE);
					}
				}
			}
		});
		//时间点标记类型
		tv_tagtypename.setId(210000000 + id);
		et_tagtypename_custom.setId(290000000 + id);
		et_tagtypename_custom.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		iv_tagtype1.setId(220000000 + id);
		iv_tagtype2.setId(230000000 + id);
		iv_tagtype3.setId(240000000 + id);
		iv_tagtype4.setId(250000000 + id);
		iv_tagtype5.setId(260000000 + id);
		//添加亮点标记
		iv_tagtype1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 220000000 + 210000000);
				EditText et = (EditText) findViewById(v.getId() - 220000000 + 290000000);
				// Only an exact alpha of 0.2 counts as unselected; any other value takes the
				// clearing branch and hides the custom field.
				if(v.getAlpha() == 0.2f){
					tv.setText("亮点~");
					Toast.makeText(getApplicationContext(), "亮点~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);//记录该操作
					et.setVisibility(LinearLayout.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(LinearLayout.INVISIBLE);
				}
				// Every tap dims the other four icons; offsets reach them, e.g. 220000123 +
				// 10000000 = 230000123.
				findViewById(v.getId() + 10000000).setAlpha(0.2f);
				findViewById(v.getId() + 20000000).setAlpha(0.2f);
				findViewById(v.getId() + 30000000).setAlpha(0.2f);
				findViewById(v.getId() + 40000000).setAlpha(0.2f);
			}
		});
		//添加存疑点标记
		iv_tagtype2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 230000000 + 210000000);
				EditText et = (EditText) findViewById(v.getId() - 230000000 + 290000000);
				if(v.getAlpha() == 0.2f){
					tv.setText("有疑问~");
					Toast.makeText(getApplicationContext(), "有疑问~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);//记录该操作
					et.setVisibility(LinearLayout.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(LinearLayout.INVISIBLE);
				}
				findViewById(v.getId() - 10000000).setAlpha(0.2f);
				findViewById(v.getId() + 10000000).setAlpha(0.2f);
				findViewById(v.getId() + 20000000).setAlpha(0.2f);
				findViewById(v.getId() + 30000000).setAlpha(0.2f);
			}
		});
		//添加赞赏标记
		iv_tagtype3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 240000000 + 210000000);
				EditText et = (EditText) findViewById(v.getId() - 240000000 + 290000000);
				if(v.getAlpha() == 0.2f){
					tv.setText("超赞~");
					Toast.makeText(getApplicationContext(), "超赞~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);//记录该操作
					et.setVisibility(LinearLayout.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(LinearLayout.INVISIBLE);
				}
				findViewById(v.getId() - 10000000).setAlpha(0.2f);
				findViewById(v.getId() - 20000000).setAlpha(0.2f);
				findViewById(v.getId() + 10000000).setAlpha(0.2f);
				findViewById(v.getId() + 20000000).setAlpha(0.2f);
			}
		});
		//添加赞同标记
		iv_tagtype4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 250000000 + 210000000);
				EditText et = (EditText) findViewById(v.getId() - 250000000 + 290000000);
				if(v.getAlpha() == 0.2f){
					tv.setText("赞~");
					Toast.makeText(getApplicationContext(), "赞~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);//记录该操作
					et.setVisibility(LinearLayout.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(LinearLayout.INVISIBLE);
				}
				findViewById(v.getId() - 10000000).setAlpha(0.2f);
				findViewById(v.getId() - 20000000).setAlpha(0.2f);
				findViewById(v.getId() - 30000000).setAlpha(0.2f);
				findViewById(v.getId() + 10000000).setAlpha(0.2f);
			}
		});
		//添加待改进
		iv_tagtype5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 260000000 + 210000000);
				EditText et = (EditText) findViewById(v.getId() - 260000000 + 290000000);
				if(v.getAlpha() == 0.2f){
					tv.setText("待进步~");
					Toast.makeText(getApplicationContext(), "待进步~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);//记录该操作
					et.setVisibility(LinearLayout.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}else{
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(LinearLayout.INVISIBLE);
				}
				findViewById(v.getId() - 10000000).setAlpha(0.2f);
				findViewById(v.getId() - 20000000).setAlpha(0.2f);
				findViewById(v.getId() - 30000000).setAlpha(0.2f);
				findViewById(v.getId() - 40000000).setAlpha(0.2f);
			}
		});
		
		
		et_all_tagcontent.setId(300000000 +  id);
		et_all_tagaudio.setId(310000000 +  id);
		et_all_tagphoto.setId(320000000 +  id);
		et_all_tagvideo.setId(330000000 +  id);
		rb_all_tagxx.setId(340000000 +  id);
		// 390000000 + id is the row where photo, video and clip thumbnails for this point are
		// added.
		all_llOtherElement.setId(390000000 +  id);

		t_llt.setId(350000000 + id);
		
		et_all_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Photo and video targets follow focus at once, but the audio target is kept
					// while a clip records, so its thumbnail lands in the point where recording
					// began.
					photoFocusId = videoFocusId = v.getId() - 300000000;
					if(!isRecording){
						audioFocusId = v.getId() - 300000000;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		//双击切换评分栏的显示
		et_all_tagcontent.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	if (gestureDetector.onTouchEvent(event)) {
	        		// Content id + 40000000 is the point's rating bar, since 300000000 + 40000000
	        		// = 340000000.
	        		RatingBar rb = (RatingBar) findViewById(v.getId()+40000000);
					if(rb.getVisibility() != RatingBar.GONE){
						rb.setVisibility(RatingBar.GONE);
					}else{
						rb.setVisibility(RatingBar.VISIBLE);
					}
	        	}
	        	// Returning false lets the EditText still handle the touch for focus and cursor
	        	// placement.
	        	return false;
	        }
		});
		//添加到父模型中
		LinearLayout ll = (LinearLayout) findViewById(nowParentLltID);
		// The container chosen by the last section tap. Its id is 1000000 plus the design id, or
		// the list itself when there is no design.
		ll.addView(view);
		// The list keeps creation order, and saveTags relies on its last entry being the newest
		// point.
		tagContentIdList.add(id);
		et_tagname.setFocusable(true);
		et_tagname.setFocusableInTouchMode(true);
		et_tagname.requestFocus();
		et_tagname.requestFocusFromTouch();
		
		num++;
	}
	
	/**
	 * Only RESULT_OK results are used. Code 1 comes from the camera or a new drawing and adds a
	 * thumbnail from file; code 2 comes from the video recorder; code 9, re-editing an existing
	 * photo, matches neither branch, so no thumbnail is added.
	 */
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
  
        if (resultCode == RESULT_OK) {
        	if(requestCode == 1) {
        		if (file != null && file.exists()) {  
                    // The decoder rounds inSampleSize down to a power of two, so the factor used
                    // is 64; a 4096x3072 photo decodes to 64x48.
                    BitmapFactory.Options option = new BitmapFactory.Options();  
                    //将图片真实宽高降低到原来的1/100  
                    option.inSampleSize = 100;  
                    //显示大图片否则内存溢出  
                    photo = BitmapFactory.decodeFile(file.getPath(), option);  
                    ImageView iv_image = new ImageView(getApplicationContext());
            		iv_image.setLayoutParams(new LayoutParams(70,80));
            		iv_image.setImageBitmap(photo);
            		// The view id is the file's numeric name, e.g. 123.jpg gives 123; photoFocusId
            		// is read at return time, so the thumbnail goes to whichever point has focus
            		// then.
            		iv_image.setId(Integer.parseInt(file.getName().replace(".jpg", "")));
            		EditText et_photo = (EditText) findViewById(320000000 + photoFocusId); 
    				et_photo.setText(et_photo.getText().toString() + "|" + pDir + iv_image.getId()); //设置照片id
    				
    				//设置点击事件
            		iv_image.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							// The dialog offers two rows: position 0 opens the .jpg in a viewer,
							// and position 1 opens it in PaintActivity under request code 9.
							ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();  
							        HashMap<String, String> map = new HashMap<String, String>();  
							        map.put("ItemName", "直接打开");
							        HashMap<String, String> map2 = new HashMap<String, String>(); 
							        map2.put("ItemName", "使用画图板打开");
							        listItem.add(map);  
							        listItem.add(map2);
							        String [] from ={"ItemName"};  
							        int [] to = {android.R.id.text1};  
							      
							        SimpleAdapter adapter =new SimpleAdapter(Create6Activity.this, listItem, android.R.layout.select_dialog_item,from,to);  
							        ListView mListview =new ListView(Create6Activity.this);  
							        mListview.setAdapter(adapter);  
							              
							        final AlertDialog dialog=new AlertDialog.Builder(Create6Activity.this).setIcon(android.R.drawable.ic_input_delete).setView( mListview).create(); 
							        
									mListview.setOnItemClickListener(new OnItemClickListener() {
										
										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position,
												long id) {
											if(position == 0){
												Intent intent= new Intent();
											    intent.setAction(Intent.ACTION_VIEW);    
											    intent.setDataAndType(Uri.fromFile(new File(saveDir+v.getId()+".jpg")), "image/*");    
											    startActivity(intent);
											    dialog.dismiss();
											}else{
												Intent intent=new Intent();
												intent.setClass(getApplicationContext(), PaintActivity.class);
												Bundle bundle=new Bundle();
												bundle.putString("imgPath",saveDir+v.getId()+".jpg");
												intent.putExtras(bundle);
												startActivityForResult(intent, 9);
												dialog.dismiss();
											}
										}
									});
							        dialog.show();
						}
					});
            		//给图片添加长按事件
            		iv_image.setOnLongClickListener(new OnLongClickListener() {
						
						@Override
						public boolean onLongClick(final View v) {
							new AlertDialog.Builder(Create6Activity.this)
							.setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									v.setVisibility(View.GONE);
									File oldFile = new File(saveDir+v.getId()+".jpg");
									if(oldFile.exists()){
										oldFile.delete();
									}
									
								}
							}).show();
							
							
							return true;
						}
					});
    				LinearLayout t_llOtherElement = (LinearLayout) findViewById(photoFocusId+390000000);
    				t_llOtherElement.addView(iv_image);//为当前时间点添加照片
                }  
        	} 
        	else if(requestCode == 2){
        		// The video thumbnail takes its id from the field set by the video button, so the
        		// handlers below rebuild saveDir + id + .mp4.
        		photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.video));
        		
        		ImageView iv_image = new ImageView(getApplicationContext());
        		iv_image.setLayoutParams(new LayoutParams(70,80));
        		iv_image.setImageBitmap(photo);
        		iv_image.setId(id);
        		EditText et_video = (EditText) findViewById(330000000 + videoFocusId); 
				et_video.setText(et_video.getText().toString() + "|" + pDir + iv_image.getId()); //设置视频id
        		
        		//将播放视频加入到点击事件中
				iv_image.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent= new Intent();
					    intent.setAction(Intent.ACTION_VIEW);    
					    intent.setDataAndType(Uri.fromFile(new File(saveDir+v.getId()+".mp4")), "video/*");    
					    startActivity(intent);
					}
				});
				
				//将删除视频加入到长按事件中
				iv_image.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(final View v) {
						new AlertDialog.Builder(Create6Activity.this)
						.setTitle("确定删除吗？")
						.setMessage("删除后无法恢复~")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								v.setVisibility(View.GONE);
								File oldFile = new File(saveDir+v.getId()+".mp4");
								if(oldFile.exists()){
									oldFile.delete();
								}
								
							}
						}).show();
						
						
						return true;
					}
				});
				
				LinearLayout t_llOtherElement = (LinearLayout) findViewById(videoFocusId+390000000);
				t_llOtherElement.addView(iv_image);//为当前时间点添加视频
        	}
		}
	}
	
	/**
	 * Starts the writer thread that copies samples to file while isRecording is true.
	 * DataOutputStream.writeShort writes each 16-bit sample high byte first, so the raw file is
	 * big-endian PCM. Errors appear as toasts through runOnUiThread, because this thread cannot
	 * touch views.
	 */
	private void startBufferedWrite(final File file) {
        (writer = new Thread(new Runnable() {
                public void run() {
                    DataOutputStream output = null;
                    try {
                            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                            while (isRecording) {
                                // A read result of zero or below writes nothing; the loop ends
                                // only when it sees isRecording false after a read returns.
                                int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
                                for (int i = 0; i < readSize; i++) {
                                        output.writeShort(mBuffer[i]);
                                }
                            }
                    } catch (IOException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(Create6Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                    } finally {
                            // Flush and close each report their own failure, and close is
                            // attempted even when flush fails.
                            if (output != null) {
                                    try {
                                            output.flush();
                                    } catch (IOException e) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(Create6Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                    } finally {
                                            try {
                                                    output.close();
                                            } catch (IOException e) {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(Create6Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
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
	 * Clearing isRecording lets a running writer leave its loop; the recorder is released without
	 * stop(), and no mp3 conversion happens here.
	 */
	@Override
	protected void onDestroy() {

		timer.cancel();
		// A recording still running ends with the screen.
		isRecording = false;
		nm.cancel(1);
		if(mRecorder != null){
			mRecorder.release(); //将录音对象drop掉
		}
		
		db.close();
		helper.close();		
		
		super.onDestroy();
	}
	
	/**
	 * Clears the field only when the bitmap is not recycled; the bitmap itself is not recycled
	 * here, and views already showing it keep it.
	 */
	private void destroyImage() {
		if(photo != null) {
			if(!photo.isRecycled()) {
				photo = null;
			}
		}
	}
	
	/**
	 * Replaces this record's saved points: updates course_record with the whole-lesson reference
	 * and the three evaluation texts, deletes every course_record_detail_5 row for pid, then
	 * inserts one row per kept point. Any type other than "all" leaves out the newest point: with
	 * 4 points, an auto save writes 3. With no points and such a type, t_count becomes -1 and
	 * nothing is inserted.
	 */
	private void saveTags(String type){
		EditText et = (EditText) findViewById(R.id.et_entireJourneyRecording);
		
		ContentValues values0 = new ContentValues();
		values0.put("entire_record", et.getText().toString());
		values0.put("ev_content_3", et_tagcontent_3.getText().toString());
		values0.put("ev_content_4", et_tagcontent_4.getText().toString());
		values0.put("ev_content_5", et_tagcontent_5.getText().toString());
		
		db.update("course_record", values0, "_id=?", new String[]{pid});
		
		db.delete("course_record_detail_5", "pid=?", new String[]{pid});
		int t_count = tagContentIdList.size();
		String tip = "保存成功~";
		
		if(!type.equals("all")){
			//少遍历一次，跳过最后一条
			t_count--;
		}
		if(type.equals("auto save")){
			tip = "已自动保存~";
		}
		
		for(int i = 0;i < t_count;i++){
			
			Boolean t = false;//用来检测该句话是否值得保存
			
			int id = tagContentIdList.get(i);
			View view = findViewById(id);
			
			EditText et_name = (EditText) findViewById(700000000+id);  
			TextView tv_tagbiaoshi = (TextView) findViewById(720000000+id);
			EditText et_tagbiaoshi_id = (EditText) findViewById(730000000+id);	
			TextView tv_time = (TextView) findViewById(100000000+id);
			TextView tv_minutime = (TextView) findViewById(110000000+id);
			TextView tv_tagtypename = (TextView) findViewById(210000000+id);
			EditText et_tagtypename_custom = (EditText) findViewById(290000000+id);
			EditText et_all_tagcontent = (EditText) findViewById(300000000+id);
			EditText et_all_tagaudio = (EditText) findViewById(310000000+id);
			EditText et_all_tagphoto = (EditText) findViewById(320000000+id);
			EditText et_all_tagvideo = (EditText) findViewById(330000000+id);
			RatingBar rb_all_tagxx = (RatingBar) findViewById(340000000+id);
			EditText et_all_type = (EditText) findViewById(400000000+id);
			String activity_str = et_all_type.getText().toString();
			RatingBar rb1 = (RatingBar) findViewById(411400000+id);
			RatingBar rb2 = (RatingBar) findViewById(411500000+id);
			RatingBar rb3 = (RatingBar) findViewById(411600000+id);
			EditText et_a = (EditText) findViewById(411700000+id);
			EditText et_b = (EditText) findViewById(411800000+id);
			EditText et_jianyi = (EditText) findViewById(411900000+id);
			// Four levels above the name field is the container the point was added to, as
			// listtag5's nesting places it; its id is 1000000 + designId, or R.id.taglist without
			// sections.
			LinearLayout llt = (LinearLayout) et_name.getParent().getParent().getParent().getParent();
			//先检测tag是否有用，再保存
			if(et_name.getText().toString().trim().equals("")){
				et_name.setVisibility(LinearLayout.GONE);
			}
			if(rb_all_tagxx.getRating() == 0.0d){
				rb_all_tagxx.setVisibility(LinearLayout.GONE);
			}
			//必有其中一项内容
			if(et_all_tagcontent.getText().toString().trim().equals("") && et_all_tagaudio.getText().toString().equals("") && et_all_tagphoto.getText().toString().equals("") && et_all_tagvideo.getText().toString().equals("") && rb_all_tagxx.getRating() == 0){
				t = false;
			}else{
				t = true;
			}
			// A point is dropped only when it has no content, media or rating and its name, mark
			// label (still 请选择) and mark type are all empty.
			if(!t && et_name.getText().toString().equals("") && tv_tagbiaoshi.getText().toString().equals("请选择") && tv_tagtypename.getText().toString().equals("")){
				view.setVisibility(LinearLayout.GONE);
				// Removing shifts later entries left, so i and t_count both step back: with
				// [a,b,c] and b empty, c moves to index 1 and is visited next. Dropped points also
				// vanish from later saves and from the menu.
				tagContentIdList.remove(i);//更新数组
				t_count--;
				i--;
			}else{
				ContentValues values = new ContentValues();
				values.put("pid", pid);
				values.put("name", et_name.getText().toString());
				values.put("biaoshi", tv_tagbiaoshi.getText().toString());
				values.put("biaoshi_id", et_tagbiaoshi_id.getText().toString());
				values.put("time", tv_time.getText().toString());
				values.put("minutime", tv_minutime.getText().toString());
				// The stored type joins the mark label and the custom text, e.g. 亮点~ plus whatever
				// was typed.
				values.put("typename", tv_tagtypename.getText().toString() + et_tagtypename_custom.getText().toString());
				
				String content = et_all_tagcontent.getText().toString().trim();
				
				String audio = et_all_tagaudio.getText().toString();
				String photo = et_all_tagphoto.getText().toString();
				String video = et_all_tagvideo.getText().toString();
				// Stored as text, e.g. 3.5 for three and a half stars.
				String rating = rb_all_tagxx.getRating() + "";

				values.put("content", content);
				values.put("audio", audio);
				values.put("photo", photo);
				values.put("video", video);
				values.put("rating", rating);
				
				// The panel fields exist only once an activity type has been chosen.
				if(rb1 != null){
					values.put("rating_1",  rb1.getRating() + "");
					values.put("rating_2", rb2.getRating() + "");
					values.put("rating_3", rb3.getRating() + "");
					values.put("select_a", et_a.getText().toString());
					// Answer and evaluation panels have no text-B field, so an empty string is
					// stored instead.
					if(et_b != null){
						values.put("select_b", et_b.getText().toString());
					}else{
						values.put("select_b", "");
					}
					values.put("content_jianyi", et_jianyi.getText().toString());
				}
				
				values.put("activity_str", activity_str);//教学活动类型 t/h/j/l
				
				values.put("server_design_id", llt.getId() + ""); //id为LinearLayoutID
				
				db.insert("course_record_detail_5", null, values);
			}
		}
		
		Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Back is always consumed. With no points yet (num == 1) the user can leave for BrowseActivity
	 * or set is_started to F and go to DaitingkeActivity; otherwise confirming runs classOver.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(num == 1){
				new AlertDialog.Builder(Create6Activity.this)
				.setTitle("确定转为待听课吗？")
				.setMessage("您尚未添加时间点，需要系统帮您转为待听课吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton("不了~", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(getBaseContext(), BrowseActivity.class);
						startActivity(i);
						finish();
					}
				})
				.setPositiveButton("转吧~", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentValues values = new ContentValues();
						values.put("is_started", "F");
						db.update("course_record", values, "_id=?", new String[]{pid});
						Intent i = new Intent(getBaseContext(), DaitingkeActivity.class);
						startActivity(i);
						finish();
					}
				}).show();
			}else{
				new AlertDialog.Builder(Create6Activity.this)
				.setTitle("确定返回吗？")
				.setMessage("返回后将不能再添加时间点，编辑不受限制~")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						classOver();
					}
				}).show();
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Ends the session: auto saves stop, the last point's duration is closed against now,
	 * recordings are stopped, a full save includes the newest point, then BrowseActivity opens.
	 */
	private void classOver(){
		
		timer.cancel();
		
		String nowTime = IOUtil.getNowTime();
		
		if(prevId != 0){
			TextView tvTime = (TextView) findViewById(100000000 + prevId);
			TextView tvMinu = (TextView) findViewById(110000000 + prevId);
			tvMinu.setText(IOUtil.minuTime(tvTime.getText().toString(),nowTime));
		}
		
		// The whole-lesson recording is stopped first so its reference is in
		// et_entireJourneyRecording before saveTags reads it.
		// A running clip is stopped and kept through its button.
		if(isEntireRecording){
			stopEntireRecording();
		} else if (isRecording) {
			// performClick reaches the clip-stop branch, because isRecording is true and
			// audioFocusId was nonzero when the clip started and is not changed while recording.
			btn_audio.performClick();
		}
		saveTags("all");
		
		finish();
		Intent i = new Intent(getBaseContext(), BrowseActivity.class);
		startActivity(i);
	}
	
	/**
	 * A single item, id 1, undoes the hiding done by saveTags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, "显示全部");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 1:
			// Shows every listed point's name and rating bar again; points already removed from
			// tagContentIdList are not restored.
			for(int i = 0;i < tagContentIdList.size();i++){
				int id = tagContentIdList.get(i);
				EditText et_name = (EditText) findViewById(700000000+id);
				RatingBar rb_all_tagxx = (RatingBar) findViewById(340000000+id);
				et_name.setVisibility(LinearLayout.VISIBLE);
				rb_all_tagxx.setVisibility(LinearLayout.VISIBLE);
			}
			break;
		}
		return true;
	}
	/**
	 * Handler for the add button: it refuses until a section or the plain list is the target, and
	 * on the first point it starts the auto save and offers a whole-lesson recording.
	 */
	class addTextTip implements OnClickListener{
		
		@Override
		public void onClick(View v) {
			
			if(nowParentLltID == 0){
				Toast.makeText(getApplicationContext(), "请先选择插入点~", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(num == 1){
				
				// A 300000 ms delay and period; num grows in addText, so this branch runs only
				// once and task is scheduled once.
				timer.schedule(task, 300000, 300000); //每5分钟自动保存
				
				new AlertDialog.Builder(Create6Activity.this)
				.setTitle("需要全程录音吗？")
				.setMessage("点击确定将直接开始录音，您可以通过停止录音按钮随时停止~")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mRecorder == null) {
							int bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					        mBuffer = new short[bufferSize];
					        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize);
						}
						
						// isEntireRecording makes the next audio-button tap stop this recording,
						// while isRecording blocks video capture until then.
						isEntireRecording = true;  //表示为全程录音
						btn_audio.setImageResource(R.drawable.luyining);
						isRecording = true;
				        mRecorder.startRecording();
				        id = IOUtil.getTagContentId();
				        audioSaveName = id + ".raw";
				        startBufferedWrite(new File(saveDir, audioSaveName));
				        
				        // 设置通知属性参数
				        int icon = R.drawable.audio;
				        CharSequence tickerText = "听课大师正在全程录音";
				        long when = System.currentTimeMillis();
				        m_Notification = new Notification(icon, tickerText, when);
				        m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
				        m_Notification.flags |= Notification.FLAG_NO_CLEAR;
				        m_Notification.setLatestEventInfo(Create6Activity.this,"听课大师正在全程录音","再次点击录音按钮结束全程录音",null);
				        nm.notify(1, m_Notification);
					}
				}).show();
			}
			// The dialog does not wait, so the first point is added right away whatever the
			// answer.
			addText();
		}
	}
}
