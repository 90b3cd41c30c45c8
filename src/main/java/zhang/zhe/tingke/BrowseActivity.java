/*
 * Lists the course records marked as started, opens a display screen chosen by the record's moban
 * and design flag on tap, and deletes a record with its folder and detail rows on long press.
 * Screen relaying runs alongside: a Timer fires every Constant.ScreenShotPeriod and posts message
 * 1 to a main-thread Handler. shot captures the window to a PNG, and a ServerThread sends it over
 * a static SocketFile shared under the BrowseActivity.class lock. The relay on/off state lives in
 * the Declare application object, so onStart restarts the timer if relaying was left on, and
 * onStop cancels the timer and deletes the saved PNGs.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zhang.zhe.tingke.adapter.BrowseCourseAdapter;
import zhang.zhe.tingke.entity.Course;
import zhang.zhe.tingke.util.Constant;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.IOUtil;
import zhang.zhe.tingke.util.SocketFile;

/**
 * 浏览页面Activity，显示已开始听课的课件列表
 */
public class BrowseActivity extends Activity {
	private Context context;
	private ProgressDialog progressDialog;
	private BrowseCourseAdapter adapter;
	/* 转播状态 */
	private Declare declare;
	private Timer timer;// 转播定时器
	private String zhuanboTitle;
	/**
	 * Static, so one connection is shared by every instance of this activity; ServerThread creates
	 * it lazily and the stop branch nulls it, both under the BrowseActivity.class lock.
	 */
	private static SocketFile socketFile;
	private List<String> listShotPngName= new ArrayList<String>();// 存放转播临时截图文件路径 

	/**
	 * Backing list of the adapter; reloads clear and refill this same object, so the adapter keeps
	 * seeing the current rows.
	 */
	private List<Course> list = new ArrayList<Course>();

	private SQLiteDatabase db;// 数据库连接
	private DatabaseHelper helper;

	/**
	 * Root folder for course files; each course has a subfolder named by its currenttimemillis
	 * value, and screenshots go to its tempShot subfolder.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath()
			+ "/tingke/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse);
		getActionBar().setDisplayHomeAsUpEnabled(true);// 标题栏显示返回

		context = this;

		helper = new DatabaseHelper(getBaseContext());
		// Opened once here and closed in onDestroy; list loading and deletion both use this
		// connection.
		db = helper.getWritableDatabase();

		getListItemFromDB();// 从数据库读取列表中项目
		ListView listView = (ListView) findViewById(R.id.listCourseName);

		adapter = new BrowseCourseAdapter(context, list);

		listView.setAdapter(adapter);
		// 将list的item对应上view文件里的id

		if (list.isEmpty()) {
			Toast.makeText(getApplicationContext(), "暂无内容，快去添加吧~",
					Toast.LENGTH_LONG).show();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 单击listview项目时

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {

						System.out.println("position===" + position);
						System.out.println("list.get(position).getMoban()=="
								+ list.get(position).getMoban());
						progressDialog = new ProgressDialog(BrowseActivity.this);
						progressDialog.setMessage("读取中，请稍后~");
						progressDialog.setCancelable(false);
						progressDialog.show();

						Intent i = null;
						// Dispatch on moban and haveDesign: for example, moban 2 with a design
						// opens Show4Activity, moban 3 without one opens Show1Activity, and moban
						// 5 or 6 opens Show6Activity either way.
						int moban = list.get(position).getMoban();
						String pid = list.get(position).getId();
						boolean haveDesign = list.get(position).isHaveDesign();

						// 读取“板式”和pid
						// 用于在跳转页面中传输参数用

						if (moban == 1 || moban == 3) {// 根据id进入不同板式的打开页面
							if (haveDesign) {// 如果有“教学设计”要显示，则跳转到对应板式的带“教学设计”的页面
								i = new Intent(context, Show3Activity.class);
							} else {// 如果没有“教学设计”要显示，则跳转到对应板式的不带“教学设计”的页面
								i = new Intent(context, Show1Activity.class);
							}
						} else if (moban == 2 || moban == 4) {
							if (haveDesign) {
								i = new Intent(context, Show4Activity.class);
							} else {
								i = new Intent(context, Show2Activity.class);
							}
						} else if (moban == 5 || moban == 6) {
							if (haveDesign) {
								i = new Intent(context, Show6Activity.class);
							} else {
								i = new Intent(context, Show6Activity.class);
							}
						}

						// The opened screen receives the record's _id under the extra key pid.
						i.putExtra("pid", pid);// 传递参数pid
						startActivity(i);

					}
				});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// 长按时
				// 弹出提示框
				new AlertDialog.Builder(BrowseActivity.this)
						.setTitle("确定删除吗？")
						.setMessage("删除后无法恢复~")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton("取消", null)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										/* 删除课件 */
										String pid = list.get(position).getId();

										// 获取本课件存放时的以时间命名的文件夹 的 名称
										Cursor cursor = db
												.rawQuery(
														"select currenttimemillis from course_record where _id=?",
														new String[] { pid });
										// The folder name is read before the deletes, because the
										// course_record row that holds it is removed just below.
										cursor.moveToFirst();
										String pDir = cursor.getString(0) + "/";
										IOUtil.DeleteFolder(saveDir + pDir);

										// Removes the record and every row keyed to the same id in
										// both detail tables and the design table.
										db.delete("course_record", "_id=?",
												new String[] { pid });// 删除
										db.delete("course_record_detail_1",
												"pid=?", new String[] { pid });// 删除
										db.delete("course_record_detail_2",
												"pid=?", new String[] { pid });// 删除
										db.delete("course_design", "pid=?",
												new String[] { pid });// 删除

