/*
 * Drives the route list screen under Robolectric against the test server: each test logs in,
 * passes the sync and main screens and opens the route from the main grid's first item. The first
 * test checks today's customers, the title's count and weekday and the per-row flags, then
 * switches to other weekdays through the menu's day dialog. The other two tests change the server
 * data before login, to a route number above seven and to an empty route, and check the temporary
 * title and the redirect to the customer search.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.query.CustomerQuery;

/**
 * The route of today and of another weekday, opened from Main.
 */
public class VisitLineTest extends ServerTestCase {

	/**
	 * Logs in, passes the sync screen to Main and taps the first grid item, which must start
	 * VisitLine.
	 */
	private VisitLine openRoute() throws Exception {
		login("sr01", "123456");
		follow(SyncPage.class);
		Main main = follow(Main.class);
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 0, 0);
		return follow(VisitLine.class);
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Column 0 of each cursor row is taken as the customer name; the adapter moves the
			// cursor to position i before handing it back.
			names.add(((Cursor) adapter.getItem(i)).getString(0));
		}
		return names;
	}

	/** The route number (1 = Monday .. 7 = Sunday) of today + days. */
	private static int routeNumber(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one gives Monday = 1
		// and leaves Sunday at 0, which becomes 7; a Wednesday gives 4 - 1 = 3.
		int day = c.get(Calendar.DAY_OF_WEEK) - 1;
		return day == 0 ? 7 : day;
	}

	@Test
	public void todaysRouteListsTodaysCustomersAndAnotherWeekdayListsThatDays() throws Exception {
		VisitLine line = openRoute();

		assertEquals(2, line.getListAdapter().getCount());
		assertTrue(names(line.getListAdapter()).contains("好又多便利店"));
		assertTrue(names(line.getListAdapter()).contains("联华超市南京路店"));
		String title = ((TextView) line.findViewById(R.id.commontitle_name_id)).getText().toString();
		// The title ends with the row count in brackets and the weekday name at index
		// routeNumber(0) - 1 of VisitLine.weekdays, Monday being index 0.
		assertTrue(title, title.endsWith("(2)" + VisitLine.weekdays[routeNumber(0) - 1]));
		ListView list = line.getListView();
		int hyd = names(line.getListAdapter()).indexOf("好又多便利店");
		View row = line.getListAdapter().getView(hyd, null, list);
		assertEquals("0", row.findViewById(R.id.call_flag).getTag());
		assertEquals("2个活动", ((TextView) row.findViewById(R.id.customer_events)).getText().toString());
		// With exactly two rows, 1 - hyd is the other customer's index whichever position the
		// first one holds.
		View other = line.getListAdapter().getView(1 - hyd, null, list);
		assertEquals(View.GONE, other.findViewById(R.id.customer_events).getVisibility());

		shadowOf(line).clickMenuItem(1);
		// Menu item 1 opens the weekday dialog, Monday first, so routeNumber(2) - 1 picks the day
		// after tomorrow; idling the main looper lets the list reload before it is read.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(routeNumber(2) - 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, line.getListAdapter().getCount());
		assertEquals("全家便利店人民广场店", names(line.getListAdapter()).get(0));

		// a weekday with no route customers warns and keeps the list
		shadowOf(line).clickMenuItem(1);
		// Tomorrow's route holds no customers in the test data, so the same steps end in the
		// no-results dialog and the previous list stays.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(routeNumber(1) - 1);
		assertEquals(app.getString(R.string.query_noresults), dialogMessage());
		assertEquals("全家便利店人民广场店", names(line.getListAdapter()).get(0));
	}

	@Test
	public void aRouteNumberAboveSevenIsATemporaryRoute() throws Exception {
		// Today's route rows get route number 8 on the server before the app syncs them.
		server.set("ROUTECUSTOMERS", "ISTODAY", "1", "ROUTE_NUMBER", "8");
		VisitLine line = openRoute();

		String title = ((TextView) line.findViewById(R.id.commontitle_name_id)).getText().toString();
		assertTrue(title, title.endsWith("(2) 临时路线"));
		ListView list = line.getListView();
		// Tapping the first row must start the customer detail with both the temporary and the
		// planned flags set.
		list.performItemClick(line.getListAdapter().getView(0, null, list), 0, line.getListAdapter().getItemId(0));
		android.content.Intent tap = nextStarted();
		assertEquals(CustomerDetail.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("isTemp", false));
		assertTrue(tap.getBooleanExtra("isPlan", false));
	}

	@Test
	public void emptyRouteLeadsToTheCustomerSearch() throws Exception {
		// Every row marked for today is unmarked, leaving today's route empty so the screen opens
		// with the no-customers dialog.
		server.set("ROUTECUSTOMERS", "ISTODAY", "1", "ISTODAY", "0");
		VisitLine line = openRoute();

		assertEquals(app.getString(R.string.visit_line_nocustomers), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog must open the customer search with visiting allowed and finish the
		// route screen.
		CustomerQuery query = follow(CustomerQuery.class);
		assertTrue(query.getIntent().getBooleanExtra("canVisit", false));
		assertTrue(line.isFinishing());
	}
}
