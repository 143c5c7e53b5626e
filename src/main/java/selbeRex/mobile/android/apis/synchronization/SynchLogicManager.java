/*
 * Keeps the local SQLite side of synchronization. It seeds ML_PDADownloadLogic, clears groups of
 * tables, tracks per-visit upload status and DIRTY flags, and moves table data in both directions.
 * Outgoing data flows from getUploadTable into GenerateXMLFile, which writes one tagged block per
 * table. Incoming blocks go through ProcessData, which reads each table's key columns from
 * ML_PDADownloadLogic (filled by initLogic) and then marks that table transferred there. Most
 * database work goes through the shared GlobalInfo.DataProvider, but ProcessData uses the
 * SQLiteDatabase the caller passes in.
 */
package selbeRex.mobile.android.apis.synchronization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.db.DataProvider;
import selbeRex.mobile.android.apis.util.StringUtil;
import selbeRex.mobile.android.apis.util.VersionUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SynchLogicManager{

	private final static String TAG="SynchLogicManager";
	/**
	 * Assigned once when the class initializes, so later changes to GlobalInfo.ROOT_CONTEXT are
	 * not seen. getDBClearSql and ProcessData's missing-table message read their resources through
	 * it.
	 */
	public static Context context = (Context)GlobalInfo.ROOT_CONTEXT;
	
	public static void initLogic(SyncProcess process,SynchConfig config)
	{
		// Wiping first makes the table hold only the entries of the current map; a null map leaves
		// it empty.
		GlobalInfo.DataProvider.execute("DELETE FROM ML_PDADownloadLogic");
		
		HashMap<String,String> map=process.getLogic((byte) 1);
		if(map!=null)
		{
			// Positional insert in table column order: table name, first value part, literal 0,
			// version, literal 1, literal 0, second value part.
			String SQL="INSERT INTO ML_PDADownloadLogic VALUES(?,?,0,?,1,0,?)";
			for (String tableName : map.keySet()) {
				// Each value must contain a comma. For example, "a,b" gives values[0]="a" and
				// values[1]="b"; any parts after the second are ignored.
				String[] values = map.get(tableName).split(",");
				Object[] bindArgs = { tableName,values[0], GlobalInfo.VERSION_NUM, values[1] };
				GlobalInfo.DataProvider.execute(SQL, bindArgs);
			}
		}
	}
	
	/**
	 * 清空SPCustomerData相关表的数据
	 */
	public static void clearSPCustomerData()
	{
		SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
		String[] tableNames = getSPCustomerLogic();
		// If any DELETE throws, endTransaction runs without setTransactionSuccessful, so every
		// table in the list keeps its rows.
		db.beginTransaction();
		try {
			for(String tname : tableNames)
			{
				db.execSQL("DELETE FROM "+ tname);
			}
			db.setTransactionSuccessful();
		}finally
		{
			db.endTransaction();
		}
	}
	
	/**
	 * 获取所有需要清空的表名
	 * @return String[]
	 */
	public static String[] getSPCustomerLogic()
	{
		// A new list is built on each call, and deletions in clearSPCustomerData follow this
		// order.
		List<String> customerLogic = new ArrayList<String>();
		customerLogic.add("CUSTOMER");
		customerLogic.add("CUSTOMERCONTACT");
		customerLogic.add("ASSETCUSTOMER");
		//客情详情相关表
		customerLogic.add("HY_MARKET_ACTION");
		customerLogic.add("HY_MARKET_ACTION_CUSTOMER");
		customerLogic.add("HY_MARKET_ACTION_VERIFY");
		customerLogic.add("cust_market_verify_details_v");

		
		String[] customerLogicArray = new String[customerLogic.size()];
		// The array passed in already has the exact size, so toArray fills and returns that same
		// array.
		return (String[]) customerLogic.toArray(customerLogicArray);
	}
	
	/**
	 * 获取所有需要清空的表名
	 * @return String[]
	 */
	public static String[] getCustomerLogic()
	{
		List<String> customerLogic = new ArrayList<String>();
		customerLogic.add("CUSTOMER");
		customerLogic.add("CUSTOMERCONTACT");
		customerLogic.add("CUSTOMER_CHAINS");
		customerLogic.add("CHAIN");
		String[] customerLogicArray = new String[customerLogic.size()];
		return (String[]) customerLogic.toArray(customerLogicArray);
	}
	
	/**
	 * 获取所有需要清空的表名
	 * @return String[]
	 */
	public static String[] getNearCustomerLogic()
	{
		List<String> nearcustomerLogic = new ArrayList<String>();
		nearcustomerLogic.add("Near_Customer");
		String[] nearcustomerLogicArray = new String[nearcustomerLogic.size()];
		return (String[]) nearcustomerLogic.toArray(nearcustomerLogicArray);
	}
	
	/**
	 * 获取所有需要清空的表名
	 * @return String[]
	 */
	public static String[] getCustomerHistorOrderLogic()
	{
		List<String> CustomerHistorOrderLogic = new ArrayList<String>();
		CustomerHistorOrderLogic.add("Customer_History_Orders");
		String[] CustomerHistorOrderLogicArray = new String[CustomerHistorOrderLogic.size()];
		return (String[]) CustomerHistorOrderLogic.toArray(CustomerHistorOrderLogicArray);
	}
	
	public static void cleanDataBase(){
		Log.v(TAG, "before cleanDataBase "+System.currentTimeMillis());
		SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
		db.beginTransaction();
		try{
			// Every user table listed in sqlite_master is emptied except the four sync
			// configuration and logic tables, which keep their rows.
			Cursor reader =GlobalInfo.DataProvider.getCursor("sqlite_master", new String[]{"name"}, "type='table' and NAME NOT IN ('ML_SynchConfig','ML_PDADownloadLogic','ML_PDAUploadLogic','clearDataLogics')", null, null, null, null);
			try{
				while(reader.moveToNext()){
					// These deletes run through DataProvider while the transaction opened on db is
					// still active.
					GlobalInfo.DataProvider.execute("DELETE FROM "+ reader.getString(0));
				}
			}finally{
				reader.close();
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}	
		Log.v(TAG, "finish cleaning dataBase "+System.currentTimeMillis());
	}
	
	/**
	 * 更新指定拜访在各表中的DIRTY字段
	 */
	public static void updateDirtyStatus(HashMap nameSqlMap, String visitID,int dirty)
	{
		// Only the map's keys are used as table names; the values are ignored.
		Set keys = nameSqlMap.keySet();
		Object [] keyArray = keys.toArray();
		for(Object key : keyArray)
		{
			String tableName = key.toString();
			// Any key containing "CPR_" updates CPR_Details, so several such keys update the same
			// table more than once.
			if(tableName.indexOf("CPR_") != -1){
				tableName = "CPR_Details";
			}
			// visitID is inserted as bare SQL text, so it must be a literal SQLite accepts. For
			// example, keys ORDERHEADER and CPR_X with visitID "42" and dirty 1 give "UPDATE
			// ORDERHEADER SET DIRTY = 1 WHERE VISIT_ID = 42" and the same UPDATE on CPR_Details.
			String sql = "UPDATE " + tableName +" SET DIRTY = " + dirty +" WHERE VISIT_ID = " + visitID;
			// Tables that do not exist, or have no VISIT_ID column, are skipped silently.
			if(GlobalInfo.DataProvider.tableIsExist(tableName) && GlobalInfo.DataProvider.columnIsExist("VISIT_ID", tableName)){
				GlobalInfo.DataProvider.execute(sql);
			}	
		}
	}
	
	/**
	 * 更新各表所有记录的DIRTY字段
	 */
	public static void updateDirtyStatus(HashMap nameSqlMap, int dirty)
	{
		Set keys = nameSqlMap.keySet();
		Object [] keyArray = keys.toArray();
		for(Object key : keyArray){
			String tableName = key.toString();
			// Unlike the per-visit overload, this one checks no table or column and sets DIRTY on
			// every row.
			String sql = "UPDATE " + tableName +" SET DIRTY = " + dirty;
			GlobalInfo.DataProvider.execute(sql);
		}
	}
	
	/**
	 * 获取今天上传过的VisitID，以及近三天内未成功上传的VisitID
	 */
	public static ArrayList getAllUploadVisitData()
	{
		ArrayList visitIdList = new ArrayList();
		// UPLOADTIME is compared as text, which works because saveUploadRecordStatus stores it as
		// 'YYYY-MM-DD HH:MM:SS' and that sorts against a 'YYYY-MM-DD' date string.
		String sqlQuery = "SELECT VISIT_ID FROM SYNC_STATUS WHERE UPLOADTIME >= date('now','localtime')";
			SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sqlQuery);
			while(cursor.moveToNext()){
				visitIdList.add(cursor.getString(0));
			}
		cursor.close();
		// The upper bound leaves out today's rows, which the first query already collected.
		// Earlier rows are only taken when STATUS is not 12.
		String sqlQueryHistory = "SELECT VISIT_ID FROM SYNC_STATUS WHERE STATUS <> 12 AND UPLOADTIME >= date('now','-3 DAYS') AND UPLOADTIME < date('now','localtime')";
		SQLiteCursor cursorFail = (SQLiteCursor) GlobalInfo.DataProvider.query(sqlQueryHistory);
		while(cursorFail.moveToNext()){
			visitIdList.add(cursorFail.getString(0));
		}
		cursorFail.close();
		return visitIdList;
	}
	
	/**
	 * 获取所有已经更新过且未成功上传到服务器的VisitID
	 */
	public static ArrayList getNotUploadVisitData()
	{
		ArrayList visitIdList = new ArrayList();
		// Unlike the query above, the cutoff is an exact time three days back, and today's rows
		// are included.
		String sqlQuery = "SELECT VISIT_ID FROM SYNC_STATUS WHERE STATUS <> 12 AND UPLOADTIME > DATETIME('NOW', '-3 DAYS')";
		SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sqlQuery);
			while(cursor.moveToNext()){
				visitIdList.add(cursor.getString(0));
			}
		cursor.close();
		return visitIdList;
	}
	
	/**
	 * 保存visitID上传状态
	 */
	public static void saveUploadRecordStatus(String visit_ID, String customerName, byte status)
	{
		
		String sqlQuery = "SELECT * FROM SYNC_STATUS WHERE VISIT_ID = "+ visit_ID;
		
			SQLiteCursor cursor = (SQLiteCursor) GlobalInfo.DataProvider.query(sqlQuery);
			// Works as an upsert keyed on VISIT_ID: no row means insert, otherwise the existing
			// row is updated.
			if(cursor.getCount() == 0)
			{
				Log.v(TAG, "this is SYNC_STATUS insert, status"+status);
				// The customer name is bound as a parameter, while the visit ID and status are
				// concatenated into the SQL. The byte status prints as a decimal number.
				String sql = "INSERT INTO SYNC_STATUS VALUES(" + visit_ID +", ?, "+status + ",datetime('now','localtime'))"; 
				Log.v(TAG, "this is SYNC_STATUS insert, status "+sql);
				GlobalInfo.DataProvider.execute(sql, new Object[]{ customerName });
			}
			else
			{
				Log.v(TAG, "this is SYNC_STATUS update");
				String sql = "UPDATE SYNC_STATUS SET STATUS = " + status +" , UPLOADTIME = datetime('now','localtime') WHERE VISIT_ID = " + visit_ID;
				Log.v(TAG, "this is SYNC_STATUS update"+sql);
				GlobalInfo.DataProvider.execute(sql);
		}
		cursor.close();
	}
	
	/**
	 * 清空脏数据
	 */
	public static void cleanCallTable(){
		
		// The statement text comes from string resources and runs in list order without a
		// transaction.
		ArrayList<String> sqlList = getDBClearSql();
		for(String sql : sqlList){
			GlobalInfo.DataProvider.execute(sql);
		}
	}
	
	/**
	 * 清空Customer_History_Orders表
	 */
	public static void cleanCustomerHistoryOrdersTable(){		
			String sql = " DELETE FROM Customer_History_Orders";
			GlobalInfo.DataProvider.execute(sql);
	}
	
	/**
	 * 清空Near_Customer表
	 */
	public static void cleanNearCustomerTable(){		
			String sql = " DELETE FROM Near_Customer";
			GlobalInfo.DataProvider.execute(sql);
	}
	
	/**
	 * 获取清空脏数据的多条SQL语句
	 */
	
	private static ArrayList<String> getDBClearSql(){
	
		ArrayList<String> sqlList = new ArrayList<String>();
		// Reads resources through the static context, so this needs ROOT_CONTEXT to have been set
		// when the class initialized.
		sqlList.add(context.getResources().getString(R.string.clear_visit_sql));
		sqlList.add(context.getResources().getString(R.string.clear_orderheader_sql));
		sqlList.add(context.getResources().getString(R.string.clear_orderline_sql));
		sqlList.add(context.getResources().getString(R.string.clear_measure_sql));
		sqlList.add(context.getResources().getString(R.string.clear_customerPhoto_sql));
		sqlList.add(context.getResources().getString(R.string.clear_in_message_sql));
		sqlList.add(context.getResources().getString(R.string.clear_CUSTOMER_MODIFIED));
		sqlList.add(context.getResources().getString(R.string.clear_customercontact_modified));
		sqlList.add(context.getResources().getString(R.string.clear_SYNC_STATUS));
		sqlList.add(context.getResources().getString(R.string.clear_Detail));
		sqlList.add(context.getResources().getString(R.string.clear_CustomerCallReview));
		return sqlList;
	}
	
	public static Cursor getUploadTable(int version)
	{
		// Column 0 is the SQL and column 1 the table name, matching GenerateXMLFile's strSQL and
		// strUploadTableName. Rows come in TABLEORDER order, and the caller must close the cursor.
		return GlobalInfo.DataProvider.getCursor("ML_PDAUploadLogic", new String[]{"AGGREGATION_SQL", "TABLENAME"}, "isactive=1", null, null, null, "TABLEORDER ASC");
	}
	
	public static Cursor getDownloadTable(int version)
	{
		// Near_Customer and Customer_History_Orders are left out here; they have their own clean
		// methods.
		return GlobalInfo.DataProvider.getCursor("ML_PDADownloadLogic", new String[]{"TIMESTAMP", "TABLENAME"}, "IsActive=1 and Version=? and TABLENAME not in ('Near_Customer','Customer_History_Orders')", new String[]{String.valueOf(version)}, null, null, "TABLE_ORDER ASC");
	}

	public static boolean GenerateXMLFile(OutputStream writer, String strSQL, String strUploadTableName) throws Exception
	{
		boolean GenerateSuccessful=false;
		// A null or empty SQL string, or a query with no rows, writes nothing and returns false.
		if(strSQL != null && strSQL.length() > 0)
		{
			Cursor dataReader = null;
			try 
			{
				dataReader = GlobalInfo.DataProvider.query(strSQL);
				if(dataReader!=null)
				{
					if(dataReader.moveToNext())
					{
						GenerateSuccessful=true;
						// Writes <t n="name"> followed by one <r>…</r> per row. The table name is
						// written without escaping.
						writer.write("<t n=\"".getBytes());
						writer.write(strUploadTableName.getBytes());
						writer.write("\">".getBytes());
						// The first row is already current from the moveToNext above, so the loop
						// writes a row before advancing.
						while(true)
						{
							writer.write("<r>".getBytes());
							StringBuilder sbRow = new StringBuilder();
							int intCount = dataReader.getColumnCount();
							for (int i = 0; i < intCount; i++) 
							{
								if(!dataReader.isNull(i)){
									// A null column becomes an empty field, and '|' inside a value
									// becomes ';' so that '|' only ever separates fields. For
									// example, the row (5, null, "a|b") becomes "5||a;b".
									sbRow.append(dataReader.getString(i).replace('|',';'));
								}
								sbRow.append("|");
							}
							// Drops the trailing '|'. '&' is escaped before '<' so that the '&' in
							// "&lt;" is not escaped a second time.
							writer.write(sbRow.toString().substring(0, sbRow.length()-1)
									.replace("&", "&amp;")
									.replace("<","&lt;")
									.getBytes());
							writer.write("</r>".getBytes());
							if(!dataReader.moveToNext())
								break;
						}
						writer.write("</t>".getBytes());
					}
				}
			} 
			catch (Exception ex) {
				// Any failure is rethrown as a plain Exception whose message starts with
				// "GenerateXMLFile:".
				throw new Exception("GenerateXMLFile:" + ex.getMessage());
			}
			finally
			{
				if(dataReader!=null)
				{
					dataReader.close();
				}
			}
		}
		return GenerateSuccessful;
	}
	
	public static void ProcessData(String content,SyncInstance instance,boolean isInit, SQLiteDatabase db) throws Exception
	{
        try
        {
			String str;
			int start=0;
			int index;
			long totalLength=content.length();
			int singleTableLength=0;
			// Each pass takes one block ending in "</t>"; text after the last "</t>" is ignored.
			while((index = content.indexOf("</t>",start)) != -1)
			{
				Date begin = Calendar.getInstance().getTime();
				Log.d("Synch", "Start Process Data Begin:" + begin.getTime());
				str = content.substring(start, index+4);
				// This keeps adding across tables, so it counts characters processed so far and
				// not just this table's length.
				singleTableLength+=str.length();
				start = index+4;
				// Splitting the opening tag on '"' leaves attribute values at odd indexes. A
				// header like <t n="T" f="ID,QTY" s="S"> gives strs[1]="T", strs[3]="ID,QTY" and
				// strs[5]="S".
				String[] strs = str.substring(0,str.indexOf(">")+1).split("\"");
				String tableName = strs[1];
				SQLiteCursor reader = null;
				try
				{
					// Checks that the table exists, ignoring case; a missing table stops the whole
					// call with the localized message.
					reader = (SQLiteCursor) db.query("sqlite_master", new String[]{"name"}, "type='table' and lower(NAME)=lower(?) ", new String[]{tableName}, null, null, null);
					if(!reader.moveToNext())
						throw new Exception(context.getString(R.string.ERR_1_TABLE_NOT_EXIST).replace("{0}", tableName));
						
				}
				finally
				{
					if(reader!=null){
						reader.close();
					}
				}
				//解析其内容
				String[] FieldList = strs[3].split(",");
				String TimeStamp = strs[5];
				str = str.substring(str.indexOf('>')+1).replace("</t>","");
				if(str.endsWith("\n"))
					str = str.substring(0,str.length()-1);
				// A block with no rows is skipped entirely, including its timestamp update and
				// progress report.
				if(str.length()>0)
				{
					
					Calendar.getInstance().getTime();
				
					
					List<Integer> keyindexs=new ArrayList<Integer>();
					// This cursor is only used to read the local column names.
					SQLiteCursor reader1 = (SQLiteCursor) db.query(tableName, null, null, null, null, null, null);
					SQLiteCursor cursor=null;
					try
					{
					
					// Key columns are ';'-separated in ML_PDADownloadLogic.Keys. If the table has
					// no row there, getTableKeys returns null and split throws, which the outer
					// catch wraps.
					String[] keyNames = getTableKeys(tableName,db).split(";");
					String selection="";
					for(String key:keyNames)
					{
						selection +=key+"=? and ";
					}
					// Cuts the last "and " (four characters). For example, keys "ID;LINE" give
					// "ID=? and LINE=? ".
					selection = selection.substring(0,selection.length()-4);
					
					int i=0;
					String[] localColumns = reader1.getColumnNames();
					// Every incoming field must exist locally, ignoring case, or the whole call
					// fails.
					for(String field:FieldList)
					{
						//判断本地是否存在该字段
						boolean exist = false;
						for(String column:localColumns){
							if(column.equalsIgnoreCase(field)){
								exist = true;
								break;
							}
						}
						if(!exist)
							throw new Exception("表'"+tableName + "'不存在字段'"+field+"'");
						i++;
					}
					// keyindexs is filled in Keys order, matching the placeholders in selection,
					// and the selection arguments in objes are bound in that same order.
					for(String key:keyNames)
					{
						// For example, fields [ID,QTY,LINE] with keys ID;LINE give keyindexs
						// [0,2].
						for(int f=0;f<FieldList.length;f++)
						{
							if(FieldList[f].equalsIgnoreCase(key))
								keyindexs.add(f);
						}
					}
					
					int RowEnd=0;
					int RowStart;
					int ValueEnd;
					int ValueStart;
					String rowStr;
					String[] Values;
					ContentValues contentvalues;
					
					int count=0;
					
					Log.v("ProcessData", tableName);
					
					contentvalues = new ContentValues();
					// Since '<' inside values was written as "&lt;", each raw '<' here starts a
					// row tag.
					while((RowStart=str.indexOf('<',RowEnd))!=-1)
					{
						count++;
						ValueStart=str.indexOf('>',RowStart+1)+1;
						ValueEnd=str.indexOf("</r>",RowStart);
						RowEnd=ValueEnd+"</r>".length();
						rowStr=str.substring(ValueStart,ValueEnd);
						Values=StringUtil.split(rowStr, "|");//获取 所有字段
						String[] objes= new String[keyindexs.size()];
						for(int l=0;l<keyindexs.size();l++){ // 获取该表下主键值
							objes[l] = Values[keyindexs.get(l)].replace( "&gt;", ">").replace("&lt;", "<");
						}
						
						contentvalues.clear();
						for(int v=0;v<Values.length;v++) // 提交所有字段对应值到 contentvalues 中
							contentvalues.put(FieldList[v], Values[v].replace( "&gt;", ">").replace("&lt;", "<"));
						
						// When isInit is set, rows are inserted with no key lookup. Otherwise each
						// row is updated or inserted by its key columns.
						if(isInit){
							db.insert(tableName, null, contentvalues);
						}else{						
							if(cursor==null){
								cursor = (SQLiteCursor) db.query(tableName, null, selection, objes, null, null, null);
							}else{
								// One cursor is reused for every row by swapping its selection
								// arguments and requerying.
								cursor.setSelectionArguments(objes);
								cursor.requery();
							}
								
							if(cursor.moveToNext()){
								// If any row matches the key, all matching rows are updated;
								// otherwise a new row is inserted.
								db.update(tableName, contentvalues, selection, objes);
							}else{
								db.insert(tableName, null, contentvalues);
							}
						}
						
						for(int k = 0; k <Values.length; k++)
							Values[k] = null;
					}
					}
					finally
					{
						reader1.close();
						if(cursor!=null)
							cursor.close();
					}
					
					ContentValues values = new ContentValues();
					values.put("TIMEStamp", TimeStamp);
					values.put("Transferred", 1);
					// Records the block's timestamp and sets Transferred=1 on the table's download
					// logic row, using the same db.
					db.update("ml_pdadownloadlogic",values,"tablename=?",
							new String[]{tableName});
					
					Log.e("Sync","table data length:"+singleTableLength+"; totoal data length:"+totalLength);
					// Progress is characters processed so far over the total content length. For
					// example, 300 of 1000 gives 0.3.
					instance.updateMessage((float) singleTableLength/totalLength);
					instance.updateDownloadTableNames(tableName);
				}
			}
		}catch (SQLiteException ex){
			ex.printStackTrace();
			throw ex;
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("解析数据异常："+ ex.getMessage());
		}
	}
	
	private static String getTableKeys(String tableName,SQLiteDatabase db)
	{
		String key=null;
		
		Cursor cursor = null;
		try
		{
			// The table name is matched ignoring case, and Keys is read from the first matching
			// row only. Returns null when nothing matches.
			cursor = db.rawQuery("SELECT Keys from ML_PDADownloadLogic where lower(TableName)=lower(?)",new String[]{tableName});
			if(cursor.moveToNext()){
				key = cursor.getString(0);
			}
		}
		finally{
			if(cursor!=null)
				cursor.close();
		}
		
		return key;
	}
	
	/**
	 * 获取所有需要下载的表名
	 * @return String[]
	 */
	public static String[] getOrderDownloadLogic()
	{
		List<String> customerLogic = new ArrayList<String>();
		customerLogic.add("ORDERHEADER");
		customerLogic.add("ORDERLINE");
		String[] customerLogicArray = new String[customerLogic.size()];
		return (String[]) customerLogic.toArray(customerLogicArray);
	}
	
	/**
	 * 获取SP特有表名
	 * @return String[]
	 */
	public static String[] getSPExclusiveTables()
	{
		List<String> customerLogic = new ArrayList<String>();
		customerLogic.add("ROUTECUSTOMERS");
		customerLogic.add("CustomerCallReview");
		String[] spArray = new String[customerLogic.size()];
		return (String[]) customerLogic.toArray(spArray);
	}
	
	public static void cleanExpiredData(Context context){
		List<String> cleanList = new ArrayList<String>();
		cleanList.add(context.getString(R.string.CLEAR_expired_cust_market_verify_details_v));
		// Builds the shared provider if it does not exist yet, so this works before anything else
		// has set it.
		if(GlobalInfo.DataProvider ==null){
			GlobalInfo.DataProvider = new DataProvider(context, VersionUtil.getVersion(context));
		}
		SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
		// Any statement failure is caught inside the transaction, so none of the cleanup
		// statements take effect and no error reaches the caller.
		db.beginTransaction();
		try {
			for(String str : cleanList){
				db.execSQL(str);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// 清理失败时忽略，事务回滚
		}finally{
			db.endTransaction();
		}
	}
	
}
