/*
 * Shows the saved design notes of one course record, lets the user draw over the screen, and can
 * relay the screen as images. onCreate reads each course_design row whose pid matches the intent
 * extra and renders the row's HTML content into an inflated border layout in the horizontal list.
 * The relay on/off state is kept in the application-wide Declare object. While that state holds
 * the stop-relay title, a Timer posts message 1 to the handler every Constant.ScreenShotPeriod.
 * The handler captures the window, saves it as a PNG and hands the path to a ServerThread, which
 * sends it over the class-wide socket. onStart resumes the timer when relaying is on, and onStop
 * cancels the timer and deletes the captures.
 */
package zhang.zhe.tingke;

import android.app.ActionBar;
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
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import zhang.zhe.tingke.util.SocketFile;
import zhang.zhe.tingke.view.DrawView;

public class ShowDesignActivity extends Activity {
	/**
	 * It is static, so it outlives any one instance. Each access holds the ShowDesignActivity
	 * class lock, which is shared by ServerThread's lazy creation and the stop branch that closes
	 * and clears it.
	 */
	private static SocketFile socketFile=null;//互动服务器套接字，全局有效；
	
	private SQLiteDatabase db;
	private TextView tv_customTitle;
	
	/**
	 * Read from the "pid" intent extra; it selects which course_design rows are listed.
	 */
	private String pid;
	/**
	 * Copied from Declare's relay state in onStart and used as the title of the relay menu item.
	 */
	private String zhuanboTitle;
	
	private Context context;
	/**
	 * The application object, cast in onStart; it holds the relay address, the connection flag and
	 * the relay state that ShowMessageActivity also reads.
	 */
	private Declare declare;
	
	private LinearLayout ll;
	private Button btn_pencil;
	private DrawView drawView;

	/**
	 * A new Timer is created each time relaying starts, because a cancelled java.util.Timer cannot
	 * be scheduled again.
	 */
	private Timer timer;//屏幕截取定时器
	private String saveDir=Environment.getExternalStorageDirectory().getPath()+"/tingke/";//截屏文件保存目录
	private List<String> listShotPngName=new ArrayList<String>();//保存截取的屏幕，onStop时删除用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showdesign);
		
		Intent intent=getIntent();
	    pid=intent.getExtras().getString("pid");
		
	    context=getApplicationContext();
	    
