/*
 * Chooses a camera picture size by pixel area compared with a target width times height. An exact
 * area match wins; otherwise the smallest size whose area is larger is chosen; otherwise the
 * result is null. The caller passes the list once to the constructor and reads the answer from
 * getStandardSize.
 */
package selbeRex.mobile.android.apis.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraSizerComparator {
	private int standard_width = 0;
	private int standard_height = 0;
	List<Camera.Size> sizeList = null;
	public CameraSizerComparator(int standard_width, int standard_height,
			List<Camera.Size> sizeList) {
		super();
		this.standard_height = standard_height;
		this.standard_width = standard_width;
		this.sizeList = sizeList;
	}

	public Camera.Size getStandardSize() {
		List<Camera.Size> bigSize = new ArrayList<Camera.Size>();
		List<Camera.Size> smallerSize = new ArrayList<Camera.Size>();
		// Only the area is compared, so 640x480 and 480x640 both count as an exact match for a
		// 480x640 target.
		long stand_size = standard_height * standard_width;
		Camera.Size standartSize = null;
		for (Camera.Size size : sizeList) {
			Log.v("Size", "width:" + size.width + ",height:" + size.height);
			long nowSize = size.width * size.height;
			if (nowSize > stand_size) {

				bigSize.add(size);
			} else if (nowSize == stand_size) {
				standartSize = size;
				break;
			} else {
				smallerSize.add(size);
			}

		}
		if (standartSize == null) {
			SizeComparator comparator = new SizeComparator();
			if (bigSize.size() > 0) {
				// sorted by area descending, so the last one is the smallest size above the standard
				Collections.sort(bigSize, comparator);
				standartSize = bigSize.get(bigSize.size() - 1);
			}
		}
		// The list reference is dropped, so call getStandardSize only once per instance.
		sizeList = null;
		return standartSize;
	}

	/**
	 * Orders sizes largest area first. It never returns 0, so sizes with equal areas have no
	 * defined order.
	 */
	class SizeComparator implements Comparator<Camera.Size> {

		public int compare(Camera.Size lhs, Camera.Size rhs) {
			return lhs.width * lhs.height > rhs.width * rhs.height ? -1 : 1;
		}
	}

}
