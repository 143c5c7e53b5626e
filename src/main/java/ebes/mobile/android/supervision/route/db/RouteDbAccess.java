/*
 * Static helpers that build SQL text and run it through App.getDataProvider() against local tables
 * for customers, route rows, nearby customers, organizations and selected users; the class keeps
 * no state of its own. The read methods walk a Cursor, turn each row into a CustomerInfo, a map or
 * an array, and close the cursor before returning. The write methods add or remove today's route
 * rows and set customers' is_sp flag. queryCustomers only returns customers with is_sp=1, and
 * saveRoute writes rows stamped with today's date, so a customer appears in the route only after
 * both are done.
 */
package ebes.mobile.android.supervision.route.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.application.App;
import selbeRex.mobile.android.model.CustomerInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteDbAccess {
	
	/**
	 * 查询当天线路上（或不在线路上）的客户
	 */
	public static ArrayList<CustomerInfo> queryCustomers(boolean inLine) {
    	
    	String con;

    	// The inserted word turns the filter into "id in(...)" or "id not in(...)". For example,
    	// false returns is_sp=1 customers that have no valid route row for today.
    	if(inLine==true){
    		con = " ";
    	} else {
    		con = " not ";
    	}
    	
    	// date([date]) keeps only the day part, so rows that saveRoute stamps with 00:00:00 still
    	// match today's local date.
    	String sql=" select ID,CODE,NAME,LON,LAT,CUSTOMER_MODEL_PHOTO,ADDRESS_LINE,TELEPHONE,CONTACT_NAME from customers where  is_sp=1 and id "+con+" in(select customer_id from route_details rd where date([date])= date('now','localtime') and valid='1')";
    	System.out.println(sql);
    	Cursor cursor = App.getDataProvider().query(sql);
    	ArrayList<CustomerInfo> customerInfos=new ArrayList<CustomerInfo>();
    	while(cursor.moveToNext()){
    		CustomerInfo cust=new CustomerInfo();
    		cust.setCustomerId(cursor.getString(0));
    		cust.setCustomerAddr("");
    		cust.setSelect(true);
    		cust.setInRoute(inLine);
    		cust.setCustomerName(cursor.getString(2));
    		// Column 4 is LAT and column 3 is LON, in the order of the select list.
    		cust.setLatitude(cursor.getDouble(4));
            cust.setLongitude(cursor.getDouble(3));
            cust.setPhotoPath(cursor.getString(5));
            cust.setCustomerAddr(cursor.getString(6));
            cust.setCustomerCall(cursor.getString(7));
            cust.setContactName(cursor.getString(8));
            customerInfos.add(cust);
    	}
    	cursor.close();
    	return customerInfos;
    }
    
    //查询周边客户
    public static ArrayList<CustomerInfo> queryNearCustomers() {
    	
    	// ID is aliased as _id, and the reads below go by column position, not by name.
    	String sql = " select ID as _id,CODE,NAME,ADDRESS,TELEPHONE,SLOG_CODE,IDENTITY1,IDENTITY2,RANGE from Near_Customer ";
    	System.out.println(sql);
    	Cursor cursor = App.getDataProvider().query(sql);
    	ArrayList<CustomerInfo> customerInfos=new ArrayList<CustomerInfo>();
    	String id,code,name,address,telephone,slog_code,range;
    	double latitude;
    	double longitude;
    	
    	while(cursor.moveToNext()){
    		CustomerInfo cust=new CustomerInfo();
    		cust.setSelect(true);
            
            // String.valueOf turns a null ID into the text "null" instead of leaving it null.
            id=String.valueOf(cursor.getString(0));
            code=cursor.getString(1);
            name=cursor.getString(2);
            address=cursor.getString(3);
            telephone=cursor.getString(4);
            slog_code=cursor.getString(5);
            // IDENTITY1 becomes latitude and IDENTITY2 longitude. A row with a null or
            // non-numeric value is skipped.
            try {
                latitude=Double.parseDouble(cursor.getString(6));
                longitude=Double.parseDouble(cursor.getString(7));
            } catch (NumberFormatException e) {
                continue;
            } catch (NullPointerException e) {
                continue;
            }
            // RANGE is read as an int and stored as its decimal text, so "12.5" would not survive
            // as written.
            range=String.valueOf(cursor.getInt(8));
            cust.setCustomerId(id);
    		cust.setCustomerCode(code);
    		cust.setCustomerName(name);
    		cust.setCustomerAddr(address);
            cust.setCustomerCall(telephone);
            cust.setSLOG_CODE(slog_code);
            cust.setLatitude(latitude);
            cust.setLongitude(longitude);
            cust.setRange(range);
            customerInfos.add(cust);
    		
    	}
    	cursor.close();
    	return customerInfos;
    }
    
    /**
	    * 删除非自己线路上的客户信息
	    */
	   public static void clearCustomerOutRoutes(){
	    	// Unlike queryCustomers, this ignores the valid column, so a customer with only
	    	// invalid rows for today is kept.
	    	String sql = "delete from customers where id not in(select customer_id from route_details rd where date([date])= date('now','localtime') ) and is_sp='1'";
			App.getDataProvider().execute(sql);
	    }
	   
	   /**
	    * 清空“选择查询人员页面”所取的数据，以方便下次登录后重新查询
	    */
	    public static void clearRouteUserInfo(){
	    	String sql ="delete from ORGANIZATION_ID_USER_GROUPS_Name ";
			App.getDataProvider().execute(sql);
	    }
	    
	    
	    /**
	     * 增加路线
	     */
	    public static void saveRoute(String customerID,Context ctx){
	    	
	    	
	    	StringBuffer sql = new StringBuffer("insert into route_details (id,user_id,customer_id,date,sequence,valid,domain_id,is_sp)");
	    	// Because max() is an aggregate without GROUP BY, the select yields exactly one row
	    	// even on an empty table, so each call inserts one row. For example, with rowids up to
	    	// 5 the new id is 6, and an empty table gives 1. The customer id has its single quotes
	    	// doubled to stay inside its literal, while the user and domain ids are appended
	    	// unquoted.
	    	sql.append(" select ifnull( max(rowid),0)+1," ).append(App.getLastUser().getUserID()).append(",")
	    	   .append("'").append(String.valueOf(customerID).replace("'", "''")).append("','").append(DateUtil.getFormatTime("yyyy-MM-dd 00:00:00")).append("',1,1,").append(App.getLastUser().getDomainID()).append(",1");
		    sql.append(" from route_details ");
	    	
	    	App.getDataProvider().execute(sql.toString());
	    	
	    }
	    
	    /**
	     * 删除路线
	     */
	    public static void deleteRoute(String customerId){
	    	
	    	// Every is_sp route row for this customer is removed, whatever its date.
	    	String sql = "delete from route_details where is_sp='1' and customer_id='"+String.valueOf(customerId).replace("'", "''")+"'";
	    	App.getDataProvider().execute(sql);
	    	
	    }
	    
	    /**
	     * 通过客户ID得到该条记录的经纬度数据
	     */
	    public static double[] getLucotion(long id){
	    	
	    	// The id is appended as a number. If no row matches, both slots stay 0.0, and if
	    	// several match, the last one wins. Slot 0 holds the latitude and slot 1 the
	    	// longitude.
	    	String sql = "SELECT LAT,LON FROM CUSTOMERS WHERE ID= "+id;
	    	double[] strs = new double[2]; 
	    	Cursor cursor = App.getDataProvider().query(sql);
			while (cursor.moveToNext()){
				strs[0] = cursor.getDouble(0);
				strs[1] = cursor.getDouble(1);
			}
			cursor.close();
	    	return strs;
	    }
	    
	    /**
	     * 标识客户成为自己线路上的
	     */
	    public static void setCustomerToSp(String customerId){
	    	Log.e("----setCustomerToSp",customerId+"");
	    	String sql = "Update customers set is_sp='1' where id='"+String.valueOf(customerId).replace("'", "''")+"'";
	    	App.getDataProvider().execute(sql);
	    }
	    
	    /**
	     * 得到当前机构的子机构所有机构id
	     */
	    public static String[] getOrgIds(String orgId){
	    	String sql = "select ID FROM ORGANIZATION WHERE ParentID='"+String.valueOf(orgId).replace("'", "''")+"'";
	    	Cursor cursor = App.getDataProvider().query(sql);
	    	// The array is sized from getCount before iterating, so each row fills one slot in
	    	// order, and no children gives an empty array.
	    	String[] orgIds = new String[cursor.getCount()]; 
	    	int i=0;
	    	while (cursor.moveToNext()){
	    		orgIds[i] =cursor.getString(0);
	    		i++;
	    	}
	    	cursor.close();
	    	return orgIds;
	    }
	    
	    /**
	     * 得到所有已选择 的人员信息
	     */
	    public static ArrayList<HashMap<String, String>> getSelectUserInfo(){
	    	String sql = "select PERSONName,USERGROUPNAME,USERCODE from ORGANIZATION_ID_USER_GROUPS_Name";
	    	Cursor cursor = App.getDataProvider().query(sql);
	    	ArrayList<HashMap<String, String>> infoList = new ArrayList<HashMap<String, String>>();
	    	while (cursor.moveToNext()){
	    		HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", cursor.getString(0));
				map.put("groupname", cursor.getString(1));
				map.put("id", cursor.getString(2));
				//排除自己
				String userCode = App.getLastUser().getUserCode();
	    		if(!userCode.equals(cursor.getString(2))){
	    			infoList.add(map);
	    		}
	    	}
	    	cursor.close();
	    	return infoList;
	    	
	    }
	
}
