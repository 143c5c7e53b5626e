/*
 * Drives an SP user through login, sync and adding a new customer from the customer search, which
 * needs a GPS fix. The visit then runs through the visit.sp screens, and the tests check the rows
 * uploaded to the test server. visitNewCustomer and endVisit are shared by both tests. prepareData
 * writes an extra new_customer.txt only for tests whose method name starts with
 * aProfileWithoutKpi, so renaming such a test changes the data it runs on.
 */
package selbeRex.mobile.android.visit.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.InputTableView;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.query.CustomerOperate;
import selbeRex.mobile.android.query.CustomerQuery;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;
import selbeRex.mobile.android.visit.VisitBack;
import selbeRex.mobile.android.visit.VisitLine;

/**
 * The visit of an SP user runs through the visit.sp screens. SP users download no
 * customers, so the SP user adds one from the customer search, which opens the visit.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ServerTestCase.RealTabHost.class, ServerTestCase.RealTabSpec.class,
		ServerTestCase.RealTabActivity.class })
public class CustomerDetailTest extends ServerTestCase {

	// prepareData reads the running test's name through this rule.
	@Rule
	public TestName test = new TestName();

	@Override
	protected void prepareData(File dir) throws Exception {
		if (test.getMethodName().startsWith("aProfileWithoutKpi")) {
			// The file is pipe-separated: a header line and one row, giving new customers measure
			// profile 9, which by the test name has no KPI.
			Files.write(new File(dir, "new_customer.txt").toPath(),
					"MEASURE_PROFILE_ID|CUSTOMER_PRODUCT_LIST_ID|CHAINS_ID|SUPPLY_ID\n9|1|1|11\n"
							.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** sp01 logs in, downloads, adds a customer from the search and is taken to its visit. */
	private CustomerDetail visitNewCustomer() throws Exception {
		bindVisitTimer();
		login("sp01", "123456");
		follow(SyncPage.class);
		((GridView) follow(Main.class).findViewById(R.id.mygrid_id)).performItemClick(null, 1, 1);
		follow(CustomerQuery.class).findViewById(R.id.left_id).performClick();
		final CustomerOperate add = follow(CustomerOperate.class);
		((EditText) add.findViewById(R.id.name)).setText("新开小店");
		((EditText) add.findViewById(R.id.person_address)).setText("上海市徐汇区新路1号");
		((EditText) add.findViewById(R.id.person_name)).setText("周老板");
		((EditText) add.findViewById(R.id.person_mobile)).setText("13900000009");
		((Spinner) add.findViewById(R.id.channel_info)).setSelection(1);
		// Each region field opens a list dialog, and the first entry of each is picked.
		for (int id : new int[] { R.id.region_province, R.id.region_city, R.id.region_county }) {
			add.findViewById(id).performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		}
		final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// left_id on the form asks for GPS. The fix is simulated only once the request is
		// registered, so a listener is there to receive it.
		add.findViewById(R.id.left_id).performClick();
		waitUntil("GPS request", new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
			}
		});
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.4);
		shadowOf(lm).simulateLocation(fix);
		// Saving with right_id before the latitude field is filled would save the form without the
		// fix.
		waitUntil("the fix", new Callable<Boolean>() {
			public Boolean call() {
				return ((EditText) add.findViewById(R.id.latitude_text)).getText().length() > 0;
			}
		});
		add.findViewById(R.id.right_id).performClick();
		return follow(CustomerDetail.class);
	}

	private Main endVisit() throws Exception {
		VisitBack back = follow(VisitBack.class);
		back.findViewById(R.id.right_id).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Main main = follow(Main.class);
		// The upload is not finished when Main opens, so the test waits for a VISIT row on the
		// server.
		waitUntil("the visit upload", new Callable<Boolean>() {
			public Boolean call() {
				return !server.rows("VISIT").isEmpty();
			}
		});
		return main;
	}

	@Test
	public void spVisitRunsThroughTheSpScreensAndReachesTheServer() throws Exception {
		visitNewCustomer().findViewById(R.id.right_id).performClick();
		KPITab kpi = follow(KPITab.class);
		((RadioButton) kpi.getTabHost().getCurrentView().findViewById(1011)).performClick();
		kpi.findViewById(R.id.right_id).performClick();
		Main main = endVisit();

		assertEquals("11", server.rows("VISIT").get(0).get("VISITTYPE"));
		// The uploaded visit refers to the ID of the locally added customer.
		assertEquals(scalar("SELECT ID FROM CUSTOMER WHERE NAME = '新开小店'"), server.rows("VISIT").get(0).get("CUSTOMER_ID"));
		assertEquals("1", server.rows("MEASURETRANSACTION").get(0).get("HIT_MISS"));
		assertEquals("1011", server.rows("MEASURETRANSACTION").get(0).get("MEASURE_DETAIL_ID"));

		// the customer found again by the search opens in the SP customer detail
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 1, 1);
		CustomerQuery query = follow(CustomerQuery.class);
		((EditText) query.findViewById(R.id.query_name_id)).setText("新开");
		query.findViewById(R.id.right_id).performClick();
		VisitLine found = follow(VisitLine.class);
		shadowOf(found.getListView()).performItemClick(0);
		follow(CustomerDetail.class);
		assertEquals("新开小店", CallProcessControl.callProcessModel.selectCustomer.customerName);
	}

	@Test
	public void aProfileWithoutKpiTakesTheStockCountInTheSpOrderTable() throws Exception {
		visitNewCustomer().findViewById(R.id.right_id).performClick();
		// With profile 9, KPITab finishes at once.
		assertTrue(follow(KPITab.class).isFinishing());
		// it finishes in onCreate, as a device does not resume it
		assertTrue(Robolectric.buildActivity(SupplierList.class, nextStarted()).create().get().isFinishing());
		OrderTable table = follow(OrderTable.class);
		// the stock count (库存, the column after return and exchange) of the second product
		TableData.RowValue row = ((InputTableView) table.findViewById(R.id.inputtableid)).tableView.getRowValues()[1];
		// Index 1 is the second product, and value 3 is the stock column.
		row.getValues()[3] = "5";
		// The path from here is OrderTable, then CollectOrder, then VisitBack through endVisit.
		table.findViewById(R.id.common_next_id).performClick();
		follow(CollectOrder.class).findViewById(R.id.right_id).performClick();
		endVisit();

		// Exactly one stock row is uploaded, keyed by the table row's ID, with value "5".
		assertEquals(1, server.rows("CPR_STOCK").size());
		assertEquals(String.valueOf(row.getRowID()), server.rows("CPR_STOCK").get(0).get("PRODUCTID"));
		assertEquals("5", server.rows("CPR_STOCK").get(0).get("VALUE"));
	}
}
