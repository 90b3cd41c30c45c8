/*
 * Builds a lesson-observation record as a list of time-point rows, each inflated by addText with
 * its child views given ids of the form base plus a per-row id, so handlers and saveTags reach
 * sibling views by adding or subtracting fixed offsets. Focusing a row's content or reflection
 * field picks where new media goes. Photos, drawings, camera video and microphone clips are saved
 * under saveDir, shown as thumbnails in that row, and listed as "|pDir+id" entries in hidden
 * fields. saveTags rewrites the database rows for pid; the save button, a five-minute timer and
 * classOver all call it.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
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

public class Create2Activity extends Activity{

	private LinearLayout ll;
	private ImageButton btn_add;
	private ImageButton btn_photo;
	private ImageButton btn_audio;
	private ImageButton btn_video;
	private ImageButton btn_paint;
	private ImageButton btn_save;
	private ImageButton  btn_xiake;
	
	/**
	 * Row ids in the order the rows were added. saveTags and the show-all menu walk it, and
	 * saveTags removes the rows it hides. The last entry is the row still being edited.
	 */
	private List<Integer>  tagContentIdList=new ArrayList<Integer>();
	
	private TextView tv_customTitle;
	private SQLiteDatabase db;
	
	private Bitmap photo;
	private File file;
	/**
	 * Row id of the last focused content or reflection field; 0 means no row has been chosen, and
	 * the media buttons then refuse with a toast.
	 */
	private int photoFocusId=0;
	/**
	 * Unlike the photo and video ids, this is not updated while a recording runs, so a clip lands
	 * in the row it started from.
	 */
	private int audioFocusId=0;
	private int videoFocusId=0;
	private String photoSaveName;
	private String audioSaveName;
	private String videoSaveName;
	/**
	 * Key of the course_record row that saveTags updates and of the detail rows it replaces.
	 */
	private String pid;
	/**
	 * Subfolder name with a trailing slash, prefixed to every stored media entry so entries are
	 * relative to the tingke folder.
	 */
	private String pDir;
	/**
	 * When non-empty, characters 2 to 4 of it select which mark list is read from the XML
	 * resource.
	 */
	private String outlineid;
	/**
	 * Volatile because the writer thread polls it in its read loop while the UI thread clears it
	 * to stop the loop.
	 */
	private volatile boolean isRecording=false;
	/**
	 * Thread started by startBufferedWrite; every stop path joins it so the raw file is closed
	 * before conversion starts.
	 */
	private Thread writer;
	/**
	 * Completed in onCreate by appending pDir; every media file is named <id>.<ext> directly
	 * inside this folder.
	 */
	private String saveDir=Environment.getExternalStorageDirectory().getPath() + "/tingke/";
	private DatabaseHelper helper;
	
	private EditText et_tagcontent_3,et_tagcontent_4,et_tagcontent_5;
	
	
	/**
	 * Scheduled only on the first add-row press and cancelled in classOver and onDestroy.
	 */
	private Timer timer=new Timer();
	/**
	 * Id of the most recent row, 0 before any row exists; its elapsed-time field is filled in when
	 * the next row is added or the lesson ends.
	 */
	private int prevId=0;
	/**
	 * One-based number of the next row, shown in the name hint; the value 1 marks the first press,
	 * which starts the timer and offers full-lesson recording.
	 */
	private int num=1;
	
	/**
	 * True while the full-lesson recording runs; isRecording is then true as well, and the audio
	 * button stops this recording instead of starting a clip.
	 */
	private boolean isEntireRecording=false;
	
	
	//录音所需变量
	private NotificationManager nm;
	private Notification m_Notification;
	private AudioRecord mRecorder;
	private short[] mBuffer;// 存放录音数据
	/**
	 * Media id shared by the latest clip, the full recording and the latest video; the video
	 * result reads it for its thumbnail, so no other capture may start between launching the
	 * camera and the result.
	 */
	private int id;

	
	/**
	 * Maps with "name" and "id" keys from the mark XML; stays the empty list when outlineid is
	 * empty.
	 */
	private List<Map<String, Object>> listMarkItems=new ArrayList<Map<String, Object>>();
	/**
	 * Stays null when outlineid is empty, so every row's spinner then has no adapter.
	 */
	private SimpleAdapter adapter;
	private XmlResourceParser xrpMark=null;

	/**
	 * Expects extras with pid, currenttimemillis and outlineid; a null outlineid would throw at
	 * the equals call below.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
				
		//接收要在本活动显示的数据
		Intent intent=this.getIntent();
		Bundle bundle=intent.getExtras();
		pid=bundle.getString("pid");
		// For example, a currenttimemillis of "42" gives pDir "42/", and saveDir then ends in
		// "/tingke/42/".
		pDir=bundle.getString("currenttimemillis")+"/";
		outlineid=bundle.getString("outlineid");
		saveDir=saveDir+pDir;
		
		
		//实例化本活动中各控件
		helper = new DatabaseHelper(getBaseContext());
		db = helper.getWritableDatabase();
		
		if (!outlineid.equals("")) {
			xrpMark=getResources().getXml(R.xml.mark);
			// The key is the two characters at indexes 2 and 3, so outlineid must have at least
			// four characters; "ab12cd" yields "12".
			listMarkItems=XmlUtil.getList(xrpMark, outlineid.substring(2, 4));
			//初始化adapter
			adapter=new SimpleAdapter(this, listMarkItems, R.layout.list2item1,
					new String[] {"name","id" }, new int[] {R.id.objectNAME,R.id.objectID });
		}
		
		btn_save=(ImageButton)findViewById(R.id.btn_save);
		btn_add=(ImageButton)findViewById(R.id.btn_add);
		btn_audio=(ImageButton)findViewById(R.id.btn_audio);
		btn_photo=(ImageButton)findViewById(R.id.btn_photo);
		btn_paint=(ImageButton)findViewById(R.id.btn_paint);
		btn_video=(ImageButton)findViewById(R.id.btn_video);
		btn_xiake=(ImageButton)findViewById(R.id.btn_xiake);
		ll=(LinearLayout)findViewById(R.id.taglist);
		et_tagcontent_3=(EditText)findViewById(R.id.et_tagcontent_3);
		et_tagcontent_4=(EditText)findViewById(R.id.et_tagcontent_4);
		et_tagcontent_5=(EditText)findViewById(R.id.et_tagcontent_5);
		
		// Opens the drawing screen on a new file and uses request code 1, the same code as the
		// camera, so its result is attached as a photo from the file field.
		btn_paint.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (photoFocusId==0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}
				else {
					// The file field is what onActivityResult reads, so it must name the image
					// PaintActivity writes to imgPath.
					photoSaveName=IOUtil.getTagContentId()+".jpg";
					file=new File(saveDir,photoSaveName);
					
					Intent intent = new Intent();
		            intent.setClass(getApplicationContext(), PaintActivity.class);
		            Bundle bundle=new Bundle();
		            bundle.putString("imgPath", saveDir+photoSaveName);
					intent.putExtras(bundle);
		            startActivityForResult(intent, 1);
				}
			}
		});
		
		
		// Ending the lesson goes through classOver only after the user confirms.
		btn_xiake.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				new AlertDialog.Builder(Create2Activity.this).setTitle("确定下课了吗？").setMessage("下课后将不能再添加时间点，编辑不受限制~").setIcon(android.R.drawable.ic_dialog_info)
	            .setNegativeButton("取消", null)
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		classOver();
	            	}
	            }).show();				
			}
		});
		
		
		//摄像操作
		btn_video.setOnClickListener(new OnClickListener(){
			// Video is refused without a chosen row or while the microphone is recording.
			// Otherwise the recorder is released and nulled, so the next audio press builds a new
			// one.
			public void onClick(View v) {
				if (videoFocusId==0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}
				else if (isRecording) {
					Toast.makeText(getApplicationContext(), "系统正在进行录音~", Toast.LENGTH_LONG).show();
				}
				else {
					if (mRecorder!=null) {
						mRecorder.release();
						mRecorder=null;
					}
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// The id goes into the shared field because the request-code-2 branch of
					// onActivityResult reuses it for the thumbnail and the stored entry.
					id=IOUtil.getTagContentId();
					videoSaveName=id+".mp4";
					file = new File(saveDir+videoSaveName); 
					Uri uri = Uri.fromFile(file); 
					intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
					startActivityForResult(intent, 2); 
				}
			}
		});		
		
		//录制音频操作
		btn_audio.setOnClickListener(new OnClickListener(){
			// Three cases: a running full-lesson recording is stopped; with no chosen row a toast
			// is shown; otherwise the press toggles a clip recording for audioFocusId.
			public void onClick(View v) {
				if (isEntireRecording) {
					stopEntireRecording();
				}
				else {
					if (audioFocusId==0) {
						Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
					}
					else {
						
						if (mRecorder==null) {
							// The recorder is created lazily at 16000 Hz, mono, 16-bit PCM, and
							// the sample buffer length is taken from getMinBufferSize.
							int bufferSize = AudioRecord.getMinBufferSize(16000,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
							
							mBuffer = new short[bufferSize];
							mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
									16000, AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, bufferSize);
						}
						
						// Stopping clears isRecording first so the writer loop exits after its
						// current read, then stops the recorder and joins the writer.
						if (isRecording) {
							btn_audio.setImageResource(R.drawable.audio);
							nm.cancel(1);
							
							isRecording=false;
							
							mRecorder.stop();
							// The raw file is complete once its writer has closed it.
							try {
								writer.join();
							} catch (InterruptedException e) {
							}
			             
			                File file = new File(saveDir, audioSaveName);
			                if (file.exists()) {
			                	
			                	// Conversion runs on its own thread, so the .mp3 that the
			                	// thumbnail opens exists only once raw2mp3 returns.
			                	new Thread(){
				                	@Override
				                	public void run(){
				                		FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
					                	lameUtils.raw2mp3(saveDir+audioSaveName, saveDir + audioSaveName.replace(".raw", ".mp3"));
				                	}
				                }.start();
			                	
			                	
		                		photo = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.mp3));
		                		
		                		final ImageView iv_image = new ImageView(getApplicationContext());
		            			iv_image.setLayoutParams(new LayoutParams(70, 80));
		            			iv_image.setImageBitmap(photo);
		            			// The view id is the numeric media id, for example "57.raw" gives
		            			// 57, and clicking opens saveDir + "57.mp3".
		            			iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
		            			iv_image.setOnClickListener(new OnClickListener(){
		            				@Override
		            				public void onClick(View v) {
		            					Intent intent=new Intent();
		            					intent.setAction(Intent.ACTION_VIEW);    
		            					File file=new File(saveDir + v.getId() + ".mp3");
		            					intent.setDataAndType(Uri.fromFile(file),"audio/*");
		            					startActivity(intent);
		            				}
		            			});
		            			
		            			// Confirmed deletion hides the thumbnail and deletes only the .mp3
		            			// file; the row's audio field text is not touched.
		            			iv_image.setOnLongClickListener(new OnLongClickListener(){
		            				@Override
		            				public boolean onLongClick(final View v) {
		            					new AlertDialog.Builder(Create2Activity.this).setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
		    		                    .setNegativeButton("取消", null)
		    		                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    		                    	public void onClick(DialogInterface dialog, int which) {
		    		                    		v.setVisibility(View.GONE);
		    		                    		File file=new File(saveDir + v.getId() + ".mp3");
												if (file.exists()) {
													file.delete();
												}
		    		                    	}
		    		                    }).show();
		            					return true;
		            				}
		            			});

		            			// Rows keep their thumbnail strip at 390000000 plus the row id,
		            			// for example 390000057 for row 57.
		            			LinearLayout t_llOtherElement=(LinearLayout)findViewById(390000000+audioFocusId);
		                		t_llOtherElement.addView(iv_image);
		                		
		                		EditText et_audio=(EditText)findViewById(310000000+audioFocusId);
		                		// Appends "|" plus pDir and the id, so with pDir "42/" and id 57
		                		// the field grows by "|42/57".
		                		et_audio.setText(et_audio.getText().toString()+"|"+pDir+(audioSaveName.replace(".raw", "")));
			                }
						}
						else{
							// Starting sets isRecording before the writer thread starts, because
							// that thread's loop runs only while the flag is true, and
							// startRecording comes first so the first read has data.
							btn_audio.setImageResource(R.drawable.luyining);
							isRecording=true;
							
							mRecorder.startRecording();
							id=IOUtil.getTagContentId();
							audioSaveName=id+".raw";
							startBufferedWrite(new File(saveDir, audioSaveName));
							
							
							int icon = R.drawable.audio; 
							CharSequence tickerText = "听课大师正在录音"; 
							long when = System.currentTimeMillis(); 
							m_Notification = new Notification(icon, tickerText, when); 
							//将此通知放到通知栏的"Ongoing"即"正在运行"组中
							m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;

							m_Notification.flags |= Notification.FLAG_NO_CLEAR;//点击通不清除

							//声明此通知Intent
							PendingIntent contentIntent = null;
							CharSequence contentTitle = "听课大师正在录音";
							CharSequence contentText = "再次点击录音按钮结束本次录音"; 
							m_Notification.setLatestEventInfo(Create2Activity.this, contentTitle, contentText,contentIntent);
							// Notification id 1 is shared with the full-lesson recording and is
							// cancelled by both stop paths and by onDestroy.
							nm.notify(1, m_Notification);
						}
					}
				}
			}
		});
		
		//插入图片操作
		btn_photo.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (photoFocusId==0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~", Toast.LENGTH_LONG).show();
				}
				else {
					// Drops the previous bitmap reference before a new photo is taken.
					destroyImage();

			        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			        	// The camera is launched only when external storage is mounted, since the
			        	// target file lives there.
			        	photoSaveName=IOUtil.getTagContentId()+".jpg";
						file=new File(saveDir,photoSaveName);
						// Deleting and recreating gives the camera a fresh empty file; if creation
						// fails the press ends with a toast and no camera is launched.
						file.delete();
						if (!file.exists()) {
							try {
								file.createNewFile();
							} 
							catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "照片创建失败!", Toast.LENGTH_LONG).show();
								return;
							}
						}
			            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			            startActivityForResult(intent, 1);
			        } 
			        else {
			        	Toast.makeText(getApplicationContext(), "sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
			        }
				}
			}
		});
		
		// The folder is created before onCreate returns, so it exists before any button handler
		// can write into it.
		File savePath=new File(saveDir);
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		
		btn_add.setOnClickListener(new addTextTip());
		
		btn_save.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// "not all" makes saveTags skip the last row, which is still being edited.
				saveTags("not all");
			}
		});
		
	}
	
	/**
	 * Stops the full-lesson recording in the same order as a clip stop, then shows the result in
	 * the dedicated full-recording area instead of a row.
	 */
	private void stopEntireRecording() {
		btn_audio.setImageResource(R.drawable.audio);
		nm.cancel(1);
		
		isRecording=false;
		isEntireRecording=false;
		
		mRecorder.stop();
		// The raw file is complete once its writer has closed it.
		try {
			writer.join();
		} catch (InterruptedException e) {
		}
     
        File file = new File(saveDir, audioSaveName);
        if (file.exists()) {
        	
        	new Thread(){
            	@Override
            	public void run(){
                	FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
                	lameUtils.raw2mp3(saveDir+audioSaveName, saveDir + audioSaveName.replace(".raw", ".mp3"));
            	}
            }.start();
        	
        	
        	
    		final ImageView iv_image = new ImageView(getApplicationContext());
			iv_image.setLayoutParams(new LayoutParams(70, 80));
			iv_image.setImageBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.yinpin)));
			iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
			iv_image.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setAction(Intent.ACTION_VIEW);    
					File file=new File(saveDir + v.getId() + ".mp3");
					intent.setDataAndType(Uri.fromFile(file),"audio/*");
					startActivity(intent);
				}
			});
			
			
			iv_image.setOnLongClickListener(new OnLongClickListener(){
				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(Create2Activity.this).setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		v.setVisibility(View.GONE);
                    		File file=new File(saveDir + v.getId() + ".mp3");
							if (file.exists()) {
								file.delete();
							}
                    	}
                    }).show();
					return true;
				}
			});

			LinearLayout t_llOtherElement=(LinearLayout)findViewById(R.id.entireJourneyRecording);
    		t_llOtherElement.addView(iv_image);
    		
    		EditText et_audio=(EditText)findViewById(R.id.et_entireJourneyRecording);
    		
    		// The text is replaced rather than appended, so the field holds only the latest full
    		// recording, for example "42/57".
    		et_audio.setText(pDir+audioSaveName.replace(".raw", ""));
            t_llOtherElement.setVisibility(View.VISIBLE);
        }
        
	}
	
	/**
	 * Appends one time-point row, records its start time and closes the previous row's elapsed
	 * time.
	 */
	private void addText() {
		String nowTime=IOUtil.getNowTime();
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.listtag2, null);
		
		final EditText et_tagname=(EditText)view.findViewById(R.id.et_tagname);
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
		final TextView tv_tagbiaoshi=(TextView)view.findViewById(R.id.tv_tagbiaoshi);
		final EditText et_tagbiaoshi_id=(EditText)view.findViewById(R.id.et_tagbiaoshi_id);
		
			
		final EditText et_all_tagcontent=(EditText)view.findViewById(R.id.et_all_tagcontent);
		final EditText et_tagcontent_fansi=(EditText)view.findViewById(R.id.et_tagcontent_fansi);
		final EditText et_all_tagaudio=(EditText)view.findViewById(R.id.et_all_tagaudio);
		final EditText et_all_tagphoto=(EditText)view.findViewById(R.id.et_all_tagphoto);
		final EditText et_all_tagvideo=(EditText)view.findViewById(R.id.et_all_tagvideo);
		final EditText et_all_type=(EditText)view.findViewById(R.id.et_all_type);
		final RatingBar rb_all_tagxx=(RatingBar)view.findViewById(R.id.rb_all_tagrating);
		
		
		
		final LinearLayout all_llOtherElement=(LinearLayout)view.findViewById(R.id.all_otherElement);
		
		final LinearLayout llt_all_parent=(LinearLayout)view.findViewById(R.id.llt_all_parent);
		
		final ImageView  iv_teacher=(ImageView)view.findViewById(R.id.iv_teacher);
		final ImageView  iv_student=(ImageView)view.findViewById(R.id.iv_student);
		final ImageView  iv_meiti=(ImageView)view.findViewById(R.id.iv_meiti);
		
		// Row views use fixed bases plus this id: name 700000000, spinner 710000000, mark label
		// 720000000, mark id 730000000, time 100000000, elapsed 110000000, type label 210000000,
		// type icons 220000000 to 260000000, custom type 290000000, content 300000000, audio
		// 310000000, photo 320000000, video 330000000, rating 340000000, reflection 360000000,
		// thumbnails 390000000, activity letters 400000000, activity icons 410000000 to 430000000.
		// The bases are 10000000 apart, so they stay distinct only while ids are below 10000000.
		final int id=IOUtil.getTagContentId();//ID
		
		if (prevId!=0) {
			// The previous row's elapsed field is filled from its own start time and nowTime
			// through IOUtil.minuTime.
			TextView tv_temp_time=(TextView)findViewById(100000000+prevId);
			TextView tv_temp_minutime=(TextView)findViewById(110000000+prevId);
			tv_temp_minutime.setText(IOUtil.minuTime(tv_temp_time.getText().toString(), nowTime));
		}
		
		prevId=id;
		
		view.setId(id);
		et_tagname.setId(700000000+id);
		// The hint starts with the row number, for example "3、…" for the third row.
		et_tagname.setHint(num+"、本时间点所属环节等");
		
		
		// On focus an empty field is prefilled with the hint up to and including the last "、", for
		// example "3、", with the cursor at the end. On blur a field still holding only that prefix
		// is cleared again, so an untouched name saves as empty.
		et_tagname.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et_temp=(EditText)v;
				String str=et_temp.getHint().toString();
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.layout_border2);
					if (et_temp.getText().toString().equals("")) {
						et_temp.setText(str.substring(0, str.lastIndexOf("、")+1));
						et_temp.setSelection(et_temp.getText().toString().length());
					}
				}
				else {
					v.setBackgroundResource(R.drawable.bg_edittext);
					if (et_temp.getText().toString().equals(str.substring(0, str.lastIndexOf("、")+1))) {
						et_temp.setText("");
					}
				}
			}
		});
		
		tv_tagtime.setText(nowTime);
		tv_tagtime.setId(100000000+id);
		tv_tagminutime.setId(110000000+id);

		markSpinner.setId(710000000+id);
		tv_tagbiaoshi.setId(720000000+id);
		et_tagbiaoshi_id.setId(730000000+id);
		
		// Every row's spinner shares the one adapter built in onCreate.
		markSpinner.setAdapter(adapter);
		
		markSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				// The spinner id plus 10000000 reaches the mark label and plus 20000000 the mark
				// id field; for row 57 that is 720000057 and 730000057.
				TextView tv=(TextView)findViewById(parent.getId()+10000000);
				EditText et=(EditText)findViewById(parent.getId()+20000000);
				tv.setText(listMarkItems.get(position).get("name").toString());
				et.setText(listMarkItems.get(position).get("id").toString());
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		
		et_all_type.setId(400000000+id);
		iv_teacher.setId(410000000+id);
		iv_student.setId(420000000+id);
		iv_meiti.setId(430000000+id);
		
		// A dimmed icon (alpha 0.2) counts as unselected. Selecting appends "t" to the activity
		// field 10000000 below, for row 57 field 400000057; deselecting removes every "t". The
		// student and media icons work the same with "s" and "m", so the field holds letters such
		// as "tm".
		iv_teacher.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				EditText et=(EditText)findViewById(v.getId()-10000000);
				if (v.getAlpha()==0.2f) {
					et.setText(et.getText().toString()+"t");
					findViewById(v.getId()).setAlpha(1.0f);
					Toast.makeText(getApplicationContext(), "已标记为教师活动~", Toast.LENGTH_SHORT).show();
				}
				else{
					et.setText(et.getText().toString().replace("t", ""));
					findViewById(v.getId()).setAlpha(0.2f);
				}
			}
		});

		iv_student.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				EditText et=(EditText)findViewById(v.getId()-20000000);
				if (v.getAlpha()==0.2f) {
					et.setText(et.getText().toString()+"s");
					findViewById(v.getId()).setAlpha(1.0f);
					Toast.makeText(getApplicationContext(), "已标记为学生活动~", Toast.LENGTH_SHORT).show();
				}
				else{
					et.setText(et.getText().toString().replace("s", ""));
					findViewById(v.getId()).setAlpha(0.2f);
				}
			}
		});

		iv_meiti.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				EditText et=(EditText)findViewById(v.getId()-30000000);
				if (v.getAlpha()==0.2f) {
					et.setText(et.getText().toString()+"m");
					findViewById(v.getId()).setAlpha(1.0f);
					Toast.makeText(getApplicationContext(), "已标记为媒体行为~", Toast.LENGTH_SHORT).show();
				}
				else{
					et.setText(et.getText().toString().replace("m", ""));
					findViewById(v.getId()).setAlpha(0.2f);
				}
			}
		});
		
		
		tv_tagtypename.setId(210000000+id);
		et_tagtypename_custom.setId(290000000+id);
		et_tagtypename_custom.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.layout_border2);
				}
				else {
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		iv_tagtype1.setId(220000000+id);
		iv_tagtype2.setId(230000000+id);
		iv_tagtype3.setId(240000000+id);
		iv_tagtype4.setId(250000000+id);
		iv_tagtype5.setId(260000000+id);
		
		
		// The five type icons act as a single choice. Selecting one sets the type label 10000000
		// below the first icon base, shows and focuses the custom type field, and dims the other
		// four icons, which sit at +10000000 to +40000000 from this one.
		iv_tagtype1.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				//获取对应的tv_tagtypename
				TextView tv=(TextView)findViewById(v.getId()-220000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-220000000+290000000);
				if (v.getAlpha()==0.2f) {
					tv.setText("亮点~");
					Toast.makeText(getApplicationContext(), "亮点~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();//超重要，一定要加上
				}
				else{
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
		// From the second icon the other four are one step below and one to three steps above.
		iv_tagtype2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				//获取对应的tv_tagtypename
				TextView tv=(TextView)findViewById(v.getId()-230000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-230000000+290000000);

				if (v.getAlpha()==0.2f) {
					tv.setText("有疑问~");
					Toast.makeText(getApplicationContext(), "有疑问~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();//超重要，一定要加上
				}
				else{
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
		// From the third icon the others are one or two steps below and one or two steps above.
		iv_tagtype3.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				//获取对应的tv_tagtypename
				TextView tv=(TextView)findViewById(v.getId()-240000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-240000000+290000000);
				if (v.getAlpha()==0.2f) {
					tv.setText("超赞~");
					Toast.makeText(getApplicationContext(), "超赞~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();//超重要，一定要加上
				}
				else{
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
		// From the fourth icon the others are one to three steps below and one step above.
		iv_tagtype4.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				//获取对应的tv_tagtypename
				TextView tv=(TextView)findViewById(v.getId()-250000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-250000000+290000000);
				if (v.getAlpha()==0.2f) {
					tv.setText("赞~");
					Toast.makeText(getApplicationContext(), "赞~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();//超重要，一定要加上
				}
				else{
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
		// From the fifth icon all four others are below it.
		iv_tagtype5.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				//获取对应的tv_tagtypename
				TextView tv=(TextView)findViewById(v.getId()-260000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-260000000+290000000);
				if (v.getAlpha()==0.2f) {
					tv.setText("待进步~");
					Toast.makeText(getApplicationContext(), "待进步~", Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();//超重要，一定要加上
				}
				else{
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
		
		
		
		// The content field sits 40000000 below the rating bar, which the touch handler relies on
		// to find the rating bar.
		et_all_tagcontent.setId(300000000+id);
		et_all_tagaudio.setId(310000000+id);
		et_all_tagphoto.setId(320000000+id);
		et_all_tagvideo.setId(330000000+id);
		rb_all_tagxx.setId(340000000+id);
		
		all_llOtherElement.setId(390000000+id);
		
		llt_all_parent.setId(350000000+id);
		
		
		et_tagcontent_fansi.setId(360000000+id);
		
		
		
		// Focusing the reflection field picks this row for media: subtracting the base gives the
		// row id. The audio target is left alone while a recording runs.
		et_tagcontent_fansi.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {					
					photoFocusId=v.getId()-360000000;
					videoFocusId=v.getId()-360000000;
					if (!isRecording) {
						audioFocusId=v.getId()-360000000;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}
				else {
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		
		
		
		// Same row selection as the reflection field, computed from the content base.
		et_all_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {					
					photoFocusId=v.getId()-300000000;
					videoFocusId=v.getId()-300000000;
					if (!isRecording) {
						audioFocusId=v.getId()-300000000;
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				}
				else {
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		
		// A double tap toggles the rating bar at content id plus 40000000. Returning false leaves
		// the touch to the EditText as well.
		et_all_tagcontent.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(gestureDetector.onTouchEvent(event))   
		        {
					RatingBar rb=(RatingBar)findViewById(v.getId()+40000000);
					if (rb.getVisibility()!=View.GONE) {
						rb.setVisibility(View.GONE);
					}
					else{
						rb.setVisibility(View.VISIBLE);
					}
					return false;  
		        } 
			return false; 
			} 	
		});
		
		
		ll.addView(view);
		
		tagContentIdList.add(id);
		
		// Focusing the new name field triggers its focus listener, which prefills the row-number
		// prefix.
		et_tagname.setFocusable(true); 
		et_tagname.setFocusableInTouchMode(true); 
		et_tagname.requestFocus(); 
		et_tagname.requestFocusFromTouch();//超重要，一定要加上
		
		num++;
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		if (resultCode == RESULT_OK){
			if (requestCode==1) {
				if (file!=null) {
					if (file.exists()) {
						BitmapFactory.Options option=new BitmapFactory.Options();
						// BitmapFactory rounds a sample size down to a power of two, so this
						// decodes at 1/64 of the width and height for the small thumbnail.
						option.inSampleSize=100;
						photo=BitmapFactory.decodeFile(file.getPath(),option);
						final ImageView iv_image=new ImageView(getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70, 80));
						iv_image.setImageBitmap(photo);
						// The thumbnail id is the file's numeric name, for example "57.jpg" gives
						// 57, which the click and delete handlers turn back into the path.
						iv_image.setId(Integer.parseInt(file.getName().replace(".jpg", "")));

						// The photo entry goes into the chosen row's photo field as "|" plus pDir
						// and the id.
						EditText et_photo=(EditText)findViewById(320000000+photoFocusId);
						et_photo.setText(et_photo.getText().toString()+"|"+pDir+iv_image.getId());
						
						// A tap offers two choices: position 0 opens the image in a viewer, and
						// position 1 opens it in the drawing screen with request code 9.
						iv_image.setOnClickListener(new OnClickListener(){
		            		@Override
		            		public void onClick(View v) {
		            	    ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();  
		            	        HashMap<String, String> map = new HashMap<String, String>();  
		            	        map.put("ItemName", "直接打开");  
		            	        HashMap<String, String> map2 = new HashMap<String, String>();  
		            	        map2.put("ItemName", "使用画图板打开");    
						        listItem.add(map);  
						        listItem.add(map2);  
						        String[] from={"ItemName"};  
						        int[] to={android.R.id.text1};     
						        //定义适配器   
						        SimpleAdapter adapter=new SimpleAdapter(Create2Activity.this,listItem,android.R.layout.select_dialog_item,from,to);  
						        //定义ListVIew   
						        ListView mListview = new ListView(Create2Activity.this);  
						        //设置适配器    
						        mListview.setAdapter(adapter);  
						        //设置对话框    
						        final AlertDialog dialog = new AlertDialog.Builder(Create2Activity.this).setIcon(android.R.drawable.ic_input_delete).setView(mListview).create(); 
			            		mListview.setOnItemClickListener(new OnItemClickListener(){
			            			@Override  
			            			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			            				if (position==0) {
					            			Intent intent=new Intent();
					            			intent.setAction(Intent.ACTION_VIEW);    
					            			File file=new File(saveDir + v.getId() + ".jpg");
					            			intent.setDataAndType(Uri.fromFile(file),"image/*");
					            			startActivity(intent);
					            			dialog.dismiss();
			            				}
			            				else{
				            				Intent intent = new Intent();
								            intent.setClass(getApplicationContext(), PaintActivity.class);
								            Bundle bundle=new Bundle();
								            bundle.putString("imgPath", saveDir+v.getId()+".jpg");
											intent.putExtras(bundle);
								            startActivityForResult(intent, 9);
											dialog.dismiss();
			            				}
			            			}	
			            		});
							dialog.show();
		            			}
		            		});
		            			
						
		            			// Confirmed deletion hides the thumbnail and deletes the .jpg
		            			// file; the row's photo field text is not changed.
		            			iv_image.setOnLongClickListener(new OnLongClickListener(){
		            				@Override
		            				public boolean onLongClick(final View v) {
		            					new AlertDialog.Builder(Create2Activity.this).setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
		    		                    .setNegativeButton("取消", null)
		    		                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    		                    	public void onClick(DialogInterface dialog, int which) {
		    		                    		v.setVisibility(View.GONE);
		    		                    		File file=new File(saveDir+v.getId()+".jpg");
												if (file.exists()) {
													file.delete();
												}
		    		                    	}
		    		                    }).show();
		            					return true;
		            				}
		            			});
						
						LinearLayout t_llOtherElement=(LinearLayout)findViewById(photoFocusId+390000000);
						t_llOtherElement.addView(iv_image);
					}
				}
			}
			else if (requestCode==2) {
				// The thumbnail is a fixed video icon; its id comes from the id field set when the
				// camera was launched.
				photo=BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.video));
				
    			final ImageView iv_image = new ImageView(getApplicationContext());
    			iv_image.setLayoutParams(new LayoutParams(70, 80));
    			iv_image.setImageBitmap(photo);
    			iv_image.setId(id);
    			
    			EditText et_video=(EditText)findViewById(330000000+videoFocusId);
    			et_video.setText(et_video.getText().toString()+"|"+pDir+iv_image.getId());
    			
    			
    			
    			iv_image.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					Intent intent=new Intent();
    					intent.setAction(Intent.ACTION_VIEW);    
    					File file=new File(saveDir + v.getId() + ".mp4");
    					intent.setDataAndType(Uri.fromFile(file),"video/*");
    					startActivity(intent);
    				}
    			});
    			
    			iv_image.setOnLongClickListener(new OnLongClickListener(){
    				@Override
    				public boolean onLongClick(final View v) {
    					new AlertDialog.Builder(Create2Activity.this).setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int which) {
                        		v.setVisibility(View.GONE);
                        		File file=new File(saveDir + v.getId() + ".mp4");
								if (file.exists()) {
									file.delete();
								}
							}
                        }).show();
    					return true;
    				}
    			});

    			LinearLayout t_llOtherElement=(LinearLayout)findViewById(videoFocusId+390000000);
        		t_llOtherElement.addView(iv_image);

			}
		}
	}
	
	/**
	 * Writes samples to file on a new thread until isRecording turns false. Each read returns a
	 * sample count or a negative error code, and a negative value writes nothing. writeShort
	 * stores each sample as two big-endian bytes. The stream is flushed and closed in finally, and
	 * any I/O error is shown as a toast through runOnUiThread.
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
                        int bufferReadResult = mRecorder.read(mBuffer, 0,
                                mBuffer.length);
                        for (int i = 0; i < bufferReadResult; i++) {
                            output.writeShort(mBuffer[i]);
                        }
                    }
                } catch (IOException e) {
                    // The writer thread shows its Toast on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Create2Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                        	runOnUiThread(new Runnable() {
                        		public void run() {
                        			Toast.makeText(Create2Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        		}
                        	});
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Create2Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        })).start();
    }
	
	@Override
	protected void onDestroy(){
		// Cancelling the timer stops further auto-saves after the views are gone.
		timer.cancel();
		// A recording still running ends with the screen.
		isRecording = false;
		nm.cancel(1);
		if (mRecorder!=null) {
			mRecorder.release();
		}
		db.close();
		helper.close();
		super.onDestroy();
	}
	
	/**
	 * Drops the reference to the last decoded bitmap when it is non-null and not recycled; the
	 * bitmap itself is not recycled here.
	 */
	private void destroyImage(){
		if (photo!=null&&!photo.isRecycled()) {
			photo=null;
		}
	}

	/**
	 * Saves the lesson-wide fields into course_record, then deletes every detail row for pid and
	 * inserts one per kept time point. type "all" includes the last row; any other value skips it,
	 * and "auto save" changes only the toast text.
	 */
	private void saveTags(String type){
		EditText et=(EditText)findViewById(R.id.et_entireJourneyRecording);
		
		ContentValues values0=new ContentValues();
		values0.put("entire_record",et.getText().toString());
		values0.put("ev_content_3", et_tagcontent_3.getText().toString());
		values0.put("ev_content_4", et_tagcontent_4.getText().toString());
		values0.put("ev_content_5", et_tagcontent_5.getText().toString());
		db.update("course_record", values0, "_id=?", new String[]{pid});


		// Because the old detail rows are deleted first, each save is a full rewrite, and rows
		// removed from the list simply stop being stored.
		db.delete("course_record_detail_2", "pid=?", new String[]{pid});

		int total=tagContentIdList.size();
		String tip="保存成功~";
		if (!type.equals("all")) {
			total=total-1;
		}
		if (type.equals("auto save")) {
			tip="已自动保存~";
		}
		
		
		for (int i = 0; i < total; i++) {
			Boolean t=false;
			int id=tagContentIdList.get(i);
			
			// Each row's views are found by the fixed bases added to its id, the same bases
			// addText assigned.
			View view=(View)findViewById(id);
			
			EditText et_name=(EditText)findViewById(700000000+id);
			TextView tv_tagbiaoshi=(TextView)findViewById(720000000+id);
			EditText et_tagbiaoshi_id=(EditText)findViewById(730000000+id);
			TextView tv_time=(TextView)findViewById(100000000+id);
			TextView tv_minutime=(TextView)findViewById(110000000+id);
			TextView tv_typename=(TextView)findViewById(210000000+id);
			EditText et_typename_custom=(EditText)findViewById(290000000+id);
			EditText et_all_content=(EditText)findViewById(300000000+id);
			EditText et_content_fansi=(EditText)findViewById(360000000+id);
			EditText et_all_audio=(EditText)findViewById(310000000+id);
			EditText et_all_photo=(EditText)findViewById(320000000+id);
			EditText et_all_video=(EditText)findViewById(330000000+id);
			RatingBar rb_all_tagxx=(RatingBar)findViewById(340000000+id);
			
			
			EditText et_all_type=(EditText)findViewById(400000000+id);
			String activity_str=et_all_type.getText().toString();

			
			// An empty name and a zero rating are hidden to keep saved rows compact; the show-all
			// menu item makes them visible again.
			if (et_name.getText().toString().trim().equals("")) {
				et_name.setVisibility(View.GONE);
			}
			if (rb_all_tagxx.getRating()==0) {
				rb_all_tagxx.setVisibility(View.GONE);
			}

			// A row has content when it has non-blank text, any audio, photo or video entry, or a
			// non-zero rating.
			if (!et_all_content.getText().toString().trim().equals("")||!et_all_audio.getText().toString().equals("")||!et_all_photo.getText().toString().equals("")||!et_all_video.getText().toString().equals("")||rb_all_tagxx.getRating()!=0) {
				t=true;
			}

			
			// A row with no content, no name, a mark label still showing its prompt and no type is
			// hidden and dropped. remove(int) removes by index, so i and total are both
			// decremented to reach the row that slid into slot i; with three rows and the first
			// empty, the loop next reads the former second row at index 0.
			if (!t&&et_name.getText().toString().equals("")&&tv_tagbiaoshi.getText().toString().equals("请选择")&&tv_typename.getText().toString().equals("")) {
				view.setVisibility(View.GONE);
				tagContentIdList.remove(i);
				total=total-1;
				i=i-1;
			}
			else {
				ContentValues values=new ContentValues();
				values.put("pid",pid);
				values.put("name",et_name.getText().toString());
				values.put("biaoshi",tv_tagbiaoshi.getText().toString());
				values.put("biaoshi_id",et_tagbiaoshi_id.getText().toString());
				values.put("time",tv_time.getText().toString());
				values.put("minutime",tv_minutime.getText().toString());
				// The stored type joins the chosen type label and the custom text with nothing
				// between them.
				values.put("typename",tv_typename.getText().toString()+et_typename_custom.getText().toString());	
				String content=et_all_content.getText().toString().trim();
				String content_fansi=et_content_fansi.getText().toString().trim();
				String audio=et_all_audio.getText().toString();
				String photo=et_all_photo.getText().toString();
				String video=et_all_video.getText().toString();
				String rating=rb_all_tagxx.getRating()+"";
				values.put("content",content);
				values.put("content_fansi", content_fansi);
				values.put("audio",audio);
				values.put("photo",photo);
				values.put("video",video);
				values.put("rating",rating);
				
				values.put("activity_str", activity_str);
				values.put("server_design_id", ""); 
				
				db.insert("course_record_detail_2", null, values);
			}
		}
		
		Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Back is consumed and asks for confirmation before classOver; other keys go to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		switch (keyCode)  
        {
            case KeyEvent.KEYCODE_BACK: 
            	new AlertDialog.Builder(this).setTitle("确定返回吗？").setMessage("返回后将不能再添加时间点，编辑不受限制~").setIcon(android.R.drawable.ic_dialog_info)
            	.setNegativeButton("取消", null)
            	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			classOver();
            		}
            	}).show();
            	return true;
        }
		return super.onKeyDown(keyCode, event);
	}


    /**
     * Ends the lesson: stops auto-save, closes the last row's elapsed time, stops any recording,
     * saves every row, then leaves for BrowseActivity.
     */
    private void classOver(){
       	timer.cancel();
       	String nowTime=IOUtil.getNowTime();
       	if (prevId!=0) {
   			TextView tv_temp_time=(TextView)findViewById(100000000+prevId);
   			TextView tv_temp_minutime=(TextView)findViewById(110000000+prevId);
   			tv_temp_minutime.setText(IOUtil.minuTime(tv_temp_time.getText().toString(), nowTime));
   		}
       	
       	// Full-lesson recording is stopped before saving so its file name is already in
       	// et_entireJourneyRecording when saveTags reads it.
       	// A running clip is stopped and kept through its button.
       	if (isEntireRecording) {
			stopEntireRecording();
		} else if (isRecording) {
			// With isRecording true and isEntireRecording false, the click takes the audio
			// button's stop branch, so the clip is attached to its row before saving.
			btn_audio.performClick();
		}
       	
       	saveTags("all");
        
        
         // finish only marks the activity to close, so the next activity is started after it in
         // the same call.
         finish();
         Intent i = new Intent(getBaseContext(), BrowseActivity.class);
		 startActivity(i);
    }
    
    /**
     * Adds one item whose id is Menu.FIRST, the id onOptionsItemSelected checks.
     */
    public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		//添加子菜单项 
		menu.add(Menu.NONE, Menu.FIRST, 1, "显示全部"); 
		return true; 
	} 

	//动作事件的处理 
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
		// Show-all makes every row's name field and rating bar visible again, undoing the hiding
		// done by saveTags; true is returned for any item.
		switch (item.getItemId()) 
		{ 
			case Menu.FIRST: 
				for (int i = 0; i < tagContentIdList.size(); i++) {
					int id=tagContentIdList.get(i);
					EditText et_name=(EditText)findViewById(700000000+id);
					RatingBar rb_all_tagxx = (RatingBar) findViewById(340000000+id);

					et_name.setVisibility(View.VISIBLE);
					rb_all_tagxx.setVisibility(View.VISIBLE);
				}
				break; 
		} 
		return true; 
	} 
		
	/**
	 * Add-row listener: the first press also starts auto-save and offers full-lesson recording,
	 * and every press adds a row.
	 */
	class addTextTip implements OnClickListener{
		@Override
		public void onClick(View v) {
			if (num==1) {	
				// The first run and each repeat are 300000 ms, five minutes apart. A TimerTask can
				// be scheduled only once, and num is 1 only before the first addText call.
				timer.schedule(task, 300000, 300000);
				
	    		// The dialog does not block, so addText below runs at once and the recording
	    		// starts only if the user confirms later.
	    		new AlertDialog.Builder(Create2Activity.this).setTitle("需要全程录音吗？").setMessage("点击确定将直接开始录音，您可以通过停止录音按钮随时停止~").setIcon(android.R.drawable.ic_dialog_info)
	            .setNegativeButton("取消", null)
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		
	            		// Full-lesson recording needs no chosen row, but otherwise it builds the
	            		// recorder and starts the writer like a clip.
	            		if (mRecorder==null) {
							int bufferSize = AudioRecord.getMinBufferSize(16000,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);

							mBuffer = new short[bufferSize];
							mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
									16000, AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, bufferSize);
						}
	            		
	            		isEntireRecording=true;
	            			
	            			btn_audio.setImageResource(R.drawable.luyining);
							isRecording=true;
							
							mRecorder.startRecording();
							id=IOUtil.getTagContentId();
							audioSaveName=id+".raw";
							startBufferedWrite(new File(saveDir, audioSaveName));
							
							
							int icon = R.drawable.audio; 
							CharSequence tickerText = "听课大师正在全程录音"; 
							long when = System.currentTimeMillis(); 
							m_Notification = new Notification(icon, tickerText, when); 
							//将此通知放到通知栏的"Ongoing"即"正在运行"组中
							m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;

							m_Notification.flags |= Notification.FLAG_NO_CLEAR;//点击通不清除

							//声明此通知Intent
							PendingIntent contentIntent = null;
							CharSequence contentTitle = "听课大师正在全程录音";
							CharSequence contentText = "再次点击录音按钮结束全程录音"; 
							m_Notification.setLatestEventInfo(Create2Activity.this, contentTitle, contentText,contentIntent);
							nm.notify(1, m_Notification);
	            	}
	            }).show();
			}
			addText();
		}
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage and the saveTags it
	 * calls run there and can touch views.
	 */
	final Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1:
					saveTags("auto save");
					break;
			}
			super.handleMessage(msg);
		};
	};
	
	//定义一个定时器任务，用于每隔5分钟时间保存编辑结果
	TimerTask task=new TimerTask(){
		@Override
		public void run() {
			Message message=new Message();
			message.what=1;
			handler.sendMessage(message);
		}
	};		
	
    /**
     * onDoubleTap returns true, so onTouchEvent reports true on the second tap of a double tap;
     * the content field's touch listener uses that result to toggle the rating bar.
     */
    final GestureDetector gestureDetector = new GestureDetector(    
            new GestureDetector.SimpleOnGestureListener(){    
                public boolean onDoubleTap(MotionEvent e)  
                {    
                	//双击的第二下Touch down时执行
                    return true;
                } 
                
                
            });  

}
