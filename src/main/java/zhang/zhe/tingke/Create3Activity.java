/*
 * Records a lesson observation against a course design. onCreate lists the design rows for pid
 * from course_design; the user picks a row and adds timestamped time points under it, and each
 * time point holds text, a rating, photo, video and audio entries for four parts. Every per-slot
 * widget gets a numeric id built from a fixed prefix plus the time point id, and these ids are how
 * the handlers, onActivityResult and saveTags find each other's widgets. Focus handlers set the
 * shared nowTypeId and focus-id fields, which the media buttons and onActivityResult read to
 * decide where a new thumbnail and file reference go. saveTags rewrites the course_record row and
 * every course_record_detail_1 row for pid: on the save button, on a five-minute timer started
 * with the first time point, and once with every time point when the class ends.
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
 * The UI thread, the auto-save timer and the audio writer thread share this activity's fields.
 * isRecording, mRecorder and mBuffer are read by the writer thread while the UI thread starts and
 * stops recording.
 */
public class Create3Activity extends Activity {
	private ImageButton btn_save,btn_audio,btn_photo,btn_video,btn_paint,btn_xiake,btn_add;
	private LinearLayout ll;
	private SQLiteDatabase db;
	private DatabaseHelper helper;
	/**
	 * Ids of the added time points, in the order they were added. saveTags walks this list to save
	 * them, and removes ids of time points it finds empty.
	 */
	private List<Integer> tagContentIdList=new ArrayList<Integer>();
	/**
	 * Ids of the design-row borders, kept so a click on one row can clear the highlight on all the
	 * others.
	 */
	private List<Integer> tagParentLLTIdList=new ArrayList<Integer>();
	private String pDir;
	/**
	 * Part of the content field that last had focus: 3 for t, 4 for s, 5 for m, 6 for f. It is
	 * used as the leading digit of photo and video widget ids.
	 */
	private int nowTypeId=0;
	/**
	 * Time point id of the focused content field; 0 until a content field has had focus, and the
	 * photo and paint buttons refuse to run while it is 0.
	 */
	private int photoFocusId=0;
	private int audioFocusId=0;
	private int audioTypeId=0;// part of the time point the clip belongs to
	private int videoFocusId=0;
	private Bitmap photo;
	/**
	 * Volatile because the writer thread polls it to know when to stop reading from mRecorder.
	 */
	private volatile boolean isRecording=false;
	/**
	 * Writer thread of the current recording; the stop paths join it before reading the .raw file.
	 */
	private Thread writer;
	/**
	 * Recording root on external storage; onCreate appends pDir, so every file of this lesson
	 * lands in one folder named by the currenttimemillis extra.
	 */
	private String saveDir=Environment.getExternalStorageDirectory().getPath()+"/tingke/"; //文件存储路径
	/**
	 * Auto-save timer, scheduled once when the first time point is added and cancelled by
	 * classOver and onDestroy.
	 */
	private Timer timer=new Timer();
	/**
	 * Id of the most recently added time point, 0 while none exists. The next addText or classOver
	 * fills in that time point's minute count.
	 */
	private int prevId=0;
	/**
	 * Ordinal of the next time point, used in its hint. It stays 1 until the first time point is
	 * added, which is how addTextTip and onKeyDown tell that none exists yet.
	 */
	private int num=1;
	/**
	 * True only while a whole-lesson recording runs. The audio button then stops that recording
	 * instead of starting or stopping a clip.
	 */
	private boolean isEntireRecording=false;
	/**
	 * Id of the inner container of the selected design row; 0 until a row's text is tapped, and
	 * addTextTip refuses to add a time point while it is 0.
	 */
	private int nowParentLltID=0;
	
	private String outlineid;
	private String pid;
	private String photoSaveName;
	/**
	 * Last id drawn from IOUtil.getTagContentId for audio or video. The video result (request 2)
	 * reuses it as the thumbnail id, so it must still hold the value set when the camera was
	 * launched.
	 */
	private int id;
	/**
	 * Target file of the last camera or paint launch; onActivityResult reads it back for request
	 * code 1.
	 */
	private File file;
	private NotificationManager nm;
	private String audioSaveName;
	private Notification m_Notification;
	private AudioRecord mRecorder;
	/**
	 * Sample buffer shared between the UI thread, which allocates it with the recorder, and the
	 * writer thread, which fills and drains it.
	 */
	private short[] mBuffer;
	private String videoSaveName;
	
	private TextView tv_customTitle;
	private SimpleAdapter adapter;
	private EditText et_tagcontent_3,et_tagcontent_4,et_tagcontent_5;
	/**
	 * Rows read from the mark XML, each with "name" and "id" keys; the spinner adapter shows them
	 * and the spinner listener copies the picked row's values.
	 */
	private List<Map<String, Object>> listMarkItems = new ArrayList<Map<String, Object>>();
	private XmlResourceParser xrpMark=null;
	
