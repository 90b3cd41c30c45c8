/*
 * Shows a screen with two tappable links and this app's version name, and closes itself when the
 * action-bar home button is pressed; onCreate fills both text views, so the aboutus layout must
 * contain both IDs.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutusActivity extends Activity {
	private TextView tv_about_us;
	private TextView tv_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		tv_about_us=(TextView) this.findViewById(R.id.tv_mail_to_us);
		tv_version=(TextView) this.findViewById(R.id.tv_version);
		
		tv_about_us.setText(Html.fromHtml("<br>"
				+ "官方网站：<a href='http://www.official-site.example/'>http://www.official-site.example</a>"
				+ "<br><br>"
				+ "联系我们：<a href='mailto:contact@mail.example'>contact@mail.example</a>"));
		
		// Without LinkMovementMethod, the anchors produced by Html.fromHtml are drawn as styled
		// text but do nothing when tapped.
		tv_about_us.setMovementMethod(LinkMovementMethod.getInstance());
		
		try {//获得版本信息
			// Looks up this app's own package by its literal name; if the lookup throws, the
			// exception is swallowed and the version view keeps its layout text.
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(
					"zhang.zhe.tingke", PackageManager.GET_CONFIGURATIONS);

			tv_version.setText("版本号：" + pinfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {

		}
		
		// The up arrow's press reaches onOptionsItemSelected as android.R.id.home, which finishes
		// the activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
