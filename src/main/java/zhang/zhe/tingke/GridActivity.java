/*
 * Lists the non-empty entries of one activity kind for a course record and can overlay a drawing
 * view on the list. While broadcasting is on, it also captures the window at a fixed period and
 * sends each capture to a server. onCreate builds the views and fills the list from the intent
 * extras. onStart reads the shared broadcast state from the Declare application object and resumes
 * the capture timer if needed. Each timer tick posts message 1 to the handler, whose shot call
 * saves a PNG and starts a ServerThread that sends it over one static SocketFile guarded by the
 * class lock.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zhang.zhe.tingke.util.Constant;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.IOUtil;
import zhang.zhe.tingke.util.MySimpleCursorAdapter;
import zhang.zhe.tingke.util.SocketFile;
import zhang.zhe.tingke.view.DrawView;

public class GridActivity extends Activity {
	
	
	private Context context;
	private ListView lv;
	private DatabaseHelper helper ;
	private SQLiteDatabase db;
	private TextView tv_content_type;
	private Button btn_pencil;
	private DrawView drawView;
	/**
	 * shot writes its captures into the tempShot subfolder of this directory.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath() + "/tingke/";
	/**
	 * Shared by every instance and every ServerThread; it is created lazily on the first send and
	 * closed and nulled when broadcasting stops, always under the GridActivity.class lock.
	 */
	private static SocketFile socketFile;	// 负责发送转播截图
	private Declare declare;
	/**
	 * Paths of each PNG that shot saved successfully, so onStop can delete them.
	 */
	private List<String> listShotPngName = new ArrayList<String>();
	private Timer timer;
	/**
	 * Set in onStart from Declare; it becomes the menu item title, and that title text is what
	 * onOptionsItemSelected compares to choose between starting and stopping.
	 */
	private String zhuanboTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.grid);
		
		context = getApplicationContext();
		helper = new DatabaseHelper(this.getBaseContext());
		db = helper.getWritableDatabase();
		lv = (ListView)findViewById(R.id.lv_grid);
		tv_content_type = (TextView)findViewById(R.id.tv_content_type);
		btn_pencil = (Button)findViewById(R.id.btn_pencil);
		drawView = (DrawView)findViewById(R.id.drawView);
		
		btn_pencil.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first press shows the overlay and relabels the button; the next press erases
				// the drawn path, hides the overlay and restores the label.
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
		
		updatelistview();
	}
	
	
	/**
	 * Requires the extras pid, activity_str and moban; activity_str t, s, m or f sets the header
	 * text, and any other value leaves the header unchanged but still runs a query.
	 */
	public void updatelistview(){
		Intent i = getIntent();
		Bundle b = i.getExtras();
		String pid = b.getString("pid");		// CourseRecord表中的一条记录的id
		String activity_str = b.getString("activity_str");
		int moban = b.getInt("moban");
		
		if(activity_str.equals("t")){
			tv_content_type.setText("教师活动");
			
		}
		if(activity_str.equals("s")){
			tv_content_type.setText("学生活动");
			
		}	
		if(activity_str.equals("m")){
			tv_content_type.setText("媒体行为");
			
		}
		if(activity_str.equals("f")){
			tv_content_type.setText("听课者反思");
			
		}
		
		Cursor cr;
		String contentColumn;	//内容列的名字
		// For moban 1 or 3, each kind has its own column, so activity_str "s" selects s_content
		// from course_record_detail_1, keeping only rows where it is not empty.
		if(moban == 1 || moban ==3){
			contentColumn = activity_str + "_content";
			cr = db.rawQuery("select _id,time,minutime,name," + contentColumn + " from course_record_detail_1 where pid=? and " + 
					contentColumn + "!=''", new String[]{pid});
		}else{
			// Other moban values read course_record_detail_2, where "f" has its own column and the
			// other kinds share content filtered by LIKE, so a row whose activity_str is "ts"
			// appears under both t and s.
			if(activity_str.equals("f")){
				contentColumn = "content_fansi";
				cr = db.rawQuery("select _id,time,minutime,name," + contentColumn + " from course_record_detail_2 where pid=? and " + 
						contentColumn + "!=''", new String[]{pid});
			}else{
				contentColumn = "content";
				cr = db.rawQuery("select _id,time,minutime,name," + contentColumn + " from course_record_detail_2 where pid=? and " + 
						contentColumn + "!='' and activity_str like ?", new String[]{pid, "%" + activity_str + "%"});	
			}
			
		} 
				
		// The column names map one-to-one, in order, onto the four view ids; the queries also
		// select _id, which a cursor adapter needs.
		String[] columnNames = new String[] {"time","minutime","name", contentColumn};
		ListAdapter adapter = new MySimpleCursorAdapter(this,R.layout.listviewlayout,cr, columnNames, new int[]{R.id.tv_time,R.id.tv_minutime,R.id.tv_name,R.id.tv_content}); 
		lv.setAdapter(adapter);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single item whose title is the stored broadcast state.
        menu.add(Menu.NONE, Menu.FIRST, 1, zhuanboTitle);
        return true;		// 必须返回true，菜单才能显示
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			// Without a broadcast address or a live connection, a toast is shown and the state is
			// left as it was.
			if (declare.getAdd_zhuanbo().equals("")) {
				Toast.makeText(getApplicationContext(), "请先设置转播地址~", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!declare.isConnected()) {
				Toast.makeText(getApplicationContext(), "无法连接互动服务器~", Toast.LENGTH_SHORT).show();
				break;
			}
			// The start label means broadcasting is off, so a timer is scheduled to fire at once
			// and then every Constant.ScreenShotPeriod ms; the stop label is stored in Declare so
			// that onStart can resume.
			if (item.getTitle().equals("开始转播")) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						// The task runs on the timer thread, so it only posts message 1 and leaves
						// the capture to the handler.
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				}, 0, Constant.ScreenShotPeriod);
				
				item.setTitle("停止转播");
				declare.setZhuanboState("停止转播");
			} else {
				// The socket is closed under the same lock ServerThread holds while sending, so a
				// send that is in progress finishes first; the next capture opens a new socket.
				timer.cancel();
				
				// 结束Socket通信
            	synchronized (GridActivity.class) {
            		if (socketFile != null) {
            			socketFile.closeSocket();
            		}
            		socketFile = null;
            	}
            	
            	item.setTitle("开始转播");
            	declare.setZhuanboState("开始转播");
            	
			}
			break;

		default:
			break;
		}
		return true;
	}
	
	/**
	 * Created during field initialisation on the main thread, so shot runs on the main thread.
	 */
	Handler handler = new Handler() { 
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				
				shot();
				
				break;
			}
			super.handleMessage(message);
		}
	};
	
	/**
	 * 截屏
	 */
	private Bitmap shot() {
		// 获取当前页面
        View view = GridActivity.this.getWindow().getDecorView();

        // 获取屏幕大小
        Display display = GridActivity.this.getWindowManager().getDefaultDisplay();
        // The decor view is laid out at the full display size before its drawing cache is copied,
        // so the capture covers the whole screen.
        int width = display.getWidth();
        int height = display.getHeight();
        
        // 设置在当前位置画出当前屏幕
        view.layout(0, 0, width, height);

        // 允许当前窗口保存缓存信息，这样后面getDrawingCache()才能获取到信息
        view.setDrawingCacheEnabled(true);

        // 获取到bmp
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());

        // 销毁缓存信息
        view.destroyDrawingCache();
        
        // The name comes from the current time in milliseconds, so each capture gets its own file.
        String fileName = saveDir + "tempShot/" + System.currentTimeMillis() + ".png";
        File bitmapFile = new File(fileName);
		// 保存到临时目录下
        if (!IOUtil.savePng(bmp, bitmapFile)) {
        	// If saving fails, the capture is neither sent nor recorded for deletion.
        	return bmp;
        }
		// transfer file to server
		new ServerThread(fileName);
		// 将本次截图路径纪录保存
		listShotPngName.add(fileName);
		
		// clean up
		bmp.recycle();
        
        return bmp;
	}
	
	@Override
	// 页面停止时删除所有截图文件并停止截图
	protected void onStop() {
		// Every capture saved while the screen was shown is removed.
		for (String file: listShotPngName) {
			new File(file).delete();
		}
		
		if (timer != null) {
			timer.cancel();
		}
		
		super.onStop();
	}


	@Override
	protected void onStart() {
		// The application object is a Declare, which holds the broadcast state and address shared
		// between screens.
		declare = (Declare) getApplicationContext();	// 获取自定义类中的变量
		zhuanboTitle = declare.getZhuanboState();
		
		// 延续当前转播状态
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
		
		super.onStart();
	}


	/**
	 * Each capture gets its own thread, which starts in the constructor; the class lock makes the
	 * sends go one at a time through the one shared socket.
	 */
	class ServerThread extends Thread {
		private String fileName;
		
		public ServerThread(String fileName) {
			this.fileName = fileName;
			start();
		}
		
		public void run() {
			synchronized (GridActivity.class) {
				if (socketFile == null) {
	        		socketFile = new SocketFile(context);
	        	}
        	
				socketFile.sendFile(fileName);
			}
		}
	}
}
