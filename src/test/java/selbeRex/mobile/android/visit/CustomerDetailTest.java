/*
 * Opens sr01's customer detail for one shop on today's route and checks the shown values against
 * the downloaded data. Values are read from each LinerView's private name-to-value map, keyed by
 * the label strings, rather than from its child views. The action button then opens ActionList
 * with the customer id.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.action.ActionList;

/**
 * The customer detail, opened by a tap on today's route.
 */
public class CustomerDetailTest extends ServerTestCase {

	/** The rows a LinerView shows, name to value. */
	static Map<String, String> shown(View linerView) {
		// Reflection reads the field named hashMap, so renaming that field breaks every lookup in
		// this test.
		return ReflectionHelpers.getField(linerView, "hashMap");
	}

	@Test
	public void detailShowsTheDownloadedContactAndSales() throws Exception {
		CustomerDetail detail = openCustomer("sr01", "好又多便利店");

		Map<String, String> shown = shown(detail.findViewById(R.id.linerviewid));
		assertEquals("好又多便利店", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_NAME)));
		assertEquals("1001", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_ID)));
		assertEquals("便利店", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_CHANNEL_NAME)));
		assertEquals("陈店长", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_CONTACTER)));
		assertEquals("上海市黄浦区南京东路100号", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_ADDRESS)));
		assertEquals("021-63210001", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_TEL)));
		assertEquals("13800000001", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_CELLPHONE)));
		assertEquals("hyd1001@example.com", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_EMAIL)));
		assertEquals("每周一次", shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_visit_frequency)));
		// Sales are compared as numbers with zero tolerance, so both "12500" and "12500.0" pass.
		assertEquals(12500, Double.parseDouble(shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_MONTHSALES_SUM))), 0);
		assertEquals(11800, Double.parseDouble(shown.get(app.getString(R.string.CUSTOMERDETAIL_CUSTOMER_LASTMONTH_SALES_NUM))), 0);
		// The call review sits in the second LinerView, not the first.
		assertEquals("店长反馈红茶动销良好，下周需补货",
				shown(detail.findViewById(R.id.linerviewid2)).get(app.getString(R.string.CUSTOMERDETAIL_CALL_REVIEW)));

		View actions = detail.findViewById(R.id.view_action_btn);
		assertEquals(View.VISIBLE, actions.getVisibility());
		actions.performClick();
		// ActionList receives the id as a long extra; the default of 0 would show it was missing.
		assertEquals(1001L, follow(ActionList.class).getIntent().getLongExtra("customer_id", 0));
	}
}
