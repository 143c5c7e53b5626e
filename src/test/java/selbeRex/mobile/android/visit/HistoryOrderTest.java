/*
 * Opens the sales history of customer 1001 through a hand-built customer detail intent, after
 * sr01's login and sync. The table starts empty. Pressing update fetches rows from the server, and
 * the test waits until any body row appears. With the server stopped, update ends instead with the
 * search-failure toast, no rows and an empty local history table.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.InputTableView;

/**
 * The sales history, opened by the customer detail's history button and updated from the server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryOrderTest extends ServerTestCase {

	private HistoryOrder openHistory() throws Exception {
		bindVisitTimer();
		login("sr01", "123456");
		follow(SyncPage.class);
		follow(Main.class);
		// The detail is built directly with planned and visitable flags instead of being tapped on
		// the route.
		Intent intent = new Intent(app, CustomerDetail.class);
		intent.putExtra("customer_id", 1001L);
		intent.putExtra("isPlan", true);
		intent.putExtra("canVisit", true);
		CustomerDetail detail = Robolectric.buildActivity(CustomerDetail.class, intent).setup().get();
		// The detail's next button opens the history, passing the id on as the customerID extra.
		detail.findViewById(R.id.common_next_id).performClick();
		return follow(HistoryOrder.class);
	}

	@Test
	public void updateShowsTheServersRowsForThatCustomer() throws Exception {
		HistoryOrder history = openHistory();
		assertEquals(1001L, history.getIntent().getLongExtra("customerID", 0));
		final InputTableView table = (InputTableView) history.findViewById(R.id.inputtableid);
		assertEquals(0, table.getBodyRowValues().length);

		Button update = (Button) history.findViewById(R.id.common_next_id);
		assertEquals("更新", update.getText().toString());
		update.performClick();
		// The wait ends as soon as one row is present, and the full list below is then compared.
		waitUntil("the history rows", new Callable<Boolean>() {
			public Boolean call() {
				return table.getBodyRowValues().length > 0;
			}
		});

		List<String> rows = new ArrayList<String>();
		for (TableData.RowValue row : table.getBodyRowValues()) {
			// Each row is rendered as id:[values], so all three can be compared in one assertion.
			rows.add(row.getRowID() + ":" + Arrays.toString(row.getValues()));
		}
		// 90 days of customer 1001's orders: sales in pieces and money, gifts, returns
		assertEquals(Arrays.asList("301:[红茶500ml, 48.0, 168.0, 0.0, 3.0]", "302:[绿茶500ml, 12.0, 42.0, 6.0, 0.0]",
				"303:[柠檬茶1L, 12.0, 72.0, 0.0, 0.0]"), rows);
	}

	@Test
	public void anUpdateWithoutTheServerWarnsAndShowsNoRows() throws Exception {
		HistoryOrder history = openHistory();
		final InputTableView table = (InputTableView) history.findViewById(R.id.inputtableid);
		// The server is stopped before the tap, so the update request fails.
		server.stop();
		history.findViewById(R.id.common_next_id).performClick();

		waitUntil("the failure toast", new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.supervision_search_faild).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, table.getBodyRowValues().length);
		// A zero count shows that a failed update stores nothing locally.
		assertEquals("0", scalar("select count(*) from Customer_History_Orders"));
	}
}
