/*
 * Keeps small per-user flags in the "online_flag" preferences file. onlineFlagUpdate stamps
 * today's date and CheckOnlineFlag compares that stamp with today, which is how
 * User.checkOnlineVerify decides whether an online login is allowed. CheckUserFlag remembers the
 * last user id and reports whether the same id is seen again. put and get give generic string
 * access to the same file, so they share its key space with those flags. ClearnData empties
 * "online_flag", "accountInfo" (the login data User saves) and "actual_download" in one pass.
 */
package selbeRex.mobile.android.apis.common.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import selbeRex.mobile.android.apis.util.DateUtil;

/** 
 * 用户偏好设置功能
 * 
 */

public class SharedPreferenceProvider {

    /**
     * 更新online标记
     * 
     * @param context
     */
    public static void onlineFlagUpdate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("online_flag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the day is stored, so any later check on the same calendar day matches.
        editor.putString("lastUpdateDate", DateUtil.getFormatTime("yyyy-MM-dd"));
        editor.commit();
    }

    /**
     * 检验online是否同步
     * 
     * @param context
     * @return
     */
    public static boolean CheckOnlineFlag(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("online_flag", Context.MODE_PRIVATE);
        String lastUpdateDate = sharedPreferences.getString("lastUpdateDate",
                DateUtil.getFormatTime(-1l, "yyyy-MM-dd"));
        Log.v("CheckOnlineFlag", "lastUpdateDate " + lastUpdateDate);
        String currDate = DateUtil.getFormatTime("yyyy-MM-dd");
        // The dates are compared as formatted text. A stamp written any time today returns true,
        // and one from an earlier day returns false.
        if (lastUpdateDate.equals(currDate)) {
            return true;
        }
        return false;
    }

    /**
     * 验证用户ID是否发生变化
     * 
     * @param context
     * @param userId
     * @return
     */
    public static boolean CheckUserFlag(Context context, String userId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("online_flag", Context.MODE_PRIVATE);
        String lastUserId = sharedPreferences.getString("lastUserId", null);
        // Returns true only when the stored id equals the given one. Otherwise it stores the new
        // id and returns false, so a second call with the same id returns true.
        if (lastUserId != null && lastUserId.equals(userId)) {
            Log.v("CheckOnlineFlag", "lastUserId " + lastUserId);
            return true;
        } else {
            Log.v("CheckOnlineFlag", "lastUserId null");
            // 保存当前的userid
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lastUserId", userId);
            editor.commit();
        }

        return false;
    }

    /**
     * 清除用户的偏好设置
     * 
     * @param context
     */
    public static void ClearnData(Context context) {
        SharedPreferences shp = context.getSharedPreferences("online_flag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        // Each file is cleared and committed separately, so a failure part-way leaves the earlier
        // files already emptied.
        editor.clear();
        editor.commit();
        // clear sharedpreference user login information
        shp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
        editor = shp.edit();
        editor.clear();
        editor.commit();
        shp = context.getSharedPreferences("actual_download", Context.MODE_PRIVATE);
        editor = shp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * 设置用户的偏好设置
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void put(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("online_flag", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        // Writes into "online_flag", so a key of "lastUpdateDate" or "lastUserId" would overwrite
        // the flags above. ClearnData also erases these values.
        sharedEditor.putString(key, value);
        sharedEditor.commit();
    }

    /**
     * 获取用户偏好设置数据
     * 
     * @param context
     * @param key
     * @return
     */
    public static String get(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("online_flag", Context.MODE_PRIVATE);
        // Returns null for a key that was never put or has since been cleared.
        return sharedPreferences.getString(key, null);
    }
}
