/*
 * Lets the user edit settings kept in the "UserInfo" SharedPreferences: the relay address, a
 * template number from 1 to 6 and push on or off. It also changes the password through a server
 * request, refreshes cached school and outline XML files, and runs a periodic screen relay. Most
 * widget listeners only stage edits on the shared editor, and the OK button commits them, updates
 * the application-wide Declare object and starts or stops push. A Timer posts ticks to handler so
 * shot() runs on the UI thread, and each saved PNG goes to a ServerThread that uses one static
 * SocketFile under a lock on the class. onStart restarts the timer when Declare says the relay is
 * running, and onStop cancels it and deletes the captures.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import zhang.zhe.tingke.listener.OnChangedListener;
import zhang.zhe.tingke.service.Utils;
import zhang.zhe.tingke.util.Constant;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.HttpUtil;
import zhang.zhe.tingke.util.IOUtil;
import zhang.zhe.tingke.util.SocketFile;
import zhang.zhe.tingke.view.SlipButton;

public class SettingActivity extends Activity {
	private EditText et_zhuanbo;
	private RadioGroup group;
	private RadioButton rb_btn1, rb_btn2, rb_btn3, rb_btn4, rb_btn5, rb_btn6;
	private Button btn_setting, btn_check_new, btn_share, btn_about_us,
			btn_update_log, btn_modi_password;
	private CheckBox cb_school, cb_outline;
	private SlipButton mSlipButton;
	private TextView tv_customTitle;

	/**
	 * Application object, cast in onStart, which runs after onCreate, so it is set before any
	 * listener can fire; holds the relay address, the connection flag and the relay state label.
	 */
	private Declare declare;

	private SharedPreferences spLoginStat;
	/**
	 * Single editor created in onCreate; the push and template listeners only put values on it,
	 * and those reach storage when the OK button calls commit.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Shared by the password flow and the update flow; each callback dismisses whichever dialog
	 * was assigned last.
	 */
	private ProgressDialog progressDialog;
	/**
	 * 屏幕截取保存路径
	 */
	private String saveDir = Environment.getExternalStorageDirectory()
			.getPath() + "/tingke/";
	/**
	 * 保存所有截图文件路径名的集合
	 */
	private List<String> listShotPngName = new ArrayList<String>();
	/**
	 * 用于发送截图
	 */
	private static SocketFile socketFile;
	/**
	 * A fresh Timer is made on each start, from the menu or from onStart, because a cancelled
	 * Timer cannot schedule again.
	 */
	private Timer timer;
	/**
	 * Relay state label copied from Declare in onStart and used as the menu item title, so the
	 * item shows the start or the stop label.
	 */
	private String zhuanboTitle;
	/**
	 * Last values typed into the password dialog, kept so reopening it refills the fields;
	 * new_password is also what gets stored on success.
	 */
	private String orgi_password = "", new_password = "", new_password1 = "";

	/**
	 * Application context, used to read the api_key metadata and to build the shared SocketFile.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		context = getApplicationContext();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// 找到要操作的View对象
		et_zhuanbo = (EditText) findViewById(R.id.et_zhuanbo);

		btn_setting = (Button) findViewById(R.id.btn_ok);
		group = (RadioGroup) findViewById(R.id.rg_moban);
		rb_btn1 = (RadioButton) findViewById(R.id.rb_moban1);
		rb_btn2 = (RadioButton) findViewById(R.id.rb_moban2);
		rb_btn3 = (RadioButton) findViewById(R.id.rb_moban3);
		rb_btn4 = (RadioButton) findViewById(R.id.rb_moban4);
		rb_btn5 = (RadioButton) findViewById(R.id.rb_moban5);
		rb_btn6 = (RadioButton) findViewById(R.id.rb_moban6);
		btn_modi_password = (Button) findViewById(R.id.btn_modi_password);
		// An empty static userId means no logged-in user, so the password option is hidden.
		if (Declare.userId.equals("")) {
			btn_modi_password.setVisibility(View.GONE);
		}
		btn_modi_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = View.inflate(SettingActivity.this,
						R.layout.modi_password, null);
				final EditText et_orgi_password = (EditText) view
						.findViewById(R.id.et_orgi_password);
				final EditText et_new_password = (EditText) view
						.findViewById(R.id.et_new_password);
				final EditText et_new_password1 = (EditText) view
						.findViewById(R.id.et_new_password1);
				// Prefilling with the last attempt means a rejected entry does not force the user
				// to retype everything.
				et_orgi_password.setText(orgi_password);
				et_new_password.setText(new_password);
				et_new_password1.setText(new_password1);
				new AlertDialog.Builder(SettingActivity.this)
						.setTitle("修改密码")
						.setView(view)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										orgi_password = et_orgi_password
												.getText().toString();
										new_password = et_new_password.getText()
												.toString();
										new_password1 = et_new_password1
												.getText().toString();
										// Checks run in order: empty original, empty new, empty
										// repeat, then mismatch. The first failure shows one toast
										// and stops, and only input that passes all four is sent.
										if (orgi_password.equals("")) {
											Toast.makeText(SettingActivity.this,
													"原密码不能为空", Toast.LENGTH_SHORT)
													.show();
										} else if (new_password.equals("")) {
											Toast.makeText(SettingActivity.this,
													"新密码不能为空", Toast.LENGTH_SHORT)
													.show();
										} else if (new_password1.equals("")) {
											Toast.makeText(SettingActivity.this,
													"重复密码不能为空",
													Toast.LENGTH_SHORT).show();
										} else if (!new_password
												.equals(new_password1)) {
											Toast.makeText(SettingActivity.this,
													"两次密码输入不一致",
													Toast.LENGTH_SHORT).show();
										} else {
											String url = "http://tingke.example/tingke/user/setPassword.json";
											progressDialog = new ProgressDialog(
													SettingActivity.this);
											progressDialog.setMessage("修改中，请稍后~");
											progressDialog.setCancelable(false);
											progressDialog.show();
											// Server parameters: pw is the current password, newpw
											// the new one and uid the logged-in user's id.
											Map<String, String> map = new HashMap<String, String>();
											map.put("pw", orgi_password);
											map.put("newpw", new_password);
											map.put("uid", Declare.userId);
											// The request runs on its own thread; its reply is read on the UI thread.
											new Thread() {
												public void run() {
													String response = null;
													try {
														// 提交
														response = HttpUtil.postRequest(url, map);
													} catch (Exception e) {
														e.printStackTrace();
													}
													// Final copy so the UI runnable can capture it; it
													// stays null when the request threw.
													final String reply = response;
													runOnUiThread(new Runnable() {
														public void run() {
															try {
																// Any parse or lookup failure here is caught below,
																// and finally always dismisses the progress dialog.
																JSONObject jsonObj = new JSONObject(reply);
																// success is compared as a string. "false" shows the
																// server's error text, "true" saves the password,
																// and any other value does neither.
																if (jsonObj.getString("success")
																		.equals("false")) {
																	Toast.makeText(
																			getBaseContext(),
																			jsonObj.getString("error"),
																			Toast.LENGTH_SHORT)
																			.show();
																} else if (jsonObj.getString(
																		"success").equals(
																		"true")) {
																	Toast.makeText(
																			SettingActivity.this,
																			"恭喜您，修改成功！",
																			Toast.LENGTH_SHORT)
																			.show();
																	// Stores the new password in UserInfo through its
																	// own editor, committed at once and apart from the
																	// staged settings editor.
																	SharedPreferences.Editor edt = spLoginStat
																			.edit();
																	edt.putString("password",
																			new_password);
																	edt.commit();
																}
															} catch (JSONException e) {
																e.printStackTrace();
															} catch (Exception e) {
																e.printStackTrace();
															} finally {
																progressDialog.dismiss();
															}
														}
													});
												}
											}.start();
										}
									}
								}).setNegativeButton("取消", null).setCancelable(false)
						.show();

			}
		});
		btn_update_log = (Button) findViewById(R.id.btn_update_log);
		btn_update_log.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						UpdateLogActivity.class);
				startActivity(i);
			}
		});
		btn_about_us = (Button) findViewById(R.id.btn_about_us);
		btn_about_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						AboutusActivity.class);
				startActivity(i);
			}
		});
		btn_check_new = (Button) findViewById(R.id.btn_check_new);
		btn_check_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "已经是最新版本~",
						Toast.LENGTH_SHORT).show();
			}
		});
		btn_share = (Button) findViewById(R.id.btn_share);
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_SUBJECT,
						"听课大师，推荐大家适用一下");
				intent.putExtra(Intent.EXTRA_TEXT,
						"我发现了一个专门面向教育工作者，非常实用的应用，大家快去下载吧~"
								+ " 下载地址：http://app.mi.com/detail/77568");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getTitle()));
			}
		});
		cb_school = (CheckBox) findViewById(R.id.cb_school);
		cb_outline = (CheckBox) findViewById(R.id.cb_outline);
		mSlipButton = (SlipButton) findViewById(R.id.slipBtn);
		// 从UserInfo的SharedPreferences里面获取push，来设置SlipButton的CheckState
		spLoginStat = getSharedPreferences("UserInfo",
				Context.MODE_PRIVATE);
		editor = spLoginStat.edit();
		// Push counts as on when it has never been saved.
		mSlipButton.setChecked(spLoginStat.getBoolean("push", true));
		mSlipButton.SetOnChangedListener(new OnChangedListener() {
			// Staged only; it is written when the OK button commits.
			public void OnChanged(boolean CheckState) {
				// 在SharedPreferences中来设置push
				editor.putBoolean("push", CheckState);
			}
		});
		et_zhuanbo.setText(spLoginStat.getString("add_zhuanbo", ""));
		// 为模板选择填写默认值
		int moban = spLoginStat.getInt("moban", Constant.defaultMoban);
		switch (moban) {
		case 1:
			rb_btn1.setChecked(true);
			break;
		case 2:
			rb_btn2.setChecked(true);
			break;
		case 3:
			rb_btn3.setChecked(true);
			break;
		case 4:
			rb_btn4.setChecked(true);
			break;
		case 5:
			rb_btn5.setChecked(true);
			break;
		case 6:
			rb_btn6.setChecked(true);
			break;
		}

		// 对模板选择进行监听
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button back to the same 1 to 6 numbering the switch above
				// reads, staged until commit.
				if (checkedId == rb_btn1.getId()) {
					editor.putInt("moban", 1);
				} else if (checkedId == rb_btn2.getId()) {
					editor.putInt("moban", 2);
				} else if (checkedId == rb_btn3.getId()) {
					editor.putInt("moban", 3);
				} else if (checkedId == rb_btn4.getId()) {
					editor.putInt("moban", 4);
				} else if (checkedId == rb_btn5.getId()) {
					editor.putInt("moban", 5);
				} else if (checkedId == rb_btn6.getId()) {
					editor.putInt("moban", 6);
				}
			}
		});
		cb_school.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking only warns about the wait; the download itself starts from the OK
				// button.
				if (isChecked)
					Toast.makeText(getApplicationContext(), "更新学校及教师需要较长时间~",
							Toast.LENGTH_SHORT).show();
			}
		});
		cb_outline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					Toast.makeText(getApplicationContext(), "更新大纲需要较长时间~",
							Toast.LENGTH_SHORT).show();
			}
		});
		// 对设置进行监听
		btn_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The relay address is committed together with every staged edit, such as the push
				// flag and the template.
				String add_zhuanbo = et_zhuanbo.getText().toString();
				editor.putString("add_zhuanbo", add_zhuanbo);
				editor.commit();
				// Declare gets the address and the connected flag set to true, which the relay
				// menu checks before it will start.
				declare.setAdd_zhuanbo(add_zhuanbo);
				// Next, push is bound with the manifest's api_key only when the switch is on and
				// not yet bound, and stopped when the switch is off.
				declare.setConnected(true);

				// 是否接收推送
				if (mSlipButton.isChecked()) {
					// 通过hasBind判断是否已经绑定
					if (!Utils.hasBind(getApplicationContext())) {
						// 使用API-KEY,调用startWork方法，绑定BaiduPushService
						PushManager.startWork(getApplicationContext(),
								0,
								// 云推送平台创建的应用，这里填写该应用的API Key
								Utils.getMetaValue(context,
										"api_key"));
					}
				} else {
					// 取消接收推送
					PushManager.stopWork(getApplicationContext());
				}

				// With either box checked, a blocking dialog shows while a thread downloads;
				// otherwise the screen closes at once.
				if (cb_school.isChecked() || cb_outline.isChecked()) {
					progressDialog = new ProgressDialog(SettingActivity.this);
					progressDialog.setMessage("更新中，请稍后~");
					progressDialog.setCancelable(false);
					progressDialog.show();
					Thread t = new Thread() {
						public void run() {
							// Each download has its own try, so a failure in one is printed and
							// skipped, the other still runs, and the completion message is always
							// sent.
							if (cb_school.isChecked()) {
								try {
									// 读取XML文件内容
									String school = HttpUtil
											.getRequest("http://tingke.example/tingke/school/update.xml");
									// The response overwrites saveDir/school.xml. If the tingke
									// directory is missing, createNewFile throws, the exception is
									// caught, and the old file is left as it was.
									File file = new File(saveDir + "school.xml");
									if (!file.exists()) {
										// 创建文件
										file.createNewFile();
									}
									// 获得文件输出流
									Writer writer = new OutputStreamWriter(
											new FileOutputStream(file), "UTF-8");
									// 写到文件
									writer.write(school);
									// 关闭writer
									writer.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (cb_outline.isChecked()) {
								try {
									// 读取XML文件内容
									String outline = HttpUtil
											.getRequest("http://tingke.example/tingke/outline/update.xml");
									// Same steps as the school download, writing to
									// saveDir/outline.xml.
									File file = new File(saveDir
											+ "outline.xml");
									if (!file.exists()) {
										// 创建文件
										file.createNewFile();
									}
									// 获得文件输出流
									Writer writer = new OutputStreamWriter(
											new FileOutputStream(file), "UTF-8");
									// 写到文件
									writer.write(outline);
									// 关闭writer
									writer.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// what = 1 is the only code updateHandler acts on; it closes the
							// dialog and the screen even when downloads failed.
							Message m = new Message();
							m.what = 1;
							updateHandler.sendMessage(m);
						};
					};
					t.start();
				} else {
					Toast.makeText(getApplicationContext(), "设置成功~",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	/**
	 * Created with the activity instance on the main thread, so handleMessage runs there and can
	 * touch the dialog and finish the activity.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.cancel();
				Toast.makeText(getApplicationContext(), "设置成功~",
						Toast.LENGTH_SHORT).show();
				SettingActivity.this.finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST is the item id the selection handler switches on; its title is the current
		// relay state label.
		menu.add(Menu.NONE, Menu.FIRST, 1, zhuanboTitle);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			// Starting or stopping needs a saved relay address and Declare's connected flag, both
			// set by the OK button.
			if (declare.getAdd_zhuanbo().equals("")) {
				Toast.makeText(getApplicationContext(), "请先设置转播地址~",
						Toast.LENGTH_SHORT).show();
				break;
			} else if (!declare.isConnected()) {
				Toast.makeText(getApplicationContext(), "无法连接转播服务器~",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// A start-label title starts a timer that fires at once and then every
			// Constant.ScreenShotPeriod ms. Each tick posts what = 1 so the capture runs on the UI
			// thread, and the title and Declare state flip so other screens see the relay running.
			if (item.getTitle().equals("开始转播")) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				}, 0, Constant.ScreenShotPeriod);
				item.setTitle("停止转播");
				declare.setZhuanboState("停止转播");
			} else {
				// Stopping cancels the ticks, then closes and clears the shared socket under the
				// same class lock ServerThread uses. A close therefore never interleaves with a
				// send, and the next send opens a new socket.
				timer.cancel();
				synchronized (SettingActivity.class) {
					if (socketFile != null)
						socketFile.closeSocket();
					socketFile = null;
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

	/**
	 * UI-thread target for timer ticks, from either the menu or onStart.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				shot();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 调用此方法截取屏幕
	 */
	private Bitmap shot() {
		// 获取windows中最顶层的view
		View view = getWindow().getDecorView();
		// The display size lays the decor view out full screen before its drawing cache is built.
		Display display = getWindowManager().getDefaultDisplay();

		// 设置view在画布中的显示位置
		view.layout(0, 0, display.getWidth(), display.getHeight());
		// 获取视图中的缓冲
		view.setDrawingCacheEnabled(true);
		// The cache bitmap is copied because destroyDrawingCache releases the cache right after.
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
		// 将视图中的缓冲销毁
		view.destroyDrawingCache();

		// 并保存为PNG图像到本地
		String fileName = saveDir + "tempShot/" + System.currentTimeMillis()
				+ ".png";
		// Path is saveDir/tempShot/<current millis>.png, so two captures in the same millisecond
		// share a name.
		File bitmapFile = new File(fileName);
		// 将位图的压缩信息写入指定的输出流。
		if (!IOUtil.savePng(bmp, bitmapFile)) {
			// A PNG that fails to save is neither sent nor listed. Otherwise its path goes to a
			// self-starting ServerThread and into listShotPngName for deletion in onStop.
			return bmp;
		}

		// 开启一个服务线程，将截屏的内容发送服务器
		new ServerThread(fileName);

		// 将截图路径名存入表
		listShotPngName.add(fileName);

		// 直接调用bitmap的recycle()方法实现内存回收
		bmp.recycle();

		// handler ignores this return value.
		return bmp;
	}

	@Override
	protected void onStop() {
		// Deletes every capture taken by this instance; the list is not cleared, so a later onStop
		// tries them again.
		for (String name : listShotPngName) {
			// 删除所有截图
			new File(name).delete();
		}
		// Ticks stop while the screen is hidden, but Declare keeps the stop label, so onStart
		// resumes the relay.
		if (timer != null)
			timer.cancel();
		super.onStop();
	}

	@Override
	protected void onStart() {
		// The application context is the Declare instance; its state is reread on each start.
		declare = (Declare) getApplicationContext();
		zhuanboTitle = declare.getZhuanboState();
		// A stop-label state means the relay was running before onStop cancelled the timer, so it
		// is rescheduled the same way the menu does.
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
	 * 负责发送图片的线程
	 */
	class ServerThread extends Thread {
		private String fileName;

		/**
		 * The constructor starts the thread, so callers only construct it.
		 */
		public ServerThread(String fileName) {
			this.fileName = fileName;
			start();
		}

		@Override
		public void run() {
			// The class lock allows one send at a time across all threads. It lazily creates the
			// shared SocketFile, which the stop branch nulls under the same lock.
			synchronized (SettingActivity.class) {
				if (socketFile == null)
					socketFile = new SocketFile(context);
				socketFile.sendFile(fileName);
			}
		}
	}
}
