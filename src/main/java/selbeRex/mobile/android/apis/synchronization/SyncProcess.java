/*
 * Maps a sync type code to the set of tables it handles, as a map from table name to a string.
 * Most maps pair a table with a string read from the app resources. That read goes through the
 * context taken from GlobalInfo.ROOT_CONTEXT when the object is created, so that context must be
 * set first. The download map instead pairs each table with a number and its key columns.
 * getUploadTables(visit_id) extends the base upload map with one entry per CPR table found for
 * that visit.
 */
package selbeRex.mobile.android.apis.synchronization;

import android.content.Context;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.db.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SyncProcess {
	/**
	 * Type codes. getLogic handles INIT_DOWNLOAD, CALL_UPLOAD, CUSTOMER, SEND_MESSAGE and
	 * ERRORREPORT_UPLOAD and returns null for every other code.
	 */
	public static final byte INIT_DOWNLOAD = 1;

	public static final byte DOWNLOAD = 2;

	public static final byte CALL_UPLOAD = 3;

	public static final byte CUSTOMER = 4;
	public static final byte SEND_MESSAGE = 6;

	public static final byte order_edit = 7;
	
	public static final byte SP_CUSTOMER_DOWN=8;
	
	public static final byte ORDER_QUERY = 9;
	
	public static final byte DOWNLOAD_CUSTOMER = 10;
	
	public static final byte ERRORREPORT_UPLOAD = 11;
	
	public static final byte DOWNLOAD_NEAR_CUSTOMER = 12;
	
	public static final byte DOWNLOAD_CUSTOMER_HISTORYORDER = 13;
	
	public static final byte LOGIN = 14;

	private Context context = GlobalInfo.ROOT_CONTEXT;

	public HashMap getLogic(byte type) {
		HashMap hash = null;
		switch (type) {
		case INIT_DOWNLOAD:
			hash = getDownloadLogic();
			break;
		// This returns the base upload tables only. The CPR tables for a visit come from
		// getUploadTables(visit_id).
		case CALL_UPLOAD:
			hash = getUploadTables();
			break;
		case CUSTOMER:
			hash = getCustomerLogic();
			break;
		case SEND_MESSAGE:
			hash = getMessageLogin();
			break;
		case ERRORREPORT_UPLOAD:
			hash = getErrorLogic();
			break;
		default:
			break;
		}
		return hash;
	}

	private HashMap getErrorLogic() {
		// Single entry CRASHLOG, returned for the ERRORREPORT_UPLOAD type.
		HashMap<String, String> hash = new LinkedHashMap<String, String>();
		hash.put("CRASHLOG",getResource(R.string.CRASHLOG_SQL));
		return hash;
	}

	/**
	 * Builds a plain HashMap, so iteration order follows neither insertion nor the numbers in the
	 * values.
	 */
	private HashMap<String, String> getDownloadLogic() {
		// 表名 -> "序号,主键列"（多个主键以分号分隔）
		HashMap<String, String> hash = new HashMap<String, String>();

		hash.put("CUSTOMERCONTACT", "2,CUSTOMER_ID");
		hash.put("CUSTOMER", "3,ID");

		hash.put("ROUTECUSTOMERS", "4,ID");

		hash.put("DICTIONARYITEMS", "5,DictionaryItemID");

		hash.put("OUT_MESSAGE", "8,ID");
		hash.put("MEASURE", "9,ID");
		hash.put("MEASUREDETAIL", "10,ID");
		hash.put("MEASUREPROFILEDETAIL", "11,ID");
		hash.put("PRODUCT_UOMS", "12,ID");
		hash.put("PRODUCT", "15,ID");
		hash.put("CUSTOMER_PROD_LIST_ITEMS", "16,ID");
		hash.put("CUSTOMER_PRODUCT_LISTS", "17,ID");
		hash.put("SYSTEMCONFIG", "20,ID");
		hash.put("CPR_CONFIG", "21,ID");
		hash.put("UOMS", "22,ID");
		hash.put("ORG_CONFIG", "23,ID");
		hash.put("USER_SCORDCARDS_BI", "24,ID");
		hash.put("CHAIN", "26,ID");
		hash.put("SUPPLY", "27,ID");
		// Two key columns: number 28 with keys CUSTOMER_ID and CHAINS_ID. HY_qud below has three.
		hash.put("CUSTOMER_CHAINS", "28,CUSTOMER_ID;CHAINS_ID");
		hash.put("TASTE", "29,ID");
		hash.put("VOLUME", "30,ID");
		hash.put("PACKAGE", "31,ID");
		hash.put("CONCENTRATION", "32,ID");
		hash.put("ORDER_PROMOTION_PRODUCT", "33,ID");
		hash.put("ORDERHEADER", "34,ORDER_NO");
		hash.put("ORDERLINE", "35,GUID");
		hash.put("ASSETCUSTOMER", "36,ID");
		hash.put("ASSETMEASURES", "37,asset_type_id;measure_profile_id");
		hash.put("ORDER_PROMOTION", "38,ID");
		hash.put("ORDER_PROMOTION_CUSTOMER", "39,PROMOTION_ID;CUSTOMER_ID");
		hash.put("CPR_DIS", "40,ID");
		hash.put("AREA", "41,AREACODE");
		hash.put("HY_qud", "42,ZHQD;CQD;ZQD");
		hash.put("CustomerCallReview", "43,customerID");
		hash.put("HY_MARKET_ACTION", "44,ID");
		hash.put("HY_MARKET_ACTION_CUSTOMER", "45,ID");
		hash.put("HY_MARKET_ACTION_VERIFY", "46,ACTION_ID;CUSTOMER_ID");
		hash.put("cust_market_verify_details_v", "47,ACTION_ID;CUSTOMER_ID");
		hash.put("Near_Customer", "49,ID");
		hash.put("Customer_History_Orders", "50,Product_ID");
		hash.put("MainPushProduct", "51,ID");
		
		hash.put("Customer_LastMonth_Sales", "52,ID");
		hash.put("Customer_Month_Sales", "53,ID");
	
		return hash;
	}

	public HashMap<String, String> getUploadTables(String visit_id) {
		HashMap<String, String> hash = getUploadTables();
		 ArrayList<String> cprTableNames=DBManager.getCprTableNames(visit_id);
		 // Each CPR table gets the CPR_Details resource string, then the quoted table name, then '
		 // AND VISIT_ID = ' with no value after it. For a table named T the value ends in 'T' AND
		 // VISIT_ID = . A name equal to a base key replaces that entry's value but keeps its
		 // place.
		 for (String cprTableName:cprTableNames){
			 hash.put(cprTableName, getResource(R.string.CPR_Details)+"'"+cprTableName+"' AND VISIT_ID = ");
		 }
		
		return hash;
	}

	private HashMap<String, String> getUploadTables() {
		// LinkedHashMap keeps insertion order, so VISIT comes first and CUSTOMER_PHOTO last, with
		// any CPR entries added after them.
		HashMap<String, String> hash = new LinkedHashMap<String, String>();
		hash.put("VISIT", getResource(R.string.VISIT_SQL));
		hash.put("ORDERHEADER", getResource(R.string.ORDERHEADER_SQL));
		hash.put("ORDERLINE", getResource(R.string.ORDERLINE_SQL));
		hash.put("MEASURETRANSACTION",getResource(R.string.MEASURETRANSACTION_SQL));
		hash.put("CUSTOMER", getResource(R.string.CUSTOMER_SQL));
		hash.put("CustomerCallReview",getResource(R.string.CUSTOMERCALLREVIEW));
		hash.put("CPR_DIS",getResource(R.string.CUSTOMERDIS));
		hash.put("CUSTOMER_PHOTO",getResource(R.string.CUSTOMER_PHOTO_SQL));
		return hash;
	}

	private HashMap<String, String> getCustomerLogic() {
		HashMap<String, String> hash = new LinkedHashMap<String, String>();
		hash.put("CUSTOMER", getResource(R.string.CUSTOMER_SQL));
		hash.put("CUSTOMERCONTACT", getResource(R.string.CUSTOMERCONTACT));
		hash.put("CUSTOMER_MODIFIED",getResource(R.string.CUSTOMER_MODIFIED));
		hash.put("CUSTOMERCONTACT_MODIFIED",getResource(R.string.CUSTOMERCONTACT_MODIFIED));
		hash.put("RouteCustomers", getResource(R.string.CUSTOMER_ROUTEINFO));
		return hash;
	}


	private HashMap<String, String> getMessageLogin() {
		HashMap<String, String> hash = new LinkedHashMap<String, String>();
		hash.put("IN_MESSAGE", getResource(R.string.IN_MESSAGE));
		return hash;
	}

	/**
	 * Throws if the context was null when the object was created.
	 */
	private String getResource(int id) {
		return context.getResources().getString(id);
	}

}
