/*
 * Logs a user in against a server, or registers a new one, then opens MainActivity. Login
 * validates the fields, then runs loginPro on a background thread, which returns 1 (no network), 2
 * (success), 3 (error) or 4 (bad credentials). Code 2 is handled in that thread by updating the
 * database and starting MainActivity; other codes go to the handler, which closes the progress
 * dialog and explains the failure. Registration and login both store the account in the UserInfo
 * preferences and move course_record rows marked as not logged in to the new userId. With no
 * network, a skip link opens MainActivity with userId "0".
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.DialogUtil;
import zhang.zhe.tingke.util.HttpUtil;

public class LoginActivity extends Activity {
	private Button btnLogin;
	private TextView btnRegister;
	private TextView tv_tiaoguo;
	private CheckBox chkAutoLogin;
	/**
	 * Set by the first Back press and cleared by a timer after EXIT_TIME_SPAN, so only a second
	 * press within that window exits.
	 */
	private Boolean isExit = false;
	private ProgressDialog progressDialog;
	/**
	 * Milliseconds: 2 * 1000 = 2000.
	 */
	private static final int EXIT_TIME_SPAN = 2 * 1000;
	private EditText etName,etPass;
	private SQLiteDatabase db;
	private DatabaseHelper helper;
	
	private SharedPreferences spLoginStat;
	/**
	 * Filled by registration or by loginPro, then written to preferences, course_record and
	 * Declare.userId.
	 */
	private String userId;
	
	/**
	 * Kept between dialog openings so that a rejected registration shows the same input again next
	 * time.
	 */
	private String reg_username = "",reg_password = "",reg_password1 = "";
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Holds username, password and userId; the fields below are refilled from it.
        spLoginStat = getSharedPreferences("UserInfo", MODE_PRIVATE);  //私有数据
        etName=(EditText) findViewById(R.id.userEditText);//账号
        etPass=(EditText) findViewById(R.id.pwdEditText);//密码
        chkAutoLogin=(CheckBox) findViewById(R.id.autologin);//记住密码
        tv_tiaoguo = (TextView) findViewById(R.id.tvTiaoGuo);
        tv_tiaoguo.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        btnLogin=(Button) findViewById(R.id.btnLogin);//登陆按钮
        btnRegister=(TextView) findViewById(R.id.btnRegister);//注册
        btnRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        
        btnRegister.setOnClickListener(new OnClickListener() { 
            public void onClick(View v) {
            	View view = View.inflate(LoginActivity.this, R.layout.register, null);
            	final EditText et_reg_username = (EditText) view.findViewById(R.id.et_reg_username);
            	final EditText et_reg_password = (EditText) view.findViewById(R.id.et_reg_password);
            	final EditText et_reg_password1 = (EditText) view.findViewById(R.id.et_reg_password1);
            	// 回填上次输入的注册信息
            	et_reg_username.setText(reg_username);
            	et_reg_password.setText(reg_password);
            	et_reg_password1.setText(reg_password1);
            	new AlertDialog.Builder(LoginActivity.this)
                .setTitle("用户注册")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Input is saved before it is checked, and the first failing check
							// (empty username, empty password, empty repeat, mismatch) shows a
							// toast and stops.
							reg_username = et_reg_username.getText().toString();
							reg_password = et_reg_password.getText().toString();
							reg_password1 = et_reg_password1.getText().toString();
							if (reg_username.equals("")) {
								Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
							} else if (reg_password.equals("")) {
								Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
							} else if (reg_password1.equals("")) {
								Toast.makeText(LoginActivity.this, "重复密码不能为空", Toast.LENGTH_SHORT).show();
							} else if (!reg_password.equals(reg_password1)) {
								Toast.makeText(LoginActivity.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
							} else {
								progressDialog = new ProgressDialog(LoginActivity.this);
								progressDialog.setMessage("注册中，请稍后~");
								progressDialog.setCancelable(false);
								progressDialog.show();
								Map<String,String> map = new HashMap<String, String>();
								map.put("username", reg_username);
								map.put("password", reg_password);
								String url = "http://server.example/tingke/appReg.json";//注册地址
								try {
									// The reply's success field decides the outcome: "false" shows
									// the server's error text, and "true" supplies userId; on any
									// other value or an exception, only the progress dialog is
									// dismissed in finally.
									JSONObject jsonObj = new JSONObject(HttpUtil.postRequest(url, map));
									if (jsonObj.getString("success").equals("false")) {
										Toast.makeText(getBaseContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
										progressDialog.dismiss();
									} else if (jsonObj.getString("success").equals("true")) {
										Toast.makeText(LoginActivity.this, "恭喜您，注册成功！已为您自动登录", Toast.LENGTH_SHORT).show();
										userId = jsonObj.getString("userId");
										// Registration stores the password whatever the remember
										// box says.
										SharedPreferences.Editor edt = spLoginStat.edit();
										edt.putString("username", reg_username);
										edt.putString("password", reg_password);
										edt.putString("userId", userId);
										edt.commit();
										// 将未登录时记录的数据归到新用户名下
										ContentValues values = new ContentValues();
										// Rows recorded under the skip marker "0" are moved to the
										// new account.
										values.put("userid", userId);
										db.update("course_record", values, "userid=?", new String[]{"0"});
										Declare.userId = userId;	// 另存于全局变量
										
										// Finishing before starting MainActivity keeps this screen
										// off the back stack.
										Intent intent = new Intent(LoginActivity.this, MainActivity.class);
										LoginActivity.this.finish();
										startActivity(intent);
										overridePendingTransition(R.anim.enter_left_in,R.anim.enter_left_out);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									progressDialog.dismiss();
								}
							}
						}
                    })
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .show();
            }
        });
        
        helper = new DatabaseHelper(this.getBaseContext());
        db = helper.getWritableDatabase();
        
        tv_tiaoguo.setOnClickListener(new OnClickListener() { 
            public void onClick(View v) {
            	new AlertDialog.Builder(LoginActivity.this)   
                .setTitle("确定要强行跳过吗？")    
                .setMessage("强行跳过后，您所记录的数据将仅限于本机使用，无法实现协同评课等高级功能，直至您下次登录之前~")      
                .setIcon(android.R.drawable.ic_dialog_alert)    
                .setNegativeButton("取消", null )   
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
		            		Intent intent=new Intent(LoginActivity.this,MainActivity.class);
		            		// "0" marks data recorded without login; a later login or registration
		            		// moves those rows to the real userId.
		            		intent.putExtra("userId", "0");//固定值0标识未登录
		        			LoginActivity.this.finish();
		        			startActivity(intent); 
		                    overridePendingTransition(R.anim.enter_left_in,R.anim.enter_left_out);
						}
                    }).show();   
            }
        });
        
        // The skip link is made visible only here, when there is no available active network as
        // the screen is created.
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	     if (info == null || !info.isAvailable()) {
			tv_tiaoguo.setVisibility(View.VISIBLE);
	     }
        
        // When remember was off at the last login, the stored password is empty, so only the
        // username comes back.
        etName.setText(spLoginStat.getString("username", null));//记录上次成功登陆账号
        etPass.setText(spLoginStat.getString("password", null));//记录上次登陆密码
        btnLogin.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if(validate()){//对数据有效性检查
            		progressDialog = new ProgressDialog(LoginActivity.this);
            		progressDialog.setMessage("登录中，请稍后~");
            		progressDialog.setCancelable(false);
            		progressDialog.show();
            		// loginPro does the network request on this thread; on success, rows whose
            		// userid is "" or "0" are moved to the new userId before MainActivity starts,
            		// and any other code is passed to the handler.
            		new Thread(){
						@Override
						public void run() {
							int result = loginPro();
							if(result == 2){
								ContentValues values = new ContentValues();
								values.put("userid", userId);
								db.update("course_record", values, "userid=? or userid=?", new String[]{"", "0"});
								Declare.userId = userId;	// 另存于全局变量
								
								Intent intent=new Intent(LoginActivity.this,MainActivity.class);
								intent.putExtra("userId", userId);
			        			LoginActivity.this.finish();//结束LoginActivity
			        			startActivity(intent); 
			                    overridePendingTransition(R.anim.enter_left_in,R.anim.enter_left_out);
							}else{
								Message m = new Message();
								m.what = result;
								handler.sendMessage(m);
							}
						}
            		}.start();
            	}
            }
        });
    }
	//用来显示登录失败的结果
	Handler handler = new Handler(){
		// Receives only codes 1, 3 and 4, since success is handled in the login thread; each
		// closes the progress dialog and shows the matching message.
		public void handleMessage(Message msg) {
			System.out.println("msg.what===" + msg.what);
			switch (msg.what) {
			case 1:
				progressDialog.cancel();
             	DialogUtil.showDialog(LoginActivity.this, "无网络连接~", false);
             	break;
			case 3:
				progressDialog.cancel();
				DialogUtil.showDialog(LoginActivity.this, "服务器响应异常，请稍后再试！", false);
				break;
			case 4:
				progressDialog.cancel();
				DialogUtil.showDialog(LoginActivity.this, "帐号或密码错误，请重新输入！", false);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	//向服务器校验账号密码，返回结果码：1无网络，2成功，3服务器异常，4帐号或密码错误
	private int loginPro() {
		// Starts as success and is downgraded; a missing network gives 1, any exception from the
		// request or JSON gives 3, and a userId of length 2 or less gives 4, so "0" or "12" fail
		// and "123" passes.
		int result = 2;		// 如果是4，则代表帐号或密码错误，请重新输入！
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	     if (info != null && info.isAvailable()) {
	    	 String username=etName.getText().toString();
	 		 String pwd=etPass.getText().toString();
	 		 try {
				JSONObject jsonObj = query(username, pwd);
				userId = jsonObj.getString("userId");	// 给userId赋值
				if (userId.length() > 2) {// 长度不超过2视为登录失败
					// push tags
	        		String addtags = jsonObj.getString("addtags");
	        		String deltags = jsonObj.getString("deltags");
	        		PushManager.setTags(getApplicationContext(), getTagsList(addtags));
	        		PushManager.delTags(getApplicationContext(), getTagsList(deltags));

			 		SharedPreferences.Editor edt=spLoginStat.edit();//编辑私有数据
		 			// With remember checked, all three values are kept; otherwise only the
		 			// username is kept and password and userId are blanked.
		 			if(chkAutoLogin.isChecked()){//如果登录成功后记住密码
		 				edt.putString("username", username);
		 	        	edt.putString("password", pwd);
						edt.putString("userId", userId);
		 			}else{//登录成功后不记住密码
		 				edt.putString("username", username);
		 	        	edt.putString("password", "");
						edt.putString("userId", "");
		 			}
		 			edt.commit();
				} else {
					result = 4;
				}
	 		 } catch (Exception e) {
	 			 result = 3;
	 		 }
	 		 
		}else {
			 result = 1;
		}
        return result;
	}
	
	//验证
	private boolean validate() {
		// Text is trimmed, so a field holding only spaces counts as empty; only the first missing
		// field is reported.
		boolean blnresult = false;
		if(etName.getText().toString().trim().equals("")){
			DialogUtil.showDialog(this, "帐号是必填项！", false);
		}
		else if(etPass.getText().toString().trim().equals("")){
			DialogUtil.showDialog(this, "密码是必填项！", false);
		}else {
			blnresult = true;
		}
		return blnresult;
	}
	
	/**
	 * 访问网站
	 */
	private JSONObject query(String username,String password) throws Exception{
		// Posts the credentials and parses the reply; request and parse errors propagate to
		// loginPro, which turns them into code 3.
		Map<String,String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("password", password);
		String url = "http://server.example/tingke/appLogin.json";//登陆地址
	
		return new JSONObject(HttpUtil.postRequest(url,map));
	}
	
	//设置软件的返回键事件（两次退出）
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press shows a toast and arms a two-second window; a second press inside
		// it finishes the activity and ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(!isExit){
				isExit=true;
				Toast.makeText(this,"再按一次退出听课大师",Toast.LENGTH_SHORT).show();        
				// Each first press schedules its own Timer, whose thread resets isExit.
				new Timer().schedule(new TimerTask() {
					public void run() { 
						isExit=false;
					} 
				}, EXIT_TIME_SPAN);
			} else{
				finish();
				System.exit(0);
			}
		}
		return false;
	}


	protected void onDestroy() {
		// Closes the database opened in onCreate and dismisses any progress dialog still showing.
		db.close();
		helper.close();
		if (progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * 将逗号分隔的文本拆分为tag列表
	 */
	private List<String> getTagsList(String originalText){
		// Splits on each comma and keeps the remainder as the last tag, so "a,b" gives [a, b],
		// "a,,b" gives [a, "", b], and text without commas, even an empty one, gives a single tag.
		List<String> tags = new ArrayList<String>();
		int indexOfComma = originalText.indexOf(',');
		String tag;
		while(indexOfComma != -1){
			tag = originalText.substring(0, indexOfComma);
			tags.add(tag);
			originalText = originalText.substring(indexOfComma + 1);
			indexOfComma = originalText.indexOf(',');
		}
		tags.add(originalText);
		return tags;
	}
	
}
