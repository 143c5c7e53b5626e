package selbeRex.mobile.android.apis.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

/**
 * Picture decoding helpers for the camera and photo screens.
 */
public class BitmapUtil {

	/**
	 * Decodes the file down-sampled by a power of two, as long as both sides stay at least size
	 * pixels.
	 * @return the bitmap, or null when the file can't be decoded
	 */
	public Bitmap decodeFile(File file, int size) {
		try {
			// 先只读取图片尺寸
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);

			int scale = 1;
			while (bounds.outWidth / scale / 2 >= size
					&& bounds.outHeight / scale / 2 >= size) {
				scale *= 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The file path behind a file:// Uri or a media content:// Uri.
	 * @return the path, or null when the provider has none
	 */
	public static String getPathByUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Decodes the picture a file:// or content:// Uri points to.
	 * @return the bitmap, or null when it can't be opened or decoded
	 */
	public static Bitmap getBitmap(Uri uri, Context context) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
}
