/*
 * Downloads and uploads sync data over HTTP to a server whose address, credentials, timeout, SSL
 * and gzip settings come from a SynchConfig, and returns each response body as a String. Callers
 * get the shared object from instance(), adjust the mode with setSP, setSingleTableDownload and
 * setParams, then call GetXMLByWebRequest, which picks one of three POST routines built on the
 * Apache HttpClient. Every download body is one text line per table, holding the table name and a
 * Long from the caller's map, sometimes followed by extra per-table values. PostXMLByWebRequest
 * sends a caller-built byte array through HttpURLConnection instead, and sendPost is a static
 * helper that uses none of the instance state.
 */
package selbeRex.mobile.android.apis.net;

import android.util.Log;

import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.synchronization.SynchConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionManager {
	/**
	 * Single shared instance handed out by instance(); ConnectionManagerJson keeps its own
	 * separate one, so the two never share field values.
	 */
	private static ConnectionManager manager = null;

	protected ConnectionManager() {
	}
	
	/**
	 * Creates the instance on first use, then on every call replaces synchConfig, gives parameters
	 * a fresh empty map and clears isSP. isSingleTableDownload and params are not reset, so they
	 * carry over from earlier callers until set again. Any setSP(true) must therefore come after
	 * this call.
	 */
	public static ConnectionManager instance(SynchConfig config){
		if (manager == null){
			manager = new ConnectionManager();
		}		
		manager.synchConfig = config;
		manager.parameters = new LinkedHashMap<String, String>();
		manager.isSP=false;
		return manager;
	}
	
	/**
	 * Read on every request for the URL parts, the connect timeout and whether gzip is used; it
	 * must be set before any request method runs.
	 */
	public SynchConfig synchConfig;
	/**
	 * Extra query-string pairs added to the SP download URL; insertion order is kept, so they
	 * appear in the URL in the order they were put.
	 */
	public Map<String, String> parameters;
	/**
	 * Per-table third field for the single-table download body, keyed by table name; only read
	 * when isSingleTableDownload is true.
	 */
	public HashMap<String, String> params;
	private String sp_downloadpage = "OutlineSearch.aspx";
	boolean isSP = false;
	boolean isSingleTableDownload = false;
	
	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public boolean isSingleTableDownload() {
		return isSingleTableDownload;
	}

	public void setSingleTableDownload(boolean isSingleTableDownload) {
		this.isSingleTableDownload = isSingleTableDownload;
	}

	/**
	 * Passes null key values, so in SP mode every body line has just the name and the Long.
	 */
	public String GetXMLByWebRequest(HashMap<String, Long> list) throws Exception {
		  return GetXMLByWebRequest(list, null);
	}
	
	/**
	 * Dispatch order: isSP wins over isSingleTableDownload, and keyparams is used only in SP mode,
	 * ignored by the other two routines.
	 */
	public String GetXMLByWebRequest(HashMap<String, Long> list, Map<String, String> keyparams) throws Exception {
		if(!isSP){
			if(this.isSingleTableDownload)
				return getSingleTableDownloadXMLByWebRequest(list,this.params);
				else
			return getNormalXMLByWebRequest(list);
		}
		else{
			return getSPXMLByWebRequest(list,this.parameters,keyparams);
		}
	}
	
	
	/**
	 * Same as the three-argument form with no per-table key values.
	 */
	public String getSPXMLByWebRequest(HashMap<String, Long> list,Map<String, String> params) throws Exception {
		return getSPXMLByWebRequest(list,params,null);
		}
	
	/**
	 * POSTs the table list to the SP page with the credentials, version, gzip flag and caller
	 * params in the query string. Returns the decoded body for status 200 and null for any other
	 * status, so callers must check for null. Example body for list {Orders=1234} with keyparams
	 * {Orders=k1}: "Orders,1234,k1\r\n". Lines follow HashMap iteration order, which is
	 * unspecified.
	 */
	public String getSPXMLByWebRequest(HashMap<String, Long> list,Map<String, String> params,Map<String, String> keyparams) throws Exception {
		String result = null;
		StringBuilder resultBuffer = new StringBuilder ();
		StringBuilder sbURL = new StringBuilder();
		
		Integer length=0;
		// request body: one line per table, "name,timestamp[,key params]"
		StringBuilder requestBuffer = new StringBuilder(); 
		
		Iterator<String> iterator = list.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if(keyparams!=null&&keyparams.containsKey(key))
				requestBuffer.append(key + "," + list.get(key)+"," +keyparams.get(key)+"\r\n");
			else
				requestBuffer.append(key + "," + list.get(key)+"\r\n");
		}
		final String requestStr =requestBuffer.toString();
		Log.v("requestStr", requestStr);
		byte[] data = null;;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below does not run
			// in practice and data is set here.
			data = requestBuffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		length+= data.length;
		try
		{
			if(synchConfig.UseSSL)
				sbURL.append("https://");
				else
				sbURL.append("http://");
			sbURL.append(synchConfig.ServerIP);
			sbURL.append(":");
			sbURL.append(synchConfig.ServerPort);
			sbURL.append("/");
			sbURL.append(synchConfig.ServerVirtualDirectory);
			sbURL.append("/").append(sp_downloadpage);
			sbURL.append("?");
			
			// Fixed pairs go in first; putAll then adds the caller's pairs, and a caller key that
			// matches a fixed one replaces its value while keeping its original position. params
			// must not be null here, which holds when it comes from the map instance() creates.
			Map<String,String> myParams = new LinkedHashMap<String,String>();
			myParams.put("user_code", synchConfig._SynchUser);
			myParams.put("Userid", GlobalInfo.user.UserID);
			myParams.put("pass", synchConfig.SynchUserPassword);
			myParams.put("version", "V2");
			myParams.put("Gzip", synchConfig.EnableGzip ? "1" : "0");
			myParams.putAll(params);
			
			Iterator<String> tempit = myParams.keySet().iterator();
			while (tempit.hasNext()) {
				String key = tempit.next();
				// Values are appended as they are, without URL encoding; a null value becomes an
				// empty string, giving e.g. "Userid=&".
				sbURL.append(key).append("=").append((myParams.get(key)==null ?"":myParams.get(key)));
				sbURL.append("&");
			}
			// Drops the trailing '&' left by the loop; with five fixed pairs always present, the
			// last character is always '&'. Example: "...?user_code=a&Gzip=1&" becomes
			// "...?user_code=a&Gzip=1".
			final String url = sbURL.substring(0, sbURL.length()-1).toString();
			// Logs only the part before '?', so the query string with the credentials is not
			// written to the log.
			Log.v("DownloadParseData", "url:"+sbURL.substring(0, sbURL.indexOf("?")));
			Integer.valueOf(length+url.length());
			HttpParams params1 = new BasicHttpParams();
			params1.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			
			// Only the connect timeout is set on this client; no socket read timeout is configured
			// here.
			HttpConnectionParams.setConnectionTimeout(params1, synchConfig.TimeOut);
			params1.setParameter("Charset", "UTF-8");
			params1.setParameter("Content-Language", "en-CA");
			params1.setParameter("Content-Length", String.valueOf(data.length));
			
			HttpClient hc = new DefaultHttpClient(params1);
			HttpPost httppost = new HttpPost(url);
			
			// Writes the request text as UTF-8 when HttpClient sends the entity, so the body is
			// produced during execute rather than here.
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream)	throws IOException {
					Writer writer = new OutputStreamWriter(outstream,"UTF-8");
					writer.write(requestStr.toString());
					writer.flush();
					writer.close();
				}
			};
			
			Log.v("DownloadParseData","post:"+httppost.getParams().toString());
			HttpEntity entity = new EntityTemplate(cp);
			httppost.setEntity(entity);
			try {
			HttpResponse httpResponse = hc.execute(httppost);
			// The gzip choice for reading must match the Gzip query flag sent above, since the
			// flag tells the server whether to compress the response.
			if (httpResponse.getStatusLine().getStatusCode() == 200)  {
				Log.v("before parse ", System.currentTimeMillis()+"");
				InputStream rawStream = httpResponse.getEntity().getContent();
				InputStream decodedStream ;
				if(synchConfig.EnableGzip)
				 decodedStream = new GZIPInputStream(rawStream);
				else
					decodedStream =  new DataInputStream(rawStream);
				// InputStreamReader without a charset uses the platform default.
				BufferedReader breader = new BufferedReader(new InputStreamReader(decodedStream));
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				String thisLine;
				int lineCount = 0;
				// readLine removes line endings, so the result is the lines joined with no
				// separator: "<a>\r\n<b>" comes back as "<a><b>".
				while ((thisLine = breader.readLine()) != null) {
					resultBuffer.append(thisLine);
					lineCount ++;
				}
				result = resultBuffer.toString();
				decodedStream.close();
				baos.close();
			}
			} finally {
				// A new client is created for each call, so its connection manager is shut down
				// here whether the request succeeded, failed or returned non-200.
				hc.getConnectionManager().shutdown();
			}

		}
		catch(Exception err)
		{
			// The stack trace is printed and the same exception rethrown, so callers still see the
			// failure.
			err.printStackTrace();
			throw err;
		}
		return result;
	}
	
	/**
	 * Uploads data to post.aspx and returns the whole response text with its line breaks kept.
	 * With gzip on, the body is compressed while sent and the uncompressed size goes in
	 * X-Uncompressed-Content-Length; otherwise Content-Length carries the size.
	 */
	public String PostXMLByWebRequest(byte[] data) throws Exception {
		StringBuilder sbURL = new StringBuilder();
		
		int length=0;
		
		try
		{
			if(synchConfig.UseSSL)
				sbURL.append("https://");
				else
				sbURL.append("http://");
			sbURL.append(synchConfig.ServerIP);
			sbURL.append(":");
			sbURL.append(synchConfig.ServerPort);
			sbURL.append("/");
			sbURL.append(synchConfig.ServerVirtualDirectory);
			sbURL.append("/post.aspx?user_code=");
			sbURL.append(synchConfig._SynchUser);
			sbURL.append("&pass=");
			sbURL.append(synchConfig.SynchUserPassword);
			
			
			sbURL.append("&version=");
			sbURL.append("V2");
			sbURL.append("&Gzip=");
			sbURL.append(synchConfig.EnableGzip?"1":"0");
			// This running length is only added to and is not read anywhere.
			length +=sbURL.toString().length();
			
			URL postURL = new URL(sbURL.toString());
			HttpURLConnection conn = (HttpURLConnection) postURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Language", "en-CA");
			
			if(synchConfig.EnableGzip){
				// Setting Accept-Encoding by hand stops HttpURLConnection on Android from
				// unzipping the response for us, which is why the reading code below wraps the
				// input in a GZIPInputStream when gzip is on.
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				conn.setRequestProperty("X-Uncompressed-Content-Length", String.valueOf(data.length));
			}else{
				conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			}
			conn.setConnectTimeout(synchConfig.TimeOut);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Charset", "UTF-8");
            conn.setReadTimeout(synchConfig.TimeOut);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			// The connection is opened before the body is written; the body is fully written and
			// closed before any response is read.
			conn.connect();
			length +=data.length;
			OutputStream out;
            if(synchConfig.EnableGzip)
                out = new GZIPOutputStream(conn.getOutputStream());
            else
                out = new DataOutputStream(conn.getOutputStream());
			out.write(data);
		
			out.flush();
			// Closing is required: for GZIPOutputStream it writes the gzip trailer, without which
			// the server cannot finish decompressing.
			out.close();
			
			
			BufferedReader reader = null;
			InputStream input = null;
			try {
			// HttpURLConnection throws an IOException here for error status codes (400 and above),
			// so those surface as exceptions rather than as a returned string.
			input = conn.getInputStream();
			InputStreamReader inputreader;
			if(synchConfig.EnableGzip){
				inputreader = new InputStreamReader(new GZIPInputStream(input));
			}else{
				inputreader =new InputStreamReader(input);
			}
			reader = new BufferedReader(inputreader);
			StringBuilder sb = new StringBuilder ();
			// Reads in 4096-char chunks instead of by line, so unlike the download routines the
			// line breaks stay in the result.
			char[] downloadData = new char[1024*4];
			int len =-1;

			while ((len = reader.read(downloadData, 0, downloadData.length)) > -1) {
			    sb.append(downloadData, 0, len);
			}
			return sb.toString();
			} finally {
				// Closing the reader closes the whole stream chain beneath it; the input is closed
				// directly only when the reader was never built.
				if (reader != null) reader.close(); else if (input != null) input.close();
				conn.disconnect();
			}
		}
		catch(Exception err)
		{
			throw err;
		}
	}
	
	/**
	 * Same flow as the normal download, but when param is non-null each line gets a third field
	 * from it, empty if the table has no entry. Example: list {Customers=0}, param without
	 * Customers gives "Customers,0,\r\n"; with param null the line is "Customers,0\r\n". Returns
	 * null for any status other than 200.
	 */
	public String getSingleTableDownloadXMLByWebRequest(HashMap<String, Long> list, HashMap<String, String> param) throws Exception {
		String result = null;
		StringBuilder resultBuffer = new StringBuilder ();
		StringBuilder sbURL = new StringBuilder();
		
		Integer length=0;
		
		StringBuilder requestBuffer = new StringBuilder(); 
		
		if(param!=null){
			Iterator<String> iterator = list.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String params = param.get(key);
				if(params==null)
					params = "";
				requestBuffer.append(key + "," + list.get(key)+"," + params+"\r\n");
			}
		}else{
			Iterator<String> iterator = list.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				requestBuffer.append(key + "," + list.get(key)+"\r\n");
			}
		}
		final String requestStr =requestBuffer.toString();
		Log.v("requestStr", requestStr);
		byte[] data = null;;
		try {
			data = requestBuffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		length+= data.length;
		try
		{
			if(synchConfig.UseSSL)
				sbURL.append("https://");
				else
				sbURL.append("http://");
			sbURL.append(synchConfig.ServerIP);
			sbURL.append(":");
			sbURL.append(synchConfig.ServerPort);
			sbURL.append("/");
			sbURL.append(synchConfig.ServerVirtualDirectory);
			sbURL.append("/download.aspx?user_code=");
			sbURL.append(synchConfig._SynchUser);
			sbURL.append("&pass=");
			sbURL.append(synchConfig.SynchUserPassword);
			sbURL.append("&version=");
			sbURL.append("V2");
			sbURL.append("&Gzip=");
			sbURL.append(synchConfig.EnableGzip ? "1" : "0");
			Integer.valueOf(length+sbURL.toString().length());
			HttpParams params1 = new BasicHttpParams();
			params1.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params1, synchConfig.TimeOut);
			params1.setParameter("Charset", "UTF-8");
			params1.setParameter("Content-Language", "en-CA");
			params1.setParameter("Content-Length", String.valueOf(data.length));
			
			HttpClient hc = new DefaultHttpClient(params1);
			HttpPost httppost = new HttpPost(sbURL.toString());
			Log.v("before contentProducter ", System.currentTimeMillis()+"");
			
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream)	throws IOException {
					Writer writer = new OutputStreamWriter(outstream,"UTF-8");
					writer.write(requestStr.toString());
					writer.flush();
					writer.close();
				}
			};
			
			HttpEntity entity = new EntityTemplate(cp);
			httppost.setEntity(entity);
			try {
			HttpResponse httpResponse = hc.execute(httppost);
			if (httpResponse.getStatusLine().getStatusCode() == 200)  {
				Log.v("before parse ", System.currentTimeMillis()+"");
				InputStream rawStream = httpResponse.getEntity().getContent();
				InputStream decodedStream ;
				if(synchConfig.EnableGzip)
				 decodedStream = new GZIPInputStream(rawStream);
				else
					decodedStream =  new DataInputStream(rawStream);
				BufferedReader breader = new BufferedReader(new InputStreamReader(decodedStream));
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				String thisLine;
				int lineCount = 0;
				while ((thisLine = breader.readLine()) != null) {
					Log.v("httpResponse.getStatusLine().getStatusCode() ", httpResponse.getStatusLine().getStatusCode()+"");
					resultBuffer.append(thisLine);
					Log.i("thisLine ", lineCount+"");
					lineCount ++;
				}
				result = resultBuffer.toString();
				decodedStream.close();
				baos.close();
			}
			} finally {
				hc.getConnectionManager().shutdown();
			}

		}
		catch(Exception err)
		{
			err.printStackTrace();
			throw err;
		}
		return result;
	}
	
	/**
	 * Plain download to download.aspx: each body line is "name,Long", e.g. {Items=99} gives
	 * "Items,99\r\n". Returns the response lines joined without separators for status 200,
	 * otherwise null.
	 */
	protected String getNormalXMLByWebRequest(HashMap<String, Long> list) throws Exception {
		String result = null;
		StringBuilder resultBuffer = new StringBuilder ();
		StringBuilder sbURL = new StringBuilder();
		
		Integer length=0;
		StringBuilder requestBuffer = new StringBuilder();
		Iterator<String> iterator = list.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			requestBuffer.append(key + "," + list.get(key)+"\r\n");
		}
		final String requestStr =requestBuffer.toString();
		Log.v("requestStr", requestStr);
		byte[] data = null;;
		try {
			data = requestBuffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		length+= data.length;
		try
		{
			if(synchConfig.UseSSL)
				sbURL.append("https://");
				else
				sbURL.append("http://");
			sbURL.append(synchConfig.ServerIP);
			sbURL.append(":");
			sbURL.append(synchConfig.ServerPort);
			sbURL.append("/");
			sbURL.append(synchConfig.ServerVirtualDirectory);
			sbURL.append("/download.aspx?user_code=");
			sbURL.append(synchConfig._SynchUser);
			sbURL.append("&pass=");
			sbURL.append(synchConfig.SynchUserPassword);
			sbURL.append("&version=");
			sbURL.append("V2");
			sbURL.append("&Gzip=");
			sbURL.append(synchConfig.EnableGzip ? "1" : "0");
			Integer.valueOf(length+sbURL.toString().length());
			
			// Only the part of the URL before '?' is logged, leaving out the credentials.
			Log.v("sync", sbURL.substring(0, sbURL.indexOf("?")));
			HttpParams params1 = new BasicHttpParams();
			params1.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params1, synchConfig.TimeOut);
			params1.setParameter("Charset", "UTF-8");
			params1.setParameter("Content-Language", "en-CA");
			params1.setParameter("Content-Length", String.valueOf(data.length));
			
			HttpClient hc = new DefaultHttpClient(params1);
			HttpPost httppost = new HttpPost(sbURL.toString());
			Log.v("before contentProducter ", System.currentTimeMillis()+"");
			
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream)	throws IOException {
					Writer writer = new OutputStreamWriter(outstream,"UTF-8");
					writer.write(requestStr.toString());
					writer.flush();
					writer.close();
				}
			};
			
			HttpEntity entity = new EntityTemplate(cp);
			httppost.setEntity(entity);
			
			Log.v("before execute ", System.currentTimeMillis()+"");
			try {
			HttpResponse httpResponse = hc.execute(httppost);
			Log.v("after execute ", System.currentTimeMillis()+"");
			if (httpResponse.getStatusLine().getStatusCode() == 200)  {
				Log.v("before parse ", System.currentTimeMillis()+"");
				InputStream rawStream = httpResponse.getEntity().getContent();
				InputStream decodedStream ;
				if(synchConfig.EnableGzip)
				 decodedStream = new GZIPInputStream(rawStream);
				else
					decodedStream =  new DataInputStream(rawStream);
				BufferedReader breader = new BufferedReader(new InputStreamReader(decodedStream));
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				String thisLine;
				int lineCount = 0;
				while ((thisLine = breader.readLine()) != null) {
					Log.v("httpResponse.getStatusLine().getStatusCode() ", httpResponse.getStatusLine().getStatusCode()+"");
					resultBuffer.append(thisLine);
					Log.i("thisLine ", lineCount+"");
					lineCount ++;
				}
				result = resultBuffer.toString();
				decodedStream.close();
				baos.close();
				Log.v("after parse ", System.currentTimeMillis()+" result "+result.length());
			}
			} finally {
				hc.getConnectionManager().shutdown();
			}

		}
		catch(Exception err)
		{
			err.printStackTrace();
			throw err;
		}
		return result;
	}
	
	/**
	 * Static helper that posts param as the body, unchanged, to url and returns the response lines
	 * joined without separators, or "" for an empty body. Any failure, including an error status,
	 * is rethrown wrapped in a RuntimeException. The writer and reader are closed in finally.
	 */
	public static String sendPost(String url, String param)    
	{    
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
			conn.setDoInput(true);    
			// 获取URLConnection对象对应的输出流    
			out = new PrintWriter(conn.getOutputStream());    
			// 发送请求参数    
			out.print(param);    
			// flush输出流的缓冲    
			out.flush();    
			// 定义BufferedReader输入流来读取URL的响应    
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));    
			String line;    
			while ((line = in.readLine()) != null)    
			{    
				result += line;    
			}    
		}    
		catch (Exception e)    
		{    
			// Prints the exception to standard output as well as its stack trace before wrapping
			// it.
			System.out.println("发送 POST 请求出现异常！"+e);    
			e.printStackTrace();    
			throw new RuntimeException(e);
		}    
		//使用finally块来关闭输出流、输入流    
		finally    
		{    
			try    
			{    
				if (out != null)    
				{    
					out.close();    
				}    
				if (in != null)     
				{    
					in.close();    
				}    
			}    
			catch (IOException ex)    
			{    
				ex.printStackTrace();    
			}    
		}    
		return result;    
	}
	
	/**
	 * Reports the mode GetXMLByWebRequest checks first; instance() sets it back to false on every
	 * call.
	 */
	public boolean isSP() {
		return isSP;
	}

	public void setSP(boolean isSP) {
		this.isSP = isSP;
	}

}
