/*
 * Tests that the attendance menu opens three screens, each reached through a logged-in and
 * downloaded session. openAttendance logs in sr02, follows the sync page to Main, taps Main's grid
 * and checks the Attendance title. Each test then opens one screen from that menu and presses its
 * action. The punch clock and overtime tests share confirmWarningCloses, which expects the screen
 * to stay open until the warning dialog is confirmed. Day off needs no dialog and finishes as soon
 * as its confirm button is pressed.
 */
package selbeRex.mobile.android.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/**
 * The attendance menu from Main and its three screens.
 */
public class AttendanceTest extends ServerTestCase {

	private Attendance openAttendance() throws Exception {
		login("sr02", "123456");
		follow(SyncPage.class);
		Main main = follow(Main.class);
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 6, 6);
		Attendance attendance = follow(Attendance.class);
		assertEquals(app.getString(R.string.ATTENDANCE_TITLE),
				((TextView) attendance.findViewById(R.id.commontitle_name_id)).getText().toString());
		return attendance;
	}

	/** Confirms the warning the screen shows and checks that this closes the screen. */
	private void confirmWarningCloses(android.app.Activity screen) throws Exception {
		assertEquals(app.getString(R.string.PUNCH_CLOCK_WARNING), dialogMessage());
		// The warning alone must not close the screen; only its positive button may.
		assertFalse(screen.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so that any work the click posted runs before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void punchClockWarnsAndClosesOnConfirm() throws Exception {
		openAttendance().findViewById(R.id.punch_clock_id).performClick();
		PunchClock punch = follow(PunchClock.class);
		assertEquals(app.getString(R.string.PUNCH_CLOCK_TITLE),
				((TextView) punch.findViewById(R.id.commontitle_name_id)).getText().toString());
		punch.findViewById(R.id.work_on_id).performClick();
		confirmWarningCloses(punch);
	}

	@Test
	public void overTimeWarnsAndClosesOnConfirm() throws Exception {
		openAttendance().findViewById(R.id.over_time_id).performClick();
		OverTime overTime = follow(OverTime.class);
		assertEquals(app.getString(R.string.OVER_TIME_TITLE),
				((TextView) overTime.findViewById(R.id.commontitle_name_id)).getText().toString());
		overTime.findViewById(R.id.overtime_off_id).performClick();
		confirmWarningCloses(overTime);
	}

	@Test
	public void dayOffStartsAtTodayAndConfirmCloses() throws Exception {
		openAttendance().findViewById(R.id.dayoff_id).performClick();
		DayOff dayOff = follow(DayOff.class);
		// Both date fields must default to today, formatted yyyy-MM-dd in the device's default
		// time zone.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, ((EditText) dayOff.findViewById(R.id.dayoff_starttime_id)).getText().toString());
		assertEquals(today, ((EditText) dayOff.findViewById(R.id.dayoff_endtime_id)).getText().toString());
		assertEquals(app.getString(R.string.GENERAL_CONFIRM),
				((TextView) dayOff.findViewById(R.id.right_id)).getText().toString());
		// Unlike the other two screens, confirming a day off shows no warning and finishes the
		// screen at once.
		dayOff.findViewById(R.id.right_id).performClick();
		assertTrue(dayOff.isFinishing());
	}
}
