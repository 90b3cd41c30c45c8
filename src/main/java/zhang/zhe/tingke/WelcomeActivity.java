/*
 * Splash screen that prepares local storage and push, then tries an automatic login before routing
 * the user. onCreate opens the database, creates the tempShot capture folder and starts the push
 * service if it is not yet bound. It also copies two raw XML resources to external storage on one
 * worker thread and starts thLoadData on another. thLoadData waits SLEEP_SPAN, reads the saved
 * credentials and settings, and logs in through query when the network is up. Each outcome is sent
 * as a message id to StaticHandler, which updates the info text on the UI thread and opens the
 * main screen or the login screen. Offline users with a saved userId go straight to offline mode.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.qihoo.linker.logcollector.LogCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import zhang.zhe.tingke.service.Utils;
import zhang.zhe.tingke.util.Constant;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.HttpUtil;
import zhang.zhe.tingke.util.SocketFile;

public class WelcomeActivity extends Activity{
/**
 * Delay in milliseconds before the login attempt, so the welcome screen shows for about a second
 * before any routing.
 */
private static final int SLEEP_SPAN=1000;

	// 本地存储的目录名称
	private String saveDir = Environment.getExternalStorageDirectory().getPath() + "/tingke/";

	// 屏幕上的信息提示文本框
	private TextView tvInfo;

	// 本地持久存储的用户id
	private String userId;

	// SharedPreferences文件指针变量
	private SharedPreferences spLoginStat;
	private SQLiteDatabase db;
	private DatabaseHelper helper; // SQLite数据库帮助对象
	/**
	 * A static handler that holds the activity only weakly, so a pending message does not keep a
	 * finished activity alive.
	 */
	private Handler handler=new StaticHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		LogCollector.upload(true);
		
        //设置activity背景为空
		getWindow().setBackgroundDrawable(null);
		helper = new DatabaseHelper(getBaseContext());
		db = helper.getWritableDatabase();
		Declare.context=this;
		// 转播时，临时截屏文件目录,没有则创建
		File savePath = new File(saveDir + "tempShot/");
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		

		// 获取当前用户信息
		spLoginStat = getSharedPreferences("UserInfo", MODE_PRIVATE);
		
		// 读取userId出错时，移除该项；
		try {
			// The value read here is discarded; the call only checks that the stored entry can be
			// read as a string. If another type is stored under userId, getString throws and the
			// key is removed.
			spLoginStat.getString("userId", "");
		} catch (Exception e) {
			SharedPreferences.Editor editor = spLoginStat.edit();
			editor.remove("userId");
			editor.commit();
		}

		//设置百度推送api，若已经绑定则不重新初始化；
		if (!Utils.hasBind(getApplicationContext())) 
		{
		PushManager.startWork(getApplicationContext(), 
				0, 
				Utils.getMetaValue(this, "api_key"));
		}
		
		//为了防止文件流操作堵塞，将xml文件复制的操作放入单独线程中完成；
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both copies overwrite school.xml and outline.xml in saveDir on every launch.
				// saveDir already exists because mkdirs above created it as the parent of
				// tempShot.
				initSchoolFile();
		        initOutlineFile();
			}
		}).start();
		tvInfo = (TextView) findViewById(R.id.welcome_info);
		// Login runs off the UI thread because query makes a blocking HTTP request; results come
		// back only through handler messages.
		new Thread(thLoadData).start();
	}

	private void setInfoStr(String s) {
		tvInfo.setText(s);
	}

	private Runnable thLoadData = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(SLEEP_SPAN);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Missing keys default to empty strings, so on a first launch the password is empty
			// and the flow takes the none path to the login screen.
			String username = spLoginStat.getString("username", "");
			String password = spLoginStat.getString("password", "");
			userId = spLoginStat.getString("userId","");
			//推送开关关闭时停止push
			boolean push=spLoginStat.getBoolean("push", true);
			if(!push){
				PushManager.stopWork(getApplicationContext());
			}
			//转播地址初始化-初次为空;
			final Declare declare=(Declare)getApplicationContext();
			declare.setAdd_zhuanbo(spLoginStat.getString("add_zhuanbo", ""));
			ConnectivityManager connectivityManager = (ConnectivityManager) WelcomeActivity.this.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			//如果网络有效
			if (info != null && info.isAvailable()) {
				// 从SharedPreference中获取上次保存的用户名与密码，如果密码不为空则尝试登录
				if (username != null && password != null && !password.equals("")) {
					// Shows the logging-in text before the blocking request starts.
					handler.sendEmptyMessage(R.messageid.auto_login_begin);
					try {
						// query returns null when the reply cannot be parsed, and getString throws
						// when a key is absent. Both cases land in the catch below and route to
						// the login screen.
						JSONObject jsonObj = query(username, password);
						// 登录验证成功，获取用户的userId，以及需要添加和删除的push标签；
						userId = jsonObj.getString("userId");
						String addtags = jsonObj.getString("addtags");
						String deltags = jsonObj.getString("deltags");	           
				    	// Tags arrive as comma-separated text and are split by getTagsList before
				    	// being added to or removed from the push subscription.
				    	PushManager.setTags(getApplicationContext(), getTagsList(addtags));
				        PushManager.delTags(getApplicationContext(), getTagsList(deltags));
						// A userId of two characters or fewer counts as a failed login; for
						// example, an empty id goes to the login screen.
						if (userId.length() > 2) {
							// 静态变量userId赋值，供其他类共享;
							Declare.userId=userId;
							// 将userid为空的听课记录关联到当前userId;
							ContentValues values = new ContentValues();  
							values.put("userid", userId);
							// Records saved while logged out carry an empty userid; this update
							// assigns them to the user who just logged in.
							db.update("course_record",values,"userid=?",new String[]{""});   
							Message msg = new Message();  
							msg.what = R.messageid.auto_login_success;  
							handler.sendMessage(msg); 
						} else {
							handler.sendEmptyMessage(R.messageid.auto_login_none);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(R.messageid.auto_login_none);
					}
				} else {
					handler.sendEmptyMessage(R.messageid.auto_login_none);
				}
			}
			//处于离线状态且登录过,采用上次的userId
			else if(userId.length()>2){
					//静态变量userId赋值，供其他类共享;
					Declare.userId=userId;
					Message msg = new Message();  
					msg.what = R.messageid.auto_login_offline;  
					handler.sendMessage(msg);  
			}
			else {
				handler.sendEmptyMessage(R.messageid.auto_login_none);
			}
		}
	};

	/*
	 * 登录验证；网络可用且已设置转播地址时，定时尝试连接转播服务器
	 */
	private JSONObject query(String username, String password) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("password", password);
		String url = "http://server.example/tingke/appLogin.json";
		
		//验证网络是否通畅;
		ConnectivityManager connectivityManager = (ConnectivityManager) WelcomeActivity.this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		final Declare declare=(Declare)getApplicationContext();
		if (info != null&&info.isAvailable()&&(!declare.getAdd_zhuanbo().equals(""))) {
		final Timer timer=new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				new SocketFile(getApplicationContext());
				if(declare.isConnected()){
					timer.cancel();
				}
			}
		},0, Constant.ScreenShotPeriod);
		}
		try {   
            return new JSONObject(HttpUtil.postRequest(url, map));  
        } catch (JSONException e) {  
        }catch(Exception e){
        	Declare.userId=userId;
        	Message msg = new Message();  
			msg.what = R.messageid.auto_login_offline;  
			handler.sendMessage(msg); 
        }
        
		return null;
	}
	
	/*
	 * 将逗号分隔的字符串拆分为标签集合
	 */
	private List<String> getTagsList(String originalText) {
		List<String> tags = new ArrayList<String>();
		int indexOfComma = originalText.indexOf(',');
		String tag;

		while (indexOfComma != -1) {
			tag = originalText.substring(0, indexOfComma);
			tags.add(tag);
			originalText = originalText.substring(indexOfComma + 1);
			indexOfComma = originalText.indexOf(',');
		}

		tags.add(originalText);
		return tags;
	}
	
	/**
	 * Copies the raw school resource to saveDir/school.xml in 1 KB chunks until read returns -1 at
	 * end of stream. Errors are only printed, which can leave a partial file or none at all.
	 */
	private void initSchoolFile() {
		InputStream is = getResources().openRawResource(R.raw.school);
		try {
			FileOutputStream fos = new FileOutputStream(new File(saveDir + "school.xml"));
			byte buffer[] = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0)
				fos.write(buffer, 0, length);
			fos.flush();
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same copy loop as initSchoolFile, writing the raw outline resource to saveDir/outline.xml.
	 */
	private void initOutlineFile() {
		InputStream is = getResources().openRawResource(R.raw.outline);
		try {
			FileOutputStream fos = new FileOutputStream(new File(saveDir + "outline.xml"));
			byte buffer[] = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0)
				fos.write(buffer, 0, length);
			fos.flush();
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the database and helper opened in onCreate.
	 */
	protected void onDestroy() {
		db.close();
		helper.close();
		super.onDestroy();
	}
	
	private static class StaticHandler extends Handler{
		private WeakReference<Activity> refActivity=null;
		public StaticHandler(Activity activity){
			refActivity=new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {//这里必须为public
			super.handleMessage(msg);
			// The activity is reached through the weak reference set in the constructor.
			WelcomeActivity theActivity=(WelcomeActivity) refActivity.get();
			// 根据消息更新界面
			switch (msg.what) {
			// Each routing case shows a status text, starts the target screen, finishes this one
			// and applies the slide-in animation. Success and offline both open MainActivity; none
			// opens LoginActivity.
			case R.messageid.auto_login_begin:
				theActivity.setInfoStr("正在登录...");
				break;
			case R.messageid.auto_login_success:
				theActivity.setInfoStr("登录成功...");
				Intent intent1 = new Intent();
				intent1.setClass(theActivity, MainActivity.class);
				theActivity.startActivity(intent1);
				theActivity.finish();
				theActivity.overridePendingTransition(R.anim.enter_left_in, R.anim.enter_left_out);
				break;
			case R.messageid.auto_login_none:
				theActivity.setInfoStr("转到登录界面...");
				Intent intent3 = new Intent();
				intent3.setClass(theActivity, LoginActivity.class);
				theActivity.startActivity(intent3);
				theActivity.finish();
				theActivity.overridePendingTransition(R.anim.enter_left_in, R.anim.enter_left_out);
				break;
			case R.messageid.auto_login_offline:
				theActivity.setInfoStr("转到离线模式...");
				Intent intent2= new Intent();
				intent2.setClass(theActivity, MainActivity.class);
				theActivity.startActivity(intent2);
				theActivity.finish();
				theActivity.overridePendingTransition(R.anim.enter_left_in, R.anim.enter_left_out);
				break;
			}
		}
	}
}
