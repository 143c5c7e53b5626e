/*
 * Logs in to a remote server on a background thread and reports one integer code to a Handler. The
 * constructor builds the endpoint from SetupParam's IP and port plus a path chosen by loginMethod.
 * run() then calls CallPost (mode 0, a form POST whose JSON reply is read by sendPost) or
 * CallWebService (a SOAP Login call). Both fill GlobalInfo.user and GlobalInfo.serverDateTime,
 * check the IMEI and MDM status codes, switch MDM on or off and compare server time with local
 * time. The worker and cancel() share connctResult and isFinish under this object's lock, so the
 * handler gets at most one message.
 */
package selbeRex.mobile.android.apis.net;

import android.os.Handler;
import android.util.Log;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.User;
import selbeRex.mobile.android.apis.services.LockService;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.mdm.LockPage;
import selbeRex.mobile.android.setup.SetupParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 与Web Service进行连接的线程，检测是否能够连接上远程的Web Service
 */
public class ConnectWebSerMdm extends Thread {
	
	/**
	 * 等待登录，站位
	 */
	public static final int STATUS_UNSUCCESSFUL	= 0;
	
	/**
	 * 通信成功
	 */
	public static final int STATUS_SUCCESSFUL	= 1;
	
	/**
	 * 连接失败
	 */
	public static final int STATUS_EXCEPTION	= 2;
	
	/**
	 * 重置密码
	 */
	public static final int STATUS_RESET_PASSWD = 3;
	/**
	 * MDM已关闭
	 */
	public static final int STATUS_MDM_DISABLED = 4;
	
	
	/**
	 * 登录成功
	 */
	public static final int RESULT_SUCCESS	= 1;
	
	/**
	 * 登录失败
	 */
	public static final int RESULT_FAILED   = 2;
	
	/**
	 * 服务器上没有此用户
	 */
	public static final int RESULT_NOUSER	= 3;
	
	/**
	 * 连接web service超时
	 */
	public static final int RESULT_TIMEOUT      = 4;
	
	/**
	 * 用户手机时间不正确
	 */
	public static final int RESULT_UNCORRECT_TIME   = 5;
	
	/**
	 * IMEI不正确
	 */
	public static final int RESULT_IMEI_ERROR   = 6;

	/**
	 * MDM不正确
	 */
	public static final int RESULT_MDM_ERROR   = 7;

	/**
	 * Server超过最大访问数
	 */
	public static final int RESULT_SERVER_BUSY   = 8;
	/**
	 * 手机与服务器允许的时间差（分钟）
	 */
	public static final int TIME_DIFFERENCE = 5;
 
	/**
	 * Default path, used as is only when GlobalInfo.ROOT_CONTEXT is null; the constructor always
	 * prefixes it with scheme, host and port.
	 */
	private String url = "/SFAIMEIService/Service.asmx";
	private String nameSpace = "http://tempuri.org/";
	private String methodName = "Login";
	private HashMap<String, Object> params = null;
	private  Handler handler;
	/**
	 * Volatile so isFinish() on another thread sees the flag; every write happens while holding
	 * this object's lock.
	 */
	private volatile boolean isFinish = false;
	/**
	 * Holds either a STATUS_* or a RESULT_* code, and the two ranges overlap: 1 is both
	 * STATUS_SUCCESSFUL and RESULT_SUCCESS, and 2 is both STATUS_EXCEPTION and RESULT_FAILED, so
	 * the handler cannot tell them apart.
	 */
	private int connctResult = 0;
	/**
	 * 是web登录还是Action登录(0 web, 1, Action)
	 */
	private int loginMethod = 0;

