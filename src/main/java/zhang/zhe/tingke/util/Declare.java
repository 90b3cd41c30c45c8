/*
 * Application subclass that starts the LogCollector library in debug mode when the process starts,
 * and holds app-wide state. Static context and userId are shared across the app, and Upload reads
 * context when it loads. The instance fields hold a relay state string, an extra relay string and
 * a connection flag, each exposed through a getter and a setter.
 */
package zhang.zhe.tingke.util;

import android.content.Context;

import com.baidu.frontia.FrontiaApplication;
import com.qihoo.linker.logcollector.LogCollector;
import com.qihoo.linker.logcollector.upload.HttpParameters;

public class Declare extends FrontiaApplication{
	/**
	 * Read by Upload as a static initializer, so it must hold a usable Context before Upload is
	 * first touched.
	 */
	public static Context context;
	public static String userId = "";
	private String zhuanboState = "开始转播";
	private String add_zhuanbo = "";
	private boolean isConnected = false;
	@Override
	public void onCreate() {
		super.onCreate();
		HttpParameters params = new HttpParameters();
		params.add("key1", "value1");
		params.add("key2", "value2");
		params.add("key3", "value3");
		LogCollector.setDebugMode(true);
		// Passes the application context, not the Activity, so the collector does not hold on to
		// any screen.
		LogCollector.init(getApplicationContext(), "http://192.168.1.100:8080/servlet/upload", null);
	}
	public String getZhuanboState() {
		return zhuanboState;
	}
	public void setZhuanboState(String zhuanboState) {
		this.zhuanboState = zhuanboState;
	}
	public String getAdd_zhuanbo() {
		return add_zhuanbo;
	}
	public void setAdd_zhuanbo(String add_zhuanbo) {
		this.add_zhuanbo = add_zhuanbo;
	}
	public boolean isConnected() {
		return isConnected;
	}
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
}
