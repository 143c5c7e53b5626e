/*
 * Offers the seven days of the current week, Monday first, in a dialog and hands the chosen day's
 * date to a listener as text. Building the dialog first fills weekOfDate with one date per day in
 * the same order as dayNames, so the tapped item's index picks the matching date.
 */
package selbeRex.mobile.android.visit.sp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import selbeRex.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OtherVisitLine 
{
	ArrayList<String> dayNames = new ArrayList<String>();
	ArrayList<String> weekOfDate = new ArrayList<String>();
	/**
	 * Index of the item last tapped; it starts at 0, so the confirm button reports Monday until an
	 * item is chosen.
	 */
	int id = 0;
	private Context context;
	public WeekDateListener weekDateListener;
	
	public interface WeekDateListener
	{
		void weekDateListener(String date);
	}
	
	public OtherVisitLine(Context context,WeekDateListener weekDateListener)
	{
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

	// 得到到星期值

	private int getWeekDay()
	{
		// Calendar.DAY_OF_WEEK counts 1 for Sunday to 7 for Saturday. This table turns that into 1
		// for Monday to 7 for Sunday, so Sunday (1) becomes week[0], which is 7.
		int[] week = { 7, 1, 2, 3, 4, 5, 6 };

		Calendar calendar = Calendar.getInstance();

		Date date = new Date();
		calendar.setTime(date);

		int day = calendar.get(Calendar.DAY_OF_WEEK);

		int day_of_week = week[day - 1];

		return day_of_week;
	}

	private String[] getWeekDayStringList()
	
	{
		int day = getWeekDay();
		// Digits and colons are not pattern letters, so each date is formatted as yyyy-MM-dd
		// followed by the literal time 00:00:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		weekOfDate.clear();
		for (int i = 0; i < 7; i++)
		{
			java.util.Calendar c = java.util.Calendar.getInstance();
			// The offset i - day + 1 starts at Monday. On a Wednesday day is 3, so i = 0 gives -2
			// (Monday) and i = 6 gives +4 (Sunday).
			c.add(java.util.Calendar.DATE, i - day + 1);

			weekOfDate.add(sdf.format(c.getTime()));

		}
		return dayNames.toArray(new String[dayNames.size()]);

	}

	public void showWeekDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.visit_line_others);
		// getWeekDayStringList is evaluated here, so weekOfDate is refilled before either click
		// handler reads it.
		alertDialog.setItems(getWeekDayStringList(), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				id = whichButton;
				weekDateListener.weekDateListener(weekOfDate.get(id));
			}
		});
		alertDialog.setPositiveButton(R.string.GENERAL_CONFIRM, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				weekDateListener.weekDateListener(weekOfDate.get(id));
			}
		});
		
		alertDialog.show();
	}
}
