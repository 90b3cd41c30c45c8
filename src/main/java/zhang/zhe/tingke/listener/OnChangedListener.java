/*
 * Callback SlipButton calls after each click, with the new checked state.
 */
package zhang.zhe.tingke.listener;

/**
 * SlipButton 开关切换时的回调
 */
public interface OnChangedListener {
	void OnChanged(boolean CheckState);
}
