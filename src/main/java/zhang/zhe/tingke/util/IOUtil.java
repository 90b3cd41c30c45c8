/*
 * Static helpers for the current date and time as text, converting between "H时M分S秒" durations and
 * seconds, a counter for tag ids, saving PNG screenshots, and recursive file deletion.
 */
package zhang.zhe.tingke.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class IOUtil {
	/**
	 * Shared by all callers and not synchronized; getTagContentId returns 1, 2, 3 and so on for
	 * the life of the process.
	 */
	private static int tagId = 1;
	public static void main(String[] args) {
		System.out.println(getTagContentId());
	}
	
	// 返回当前日期及时间
	public static String getNowDateTime(){
		Date currentTime = new Date();
		// A new formatter on each call means no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}
	// 返回当前日期
	public static String getNowDate(){
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(currentTime);
		return dateString;
	}
	
	// 返回当前时间
	public static String getNowTime(){
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}
	
	public static int getTagContentId(){
		return tagId++;
	}
	
	// 返回当前时间的毫秒数(毫秒数)
	public static String getCurrentTimeMillis(){
		return System.currentTimeMillis()+"";
	}
	
	/**
	 * Returns time2 minus time1, both "HH:mm:ss", e.g. "10:00:00" to "11:02:05" gives 3725000 ms,
	 * i.e. hour 1, minute 2, second 5, giving "1时2分5秒"; zero hours or minutes are left out, so a
	 * 30-second gap gives "30秒".
	 */
	public static String minuTime(String time1, String time2){
		Date date1 = null;
		Date date2 = null;
		SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss");  
	    try {  
	        date1 = inputFormat.parse(time1);
	        date2 = inputFormat.parse(time2);
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	    // If either string fails to parse, its date stays null and this subtraction throws
	    // NullPointerException.
	    long diffMillis = date2.getTime()-date1.getTime();
	    long day = diffMillis / (1000 * 60 * 60 * 24);  
	    long hour = (diffMillis / (1000 * 60 * 60) - day * 24);  
	    long minute = (diffMillis / (1000 * 60) - day * 24 * 60 - hour * 60);  
	    long second = (diffMillis / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60);  
	    String str = second+"秒";
	    if (minute!=0){
	    	str = minute+"分"+str;
	    }
	    if (hour!=0){
	    	str = hour+"时"+str;
	    }
	    return str;
	}
	
	// 将字符串转换为秒
	public static int strToSeconds(String time){
		SimpleDateFormat inputFormat;
		Date date = null;
		// The pattern is chosen by the largest unit present after index 0, e.g. "1时02分03秒" uses
		// the hour pattern and gives 3723; text with none of the three units returns 0.
		if (time.indexOf("时")>0)
			inputFormat = new SimpleDateFormat("hh时mm分ss秒");
		else if(time.indexOf("分")>0)
			inputFormat = new SimpleDateFormat("mm分ss秒");
		else if(time.indexOf("秒")>0)
			inputFormat = new SimpleDateFormat("ss秒");
		else
			return 0;
	    try {  
	        date = inputFormat.parse(time);
	    } catch (ParseException e) {
	    }
	    // The deprecated getters read the parsed fields in the default time zone, the same zone
	    // the parser used, so the clock values come back unchanged; a failed parse leaves date
	    // null and throws here.
	    int seconds = date.getHours()*3600+date.getMinutes()*60+date.getSeconds();
	    return seconds;	}
	
	// 将秒数转换为字符串
	public static String secondsToStr(int seconds){
		// Example: 3723 gives hour 1, minute 2, second 3, so "1时2分3秒"; 65 gives "1分5秒" because
		// minutes are always shown, and whole days are dropped, so 90000 gives "1时0分0秒".
		long day = seconds / (60 * 60 * 24);  
	    long hour = (seconds / (60 * 60) - day * 24);  
	    long minute = (seconds / 60 - day * 24 * 60 - hour * 60);  
	    long second = (seconds  - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60);
	    String str =  minute +"分"+second+ "秒";
	    if (hour!=0){
	    	str = hour+"时"+str;
	    }
	    return str;
	}
	
	/**
	 * Writes a screenshot as PNG and closes the file; false when the file can't be opened.
	 */
	public static boolean savePng(Bitmap bmp, File file) {
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// PNG is lossless, so the quality value 90 has no effect; the compress result is not
		// checked, so true means only that the file was opened.
		bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	// 删除某个文件夹(包括下级文件)
	public static boolean DeleteFolder(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		if (!file.exists()) { // 判断目录或文件是否存在
			return flag; // 不存在返回 false
		} else {
			if (file.isFile()) { // 判断是否为文件
				flag = deleteFile(sPath); // 为文件时调用删除文件方法
			} else { // 为目录时调用删除目录方法
				flag = deleteDirectory(sPath);

			}
		}
		return flag;
	}

	// 删除文件
	public static boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
			// flag reports that the path was an existing file, not the boolean result of delete().
			file.delete();
			flag = true;
		}
		return flag;
	}

	// 删除目录（文件夹）
	public static boolean deleteDirectory(String sPath) {
		// 如果 sPath 不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Children are removed depth-first, and the loop stops at the first file or subfolder that
		// reports failure.
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			}
		}
		if (!flag) {
			return false;
		}
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}
}
