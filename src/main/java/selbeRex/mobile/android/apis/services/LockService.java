/*
 * Watches which app is in the foreground and, when the MDM switch is on, opens LockPage for any
 * package other than this app, the home app or a whitelist entry. A MonitorThread polls
 * getRunningTasks every 800 ms. SDK level 7 runs lockByTaskCount and every other level runs
 * lockByTopActivity. The screen-on/off receiver sets the static startMonitor flag and replaces
 * monitorThread. Each polling loop ends when the flag clears or when its thread is no longer the
 * current monitorThread.
 */
package selbeRex.mobile.android.apis.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.mdm.LockPage;

import java.util.HashSet;
import java.util.List;

public class LockService extends Service {

	public static final String TAG = "LockService";

	private ActivityManager activityManager;
	/**
	 * Task count from the previous poll; onCreate sets the starting value.
	 */
	private int runningTaskNum;

	private ScreenOnOffBroadcast screenOnOffBroadcast;

	/**
	 * onCreate replaces this default with the resolved home package when one is found.
	 */
	public static String homeScreenPackage = "launcher";

	private HashSet<String> whitelist;

	/**
	 * True at creation and after screen-on, false after screen-off. It decides whether a finishing
	 * monitor thread stops the service.
	 */
	private boolean isStopService = true;

	public static boolean startMonitor = false;

	/**
	 * This field is volatile so that a running loop sees the replacement the receiver makes and
	 * exits.
	 */
	private volatile MonitorThread monitorThread;

	private boolean enabled = false;

	/**
	 * Used only by lockByTopActivity, and cleared whenever the top package name contains
	 * "launcher".
	 */
	public static String curPackageName;

	public static String curRunningPackageName;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		runningTaskNum = activityManager.getRunningTasks(Integer.MAX_VALUE).size();

		// 注册监听开屏关屏的广播
		screenOnOffBroadcast = new ScreenOnOffBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("android.intent.action.SCREEN_ON");
		registerReceiver(screenOnOffBroadcast, filter);

		Log.v(TAG, "this is Lock service onCreate");

		// The whitelist is loaded once, when the service is created.
		whitelist = DBManager.getWhiteList();

		// The device's home app, which passes like the app itself.
		ResolveInfo home = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
		if (home != null) {
			homeScreenPackage = home.activityInfo.packageName;
		}

