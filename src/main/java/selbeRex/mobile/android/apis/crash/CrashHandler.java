/*
 * Keeps one process-wide handler that receives every uncaught exception once init has run. On a
 * crash it stores the stack trace in the local database and sets a flag in the "error"
 * preferences. It then passes the exception to whatever handler was installed before init, so the
 * platform's usual crash handling still follows.
 */
package selbeRex.mobile.android.apis.crash;

import android.content.Context;
import android.content.SharedPreferences;

import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.util.DateUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * 全局的异常处理：把异常写入CRASHLOG表，并标记下次启动时提示
 * 
 */
public class CrashHandler implements UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;
	// 系统默认的异常处理
	private UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// init must have run first, because uncaughtException reads preferences through mContext.
		UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler its own successor.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashLog(ex);
		try {
			// App.onCreate reads this flag and shows DialogActivity on the next start.
			SharedPreferences sp = mContext.getSharedPreferences("error", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("error", true);
			// commit writes synchronously, so the flag is on disk before the process goes down.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 写入CRASHLOG表，由同步类型11上传；失败时忽略
	 */
	private void saveCrashLog(Throwable ex) {
		// Nothing is saved while the database has not been opened.
		if (GlobalInfo.DataProvider == null) {
			return;
		}
		try {
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			GlobalInfo.DataProvider.execute("INSERT INTO CRASHLOG (CONTENT, CREATED_TIME, DIRTY) VALUES (?, ?, ?)",
					new Object[] { writer.toString(), DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss"), 1 });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
