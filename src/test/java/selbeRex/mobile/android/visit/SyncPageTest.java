/*
 * Exercises downloading and uploading against the BackendServer. firstDownload logs sr01 in
 * through the initial download to Main, and openSyncPage reaches SyncPage through Main's menu.
 * queueVisit writes a finished visit into the local tables and hands it to ManageSyncList; its
 * upload finishes asynchronously, so results are awaited with waitUntil or waitForState.
 * Server-side results are read with posted and row, phone-side ones with scalar, query and
 * tableCounts. SYNC_STATUS holds 12 for a visit that uploaded and 13 for one that failed, and two
 * tests reset SyncData's static instance by reflection to act as after an app restart.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.services.VisitTimerService;
import selbeRex.mobile.android.apis.synchronization.ManageSyncList;
import selbeRex.mobile.android.apis.synchronization.SyncData;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.control.CallProcessModel;
import selbeRex.mobile.android.model.Customer;
import server.BackendServer;

/**
 * First and daily download, the upload queue and the sync page.
 */
public class SyncPageTest extends ServerTestCase {

	/**
	 * Visit ID shared by saveVisit, queueVisit and the assertions; it is also pasted unquoted into
	 * WHERE clauses, so it must stay all digits.
	 */
	private static final String VISIT = "1002240501093000";

	/** The upload queue is static and outlives one test. */

	/** Logs in as sr01 (needs the first download) and lets SyncPage's ACTION_SYNC finish; returns Main. */
	private Main firstDownload() throws Exception {
		login("sr01", "123456");
		SyncPage page = follow(SyncPage.class);
		assertEquals(Intent.ACTION_SYNC, page.getIntent().getAction());
		Main main = follow(Main.class);
		assertTrue(main.getIntent().getBooleanExtra("download_success", false));
		return main;
	}

