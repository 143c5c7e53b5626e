/*
 * Counts roughly elapsed seconds on a background thread for bound clients. A client binds, gets
 * the instance through MyBinder.getService, casts it, calls start, then reads getElapsedSeconds
 * and calls cancel. onDestroy cancels the thread if one exists.
 */
package selbeRex.mobile.android.apis.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class VisitTimerService extends Service {

    private static final String TAG = "VisitTimerService";
    
    /**
     * Stays null until start is called; each start replaces it.
     */
    MyTimerThread thread;
    
    public class MyBinder extends Binder {
        
        /**
         * 获得Service的实例
         * 
         * @return 当前VisitTimerService的实例
         */
        public Service getService() {
            return VisitTimerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "service on bind...");
        // A new binder is created for every bind.
        return new MyBinder();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "service on create...");
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "service on unbind...");
        return super.onUnbind(intent);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(thread != null){
        	thread.cancel();
        }
        Log.v(TAG, "service on destory...");
    }

    public long getElapsedSeconds() {
    	// The tick count, about one per second since start().
    	// start() must have been called first.
    	return thread.getElapsedSeconds();
    }
    
    public void cancel(){
    	if(thread != null){
    		thread.cancel();
    	}
    }
    
    public void start(){
    	// Each call begins a new count from zero.
    	thread = new MyTimerThread();
    	thread.start();
    }
    
    class MyTimerThread extends Thread
	{
		volatile boolean isRun=true;
		volatile int i = 0;
		public MyTimerThread(){
		}
		
		@Override
		public void run() {
			while(isRun){
				// The count is incremented before sleeping, so it reads 1 right after start. Sleep
				// overshoot makes it drift from true seconds.
				i++;
				
				try {
					//sleep 1000ms 
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public int getElapsedSeconds(){
			return i;
		}
		
		public void cancel(){
			// The loop exits after the current sleep, up to about a second later; the count stays
			// readable.
			isRun=false;
		}
	}
}
