/*
 * Calls a SOAP 1.1 web-service method on a background thread and reports the outcome once through
 * a listener. connect calls onConnectStart on the calling thread, then starts the optional
 * TimerThread and a worker running callWebService. The worker and a timeout arriving through
 * cancel both try to report. isRun, checked and cleared under the instance monitor, makes only the
 * first of them call onSuccess or onFailed. The endpoint URL is SetupParam.IP and PORT plus a path
 * read from a string resource.
 */
package selbeRex.mobile.android.apis.util;

import android.util.Log;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.control.TimerThread;
import selbeRex.mobile.android.setup.SetupParam;

import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.ksoap2.transport.HttpTransportSE;

/**
 * http连接器
 * 
 * 
 */
public class WebServiceConnector implements TimerThread.ITimeOutListener{

	public static final int CONNECT_FAILED = 19;

	private final String nameSpace = "http://tempuri.org/";

	private String method;

	private Map<String, Object> params;

	OnCallWebServiceResultListener resultListener;
	
	private String url;
	
	private TimerThread timerControl;
	
	/**
	 * Starts true and is cleared at the first report, so an instance reports at most once even if
	 * connect is called again.
	 */
	private boolean isRun = true;
	
	private Byte [] lock = new Byte[]{1};

	public WebServiceConnector(String method, Map<String, Object> params,
			OnCallWebServiceResultListener resultListener) {
		if(GlobalInfo.ROOT_CONTEXT!=null){
			url = GlobalInfo.ROOT_CONTEXT.getString(R.string.DEFAULT_SERVICE);
		}
		url =  "http://"+SetupParam.IP+":"+SetupParam.PORT+url;
		this.method = method;
		this.params = params;
		this.resultListener = resultListener;
		
	}
	
	public WebServiceConnector(String method, Map<String, Object> params,
			OnCallWebServiceResultListener resultListener,int timeout) {
		if(GlobalInfo.ROOT_CONTEXT!=null){
			url = GlobalInfo.ROOT_CONTEXT.getString(R.string.DEFAULT_SERVICE);
		}
		url =  "http://"+SetupParam.IP+":"+SetupParam.PORT+url;
		this.method = method;
		this.params = params;
		this.resultListener = resultListener;
		// The timer gets this object as its timeout listener and is only started by connect.
		timerControl = new TimerThread(timeout, this);
	}
	
	public WebServiceConnector(String method, Map<String, Object> params,
			OnCallWebServiceResultListener resultListener,TimerThread timer) {
		if(GlobalInfo.ROOT_CONTEXT!=null){
			url = GlobalInfo.ROOT_CONTEXT.getString(R.string.DEFAULT_SERVICE);
		}
		url =  "http://"+SetupParam.IP+":"+SetupParam.PORT+url;
		this.method = method;
		this.params = params;
		this.resultListener = resultListener;
		timerControl = timer;
	}
	
	

	public TimerThread getTimerControl() {
		return timerControl;
	}

	public void setTimerControl(TimerThread timerControl) {
		this.timerControl = timerControl;
	}

	/**
	 * 发起连接
	 */
	public void connect() {

		// Runs synchronously before either thread starts, so it always precedes onSuccess or
		// onFailed.
		resultListener.onConnectStart();

		Thread thread = new Thread() {
			@Override
			public void run() {
				callWebService();			
			}
		};
		if(timerControl!=null){
			// The timer is started before the worker so the timeout counts from before the call.
			new Thread(timerControl).start();
		}
		thread.start();
	}

	protected void callWebService() {
		// The SOAP action is the namespace plus method name.
		String SOAP_ACTION = "http://tempuri.org/" + method;
		SoapObject request = new SoapObject(nameSpace, method);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		if (null != params && !params.isEmpty()) {
			Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
			for (; it.hasNext();) {
				Map.Entry<String, Object> e = it.next();
				// Properties are added in the map's iteration order.
				request.addProperty(e.getKey().toString(), e.getValue());
			}
		}

		envelope.bodyOut = request;
		envelope.setOutputSoapObject(request);
		
		AndroidHttpTransport androidHttpTrandsport = new AndroidHttpTransport(
				url);
		Log.v("url",url);
		HttpTransportSE httpTransportSE = new HttpTransportSE(url);
		try {
			androidHttpTrandsport.call(SOAP_ACTION, envelope);
			Object result = envelope.bodyIn;
			// A body that is not a SoapObject throws here. Like any other exception, it ends in
			// onFailed, with the server fault if there is one and null otherwise.
			SoapObject temp = (SoapObject) envelope.bodyIn;
			// Uses the same monitor as cancel, so the check and clear of isRun cannot interleave
			// with a timeout.
			synchronized (this) {
				if(isRun()){
					resultListener.onSuccess(temp);
					setRun(false);
				}
				return;
			}
			
		} catch (Exception e) {
			Log.e("WebServiceConnector", "call " + method + " failed", e);
			// The fault is the exception itself if it is a SoapFault, else a fault left in bodyIn,
			// else null.
			SoapFault fault = e instanceof SoapFault ? (SoapFault) e
					: (envelope.bodyIn instanceof SoapFault ? (SoapFault) envelope.bodyIn : null);
			synchronized (this) {
				if(isRun()){
					resultListener.onFailed(fault);
					setRun(false);
				}
				return;
			}
		}finally {
			if(timerControl!=null&&timerControl.isRun()){
				// Stops the timer once a result exists; a late timeout would still be a no-op
				// because isRun is already false.
				timerControl.cancel();
			}
		}
	}

	/**
	 * 回调
	 * 
	 */
	public interface OnCallWebServiceResultListener {
		/**
		 * All three callbacks run off the calling thread except onConnectStart. onSuccess runs on
		 * the worker, and onFailed on the worker or the timer thread.
		 */
		public void onSuccess(SoapObject result);

		public void onFailed(SoapFault fault);

		public void onConnectStart();
	}

	public synchronized boolean isRun() {
		return isRun;
	}

	public synchronized void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	/**
	 * Reports onFailed(null), so a null fault can mean a timeout, a cancel, or an error without a
	 * SOAP fault.
	 */
	public void cancel(){
		synchronized (this) {
			if(isRun()){
				resultListener.onFailed(null);
				setRun(false);
			}
			return;
		}
	}

	@Override
	public void handleTimeout() {
		// Called by TimerThread when the timeout elapses; it goes through cancel so the one-report
		// rule still holds.
		cancel();
	}

}
