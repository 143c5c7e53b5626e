/*
 * Checks Main's menu after sr02 logs in and downloads. The grid's labels, in order, must equal
 * eight string resources, and clicking each entry must start its screen. The first seven entries
 * open a screen directly; the eighth opens a dialog whose items 0 and 1 start Setup and ChangePwd.
 * Back then asks for confirmation, and its positive button finishes Main and restarts Login with
 * FLAG_ACTIVITY_CLEAR_TOP, which Login handles by finishing too.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.attendance.Attendance;
import selbeRex.mobile.android.message.MessageTable;
import selbeRex.mobile.android.query.Achievement;
import selbeRex.mobile.android.query.CustomerQuery;
import selbeRex.mobile.android.query.OrderQuery;
import selbeRex.mobile.android.setup.ChangePwd;
import selbeRex.mobile.android.setup.Setup;

/**
 * The main menu, reached by sr02's login and its first download; its exit leaves the app.
 */
public class MainTest extends ServerTestCase {

	@Test
	public void eachMenuEntryOpensItsScreenAndBackAsksBeforeLeavingTheApp() throws Exception {
		Login login = login("sr02", "123456");
		follow(SyncPage.class);
		Main main = follow(Main.class);
		GridView grid = (GridView) main.findViewById(R.id.mygrid_id);
		ListAdapter items = grid.getAdapter();
		String[] shown = new String[items.getCount()];
		for (int i = 0; i < shown.length; i++) {
			// String.valueOf turns each adapter item into text so it can be compared with the
			// resources.
			shown[i] = String.valueOf(items.getItem(i));
		}
		int[] names = { R.string.MAIN_CALL, R.string.MAIN_CUSTOMER, R.string.MAIN_ORDER_STATUS, R.string.MAIN_OBJECTIVE,
				R.string.MAIN_MESSAGE, R.string.MAIN_SYNC_LOG, R.string.MAIN_ATTENDANCE, R.string.MAIN_OTHERS };
		String[] expected = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			expected[i] = app.getString(names[i]);
		}
		assertArrayEquals(expected, shown);

		Class<?>[] screens = { VisitLine.class, CustomerQuery.class, OrderQuery.class, Achievement.class,
				MessageTable.class, SyncPage.class, Attendance.class };
		for (int i = 0; i < screens.length; i++) {
			// Position and id are both i; grid index i pairs with screens[i], so the two arrays
			// must stay in the same order.
			grid.performItemClick(items.getView(i, null, grid), i, i);
			open(screens[i]);
		}
		Class<?>[] others = { Setup.class, ChangePwd.class };
		for (int i = 0; i < others.length; i++) {
			// Index 7 is the last, MAIN_OTHERS entry; each pass clicks it again to get a fresh
			// dialog to pick item i from.
			grid.performItemClick(items.getView(7, null, grid), 7, 7);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			open(others[i]);
		}

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.MSG_002), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the finish and the Login start have happened
		// before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		Intent exit = nextStarted();
		assertEquals(Login.class.getName(), exit.getComponent().getClassName());
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Delivers the restart intent to the Login from the start of the test, as CLEAR_TOP would.
		login.onNewIntent(exit);
		assertTrue(login.isFinishing());
	}

	/** Brings up the screen the menu started, then drops whatever that screen started in turn. */
	@SuppressWarnings("unchecked")
	private void open(Class<?> screen) throws Exception {
		follow((Class<Activity>) screen);
		// The empty loop drains the started-activity queue, so the next menu click's follow sees
		// that click's start and not one left by the screen just opened.
		while (nextStarted() != null) {
		}
	}
}
