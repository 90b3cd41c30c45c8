/*
 * Shows the update_log string resource in a text view and lets the action-bar home arrow close the
 * screen.
 */
package zhang.zhe.tingke;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * 更新日志
 */
public class UpdateLogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatelog);
		((TextView) findViewById(R.id.tv_update_log)).setText(R.string.update_log);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow enabled in onCreate arrives here, and finishing returns to whatever
		// screen opened this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
