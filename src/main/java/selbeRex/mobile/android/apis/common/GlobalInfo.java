/*
 * Holds process-wide static state: the shared DataProvider, the current User, the root Context and
 * the last known server time. getDataProvider builds the provider lazily on its first call and
 * records the database version it used in VERSION_NUM. The server time lives in serverDateTime and
 * is persisted under "serverTime" in the "accountInfo" preferences. User.reloadUser and
 * User.SaveUserInfo read and write that same key. getUser depends on ROOT_CONTEXT having been set
 * first and throws otherwise.
 */
package selbeRex.mobile.android.apis.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import selbeRex.mobile.android.apis.common.db.DataProvider;
import selbeRex.mobile.android.apis.common.model.User;
import selbeRex.mobile.android.apis.synchronization.SynchConfig;
import selbeRex.mobile.android.apis.util.VersionUtil;

/** 
 * 存储唯一实例化的公共变量
 * 
 */
public class GlobalInfo {
    private static final String TAG = "GlobalInfo";

    private GlobalInfo() {
    };// 私有构造函数，禁止外部实例化

    /**
     * 数据库
     * 
     */
    public static DataProvider DataProvider = null;

    /**
     * 网路同步
     */
    public static SynchConfig SynchConfig = null;

    /**
     * 数据库版本
     */
    public static int VERSION_NUM;

    /**
     * 程序根上下文
     */
    public static Context ROOT_CONTEXT = null;

    /***** SP专用 *****/
    public static int SAFE_CUSTOMER_COUNT = 500;
    // 服务器系统时间
    public static String serverDateTime;

    // 判断是否刚启动APP还没登录时退出
    public static boolean isQuitCall = false;

    /**
     * 取得数据库实例
     * 
     * @param context
     * @return
     */
    public static DataProvider getDataProvider(Context context) {
        // Created only on the first call. Later calls return the same instance and ignore their
        // context, so VERSION_NUM keeps the version read at that moment.
        if (DataProvider == null) {
            int version = VersionUtil.getVersion(context);
            DataProvider = new DataProvider(context, version);
            VERSION_NUM = version;
        }

        return DataProvider;
    }

    /**
     * 获取SharedPreferences中备份的服务器系统时间
     * 
     * @param context
     * @return
     */
    public static String getServerTime(Context context) {
        SharedPreferences userInfo = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
        // Returns null when no server time has been saved yet, for example after
        // SharedPreferenceProvider.ClearnData has wiped "accountInfo".
        return userInfo.getString("serverTime", null);
    }

    /**
     * 保存服务器系统时间
     * 
     * @param context
     */
    public static void saveServerTime(Context context) {
        SharedPreferences userInfo = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfo.edit();
        // Writes whatever serverDateTime currently holds, so it must be assigned before this call;
        // commit writes synchronously.
        editor.putString("serverTime", GlobalInfo.serverDateTime);
        editor.commit();
    }

    /***
     * GlobalInfo 全局共享变量
     ***/
    public static User user;

    /**
     * 判断用户是否为SP
     * 
     * @param user
     * @return
     */
    public static boolean isSP(User user) {
        // The constant is on the left, so a null role yields false, but a null user throws
        // NullPointerException.
        if (User.USERROLE_SP.equals(user.role)) {
            return true;
        }
        return false;
    }

    /**
     * 判断SP用户的客户数是否达到安全上限
     * 
     * @param count
     * @return
     */
    public static boolean judgeSPCustomerLimits(int count) {
        // The limit is inclusive: with the default of 500, a count of 500 returns true and 499
        // returns false.
        return SAFE_CUSTOMER_COUNT <= count;
    }

    /**
     * 判断系统运行标记是否为初次运行
     * 
     * @param user
     * @return
     */
    public static boolean needInitDownload(User user) {
        // Trimming makes " 1 " count as true. A null needInitDownload throws NullPointerException,
        // because User does not restore this field from preferences.
        return "1".equals(user.needInitDownload.trim());
    }

    /**
     * 取出 selbeRex.mobile.android.apis.common.model.User 全局变量
     * 
     * @param mcontext
     *            调用GlobalInfo的Activity 变量
     * @return
     * @throws Exception
     * 
     */
    public static User getUser(Context mcontext) throws Exception {
        // A null context is swapped for ROOT_CONTEXT, but only ROOT_CONTEXT decides whether to
        // throw. The returned user can still be null if setUser was never called.
        if (mcontext == null) {
            mcontext = ROOT_CONTEXT;
        }

        if (ROOT_CONTEXT == null) {
            String msg = "the variables in the GlobalInfo is missed";
            Log.e(TAG, msg);
            throw new Exception(msg);
        }

        return user;
    }

    /**
     * 设置全局用户
     * 
     * @param user
     */
    public static void setUser(User user) {
        GlobalInfo.user = user;
    }

}
