/*
 * Describes the logged-in user: credentials, session and profile ids, role, server address and
 * location. SaveUserInfo writes these fields to the "accountInfo" preferences and reloadUser
 * rebuilds a User from the same keys. checkOnlineVerify compares a new login against that stored
 * data. Of the two initUser overloads, only one replaces SessionID, so profile data can be
 * refreshed without dropping the session. Saving and reloading also carry
 * GlobalInfo.serverDateTime, and saving takes the server address from SetupParam rather than from
 * this object's ip and port.
 */
package selbeRex.mobile.android.apis.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.db.SharedPreferenceProvider;
import selbeRex.mobile.android.setup.SetupParam;

public class User {

	// 用来返回本用户的标记（sr或者sp profile）
	public static final String USERROLE_SR = "SR";
	/**
	 * GlobalInfo.isSP compares role against this value.
	 */
	public static final String USERROLE_SP = "SP";
	public String EmployeeID;
	public String Name;
	public String role = null;
	public String df_op_id;

	public static final String USER_NAME_FLAG = "UserCode";
	public static final String PASS_WORD_FLAG = "UserPwd";

	public String UserID;
	private String UserCode;
	private String domainID;

	// DSPCode
	public String OrganizationID = "1";

	public String userName;
	public String passWord;

	public String SessionID;

	public String Version;

	public String CabFile;

	// 使用getter 和setter 访问 longitude 和 latitude
	private double longitude;
	private double latitude;

