/*
 * Follows phone visits from the customer detail into the order summary. One test enters one item
 * on the order table and picks the visit's own day as the delivery date, which is refused with a
 * toast and nothing recorded. It then picks a day two days later with the 12:00 slot, finishes and
 * uploads the visit, and finds that date and time in the server's order header. The other test
 * leaves the supplier list without ordering: the summary finishes at once, the end screen is
 * marked normal, and going back discards the visit, leaving the VISIT and SYNC_STATUS tables
 * empty. Shared steps come from VisitOrderTest.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.gui.DateEditText;
import selbeRex.mobile.android.apis.gui.TableView;
import selbeRex.mobile.android.control.CallProcessControl;

/** The order summary's delivery date and time, and a visit that ends without an order. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectOrderTest extends ServerTestCase {

	/** sr01's first download, today's route, the customer's detail, and a phone visit started. */
	private void phoneVisit(String customer) throws Exception {
		// The detail's middle button starts the phone visit.
		openCustomer("sr01", customer).findViewById(R.id.middle_id).performClick();
	}

	/** Picks a day in the summary's delivery date picker. */
	private static void pickDate(DateEditText field, String day) {
		field.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The day string is split on '-' into year, month and day. The month is reduced by one
		// because DatePicker counts months from 0, so a month part of 3 is passed as 2.
		String[] ymd = day.split("-");
		picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date-set callback, so the field text is updated before the caller reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusedDeliveryDateShowsItsMessageAndKeepsTheRepOnTheSummary() throws Exception {
		phoneVisit("联华超市南京路店");
		// Only create is run; the order table that the list starts from there is what follow picks
		// up next.
		Robolectric.buildActivity(SupplierList.class, VisitOrderTest.started(SupplierList.class)).create(); // one chain: passed over
		OrderTable order = follow(OrderTable.class);
		TableView table = VisitOrderTest.table(order, R.id.inputtableid);
		// Taps column 1 of the red tea row and enters 1, giving one item on the order.
		VisitOrderTest.tap(table, VisitOrderTest.row(table, "红茶500ml"), 1);
		VisitOrderTest.press(order, "1");
		order.findViewById(R.id.common_next_id).performClick();
		CollectOrder summary = follow(CollectOrder.class);
		DateEditText date = (DateEditText) summary.findViewById(R.id.delivery_date);

		// the visit's own day is refused: the message, no next screen, no delivery date taken
		pickDate(date, VisitOrderTest.visitDay(0));
		// The picker does put the refused day into the field; the refusal comes only when the
		// summary is confirmed.
		assertEquals(VisitOrderTest.visitDay(0), date.getText().toString());
		summary.findViewById(R.id.right_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.COLLECT_ORDER_WARNING), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		assertFalse(summary.isFinishing());
		// The order entry for this visit still has no delivery date after the refusal.
		assertNull(CallProcessControl.callProcessModel.callOrderMap.get("2_21").deliveryDate);

		// a later day and time go with the order
		String later = VisitOrderTest.visitDay(2);
		pickDate(date, later);
		((Spinner) summary.findViewById(R.id.delivery_time)).setSelection(1); // 12:00
		shadowOf(Looper.getMainLooper()).idle();
		summary.findViewById(R.id.common_next_id).performClick();
		VisitBack end = follow(VisitBack.class);
		String visit = CallProcessControl.getVisitID();
		end.findViewById(R.id.right_id).performClick();
		// The end screen's confirmation dialog must be showing before it is answered positively,
		// which starts the upload awaited on the next lines.
		dialogMessage();
		VisitOrderTest.answer(DialogInterface.BUTTON_POSITIVE);
		VisitOrderTest.uploaded(visit);
		// The server row keeps order type 2, with the picked day joined to the slot's time to the
		// second.
		assertEquals(Arrays.asList("OrderType=2 REQ_DELIVERY_DATE=" + later + " 12:00:00"),
				VisitOrderTest.onServer(server, "ORDERHEADER", "VISIT_ID", visit, "OrderType", "REQ_DELIVERY_DATE"));
	}

	@Test
	public void withoutAnOrderTheVisitEndsAtOnceAndQuittingThereSavesNothing() throws Exception {
		phoneVisit("好又多便利店");
		// several chains: the list stays; finishing without any order
		SupplierList suppliers = follow(SupplierList.class);
		// Two groups mean several chains, so the list stays open instead of passing on.
		assertEquals(2, suppliers.getExpandableListAdapter().getGroupCount());
		suppliers.findViewById(R.id.right_id).performClick();
		// Pressing the right button with no order starts the summary, which finishes during create
		// and goes on to the end screen.
		CollectOrder summary = Robolectric.buildActivity(CollectOrder.class, VisitOrderTest.started(CollectOrder.class)).create().get();
		assertTrue(summary.isFinishing());
		VisitBack end = follow(VisitBack.class);
		assertTrue(end.getIntent().getBooleanExtra("normal", false));

		end.findViewById(R.id.left_id).performClick();
		assertEquals(app.getString(R.string.GENERAL_CONFIRM_BACK), dialogMessage());
		VisitOrderTest.answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming back returns to the customer detail, clearing the activities above it and
		// dropping the visit model.
		Intent back = nextStarted();
		assertEquals(CustomerDetail.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		assertNull(CallProcessControl.callProcessModel);
		// Both counts at zero show that nothing of the abandoned visit was stored.
		assertEquals("0", scalar("select count(*) from VISIT"));
		assertEquals("0", scalar("select count(*) from SYNC_STATUS"));
	}
}
