package selbeRex.mobile.android.apis.util;

import android.os.Build;

/**
 * 手机系统信息
 * 
 */
public class SystemProperty {
	/**
	 * 手机平台，写入VISIT.MOBILE_PLATFORM
	 */
	public static String platform = "Android " + Build.VERSION.RELEASE;
}
