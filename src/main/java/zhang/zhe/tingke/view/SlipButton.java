/*
 * Hand-drawn toggle switch: a rounded track, green when checked and grey when not, with a white
 * knob at the right or left end. A click flips the state through performClick, redraws, then
 * notifies the listener. setChecked alone changes the state without notifying.
 */
package zhang.zhe.tingke.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import zhang.zhe.tingke.listener.OnChangedListener;

/**
 * 开关按钮：开为绿色滑槽、滑块在右，关为灰色滑槽、滑块在左；点击切换并通知监听器
 */
public class SlipButton extends View {
	private boolean checked;
	private OnChangedListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SlipButton(Context context) {
		super(context);
		// Clickable in both constructors, so taps reach performClick.
		setClickable(true);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return checked;
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		setChecked(!checked);
		if (listener != null) {
			listener.OnChanged(checked);
		}
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is half the height, so the track ends are semicircles. With a 40-pixel height, r is 20
		// and the knob radius is 17, centered at 20 or w - 20.
		float w = getWidth(), h = getHeight(), r = h / 2;
		// 滑槽
		paint.setColor(checked ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xBD, 0xBD, 0xBD));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		// 滑块
		paint.setColor(Color.WHITE);
		canvas.drawCircle(checked ? w - r : r, r, r - 3, paint);
	}
}
