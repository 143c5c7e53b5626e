/*
 * Tests editing and cancelling an order from the order query screen against the fake server.
 * prepareData rewrites ORG_CONFIG's ORDER_TIME according to the test name, and for the edit test
 * it adds a piece line to today's order. openOrder logs in, accepts OrderQuery's download prompt,
 * waits for the progress dialog to close, searches by customer and opens the order by its number.
 * Uploads finish on their own after the button press, so the tests wait for toasts and poll the
 * phone's tables. They then compare the server's rows with the phone's rows.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/** Editing and cancelling an order from the order query (type-7 upload after the server-time check). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderLineTest extends ServerTestCase {

	private static final String TODAYS_ORDER = "100125010209000022";
	private static final String OLDER_ORDER = "100125010109300011";
	/** GUID of today's order's first line (红茶500ml, 1 case). */
	private static final String LINE = "3f2a9c1e-5b7d-4e21-9a0c-000000000206";
	/** GUID of the 6 pieces of 红茶500ml that the edit test adds to today's order, ahead of its case line. */
	private static final String PIECES = "3f2a9c1e-5b7d-4e21-9a0c-000000000208";

	/**
	 * Lets prepareData choose its data from the name of the running test.
	 */
	@Rule
	public TestName testName = new TestName();

	/** ORG_CONFIG.ORDER_TIME: edits allowed all day, or (cut-off test) never; the edit test's order also holds pieces of 红茶500ml. */
	@Override
	protected void prepareData(File dir) throws Exception {
		// Test names containing CutOff get the limit 00:00, so edits are refused at any hour; all
		// other tests get 24:00.
		String limit = testName.getMethodName().contains("CutOff") ? "00:00" : "24:00";
		// Overwrites ORG_CONFIG with a single row that carries the chosen ORDER_TIME.
		Files.write(new File(dir, "tables/ORG_CONFIG.txt").toPath(), ("ID|GPS|ORDER_TIME\n10|200|" + limit + "\n").getBytes("UTF-8"));
		if (testName.getMethodName().equals("editChangesQuantityOnServerAndPhone")) {
			File lines = new File(dir, "tables/ORDERLINE.txt");
			// Inserts a line with ID 8 for today's order ahead of the existing row that begins
			// with 6 and today's order number. The new line holds product 301 in unit PC, quantity
			// 6 and GUID PIECES.
			String text = new String(Files.readAllBytes(lines.toPath()), "UTF-8").replace("\n6|" + TODAYS_ORDER,
					"\n8|" + TODAYS_ORDER + "|301|P301|PC|6|21|N||||{DATE+1}|||0|1001250102090000|" + PIECES + "\n6|" + TODAYS_ORDER);
			Files.write(lines.toPath(), text.getBytes("UTF-8"));
		}
	}

	/** Login (sr01, first download) → Main → OrderQuery (download accepted) → search → the order's lines. */
	private OrderLine openOrder(String customer, String orderNo) throws Exception {
		login("sr01", "123456");
		follow(SyncPage.class);
		Main main = follow(Main.class);
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 2, 2);
		final OrderQuery query = follow(OrderQuery.class);
		// The prompt's text is not checked; its positive button starts the download.
		dialogMessage();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the order download", new Callable<Boolean>() {
			public Boolean call() {
				// Requiring the latest dialog to be query.progress stops the wait from ending
				// before the progress dialog has even been shown.
				return ShadowDialog.getLatestDialog() == query.progress && !query.progress.isShowing();
			}
		});
		((EditText) query.findViewById(R.id.query_name_id)).setText(customer);
		query.findViewById(R.id.right_id).performClick();
		ListView list = follow(OrderHeaderList.class).getListView();
		// Clicks the first row whose cursor column 0 equals the order number.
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
		// DPAD right moves from the product cell to the case cell, which is then cleared before 3
		// is typed.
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
				// Compares the query result's toString, for example "[[4]]".
				return rows.equals(query(sql).toString());
			}
		});
	}

	/**
	 * Returns the first server row whose key column equals value, or null when no row matches.
	 */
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
		// Saving before any change is refused with the ORDER_NO_UPDATE toast.
		line.findViewById(R.id.right_id).performClick();
		assertEquals(app.getString(R.string.ORDER_NO_UPDATE), ShadowToast.getTextOfLatestToast());

		typeThreeCases(line);
		// 5 pieces of 绿茶500ml, which has only a case line
		line.tableView.tableView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
		line.tableView.tableView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// Types 5 into the piece cell of the second row.
		line.tableView.findViewById(R.id.button_5).performClick();
		line.findViewById(R.id.right_id).performClick();
		waitForToast("本地修改成功");
		// TOTAL_QUANTITY is 3 cases of 红茶 plus 1 case of 绿茶, which makes 4; the piece lines do not
		// count towards it.
		assertEquals("4", serverRow("ORDERHEADER", "ORDER_NO", TODAYS_ORDER).get("TOTAL_QUANTITY"));
		assertEquals(2, server.rows("OldOrderLine").size());
		// the local write commits on the upload's thread just after its toast
		waitForPhone("[[4]]", "select TOTAL_QUANTITY from ORDERHEADER where ORDER_NO='" + TODAYS_ORDER + "'");
		// Server lines of today's order are turned into strings and sorted. Since both product ids
		// have the same length, the sorted order matches the phone query's order by product and
		// then unit.
		List<String> onServer = new ArrayList<String>();
		for (Map<String, String> row : server.rows("ORDERLINE")) {
			if (TODAYS_ORDER.equals(row.get("ORDER_NO"))) {
				onServer.add(Arrays.asList(row.get("PRODUCT_ID"), row.get("UOM_CODE"), row.get("QUANTITY_ORDERED"), row.get("GUID")).toString());
			}
		}
		Collections.sort(onServer);
		String onPhone = query("select PRODUCT_ID, UOM_CODE, QUANTITY_ORDERED, GUID from ORDERLINE where ORDER_NO='" + TODAYS_ORDER + "' order by PRODUCT_ID, UOM_CODE").toString();
		// The new piece line's GUID is created on the phone, so the test reads it back instead of
		// fixing it in advance.
		String added = scalar("select GUID from ORDERLINE where ORDER_NO='" + TODAYS_ORDER + "' and PRODUCT_ID=302 and UOM_CODE='PC'");
		// The case line keeps GUID LINE with its new quantity of 3, and the seeded piece line
		// keeps its 6. 绿茶's case line stays at 1, and the new line holds 5 pieces.
		assertEquals("[[301, CS, 3, " + LINE + "], [301, PC, 6, " + PIECES + "], [302, CS, 1, 3f2a9c1e-5b7d-4e21-9a0c-000000000207], [302, PC, 5, " + added + "]]", onPhone);
		assertEquals(onServer.toString(), onPhone);
		// Advancing the main looper by five seconds lets the screen's delayed close run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(line.isFinishing());

		StringBuilder shown = new StringBuilder();
		// A fresh OrderLine built from the same intent shows the saved rows as product, cases and
		// pieces.
		for (TableData.RowValue row : Robolectric.buildActivity(OrderLine.class, line.getIntent()).setup().get().rowValues) {
			shown.append(Arrays.toString(row.getValues()));
		}
		assertEquals("[红茶500ml, 3, 6][绿茶500ml, 1, 5]", shown.toString());
	}

	@Test
	public void cancelCancelsOrderOnServerAndPhone() throws Exception {
		OrderLine line = openOrder("联华", TODAYS_ORDER);
		// The middle button cancels the order.
		line.findViewById(R.id.middle_id).performClick();
		confirmDelete();
		waitForToast("本地删除成功");
		Map<String, String> header = serverRow("ORDERHEADER", "ORDER_NO", TODAYS_ORDER);
		// Cancelling sets the header to STATUS 3 with CANCELLED Y and each line to ORDERLINESTATUS
		// 2 with CANCELLED Y, on both the server and the phone.
		assertEquals("3 Y", header.get("STATUS") + " " + header.get("CANCELLED"));
		assertEquals("2 Y", serverRow("ORDERLINE", "GUID", LINE).get("ORDERLINESTATUS") + " " + serverRow("ORDERLINE", "GUID", LINE).get("CANCELLED"));
		waitForPhone("[[3, Y]]", "select STATUS, CANCELLED from ORDERHEADER where ORDER_NO='" + TODAYS_ORDER + "'");
		assertEquals("[[2, Y], [2, Y]]", query("select ORDERLINESTATUS, CANCELLED from ORDERLINE where ORDER_NO='" + TODAYS_ORDER + "'").toString());
	}

	@Test
	public void orderConfirmedMeanwhileIsRefusedByServer() throws Exception {
		OrderLine line = openOrder("联华", TODAYS_ORDER);
		// Marking the order STATUS 0 on the server after the phone downloaded it makes the server
		// refuse both the edit and the cancel. Nothing then changes on either side, and the phone
		// keeps STATUS 1.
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
		// The cut-off is checked on the phone, so nothing reaches the server's OldOrderHeader.
		assertTrue(server.rows("OldOrderHeader").isEmpty());
		assertEquals("1", scalar("select QUANTITY_ORDERED from ORDERLINE where GUID='" + LINE + "'"));
	}

	@Test
	public void orderOfAnotherDayIsRefusedOnPhone() throws Exception {
		// Gives the older order STATUS 1, the same status today's order has, so the refusal can
		// only come from its date.
		server.set("ORDERHEADER", "ORDER_NO", OLDER_ORDER, "STATUS", "1");
		OrderLine line = openOrder("好又多", OLDER_ORDER);
		line.findViewById(R.id.middle_id).performClick();
		confirmDelete();
		waitForToast("非当日订单，不能修改或删除");
		assertTrue(server.rows("OldOrderHeader").isEmpty());
		assertEquals("[[1, N]]", query("select STATUS, CANCELLED from ORDERHEADER where ORDER_NO='" + OLDER_ORDER + "'").toString());
	}
}
