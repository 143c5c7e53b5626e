/*
 * Drives the order query screen end to end against the test server. A helper logs in as sr01, runs
 * the first sync, opens the query from Main's grid and accepts its download offer, then waits
 * until the query's progress dialog has closed. Searches fill the name field and follow into the
 * header list, whose rows are read cell by cell through the adapter. The tests check several
 * cases: a status change made on the server arrives through that download; an empty name lists the
 * last week's orders with today's first; a search with no match comes back as result code 22 and a
 * toast; and without a network only toasts appear.
 */
package selbeRex.mobile.android.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/** Order query from Main: the type-9 download, the search, the list and one order's lines. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderQueryTest extends ServerTestCase {

	/**
	 * Number of the order the tests treat as placed today: its status is changed on the server,
	 * and it is expected as the first row of a search.
	 */
	static final String TODAYS_ORDER = "100125010209000022";

	/** From Login (sr01, first download) through Main to OrderQuery, its download offer accepted and done. */
	private OrderQuery openOrderQuery() throws Exception {
		login("sr01", "123456");
		follow(SyncPage.class);
		Main main = follow(Main.class);
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 2, 2);
		final OrderQuery query = follow(OrderQuery.class);
		// The query opens with the online-download message; its positive button starts the
		// download.
		assertEquals(app.getString(R.string.ORDER_QUERY_ONLINE_MESSAGE), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends only when the latest dialog is the query's own progress dialog and it has
		// closed, so another dialog shown on top keeps it waiting.
		waitUntil("the order download", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() == query.progress && !query.progress.isShowing();
			}
		});
		return query;
	}

	/**
	 * Types the name into the query field and presses the right-hand button, which starts
	 * OrderHeaderList.
	 */
	private OrderHeaderList search(OrderQuery query, String name) throws Exception {
		((EditText) query.findViewById(R.id.query_name_id)).setText(name);
		query.findViewById(R.id.right_id).performClick();
		return follow(OrderHeaderList.class);
	}

	/**
	 * Builds the row's view from the adapter with no view to reuse, and reads six cells in order:
	 * number, customer, date, total quantity, type and status. The tests below use indexes 0, 4
	 * and 5.
	 */
	private static String[] row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		int[] ids = { R.id.order_no_id, R.id.order_custom_name, R.id.order_date_id, R.id.total_quantity_id,
				R.id.order_type_id, R.id.order_status_id };
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
		}
		return texts;
	}

	@Test
	public void queryDownloadsOrdersAndShowsOneWithItsLines() throws Exception {
		// the back office confirms today's order; the query's download brings the change
		server.set("ORDERHEADER", "ORDER_NO", TODAYS_ORDER, "STATUS", "0");
		// The local check right after opening proves that the download pulled the server's "0"
		// into ORDERHEADER.
		OrderQuery query = openOrderQuery();
		assertEquals("0", scalar("select STATUS from ORDERHEADER where ORDER_NO='" + TODAYS_ORDER + "'"));

		ListView list = search(query, "联华").getListView();
		assertEquals(1, list.getAdapter().getCount());
		// The expected date is read from the local table rather than computed, so the comparison
		// holds whatever format the date is stored in.
		String today = scalar("select ORDER_DATE from ORDERHEADER where ORDER_NO='" + TODAYS_ORDER + "'");
		assertArrayEquals(new String[] { TODAYS_ORDER, "联华超市南京路店", today, "2", "正常订单", "已确认" }, row(list, 0));

		// Tapping row 0 opens that order's lines, two of which are expected.
		list.performItemClick(null, 0, 0);
		OrderLine line = follow(OrderLine.class);
		assertEquals(2, line.tableView.getBodyRowValues().length);
		assertArrayEquals(new String[] { "红茶500ml", "1", "0" }, line.tableView.getBodyRowValues()[0].getValues());
		assertArrayEquals(new String[] { "绿茶500ml", "1", "0" }, line.tableView.getBodyRowValues()[1].getValues());
		// a confirmed order is only shown: no buttons
		assertEquals(View.GONE, line.findViewById(R.id.bottom_id).getVisibility());
	}

	@Test
	public void searchSpansTheLastWeekAndNoMatchShowsMessage() throws Exception {
		OrderQuery query = openOrderQuery();
		// no name: the orders of the last seven days, newest first (the one of ten days ago is left out)
		ListView list = search(query, "").getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Only the number, type and status cells of row 0 are compared.
		assertEquals(TODAYS_ORDER + " 正常订单 未确认", String.join(" ", row(list, 0)[0], row(list, 0)[4], row(list, 0)[5]));
		// the two orders of five days ago share their time: either order
		Set<String> older = new TreeSet<String>();
		for (int i = 1; i < 3; i++) {
			older.add(String.join(" ", row(list, i)[0], row(list, i)[4], row(list, i)[5]));
		}
		assertEquals("[100125010109300011 正常订单 已确认, 100125010109300021 赠品订单 已确认]", older.toString());

		// Drains the activity the first search started, so that the later call returns the one the
		// second search starts.
		shadowOf(query).getNextStartedActivityForResult();
		OrderHeaderList none = search(query, "不存在的客户");
		// With no match the list finishes itself with result code 22. Feeding that result back to
		// the query produces the no-result toast.
		assertTrue(none.isFinishing());
		assertEquals(22, shadowOf(none).getResultCode());
		shadowOf(query).receiveResult(shadowOf(query).getNextStartedActivityForResult().intent, 22, null);
		assertEquals(app.getString(R.string.order_query_noresult), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkNoDownloadIsOffered() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the query is made to see no connection, so it toasts
		// instead of offering the download.
		shadowOf(cm).setActiveNetworkInfo(null);
		OrderQuery query = Robolectric.buildActivity(OrderQuery.class).setup().get();
		assertEquals("网络设备未开启", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// The left button also only toasts: the toast count reaches two and still no dialog
		// exists.
		query.findViewById(R.id.left_id).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
