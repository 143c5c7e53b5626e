/*
 * Tests CustomerOperate, the customer screen, in both its edit and add modes. openSearch logs in
 * sr01 and opens CustomerQuery from Main. openEdit searches by name, opens the first result's
 * detail and presses modify, while add mode opens from the search's left button. Saves are checked
 * on the fake server's CUSTOMER and CUSTOMERCONTACT rows and on the phone's tables. Refusals and
 * failures are checked through the toast, the state of the save button and the DIRTY flags.
 */
package selbeRex.mobile.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.visit.CustomerDetail;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;
import selbeRex.mobile.android.visit.VisitLine;

/**
 * Edit a customer (customer detail's modify button) and add one (customer search's add button).
 */
public class CustomerOperateTest extends ServerTestCase {

	private CustomerQuery openSearch() throws Exception {
		bindVisitTimer();
		login("sr01", "123456");
		follow(SyncPage.class);
		((GridView) follow(Main.class).findViewById(R.id.mygrid_id)).performItemClick(null, 1, 1);
		return follow(CustomerQuery.class);
	}

	/** Search → the customer's detail → modify. */
	private CustomerOperate openEdit(CustomerQuery query, String name) throws Exception {
		((EditText) query.findViewById(R.id.query_name_id)).setText(name);
		query.findViewById(R.id.right_id).performClick();
		VisitLine found = follow(VisitLine.class);
		found.getListView().performItemClick(found.getListAdapter().getView(0, null, found.getListView()), 0,
				found.getListAdapter().getItemId(0));
		// The detail's right button opens the customer for modification.
		follow(CustomerDetail.class).findViewById(R.id.right_id).performClick();
		return follow(CustomerOperate.class);
	}