	/******************************************自动保存******************************************/	
		Handler handler = new Handler(){        
			// Runs on the thread that created the handler. When the activity is built on the main
			// thread, saveTags touches the views from that thread, not from the timer's thread.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					saveTags("auto save");	
					break;
				}
				super.handleMessage(msg);
			}
		};
		/**
		 * Runs on the Timer's own thread, so it only posts a message and leaves the view work to
		 * the handler.
		 */
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();            
				message.what = 1;            
				handler.sendMessage(message);            
			}
		};
	/******************************************自动保存******************************************/	

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Precondition: the starting intent must carry extras with pid, currenttimemillis and
		// outlineid. A missing bundle or a null outlineid fails at once below.
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		pid=bundle.getString("pid");
		// With a currenttimemillis extra such as 1400000000000, pDir is "1400000000000/". This
		// relative folder is also the prefix written into every stored media reference.
		pDir=bundle.getString("currenttimemillis")+"/";
		
		
		outlineid=bundle.getString("outlineid");
		saveDir+=pDir;
		helper=new DatabaseHelper(getBaseContext());
		db=helper.getWritableDatabase();

		// With an empty outlineid no mark list is loaded, and adapter stays null for every spinner
		// that addText creates later.
		if(!outlineid.equals("")){
			//下面获取下拉框中数据
			xrpMark=this.getResources().getXml(R.xml.mark);
		    // Characters at index 2 and 3 of outlineid pick the mark group, so a non-empty
		    // outlineid must have at least four characters, or substring throws.
		    listMarkItems=XmlUtil.getList(xrpMark, outlineid.substring(2, 4));
				adapter=new SimpleAdapter(Create3Activity.this, listMarkItems, R.layout.list2item1, 
									new String[] { "name","id"}, new int[] { R.id.objectNAME,R.id.objectID});
		}
		btn_save=(ImageButton)this.findViewById(R.id.btn_save);
		btn_add=(ImageButton)findViewById(R.id.btn_add);
		btn_audio=(ImageButton)this.findViewById(R.id.btn_audio);
		btn_photo=(ImageButton)this.findViewById(R.id.btn_photo);
		btn_paint=(ImageButton)this.findViewById(R.id.btn_paint);
		btn_video=(ImageButton)this.findViewById(R.id.btn_video);
		btn_xiake=(ImageButton)findViewById(R.id.btn_xiake);
		ll=(LinearLayout)this.findViewById(R.id.taglist);
		et_tagcontent_3=(EditText)findViewById(R.id.et_tagcontent_3);
		et_tagcontent_4=(EditText)findViewById(R.id.et_tagcontent_4);
		et_tagcontent_5=(EditText)findViewById(R.id.et_tagcontent_5);
		
		/*****************************************画图*******************************************/	

		btn_paint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same insertion-point check as the photo button; painting needs a focused content
				// field because the result lands in that field's photo list.
				if(photoFocusId==0){
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}else{
				    // The drawing goes to a new id's .jpg in the lesson folder. Request code 1 is
				    // shared with the camera, so onActivityResult treats a finished drawing like a
				    // photo.
				    photoSaveName=IOUtil.getTagContentId()+".jpg";
				    file=new File(saveDir,photoSaveName);
				    Intent intent=new Intent();
					intent.setClass(getApplicationContext(), PaintActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("imgPath", saveDir+photoSaveName);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			}
		});

		/****************************************画图****************************************/
		
		/*****************************************下课*****************************************/	
		
		btn_xiake.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	              
                // Confirming runs classOver, which saves all time points, including the last one,
                // and leaves the screen.
                new AlertDialog.Builder(Create3Activity.this)     
                .setTitle("确定下课了吗？")     
                .setMessage("下课后将不能再添加时间点，编辑不受限制~")
                .setIcon(android.R.drawable.ic_dialog_info)     
                .setNegativeButton("取消", null)     
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {     
                    public void onClick(DialogInterface dialog, int which) {     
                        classOver();
                    }     
                }).show(); 
				
			}
		});	
		/*****************************************下课******************************************/	

		/*****************************************录像******************************************/	
		btn_video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Video needs a focused content field and no audio recording in progress, since
				// both would use the microphone.
				if(videoFocusId==0){
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}else if(isRecording){
					Toast.makeText(getApplicationContext(), "系统正在进行录音~", Toast.LENGTH_LONG).show();
				}else{
					// The recorder is released before the camera app starts; the audio paths
					// create a new one on next use.
					if(mRecorder!=null){
						mRecorder.release();
						mRecorder=null;
					}
					Intent intent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// The id is kept in the field because the result handler for request 2 reads
					// it back as the thumbnail id and file name.
					id=IOUtil.getTagContentId();
					videoSaveName=id+".mp4";
					file=new File(saveDir+videoSaveName);
					Uri uri=Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 2);
				}
			}
		});

		/*****************************************录音******************************************/	
		btn_audio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a whole-lesson recording runs, this button only stops it; clips can't be
				// recorded at the same time.
				if(isEntireRecording){
					stopEntireRecording();
				}else if(audioFocusId==0){
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}else{
					// Created on first use at 16 kHz, mono, 16-bit PCM, with the smallest buffer
					// AudioRecord accepts for that format. Later clips reuse it until video
					// capture or onDestroy releases it.
					if(mRecorder==null){
						int frequency = 16000;
						int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
						int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
						int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
						mBuffer = new short[bufferSize];
						mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
								channelConfiguration, audioEncoding, bufferSize);
					}
					// A second tap stops the clip. isRecording is cleared before stop so the
					// writer's loop ends, and the join below waits until the writer has flushed
					// and closed the file.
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
						File file=new File(saveDir,audioSaveName);
						// With no raw file, nothing is added to the slot, so an empty clip leaves
						// no thumbnail or reference.
						if(file.exists()){
							// The raw file goes to FLameUtils.raw2mp3 on its own thread, with the
							// .mp3 path beside it, so the UI thread doesn't wait; the click
							// handler later opens that .mp3 path.
							new Thread(){
								@Override
								public void run() {
									FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
									lameUtils.raw2mp3(saveDir+audioSaveName, saveDir+audioSaveName.replace(".raw", ".mp3"));
								}
							}.start();
							photo=BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.mp3));
							ImageView iv_image=new ImageView(getApplicationContext());
							iv_image.setLayoutParams(new LayoutParams(70,80));
							iv_image.setImageBitmap(photo);
							// The thumbnail id is the numeric file name, e.g. "1234.raw" gives
							// 1234, which the click and long-click handlers turn back into saveDir
							// + "1234.mp3".
							iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
							iv_image.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent=new Intent();    
									intent.setAction(Intent.ACTION_VIEW);    
									// v.getId() is the clip's file id, so the path is rebuilt from
									// the id and no file reference needs to be stored on the view.
									File file=new File(saveDir+v.getId()+".mp3");    
									intent.setDataAndType(Uri.fromFile(file), "audio/*");    
									startActivity(intent);
								}
							});
							iv_image.setOnLongClickListener(new OnLongClickListener() {  
				                @Override  
				                public boolean onLongClick(final View v) { 
				                	new AlertDialog.Builder(Create3Activity.this)     
				                    .setTitle("确定删除吗？")     
				                    .setMessage("删除后无法恢复~")
				                    .setIcon(android.R.drawable.ic_dialog_info)     
				                    .setNegativeButton("取消", null)     
				                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {     
				                        public void onClick(DialogInterface dialog, int which) {     
				        					// Deleting hides the thumbnail and removes the .mp3,
				        					// but the reference already appended to the slot's
				        					// audio text field is kept.
				        					v.setVisibility(View.GONE);
				        					File file=new File(saveDir+v.getId()+".mp3");    
				        					if(file.exists()){
				        						file.delete();
				        					}
				                        }     
				                    }).show(); 
				                    return true;
				                }  
							});
							// Each per-slot widget id is built as the part's type*100000000, plus an
							// offset for the kind of widget, plus the time point id. The offsets
							// are 10000000 for the audio list, 20000000 for the photo list,
							// 30000000 for the video list and 90000000 for the thumbnail row. With
							// audioTypeId 3 and audioFocusId 42, this finds 390000042, and the text
							// field below is 310000042. These sums only stay distinct while time
							// point ids are below 10000000.
							LinearLayout t_llOtherElement=(LinearLayout)findViewById(audioTypeId*100000000+90000000+audioFocusId);
							t_llOtherElement.addView(iv_image);
							EditText et_audio=(EditText)findViewById(audioTypeId*100000000+10000000+audioFocusId);
							// Each clip appends "|" plus the relative path. After two clips in
							// folder "1400000000000/", the field holds
							// "|1400000000000/11|1400000000000/12"; saveTags stores this string as
							// it is.
							et_audio.setText(et_audio.getText().toString()+"|"+pDir+audioSaveName.replace(".raw", ""));
						}
					}else{
						// First tap starts a clip. The flag is set before the writer thread starts
						// so its loop sees true on the first check.
						btn_audio.setImageResource(R.drawable.luyining);
						isRecording=true;
						mRecorder.startRecording();
						// A fresh id per clip names the .raw file and later the thumbnail and
						// .mp3.
						id=IOUtil.getTagContentId();
						audioSaveName=id+".raw";
						startBufferedWrite(new File(saveDir,audioSaveName));
						int icon = R.drawable.audio;
						CharSequence tickerText = "听课大师正在录音";
						long when = System.currentTimeMillis();
						m_Notification = new Notification(icon, tickerText, when);

						// Ongoing and no-clear, so the notification stays until code cancels it by
						// id 1: the stop branch, stopEntireRecording or onDestroy.
						m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
						m_Notification.flags |= Notification.FLAG_NO_CLEAR;
						m_Notification.setLatestEventInfo(Create3Activity.this,
								"听课大师正在录音",
								"再次点击录音按钮结束本次录音", null);
						nm.notify(1, m_Notification);
					}
				}
			}
		});

		/*****************************************拍照******************************************/	
		btn_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(photoFocusId==0){
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}else{
					destroyImage();
					// Photos need mounted external storage, because the camera writes straight
					// into the lesson folder.
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						photoSaveName=IOUtil.getTagContentId()+".jpg";
						file=new File(saveDir,photoSaveName);
						// Any old file of that name is removed and an empty one created, so
						// file.exists() after the camera returns comes from this launch.
						file.delete();
						if(!file.exists()){
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "照片创建失败!", Toast.LENGTH_LONG).show();
								return;
							}
						}
						Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						// Request code 1 is also used by the paint button; both results are
						// handled as a new photo.
						startActivityForResult(intent, 1);
					}else{
						Toast.makeText(getApplicationContext(), "sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// The lesson folder is created before any button can be pressed, because the camera, the
		// recorder writer and PaintActivity all write into it.
		File savePath = new File(saveDir);
		if (!savePath.exists()) {
			savePath.mkdirs();
		} 
		
		/***************************************增加栏**************************************/
		
		btn_add.setOnClickListener(new addTextTip());
		/***************************************增加栏**************************************/
		
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// "not all" leaves the newest time point unsaved, since it is still being filled
				// in; only classOver passes "all".
				saveTags("not all");
			}
		});
		/*****************************************初始化*******************************************/
		Cursor cursor=db.rawQuery("select * from course_design where pid=? order by _id",new String[]{pid});
		
		while (cursor.moveToNext()) {
			View view=((LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listborder, null);
			final LinearLayout p_llt=(LinearLayout) view.findViewById(R.id.listborder);
			// Row ids come from server_design_id: for 7 the border gets 100007, its text 110007
			// and its inner container 1100007. saveTags subtracts 100000 to get back 7.
			final int rowId=cursor.getInt(cursor.getColumnIndex("server_design_id"))+100000;
			p_llt.setId(rowId);
			tagParentLLTIdList.add(rowId);
			final TextView tv=(TextView) view.findViewById(R.id.listborderText);
			tv.setId(rowId+10000);
			tv.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("content"))));
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every row loses its highlight before the tapped one gets it, so only one row
					// looks selected.
					for(int j=0;j<tagParentLLTIdList.size();j++){
						((LinearLayout)findViewById(tagParentLLTIdList.get(j))).setBackgroundResource(0);
					}
					// From the text id 110007 this gives 110007 - 10000 + 1000000 = 1100007, the
					// inner container that addText adds time points to.
					nowParentLltID=v.getId()-10000+1000000;
					((LinearLayout)findViewById(v.getId()-10000)).setBackgroundResource(R.drawable.layout_border1);
				}
			});
			LinearLayout llt=(LinearLayout) view.findViewById(R.id.listborderLlt);
			// Time points are added into this inner container, not into the border itself.
			llt.setId(1000000+rowId); //最外层llt
			
			ll.addView(view);
			
		}
		// The cursor is only read during setup; the views built from it keep all later state.
		cursor.close();
		
		
	}
	
	
	// 增加时间点按钮点击时
	class addTextTip implements OnClickListener {

		@Override
		public void onClick(View v) {
			// A design row must be selected first, since addText needs nowParentLltID to find its
			// container.
			if (nowParentLltID == 0) {
				Toast.makeText(getApplicationContext(), "请先选择插入点~",
						Toast.LENGTH_SHORT).show();
			} else {
				// True only for the first time point: auto-save starts here and the whole-lesson
				// recording is offered once.
				if (num == 1) {
					// First run after five minutes (5 * 60 * 1000 = 300000 ms), then every five
					// minutes.
					timer.schedule(task, 5 * 60 * 1000, 5 * 60 * 1000);
					new AlertDialog.Builder(Create3Activity.this)
							.setTitle("需要全程录音吗？")
							.setMessage("点击确定将直接开始录音，您可以通过停止录音按钮随时停止~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Same lazy set-up as the audio button, so whichever
											// path runs first creates the recorder.
											if (mRecorder == null) {
												int frequency = 16000;
												int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
												int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
												int bufferSize = AudioRecord
														.getMinBufferSize(
																frequency,
																channelConfiguration,
																audioEncoding);
												mBuffer = new short[bufferSize];
												mRecorder = new AudioRecord(
														MediaRecorder.AudioSource.MIC,
														frequency,
														channelConfiguration,
														audioEncoding,
														bufferSize);
											}
											// Both flags are set: isEntireRecording routes the
											// next audio-button tap to stopEntireRecording, and
											// isRecording keeps the writer loop running and blocks
											// video.
											isEntireRecording = true;
											btn_audio.setImageResource(R.drawable.luyining);
											isRecording = true;
											mRecorder.startRecording();
											id = IOUtil.getTagContentId();
											audioSaveName = id + ".raw";
											startBufferedWrite(new File(saveDir,audioSaveName));
											int icon = R.drawable.audio;
											CharSequence tickerText = "听课大师正在全程录音";
											long when = System.currentTimeMillis();
											m_Notification = new Notification(icon, tickerText, when);

											m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
											m_Notification.flags |= Notification.FLAG_NO_CLEAR;
											m_Notification.setLatestEventInfo(
													Create3Activity.this,
													"听课大师正在全程录音",
													"再次点击录音按钮结束全程录音", null);
											nm.notify(1, m_Notification);
										}
									}).show();
				}
				// addText runs right away; the dialog shows without blocking, so the first time
				// point exists while the user still decides on recording.
				addText();
			}
		}
	}
	
	/**
	 * Stops the whole-lesson recording the same way a clip is stopped. The thumbnail goes to the
	 * fixed entireJourneyRecording row instead of a time point slot.
	 */
	private void stopEntireRecording(){
		btn_audio.setImageResource(R.drawable.audio);
		nm.cancel(1);
		isRecording=false;
		isEntireRecording=false;
		// isRecording is already false here, so the writer's loop ends; the join below waits until
		// the file is closed.
		mRecorder.stop();
		// The raw file is complete once its writer has closed it.
		try {
			writer.join();
		} catch (InterruptedException e) {
		}
		File file=new File(saveDir,audioSaveName);
		// With no raw file the row stays as it was and no reference is written.
		if(file.exists()){
			new Thread(){
				@Override
				public void run() {
					FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
					lameUtils.raw2mp3(saveDir+audioSaveName, saveDir+audioSaveName.replace(".raw", ".mp3"));
				}
			}.start();
			ImageView iv_image=new ImageView(getApplicationContext());
			iv_image.setLayoutParams(new LayoutParams(70,80));
			iv_image.setImageBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.yinpin)));
			iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
			iv_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();    
					intent.setAction(Intent.ACTION_VIEW);    
					File file=new File(saveDir+v.getId()+".mp3");    
					intent.setDataAndType(Uri.fromFile(file), "audio/*");    
					startActivity(intent);
				}
			});
			iv_image.setOnLongClickListener(new OnLongClickListener() {  
                @Override  
                public boolean onLongClick(final View v) { 
                	new AlertDialog.Builder(Create3Activity.this)     
                    .setTitle("确定删除吗？")     
                    .setMessage("删除后无法恢复~")
                    .setIcon(android.R.drawable.ic_dialog_info)     
                    .setNegativeButton("取消", null)     
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {     
                        public void onClick(DialogInterface dialog, int which) {     
        					v.setVisibility(View.GONE);
        					File file=new File(saveDir+v.getId()+".mp3");    
        					if(file.exists()){
        						file.delete();
        					}
                        }     
                    }).show(); 
                    return true;
                }  
			});
			// The entire-recording row is revealed only once a recording has been kept.
			LinearLayout t_llOtherElement=(LinearLayout)findViewById(R.id.entireJourneyRecording);
			t_llOtherElement.addView(iv_image);
			EditText et_audio=(EditText)findViewById(R.id.et_entireJourneyRecording);
			// Set, not appended: there is one whole-lesson recording, and saveTags stores this
			// field as entire_record.
			et_audio.setText(pDir+audioSaveName.replace(".raw", ""));
			t_llOtherElement.setVisibility(View.VISIBLE);
		}	
	}
	/**
	 * Builds one time point from the listtag1 layout, gives each of its widgets an id from its
	 * prefix plus a new id, wires the handlers, adds it under the selected design row and moves
	 * focus to its name field.
	 */
	private void addText() {
		//获取当前系统时间
		String tagTime=IOUtil.getNowTime();
		
		// The new time point's time is read once above and used both as its own time and as the
		// end time of the previous one.
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater
				.inflate(R.layout.listtag1, null);
		EditText et_tagname=(EditText)view.findViewById(R.id.et_tagname);
		final TextView tv_tagtime=(TextView)view.findViewById(R.id.tv_tagtime);
		final TextView tv_tagminutime=(TextView)view.findViewById(R.id.tv_tagminutime);
		final TextView tv_tagtypename=(TextView)view.findViewById(R.id.tv_tagtypename);
		final EditText et_tagtypename_custom=(EditText)view.findViewById(R.id.et_tagtypename_custom);
		final ImageView iv_tagtype1=(ImageView)view.findViewById(R.id.iv_tagtype_1);
		final ImageView iv_tagtype2=(ImageView)view.findViewById(R.id.iv_tagtype_2);
		final ImageView iv_tagtype3=(ImageView)view.findViewById(R.id.iv_tagtype_3);
		final ImageView iv_tagtype4=(ImageView)view.findViewById(R.id.iv_tagtype_4);
		final ImageView iv_tagtype5=(ImageView)view.findViewById(R.id.iv_tagtype_5);
		final Spinner markSpinner=(Spinner)view.findViewById(R.id.mark_spanner);
		TextView tv_tagbiaoshi=(TextView)view.findViewById(R.id.tv_tagbiaoshi);
		EditText et_tagbiaoshi_id=(EditText)view.findViewById(R.id.et_tagbiaoshi_id);
		
		EditText et_t_tagcontent=(EditText)view.findViewById(R.id.et_t_tagcontent);
		EditText et_t_tagaudio=(EditText)view.findViewById(R.id.et_t_tagaudio);
		EditText et_t_tagphoto=(EditText)view.findViewById(R.id.et_t_tagphoto);
		EditText et_t_tagvideo=(EditText)view.findViewById(R.id.et_t_tagvideo);
		final RatingBar rb_t_tagxx=(RatingBar)view.findViewById(R.id.rb_t_tagrating);
		final LinearLayout t_llOtherElement=(LinearLayout)view.findViewById(R.id.t_otherElement);
		LinearLayout llt_t_parent=(LinearLayout)view.findViewById(R.id.llt_t_parent);
		
		EditText et_s_tagcontent=(EditText)view.findViewById(R.id.et_s_tagcontent);
		EditText et_s_tagaudio=(EditText)view.findViewById(R.id.et_s_tagaudio);
		EditText et_s_tagphoto=(EditText)view.findViewById(R.id.et_s_tagphoto);
		EditText et_s_tagvideo=(EditText)view.findViewById(R.id.et_s_tagvideo);
		final RatingBar rb_s_tagxx=(RatingBar)view.findViewById(R.id.rb_s_tagrating);
		final LinearLayout s_llOtherElement=(LinearLayout)view.findViewById(R.id.s_otherElement);
		LinearLayout llt_s_parent=(LinearLayout)view.findViewById(R.id.llt_s_parent);
		
		EditText et_m_tagcontent=(EditText)view.findViewById(R.id.et_m_tagcontent);
		EditText et_m_tagaudio=(EditText)view.findViewById(R.id.et_m_tagaudio);
		EditText et_m_tagphoto=(EditText)view.findViewById(R.id.et_m_tagphoto);
		EditText et_m_tagvideo=(EditText)view.findViewById(R.id.et_m_tagvideo);
		final RatingBar rb_m_tagxx=(RatingBar)view.findViewById(R.id.rb_m_tagrating);
		final LinearLayout m_llOtherElement=(LinearLayout)view.findViewById(R.id.m_otherElement);
		LinearLayout llt_m_parent=(LinearLayout)view.findViewById(R.id.llt_m_parent);
		
		EditText et_f_tagcontent=(EditText)view.findViewById(R.id.et_f_tagcontent);
		EditText et_f_tagaudio=(EditText)view.findViewById(R.id.et_f_tagaudio);
		EditText et_f_tagphoto=(EditText)view.findViewById(R.id.et_f_tagphoto);
		EditText et_f_tagvideo=(EditText)view.findViewById(R.id.et_f_tagvideo);
		final LinearLayout f_llOtherElement=(LinearLayout)view.findViewById(R.id.f_otherElement);
		LinearLayout llt_f_parent=(LinearLayout)view.findViewById(R.id.llt_f_parent);
		
		// Every widget id of this time point is this id plus a fixed prefix; the prefixes run from
		// 100000000 to 730000000, so they stay within int range for ids below 10000000.
		int id=IOUtil.getTagContentId();
		//为前一个时间点的分钟计数
		if(prevId!=0){
			// For prevId 41 this reads the time view 100000041 and writes the minutes since then
			// into 110000041.
			TextView tvTime=(TextView)findViewById(100000000+prevId);
			TextView tvMinu=(TextView)findViewById(110000000+prevId);
			tvMinu.setText(IOUtil.minuTime(tvTime.getText().toString(), tagTime));
		}
		// This time point becomes the one whose minute count the next addText or classOver fills
		// in.
		prevId=id;
		//当前时间点
		view.setId(id);
		// The 7xx prefixes hold the name, mark spinner, mark label and mark id; saveTags and the
		// menu find them by the same sums.
		et_tagname.setId(700000000+id);
		// The hint starts with the ordinal, e.g. "3、" for the third time point; the focus handler
		// below relies on that "、".
		et_tagname.setHint(num+"、本时间点所属环节等");
		
		//自己操作的hint防丢失
		et_tagname.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus an empty field is filled with the hint's prefix up to and including the
				// last "、", so for the hint "3、..." it gets "3、" with the cursor at the end.
				EditText et_temp=(EditText) v;
				String str=et_temp.getHint().toString();
				if(hasFocus){
					v.setBackgroundResource(R.drawable.layout_border2);
					if(et_temp.getText().toString().equals("")){
						et_temp.setText(str.substring(0,str.lastIndexOf("、")+1));
						et_temp.setSelection(et_temp.getText().toString().length());
					}
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
					// On blur, a field still holding only that prefix is emptied again, so
					// saveTags sees an untouched name as empty.
					if(et_temp.getText().toString()
							.equals(str.substring(0,str.lastIndexOf("、")+1))){
						et_temp.setText("");
					}
				}
			}
		});
		tv_tagtime.setText(tagTime);
		// Only the start time is shown now; the minute view stays empty until a later time point
		// or classOver fills it.
		tv_tagtime.setId(100000000+id);
		tv_tagminutime.setId(110000000+id);

		markSpinner.setId(710000000 + id);
		tv_tagbiaoshi.setId(720000000 + id);
		et_tagbiaoshi_id.setId(730000000 + id);
		// Null when outlineid was empty, in which case the spinner has no rows.
		markSpinner.setAdapter(adapter);
		markSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			@Override  
			public void onItemSelected(AdapterView<?> parent, View v, int position,long id) {
				// The spinner's id plus 10000000 and plus 20000000 give the mark label and hidden
				// mark id of the same time point: for spinner 710000042 these are 720000042 and
				// 730000042.
				TextView tv=(TextView) findViewById(parent.getId()+10000000);
				EditText et =(EditText) findViewById(parent.getId()+20000000);
				// position indexes listMarkItems, the list behind the adapter, so the shown name
				// and its id always come from the same row.
				tv.setText(listMarkItems.get(position).get("name").toString());
				et.setText(listMarkItems.get(position).get("id").toString());
			}  
	          
			@Override  
			public void onNothingSelected(AdapterView<?> parent) {}  
	    });  
		
		//标签种类名称
		tv_tagtypename.setId(210000000+id);
		// The custom field's text is appended to the type label when saveTags builds typename.
		et_tagtypename_custom.setId(290000000+id);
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

		//标签种类5个
		iv_tagtype1.setId(220000000+id);
		// The five type icons take prefixes 220000000 to 260000000, 10000000 apart, so each
		// handler reaches its four siblings by adding or subtracting multiples of 10000000.
		iv_tagtype2.setId(230000000+id);
		iv_tagtype3.setId(240000000+id);
		iv_tagtype4.setId(250000000+id);
		iv_tagtype5.setId(260000000+id);
		// For icon id 220000042, subtracting 220000000 and adding 210000000 gives the type label
		// 210000042; adding 290000000 instead gives the custom field 290000042.
		iv_tagtype1.setOnClickListener(new OnClickListener() {  
            @Override  
            public void onClick(View v) { 
            	TextView tv=(TextView) findViewById(v.getId()-220000000+210000000);
            	EditText et =(EditText)findViewById(v.getId()-220000000+290000000);
            	// Alpha exactly 0.2f means off. A tap on an off icon selects it; a tap on the
            	// selected one clears the label and hides the custom field.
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
            	// All four siblings are dimmed on every tap, so at most one type is selected per
            	// time point.
            	findViewById(v.getId()+10000000).setAlpha(0.2f);
            	findViewById(v.getId()+20000000).setAlpha(0.2f);
            	findViewById(v.getId()+30000000).setAlpha(0.2f);
            	findViewById(v.getId()+40000000).setAlpha(0.2f);
            }  
		});
		// Same toggle as the first icon, with its own label text; siblings sit at -10000000 and
		// +10000000 to +30000000 from this icon.
		iv_tagtype2.setOnClickListener(new OnClickListener() {
            @Override  
            public void onClick(View v) { 
            	TextView tv=(TextView) findViewById(v.getId()-230000000+210000000);
            	EditText et =(EditText)findViewById(v.getId()-230000000+290000000);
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
            	// Dims icons 1, 3, 4 and 5 of this time point, which keeps the selection single.
            	findViewById(v.getId()-10000000).setAlpha(0.2f);
            	findViewById(v.getId()+10000000).setAlpha(0.2f);
            	findViewById(v.getId()+20000000).setAlpha(0.2f);
            	findViewById(v.getId()+30000000).setAlpha(0.2f);
            }  
		});
        
		// Third icon: siblings lie two below and two above in steps of 10000000.
		iv_tagtype3.setOnClickListener(new OnClickListener() {        
            @Override  
            public void onClick(View v) { 
            	TextView tv=(TextView) findViewById(v.getId()-240000000+210000000);
            	EditText et =(EditText)findViewById(v.getId()-240000000+290000000);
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
		// Fourth icon: three siblings below and one above.
		iv_tagtype4.setOnClickListener(new OnClickListener() {        
            @Override  
            public void onClick(View v) { 
            	TextView tv=(TextView) findViewById(v.getId()-250000000+210000000);
            	EditText et =(EditText)findViewById(v.getId()-250000000+290000000);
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
		// Fifth icon: all four siblings lie below, at -10000000 to -40000000.
		iv_tagtype5.setOnClickListener(new OnClickListener() {        
            @Override  
            public void onClick(View v) { 
            	TextView tv=(TextView) findViewById(v.getId()-260000000+210000000);
            	EditText et =(EditText)findViewById(v.getId()-260000000+290000000);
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
		//教师操作环节
		et_t_tagcontent.setId(300000000+id);
		// The t part uses the 3xx prefixes: the tens-of-millions digit picks the widget (0
		// content, 1 audio, 2 photo, 3 video, 4 rating, 5 container, 9 thumbnail row), matching
		// the sums the media code builds from nowTypeId.
		et_t_tagaudio.setId(310000000+id);
		et_t_tagphoto.setId(320000000+id);
		et_t_tagvideo.setId(330000000+id);
		rb_t_tagxx.setId(340000000+id);
		t_llOtherElement.setId(390000000+id);
		llt_t_parent.setId(350000000+id);
		// Focus on a content field chooses where media goes. For field 300000042, photoFocusId and
		// videoFocusId become 42 and nowTypeId becomes 3.
		et_t_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowTypeId=3;
					// Photo and video always follow the focused field. Audio keeps the slot where
					// recording started, so a clip stopped later still lands in its own time
					// point and part.
					videoFocusId=photoFocusId=v.getId()-300000000;
					if(!isRecording){
						audioFocusId=v.getId()-300000000;
						audioTypeId=3;
					}
					v.setBackgroundResource(R.drawable.layout_border2);

				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		// Every touch passes through the detector so it can spot a double tap, which toggles this
		// part's rating bar.
		et_t_tagcontent.setOnTouchListener(new OnTouchListener() {  
			@Override  
		    public boolean onTouch(View v, MotionEvent event) { 
				if(gestureDetector.onTouchEvent(event)){
					// The content id plus 40000000 is the same part's rating bar: 300000042 gives
					// 340000042.
					RatingBar rb=(RatingBar)findViewById(v.getId()+40000000);
					if(rb.getVisibility()!=View.GONE){
						rb.setVisibility(View.GONE);    					
					}else{
						rb.setVisibility(View.VISIBLE);    					
					}
				}
				// false lets the field still take the touch for focus and text editing.
				return false;  
		     }     
		});  
			
		//同学操作环节		
		et_s_tagcontent.setId(400000000+id);
		// The s part mirrors the t part with the 4xx prefixes.
		et_s_tagaudio.setId(410000000+id);
		et_s_tagphoto.setId(420000000+id);
		et_s_tagvideo.setId(430000000+id);
		rb_s_tagxx.setId(440000000+id);
		s_llOtherElement.setId(490000000+id);
		llt_s_parent.setId(450000000+id);
		// Same as the t handler, with part 4 and the 400000000 offset.
		et_s_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowTypeId=4;
					videoFocusId=photoFocusId=v.getId()-400000000;
					if(!isRecording){
						audioFocusId=v.getId()-400000000;
						audioTypeId=4;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		// Double tap toggles rating bar 440000000 + id of this time point.
		et_s_tagcontent.setOnTouchListener(new OnTouchListener() {  
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
				if(gestureDetector.onTouchEvent(event)){
					RatingBar rb=(RatingBar)findViewById(v.getId()+40000000);
					if(rb.getVisibility()!=View.GONE){
						rb.setVisibility(View.GONE);     					
					}else{
						rb.setVisibility(View.VISIBLE);
					}
				}
				return false;  
	         }  
		});      

		//班主任操作环节
		et_m_tagcontent.setId(500000000+id);
		// The m part mirrors the others with the 5xx prefixes.
		et_m_tagaudio.setId(510000000+id);
		et_m_tagphoto.setId(520000000+id);
		et_m_tagvideo.setId(530000000+id);
		rb_m_tagxx.setId(540000000+id);
		m_llOtherElement.setId(590000000+id);
		llt_m_parent.setId(550000000+id);
		et_m_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowTypeId=5;
					videoFocusId=photoFocusId=v.getId()-500000000;
					if(!isRecording){
						audioFocusId=v.getId()-500000000;
						audioTypeId=5;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		// Double tap toggles rating bar 540000000 + id.
		et_m_tagcontent.setOnTouchListener(new OnTouchListener() {  
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
				if(gestureDetector.onTouchEvent(event)){
					RatingBar rb=(RatingBar)findViewById(v.getId()+40000000);
					if(rb.getVisibility()!=View.GONE){
						rb.setVisibility(View.GONE);     					
					}else{
						rb.setVisibility(View.VISIBLE);
					}
				}
				return false;  
	         }  
		});    
		
		//兼职班主任操作环节
		et_f_tagcontent.setId(600000000+id);
		// The f part has content, audio, photo, video and containers but no rating bar, so it gets
		// no touch listener and saveTags stores no f_rating.
		et_f_tagaudio.setId(610000000+id);
		et_f_tagphoto.setId(620000000+id);
		et_f_tagvideo.setId(630000000+id);
		f_llOtherElement.setId(690000000+id);
		llt_f_parent.setId(650000000+id);
		// Sets part 6, so media added from here uses the 6xx prefixes.
		et_f_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowTypeId=6;
					videoFocusId=photoFocusId=v.getId()-600000000;
					if(!isRecording){
						audioFocusId=v.getId()-600000000;
						audioTypeId=6;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}else{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		

		// Precondition: nowParentLltID names an inner container built in onCreate; addTextTip has
		// already ruled out 0.
		LinearLayout ll=(LinearLayout)findViewById(nowParentLltID);
		ll.addView(view);
		// Only ids in this list are saved, shown again by the menu, or cleaned up as empty.
		tagContentIdList.add(id);
		
		//光标移到新的编辑框
		et_tagname.setFocusable(true);
		et_tagname.setFocusableInTouchMode(true);
		et_tagname.requestFocus();
		et_tagname.requestFocusFromTouch();
		// Incremented only after the time point exists; onKeyDown and addTextTip test num == 1 to
		// mean none have been added.
		num++;
		
	}
	
	/**
	 * Handles the camera and paint results under request code 1 and the video capture under 2.
	 * Other codes, such as 9 from the photo menu, add nothing here. Nothing happens unless the
	 * result is RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==Activity.RESULT_OK) {
			// The file field still points at what the camera or paint screen was told to write; a
			// missing file adds no thumbnail.
			if (requestCode==1) {
				if(file!=null){
					if(file.exists()){
						BitmapFactory.Options option = new BitmapFactory.Options();
						// A large sample size makes the decoder subsample heavily, so only a small
						// thumbnail bitmap stays in memory.
						option.inSampleSize = 50;
						photo = BitmapFactory.decodeFile(file.getPath(),option);
						ImageView iv_image=new ImageView(getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70,80));
						iv_image.setImageBitmap(photo);
						// The thumbnail id is the numeric file name, e.g. "57.jpg" gives 57; the
						// click and delete handlers rebuild the path from it.
						iv_image.setId(Integer.parseInt(file.getName().replace(".jpg", "")));
						// The target is chosen by the current focus: nowTypeId 4 and photoFocusId
						// 42 give 420000042, the s part's photo field, which gets "|" plus the
						// relative path appended.
						EditText et_photo=(EditText)findViewById(nowTypeId*100000000+20000000+photoFocusId);
						et_photo.setText(et_photo.getText().toString()+"|"+pDir+iv_image.getId());
						iv_image.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(final View v) {

								ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("ItemName", "直接打开");
								HashMap<String, String> map2 = new HashMap<String, String>();
								map2.put("ItemName", "使用画图板打开");
								listItem.add(map1);
								listItem.add(map2);
								String[] from={"ItemName"};
								int[] to ={android.R.id.text1};
								SimpleAdapter adapter = new SimpleAdapter(Create3Activity.this, listItem, android.R.layout.select_dialog_item, from, to);
								ListView mListview = new ListView(Create3Activity.this);
								mListview.setAdapter(adapter);
								final AlertDialog dialog=new AlertDialog.Builder(Create3Activity.this)
										.setIcon(android.R.drawable.ic_input_delete)
										.setView(mListview)
										.create();
								mListview.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										// Position 0 opens the image in a viewer; position 1 opens
										// it in PaintActivity, which edits the same file in place.
										if(position==0){
											Intent intent=new Intent(Intent.ACTION_VIEW);
									    	File file = new File(saveDir + v.getId() + ".jpg");
									    	intent.setDataAndType(Uri.fromFile(file), "image/*");
									    	startActivity(intent);
									    	dialog.dismiss();
										}else{
											Intent intent=new Intent();
											intent.setClass(getApplicationContext(), PaintActivity.class);
											Bundle bundle = new Bundle();
											bundle.putString("imgPath", saveDir+v.getId()+".jpg");
											intent.putExtras(bundle);
											// Request 9 has no branch in onActivityResult, so an
											// edited picture keeps its existing thumbnail and
											// reference.
											startActivityForResult(intent, 9);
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
			                	new AlertDialog.Builder(Create3Activity.this)     
			                    .setTitle("确定删除吗？")     
			                    .setMessage("删除后无法恢复~")
			                    .setIcon(android.R.drawable.ic_dialog_info)     
			                    .setNegativeButton("取消", null)     
			                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {     
			                        public void onClick(DialogInterface dialog, int which) {     
			        					// Hides the thumbnail and deletes the .jpg; the reference
			        					// in the photo field is kept.
			        					v.setVisibility(View.GONE);
			        					File file=new File(saveDir+v.getId()+".jpg");    
			        					if(file.exists()){
			        						file.delete();
			        					}
			                        }     
			                    }).show(); 
			                    return true;
			                }  
						});
						// The thumbnail row for the same part and time point: 4, 42 gives
						// 490000042.
						LinearLayout t_llOtherElement=(LinearLayout)findViewById(nowTypeId*100000000+90000000+photoFocusId);
						t_llOtherElement.addView(iv_image);
					}
				}
			}else if(requestCode==2){
				// Video gets a fixed icon instead of a frame; the file written by the camera app
				// is only opened on click.
				photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.video));

				ImageView iv_image=new ImageView(getApplicationContext());
				iv_image.setLayoutParams(new LayoutParams(70,80));
				iv_image.setImageBitmap(photo);
				// Uses the id field set when capture started, which is also the .mp4 file name.
				iv_image.setId(id);
				// nowTypeId 3 and videoFocusId 42 give 330000042, the t part's video field.
				EditText et_video=(EditText)findViewById(nowTypeId*100000000+30000000+videoFocusId);
				et_video.setText(et_video.getText().toString()+"|"+pDir+iv_image.getId());
				iv_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent();    
						intent.setAction(Intent.ACTION_VIEW);    
						File file=new File(saveDir+v.getId()+".mp4");    
						intent.setDataAndType(Uri.fromFile(file), "video/*");    
						startActivity(intent);
					}
				});
				iv_image.setOnLongClickListener(new OnLongClickListener() {  
	                @Override  
	                public boolean onLongClick(final View v) { 
	                	new AlertDialog.Builder(Create3Activity.this)     
	                    .setTitle("确定删除吗？")     
	                    .setMessage("删除后无法恢复~")
	                    .setIcon(android.R.drawable.ic_dialog_info)     
	                    .setNegativeButton("取消", null)     
	                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {     
	                        public void onClick(DialogInterface dialog, int which) {     
	        					v.setVisibility(View.GONE);
	        					File file=new File(saveDir+v.getId()+".mp4");    
	        					if(file.exists()){
	        						file.delete();
	        					}
	                        }     
	                    }).show(); 
	                    return true;
	                }  
				});
				// Thumbnail row at type*100000000 + 90000000 + slot, e.g. 390000042.
				LinearLayout t_llOtherElement=(LinearLayout)findViewById(nowTypeId*100000000+90000000+videoFocusId);
				t_llOtherElement.addView(iv_image);
			}
		}
	}
	/**
	 * Starts the writer thread that drains mRecorder into file until isRecording turns false, and
	 * keeps it in writer so the stop paths can join it. mRecorder must already be recording and
	 * mBuffer allocated.
	 */
	private void startBufferedWrite(final File file) {
		(writer = new Thread(new Runnable() {
			@Override
			public void run() {
				DataOutputStream output = null;
				try {
					// Buffered, so each short doesn't turn into its own file write.
					output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
					// The loop checks the volatile flag once per buffer, so stopping takes effect
					// after at most one more read.
					while (isRecording) {
						int bufferReadResult = mRecorder.read(mBuffer, 0, mBuffer.length);
						for (int i = 0; i < bufferReadResult; i++) {
							// read returns the number of samples filled; only those are written,
							// and a negative return writes nothing. DataOutputStream writes each
							// 16-bit sample high byte first.
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					// Errors from the writer thread are shown through runOnUiThread, because
					// toasts must be raised from the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Create3Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Flush and close run even after a write error, so the stop path's join
					// returns with the bytes written so far on disk.
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Create3Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(Create3Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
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
	 * Cancels auto-save and ends any recording with the screen.
	 */
	protected void onDestroy() {
		timer.cancel();
		// A recording still running ends with the screen.
		isRecording = false;
		nm.cancel(1);
		// The recorder is released only if it was ever created.
		if(mRecorder!=null){
			mRecorder.release();
		}
		db.close();
		helper.close();
		super.onDestroy();
	}
	
	/**
	 * Drops the reference to the last bitmap so it can be collected before a new photo is taken; a
	 * recycled bitmap is left in place.
	 */
	private void destroyImage(){
		if(photo!=null && !photo.isRecycled()){
			photo=null;
		}
	}
	
	/**
	 * type is "all", "not all" or "auto save". The course_record row is updated, then every detail
	 * row for pid is deleted and one row is inserted per non-empty time point, so each save fully
	 * replaces the saved time points.
	 */
	private void saveTags(String type) {
		EditText et=(EditText)findViewById(R.id.et_entireJourneyRecording);
		ContentValues values0 = new ContentValues();

		values0.put("entire_record", et.getText().toString());
		values0.put("ev_content_3", et_tagcontent_3.getText().toString());
		values0.put("ev_content_4", et_tagcontent_4.getText().toString());
		values0.put("ev_content_5", et_tagcontent_5.getText().toString());
		// Whole-lesson recording and the three free-text fields go into the lesson's own row,
		// keyed by pid.
		db.update("course_record", values0, "_id=?", new String[]{pid});
		
		// Old detail rows are removed first, so a time point that is skipped or found empty here
		// has no row afterwards.
		db.delete("course_record_detail_1", "pid=?", new String[]{pid});
		int total = tagContentIdList.size();
		String tip = "保存成功~";
		// Any type other than "all" skips the newest time point: with three time points, total
		// becomes 2 and only indexes 0 and 1 are saved. With none, total becomes -1 and the loop
		// does not run.
		if (!type.equals("all")) {
			//未下课保存时，最后一个时间点不保存
			total--;
		}
		if (type.equals("auto save")) {
			tip = "已自动保存~";
		}
		// Besides saving, the loop hides empty names, zero ratings and empty parts, so a save also
		// compacts the display; the menu item shows them again.
		for (int i = 0; i < total; i++) {
			Boolean t = false, s = false, m = false, f = false;
			int id = tagContentIdList.get(i);
			View view = (View) findViewById(id);
			EditText et_name = (EditText) findViewById(700000000 + id);
			TextView tv_tagbiaoshi = (TextView) findViewById(720000000 + id);
			EditText et_tagbiaoshi_id = (EditText) findViewById(730000000 + id);
			TextView tv_time = (TextView) findViewById(100000000 + id);
			TextView tv_minutime = (TextView) findViewById(110000000 + id);
			TextView tv_typename = (TextView) findViewById(210000000 + id);
			EditText et_typename_custom = (EditText) findViewById(290000000 + id);

			// 教师操作环节
			EditText et_t_content = (EditText) findViewById(300000000 + id);
			EditText et_t_audio = (EditText) findViewById(310000000 + id);
			EditText et_t_photo = (EditText) findViewById(320000000 + id);
			EditText et_t_video = (EditText) findViewById(330000000 + id);
			RatingBar rb_t_tagxx = (RatingBar) findViewById(340000000 + id);
			LinearLayout llt_t_parent = (LinearLayout) findViewById(350000000 + id);
			// 同学操作环节
			EditText et_s_content = (EditText) findViewById(400000000 + id);
			EditText et_s_audio = (EditText) findViewById(410000000 + id);
			EditText et_s_photo = (EditText) findViewById(420000000 + id);
			EditText et_s_video = (EditText) findViewById(430000000 + id);
			RatingBar rb_s_tagxx = (RatingBar) findViewById(440000000 + id);
			LinearLayout llt_s_parent = (LinearLayout) findViewById(450000000 + id);
			// 班主任操作环节
			EditText et_m_content = (EditText) findViewById(500000000 + id);
			EditText et_m_audio = (EditText) findViewById(510000000 + id);
			EditText et_m_photo = (EditText) findViewById(520000000 + id);
			EditText et_m_video = (EditText) findViewById(530000000 + id);
			RatingBar rb_m_tagxx = (RatingBar) findViewById(540000000 + id);
			LinearLayout llt_m_parent = (LinearLayout) findViewById(550000000 + id);
			// 兼职班主任操作环节
			EditText et_f_content = (EditText) findViewById(600000000 + id);
			EditText et_f_audio = (EditText) findViewById(610000000 + id);
			EditText et_f_photo = (EditText) findViewById(620000000 + id);
			EditText et_f_video = (EditText) findViewById(630000000 + id);
			LinearLayout llt_f_parent = (LinearLayout) findViewById(650000000 + id);

			// The fourth ancestor of the name field must be the design row's border, whose id
			// minus 100000 is server_design_id, e.g. 100007 gives 7.
			LinearLayout llt = (LinearLayout) et_name.getParent().getParent()
					.getParent().getParent(); // 父布局获得父布局ID
			if (et_name.getText().toString().trim().equals("")) {
				et_name.setVisibility(View.GONE);
			}
			// A rating of 0 counts as unset and its bar is hidden.
			if (rb_t_tagxx.getRating() == 0) {
				rb_t_tagxx.setVisibility(View.GONE);
			}
			if (rb_s_tagxx.getRating() == 0) {
				rb_s_tagxx.setVisibility(View.GONE);
			}
			if (rb_m_tagxx.getRating() == 0) {
				rb_m_tagxx.setVisibility(View.GONE);
			}

			// A part counts as empty when its trimmed text, all three media reference fields and
			// its rating are empty or zero; empty parts are hidden and don't count toward keeping
			// the time point.
			if (et_t_content.getText().toString().trim().equals("")
					&& et_t_audio.getText().toString().equals("")
					&& et_t_photo.getText().toString().equals("")
					&& et_t_video.getText().toString().equals("")
					&& rb_t_tagxx.getRating() == 0) {
				llt_t_parent.setVisibility(View.GONE);
			} else {
				t = true;
			}
			if (et_s_content.getText().toString().trim().equals("")
					&& et_s_audio.getText().toString().equals("")
					&& et_s_photo.getText().toString().equals("")
					&& et_s_video.getText().toString().equals("")
					&& rb_s_tagxx.getRating() == 0) {
				llt_s_parent.setVisibility(View.GONE);
			} else {
				s = true;
			}
			if (et_m_content.getText().toString().trim().equals("")
					&& et_m_audio.getText().toString().equals("")
					&& et_m_photo.getText().toString().equals("")
					&& et_m_video.getText().toString().equals("")
					&& rb_m_tagxx.getRating() == 0) {
				llt_m_parent.setVisibility(View.GONE);
			} else {
				m = true;
			}
			// The f part has no rating, so only text and media decide whether it is empty.
			if (et_f_content.getText().toString().trim().equals("")
					&& et_f_audio.getText().toString().equals("")
					&& et_f_photo.getText().toString().equals("")
					&& et_f_video.getText().toString().equals("")) {
				llt_f_parent.setVisibility(View.GONE);
			} else {
				f = true;
			}

			// 除去时间点标签，所有内容都为空值时，去除此时间点
			if (!t && !s && !m && !f && et_name.getText().toString().equals("")
					&& tv_tagbiaoshi.getText().toString().equals("请选择")
					&& tv_typename.getText().toString().equals("")) {
				// The time point is hidden and its id removed from the list, so later saves and
				// the show-all menu no longer see it. Removal shifts the next id into index i,
				// hence the adjusted total and i.
				view.setVisibility(View.GONE);
				tagContentIdList.remove(i); // 去除此id
				total--; // 总数-1
				i--; // i先-1，防止下次循环少检测一个
			} else {
				ContentValues values = new ContentValues();
				values.put("pid", pid);
				values.put("name", et_name.getText().toString());
				values.put("biaoshi", tv_tagbiaoshi.getText().toString());
				values.put("biaoshi_id", et_tagbiaoshi_id.getText().toString());
				values.put("time", tv_time.getText().toString());
				values.put("minutime", tv_minutime.getText().toString());
				// The type label and custom text are joined with no separator, e.g. a label plus
				// "note" is stored as label followed by "note".
				values.put("typename",
						tv_typename.getText().toString()
								+ et_typename_custom.getText().toString());
				values.put("t_content", et_t_content.getText().toString().trim());
				values.put("t_audio", et_t_audio.getText().toString());
				values.put("t_photo", et_t_photo.getText().toString());
				values.put("t_video", et_t_video.getText().toString());
				// RatingBar returns a float, so this stores text such as "3.5" or "0.0".
				values.put("t_rating", rb_t_tagxx.getRating() + "");
				values.put("s_content", et_s_content.getText().toString().trim());
				values.put("s_audio", et_s_audio.getText().toString());
				values.put("s_photo", et_s_photo.getText().toString());
				values.put("s_video", et_s_video.getText().toString());
				values.put("s_rating", rb_s_tagxx.getRating() + "");
				values.put("m_content", et_m_content.getText().toString().trim());
				values.put("m_audio", et_m_audio.getText().toString());
				values.put("m_photo", et_m_photo.getText().toString());
				values.put("m_video", et_m_video.getText().toString());
				values.put("m_rating", rb_m_tagxx.getRating() + "");
				values.put("f_content", et_f_content.getText().toString().trim());
				values.put("f_audio", et_f_audio.getText().toString());
				values.put("f_photo", et_f_photo.getText().toString());
				values.put("f_video", et_f_video.getText().toString());
				// Stored as text, e.g. border 100007 gives "7".
				values.put("server_design_id", llt.getId() - 100000 + "");
				db.insert("course_record_detail_1", null, values);

			}
		}
		// The same toast comes from manual, timed and final saves, worded by the type passed in.
		Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
	}
	/*************************************监听返回键*************************************/    
	@Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        //按下键盘上返回按钮    
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	// num is still 1 only when no time point was added; the lesson can then be moved back
        	// rather than closed.
        	if(num==1){
        		//空时转待听课

                new AlertDialog.Builder(this)     
                .setTitle("确定转为待听课吗？")     
                .setMessage("您尚未添加时间点，需要系统帮您转为待听课吗？")
                .setIcon(android.R.drawable.ic_dialog_info)     
                .setNegativeButton("不了~", new DialogInterface.OnClickListener() {     
                    public void onClick(DialogInterface dialog, int which) { 
                        // Declining leaves the lesson row unchanged and returns to the browse
                        // screen.
                        Intent i=new Intent(getBaseContext(),BrowseActivity.class);
                        startActivity(i);
                        finish();
                    }     
                }).setPositiveButton("转吧~", new DialogInterface.OnClickListener() {     
                    public void onClick(DialogInterface dialog, int which) { 
                    	ContentValues values=new ContentValues();
                    	// is_started "F" marks the lesson as not started before opening the list
                    	// of lessons still to attend.
                    	values.put("is_started", "F");
                    	db.update("course_record", values, "_id=?", new String[]{pid});
                        Intent i=new Intent(getBaseContext(),DaitingkeActivity.class);
                        startActivity(i);
                        finish();
                    }     
                }).show(); 
        		
        	}else{
        		
                // With time points present, back asks for confirmation and then ends the class the
                // same way as the class-over button.
                new AlertDialog.Builder(this)     
                .setTitle("确定返回吗？")     
                .setMessage("返回后将不能再添加时间点，编辑不受限制~")
                .setIcon(android.R.drawable.ic_dialog_info)     
                .setNegativeButton("取消", null)     
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {     
                    public void onClick(DialogInterface dialog, int which) {     
                        classOver();
                    }     
                }).show(); 
        		
        	}
            // Back is always consumed here; the screen closes only through the dialog buttons.
            return true;
        }    
        return super.onKeyDown(keyCode, event);    
    }
	
	/**
	 * Ends the class: stops auto-save, closes the last time point's minute count, stops any
	 * recording so its thumbnail and reference exist, saves every time point with "all", then
	 * leaves to the browse screen.
	 */
	private void classOver(){
		// Cancelled first so a timed save can't run between the final save and finish.
		timer.cancel();
		//为最后一个时间点的分钟计数
		String tagTime=IOUtil.getNowTime();
		// Same minute count that addText gives the previous time point, ended at the current time.
		if(prevId!=0){
			TextView tvTime=(TextView)findViewById(100000000+prevId);
			TextView tvMinu=(TextView)findViewById(110000000+prevId);
			tvMinu.setText(IOUtil.minuTime(tvTime.getText().toString(), tagTime));
		}
		// A running clip is stopped and kept through its button.
		if(isEntireRecording)
			stopEntireRecording();
		else if(isRecording)
			btn_audio.performClick();
		// Must follow stopping the recording, because the stop path writes the clip's reference
		// into a text field that this save reads.
		saveTags("all"); 
		// finish is called before the next screen starts; the browse screen still opens because
		// startActivity works until the activity is destroyed.
		finish();
		Intent i=new Intent(getBaseContext(),BrowseActivity.class);
        startActivity(i);
	}
	/***********************************添加手势********************************************/  
	final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		// Returning true makes onTouchEvent report the double tap, which the content fields' touch
		// listeners use to toggle their rating bars.
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	});


	// 添加右上角按钮功能       
	static final int MENU_ITEM_1 = Menu.FIRST;    

	@Override    
	public boolean onCreateOptionsMenu(Menu menu) {    
		// One menu item that shows again whatever saveTags hid.
		menu.add(0, MENU_ITEM_1, 1, "显示全部");    
		return true;    
	}    
	@Override    
	public boolean onOptionsItemSelected(MenuItem item) {    
		switch (item.getItemId()) {    
		case MENU_ITEM_1:  
			// Only ids still in tagContentIdList are restored, so time points that saveTags
			// removed as empty stay hidden.
			for(int i=0;i<tagContentIdList.size();i++){
				int id=tagContentIdList.get(i);
				EditText et_name = (EditText) findViewById(700000000 + id);
	
				//教师操作环节
				RatingBar rb_t_tagxx = (RatingBar) findViewById(340000000 + id);
				LinearLayout llt_t_parent = (LinearLayout) findViewById(350000000 + id);
	
				//同学操作环节
				RatingBar rb_s_tagxx = (RatingBar) findViewById(440000000 + id);
				LinearLayout llt_s_parent = (LinearLayout) findViewById(450000000 + id);
	
				//班主任
				RatingBar rb_m_tagxx = (RatingBar) findViewById(540000000 + id);
				LinearLayout llt_m_parent = (LinearLayout) findViewById(550000000 + id);
	
				//兼职班主任
				LinearLayout llt_f_parent = (LinearLayout) findViewById(650000000 + id);
	
				// The f part has no rating bar, so only its container is shown again.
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
