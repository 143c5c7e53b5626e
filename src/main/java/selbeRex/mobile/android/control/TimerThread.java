/*
 * Polls the clock on a worker thread and, once the timeout passes, either posts TIMER_TIMEOUT to a
 * Handler or calls a listener. cancel() stops the loop before that happens. isRun is shared
 * between the two threads, and claimTimeout makes sure the notification goes out at most once.
 */
package selbeRex.mobile.android.control;

import android.os.Handler;

public class TimerThread implements Runnable {
    
    /**
     * Timeout in milliseconds, measured from the moment run() starts.
     */
    private int timeout;
    private volatile boolean isRun = true;

    private Handler handler;
    
    public interface ITimeOutListener {
        public void handleTimeout();
    }
    
    public static  final int TIMER_TIMEOUT = 111;
    
    private ITimeOutListener timeoutHandler;
    
    /**
     * With this constructor handler stays null, so run() calls the listener on the timer thread
     * itself.
     */
    public TimerThread(int t, ITimeOutListener th){
        timeout = t;
        timeoutHandler = th;
    }

    public TimerThread(Handler hler, int t ){
        timeout = t;
        handler = hler;
    }

    public int getTimeout () {
        return timeout;
    }

    public void setTimeout ( int t ){
        this.timeout = t;
    }

    public boolean isRun ( ){
        return isRun;
    }

    public synchronized void setRun ( boolean r ){
        this.isRun = r;
    }

    public void run ( ){
        // The clock is checked every 200 ms, so the notification can come up to about 200 ms after
        // the timeout. For example, a timeout of 1000 fires at roughly 1000 to 1200 ms.
        long start = System.currentTimeMillis( );
        while ( isRun  ){
            long end = System.currentTimeMillis( );
            if ( (end - start ) > timeout ) {
                // Notify only when the timeout elapsed, not when cancelled
                if ( !claimTimeout( ) ) break;
                if (handler != null) {
                    handler.sendEmptyMessage(TIMER_TIMEOUT);
                    setRun( false );
                } else {
                    timeoutHandler.handleTimeout( );
                    setRun(false);
                }
                break;
            }
            try{
                Thread.sleep(200);
            }
            catch( Exception ell ){}
        }
    }
    
    public void cancel ( ) {
        setRun( false );
    }

    /**
     * The check and the clear happen under one lock. If cancel() has already set isRun to false,
     * this returns false and run() ends without notifying.
     */
    private synchronized boolean claimTimeout ( ) {
        if ( !isRun ) return false;
        isRun = false;
        return true;
    }
}
