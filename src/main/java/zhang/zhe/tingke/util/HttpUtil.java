/*
 * Blocking HTTP helpers on the Apache client. getRequest and postRequest build a request, and
 * execute sends it with a new DefaultHttpClient. execute rejects any status other than 200 and
 * returns the body decoded as UTF-8.
 */
package zhang.zhe.tingke.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 访问服务器：表单POST与GET请求，返回响应正文
 */
public class HttpUtil {
	public static String getRequest(String url) throws Exception {
		return execute(new HttpGet(url));
	}

	/**
	 * Each map entry becomes one form field, URL-encoded as UTF-8; rawParams must not be null.
	 */
	public static String postRequest(String url, Map<String, String> rawParams) throws Exception {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : rawParams.entrySet()) {
			params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	private static String execute(org.apache.http.client.methods.HttpUriRequest request) throws Exception {
		// A new client per request, so no cookies or pooled connections carry over between calls.
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(request);
		// Any other code, including other 2xx ones, throws with the status line in the message.
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new Exception("服务器响应异常：" + response.getStatusLine());
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
