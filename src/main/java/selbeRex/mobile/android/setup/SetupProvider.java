/*
 * Loads and saves SetupParam's IP and PORT in the "accountInfo" preferences. When nothing has been
 * saved yet, it falls back to the DEFAULT_IP and DEFAULT_PORT string resources.
 */
package selbeRex.mobile.android.setup;

import android.content.Context;
import android.content.SharedPreferences;

import selbeRex.mobile.android.R;

public class SetupProvider 
{
	public static void getSetupParam(Context mContext)
	{
		SharedPreferences pref = mContext.getSharedPreferences("accountInfo", 
				Context.MODE_PRIVATE);
		SetupParam.IP = pref.getString("IP",mContext.getString(R.string.DEFAULT_IP));
		SetupParam.PORT = pref.getString("PORT",mContext.getString(R.string.DEFAULT_PORT));
	}
	
	public static void saveSetupParam(Context mContext)
	{
		SharedPreferences pref = mContext.getSharedPreferences("accountInfo", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor bookmarks = pref.edit();
		bookmarks.putString("IP", SetupParam.IP);
		bookmarks.putString("PORT", SetupParam.PORT);
		// commit writes synchronously, so the values are stored before this returns.
		bookmarks.commit();
	}
}
