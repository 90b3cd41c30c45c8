/*
 * Drawing screen for one JPEG path. onCreate loads any existing image, downsampled, into the image
 * view inside the board. save renders the whole board, image and strokes, into a new bitmap and
 * writes it back to the same path. The result stays RESULT_CANCELED unless save succeeds, so
 * callers see RESULT_OK only when the file was rewritten.
 */
package zhang.zhe.tingke.paint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import zhang.zhe.tingke.R;

/**
 * 画图板：extra "imgPath" 为 .jpg 的绝对路径。文件存在时在其上手绘，否则是空白画板。
 * 保存把底图和笔迹一起写成 JPEG 到 imgPath 并返回 RESULT_OK；取消或返回键为 RESULT_CANCELED。
 */
public class PaintActivity extends Activity {
	private String imgPath;
	private FrameLayout board;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paint);
		// Set first, so that Back or any exit other than a successful save reports cancellation.
		setResult(RESULT_CANCELED);

		// getExtras is used directly, so the starting intent must carry extras, including imgPath.
		imgPath = getIntent().getExtras().getString("imgPath");
		board = (FrameLayout) findViewById(R.id.paint_board);
		ImageView image = (ImageView) findViewById(R.id.paint_image);

		File file = new File(imgPath);
		if (file.exists()) {
			// 大图按比例缩小，长边不超过 1024
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first decode only reads the dimensions into opts, without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, opts);
			int sample = 1;
			// Doubles the sample until the long side fits. A 3000x2000 image gives 3000/1 = 3000,
			// then 3000/2 = 1500, both over 1024, then 3000/4 = 750, so sample ends at 4.
			while (Math.max(opts.outWidth, opts.outHeight) / sample > 1024) {
				sample *= 2;
			}
			// A fresh Options object drops inJustDecodeBounds, so this decode returns pixels.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
			// A file that cannot be decoded leaves the image view empty, the same as a blank
			// board.
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
		}

		Button btn_save = (Button) findViewById(R.id.paint_save);
		btn_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (save()) {
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "保存失败~", Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button btn_cancel = (Button) findViewById(R.id.paint_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	// 把画板（白底、底图、笔迹）画到一张图上，写成 JPEG
	private boolean save() {
		FileOutputStream fos = null;
		try {
			// The bitmap takes the board's on-screen size, not the source image's; a zero-size
			// board throws here and save returns false.
			Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(),
					Bitmap.Config.ARGB_8888);
			board.draw(new Canvas(bitmap));
			fos = new FileOutputStream(imgPath);
			// The result is compress's own success flag, at JPEG quality 90; the file is replaced
			// in place.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			bitmap.recycle();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
