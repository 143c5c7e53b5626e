/*
 * Keeps server config in two preference groups: "host_list", with entries keyed "0", "1", … plus a
 * "count" key, and "login_config", with "login_type". updateConfigFromNet downloads app_config.txt
 * from the current SetupParam address on a new thread and passes the trimmed, non-blank lines to a
 * CallBack. SimpleCallbackListener parses those lines and writes the host and login values.
 * getWebHostList and getLoginType read them back for the UI.
 */
package selbeRex.mobile.android.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class WebConfigTools
{
	public static void updateConfigs(Context context, String key, String value, String group)
	{
		SharedPreferences preference = context.getSharedPreferences(group, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void updateWebConfigs(Context context,String key, String value)
	{
		updateConfigs(context, key, value, "host_list");
	}
	
	public static void updateLoginConfigs(Context context, String value)
	{
		updateConfigs(context, "login_type", value, "login_config");
	}
	
	public static ArrayList<String> getWebHostList(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences("host_list", Context.MODE_PRIVATE);
		ArrayList<String> list = new ArrayList<String>();
		// count is stored as a string, and only keys "0" to count-1 are read; a missing entry
		// yields "".
		int count = Integer.valueOf(preference.getString("count", "0"));
		for(int i=0; i<count; ++i) {
			list.add(preference.getString(""+i, ""));
		}
		return list;
	}
	
	public static String getLoginType(Context context)
	{
		// When nothing is stored the type is "1", which Setup shows as WEB.
		return context.getSharedPreferences("login_config", Context.MODE_PRIVATE).getString("login_type", "1");
	}
	
	public void clearLoginConfig(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences("login_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.clear();
		editor.commit();
	}
	
	public void clearWebConfig(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences("host_list", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.clear();
		editor.commit();
	}
	
	public interface CallBack {
		public void callback(ArrayList<String> lists);
	}
	
	public static class SimpleCallbackListener implements CallBack
	{
		Context context;
		public SimpleCallbackListener(Context context) {
			this.context = context;
		}
		@Override
		public void callback(ArrayList<String> lists) {
			// A null list writes nothing.
			if(lists == null)
				return;
			int i=0;
			for(String s : lists) {
				String[] strs = s.split("#");
				if(strs == null)
					continue;
				// Lines are split on '#', with the kind at index 1 and the value at index 2. A
				// line with too few parts throws here, outside the try, and the loop stops.
				if(strs[1].equals("host")) {
					try {
						// Host lines take consecutive keys from "0", and count is rewritten after
						// each one. Two host lines give keys "0" and "1" and count "2"; older keys
						// past count stay stored but are not read.
						updateWebConfigs(context, ""+i++, strs[2]);
						updateWebConfigs(context, "count", ""+i);
					} catch(Exception e) {}
				} else if(strs[1].equals("login")) {
					try {
						updateLoginConfigs(context, strs[2]);
					} catch(Exception e){}
				}
			}
		}
	}
	
	public static void updateConfigFromNet(final CallBack callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				String content = "";
				try {
					// An empty or blank result, which includes any non-200 reply, triggers one
					// retry. An exception skips the retry and also the callback.
					content = getContent("http://" + SetupParam.IP + ":" + SetupParam.PORT + "/HYService/app/app_config.txt");
					if (isNullString(content)) {
						content = getContent("http://" + SetupParam.IP + ":" + SetupParam.PORT + "/HYService/app/app_config.txt");
					}
					ArrayList<String> list = new ArrayList<String>();
					if (!isNullString(content)) {
						Log.v("DebugTools", content);
						String[] array = content.split("\n");
						for (String str : array) {
							if (!isNullString(str)) {
								list.add(str.trim());
							}
						}
					}

					// The callback runs on this worker thread, not the UI thread.
					if (callback != null) {
						callback.callback(list);
					} 
				} catch(Exception e){}
			}
		}).start();
		
	}
	
	public static String getContent(String netAddress) throws Exception 
	{
		URL connectUrl = new URL(netAddress);
		HttpURLConnection httpconn = (HttpURLConnection) connectUrl.openConnection();
		
		//设置连接超时时间
		httpconn.setConnectTimeout(3*1000);
		//设置读取超时时间
		httpconn.setReadTimeout(5 * 1000);

		String content = "";
		// Only a 200 reply is read. The body is decoded as UTF-8 one char at a time; any other
		// status returns "".
		if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStreamReader isr = new InputStreamReader(httpconn
					.getInputStream(), "utf-8");
			int ch;
			while ((ch = isr.read()) != -1) {
				content += (char) ch;
			}
			isr.close();
		}
		httpconn.disconnect();
		return content;
	}
	
	
	/**
	 * Null, empty or whitespace-only strings all count as empty.
	 */
	public static boolean isNullString(String str) {
		if (str == null || str.trim().equals(""))
			return true;
		return false;
	}
	
}
