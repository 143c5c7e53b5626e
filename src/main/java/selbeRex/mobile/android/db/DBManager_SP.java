/*
 * Static query helpers over GlobalInfo.DataProvider. Methods that return a cursor leave it open,
 * so the caller must close it. Methods that return a value read the first row, close the cursor,
 * and return a default when there is no row.
 */
package selbeRex.mobile.android.db;

import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import selbeRex.mobile.android.apis.common.GlobalInfo;

import java.util.ArrayList;

public class DBManager_SP {

	/**
	 * When parentCode is null, every area at the given level is returned; otherwise only the
	 * children of that parent area.
	 */
	public static SQLiteCursor queryRegionItemsByLevel(int level,String parentCode){
		StringBuilder sb = new StringBuilder();
		sb.append("select areacode,areaname,org_level,pareacode from area ");
		sb.append(" where org_level=").append(level);
		if(parentCode != null){
		    sb.append("  and pareacode="+"'"+parentCode+"'");
		}
		sb.append(" order by areacode");
		return GlobalInfo.DataProvider.query(sb.toString());
	}
	
	public static SQLiteCursor queryChannels(){
		String sql = "select distinct ZHQD from HY_qud ";
		return GlobalInfo.DataProvider.query(sql);
	}

	
	/**
	 * Returns 0 when the query returns no cursor or no row.
	 */
	public static int getCustomerCount(){
		String sql = "select count(id) from customer";
		SQLiteCursor cursor = GlobalInfo.DataProvider.query(sql);
		int customer_count=0;
		if(cursor!=null&&cursor.moveToFirst()){
			customer_count = cursor.getInt(0);
			cursor.close();
		}
		return customer_count;
	}
	
	/**
	 * Only active settings are matched. The first row's value is returned, or null when there is
	 * none.
	 */
	public static String getSystemConfig(String config_name){
		SQLiteCursor cursor =GlobalInfo.DataProvider.query("select value from SYSTEMCONFIG where IsActive=1 and code='"+config_name+"'");
		String value = null;
		if(cursor != null){
			if(cursor.moveToNext()){
				value = cursor.getString(0);
			}
			cursor.close();
		}
		return value;
	}
	public static SQLiteCursor queryCustomer(String name, String id, String address,String channelId,String sel_region,boolean allCustomer) {
		StringBuilder sb = new StringBuilder(
				"SELECT NAME, CUSTOMER.ID AS _id, FAX AS VISITED, ADDRESS_LINE,ACTION_COUNT FROM CUSTOMER LEFT JOIN CUSTOMERCONTACT ON CUSTOMER.ID = CUSTOMERCONTACT.CUSTOMER_ID " +
				"left join " +
				"(select customer_id ,count(id) as ACTION_COUNT from HY_MARKET_ACTION_CUSTOMER group by customer_id) " +
				"as temp_customer_action_info on CUSTOMER.ID=temp_customer_action_info.customer_id "+
				"WHERE VALID=1 ");
		

		// hasQueryCondition records whether a condition already follows the leading AND, so each
		// later filter knows whether it needs its own AND.
		boolean hasQueryCondition = false;

		// Example: allCustomer is true and only address is given. One AND is added here, and since
		// no condition exists yet, ADDRESS_LINE LIKE follows it directly. With allCustomer true
		// and no filters, nothing is added.
		if ((name != null && name.length() > 0)
				|| (id != null && id.length() > 0)
				|| (address != null && address.length() > 0)) {
			sb.append(" AND ");
		} else {
			if (!allCustomer)
				sb.append(" AND ");
		}
		// When allCustomer is false, customers on an active route marked for today are left out.
		if (!allCustomer) {
			sb.append(" NOT EXISTS (SELECT * FROM routeCustomers WHERE routeCustomers.CUSTOMER_ID = CUSTOMER.ID AND routeCustomers.istoday=1 and routeCustomers.valid=1 )");
			hasQueryCondition = true;
		}

		// Single quotes are doubled so search text cannot break out of the SQL literal
		if (name != null && name.length() > 0) {
			if (hasQueryCondition) {
				sb.append(" AND ");
			}
			sb.append(" NAME LIKE '%" + name.replace("'", "''") + "%' ");
			hasQueryCondition = true;
		}

		if (id != null && id.length() > 0) {
			if (hasQueryCondition) {
				sb.append(" AND ");
			}
			sb.append("CODE = '" + id.replace("'", "''") + "' ");
			hasQueryCondition = true;
		}

		if (address != null && address.length() > 0) {
			if (hasQueryCondition) {
				sb.append(" AND ");
			}
			sb.append(" ADDRESS_LINE LIKE '%" + address.replace("'", "''") + "%'");
		}
		
		// channelId is used without a null check, so callers pass an empty string to skip the
		// channel filter.
		if (channelId.length() > 0) {
			sb.append(" AND ");
			sb.append(" CUSTOMER.LOCAL_LEVEL1_CODE in (select DictionaryItemID from HY_qud where ZHQD='"+channelId.replace("'", "''")+"' ) ");
		}

		// COLLATE LOCALIZED sorts names by the device locale rather than by raw byte order.
		sb.append(" order by NAME COLLATE LOCALIZED ASC ");

		Log.v("DBManager ", "sql = " + sb.toString());
		return GlobalInfo.DataProvider.query(sb.toString());
	}

	/**
	 * Takes its arguments by position: name, id, address, channel and region. The list needs at
	 * least five non-null elements, since toString() is called on each.
	 */
	public static SQLiteCursor queryCustomer(ArrayList arrayList,
			boolean allCustomer) {
		return queryCustomer(arrayList.get(0).toString(), arrayList.get(1)
				.toString(), arrayList.get(2).toString(), arrayList.get(3).toString(),arrayList.get(4).toString(), allCustomer);
	}
	
	
	/**
	 * Returns one row for each valid product and valid unit-of-measure pair, so a product with
	 * several units appears several times. The price and SKU columns are constant placeholders
	 * filled in by the query itself.
	 */
	public static SQLiteCursor getProductLists(){
		String sql = "SELECT T2.ID, t2.CODE, SHORT_DESCRIPTION, Taste_ID, Volume_ID, Concentration_ID,Package_ID, " +
				"DENOMINATOR,0 as PIECE_PRICE, 0 as lowest_piece_price, '' as sku_type, 0 as master_sku , T2.ean_code " +
				"  FROM PRODUCT T2 " +
				" INNER JOIN PRODUCT_UOMS ON T2.ID = PRODUCT_UOMS.PRODUCT_ID " +
				" WHERE  PRODUCT_UOMS.VALID = 1 and t2.valid=1 " +
				"ORDER BY T2.CODE DESC";
		Log.v("getCustomerList product list ", sql);
        SQLiteCursor cursor = GlobalInfo.DataProvider.query(sql);
        Log.v("finish querying ", "" + System.currentTimeMillis());
        return cursor;
	}
}
