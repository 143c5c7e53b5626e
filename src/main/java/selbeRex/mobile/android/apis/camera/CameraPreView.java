/*
 * A full-screen camera screen that takes one photo. The activity fills its window with a
 * SurfaceView whose holder callbacks manage the camera: they open it when the surface appears, set
 * the picture size, format and JPEG quality when the surface gets its size, and release it when
 * the surface goes away. The first touch-down takes a picture, and its bytes are handed to
 * ShowImageActivity before this activity finishes. Picture size comes from CameraSizerComparator,
 * with a 480x800 target when PhotoType.isObligedPhoto is set and 480x640 otherwise; the same flag
 * also blocks the back button. The camera handle Preview.mCamera is shared by the callbacks, the
 * touch handler and onDestroy.
 */
package selbeRex.mobile.android.apis.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.visit.PhotoType;

import java.util.Comparator;
import java.util.List;

public class CameraPreView extends Activity {
	Button btn;
	private Preview mPreview;
	/**
	 * Set after the first picture request so later touches do not call takePicture again while a
	 * capture is pending. It is never reset, so each activity instance asks for at most one
	 * picture.
	 */
	Boolean flag = false;
	/**
	 * Target for normal photos, and also the fallback picture size in both modes when no supported
	 * size matches or exceeds the target area.
	 */
	private int default_pic_width = 480;
	private int default_pic_height = 640;

	/**
	 * Used instead when PhotoType.isObligedPhoto is true; its area is 384000, against 307200 for
	 * the normal target.
	 */
	private int default_force_picwidth = 480;
	private int default_force_pic_height = 800;
	private static final String TAG = "CameraPreView";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.v(TAG, "this is on create...");
		mPreview = new Preview(this);
		setContentView(mPreview);

	}

	/**
	 * Receives the JPEG bytes from takePicture. FLAG_ACTIVITY_FORWARD_RESULT passes
	 * ShowImageActivity's result back to whoever started this activity, which is why this activity
	 * can finish at once. If data is null the activity stays open with flag already set, so
	 * further touches take no picture.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera arg1) {

			if (data != null) {
				Intent intent = new Intent(CameraPreView.this,
						ShowImageActivity.class);
				intent.putExtra("data", data);
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				CameraPreView.this.finish();

			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& flag == false
				&& mPreview != null
				&& mPreview.mCamera != null) {
			Log.v(TAG, "wait for take picture");
			mPreview.takePicture();
			flag = true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the camera if surfaceDestroyed has not already done so; release does nothing once
		// mCamera is null.
		mPreview.release();
	}

	/**
	 * Owns the camera: it is opened in surfaceCreated, configured and previewed in surfaceChanged,
	 * and released in surfaceDestroyed or release().
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder;
		Camera mCamera;

		Preview(Context context) {
			super(context);

			if (mHolder == null) {
				mHolder = getHolder();
				mHolder.addCallback(this);
				// Older Android versions need the push-buffer type on surfaces used for camera
				// preview.
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				this.setLayoutParams(params);
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.v(TAG, "this is on surfaceCreated...");
			try {
				String clickTip = getString(R.string.CAMERA_CLICK);
				// Camera.open throws if the camera is busy or unavailable. The catch then frees
				// any half-opened camera, closes the activity and shows a toast.
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(holder);
				Toast.makeText(CameraPreView.this, clickTip, Toast.LENGTH_SHORT)
						.show();
			} catch (Exception exception) {
				if (null != mCamera) {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
				CameraPreView.this.finish();
				Toast.makeText(CameraPreView.this, "对不起，不能开启摄像头，有可能是电量过低", Toast.LENGTH_SHORT)
						.show();
			}
			Log.v("Preview", "surfaceCreated");
		}

		public void release() {
			if (null != mCamera) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.v(TAG, "this is on surfaceDestroyed...");
			if (mCamera != null) {

				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
				Log.v("Preview", "surfaceDestroyed");
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			Log.v("Preview", "surfaceChanged w = " + w + " h = " + h);

			// This can run more than once; each run reads the parameters from the camera again and
			// restarts the preview.
			if (null != mCamera) {

				Camera.Parameters parameters = mCamera.getParameters();
				List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
				if (null != sizes) {
					CameraSizerComparator comparator = null;
					// With supported sizes 1280x720, 800x600 and 640x480, the normal target (area
					// 307200) matches 640x480 exactly. The forced target (area 384000) has no
					// exact match, so it picks 800x600, the smallest larger area.
					if (PhotoType.isObligedPhoto == true) {
						comparator = new CameraSizerComparator(
								default_force_picwidth,
								default_force_pic_height, sizes);
					} else {
						comparator = new CameraSizerComparator(
								default_pic_width, default_pic_height, sizes);
					}
					Camera.Size simulatorSize = comparator.getStandardSize();
					// Null means every supported size is smaller than the target, so the normal
					// 480x640 default is requested even in forced mode.
					if (simulatorSize == null) {
						parameters.setPictureSize(default_pic_width,
								default_pic_height);
					} else {
						parameters.setPictureSize(simulatorSize.width,
								simulatorSize.height);
					}

				}

				// setParameters throws on values the device rejects; the error is only printed,
				// and the preview still starts.
				try {

					List<Integer> listFormat = parameters
							.getSupportedPictureFormats();
					if (listFormat != null && listFormat.size() > 0) {
						parameters.setPictureFormat(listFormat.get(0));
					}

					parameters.setJpegQuality(60);
					mCamera.setParameters(parameters);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mCamera.startPreview();
			}
		}

		/**
		 * Shows a toast instead of capturing when the camera failed to open or has already been
		 * released.
		 */
		public void takePicture() {
			String unableToLoad = getResources().getString(
					R.string.CAMERA_UNABLE_TO_LOAD);
			if (mCamera != null) {
				Log.v(TAG, "take picture");
				mCamera.takePicture(null, null, pictureCallback);
			} else {
				Toast.makeText(CameraPreView.this, unableToLoad,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class SizeComparator implements Comparator<Camera.Size> {

		@Override
		public int compare(Camera.Size arg0, Camera.Size arg1) {
			return arg0.width < arg1.width ? -1 : 1;
		}

	}

	@Override
	public void onBackPressed() {
		if (PhotoType.isObligedPhoto)
			return;
		super.onBackPressed();
	}
}