		monitorThread = new MonitorThread();
		// If startMonitor is still false at this point, the loop does not run, and because
		// isStopService is true the thread calls stopSelf.
		monitorThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Monitoring is started from onCreate and from the screen-on receiver, not here.
		return START_STICKY;
	}

	/**
	 * 对activityManager.getRunningTasks(Integer.MAX_VALUE)的结果进行保存，
	 * startService前p，当前p； 若p>p，则新开启了一个程序。
	 * 
	 * */
	@SuppressWarnings("deprecation")
	private void lockByTaskCount() {
		while (startMonitor && Thread.currentThread() == monitorThread) {
			List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);
			// Only a rise in the task count counts as a new app. For example, a baseline of 5 and
			// a poll of 6 checks the top activity of list.get(0), while 5 or fewer is skipped.
			if (list.size() > runningTaskNum) {
				ComponentName component = list.get(0).topActivity;
				String pkgName = component.getPackageName();
				Log.v(TAG, "RunningTask->TopActivity's PackageName " + pkgName);

				// The app itself, the home app and whitelist entries pass, each matched as a whole
				// package name.
				if (pkgName.equals(getPackageName()) || pkgName.equals(homeScreenPackage)
						|| whitelist.contains(pkgName)) {
					;// do nothing
				} else {
					Intent lockIntent = new Intent(LockService.this, LockPage.class);
					lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					lockIntent.putExtra("packageName", pkgName);
					startActivity(lockIntent);
					
					activityManager.restartPackage(pkgName);

					Log.v(TAG, "Block a new Task: " + pkgName);
				}
			}
			// The baseline follows every poll, so closing an app lowers it and reopening one
			// raises the count again. For example, the sequence 6, 5, 6 triggers a second check.
			runningTaskNum = list.size();

			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * package1.task, package1.activity1, package2.activity1;
	 * 
	 * curr_top_activity >> top_activity; running_act_size >> running_task_size
	 * ==> launch one new activity 本包调用本包，只会running_task_size增减
	 * */
	@SuppressWarnings("deprecation")
	private void lockByTopActivity() {
		while (startMonitor && Thread.currentThread() == monitorThread) {
			List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);
			int running_act_size = list.size();
			ComponentName component = null;
			component = list.get(0).topActivity;
			
			String pkgName = component.getPackageName();

			// This is a substring match on "launcher", unlike the exact homeScreenPackage match.
			// It resets both trackers.
			if(pkgName.indexOf("launcher") != -1)
				curRunningPackageName = curPackageName = null;

			Log.v(TAG, "RunningTask'size->" + running_act_size);

			String label = null;
			try {
				// The label is used only for logging; NameNotFoundException leaves it null.
				label = getPackageManager().getApplicationInfo(pkgName, 0).loadLabel(getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "RunningTask->TopActivity's PackageName " + pkgName + ",label " + (label == null ? "" : label)
					+ ",curRunningPackageName " + (curRunningPackageName == null ? "null" : curRunningPackageName));

			// HashSet.contains(null) is false, so a null curRunningPackageName passes. The check
			// runs only when curPackageName is null, the last handled package is not whitelisted,
			// and the task count has not dropped.
			if (curPackageName == null && !whitelist.contains(curRunningPackageName)
					&& running_act_size >= runningTaskNum) {// 非本应用内页面关联跳转
				if ((pkgName.equals(getPackageName()) || pkgName.equals(homeScreenPackage) || whitelist.contains(pkgName))) {
					curPackageName = null;
				} else {
					if (curPackageName != null && pkgName.equals(curPackageName)) {// 跳转进入一个状态
						;
					} else {
						Intent lockIntent = new Intent(LockService.this, LockPage.class);
						lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						lockIntent.putExtra("packageName", pkgName);
						startActivity(lockIntent);
					}

					Log.v(TAG, "Block a new Task: " + pkgName);
				}

				// Kept for the next poll. While it names a whitelist entry, the check above is
				// skipped until a launcher package resets it.
				curRunningPackageName = pkgName;
			}

			runningTaskNum = running_act_size;

			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/** 线程 */
	private class MonitorThread extends Thread {
		@Override
		public void run() {
			Log.v(TAG, "android.os.Bulid.VERSION.SDK_INT:" + android.os.Build.VERSION.SDK_INT);

			// The switch is read once each time a thread starts, so a change takes effect at the
			// next screen-on.
			enabled = MdmSwitcherProvider.getMdmOpenFlag(getBaseContext());

			if (enabled) {
				// SDK level 7 uses the count-only logic; every other level uses
				// lockByTopActivity.
				switch (android.os.Build.VERSION.SDK_INT) {
				case 7:
					lockByTaskCount();
					break;
				default:
					lockByTopActivity();
					break;
				}
			}

			// Only the current monitor thread can stop the service, and only while screen-off has
			// not cleared isStopService. A thread replaced by a newer one just ends.
			if (isStopService && this == monitorThread) {
				stopSelf();
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "this is onDestroy");
		// Clearing the flag ends the monitor loop after at most one 800 ms sleep.
		startMonitor = false;
		GlobalInfo.DataProvider.close();
		unregisterReceiver(screenOnOffBroadcast);
	}

	/**
	 * Stores the MDM on/off switch in the "MDM" preferences; the value defaults to false when it
	 * has never been written.
	 */
	public static class MdmSwitcherProvider {

		static public boolean getMdmOpenFlag(Context context) {
			SharedPreferences sp = context.getSharedPreferences("MDM", Context.MODE_PRIVATE);
			boolean isOpen = sp.getBoolean("xxx", false);
			return isOpen;
		}

		static public void enableMdm(Context context) {
			SharedPreferences sp = context.getSharedPreferences("MDM", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("xxx", true);
			// commit writes synchronously. Its boolean result is ignored.
			editor.commit();
		}

		static public void disableMdm(Context context) {
			SharedPreferences sp = context.getSharedPreferences("MDM", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("xxx", false);
			editor.commit();
		}
	}

	/** 监听开屏关屏的广播接收器 */
	private class ScreenOnOffBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "broadcast action : " + intent.getAction());
			// Each screen-on starts a new thread. An older thread that is still running exits at
			// its next check because monitorThread no longer refers to it.
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				isStopService = true;
				startMonitor = true;
				monitorThread = new MonitorThread();
				monitorThread.start();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				// Screen-off ends the loop, and setting isStopService to false keeps the service
				// alive until the next screen-on.
				isStopService = false;
				startMonitor = false;
				
			}
		}
	}

}
