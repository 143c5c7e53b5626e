package selbeRex.mobile.android.Interface;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a horizontal fling into a confirm or a cancel: a fling to the left confirms, a fling to
 * the right cancels. Shorter moves are ignored.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	// 与TableView的滑动判断相同的最小距离
	private static final int MIN_DISTANCE = 20;

	private GestureListenerAction action;

	public GestureListener(Context context, GestureListenerAction action) {
		this.action = action;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		if (e1.getX() - e2.getX() > MIN_DISTANCE) {
			// 向左滑动：确认
			action.confirm();
		} else if (e2.getX() - e1.getX() > MIN_DISTANCE) {
			// 向右滑动：取消
			action.cancel();
		}
		return true;
	}

	/**
	 * 滑动手势触发的动作
	 */
	public interface GestureListenerAction {
		void confirm();

		void cancel();
	}
}
