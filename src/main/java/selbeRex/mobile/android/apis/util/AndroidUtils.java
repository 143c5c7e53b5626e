package selbeRex.mobile.android.apis.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘图、数字和网络状态工具
 * 
 */
public class AndroidUtils {

	/**
	 * 使内容居中的间距
	 * 
	 * @param total
	 * @param content
	 * @return
	 */
	public static float averageSpace(float total, float content) {
		return (total - content) / 2;
	}

	/**
	 * 字体高度
	 * 
	 * @param p
	 * @return
	 */
	public static float getFontHeight(Paint p) {
		FontMetrics fm = p.getFontMetrics();
		return fm.descent - fm.ascent;
	}

	/**
	 * 文字宽度
	 * 
	 * @param p
	 * @param s
	 * @return
	 */
	public static float getFontWidth(Paint p, String s) {
		return p.measureText(s);
	}

	/**
	 * n个字的宽度
	 * 
	 * @param p
	 * @param n
	 * @return
	 */
	public static float getFontWidth(Paint p, int n) {
		return p.measureText("中") * n;
	}

	/**
	 * 将文字按宽度分成多行；text为null时返回null
	 * 
	 * @param p
	 * @param text
	 * @param width
	 * @return
	 */
	public static String[] getRowsValue(Paint p, String text, float width) {
		if (text == null) {
			return null;
		}
		List<String> rows = new ArrayList<String>();
		int start = 0;
		for (int i = 1; i <= text.length(); i++) {
			// A line keeps at least one character, however narrow the width.
			if (i - start > 1 && p.measureText(text, start, i) > width) {
				rows.add(text.substring(start, i - 1));
				start = i - 1;
			}
		}
		rows.add(text.substring(start));
		return rows.toArray(new String[rows.size()]);
	}

	/**
	 * 字符串转整数，空或无效时为0
	 * 
	 * @param s
	 * @return
	 */
	public static int getIntByString(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 把输入的小数("a.b"、".c"、"d.")整理成可解析的数字文本，不是数字时为""
	 * 
	 * @param s
	 * @return
	 */
	public static String parseNumber(String s) {
		if (s == null) {
			return "";
		}
		String value = s.trim();
		if (!value.matches("\\d*\\.?\\d*") || !value.matches(".*\\d.*")) {
			return "";
		}
		if (value.startsWith(".")) {
			value = "0" + value;
		}
		if (value.endsWith(".")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * 网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkEnable(Context context) {
		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * 网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean NetworkIsEnabled(Context context) {
		return isNetworkEnable(context);
	}

	/**
	 * GPS是否打开
	 * 
	 * @param context
	 * @return
	 */
	public static boolean gpsIsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
