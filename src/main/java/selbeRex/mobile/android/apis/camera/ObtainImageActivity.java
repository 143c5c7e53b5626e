/*
 * Loads a picture from a camera file, a camera or crop result, or a gallery pick, and shows a
 * scaled and rotated preview with its encoded size. onActivityResult and showPic fill srcBitmap,
 * digree and selectUri, then call updateView. updateView always rebuilds bitmap from srcBitmap
 * using scale and digree, so changes never compound. The finish button writes bitmap back to
 * selectUri through saveImage, then starts PhotoType with the URI string and closes. cameraFile is
 * kept across instance-state save and restore so a camera result can still find its file after the
 * activity is recreated.
 */
package selbeRex.mobile.android.apis.camera;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager_SP;
import selbeRex.mobile.android.visit.PhotoType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObtainImageActivity extends FragmentActivity {

	/**
	 * Extra key that onCreate reads photoType from.
	 */
	public static final String ACTOIN_STANDARD_PHOTOTYPE = "phototype";
	public static final String ACTION_SELECT_PICTURE = "SELECT_PICTURE";
	public static final String ACTION_TAKE_PICTURE = "TAKE_PICTURE";
	public static final String ACTION_TAKE_PICTURE_SIMPLE = "TAKE_PICTURE_SIMPLE";
	/**
	 * Request codes 0x101 to 0x104 are the ones onActivityResult tells apart.
	 */
	public static final int REQUEST_TAKE_PICTURE = 0x101;
	public static final int REQUEST_TAKE_PICTURE_SIMPLE = 0x102;
	public static final int REQUEST_SELECT_PICTURE = 0x103;
	public static final int REQUEST_CROP_PICTURE = 0x104;
	public static final int COMPUTED_RESULT = 0x105;
	private ImageView imgView = null;
	private TextView txtInfo = null;
	private TextView btnFinish = null;
	private SeekBar seekQuality = null;
	private Bitmap srcBitmap = null;
	private Bitmap bitmap = null;
	private byte[] bitmapBytes = null;
	/**
	 * Preview size as a percentage of the source, kept between 10 and 100 by the seek bar
	 * listener.
	 */
	private int scale = 100;
	/**
	 * Used only for the size estimate shown in updateView.
	 */
	private int quality = 50;
	/**
	 * Rotation in degrees for processImage, set from EXIF data, the rotate button or an
	 * orientation change.
	 */
	private int digree = 0;
	/**
	 * File the camera writes to, and the file showPic and onActivityResult decode.
	 */
	private File cameraFile;
	/**
	 * Source of the image and also where saveImage writes the result; when null, the finish button
	 * closes without saving.
	 */
	Uri selectUri;
	boolean isDrawMaker = false;
	ImageMarker marker = null;
	Uri selectedAudioUri;
	String destription;
	String photoType;
	private DisplayMetrics display;
	ImageButton audioCaptureBtn;
	ImageButton audioPlayBtn;
	private Bundle bundle;
	ImageButton rotateBtn;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.btnFinish == v.getId()) {
				Intent data = getIntent();
				if (selectUri != null) {
					if (!saveImage()) {
						Toast.makeText(ObtainImageActivity.this, R.string.CAMERA_TAKE_PICTURE_FAIL,
								Toast.LENGTH_SHORT).show();
						return;
					}
					data.setData(selectUri);
				} else {
					Toast.makeText(ObtainImageActivity.this,
							R.string.message_no_image_permissions,
							Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				if (isDrawMaker) {
					bitmap = markImage(bitmap);
				}
				String fileURI = selectUri.toString();
				Intent intent = new Intent(ObtainImageActivity.this,
						PhotoType.class);
				// PhotoType's result goes straight to whoever started this activity, because this
				// activity finishes right after.
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				intent.putExtra("url", fileURI);
				startActivity(intent);
				finish();
			} else if (R.id.btn_rotate_image == v.getId()) {
				// Wraps to 0..270, e.g. 270 + 90 = 360, which becomes 0; the animation then runs
				// from -90 to 0 so the button keeps turning the same way.
				digree += 90;
				digree = digree % 360;
				float from = digree - 90;
				float to = digree;
				RotateAnimation rotateAnimation = new RotateAnimation(from, to,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation
						.setInterpolator(new AccelerateDecelerateInterpolator());
				rotateAnimation.setDuration(300L);
				rotateAnimation.setStartTime(1000L
						+ SystemClock.currentThreadTimeMillis());
				// Leaves the button at its end angle once the animation is over.
				rotateAnimation.setFillAfter(true);
				v.startAnimation(rotateAnimation);
				// Rebuilds the preview from srcBitmap at the new angle.
				updateView();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obtain_image);
		display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		Intent intenta = getIntent();
		bundle = intenta.getExtras();
		destription = intenta.getStringExtra("destription");
		// Empty-string defaults so later code never sees null for these extras.
		if (destription == null) {
			destription = "";
		}
		photoType = intenta.getStringExtra(ACTOIN_STANDARD_PHOTOTYPE);
		if (photoType == null) {
			photoType = "";
		}

		imgView = (ImageView) findViewById(R.id.imgView);
		txtInfo = (TextView) findViewById(R.id.txtInfo);
		btnFinish = (TextView) findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(clickListener);
		seekQuality = (SeekBar) findViewById(R.id.seekQuality);
		seekQuality.setMax(100);
		seekQuality.setProgress(scale);
		seekQuality
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						scale = seekBar.getProgress();
						// A floor of 10 keeps the scale factor above zero, e.g. progress 4 becomes
						// 10, a factor of 0.1, so createBitmap never gets a zero size.
						if (scale < 10)
							scale = 10;
						updateView();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});

		audioCaptureBtn = (ImageButton) findViewById(R.id.btn_audiocapture);
		audioCaptureBtn.setOnClickListener(clickListener);

		audioPlayBtn = (ImageButton) findViewById(R.id.btn_play_record);
		audioPlayBtn.setOnClickListener(clickListener);

		String action = getIntent().getAction();
		// The "camera" action means the photo is already in camera.jpg, so it is loaded at once
		// instead of waiting for a result.
		if ("camera".equals(action)) {
			showPic();
		}

		rotateBtn = (ImageButton) findViewById(R.id.btn_rotate_image);
		// findViewById returns null when the layout has no such view, so the listener is only set
		// when the button exists.
		if (rotateBtn != null) {
			rotateBtn.setOnClickListener(clickListener);
		}
		String systemCfg = DBManager_SP.getSystemConfig("watermark");
		isDrawMaker = "1".equalsIgnoreCase(systemCfg);
		isDrawMaker = false;
	}

	/**
	 * Builds the text "yyyyMMdd HHmmss,customerID,userName", leaving out the customer or user part
	 * when it is null, and returns ImageMarker's marked copy; the marker is kept in a field.
	 */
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Writes the current edited bitmap as a JPEG at quality 50 to the path behind selectUri. Does
	 * nothing until a source image and URI exist. Returns false when the file could not be written.
	 */
	protected boolean saveImage() {
		if (srcBitmap == null || selectUri == null) {
			// Returns true so the caller goes on without writing anything.
			return true;
		}
		OutputStream fos = null;
		try {
			// The content resolver opens both file: and content: URIs, so a camera picture
			// overwrites its own camera.jpg.
			fos = getContentResolver().openOutputStream(selectUri);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraFile != null) {
			// onRestoreInstanceState reads this same "filePath" key back into cameraFile.
			outState.putString("filePath", cameraFile.getAbsolutePath());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape adds 90 degrees and portrait leaves the angle as it is; the preview is
			// then redrawn.
			digree += 90;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			digree += 0;
		}
		updateView();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String filePath = savedInstanceState.getString("filePath");
		if (filePath != null) {
			cameraFile = new File(filePath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		InputStream inputStream = null;
		// Any result other than OK closes the activity.
		if (resultCode == RESULT_OK) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4; these options apply only to the gallery
			// decode.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// The old source is recycled before a new one replaces it.
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				srcBitmap = null;
			}
			try {
				// Without mounted external storage nothing is decoded, so srcBitmap stays null and
				// the activity finishes below.
				if (requestCode == REQUEST_TAKE_PICTURE && sdCardExists()) {// 拍照
					srcBitmap = new BitmapUtil().decodeFile(cameraFile, 800);
					int rotate = ExifUtils.readPictureRotate(cameraFile.getPath());
					// An EXIF angle of 0 keeps the current digree; e.g. EXIF 90 sets digree to 90.
					rotate = (rotate == 0) ? digree : rotate;
					digree = rotate;
					selectUri = Uri.fromFile(cameraFile);
				} else if (requestCode == REQUEST_TAKE_PICTURE_SIMPLE) {
					// The URI comes from the returned intent, but the pixels are decoded from
					// cameraFile.
					selectUri = imageReturnedIntent.getData();
					srcBitmap = new BitmapUtil().decodeFile(cameraFile, 800);
					int rotate = ExifUtils.readPictureRotate(cameraFile.getPath());
					rotate = (rotate == 0) ? digree : rotate;
					digree = rotate;
				} else if (requestCode == REQUEST_SELECT_PICTURE) {// 从相册选择
					selectUri = imageReturnedIntent.getData();
					inputStream = getContentResolver().openInputStream(
							selectUri);
					// The file path is resolved only to read the EXIF angle; the pixels come from
					// the stream.
					String realPathFromURI = BitmapUtil.getPathByUri(this, selectUri);
					int rotate = ExifUtils.readPictureRotate(realPathFromURI);
					rotate = (rotate == 0) ? digree : rotate;
					digree = rotate;
					srcBitmap = BitmapFactory.decodeStream(inputStream, null,
							options);
				} else if (requestCode == REQUEST_CROP_PICTURE) {// 裁剪
					Bundle extras = imageReturnedIntent.getExtras();
					// A crop result carries the bitmap itself under the "data" extra.
					srcBitmap = (Bitmap) extras.get("data");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// If any branch threw or decoded nothing, srcBitmap is null and the activity closes.
			if (srcBitmap == null) {
				finish();
			} else {
				updateView();
			}
		} else {
			finish();
		}
	}

	/**
	 * Does nothing until a source is loaded; if processImage fails, the previous preview stays.
	 */
	private void updateView() {
		if (srcBitmap != null) {
			bitmap = processImage(srcBitmap, scale / 100f, digree);
			if (bitmap != null) {
				bitmapBytes = saveBitmap(bitmap, quality);
				imgView.setImageBitmap(bitmap);
				StringBuilder builder = new StringBuilder();
				builder.append(getString(R.string.scaling)).append(scale)
						.append("%\r\n");
				builder.append(getString(R.string.Photo_Size))
						.append(bitmapBytes.length / 1024).append("k \r\n");
				builder.append(getString(R.string.Image_height_and_width))
						.append(bitmap.getWidth()).append("x")
						.append(bitmap.getHeight());
				txtInfo.setText(builder.toString());
			}
		}
	}

	/**
	 * Encodes in memory only to measure the JPEG size; closing a ByteArrayOutputStream does not
	 * discard its bytes.
	 */
	private byte[] saveBitmap(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] bytes = out.toByteArray();
		return bytes;
	}

	/**
	 * Scales first, then rotates about the origin, and createBitmap shifts the result into view;
	 * e.g. 1600x1200 at scale 0.5 and 90 degrees gives 600x800. Returns null when createBitmap
	 * throws.
	 */
	private Bitmap processImage(Bitmap mBitmap, float scale, float digree) {
		Bitmap bp = null;
		Matrix matrix = new Matrix();
		if (scale > 0 || scale < 1) {
			matrix.postScale(scale, scale);
		}
		// Angles of 0 or below add no rotation.
		if (digree > 0) {
			matrix.postRotate(digree);
		}
		try {
			bp = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
					mBitmap.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bp;
	}

	/**
	 * True only for MEDIA_MOUNTED, so read-only storage counts as absent.
	 */
	public static boolean sdCardExists() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean checkSDCardEx() {
		File file = new File("mnt/emmc");
		if (file.exists()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both bitmaps are recycled and nulled so their pixel memory is released when the activity
		// goes away.
		if (srcBitmap != null && !srcBitmap.isRecycled()) {
			srcBitmap.recycle();
			srcBitmap = null;
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * A null URI is ignored, so the last saved audio URI is kept.
	 */
	public void onAudioSaved(Uri data) {
		if (data != null) {
			selectedAudioUri = data;
		}
	}

	/**
	 * Chooses camera.jpg in the external storage root when storage is mounted, otherwise in the
	 * app's files directory. A decode failure leaves srcBitmap null, so updateView draws nothing,
	 * but unlike onActivityResult the activity stays open.
	 */
	private void showPic() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		if (srcBitmap != null && !srcBitmap.isRecycled()) {
			srcBitmap.recycle();
			srcBitmap = null;
		}
		if (sdCardExists()) {
			cameraFile = new File(Environment.getExternalStorageDirectory(),
					"camera.jpg");
		} else {
			cameraFile = new File(getFilesDir(), "camera.jpg");
		}
		try {
			srcBitmap = new BitmapUtil().decodeFile(cameraFile, 800);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int rotate = ExifUtils.readPictureRotate(cameraFile.getPath());
		rotate = (rotate == 0) ? digree : rotate;
		digree = rotate;
		selectUri = Uri.fromFile(cameraFile);
		updateView();
	}
}
