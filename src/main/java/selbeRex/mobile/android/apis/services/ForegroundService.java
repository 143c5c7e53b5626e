/*
 * Runs the service in the foreground with a notification when started with ACTION_FOREGROUND, and
 * returns it to the background when started with ACTION_BACKGROUND. Both onStart and
 * onStartCommand pass the intent to handleCommand, which calls startForegroundCompat or
 * stopForegroundCompat. onCreate looks up startForeground and stopForeground by reflection. When
 * both are found, the compat methods invoke them. When they are missing, the compat methods call
 * setForeground and post or cancel the notification through NotificationManager. The string
 * resource id R.string.foreground_service_start is also used as the notification id, so starting
 * and stopping always refer to the same notification.
 */
package selbeRex.mobile.android.apis.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import selbeRex.mobile.android.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ForegroundService extends Service {

    private static final String TAG = "ForegroundService";

    public static final String ACTION_FOREGROUND = "selbeRex.mobile.android.FOREGROUND";

    public static final String ACTION_BACKGROUND = "selbeRex.mobile.android.BACKGROUND";

    private NotificationManager mNotificationManager;

    private Method mStartForeground;
    private Method mStopForeground;

    /**
     * These argument arrays are reused by every reflective call and are filled in just before each
     * invoke.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    
    public static final String ACTION_LAUNCH_TOP_TASK = "selbeRex.mobile.android.launchtoptask";
    
    //in order to deal with compat... tricky...
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class };
	/**
	 * getMethod uses these parameter types to find stopForeground(boolean). The start signature
	 * above matches startForeground(int, Notification).
	 */
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

    @Override
    public void onCreate() {
	super.onCreate();
	mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	try {
	    // getMethod finds public methods on the runtime class. If either lookup throws
	    // NoSuchMethodException, both fields are set to null, and the compat methods then take
	    // their fallback paths.
	    mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
	    mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
	} catch (NoSuchMethodException e) {
	    // Running on an older platform.
	    mStartForeground = mStopForeground = null;
	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// This is the same id that handleCommand uses when starting, so the fallback path cancels the
	// notification it posted.
	stopForegroundCompat(R.string.foreground_service_start);
    }

    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
	// Older platforms deliver starts through onStart and newer ones through onStartCommand; both
	// end in handleCommand.
	handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	handleCommand(intent);
	// With START_STICKY the system recreates the service after killing it, and it may then deliver
	// a null intent, which handleCommand ignores.
	return START_STICKY;
    }

    public void startForegroundCompat(int id, Notification notification) {
	// If we have the new startForeground API, then use it.
	if (mStartForeground != null) {
	    mStartForegroundArgs[0] = Integer.valueOf(id);
	    mStartForegroundArgs[1] = notification;
	    try {
		mStartForeground.invoke(this, mStartForegroundArgs);
	    } catch (InvocationTargetException e) {
		// Should not happen.
		Log.e(TAG, "Unable to invoke startForeground", e);
	    } catch (IllegalAccessException e) {
		// Should not happen.
		Log.e(TAG, "Unable to invoke startForeground", e);
	    }
	    // The return keeps the old API from also running. A failed invoke is only logged, so the
	    // service can stay in the background without any other sign.
	    return;
	}

	// Fall back on the old API.
	setForeground(true);
	// With the old API nothing is shown on screen unless the notification is posted separately
	// here.
	mNotificationManager.notify(id, notification);
    }

    void stopForegroundCompat(int id) {
	// If we have the new stopForeground API, then use it.
	if (mStopForeground != null) {
	    // Passing TRUE asks stopForeground to also remove the notification.
	    mStopForegroundArgs[0] = Boolean.TRUE;
	    try {
		mStopForeground.invoke(this, mStopForegroundArgs);
	    } catch (InvocationTargetException e) {
		// Should not happen.
		Log.e(TAG, "Unable to invoke stopForeground", e);
	    } catch (IllegalAccessException e) {
		// Should not happen.
		Log.e(TAG, "Unable to invoke stopForeground", e);
	    }
	    return;
	}

	// Fall back on the old API. Cancel the notification before
	// changing the foreground state.
	mNotificationManager.cancel(id);
	setForeground(false);
    }

    /**
     * A null intent does nothing, and so does an action other than the three constants.
     * ACTION_LAUNCH_TOP_TASK reaches its branch and nothing more happens.
     */
    private void handleCommand(Intent intent) {
	if (intent != null) {
	    if (ACTION_FOREGROUND.equals(intent.getAction())) {
		// Use the same text for the ticker and the expanded notification
		CharSequence text = getText(R.string.app_name);

		// Set the icon, scrolling text and timestamp
		Notification notification = createNotification(text);

		startForegroundCompat(R.string.foreground_service_start, notification);
	    } else if (ACTION_BACKGROUND.equals(intent.getAction())) {
		stopForegroundCompat(R.string.foreground_service_start);
	    } else if(ACTION_LAUNCH_TOP_TASK.equals(intent.getAction())) {
	    }
	}
    }
    
    private Notification createNotification(CharSequence text) {
    	// The notification uses the logo icon, the given text as ticker, and the current time as
    	// its timestamp.
    	Notification notification = new Notification(R.drawable.logo, text, System.currentTimeMillis());
        notification.flags =  0x42; // ongoing event | foreground service
        
        // Tapping the notification sends ACTION_LAUNCH_TOP_TASK back to this service through
        // PendingIntent.getService, with request code 0 and no flags.
        Intent clickIntent = new Intent(this, ForegroundService.class);
        clickIntent.setPackage(this.getPackageName());
        clickIntent.setAction(ACTION_LAUNCH_TOP_TASK);
        PendingIntent contentIntent = PendingIntent.getService(this, 0, clickIntent,  0);
        notification.setLatestEventInfo(this, getText(R.string.sfa_started),
                text, contentIntent);
        
        return notification;
    }

    /**
     * Scans the running tasks for the first task whose base activity belongs to this application
     * and brings its top activity forward. Tasks of other packages are logged and skipped, and if
     * none match, nothing is started.
     */
    private void startTopActivity() {
	ActivityManager am = ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
	List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(Integer.MAX_VALUE);
	ActivityManager.RunningTaskInfo info = null;

	for (int i = 0; i < infos.size(); i++) {
	    info = infos.get(i);
	    if (!info.baseActivity.getPackageName().equals(getApplication().getPackageName())) {
		Log.v(TAG, info.baseActivity.getPackageName() + ":" + getApplication().getPackageName() + ":" + info.topActivity.getClassName());
		continue;
	    }
		   //再startActivity
		if(info.topActivity != null){
			Intent i2 = new Intent();  
			i2.setComponent(info.topActivity);
			// NEW_TASK is needed when starting an activity from a Service context. CLEAR_TOP
			// together with SINGLE_TOP reuses the existing instance instead of creating a new one.
			i2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(i2);
		}
		// The loop stops at the first matching task even when its topActivity is null.
		break;
	}
    }
}