	/** Opens SyncPage from Main's menu, as the user does. */
	private SyncPage openSyncPage(Main main) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.mygrid_id);
		// Position 5 is the sync-log entry of Main's grid, which starts SyncPage; the view
		// argument is passed as null.
		grid.performItemClick(null, 5, 5);
		return follow(SyncPage.class);
	}

	/**
	 * Saves a visit the way the visit screens write it (order, KPI answer, stock check under its CPR
	 * table, distribution check, call review, photo; all DIRTY = 1) and queues it as VisitBack does.
	 */
	private void queueVisit() {
		// Rows are written before the instance is queued, so the upload can find them.
		saveVisit();
		SyncData syncData = SyncData.getInstance();
		// The instance carries the visit ID and the customer name later shown in the list's Name
		// column; it is added to SyncData and to ManageSyncList's queue, then start runs the
		// queue.
		SyncInstance sync = new SyncInstance(VISIT, "好又多便利店", (byte) 3);
		syncData.addSyncInstance(sync);
		ManageSyncList.addSync(sync);
		ManageSyncList.start();
	}

	private void saveVisit() {
		// Each statement binds VISIT through its ? placeholder; the call review binds it twice, as
		// both VISIT_ID and ID.
		Object[] v = { VISIT };
		GlobalInfo.DataProvider.execute("INSERT INTO VISIT(VISIT_ID, CUSTOMER_ID, START_TIME, PERSON_ID, MOBILE_PLATFORM, DIRTY, END_TIME, LON, LAT, VISITTYPE, UUID, ORG_ID, DISTANCE)"
				+ " VALUES(?, 1001, '2024-05-01 09:30:00', 2001, 'Android', 1, '2024-05-01 09:50:00', 121.4553, 31.2304, '1', 'uuid-v1', 10, 12)", v);
		GlobalInfo.DataProvider.execute("INSERT INTO ORDERHEADER(ORDER_NO, ORDER_DATE, CUSTOMER_ID, TOTAL_QUANTITY, STATUS, ORDERTYPE, CANCELLED, VISIT_ID, GUID, DIRTY)"
				+ " VALUES('SO-T1', '2024-05-01', 1001, 2, 1, 2, 'N', ?, 'guid-h1', 1)", v);
		GlobalInfo.DataProvider.execute("INSERT INTO ORDERLINE(ORDER_NO, PRODUCT_ID, PRODUCT_CODE, UOM_CODE, QUANTITY_ORDERED, CANCELLED, VISIT_ID, GUID, DIRTY)"
				+ " VALUES('SO-T1', 301, 'P301', 'CS', 2, 'N', ?, 'guid-l1', 1)", v);
		// No column list: the values must match MEASURETRANSACTION's column order.
		GlobalInfo.DataProvider.execute("INSERT INTO MEASURETRANSACTION VALUES(NULL, ?, 11, 'Y', NULL, NULL, NULL, 'uuid-m1', '1')", v);
		GlobalInfo.DataProvider.execute("INSERT INTO CPR_Details (CUSTOMERID, PRODUCTID, VALUE, VISIT_ID, DomainID, CPR_Name, DIRTY, UUID)"
				+ " VALUES(1001, 301, '24', ?, 1, '库存', 1, 'uuid-c1')", v);
		// cpr_dis names its visit column VISITID, so the checks after upload look it up by that
		// column.
		GlobalInfo.DataProvider.execute("insert into cpr_dis (CUSTOMERID,PRODUCTID,VALUE,VISITID,uuid,domainID,dirty) values(1001, 303, 'Y', ?, 'uuid-d1', '1', '1')", v);
		GlobalInfo.DataProvider.execute("INSERT INTO CustomerCallReview(VISIT_ID,CUSTOMERID,CALLRESULT,CALLDATE,DIRTY,GUID,ID) VALUES(?, 1001, '柠檬茶缺货', '2024-05-01 09:45:00', 1, 'guid-r1', ?)",
				new Object[] { VISIT, VISIT });
		GlobalInfo.DataProvider.execute("INSERT INTO CUSTOMER_PHOTO(USER_ID, CUSTOMER_ID, VISIT_ID, PHOTO_TYPE_ID, PHOTO_MEMO, PHOTO_CONTENT, Photo_Date, User_code, PERSON_ID, isModel, Dirty, UUID, ID)"
				+ " VALUES(1001, 1001, ?, 1, '门头', '/9j/4AAQSkZJRg==', '2024-05-01 09:40:00', 'sr01', 2001, 0, 1, 'uuid-p1', NULL)", v);
	}

	/** The state column of SyncPage's first row, once it reads text. */
	private void waitForState(SyncPage page, final int text) throws Exception {
		// Polls until the list has exactly one row and that row's State equals the resource text,
		// so a list with any other row count never matches; the Name of that row must then be the
		// queued customer.
		final ListView list = (ListView) page.findViewById(R.id.syncstatus_list_id);
		final String expected = app.getString(text);
		waitUntil("sync row " + expected, new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1
						&& expected.equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("State"));
			}
		});
		assertEquals("好又多便利店", ((Map<?, ?>) list.getAdapter().getItem(0)).get("Name"));
	}

	/** Row count of every downloaded table. */
	private Map<String, String> tableCounts() {
		// Sorted by table name, so a failing comparison prints both maps in the same order.
		Map<String, String> counts = new TreeMap<String, String>();
		// The tables counted are those listed in ML_PDADownloadLogic, read after the download has
		// filled it.
		for (List<String> t : query("SELECT TABLENAME FROM ML_PDADownloadLogic")) {
			counts.put(t.get(0), scalar("SELECT COUNT(*) FROM " + t.get(0)));
		}
		return counts;
	}

	private List<Map<String, String>> posted(String table) {
		return server.rows(table);
	}

	private Map<String, String> row(String table, String column, String value) {
		// Returns the first server row whose column equals value, and fails the test when none
		// does; value must not be null.
		for (Map<String, String> m : server.rows(table)) {
			if (value.equals(m.get(column))) {
				return m;
			}
		}
		throw new AssertionError(table + " has no " + column + " " + value);
	}

	@Test
	public void firstDownloadFillsThePhoneAndOpensMain() throws Exception {
		firstDownload();
		// every valid product (Main's clear rules drop the VALID = 0 ones after the download)
		assertEquals("301,302,303,304,305", scalar("SELECT GROUP_CONCAT(ID) FROM (SELECT ID FROM PRODUCT ORDER BY ID)"));
		assertEquals(String.valueOf(server.rows("CUSTOMER").size()), scalar("SELECT COUNT(*) FROM CUSTOMER"));
		assertEquals("好又多便利店", scalar("SELECT NAME FROM CUSTOMER WHERE ID = 1001"));
		// today's route: the rows whose route number is today's weekday
		assertEquals("1001,1002", scalar("SELECT GROUP_CONCAT(CUSTOMER_ID) FROM (SELECT CUSTOMER_ID FROM ROUTECUSTOMERS WHERE ROUTE_NUMBER = "
				+ server.rows("ROUTECUSTOMERS").get(0).get("ROUTE_NUMBER") + " ORDER BY SEQUENCE)"));
	}

	@Test
	public void dailyDownloadBringsTheChangedRowWithoutDuplicates() throws Exception {
		Main main = firstDownload();
		Map<String, String> before = tableCounts();
		// Renames customer 1002 on the server only.
		server.set("CUSTOMER", "ID", "1002", "NAME", "联华超市(新店名)");
		// a row the server did not change is not sent again
		GlobalInfo.DataProvider.execute("UPDATE PRODUCT SET SHORT_DESCRIPTION = '本机' WHERE ID = 302");

		SyncPage page = openSyncPage(main);
		// left_id starts the daily download, which ends by opening Main with download_success.
		page.findViewById(R.id.left_id).performClick();
		assertTrue(follow(Main.class).getIntent().getBooleanExtra("download_success", false));

		assertEquals("联华超市(新店名)", scalar("SELECT NAME FROM CUSTOMER WHERE ID = 1002"));
		assertEquals("本机", scalar("SELECT SHORT_DESCRIPTION FROM PRODUCT WHERE ID = 302"));
		// the rows that came again (the changed one, and the dated route and order rows) replaced theirs
		assertEquals(before, tableCounts());
	}

	@Test
	public void queuedVisitReachesTheServerAndShowsAsDone() throws Exception {
		Main main = firstDownload();
		SyncPage page = openSyncPage(main);
		// SyncPage is already open when the visit is queued, so its list must pick up the new row.
		queueVisit();
		waitForState(page, R.string.SYNCPAGE_STATUS_SUCCESSFUL);

		// Exactly one VISIT row was posted, carrying the start time and longitude saved locally.
		assertEquals(1, posted("VISIT").size());
		assertEquals(VISIT, posted("VISIT").get(0).get("VISIT_ID"));
		assertEquals("2024-05-01 09:30:00", posted("VISIT").get(0).get("START_TIME"));
		assertEquals("121.4553", posted("VISIT").get(0).get("LON"));
		// the order reaches the server's order tables (downloaded again by the order query)
		assertEquals(VISIT, row("ORDERHEADER", "ORDER_NO", "SO-T1").get("VISIT_ID"));
		assertEquals("P301", row("ORDERLINE", "GUID", "guid-l1").get("PRODUCT_CODE"));
		assertEquals("Y", posted("MEASURETRANSACTION").get(0).get("HIT_MISS"));
		// The local CPR_Details row arrives in the server's CPR_STOCK table.
		assertEquals("库存", posted("CPR_STOCK").get(0).get("CPR_NAME"));
		assertEquals("24", posted("CPR_STOCK").get(0).get("VALUE"));
		assertEquals("303", row("CPR_DIS", "VISITID", VISIT).get("PRODUCTID"));
		assertEquals("柠檬茶缺货", row("CUSTOMERCALLREVIEW", "GUID", "guid-r1").get("CALLRESULT"));
		assertEquals("/9j/4AAQSkZJRg==", posted("CUSTOMER_PHOTO").get(0).get("PHOTO_CONTENT"));

		// Status 12 marks the visit as uploaded.
		assertEquals("12", scalar("SELECT STATUS FROM SYNC_STATUS WHERE VISIT_ID = " + VISIT));
		// DIRTY cleared, then the clear rules remove the uploaded rows
		for (String table : new String[] { "VISIT", "ORDERHEADER", "ORDERLINE", "MEASURETRANSACTION", "CPR_Details", "CUSTOMERCALLREVIEW", "CUSTOMER_PHOTO" }) {
			assertEquals(table, "0", scalar("SELECT COUNT(*) FROM " + table + " WHERE VISIT_ID = " + VISIT));
		}
	}

	@Test
	public void uploadFailsWhileTheServerIsDownAndTheUploadButtonResendsIt() throws Exception {
		Main main = firstDownload();
		SyncPage page = openSyncPage(main);
		// The port is kept so the restarted server listens where the app already points.
		int port = server.getPort();
		server.stop();
		queueVisit();
		waitForState(page, R.string.SYNCPAGE_STATUS_FAILED);
		// A failure records status 13 and leaves DIRTY at 1, so the rows can be sent again.
		assertEquals("13", scalar("SELECT STATUS FROM SYNC_STATUS WHERE VISIT_ID = " + VISIT));
		assertEquals("1", scalar("SELECT DIRTY FROM VISIT WHERE VISIT_ID = " + VISIT));

		server = BackendServer.start(port, dataDir);
		// right_id resends the failed visit, which must now be posted exactly once.
		page.findViewById(R.id.right_id).performClick();
		waitForState(page, R.string.SYNCPAGE_STATUS_SUCCESSFUL);
		assertEquals(1, posted("VISIT").size());
		assertEquals("12", scalar("SELECT STATUS FROM SYNC_STATUS WHERE VISIT_ID = " + VISIT));
	}

	@Test
	public void initialSyncFromTheMenuAsksToUploadTheUnsentVisitFirst() throws Exception {
		SyncPage page = openSyncPage(firstDownload());
		int port = server.getPort();
		server.stop();
		queueVisit();
		waitForState(page, R.string.SYNCPAGE_STATUS_FAILED);

		server = BackendServer.start(port, dataDir);
		// RoboMenu stands in for the options menu; the item is found by its title text.
		RoboMenu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		page.onOptionsItemSelected(menu.findMenuItem(app.getString(R.string.SYNCPAGE_InitialSync)));
		// With an unsent visit present, choosing initial sync first asks to upload it; accepting
		// uploads it.
		assertEquals(app.getString(R.string.SYNCPAGE_HAS_UNUPLOAD_RECORDS), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForState(page, R.string.SYNCPAGE_STATUS_SUCCESSFUL);
		assertEquals(1, posted("VISIT").size());
		// no initial download ran: the phone keeps its data and stays on SyncPage
		assertEquals(null, nextStarted());
		assertEquals("好又多便利店", scalar("SELECT NAME FROM CUSTOMER WHERE ID = 1001"));
	}

	@Test
	public void spFirstDownloadLeavesOutTheRouteAndSpCustomerTables() throws Exception {
		// sp01's first download brings the five products but none of the customer and route tables
		// listed below.
		login("sp01", "123456");
		follow(SyncPage.class);
		assertTrue(follow(Main.class).getIntent().getBooleanExtra("download_success", false));
		assertEquals("5", scalar("SELECT COUNT(*) FROM PRODUCT"));
		for (String table : new String[] { "CUSTOMER", "CUSTOMERCONTACT", "ROUTECUSTOMERS", "CUSTOMERCALLREVIEW", "HY_MARKET_ACTION" }) {
			assertEquals(table, "0", scalar("SELECT COUNT(*) FROM " + table));
		}
	}

	@Test
	public void dailyDownloadWithTheServerDownWarnsAndStaysOnSyncPage() throws Exception {
		SyncPage page = openSyncPage(firstDownload());
		server.stop();
		// With the server stopped, the daily download shows SYNCINSTANCE_INITIAL_FAIL, starts
		// nothing, and keeps the downloaded data.
		page.findViewById(R.id.left_id).performClick();
		assertEquals(app.getString(R.string.SYNCINSTANCE_INITIAL_FAIL), dialogMessage());
		assertEquals(null, nextStarted());
		assertFalse(page.isFinishing());
		assertEquals("好又多便利店", scalar("SELECT NAME FROM CUSTOMER WHERE ID = 1001"));
	}

	@Test
	public void uploadsOfAnEarlierRunAreListedAndTheUnsentOneIsSent() throws Exception {
		Main main = firstDownload();
		// an earlier run left one visit uploaded and one whose upload failed
		saveVisit();
		// SYNC_STATUS rows are inserted without a column list, as an ID, a name, a status and the
		// local time now; only VISIT also has rows in the visit tables.
		GlobalInfo.DataProvider.execute("INSERT INTO SYNC_STATUS VALUES(1001240501080000, '联华超市南京路店', 12, datetime('now','localtime'))");
		GlobalInfo.DataProvider.execute("INSERT INTO SYNC_STATUS VALUES(?, '好又多便利店', 13, datetime('now','localtime'))", new Object[] { VISIT });
		// Clears SyncData's static syncData field by reflection, as an app restart would; the page
		// opened next lists both SYNC_STATUS rows, the uploaded one first.
		Field data = SyncData.class.getDeclaredField("syncData");
		data.setAccessible(true);
		data.set(null, null);

		SyncPage page = openSyncPage(main);
		ListView list = (ListView) page.findViewById(R.id.syncstatus_list_id);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.SYNCPAGE_STATUS_SUCCESSFUL), ((Map<?, ?>) list.getAdapter().getItem(0)).get("State"));
		assertEquals(app.getString(R.string.SYNCPAGE_STATUS_FAILED), ((Map<?, ?>) list.getAdapter().getItem(1)).get("State"));

		// The wait ends when the failed visit's status turns to 12, and VISIT on the server then
		// holds only that visit.
		page.findViewById(R.id.right_id).performClick();
		waitUntil("the unsent visit is uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return "12".equals(scalar("SELECT STATUS FROM SYNC_STATUS WHERE VISIT_ID = " + VISIT));
			}
		});
		assertEquals(1, posted("VISIT").size());
		assertEquals(VISIT, posted("VISIT").get(0).get("VISIT_ID"));
	}

	@Test
	public void uploadButtonWithNothingQueuedSaysSo() throws Exception {
		login("sr02", "123456");
		follow(SyncPage.class);
		SyncPage page = openSyncPage(follow(Main.class));
		// sr02 has queued nothing, so upload only shows the NoDataUpload toast.
		page.findViewById(R.id.right_id).performClick();
		assertEquals(app.getString(R.string.SYNCPAGE_NoDataUpload), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aVisitEndedBeforeSyncPageWasOpenedIsListedOnce() throws Exception {
		login("sr02", "123456");
		follow(SyncPage.class);
		follow(Main.class);
		// the app restarts; today's download is done, so login goes straight to Main
		Field data = SyncData.class.getDeclaredField("syncData");
		data.setAccessible(true);
		data.set(null, null);
		login("sr02", "123456");
		follow(Main.class);

		// A visit model for customer 1001; its visitID is the ID the upload must post.
		CallProcessControl.callProcessModel = new CallProcessModel(new Customer("1001", "好又多便利店", "10", "1", "1", 121.47, 31.23));
		final String visit = CallProcessControl.callProcessModel.visitID;
		// the visit's timer, started by CustomerDetail when the visit began
		VisitTimerService timer = Robolectric.setupService(VisitTimerService.class);
		timer.start();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VisitTimerService.class), timer.onBind(null));
		ActivityController<VisitBack> back = Robolectric.buildActivity(VisitBack.class).setup();
		// Ending the visit on VisitBack and confirming the dialog queue its upload before SyncPage
		// exists.
		back.get().findViewById(R.id.right_id).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SyncPage page = openSyncPage(follow(Main.class));
		// Waits for the queue to empty and the status to reach 12; idle then runs pending
		// main-looper work so the list reflects it.
		waitUntil("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return ManageSyncList.getSyncList().isEmpty() && "12".equals(scalar("SELECT STATUS FROM SYNC_STATUS WHERE VISIT_ID = " + visit));
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one row: the ended visit is not listed a second time when SyncPage opens.
		assertEquals(1, ((ListView) page.findViewById(R.id.syncstatus_list_id)).getAdapter().getCount());
		waitForState(page, R.string.SYNCPAGE_STATUS_SUCCESSFUL);
		assertEquals(visit, posted("VISIT").get(0).get("VISIT_ID"));
		// Destroys VisitBack and cancels the timer so neither outlives the test.
		back.pause().stop().destroy();
		timer.cancel();
	}
}
