package selbeRex.mobile.android.apis.camera;

import android.media.ExifInterface;

/**
 * Reads the rotation a picture's EXIF orientation asks for.
 */
public class ExifUtils {

	/**
	 * @return 0, 90, 180 or 270; 0 for a null path, an unreadable file or no orientation
	 */
	public static int readPictureRotate(String path) {
		if (path == null) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
