/*
 * Builds a course package from a recorded folder and hands it to HttpMultipartPost. upload opens
 * the database into static fields, and startUploadTip checks the network and the record's userid
 * before asking the user to confirm. startUpload then works on a new thread: it deletes .raw
 * files, writes the record and its detail rows as two XML files, zips the folder and posts a
 * message. handler, on the thread that owns it, starts the upload task or shows a missing-folder
 * toast. It then cancels the dialog and closes the database. db, helper and progressDialog are
 * static and shared by all these steps, so only one upload should be in flight at a time.
 */
package zhang.zhe.tingke.upload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zhang.zhe.tingke.R;
import zhang.zhe.tingke.util.DatabaseHelper;
import zhang.zhe.tingke.util.Declare;
import zhang.zhe.tingke.util.XmlUtil;
import zhang.zhe.tingke.util.ZipCompressor;

public class Upload {
	/**
	 * Copied once when the class loads, so Declare.context must already be set by then.
	 */
	private static Context context = Declare.context;
	private static SQLiteDatabase db;
	private static DatabaseHelper helper;
	/**
	 * Ends with "/", so a pDir such as "lesson1/" is appended directly.
	 */
	private static String saveDir = Environment.getExternalStorageDirectory()
			.getPath() + "/tingke/";
	private static ProgressDialog progressDialog;

	/**
	 * The no-argument Handler binds to the Looper of the thread that loads this class, so the
	 * class must first be used on the main thread.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// msg.obj is "pDir#id"
				String[] arr = msg.obj.toString().split("#");
				String pDir = arr[0];
				// The trailing separator is dropped: "lesson1/" gives "lesson1" and the file
				// ".../tingke/lesson1.zip", the same name startUpload zipped to.
				String fileName = pDir.substring(0, pDir.length() - 1);
				String filePath = saveDir + fileName + ".zip";
				try {
					HttpMultipartPost task = new HttpMultipartPost(context,
							filePath, arr[1]);
					// Runs with no arguments because doInBackground ignores its parameters.
					task.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				Toast.makeText(context, "顶级文件夹不存，可能已被删除~",
						Toast.LENGTH_LONG).show();
				break;
			}
			// Runs for every message, including what 2 right after the task starts; the task opens
			// its own DatabaseHelper for its update.
			progressDialog.cancel();
			helper.close();
			db.close();
			super.handleMessage(msg);
		}
	};

	/**
	 * pDir is a folder under saveDir that ends with a separator, and id is the course_record _id.
	 * moban picks the detail table and isUploaded picks the tip text. The database opened here is
	 * closed in handler once the worker posts its message.
	 */
	public static void upload(String pDir, String id, int moban,
			boolean isUploaded) {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		startUploadTip(pDir, id, moban, isUploaded);
	}

