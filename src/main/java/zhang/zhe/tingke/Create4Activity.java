/*
 * Runs the live note-taking screen for one class session. It lists the session's outline rows from
 * course_design, lets the user add timestamped tags under a selected row, and attaches photos,
 * drawings, videos and audio clips to whichever tag has focus. Each widget of a tag gets an id
 * equal to a fixed offset plus the tag id, so handlers and saveTags reach sibling widgets by
 * arithmetic instead of holding references. Audio is written by a writer thread into a .raw file,
 * which another thread turns into an .mp3 after stopping. saveTags rewrites the session's database
 * rows on the save button, every five minutes once the first tag exists, and in classOver before
 * the screen finishes.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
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

public class Create4Activity extends Activity {
	/**
	 * Holds tag ids in creation order. saveTags walks it by index and removes the tags it hides,
	 * and the menu's show-all reaches only tags still listed here.
	 */
	private List<Integer> tagContentIdList = new ArrayList<Integer>(); // 记录所生成tag的列表
	/**
	 * Holds the outline row ids built in onCreate (server_design_id + 100000), so a row click can
	 * first clear the highlight on every row.
	 */
	private List<Integer> tagParentLLTIdList = new ArrayList<Integer>();
	private String pid; // 当前课堂的pid
	private String pDir; // 当前课堂照片的文件夹
	/**
	 * A value of 0 means no tag has had focus yet, and the photo, paint and video buttons refuse
	 * to act until a focus listener sets a tag id here.
	 */
	private int photoFocusId = 0; // 当前拍照获得焦点的控件的Id
	/**
	 * Changes only while no clip is recording, so a clip is attached to the tag where it started
	 * even if focus moves during recording.
	 */
	private int audioFocusId = 0; // 当前录音获得焦点的控件的Id
	private int videoFocusId = 0; // 当前拍摄获得焦点的控件的Id
	/**
	 * Declared volatile because the writer thread polls it to end its loop while the UI thread
	 * clears it.
	 */
	private volatile boolean isRecording = false;// 标记是否正在录音
	/**
	 * Holds the thread writing the current .raw file. The stop code joins it so that the file is
	 * closed before conversion starts.
	 */
	private Thread writer;
	private Bitmap photo;
	private ImageButton btn_audio, btn_photo, btn_video, btn_add, btn_xiake,
			btn_save, btn_paint;
	private TextView tv_customTitle;
	private EditText et_tagcontent_3, et_tagcontent_4, et_tagcontent_5;
	private SQLiteDatabase db;
	private DatabaseHelper helper;
	private AudioRecord mRecorder;
	/**
	 * Sized from getMinBufferSize and created together with mRecorder; every writer thread reuses
	 * it.
	 */
	private short[] mBuffer;
	private String photoSaveName, audioSaveName, videoSaveName;// 保存到本地的名字
	private LinearLayout ll;
	private File file;
	/**
	 * onCreate appends pDir to this root, so every media file of one session sits in one folder
	 * and is named by its numeric id.
	 */
	private String saveDir = Environment.getExternalStorageDirectory()
			.getPath() + "/tingke/";
	private NotificationManager nm;
	private Notification m_Notification;
	private Timer timer = new Timer();
	/**
	 * Starts at 1 and rises after each addText, so 1 means no tag exists yet. That case starts
	 * autosave, offers whole-class recording and changes the back-key dialog.
	 */
	private int num = 1; // 标记所生成TAG的数量
	/**
	 * Holds 0 before the first tag. addText and classOver use it to fill in the last tag's
	 * duration, from its shown start time until now.
	 */
	private int prevId; // 标记已生成的TAGID
	/**
	 * Shared id for the media being captured. Starting audio and starting video both set it, and
	 * the video result reads it for the thumbnail, so it must keep the capture's value until
	 * onActivityResult runs.
	 */
	private int id;// 标记当前生成的ID号
	private String outlineid;
	/**
	 * While true, the audio button stops the whole-class recording instead of toggling a clip.
	 */
	private boolean isEntireRecording = false;// 是否是全程录音
	/**
	 * Outline items parsed from the mark XML. Each map holds "name" and "id", and a spinner
	 * selection copies both into the tag.
	 */
	private List<Map<String, Object>> listMarkItems = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private XmlResourceParser xrpMark = null;
	/**
	 * Holds 0 until an outline row is clicked. Afterwards it is the id of that row's tag container
	 * (server_design_id + 1100000), into which addText places new tags.
	 */
	private int nowParentLltID = 0;

	/**
	 * The handler is created in a field initializer on the UI thread, so it runs on the main
	 * looper. The timer posts what=1 here because saveTags reads and changes views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				saveTags("auto save");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs on the Timer's own thread and only posts a message, leaving the save itself to the
	 * handler. A TimerTask can be scheduled only once, and the num == 1 check in addTextTip keeps
	 * to that.
	 */
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	/**
	 * Only onDoubleTap returns true, so onTouchEvent reports true for the second tap of a double
	 * tap. The content field uses this to toggle its rating bar.
	 */
	final GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}
			});

	/**
	 * Expects the extras pid, currenttimemillis and outlineid. It opens the database, wires the
	 * buttons and builds one outline row per course_design record of the pid.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 传过来的课堂的pid
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		pid = bundle.getString("pid");
		// The folder name is also the prefix stored with each media id in the tag fields, as in
		// "|" + pDir + id.
		pDir = bundle.getString("currenttimemillis") + "/";
		outlineid = bundle.getString("outlineid");
		saveDir += pDir;

		helper = new DatabaseHelper(this.getBaseContext());
		db = helper.getWritableDatabase();
		// SimpleAdapter
		if (!outlineid.equals("")) {
			// Characters 2 and 3 of outlineid select the list read from the mark XML, so a
			// non-empty outlineid needs at least four characters. With an empty outlineid the
			// adapter stays null and the tag spinners get no items.
			xrpMark = getResources().getXml(R.xml.mark);
			listMarkItems = XmlUtil.getList(xrpMark, outlineid.substring(2, 4));
			adapter = new SimpleAdapter(this, listMarkItems, R.layout.list2item1,
					new String[] { "name", "id" }, new int[] {
							R.id.objectNAME, R.id.objectID }
					);
		}
		// 按钮
		btn_save = (ImageButton) findViewById(R.id.btn_save);
		btn_add = (ImageButton) findViewById(R.id.btn_add);
		btn_audio = (ImageButton) findViewById(R.id.btn_audio);
		btn_photo = (ImageButton) findViewById(R.id.btn_photo);
		btn_paint = (ImageButton) findViewById(R.id.btn_paint);
		btn_video = (ImageButton) findViewById(R.id.btn_video);
		btn_xiake = (ImageButton) findViewById(R.id.btn_xiake);
		// LinearLayout
		ll = (LinearLayout) findViewById(R.id.taglist);
		// 3、4、5课堂检测
		et_tagcontent_3 = (EditText) findViewById(R.id.et_tagcontent_3);
		et_tagcontent_4 = (EditText) findViewById(R.id.et_tagcontent_4);
		et_tagcontent_5 = (EditText) findViewById(R.id.et_tagcontent_5);

		btn_paint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A drawing gets a new id-named .jpg and reuses request code 1. A saved drawing
				// therefore comes back through the photo branch of onActivityResult and becomes a
				// thumbnail on the focused tag.
				if (photoFocusId == 0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~",
							Toast.LENGTH_LONG).show();
				} else {
					photoSaveName = IOUtil.getTagContentId() + ".jpg";
					file = new File(saveDir, photoSaveName);
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), PaintActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("imgPath", saveDir + photoSaveName);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			}
		});
		// 下课按钮
		btn_xiake.setOnClickListener(new OnClickListener() {

			// Ending the class through this button always goes through the confirmation dialog and
			// then classOver.
			@Override
			public void onClick(View v) {
				// 确定对话框
				new AlertDialog.Builder(Create4Activity.this)
						.setTitle("确定下课了吗？")
						.setMessage("下课后将不能再添加时间点，编辑不受限制~")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNegativeButton("取消", null)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										classOver();
									}
								}).show();
			}
		});
		btn_video.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoFocusId == 0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~",
							Toast.LENGTH_LONG).show();
				} else {
					// Capture is refused while audio records. Otherwise an idle recorder is
					// released and set to null, so the audio button builds a fresh one on its next
					// press.
					if (isRecording) {
						Toast.makeText(getApplicationContext(), "系统正在进行录音~",
								Toast.LENGTH_LONG).show();
					} else {
						if (mRecorder != null) {
							mRecorder.release();
							mRecorder = null;
						}
						// 摄像机捕获视频的模块
						Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						// The id goes into the field, where onActivityResult reads it for the
						// thumbnail and for the entry appended to the tag's video list.
						id = IOUtil.getTagContentId();
						// 视频存放路径
						videoSaveName = id + ".mp4";
						file = new File(saveDir + videoSaveName);
						Uri uri = Uri.fromFile(file);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						// Video capture intent
						startActivityForResult(intent, 2);
					}
				}
			}
		});
		btn_audio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the whole-class recording runs, this button only stops it, whichever tag
				// has focus.
				if (isEntireRecording) {
					stopEntireRecording();
				} else {
					if (audioFocusId == 0) {
						Toast.makeText(getApplicationContext(), "请先选择插入位置~",
								Toast.LENGTH_LONG).show();
					} else {
						// The recorder is built lazily at 16000 Hz, mono, 16-bit. The whole-class
						// recording builds it with the same settings and reuses an existing one.
						if (mRecorder == null) {
							int bufferSize = AudioRecord.getMinBufferSize(16000,
									AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT);
							mBuffer = new short[bufferSize];
							mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
									16000, AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, bufferSize);
						}

						if (isRecording) {
							// 此时正在录音，点击停止
							btn_audio.setImageResource(R.drawable.audio);
							nm.cancel(1);
							// Order matters here. Clearing the flag and stopping the recorder let
							// the writer's loop end, and only then does join return. Joining
							// before clearing the flag would block the UI thread forever.
							isRecording = false;
							mRecorder.stop();
							// The raw file is complete once its writer has closed it.
							try {
								writer.join();
							} catch (InterruptedException e) {
							}
							File file = new File(saveDir, audioSaveName);
							if (file.exists()) {
								// Conversion runs on a separate thread. The thumbnail below plays
								// saveDir + id + ".mp3", which is the file this thread writes.
								new Thread() {
									public void run() {
										FLameUtils lameUtils = new FLameUtils(1,
												16000, 96);
										lameUtils.raw2mp3(saveDir + audioSaveName,
												saveDir
														+ audioSaveName.replace(
																".raw", ".mp3"));
									}
								}.start();
								// 要保存的内容
								photo = BitmapFactory.decodeStream(getResources()
										.openRawResource(R.drawable.mp3));
								ImageView iv_image = new ImageView(
										getApplicationContext());
								// 设置显示图片的大小
								iv_image.setLayoutParams(new LayoutParams(70, 80));
								iv_image.setImageBitmap(photo);
								// The thumbnail's view id is the clip's numeric id. The click and
								// long-click handlers read it back through v.getId() to rebuild
								// the file path.
								iv_image.setId(Integer.parseInt(audioSaveName
										.replace(".raw", "")));
								// 点击播放
								iv_image.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										Uri mUri = Uri.fromFile(new File(saveDir
												+ v.getId() + ".mp3"));
										intent.setDataAndType(mUri,
												"audio/*");
										startActivity(intent);
									}
								});
								// 长按控件后删除
								iv_image.setOnLongClickListener(new OnLongClickListener() {

									@Override
									public boolean onLongClick(final View v) {
										new AlertDialog.Builder(Create4Activity.this)
												.setTitle("确定删除吗？")
												.setMessage("删除后无法恢复~")
												.setIcon(
														android.R.drawable.ic_dialog_info)
												.setNegativeButton("取消", null)
												.setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Confirming hides the thumbnail and deletes the
																// .mp3 if it exists.
																v.setVisibility(View.GONE);
																File file = new File(
																		saveDir + v.getId()
																				+ ".mp3");
																if (file.exists()) {
																	file.delete();
																}
															}
														}).show();

										return true;
									}
								});
								// 其他元素的容器
								LinearLayout t_llOtherElement = (LinearLayout) findViewById(audioFocusId
										+ 390000000);
								t_llOtherElement.addView(iv_image);
								// 对应的EditText
								EditText et_audio = (EditText) findViewById(audioFocusId
										+ 310000000);
								et_audio.setText(et_audio.getText().toString()
										+ "|" + pDir
										+ audioSaveName.replace(".raw", ""));
							}
						}// 此时未录音，点击开始录音
						else {
							// The new clip id names the .raw file before the writer thread opens
							// it. Notification 1 stays until the clip is stopped or the screen is
							// destroyed.
							btn_audio.setImageResource(R.drawable.luyining);
							isRecording = true;
							mRecorder.startRecording();
							id = IOUtil.getTagContentId();
							// 录音结束后，点击播放的文件名
							audioSaveName = id + ".raw";
							startBufferedWrite(new File(saveDir, audioSaveName));
							// 设置通知
							int icon = R.drawable.audio;
							CharSequence tickerText = "听课大师正在录音";
							long when = System.currentTimeMillis();
							m_Notification = new Notification(icon, tickerText,
									when);
							// 设置常驻 Flag
							m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
							// 设置通知不能被清除
							m_Notification.flags |= Notification.FLAG_NO_CLEAR;
							// 在通知栏显示信息
							CharSequence contentTitle = "听课大师正在录音";
							CharSequence contentText = "再次点击录音按钮结束本次录音";
							m_Notification.setLatestEventInfo(
									Create4Activity.this, contentTitle,
									contentText, null);
							nm.notify(1, m_Notification);
						}
					}
				}
			}
		});
		btn_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断焦点
				if (photoFocusId == 0) {
					Toast.makeText(getApplicationContext(), "请先选择插入位置~",
							Toast.LENGTH_LONG).show();
				} else {
					// Drops the previous thumbnail bitmap reference before a new capture.
					destroyImage();
					// 调用照相机的条件
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// A fresh id-named file is deleted and recreated empty, and its Uri goes
						// to the camera as EXTRA_OUTPUT. The field file is what onActivityResult
						// later decodes.
						photoSaveName = IOUtil.getTagContentId() + ".jpg";
						file = new File(saveDir, photoSaveName);
						file.delete();
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(),
										"照片创建失败!", Toast.LENGTH_LONG).show();
								return;
							}
						}
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						startActivityForResult(intent, 1);
					} else {
						Toast.makeText(getApplicationContext(), "sdcard无效或没有插入!",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The session folder has to exist before any capture or recording writes into it.
		File savePath = new File(saveDir);
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		// 添加按钮
		btn_add.setOnClickListener(new addTextTip());

		// "not all" makes saveTags skip the newest tag.
		btn_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 保存
				saveTags("not all");
			}
		});
		// 插入左侧大纲，并绑定时间点
		Cursor c = db.rawQuery(
				"select * from course_design where pid=? order by _id",
				new String[] { pid });
		// Builds one bordered row per course_design record of this pid, in _id order, showing its
		// content as HTML.
		while (c.moveToNext()) {

			LayoutInflater inflater = (LayoutInflater) this
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			// 获得根视图
			View view = inflater.inflate(R.layout.listborder, null);
			LinearLayout p_llt = ((LinearLayout) view
					.findViewById(R.id.listborder));
			// Each row uses this id scheme: row = server_design_id + 100000, its text = row +
			// 10000, and its tag container = row + 1000000. For example, server_design_id 7 gives
			// 100007, 110007 and 1100007.
			final int rowId = c.getInt(c.getColumnIndex("server_design_id")) + 100000;
			p_llt.setId(rowId);
			tagParentLLTIdList.add(rowId);
			final TextView tv = ((TextView) view
					.findViewById(R.id.listborderText));
			tv.setId(rowId + 10000);
			tv.setText(Html.fromHtml(c.getString(c.getColumnIndex("content"))));
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 取消选中状态
					for (int j = 0; j < tagParentLLTIdList.size(); j++) {
						((LinearLayout) findViewById(tagParentLLTIdList.get(j)))
								.setBackgroundResource(0);
					}
					// Maps the clicked text back to its row's container, for example 110007 -
					// 10000 + 1000000 = 1100007, and highlights the row at 100007.
					nowParentLltID = v.getId() - 10000 + 1000000;
					((LinearLayout) findViewById(v.getId() - 10000))
							.setBackgroundResource(R.drawable.layout_border1);
				}
			});
			LinearLayout llt = (LinearLayout) view
					.findViewById(R.id.listborderLlt);
			llt.setId(1000000 + rowId);
			ll.addView(view);
		}
		c.close();
	}

	/**
	 * Stops in the same order as a clip: the flags are cleared and the recorder stopped before the
	 * writer is joined. It is reached only while isEntireRecording is true, which is set only
	 * after mRecorder exists. The result replaces, rather than appends to, the text of
	 * et_entireJourneyRecording, which saveTags stores as entire_record.
	 */
	private void stopEntireRecording() {
		btn_audio.setImageResource(R.drawable.audio);
		nm.cancel(1);
		isRecording = false;
		isEntireRecording = false;
		mRecorder.stop();
		// The raw file is complete once its writer has closed it.
		try {
			writer.join();
		} catch (InterruptedException e) {
		}
		File file = new File(saveDir, audioSaveName);
		if (file.exists()) {
			new Thread() {
				public void run() {
					FLameUtils lameUtils = new FLameUtils(1, 16000, 96);
					lameUtils.raw2mp3(saveDir + audioSaveName,
							saveDir + audioSaveName.replace(".raw", ".mp3"));
				}
			}.start();
			ImageView iv_image = new ImageView(getApplicationContext());
			// 设置显示图片的大小
			iv_image.setLayoutParams(new LayoutParams(70, 80));
			iv_image.setImageBitmap(BitmapFactory.decodeStream(getResources()
					.openRawResource(R.drawable.yinpin)));
			iv_image.setId(Integer.parseInt(audioSaveName.replace(".raw", "")));
			// 点击播放
			iv_image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri mUri = Uri.fromFile(new File(saveDir + v.getId()
							+ ".mp3"));
					intent.setDataAndType(mUri, "audio/*");
					startActivity(intent);
				}
			});
			// 长按控件后删除
			iv_image.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(Create4Activity.this)
							.setTitle("确定删除吗？")
							.setMessage("删除后无法恢复~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											v.setVisibility(View.GONE);
											File file = new File(saveDir
													+ v.getId() + ".mp3");
											if (file.exists()) {
												file.delete();
											}
										}
									}).show();

					return true;
				}
			});
			// 其他元素的容器
			LinearLayout t_llOtherElement = (LinearLayout) findViewById(R.id.entireJourneyRecording);
			t_llOtherElement.addView(iv_image);
			// 对应的EditText
			EditText et_audio = (EditText) findViewById(R.id.et_entireJourneyRecording);
			et_audio.setText(pDir + audioSaveName.replace(".raw", ""));
			// The whole-class row becomes visible once a recording has been saved into it.
			t_llOtherElement.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 添加时间点
	 */
	private void addText() {
		// Builds one tag from listtag2 under the selected outline row and renumbers every child
		// view as an offset plus the new tag id.
		String nowTime = IOUtil.getNowTime();
		LayoutInflater inflater = (LayoutInflater) this
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// 获得根视图
		View view = inflater.inflate(R.layout.listtag2, null);
		EditText et_tagname = (EditText) view.findViewById(R.id.et_tagname);
		TextView tv_tagtime = (TextView) view.findViewById(R.id.tv_tagtime);
		TextView tv_tagminutime = (TextView) view
				.findViewById(R.id.tv_tagminutime);
		TextView tv_tagtypename = (TextView) view
				.findViewById(R.id.tv_tagtypename);
		EditText et_tagtypename_custom = (EditText) view
				.findViewById(R.id.et_tagtypename_custom);
		ImageView iv_tagtype1 = (ImageView) view
				.findViewById(R.id.iv_tagtype_1);
		ImageView iv_tagtype2 = (ImageView) view
				.findViewById(R.id.iv_tagtype_2);
		ImageView iv_tagtype3 = (ImageView) view
				.findViewById(R.id.iv_tagtype_3);
		ImageView iv_tagtype4 = (ImageView) view
				.findViewById(R.id.iv_tagtype_4);
		ImageView iv_tagtype5 = (ImageView) view
				.findViewById(R.id.iv_tagtype_5);
		Spinner markSpanner = (Spinner) view.findViewById(R.id.mark_spanner);
		TextView tv_tagbiaoshi = (TextView) view
				.findViewById(R.id.tv_tagbiaoshi);
		EditText et_tagbiaoshi_id = (EditText) view
				.findViewById(R.id.et_tagbiaoshi_id);
		EditText et_all_tagcontent = (EditText) view
				.findViewById(R.id.et_all_tagcontent);
		EditText et_tagcontent_fansi = (EditText) view
				.findViewById(R.id.et_tagcontent_fansi);
		EditText et_all_tagaudio = (EditText) view
				.findViewById(R.id.et_all_tagaudio);
		EditText et_all_tagphoto = (EditText) view
				.findViewById(R.id.et_all_tagphoto);
		EditText et_all_tagvideo = (EditText) view
				.findViewById(R.id.et_all_tagvideo);
		EditText et_all_type = (EditText) view.findViewById(R.id.et_all_type);
		RatingBar rb_all_tagxx = (RatingBar) view
				.findViewById(R.id.rb_all_tagrating);
		LinearLayout all_llOtherElement = (LinearLayout) view
				.findViewById(R.id.all_otherElement);
		LinearLayout llt_all_parent = (LinearLayout) view
				.findViewById(R.id.llt_all_parent);
		// 当前活动，教师、学生、媒体
		ImageView iv_teacher = (ImageView) view.findViewById(R.id.iv_teacher);
		ImageView iv_student = (ImageView) view.findViewById(R.id.iv_student);
		ImageView iv_meiti = (ImageView) view.findViewById(R.id.iv_meiti);
		// 为控件赋ID
		int id = IOUtil.getTagContentId();
		// 计算上一个时间点的时长
		if (prevId != 0) {
			// Before the new tag takes over, IOUtil.minuTime sets the previous tag's duration from
			// its shown start time to now.
			TextView tvTime = (TextView) findViewById(100000000 + prevId);
			TextView tvMinu = (TextView) findViewById(110000000 + prevId);
			tvMinu.setText(IOUtil.minuTime(tvTime.getText().toString(), nowTime));
		}
		// From here on prevId names this tag, which the next addText or classOver will close.
		prevId = id;
		view.setId(id); // 父视图

		et_tagname.setId(700000000 + id); // 标题，输入（id）
		// The hint carries the running number, for example "3、…" for the third tag. The title's
		// focus listener uses the part up to "、".
		et_tagname.setHint((num) + "、本时间点所属环节等");
		et_tagname.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 标题获得或失去焦点时
				EditText et_temp = (EditText) v;
				String str = et_temp.getHint().toString();
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.layout_border2);
					// 标题为空时自动补全
					if (et_temp.getText().toString().equals("")) {
						// An empty title gets the hint's prefix on focus; for example, hint
						// "3、本时间点所属环节等" gives "3、", with the cursor at the end. On blur, a title
						// that still equals just that prefix is cleared again.
						et_temp.setText(str.substring(0, str.lastIndexOf("、") + 1));
						et_temp.setSelection(et_temp.getText().toString()
								.length());
					}
					// The title id minus 700000000 is the tag id. Photo and video focus follow at
					// once, and audio focus follows only while no clip runs.
					videoFocusId = photoFocusId = (v.getId() - 700000000);
					if (!isRecording) {
						audioFocusId = (v.getId() - 700000000);
					}
				} else {
					v.setBackgroundResource(R.drawable.bg_edittext);
					// 标题焦点消失时，如果没有内容，去除
					if (et_temp.getText().toString()
							.equals(str.substring(0, str.lastIndexOf("、") + 1))) {
						et_temp.setText("");
					}
				}
			}
		});
		tv_tagtime.setText(nowTime); // 时刻（自动显示）
		tv_tagtime.setId(100000000 + id);
		tv_tagminutime.setId(110000000 + id); // 时长
		markSpanner.setId(710000000 + id); // 活动类别含义，大纲
		tv_tagbiaoshi.setId(720000000 + id); // 所选择的大纲项目名字
		et_tagbiaoshi_id.setId(730000000 + id); // 所选择的大纲项目Id
		// Every tag's spinner shares the single adapter built in onCreate, which is null when
		// outlineid was empty.
		markSpanner.setAdapter(adapter);
		// 为Spanner添加监听事件
		markSpanner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// 设置text的值为选中的值
						TextView tv = (TextView) findViewById(parent.getId()
								+ 10000000);
						EditText et = (EditText) findViewById(parent.getId()
								+ 20000000);
						tv.setText(listMarkItems.get(position).get("name")
								.toString());
						et.setText(listMarkItems.get(position).get("id")
								.toString());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		// The hidden activity field collects the letters t, s and m for teacher, student and
		// media, and saveTags stores it as activity_str.
		et_all_type.setId(400000000 + id); // 类别，隐藏，存数据库
		iv_teacher.setId(410000000 + id);
		iv_student.setId(420000000 + id);
		iv_meiti.setId(430000000 + id);
		iv_teacher.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each toggle maps back to the activity field: 410… - 10000000, 420… - 20000000
				// and 430… - 30000000 all give 400000000 + tag id. An icon at alpha 0.2 appends
				// its letter and turns opaque, and any other alpha removes that letter and dims
				// the icon, so the three marks combine freely.
				EditText et = (EditText) findViewById(v.getId() - 10000000);
				if (v.getAlpha() == 0.2f) {
					et.setText(et.getText().toString() + "t");
					findViewById(v.getId()).setAlpha(1.0f);
					Toast.makeText(getApplicationContext(), "已标记为教师活动~",
							Toast.LENGTH_SHORT).show();
				} else {
					et.setText(et.getText().toString().replace("t", ""));
					findViewById(v.getId()).setAlpha(0.2f);
				}
			}
		});
		iv_student.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(v.getId() - 20000000);
				if (v.getAlpha() == 0.2f) {
					et.setText(et.getText().toString() + "s");
					findViewById(v.getId()).setAlpha(1.0f);
					Toast.makeText(getApplicationContext(), "已标记为学生活动~",
							Toast.LENGTH_SHORT).show();
				} else {
					et.setText(et.getText().toString().replace("s", ""));
					findViewById(v.getId()).setAlpha(0.2f);
				}
			}
		});
		iv_meiti.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(v.getId() - 30000000);
				if (v.getAlpha() == 0.2f) {
					et.setText(et.getText().toString() + "m");
					findViewById(v.getId()).setAlpha(1.0f);
					Toast.makeText(getApplicationContext(), "已标记为媒体行为~",
							Toast.LENGTH_SHORT).show();
				} else {
					et.setText(et.getText().toString().replace("m", ""));
					findViewById(v.getId()).setAlpha(0.2f);
				}
			}
		});
		// 记录顺序，记录框，计算顺序
		tv_tagtypename.setId(210000000 + id); // 类别，显示
		et_tagtypename_custom.setId(290000000 + id); // 记录自定义的类别名称
		et_tagtypename_custom.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.layout_border2);
				} else {
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		// The five type icons sit at 220000000 to 260000000 plus the tag id, ten million apart.
		// Each handler can therefore reach the label (210…), the custom field (290…) and its four
		// siblings by arithmetic.
		iv_tagtype1.setId(220000000 + id);
		iv_tagtype2.setId(230000000 + id);
		iv_tagtype3.setId(240000000 + id);
		iv_tagtype4.setId(250000000 + id);
		iv_tagtype5.setId(260000000 + id);
		iv_tagtype1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selecting a dimmed icon sets the label, makes the icon opaque, and shows and
				// focuses the custom field. Clicking it again clears the label and hides the
				// field. Either way its four siblings are dimmed, so at most one type stays
				// selected.
				TextView tv = (TextView) findViewById(v.getId() - 220000000
						+ 210000000);
				EditText et = (EditText) findViewById(v.getId() - 220000000
						+ 290000000);
				if (v.getAlpha() == 0.2f) {
					tv.setText("亮点~");
					Toast.makeText(getApplicationContext(), "亮点~",
							Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				} else {
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				findViewById(v.getId() + 10000000).setAlpha(0.2f);
				findViewById(v.getId() + 20000000).setAlpha(0.2f);
				findViewById(v.getId() + 30000000).setAlpha(0.2f);
				findViewById(v.getId() + 40000000).setAlpha(0.2f);
			}
		});
		iv_tagtype2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 230000000
						+ 210000000);
				EditText et = (EditText) findViewById(v.getId() - 230000000
						+ 290000000);
				if (v.getAlpha() == 0.2f) {
					tv.setText("有疑问~");
					Toast.makeText(getApplicationContext(), "有疑问~",
							Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				} else {
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				// For the second icon (230…), the siblings are one step below and two or three
				// steps above: 220, 240, 250 and 260 million.
				findViewById(v.getId() - 10000000).setAlpha(0.2f);
				findViewById(v.getId() + 10000000).setAlpha(0.2f);
				findViewById(v.getId() + 20000000).setAlpha(0.2f);
				findViewById(v.getId() + 30000000).setAlpha(0.2f);
			}
		});
		iv_tagtype3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 240000000
						+ 210000000);
				EditText et = (EditText) findViewById(v.getId() - 240000000
						+ 290000000);
				if (v.getAlpha() == 0.2f) {
					tv.setText("超赞~");
					Toast.makeText(getApplicationContext(), "超赞~",
							Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				} else {
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				findViewById(v.getId() - 10000000).setAlpha(0.2f);
				findViewById(v.getId() - 20000000).setAlpha(0.2f);
				findViewById(v.getId() + 10000000).setAlpha(0.2f);
				findViewById(v.getId() + 20000000).setAlpha(0.2f);
			}
		});
		iv_tagtype4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 250000000
						+ 210000000);
				EditText et = (EditText) findViewById(v.getId() - 250000000
						+ 290000000);
				if (v.getAlpha() == 0.2f) {
					tv.setText("赞~");
					Toast.makeText(getApplicationContext(), "赞~",
							Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				} else {
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				findViewById(v.getId() - 10000000).setAlpha(0.2f);
				findViewById(v.getId() - 20000000).setAlpha(0.2f);
				findViewById(v.getId() - 30000000).setAlpha(0.2f);
				findViewById(v.getId() + 10000000).setAlpha(0.2f);
			}
		});
		iv_tagtype5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(v.getId() - 260000000
						+ 210000000);
				EditText et = (EditText) findViewById(v.getId() - 260000000
						+ 290000000);
				if (v.getAlpha() == 0.2f) {
					tv.setText("待进步~");
					Toast.makeText(getApplicationContext(), "待进步~",
							Toast.LENGTH_SHORT).show();
					findViewById(v.getId()).setAlpha(1.0f);
					et.setVisibility(View.VISIBLE);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.requestFocusFromTouch();
				} else {
					tv.setText("");
					findViewById(v.getId()).setAlpha(0.2f);
					et.setVisibility(View.INVISIBLE);
				}
				findViewById(v.getId() - 10000000).setAlpha(0.2f);
				findViewById(v.getId() - 20000000).setAlpha(0.2f);
				findViewById(v.getId() - 30000000).setAlpha(0.2f);
				findViewById(v.getId() - 40000000).setAlpha(0.2f);
			}
		});

		// The media lists start empty and grow by "|" + pDir + id entries, while the row at 390…
		// receives the matching thumbnails.
		et_all_tagcontent.setId(300000000 + id); // 纯文字
		et_all_tagaudio.setId(310000000 + id); // audio列表
		et_all_tagphoto.setId(320000000 + id); // 照片列表
		et_all_tagvideo.setId(330000000 + id); // 视频列表
		rb_all_tagxx.setId(340000000 + id); // 评分
		all_llOtherElement.setId(390000000 + id); // 其他元素容器
		llt_all_parent.setId(350000000 + id); // 上层容器
		et_tagcontent_fansi.setId(360000000 + id); // 话语反思
		// editText监听
		et_tagcontent_fansi.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The reflection and content fields also move photo and video focus to their
					// tag, and audio focus too while no clip runs.
					videoFocusId = photoFocusId = (v.getId() - 360000000);
					if (!isRecording) {
						audioFocusId = (v.getId() - 360000000);
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				} else {
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});
		et_all_tagcontent.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					videoFocusId = photoFocusId = (v.getId() - 300000000);
					if (!isRecording) {
						audioFocusId = (v.getId() - 300000000);
					}
					v.setBackgroundResource(R.drawable.layout_border2);
				} else {
					v.setBackgroundResource(R.drawable.bg_edittext);
				}
			}
		});

		// 双击显示或隐藏评分
		et_all_tagcontent.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A double tap on the content field toggles its rating bar at +40000000 (340… +
				// tag id). Returning false still lets the EditText handle the touch for cursor and
				// focus.
				if (gestureDetector.onTouchEvent(event)) {
					RatingBar rb = (RatingBar) findViewById(v.getId()
							+ 40000000);
					if (rb.getVisibility() != View.GONE) {
						rb.setVisibility(View.GONE);
					} else {
						rb.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});

		// nowParentLltID must be non-zero here, which addTextTip checks before calling.
		LinearLayout ll = (LinearLayout) findViewById(nowParentLltID);
		ll.addView(view);
		tagContentIdList.add(id);
		// 获得焦点
		et_tagname.setFocusable(true);
		et_tagname.setFocusableInTouchMode(true);
		et_tagname.requestFocus();
		et_tagname.requestFocusFromTouch();

		// After this step num equals the next tag's number.
		num++;
	}

	/**
	 * 响应返回的内容，存入设备，生成控件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled captures add nothing. Request 1 covers both camera photos and drawings, and
		// request 2 covers video. Other codes, such as 9 from the photo menu, add no thumbnail.
		if (resultCode == Activity.RESULT_OK) {
			// 1标记拍照
			if (requestCode == 1) {
				// 要保存的文件
				if (file != null && file.exists()) {
					// 要保存的内容
					BitmapFactory.Options option = new BitmapFactory.Options();
					// 将图片宽高缩小为原来的1/100
					option.inSampleSize = 100;
					// Asks the decoder for a small thumbnail. BitmapFactory rounds the sample size
					// down to a power of two, so 100 shrinks each side by 64.
					photo = BitmapFactory.decodeFile(file.getPath(), option);
					ImageView iv_image = new ImageView(getApplicationContext());
					// 设置显示图片的大小
					iv_image.setLayoutParams(new LayoutParams(70, 80));
					iv_image.setImageBitmap(photo);
					// The file name without ".jpg" is the numeric id. It serves as the view id and
					// in the "|" + pDir + id entry on the photo list at +320000000.
					iv_image.setId(Integer.parseInt(file.getName().replace(
							".jpg", "")));
					EditText et_photo = (EditText) findViewById(photoFocusId
							+ 320000000);
					et_photo.setText(et_photo.getText().toString() + "|"
							+ pDir + iv_image.getId());
					// 点击显示菜单
					iv_image.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(final View v) {
							ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("ItemName", "直接打开");
							HashMap<String, String> map2 = new HashMap<String, String>();
							map2.put("ItemName", "使用画图板打开");
							listItem.add(map);
							listItem.add(map2);
							String[] from = { "ItemName" };
							int[] to = { android.R.id.text1 };
							// 生成适配器的Item和动态数组对应的元素
							SimpleAdapter adapter = new SimpleAdapter(
									Create4Activity.this, listItem,
									android.R.layout.select_dialog_item, from,
									to);

							// 添加及设置监听器
							ListView mListview = new ListView(
									Create4Activity.this);
							mListview.setAdapter(adapter);
							AlertDialog dialog = new AlertDialog.Builder(
									Create4Activity.this)
									.setIcon(
											android.R.drawable.ic_input_delete)
									.setView(mListview).create();
							mListview
									.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											// Item 0 opens the jpg in an image viewer. Item 1
											// opens the same path in PaintActivity under request
											// 9.
											if (position == 0) {
												Intent intent = new Intent(
														Intent.ACTION_VIEW);
												intent.setDataAndType(
														Uri.fromFile(new File(
																saveDir
																		+ v.getId()
																		+ ".jpg")),
														"image/*");
												startActivity(intent);
												dialog.dismiss();
											} else {
												Intent intent = new Intent();
												intent.setClass(
														getApplicationContext(),
														PaintActivity.class);
												// 单一图片
												Bundle bundle = new Bundle();
												bundle.putString("imgPath",
														saveDir + v.getId()
																+ ".jpg");
												intent.putExtras(bundle);
												startActivityForResult(intent,
														9);
												dialog.dismiss();
											}
										}
									});
							dialog.show();
						}
					});
					// 长按删除
					iv_image.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(final View v) {
							new AlertDialog.Builder(Create4Activity.this)
									.setTitle("确定删除吗？")
									.setMessage("删除后无法恢复~")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setNegativeButton("取消", null)
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													v.setVisibility(View.GONE);
													File file = new File(
															saveDir + v.getId()
																	+ ".jpg");
													if (file.exists()) {
														file.delete();
													}
												}
											}).show();

							return true;
						}
					});
					// The thumbnail goes into the media row of the tag that photoFocusId names
					// when the result arrives.
					LinearLayout t_llOtherElement = (LinearLayout) findViewById(photoFocusId + 390000000);
					// 添加照片
					t_llOtherElement.addView(iv_image);
				}
			}
			// 2标记录像
			else if (requestCode == 2) {
				// Video uses a fixed icon. The field id, set when capture started, supplies both
				// the view id and the stored entry.
				photo = BitmapFactory.decodeStream(getResources()
						.openRawResource(R.drawable.video));
				ImageView iv_image = new ImageView(getApplicationContext());
				// 设置显示图片的大小
				iv_image.setLayoutParams(new LayoutParams(70, 80));
				iv_image.setImageBitmap(photo);
				iv_image.setId(id);
				EditText et_video = (EditText) findViewById(videoFocusId
						+ 330000000);
				et_video.setText(et_video.getText().toString() + "|" + pDir
						+ iv_image.getId());
				// 点击播放
				iv_image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri mUri = Uri.fromFile(new File(saveDir + v.getId()
								+ ".mp4"));
						intent.setDataAndType(mUri, "video/*");
						startActivity(intent);
					}
				});
				// 长按删除
				iv_image.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(final View v) {
						new AlertDialog.Builder(Create4Activity.this)
								.setTitle("确定删除吗？")
								.setMessage("删除后无法恢复~")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setNegativeButton("取消", null)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												v.setVisibility(View.GONE);
												File file = new File(saveDir
														+ v.getId() + ".mp4");
												if (file.exists()) {
													file.delete();
												}
											}
										}).show();

						return true;
					}
				});
				// 其他元素的容器
				LinearLayout t_llOtherElement = (LinearLayout) findViewById(videoFocusId + 390000000);
				// 添加视频
				t_llOtherElement.addView(iv_image);
			}
		}
	}

	// 使用数据流的方法录制音频
	private void startBufferedWrite(final File file) {
		(writer = new Thread(new Runnable() {

			@Override
			public void run() {
				// Writes as long as isRecording is true. read blocks until samples arrive, and
				// each sample is written as two bytes, high byte first, as DataOutputStream does.
				// Clearing the flag and stopping the recorder end the loop.
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					while (isRecording) {
						int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					// Errors are shown through runOnUiThread, since a Toast must be created on the
					// UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Create4Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Flush and close are tried separately, so a flush error still leads to a
					// close before the thread ends and join returns.
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Create4Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(Create4Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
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
	 * Cancels autosave and notification 1 and releases the recorder, then closes the database and
	 * helper. A recording cut off here keeps only its .raw file, since no conversion is started.
	 */
	@Override
	protected void onDestroy() {
		timer.cancel();
		// A recording still running ends with the screen.
		isRecording = false;
		nm.cancel(1);
		if (mRecorder != null) {
			mRecorder.release();
		}
		db.close();
		helper.close();
		super.onDestroy();
	}

	// 释放图片引用
	private void destroyImage() {
		// Only drops the field reference; the bitmap itself is not recycled here.
		if (photo != null && !photo.isRecycled())
			photo = null;
	}

	// 保存当前数量的tag
	private void saveTags(String type) {
		// Session-wide values go to the course_record row whose _id is pid: the whole-class
		// recording path and the three evaluation fields.
		EditText et = (EditText) findViewById(R.id.et_entireJourneyRecording);
		ContentValues values0 = new ContentValues();
		values0.put("entire_record", et.getText().toString());
		values0.put("ev_content_3", et_tagcontent_3.getText().toString());
		values0.put("ev_content_4", et_tagcontent_4.getText().toString());
		values0.put("ev_content_5", et_tagcontent_5.getText().toString());
		db.update("course_record", values0, "_id=?", new String[] { pid });

		// 如果该课堂中已保存tag，将该课堂所有tag都删除，然后再从新生成
		db.delete("course_record_detail_2", "pid=?", new String[] { pid });

		// Detail rows are rebuilt from scratch. Every course_record_detail_2 row of this pid has
		// just been deleted, and the surviving tags are inserted again.
		int total = tagContentIdList.size();

		String tip = "保存成功~";
		// Any type except "all" leaves out the newest tag. For example, with 3 tags the save
		// button and autosave write the first 2, while classOver writes all 3.
		if (!type.equals("all")) {
			// With no tags, total becomes -1 and the loop does not run.
			total--;
		}
		if (type.equals("auto save")) {
			tip = "已自动保存~";
		}

		for (int i = 0; i < total; i++) {
			Boolean t = false;
			int id = tagContentIdList.get(i);
			View view = findViewById(id);
			EditText et_name = (EditText) findViewById(700000000 + id);
			TextView tv_tagbiaoshi = (TextView) findViewById(720000000 + id);
			EditText et_tagbiaoshi_id = (EditText) findViewById(730000000 + id);
			TextView tv_time = (TextView) findViewById(100000000 + id);
			TextView tv_minutime = (TextView) findViewById(110000000 + id);
			TextView tv_typename = (TextView) findViewById(210000000 + id);
			EditText et_typename_custom = (EditText) findViewById(290000000 + id);
			EditText et_all_content = (EditText) findViewById(300000000 + id);
			EditText et_content_fansi = (EditText) findViewById(360000000 + id);
			EditText et_all_audio = (EditText) findViewById(310000000 + id);
			EditText et_all_photo = (EditText) findViewById(320000000 + id);
			EditText et_all_video = (EditText) findViewById(330000000 + id);
			RatingBar rb_all_tagxx = (RatingBar) findViewById(340000000 + id);
			EditText et_all_type = (EditText) findViewById(400000000 + id);
			String activity_str = et_all_type.getText().toString();
			// Relies on the tag layout's nesting: the fourth ancestor of the title must be the
			// outline row (server_design_id + 100000), because its id minus 100000 is stored as
			// server_design_id.
			LinearLayout llt = (LinearLayout) et_name.getParent()
					.getParent().getParent().getParent();
			// 自动隐藏
			if (et_name.getText().toString().trim().equals("")) {
				// Empty titles and zero ratings are hidden on every save, and the menu's show-all
				// brings them back.
				et_name.setVisibility(View.GONE);
			}
			if (rb_all_tagxx.getRating() == 0.0) {
				rb_all_tagxx.setVisibility(View.GONE);
			}

			if (!et_all_content.getText().toString().trim().equals("")
					|| !et_all_audio.getText().toString().equals("")
					|| !et_all_photo.getText().toString().equals("")
					|| !et_all_video.getText().toString().equals("")
					|| rb_all_tagxx.getRating() != 0.0) {
				t = true;
			}
			// 是否考虑隐藏
			if (!t
					&& et_name.getText().toString().equals("")
					&& tv_tagbiaoshi.getText().toString().equals("请选择")
					&& tv_typename.getText().toString().equals("")) {
				// A tag with no content, media, rating, title, outline choice ("请选择" still shown)
				// or type is hidden and removed from tagContentIdList. Decrementing i and total
				// keeps the loop on the element that slid into slot i.
				view.setVisibility(View.GONE);
				tagContentIdList.remove(i);
				total = total - 1;
				i--;
			} else {
				ContentValues values = new ContentValues();
				values.put("pid", pid);
				values.put("name", et_name.getText().toString());
				values.put("biaoshi", tv_tagbiaoshi.getText().toString());
				values.put("biaoshi_id", et_tagbiaoshi_id.getText().toString());
				values.put("time", tv_time.getText().toString());
				values.put("minutime", tv_minutime.getText().toString());
				// typename joins the chosen label and the custom text, for example "亮点~" followed
				// by the user's note.
				values.put("typename", tv_typename.getText().toString()
						+ et_typename_custom.getText().toString());
				String content = et_all_content.getText().toString().trim();
				String content_fansi = et_content_fansi.getText().toString()
						.trim();
				String audio = et_all_audio.getText().toString();
				String photo = et_all_photo.getText().toString();
				String video = et_all_video.getText().toString();
				// The rating is stored as the float's string, for example "3.5" or "0.0".
				String rating = rb_all_tagxx.getRating() + "";
				values.put("content", content);
				values.put("content_fansi", content_fansi);
				values.put("audio", audio);
				values.put("photo", photo);
				values.put("video", video);
				values.put("rating", rating);
				values.put("activity_str", activity_str);
				values.put("server_design_id",
						(llt.getId() - 100000) + "");// 父节点id,关联左侧大纲
				db.insert("course_record_detail_2", null, values);
			}
		}
		Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 重写系统返回监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is always consumed and answered by a dialog. With no tags yet (num == 1), the user
		// either leaves for BrowseActivity or has the session set to is_started "F" and goes to
		// DaitingkeActivity. Otherwise confirming ends the class through classOver.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (num == 1) {
				new AlertDialog.Builder(Create4Activity.this)
						.setTitle("确定转为待听课吗？")
						.setMessage("您尚未添加时间点，需要系统帮您转为待听课吗？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNegativeButton("不了~",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Intent i = new Intent(
												Create4Activity.this
														.getBaseContext(),
												BrowseActivity.class);
										startActivity(i);
										finish();
									}
								})
						.setPositiveButton("转吧~",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ContentValues values = new ContentValues();
										values.put("is_started", "F");
										db.update("course_record", values,
												"_id=?",
												new String[] { pid });
										Intent i = new Intent(
												Create4Activity.this
														.getBaseContext(),
												DaitingkeActivity.class);
										startActivity(i);
										finish();
									}
								}).show();
			} else {
				// 确定对话框
				new AlertDialog.Builder(Create4Activity.this)
						.setTitle("确定返回吗？")
						.setMessage("返回后将不能再添加时间点，编辑不受限制~")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNegativeButton("取消", null)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										classOver();
									}
								}).show();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 下课
	private void classOver() {
		// Stops the five-minute autosave before the final save.
		timer.cancel();
		// 计算时长
		String nowTime = IOUtil.getNowTime();
		// The last tag's duration is closed at the moment the class ends.
		if (prevId != 0) {
			TextView tvTime = (TextView) findViewById(100000000 + prevId);
			TextView tvMinu = (TextView) findViewById(110000000 + prevId);
			tvMinu.setText(IOUtil.minuTime(tvTime.getText().toString(), nowTime));
		}

		// 如果此时正在全程录音，自动关闭
		// A running clip is stopped and kept through its button.
		if (isEntireRecording) {
			stopEntireRecording();
		} else if (isRecording) {
			// performClick runs the audio button's stop branch. That branch writes the clip entry
			// into the tag where it started before saveTags reads the fields. audioFocusId is
			// non-zero here because a clip can only start with a focused tag.
			btn_audio.performClick();
		}

		// 保存
		saveTags("all");
		finish();

		Intent i = new Intent(getBaseContext(), BrowseActivity.class);
		startActivity(i);
	}

	/**
	 * Handles the add button and needs a selected outline row; otherwise it only shows a toast.
	 */
	class addTextTip implements OnClickListener {

		public void onClick(View v) {
			if (nowParentLltID == 0) {
				Toast.makeText(getApplicationContext(), "请先选择插入点~",
						Toast.LENGTH_SHORT).show();
			} else {
				// 当是最初添加的时候，开始每5分钟自动保存，并提示用户是否需要全程录音
				if (num == 1) {
					// Runs for the first tag only. It schedules autosave with a 300000 ms delay
					// and period, and it offers whole-class recording. The dialog does not block,
					// so addText runs right away and an accepted recording starts afterwards.
					timer.schedule(task, 1000 * 60 * 5, 1000 * 60 * 5);
					// 确定对话框
					new AlertDialog.Builder(Create4Activity.this)
							.setTitle("需要全程录音吗？")
							.setMessage("点击确定将直接开始录音，您可以通过停止录音按钮随时停止~")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (mRecorder == null) {
												int bufferSize = AudioRecord
														.getMinBufferSize(
																16000,
																AudioFormat.CHANNEL_IN_MONO,
																AudioFormat.ENCODING_PCM_16BIT);
												mBuffer = new short[bufferSize];
												mRecorder = new AudioRecord(
														MediaRecorder.AudioSource.MIC,
														16000,
														AudioFormat.CHANNEL_IN_MONO,
														AudioFormat.ENCODING_PCM_16BIT,
														bufferSize);
											}

											// The whole-class recording shares the recorder,
											// writer, isRecording flag and notification id 1 with
											// clips. isEntireRecording makes the audio button and
											// classOver stop it through stopEntireRecording.
											isEntireRecording = true;
											btn_audio
													.setImageResource(R.drawable.luyining);
											isRecording = true;
											mRecorder.startRecording();
											id = IOUtil.getTagContentId();
											// 录音结束后，点击播放的文件名
											audioSaveName = id + ".raw";
											startBufferedWrite(new File(
													saveDir, audioSaveName));
											// 设置通知
											int icon = R.drawable.audio;
											CharSequence tickerText = "听课大师正在全程录音";
											long when = System.currentTimeMillis();
											m_Notification = new Notification(
													icon, tickerText, when);
											// 设置常驻 Flag
											m_Notification.flags |= Notification.FLAG_ONGOING_EVENT;
											// 设置通知不能被清除
											m_Notification.flags |= Notification.FLAG_NO_CLEAR;
											// 在通知栏显示信息
											CharSequence contentTitle = "听课大师正在全程录音";
											CharSequence contentText = "再次点击录音按钮结束全程录音";
											m_Notification.setLatestEventInfo(
													Create4Activity.this,
													contentTitle, contentText,
													null);
											nm.notify(1, m_Notification);
										}
									}).show();
				}
				addText();
			}
		}
	}
	
	/**
	 * 添加菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the only entry and is handled in onOptionsItemSelected.
		menu.add(0, 1, 1, "显示全部");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Shows again the titles and rating bars hidden by saveTags or a double tap, but only
			// for tags still listed in tagContentIdList.
			for(int i=0;i<tagContentIdList.size();i++){
				int id = tagContentIdList.get(i);
				//将TAG的标题和rattingbar显示出来
				EditText et_name = (EditText) findViewById(700000000 + id);
				RatingBar rb_all_tagxx = (RatingBar) findViewById(340000000 + id);
				et_name.setVisibility(View.VISIBLE);
				rb_all_tagxx.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
        return true;
	}
}
