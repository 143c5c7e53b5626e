/*
 * Runs a SOAP Login call on its own thread, stores the returned account in GlobalInfo.user and
 * reports one result code to the given Handler. The constructor builds the endpoint from
 * SetupParam's IP and port plus a service path; run calls CallWebService, maps any exception to
 * RESULT_FAILED and sends the code once unless cancel ran first. CallWebService sets connctResult,
 * which run then sends, and checkServerTime flags a clock skew of more than ten minutes.
 */
package selbeRex.mobile.android.apis.net;

import android.os.Handler;
import android.util.Log;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.User;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.setup.SetupParam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.ksoap2.transport.HttpTransportSE;

public class ConnectWebSer extends Thread{
	
	/**
	 * Result codes sent as the message what value; connctResult starts at 0 and cancel resets it
	 * to 0.
	 */
	public static final int RESULT_SUCCESS	= 1;
	public static final int RESULT_FAILED	= 2;
	public static final int RESULT_NOUSER	= 3;
	public static final int RESULT_TIMEOUT	= 4;
	public static final int RESULT_UNCORRECT_TIME = 5;
	
	private String url = "/SFAService/service.asmx";
	
	private String nameSpace = "http://tempuri.org/";
	private String methodName = "Login";
	
	private HashMap<String,Object> params = null;
	private Handler handler;
	/**
	 * Set after the result is sent or by cancel; once true, run sends nothing.
	 */
	private boolean isFinish = false;
	private int connctResult = 0;
	/**
	 *  webService  构造
	 * @param handler
	 * @param params 参数
	 */
	public ConnectWebSer(Handler handler,HashMap<String,Object> params){
		this.params = params;
		this.handler = handler;
		
		// The path from resources replaces the default only when a root context exists; http, the
		// IP and the port are then prepended to it.
		if( GlobalInfo.ROOT_CONTEXT != null ) url = GlobalInfo.ROOT_CONTEXT.getString(R.string.DEFAULT_SERVICE);
		url = "http://" + SetupParam.IP + ":" + SetupParam.PORT +url;
	}
	
	
	@Override
	public void run(){
		
		try {
			this.CallWebService();
			
		} catch (Exception e) {
			e.printStackTrace();
			this.connctResult = RESULT_FAILED;
		}finally{
			// This check keeps a cancelled call silent and stops a second message.
			if(!isFinish) {
				this.handler.sendEmptyMessage(this.connctResult);
				isFinish = true;
			}
		}
	}
	
	public void cancel(){
		this.isFinish = true;
		this.connctResult = 0;
	}
	
	protected void CallWebService() throws Exception{
		
		String SOAP_ACTION = nameSpace + methodName;
		
		SoapObject request = new SoapObject(nameSpace, methodName);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
		// dotNet makes ksoap2 serialise the envelope in the form an ASP.NET service expects.
		envelope.dotNet = true;
		// Every map entry becomes a SOAP property under its key; null or empty params send a Login
		// request with no properties.
		if( params != null && !params.isEmpty() ){
			Set<Map.Entry<String,Object>> entries =params.entrySet();
			for (Iterator<Map.Entry<String, Object>> it = entries.iterator(); it.hasNext();) {
				Map.Entry<String, Object> e = it.next();
				request.addProperty(e.getKey().toString(), e.getValue());
			}
		}
		envelope.bodyOut = request;
		
		AndroidHttpTransport androidHttpTrandsport = new AndroidHttpTransport(url);
		Log.v("url", url);
		
		new HttpTransportSE(url);
		
		try {
	        
	         androidHttpTrandsport.call(SOAP_ACTION, envelope);
	         
	         SoapObject temp = (SoapObject)envelope.getResult();
	         
	         // The previous user is cleared first, so a failed or refused login leaves
	         // GlobalInfo.user null.
	         GlobalInfo.user = null;
	         // An EmployeeID in the reply marks a known user, otherwise the result is
	         // RESULT_NOUSER; on this path the UserCode and UserPwd params must be present.
	         if(temp != null && temp.getProperty("EmployeeID") != null){
	        	 
	        	 GlobalInfo.user = new User(params.get("UserCode").toString(),
	        			 params.get("UserPwd").toString());
	        	 // If reading any reply field fails, the half-built user is dropped and the
	        	 // exception rethrown, so run reports RESULT_FAILED.
	        	 try{
	        		GlobalInfo.user.initUser(temp.getProperty("Organization").toString(), temp.getProperty("UserID").toString(),
	   	        			temp.getProperty("SessionId").toString(), temp.getProperty("Version").toString(),
	   	        			temp.getProperty("CabFile").toString(),
	   	        			temp.getProperty("DF_OP_ID").toString(),
	   	        			temp.getProperty("Role").toString(),
	   	        			temp.getProperty("PersonID").toString());
	   	        	GlobalInfo.user.needInitDownload = temp.getProperty("NeedInitDownload") == null ? "" : temp.getProperty("NeedInitDownload").toString();
	   	        	GlobalInfo.serverDateTime = temp.getProperty("ServerTime").toString();
	        	 }catch(Exception err){
	        		 GlobalInfo.user = null;
	        		 err.printStackTrace();
	        		 throw err;
	        	 }
	        	 // A skewed clock takes priority over success, even though GlobalInfo.user stays
	        	 // set.
	        	 if(checkServerTime(GlobalInfo.serverDateTime)){
	        		 connctResult = RESULT_UNCORRECT_TIME;
	        	 }else if( GlobalInfo.user != null ){
	        		 connctResult = RESULT_SUCCESS;
	        	 }
	         }else{
	        	 connctResult = RESULT_NOUSER;
	         }
	   		
	    } catch (Exception e) {
	    	throw e;
	    }
	}
	
	private boolean checkServerTime(String serverTime) {
		boolean result = false;
		String local = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		// The difference is divided by 1000 then 60, turning milliseconds into whole minutes:
		// 660000 ms gives 11, which is over the limit, while exactly 10 or any negative value
		// passes.
		long timeDiff = (DateUtil.getDefferences(serverTime, local) / 1000) / 60;
		if(timeDiff > (long)10) result = true;
		return result;
	}
	
	public boolean isFinish() {
		return isFinish;
	}
	
}
