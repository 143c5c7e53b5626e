/*
 * Reads the app's versionCode from the package manager.
 */
package selbeRex.mobile.android.apis.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 程序版本
 * 
 */
public class VersionUtil {

	/**
	 * 程序的versionCode，至少为1；同时用作数据库版本
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersion(Context context) {
		int version = 1;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// A failed lookup and a versionCode of 0 or below both give 1; for example, versionCode 0
		// becomes 1.
		return Math.max(version, 1);
	}
}
