/*
 * Holds server, login, proxy, SSL, gzip and timeout settings as one lazily created instance. The
 * constructor copies the address and port from SetupParam and takes the virtual directory from
 * resources. clear() drops the instance, so the next Instance() call reads them again.
 */
package selbeRex.mobile.android.apis.synchronization;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.setup.SetupParam;

/**
 * 数据同步设置类
 * 
 * 
 */
final public class SynchConfig {
	// 服务器ip
	public String ServerIP;
	// 地址
	public String ServerVirtualDirectory = "SFASync";
	// 终端登陆用户
	public String _SynchUser;
	// 终端登录密码
	public String SynchUserPassword;
	// 服务器端口
	public String ServerPort;
	/**
	 * Static, so clear() leaves it unchanged.
	 */
	public static String ConnectionString;
	// 代理ip
	public String ProxyIP;
	// 代理端口
	public int ProxyPort;
	// 是否使用ssl
	public boolean UseSSL;
	public boolean EnableGzip;
	public int TimeOut;
	private static SynchConfig config = null;
	
	public static SynchConfig Instance() {
		if (config == null) {
			config = new SynchConfig();
		}
		return config;
	}

	public static void clear() {
		config = null;
	}
	// 构造方法
	private SynchConfig() {
		// Without a root context the directory stays at its default of SFASync.
		if (GlobalInfo.ROOT_CONTEXT != null)
			ServerVirtualDirectory = GlobalInfo.ROOT_CONTEXT
					.getString(R.string.DEFAULT_SYNC);
		ServerIP = SetupParam.IP;
		ServerPort = SetupParam.PORT;
		EnableGzip = false;
		UseSSL = false;
		TimeOut = 90 * 1000;
	}

	public void setSynchUser(String user, String passWord) {
		_SynchUser = user;
		SynchUserPassword = passWord;
	}
}
