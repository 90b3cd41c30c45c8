/*
 * Lists course records that are not yet started (is_started 'F') through a SimpleAdapter of string
 * maps. A tapped record opens DaitingkeShowActivity and this list closes; a long press deletes a
 * record and its design rows. It carries the same screen-relay machinery as the started-course
 * list: a Timer posts message 1 to a main-thread Handler, shot saves a PNG, and a ServerThread
 * sends it over a static SocketFile guarded by the DaitingkeActivity.class lock. onStart reads the
 * relay state from the Declare application object and restarts the timer if relaying is on; onStop
 * cancels the timer and deletes the saved screenshots.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zhang.zhe.tingke.util.Constant;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.IOUtil;
import zhang.zhe.tingke.util.SocketFile;

public class DaitingkeActivity extends Activity {
	private TextView tv_customTitle;
	private Context context;
	private SimpleAdapter adapter;
	/*转播状态*/
	private Declare declare;
	private Timer timer;// 转播定时器
	private String zhuanboTitle;
	/**
	 * Static and separate from the connection in the other list screen; ServerThread creates it
	 * lazily and the stop branch nulls it, both under this class's lock.
	 */
	private static SocketFile socketFile;
	
	private SQLiteDatabase db;//数据库连接
	private DatabaseHelper helper;
	/**
	 * Each map holds the strings 'name', 'time' and 'id'; reloads clear and refill this same list,
	 * so the adapter sees the change.
	 */
	private List<Map<String, String>> listItems =new ArrayList<Map<String, String>>();
	private String saveDir=Environment.getExternalStorageDirectory().getPath()+"/tingke/";
	private List<String> listShotPngName= new ArrayList<String>();// 存放转播临时截图文件路径
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);//标题栏显示返回

		// The application context is kept for building the SocketFile in ServerThread.
		context=getApplicationContext();
		
		helper =new DatabaseHelper(getBaseContext()); 
		db=helper.getWritableDatabase();
		  
		getListItemFromDB();//建立listItems，并从内部数据库读取数据
		ListView listView=(ListView) findViewById(R.id.listCourseName);
		//SimpleAdapter 专为简单列表里面的item布局，只能填充String或Bitmap
		adapter = new SimpleAdapter(this,
		        listItems,
		        R.layout.list4item1,
		        new String[] { "name","time","id"},//对应HashMap中的name、time和id
		        new int[] {R.id.objectNAME, R.id.objectTIME,R.id.objectID});//对应TextView的ID
		// The two arrays pair by position: name goes to objectNAME, time to objectTIME, and id to
		// objectID in list4item1.
		listView.setAdapter(adapter);
		//将list的item对应上view文件里的id
		
		if (listItems.isEmpty()) {
			Toast.makeText(getApplicationContext(), "暂无内容，快去添加吧~",
					Toast.LENGTH_LONG).show();
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//单击listview项目时

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						/* 跳转到课件打开页面 */
						Intent i = new Intent(getBaseContext(),
								DaitingkeShowActivity.class);
						i.putExtra("id", listItems.get(position).get("id"));// 传递参数id
						startActivity(i);
						// Finishing drops this list from the back stack, so pressing back from the
						// opened screen does not return here.
						finish();// 结束本页面
					}
				});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// 长按时
				new AlertDialog.Builder(DaitingkeActivity.this)
						.setTitle("确定删除吗？")
						.setMessage("删除后无法恢复~")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNegativeButton("取消", null)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										/*删除课件*/
										String pid = listItems.get(position).get("id");
										// Deletes the record and the design rows keyed to the same
										// id, then reloads the list in place.
										db.delete("course_record", "_id=?",
												new String[] { pid });// 删除
										db.delete("course_design", "pid=?",
												new String[] { pid });// 删除
										
										listItems.clear();// 清空原有的列表
										getListItemFromDB();//从数据库查询重新装载列表
			                            adapter.notifyDataSetChanged();
										
									}
								}).show();
				// Consumes the long press, so no click is also delivered.
				return true;
			}
		});
	}



	/**
	 * 从数据库中读取课程信息放入list中
	 */
	private void getListItemFromDB(){
		// Only rows with is_started 'F' are listed, oldest time first.
		Cursor cursor=db.rawQuery("select * "
				+ "from course_record where is_started=?"
				+ " order by time", new String[] { "F" });
		while(cursor.moveToNext()){//取得课件名称
        	Map<String, String> map = new HashMap<String, String>();
        	//学校名称 教师名称 课件标题
        	
        	String name=cursor.getString(cursor.getColumnIndex("schoolname"))
            			+"->"+
            			cursor.getString(cursor.getColumnIndex("teachername"))
            			+"->"+
            			cursor.getString(cursor.getColumnIndex("outlinename"));
        	// The label is school->teacher->outline, plus '->name' only when that column is
        	// non-empty.
        	if (!cursor.getString(cursor.getColumnIndex("name")).equals("")) {
        		name=name+"->"+
        	            cursor.getString(cursor.getColumnIndex("name"));
			}
        	
        	String id=cursor.getString(cursor.getColumnIndex("_id"));
        	// Design presence is found by counting course_design rows for this id, one extra query
        	// per record; any row adds the [教] tag.
        	Cursor cursor2=db.rawQuery("select * from course_design where pid=?", new String[]{id});
        	if (cursor2.getCount()>0) {
				name=name+" [教]";
			}
        	cursor2.close();
        	
        	map.put("time", cursor.getString(cursor.getColumnIndex("time")));
        	map.put("name", name);
        	map.put("id", id);

        	listItems.add(map);             
        }
		cursor.close();
	}
	
	@Override
	protected void onDestroy() {
		
		db.close();
		helper.close();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single item with ID 1, titled with the relay state that onStart read.
		menu.add(Menu.NONE, 1, 1, zhuanboTitle);
	    return true;
	  }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
        case 1://开始或停止转播
        	
        	// Both checks must pass; on either failure a toast is shown and the relay state stays
        	// as it was.
        	if (declare.getAdd_zhuanbo().equals("")) {
    			Toast.makeText(getApplicationContext(), "请先设置转播地址~",
    					Toast.LENGTH_SHORT).show();
    			break;
    		}
    		
    		if (!declare.isConnected()) {
    			//不能连接转播服务器
    			Toast.makeText(getApplicationContext(), "无法连接转播服务器~",
    					Toast.LENGTH_SHORT).show();
    			break;
    		}
    		
    		// The title is the state: start schedules zero-delay periodic captures and flips the
    		// title and Declare to the stop title; any other title stops the relay.
    		if (item.getTitle().equals("开始转播")) {
    			timer = new Timer();
    			timer.schedule(new TimerTask() {
    				public void run() {
    					Message message = new Message();// 新建消息
    					message.what = 1;
    					handler.sendMessage(message);// 发送消息
    				}
    			}, 0, Constant.ScreenShotPeriod);// 立即开始，之后按 ScreenShotPeriod 间隔截屏
    			item.setTitle("停止转播");
    			declare.setZhuanboState("停止转播");
    		} else {// 停止转播
    			timer.cancel();// 取消循环截屏发送的定时器
    			// Shares the lock with ServerThread.run, so closing never overlaps a send, and the
    			// next send reconnects.
    			synchronized (DaitingkeActivity.class) {
    				if (socketFile != null) {// 如果互动socketFile等待时未用到、或已经被释放，则不需要关闭
    					socketFile.closeSocket();
    				}
    				socketFile=null;// “关闭的Socket”不能再发送文件，此处需要释放socketFile
    			}
    			item.setTitle("开始转播");
    			declare.setZhuanboState("开始转播");
    		}
            break;
        case android.R.id.home:
            finish();
            break;
        }
		return true;
	}
	
	/** 截屏线程消息处理 */
    Handler handler = new Handler() {
		// Runs on the main thread, which may read the window's views.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				shot();//截屏并发送图片
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/** 截屏并发送图片 */
	private Bitmap shot(){
		// Forces a full-screen layout of the decor view and copies its drawing cache before the
		// cache is destroyed.
		View view=getWindow().getDecorView();

        Display display = getWindowManager().getDefaultDisplay();
        
		// 获取屏幕宽和高
        view.layout(0, 0, display.getWidth(),display.getHeight());
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
        view.destroyDrawingCache();
        
        String fileName=saveDir+"tempShot/"+System.currentTimeMillis()+".png";
        File bitmapFile=new File(fileName);
        
        // On a failed save the capture is neither sent nor queued for deletion.
        if (!IOUtil.savePng(bmp, bitmapFile)) {
        	return bmp;
        }
        // The thread starts itself in its constructor.
        new ServerThread(fileName);
        
        listShotPngName.add(fileName);
        
        bmp.recycle();

		return bmp;
	}
	
	/** 互动连接服务器及发送文件的线程 */
	class ServerThread extends Thread {
		private String fileName;

		public ServerThread(String fileName) {
			this.fileName = fileName;
			start();
		}

		@Override
		public void run() {
			// Serialises connect and send, so only one thread at a time uses the shared socket.
			synchronized (DaitingkeActivity.class) {
				if (socketFile == null) {// 没有连接
					socketFile = new SocketFile(context);
				}
				socketFile.sendFile(fileName);
			}
		}
	}

	/**
	 * 离开本页面时
	 */
	@Override
	protected void onStop() {

		// Removes every screenshot this instance saved; the relay state itself stays in Declare.
		for (String name : listShotPngName) {
			new File(name).delete();
		}

		// timer is null when relaying never ran while this screen was shown.
		if (timer!=null) {
			timer.cancel();
		}
		super.onStop();
	}

	/**
	 * 进入本页面时
	 */
	@Override
	protected void onStart() {

		// Re-reads the shared relay state on each start, so a relay left on elsewhere resumes
		// capturing here at once.
		declare = (Declare) getApplicationContext();
		zhuanboTitle = declare.getZhuanboState();
		if (zhuanboTitle.equals("停止转播")) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					Message message = new Message();// 新建消息
					message.what = 1;
					handler.sendMessage(message);// 发送消息
				}
			}, 0, Constant.ScreenShotPeriod);// 立即开始，之后按 ScreenShotPeriod 间隔截屏
		}
		super.onStart();
	}
}
