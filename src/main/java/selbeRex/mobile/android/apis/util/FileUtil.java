/*
 * Gives the external storage root as a string ending in a slash, read once when the class loads,
 * and reports whether that storage is mounted.
 */
package selbeRex.mobile.android.apis.util;

import android.os.Environment;

/**
 * SD卡工具
 * 
 */
public class FileUtil {
	/**
	 * SD卡根目录，以"/"结尾
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory().toString() + "/";

	/**
	 * SD卡是否已挂载
	 * 
	 * @return
	 */
	public static boolean getExernalState() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