	/**
	 * SaveUserInfo and reloadUser do not persist this field. GlobalInfo.needInitDownload treats it
	 * as true only for "1" after trimming, and needs it non-null.
	 */
	public String needInitDownload;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	};

	public double getlatitude() {
		return latitude;
	}

	public void setlatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getlongitude() {
		return longitude;
	}

	public void setlongitude(double longitude) {
		this.longitude = longitude;
	}

	public String ip;
	public String port;

	/**
	 * Only the credentials are set here. Every other String field stays null except
	 * OrganizationID, which starts as "1".
	 */
	public User(String userName, String passWord) {
		this.userName = userName;
		this.passWord = passWord;
	}

	/**
	 * The full overload also sets SessionID; reloadUser uses it to restore the saved session.
	 */
	public void initUser(String OrganizationID, String UserID, String SessionID, String Version, String CabFile,
			String df_op_id, String role, String employeeId, String EmployName) {

		this.EmployeeID = employeeId;
		this.OrganizationID = OrganizationID;
		this.UserID = UserID;
		this.SessionID = SessionID;
		this.Version = Version;

		this.CabFile = CabFile;
		this.df_op_id = df_op_id;
		this.role = role;
		this.Name = EmployName;
	}

	/**
	 * 刷新User静态变量内部数据
	 * 
	 * @param OrganizationID
	 * @param UserID
	 * @param Version
	 * @param CabFile
	 * @param df_op_id
	 * @param role
	 *            SP 或 SR
	 * @param employeeId
	 * @param EmployName
	 */
	public void initUser(String OrganizationID, String UserID, String Version, String CabFile, String df_op_id,
			String role, String employeeId, String EmployName) {
		// SessionID is left unchanged, so the session obtained at login survives a profile
		// refresh.
		this.EmployeeID = employeeId;
		this.OrganizationID = OrganizationID;
		this.UserID = UserID;
		//不要对SessionId覆盖，保留
		this.Version = Version;
		this.CabFile = CabFile;
		this.df_op_id = df_op_id;
		this.role = role;
		this.Name = EmployName;
	}

	/**
	 * 从SharedPreferences恢复上次登录的用户
	 * 
	 * @param context
	 * @return user
	 */
	public static User reloadUser(Context context) {
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);

		String userName = sp.getString("userName", null);
		String passWord = sp.getString("passWord", null);
		String OrganizationID = sp.getString("OrganizationID", null);
		String UserID = sp.getString("UserID", null);
		String SessionID = sp.getString("SessionID", null);
		String Version = sp.getString("Version", null);
		String CabFile = sp.getString("CabFile", null);

		String IP = sp.getString("IP", null);
		String PORT = sp.getString("PORT", null);
		String df_op_id = sp.getString("DF_OP_ID", null);
		String role = sp.getString("role", null);
		String employeeId = sp.getString("EmployeeID", null);
		String EmployName = sp.getString("Name", null);

		User lastUser;
		// A user is restored only when both name and password are stored. Otherwise the result is
		// null and GlobalInfo.serverDateTime is left untouched.
		if (userName != null && passWord != null) {
			// 刚启动APP时取得偏好设置里的systemDatetime
			GlobalInfo.serverDateTime = sp.getString("serverTime", null);
			lastUser = new User(userName, passWord);

			lastUser.initUser(OrganizationID, UserID, SessionID, Version, CabFile, df_op_id, role, employeeId,
					EmployName);

			// ip and port come from the saved values, which SaveUserInfo took from SetupParam.
			lastUser.ip = IP;
			lastUser.port = PORT;
		} else {
			lastUser = null;
		}

		return lastUser;
	}

	public void SaveUserInfo(Context context) {
		// save sharepreference
		SharedPreferences sharedPreferences = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);

		SharedPreferences.Editor sharedEditor = sharedPreferences.edit();

		// These keys must match the ones reloadUser reads, including "DF_OP_ID", whose key differs
		// in case from the field.
		sharedEditor.putString("userName", userName);
		sharedEditor.putString("passWord", passWord);
		sharedEditor.putString("OrganizationID", OrganizationID);
		sharedEditor.putString("UserID", UserID);
		sharedEditor.putString("SessionID", SessionID);
		sharedEditor.putString("Version", Version);
		sharedEditor.putString("CabFile", CabFile);
		sharedEditor.putString("DF_OP_ID", df_op_id);

		// The address saved is SetupParam's current one, not this object's ip and port fields;
		// checkOnlineVerify later compares against it.
		sharedEditor.putString("IP", SetupParam.IP);
		sharedEditor.putString("PORT", SetupParam.PORT);
		// Writes to the same "serverTime" key that GlobalInfo.saveServerTime and getServerTime
		// use.
		sharedEditor.putString("serverTime", GlobalInfo.serverDateTime);
		sharedEditor.putString("role", role);

		sharedEditor.putString("EmployeeID", EmployeeID);
		sharedEditor.putString("Name", Name);
		sharedEditor.commit();
	}

	/* 返回状态： 0：默认 1：有效可以局域网同步 2：密码改变 3：用户改变 */
	public static byte checkOnlineVerify(Context context, String userName, String passWord) {
		// Trace of the result: with the server unchanged, the same name and password, and an
		// online stamp from today, it returns 1. With a stamp from an earlier day it returns 0.
		// With the same name but another password it returns 2, and with another name it returns
		// 3.
		SharedPreferences sharedPreferences = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		String lastUserName = sharedPreferences.getString("userName", null);
		String lastPassWord = sharedPreferences.getString("passWord", null);
		String IP = sharedPreferences.getString("IP", null);
		String PORT = sharedPreferences.getString("PORT", null);

		byte needOnlineSync = 0;
		// A changed or missing saved address returns 0 before the credentials are compared. After
		// ClearnData the stored IP is null, so the result is 0.
		if (!SetupParam.IP.equals(IP) || !SetupParam.PORT.equals(PORT)) {
			// 服务器地址变化，保持默认值0
		} else {
			// userName must be non-null. A null saved name does not throw here; it leads to 3.
			if (userName.equals(lastUserName)) {
				if (passWord.equals(lastPassWord)) {
					// 如果静默Sync失败不允许登录online
					if (SharedPreferenceProvider.CheckOnlineFlag(context)) {
						needOnlineSync = 1;
					} else {
						// 保持默认值0，不允许online登录
					}
				} else {
					needOnlineSync = 2;
				}
			} else {
				needOnlineSync = 3;
			}
		}
		return needOnlineSync;
	}

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getUserCode() {
		return UserCode;
	}

	public void setUserCode(String userCode) {
		UserCode = userCode;
	}

	public String getDomainID() {
		return domainID;
	}

}