										// Refills the same list object, so notifyDataSetChanged on
										// the existing adapter shows the reduced list.
										list.clear();// 清空原有的列表
										getListItemFromDB();// 从数据库查询
										// 重新
										// 装载列表
										adapter.notifyDataSetChanged();
										cursor.close();

									}
								}).show();

				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}

	/**
	 * 从数据库中读取课程信息放入list中
	 */
	private void getListItemFromDB() {
		// Only rows with is_started 'T' are listed, newest time first, with ties broken by the
		// higher _id.
		Cursor cursor = db.rawQuery("select * "
				+ "from course_record where is_started=?" + " order by time desc,_id desc",
				new String[] { "T" });

		// Each label is school->teacher->outline with the '|#|' markers stripped from school and
		// outline, then '->name' only when name is non-empty, then the design and upload tags.
		while (cursor.moveToNext()) {// 取得课件名称
			// 学校名称 教师名称 课件标题

			String name = cursor.getString(cursor.getColumnIndex("schoolname"))
					.replace("|#|", "")
					+ "->"
					+ cursor.getString(cursor.getColumnIndex("teachername"))
					+ "->"
					+ cursor.getString(cursor.getColumnIndex("outlinename"))
							.replace("|#|", "");
			if (!cursor.getString(cursor.getColumnIndex("name")).equals("")) {
				name = name + "->"
						+ cursor.getString(cursor.getColumnIndex("name"));
			}

			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String haveDesign = cursor.getString(cursor
					.getColumnIndex("have_design"));
			// have_design equal to 'T' both adds the [教] tag and sets the Course design flag that
			// picks the screen on tap.
			if (haveDesign.equals("T")) {
				name += " [教]";
			}

			// 是否已经上传课程数据到服务器
			if (cursor.getInt(cursor.getColumnIndex("servercourseid")) != 0) {
				// A non-zero servercourseid marks the course as uploaded.
				name += " [已上传]";
			} else {
				name += " [未上传]";
			}

			String time = cursor.getString(cursor.getColumnIndex("time"));
			String parentDir = cursor
					.getString(cursor.getColumnIndex("currenttimemillis"));
			
			int moban = cursor.getInt(cursor.getColumnIndex("moban"));

			// The Course upload flag is computed by comparing the servercourseid text with "0".
			Course course = new Course(id, name, time, moban,
					haveDesign.equals("T"),
					!cursor.getString(cursor.getColumnIndex("servercourseid")).equals("0"), parentDir);
			list.add(course);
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
		// A single item with ID 1, titled with the relay state read from Declare in onStart.
		menu.add(Menu.NONE, 1, 1, zhuanboTitle);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1:
			// Relaying needs an address and a connection; if either check fails, a toast is shown
			// and neither the title nor the state changes.
			if (declare.getAdd_zhuanbo().equals("")) {
				Toast.makeText(getApplicationContext(), "请先设置转播地址~",
						Toast.LENGTH_SHORT).show();
				break;
			}

			if (!declare.isConnected()) {
				// 不能连接转播服务器
				Toast.makeText(getApplicationContext(), "无法连接互动服务器~",
						Toast.LENGTH_SHORT).show();
				break;
			}

			// The item title doubles as the state: starting schedules the timer with zero delay,
			// then flips both the title and the shared Declare state to the stop title.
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
				// Uses the same lock as ServerThread.run, so the socket is not closed during a
				// send, and the first send after a restart builds a fresh SocketFile.
				synchronized (BrowseActivity.class) {
					if (socketFile != null) {// 如果互动socketFile等待时未用到、或已经被释放，则不需要关闭
						socketFile.closeSocket();
					}
					socketFile = null;// “关闭的Socket”不能再发送文件，此处需要释放socketFile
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
		// Runs on the main thread that created the handler, so the timer thread never touches the
		// views itself.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				shot();// 截屏并发送图片
				break;
			}

			super.handleMessage(msg);
		}
	};

	/** 截屏并发送图片 */
	private Bitmap shot() {
		// Lays the decor view out at full display size and copies its drawing cache into a new
		// Bitmap before destroyDrawingCache releases the cache.
		View view = getWindow().getDecorView();

		Display display = getWindowManager().getDefaultDisplay();

		// 获取屏幕宽和高
		view.layout(0, 0, display.getWidth(), display.getHeight());
		view.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
		view.destroyDrawingCache();

		// One file per capture, named by the current millisecond.
		String fileName = saveDir + "tempShot/" + System.currentTimeMillis()
				+ ".png";
		File bitmapFile = new File(fileName);

		// If saving fails, nothing is sent or recorded for deletion, and the bitmap is returned
		// without being recycled.
		if (!IOUtil.savePng(bmp, bitmapFile)) {
			return bmp;
		}
		// The constructor calls start itself, so creating the thread is enough to send.
		new ServerThread(fileName);

		// Recorded so that onStop can delete the file.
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
			// Holding the class lock across connect and send lets only one thread use the shared
			// socket at a time.
			synchronized (BrowseActivity.class) {
				if (socketFile == null) {// 没有连接
					socketFile = new SocketFile(context);
				}
				socketFile.sendFile(fileName);
			}
		}
	}
	
	/** 离开本页面时 */
	@Override
	protected void onStop() {
		
		// Deletes every screenshot recorded by this instance; the relay state in Declare is kept,
		// so onStart can resume it.
		for (String name : listShotPngName) {
			new File(name).delete();
		}
		
		// timer is null if relaying was never running while this activity was shown.
		if (timer!=null) {
			timer.cancel();
		}
		
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onStop();
	}
	/** 进入本页面时 */
	@Override
	protected void onStart() {
		
		// Declare is the application object; reading the state on every start keeps this screen in
		// step with a relay started or stopped on the other list screen.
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
