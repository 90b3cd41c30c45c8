/*
 * Shows and edits one recorded lesson. Course-level evaluation text, subject scores and
 * attachments come from table course_record, and one inflated row per timed tag comes from
 * course_record_detail_2; both are keyed by the "pid" extra. onCreate calls addEvaluate first,
 * because that sets pDir and subjectId, which the mark list, attachment paths and tag rows all
 * need. Per-row views get ids of a fixed base plus the row _id, and save() finds them again
 * through the same sums to write the database back. Upload packaging and screenshot broadcasting
 * run on worker threads and report back to the main thread through two Handlers.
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
import android.media.MediaRecorder.AudioSource;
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
import android.view.Display;
import android.view.GestureDetector;
import android.text.InputType;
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
import android.widget.AdapterView.OnItemClickListener;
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
 * 课堂实录主页面
 */
public class Show2Activity extends Activity
{
	/**
	 * Application context. The database helper uses it, and so does the broadcast thread when it
	 * creates the shared SocketFile, so it outlives this screen.
	 */
	private Context context;
	
	/**
	 * Writable database opened in onCreate and closed in onDestroy. Every query and update here
	 * goes through it, including the reads on the upload worker thread.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper helper;
	
	private LinearLayout ll;
	private TableLayout tl;
	
	private ProgressDialog progressDialog;
	
	private NotificationManager nm;
    private Notification m_Notification;
	
    /**
     * Course-level text and attachment fields. The three attachment fields hold lists shaped like
     * "|dir/id|dir/id". The leading "|" gives an empty first element when split, which showEle
     * skips.
     */
    private EditText et_tagcontent_1,et_tagcontent_2,et_tagcontent_3,et_tagcontent_4,et_tagcontent_5,
    et_tagphoto,et_tagvideo,et_tagaudio;   //5段文字，图片，视频，音频
    private LinearLayout llOtherElement;
    private Bitmap photo;   //照片
    private TextView tv_showTitle;  //标题
    private TextView tv_customTitle,tv_totalscore,tv_teacher_time,tv_student_time,tv_teacher_student_time,
    tv_taping_1,tv_taping_2,tv_taping_3,tv_taping_4,tv_taping_5,tv_taping_6;
    
	/**
	 * Scores split from column evaluatestr. Element 0 is the empty text before the first "|", so
	 * score i sits at index i+1. Stays null when the column is null or empty.
	 */
	private String[] evaluateArr;
	/**
	 * pDir always ends with "/" because addEvaluate appends it. Code that needs the bare folder
	 * name, such as the zip name in startUpload and uploadHandler, drops that last character.
	 */
	private String pDir,pid,subjectId;  //父目录;index;科目ID(与outline同)，用于找到相对应的mark.xml中的应该显示的项目
	//按钮
	private Button btn_save,btn_upload,btn_pencil;
	private ImageButton btn_meiti,btn_student,btn_teacher,btn_fansi;
	private ImageButton btn_photo,btn_paint,btn_audio,btn_video;
	private String videoSaveName,audioSaveName,photoSaveName; 
	/**
	 * Target of the current photo or paint capture. onActivityResult reads it for request code 1,
	 * so it has to be set before the camera or paint screen starts.
	 */
	private File file;
	/**
	 * Both this prefix and pDir end in "/", so every attachment path is built by plain
	 * concatenation, for example saveDir+pDir+"123.jpg".
	 */
	private String saveDir=Environment.getExternalStorageDirectory().getPath()+"/tingke/";//文件保存目录
	/**
	 * isUploaded picks which confirmation text the upload dialog shows. It starts true when
	 * servercourseid is not "0" and is set again once an upload task has been started.
	 */
	private Boolean isSaved=true,isUploaded=false;
	/**
	 * Tag content id of the latest video or audio capture. For video, onActivityResult with
	 * request code 2 reads it back so the thumbnail id matches the file name.
	 */
	private int id;
	private String serverCourseId; //上传后web服务器上的id
	
	/**
	 * Filled from column totalscore in addEvaluate and recomputed by each score field's focus
	 * listener. The field with id 999999999 shows it.
	 */
	private int totalScore; //评分级时用
	private XmlResourceParser xrpEvaluate=null;
	private List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
	/**
	 * Seconds summed per activity type while onCreate builds the tag rows. They are shown once and
	 * are not recomputed when marks change later.
	 */
	private int teacherSeconds=0,studentSeconds=0,teacherStudentSeconds=0;
	/**
	 * These ids come from the evaluate XML and are set directly as view ids, so findViewById
	 * resolves each score field in list order.
	 */
	private List<Integer> evaluateEtId=new ArrayList<Integer>(); //评课大师的id集合
	/**
	 * _id of each tag row built in onCreate, in cursor order. save() walks this list to rebuild
	 * every row's view ids.
	 */
	private List<Integer> tagContentIdList=new ArrayList<Integer>();
	
