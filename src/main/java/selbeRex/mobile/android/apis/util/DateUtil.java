package selbeRex.mobile.android.apis.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 * 
 */
public class DateUtil {
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 按格式取得当前时间
	 * 
	 * @param pattern
	 * @return
	 */
	public static String getFormatTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 按格式取得当前时间加上dayOffset天后的时间
	 * 
	 * @param dayOffset 天数，可为负
	 * @param pattern
	 * @return
	 */
	public static String getFormatTime(long dayOffset, String pattern) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, (int) dayOffset);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	/**
	 * 时间差(毫秒)：a - b，格式 yyyy-MM-dd HH:mm:ss；无法解析时为0
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static long getDefferences(String a, String b) {
		return difference(a, b);
	}

	/**
	 * 时间差(毫秒)：a - b，格式 yyyy-MM-dd HH:mm:ss；无法解析时为0
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static long getDateDefferences(String a, String b) {
		return difference(a, b);
	}

	private static long difference(String a, String b) {
		if (a == null || b == null) {
			return 0;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
			return sdf.parse(a).getTime() - sdf.parse(b).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * a不晚于b时返回true；为空或无法解析时返回false
	 * 
	 * @param a
	 * @param b
	 * @param pattern
	 * @return
	 */
	public static boolean compareDefferences(String a, String b, String pattern) {
		if (a == null || b == null) {
			return false;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			return sdf.parse(a).getTime() <= sdf.parse(b).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 今天是否符合周几(周一=1 ... 周日=7)和每月几号的设置，0表示不限
	 * 
	 * @param weekly
	 * @param monthly
	 * @return
	 */
	public static boolean compareWeekDayAndMonthDay(int weekly, int monthly) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.DAY_OF_WEEK 周日为1；映射为周一=1 ... 周日=7
		int[] days = new int[] { 7, 1, 2, 3, 4, 5, 6 };
		int weekDay = days[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		int monthDay = calendar.get(Calendar.DAY_OF_MONTH);
		return (weekly == 0 || weekly == weekDay) && (monthly == 0 || monthly == monthDay);
	}
}
