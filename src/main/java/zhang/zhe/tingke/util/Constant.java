/*
 * Holds mutable static defaults for the screenshot interval and template number.
 */
package zhang.zhe.tingke.util;

public class Constant {
	public static int ScreenShotPeriod = 2000; // 截屏间隔
	public static int defaultMoban = 6; // 默认模板
}
