/*
 * Tests how a visit starts from the customer detail screen, against the test server that
 * ServerTestCase provides. GPS is driven through Robolectric's LocationManager shadow in three
 * steps: click the visit button, wait until the app has registered a GPS request, then simulate a
 * fix. Each test then checks the static CallProcessControl.callProcessModel, the local database
 * through scalar and query, and the activities and dialogs that follow. The cases are a normal
 * visit, a user who skips the GPS check, a position too far away, an abnormal visit, a customer
 * with no stored position, a GPS time-out and a failed history download.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.camera.ObtainImageActivity;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.control.CallProcessModel;
import selbeRex.mobile.android.model.Product;

/**
 * A visit starts from the customer detail (server time, history, products, GPS); an
 * abnormal visit.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ServerTestCase.RealTabHost.class, ServerTestCase.RealTabSpec.class,
		ServerTestCase.RealTabActivity.class })
public class VisitStartTest extends ServerTestCase {

	@Before
	public void mediaStand() {
		// Runs before each test, so that MediaStore calls made during the photo steps go to
		// PhotoTypeTest.MediaStand.
		Robolectric.setupContentProvider(PhotoTypeTest.MediaStand.class, MediaStore.AUTHORITY);
	}

	/** The normal-visit button with GPS on; returns the location manager once GPS is asked for. */
	static LocationManager startNormalVisit(CustomerDetail detail) throws Exception {
		LocationManager lm = (LocationManager) detail.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the click, because the click is what makes the screen ask
		// for GPS.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		detail.findViewById(R.id.right_id).performClick();
		return awaitGps(lm);
	}

	// Returns only after the app has registered at least one GPS request. Robolectric hands a
	// simulated location only to listeners that are already registered, so a fix sent before this
	// point would not reach the app.
	static LocationManager awaitGps(final LocationManager lm) throws Exception {
		waitUntil("the GPS request", new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
			}
		});
		return lm;
	}

	/** The newest alert dialog other than a progress dialog, once it is up. */
	private static AlertDialog alert() throws Exception {
		waitUntil("an alert", new Callable<Boolean>() {
			public Boolean call() {
				// ProgressDialog is a subclass of AlertDialog, so without the instanceof test a
				// loading dialog would be returned as the alert.
				return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
						&& ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void fix(LocationManager lm, double latitude, double longitude) {
		// Only latitude and longitude are set. The shadow passes the fix to the app's registered
		// GPS listeners.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf(lm).simulateLocation(fix);
	}

	/** sr01 starts a normal visit at 好又多便利店 from a fix at the shop; returns its KPI page. */
	private KPITab openKpi() throws Exception {
		// The stored shop position is latitude 31.2304, longitude 121.4737, as the message in
		// positionTooFarAsksForPhotoBeforeGoingOn shows. This fix is 0.0001° off on each axis,
		// about 11 m north and 10 m east, roughly 15 m in all, which is inside the 200 limit
		// asserted below.
		fix(startNormalVisit(openCustomer("sr01", "好又多便利店")), 31.2305, 121.4738);
		follow(MeasureList.class);
		return follow(KPITab.class);
	}

	@Test
	public void normalVisitReachesKpiWithProductsLoaded() throws Exception {
		KPITab kpi = openKpi();

		CallProcessModel model = CallProcessControl.callProcessModel;
		assertEquals("1001", model.selectCustomer.customerID);
		// "01" is the type a normal visit in range keeps. The other tests get "05" (too far), "03"
		// (abnormal) and "04" (no fix).
		assertEquals("01", model.visitType);
		assertTrue(model.getDeviation() < 200);
		// the 30-day history of this customer came from the server and shows in the products
		assertEquals("2", scalar("SELECT COUNT(*) FROM Customer_History_Orders"));
		assertEquals(5, model.products.length);
		String history = null;
		for (Product p : model.products) {
			if (p._id == 301) {
				history = p.sales_counts;
			}
		}
		assertEquals("48.0", history);
		// one tab per page of the customer's profile, then the freezer it holds
		TabWidget tabs = kpi.getTabHost().getTabWidget();
		assertEquals(4, tabs.getChildCount());
		assertEquals("门店是否营业", ((TextView) tabs.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
		assertEquals("冰柜", ((TextView) tabs.getChildAt(3).findViewById(R.id.txt_name)).getText().toString());
		// KPITab is the last screen here: nothing further was started.
		assertNull(nextStarted());
	}

	@Test
	public void userWithOperatorZeroSkipsTheGpsCheck() throws Exception {
		// sr02 enables no GPS provider and simulates no fix, yet the visit still reaches
		// MeasureList.
		CustomerDetail detail = openCustomer("sr02", "好又多便利店");
		LocationManager lm = (LocationManager) detail.getSystemService(Context.LOCATION_SERVICE);
		detail.findViewById(R.id.right_id).performClick();

		follow(MeasureList.class);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		// A deviation of -1 means no position was measured. The delta is 0, so the match must be
		// exact.
		assertEquals(-1.0, CallProcessControl.callProcessModel.getDeviation(), 0);
	}

	@Test
	public void positionTooFarAsksForPhotoBeforeGoingOn() throws Exception {
		CustomerDetail detail = openCustomer("sr01", "好又多便利店");
		// about 1.1 km north of the shop
		fix(startNormalVisit(detail), 31.2404, 121.4737);

		AlertDialog dialog = alert();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith(detail.getString(R.string.ORIENTATION_DEVIATION)));
		// The message gives longitude before latitude.
		assertTrue(message, message.contains("原始经度：121.4737,原始纬度：31.2304"));
		assertTrue(message, message.contains("当前经度：121.4737,当前纬度：31.2404"));
		CallProcessModel model = CallProcessControl.callProcessModel;
		assertEquals("05", model.visitType);
		assertTrue(String.valueOf(model.getDeviation()), model.getDeviation() > 1000);
		assertNull(nextStarted());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PhotoTypeTest.answerCamera(detail, 40, 30, 0);
		Intent review = PhotoTypeTest.startedIntent();
		// Robolectric does not launch started activities, so the review intent is replayed by
		// building ObtainImageActivity directly.
		PhotoType photo = PhotoTypeTest.choose(Robolectric.buildActivity(ObtainImageActivity.class, new Intent(review)).setup().get());
		assertEquals("位置偏差", ((EditText) photo.findViewById(R.id.photo_type)).getText().toString());
		photo.findViewById(R.id.right_id).performClick();
		// The chosen photo is stored under the current visit's ID with type 5003.
		assertEquals("5003", scalar("SELECT PHOTO_TYPE_ID FROM CUSTOMER_PHOTO WHERE VISIT_ID = '" + model.visitID + "'"));

		// Sending RESULT_OK for the review intent back to the detail screen is what lets the visit
		// continue to MeasureList.
		shadowOf(detail).receiveResult(review, Activity.RESULT_OK, null);
		follow(MeasureList.class);
	}

	@Test
	public void abnormalVisitReachesTheEndScreenWithItsVisitType() throws Exception {
		CustomerDetail detail = openCustomer("sr01", "好又多便利店");
		// left_id starts the abnormal visit, which goes straight to the camera without a GPS step.
		detail.findViewById(R.id.left_id).performClick();

		PhotoTypeTest.answerCamera(detail, 40, 30, 0);
		Intent review = PhotoTypeTest.startedIntent();
		PhotoType photo = PhotoTypeTest.choose(Robolectric.buildActivity(ObtainImageActivity.class, new Intent(review)).setup().get());
		assertEquals("门店异常", ((EditText) photo.findViewById(R.id.photo_type)).getText().toString());
		photo.findViewById(R.id.right_id).performClick();
		CallProcessModel model = CallProcessControl.callProcessModel;
		assertEquals("5005", scalar("SELECT PHOTO_TYPE_ID FROM CUSTOMER_PHOTO WHERE VISIT_ID = '" + model.visitID + "'"));

		shadowOf(detail).receiveResult(review, Activity.RESULT_OK, null);
		VisitBack end = follow(VisitBack.class);
		// The default is true, so false proves the screen set the extra.
		assertFalse(end.getIntent().getBooleanExtra("normal", true));
		assertEquals(1001L, end.getIntent().getLongExtra("customerID", 0));
		assertEquals("03", model.visitType);
	}

	@Test
	public void firstFixAtACustomerWithoutPositionStoresItAndGoesOn() throws Exception {
		// Zero in both position columns on the server gives a customer with no position, so the
		// first fix is stored instead of compared.
		server.set("CUSTOMER", "ID", "1001", "IDENTITY1", "0");
		server.set("CUSTOMER", "ID", "1001", "IDENTITY2", "0");
		CustomerDetail detail = openCustomer("sr01", "好又多便利店");
		fix(startNormalVisit(detail), 31.25, 121.5);

		follow(MeasureList.class);
		// The local row now holds longitude in IDENTITY1 and latitude in IDENTITY2, and DIRTY is
		// set to 1.
		assertEquals("[121.5, 31.25, 1]", query("SELECT IDENTITY1, IDENTITY2, DIRTY FROM CUSTOMER WHERE ID = 1001").get(0).toString());
		assertEquals("01", CallProcessControl.callProcessModel.visitType);
	}

	@Test
	public void noFixAsksForTheNoSignalPhoto() throws Exception {
		// the network provider is added after gpstimeout, the time-out comes at alltimeout
		Class<?> timer = Class.forName("selbeRex.mobile.android.apis.gps.LocationTimer");
		Field timeout = timer.getDeclaredField("alltimeout");
		Field gpsTimeout = timer.getDeclaredField("gpstimeout");
		timeout.setAccessible(true);
		gpsTimeout.setAccessible(true);
		int wait = timeout.getInt(null);
		int gpsWait = gpsTimeout.getInt(null);
		timeout.setInt(null, 3000);
		gpsTimeout.setInt(null, 1000);
		try {
			CustomerDetail detail = openCustomer("sr01", "好又多便利店");
			// No fix is simulated, so only the time-out can end the wait.
			startNormalVisit(detail);
			AlertDialog dialog = alert();
			assertEquals(detail.getString(R.string.ORIENTATION_TIMEOUT), shadowOf(dialog).getMessage().toString());
			// The negative button leads to the camera capture intent and visit type "04".
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, PhotoTypeTest.startedIntent().getAction());
			assertEquals("04", CallProcessControl.callProcessModel.visitType);
			assertNull(nextStarted());
		} finally {
			timeout.setInt(null, wait);
			gpsTimeout.setInt(null, gpsWait);
		}
	}

	@Test
	public void historyDownloadFailureLetsTheRepGoOnWithoutIt() throws Exception {
		CustomerDetail detail = openCustomer("sr01", "好又多便利店");
		// The server is stopped before the click, so downloading the history fails while the
		// customer data already loaded stays in place.
		server.stop();
		server = null;
		LocationManager lm = (LocationManager) detail.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		detail.findViewById(R.id.right_id).performClick();

		AlertDialog dialog = alert();
		assertEquals(detail.getString(R.string.ORDERHISTORY_DOWNLOAD_FAILED), shadowOf(dialog).getMessage().toString());
		// The negative button goes on without history. Only then is the GPS request awaited and a
		// fix sent.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		fix(awaitGps(lm), 31.2305, 121.4738);
		follow(MeasureList.class);
		// The five products still load without the history.
		assertEquals(5, CallProcessControl.callProcessModel.products.length);
	}
}
