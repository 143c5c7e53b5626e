/*
 * Offers a dialog listing Monday through Sunday and reports the chosen day of the current week, as
 * a "yyyy-MM-dd 00:00:00" string, to a WeekDateListener. Each time the dialog is shown, this
 * week's dates are recomputed into weekOfDate in the same order as dayNames, so an item index
 * picks its date.
 */
package selbeRex.mobile.android.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import selbeRex.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OtherVisitLine {
	private Context context;
	public WeekDateListener weekDateListener;
	ArrayList<String> dayNames = new ArrayList<String>();
	ArrayList<String> weekOfDate = new ArrayList<String>();
	/**
	 * Index of the last picked day; starts at Monday (0) and is kept between dialogs.
	 */
	int id = 0;

	public OtherVisitLine(Context context, WeekDateListener weekDateListener) {
		super();
		this.context = context;
		dayNames.add(context.getString(R.string.Non_Schedular_Monday));
		dayNames.add(context.getString(R.string.Non_Schedular_Tuesday));
		dayNames.add(context.getString(R.string.Non_Schedular_Wednesday));
		dayNames.add(context.getString(R.string.Non_Schedular_Thursday));
		dayNames.add(context.getString(R.string.Non_Schedular_Friday));
		dayNames.add(context.getString(R.string.Non_Schedular_Saturday));
		dayNames.add(context.getString(R.string.Non_Schedular_Sunday));
		this.weekDateListener = weekDateListener;
	}

	private int getWeekDay() {
		// 得到今时今日
		Calendar calendar = Calendar.getInstance();
		Date date = new Date();
		calendar.setTime(date);
		// Calendar.DAY_OF_WEEK 周日为1；映射为周一=1 ... 周日=7
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
		// Example: a Wednesday gives DAY_OF_WEEK 4, so days[3] = 3.
		int[] days = new int[] { 7, 1, 2, 3, 4, 5, 6 };
		return days[currentDay - 1];
	}

	private String[] getWeekDayStringList() {

		int weekDay = getWeekDay();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		weekOfDate.clear();
		for (int i = 0; i < 7; i++) {
			Calendar c = Calendar.getInstance();
			// Moves today back to Monday, then forward i days; on a Wednesday (weekDay 3) i=0
			// moves -2 days and i=6 moves +4 to Sunday.
			c.add(Calendar.DATE, i - weekDay + 1);
			weekOfDate.add(sdf.format(c.getTime()));
		}
		return dayNames.toArray(new String[dayNames.size()]);
	}

	public void showWeekDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.visit_line_others);
		adb.setItems(getWeekDayStringList(), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				id = whichButton;
				// Tapping a day reports it at once and remembers the index.
				weekDateListener.weekDateListener(weekOfDate.get(id));
			}
		});
		adb.setPositiveButton(R.string.GENERAL_CONFIRM, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Confirm reports the remembered day, which is Monday if none was tapped yet.
				weekDateListener.weekDateListener(weekOfDate.get(id));
			}
		});
		adb.show();

	}

	public interface WeekDateListener {
		public void weekDateListener(String date);
	}
}
