/*
 * Defines string constants that serve as keys for a set of parameters: user, latitude and
 * longitude, search radius, customer, region code, route date, two channel ids, user code,
 * organization and sync action. It holds no logic.
 */
package selbeRex.mobile.android.apis.synchronization;

public class CustomerSyncParams {
	public static final String KEY_USERID = "USERID";
	public static final String KEY_LATITUDE = "LATITUDE";// 纬度
	public static final String KEY_LONGITUDE = "LONGITUDE";// 经度
	public static final String KEY_SEARCHRADIUS = "SEARCH_RADIUS";// 搜索范围半径
	public static final String KEY_CUSTOMERID = "CUSTOMERID";// 终端id
	public static final String KEY_REGIONCODE = "REGIONCODE";// 区域code
	public static final String KEY_ROUTEDATE = "ROUTEDATE";
	public static final String KEY_CHANNELID1 = "CHANNELID1";// 渠道
	public static final String KEY_CHANNELID2 = "CHANNELID2";// 渠道
	public static final String KEY_USERCODE = "USERCODE";


	public static final String KEY_ORGID = "ORGID";

	public static final String KEY_SYNCACTION = "SYNCACTION";
}
