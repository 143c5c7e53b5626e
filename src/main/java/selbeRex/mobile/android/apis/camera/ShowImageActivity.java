/*
 * Shows a photo passed as JPEG bytes in the "data" extra, turned 90 degrees, and lets the user go
 * back, retake it or save it. The save button and the gesture confirm action follow the same path:
 * optional watermark, JPEG encode at quality 70, write to camera.jpg in the app's files directory,
 * then start PhotoType with the file URI and forward its result. Watermarking is on when the
 * "watermark" system config is "1" in any case. Touch events go to a GestureDetector built on
 * GestureListener, which calls confirm or cancel.
 */
package selbeRex.mobile.android.apis.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import selbeRex.mobile.android.Interface.GestureListener;
import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager_SP;
import selbeRex.mobile.android.visit.PhotoType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowImageActivity extends Activity {

	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener;
	private ImageView imageView = null;
	private byte[] data;
	private Bitmap bitmap = null;
	/**
	 * JPEG quality for both save paths.
	 */
	private int quality = 70;
	Button leftBtn;
	Button rightBtn;
	boolean isDrawMaker = false;
	ImageMarker marker = null;

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.left_id) {
				// Either way PhotoType is reset to its normal type and this screen closes.
				if (PhotoType.isObligedPhoto) {
					PhotoType.setNormalType();
					finish();
				} else {
					finish();
					PhotoType.setNormalType();
				}
			} else if (v.getId() == R.id.right_id) {
				// The marked copy replaces bitmap, so onDestroy recycles that copy.
				if (isDrawMaker)
					bitmap = markImage(bitmap);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				Intent intent = new Intent(ShowImageActivity.this,
						PhotoType.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				String url = saveJpeg(baos);
				// saveJpeg has already shown a message, so the user stays on this screen and can
				// try again.
				if (url == null) {
					return;
				}
				intent.putExtra("url", url);
				startActivity(intent);
				finish();
			} else if (v.getId() == R.id.middle_id) {
				Intent intent = new Intent(ShowImageActivity.this,
						CameraPreView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			}
		}
	};
	/**
	 * A confirm gesture saves like the save button; cancel goes back to the camera when the photo
	 * is required, and otherwise closes.
	 */
	private GestureListener.GestureListenerAction action = new GestureListener.GestureListenerAction() {
		@Override
		public void confirm() {

			if (isDrawMaker)
				bitmap = markImage(bitmap);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			Intent intent = new Intent(ShowImageActivity.this, PhotoType.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			String url = saveJpeg(baos);
			if (url == null) {
				return;
			}
			intent.putExtra("url", url);
			startActivity(intent);
			finish();
		}

		@Override
		public void cancel() {
			if (PhotoType.isObligedPhoto) {
				Intent intent = new Intent(ShowImageActivity.this,
						CameraPreView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			} else {
				finish();
				PhotoType.setNormalType();
			}
		}
	};

	/**
	 * Writes the JPEG to a file and returns its Uri, which PhotoType reads from the "url" extra.
	 * Returns null, after telling the user, when the file could not be written.
	 */
	private String saveJpeg(ByteArrayOutputStream baos) {
		// The fixed name means every save overwrites the previous camera.jpg.
		File file = new File(getFilesDir(), "camera.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			baos.writeTo(out);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.CAMERA_TAKE_PICTURE_FAIL, Toast.LENGTH_SHORT).show();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A file: URI string, the form PhotoType receives under "url".
		return Uri.fromFile(file).toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView so the title bar is left out.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_image);
		gestureListener = new GestureListener(this, action);
		gestureDetector = new GestureDetector(gestureListener);
		imageView = (ImageView) findViewById(R.id.imageView);
		data = getIntent().getByteArrayExtra("data");
		String tackPictureFail = getString(R.string.CAMERA_TAKE_PICTURE_FAIL);
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				Matrix matrix = new Matrix();
				// Turns the photo 90 degrees clockwise, e.g. 1600x1200 becomes 1200x1600, with no
				// filtering.
				matrix.postRotate(90f);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, false);
				imageView.setImageBitmap(bitmap);
			} else {
				Toast.makeText(this, tackPictureFail, Toast.LENGTH_SHORT)
						.show();
				// finish() does not return, so the buttons below are still set up.
				finish();
			}
		} else {
			Toast.makeText(this, tackPictureFail, Toast.LENGTH_SHORT).show();
			finish();
		}

		Button takeAnPhoto = (Button) findViewById(R.id.middle_id);
		takeAnPhoto.setText(R.string.re_take_photo);
		takeAnPhoto.setOnClickListener(listener);

		String systemCfg = DBManager_SP.getSystemConfig("watermark");
		// Only "1", in any case, turns on stamping in both save paths.
		isDrawMaker = "1".equalsIgnoreCase(systemCfg);

		leftBtn = (Button) findViewById(R.id.left_id);
		leftBtn.setText(R.string.GENERAL_BACK);
		rightBtn = (Button) findViewById(R.id.right_id);
		rightBtn.setText(R.string.GENERAL_SAVE2);

		leftBtn.setOnClickListener(listener);
		rightBtn.setOnClickListener(listener);

	}

	/**
	 * Empty, so the back key does nothing; the user must use the buttons or gestures.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shown each time the screen becomes visible.
		String cameraTakePictures = getString(R.string.CAMERA_TAKE_PICTURE_INFO);
		Toast.makeText(this, cameraTakePictures, Toast.LENGTH_SHORT).show();
	}

	protected Bitmap markImage(Bitmap bitmap) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(DateUtil.getFormatTime("yyyyMMdd HHmmss")).append(",");
		if (CallProcessControl.callProcessModel != null) {
			buffer.append(CallProcessControl.callProcessModel.selectCustomer.customerID)
					.append(",");
		}
		if (GlobalInfo.user != null) {
			buffer.append(GlobalInfo.user.userName);
		}
		marker = new ImageMarker(bitmap, buffer.toString());
		marker.setTextSize(20);
		marker.setTextAlpha(70);
		return marker.markBitmap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The view drops the image before it is recycled, so it never draws a recycled bitmap.
		imageView.setImageDrawable(null);
		if (bitmap != null)
			bitmap.recycle();
		if (marker != null)
			marker.release();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored, and the return value always comes from the base class.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

}
