/*
 * Keeps a reference time that goes on counting with the device clock. set stores an accurate
 * instant with SystemClock.elapsedRealtime(), its source code and an optional zone id in shared
 * preferences. get later rebuilds the current time by adding the elapsed time since then to the
 * stored instant. getDateTime and getDateSource read the same keys, so set must run first for
 * anything but the device-clock fallback. DateManager carries the date, source code and zone
 * between callers and these methods.
 */
package selbeRex.mobile.android.model;

import android.content.Context;
import android.os.SystemClock;

import selbeRex.mobile.android.apis.common.db.SharedPreferenceProvider;
import selbeRex.mobile.android.apis.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 提供基本日期操作方法
 */
public class ServerDateUtil {
	/**
	 * 用于存放准确时间
	 */
	public static final String STANDARD_TIME_SHARED = "standard_time_shared";

	/**
	 * 用于存放保存准确时间时的开机经过时间
	 */
	public static final String MACHINE_TIME_SHARED = "machine time_shared";

	/**
	 * 表示时间来源
	 */
	public static final String SOURCE_TYPE_SHARED = "source_time_shared";
	
	/**
	 * 用于存放时区
	 */
	public static final String TIMEZONE_SHARED = "source_time_zone_shared";
	
	public static class DateManager {
		private Date date;
		private int dateSource;
		
		private String timeZone;
		
		public Date getDate() {
			return date;
		}
		
		public int getDateSource() {
			return dateSource;
		}
	
		/**
		 * Source codes stored by set and returned by get; get falls back to source_type_local when
		 * no source has been saved.
		 */
		public static final int source_type_server = 4711;
		
		public static final int source_type_sim = 4712;
		
		public static final int source_type_local = 4713;
		
		public static final int source_type_gps = 4714;
		
		public DateManager(Date mDate, int mDataSource) {
			this.date = mDate;
			this.dateSource = mDataSource;
		}
		
		public DateManager(Date mDate, int mDataSource,String timeZone) {
			this.date = mDate;
			this.dateSource = mDataSource;
			this.timeZone = timeZone;
		}

		public String getTimeZone() {
			return timeZone;
		}

		public void setTimeZone(String timeZone) {
			this.timeZone = timeZone;
		}

	}
	
	public static void set(Context c, DateManager d) {
		
			// Only the instant matters: the Calendar round trip turns the date into epoch
			// milliseconds, saved as a string next to the elapsed-since-boot reading taken at the
			// same moment.
			Calendar temp = Calendar.getInstance();
			temp.setTime(d.getDate());
			long standardTime = temp.getTimeInMillis();
			long currentMachineTime = SystemClock.elapsedRealtime();
			
			SharedPreferenceProvider.put(c, STANDARD_TIME_SHARED, String.valueOf(standardTime));
			
			SharedPreferenceProvider.put(c, MACHINE_TIME_SHARED, String.valueOf(currentMachineTime));
			
			SharedPreferenceProvider.put(c, SOURCE_TYPE_SHARED, String.valueOf(d.getDateSource()));
			
			// The zone is written only when non-empty, so a call without a zone keeps whatever
			// zone an earlier call stored.
			if(!StringUtil.isEmpty(d.getTimeZone())){
				
				SharedPreferenceProvider.put(c, TIMEZONE_SHARED, String.valueOf(d.getTimeZone()));
				
			}
	}
	
	
	public static DateManager get(Context c) {
			String standardTiemo = SharedPreferenceProvider.get(c,
					STANDARD_TIME_SHARED);
			String machineTime = SharedPreferenceProvider.get(c,
					MACHINE_TIME_SHARED);
			String dataSource = SharedPreferenceProvider.get(c,
					SOURCE_TYPE_SHARED);
			
			String timeZone = SharedPreferenceProvider.get(c,
					TIMEZONE_SHARED);
			
			Date date;
			Calendar d = Calendar.getInstance();
			// The zone only affects the Calendar's fields; the Date taken from it is the same
			// instant in any zone.
			if(timeZone!=null){
				d.setTimeZone(TimeZone.getTimeZone(timeZone));
			}else{
				d.setTimeZone(TimeZone.getDefault());
			}
			if ((!StringUtil.isEmpty(standardTiemo))
					&& (!StringUtil.isEmpty(machineTime))) {
				long standardTime = Long.parseLong(standardTiemo);
				long machineTimeLong = Long.parseLong(machineTime);
				long currentMachineTime = SystemClock.elapsedRealtime();
				// elapsedRealtime restarts at boot, so a current reading below the saved one means
				// a reboot since set, and the Calendar then keeps the device's current time.
				// Example: saved 1,000,000 ms at elapsed 5,000, now elapsed 65,000, gives
				// 1,060,000.
				if (currentMachineTime >= machineTimeLong) {
					d.setTimeInMillis(standardTime + currentMachineTime
							- machineTimeLong);
				}
				date = d.getTime();
			} else {
				date = d.getTime();
			}
			
		// A missing source falls back to source_type_local; the stored zone id, possibly null, is
		// passed on.
		DateManager result = new DateManager(date, dataSource == null ? DateManager.source_type_local : Integer
			.parseInt(dataSource),timeZone);
		
		return result;
	}
	
	/**
	 * Formats the time get returns (the saved accurate time moved on by the elapsed time, or the
	 * device's current time when none is saved) with the given pattern, in the stored zone or the
	 * default zone when none is stored.
	 */
	public static String getDateTime(Context c,String dateFormat) {
		
			String timeZone = SharedPreferenceProvider.get(c,
					TIMEZONE_SHARED);
			
			Date date = get(c).getDate();
			
			SimpleDateFormat formate = new SimpleDateFormat(dateFormat);
			
			if(timeZone!=null){
				formate.setTimeZone(TimeZone.getTimeZone(timeZone));
			}else{
				formate.setTimeZone(TimeZone.getDefault());
			}
			
			String result = formate.format(date);
			
			return result;
	}
	
	public static int getDateSource(Context c){
		
		String source =SharedPreferenceProvider.get(c,
				SOURCE_TYPE_SHARED);
		
		// Same fallback as get when no source has been saved.
		return source==null?DateManager.source_type_local:Integer.parseInt(source);
	}
}
