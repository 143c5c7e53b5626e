/*
 * Stamps a text watermark onto a bitmap. The text is drawn twice along the diagonal from
 * bottom-left to top-right of a transparent layer the size of the base image: once in translucent
 * white above the line and once in red below it. The layer is then drawn onto the base. Construct
 * the object with the bitmap and text, adjust the paints if needed, call markBitmap for the
 * result, then call release to recycle the bitmaps.
 */
package selbeRex.mobile.android.apis.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

public class ImageMarker {
	float width = 240;
	float height = 240;
	int line_height;
	float line_width;
	float startX = 0;
	float startY = 0;
	Bitmap baseImage,  marker;
	Canvas cvs;
	Paint fontPaint;
	Paint fontPaint2;
	String content ;

	public ImageMarker(Bitmap base, String s) {
		
		baseImage = base;
		width = base.getWidth();
		height = base.getHeight();
		content = s;
		init();
	}

	public void setTextSize(float size) {
		fontPaint.setTextSize(size);
		fontPaint2.setTextSize(size);
	}

	public void setTextAlpha(int alpha) {
		fontPaint.setAlpha(alpha);
		fontPaint2.setAlpha(alpha);
	}

	/**
	 * Index 0 colours the upper copy and index 1 the lower, so the array needs two entries.
	 * setColor also replaces the alpha, so call setTextAlpha afterwards to keep a custom alpha.
	 */
	public void setTextColor(int[] colors) {
		fontPaint.setColor(colors[0]);
		fontPaint2.setColor(colors[1]);
	}

	public String getContent() {
		return content;
	}
	public void setContent(String s){
		content = s;
	}

	public Paint getFontPaint2() {
		return fontPaint2;
	}

	public void setFontPaint2(Paint fontPaint2) {
		this.fontPaint2 = fontPaint2;
	}

	public Paint getFontPaint() {
		return fontPaint;
	}

	public void setFontPaint(Paint fontPaint) {
		this.fontPaint = fontPaint;
	}

	private void init() {
		fontPaint = new Paint();
		
		fontPaint.setColor(Color.WHITE);
		fontPaint.setAlpha(80);
		fontPaint.setTextSize(18);
		
		// The copy takes the size and alpha, but setColor with an opaque colour resets its alpha,
		// so the red copy is fully opaque while the white one keeps alpha 80.
		fontPaint2 = new Paint(fontPaint);
		fontPaint2.setColor(Color.parseColor("#FF0000"));
	}

	public Bitmap markBitmap() {
		marker = drawMarker();
		try {
			// A Canvas can draw only into a mutable bitmap, so an immutable input is replaced by a
			// mutable ARGB_8888 copy, leaving the caller's bitmap unchanged.
			if (!baseImage.isMutable()) {
				baseImage = baseImage.copy(Bitmap.Config.ARGB_8888, true);
			}
			cvs = new Canvas(baseImage);
			// The marker is created at the base's own size, so both offsets come out as 0.
			float offsetX = (cvs.getWidth() - marker.getWidth()) / 2;
			float offsetY = (cvs.getHeight() - marker.getHeight()) / 2;
			cvs.drawBitmap(marker, offsetX, offsetY, new Paint());
			cvs.save(Canvas.ALL_SAVE_FLAG);
			cvs.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the base itself (or its copy), not a new bitmap. release() recycles this same
		// object, so the result cannot be used after release.
		return baseImage;
	}

	private Bitmap drawMarker() {

		line_width = fontPaint.measureText(content);
		// Scales the text so the whole string is as wide as the image. For example, at size 18 a
		// string measuring 200px on a 480px-wide image gets size 18*480/200 = 43.2.
		fontPaint.setTextSize((fontPaint.getTextSize() * width) / line_width);
		fontPaint2.setTextSize(fontPaint.getTextSize());

		Paint.FontMetricsInt fontMatrics = fontPaint.getFontMetricsInt();
		line_height = (int) (fontMatrics.descent - fontMatrics.ascent);
 
		marker = Bitmap
				.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

		Log.v("line_height", line_height + "");
		cvs = new Canvas(marker);
		Path path = new Path();
		path.moveTo(0, height);
		path.lineTo(width, 0);
		// hOffset starts the text 2*line_height along the diagonal. A vOffset of -line_height puts
		// the white copy above the path, and +line_height puts the red copy below it.
		cvs.drawTextOnPath(content, path, 2 * line_height, -line_height,
				fontPaint);
		cvs.drawTextOnPath(content, path, 2 * line_height, line_height,
				fontPaint2);
		return marker;

	}

	/**
	 * Recycles the base bitmap, which is also what markBitmap returned, and clears every field, so
	 * the instance cannot be used again.
	 */
	public void release() {
		cvs = null;
		baseImage.recycle();
		baseImage = null;
		if (marker != null) {
			marker.recycle();
		}
		marker= null;
		fontPaint = null;
		fontPaint2 = null;

	}
}
