/*
 * Tests the customer search and the VisitLine list of its results. downloadedMain logs in sr01 and
 * completes the first download. The search opens either from Main's grid or from the outside-route
 * button on the route list, which Main's first cell opens. Each result row's cursor holds the
 * customer name in column 0, and the tests compare the names as sets.
 */
package selbeRex.mobile.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;
import selbeRex.mobile.android.visit.VisitLine;

/**
 * The customer search, opened from Main or from the route's outside-route button.
 */
public class CustomerQueryTest extends ServerTestCase {

	private Main downloadedMain() throws Exception {
		login("sr01", "123456");
		follow(SyncPage.class);
		return follow(Main.class);
	}

	private CustomerQuery openFromMain() throws Exception {
		((GridView) downloadedMain().findViewById(R.id.mygrid_id)).performItemClick(null, 1, 1);
		return follow(CustomerQuery.class);
	}

	/**
	 * Collects column 0 from each row's cursor in adapter order.
	 */
	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Cursor) adapter.getItem(i)).getString(0));
		}
		return names;
	}

	@Test
	public void partOfANameFindsTheCustomers() throws Exception {
		CustomerQuery query = openFromMain();
		((EditText) query.findViewById(R.id.query_name_id)).setText("便利");
		query.findViewById(R.id.right_id).performClick();

		VisitLine found = follow(VisitLine.class);
		// Part of a name is enough: both names containing 便利 are found.
		assertEquals(new HashSet<String>(Arrays.asList("全家便利店人民广场店", "好又多便利店")),
				new HashSet<String>(names(found.getListAdapter())));
		assertEquals(app.getString(R.string.customer_query_title),
				((TextView) found.findViewById(R.id.commontitle_name_id)).getText().toString());
		// Results of a search from Main cannot be visited. The default of true makes a missing
		// canVisit extra fail the check.
		assertFalse(found.getIntent().getBooleanExtra("canVisit", true));
	}

	@Test
	public void aSearchFindingNothingReturnsToTheSearchWithNoCustomer() throws Exception {
		CustomerQuery query = openFromMain();
		((EditText) query.findViewById(R.id.query_name_id)).setText("无此客户");
		query.findViewById(R.id.right_id).performClick();

		VisitLine empty = follow(VisitLine.class);
		// When nothing matches, VisitLine finishes at once and reopens CustomerQuery with
		// noCustomer set and a no-results toast.
		assertTrue(empty.isFinishing());
		CustomerQuery again = follow(CustomerQuery.class);
		assertTrue(again.getIntent().getBooleanExtra("noCustomer", false));
		assertEquals(app.getString(R.string.query_noresults), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outsideTheRouteFindsOnlyCustomersNotOnTodaysRoute() throws Exception {
		((GridView) downloadedMain().findViewById(R.id.mygrid_id)).performItemClick(null, 0, 0);
		follow(VisitLine.class).findViewById(R.id.left_id).performClick();
		CustomerQuery query = follow(CustomerQuery.class);
		// An empty name lists every customer that is not on today's route.
		query.findViewById(R.id.right_id).performClick();

		VisitLine found = follow(VisitLine.class);
		assertEquals(new HashSet<String>(Arrays.asList("全家便利店人民广场店", "老街小吃店")),
				new HashSet<String>(names(found.getListAdapter())));
		assertEquals(app.getString(R.string.customer_outline_visit),
				((TextView) found.findViewById(R.id.commontitle_name_id)).getText().toString());
	}
}
