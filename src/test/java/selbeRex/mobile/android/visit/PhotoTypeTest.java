/*
 * Tests the photo path of a visit. sr01 starts a visit and reaches the KPI page, whose middle
 * button starts a camera capture. answerCamera writes the JPEG a camera would and returns
 * RESULT_OK, review opens ObtainImageActivity from the next started intent, and choose finishes
 * the review into PhotoType. The static helpers each take the next intent from the
 * started-activity queue, so they must be called in that order. Checks cover the size shown and
 * passed on after EXIF rotation, the manual rotate and the quality bar, the type chooser, and what
 * PhotoType stores in CUSTOMER_PHOTO or refuses to store.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.camera.ObtainImageActivity;
import selbeRex.mobile.android.control.CallProcessControl;

/**
 * The camera's picture reviewed in ObtainImageActivity, typed and saved by PhotoType.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ServerTestCase.RealTabHost.class, ServerTestCase.RealTabSpec.class,
		ServerTestCase.RealTabActivity.class })
public class PhotoTypeTest extends ServerTestCase {

	/**
	 * The device's media provider as far as a capture intent needs it: the platform scans a file://
	 * EXTRA_OUTPUT of an app targeting an old SDK, and the scan answers the file's own Uri here.
	 */
	public static class MediaStand extends ContentProvider {
		/**
		 * Ignores method and extras and answers every call with the file Uri of the path in arg,
		 * so a scan of the capture file resolves to that same file.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * onCreate reports that the provider started; query, getType, insert, delete and update
		 * answer null or 0.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaStand() {
		// Registered under MediaStore.AUTHORITY before every test, so media lookups during a
		// capture reach MediaStand.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
	}

	/** Waits for the app to start an activity and returns the intent. */
	static Intent startedIntent() throws Exception {
		// One-element array: the anonymous Callable cannot assign a local variable, but it can
		// fill this slot, which the method returns once waitUntil sees a non-null intent.
		final Intent[] next = new Intent[1];
		waitUntil("an activity start", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each polled intent is
				// consumed and a later call sees only newer starts.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * The camera app's answer to the capture the caller started: a width x height JPEG (with an EXIF
	 * orientation when not 0) at the path the capture intent names, then RESULT_OK.
	 */
	static void answerCamera(Activity caller, int width, int height, int exifOrientation) throws Exception {
		Intent camera = startedIntent();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app chose the output file; the JPEG is written where EXTRA_OUTPUT points, after its
		// directory is created.
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		file.getParentFile().mkdirs();
		// A solid blue ARGB_8888 bitmap saved at JPEG quality 90; the tests check only its
		// dimensions.
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Orientation is written as an EXIF tag only when nonzero, so a 0 argument leaves the file
		// with no orientation tag.
		if (exifOrientation != 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
			exif.saveAttributes();
		}
		// The result carries null data, so the caller must read the picture from the file it
		// named, not from the result intent.
		shadowOf(caller).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The review screen the caller opened after the camera. */
	static ObtainImageActivity review() throws Exception {
		// setup runs the review's create, start and resume with the intent the app started.
		return Robolectric.buildActivity(ObtainImageActivity.class, startedIntent()).setup().get();
	}

	/** Finishes the review; returns the PhotoType screen it opens. */
	static PhotoType choose(ObtainImageActivity review) throws Exception {
		// btnFinish must start PhotoType; the assert fails before any screen is built if something
		// else starts.
		review.findViewById(R.id.btnFinish).performClick();
		Intent intent = startedIntent();
		assertEquals(PhotoType.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PhotoType.class, intent).setup().get();
	}

	/** sr01 starts a normal visit at 好又多便利店 from a fix at the shop; returns its KPI page. */
	private KPITab openKpi() throws Exception {
		// VisitStartTest's helpers open the customer, start a normal visit and give it a location
		// fix at the given latitude and longitude; MeasureList and then KPITab are the screens
		// that follow.
		VisitStartTest.fix(VisitStartTest.startNormalVisit(openCustomer("sr01", "好又多便利店")), 31.2305, 121.4738);
		follow(MeasureList.class);
		return follow(KPITab.class);
	}

	@Test
	public void photoIsReviewedTypedAndSavedWithItsType() throws Exception {
		KPITab kpi = openKpi();
		// the first page names no photo type, so the normal types are offered
		kpi.findViewById(R.id.middle_id).performClick();
		// A 40x20 picture tagged ROTATE_90: the review shows it turned upright as 20x40 at 100%
		// scale.
		answerCamera(kpi, 40, 20, ExifInterface.ORIENTATION_ROTATE_90);

		ObtainImageActivity review = review();
		String info = ((TextView) review.findViewById(R.id.txtInfo)).getText().toString();
		assertTrue(info, info.startsWith("缩放比例：100%") && info.endsWith("图片尺寸：20x40"));
		PhotoType photo = choose(review);

		// Saving before a type is chosen shows the photo_type_tip dialog and writes no row.
		photo.findViewById(R.id.right_id).performClick();
		assertEquals(photo.getString(R.string.photo_type_tip), dialogMessage());
		assertEquals("0", scalar("SELECT COUNT(*) FROM CUSTOMER_PHOTO"));

		photo.findViewById(R.id.photo_type).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter types = chooser.getListView().getAdapter();
		// Three types are offered; item 1, the second name, is saved as PHOTO_TYPE_ID 5002 below.
		assertEquals(3, types.getCount());
		assertEquals("[门头照, 陈列照, 冰柜照]", Arrays.asList(types.getItem(0), types.getItem(1), types.getItem(2)).toString());
		shadowOf(chooser).clickOnItem(1);
		((EditText) photo.findViewById(R.id.photo_note)).setText("货架整洁");
		// model_check is visible once the type is picked; it is left untouched, and isModel is
		// saved as 0.
		assertEquals(View.VISIBLE, photo.findViewById(R.id.model_check).getVisibility());
		photo.findViewById(R.id.right_id).performClick();

		assertEquals(photo.getString(R.string.PHOTO_SAVE_SUCCESS), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
		List<List<String>> rows = query("SELECT USER_ID, CUSTOMER_ID, VISIT_ID, PHOTO_TYPE_ID, PHOTO_MEMO, isModel, Dirty, PHOTO_CONTENT FROM CUSTOMER_PHOTO");
		assertEquals(1, rows.size());
		List<String> row = rows.get(0);
		// The first seven columns: user 1001, customer 1001, the current visit's ID, type 5002,
		// the typed note, isModel 0, and Dirty 1, which marks the row for upload.
		assertEquals(Arrays.asList("1001", "1001", CallProcessControl.callProcessModel.visitID, "5002", "货架整洁", "0", "1"),
				row.subList(0, 7));
		// PHOTO_CONTENT is Base64 text; the MIME decoder tolerates line breaks in it, and the
		// decoded JPEG keeps the rotated 20x40 size.
		byte[] jpeg = Base64.getMimeDecoder().decode(row.get(7));
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
	}

	@Test
	public void aPictureThatCannotBeReadIsNotSavedAndTheScreenStays() throws Exception {
		KPITab kpi = openKpi();
		kpi.findViewById(R.id.middle_id).performClick();
		answerCamera(kpi, 40, 20, 0);
		PhotoType photo = choose(review());
		// Deleting the file named by the url extra must succeed, which shows it existed; saving
		// then finds no picture.
		assertTrue(new File(Uri.parse(photo.getIntent().getStringExtra("url")).getPath()).delete());
		photo.findViewById(R.id.photo_type).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		photo.findViewById(R.id.right_id).performClick();

		// The failure toast shows, PhotoType stays open, and CUSTOMER_PHOTO stays empty.
		assertEquals(photo.getString(R.string.CAMERA_TAKE_PICTURE_FAIL), ShadowToast.getTextOfLatestToast());
		assertFalse(photo.isFinishing());
		assertEquals("0", scalar("SELECT COUNT(*) FROM CUSTOMER_PHOTO"));
	}

	@Test
	public void reviewRotatesAndScalesThePictureItPassesOn() throws Exception {
		KPITab kpi = openKpi();
		kpi.findViewById(R.id.middle_id).performClick();
		answerCamera(kpi, 40, 20, 0);
		ObtainImageActivity review = review();

		// Rotating a 40x20 picture gives 20x40.
		review.findViewById(R.id.btn_rotate_image).performClick();
		SeekBar seek = (SeekBar) review.findViewById(R.id.seekQuality);
		seek.setProgress(50);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called directly
		// to apply the 50% scale: 20x40 halves to 10x20.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		String info = ((TextView) review.findViewById(R.id.txtInfo)).getText().toString();
		assertTrue(info, info.startsWith("缩放比例：50%") && info.endsWith("图片尺寸：10x20"));

		PhotoType photo = choose(review);
		// The file handed to PhotoType holds the rotated and scaled 10x20 picture, not the
		// camera's 40x20 original.
		Bitmap passed = BitmapFactory.decodeFile(Uri.parse(photo.getIntent().getStringExtra("url")).getPath());
		assertEquals(10, passed.getWidth());
		assertEquals(20, passed.getHeight());
	}
}
