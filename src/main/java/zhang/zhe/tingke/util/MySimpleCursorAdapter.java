/*
 * SimpleCursorAdapter subclass whose only addition is a constructor calling the deprecated
 * five-argument one.
 */
package zhang.zhe.tingke.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

public class MySimpleCursorAdapter extends SimpleCursorAdapter {

	@SuppressWarnings("deprecation")
	public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
