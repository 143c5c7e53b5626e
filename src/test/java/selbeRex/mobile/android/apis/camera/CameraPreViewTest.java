/*
 * Drives one photo through the in-app camera during a planned visit and checks the row that is
 * saved. The JpegCamera shadow replaces Robolectric's camera, so takePicture hands a real 64x48
 * JPEG to the callback. The test logs in, lets the first download finish and opens a customer
 * detail, whose visit id it then reads from CallProcessControl. It then drives the preview
 * surface, a touch, ShowImageActivity and PhotoType, picks the second type, saves, and decodes the
 * stored Base64 JPEG from CUSTOMER_PHOTO.
 */
package selbeRex.mobile.android.apis.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.visit.CustomerDetail;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.PhotoType;
import selbeRex.mobile.android.visit.SyncPage;

/**
 * A photo taken with the in-app camera during a visit is saved with the type the user
 * picks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPreViewTest.JpegCamera.class)
public class CameraPreViewTest extends ServerTestCase {

	/** Robolectric's camera, handing a real JPEG (a 64x48 red picture) to the picture callback. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Only the jpeg callback is called; shutter and raw are ignored, and null is passed where
		 * the camera would go.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Quality 90 of 100; the test later checks only the decoded size, so the exact bytes
			// do not matter.
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Test
	public void aPhotoTakenInTheAppIsSavedWithItsType() throws Exception {
		bindVisitTimer();
		login("sr01", "123456");
		follow(SyncPage.class);
		follow(Main.class);
		// Opens customer 1001's detail directly; setting it up is what fills the
		// callProcessModel.visitID read below.
		Intent visit = new Intent(app, CustomerDetail.class);
		visit.putExtra("customer_id", 1001L);
		visit.putExtra("isPlan", true);
		visit.putExtra("canVisit", true);
		Robolectric.buildActivity(CustomerDetail.class, visit).setup();
		String visitId = CallProcessControl.callProcessModel.visitID;

		CameraPreView camera = Robolectric.buildActivity(CameraPreView.class).setup().get();
		// The preview is the first child of the content view, which is the view CameraPreView set
		// as its content.
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Calls surfaceCreated on each registered callback and then emits surfaceChanged at
		// 480x800, the order a real surface reports in, so the preview is ready before the touch.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (100, 100) should lead to a picture, after which
		// ShowImageActivity is the next screen expected.
		camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));

		ShowImageActivity shown = follow(ShowImageActivity.class);
		shown.findViewById(R.id.right_id).performClick();
		PhotoType type = follow(PhotoType.class);
		type.findViewById(R.id.photo_type).performClick();
		// Picks item 1, the second type in the list, which the assertion below expects to be
		// stored as 5002.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		type.findViewById(R.id.right_id).performClick();

		// Exactly one row means the save wrote a single photo, tied to this visit's id.
		List<List<String>> photos = query("SELECT VISIT_ID, PHOTO_TYPE_ID, PHOTO_CONTENT FROM CUSTOMER_PHOTO");
		assertEquals(1, photos.size());
		assertEquals(visitId, photos.get(0).get(0));
		assertEquals("5002", photos.get(0).get(1)); // 陈列照
		// The content column holds Base64 text; the MIME decoder also accepts line breaks in it.
		byte[] jpeg = java.util.Base64.getMimeDecoder().decode(photos.get(0).get(2));
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// turned a quarter by ShowImageActivity
		assertEquals(48, saved.getWidth());
		// The sizes swap from 64x48 to 48x64.
		assertEquals(64, saved.getHeight());
		// Saving the photo ends PhotoType.
		assertTrue(type.isFinishing());
	}
}
