/*
 * Drives the second half of a visit under Robolectric against a test backend: a customer detail
 * leads through measures, the supplier choice, one or more order tables with gifts, the order
 * summary and the visit end, whose upload is then checked row by row on the server. Static helpers
 * turn screen actions into touches: tap computes a cell's pixel position from the table's width,
 * its first shown column and its row height, press types on the keypad, and answer clicks dialog
 * buttons; each idles the main looper so posted work is done before the next assertion. Gift
 * screens return their result through Robolectric's shadow, which the test hands to the order
 * table itself. onServer and scalarOnServer read the backend's rows by visit id, and the fixture
 * file is edited in prepareData before the data is loaded.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.InputTableView;
import selbeRex.mobile.android.apis.gui.LinerView;
import selbeRex.mobile.android.apis.gui.MyTableView;
import selbeRex.mobile.android.apis.gui.TableView;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.query.OrderHeaderList;
import selbeRex.mobile.android.query.OrderQuery;
import server.BackendServer;

/**
 * The second half of a visit (supplier, order, gifts, summary, visit end and upload) and
 * the phone visit, from the customer detail as the rep meets it on today's route.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ServerTestCase.RealTabHost.class, ServerTestCase.RealTabSpec.class, ServerTestCase.RealTabActivity.class })
public class VisitOrderTest extends ServerTestCase {

	// ------------------------------------------------------------------ shared steps

	private static void replace(File file, String from, String to) throws Exception {
		// The fixture is read and written as UTF-8; asserting that the old text is present makes a
		// changed fixture fail here instead of leaving the measure unedited.
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(file + " holds " + from, text.contains(from));
		// String.replace changes every occurrence of the text, not just the first.
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected void prepareData(File dir) throws Exception {
		// the forced KPI photo is KPITabTest's path; here the freezer measure asks for none
		replace(new File(dir, "tables/MEASURE.txt"), "105|冰柜陈列是否达标|冰柜陈列|0|0|1|", "105|冰柜陈列是否达标|冰柜陈列|0|0|0|");
	}

	@Before
	public void mediaStand() {
		// Registers PhotoTypeTest's MediaStand provider under the MediaStore authority before each
		// test, so MediaStore requests made during the photo steps reach it.
		Robolectric.setupContentProvider(PhotoTypeTest.MediaStand.class, MediaStore.AUTHORITY);
	}

	/** The next activity started, which must be of the class (for screens that finish in onCreate). */
	static Intent started(Class<?> cls) throws Exception {
		Intent intent = PhotoTypeTest.startedIntent();
		// Checking the class first makes a wrong screen fail with both class names instead of at a
		// later, less clear step.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static TableView table(Activity activity, int id) {
		// InputTableView wraps the TableView that holds the rows and takes the touches.
		return ((InputTableView) activity.findViewById(id)).tableView;
	}

	static int row(TableView table, String product) {
		TableData.RowValue[] rows = table.getRowValues();
		for (int i = 0; i < rows.length; i++) {
			// Matches column 0, the product name, exactly; the first matching row wins.
			if (product.equals(rows[i].getValues()[0])) {
				return i;
			}
		}
		// A missing product fails the test with its name rather than returning -1 to a later tap.
		throw new AssertionError(product + " is not shown");
	}

	static List<String> names(TableView table) {
		List<String> names = new ArrayList<String>();
		for (TableData.RowValue r : table.getRowValues()) {
			names.add(r.getValues()[0]);
		}
		return names;
	}

	static String[] cells(TableView table, int row, int count) {
		// Arrays.copyOf cuts the row to the first count cells, or pads it with nulls when the row
		// is shorter.
		return Arrays.copyOf(table.getRowValues()[row].getValues(), count);
	}

	/** A finger tap on a cell of the order table (row 0 is the first product). */
	static void tap(TableView table, int row, int col) {
		// The touch area is the table's width inside its padding.
		float width = table.getWidth() - table.getPaddingLeft() - table.getPaddingRight();
		// At most STATIONARY_COL columns are counted, even when the rows hold more values.
		int shown = Math.min(table.getRowValues()[0].getValues().length, TableView.STATIONARY_COL);
		// Column 0 sits at the left edge, so x = 5; the other shown columns share the right half
		// in shown - 1 equal slots, counted from startShowCol and hit in the middle. With 400
		// pixels, five shown columns and startShowCol 1, column 1 lands at 200 + 0.5 × 50 = 225.
		float x = col == 0 ? 5 : width / 2 + (col - table.startShowCol + 0.5f) * (width / 2 / (shown - 1));
		// Row 0 is the first product, hit at half a row height.
		float y = (row + 0.5f) * table.getRowHeight();
		long now = SystemClock.uptimeMillis();
		table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point, 100 ms apart, make a tap, not a swipe.
		table.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A swipe to the left over the table: the columns page on by one. */
	static void swipeLeft(TableView table) {
		float y = table.getRowHeight() / 2;
		long now = SystemClock.uptimeMillis();
		table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, table.getWidth() - 10, y, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, table.getWidth() / 2, y, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, y, 0));
		// Right edge to middle to left edge within 20 ms; the table takes this as a swipe that
		// pages the columns on by one, as the startShowCol check in the test shows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types digits on the table's own keypad. */
	static void press(Activity activity, String digits) {
		int[] keys = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5,
				R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9 };
		for (char c : digits.toCharArray()) {
			// Each character indexes the key array by c - '0', so only digits work; any other
			// character is out of range and throws.
			activity.findViewById(keys[c - '0']).performClick();
		}
	}

	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs whatever the click posted, such as closing the dialog or starting a screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String[] cells(View block, int tableId, int row) {
		// Unlike the other cells helper, this one reads a summary block's MyTableView by id and
		// returns the whole row.
		return ((MyTableView) block.findViewById(tableId)).getRowValues()[row].getValues();
	}

	/** The visit's start day plus the days given (CollectOrder offers plus one). */
	static String visitDay(int plusDays) throws Exception {
		Calendar c = Calendar.getInstance();
		// startTime is parsed as "yyyy-MM-dd HH:mm:ss", so a visit started at any time of day D
		// gives D + 1 for plusDays 1.
		c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(CallProcessControl.callProcessModel.startTime));
		c.add(Calendar.DATE, plusDays);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/**
	 * Orders cases of a promoted product and opens its gift screen from the promotion cell. Order
	 * numbers carry the second; a rep takes more than one between the order and its gifts.
	 */
	private PromotionTable casesAndGifts(OrderTable order, TableView table, int row, String cases) throws Exception {
		// Column 1 takes cases; the keypad then types them into that cell.
		tap(table, row, 1);
		press(order, cases);
		long second = System.currentTimeMillis() / 1000;
		// Dividing by 1000 truncates to whole seconds, so the loop polls every 20 ms until the
		// second changes, waiting at most about one second.
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(20);
		}
		// Column 4 is the promotion cell, which must start the gift screen.
		tap(table, row, 4);
		return follow(PromotionTable.class);
	}

	/** Types the gift quantity in the column (1 cases, 2 pieces), saves, and hands the result back. */
	static void giveGifts(OrderTable order, PromotionTable gifts, int col, String quantity) {
		// The gift table has a single row here, row 0.
		tap(table(gifts, R.id.collect_table_id), 0, col);
		press(gifts, quantity);
		gifts.findViewById(R.id.right_id).performClick();
		// Saving must finish the gift screen before its result can be read.
		assertTrue(gifts.isFinishing());
		// The result code and intent of the gift screen are delivered to the order table through
		// its shadow, paired with the intent of the activity it started for result.
		shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivityForResult().intent,
				shadowOf(gifts).getResultCode(), shadowOf(gifts).getResultIntent());
	}

	/** VisitBack: types the note, leaves and confirms the upload; returns the visit id. */
	private String leave(VisitBack end, String note) throws Exception {
		// The visit id is read before the screen is left, so the upload wait and the server checks
		// use this visit's id.
		String visitId = CallProcessControl.getVisitID();
		((EditText) end.findViewById(R.id.visit_text)).setText(note);
		end.findViewById(R.id.right_id).performClick();
		assertEquals(app.getString(R.string.VISITBACK_UPLOAD_MESSAGE), dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		Main main = follow(Main.class);
		// Main is started with ACTION_SYNC, the start of the upload that uploaded then waits for.
		assertEquals(Intent.ACTION_SYNC, main.getIntent().getAction());
		uploaded(visitId);
		return visitId;
	}

	/** Waits until the queued upload of the visit went through (SYNC_STATUS 12). */
	static void uploaded(final String visitId) throws Exception {
		waitUntil("the upload of visit " + visitId, new Callable<Boolean>() {
			public Boolean call() {
				// Polls the local SYNC_STATUS row of the visit; the id is joined into the SQL text
				// as it stands.
				return "12".equals(scalar("select STATUS from SYNC_STATUS where VISIT_ID = " + visitId));
			}
		});
	}

	/** What reached the server of the visit, each row as "COL=value" of the columns asked. */
	static List<String> onServer(BackendServer server, String table, String visitColumn, String visitId, String... cols) {
		List<String> rows = new ArrayList<String>();
		for (Map<String, String> r : server.rows(table)) {
			// Only rows whose visit column equals visitId count; other visits' rows on the server
			// are skipped.
			if (visitId.equals(r.get(visitColumn))) {
				StringBuilder sb = new StringBuilder();
				for (String c : cols) {
					// Columns are joined with single spaces, so cols CUSTOMER_ID and VISITTYPE
					// give "CUSTOMER_ID=1001 VISITTYPE=01"; a column the row lacks appends "null".
					sb.append(sb.length() == 0 ? "" : " ").append(c).append('=').append(r.get(c));
				}
				rows.add(sb.toString());
			}
		}
		// Sorting makes the comparison independent of the order in which rows reached the server.
		Collections.sort(rows);
		return rows;
	}

	// ------------------------------------------------------------------ tests

	@Test
	public void normalVisitWithKpiOrderAndGiftReachesTheServerAndTheOrderQuery() throws Exception {
		CustomerDetail detail = openCustomer("sr02", "好又多便利店");
		detail.findViewById(R.id.right_id).performClick();
		follow(MeasureList.class);
		KPITab kpi = follow(KPITab.class);
		kpi.getTabHost().setCurrentTab(0);
		// View id 1011 answers the measure detail that reaches the server as
		// MEASURE_DETAIL_ID=1011 HIT_MISS=1.
		kpi.getTabHost().getCurrentView().findViewById(1011).performClick(); // 门店是否营业: 是
		kpi.findViewById(R.id.right_id).performClick();

		// two chains, the first with two suppliers: the rep chooses
		SupplierList suppliers = follow(SupplierList.class);
		ExpandableListView chains = suppliers.getExpandableListView();
		// The expanded list counts chains and suppliers as flat positions: 0 is the first chain, 1
		// and 2 its suppliers 11 and 12, 3 the second chain and 4 its supplier 21, which is how
		// the later tests pick them.
		assertEquals(5, chains.getCount());
		shadowOf(chains).performItemClick(1); // 华润万家 / 华润一级经销商
		OrderTable order = follow(OrderTable.class);
		assertEquals("经销商：华润万家", text(order, R.id.chainName));
		assertEquals("分销商：华润一级经销商", text(order, R.id.supplyName));

		// the products distributed last time come first; 红茶 has a promotion (Ψ)
		TableView table = table(order, R.id.inputtableid);
		assertEquals(Arrays.asList("红茶500ml", "绿茶500ml"), names(table));
		int tea = row(table, "红茶500ml");
		// Column 4 of the row shows the promotion marker Ψ; once gifts are given it turns to δ.
		assertEquals("Ψ", table.getRowValues()[tea].getValues()[4]);
		PromotionTable gifts = casesAndGifts(order, table, tea, "2");
		// The gift row holds the product, empty cases and pieces cells and the rule text, whose
		// header is read from the table's private heads field.
		assertArrayEquals(new String[] { "红茶500ml", "", "", "买10箱赠1箱" }, table(gifts, R.id.collect_table_id).getRowValues()[0].getValues());
		assertEquals("促销规则", ReflectionHelpers.<String[]> getField(table(gifts, R.id.collect_table_id), "heads")[3]);
		giveGifts(order, gifts, 1, "1");
		assertEquals("δ", table.getRowValues()[tea].getValues()[4]);

		// a photo from the table's menu: the camera app, the picture screen, its type
		order.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Menu grid item 6 starts the camera for a photo.
		order.menuGridView.performItemClick(null, 6, 6);
		PhotoTypeTest.answerCamera(order, 64, 48, 0);
		PhotoType photo = PhotoTypeTest.choose(PhotoTypeTest.review());
		photo.findViewById(R.id.photo_type).performClick();
		// The first photo type in the dialog is chosen before saving.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		photo.findViewById(R.id.right_id).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());

		// two chains: the rep may add another chain's order, or sum up
		order.findViewById(R.id.common_next_id).performClick();
		assertEquals(app.getString(R.string.ADD_OR_COLLECT_ORDER), dialogMessage());
		// The negative button sums up instead of adding another chain's order.
		answer(DialogInterface.BUTTON_NEGATIVE);
		CollectOrder summary = follow(CollectOrder.class);
		// Summary blocks are tagged chain id, underscore, supply id, so "1_11" is chain 1 with
		// supplier 11.
		View block = summary.findViewById(R.id.root).findViewWithTag("1_11");
		assertEquals("好又多便利店", ((TextView) block.findViewById(R.id.collect_customerName)).getText().toString());
		assertEquals("华润一级经销商", ((TextView) block.findViewById(R.id.collect_supplierDealer)).getText().toString());
		assertArrayEquals(new String[] { "红茶500ml", "2", "" }, Arrays.copyOf(cells(block, R.id.normal_collect_table_id, 0), 3));
		assertEquals("2", ((TextView) block.findViewById(R.id.collect_total_case)).getText().toString());
		assertArrayEquals(new String[] { "红茶500ml", "1", "" }, cells(block, R.id.mygift_collect_table_id, 0));
		assertEquals("1", ((TextView) block.findViewById(R.id.collect_gift_case)).getText().toString());
		// No returns were entered, so the returns table is hidden, and with order lines present
		// the no-record note is hidden too.
		assertEquals(View.GONE, block.findViewById(R.id.return_collect_table_id).getVisibility());
		assertEquals(View.GONE, block.findViewById(R.id.no_record).getVisibility());
		String delivery = visitDay(1);
		assertEquals(delivery, ((TextView) block.findViewById(R.id.delivery_date)).getText().toString());
		((Spinner) block.findViewById(R.id.delivery_time)).setSelection(2); // 16:00
		shadowOf(Looper.getMainLooper()).idle();
		summary.findViewById(R.id.right_id).performClick();

		VisitBack end = follow(VisitBack.class);
		assertEquals("好又多便利店", text(end, R.id.visitback_cn));
		assertEquals("1001", text(end, R.id.visitback_ci));
		String start = CallProcessControl.callProcessModel.startTime;
		// The end screen's LinerView fills its map of times after it opens, so the test polls
		// until both start and end are present before reading them.
		waitUntil("the visit's times", new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.<HashMap<String, String>> getField(end.findViewById(R.id.time), "hashMap").size() == 2;
			}
		});
		HashMap<String, String> times = ReflectionHelpers.getField((LinerView) end.findViewById(R.id.time), "hashMap");
		assertEquals(start, times.get(app.getString(R.string.VISITBACK_START_TIME)));
		// Times in "yyyy-MM-dd HH:mm:ss" compare as strings in time order, so the end time is not
		// before the start.
		assertTrue(times.get(app.getString(R.string.VISITBACK_END_TIME)).compareTo(start) >= 0);
		String visit = leave(end, "店主说\n下周再来");

		// A normal visit uploads VISITTYPE 01; the phone visit test expects 02.
		assertEquals(Arrays.asList("CUSTOMER_ID=1001 VISITTYPE=01"), onServer(server, "VISIT", "VISIT_ID", visit, "CUSTOMER_ID", "VISITTYPE"));
		assertTrue(onServer(server, "MEASURETRANSACTION", "VISIT_ID", visit, "MEASURE_DETAIL_ID", "HIT_MISS")
				.contains("MEASURE_DETAIL_ID=1011 HIT_MISS=1"));
		// The gift goes up as its own header of OrderType 1 with one case, the order as OrderType
		// 2 with two; both carry the chosen chain, supplier and delivery date and time.
		assertEquals(Arrays.asList(
				"OrderType=1 TOTAL_QUANTITY=1 CHAIN_ID=1 SUPPLY_ID=11 REQ_DELIVERY_DATE=" + delivery + " 16:00:00",
				"OrderType=2 TOTAL_QUANTITY=2 CHAIN_ID=1 SUPPLY_ID=11 REQ_DELIVERY_DATE=" + delivery + " 16:00:00"),
				onServer(server, "ORDERHEADER", "VISIT_ID", visit, "OrderType", "TOTAL_QUANTITY", "CHAIN_ID", "SUPPLY_ID", "REQ_DELIVERY_DATE"));
		// The gift line carries the product it was given for and the promotion id; the ordered
		// line leaves both empty.
		assertEquals(Arrays.asList(
				"PRODUCT_ID=301 UOM_CODE=CS QUANTITY_ORDERED=1 OWN_PRO_ID=301 PROMOTION_ID=1",
				"PRODUCT_ID=301 UOM_CODE=CS QUANTITY_ORDERED=2 OWN_PRO_ID= PROMOTION_ID="),
				onServer(server, "ORDERLINE", "VISIT_ID", visit, "PRODUCT_ID", "UOM_CODE", "QUANTITY_ORDERED", "OWN_PRO_ID", "PROMOTION_ID"));
		// The note's line break does not reach the server.
		assertEquals(Arrays.asList("CALLRESULT=店主说下周再来"), onServer(server, "CustomerCallReview", "VISIT_ID", visit, "CALLRESULT"));
		assertEquals(1, onServer(server, "CUSTOMER_PHOTO", "VISIT_ID", visit, "CUSTOMER_ID").size());
		// the uploaded rows left the phone
		assertEquals("0", scalar("select count(*) from ORDERHEADER where VISIT_ID = " + visit));

		// the order query downloads the order again and lists it
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 2, 2);
		OrderQuery query = follow(OrderQuery.class);
		dialogMessage();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The number of the uploaded OrderType 2 header is read from the server, then the test
		// waits until the download has brought exactly one local header with it.
		final String orderNo = scalarOnServer("ORDERHEADER", "VISIT_ID", visit, "OrderType", "2", "ORDER_NO");
		waitUntil("the order downloaded", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(scalar("select count(*) from ORDERHEADER where ORDER_NO = '" + orderNo + "'"));
			}
		});
		((EditText) query.findViewById(R.id.query_name_id)).setText("好又多");
		query.findViewById(R.id.right_id).performClick();
		ListView list = follow(OrderHeaderList.class).getListView();
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			numbers.add(((TextView) v.findViewById(R.id.order_no_id)).getText().toString());
		}
		// The order list must show that number among its rows.
		assertTrue(numbers.toString(), numbers.contains(orderNo));
	}

	@Test
	public void phoneVisitGoesStraightToTheOrderAndUploadsItsVisitType() throws Exception {
		// sr01 checks the position on a normal visit; a phone visit asks for none
		CustomerDetail detail = openCustomer("sr01", "联华超市南京路店");
		LocationManager location = (LocationManager) detail.getSystemService(Context.LOCATION_SERVICE);
		// The middle button starts a phone visit instead of the measure flow.
		detail.findViewById(R.id.middle_id).performClick();
		// one chain with one supplier: the list is passed over (finished in onCreate, which the
		// platform follows with onDestroy alone)
		SupplierList suppliers = Robolectric.buildActivity(SupplierList.class, started(SupplierList.class)).create().get();
		assertTrue(suppliers.isFinishing());
		OrderTable order = follow(OrderTable.class);
		// No GPS location requests were made on the way to the order.
		assertTrue(shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals("经销商：永辉超市", text(order, R.id.chainName));
		assertEquals("分销商：永辉直供配送", text(order, R.id.supplyName));

		// a phone visit takes no photo
		order.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		order.menuGridView.performItemClick(null, 6, 6);
		// Asking for a photo on a phone visit shows a warning instead of the camera.
		assertEquals(app.getString(R.string.warn_photo), dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		TableView table = table(order, R.id.inputtableid);
		// Column 2 takes pieces, so six pieces reach the server with UOM_CODE PC.
		tap(table, row(table, "绿茶500ml"), 2);
		press(order, "6");
		// one chain: straight to the summary
		order.findViewById(R.id.common_next_id).performClick();
		CollectOrder summary = follow(CollectOrder.class);
		summary.findViewById(R.id.right_id).performClick();
		String visit = leave(follow(VisitBack.class), "");

		// The phone visit uploads VISITTYPE 02 and, with the measures skipped, no measure rows.
		assertEquals(Arrays.asList("CUSTOMER_ID=1002 VISITTYPE=02"), onServer(server, "VISIT", "VISIT_ID", visit, "CUSTOMER_ID", "VISITTYPE"));
		assertEquals(Arrays.asList("OrderType=2 ORDER_FORM=2 CHAIN_ID=2 SUPPLY_ID=21"),
				onServer(server, "ORDERHEADER", "VISIT_ID", visit, "OrderType", "ORDER_FORM", "CHAIN_ID", "SUPPLY_ID"));
		assertEquals(Arrays.asList("PRODUCT_ID=302 UOM_CODE=PC QUANTITY_ORDERED=6"),
				onServer(server, "ORDERLINE", "VISIT_ID", visit, "PRODUCT_ID", "UOM_CODE", "QUANTITY_ORDERED"));
		assertEquals(0, onServer(server, "MEASURETRANSACTION", "VISIT_ID", visit, "MEASURE_DETAIL_ID").size());
	}

	// Kept by yonghuiOrder so a test can pick a second supplier on the same list after the first
	// order finishes.
	private SupplierList supplierList;

	/** A phone visit of 好又多便利店 (two chains), its order for 永辉超市 / 永辉直供配送 opened. */
	private OrderTable yonghuiOrder() throws Exception {
		CustomerDetail detail = openCustomer("sr01", "好又多便利店");
		detail.findViewById(R.id.middle_id).performClick();
		supplierList = follow(SupplierList.class);
		// Flat position 4 is the second chain's only supplier, 21.
		shadowOf(supplierList.getExpandableListView()).performItemClick(4); // 永辉超市 / 永辉直供配送
		return follow(OrderTable.class);
	}

	@Test
	public void orderTableSearchesByViewOrNameAndFiltersByTheMenu() throws Exception {
		OrderTable order = yonghuiOrder();
		TableView table = table(order, R.id.inputtableid);
		// first the products distributed here last time; a name search looks among the rows shown
		assertEquals(Arrays.asList("红茶500ml", "绿茶500ml"), names(table));
		// The name search looks only at the rows shown, so a product outside them gives the
		// no-result dialog and leaves the rows as they were.
		search(order, "柠檬");
		assertEquals(app.getString(R.string.order_table_noresult), dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("红茶500ml", "绿茶500ml"), names(table));
		// the viewoptions views, by their names
		search(order, "全部产品");
		assertEquals(5, table.getRowValues().length);
		search(order, "柠檬");
		assertEquals(Arrays.asList("柠檬茶1L"), names(table));
		search(order, "主推产品");
		assertEquals(Arrays.asList("低糖红茶1L", "红茶500ml"), sorted(names(table)));
		search(order, "全部产品");
		search(order, "上次未铺货产品");
		assertEquals(Arrays.asList("低糖红茶1L", "冰红茶330ml罐装", "柠檬茶1L"), sorted(names(table)));
		search(order, "上次铺货产品");
		assertEquals(Arrays.asList("红茶500ml", "绿茶500ml"), sorted(names(table)));
		tap(table, row(table, "绿茶500ml"), 1);
		press(order, "1");
		// This view shows only rows with a quantity entered, here the one just typed.
		search(order, "本单产品");
		assertEquals(Arrays.asList("绿茶500ml"), names(table));
		search(order, "全部产品");
		search(order, "未录入产品");
		assertEquals(Arrays.asList("低糖红茶1L", "冰红茶330ml罐装", "柠檬茶1L", "红茶500ml"), sorted(names(table)));
		// the menu's taste filter: 红茶味
		search(order, "全部产品");
		order.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Menu grid item 3 opens the taste choices, and item 0 filters the table to the first
		// taste.
		order.menuGridView.performItemClick(null, 3, 3);
		order.itemGidView.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("低糖红茶1L", "冰红茶330ml罐装", "红茶500ml"), sorted(names(table)));
	}

	@Test
	public void ordersOfTwoSuppliersWithPiecesReturnsExchangesCprAndAnotherProductsGift() throws Exception {
		OrderTable order = yonghuiOrder();
		TableView table = table(order, R.id.inputtableid);
		search(order, "全部产品");
		// pieces beyond a case become cases (24 a case)
		int green = row(table, "绿茶500ml");
		tap(table, green, 2);
		press(order, "30");
		tap(table, green, 1);
		// Tapping another cell commits the pieces: 30 pieces at 24 a case become 1 case and 30 -
		// 24 = 6 pieces.
		assertArrayEquals(new String[] { "绿茶500ml", "1", "6" }, cells(table, green, 3));
		// 低糖红茶1L gives six 绿茶500ml a case
		int lowSugar = row(table, "低糖红茶1L");
		PromotionTable gifts = casesAndGifts(order, table, lowSugar, "1");
		assertArrayEquals(new String[] { "绿茶500ml", "", "", "买1箱赠6瓶" }, table(gifts, R.id.collect_table_id).getRowValues()[0].getValues());
		// Column 2 of the gift table takes pieces, matching the rule of six pieces a case.
		giveGifts(order, gifts, 2, "6");
		// opened again, the gift screen shows what was taken
		tap(table, lowSugar, 4);
		gifts = follow(PromotionTable.class);
		assertArrayEquals(new String[] { "绿茶500ml", "", "6" }, cells(table(gifts, R.id.collect_table_id), 0, 3));
		gifts.findViewById(R.id.right_id).performClick();
		// returns and exchanges, then the stock CPR, on the columns paged in by swiping
		swipeLeft(table);
		swipeLeft(table);
		// Each swipe pages one column on, so two swipes bring the returns and exchanges columns 5
		// and 6 into view.
		assertEquals(3, table.startShowCol);
		tap(table, row(table, "红茶500ml"), 5);
		press(order, "2");
		tap(table, row(table, "柠檬茶1L"), 6);
		press(order, "1");
		swipeLeft(table);
		tap(table, green, 7);
		press(order, "5");
		tap(table, green, 6);
		// Column 7 is the stock CPR; leaving the cell formats the typed 5 as "5.00".
		assertEquals("5.00", table.getRowValues()[green].getValues()[7]);
		// a second dot is not taken
		tap(table, green, 7);
		order.findViewById(R.id.button_dot).performClick();
		tap(table, green, 6);
		assertEquals("5.00", table.getRowValues()[green].getValues()[7]);

		// another supplier's order: the visit's later orders show only the default CPR columns
		order.findViewById(R.id.common_next_id).performClick();
		assertEquals(app.getString(R.string.ADD_OR_COLLECT_ORDER), dialogMessage());
		// The positive button adds another order, which finishes this order table and returns to
		// the kept supplier list.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(order.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		// back on the supplier list
		shadowOf(supplierList.getExpandableListView()).performItemClick(2); // 华润万家 / 华润二级分销商
		OrderTable second = follow(OrderTable.class);
		TableView table2 = table(second, R.id.inputtableid);
		// A later order of the visit has 9 columns per row.
		assertEquals(9, table2.getRowValues()[0].getValues().length);
		tap(table2, row(table2, "红茶500ml"), 1);
		press(second, "2");
		second.findViewById(R.id.common_next_id).performClick();
		dialogMessage();
		answer(DialogInterface.BUTTON_NEGATIVE);

		CollectOrder summary = follow(CollectOrder.class);
		View block = summary.findViewById(R.id.root).findViewWithTag("2_21");
		// Cases add up across products, 1 + 1 = 2; the six pieces are counted apart as bottles.
		assertEquals("2", ((TextView) block.findViewById(R.id.collect_total_case)).getText().toString());
		assertEquals("6", ((TextView) block.findViewById(R.id.collect_total_bottle)).getText().toString());
		assertArrayEquals(new String[] { "绿茶500ml", "", "6" }, cells(block, R.id.mygift_collect_table_id, 0));
		assertEquals("6", ((TextView) block.findViewById(R.id.collect_gift_bottle)).getText().toString());
		assertArrayEquals(new String[] { "红茶500ml", "2" }, cells(block, R.id.return_collect_table_id, 0));
		assertArrayEquals(new String[] { "柠檬茶1L", "1" }, cells(block, R.id.exchange_collect_table_id, 0));
		View block2 = summary.findViewById(R.id.root).findViewWithTag("1_12");
		assertEquals("华润二级分销商", ((TextView) block2.findViewById(R.id.collect_supplierDealer)).getText().toString());
		assertArrayEquals(new String[] { "红茶500ml", "2", "" }, Arrays.copyOf(cells(block2, R.id.normal_collect_table_id, 0), 3));
		summary.findViewById(R.id.right_id).performClick();
		String visit = leave(follow(VisitBack.class), "");

		// Supplier 21 uploads four headers, told apart by their totals: gifts in pieces only give
		// 0 cases, the order 2 cases, the exchange 1 and the returns 2; supplier 12 uploads only
		// its order.
		assertEquals(Arrays.asList("SUPPLY_ID=12 OrderType=2 TOTAL_QUANTITY=2", "SUPPLY_ID=21 OrderType=1 TOTAL_QUANTITY=0",
				"SUPPLY_ID=21 OrderType=2 TOTAL_QUANTITY=2", "SUPPLY_ID=21 OrderType=3 TOTAL_QUANTITY=1",
				"SUPPLY_ID=21 OrderType=4 TOTAL_QUANTITY=2"),
				onServer(server, "ORDERHEADER", "VISIT_ID", visit, "SUPPLY_ID", "OrderType", "TOTAL_QUANTITY"));
		// The six gift pieces come back as a line of product 302 whose OWN_PRO_ID names product
		// 304, the promoted product they were given for.
		assertEquals(Arrays.asList("PRODUCT_ID=301 UOM_CODE=CS QUANTITY_ORDERED=2 OWN_PRO_ID=",
				"PRODUCT_ID=301 UOM_CODE=PC QUANTITY_ORDERED=2 OWN_PRO_ID=", "PRODUCT_ID=302 UOM_CODE=CS QUANTITY_ORDERED=1 OWN_PRO_ID=",
				"PRODUCT_ID=302 UOM_CODE=PC QUANTITY_ORDERED=6 OWN_PRO_ID=", "PRODUCT_ID=302 UOM_CODE=PC QUANTITY_ORDERED=6 OWN_PRO_ID=304",
				"PRODUCT_ID=303 UOM_CODE=PC QUANTITY_ORDERED=1 OWN_PRO_ID=", "PRODUCT_ID=304 UOM_CODE=CS QUANTITY_ORDERED=1 OWN_PRO_ID="),
				onServer(server, "ORDERLINE", "VISIT_ID", visit, "PRODUCT_ID", "UOM_CODE", "QUANTITY_ORDERED", "OWN_PRO_ID"));
		// Only the stock value typed on the first order reaches the server, once, as "5.00".
		assertEquals(Arrays.asList("PRODUCTID=302 CPR_NAME=库存 VALUE=5.00"),
				onServer(server, "CPR_STOCK", "VISIT_ID", visit, "PRODUCTID", "CPR_NAME", "VALUE"));
	}

	private static void search(OrderTable order, String text) {
		((EditText) order.findViewById(R.id.search_edit)).setText(text);
		order.findViewById(R.id.search_botton_id).performClick();
		// Idling runs the search's posted work before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> sorted(List<String> names) {
		// Sorting a copy leaves the table's own list untouched and makes the view comparisons
		// independent of row order.
		List<String> copy = new ArrayList<String>(names);
		Collections.sort(copy);
		return copy;
	}


	private String scalarOnServer(String table, String visitColumn, String visit, String col, String value, String want) {
		for (Map<String, String> r : server.rows(table)) {
			// The first row of the visit with the matching column value answers; a missing row
			// fails the test with the table, column and visit named.
			if (visit.equals(r.get(visitColumn)) && value.equals(r.get(col))) {
				return r.get(want);
			}
		}
		throw new AssertionError("no " + table + " " + col + "=" + value + " of visit " + visit);
	}
}