	private static void type(CustomerOperate screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Returns the first row whose column equals value, or null when no row matches; value must not
	 * be null.
	 */
	private static Map<String, String> row(List<Map<String, String>> rows, String column, String value) {
		for (Map<String, String> row : rows) {
			if (value.equals(row.get(column))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Opens a region field's picker dialog and clicks the item at the given index.
	 */
	private void pickRegion(CustomerOperate screen, int field, int item) {
		screen.findViewById(field).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	/** The screen's GPS button, then a fix at 121.4801, 31.2361. */
	private void locate(final CustomerOperate add) throws Exception {
		// GPS is enabled on the shadow location manager before the button is pressed. The
		// simulated fix then reaches the screen, and the wait ends once the latitude field is
		// filled.
		final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		add.findViewById(R.id.left_id).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(121.4801);
		fix.setLatitude(31.2361);
		shadowOf(lm).simulateLocation(fix);
		waitUntil("the fix", new Callable<Boolean>() {
			public Boolean call() {
				return ((EditText) add.findViewById(R.id.latitude_text)).getText().length() > 0;
			}
		});
	}

	@Test
	public void anEditReachesTheServerAndThePhone() throws Exception {
		final CustomerOperate edit = openEdit(openSearch(), "好又多");
		assertEquals("陈店长", ((EditText) edit.findViewById(R.id.person_name)).getText().toString());
		// The customer's current channel is spinner position 1. Choosing position 2 makes the
		// server store LOCAL_LEVEL1_CODE 4002, while position 1 gives 4001 in the add test.
		assertEquals(1, ((Spinner) edit.findViewById(R.id.channel_info)).getSelectedItemPosition());
		type(edit, R.id.person_name, "陈经理");
		type(edit, R.id.person_mobile, "13900000009");
		((Spinner) edit.findViewById(R.id.channel_info)).setSelection(2);
		// Idles the looper so that the spinner's selection callback runs before saving.
		shadowOf(Looper.getMainLooper()).idle();
		edit.findViewById(R.id.right_id).performClick();

		// The screen finishes only once the edit has been uploaded.
		waitUntil("the edit uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		Map<String, String> contact = row(server.rows("CUSTOMERCONTACT"), "CUSTOMER_ID", "1001");
		// The contact name is stored in SLOG_CODE and the mobile number in FAX.
		assertEquals("陈经理", contact.get("SLOG_CODE"));
		assertEquals("13900000009", contact.get("FAX"));
		assertEquals("4002", row(server.rows("CUSTOMER"), "ID", "1001").get("LOCAL_LEVEL1_CODE"));
		assertEquals("陈经理", scalar("select SLOG_CODE from CUSTOMERCONTACT where CUSTOMER_ID = 1001"));
		assertEquals("4002", scalar("select LOCAL_LEVEL1_CODE from CUSTOMER where ID = 1001"));
	}

	@Test
	public void anEmptyRequiredFieldIsRefusedWithItsMessage() throws Exception {
		CustomerOperate edit = openEdit(openSearch(), "好又多");
		// A blank address must be refused with the address message.
		type(edit, R.id.person_address, "");
		View ok = edit.findViewById(R.id.right_id);
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.CUSTOMEROPERATE_CHECK_ADDRESS), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// After a refusal the save button is enabled again, the server keeps the old address, and
		// no contact row is marked dirty.
		assertTrue(ok.isEnabled());
		assertEquals("上海市黄浦区南京东路100号", row(server.rows("CUSTOMERCONTACT"), "CUSTOMER_ID", "1001").get("ADDRESS_LINE"));
		assertEquals("0", scalar("select count(*) from CUSTOMERCONTACT where DIRTY = 1"));
	}

	@Test
	public void aNewCustomerComesBackFromTheServerAndItsDetailOpens() throws Exception {
		CustomerQuery query = openSearch();
		query.findViewById(R.id.left_id).performClick();
		final CustomerOperate add = follow(CustomerOperate.class);
		// The search's left button opens the screen in add mode, flagged by the isAdd extra.
		assertTrue(add.getIntent().getBooleanExtra("isAdd", false));
		type(add, R.id.name, "新开便利店");
		type(add, R.id.person_name, "周老板");
		type(add, R.id.person_address, "上海市黄浦区新路1号");
		type(add, R.id.person_mobile, "13700000001");
		((Spinner) add.findViewById(R.id.channel_info)).setSelection(1);
		// Takes the first item at each region level; this yields the county 黄浦区 and the server's
		// REGION_ID 310101.
		pickRegion(add, R.id.region_province, 0);
		pickRegion(add, R.id.region_city, 0);
		pickRegion(add, R.id.region_county, 0);
		assertEquals("黄浦区", ((EditText) add.findViewById(R.id.region_county)).getText().toString());

		// The fix's longitude, 121.4801, comes back on the server as IDENTITY1.
		locate(add);
		add.findViewById(R.id.right_id).performClick();

		// Saving a new customer opens that customer's detail, keyed by the ID the server assigned.
		CustomerDetail detail = follow(CustomerDetail.class);
		Map<String, String> created = row(server.rows("CUSTOMER"), "NAME", "新开便利店");
		assertEquals("310101", created.get("REGION_ID"));
		assertEquals("4001", created.get("LOCAL_LEVEL1_CODE"));
		assertEquals("121.4801", created.get("IDENTITY1"));
		// The server gives the new customer a CODE equal to its ID.
		assertEquals(created.get("ID"), created.get("CODE"));
		assertEquals("周老板", row(server.rows("CUSTOMERCONTACT"), "CUSTOMER_ID", created.get("ID")).get("SLOG_CODE"));
		assertEquals(Long.parseLong(created.get("ID")), detail.getIntent().getLongExtra("customer_id", 0));
		assertTrue(detail.getIntent().getBooleanExtra("canVisit", false));
		assertEquals("新开便利店", scalar("select NAME from CUSTOMER where ID = " + created.get("ID")));
		assertEquals("13700000001", scalar("select FAX from CUSTOMERCONTACT where CUSTOMER_ID = " + created.get("ID")));
		assertTrue(add.isFinishing());
		// Reads the detail view's private hashMap field, keyed by label strings, to see what the
		// view shows.
		Map<String, String> shown = ReflectionHelpers.getField(detail.findViewById(R.id.linerviewid), "hashMap");
		assertEquals("新开便利店", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_NAME)));
		assertEquals("周老板", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_CONTACTER)));
		assertEquals(1, CallProcessControl.callProcessModel.chainIds.size());
		// the server's code makes the new customer editable
		openEdit(query, "新开便利店");
	}

	@Test
	public void addModeRefusesEachMissingRequiredField() throws Exception {
		openSearch().findViewById(R.id.left_id).performClick();
		CustomerOperate add = follow(CustomerOperate.class);
		View ok = add.findViewById(R.id.right_id);
		// Each step holds the message the next press must show, the view that fixes the problem,
		// and the text to type, or null when typing is not the fix. A press reports the first
		// missing field in this order.
		Object[][] steps = { { R.string.CUSTOMEROPERATE_CHECK_CUSTOMER_NAME, R.id.name, "新开便利店" },
				{ R.string.CUSTOMEROPERATE_CHECK_ADDRESS, R.id.person_address, "上海市黄浦区新路1号" },
				{ R.string.CUSTOMER_MODIFY_CHANNEL, R.id.channel_info, null },
				{ R.string.CUSTOMEROPERATE_CHECK_PERSON, R.id.person_name, "周老板" },
				{ R.string.CUSTOMEROPERATE_CHECK_GPS, R.id.left_id, null },
				{ R.string.CELLPHONE_MOBILE_EMPTY, R.id.person_telephone, "021-63219999" },
				{ R.string.CUSTOMEROPERATE_CHECK_REGION, 0, null } };
		// Every press must be refused with the step's message and must leave the button enabled.
		// Null text means the channel is set to position 1 or a GPS fix is taken. The region
		// step's view id is 0, so nothing is fixed for it.
		for (Object[] step : steps) {
			ok.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString((Integer) step[0]), ShadowToast.getTextOfLatestToast());
			assertTrue(ok.isEnabled());
			if (step[2] != null) {
				type(add, (Integer) step[1], (String) step[2]);
			} else if ((Integer) step[1] == R.id.channel_info) {
				((Spinner) add.findViewById(R.id.channel_info)).setSelection(1);
				shadowOf(Looper.getMainLooper()).idle();
			} else if ((Integer) step[1] == R.id.left_id) {
				locate(add);
			}
		}
		// No CUSTOMER_MODIFIED row is written while fields are missing.
		assertEquals("0", scalar("select count(*) from CUSTOMER_MODIFIED"));
		assertFalse(add.isFinishing());
	}

	@Test
	public void aFailedEditUploadKeepsTheScreenAndTheChange() throws Exception {
		final CustomerOperate edit = openEdit(openSearch(), "好又多");
		type(edit, R.id.person_name, "陈经理");
		// With the server stopped, the upload of the edit fails.
		server.stop();
		final View ok = edit.findViewById(R.id.right_id);
		ok.performClick();

		waitUntil("the upload failure", new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.GENERAL_UPLOD_FAILED).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The save button comes back on its own after the failure toast, so the test waits for it.
		waitUntil("the button back", new Callable<Boolean>() {
			public Boolean call() {
				return ok.isEnabled();
			}
		});
		assertFalse(edit.isFinishing());
		// The change is kept locally with DIRTY 1.
		assertEquals("陈经理", scalar("select SLOG_CODE from CUSTOMERCONTACT where CUSTOMER_ID = 1001"));
		assertEquals("1", scalar("select DIRTY from CUSTOMERCONTACT where CUSTOMER_ID = 1001"));
	}
}