	/**
	 * 构造方法
	 * @param handler
	 * @param params
	 * @param loginMethod
	 */
	public ConnectWebSerMdm (Handler handler, HashMap<String, Object> params, int loginMethod){
		this.params = params;
		this.handler = handler;
		this.loginMethod = loginMethod;
		if(GlobalInfo.ROOT_CONTEXT != null){
			if(loginMethod == 0){
				url = GlobalInfo.ROOT_CONTEXT.getString(R.string.DEFAULT_LOGIN);	
			}else{
				url = GlobalInfo.ROOT_CONTEXT.getString(R.string.DEFAULT_SERVICE);
			}
			
		}
		url = "http://"+ SetupParam.IP+":"+ SetupParam.PORT + url;
	}
	/**
	 * 连接Web Service，检测数据是否连接成功
	 */
	public void run() {
		try{
			//发送获取数据的请求
			if (loginMethod == 0) {
				CallPost();
			} else {
				CallWebService();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Any exception from either login path replaces a code already set, so the handler
			// receives 2.
			connctResult = STATUS_EXCEPTION;
		} finally {
			//判断通信是否成功
			synchronized (this) {
				// If cancel() ran first, isFinish is already true and no message is sent.
				if(isFinish == false) {
					handler.sendEmptyMessage(connctResult);
					isFinish = true;
				}
			}
		}
	}
	
	/**
	 * Returns true only if the result had not yet been sent. The network call is not interrupted,
	 * so the thread keeps running and can still change GlobalInfo.user.
	 */
	public synchronized boolean cancel(){
		boolean cancelled = !isFinish;
		isFinish = true;
		connctResult = STATUS_UNSUCCESSFUL;
		return cancelled;
	}
	
	/**
	 * 通过SOAP调用Web Service登录
	 */
	protected void CallWebService() throws Exception{
		final  String SOAP_ACTION = nameSpace + methodName;
		SoapObject request = new SoapObject(nameSpace, methodName);
		//参数值，可以填多个
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 encode the request in the form .NET services expect.
		envelope.dotNet = true;
         // Each params entry becomes a SOAP property named by its key. UserCode and UserPwd are
         // read again below, so if either is missing a NullPointerException ends the call with
         // STATUS_EXCEPTION.
         if (params != null && !params.isEmpty()) {
        	 Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
     		while (it.hasNext()) {
     			Map.Entry e = it.next();
     			request.addProperty(e.getKey().toString(), e.getValue());
     		}
         }
         
        envelope.bodyOut = request;
        AndroidHttpTransport androidHttpTrandsport = new AndroidHttpTransport(url);
        Log.v("url", url);
        HttpTransportSE androidHttpTrandsports = new HttpTransportSE(url);
		SoapObject temp = null;
		try{
			int MDM_resultCode = -1;
			String MDM = "";
			//call方法开始连接远程服务器，获得Web Service的返回值
			androidHttpTrandsport.call(SOAP_ACTION, envelope);
			temp = (SoapObject) envelope.getResult();
			// Cleared before parsing, so a rejected or failed login leaves no earlier user behind.
			GlobalInfo.user = null;
			// The presence of UserID alone decides whether the account exists; without it the
			// result is RESULT_NOUSER.
			if(temp != null && temp.getProperty("UserID") != null ) {
				GlobalInfo.user = new User(this.params.get("UserCode").toString(), this.params.get("UserPwd").toString());
				try{
					Log.e("cabFile", temp.getProperty("CabFile").toString());
					// If any of these properties is missing, the exception reaches the catch
					// below, which clears the user and rethrows it.
					GlobalInfo.user.initUser(temp.getProperty("Organization").toString(), 
						temp.getProperty("UserID").toString(),
						temp.getProperty("Version").toString(), 
						temp.getProperty("CabFile").toString(),
						temp.getProperty("DF_OP_ID").toString(),
						temp.getProperty("Role").toString(),
						temp.getProperty("PersonID").toString(),
						temp.getProperty("Name").toString());
					
					GlobalInfo.user.needInitDownload = 
						temp.getProperty("NeedInitDownload") == null ? "" : temp.getProperty("NeedInitDownload").toString();
					
					GlobalInfo.serverDateTime = 
						temp.getProperty("ServerTime").toString();
					// If IMEI or IMEIStatus is missing or not numeric, the inner catch only logs
					// it and the MDM checks still run.
					String IMEI = "", IMEI_Status = "IMEI功能已经关闭";
					try {
						IMEI = temp.getProperty("IMEI").toString();
						IMEI_Status = temp.getProperty("IMEIStatus").toString();
						// IMEIStatus 0 gives RESULT_IMEI_ERROR and 2 gives RESULT_SERVER_BUSY; any
						// other number passes. The early returns leave GlobalInfo.user set.
						int IMEI_resultCode = Integer.parseInt(IMEI_Status);
						if (0 == IMEI_resultCode) {
							connctResult = RESULT_IMEI_ERROR;
							return;
						} else if (2 == IMEI_resultCode){
							connctResult = RESULT_SERVER_BUSY;
							return;
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					// Unlike the IMEI fields, a missing or non-numeric MDMStatus throws into the
					// outer catch and fails the whole login.
					String MDM_Status = temp.getProperty("MDMStatus").toString();
					MDM_resultCode = Integer.parseInt(MDM_Status);
					// Status 4 disables MDM. Every other status enables it before the 0 and 2
					// checks, so MDM is left enabled even when status 0 rejects the login.
					if (4 == MDM_resultCode) {
						//MDM关闭的处理
						LockService.MdmSwitcherProvider.disableMdm(GlobalInfo.ROOT_CONTEXT);
					}else {
						MDM = temp.getProperty("MDM").toString();
						LockService.MdmSwitcherProvider.enableMdm(GlobalInfo.ROOT_CONTEXT);
						if (0 == MDM_resultCode) {
							connctResult = RESULT_MDM_ERROR;
							return;
						}else if (2 == MDM_resultCode){
							connctResult = RESULT_SERVER_BUSY;
							return;
						}
					}
					Log.v("mdm", "IMEI_Status:" + IMEI_Status + ", IMEI:" + IMEI + " == MDM_Status:" 
							+ MDM_Status + " == oldIMEI:" + this.params.get("IMEI"));
					
				}catch(Exception err){
					GlobalInfo.user = null;
					err.printStackTrace();
					throw err;
				}
				// A clock gap of more than TIME_DIFFERENCE minutes gives RESULT_UNCORRECT_TIME
				// even though GlobalInfo.user is already filled.
				if(checkServerTime(GlobalInfo.serverDateTime)) {
					connctResult = ConnectWebSerMdm.RESULT_UNCORRECT_TIME;
				}else if(GlobalInfo.user != null) {
					connctResult = ConnectWebSerMdm.RESULT_SUCCESS;
					// The MDM password is replaced only after the time check passes and only when
					// the status is 3.
					if (3 == MDM_resultCode) {
						//重置MDM密码
						LockPage.MdmPasswordProvider.replaceMdmPassword(GlobalInfo.ROOT_CONTEXT, MDM);
					}
				}
			} else {
				connctResult = ConnectWebSerMdm.RESULT_NOUSER;
			}
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * 通过HTTP POST登录，解析返回的JSON
	 */
	protected void CallPost() throws Exception{
 		// This first request has an empty body and a 15-second connection timeout. Only its status
 		// code is logged, and its connection manager is shut down before the real login goes
 		// through sendPost.
 		HttpPost httpPost = new HttpPost(url);  
 		HttpClient client = new DefaultHttpClient();
 		client.getParams().setIntParameter("http.connection.timeout", 15 * 1000);
 		HttpResponse  response=client.execute(httpPost);
		 int connectstatus = response.getStatusLine().getStatusCode();
		 Log.v("CallWebService--connectstatus ","connectstatus = "+connectstatus);
		 client.getConnectionManager().shutdown();
         String username = this.params.get("UserCode").toString();
         String passward = this.params.get("UserPwd").toString();
         // Example: user "u1" and password "p1" give the body "user_code=u1&Pass=p1".
         String param = "user_code=" + username + "&Pass=" + passward;
         String NeedInitDownload = "", UserID = "", UserCode = "", Name ="",Organization = "", DomainID = "" 
        		 	 , PersonID = "", role = "", df_op_id = "", ServerTime = ""
        	 		 , Version = "", CabFile = "", IMEI = "", MDM = "", MDM_Status = "";
        	GlobalInfo.user = null;
		try{
			String IMEI_Status = "";
			int MDM_resultCode = -1;
        	 String results = sendPost(url,param);
        	 // sendPost returns "" when it fails, so an empty reply is turned into an exception
        	 // and run() reports STATUS_EXCEPTION.
        	 if(results.equals("")){
        		 throw new IOException("POST request returned no data");
        	 }
        	 // Only this exact server text maps straight to RESULT_NOUSER.
        	 if(results.equals("error:UserCode or password does not exist")){
 				connctResult = ConnectWebSerMdm.RESULT_NOUSER;
 			}else{
        	 try{
	        	 // optString yields "" for absent keys. Malformed JSON is only logged, which
	        	 // leaves UserID "" and leads to RESULT_NOUSER below.
	        	 JSONObject infos=(JSONObject) new JSONTokener(results).nextValue();
					NeedInitDownload = infos.optString("NeedInitDownload");
					UserID = infos.optString("UserID");
					UserCode = infos.optString("UserCode");
					Name = infos.optString("Name");
					Organization=infos.optString("Organization");
					DomainID = infos.optString("DomainID");
					PersonID = infos.optString("PersonID");
					role = infos.optString("Role");
					df_op_id = infos.optString("DF_OP_ID");
					ServerTime = infos.optString("ServerTime");
					Version = infos.optString("Version");
					CabFile = infos.optString("CabFile");
					IMEI = infos.optString("IMEI");
					MDM = infos.optString("MDM");
					IMEI_Status = infos.optString("IMEIStatus");
					MDM_Status = infos.optString("MDMStatus");
            	} catch (Exception e) {
        			e.printStackTrace();
        	 	}
             if(results!=null && UserID!=null && !UserID.equals("")){
 				GlobalInfo.user = new User(username, passward);
				try{
					GlobalInfo.user.initUser(Organization, UserID, Version, CabFile, df_op_id, role, PersonID,Name);
					
					// A blank NeedInitDownload is stored as "0".
					if(NeedInitDownload!=null && !NeedInitDownload.equals("")){
						GlobalInfo.user.needInitDownload = NeedInitDownload;
					}else{
						GlobalInfo.user.needInitDownload = "0";
					}
					
					GlobalInfo.serverDateTime = ServerTime;
					int IMEI_resultCode = -1;
					// An empty IMEIStatus leaves -1, which passes both checks. A non-numeric one
					// throws into the catch below, which clears the user without rethrowing, so
					// connctResult keeps its earlier value (0 unless set before).
					if (IMEI_Status != null && !IMEI_Status.equals("")) {
						IMEI_resultCode = Integer.parseInt(IMEI_Status);
					}
					if (0 == IMEI_resultCode) {
						connctResult = RESULT_IMEI_ERROR;
						return;
					} else if (2 == IMEI_resultCode){
						connctResult = RESULT_SERVER_BUSY;
						return;
					}
					// A missing MDMStatus counts as 4 and disables MDM, whereas the SOAP path
					// fails in the same case.
					if (MDM_Status != null && !MDM_Status.equals("")) {
						MDM_resultCode = Integer.parseInt(MDM_Status);
					}else {
						MDM_resultCode = 4;
					}
					if (4 == MDM_resultCode) {
						//MDM关闭的处理
						LockService.MdmSwitcherProvider.disableMdm(GlobalInfo.ROOT_CONTEXT);
					}else {
						LockService.MdmSwitcherProvider.enableMdm(GlobalInfo.ROOT_CONTEXT);
						if (0 == MDM_resultCode) {
							connctResult = RESULT_MDM_ERROR;
							return;
						}else if (2 == MDM_resultCode){
							connctResult = RESULT_SERVER_BUSY;
							return;
						}
					}
					Log.v("mdm", "IMEI_Status:" + IMEI_Status + ", IMEI:" + IMEI + " == MDM_Status:" 
							+ MDM_Status + " == oldIMEI:" + this.params.get("IMEI"));
				}catch(Exception err){
					// Not rethrown here, so the time check still runs. With the user null,
					// connctResult is then changed only if the clock gap is too large.
					GlobalInfo.user = null;
					err.printStackTrace();
				}
				
				if(checkServerTime(GlobalInfo.serverDateTime)) {
					connctResult = ConnectWebSerMdm.RESULT_UNCORRECT_TIME;
				}else if(GlobalInfo.user != null) {
					connctResult = ConnectWebSerMdm.RESULT_SUCCESS;
					if (3 == MDM_resultCode) {
						//重置MDM密码
						LockPage.MdmPasswordProvider.replaceMdmPassword(GlobalInfo.ROOT_CONTEXT, MDM);
					}
				}
 			} else {
 				connctResult = ConnectWebSerMdm.RESULT_NOUSER;
 			}
 			}
         } catch(Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Sends param as the body of a POST and returns the whole reply. Any exception is logged and
	 * whatever was read so far is returned, which is "" if nothing was read.
	 */
	public static String sendPost(String url, String param) {
		PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            // setDoOutput(true) must come before getOutputStream(), or URLConnection refuses to
            // hand out the stream.
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Line breaks are dropped: the lines "{\"a\":1" and "}" join into "{\"a\":1}".
                result += line;
            }
        } catch (Exception e) {
            System.out.println("发送 POST 请求出现异常！"+e);
            e.printStackTrace();
        }
        //使用finally块来关闭输出流、输入流
        finally{
            try{
                if(out!=null){
                    out.close();
                }
                if(in!=null){
                    in.close();
                }
            }
            catch(IOException ex){
                ex.printStackTrace();
            }
        }
        return result;
	}
	
	private boolean checkServerTime(String serverTime) {
		boolean result = false;
		String local = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		// The integer divisions truncate: a value of 359999 becomes 5, which is not over
		// TIME_DIFFERENCE, while 360000 becomes 6 and flags the time.
		long difference = DateUtil.getDefferences(serverTime, local) / 1000 / 60;
		if(difference > TIME_DIFFERENCE) {
			result = true;
		}
		return result;
	}
	
	/**
	 * True once the handler has been sent the result or cancel() has run; it does not mean the
	 * thread has ended.
	 */
	public boolean isFinish() {
		return isFinish;
	}
}
