/*
 * Shows one pending class-observation course and lets the user store it, start it or delete it.
 * The course fields come from push extras, a compact JSON string, or a saved course_record row.
 * Storing goes through save, which inserts the row, sets pid and copies the design list into
 * course_design. Starting goes through startCourse, which marks the row started and opens a Create
 * screen chosen by moban and haveDesign. A separate relay mode uses a Timer to post messages to
 * the main-thread handler; the handler screenshots the window and sends each PNG over a static
 * SocketFile. Relay state lives in the Declare application object, so it carries across screens.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import zhang.zhe.tingke.util.Constant;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.IOUtil;
import zhang.zhe.tingke.util.SocketFile;
import zhang.zhe.tingke.util.XmlUtil;

public class DaitingkeShowActivity extends Activity {
	private TextView tv_school,tv_teacher,tv_invite,tv_outlineName,tv_courseName,tv_courseTime,tv_courseAddress,tv_customTitle;
	private String schoolName,teacherName,inviteName,courseName,courseTime,courseAddress,userId,pid,outlineName,pdir,parentId;
	private String schoolId,teacherId,inviteId,outlineId,designId;
	private Button btn_tingkeNow,btn_addDaiTingke,btn_showDesign;
	private SQLiteDatabase db;
	private DatabaseHelper helper;
	private Context context;
	/**
	 * Static, so every instance shares one socket. It is only touched while holding the
	 * DaitingkeShowActivity.class lock: it is created lazily by ServerThread and closed and nulled
	 * when the relay stops.
	 */
	private static SocketFile socketFile;
	/**
	 * Root folder on external storage; screenshots are written to its tempShot subfolder.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath()+"/tingke/",  zhuanboTitle;
	/**
	 * Every screenshot path this instance wrote, deleted in onStop.
	 */
	private List<String> listShotPngName = new ArrayList<String>();
	//创建定时器
	private Timer timer;
	private Declare declare;
	/**
	 * True when the data did not come from a stored row, so startCourse must insert the row before
	 * updating it.
	 */
	private boolean fromPush = false;
	private ProgressDialog progressDialog;
	/**
	 * Template number from preferences, defaulting to Constant.defaultMoban; it picks the Create
	 * screen in startCourse.
	 */
	private int moban = 4;
	/**
	 * Set from a stored row whose have_design is "T", or by save when the design list for parentId
	 * is non-empty.
	 */
	private Boolean haveDesign = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daitingkeshow);
		getActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences spLoginStat = getSharedPreferences("UserInfo", MODE_PRIVATE);
		userId = spLoginStat.getString("userId", "");
		moban = spLoginStat.getInt("moban", Constant.defaultMoban);
		helper = new DatabaseHelper(getBaseContext());
		// Kept open for the activity's whole life and closed in onDestroy.
		db = helper.getWritableDatabase();
		context = getApplicationContext();
        tv_school = (TextView) findViewById(R.id.schoolName);
        tv_teacher = (TextView) findViewById(R.id.teacherName);
        tv_invite = (TextView) findViewById(R.id.inviteName);
        tv_outlineName = (TextView) findViewById(R.id.outlineName);
        tv_courseName = (TextView) findViewById(R.id.courseName);
        tv_courseTime = (TextView) findViewById(R.id.courseTime);
        tv_courseAddress = (TextView) findViewById(R.id.courseAddress);
        btn_tingkeNow = (Button) findViewById(R.id.btn_tingkeNow);
        btn_addDaiTingke = (Button) findViewById(R.id.btn_addDaiTingke);
        btn_showDesign = (Button) findViewById(R.id.btn_showDesign);
        
        Bundle bundle = getIntent().getExtras();
        
    	// Fields come from one of three sources: push extras, a JSON string under "str" with short
    	// keys, or a stored course_record row whose _id is passed as "id". Only the stored-row
    	// path sets pid, pdir and haveDesign. The other two set fromPush, so starting the
    	// course first inserts a new row.
    	if(bundle.getBoolean("fromPush",false)){
        	schoolId = bundle.getString("schoolId");
        	schoolName = bundle.getString("schoolName");
        	teacherId = bundle.getString("teacherId");
        	teacherName = bundle.getString("teacherName");
        	inviteId = bundle.getString("inviteId");
        	inviteName = bundle.getString("inviteName");
        	outlineId = bundle.getString("outlineId");
        	outlineName = bundle.getString("outlineName");
        	courseName = bundle.getString("courseName");
        	courseTime = bundle.getString("courseTime");
        	courseAddress = bundle.getString("courseAddress");
        	parentId = bundle.getString("parentId");
        	designId = bundle.getString("designId");
        	fromPush = true;
    	}else if(bundle.getString("str")!=null && !bundle.getString("str").equals("")){
			try {
				JSONObject customJson = new JSONObject(bundle.getString("str"));
	        	schoolId = customJson.getString("sid");
	        	schoolName = customJson.getString("s");
	        	teacherId = customJson.getString("tid");
	        	teacherName = customJson.getString("t");
	        	inviteId = customJson.getString("iid");
	        	inviteName = customJson.getString("i");
	        	outlineId = customJson.getString("oid");
	        	outlineName = customJson.getString("o");
	        	courseName = customJson.getString("c");
	        	courseTime = customJson.getString("ct");
	        	courseAddress = customJson.getString("ca");
	        	parentId = customJson.getString("pid");
	        	designId = customJson.getString("did");
			} catch (JSONException e) {
				Intent i = new Intent(getApplicationContext(),ShowMessageActivity.class);
				i.putExtra("str", bundle.getString("str"));
				startActivity(i);
				finish();
			}
        	fromPush = true;
    	}else{
        	String id = bundle.getString("id");
        	Cursor cursor = db.rawQuery("select * from course_record where _id=? order by _id desc", new String[]{id});
        	cursor.moveToFirst();
        	
        	
        	schoolName = cursor.getString(cursor.getColumnIndex("schoolname"));
        	teacherName = cursor.getString(cursor.getColumnIndex("teachername"));
        	inviteName = cursor.getString(cursor.getColumnIndex("invitename"));
        	outlineId = cursor.getString(cursor.getColumnIndex("outlineid"));
        	outlineName = cursor.getString(cursor.getColumnIndex("outlinename"));
        	courseName = cursor.getString(cursor.getColumnIndex("name"));
        	courseTime = cursor.getString(cursor.getColumnIndex("time"));
        	courseAddress = cursor.getString(cursor.getColumnIndex("address"));
        	pid = cursor.getString(cursor.getColumnIndex("_id"));
        	// The row's stored millis value, passed on as currenttimemillis when the course
        	// starts.
        	pdir = cursor.getString(cursor.getColumnIndex("currenttimemillis"));
        	haveDesign = cursor.getString(cursor.getColumnIndex("have_design")).equals("T");
			
			// A stored row is already saved, so the add button is hidden.
			btn_addDaiTingke.setVisibility(View.GONE);
			
			if(haveDesign){
				btn_showDesign.setVisibility(View.VISIBLE);
			}
        	
        	cursor.close();
    	}
        tv_school.setText(schoolName);
        tv_teacher.setText(teacherName);
        tv_invite.setText(inviteName);
        tv_outlineName.setText(outlineName);
        tv_courseName.setText(courseName);
        tv_courseTime.setText(courseTime);
        tv_courseAddress.setText(courseAddress);
        
        btn_showDesign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("pid", pid);
				i.setClass(getApplicationContext(), ShowDesignActivity.class);
				startActivity(i);
			}
		});
        
        // save("F") stores the course as not started on a worker thread behind a non-cancelable
        // dialog, then returns to the DaitingkeActivity list.
        btn_addDaiTingke.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(DaitingkeShowActivity.this);
				progressDialog.setMessage("正在创建，请稍后~");
				progressDialog.setCancelable(false);
				progressDialog.show();
				new Thread() {
					@Override
					public void run() {
						save("F");

						Intent i = new Intent();
						i.setClass(getApplicationContext(), DaitingkeActivity.class);
						progressDialog.cancel();
						startActivity(i);
						finish();
					}
				}.start();
			}
		});
        

        btn_tingkeNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// compareTo is lexical, so this only orders times correctly when both strings
				// share one fixed-width format.
				String now = IOUtil.getNowDate();
				if(now.compareTo(courseTime)<0){
					new AlertDialog.Builder(DaitingkeShowActivity.this)
					.setTitle("确定开始听课吗？")
					.setMessage("还没有到课程开始时间，确定开始听课吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							progressDialog = new ProgressDialog(DaitingkeShowActivity.this);
							progressDialog.setMessage("正在创建，请稍后~");
							progressDialog.setCancelable(false);
							progressDialog.show();
							// Runs off the UI thread because startCourse writes to the database
							// and, for unsaved data, also inserts the design rows.
							new Thread() {
								@Override
								public void run() {
									startCourse();
								}
							}.start();
						}
					})
					.show();	
				}else{
					new AlertDialog.Builder(DaitingkeShowActivity.this)
					.setTitle("该课程已经过期了")
					.setMessage("该课程已经过期了，要删除吗？")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the record and every design row that points at it through
							// pid.
							db.delete("course_record", "_id=?", new String[]{pid});
							db.delete("course_design", "pid=?", new String[]{pid});
							Intent i =new Intent(getBaseContext(),DaitingkeActivity.class);
							startActivity(i);
							finish();
						}
					})
					.show();
				}
			}
		});
    }
    
    /**
     * Inserts a new course_record row, points pid at it, and copies the design list for
     * parentId into course_design. The returned millis value plays the same role as pdir does for
     * stored rows.
     */
    private String save(String is_started){
		// Fields the screen does not supply start as "" or "0", and have_design starts as "F"
		// until a design list is found.
		ContentValues values = new ContentValues();
    	String currenttimemillis = IOUtil.getCurrentTimeMillis();
    	values.put("currenttimemillis", currenttimemillis);
    	values.put("time", courseTime);
    	values.put("name", courseName);
    	values.put("schoolid", schoolId);
    	values.put("schoolname", schoolName);
    	values.put("teacherid", teacherId);
    	values.put("teachername", teacherName);
    	values.put("inviteid", inviteId);
    	values.put("invitename", inviteName);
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
    	
    	
    	values.put("parentid", parentId);
    	// "F" from the add button, "T" when called from startCourse.
    	values.put("is_started", is_started);
    	values.put("address", courseAddress);
    	values.put("moban", "");
    	values.put("have_design", "F");
    	
    	db.insert("course_record", null, values);
		// LAST_INSERT_ROWID on the same connection returns the _id of the insert above; pid then
		// keys the design rows and later updates.
		Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
		cur.moveToFirst();
		pid = cur.getString(0);
		
		//获取设计，并保存为备课所用的课件设计
		List<Map<String, String>> listDesign = XmlUtil.getDesignList(parentId);
		// A null or empty list leaves have_design at "F" and haveDesign unchanged.
		if(listDesign!=null && listDesign.size()>0){
			haveDesign = true;
			
	    	ContentValues values2 = new ContentValues();
	    	values2.put("have_design", "T");
	    	// The flag is updated on the new row so a later stored-row load shows the design
	    	// button.
	    	db.update("course_record", values2, "_id=?", new String[]{pid});
			
			for (int i = 0; i < listDesign.size(); i++) {
				Map<String,String> map = listDesign.get(i);
		    	ContentValues values1 = new ContentValues();
		    	values1.put("pid", pid);
		    	values1.put("server_design_id", map.get("id"));
		    	// Escaped angle brackets are restored, so "&lt;p&gt;" is stored as "<p>".
		    	values1.put("content", map.get("content").replace("&lt;", "<").replace("&gt;", ">"));
		    	db.insert("course_design", null, values1);
			}
			return currenttimemillis;
		}else{
			return currenttimemillis;
		}
    }
    
    private void startCourse(){
    	String currenttimemillis;
    	// Unsaved data is inserted already started; a stored row reuses its pdir value.
    	if(fromPush){
			currenttimemillis = save("T");
    	}else{
    		currenttimemillis = pdir;
    	}
		ContentValues values = new ContentValues();
    	values.put("is_started", "T");
    	values.put("moban", moban+"");
    	// moban is stored as text, for example 4 becomes "4", so the row records which template
    	// was used.
    	db.update("course_record", values, "_id=?", new String[]{pid});
    	Intent i = null;
    	
        // For 1 or 3 the screen is Create3 with a design and Create1 without. For 2 or 4 it is
        // Create4 or Create2. For 5 or 6 it is Create6 either way. With the default field value 4
        // and no design, Create2Activity opens.
        if(moban == 1 || moban == 3){
        	if(haveDesign){
        		i = new Intent(getBaseContext(),Create3Activity.class);
        	}else{
        		i = new Intent(getBaseContext(),Create1Activity.class);
        	}
        }else if(moban == 2 || moban==4){
        	if(haveDesign){
        		i = new Intent(getBaseContext(),Create4Activity.class);
        	}else{
        		i = new Intent(getBaseContext(),Create2Activity.class);
        	}
        }else if(moban==5 || moban==6){
        	if(haveDesign){
        		i = new Intent(getBaseContext(),Create6Activity.class);
        	}else{
        		i = new Intent(getBaseContext(),Create6Activity.class);
        	}
        }
		// 打开所选模板的听课界面
        progressDialog.cancel();
		i.putExtra("userId", userId);
		i.putExtra("schoolName", schoolName);
		i.putExtra("teacherName", teacherName);
		i.putExtra("outlineName", outlineName);
		i.putExtra("courseName", courseName);
		i.putExtra("pid", pid);
		i.putExtra("outlineid", outlineId);
		// Lets the next screen tie its work to this record's stored millis value.
		i.putExtra("currenttimemillis", currenttimemillis);
 		
		startActivity(i);
		finish();
    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item has id 1; its title is the relay state read in onStart, and the click
		// handler toggles on that title.
		menu.add(0,1,1,zhuanboTitle);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case  android.R.id.home:
			finish();
			break;	
		case 1:
			// Checked in order: a relay address must be set, then the interactive server must be
			// connected, and only then does the title decide start or stop.
			if(declare.getAdd_zhuanbo().equals("")){
				Toast.makeText(getApplicationContext(), "请先设置转播地址~", Toast.LENGTH_SHORT).show();
			}else if(!declare.isConnected()){
				Toast.makeText(getApplicationContext(), "无法连接互动服务器~", Toast.LENGTH_SHORT).show();
			}else if(item.getTitle().equals("开始转播")){
				// Fires at once and then every Constant.ScreenShotPeriod ms. The TimerTask runs on
				// the timer's thread, so it only posts message 1 for the handler to act on.
				timer = new Timer();
				timer.schedule(new TimerTask(){
					public void run() {
						Message message = new Message();  
				        message.what = 1;  
						handler.sendMessage(message);
					}
				}, 0, Constant.ScreenShotPeriod);
				item.setTitle("停止转播");
				// Saving the state in Declare makes onStart restart the timer when this or another
				// screen starts again.
				declare.setZhuanboState("停止转播");
			}else{
				timer.cancel();
				// This is the same lock ServerThread holds while sending, so the socket is never
				// closed during a send.
				synchronized (DaitingkeShowActivity.class) {
					if(socketFile!=null){
						socketFile.closeSocket();
					}
					socketFile = null;
				}
				item.setTitle("开始转播");
				declare.setZhuanboState("开始转播");
			}
			break;
		}
		return true;
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage and therefore shot run
	 * where views may be read.
	 */
	Handler handler = new Handler(){
		 @Override  
	        public void handleMessage(Message msg) {  
	            switch (msg.what) {  
	            case 1:  
	                shot();
	                break;  
	            default:  
	                break;  
	            }  
	            super.handleMessage(msg);  
	        }  
	};
	
	
	/**
	 * Lays the decor view out at display size, copies its drawing cache and writes a PNG. If
	 * saving fails, it returns the unsent bitmap. Otherwise it starts a send, records the path and
	 * recycles the bitmap before returning it. The handler ignores the return value.
	 */
	private Bitmap shot(){
		  // 获取当前的界面
		  View view =this.getWindow().getDecorView(); 
		  // 按屏幕尺寸布局后截图
		  Display display = this.getWindowManager().getDefaultDisplay();
		  view.layout(0, 0, display.getWidth(), display.getHeight());
		  view.setDrawingCacheEnabled(true);
		  // createBitmap copies the cache, so the cache can be destroyed right after.
		  Bitmap bmp =Bitmap.createBitmap(view.getDrawingCache()); 
		  view.destroyDrawingCache();
		  // Named by the current millis, as saveDir + "tempShot/" + millis + ".png", so each shot
		  // gets its own file.
		  String fileName = saveDir+"tempShot/"+System.currentTimeMillis();
		  fileName +=".png"; 
		  File bitmapFile = new File(fileName);
		  if (!IOUtil.savePng(bmp, bitmapFile)) {
		  	return bmp;
		  }
		  //发送图片
		  new ServerThread(fileName);
		  listShotPngName.add(fileName);
		  bmp.recycle();
		  return bmp;
	}
	
	/**
	 * Starts itself in the constructor. run holds the class lock, so sends from successive shots
	 * happen one at a time over the one shared socket.
	 */
	class ServerThread extends Thread {
		private String fileName;
		
		public ServerThread(String fileName){
			this.fileName = fileName;
			this.start();
		}
		@Override
	public void run() {
			synchronized (DaitingkeShowActivity.class) {
				if(socketFile==null){
					// Built with the application context so the shared socket does not hold this
					// activity.
					socketFile = new SocketFile(context);
				}
				socketFile.sendFile(fileName);
			}
		}
	}
	  @Override
	protected void onStop() {
		// The list is not cleared, so later stops call delete on already-removed paths again.
		for (String name : listShotPngName) {
			File file = new File(name);
			file.delete();
		}
		// Only the timer stops here; the socket stays open and Declare still holds the relay
		// state, so onStart resumes shots.
		if(timer!=null){
			timer.cancel();
		}
		super.onStop();
	}
	@Override
	protected void onStart() {
		// The application object is the Declare instance that holds the relay address, connection
		// state and relay state.
		declare = (Declare) getApplicationContext();
		zhuanboTitle = declare.getZhuanboState();
		
		
		// The title "停止转播" means the relay is running, so the screenshot timer is restarted for
		// this screen.
		if(zhuanboTitle.equals("停止转播")){
			timer = new Timer();
			timer.schedule(new TimerTask(){
				public void run() {
					Message message = new Message();  
			        message.what = 1;  
					handler.sendMessage(message);
				}
			}, 0, Constant.ScreenShotPeriod);
		}
		super.onStart();
	}
	  @Override
	protected void onDestroy() {
		super.onDestroy();
		// The database is closed before its helper, ending the connection opened in onCreate.
		db.close();
		helper.close();
	}
}
