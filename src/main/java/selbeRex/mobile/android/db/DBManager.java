/*
 * Static helpers that build SQLite statements as strings, run them through the shared data
 * provider held in GlobalInfo (a few calls go through App.getDataProvider() instead), and return
 * either the raw cursor or a value read from it. Methods that return an SQLiteCursor leave it
 * open, so the caller must close it; methods that return a count, string, list or set read the
 * rows and close the cursor themselves. Write helpers that change customer, contact or review rows
 * set DIRTY to 1 on them. The two pending-value readers delete the row they have just read, so a
 * second call for the same keys returns an empty string. Only getVisitPlan and getVisitDate are
 * instance methods; every other member is static.
 */
package selbeRex.mobile.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.apis.util.StringUtil;
import selbeRex.mobile.android.application.App;
import selbeRex.mobile.android.model.GiftProduct;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 *  @description 数据层访问管理类
 */
public class DBManager
{
	

	/**
	 * 获取客户清单中产品总数
	 * @return 产品总数
	 */
	public static int getCustomerListCount(String CUSTOMER_PDTLIST_ID)
	{
		// Only the first string fragment has a trailing space, so the pieces must be kept in this
		// order when the query is edited.
		String sql = "SELECT " 
				   + "COUNT(T1.PRODUCT_ID)"
				   + "FROM CUSTOMER_PROD_LIST_ITEMS T1 "
				   + "INNER JOIN PRODUCT T2 ON T1.PRODUCT_ID = T2.ID "
				   + "INNER JOIN PRODUCT_UOMS ON T2.ID = PRODUCT_UOMS.PRODUCT_ID "
                   + "WHERE T1.VALID = 1 AND PRODUCT_UOMS.VALID = 1";
        
		// The id is pasted in as SQL text rather than bound, so it must already be a plain number
		// for the statement to parse.
		sql += " AND CUSTOMER_PRODUCT_LIST_ID = " + CUSTOMER_PDTLIST_ID;
		sql += " ORDER BY T1.PRODUCT_ID ASC" ;
	
        // Stays 0 if the query returns no row.
        int countNum = 0;
        SQLiteCursor cursor = (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
        // The loop keeps the value of the last row it reads; an aggregate without GROUP BY gives a
        // single row.
        while(cursor.moveToNext())
        {
        	countNum = cursor.getInt(0);
        } 		
        cursor.close();        
        return countNum;
        
	}
	
	/**
	 * Fills the caller's maps with code-to-name pairs for the brands and forms whose category
	 * column matches categoryCode; the two tables spell that column differently (category_Code and
	 * categorie_code).
	 */
	public static void setFilterOptionByCategory(String categoryCode,HashMap<String, String> brands, HashMap<String, String> forms){
//		filter by brand
		String sqlBrand="select code, name from brand where category_Code = '"+categoryCode+"'";
		// A null map is swapped for a fresh local one, so the loop below never hits a null map.
		HashMap<String, String> brands1=brands!=null?brands:new HashMap<String, String>();
		SQLiteCursor cusor = (SQLiteCursor)GlobalInfo.DataProvider.query(sqlBrand);
        while (cusor.moveToNext())
        {
        	 String code=cusor.getString(0);
             String name=cusor.getString(1);
             // Because codes are map keys, a later row with the same code replaces the earlier
             // name.
             brands1.put(code,name);
        }
        cusor.close();	
		
//		filter by form
		String sqlForm = "select code, name from form where categorie_code = '"+categoryCode+"'";
		// Same null handling as the brand map above.
		HashMap<String, String> forms1=forms!=null?forms:new HashMap<String, String>();
		SQLiteCursor cusorForm = (SQLiteCursor)GlobalInfo.DataProvider.query(sqlForm);
        while (cusorForm.moveToNext())
        {
        	 String code=cusorForm.getString(0);
             String name=cusorForm.getString(1);
             forms1.put(code,name);
        }
        cusorForm.close();	
       
	}
	
	public static void setFilterOptionByBrand(String brandCode,HashMap<String, String> category, HashMap<String, String> forms){
	}
	
	public static void setFilterOptionByForm(String formCode,HashMap<String, String> category, HashMap<String, String> brands){
	}
	
	public static SQLiteCursor getCategoryList()
	{
		// Categories come back sorted by code; the brand and form lists below have no ORDER BY, so
		// their order is whatever SQLite returns.
		return (SQLiteCursor) GlobalInfo.DataProvider.query("SELECT CODE, NAME FROM CATEGORY order by code");
	}

	public static SQLiteCursor getBrandList()
	{
		return (SQLiteCursor) GlobalInfo.DataProvider.query("SELECT CODE, NAME FROM BRAND");
	}
	
	public static SQLiteCursor getFormList()
	{
		return (SQLiteCursor) GlobalInfo.DataProvider.query("SELECT CODE, NAME FROM FORM");
	}
	

	/**
	 * 获取销售线路客户的详细信息
	 */
	public static SQLiteCursor getCustomerDetail(long customerID)
	{
		// T1.ID is aliased to _ID so the cursor can feed Android cursor adapters, which need an
		// _id column. The left joins keep the customer row even when it has no contact, route,
		// dictionary or sales row; those columns are then null. Two columns are both named
		// SALES_SUM (current and last month), so read them by index rather than by name.
		String sql = "SELECT T1.ID AS _ID, t1.NAME, SLOG_CODE, ADDRESS_LINE, TELEPHONE, FAX, E_MAIL, org_id, " +
				"MEASURE_PROFILE_ID, CUSTOMER_PRODUCT_LIST_ID, IDENTITY1, IDENTITY2," +
				"LOCAL_LEVEL1_CODE,t3.name as channelName,t1.Code,T1.REGION_ID,MS.SALES_SUM,LMS.SALES_SUM,R.FREQUENCE" +
				"  FROM CUSTOMER T1"+
				"  left join dictionaryitems t3 on t1.LOCAL_LEVEL1_CODE=t3.dictionaryitemid " +
				" Left JOIN CUSTOMERCONTACT T2 ON T1.ID=T2.CUSTOMER_ID " +
				" Left JOIN routeCustomers R ON T1.ID=R.CUSTOMER_ID " +
				"Left JOIN Customer_Month_Sales MS ON T1.ID=MS.ID "+
				"Left JOIN Customer_LastMonth_Sales LMS ON T1.ID=LMS.ID "+
				"WHERE T1.ID = " + customerID;
		// The caller owns the returned cursor and must close it.
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}
	
	public static SQLiteCursor getCustomerDetailSP(long customerID)
	{
		// Same column layout as getCustomerDetail up to REGION_ID, but the two sales figures come
		// straight from CUSTOMER columns, and the route and sales tables are not joined.
		String sql = "SELECT T1.ID AS _ID, t1.NAME, SLOG_CODE, ADDRESS_LINE, TELEPHONE, FAX, E_MAIL, org_id, " +
				"MEASURE_PROFILE_ID, CUSTOMER_PRODUCT_LIST_ID, IDENTITY1, IDENTITY2," +
				"LOCAL_LEVEL1_CODE,t3.name as channelName,t1.Code,T1.REGION_ID,T1.MONTH_SALES,T1.LAST_MONTH_SALES" +
				"  FROM CUSTOMER T1"+
				"  left join dictionaryitems t3 on t1.LOCAL_LEVEL1_CODE=t3.dictionaryitemid " +
				" Left JOIN CUSTOMERCONTACT T2 ON T1.ID=T2.CUSTOMER_ID " +
				"WHERE T1.ID = " + customerID;
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

	public static String getCustomerReview(long customerID)
	{
		// If several review rows exist for the customer, the loop below keeps the last one read;
		// with no row the method returns null.
		String sql = "SELECT CallResult FROM CUSTOMERCALLREVIEW WHERE CUSTOMERID = " + customerID;
		String review = null;
		SQLiteCursor cursor = (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
		while (cursor.moveToNext())
		{
			review = cursor.getString(0);
		}
		cursor.close();
		return review;
	}

	public static void updateCustomerLocation(String customerID,double longitude,double latitude)
	{
		// Longitude goes into IDENTITY1 and latitude into IDENTITY2, the same columns getVisitLine
		// and getCustomerDetail read back. Doubles are turned into text by Java string
		// concatenation.
		String sql = "UPDATE CUSTOMER SET IDENTITY1 = " + longitude + " , IDENTITY2 = "+ latitude
				   + " , DIRTY = 1 WHERE ID = " + customerID;

		Log.v("update customer ", "sql = " + sql);
		GlobalInfo.DataProvider.execute(sql);
	}
	
	public static SQLiteCursor getKpiInfo(String measure_profile_id, String SEQUENCE_P,String measureListId){
		
		// Builds the measure_list filter: a real id gives " and measure_list  = 5" for "5", while
		// null or "-1" gives a match on the empty string.
		StringBuffer measureListSql = new StringBuffer(" and measure_list ");
		if(measureListId !=null&&!measureListId.equals("-1"))
			measureListSql.append(" = ")
			.append(measureListId);
		else
			measureListSql.append(" = '' ");
		
		// An empty SEQUENCE_P is written as the SQL literal '' so the comparison stays valid; any
		// other value is pasted in as is. Rows are returned in ascending SEQUENCE order.
		String sql = "SELECT MEASURE_PROFILE_ID,MEASURE_ID, NAME, ANSWER_TYPE, PAGETYPE, SEQUENCE, SEQUENCE_P, SHORT_NAME, REQUIRED, FORCED_PHOTO"
					+" FROM  "	
					+"\tMEASUREPROFILEDETAIL as DETAIL INNER JOIN MEASURE ON MEASURE.ID=DETAIL.MEASURE_ID "
					+ " WHERE DETAIL.[VALID] = 1 AND MEASURE.[VALID] = 1 "
					+ " AND MEASURE_PROFILE_ID = " + measure_profile_id + " AND SEQUENCE_P = " + ("".equals(SEQUENCE_P)?"''":SEQUENCE_P)+measureListSql.toString()
					+ " ORDER BY SEQUENCE ASC";
		
		Log.v("getKpiInfo sql ", sql);
		
		// The caller owns the returned cursor.
		return (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
	}
	
	public static SQLiteCursor getKpiSequenec_p(String measure_profile_id, String measure_list_id,String userId)
	{
		// Same measure_list filter rule as getKpiInfo, so both methods see the same set of
		// measures for a given profile and list.
		StringBuffer measureListSql = new StringBuffer(" and measure_list ");
			if(measure_list_id !=null&&!measure_list_id.equals("-1"))
				measureListSql.append(" = ")
				.append(measure_list_id);
			else
				measureListSql.append(" = '' ");
			
		// One row per SEQUENCE_P value with the number of valid measures in it.
		String sql = "select sequence_p,count(measure_id) from MEASUREPROFILEDETAIL AS DETAIL " 
				+ "INNER JOIN MEASURE ON  DETAIL.[MEASURE_ID] = MEASURE.ID "
				+ "where DETAIL.[VALID] = 1 AND MEASURE.[VALID] = 1 and  DETAIL.[measure_profile_id] = " + measure_profile_id 
				+ " "+measureListSql.toString()+" group by sequence_p" ;
		
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}
	
	public static SQLiteCursor getMeasurePhotoType(String measureID)
	{
		String sql = "SELECT PHOTO_TYPE FROM MEASURE WHERE ID = " + measureID;
		return (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
	}

	public static SQLiteCursor getMeasureDetail(String measure_id)
	{
		// Only valid detail rows are returned, in ascending ID order.
		return (SQLiteCursor) GlobalInfo.DataProvider.query("SELECT MEASURE_ID, DETAILS, ID FROM MEASUREDETAIL WHERE MEASURE_ID = " + measure_id + " AND VALID = 1 ORDER BY ID ASC");
	}
	
	/**
	 * 根据measure_detail_id检索以前是否有保存着的内容，存在则读取后删除该记录
	 */
	public static String getMeasureDetailContent(String measure_detail_id, String visitID)
	{
		// visitID and measure_detail_id are pasted in unquoted, so both must be numeric text.
		String sql = "select hit_miss, text, value from pending_measuretransaction where visit_id = " + visitID + " and measure_detail_id = " + measure_detail_id;
		// Returned unchanged when no pending row exists.
		String content = "";
		boolean existRecord = false;
		String choice = null;
		SQLiteCursor cursor = (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
		
		while(cursor.moveToNext())
		{
			choice = cursor.getString(0);
			String text = cursor.getString(1);
			String value = cursor.getString(2);
			Log.v("getMeasureDetailContent", "choice = " + choice + " text = " + text + " value = " + value);
			
			// Priority: a non-null hit_miss wins, then a non-empty text, then a non-null value.
			// With hit_miss null, text "" and value "3", the result is "3".
			if(choice != null)
			{
				content = choice;
			}
			else if(text != null && !"".equals(text))
			{
				content = text;
			}
			else if(value != null)
			{
				content = value;
			}
			
			// With several rows, content ends up holding the value from the last row read.
			existRecord = true;
		}
		cursor.close();

		// The pending row is consumed: it is read once and then removed, so a later call for the
		// same visit and detail returns "" unless something has written it again.
		if (existRecord)
		{
			String deleteSql = "delete from pending_measuretransaction where visit_id = " + visitID + " and measure_detail_id = " + measure_detail_id;
			Log.v("delete existing record", deleteSql);
			GlobalInfo.DataProvider.execute(deleteSql);
		}

		return content;
		
	}

	public static SQLiteCursor getMeasureList(String measure_profile_id)
	{
		// Lists the distinct measure lists of a profile that the logged-in user may see, through
		// the user's roles. It reads GlobalInfo.user.UserID, so a user must be set before this is
		// called.
		String sql = "select measure_list, dictionaryItems.name from measureprofiledetail"
				+" left join dictionaryItems on measureprofiledetail.[MEASURE_LIST]= dictionaryItems.[DictionaryItemID] "
				+" inner join measure_profile_role on  measure_profile_role.measure_details_id = measureprofiledetail.ID"
				+" inner join sys_user_roles on sys_user_roles.role_no = measure_profile_role.group_id"
				+" where measure_profile_id = "+measure_profile_id
				+" and user_id = "+GlobalInfo.user.UserID
				+" and measureprofiledetail.valid = 1 "
				+" group by measure_list, dictionaryItems.name"
				+" order by measure_list ";
		Log.v("getMeasureList", sql);
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

	
	/*获取拜访路线*/
	public static SQLiteCursor getVisitLine(String queryDate)
    {
		SQLiteCursor cursor = null;
		// A null date means today's route: rows flagged isToday=1, in route sequence order.
		if(queryDate==null){
			String sql = "SELECT DISTINCT NAME, T1.CUSTOMER_ID AS _id, FAX, ADDRESS_LINE," +
					" VISITED, IDENTITY1, IDENTITY2, ROUTE_NUMBER,ACTION_COUNT" +
					" FROM ROUTECUSTOMERS T1" +
					" INNER JOIN CUSTOMER T2 ON T1.CUSTOMER_ID=T2.ID " +
					" INNER JOIN CUSTOMERCONTACT T3 ON T1.CUSTOMER_ID=T3.CUSTOMER_ID "+
					" left join (select customer_id ,count(id) as ACTION_COUNT " +
					" from HY_MARKET_ACTION_CUSTOMER group by customer_id) as temp_customer_action_info " +
					" on t1.customer_id=temp_customer_action_info.customer_id " +
					" WHERE t1.isToday=1 AND T1.VALID = 1 AND T2.valid = 1 ORDER BY t1.sequence";
			Log.v("visit line sql", sql);
			cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		}else{
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
	        // The date string must match this pattern exactly; only the weekday of the parsed date
	        // is used.
	        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date d = null;
			try {
				d = format.parse(queryDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
	        calendar.setTime(d);
	        // Calendar numbers days from Sunday=1 to Saturday=7; subtracting 1 gives Monday=1, and
	        // Sunday, which becomes 0, is remapped to 7. A Wednesday (DAY_OF_WEEK 4) gives route
	        // 3.
	        int route_number = calendar.get(Calendar.DAY_OF_WEEK) - 1;
	        if (route_number == 0)
	        {
	            route_number = 7;
	        }
			// Unlike the today branch, this one leaves out ROUTE_NUMBER, keeps only rows with
			// isToday=0 and sorts by name with the LOCALIZED collation instead of by sequence.
			String sql = "SELECT DISTINCT NAME, T1.CUSTOMER_ID AS _id, FAX, ADDRESS_LINE," +
					" VISITED, IDENTITY1, IDENTITY2,ACTION_COUNT" +
					" FROM ROUTECUSTOMERS T1" +
					" INNER JOIN CUSTOMER T2 ON T1.CUSTOMER_ID=T2.ID " +
					"INNER JOIN CUSTOMERCONTACT T3 ON T1.CUSTOMER_ID=T3.CUSTOMER_ID "+
					"left join (select customer_id ,count(id) as ACTION_COUNT from HY_MARKET_ACTION_CUSTOMER group by customer_id) as temp_customer_action_info "+
					"on t1.customer_id=temp_customer_action_info.customer_id "+
					"WHERE ROUTE_NUMBER = " + route_number + " AND T1.VALID = 1 AND T2.valid = 1 and t1.isToday=0 " +
					"ORDER BY NAME COLLATE LOCALIZED ASC";
			Log.v("visit line sql", sql);
			cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		}
        return cursor;
    }

	/*获取未提交的产品订单信息*/
	public static SQLiteCursor getPendingOrder(String visitID)
	{
		// Only pending order rows whose CREATED_DATE equals today's date in yyyy-MM-dd form are
		// returned, so lines saved on earlier days are ignored.
		String date = DateUtil.getFormatTime("yyyy-MM-dd");
		String sql = "SELECT PRODUCT_ID, CASE_NUM, EACH_NUM "
				   + "FROM PENDING_ORDER WHERE VISITID = " + visitID + " AND CREATED_DATE = '"+ date +"'";

		return (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
	}

	// 检索从未提交过的拜访信息
	public static SQLiteCursor getPendingVisit(String customerID)
    {
		
		// Restricted to the logged-in user through GlobalInfo.user.UserID.
		String sql = "SELECT VISITID, STARTDATE FROM PENDING_VISIT WHERE CUSTOMERID = " + customerID
				   + " AND USERID = " + GlobalInfo.user.UserID;

		return (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
    }
	
    // 显示每日拜访计划
	public SQLiteCursor getVisitPlan(Date date)
	{
		// Formats the day as yyyy-MM-dd and the following day the same way, so BETWEEN covers the
		// whole day and also the string for the next day itself.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The calendar is the formatter's own, so both strings use the same time zone and calendar
        // rules.
        Calendar calendar = format.getCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        String endTime = format.format(calendar.getTime());

		return (SQLiteCursor) GlobalInfo.DataProvider.query("SELECT NAME FROM VISITPLAN T1 "
				+ "INNER JOIN CUSTOMER T2 "
				+ "ON T1.CUSTOMERID=T2.ID "
				+ "WHERE PLANTIME between '" + format.format(date) + "' and '"+endTime+"' "
				+ "and T1.ISACTIVE='True' ORDER BY SEQUENCE");
	}
	
	// 显示 计划日期
	public SQLiteCursor getVisitDate()
	{
		// One row per distinct PLANTIME with the number of plans on it, earliest first.
		return (SQLiteCursor) GlobalInfo.DataProvider.query("SELECT PLANTIME,count(*) FROM VISITPLAN GROUP BY PLANTIME ORDER BY PLANTIME ASC");
	}

	/*显示客户订单信息*/
	public static SQLiteCursor queryOrderLine(String order_id)
	{
		// The order number is compared as a quoted string.
		String sql = "SELECT CUSTOMER_ID, ORDER_NO, TOTAL_AMOUNT, TOTAL_QUANTITY, ORDER_DATE FROM ORDERHEADER " +
				"WHERE ORDER_NO = '" + order_id + "'";
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

	/*显示 订单产品*/
	public static SQLiteCursor queryOrderPdts(String order_id)
	{
        StringBuffer sql=new StringBuffer();
        
        // Columns 4 to 8 (line id, product, promotion, own product, GUID) let the caller match
        // lines back to ORDERLINE; the left join to PRODUCT_UOMS keeps a line even when the
        // product has no unit row.
        sql.append( " SELECT SHORT_DESCRIPTION, OL.UOM_CODE, QUANTITY_ORDERED,DENOMINATOR," +
                "OL.id,OL.PRODUCT_ID,OL.PROMOTION_ID,OL.OWN_PRO_ID,OL.GUID FROM ORDERLINE OL " );
        sql.append(" INNER JOIN PRODUCT ON OL.PRODUCT_ID = PRODUCT.ID  "
                + " "
        		+ " left JOIN PRODUCT_UOMS PU ON PRODUCT.ID=PU.PRODUCT_ID "
                + " where ol.order_NO='"+order_id+"' order by OL.promotion_id,OL.own_pro_id,ol.product_id ");
		Log.v("order line query", sql.toString());
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql.toString());
	}

	/*根据服务的开始时间 以及结束时间 和 客户名称(模糊)显示对应的所有订单*/
	public static SQLiteCursor queryOrder(String customerName, String startTime, String endTime)
	{
		StringBuilder		sql = new StringBuilder();
		// Both bounds are exclusive and compared as strings. The end date gets " 23:59:59"
		// appended, so orders from its whole day are included except that final second; the start
		// bound excludes an order stamped exactly at startTime.
		sql.append("order_date > '" + startTime + "' AND order_date < '"+endTime+" 23:59:59'");

		if (customerName != null && customerName.length() > 0)
		{
			// escapeSql doubles single quotes so a name containing one stays inside the LIKE
			// literal.
			sql.append(" AND CUSTOMER_ID IN (SELECT ID FROM CUSTOMER WHERE NAME LIKE '%" + escapeSql(customerName) + "%')");
		}

		// ORDER_NO is aliased to _id for cursor adapters; newest orders come first.
		String sqlHeader = "SELECT ORDER_NO AS _id, NAME, ORDER_DATE, TOTAL_QUANTITY AS TOTAL, REQ_DELIVERY_DATE,ORDERTYPE,ORDERHEADER.STATUS,ORDERHEADER.VISIT_ID FROM " +
	            "ORDERHEADER INNER JOIN CUSTOMER ON ORDERHEADER.CUSTOMER_ID = CUSTOMER.ID " + "WHERE " + sql.toString() + " order by order_date desc";
		Log.v("queryOrder", "sqlHeader = " + sqlHeader);
		return (SQLiteCursor)GlobalInfo.DataProvider.query(sqlHeader);
	}

	
	public static SQLiteCursor queryCustomer(ArrayList arrayList, boolean allCustomer)
	{
		// Positions are fixed: index 0 is the name, 1 the code, 2 the address. Each element has
		// toString() called on it.
		return queryCustomer(arrayList.get(0).toString(), arrayList.get(1).toString(),
				arrayList.get(2).toString(), allCustomer);

	}

	/*根据客户姓名 地址 ID 查看 客户*/
	public static SQLiteCursor queryCustomer(String name, String id, String address, boolean allCustomer)
	{
		// FAX is returned under the alias VISITED, the same slot name getVisitLine uses, so both
		// cursors can feed the same list layout.
		StringBuilder sb = new StringBuilder("SELECT NAME, CUSTOMER.ID AS _id, FAX AS VISITED, ADDRESS_LINE,ACTION_COUNT FROM CUSTOMER LEFT JOIN CUSTOMERCONTACT ON CUSTOMER.ID = CUSTOMERCONTACT.CUSTOMER_ID " +
				" left join (select customer_id ,count(id) as ACTION_COUNT " +
				" from HY_MARKET_ACTION_CUSTOMER group by customer_id) as temp_customer_action_info " +
				" on CUSTOMER.ID=temp_customer_action_info.customer_id "			+
				"WHERE VALID=1 ");

		// Tracks whether a condition has already been written after WHERE VALID=1, so each later
		// one is joined with AND.
		boolean hasQueryCondition = false;
		// Writes the AND that joins the first added condition to VALID=1. Nothing is appended only
		// when all three filters are empty and allCustomer is true, because then no condition
		// follows.
		if((name == null || name.length() <= 0) && (id == null || id.length() <= 0) && (address == null || address.length() <= 0))
		{
			if(!allCustomer)
			{
				sb.append(" AND ");
			}
		}
		else
		{
			sb.append(" AND ");
		}

		// 只查询不在今日线路中的客户
		if(!allCustomer)
		{
			// For a limited search this clause is the first condition, which is why the method
			// sets the flag right after it.
			sb.append(" NOT EXISTS (SELECT * FROM routeCustomers WHERE routeCustomers.CUSTOMER_ID = CUSTOMER.ID AND routeCustomers.istoday=1 and routeCustomers.valid=1 )");
			hasQueryCondition = true;
		}

		// Trace with allCustomer=true and only a name: the else branch above already wrote " AND
		// ", the flag is still false, so the name clause is added with no second AND.
		if (name != null && name.length() > 0)
		{
			if(hasQueryCondition)
			{
				sb.append(" AND ");
			}

			sb.append(" NAME LIKE '%" + escapeSql(name) + "%' ");
			hasQueryCondition = true;
		}

        if (id != null && id.length() > 0)
        {
        	if(hasQueryCondition)
        	{
        		sb.append(" AND ");
        	}

            sb.append("CODE = '" + escapeSql(id) + "' ");
            hasQueryCondition = true;
        }
        // Address is the last possible condition, so the flag is not updated after it.
        if (address != null && address.length() > 0)
        {
        	if(hasQueryCondition)
        	{
        		sb.append(" AND ");
        	}
        	
            sb.append(" ADDRESS_LINE LIKE '%" + escapeSql(address) + "%' ");
        }

        	// The LOCALIZED collation sorts names by the device locale.
        	sb.append(" order by NAME COLLATE LOCALIZED ASC ");
        Log.v("DBManager ", "sql = " + sb.toString());
        return (SQLiteCursor) GlobalInfo.DataProvider.query(sb.toString());
	}

	/**
	 * fetch messages from the database
	 */
	//消息模块
	public static SQLiteCursor getMessages(String code)
	{
        // Only messages whose type is a dictionary item under the Message_Down code are returned,
        // because of the inner join.
        String sql = "SELECT O.ID as _id,O.CONTENT AS CONTENT," +
            "O.NAME AS ONAME,D.NAME AS DNAME,O.START_TIME AS START_TIME,O.Message_Title AS Message_Title FROM OUT_MESSAGE O " +
            "INNER JOIN DICTIONARYITEMS D " +
            "ON O.MESSAGE_TYPE=D.DictionaryItemID " +
            "AND DICTIONARYCODE='Message_Down'";

		// A type filter is added as a WHERE after the join condition; null or empty code returns
		// every type.
		if (code != null && code.length() > 0)
		{
		    sql += " where MESSAGE_TYPE='" + code + "'";
		}
		// Highest ID first.
		sql += " ORDER BY ID DESC";
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

	/**
	 * fetch unread messages from OUT_MESSAGE
	 */
	public static int getUnreadMessageNum()
	{
		String sql = "SELECT * FROM OUT_MESSAGE WHERE READED = 0";
		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		// Counts rows by loading the full result into the cursor; getUnreadMessage below gives the
		// same number.
		int unreadNum = cursor.getCount();
		cursor.close();
		return unreadNum;
	}

	// 显示所有消息
	public static String getAllMessages()
	{
		StringBuffer content = new StringBuffer();
		String sql = "SELECT CONTENT FROM OUT_MESSAGE";
		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		// Numbering starts at 1. No separator is added between entries, so contents "a" and "b"
		// give "1. a2. b".
		int i = 1;
		while (cursor.moveToNext())
		{
			content.append(i + ". ");
			content.append(cursor.getString(0));
			i += 1;
		}
		cursor.close();
		return content.toString();
	}

	// 显示未读消息
    public static int getUnreadMessage()
	{
		String sql = "SELECT CONTENT FROM OUT_MESSAGE WHERE READED = 0";
		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		int num = cursor.getCount();
		cursor.close();
		return num;
	}

    // 取得某条消息的详细内容
	public static SQLiteCursor getMessagesDetail(String id)
	{
		String sql = "SELECT CONTENT,NAME,ID as _id,READED,START_TIME,STOP_TIME,MESSAGE_TYPE FROM OUT_MESSAGE WHERE ID = " + id;
		// This one reads through App.getDataProvider() rather than GlobalInfo.DataProvider.
		return (SQLiteCursor) App.getDataProvider().query(sql);
	}

    // 修改消息的阅读状态
	public static void modifyMessageState(String messageId, int state)
	{
		// Both values are pasted in as SQL text, so messageId must be numeric text.
		String sql = "UPDATE OUT_MESSAGE SET READED=" + state + " WHERE ID = " + messageId;
		GlobalInfo.DataProvider.execute(sql);
	}

	// 获取所有移动端用户
	public static SQLiteCursor getMobileUsers()
	{
		String sql = "SELECT USERNAME as _uname,USERID as _id FROM MOBILEUSER";
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

    // 发送消息
    public static void sendMessage(Object[] data)
    {
        // The five bound values fill the first five columns in table order; the sixth column is
        // always set to 1.
        String sql = "INSERT INTO IN_MESSAGE VALUES(?,?,?,?,?,1)";
        GlobalInfo.DataProvider.execute(sql, data);
    }

    /** Positional: type id, text, id of the queued message. */
    public static void updateMessage(Object[] data)
    {
        String sql = "UPDATE IN_MESSAGE SET MESSAGE_TYPE = ?, CONTENT = ? WHERE GUID = ?";
        GlobalInfo.DataProvider.execute(sql, data);
    }

    //显示可供选择的Photo type
    public static SQLiteCursor getPhotoType()
    {
    	String sql = "SELECT * FROM DICTIONARYITEMS WHERE DICTIONARYCODE = 'Photo_Type' order by rating";
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }
    
    //插入拜访评论
    public static void insertCallReview(Object[] data)
    {
    	// A fresh UUID is generated per call and written into GUID as a literal.
    	String uuid = StringUtil.getUUID();
    	// data must hold five values in this order: visit id, customer id, call result, call date,
    	// id. DIRTY is fixed at 1.
    	String sql = "INSERT INTO CustomerCallReview(VISIT_ID,CUSTOMERID,CALLRESULT,CALLDATE,DIRTY,GUID,ID) VALUES(?,?,?,?,1,'" + uuid + "',?)";

    	GlobalInfo.DataProvider.execute(sql , data);
    }
    
    //更新/保存 最后一次拜访信息
    public static void updateCallReviewLastTime(Object[] data)
    {
    	// data[0] is the customer id, data[1] the call date, data[2] the call result; the insert
    	// binds them in that order.
    	String querySql = "SELECT * FROM CUSTOMERCALLREVIEW_LASTTIME WHERE CUSTOMERID = " + data[0];
    	SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(querySql);
    	int num = cursor.getCount();
    	
    	// No existing row for the customer means insert; otherwise update the one that exists.
    	if(num == 0)
    	{
    		String insertSql = "INSERT INTO CUSTOMERCALLREVIEW_LASTTIME(CUSTOMERID,CallDate,CallResult) " +
    							"VALUES(?,?,?)";
    		
        	GlobalInfo.DataProvider.execute(insertSql , data );
    	}
    	else
    	{
    		String updateSql = "UPDATE CUSTOMERCALLREVIEW_LASTTIME SET CallDate = ? , CallResult = ? WHERE CUSTOMERID = ?";
    		// The UPDATE puts the customer id last, so the array is reordered to match its
    		// placeholders.
    		GlobalInfo.DataProvider.execute(updateSql, new Object[]{data[1], data[2], data[0]});
    	}
    	
    	// The cursor stays open until after the write.
    	cursor.close();
    }
    
    //显示消息类型
    public static SQLiteCursor getMessageType(String msgType)
    {
    	// REPLACE INTO overwrites a row with the same key rather than adding a duplicate.
    	String sqs = "replace into DICTIONARYITEMS(DictionaryItemID ,name,DICTIONARYCODE) values(?,?,?)";
		// Counts items already stored under the given dictionary code.
		String cc = App.getDataProvider().executeScalar("select count (0) from DICTIONARYITEMS where DICTIONARYCODE = ? ", new String[] {msgType});
		try{
			int ccc=Integer.valueOf(cc);
			// Two fixed items, ids 12000 and 12001, are seeded only when the code has no items
			// yet. If the count cannot be parsed, the exception is swallowed and nothing is
			// seeded.
			if(ccc<=0) {
				App.getDataProvider().execute(sqs, new String[] {"12000","婚假",msgType});
				App.getDataProvider().execute(sqs, new String[] {"12001","病假",msgType});
			}
		}catch (Exception e) {
		}
    	// Items are returned with their id as _id for cursor adapters.
    	String sql = "SELECT DictionaryItemID as _id,name FROM DICTIONARYITEMS " +
    			"WHERE DICTIONARYCODE = '"+msgType+"'";
    	return (SQLiteCursor)App.getDataProvider().query(sql);
    }
    
    //修改联系人前备份
    public static void insertCustomerContactModify(String id)
    {
    	// Copies the customer's current contact rows into the _MODIFIED table before they are
    	// edited; it depends on both tables having the same columns in the same order, since
    	// SELECT * is used.
    	String sql = "INSERT INTO CUSTOMERCONTACT_MODIFIED SELECT * FROM CUSTOMERCONTACT WHERE CUSTOMER_ID=" + id;
    	GlobalInfo.DataProvider.execute(sql);
    }
    
    //保存联系人修改
    public static void modifyCustomerContact(Object[] data)
    {
    	// data must bind six values in order: slogan code, telephone, address, e-mail, fax,
    	// customer id. DIRTY is set to 1.
    	String sql = "UPDATE CUSTOMERCONTACT SET SLOG_CODE=?,TELEPHONE=?,ADDRESS_LINE=?,E_MAIL=?," +
    			"FAX=?,DIRTY=1 WHERE CUSTOMER_ID=?";
    	GlobalInfo.DataProvider.execute(sql, data);
    }
    
    //把添加的客户信息保存在CUSTOMER_MODIFIED表中
    public static void addCustomer(Object[] data)
    {
    	String uuid = StringUtil.getUUID();
    	
    	// data binds seven values: id, the two location values, code, name, level-1 code and
    	// region id. valid is always '1', dirty 1, ORG_ID comes from the logged-in user, and UUID
    	// is fresh per call.
    	String sql = "INSERT INTO CUSTOMER_MODIFIED (ID,IDENTITY1,IDENTITY2,code,valid,NAME,LOCAL_LEVEL1_CODE,REGION_ID," +
    			"ORG_ID,dirty,UUID) " +
    			"VALUES(?,?,?,?,'1',?,?,?," + GlobalInfo.user.OrganizationID + ",1,'" + uuid + "')";
    	GlobalInfo.DataProvider.execute(sql, data);
    }
    
    //把添加的客户联系人信息保存在CUSTOMERCONTACT_MODIFIED表中
    public static void addCustomerContact(Object[] data)
    {
    	String uuid = StringUtil.getUUID();
    	
    	// data binds six values: customer id, person name, telephone, address, e-mail and fax. The
    	// location fields are stored as empty strings.
    	String sql = "INSERT INTO CUSTOMERCONTACT_MODIFIED (CUSTOMER_ID,PERSON_NAME,TELEPHONE,CUSTOMER_ADDRESS,PERSON_EMAIL," +
    			"FAX,DISTRICT,STATE,COUNTRY_CODE,POSTAL_CODE,CITY,dirty,UUID) " +
    			"VALUES(?,?,?,?,?,?,'','','','','',1,'" + uuid + "')";
    	GlobalInfo.DataProvider.execute(sql, data);
    }
    
    //查询联系人是否已经存在
    public static SQLiteCursor getCustomerContactCount(String id)
    {
    	// Returns a single-row cursor whose first column is the count; the caller reads and closes
    	// it.
    	String sql = "SELECT COUNT(*) FROM CUSTOMERCONTACT_MODIFIED WHERE CUSTOMER_ID=" + id;
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }

    //插入每日同步日志
    public static void insertSyncLog(ArrayList logs)
    {
    	// All rows written in one call share the same yyyy-MM-dd date, so getSyncLog and the
    	// delete helpers can select them by day.
    	String date = DateUtil.getFormatTime("yyyy-MM-dd");
    	// The first column gets NULL, so SQLite assigns it; the log text and date fill the other
    	// two.
    	String sql = "INSERT INTO SYNC_LOG VALUES(NULL, ?, ?)";
    	
    	// One INSERT per entry; entries are bound as objects without conversion.
    	for(Object log : logs)
    	{
    		Object[] args = new Object[]{log , date};
    		GlobalInfo.DataProvider.execute(sql, args);
    	}
    }
    
    //插入同步日志
    public static void insertSyncLog(String log)
    {
    	String date = DateUtil.getFormatTime("yyyy-MM-dd");
    	String sql = "INSERT INTO SYNC_LOG VALUES(NULL, ?, ?)";

		Object[] args = new Object[]{log , date};
        Log.v("insertSyncLog", "current "+System.currentTimeMillis());
		GlobalInfo.DataProvider.execute(sql, args);
    }
    
    //删除当日同步日志
    public static void delectDailySyncLog()
    {
    	String date = DateUtil.getFormatTime("yyyy-MM-dd");
    	// Deletes only rows stamped with today's date.
    	String sql = "DELETE FROM SYNC_LOG WHERE CREATEDTIME = '" + date + "'";
		GlobalInfo.DataProvider.execute(sql);
    }
    
    //清除当日之前的同步日志
    public static void delectLastSyncLog()
    {
    	String date = DateUtil.getFormatTime("yyyy-MM-dd");
    	// yyyy-MM-dd strings sort in date order, so this string comparison removes every row from
    	// before today.
    	String sql = "DELETE FROM SYNC_LOG WHERE CREATEDTIME < '" + date + "'";
        Log.v("delectLastSyncLog", "delete");
		GlobalInfo.DataProvider.execute(sql);
    }
    
    //取得当日同步日志
    public static SQLiteCursor getSyncLog()
    {
    	String date = DateUtil.getFormatTime("yyyy-MM-dd");
    	// Returns today's entries only; the caller closes the cursor.
    	String sql = "SELECT CONTENT FROM SYNC_LOG WHERE CREATEDTIME = '" + date +"'";
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }
    
    //取得GPS开关状态
    public static SQLiteCursor getGPSConfig()
    {
    	// The caller reads the single value column and closes the cursor.
    	String sql = "select value from systemConfig where code='GPS_SWITCH'";
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }

    //根据计量单位代码获取计量单位
    public static SQLiteCursor getUOMSByCode(String code)
    {
    	String sql = "select * from UOMS where code = '" + code + "'";
    	
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }
    
    public static String getUMOSDescriptionByCode(String code)
    {
    	// Reads column index 2 of SELECT *, so it depends on the UOMS table's column order.
    	SQLiteCursor cursor = getUOMSByCode(code);
    	String description = "";
    	
    	// Only the first matching row is used; with no row the description stays "".
    	if(cursor!=null && cursor.moveToNext())
    	{
    		description = cursor.getString(2);
    	}
    	
    	cursor.close();
    	return description;
    }
    
    //根据分支机构id来确定计量范围
    public static SQLiteCursor getGpsDistance(String orgID) {
    	Log.v("orgID", ""+orgID);
    	// orgID is pasted in unquoted.
    	String sql = "select GPS from ORG_CONFIG where id = " + orgID;
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }
    
    //成绩单
    public static SQLiteCursor getAchievement(String userId) {
    	// Returns all scorecard rows ordered by id; the userId argument is not used in the query.
    	String sql = "SELECT DESCRIPTION,VALUE FROM USER_SCORDCARDS_BI order by id ";
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }
    
    //获取cpr配置信息
    public static SQLiteCursor getCprConfig() {
    	// Only active configurations, in their configured sequence.
    	String sql = "select MeasurementName, InputType, pdatype, weekly, monthly from cpr_config where IsActive = '1' order by Sequence";
    	Log.v("getCprConfig ", sql);
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }
    
    //根据拜访id来获取所有维度表名
    public static ArrayList<String> getCprTableNames(String visit_id) {
    	// Joins visit details to their configuration by measurement name and groups by table name,
    	// so each table name appears once.
    	String sql = "select tablename  from cpr_details,cpr_config  where cpr_details.cpr_name = cpr_config.[MeasurementName]" +
    			" and  visit_id = " + visit_id + " group by tablename";
    	
    	ArrayList<String> tableNames = new ArrayList<String>();
    	SQLiteCursor cursor = (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
    	while(cursor.moveToNext()) 
    	{
    		tableNames.add(cursor.getString(0));
    	}
    	cursor.close();
    	
    	return tableNames;
    }
    
    //获取某个产品的一个维度的上次值
    public static SQLiteCursor getLastTimeCprValue(String customerID, String productID, String cprName) {
    	String sql = "select value from CPR_Details_LastTime where CUSTOMERID = " + customerID +
    				" and PRODUCTID = " + productID + " and CPR_Name = '" + cprName + "'";
    	
    	return (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
    }
    
    //获取一个客户上次拜访时间在该客户中的所有促销产品
    public static ArrayList getLastTimeProductList(String customerID) {
    	// DISTINCT keeps each product id once.
    	String sql = "select distinct productID from CPR_DIS where CUSTOMERID = " + customerID;
    	ArrayList productList = new ArrayList();
    	SQLiteCursor cursor = (SQLiteCursor)	GlobalInfo.DataProvider.query(sql);
    	
    	while(cursor.moveToNext()) {
    		productList.add(cursor.getString(0));
    	}
    	
    	cursor.close();
    	
    	return productList;
    }
    
    //效期管理中读取某产品的某维度的值
    public static String getPendingCprValue(String customerID, String productID, String cprName) {
    	boolean existRecord = false;
    	// Stays "" when no pending row exists.
    	String value = "";
    	String sql = "select value from PENDING_CPR_DETAIL where CUSTOMERID = " + customerID +
		" and PRODUCTID = " + productID + " and CPR_Name = '" + cprName + "'";

    	SQLiteCursor cursor = (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
    	// With several rows the last one read wins.
    	while(cursor.moveToNext()) {
    		value = cursor.getString(0);
    		existRecord = true;
    	}
    	cursor.close();
    	
    	// Like getMeasureDetailContent, the value is read once and then removed.
    	if(existRecord) {
    		String deleteSql = "delete from PENDING_CPR_DETAIL where CUSTOMERID = " + customerID +
    			" and PRODUCTID = " + productID + " and CPR_Name = '" + cprName + "'";
    		GlobalInfo.DataProvider.execute(deleteSql);
    	}
    	
    	return value;
    }
    
	public static void clearHistoryPendingData(Context context) {
		// The four delete statements come from string resources and run in this order: visits,
		// measure transactions, orders, CPR details.
		GlobalInfo.DataProvider.execute(context.getString(R.string.CLEAR_PENDING_VISIT));
		GlobalInfo.DataProvider.execute(context.getString(R.string.CLEAR_PENDING_MEASURETRANSACTION));
		GlobalInfo.DataProvider.execute(context.getString(R.string.CLEAR_PENDING_ORDER));
		GlobalInfo.DataProvider.execute(context.getString(R.string.CLEAR_PENDING_CPR_DETAIL));
	}
	
    
	/**
	 * get white list from the local DB
	 */
    public static HashSet<String> getWhiteList()
   	{
   		String sql = "SELECT APP_PACKAGE_NAME FROM MDM_WHITE_LIST WHERE VALID=1";

   		// A set drops duplicate package names.
   		HashSet<String> whitelist = new HashSet<String>();
   		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
   		while (cursor.moveToNext())
   		{
               whitelist.add(cursor.getString(0));
   		}
   		cursor.close();
   		return whitelist;
   	}
	
    public static SQLiteCursor getProductLists()
    {
        // Only valid list items whose start and end times are either empty or include today are
        // returned. A product with no history row has a null SALES_NUM, which SQLite sorts after
        // every number in descending order.
        String sql = "SELECT T1.PRODUCT_ID, t2.CODE, SHORT_DESCRIPTION,Taste_ID, Volume_ID, Concentration_ID,Package_ID,  DENOMINATOR, T1.PIECE_PRICE, T1.lowest_piece_price, T2.sku_type, T1.master_sku, T2.ean_code,T4.SALES_NUM "
        		+" FROM CUSTOMER_PROD_LIST_ITEMS T1 "
                + " INNER JOIN PRODUCT T2 ON T1.PRODUCT_ID = T2.ID "
                + " INNER JOIN PRODUCT_UOMS ON T2.ID = PRODUCT_UOMS.PRODUCT_ID "
                + " INNER JOIN CUSTOMER_PRODUCT_LISTS T3 on t1.customer_product_list_id=t3.id "
                + " LEFT JOIN Customer_History_Orders T4 on T2.ID = T4.PRODUCT_ID "
                + " WHERE T1.VALID = 1 AND PRODUCT_UOMS.VALID = 1 and t3.valid=1 and t2.valid=1 "
                + " and (start_time ='' or start_time<=datetime('now','localtime','start of day')) "
                + " and (end_time='' or end_time>=datetime('now','localtime','start of day')) "
                +" ORDER BY T4.SALES_NUM DESC";

        SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);

        // Logs the time at which the query returned.
        Log.v("finish querying ", ""+System.currentTimeMillis());

        return cursor;
    }

    //	输出所有的推广制品的产品清单
    public static ArrayList<String> getMainPushProductIdLists()
    {
    	// Same filters and order as getProductLists, narrowed by an inner join to mainpushproduct;
    	// only the first column, the product id, is kept.
    	String sql = "SELECT T1.PRODUCT_ID, t2.CODE, SHORT_DESCRIPTION,Taste_ID, Volume_ID, Concentration_ID,Package_ID,  DENOMINATOR, T1.PIECE_PRICE, T1.lowest_piece_price, T2.sku_type, T1.master_sku, T2.ean_code,T4.SALES_NUM "
        		+" FROM CUSTOMER_PROD_LIST_ITEMS T1 "
                + " INNER JOIN PRODUCT T2 ON T1.PRODUCT_ID = T2.ID "
                + " INNER JOIN PRODUCT_UOMS ON T2.ID = PRODUCT_UOMS.PRODUCT_ID "
                + " INNER JOIN CUSTOMER_PRODUCT_LISTS T3 on t1.customer_product_list_id=t3.id "
                + " LEFT JOIN Customer_History_Orders T4 on T2.ID = T4.PRODUCT_ID "
                + " inner join mainpushproduct T5 on T1.PRODUCT_ID = T5.ID "
                + " WHERE T1.VALID = 1 AND PRODUCT_UOMS.VALID = 1 and t3.valid=1 and t2.valid=1 "
                + " and (start_time ='' or start_time<=datetime('now','localtime','start of day')) "
                + " and (end_time='' or end_time>=datetime('now','localtime','start of day')) "
                +" ORDER BY T4.SALES_NUM DESC";
    	
    	SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    	
    	ArrayList<String> mainproductList = new ArrayList<String>();
    	
    	while(cursor.moveToNext())
    	{
    		mainproductList.add(cursor.getString(0));
    	}
    	cursor.close();
    	
		Log.v("finish querying ", ""+System.currentTimeMillis());
    	
    	return mainproductList;
    }

    public static SQLiteCursor getHistoryOrdersLists()
    {
    	// Product_ID is aliased to _id; only valid products, sorted by product code.
    	String sql = "select C.Product_ID as _id,P.SHORT_DESCRIPTION,C.SALES_NUM,C.SALES_AMOUNT," +
                "C.PROMOTION_NUM,C.SALES_NUM_TH from Customer_History_Orders C " +
                "INNER JOIN PRODUCT P ON C.Product_ID = P.ID  where P.Valid = 1 ORDER BY P.CODE ASC";

    	Log.v("getHistoryOrdersLists product list ", sql);
    	
		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);

		Log.v("finish querying ", ""+System.currentTimeMillis());
		
		return cursor;
    }
    
    
	public static SQLiteCursor queryChains(String customerId)
	{
		StringBuffer sql=new StringBuffer();
		// DISTINCT removes repeated chain and supply pairs; the left join keeps a chain even when
		// it has no supply row, leaving name and valid null.
		sql.append("select distinct cc.chains_id,cc.supply_id,c.description,s.name,s.valid from customer_chains  cc ");
		sql.append(" inner join chain c on cc.chains_id=c.id left join supply s on cc.supply_id=s.id  ") ;
		sql.append(" where cc.customer_id="+customerId+ "   order by cc.supply_id ");
		Log.v("queryChains", sql.toString());
		return (SQLiteCursor)GlobalInfo.DataProvider.query(sql.toString());
	}
	
	/**
	 * @return 返回渠道类型
	 */
	public static SQLiteCursor queryChannels()
	{
		// Only active dictionary items under the Channel code.
		String sql="select dictionaryitemid as _id,name from dictionaryitems where dictionaryCode='Channel' and is_Active=1";
		return (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
	}
	
	/**
	 * 修改客户数据：渠道类型，所属区域
	 */
	public static void modifyCustomerData(Object[] customerData){
			// customerData binds three values in order: level-1 code, region id, customer id.
			// DIRTY is set to 1.
			String sql = "UPDATE CUSTOMER SET LOCAL_LEVEL1_CODE=?,REGION_ID=?,DIRTY=1 WHERE ID=?";
	    	GlobalInfo.DataProvider.execute(sql, customerData);
	}
	
	/***
	 * 取得默认显示的维度配置
	 */
	public static SQLiteCursor getDefaultCprConfig() {
    	// Same columns as getCprConfig, further limited to rows flagged hydefault='1'.
    	String sql = "select MeasurementName, InputType, pdatype, weekly, monthly from cpr_config where IsActive = '1' and hydefault='1' order by Sequence";
    	Log.v("getCprConfig ", sql);
    	return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
    }

	/*
	 * 取得客户渠道资料的数量
	 */
	public static int checkHashChainInfo(String customerID){
      StringBuffer sql=new StringBuffer();
      // Counts rows by loading them into a cursor.
      sql.append("select * from customer_chains  cc  where cc.customer_id="+customerID);
      int result=0;
      SQLiteCursor cursor = (SQLiteCursor)GlobalInfo.DataProvider.query(sql.toString());
	      if(cursor!=null){
		       result=cursor.getCount();
		       cursor.close();
	      }
	      return result;
	}
	
	/*
	 * 依据主渠道ID取得主渠道名称
	 */
	public static String getChainName(String chainID){
		// Returns "" when no chain matches.
		String sql="select DESCRIPTION from chain where id="+chainID;
		SQLiteCursor cursor = (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
		String chainName="";
	    if(cursor!=null){
	    	if(cursor.moveToNext()){
	    		chainName=cursor.getString(0);
	    	}
		    cursor.close();
		}
	    return chainName;
	}	
	
	/*
	 * 依据二级渠道ID取得二级渠道名称
	 */
	public static String getSupplyName(String supplyID){
		 String res="";
		// A null id returns "" without a query.
		if(supplyID!=null){
			String sql="select NAME from supply where id="+supplyID;
			SQLiteCursor cursor = (SQLiteCursor)GlobalInfo.DataProvider.query(sql);
		    if(cursor!=null){
		    	if(cursor.moveToNext()){
		    		res=cursor.getString(0);
		    	}
			    cursor.close();
			}
		}
	    return res;
	}	
	
	/*获取容量*/
	public static SQLiteCursor getVolumeList()
	{
		// The volume, taste, package and concentration lists below all return ID and description
		// in whatever order SQLite gives.
		String sql = "SELECT ID, description FROM Volume  ";
		
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}
	
	/*获取口味*/
	public static SQLiteCursor getTasteList()
	{
		String sql = "SELECT ID, description FROM Taste ";
		
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}
	
	/*获取包装*/
	public static SQLiteCursor getPackageList()
	{
		String sql = "SELECT ID, description FROM Package ";
		
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}
	
	/*获取浓度*/
	public static SQLiteCursor getConcentrationList()
	{
		String sql = "SELECT ID, description FROM Concentration ";
		
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

   /*
    * 清除客户以前的分销数据
    */
	public static void clearLastTimeDisInfo(String customerID) {
       // Removes every stored distribution row for the customer before new ones are added through
       // addNewDisInfo.
       String sql="delete from cpr_dis where CUSTOMERID="+customerID;
       GlobalInfo.DataProvider.execute(sql);
	}

	/*
	 * 保存最新录入的分销信息
	 */
	
	public static void addNewDisInfo(Object[] data){
    	String uuid = StringUtil.getUUID();
    	// data binds customer id, product id, value and visit id; domainID and dirty are fixed at
    	// '1', and uuid is fresh per call.
    	String sql = "insert into cpr_dis (CUSTOMERID,PRODUCTID,VALUE,VISITID,uuid,domainID,dirty) values(?,?,?,?,'" + uuid + "','1','1')";
    	GlobalInfo.DataProvider.execute(sql, data);
	}

	/**
	 * 获取指定日期的拜访路线
	 */
	public static SQLiteCursor getTempVisitLine(String queryDate) {
		// Compares only the date part of valid_date with queryDate, so any time-of-day part on
		// either side is ignored.
		String sql ="SELECT"+
				"   t1.frequence,date(t1.start_time) as start_time,t1.id FROM ROUTECUSTOMERS T1"+
                "  WHERE " +
                "date(valid_date) = date('" + queryDate + "') AND T1.VALID = 1 ";
		SQLiteCursor  cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		return cursor;
	}
	
	/**
	 * 根据路线编号获取拜访路线
	 * @param weekNumber
	 */
	public static SQLiteCursor getVisitLinesByNumber(int weekNumber) {
		// weekNumber uses the same Monday=1 to Sunday=7 numbering that getVisitLine works out.
		String sql ="SELECT"+
				"   t1.frequence,date(t1.start_time) as start_time,t1.id FROM ROUTECUSTOMERS T1"+
                " where  T1.VALID = 1 and route_number= "+ weekNumber;
		SQLiteCursor  cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		return cursor;
	}
	/**
	 * 检查3天内是否有上传失败的拜访
	 */
	public static boolean checkHasFailedData() {
		// True when any sync row from the last three days has a STATUS other than 12.
		// date('now','-3 DAYS') is a UTC date string compared against UPLOADTIME as text.
		String sqlQueryHistory="SELECT VISIT_ID FROM SYNC_STATUS WHERE STATUS <> 12 AND UPLOADTIME >= date('now','-3 DAYS')";
		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sqlQueryHistory);
		if(cursor!=null){
			if(cursor.getCount()>0){
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}
	
	/**
	 * 根据量表检查是否有必填项
	 */
	public static boolean checkHasRequiredMeasure(String measure_profile_id, String defaultSelectMeasurelistid) {
		
		String sql=
			" select required from measure a inner join measureprofiledetail b on a.ID=b.MEASURE_ID where a.required=1 and a.valid=1 and b.valid=1 ";
		// A null or "-1" value adds no filter; otherwise the value is compared with the measure id
		// a.id.
		if(defaultSelectMeasurelistid!=null&&!"-1".equals(defaultSelectMeasurelistid)){
			sql=sql+" and a.id=" +(defaultSelectMeasurelistid==null?"":defaultSelectMeasurelistid);
		}
		// A null profile id checks required measures across every profile.
		if(measure_profile_id!=null){
			sql=sql+" and b.measure_profile_id="+measure_profile_id ;
		}
		boolean result=false;
		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		if(cursor!=null){
			if(cursor.getCount()>0){
				result=true;
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * 依据客户id,检查新增客户表里 是否已经存在 该id的客户
	 */
	public static boolean checkHasCustomer(String id) {
		String sql="select * from CUSTOMER_MODIFIED where id= "+id;
		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		// A null cursor counts as no row.
		boolean result = cursor != null && cursor.getCount() > 0;
		if (cursor != null)
		{
			cursor.close();
		}
		
		return result;
	}

	/*显示订单产品详情*/
	public static SQLiteCursor queryOrderLineDetails(String id) {
		// Returns every line of the order, with its keys last (order number, product, unit, GUID
		// and id).
		String sql = "SELECT PRODUCT_CODE,QUANTITY_ORDERED,LINE_AMOUNT,CANCELLED,QUANTITY_RECEIVED,OWN_PRO_ID,ARRIVAL_DATE,CONFIRM_USER_CODE," +
				"CONFIRMED_DATE,ORDERLINESTATUS,PROMOTION_ID,ORDER_NO,PRODUCT_ID,UOM_CODE,GUID,ID" +
				" FROM ORDERLINE WHERE ORDER_NO = '" + id + "' ";
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);

	}
	/*显示订单产品详情*/
	public static SQLiteCursor queryOrderLineDetails(String id,long product_id) {
		// Same columns, narrowed to one product.
		String sql = "SELECT PRODUCT_CODE,QUANTITY_ORDERED,LINE_AMOUNT,CANCELLED,QUANTITY_RECEIVED," +
				"OWN_PRO_ID,ARRIVAL_DATE,CONFIRM_USER_CODE,CONFIRMED_DATE,ORDERLINESTATUS,PROMOTION_ID," +
				"ORDER_NO,PRODUCT_ID,UOM_CODE,GUID,ID" +
				" FROM ORDERLINE WHERE ORDER_NO = '" + id + "' and product_id="+product_id;
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

	public static SQLiteCursor queryOrderHeader(String orderID) {
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT ORDER_DATE, REQ_DELIVERY_DATE, CUSTOMER_ID," +
				"TOTAL_AMOUNT,TOTAL_QUANTITY, STATUS, VISIT_ID, CANCELLED," +
				"REQUESTED_DELIVERY_TIME,PROMO, SUPPLY_ID, OrderType, CHAIN_ID," +
				"CONFIRMED_DATE, CONFIRM_USER_CODE, ARRIVAL_DATE, ORDER_FORM," +
				"ORDER_NO,GUID,PERSON_ID,ORG_ID FROM ORDERHEADER");
		
		// orderID is compared as a quoted string.
		sb.append(" where order_no='"+orderID+"'");
		Log.v(" query order header details", sb.toString());
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sb.toString());
	}

	/**查询客户资产类型对应的监查**/
	public static SQLiteCursor queryAssetMeasure(String customerID) {
		// Finds the inspection profiles tied to the customer's asset types, along with the type
		// name.
		String sql="select  measure_profile_id,di.Name from ASSETMEASURES am " +
				"inner join ASSETCUSTOMER ac on am.asset_type_id=ac.type " +
				"inner join DictionaryItems di on ac.type=di.DictionaryItemID  " +
				"where ac.CUSTOMERID="+customerID;
		

		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}
	

	public static SQLiteCursor getCustomerPromotionProduct(String customerID) {
		StringBuilder sql=new StringBuilder("");
		sql.append("select own_product_id,opp.promotion_id,package_id,volume_id,taste_id,concentration_id from order_promotion_product opp ");
		sql.append(" inner join order_promotion_customer opc on opp.promotion_id=opc.promotion_id ");
		sql.append(" inner join order_promotion op on opc.promotion_id=op.id ");
		// Only valid promotions assigned to this customer.
		sql.append(" where op.valid=1  and opc.customer_id=").append(customerID);
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql.toString());
	}
	
	/**
	 * 依据促销活动，自有产品，取得赠送的产品
	 * @param promotionIDs
	 * @param ownProduct
	 */
	public static SQLiteCursor queryPromotionProduct(List<String> promotionIDs,GiftProduct ownProduct) {
		StringBuilder con=new StringBuilder("");
		// Builds an IN list from the ids, with commas only between items: ["3","7"] gives " and
		// promotion_id in (3,7)". A null or empty list adds no promotion filter.
		if(promotionIDs!=null&&promotionIDs.size()>0){
			con.append(" and promotion_id in (");
			for (int i = 0; i < promotionIDs.size(); i++) {
				con.append(promotionIDs.get(i));
				if(i<(promotionIDs.size()-1))
					con.append(",");
				}
				con.append(")");
		}

		
		StringBuilder sb=new StringBuilder("");
		// Rows with flag=1 return an empty string as to_product_id. The left joins keep a
		// promotion row even when its gift product is not in a customer list.
		sb.append("select  case when  opp.flag=1 then '' else opp.to_PRODUCT_ID  end to_product_id, t2.CODE, SHORT_DESCRIPTION, opp.Taste_ID, opp.Volume_ID, opp.Concentration_ID,opp.Package_ID, DENOMINATOR, T1.PIECE_PRICE, T1.lowest_piece_price, T2.sku_type, T1.master_sku, T2.ean_code,opp.remark,opp.own_qty,opp.to_qty,opp.promotion_id,own_uom,to_uom");
		sb.append(" FROM order_promotion_product opp left join CUSTOMER_PROD_LIST_ITEMS T1 on opp.to_product_id=t1.product_id left JOIN PRODUCT T2 ON T1.PRODUCT_ID = T2.ID left JOIN PRODUCT_UOMS ON T2.ID = PRODUCT_UOMS.PRODUCT_ID left join CUSTOMER_PRODUCT_LISTS T3 on t1.customer_product_list_id=t3.id   ");
		sb.append(" WHERE 1=1  ").append(con.toString());
		// 自有产品ID匹配，或口味、浓度、容量、包装均匹配
		sb.append(" and (") ;
		// A row matches when its own product id equals the product's _id, or when every one of the
		// four attributes is either blank on the row or equal to the product's value.
		sb.append("own_product_id=").append(ownProduct._id);
		sb.append(" or ") .append("((");
		// An empty attribute on the product is replaced by -1, so, for example, a product with no
		// taste matches only rows whose Taste_ID is blank.
		sb.append("opp.Taste_ID ='' or opp.Taste_ID= ").append("".equals(ownProduct.getTaste_id())?"-1":ownProduct.getTaste_id()).append(")");
		sb.append(" and (opp.Concentration_ID ='' or opp.Concentration_ID=").append("".equals(ownProduct.getConcentration_id())?"-1":ownProduct.getConcentration_id()).append(")");
		sb.append(" and (opp.Volume_ID ='' or opp.Volume_ID=").append("".equals(ownProduct.getVolume_id())?"-1":ownProduct.getVolume_id()).append(")");
		sb.append(" and (opp.Package_ID='' or opp.Package_ID=").append("".equals(ownProduct.getPackage_id())?"-1":ownProduct.getPackage_id()).append(")))" );
        sb.append(" ORDER BY t2.code ASC ");
		Log.v("get present product list ", sb.toString());
	    SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sb.toString());
		Log.v("finish querying ", ""+System.currentTimeMillis());
		return cursor;
	}

	public static String getOrderEditTimeConfig(String org_id) {
		// Stays null when the organisation has no config row.
		String deleteTime=null;
		SQLiteCursor  cursor=(SQLiteCursor) GlobalInfo.DataProvider.query("select ORDER_TIME from ORG_CONFIG where id ="+org_id);
		 if(cursor!=null){
			 if(cursor.moveToNext()) {
				 deleteTime=cursor.getString(0);
			 }
			 cursor.close();
		 }
		return deleteTime;
	}

	public static void deleteCallReview(String customerID) {
		// The only delete here that binds its parameter instead of pasting it into the SQL.
		GlobalInfo.DataProvider.execute("delete from CUSTOMERCALLREVIEW where CUSTOMERID=? ", new Object[]{customerID});	
	}

	public static Cursor queryAllChains() {
		  // Every chain starts with ischeck 0 for a selection list.
		  String sql="select id as _id,DESCRIPTION,0 as ischeck from chain ";
		  return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

	public static Cursor querySupplyByChainID(List<Integer> select_chains) {
		StringBuilder sb = new StringBuilder(" where ");
		String sql="select id as _id,NAME,CHAIN_ID,0 as ischeck from supply";
		if(select_chains!=null&&select_chains.size()>0){
			 for (int chainId : select_chains){
				 // Builds " chain_id =1 or  chain_id =2 or " for [1,2]; the delete below cuts from
				 // the last "or" to the end, leaving a valid WHERE clause.
				 sb.append(" chain_id =").append(chainId).append(" or ");
			 }
			 sb.delete(sb.lastIndexOf("or"), sb.length());
			 sql+=sb.toString();
			 Log.v("querySupplyByChainID", sql);
		}
		// A null or empty list returns every supply.
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

	public static SQLiteCursor queryCustomerBaseInfoByCon(String string,String sel_county_code) {
		 StringBuilder sql=new StringBuilder("select name,id from customer");
		 // The name must match exactly; region id is pasted in unquoted. Newest id first.
		 sql.append(" where name='"+escapeSql(string)+"' and REGION_ID="+sel_county_code+" order by id desc ");
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql.toString());
	}

	public static SQLiteCursor queryActionList(long customer_id) {
		StringBuffer sb = new StringBuffer();
		// Lists the market actions linked to the customer with their status names; the left join
		// keeps actions whose status has no dictionary item.
		sb.append("select hma.name  ,hma.id as _id,d.name as STATUS from hy_market_action hma ") ;
		sb.append(" inner join hy_market_action_customer hmac on hma.id=hmac.action_id  ");
		sb.append(" left join dictionaryitems d on hma.status=d.dictionaryitemid ");
		sb.append(" where hmac.customer_id =" + customer_id);
		Log.i("queryActionList", sb.toString());
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sb.toString());
	}

	/**
	 * 依据活动ID和客户ID取得陈列形式
	 * @param action_id
	 * @param customer_id
	 */
	public static SQLiteCursor getActionForm(long action_id, long customer_id) {
		// The implicit join drops rows whose display form has no dictionary item.
		String sql="select dic.name as display_form from HY_MARKET_ACTION_CUSTOMER hmac,dictionaryitems dic where hmac.display_form=dic.dictionaryitemid"+
		" and hmac.customer_id="+customer_id+" and hmac.action_id="+action_id;
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}
	

	/**
	 * 获取需要进行清除逻辑 的数据量
	 */
	public static int getClearLogicCount(){
		// Counts rows by loading the whole table into a cursor.
		String sql="select * from clearDataLogics";
		SQLiteCursor  cursor=(SQLiteCursor) GlobalInfo.DataProvider.query(sql);
		int count=0;
		if(cursor!=null){
			count=cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	
	public static SQLiteCursor queryClearSqls(){
		// The clear statements come back in Table_Order, the order in which the caller is expected
		// to run them.
		return (SQLiteCursor) GlobalInfo.DataProvider.query("select TableName,Table_Order,CLEARSQL from clearDataLogics order by Table_Order");
	}
	
	public static SQLiteCursor getNearCustomers()
	{
		// DISTINCT drops repeated rows from Near_Customer.
		String sql = " select DISTINCT ID as _id,CODE,NAME,ADDRESS,TELEPHONE,SLOG_CODE,IDENTITY1,IDENTITY2,RANGE from Near_Customer ";
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}
	
	public static SQLiteCursor getNearCustomerDetail(long customerID)
	{
		// The id is compared as a quoted string, unlike other id lookups here.
		String sql = " select DISTINCT ID as _id,NAME,CODE,ChannelName,SLOG_CODE,ADDRESS,TELEPHONE,FAX  from Near_Customer " +
				" where ID = '" + customerID+"'";
		return (SQLiteCursor) GlobalInfo.DataProvider.query(sql);
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSql(String value)
	{
		// Doubles every single quote so the value stays inside an SQL string literal: it's becomes
		// it''s. A null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
}