	private static void startUploadTip(final String pDir, final String id, final int moban, boolean isUploaded) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			// id must match a row, because getInt reads the first row without checking
			// moveToFirst.
			Cursor cursor = db.rawQuery("select userid from course_record where _id=?",
					new String[]{id});
			cursor.moveToFirst();
			// userid is a TEXT column; a stored "0" reads as 0 and blocks the upload.
			if (cursor.getInt(0) == 0)
				Toast.makeText(context, "请您登录后再进行上传的操作~", Toast.LENGTH_LONG).show();
			else{
				String tip = (isUploaded)?context.getResources().getString(R.string.upload_long_time_tip):
					context.getResources().getString(R.string.upload_long_time);
				new AlertDialog.Builder(context)
				.setTitle(R.string.upload_confirm)
				.setMessage(tip)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton(R.string.upload_next_time, null)
				.setPositiveButton(R.string.upload_sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the positive button leads to packaging; the negative button
								// does nothing.
								startUpload(pDir,id,moban);
							}
						}).show();
			}
		} else
			Toast.makeText(context, R.string.no_network_connection,
					Toast.LENGTH_LONG).show();
	}
	private static void startUpload(final String pDir, final String id, final int moban) {
		// Shown before the worker starts and cancelled by handler once the worker posts its
		// message.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在生成听课包，请稍后~");
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread() {
			public void run() {
				// Maps the template to a detail table: 2 or 4 uses detail_2, 5 or 6 uses detail_5,
				// and any other value uses detail_1; e.g. template 6 reads course_record_detail_5.
				String tableName = DatabaseHelper.TABLENAMERECORDDETAIL_1;
				if(moban == 2 || moban == 4){
					tableName = DatabaseHelper.TABLENAMERECORDDETAIL_2;
				}
				if(moban == 5 || moban == 6){
					tableName = DatabaseHelper.TABLENAMERECORDDETAIL_5;
				}
				
				Cursor cursor = db.rawQuery("select * from "
						+ DatabaseHelper.TABLENAMERECORD + " where _id=?",
						new String[] { id });
				cursor.moveToFirst();
				String fileName = pDir.substring(0, pDir.length() - 1);
				// When the folder is gone, message 3 is sent instead, and handler shows the
				// "folder deleted" toast.
				if (new File(saveDir + pDir).exists()) {
					File dir = new File(saveDir + pDir);
					File[] files = dir.listFiles();
					for (int i = 0; i < files.length; i++) {
						// Deletes any file whose name contains ".raw" after its first character,
						// e.g. "a.raw", while a file named just ".raw" is kept.
						if (files[i].getName().lastIndexOf(".raw") > 0)
							files[i].delete();
					}
					String[] courseColumn = new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseColumn[i] = cursor.getColumnName(i);
					}
					Document doc = null;
					Element root = null;
					Element element;
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						doc = builder.newDocument();
						root = doc.createElement("course");
						doc.appendChild(root);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					// Each course_record column becomes a child element named after the column,
					// with the column's string value as its text.
					for (int i = 0; i < courseColumn.length; i++) {
						element = doc.createElement(courseColumn[i]);
						element.setTextContent(cursor.getString(cursor
								.getColumnIndex(courseColumn[i])));
						root.appendChild(element);
					}
					Element deviceIdElement = doc.createElement("deviceId_IMEI");
					deviceIdElement.setTextContent(((TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getDeviceId());
					root.appendChild(deviceIdElement);
					// Both XML files are written into the folder before compress, so the zip
					// includes them.
					XmlUtil.saveXml(saveDir + pDir + "course_record.xml", doc);
					// Detail rows are linked to the record through pid equal to the record _id.
					cursor = db.rawQuery("select * from " + tableName + " where pid=?",new String[]{id});
					String[] courseDetailColumn = new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						courseDetailColumn[i] = cursor.getColumnName(i);
					}
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						doc = builder.newDocument();
						root = doc.createElement("courseDetail");
						doc.appendChild(root);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					// The cursor starts before the first row; with no rows the courseDetail root
					// stays empty.
					while (cursor.moveToNext()) {
						element = doc.createElement("detail");
						for (int i = 0; i < courseDetailColumn.length; i++) {
							// Each column of a detail row becomes an attribute of its detail
							// element.
							element.setAttribute(courseDetailColumn[i],
									cursor.getString(cursor
											.getColumnIndex(courseDetailColumn[i])));
						}
						root.appendChild(element);
					}
					XmlUtil.saveXml(saveDir + pDir + "course_record_detail.xml",
							doc);
					// Zips to the same saveDir + fileName + ".zip" path that handler passes to the
					// upload task.
					ZipCompressor zc = new ZipCompressor(saveDir + fileName
							+ ".zip");
					zc.compress(saveDir + pDir);
					Message message = new Message();
					message.what = 2;
					// handler splits this on '#', so pDir must not contain '#'.
					message.obj = pDir + "#" + id;
					handler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
				}
			};
		}.start();
	}
}
