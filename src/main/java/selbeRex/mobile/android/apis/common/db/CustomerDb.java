/*
 * Looks up one visit's sync status in the sync_status table through the app's DataProvider, and
 * returns it as an int for picking the customer's sync icon.
 */
package selbeRex.mobile.android.apis.common.db;

import android.database.Cursor;

import selbeRex.mobile.android.application.App;

public class CustomerDb {

    /**
     * 判断客户同步图标
     * 
     * @param visitId
     * @return
     */
    public static int getSyncVisitType(String visitId) {
        // Stays 0 when no row matches. If several rows match, the last one read wins.
        int intType = 0;
        // 转义单引号，防止SQL注入
        String escapedId = visitId == null ? null : visitId.replace("'", "''");
        String syncStatusSql = "Select status from sync_status where key_id='" + escapedId + "'";
        Cursor cursorData = App.getDataProvider().query(syncStatusSql);
        while (cursorData.moveToNext()) {
            intType = cursorData.getInt(0);
        }
        cursorData.close();
        return intType;

    }

}
