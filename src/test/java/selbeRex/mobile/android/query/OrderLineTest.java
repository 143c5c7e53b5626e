package selbeRex.mobile.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/** Editing and cancelling an order from the order query (type-7 upload after the server-time check). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderLineTest extends ServerTestCase {

	private static final String TODAYS_ORDER = "100125010209000022";
	private static final String OLDER_ORDER = "100125010109300011";
	/** GUID of today's order's first line (红茶500ml, 1 case). */
	private static final String LINE = "3f2a9c1e-5b7d-4e21-9a0c-000000000206";

	@Rule
	public TestName testName = new TestName();

	/** ORG_CONFIG.ORDER_TIME: edits allowed all day, or (cut-off test) never. */
	@Override
	protected void prepareData(File dir) throws Exception {
		String limit = testName.getMethodName().contains("CutOff") ? "00:00" : "24:00";
		Files.write(new File(dir, "tables/ORG_CONFIG.txt").toPath(), ("ID|GPS|ORDER_TIME\n10|200|" + limit + "\n").getBytes("UTF-8"));
	}

	/** Login (sr01, first download) → Main → OrderQuery (download accepted) → search → the order's lines. */
	private OrderLine openOrder(String customer, String orderNo) throws Exception {
		login("sr01", "123456");
		follow(SyncPage.class);
		Main main = follow(Main.class);
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 2, 2);
		final OrderQuery query = follow(OrderQuery.class);
		dialogMessage();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the order download", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() == query.progress && !query.progress.isShowing();
			}
		});
		((EditText) query.findViewById(R.id.query_name_id)).setText(customer);
		query.findViewById(R.id.right_id).performClick();
		ListView list = follow(OrderHeaderList.class).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (orderNo.equals(((Cursor) list.getItemAtPosition(i)).getString(0))) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		return follow(OrderLine.class);
	}

	/** Moves to the first row's case cell (1) and types 3 over it on the screen's number pad. */
	private static void typeThreeCases(OrderLine line) {
		line.tableView.tableView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		line.tableView.findViewById(R.id.button_clear).performClick();
		line.tableView.findViewById(R.id.button_3).performClick();
	}

	private static void waitForToast(final String text) throws Exception {
		waitUntil("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static void waitForPhone(final String rows, final String sql) throws Exception {
		waitUntil("the phone's " + rows, new Callable<Boolean>() {
			public Boolean call() {
				return rows.equals(query(sql).toString());
			}
		});
	}

	private Map<String, String> serverRow(String table, String key, String value) {
		for (Map<String, String> row : server.rows(table)) {
			if (value.equals(row.get(key))) {
				return row;
			}
		}
		return null;
	}

	private void confirmDelete() throws Exception {
		assertEquals(app.getString(R.string.order_line_del_msg), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void editChangesQuantityOnServerAndPhone() throws Exception {
		OrderLine line = openOrder("联华", TODAYS_ORDER);
		line.findViewById(R.id.right_id).performClick();
		assertEquals(app.getString(R.string.ORDER_NO_UPDATE), ShadowToast.getTextOfLatestToast());

		typeThreeCases(line);
		line.findViewById(R.id.right_id).performClick();
		waitForToast("本地修改成功");
		assertEquals("3", serverRow("ORDERLINE", "GUID", LINE).get("QUANTITY_ORDERED"));
		assertEquals("4", serverRow("ORDERHEADER", "ORDER_NO", TODAYS_ORDER).get("TOTAL_QUANTITY"));
		assertEquals(1, server.rows("OldOrderLine").size());
		// the local write commits on the upload's thread just after its toast
		waitForPhone("[[3, 4]]", "select QUANTITY_ORDERED, TOTAL_QUANTITY from ORDERLINE, ORDERHEADER"
				+ " where ORDERLINE.GUID='" + LINE + "' and ORDERHEADER.ORDER_NO='" + TODAYS_ORDER + "'");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(line.isFinishing());
	}

	@Test
	public void cancelCancelsOrderOnServerAndPhone() throws Exception {
		OrderLine line = openOrder("联华", TODAYS_ORDER);
		line.findViewById(R.id.middle_id).performClick();
		confirmDelete();
		waitForToast("本地删除成功");
		Map<String, String> header = serverRow("ORDERHEADER", "ORDER_NO", TODAYS_ORDER);
		assertEquals("3 Y", header.get("STATUS") + " " + header.get("CANCELLED"));
		assertEquals("2 Y", serverRow("ORDERLINE", "GUID", LINE).get("ORDERLINESTATUS") + " " + serverRow("ORDERLINE", "GUID", LINE).get("CANCELLED"));
		waitForPhone("[[3, Y]]", "select STATUS, CANCELLED from ORDERHEADER where ORDER_NO='" + TODAYS_ORDER + "'");
		assertEquals("[[2, Y], [2, Y]]", query("select ORDERLINESTATUS, CANCELLED from ORDERLINE where ORDER_NO='" + TODAYS_ORDER + "'").toString());
	}

	@Test
	public void orderConfirmedMeanwhileIsRefusedByServer() throws Exception {
		OrderLine line = openOrder("联华", TODAYS_ORDER);
		server.set("ORDERHEADER", "ORDER_NO", TODAYS_ORDER, "STATUS", "0");
		typeThreeCases(line);
		line.findViewById(R.id.right_id).performClick();
		waitForToast("已确认订单，不能修改！");
		line.findViewById(R.id.middle_id).performClick();
		confirmDelete();
		waitForToast("已确认订单，不能删除！");
		assertEquals("1", serverRow("ORDERLINE", "GUID", LINE).get("QUANTITY_ORDERED"));
		assertEquals("0 N", serverRow("ORDERHEADER", "ORDER_NO", TODAYS_ORDER).get("STATUS") + " " + serverRow("ORDERHEADER", "ORDER_NO", TODAYS_ORDER).get("CANCELLED"));
		assertEquals("[[1, N]]", query("select STATUS, CANCELLED from ORDERHEADER where ORDER_NO='" + TODAYS_ORDER + "'").toString());
		assertEquals("1", scalar("select QUANTITY_ORDERED from ORDERLINE where GUID='" + LINE + "'"));
	}

	@Test
	public void editAfterCutOffHourIsRefusedOnPhone() throws Exception {
		OrderLine line = openOrder("联华", TODAYS_ORDER);
		typeThreeCases(line);
		line.findViewById(R.id.right_id).performClick();
		waitForToast("订单修改时间已过");
		assertTrue(server.rows("OldOrderHeader").isEmpty());
		assertEquals("1", scalar("select QUANTITY_ORDERED from ORDERLINE where GUID='" + LINE + "'"));
	}

	@Test
	public void orderOfAnotherDayIsRefusedOnPhone() throws Exception {
		server.set("ORDERHEADER", "ORDER_NO", OLDER_ORDER, "STATUS", "1");
		OrderLine line = openOrder("好又多", OLDER_ORDER);
		line.findViewById(R.id.middle_id).performClick();
		confirmDelete();
		waitForToast("非当日订单，不能修改或删除");
		assertTrue(server.rows("OldOrderHeader").isEmpty());
		assertEquals("[[1, N]]", query("select STATUS, CANCELLED from ORDERHEADER where ORDER_NO='" + OLDER_ORDER + "'").toString());
	}
}
