/*
 * Drives the KPI survey of a normal visit at one shop, started from a location fix, with shadows
 * that let real tab hosts and tab activities run. The tests cover four cases. Saving with a
 * required answer missing is refused with a toast naming the question, and nothing is kept.
 * Clearing an answer after a refused save brings the same kind of refusal back. A forced photo
 * blocks saving until a photo is taken, after which the answers are stored in the visit model and
 * shown again when the page is reopened. The measure list won't finish until the KPI page is
 * complete, and its row shows that status.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.gui.InputMethodTableView;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.model.PageKPI;

/**
 * The KPI survey of a visit.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ServerTestCase.RealTabHost.class, ServerTestCase.RealTabSpec.class,
		ServerTestCase.RealTabActivity.class })
public class KPITabTest extends ServerTestCase {

	@Before
	public void mediaStand() {
		// Registers the MediaStand provider under MediaStore's authority for the photo steps that
		// go through the camera and photo type pages.
		Robolectric.setupContentProvider(PhotoTypeTest.MediaStand.class, MediaStore.AUTHORITY);
	}

	/** sr01 starts a normal visit at 好又多便利店 from a fix at the shop; returns its KPI page. */
	private KPITab openKpi() throws Exception {
		VisitStartTest.fix(VisitStartTest.startNormalVisit(openCustomer("sr01", "好又多便利店")), 31.2305, 121.4738);
		follow(MeasureList.class);
		return follow(KPITab.class);
	}

	/** Shows a tab and returns its page. */
	private static View page(KPITab kpi, int tab) {
		// Idling lets the switched tab build its content before it is returned.
		kpi.getTabHost().setCurrentTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return kpi.getTabHost().getCurrentView();
	}

	/** Taps a cell of a table page (column 0 is the detail name, row 0 the header) and types text. */
	private static void type(InputMethodTableView table, int col, int row, String text) {
		// the first column takes half the width, the others share the rest
		float x = table.getWidth() * (0.5f + 0.5f * (col - 0.5f) / (table.getRowValues()[0].getValues().length - 1));
		float y = (row + 0.5f) * table.getRowHeight();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and point make a tap that selects the cell; the text
		// is then committed through the table's input connection.
		table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		table.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
	}

	private Intent started(Class<?> cls) throws Exception {
		Intent intent = PhotoTypeTest.startedIntent();
		// Fails early if the last started activity is not the expected one.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String row(MeasureList list, int position) {
		return ((TextView) list.getListView().getAdapter().getView(position, null, list.getListView()).findViewById(R.id.list_detail_name))
				.getText().toString();
	}

	// Arrays.toString prints null cells as "null", so rows compare as plain strings.
	private static List<String> rows(PageKPI page) {
		List<String> rows = new ArrayList<String>();
		for (String[] row : page.getRowsValue()) {
			rows.add(Arrays.toString(row));
		}
		return rows;
	}

	@Test
	public void pageWithoutItsRequiredAnswerIsRefused() throws Exception {
		KPITab kpi = openKpi();
		// Only the checkbox tagged 1021 is ticked, leaving the first required question unanswered.
		page(kpi, 0).findViewWithTag("1021").performClick();
		page(kpi, 0);

		kpi.findViewById(R.id.right_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The toast is the unfinished-required message followed by the question's text.
		assertEquals(kpi.getString(R.string.KPI_UNFINISHED_REQUIRE) + "门店是否营业", ShadowToast.getTextOfLatestToast());
		// An empty pagesKPI shows that nothing was saved.
		assertTrue(CallProcessControl.callProcessModel.pagesKPI.isEmpty());
		assertNull(nextStarted());
	}

	@Test
	public void aRequiredAnswerClearedAfterARefusedSaveIsAskedForAgain() throws Exception {
		// Makes measure 102 required and drops 105's forced photo, so only the required checks
		// decide the save.
		server.set("MEASURE", "ID", "102", "REQUIRED", "1");
		server.set("MEASURE", "ID", "105", "FORCED_PHOTO", "0");
		KPITab kpi = openKpi();
		page(kpi, 0).findViewById(1011).performClick();
		page(kpi, 0);
		kpi.findViewById(R.id.right_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(kpi.getString(R.string.KPI_UNFINISHED_REQUIRE) + "店内可见品类", ShadowToast.getTextOfLatestToast());

		View choices = page(kpi, 0);
		((RadioGroup) choices.findViewById(1011).getParent()).clearCheck();
		choices.findViewWithTag("1021").performClick();
		page(kpi, 0);
		kpi.findViewById(R.id.right_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(kpi.getString(R.string.KPI_UNFINISHED_REQUIRE) + "门店是否营业", ShadowToast.getTextOfLatestToast());
		assertTrue(CallProcessControl.callProcessModel.pagesKPI.isEmpty());
		assertNull(nextStarted());
	}

	@Test
	public void answersAreKeptForTheVisitOnceTheForcedPhotoIsTaken() throws Exception {
		KPITab kpi = openKpi();
		View choices = page(kpi, 0);
		choices.findViewById(1011).performClick();
		choices.findViewWithTag("1021").performClick();
		// The table page is view 100 on tab 1. Column 1 of row 1 gets text and column 2 of row 2
		// gets a number.
		InputMethodTableView table = (InputMethodTableView) page(kpi, 1).findViewById(100);
		type(table, 1, 1, "端架");
		type(table, 2, 2, "3");
		page(kpi, 0);

		// the freezer display wants a photo first
		kpi.findViewById(R.id.right_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The capture message is followed by the question that needs the photo.
		assertEquals(kpi.getString(R.string.KPI_UNFINISHED_CAPTURING) + "冰柜陈列是否达标", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		page(kpi, 2);
		kpi.findViewById(R.id.middle_id).performClick();
		PhotoTypeTest.answerCamera(kpi, 40, 30, 0);
		PhotoType photo = PhotoTypeTest.choose(PhotoTypeTest.review());
		assertEquals("冰柜照", ((EditText) photo.findViewById(R.id.photo_type)).getText().toString());
		photo.findViewById(R.id.right_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The photo row is stored with type 5006.
		assertEquals("5006", scalar("SELECT PHOTO_TYPE_ID FROM CUSTOMER_PHOTO"));

		kpi.findViewById(R.id.right_id).performClick();
		follow(SupplierList.class);
		PageKPI saved = CallProcessControl.callProcessModel.pagesKPI.get(0);
		assertEquals("-1", saved.getMeasureListID());
		List<String> rows = rows(saved);
		// Each saved row is the detail id followed by one slot per table column, so column c lands
		// at index c+1: the text typed in column 1 is at index 2, and the 3 typed in column 2 is
		// at index 3. The unchosen radio 1012 is kept as 0.
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("[1011, 1, null, null]", "[1012, 0, null, null]",
				"[1021, 1, null, null]", "[1031, null, 端架, null]", "[1042, null, null, 3]")));
		assertEquals(Integer.valueOf(2), CallProcessControl.callProcessModel.measureListCallResults.get("-1"));

		// the KPI page opened again for this visit shows the answers
		KPITab again = Robolectric.buildActivity(KPITab.class).setup().get();
		assertTrue(((RadioButton) page(again, 0).findViewById(1011)).isChecked());
		InputMethodTableView againTable = (InputMethodTableView) page(again, 1).findViewById(100);
		// The text tapped in at row 1 is body row 0 here, since the tap rows count the header.
		assertEquals("端架", againTable.getRowValues()[0].getValues()[1]);
	}

	@Test
	public void measureListFinishWaitsForTheRequiredKpiAnswer() throws Exception {
		server.set("MEASURE", "ID", "105", "FORCED_PHOTO", "0");
		VisitStartTest.fix(VisitStartTest.startNormalVisit(openCustomer("sr01", "好又多便利店")), 31.2305, 121.4738);
		// Kept as a controller, so the list can be paused, restarted and resumed around the KPI
		// page.
		ActivityController<MeasureList> list = Robolectric.buildActivity(MeasureList.class, started(MeasureList.class)).setup();
		KPITab kpi = follow(KPITab.class);
		page(kpi, 0).findViewWithTag("1021").performClick();
		page(kpi, 0);

		// back keeps the unfinished answers
		list.pause().stop();
		kpi.findViewById(R.id.left_id).performClick();
		AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(kpi.getString(R.string.GENERAL_BACK_WARNING), shadowOf(back).getMessage().toString());
		back.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Restarting with the same started intent refreshes the list, whose first row now reads
		// unfinished.
		list.newIntent(started(MeasureList.class)).restart().resume();
		assertEquals("KPI采集(未完成)", row(list.get(), 0));

		// Finishing the list while the KPI page is incomplete shows the measure-list message; its
		// positive button opens the KPI page again.
		list.get().findViewById(R.id.right_id).performClick();
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(kpi.getString(R.string.MEASURE_LIST_MESSAGE), shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		kpi = follow(KPITab.class);
		View choices = page(kpi, 0);
		// The answer given before going back is still ticked.
		assertTrue(((CheckBox) choices.findViewWithTag("1021")).isChecked());
		choices.findViewById(1011).performClick();
		kpi.findViewById(R.id.right_id).performClick();
		follow(SupplierList.class);

		// After a complete save the list's row reads finished, and its right button reaches the
		// end screen marked normal.
		list.pause().stop().restart().resume();
		assertEquals("KPI采集(已完成)", row(list.get(), 0));
		list.get().findViewById(R.id.right_id).performClick();
		assertTrue(follow(VisitBack.class).getIntent().getBooleanExtra("normal", false));
	}
}
