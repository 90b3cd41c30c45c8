/*
 * Uploads one zip file to the server as a multipart POST on a background thread while a horizontal
 * progress dialog shows the percent sent. onPreExecute builds the dialog, doInBackground sends the
 * file and reads the JSON reply, onProgressUpdate moves the bar, and onPostExecute shows a toast
 * and dismisses the dialog. When the reply holds a serverId other than "0", that id is written
 * into the course_record row whose _id is pid. Any exception on the way leaves a null result,
 * which the final toast reports as a failure.
 */
package zhang.zhe.tingke.upload;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import zhang.zhe.tingke.util.DatabaseHelper;

public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String> {
	Context context;
	long totalSize;
	String filePath;
	String pid;
	ProgressDialog pd;

	public HttpMultipartPost(Context context, String filepath, String pid) {
		this.context = context;
		this.filePath = filepath;
		this.pid = pid;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("Uploading...");
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected String doInBackground(HttpResponse... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost("http://server.example/tingke/cr/upload.json");
		String result = null;
		try {
			CustomMultiPartEntity entity = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Percent is bytes sent over the full entity length, e.g. 512 of 2048
							// bytes gives 25; totalSize is read here, so it must be set before
							// execute starts sending.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});

			entity.addPart("coursePakge", new FileBody(new File(filePath)));
			// Read after addPart so the length includes the file part.
			totalSize = entity.getContentLength();
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			result = EntityUtils.toString(response.getEntity());
			JSONObject json = new JSONObject(result);
			// The cast needs a string serverId; any other type throws and ends in the catch, so
			// the task reports failure.
			String serverId = (String) json.get("serverId");
			// "0" means the server did not assign an id
			if (!serverId.equals("0")) {
				DatabaseHelper helper = new DatabaseHelper(this.context);
				SQLiteDatabase sdb = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("servercourseid", serverId);
				// Rows are matched on _id equal to pid; if none matches, nothing changes.
				sdb.update(DatabaseHelper.TABLENAMERECORD, values, "_id=?",
						new String[] { pid });
			}
		} catch (Exception e) {
			System.out.println(e);
			// Clearing result here makes onPostExecute show the failure toast.
			result = null;
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		pd.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result means the upload or its reply failed.
		Toast.makeText(context, result == null ? "上传失败~" : "上传完成~", Toast.LENGTH_LONG).show();
		pd.dismiss();
	}
}