	    //加入actionBar返回按钮
		ActionBar actionBar=getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    btn_pencil=(Button)findViewById(R.id.btn_pencil);
		drawView=(DrawView)findViewById(R.id.drawView);
		// The first tap shows the drawing overlay and relabels the button to clear. The second tap
		// erases the drawn path, hides the overlay and restores the annotate label, so each round
		// of annotation starts blank.
		btn_pencil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(drawView.getVisibility()!=View.VISIBLE){
					drawView.setVisibility(View.VISIBLE);
					btn_pencil.setText("清除");
				}
				else{
					drawView.clearPath();
					drawView.setVisibility(View.GONE);
					btn_pencil.setText("标注");
				}
			}
		});
		
	    ll=(LinearLayout)findViewById(R.id.taglist);//底部横向滚动控件，用于显示各标签内容；
		DatabaseHelper helper=new DatabaseHelper(getBaseContext());//创建SQLite数据库对象，从数据库装载数据；
		db=helper.getWritableDatabase();
		// Ordering by _id lists the notes in the order their rows were stored.
		Cursor cur=db.rawQuery("select * from course_design where pid=? order by _id",new String[]{pid});//按pid直接查询记录；
		//将查询到的每条标签内容，重新加入新的textview，供用户查看；
		while(cur.moveToNext()){
			//通过布局加载器从布局listborder.xml中创建线性布局；
			LayoutInflater inflater=(LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView=inflater.inflate(R.layout.listborder, null);
			LinearLayout p_llt=(LinearLayout)itemView.findViewById(R.id.listborder);//父布局对象；
			
			//父布局的id设为server_design_id，文本控件的id在其基础上加1000；
			int designId=cur.getInt(cur.getColumnIndex("server_design_id"));
			// Each item takes the server design id as the layout's view id and id+1000 as its
			// text's id. For example, design 7 gives ids 7 and 1007, so the two views of one row
			// get distinct ids derived from the same number.
			p_llt.setId(designId);
			
			//设置内容，html格式存储，故使用字符串布局控件即可；
			TextView tv=(TextView)itemView.findViewById(R.id.listborderText);
			tv.setId(designId+1000);
			tv.setText(Html.fromHtml(cur.getString(cur.getColumnIndex("content"))));
			ll.addView(itemView);//横向滚动控件添加该布局控件；
		}
		// The list is built only once, so the cursor, database and helper are all closed as soon
		// as the views exist.
		cur.close();
		db.close();
		helper.close();
	}
	
	/**
	 * actionBar上加入转播菜单项，标题为当前转播状态；
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the value onOptionsItemSelected switches on. The item's title is the
		// current relay state, so it reads either the start text or the stop text.
		menu.add(0, 1, 1, zhuanboTitle);
		return true;
	}
	
	/**
	 * actionBar上菜单项的点击项目判断；
	 * 点击返回键，则关掉该activity；点击转播菜单项，则开始或停止转播；
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			//开始/停止转播
		case 1:
			// Relaying needs both a configured address and a live server connection. If either is
			// missing, a toast is shown and the state is left unchanged.
			if(declare.getAdd_zhuanbo().equals("")){
				Toast.makeText(getApplicationContext(), "请先设置转播地址~", Toast.LENGTH_SHORT).show();
				break;
			}
			if(!declare.isConnected()){
				Toast.makeText(getApplicationContext(), "无法连接互动服务器~", Toast.LENGTH_SHORT).show();
				break;
			}
    	    // The title sets the direction. The start title launches a timer that fires at once
    	    // and then every ScreenShotPeriod, and switches both the item title and the shared
    	    // state to the stop title, so the other screen's onStart resumes relaying.
    	    if(item.getTitle().equals("开始转播")){
    			timer=new Timer();
    			timer.schedule(new TimerTask() {
    				public void run() {
    					Message message= new Message();
    					message.what = 1;
    					handler.sendMessage(message);
    				}
    			},0, Constant.ScreenShotPeriod);
    			item.setTitle("停止转播");
    			declare.setZhuanboState("停止转播");
    		}
    	    else{
    	    	// Stopping cancels the timer, then closes and nulls the socket under the class
    	    	// lock, so the next ServerThread opens a fresh connection.
    	    	timer.cancel();
    	    	synchronized (ShowDesignActivity.class) {
    	    		if(socketFile!=null){
    	    			socketFile.closeSocket();
    	    		}
    	    		socketFile=null;
    	    	}
    			item.setTitle("开始转播");
    			declare.setZhuanboState("开始转播");
    	    }
			break;
		case android.R.id.home:
			finish();
    	    break;
		default:
			break;
		}
		return true;
	}
	
	//定时截取并发送屏幕图到服务器，由定时器控制；
			private Bitmap shot() {
				View dView=getWindow().getDecorView();//获取当前的屏幕rootView；
				Display display = getWindowManager().getDefaultDisplay();//获取当前显示对象；
				dView.layout(0, 0, display.getWidth(), display.getHeight());//建立当前布局；
				dView.setDrawingCacheEnabled(true);
				Bitmap bmp = Bitmap.createBitmap(dView.getDrawingCache());//获取当前屏幕图并创建图像；
				dView.destroyDrawingCache();
				// Millisecond timestamps keep the names distinct between captures, e.g.
				// tempShot/12345.png.
				String fileName=saveDir+"tempShot/"+System.currentTimeMillis()+".png";//当前时间戳为屏幕图文件名；
				File bitmapFile = new File(fileName);
				// 打开文件输出流，并进行compress
				if (!IOUtil.savePng(bmp, bitmapFile)) {
					return bmp;
				}
				//调用线程方法，向服务器传递图片；
				new ServerThread(fileName);
				//记录图片文件名以便最后方法OnStop中删除；
				listShotPngName.add(fileName);
				bmp.recycle();
				return bmp;
			}
	/**
	 * The thread starts itself in its constructor. run holds the class lock while it lazily
	 * creates the shared socket and sends the file. As a result, uploads from overlapping captures
	 * go out one at a time and cannot interleave with the stop branch closing the socket.
	 */
	class ServerThread extends Thread{
		private String fileName;
		public ServerThread(String fileName){
			this.fileName=fileName;
			this.start();
		}		
		public void run() {
			synchronized (ShowDesignActivity.class) {
				if(socketFile==null){
					socketFile=new SocketFile(context);
				}
				socketFile.sendFile(fileName);
			}
		}
	}
	
	//定时器触发的动作；
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					//当为1时，传递当前屏幕，进行转播；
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
	 * 删除临时截屏文件；结束定时器；
	 */
	@Override
	protected void onStop() {
		// Deletes every recorded capture file, then cancels the timer. The relay state in Declare
		// is left as it is, so onStart can resume relaying.
		for(String name:listShotPngName){
			new File(name).delete();
		}
		if(timer!=null){
			timer.cancel();//结束定时器；
		}
		super.onStop();
	}
	//正在转播时开启定时器，每隔ScreenShotPeriod时段截屏一次；
		@Override
		protected void onStart() {
			// Reloads the shared relay state on every start. The stop title means relaying was
			// left on, so a new timer resumes captures immediately.
			declare=(Declare)getApplicationContext();
			zhuanboTitle=declare.getZhuanboState();
			if(zhuanboTitle.equals("停止转播")){
				timer=new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						Message message= new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				},0, Constant.ScreenShotPeriod);
			}	
			super.onStart();
		}	
}