	/**
	 * Created on the first audio click. It is released before a video capture and in onDestroy;
	 * the null check on the next audio click then builds a new one.
	 */
	private AudioRecord mRecorder;//录制音频
	/**
	 * Sized to the minimum buffer reported for 16 kHz mono 16-bit input. The writer thread reads
	 * into it and writes out each sample.
	 */
	private short[] mBuffer;
	/**
	 * Volatile because the main thread clears it to end a recording while the writer thread loops
	 * on it.
	 */
	private volatile boolean isRecording=false;
	/**
	 * Writer thread of the current recording. Stopping a recording joins it, so the raw file is
	 * closed before it is checked and converted.
	 */
	private Thread writer;
	private String zhuanboTitle;  //转播标题
	private Declare declare;	//全局变量
	/**
	 * Mark choices for the current subject, read from R.xml.mark. Every tag row's spinner shares
	 * them through the single adapter.
	 */
	private List<Map<String, Object>> listMarkItems = new ArrayList<Map<String, Object>>();
	private XmlResourceParser xrpMark=null;
	private SimpleAdapter adapter;
	/**
	 * Static, so all ServerThreads share one socket. Every read and write of it holds the lock on
	 * Show2Activity.class, including the close in onOptionsItemSelected.
	 */
	private static SocketFile socketFile;
	/**
	 * Posts message 1 to handler every Constant.ScreenShotPeriod while broadcasting. The menu or
	 * onStart starts it; the menu or onStop cancels it.
	 */
	private Timer timer;
	/**
	 * Paths of the screenshots shot() has saved and sent. onStop deletes each one.
	 */
	private List<String> listShotPngName=new ArrayList<String>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show);
        
        context=this.getApplicationContext();
        helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();
        
        //评课大师
        tv_showTitle=(TextView)findViewById(R.id.tv_showTitle);
        llOtherElement = (LinearLayout)findViewById(R.id.otherElement);
        et_tagcontent_1=(EditText)findViewById(R.id.et_tagcontent_1);
        et_tagcontent_2=(EditText)findViewById(R.id.et_tagcontent_2);
        et_tagcontent_3=(EditText)findViewById(R.id.et_tagcontent_3);
        et_tagcontent_4=(EditText)findViewById(R.id.et_tagcontent_4);
        et_tagcontent_5=(EditText)findViewById(R.id.et_tagcontent_5);
        et_tagphoto=(EditText)findViewById(R.id.et_tagphoto);
        et_tagaudio=(EditText)findViewById(R.id.et_tagaudio);
        et_tagvideo=(EditText)findViewById(R.id.et_tagvideo);
        btn_teacher=(ImageButton)findViewById(R.id.btn_teacher);
        btn_student=(ImageButton)findViewById(R.id.btn_student);
        btn_meiti=(ImageButton)findViewById(R.id.btn_meiti);
        btn_fansi=(ImageButton)findViewById(R.id.btn_fansi);
        // Each category button saves silently, then opens the grid screen with its own letter:
        // "t", "s", "m" or "f". Edits made here are therefore stored before the grid screen opens.
        btn_teacher.setOnClickListener(showGrid("t"));
        btn_student.setOnClickListener(showGrid("s"));
        btn_meiti.setOnClickListener(showGrid("m"));
        btn_fansi.setOnClickListener(showGrid("f"));
        
        tv_taping_1=(TextView)findViewById(R.id.tv_taping_1);
        tv_taping_2=(TextView)findViewById(R.id.tv_taping_2);
        tv_taping_3=(TextView)findViewById(R.id.tv_taping_3);
        tv_taping_4=(TextView)findViewById(R.id.tv_taping_4);
        tv_taping_5=(TextView)findViewById(R.id.tv_taping_5);
        tv_taping_6=(TextView)findViewById(R.id.tv_taping_6);
        // All six labels get their own listener from taping(). Each one inserts the clicked
        // label's text as a new prompt line in the second content field.
        tv_taping_1.setOnClickListener(taping());
        tv_taping_2.setOnClickListener(taping());
        tv_taping_3.setOnClickListener(taping());
        tv_taping_4.setOnClickListener(taping());
        tv_taping_5.setOnClickListener(taping());
        tv_taping_6.setOnClickListener(taping());
        
        btn_pencil=(Button)findViewById(R.id.btn_pencil);
        drawView = (DrawView)findViewById(R.id.drawView);
        // The pencil button toggles the drawing overlay. Hiding it also clears the drawn path, so
        // the next showing starts blank. The button text switches between "清除" and "标注".
        btn_pencil.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if(drawView.getVisibility()!=View.VISIBLE)
				{
					drawView.setVisibility(View.VISIBLE);
					btn_pencil.setText("清除");
				}
				else
				{
					drawView.clearPath();
					drawView.setVisibility(View.GONE);
					btn_pencil.setText("标注");
				}
			}
        });
        
        //通知图标
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        ll = (LinearLayout)findViewById(R.id.taglist);
        tl = (TableLayout)findViewById(R.id.evaluatelist);
        btn_save=(Button)findViewById(R.id.btn_save);
        btn_upload=(Button)findViewById(R.id.btn_upload);
        tv_teacher_time=(TextView)findViewById(R.id.teacher_time);
        tv_student_time=(TextView)findViewById(R.id.student_time);
        tv_teacher_student_time=(TextView)findViewById(R.id.teacher_student_time);
        tv_totalscore=(TextView)findViewById(R.id.total_score); //评分时用
        
        btn_photo=(ImageButton)findViewById(R.id.btn_photo);
        btn_paint=(ImageButton)findViewById(R.id.btn_paint);
        btn_audio=(ImageButton)findViewById(R.id.btn_audio);
        btn_video=(ImageButton)findViewById(R.id.btn_video);
   
        //打开画图板
        btn_paint.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Paint uses request code 1, the same as the camera. Its result is therefore
				// handled by the photo branch of onActivityResult, using this same file field.
				photoSaveName=IOUtil.getTagContentId()+".jpg";
				file=new File(saveDir+pDir,photoSaveName);
				
				Intent intent=new Intent();
				intent.setClass(getApplicationContext(), PaintActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("imgPath", saveDir+pDir+photoSaveName);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});
        
      btn_video.setOnClickListener(new OnClickListener()
      {
			@Override
			public void onClick(View v)
			{
				// Video capture is refused while audio recording runs, because the recorder is
				// released below before the camera screen starts.
				if(isRecording)
				{
					Toast.makeText(getApplicationContext(),
						"系统正在进行录音~", Toast.LENGTH_LONG).show();
				}
				else
				{
				//判断SDcard是否存在
				if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) 
				{
					if(mRecorder!=null)
					{//录频前先释放掉录音
						mRecorder.release();
						mRecorder=null;
					}
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);//action is capture
					
					// The id serves as the file name here and later as the thumbnail view id.
					// onActivityResult reads it back from the field when request code 2 returns.
					id=IOUtil.getTagContentId();
					videoSaveName=id+".mp4";
					file = new File(saveDir+pDir,videoSaveName);
					Uri uri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 2);
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							"sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	});
      
     btn_audio.setOnClickListener(new OnClickListener()
     {
			@Override
			public void onClick(View v)
			{
				// The recorder is built once, for 16000 Hz mono 16-bit PCM with the minimum buffer
				// size. Later recordings reuse it until it is released by video capture or
				// onDestroy.
				if (mRecorder == null)
				{
					int bufferSize = AudioRecord.getMinBufferSize(
						16000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
					mBuffer = new short[bufferSize];
					mRecorder = new AudioRecord(AudioSource.MIC,
						16000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				}

				// A second click ends the recording. The flag is cleared before stop(), so the
				// writer loop leaves after its current read; join then waits for the file to be
				// flushed and closed.
				if (isRecording)
				{
					btn_audio.setImageResource(R.drawable.audio);
					nm.cancel(1);
					isRecording = false;
					mRecorder.stop();
					// The raw file is complete once its writer has closed it.
					try {
						writer.join();
					} catch (InterruptedException e) {
					}
					
					// Only a raw file that was written gets converted and listed. Example: id 123
					// gives 123.raw, converted to 123.mp3 on its own thread. The thumbnail with id
					// 123 plays saveDir+pDir+"123.mp3", and "|"+pDir+"123" is appended to the
					// audio list.
					File file=new File(saveDir+pDir, audioSaveName);
					if(file.exists())
					{
						//转换为mp3
						new Thread()
						{
							@Override
							public void run()
							{
								FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
								lameUtils.raw2mp3(saveDir+pDir+audioSaveName,
									saveDir+pDir+audioSaveName.replace(".raw", ".mp3"));
							}
						}.start();
					
						photo=BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.mp3));
						ImageView iv_image=new ImageView(getApplicationContext());
						iv_image.setLayoutParams(new LayoutParams(70,80));
						iv_image.setImageBitmap(photo);
						iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
					
						iv_image.setOnClickListener(new OnClickListener()
						{//使用自带的播放器播放mp3
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(saveDir+pDir+v.getId()+".mp3") ), 
									"audio/*");
								startActivity(intent);
							}
						});
					
						// A long press asks for confirmation, then hides the thumbnail and deletes
						// the mp3. The entry stays in the audio list field, and showEle later
						// skips entries whose file no longer exists.
						iv_image.setOnLongClickListener(new OnLongClickListener() 
						{
							@Override
							public boolean onLongClick(View v)
							{
								new 	AlertDialog.Builder(Show2Activity.this)
								.setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
								.setNegativeButton("取消", null)
								.setPositiveButton("确定", new	DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,
										int which)
									{
										v.setVisibility(View.GONE);
										File file = new File(saveDir+pDir+v.getId()+".mp3");
										if(file.exists())
										{
											file.delete();
										}
									}
								}).show();
								return true;
							}
						});
						llOtherElement.addView(iv_image);
						
						et_tagaudio.setText(et_tagaudio.getText().toString()
							+ "|"+ pDir+audioSaveName.replace(".raw", ""));
					}
				} 
				else
				{
					// First click: recording starts, then a fresh id names the raw file that the
					// writer thread fills. The ongoing notification uses id 1, the same id that
					// stopping and onDestroy cancel.
					btn_audio.setImageResource(R.drawable.luyining);
					isRecording = true;

					mRecorder.startRecording();
					// 开始把缓冲数据写入文件
					id=IOUtil.getTagContentId();
					audioSaveName=id+".raw";
					File file = new File(saveDir+pDir,audioSaveName);
					startBufferedWrite(file);
					
					int icon=R.drawable.audio;
					CharSequence tickerText = "听课大师正在录音";
					long when = System.currentTimeMillis();
					m_Notification = new Notification(icon, tickerText, when);
					m_Notification.flags |= Notification.FLAG_ONGOING_EVENT; // 正在进行
					m_Notification.flags |= Notification.FLAG_NO_CLEAR; // 无法清除
					CharSequence contentTitle = "听课大师正在录音";
					CharSequence contentText = "再次点击录音按钮结束本次录音";
					m_Notification.setLatestEventInfo(Show2Activity.this, contentTitle,
						contentText, null);
					nm.notify(1, m_Notification);
				}
			}
	});
        
			  btn_photo.setOnClickListener(new android.view.View.OnClickListener() 
			  {
				
				@Override
				public void onClick(View v) 
				{
					destroyImage();
					//判断SDcard是否存在
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) 
					{
						// An empty file is created first and passed as EXTRA_OUTPUT so the camera
						// writes into it. If creation fails, a toast is shown and the capture does
						// not start.
						photoSaveName=IOUtil.getTagContentId()+".jpg";
						file=new File(saveDir+pDir, photoSaveName);
						if(!file.exists())
						{
							try
							{
								file.createNewFile();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "照片创建失败!",
									Toast.LENGTH_LONG).show();
								return;
							}
						}
						
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);//action is capture
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						startActivityForResult(intent, 1);//触发请求码为 1 的 onActivityResult
					}
					else
					{
						Toast.makeText(getApplicationContext(),
								"sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
					}
				}
			});

      // The "pid" extra is required. It is the course_record _id that keys every query and update
      // in this screen.
      Intent i=this.getIntent();
      Bundle bundle1=i.getExtras();
      pid=bundle1.getString("pid");
      
      // Must run before the mark list below, because it sets subjectId. It must also run before
      // the tag rows, which need pDir to find their attachment files.
      addEvaluate();
      
      xrpMark=getResources().getXml(R.xml.mark);
      listMarkItems=XmlUtil.getList(xrpMark,subjectId);
      adapter = new SimpleAdapter(this, listMarkItems,
				R.layout.list2item1, new String[] { "name","id"}, new int[] {
						R.id.objectNAME,R.id.objectID });
      
		// Focus goes to a read-only label, so no text field takes the initial focus.
		tv_teacher_time.setFocusable(true);
		tv_teacher_time.setFocusableInTouchMode(true);
		tv_teacher_time.requestFocus();
		tv_teacher_time.requestFocusFromTouch();

      /********************  点击上传作品按钮后 ********************/
      btn_upload.setOnClickListener(new View.OnClickListener()
      {
			@Override
			public void onClick(View v)
			{
				//检查网络连接
				ConnectivityManager connectivityManager = (ConnectivityManager)Show2Activity.this.getSystemService(Context.CONNECTIVITY_SERVICE);           
		        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		        // Upload needs an available network and a course row whose userid is not 0.
		        // Otherwise only a toast is shown; confirming the dialog calls startUpload.
		        if(info != null && info.isAvailable())
				{
		        	//判断是否登录
		        	Cursor cursor=db.rawQuery("select userid from course_record where _id=?", new String[]{pid});
		    		cursor.moveToFirst();
		    		if(cursor.getInt(0)==0)
		    		{
		    			Toast.makeText(getApplicationContext(), "请您登录后再进行上传的操作~", Toast.LENGTH_LONG).show();
		    		}
		    		else
		    		{
			    			String strUploadTip=isUploaded?
			    				getResources().getString(R.string.upload_long_time_tip):
			    				getResources().getString(R.string.upload_long_time);
			    			new AlertDialog.Builder(Show2Activity.this)
							.setTitle(R.string.upload_confirm).setMessage(strUploadTip).setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton(R.string.upload_next_time, null)
							.setPositiveButton(R.string.upload_sure, new	DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,int which)
								{
									startUpload();
								}
							}).show();
		    		}
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.no_network_connection,Toast.LENGTH_LONG).show();
				}
			}
      });

      //读取标签记录
      Cursor cursor=db.rawQuery("select * from course_record_detail_2 where pid=?", new String[]{pid});
  	
      // One listtag2 row is inflated per stored tag. Each view's id is a base plus the row _id;
      // with _id 5 the name gets 700000005, the time 100000005 and the content 300000005. Handlers
      // and save() reach views through arithmetic on these bases.
      while(cursor.moveToNext())
      {
    	LayoutInflater inflater=(LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.listtag2, null);
		
    	EditText et_tagname=(EditText) view.findViewById(R.id.et_tagname);
		TextView tv_tagtime = (TextView) view.findViewById(R.id.tv_tagtime);
		TextView tv_tagminutime = (TextView) view.findViewById(R.id.tv_tagminutime);
		Spinner markSpinner=(Spinner)view.findViewById(R.id.mark_spanner);
		TextView tv_tagbiaoshi = (TextView)view.findViewById(R.id.tv_tagbiaoshi);
		EditText et_tagbiaoshi_id=(EditText) view.findViewById(R.id.et_tagbiaoshi_id);
		TextView tv_tagtypename = (TextView)view.findViewById(R.id.tv_tagtypename);
		EditText et_tagtypename_custom = (EditText)view.findViewById(R.id.et_tagtypename_custom);
		
		ImageView iv_tagtype1=(ImageView)view.findViewById(R.id.iv_tagtype_1);
        ImageView iv_tagtype2=(ImageView)view.findViewById(R.id.iv_tagtype_2);
        ImageView iv_tagtype3=(ImageView)view.findViewById(R.id.iv_tagtype_3);
        ImageView iv_tagtype4=(ImageView)view.findViewById(R.id.iv_tagtype_4);
        ImageView iv_tagtype5=(ImageView)view.findViewById(R.id.iv_tagtype_5);
		
		EditText et_all_tagcontent = (EditText) view.findViewById(R.id.et_all_tagcontent);
		EditText et_tagcontent_fansi=(EditText)view.findViewById(R.id.et_tagcontent_fansi);
		EditText et_all_tagaudio = (EditText) view.findViewById(R.id.et_all_tagaudio);
		EditText et_all_tagphoto = (EditText) view.findViewById(R.id.et_all_tagphoto);
		EditText et_all_tagvideo = (EditText) view.findViewById(R.id.et_all_tagvideo);
		EditText et_all_type=(EditText) view.findViewById(R.id.et_all_type);
		RatingBar rb_all_tagxx = (RatingBar) view.findViewById(R.id.rb_all_tagrating);
		LinearLayout all_llOtherElement = (LinearLayout) view.findViewById(R.id.all_otherElement);
		ImageView iv_teacher=(ImageView)view.findViewById(R.id.iv_teacher);
		ImageView iv_student=(ImageView)view.findViewById(R.id.iv_student);
		ImageView iv_meiti=(ImageView)view.findViewById(R.id.iv_meiti);
		
		final int id=cursor.getInt(cursor.getColumnIndex("_id"));
		tagContentIdList.add(id);
		
		String strTagname = cursor.getString(cursor.getColumnIndex("name"));
		et_tagname.setText(strTagname);
		et_tagname.setId(700000000+id);
		
		et_tagname.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					v.setBackgroundResource(R.drawable.layout_border2);
				}
				else
				{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		
		// An empty name hides the field. save() hides it again whenever the name has been emptied.
		if(strTagname.equals(""))
		{
			et_tagname.setVisibility(View.GONE);
		}
		
		String strTagtime = cursor.getString(cursor.getColumnIndex("time"));
		tv_tagtime.setText(strTagtime);
		tv_tagtime.setId(100000000+id);
		
		String strMinuTime = cursor.getString(cursor.getColumnIndex("minutime"));
		tv_tagminutime.setText(strMinuTime);
		tv_tagminutime.setId(110000000+id);
		
      //评课大师
	    markSpinner.setId(710000000+id);
		// The spinner (710000000+id), its label (720000000+id) and the hidden mark id
		// (730000000+id) are 10000000 apart. The selection listener reaches the label by adding
		// 10000000 to the spinner id and the mark id by adding 20000000.
		tv_tagbiaoshi.setId(720000000+id);
		tv_tagbiaoshi.setText(cursor.getString(cursor.getColumnIndex("biaoshi")));
		et_tagbiaoshi_id.setId(730000000+id);
		et_tagbiaoshi_id.setText(cursor.getString(cursor.getColumnIndex("biaoshi_id")));
		
		markSpinner.setAdapter(adapter);
		int position;
		// A hand-typed outline (subjectId null) has no mark list, so the stored mark is kept.
		if(et_tagbiaoshi_id.getText().toString().equals("") || subjectId==null)
		{
			position=0;
		}
		else
		{
			// The position is the stored mark id minus the subject's first id. Example: subjectId
			// "03" and mark id "305" give 305 - Integer.parseInt("0301") = 305 - 301 = 4.
			// Positions above the list size fall back to 0.
			position= Integer.parseInt(et_tagbiaoshi_id.getText().toString())-
				Integer.parseInt(subjectId+"01");
		}
		if(position>listMarkItems.size())
		{
			position=0;
		}
		markSpinner.setSelection(position,true);
		// Choosing a mark copies its name into the label and its id into the hidden field. save()
		// stores both as biaoshi and biaoshi_id.
		markSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
	        {
	        	TextView tv=(TextView)findViewById(parent.getId()+10000000);
	        	EditText et=(EditText)findViewById(parent.getId()+20000000);
	        	tv.setText(listMarkItems.get(position).get("name").toString());
	        	et.setText(listMarkItems.get(position).get("id").toString());
	        }

	        public void onNothingSelected(AdapterView<?> parent)
	        {
	          // Do nothing.
	        }
	    });
		
		//评课大师
		iv_tagtype1.setId(220000000+id);
		iv_tagtype2.setId(230000000+id);
		iv_tagtype3.setId(240000000+id);
		iv_tagtype4.setId(250000000+id);
		iv_tagtype5.setId(260000000+id);
		
		// The five type icons have ids 220000000+id to 260000000+id, 10000000 apart; alpha 0.2
		// means off and 1.0 means on. Clicking an off icon writes its word into the type label
		// (210000000+id) and shows the custom field (290000000+id). Every click dims the other
		// four; with id 5, clicking 220000005 dims 230000005 through 260000005.
		iv_tagtype1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				TextView tv=(TextView)Show2Activity.this.findViewById(v.getId()-220000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-220000000+290000000); //自定义
				
				// An icon counts as off only when its alpha equals exactly 0.2F, one of the two
				// literals this class assigns. A click on an icon that is on clears the label and
				// hides the custom field.
				if(v.getAlpha()==0.2F)
				{
					tv.setText("亮点~");
					Toast.makeText(getApplicationContext(), "亮点~", Toast.LENGTH_SHORT).show();
					
					Show2Activity.this.findViewById(v.getId()).setAlpha(1.0F);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}
				else
				{
					tv.setText("");
					Show2Activity.this.findViewById(v.getId()).setAlpha(0.2F);
					et.setVisibility(View.INVISIBLE);
				}
				
				Show2Activity.this.findViewById(v.getId()+10000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+20000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+30000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+40000000).setAlpha(0.2F);
			}
		});
		// Same as the first icon, shifted by 10000000. The other icons sit at -10000000 and at
		// +10000000 to +30000000 from this one.
		iv_tagtype2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				TextView tv=(TextView)Show2Activity.this.findViewById(v.getId()-230000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-230000000+290000000);
				
				if(v.getAlpha()==0.2F)
				{
					tv.setText("有疑问~");
					Toast.makeText(getApplicationContext(), "有疑问~", Toast.LENGTH_SHORT).show();
					
					Show2Activity.this.findViewById(v.getId()).setAlpha(1.0F);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}
				else
				{
					tv.setText("");
					Show2Activity.this.findViewById(v.getId()).setAlpha(0.2F);
					et.setVisibility(View.INVISIBLE);
				}
				
				Show2Activity.this.findViewById(v.getId()-10000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+10000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+20000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+30000000).setAlpha(0.2F);
			}
		});
		// Same pattern for the third icon. The other icons sit at -20000000, -10000000, +10000000
		// and +20000000.
		iv_tagtype3.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				TextView tv=(TextView)Show2Activity.this.findViewById(v.getId()-240000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-240000000+290000000);
				
				if(v.getAlpha()==0.2F)
				{
					tv.setText("超赞~");
					Toast.makeText(getApplicationContext(), "超赞~", Toast.LENGTH_SHORT).show();
					
					Show2Activity.this.findViewById(v.getId()).setAlpha(1.0F);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}
				else
				{
					tv.setText("");
					Show2Activity.this.findViewById(v.getId()).setAlpha(0.2F);
					et.setVisibility(View.INVISIBLE);
				}
				
				Show2Activity.this.findViewById(v.getId()-10000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()-20000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+10000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+20000000).setAlpha(0.2F);
			}
		});
		// Same pattern for the fourth icon. The other icons sit at -30000000 to -10000000 and at
		// +10000000.
		iv_tagtype4.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				TextView tv=(TextView)Show2Activity.this.findViewById(v.getId()-250000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-250000000+290000000);
				
				if(v.getAlpha()==0.2F)
				{
					tv.setText("赞~");
					Toast.makeText(getApplicationContext(), "赞~", Toast.LENGTH_SHORT).show();
					
					Show2Activity.this.findViewById(v.getId()).setAlpha(1.0F);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}
				else
				{
					tv.setText("");
					Show2Activity.this.findViewById(v.getId()).setAlpha(0.2F);
					et.setVisibility(View.INVISIBLE);
				}
				
				Show2Activity.this.findViewById(v.getId()-10000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()-20000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()-30000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()+10000000).setAlpha(0.2F);
			}
		});
		// Same pattern for the last icon. The four others all sit below it, at -40000000 to
		// -10000000.
		iv_tagtype5.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				TextView tv=(TextView)Show2Activity.this.findViewById(v.getId()-260000000+210000000);
				EditText et=(EditText)findViewById(v.getId()-260000000+290000000);
				
				if(v.getAlpha()==0.2F)
				{
					tv.setText("待进步~");
					Toast.makeText(getApplicationContext(), "待进步~", Toast.LENGTH_SHORT).show();
					
					Show2Activity.this.findViewById(v.getId()).setAlpha(1.0F);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				}
				else
				{
					tv.setText("");
					Show2Activity.this.findViewById(v.getId()).setAlpha(0.2F);
					et.setVisibility(View.INVISIBLE);
				}
				
				Show2Activity.this.findViewById(v.getId()-10000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()-20000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()-30000000).setAlpha(0.2F);
				Show2Activity.this.findViewById(v.getId()-40000000).setAlpha(0.2F);
			}
		});
		
		tv_tagtypename.setId(210000000+id);
		tv_tagtypename.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					v.setBackgroundResource(R.drawable.layout_border2);
				}
				else
				{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		et_tagtypename_custom.setId(290000000+id);
		et_tagtypename_custom.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					v.setBackgroundResource(R.drawable.layout_border2);
				}
				else
				{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		
		// A stored typename is the label word with its "~" plus the custom text, as save() joins
		// them. Example: "亮点~课堂" splits into "亮点" and "课堂", giving label "亮点~", custom text "课堂"
		// and icon 220000000+id lit. indexOf > 0 skips values that start with "~".
		String strTagTypeName = cursor.getString(cursor.getColumnIndex("typename"));
		if(!strTagTypeName.equals("") && strTagTypeName.indexOf("~")>0)
		{
			String[] typeArr=strTagTypeName.split("\\~");
			strTagTypeName=typeArr[0]+"~";
			tv_tagtypename.setText(strTagTypeName);
			if(typeArr.length>1)
			{
				et_tagtypename_custom.setText(typeArr[1]);
				et_tagtypename_custom.setVisibility(View.VISIBLE);
			}
			
			if(strTagTypeName.equals("亮点~"))
			{
				view.findViewById(220000000+id).setAlpha(1.0F);
			}
			else if(strTagTypeName.equals("有疑问~"))
			{
				view.findViewById(230000000+id).setAlpha(1.0F);
			}
			else if(strTagTypeName.equals("超赞~"))
			{
				view.findViewById(240000000+id).setAlpha(1.0F);
			}
			else if(strTagTypeName.equals("赞~"))
			{
				view.findViewById(250000000+id).setAlpha(1.0F);
			}
			else if(strTagTypeName.equals("待进步~"))
			{
				view.findViewById(260000000+id).setAlpha(1.0F);
			}
		}
		
		// The activity letters live in the hidden field at 400000000+id. The three icons at 410,
		// 420 and 430 million subtract 10, 20 and 30 million to reach it.
		et_all_type.setId(400000000+id);
		iv_teacher.setId(410000000+id);
		iv_student.setId(420000000+id);
		iv_meiti.setId(430000000+id);
		
		// Turning the teacher icon on appends "t". Turning it off removes every "t" from the
		// field. The student and media icons do the same with "s" and "m".
		iv_teacher.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText et=(EditText)Show2Activity.this.findViewById(v.getId()-10000000);
				if(v.getAlpha()==0.2F)
				{
					et.setText(et.getText().toString()+"t");
					Show2Activity.this.findViewById(v.getId()).setAlpha(1.0F);
					Toast.makeText(getApplicationContext(), "已标记为教师活动~", Toast.LENGTH_SHORT).show();
				}
				else
				{
					et.setText(et.getText().toString().replace("t",""));
					Show2Activity.this.findViewById(v.getId()).setAlpha(0.2F);
				}
			}
		});
		iv_student.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText et=(EditText)Show2Activity.this.findViewById(v.getId()-20000000);
				if(v.getAlpha()==0.2F)
				{
					et.setText(et.getText().toString()+"s");
					Show2Activity.this.findViewById(v.getId()).setAlpha(1.0F);
					Toast.makeText(getApplicationContext(), "已标记为学生活动~", Toast.LENGTH_SHORT).show();
				}
				else
				{
					et.setText(et.getText().toString().replace("s",""));
					Show2Activity.this.findViewById(v.getId()).setAlpha(0.2F);
				}
			}
		});
		iv_meiti.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText et=(EditText)Show2Activity.this.findViewById(v.getId()-30000000);
				if(v.getAlpha()==0.2F)
				{
					et.setText(et.getText().toString()+"m");
					Show2Activity.this.findViewById(v.getId()).setAlpha(1.0F);
					Toast.makeText(getApplicationContext(), "已标记为媒体行为~", Toast.LENGTH_SHORT).show();
				}
				else
				{
					et.setText(et.getText().toString().replace("m",""));
					Show2Activity.this.findViewById(v.getId()).setAlpha(0.2F);
				}
			}
		});
		
		all_llOtherElement.setId(390000000+id);
		
		String strContent30=cursor.getString(cursor.getColumnIndex("content"));
		et_all_tagcontent.setId(300000000+id);
		et_all_tagcontent.setText(strContent30);
		et_all_tagcontent.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					v.setBackgroundResource(R.drawable.layout_border2);
				}
				else
				{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		
		String strContent_fansi=cursor.getString(cursor.getColumnIndex("content_fansi"));
		et_tagcontent_fansi.setId(360000000+id);
		et_tagcontent_fansi.setText(strContent_fansi);
		et_tagcontent_fansi.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					v.setBackgroundResource(R.drawable.layout_border2);
				}
				else
				{
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		
		// Each attachment list is shown as thumbnails in this row's own container through showEle,
		// with type 1 for audio, 2 for photo and 3 for video.
		String strAudio31=cursor.getString(cursor.getColumnIndex("audio"));
		et_all_tagaudio.setId(310000000+id);
		et_all_tagaudio.setText(strAudio31);
		showEle(strAudio31,1,all_llOtherElement);
		
		String strPhoto32 = cursor.getString(cursor.getColumnIndex("photo"));			
		et_all_tagphoto.setId(320000000+id);
		et_all_tagphoto.setText(strPhoto32);
		showEle(strPhoto32,2,all_llOtherElement);
			
		String strVideo33 = cursor.getString(cursor.getColumnIndex("video"));
		et_all_tagvideo.setId(330000000+id);
		et_all_tagvideo.setText(strVideo33);
		showEle(strVideo33,3,all_llOtherElement);
				
		// A rating of 0 leaves the bar at its layout visibility. save() writes the rating back as
		// text, such as "3.5".
		float rating34=cursor.getFloat(cursor.getColumnIndex("rating"));
		rb_all_tagxx.setId(340000000+id);
		if(rating34>0)
		{
			rb_all_tagxx.setRating(rating34);
			rb_all_tagxx.setVisibility(View.VISIBLE);
		}
		
		// A double tap on the content field toggles the rating bar 40000000 above it
		// (340000000+id). Returning false lets the field handle the touch as usual.
		et_all_tagcontent.setOnTouchListener(new View.OnTouchListener() 
		{
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	            if (gestureDetector.onTouchEvent(event))
	            {
	            	RatingBar rb=(RatingBar)Show2Activity.this.findViewById(v.getId()+40000000);
	            	if(rb.getVisibility()!=View.GONE)
	            		rb.setVisibility(View.GONE);
	            	else
	            		rb.setVisibility(View.VISIBLE);
	            }                
	            return false;
	        }
	    });
	            
		//统计课程时长（评课大师）
		String activity_str=cursor.getString(cursor.getColumnIndex("activity_str"));
		// minutime, converted by IOUtil.strToSeconds, is added to the teacher and/or student sum,
		// and to the shared sum when both letters are present. Example: 90 seconds with "ts" adds
		// 90 to all three. The same letters rebuild the hidden field and light the icons.
		if(activity_str.indexOf("t")>-1)
		{
			teacherSeconds=teacherSeconds+IOUtil.strToSeconds(strMinuTime);
			et_all_type.setText(et_all_type.getText().toString()+"t");
			iv_teacher.setAlpha(1.0F);
		}
		if(activity_str.indexOf("s")>-1)
		{
			studentSeconds=studentSeconds+IOUtil.strToSeconds(strMinuTime);
			et_all_type.setText(et_all_type.getText().toString()+"s");
			iv_student.setAlpha(1.0F);
		}
		
		if(activity_str.indexOf("t")>-1 && activity_str.indexOf("s")>-1)
		{
			teacherStudentSeconds=teacherStudentSeconds+IOUtil.strToSeconds(strMinuTime);
		}
		if(activity_str.indexOf("m")>-1)
		{
			et_all_type.setText(et_all_type.getText().toString()+"m");
			iv_meiti.setAlpha(1.0F);
		}
		
		ll.addView(view);
      }
      cursor.close();  //游标
      
      //评课大师
  	  tv_teacher_time.setText("教师活动时间："+IOUtil.secondsToStr(teacherSeconds));
  	  tv_student_time.setText("学生活动时间："+IOUtil.secondsToStr(studentSeconds));
  	  tv_teacher_student_time.setText("师生活动时间："+IOUtil.secondsToStr(teacherStudentSeconds));
  	  
      // Save with a toast. The back-key dialog and the category buttons call the same save(), with
      // and without the toast.
      btn_save.setOnClickListener(new android.view.View.OnClickListener() 
      {
		@Override
		public void onClick(View v)
		{
			save(true);
		}
      });
      //评课大师end
    }
    
    /**
     * Returns a listener bound to one activity letter. Each click saves without a toast, then
     * starts GridActivity with pid, that letter and template 2.
     */
    private OnClickListener showGrid(final String type)
    {
    	return new OnClickListener()
    	{

			@Override
			public void onClick(View v)
			{
				//先保存
				save(false);
				
				//再转向选课页面
				Intent i = new Intent(getApplicationContext(),GridActivity.class);
				i.putExtra("pid", pid);
				i.putExtra("activity_str", type);
				i.putExtra("moban", 2);  //评课大师模版
				startActivity(i);
			}
    	};
    }
    
    //评课大师
    private OnClickListener taping()
    {
    	// Appends "（）label：" to the second content field, on a new line when the field already has
    	// non-blank text, then moves the cursor just inside the brackets. Example: an empty field
    	// and label "提问" give "（）提问：", with the cursor at index 1.
    	return new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				TextView tv=(TextView)v;
				String s;
				// The blank test trims, but the appended text keeps the original content, so
				// whitespace-only content stays in front of the new prompt.
				if(et_tagcontent_2.getText().toString().trim().equals(""))
				{
					s=et_tagcontent_2.getText().toString()+"（）"+tv.getText().toString()+"：";
				}
				else
				{
					s=et_tagcontent_2.getText().toString()+"\n"+"（）"+tv.getText().toString()+"：";
				}
				
				et_tagcontent_2.setText(s);
				et_tagcontent_2.requestFocus();
				et_tagcontent_2.setSelection(s.lastIndexOf("）"));
			}
		};
    }
  
    //文件夹内含多个文件时，以|分隔
    private void showEle(String strPhoto,int type,LinearLayout llOtherElement)
    {
    	// Adds one thumbnail per "|"-separated entry whose file exists under saveDir: type 1 looks
    	// for .mp3, type 2 for .jpg, type 3 for .mp4. Element 0, the empty text before the first
    	// "|", is skipped, and an empty string adds nothing.
    	BitmapFactory.Options option;
    	ImageView iv_image;
    	
    	//有附件则显示
    	final String[] arr=strPhoto.split("\\|");
    	if(type==1)
    	{
    		if(arr.length>=1)
			{
        		for(int m=1;m<arr.length;m++)
        		{
        			option=new BitmapFactory.Options();
        			option.inSampleSize=100;
        			
        			File f=new File(saveDir+arr[m]+".mp3");
    				if(f.exists())
    				{
    					photo=BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.mp3));
    					iv_image=new ImageView(getApplicationContext());
    					iv_image.setLayoutParams(new LayoutParams(70,80));
    					iv_image.setImageBitmap(photo);
    					// The view id is the entry after its first 14 characters, which is the
    					// pDir part when the folder name has 13 characters. Click and delete
    					// handlers rebuild the path from the current pDir plus that id.
    					iv_image.setId(Integer.parseInt(arr[m].substring(14)));
    				
    					iv_image.setOnClickListener(new OnClickListener()
    					{//使用自带的播放器播放mp3
    						@Override
    						public void onClick(View v)
    						{
    							Intent intent = new Intent();
    							intent.setAction(Intent.ACTION_VIEW);
    							intent.setDataAndType(Uri.fromFile(new File(saveDir+pDir+v.getId()+".mp3") ), 
    								"audio/*");
    							startActivity(intent);
    						}
    					});
    				
    					iv_image.setOnLongClickListener(new OnLongClickListener() 
    					{
    						@Override
    						public boolean onLongClick(View v)
    						{
    							new 	AlertDialog.Builder(Show2Activity.this)
    							.setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
    							.setNegativeButton("取消", null)
    							.setPositiveButton("确定", new	DialogInterface.OnClickListener() 
    							{
    								public void onClick(DialogInterface dialog,
    									int which)
    								{
    									v.setVisibility(View.GONE);
    									File file = new File(saveDir+pDir+v.getId()+".mp3");
    									if(file.exists())
    									{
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
    	else if(type==2)
    	{
    		if(arr.length>=1)
			{
        		for(int m=1;m<arr.length;m++)
        		{
        			option=new BitmapFactory.Options();
        			// The decoder rounds inSampleSize down to a power of two, so 100 works as 64.
        			// A photo 4096 pixels wide decodes as a 64-pixel-wide thumbnail.
        			option.inSampleSize=100;
        			
        			//判断文件是否存在
    				File f=new File(saveDir+arr[m]+".jpg");
    				if(f.exists())
    				{
    					photo=BitmapFactory.decodeFile(saveDir+arr[m]+".jpg",option);
    					iv_image=new ImageView(getApplicationContext());
    					iv_image.setLayoutParams(new LayoutParams(70,80));
    					iv_image.setImageBitmap(photo);
    					iv_image.setId(Integer.parseInt(arr[m].substring(14)));
    				
    					// Tapping a photo offers two choices: view it in an external app, or open
    					// it in PaintActivity with request code 9. onActivityResult acts only on
    					// codes 1 and 2, so code 9 adds no thumbnail.
    					iv_image.setOnClickListener(new OnClickListener()
    					{//选择直接打开或用画图板打开图片
							@Override
							public void onClick(View v)
							{
								ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("ItemName", "直接打开");
								HashMap<String, String> map2 = new HashMap<String, String>();
								map2.put("ItemName", "使用画图板打开");
								listItem.add(map1);
								listItem.add(map2);
								
								String[] from = {"ItemName"}; 
								int[] to = {android.R.id.text1}; 
								SimpleAdapter adapter = 
									new SimpleAdapter(Show2Activity.this,listItem,android.R.layout.select_dialog_item,from,to);
								
								ListView mListview=new ListView(Show2Activity.this);
								mListview.setAdapter(adapter);
								
								final AlertDialog dialog=new AlertDialog.Builder(Show2Activity.this)
								.setIcon(android.R.drawable.ic_input_delete)
								.setView(mListview).create();
								
								mListview.setOnItemClickListener(new OnItemClickListener()
								{
									@Override
									public void onItemClick(AdapterView<?> parent,View view, int position, long id)
									{
										if(position==0)
										{
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.fromFile(new File(saveDir+pDir+v.getId()+".jpg") ), 
												"image/*");
											startActivity(intent);
											
											dialog.dismiss();
										}
										else
										{			
											Intent intent=new Intent();
											intent.setClass(getApplicationContext(), PaintActivity.class);
											Bundle bundle=new Bundle();
											bundle.putString("imgPath", saveDir+pDir+v.getId()+".jpg");
											intent.putExtras(bundle);
											startActivityForResult(intent, 9);
											
											dialog.dismiss();
										}
									}
								});
								dialog.show();
							}
				    	});
    				
    					iv_image.setOnLongClickListener(new OnLongClickListener() 
    					{
    						@Override
    						public boolean onLongClick(View v)
    						{
    							new 	AlertDialog.Builder(Show2Activity.this)
    							.setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
    							.setNegativeButton("取消", null)
    							.setPositiveButton("确定", new	DialogInterface.OnClickListener() 
    							{
    								public void onClick(DialogInterface dialog,
    									int which)
    								{
    									v.setVisibility(View.GONE);
    									File file = new File(saveDir+pDir+v.getId()+".jpg");
    									if(file.exists())
    									{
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
    	else if(type==3)
    	{
    		if(arr.length>=1)
			{
        		for(int m=1;m<arr.length;m++)
        		{
        			option=new BitmapFactory.Options();
        			option.inSampleSize=100;
        			
        			File f=new File(saveDir+arr[m]+".mp4");
    				if(f.exists())
    				{
    					photo=BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.video));
    					iv_image=new ImageView(getApplicationContext());
    					iv_image.setLayoutParams(new LayoutParams(70,80));
    					iv_image.setImageBitmap(photo);
    					iv_image.setId(Integer.parseInt(arr[m].substring(14)));
    				
    					iv_image.setOnClickListener(new OnClickListener()
    					{
    						@Override
    						public void onClick(View v)
    						{
    							Intent intent = new Intent();
    							intent.setAction(Intent.ACTION_VIEW);
    							intent.setDataAndType(Uri.fromFile(new File(saveDir+pDir+v.getId()+".mp4") ), 
    								"video/*");
    							startActivity(intent);
    						}
    					});
    				
    					iv_image.setOnLongClickListener(new OnLongClickListener() 
    					{
    						@Override
    						public boolean onLongClick(View v)
    						{
    							new 	AlertDialog.Builder(Show2Activity.this)
    							.setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
    							.setNegativeButton("取消", null)
    							.setPositiveButton("确定", new	DialogInterface.OnClickListener() 
    							{
    								public void onClick(DialogInterface dialog,
    									int which)
    								{
    									v.setVisibility(View.GONE);
    									File file = new File(saveDir+pDir+v.getId()+".mp4");
    									if(file.exists())
    									{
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
    //评课大师
    private void addEvaluate()
    {
    	// Reads the course row and fills the title, the whole-lesson recording, the text fields,
    	// the attachments and the score table. It also sets pDir, subjectId, serverCourseId and
    	// isUploaded, which later code relies on.
    	Cursor cursor=db.rawQuery("select * from course_record where _id=?", new String[]{pid});
    	cursor.moveToFirst();
    	
		String evaluateStr;
		// The title is "school->teacher->outline", with "->name" added when name is set, then an
		// upload mark. "|#|" is removed from the school and outline names.
		String title=cursor.getString(cursor.getColumnIndex("schoolname")).replace("|#|", "")
     		+"->"+cursor.getString(cursor.getColumnIndex("teachername"))
     		+"->"+cursor.getString(cursor.getColumnIndex("outlinename")).replace("|#|", "");
	  	
		if(!cursor.getString(cursor.getColumnIndex("name")).equals(""))
			title+="->"+cursor.getString(cursor.getColumnIndex("name"));
  	
		// "0" means not uploaded. onCreateOptionsMenu compares against the same value to decide
		// whether the export item appears.
		serverCourseId=cursor.getString(cursor.getColumnIndex("servercourseid"));
		if(!serverCourseId.equals("0"))
		{
			title+=" [已上传]";
		}
		else
		{
			title+=" [未上传]";
		}
		tv_showTitle.setText(title);
  	
		// pDir is the folder name from column currenttimemillis plus "/". Every attachment lives
		// in that subfolder of saveDir.
		pDir=cursor.getString(cursor.getColumnIndex("currenttimemillis"))+"/";
		
		String entireRecord=cursor.getString(cursor.getColumnIndex("entire_record"));
		File f=new File(saveDir+entireRecord+".mp3");
		// The whole-lesson recording is shown only when the column is non-empty and
		// saveDir+value+".mp3" exists. Its id is the value after 14 characters, and playback
		// rebuilds the path from pDir.
		if(!entireRecord.equals("") && f.exists())
		{//有录音则显示
			final LinearLayout llt = (LinearLayout) findViewById(R.id.tv_entire_record);
		
			ImageView iv_image=new ImageView(getApplicationContext());
			iv_image.setLayoutParams(new LayoutParams(70,80));
			iv_image.setImageBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.yinpin)));
			iv_image.setId(Integer.parseInt(entireRecord.substring(14)));
		
			iv_image.setOnClickListener(new OnClickListener()
			{//使用自带的播放器播放mp3
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(saveDir+pDir+v.getId()+".mp3") ), 
						"audio/*");
					startActivity(intent);
				}
			});
		
			iv_image.setOnLongClickListener(new OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v)
				{
					new 	AlertDialog.Builder(Show2Activity.this)
					.setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new	DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,
							int which)
						{
							v.setVisibility(View.GONE);
							File file = new File(saveDir+pDir+v.getId()+".mp3");
							if(file.exists())
							{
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
		
		String strContent_1=cursor.getString(cursor.getColumnIndex("ev_content_1"));
		et_tagcontent_1.setText(strContent_1);
		
		String strContent_2=cursor.getString(cursor.getColumnIndex("ev_content_2"));
		et_tagcontent_2.setText(strContent_2);
		
		String strContent_3=cursor.getString(cursor.getColumnIndex("ev_content_3"));
		et_tagcontent_3.setText(strContent_3);
	
		String strContent_4=cursor.getString(cursor.getColumnIndex("ev_content_4"));
		et_tagcontent_4.setText(strContent_4);
				
		String strContent_5=cursor.getString(cursor.getColumnIndex("ev_content_5"));
		et_tagcontent_5.setText(strContent_5);
					
		String strAudio=cursor.getString(cursor.getColumnIndex("ev_audio"));
		et_tagaudio.setText(strAudio);
		showEle(strAudio,1,llOtherElement);
		
		String strPhoto = cursor.getString(cursor.getColumnIndex("ev_photo"));			
		et_tagphoto.setText(strPhoto);
		showEle(strPhoto,2,llOtherElement);
			
		String strVideo = cursor.getString(cursor.getColumnIndex("ev_video"));
		et_tagvideo.setText(strVideo);
		showEle(strVideo,3,llOtherElement);
		
		if(!cursor.getString(cursor.getColumnIndex("servercourseid")).equals("0"))
		{
			isUploaded=true; //已上传作品
		}
	
		// A total of 0 keeps the overall score line hidden. The same value seeds the total field
		// below.
		totalScore=cursor.getInt(cursor.getColumnIndex("totalscore"));
		if(totalScore!=0)
		{
			tv_totalscore.setText("本课整体评分："+totalScore+"分");
			tv_totalscore.setVisibility(View.VISIBLE);
		}
		evaluateStr=cursor.getString(cursor.getColumnIndex("evaluatestr")); //评分的数值
		if(evaluateStr!=null && !evaluateStr.equals(""))
		{
			evaluateArr=evaluateStr.split("\\|");
		}
	
		//获取课程具体评价学科
		if(!cursor.getString(cursor.getColumnIndex("outlineid")).equals(""))
		{
			// subjectId is the two characters at positions 2 and 3 of outlineid, so "0103..."
			// gives "03". When outlineid is empty, subjectId stays null and listItems stays empty,
			// and no score fields are built.
			xrpEvaluate=getResources().getXml(R.xml.evaluate);
			subjectId=cursor.getString(cursor.getColumnIndex("outlineid")).substring(2, 4); //提取学科编号
			listItems=EvaluateUtil.getList(xrpEvaluate,subjectId);
		}
		
		TableRow tableRow1=new TableRow(this);
		TableRow tableRow2=new TableRow(this);
		
		// Colors cycle by index, so items 0, 1, 2 and 3 get c1, c2, c3 and c1.
		int[] res= new int[]{R.color.c1, R.color.c2, R.color.c3};// 创建资源文件ID数组
		for(int i=0;i<listItems.size();i++) 
		{// 长度
			Map<String, String> map=listItems.get(i);
			TextView tv=new TextView(this);
			tv.setText(map.get("name"));
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(res[i % res.length]); // 设置控件的背景为资源文件ID获取的资源文件
			tableRow1.addView(tv);
			
			EditText et=new EditText(this);
			// The XML id is used directly as the view id. That is how the focus listener and
			// save() find each score field again.
			int id=Integer.parseInt(map.get("id"));
			evaluateEtId.add(id);
			et.setId(id);
			et.setHint(map.get("score"));
			// Only digits can be typed. With the 2-character filter a score is 0 to 99 before the cap
			// on focus loss.
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setBackgroundResource(res[i % res.length]);
			et.setGravity(Gravity.CENTER);
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
			// evaluateArr starts with an empty element, so item i reads index i+1. A stored 0
			// shows as an empty field, the reverse of save() writing blanks as 0. Items beyond the
			// stored scores (the subject changed through 编辑标题) stay empty.
			if(evaluateStr!=null && !evaluateStr.equals("") && i+1<evaluateArr.length && !evaluateArr[i+1].equals("0"))
			{
				et.setText(evaluateArr[i+1]);
			}
			
			et.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// On focus loss the value is capped at 10, and the total is recomputed from
					// every score field, with blanks counting as 0, into the field with id
					// 999999999. Example: 12 becomes 10; with 8 in another field the total shows
					// "18分".
					if(!hasFocus)
					{
						EditText etTemp=(EditText)v;
						
						//判断是否大于max
						if(!etTemp.getText().toString().equals("") && 
								Integer.parseInt(etTemp.getText().toString())>10)
						{
							etTemp.setText("10");
							Toast.makeText(getApplicationContext(), "最大分数为10", Toast.LENGTH_SHORT).show();
						}
						
						totalScore=0;   
						for(int i=0;i<evaluateEtId.size();i++)
						{
							EditText et=(EditText)findViewById(evaluateEtId.get(i));
							String str=et.getText().toString();
							int score=0;
							if(!str.equals(""))
							{
								score=Integer.parseInt(str);
							}
							totalScore+=score;
						}
						EditText et=(EditText)findViewById(999999999);
						et.setText(totalScore+"分");
					}
				}
			});
			
			tableRow2.addView(et);
		}
	
		// The total column is added only when there are score items, so the field with id
		// 999999999 exists whenever a score field can lose focus.
		if(listItems.size()>0)
		{
			TextView tv=new TextView(this);
			tv.setText("总分");
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(R.color.c4); // 设置控件的背景为资源文件ID获取的资源文件
			tableRow1.addView(tv);
			
			EditText et=new EditText(this);
			et.setId(999999999); //总分的id写死，区别于其他评分的id
			et.setHint("总分");
			et.setEnabled(false);
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setBackgroundResource(R.color.c4);
			et.setGravity(Gravity.CENTER);
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
			if(totalScore!=0)
				et.setText(totalScore+"分");
			tableRow2.addView(et);
		}
	
		tl.addView(tableRow1);
		tl.addView(tableRow2);
    	
    	cursor.close();
    }
    
    //评课大师
    private void save(boolean tip)
    {
    	// Writes the screen back in two parts: scores and course-level fields into course_record,
    	// then each tag row is either deleted or updated. tip only decides whether a toast
    	// follows.
    	int i,score,totalscore;
    	String evaluate="";
    	totalscore=0;
    	
    	//遍历评课大师的分数
		for(i=0;i<evaluateEtId.size();i++)
		{
			EditText et=(EditText)findViewById(evaluateEtId.get(i));
			String str=et.getText().toString();
			score=0;
			if(!str.equals(""))
			{
				score=Integer.parseInt(str);
			}
			// Scores are joined with a leading "|", and blanks are written as 0. Example: 8, blank
			// and 10 give "|8|0|10" with total 18. This matches the i+1 indexing in addEvaluate.
			evaluate=evaluate+"|"+score;
			totalscore+=score;
		}
    
		ContentValues values=new ContentValues();
		values.put("evaluatestr",evaluate);
		values.put("totalscore",totalscore+"");
		
        //评课大师
		values.put("ev_content_1",et_tagcontent_1.getText().toString());
		values.put("ev_content_2",et_tagcontent_2.getText().toString());
		values.put("ev_content_3",et_tagcontent_3.getText().toString());
		values.put("ev_content_4",et_tagcontent_4.getText().toString());
		values.put("ev_content_5",et_tagcontent_5.getText().toString());
		values.put("ev_photo",et_tagphoto.getText().toString());
		values.put("ev_audio",et_tagaudio.getText().toString());
		values.put("ev_video",et_tagvideo.getText().toString());
		// The course row is updated in place by pid. The tag rows below are handled one by one,
		// keyed by their own _id.
		db.update("course_record", values, "_id=?", new String[]{pid});
	
		for(i=0;i<tagContentIdList.size();i++)
		{
			Boolean t=false; //为true表示有内容
			final int id=tagContentIdList.get(i);
			
			// The row views are found again through the same base+_id sums that onCreate assigned.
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
			
			if(et_name.getText().toString().trim().equals(""))
			{
				et_name.setVisibility(View.GONE);
			}
			
			//列表各项均未填写，则删除该条记录
			if(!et_all_content.getText().toString().trim().equals("") || !et_all_audio.getText().toString().equals("")
					|| !et_all_photo.getText().toString().equals("") || !et_all_video.getText().toString().equals("")
					|| rb_all_tagxx.getRating()!=0 || !activity_str.equals("a"))
			{
				// A row counts as having content if it has content text, an attachment list, a
				// non-zero rating, or a type string other than "a".
				t=true;
			}
			// Rows with no content, an empty name, the "请选择" mark label and no type word are
			// deleted. Every other row is overwritten in full.
			if(!t && et_name.getText().toString().equals("") && tv_tagbiaoshi.getText().toString().equals("请选择")
					&& tv_typename.getText().toString().equals(""))
			{
				db.delete("course_record_detail_2", "_id=?", new String[]{id+""});
			}
			else
			{
				ContentValues values1=new ContentValues();
				values1.put("pid", pid);
				values1.put("name",et_name.getText().toString());
				values1.put("biaoshi",tv_tagbiaoshi.getText().toString());
				values1.put("biaoshi_id",et_tagbiaoshi_id.getText().toString());
				values1.put("time",tv_time.getText().toString());
				values1.put("minutime",tv_minutime.getText().toString());
				// The label word and custom text are joined, so "亮点~" and "课堂" give "亮点~课堂", which
				// onCreate splits on "~".
				values1.put("typename",tv_typename.getText().toString()+et_typename_custom.getText().toString());
				
				//去除内容前后的空格
				String content=et_all_content.getText().toString().trim();
				String content_fansi=et_content_fansi.getText().toString().trim();
				String audio=et_all_audio.getText().toString();
				String photo=et_all_photo.getText().toString();
				String video=et_all_video.getText().toString();
				String rating=rb_all_tagxx.getRating()+"";
				
				values1.put("content",content);
				values1.put("content_fansi",content_fansi);
				values1.put("audio",audio);
				values1.put("photo",photo);
				values1.put("video",video);
				values1.put("rating",rating);
				values1.put("activity_str",activity_str);
				db.update("course_record_detail_2", values1, "_id=?", new String[]{id+""});
			}
		}
	
		//是否提示保存成功
		if(tip)
		{
			Toast.makeText(getApplicationContext(), "保存成功~", Toast.LENGTH_SHORT).show();
		}
    }

	/**
	 * Builds the upload package in order: a non-cancelable progress dialog, a save, then a worker
	 * thread that writes two XML files into the course folder, zips the folder and tells
	 * uploadHandler to start the upload.
	 */
	private void startUpload()
	{
		//生成压缩包，显示进度条，启动上传服务
		progressDialog=new ProgressDialog(this);
		progressDialog.setMessage("正在生成听课包，请稍后~");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		//先保存课程基本信息与标签信息
		// save() may hide an emptied name, so it runs here on the screen's thread.
		save(false);
		new Thread()
		{
			@Override
			public void run()
			{
				//将课程基本信息与标签信息输出成xml文件
				Cursor cursor=db.rawQuery("select * from course_record where _id=?", 
					new String[]{pid});
				cursor.moveToFirst();
				
				//判断目录是否存在
				String fileName=pDir.substring(0, pDir.length()-1);
				File file=new File(saveDir+pDir);
				if(file.exists())
				{
					//删除所有录音文件
					file=new File(saveDir+pDir);
					// Deletes each file whose name contains ".raw" after its first character, so
					// the zip carries no raw recordings.
					File[] arr=file.listFiles();
					for(int i=0;i<arr.length;i++)
					{
						if(arr[i].getName().lastIndexOf(".raw")>0)  
						{
							arr[i].delete();
						}
					}
					
					String[] courseColumn=new String[cursor.getColumnCount()];
					for(int i=0;i<cursor.getColumnCount();i++)
					{
						courseColumn[i]=cursor.getColumnName(i);
					}
					
					Document doc = null;
					Element root = null,element;
		        	DocumentBuilderFactory  factory = DocumentBuilderFactory .newInstance();
		        	
		        	try
					{
		        		DocumentBuilder builder = factory.newDocumentBuilder();
						doc = builder.newDocument();
						root = doc.createElement("course");
						doc.appendChild(root);
					}
		        	catch (ParserConfigurationException e)
					{
						e.printStackTrace();
					}
		        	// Each course_record column becomes an element holding that column's text
		        	// value. The device id is then added as one more element.
		        	for(int i=0;i<courseColumn.length;i++)
		        	{
		        		element=doc.createElement(courseColumn[i]);
		        		element.setTextContent(cursor.getString(cursor.getColumnIndex(courseColumn[i])));
		        		root.appendChild(element);
		        	}
		        	//创建新节点
		        	element=doc.createElement("deviceId_IMEI");
		        	element.setTextContent(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
		    			.getDeviceId());
	        		root.appendChild(element);
	        		
		        	XmlUtil.saveXml(saveDir+pDir+"course_record.xml", doc);
		        	
		        	//生成子节点
		        	cursor=db.rawQuery("select * from course_record_detail_2 where pid=?", new String[]{pid});
		        	String[] courseDetailColumn=new String[cursor.getColumnCount()];
					for(int i=0;i<cursor.getColumnCount();i++)
					{
						courseDetailColumn[i]=cursor.getColumnName(i);
					}
					
					try
					{
						DocumentBuilder builder = factory.newDocumentBuilder();
						doc = builder.newDocument();
						root = doc.createElement("courseDetail");
						doc.appendChild(root);
					}
		        	catch (ParserConfigurationException e)
					{
						e.printStackTrace();
					}
		        	// Each detail row becomes one detail element, with one attribute per column.
		        	while(cursor.moveToNext())
		        	{
		        		element=doc.createElement("detail");
		        		for(int i=0;i<courseDetailColumn.length;i++)
			        	{
		        			element.setAttribute(courseDetailColumn[i], cursor.getString(cursor.getColumnIndex(courseDetailColumn[i])));
	        			}
		        		root.appendChild(element);
		        	}
		        	XmlUtil.saveXml(saveDir+pDir+"course_record_detail.xml", doc);
					
		    		//压缩文件
		        	ZipCompressor zc=new ZipCompressor(saveDir+fileName+".zip");
					zc.compress(saveDir+pDir);
					
					// This work runs off the UI thread and reports back through uploadHandler: message 2
					// starts the upload, message 3 reports a missing folder.
					Message message=new Message();
					message.what=2;
					uploadHandler.sendMessage(message);
				}
				else
				{
					Message message=new Message();
					message.what=3;
					uploadHandler.sendMessage(message);					
				}
			}
		}.start();
	}
    
    /**
     * Created along with the activity, so its messages are handled on the main thread, where the
     * dialog can be closed and the task started.
     */
    Handler uploadHandler=new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch (msg.what)
    		{
				case 2:

				progressDialog.cancel();
		        
				//运行上传进程，参数为压缩包完整路径名与课程id
		        HttpMultipartPost task;
				try
				{
					// The task gets the zip path and the course id. isUploaded is set once the
					// task has started, not when it finishes.
					task=new HttpMultipartPost(
						Show2Activity.this,saveDir+pDir.substring(0, pDir.length()-1)+".zip",pid);
					task.execute();
					isUploaded=true;
				}
				catch (Exception e)
				{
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
     * Starts the writer thread. It reads from the recorder into mBuffer and writes each sample as
     * a 2-byte big-endian short until isRecording is cleared, then flushes and closes the file;
     * I/O errors show as toasts through runOnUiThread. Example: a readSize of 320 writes 640
     * bytes.
     */
    private void startBufferedWrite(final File file)
	{
		(writer = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				DataOutputStream output = null;
				try
				{
					output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
					while (isRecording)
					{
						// A negative readSize, which is an error code, writes nothing, and the
						// loop reads again while isRecording holds.
						int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
						for (int i = 0; i < readSize; i++)
						{
							output.writeShort(mBuffer[i]);
						}
					}
				}
				catch(IOException e)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Show2Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
				finally
				{
					if (output != null)
					{
						try
						{
							output.flush();
						}
						catch (IOException e)
						{
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Show2Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						}
						finally
						{
							try
							{
								output.close();
							}
							catch (IOException e)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(Show2Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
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
     * Drops the reference to the last bitmap before a new photo is taken. The bitmap itself is not
     * recycled here.
     */
    private void destroyImage()
	{
		if(photo != null && !photo.isRecycled())
		{
			photo = null;
		}
	}

    /**
     * Request code 1 (camera or paint) adds a photo thumbnail from field file. Request code 2 adds
     * a video thumbnail with the id kept in field id. Cancelled results and other codes do
     * nothing.
     */
    @Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == 1) 
			{
				if(file!=null && file.exists())
				{
					BitmapFactory.Options option=new BitmapFactory.Options();
					option.inSampleSize=100;
					photo=BitmapFactory.decodeFile(file.getPath(),option);
					
					ImageView iv_image=new ImageView(getApplicationContext());
					iv_image.setLayoutParams(new LayoutParams(70,80));
					iv_image.setImageBitmap(photo);
					// The file name without ".jpg" becomes both the view id and the entry added to
					// the photo list, so 123.jpg adds "|"+pDir+"123".
					iv_image.setId(Integer.parseInt(file.getName().replace(".jpg", "")));
					
					et_tagphoto.setText(et_tagphoto.getText().toString()
							+"|"+pDir+iv_image.getId());
					
					iv_image.setOnClickListener(new OnClickListener()
    				{//选择直接打开或用画图板打开
						@Override
						public void onClick(View v)
						{
							ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
							HashMap<String, String> map1 = new HashMap<String, String>();
							map1.put("ItemName", "直接打开");
							HashMap<String, String> map2 = new HashMap<String, String>();
							map2.put("ItemName", "使用画图板打开");
							listItem.add(map1);
							listItem.add(map2);
							
							String[] from = {"ItemName"}; 
							int[] to = {android.R.id.text1}; 
							SimpleAdapter adapter = 
								new SimpleAdapter(Show2Activity.this,listItem,android.R.layout.select_dialog_item,from,to);
							
							ListView mListview=new ListView(Show2Activity.this);
							mListview.setAdapter(adapter);
							
							final AlertDialog dialog=new AlertDialog.Builder(Show2Activity.this)
							.setIcon(android.R.drawable.ic_input_delete)
							.setView(mListview).create();
							
							mListview.setOnItemClickListener(new OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent,View view, int position, long id)
								{
									if(position==0)
									{
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(new File(saveDir+pDir+v.getId()+".jpg") ), 
											"image/*");
										startActivity(intent);
										
										dialog.dismiss();
									}
									else
									{			
										Intent intent=new Intent();
										intent.setClass(getApplicationContext(), PaintActivity.class);
										Bundle bundle=new Bundle();
										bundle.putString("imgPath", saveDir+pDir+v.getId()+".jpg");
										intent.putExtras(bundle);
										startActivityForResult(intent, 9);
										
										dialog.dismiss();
									}
								}
							});
							dialog.show();
						}
			    	});
					iv_image.setOnLongClickListener(new OnLongClickListener() 
					{
						@Override
						public boolean onLongClick(View v)
						{
							new 	AlertDialog.Builder(Show2Activity.this)
							.setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定", new	DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,
									int which)
								{
									v.setVisibility(View.GONE);
									File file = new File(saveDir+pDir+v.getId()+".jpg");
									if(file.exists())
									{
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
			else if (requestCode == 2)  //媒体
			{
				photo=BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.video));
				ImageView iv_image=new ImageView(getApplicationContext());
				iv_image.setLayoutParams(new LayoutParams(70,80));
				iv_image.setImageBitmap(photo);
				iv_image.setId(id);
					
				et_tagvideo.setText(et_tagvideo.getText().toString()
					+"|"+pDir+iv_image.getId());
					
				iv_image.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(saveDir+pDir+v.getId()+".mp4") ), 
							"video/*");
						startActivity(intent);
					}
				});
				
				iv_image.setOnLongClickListener(new OnLongClickListener() 
				{
					@Override
					public boolean onLongClick(View v)
					{
						new 	AlertDialog.Builder(Show2Activity.this)
						.setTitle("确定删除吗？").setMessage("删除后无法恢复~").setIcon(android.R.drawable.ic_dialog_info)
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new	DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,
								int which)
							{
								v.setVisibility(View.GONE);
								File file = new File(saveDir+pDir+v.getId()+".mp4");
								if(file.exists())
								{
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
     * Back opens a save prompt instead of leaving at once. Both choices finish the screen, "保存"
     * after save(true). Returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			new 	AlertDialog.Builder(Show2Activity.this)
			.setTitle("需要保存吗？").setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("不保存", new	DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).setPositiveButton("保存", new	DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					save(true);
					finish();					
				}
			}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Item 1 edits the title. Item 2 appears only for uploaded courses. Item 3's title is the
     * broadcast state read in onStart, which also names the action it performs.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 1, 1, "编辑标题");
		
		if(!serverCourseId.equals("0"))
		{
			menu.add(0, 2, 2, "导出word版");
		}
		
		menu.add(0, 3, 3, zhuanboTitle);
		return true;
	}
    
    /**
     * Item 1 opens SelectPropertyActivity and closes this screen. Item 2 opens the course export
     * for serverCourseId and Declare.userId in a viewer. Item 3 toggles broadcasting, but only
     * after checking that an address is set and the connection is up.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 1:
				Intent i = new Intent(this,SelectPropertyActivity.class);
				i.putExtra("pid", pid);
				startActivity(i);
				finish();
				break;
				
			case 2:
				Intent intent1 = new Intent();
				intent1.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri
						.parse("http://course-server.example/tingke//cr/"+serverCourseId+"/exportPath.json?uid="+Declare.userId);
				intent1.setData(content_url);
				startActivity(intent1);
				break;
				
			case 3:
				if(declare.getAdd_zhuanbo().equals(""))
				{
					Toast.makeText(getApplicationContext(), "请先设置转播地址~", Toast.LENGTH_SHORT).show();
				}
				else if(!declare.isConnected())
				{
					Toast.makeText(getApplicationContext(), "无法连接转播服务器~", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The item title holds the state. "开始转播" starts a timer that posts message 1
					// at once and then every Constant.ScreenShotPeriod ms. Otherwise the timer is
					// cancelled and the shared socket is closed under the class lock. declare
					// keeps the state so onStart can resume it.
					if(item.getTitle().equals("开始转播"))
					{
						//timer对象每隔N毫秒调用handler.sendMessage()发送信息
						timer=new Timer(); 
						timer.schedule(new TimerTask()
						{  
						    @Override  
							public void run()
							{ 
						    	Message message=new Message();
						    	message.what=1;
						    	handler.sendMessage(message);
							}  
						}, 0, Constant.ScreenShotPeriod);
					
						item.setTitle("停止转播");
						declare.setZhuanboState("停止转播");
					}
					else
					{
						timer.cancel();
						synchronized (Show2Activity.class) {
							if(socketFile!=null)
							{
								socketFile.closeSocket();
							}
							socketFile=null;  //释放资源
						}
						
						item.setTitle("开始转播");
						declare.setZhuanboState("开始转播");
					}
				}
				break;
		}
		return true;
    }
    
	//发送截图的线程
    class ServerThread extends Thread
    {
    	private String fileName;
    	
    	/**
    	 * Sends one screenshot file on its own thread, which the constructor starts. The class
    	 * lock makes socket creation, sending and the close in onOptionsItemSelected run one at a
    	 * time.
    	 */
    	public ServerThread(String fileName)
    	{
    		this.fileName=fileName;
    		start();
    	}
    	@Override
    	public void run()
    	{
    		synchronized (Show2Activity.class) {
    			if(socketFile==null)
    			{
    				socketFile=new SocketFile(context);
    			}
    			//发送
    			socketFile.sendFile(fileName);
    		}
    	}
    }
    
    /**
     * Runs on the main thread through handler. It lays out the decor view at display size, copies
     * its drawing cache, and saves the copy as a millisecond-named PNG under tempShot; if the save
     * succeeds, the file is sent and recorded. The handler ignores the returned bitmap.
     */
    private Bitmap shot()
	{
		//获取窗口截图
		View view = getWindow().getDecorView();
		Display display = getWindowManager().getDefaultDisplay();
		view.layout(0, 0, display.getWidth(), display.getHeight());
		view.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
		view.destroyDrawingCache();
		
		String fileName=saveDir+"tempShot/"+System.currentTimeMillis()+".png";
		
		//保存到tempShot目录
		File bitmapFile=new File(fileName);
		if (!IOUtil.savePng(bmp, bitmapFile)) {
			return bmp;
		}

		new ServerThread(fileName);
		listShotPngName.add(fileName);
		bmp.recycle();
		return bmp;
	}
    
    /**
     * Deletes every screenshot recorded so far and stops the timer. The broadcast state in declare
     * is left as it is, so onStart resumes it.
     */
    @Override
	protected void onStop()
    {
    	//停止时删除生成的图片
    	for(String name:listShotPngName)
		{
    		new File(name).delete();
		}
    	
    	if(timer!=null)
    		timer.cancel();
		super.onStop();
    }
	
	/**
	 * Main-thread handler for the timer ticks. Message 1 takes and sends one screenshot; other
	 * codes are ignored.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					shot();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
    protected void onDestroy()
    {
		// Releases the recorder and dismisses any open dialog before the database is closed.
		// A recording still running ends with the screen.
		isRecording = false;
		nm.cancel(1);
		if(mRecorder!=null)
		{
			mRecorder.release();
		}
		if(progressDialog!=null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		
		db.close();
		helper.close();
		super.onDestroy();
    }
	
	/**
	 * declare is the application object. When its state reads "停止转播", a broadcast is running, so a
	 * new timer resumes the screenshots. It also sets zhuanboTitle, the title of menu item 3.
	 */
	@Override
	protected void onStart()
	{
		//判断是否转播
		declare=(Declare)getApplicationContext();
		zhuanboTitle=declare.getZhuanboState();
		if(zhuanboTitle.equals("停止转播"))
		{
			timer=new Timer(); 
			timer.schedule(new TimerTask()
			{  
			    @Override  
				public void run()
				{ 
			    	Message message=new Message();
			    	message.what=1;
			    	handler.sendMessage(message);
				}  
			}, 0, Constant.ScreenShotPeriod);
		}
		super.onStart();
	}
	
	/**
	 * Reports true only for a double tap. The content field's touch listener uses that to toggle
	 * the rating bar.
	 */
	final GestureDetector gestureDetector = new GestureDetector( new
		GestureDetector.SimpleOnGestureListener()
    {
       @Override  
       public boolean onDoubleTap(MotionEvent e)  
       {  
              return true;  
       }  
    });  //双击检测
    
    /**
     * Drawing overlay, shown and cleared by the pencil button. It is looked up in onCreate.
     */
    private DrawView drawView;
}
