/*
 * Builds a progress dialog that the back button cannot dismiss; the caller shows it and must
 * dismiss it when the work ends.
 */
package selbeRex.mobile.android.apis.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 通用工具
 * 
 */
public class Utils {

	/**
	 * 创建不可取消的进度对话框，由调用者显示
	 * 
	 * @param context
	 * @param message
	 * @return
	 */
	public static ProgressDialog getProgressDialog(Context context, String message) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(message);
		progress.setCancelable(false);
		return progress;
	}
}
