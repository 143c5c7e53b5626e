/*
 * Drives one login attempt: startCtrl creates a ConnectWebSerMdm worker, shows a cancellable
 * progress dialog, starts the worker and then runs this watchdog on a second thread. The watchdog
 * polls the worker every 200 ms and stops when it finishes, when the dialog's cancel button clears
 * isRun, or after 30 seconds. The single shared instance is reused, so each startCtrl call
 * replaces the previous worker, handler and dialog, and since it creates and shows a dialog it
 * must be called on the UI thread.
 */
package selbeRex.mobile.android.apis.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import selbeRex.mobile.android.R;

import java.util.HashMap;

public class ConnectWebSerCtrl implements Runnable{

	private static ConnectWebSerCtrl instance = null;
	
	private ConnectWebSerMdm conn;
	/**
	 * Volatile because the cancel button writes it on the UI thread while run reads it on the
	 * watchdog thread.
	 */
	private volatile boolean isRun = true;
	
	private long timeOut = 30000;
	
	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog;
	private int loginMethod = 0;
	
	public static ConnectWebSerCtrl getInstance(){
		if( instance == null ){
			instance = new ConnectWebSerCtrl();
		}
		return instance;
	}
	
	public void startCtrl(Context context,Handler handler,HashMap<String,Object> params,int method){
		this.conn = new ConnectWebSerMdm(handler, params, method);
		this.context = context;
		this.handler = handler;
		this.loginMethod = method;
		this.isRun = true;
		//弹出加载中
		this.setProgress();
		this.conn.start();
		new Thread(this).start();
	}
	
	private void setProgress(){
		String cancel = this.context.getString(R.string.GENERAL_CANCEL);
		progressDialog = new ProgressDialog(this.context);
	    progressDialog.setMessage(this.context.getString(R.string.LOGIN_CHECKING));
	    progressDialog.setButton(cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
            	conn.cancel();
            	isRun = false;
            }
        });
	    
	    progressDialog.show();
	}
	
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		try{
			while( this.isRun ){
				if( this.conn.isFinish() ) break;
				
				if(System.currentTimeMillis() - startTime > timeOut){
					// The timeout message is sent only when cancelling the worker returns true.
					if (conn.cancel())
						handler.sendEmptyMessage(ConnectWebSer.RESULT_TIMEOUT);
					break;
				}
				
                Thread.sleep( 200 );
            }
			
			// This loop dismisses the dialog only when the worker has finished, not after a
			// timeout or a cancel.
			if( this.conn.isFinish() ){
				progressDialog.dismiss();
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
			
		}
	}
	
	
}
