/*
 * Keeps the state of one customer visit: the chosen customer, a visit ID and start time, the
 * product list, KPI answer pages and orders. It reads lookup codes and products from SQLite and
 * writes the visit either to the PENDING_* tables, to be resumed later, or to the formal VISIT,
 * ORDERHEADER, ORDERLINE, MEASURETRANSACTION and CPR tables. The constructor stamps the time and
 * visit ID and loads the lookup maps; setIsPendingVisit can then swap in a stored visit ID and
 * start time. movePendingToFormal copies stored pending rows into the formal tables inside one
 * transaction. Most SQL puts visitID and customer IDs straight into the statement text, so these
 * hold numeric text.
 */
package selbeRex.mobile.android.control;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.apis.util.StringUtil;
import selbeRex.mobile.android.apis.util.SystemProperty;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.db.DBManager_SP;
import selbeRex.mobile.android.model.CallOrder;
import selbeRex.mobile.android.model.Customer;
import selbeRex.mobile.android.model.PageKPI;
import selbeRex.mobile.android.model.PendingOrder;
import selbeRex.mobile.android.model.PresentCallOrder;
import selbeRex.mobile.android.model.Product;
import selbeRex.mobile.android.model.ProductWithGift;
import selbeRex.mobile.android.model.PromotionProductInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

public class CallProcessModel {
	private final static String TAG = "CallProcessModel";
	//是否拜访计划内的拜访
	public boolean isPlan = true;
	/**
	 * When true, updateCallRecord marks the customer on route_number 8 instead of the route number
	 * for today's weekday.
	 */
	public boolean isTemp=false;
	/**
	 * Held as "yyyy-MM-dd HH:mm:ss"; set in the constructor and replaced by setIsPendingVisit or
	 * initStartTime.
	 */
	public String startTime;
	/**
	 * Set by saveOrderData(CallOrder) and movePendingOrder, then stamped as ARRIVAL_date on each
	 * order line and used as the review time.
	 */
	public String endTime;

	public Customer selectCustomer;
	public Product[] products;
	/**
	 * Code-to-name lookups filled by loadBasicData from column 0 (code) and column 1 (name); the
	 * LinkedHashMap keeps the cursor's row order.
	 */
	public HashMap<String, String> codeVolumeStr = new LinkedHashMap<String, String>();
	public HashMap<String, String> codePackageStr = new LinkedHashMap<String, String>();
	public HashMap<String, String> codeTasteStr = new LinkedHashMap<String, String>();
	public HashMap<String, String> codeConcentrationStr = new LinkedHashMap<String, String>();
	/**
	 * getBufferKPIDetailContent checks the value under key "-1": when it is above 0, answers are
	 * read from pagesKPI in memory instead of the database.
	 */
	public HashMap<String, Integer> measureListCallResults = new HashMap<String, Integer>();

	/**
	 * Built by setPendingOrder; movePendingOrder writes it only while callOrder is null.
	 */
	public CallOrder callPendingOrder;// 从打开待处理的拜访取出来订货单
	public CallOrder callOrder;
	/**
	 * presentCallOrders uses the same keys, because saveOrderData(Map) looks up each gift order
	 * with the key of its main order.
	 */
	public Map<String, CallOrder> callOrderMap;
	public Map<String, CallOrder> presentCallOrders;
	public String note;

	public List<String> chainIds;
	/** 执行表的ID */
	public String selectMeasureListID;

	public boolean hasMeasureList = false;
	public boolean isFirstLoadMeasureList = true;
	/**
	 * Holds at most one page per measure list ID, because addPagesKPI replaces any existing page
	 * with that ID.
	 */
	public ArrayList<PageKPI> pagesKPI = new ArrayList<PageKPI>();
	/**
	 * Stored in VISIT.VisitType and parsed with Integer.parseInt for ORDER_FORM. Any order header
	 * therefore needs a numeric string here.
	 */
	public String visitType;//拜访类型

	// ================================================================
	// 最后退出保存时的记录
	private double latitude = 0.00;
	/**
	 * Written to VISIT Lon and Lat by insertVisit.
	 */
	private double longitude = 0.00;
	/**
	 * -1.0 means "no deviation": insertVisit stores null in distance for any value not above zero.
	 */
	private double deviation = -1.0;//位置偏差

	public double getDeviation() {
		return deviation;
	}
	public void setDeviation(double deviation) {
		this.deviation = deviation;
	}
	/**
	 * Becomes the VISIT_ID key of every pending and formal row for this visit; setIsPendingVisit
	 * can replace it with a stored one.
	 */
	public String visitID;

	/**
	 * Set by setIsPendingVisit; checkIfNeedMovePending does nothing unless it is true.
	 */
	public boolean isPending = false;
	// ================================================================
	//付款日志
	public Set<Long> disProductIDs;
	/**
	 * Needs GlobalInfo.user and the database ready, since it reads the user ID and loadBasicData
	 * queries four tables right away.
	 */
	public CallProcessModel(Customer selectCustomer) {
		this.selectCustomer = selectCustomer;
		this.startTime = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		// 用户id+当前时分秒
		this.visitID = GlobalInfo.user.UserID + DateUtil.getFormatTime("yyMMddHHmmss");
		this.callOrderMap = new LinkedHashMap<String, CallOrder>();
		this.presentCallOrders = new LinkedHashMap<String, CallOrder>();
		this.disProductIDs = new HashSet<Long>();
		this.loadBasicData();
	}

	/**
	 * Runs four queries one after another, each mapping column 0 to column 1. When a code repeats,
	 * the later row overwrites the earlier one. Each cursor is closed before the variable is
	 * reused.
	 */
	public void loadBasicData() {
		SQLiteCursor cursor = DBManager.getTasteList();
		while (cursor.moveToNext()) {
			this.codeTasteStr.put(cursor.getString(0), cursor.getString(1));
		}
		Log.i(TAG, "codeTasteStr len " + codeTasteStr.size());
		cursor.close();

		cursor = DBManager.getPackageList();
		while (cursor.moveToNext()) {
			this.codePackageStr.put(cursor.getString(0), cursor.getString(1));
		}
		Log.i(TAG, "codePackageStr len " + codePackageStr.size());
		cursor.close();
		cursor = DBManager.getVolumeList();
		while (cursor.moveToNext()) {
			this.codeVolumeStr.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();

		cursor = DBManager.getConcentrationList();
		while (cursor.moveToNext()) {
			this.codeConcentrationStr.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
	}

	/**
	 * Builds products from the DBManager_SP product list, sizing the array by the cursor count so
	 * each row fills one slot, and returns that count. No promotion or history data is attached.
	 */
	public int loadSPProduct() {
		SQLiteCursor cursor = DBManager_SP.getProductLists();
		int len = cursor.getCount();
		products = new Product[len];
		int i = 0;
		while (cursor.moveToNext()) {
			long productID = cursor.getLong(0);
		    String taste_id = cursor.getString(3);
		    String volume_id = cursor.getString(4);
		    String concentration_id = cursor.getString(5);
		    String package_id = cursor.getString(6);
			// Column order: 0 ID, 1 and 2 strings, 3 to 6 taste, volume, concentration and package
			// IDs, 7 and 10 ints, 11 converted with StringUtil.transformInteger, 12 a string;
			// columns 8 and 9 are not read.
			products[i] = new Product(productID,
					cursor.getString(1), cursor.getString(2),
					taste_id,volume_id,concentration_id,package_id,cursor.getInt(7), cursor.getInt(10),
					StringUtil.transformInteger(cursor.getString(11)), cursor.getString(12));
			i++;
		}
		cursor.close();
		return len;
	}

	/*
	 * 订货页面加载产品
	 */
	public int loadProduct() 
	{
		//获取所有特价信息
		List<PromotionProductInfo> promotions = loadPromotionInfo();
		
		// Promotions are loaded before the product cursor so that each row can be checked against
		// every rule while the array is filled.
		SQLiteCursor cursor = DBManager.getProductLists();
		int len = cursor.getCount();
		products = new Product[len];
		int i = 0;
		while (cursor.moveToNext()) {
			long productID = cursor.getLong(0);
			// Column 13 is read as a double and turned into text, so 12 becomes "12.0" and 0
			// becomes "0.0".
			String historyCounts = String.valueOf(cursor.getDouble(13));
		    String taste_id = cursor.getString(3);
		    String volume_id = cursor.getString(4);
		    String concentration_id = cursor.getString(5);
		    String package_id = cursor.getString(6);
			
		    // promotions is null only when the promotion cursor was null; then every row becomes a
		    // plain Product.
		    if(promotions!=null)
		    {
		    	// A probe carrying this row's product ID and four attribute IDs, compared with
		    	// each promotion rule.
		    	PromotionProductInfo pro = new PromotionProductInfo();
		    	pro.setConcentration_id(concentration_id);
		    	pro.setVolume_id(volume_id);
		    	pro.setPackage_id(package_id);
		    	pro.setTaste_id(taste_id);
		    	pro.setOwn_product_id(productID);
		    	//判断是否赠品 返回赠品
		    	List<String> pro_ids = judgeIsPromotion(promotions,pro);
		    	
		    	// A non-empty list makes this a ProductWithGift carrying the matched promotion
		    	// IDs. continue skips the code that blanks zero counts, so these products keep the
		    	// raw "0.0" text.
		    	if(pro_ids.size()>0)
		    	{
		    		ProductWithGift own_produt =new ProductWithGift(productID,
							cursor.getString(1), cursor.getString(2),
							taste_id,volume_id,concentration_id,package_id,cursor.getInt(7), cursor.getInt(10),
							StringUtil.transformInteger(cursor.getString(11)), cursor.getString(12),historyCounts);
					
		    		own_produt.setPromotion_ids(pro_ids);
		    		products[i] = own_produt;
		    		i++;
		    		continue;
		    	}
		    } 
			// A zero history count is shown as an empty string on plain products.
			if ("0.0".equals(historyCounts) || historyCounts == null) {
				historyCounts = "";
			}
			
			products[i] = new Product(productID,
					cursor.getString(1), cursor.getString(2),
					taste_id,volume_id,concentration_id,package_id,cursor.getInt(7), cursor.getInt(10),
					StringUtil.transformInteger(cursor.getString(11)), cursor.getString(12),historyCounts);
			i++;
		}
		cursor.close();

		// Returns the cursor count, which equals the array length.
		return len;
	}


	/**
	 * 判断是否赠品 
	 * @param promotions
	 * @param pro
	 * @return 是赠品则返回 每个赠品对应的赠送规则id(promotion_id) 否则返回空列表
	 */
	private List<String> judgeIsPromotion(List<PromotionProductInfo> promotions,PromotionProductInfo pro) 
	{
		// Filled from proIdSet at the end, so its order follows HashSet iteration rather than rule
		// order.
		List<String> promotion_products_ids=new ArrayList<String>();
		// Removes duplicates, so a promotion that matches through several rules is listed once.
		Set<String> proIdSet=new HashSet<String>();
		 
	    int result =0;
		for (PromotionProductInfo p:promotions) {
			result=0;
			// A rule that names a product ID matches only that exact product, and its attribute
			// fields are not checked.
			if(0!=p.getOwn_product_id())
			{
				if(p.getOwn_product_id().equals(pro.getOwn_product_id()))
				{
					proIdSet.add(String.valueOf(p.getPromotion_id()));
				}
				continue;
			}
			
			// Each of the four attributes counts as matched when the rule leaves it null or empty
			// (any value) or equals the product's. Example: a rule with taste "T1" and the other
			// three empty scores 4 for a T1 product and matches; for a T2 product it scores 3 and
			// does not.
			if(p.getConcentration_id()==null||"".equals(p.getConcentration_id())||p.getConcentration_id().equals(pro.getConcentration_id()))
			{
				result++;
			}
			
			if(p.getPackage_id()==null||"".equals(p.getPackage_id())||p.getPackage_id().equals(pro.getPackage_id()))
			{
				result++;
			}
			
			if(p.getTaste_id()==null||"".equals(p.getTaste_id())||p.getTaste_id().equals(pro.getTaste_id()))
			{
				result++;
			}
			
			if(p.getVolume_id()==null||"".equals(p.getVolume_id())||p.getVolume_id().equals(pro.getVolume_id()))
			{
				result++;
			}
			
			if(result==4)
			{
				proIdSet.add(String.valueOf(p.getPromotion_id()));
			}	
		}
		
		promotion_products_ids.addAll(proIdSet);
		
		return promotion_products_ids;
	}

	/**
	 * Takes the customer from the static CallProcessControl.callProcessModel rather than from this
	 * instance, so that model must be set first. Returns null when the cursor is null; otherwise
	 * it returns a list, which may be empty.
	 */
	private List<PromotionProductInfo> loadPromotionInfo()
	{
		//获取客户相关的所有促销信息
		SQLiteCursor promotionProductCur = DBManager.getCustomerPromotionProduct(CallProcessControl.callProcessModel.selectCustomer.customerID);
		
		List<PromotionProductInfo> promotions =null;
		if(promotionProductCur!=null)
		{
				//特价商品
				 promotions=new ArrayList<PromotionProductInfo>();
				while(promotionProductCur.moveToNext())
				{
					
					PromotionProductInfo pro =new PromotionProductInfo(promotionProductCur.getLong(0),promotionProductCur.getLong(1),
							promotionProductCur.getString(2),promotionProductCur.getString(3),promotionProductCur.getString(4),
							promotionProductCur.getString(5));
					promotions.add(pro);
				}
				promotionProductCur.close();
				
				return promotions;
		}
		return promotions;
	}

	/**
	 * Returns 0 before any load call has created the array.
	 */
	public int getProductNum() {
		return products != null ? products.length : 0;
	}

	// =====================================================================================
	/**
	 * 取得上次所输入的已经处理的订单
	 * @return
	 */
	private HashMap<Long, PendingOrder> getPendingOrder() {
		// Keyed by product ID parsed to long; if a product appears in several rows, the last row
		// wins. A non-numeric ID makes Long.parseLong throw.
		HashMap<Long, PendingOrder> pendingOrderLists = new HashMap<Long, PendingOrder>();
		// The visit comes from CallProcessControl.getVisitID(), not from this.visitID.
		SQLiteCursor cursor = DBManager.getPendingOrder(CallProcessControl.getVisitID());
		while (cursor.moveToNext()) {
			String productID = cursor.getString(0);
			int caseNum = cursor.getInt(1);
			int eachNum = cursor.getInt(2);
			PendingOrder pendingOrder = new PendingOrder(productID, caseNum, eachNum);
			pendingOrderLists.put(Long.parseLong(productID), pendingOrder);
		}
		cursor.close();

		return pendingOrderLists;
	}

	/**
	 * Rebuilds the full product list from the database and copies saved case and each quantities
	 * onto matching products. The result goes into callPendingOrder; the products field is left as
	 * it is.
	 */
	public void setPendingOrder() {
		SQLiteCursor cursor = DBManager.getProductLists();
		HashMap<Long, PendingOrder> pendingOrderLists = getPendingOrder();
		// A local array that shadows the products field.
		Product[] products = new Product[cursor.getCount()];
		Set<Long> pendingProductIDs = pendingOrderLists.keySet();
		int i = 0;
		while (cursor.moveToNext()) 
		{
			String historyCounts = String.valueOf(cursor.getDouble(13));
			if ("0.0".equals(historyCounts) || historyCounts == null) {
				historyCounts = "";
			}
			
			products[i] = new Product(cursor.getLong(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getInt(7), 
					cursor.getInt(10),StringUtil.transformInteger(cursor.getString(11)), cursor.getString(12),historyCounts);
			// _id is boxed to Long to look it up in the key set.
			if (pendingProductIDs.contains(products[i]._id)) {
				PendingOrder pendingOrder = pendingOrderLists.get(products[i]._id);
				products[i].orderCase = String.valueOf(pendingOrder.caseNum);
				products[i].orderBottle = String.valueOf(pendingOrder.eachNum);
			}
			i++;
		}
		cursor.close();

		// 北京时区
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA);
		// The order number uses GMT+8 whatever the device time zone is.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String orderNo = GlobalInfo.user.UserID + sdf.format(new Date());

		// orderNo + 1 joins strings, so the digit "1" is added to the end: user 105 gives "105",
		// twelve time digits, then "1".
		callPendingOrder = new CallOrder(orderNo + 1, products);
	}

	/**
	 * 从打开待处理的拜访取出来返回判断时，
	 * 判断是否需要移动待处理表的数据
	 */
	public void checkIfNeedMovePending() {
		//之前是待处理的拜访 （从打开待处理的拜访取出来订货单数据进行复制）
		if (isPending) {
			// The pending order is rebuilt only when no current callOrder exists, which is also
			// the only case in which movePendingOrder writes it.
			if (callOrder == null)
				setPendingOrder();
			movePendingToFormal();
		}
	}

	/**
	 * 选择拜访对象后重新设置拜访记录
	 */
	public void setIsPendingVisit(boolean isPending) {
		this.isPending = isPending;
		// Each row overwrites visitID and startTime with its own non-null values, so the last row
		// wins. With no rows, the values from the constructor stay.
		SQLiteCursor cursor = DBManager.getPendingVisit(selectCustomer.customerID);
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			String startTime = cursor.getString(1);

			if (id != null) {
				this.visitID = id;
			}
			if (startTime != null) {
				this.startTime = startTime;
			}
		}
		cursor.close();
	}
	
	// =====================================================================================
	public void iniLocation(double longitude, double latitude) {
		// Also passes the position to the customer, unlike setLocation, which updates only this
		// model.
		this.longitude = longitude;
		this.latitude = latitude;
		selectCustomer.iniCustomerLocation(longitude, latitude);
	}
	/**
	 * Same effect as setDeviation.
	 */
	public void initdeviation(double deviation) {
		this.deviation = deviation;
	}

	public void setLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * A page whose measure list ID is already present is removed and the new one added at the end.
	 * Stored pages need a non-null ID because equals is called on it.
	 */
	public void addPagesKPI(PageKPI pageKPI) {
		boolean contain = false;
		int index = 0;
		for (PageKPI page : pagesKPI) {
			if (page.getMeasureListID().equals(pageKPI.getMeasureListID())) {
				contain = true;
				break;
			}
			index++;
		}

		if (contain) {
			pagesKPI.remove(index);
			pagesKPI.add(pageKPI);
		} else {
			pagesKPI.add(pageKPI);
		}
	}

	/**
	 * Returns "" when selectMeasureListID is null or nothing matches. With a positive "-1" entry
	 * it searches the in-memory page; otherwise it asks the database for this visit's stored
	 * answer.
	 */
	public String getBufferKPIDetailContent(String detailID,String selectMeasureListID) {
		String content = "";
		if(selectMeasureListID != null)
		{
			if (measureListCallResults.size() > 0&&measureListCallResults.get("-1")>0) 
			{
				for (PageKPI page : pagesKPI) 
				{
					if (page.getMeasureListID().equals(selectMeasureListID)) 
					{
						Vector<String[]> rowsValue = page.getRowsValue();
						for (String[] rowValue : rowsValue) 
						{
							// Row layout is [0] detail ID and [1] to [3] answer forms; a later
							// non-null value overrides an earlier one, so [1]="1" and [3]="5"
							// gives "5".
							if (detailID.equals(rowValue[0]))
							{
								if (rowValue[1] != null) {
									content = rowValue[1];
								}
								if (rowValue[2] != null) {
									content = rowValue[2];
								}
								if (rowValue[3] != null) {
									content = rowValue[3];
								}
								break;
							}
						}
						break;
					}
				}
			} else {
				content = DBManager.getMeasureDetailContent(detailID, this.visitID);
			}
		}
		
		return content;
	}

	/**
	 * Clears all four pending tables for this visitID and sets the customer's VISITED flag back to
	 * "0". Each statement runs separately, outside any transaction.
	 */
	public void deletePendingData() {
		deletePendingVisitData();
		// 可能没有 但要删除一次
		deletePendingMeasure();
		
		deletePendingOrderData();
		deletePendingCprDetail();
		updateCallRecord(GlobalInfo.DataProvider.getWritableDatabase(), selectCustomer.customerID, "0");
	}

	/**
	 * Skips rows whose columns 1 to 3 are all null or empty. When pending is true, rows are added
	 * to or updated in the pending table; otherwise they are inserted into MEASURETRANSACTION.
	 */
	public void saveKPIData(Vector<String[]> rowResults, boolean pending) {
		if (rowResults != null) {
			Log.v(TAG, "save measure_detail id num " + rowResults.size());
			for (String[] bindArgs : rowResults) {
				if ((bindArgs[1] != null && bindArgs[1].length() > 0) || (bindArgs[2] != null && bindArgs[2].length() > 0) || (bindArgs[3] != null && bindArgs[3].length() > 0)) {
					if (pending) {
						insertPendingMeasureTransaction(bindArgs);
					} else {
						insertMeasureTransaction(bindArgs);
					}
				}
			}
		}
	}

	/**
	 * Reads through GlobalInfo.DataProvider but writes with the given db, so the inserts belong to
	 * the caller's transaction.
	 */
	private void movePendingMeasure(SQLiteDatabase db) {
		String pendingSql = "SELECT MEASURE_DETAIL_ID, HIT_MISS, TEXT, VALUE FROM PENDING_MEASURETRANSACTION WHERE VISIT_ID = " + this.visitID;
		SQLiteCursor cursor = GlobalInfo.DataProvider.query(pendingSql);
		while (cursor.moveToNext()) {
			// A new UUID is made for each copied row, and the row is marked dirty with '1'.
			String SQL = "INSERT INTO MEASURETRANSACTION VALUES(NULL," + visitID + ",?,?," + "?,?,NULL,'" + StringUtil.getUUID() + "','1')";
			Object[] bindArgs = { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) };
			db.execSQL(SQL, bindArgs);
		}
		cursor.close();
	}

	private void movePendingOrder(SQLiteDatabase db) {
		// Writes only when there is no current callOrder and a rebuilt pending order exists; a
		// header is written only if at least one product line exists.
		if (callOrder == null && callPendingOrder != null) {
			this.endTime = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
			callPendingOrder.customer = selectCustomer;
			Product[] orderPdts = callPendingOrder.getOrderProduct();
			if (orderPdts != null && orderPdts.length > 0) {
				insertOrderHeader(db, callPendingOrder.getOrderHeaderArgs());
				for (Product product : orderPdts) {
					Object[][] argsLines = callPendingOrder.getOrderLineArgs(product);
					insertOrderLine(db, argsLines, endTime);
				}
			}

		}
	}

	private void movePendingCPR(SQLiteDatabase db) {
		String pendingQuery = "SELECT CUSTOMERID, PRODUCTID, VALUE, CPR_Name FROM pending_cpr_detail WHERE VISIT_ID = " + this.visitID;
		SQLiteCursor cursor = GlobalInfo.DataProvider.query(pendingQuery);
		while (cursor.moveToNext()) {
			// DomainID is fixed at 1 for copied CPR rows.
			String SQL = "INSERT INTO CPR_Details (CUSTOMERID, PRODUCTID, VALUE, VISIT_ID, DomainID, " + "CPR_Name, DIRTY, UUID)VALUES(?,?,?, " + visitID + ", 1, ?, 1,'" + StringUtil.getUUID()
					+ "')";
			Object[] bindArgs = { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) };
			db.execSQL(SQL, bindArgs);
		}
		cursor.close();
	}

	/**
	 * Measures, order and CPR are copied in one transaction: an exception skips
	 * setTransactionSuccessful, so endTransaction rolls all three back. The pending rows stay
	 * until deletePendingData removes them.
	 */
	public void movePendingToFormal() {
		SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
		db.beginTransaction();
		try {
			movePendingMeasure(db);
			movePendingOrder(db);
			movePendingCPR(db);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The parameter shadows the callOrder field. Steps: stamp endTime, insert the visit, save the
	 * KPI rows, update the review, write the order header and lines, rebuild the CPR last-time
	 * rows, then mark the route customer as visited.
	 */
	public void saveOrderData(CallOrder callOrder) {
		this.endTime = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
		db.beginTransaction();
		try {

			insertVisit(db);

			Log.v(TAG, "pagesKPI.size() = " + pagesKPI.size());
			if (pagesKPI.size() > 0) {
				for (PageKPI pageKPI : pagesKPI) {
					saveKPIData(pageKPI.getRowsValue(), false);
				}
			}

			// 插入客户评论表 拜访评论
			Object[] updateCustomerReview = { selectCustomer.customerID, endTime, note};
			// Arguments are the customer ID, endTime and the visit note.
			DBManager.updateCallReviewLastTime(updateCustomerReview);

			if (callOrder != null) {
				callOrder.customer = selectCustomer;
				Product[] orderPdts = callOrder.getOrderProduct();

				// 插入订单头

				if (orderPdts != null && orderPdts.length > 0) {

					insertOrderHeader(db, callOrder.getOrderHeaderArgs());
					// 插入订单行
					for (Product product : orderPdts) {
						Object[][] argsLines = callOrder.getOrderLineArgs(product);
						insertOrderLine(db, argsLines, endTime);
					}
				}

				// 首先清除数据
				deleteCprDetailLastTime(db);

				// 插入CPR
				Product[] cprPdts = callOrder.getCprProduct();
				// The last-time table is cleared for the customer first, so it ends up with only
				// this visit's CPR values. Each CPR row goes both to CPR_Details and to the
				// last-time table.
				if (cprPdts != null && cprPdts.length > 0) {
					ArrayList<Object[]> argsList = callOrder.getCprLineArgs(cprPdts);
					for (Object[] arg : argsList) {
						insertCprDetail(db, arg);
						insertUpdateCprDetailLastTime(db, arg);
					}
				}
			}

			// Only planned visits set VISITED to "1".
			if (isPlan) {
				updateCallRecord(db, selectCustomer.customerID,"1");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Refreshes only CPR_Details_LastTime; nothing goes into CPR_Details. The callOrder field must
	 * be non-null because it is dereferenced.
	 */
	public void saveCprDetailLastTime() {
		SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();

		// 开始执行事务
		db.beginTransaction();
		try {

			// 首先清除数据
			deleteCprDetailLastTime(db);

			callOrder.customer = selectCustomer;

			// 更新CPR
			Product[] cprPdts = callOrder.getCprProduct();
			if (cprPdts != null && cprPdts.length > 0) {
				ArrayList<Object[]> argsList = callOrder.getCprLineArgs(cprPdts);
				for (Object[] arg : argsList) {
					insertUpdateCprDetailLastTime(db, arg);
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void savePendingOrderTable() {
		SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
		// 开始执行事务
		db.beginTransaction();
		try {
			if (callOrder != null) {
				callOrder.customer = selectCustomer;
				Product[] orderPdts = callOrder.getOrderProduct();
				if (orderPdts != null && orderPdts.length > 0) 
				{
					for (Product product : orderPdts) 
					{
						// Each product's pending array is [product ID, case count, each count],
						// matching the insertPendingOrderData update and the three insert
						// placeholders.
						insertPendingOrderData(product.getPendingOrder());// 插入待处理的订货信息
					}
				}
				
				//CPR
				Product[] cprPdts = callOrder.getCprProduct();
				if (cprPdts != null && cprPdts.length > 0) {
					ArrayList<Object[]> argsList = callOrder.getCprLineArgs(cprPdts);
					for (Object[] arg : argsList) {
						insertPendingCprDetail(arg);// 插入待处理的CPR信息
					}
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Keeps one pending visit row per customer: if a row exists it is updated, otherwise one is
	 * inserted. Then VISITED is set to "2".
	 */
	public void insertPendingVisitData() {
		Object[] bindArgs = { visitID, startTime, selectCustomer.customerID, GlobalInfo.user.UserID };
		String querySql = "SELECT * FROM PENDING_VISIT WHERE CUSTOMERID = " + bindArgs[2];
		String insertSql = "INSERT INTO PENDING_VISIT VALUES(?,?,?,?)";
		SQLiteCursor cursor = GlobalInfo.DataProvider.query(querySql);
		if (cursor.moveToNext()) {
			String updateSql = "UPDATE PENDING_VISIT SET " + "VISITID = " + bindArgs[0] + ", " + "STARTDATE = '" + bindArgs[1] + "', " + "USERID = " + bindArgs[3] + " " + "WHERE "
					+ "CUSTOMERID = " + bindArgs[2];
			GlobalInfo.DataProvider.execute(updateSql);
		} else {
			GlobalInfo.DataProvider.execute(insertSql, bindArgs);
		}
		updateCallRecord(GlobalInfo.DataProvider.getWritableDatabase(), selectCustomer.customerID, "2");
		cursor.close();
	}

	/**
	 * 若已存在该待处理产品，则update,不存在则insert
	 * @param bindArgs
	 */
	private void insertPendingOrderData(Object[] bindArgs) {
		// Rows are keyed by visitID and product ID; an update replaces the quantities and
		// CREATED_DATE.
		String CREATED_DATE = DateUtil.getFormatTime("yyyy-MM-dd");
		String querySql = "SELECT * FROM PENDING_ORDER " + "WHERE VISITID = " + this.visitID + " AND PRODUCT_ID = " + bindArgs[0];
		SQLiteCursor cursor = GlobalInfo.DataProvider.query(querySql);
		if (cursor.moveToNext()) {
			String updateSql = "UPDATE PENDING_ORDER SET " + "CASE_NUM = " + bindArgs[1] + ", " + "EACH_NUM = " + bindArgs[2] + ", " + "CREATED_DATE = '" + CREATED_DATE + "' "
					+ "WHERE " + " VISITID = " + this.visitID + " AND PRODUCT_ID = " + bindArgs[0];
			GlobalInfo.DataProvider.execute(updateSql);
		} else {
			String insertSql = "INSERT INTO PENDING_ORDER VALUES(" + this.visitID + ",?,?,?, '" + CREATED_DATE + "')";
			GlobalInfo.DataProvider.execute(insertSql, bindArgs);
		}
		cursor.close();
	}

	/**
	 * Uses the CPR layout [customer, product, value, domain, name]: [0] and [1] go into the SQL
	 * text, [2] and [4] are bound, and [3] is not used.
	 */
	private void insertPendingCprDetail(Object[] bindArgs) {
		String CREATED_DATE = DateUtil.getFormatTime("yyyy-MM-dd");
		String SQL = "INSERT INTO PENDING_CPR_DETAIL (CUSTOMERID, PRODUCTID, VALUE, VISIT_ID, CPR_Name, CREATED_DATE)VALUES( "
				+ bindArgs[0] + "," + bindArgs[1] + ", ?, " + visitID + ", ?,'" + CREATED_DATE + "')";
		Log.v(TAG, SQL);
		GlobalInfo.DataProvider.execute(SQL, new Object[] { String.valueOf(bindArgs[2]), String.valueOf(bindArgs[4]) });
	}

	/**
	 * 若已存在该待处理执行项，则update,不存在则insert
	 * @param bindArgs
	 */
	private void insertPendingMeasureTransaction(Object[] bindArgs) {
		// Args are [detail ID, hit/miss, text, value]. An update sets only the first non-null of
		// [1] to [3], so with [1] null and [2]="ok" it runs SET TEXT = ?. An insert binds all
		// four.
		String querySql = "SELECT * FROM PENDING_MEASURETRANSACTION " + "WHERE VISIT_ID = " + this.visitID + " AND MEASURE_DETAIL_ID = " + bindArgs[0];
		String CREATED_DATE = DateUtil.getFormatTime("yyyy-MM-dd");
		SQLiteCursor cursor = GlobalInfo.DataProvider.query(querySql);
		if (cursor.moveToNext()) {
			StringBuffer strSql = new StringBuffer("UPDATE PENDING_MEASURETRANSACTION");
			Object setValue = null;
			if (bindArgs[1] != null) {
				strSql.append(" SET HIT_MISS = ? ");
				setValue = String.valueOf(bindArgs[1]);
			} else if (bindArgs[2] != null) {
				strSql.append(" SET TEXT = ? ");
				setValue = String.valueOf(bindArgs[2]);
			} else if (bindArgs[3] != null) {
				strSql.append(" SET VALUE = ?");
				setValue = String.valueOf(bindArgs[3]);
			}

			String updateSql = ", CREATED_DATE = '" + CREATED_DATE + "' WHERE " + "VISIT_ID = " + this.visitID + " AND MEASURE_DETAIL_ID = " + bindArgs[0];
			updateSql = strSql.toString() + updateSql;
			Log.v(TAG, "updateSql = " + updateSql);
			GlobalInfo.DataProvider.execute(updateSql, new Object[] { setValue });
		} else {
			String insertSql = "INSERT INTO PENDING_MEASURETRANSACTION VALUES(" + this.visitID + ",?,?,?,?,'" + CREATED_DATE + "')";
			Log.v(TAG, insertSql);
			GlobalInfo.DataProvider.execute(insertSql, bindArgs);
		}
		cursor.close();
	}

	/**
	 * Binds the four args after a NULL first column and marks the row dirty with '1'.
	 */
	private void insertMeasureTransaction(Object[] bindArgs) {
		String uuid = StringUtil.getUUID();
		String SQL = "INSERT INTO MEASURETRANSACTION VALUES(NULL," + visitID + ",?,?,?," + "?,NULL,'" + uuid + "','1')";
		GlobalInfo.DataProvider.execute(SQL, bindArgs);
	}

	/**
	 * The 12 bound values fill 12 of the 13 columns; Dirty is the literal '1'.
	 */
	private void insertVisit(SQLiteDatabase db) {
		String SQL = "INSERT INTO VISIT(VISIT_ID, CUSTOMER_ID, START_TIME," + "  person_id, " + "MOBILE_PLATFORM,  " + "Dirty, End_Time, Lon, Lat, VisitType,UUID,org_id,distance) " + "VALUES(?,?,?,?,?,'1',?,?,?,?,?,?,?)";
		 Object[] bindArgs = new Object[12];
		 bindArgs[0]=  visitID;
 		 bindArgs[1]=  selectCustomer.customerID;
		 bindArgs[2]=  startTime;
		 bindArgs[3]=  GlobalInfo.user.EmployeeID;
		 bindArgs[4]=  SystemProperty.platform;
 		 bindArgs[5]=  endTime;
		 bindArgs[6]= longitude;
		 bindArgs[7]=  latitude;
		 bindArgs[8]=  visitType;
		 bindArgs[9]=  StringUtil.getUUID();
		 bindArgs[10]= selectCustomer.orgID;
		 // A deviation of 35.2 is stored as 35.2, while the default -1.0 becomes null.
		 bindArgs[11]= deviation>0?deviation:null;
		 db.execSQL(SQL, bindArgs);
	}

	/**
	 * 插入订单头
	 * @param args
	 */
	private void insertOrderHeader(SQLiteDatabase db, Object[] args) {
		String uuid = StringUtil.getUUID();
		// A null or non-numeric visitType throws NumberFormatException here, which aborts the
		// caller's transaction.
		Integer orderForm=Integer.parseInt(visitType);
		String SQL = "INSERT INTO ORDERHEADER (ORDER_NO, ORDER_DATE, REQ_DELIVERY_DATE, "
				+ "CUSTOMER_ID, TOTAL_AMOUNT, TOTAL_QUANTITY, STATUS, OrderType, CANCELLED, "
				+ "ORG_ID, PERSON_ID, CHAIN_ID,SUPPLY_ID, Dirty, VISIT_ID, GUID,ORDER_FORM) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,1,"
				+ visitID + ",'" + uuid + "'," + orderForm + ")";
		db.execSQL(SQL, args);
	}

	/**
	 * 插入订单行
	 */
	private void insertOrderLine(SQLiteDatabase db, Object[][] args, String arrival_date) {
		if (args != null) {
			for (Object[] oneArg : args) {
				String SQL = "INSERT INTO ORDERLINE (ORDER_NO, PRODUCT_ID, UOM_CODE, "
						+ "PRODUCT_CODE, QUANTITY_ORDERED, CANCELLED, ARRIVAL_date, Dirty, VISIT_ID, GUID) VALUES(?,?,?,?,?,?,'"
						                + arrival_date + "',1, " + visitID + ",'" + StringUtil.getUUID() + "')";
				db.execSQL(SQL, oneArg);
			}
		}
	}

	/**
	 * 插入CPR明细 带UUID
	 */
	private void insertCprDetail(SQLiteDatabase db, Object[] args) {
		String uuid = StringUtil.getUUID();
		// Args are customer ID, product ID, value, domain ID and CPR name; visitID and a fresh
		// UUID are added in the SQL text.
		String SQL = "INSERT INTO CPR_Details (CUSTOMERID, PRODUCTID, VALUE, VISIT_ID, DomainID, " + "CPR_Name, DIRTY, UUID)VALUES(?,?,?, " + visitID + ", ?, ?, 1,'" + uuid + "')";
		db.execSQL(SQL, args);
	}

	private void deleteCprDetailLastTime(SQLiteDatabase db) {

		// Removes every last-time row for the customer, for all products.
		String sql = "delete from CPR_Details_LastTime where CUSTOMERID = " + selectCustomer.customerID;
		db.execSQL(sql);

	}

	/**
	 * 当客户id cpr id相同则更新否则 插入
	 * @param db
	 * @param args
	 */
	private void insertUpdateCprDetailLastTime(SQLiteDatabase db, Object[] args) {

		String dateTime = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");

		// The match key is customer, product and CPR name (args[4]). When a row is found, only
		// value, visit and time change; otherwise all five args are inserted. rawQuery on db lets
		// the lookup see earlier writes in the same transaction.
		String querySql = "select * from CPR_Details_LastTime " + "where CUSTOMERID = " + args[0] + " and " + "PRODUCTID = " + args[1] + " and " + "CPR_Name = ?";
		String insertSQL = "INSERT INTO CPR_Details_LastTime (CUSTOMERID, PRODUCTID, VALUE, " + "VISIT_ID, DomainID, CPR_Name, Last_Time)VALUES(?,?,?, " + visitID + ", ?, ?, '"
				+ dateTime + "')";

		String updateSQL = "update CPR_Details_LastTime set " + "Last_Time = '" + dateTime + "', " + "value = ? ," + "visit_id = " + visitID + " " + "where "
				+ "CUSTOMERID = " + args[0] + " and " + "PRODUCTID = " + args[1] + " and " + "CPR_Name = ?";

		SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(querySql, new String[] { String.valueOf(args[4]) });
		if (cursor.moveToNext()) {
			db.execSQL(updateSQL, new Object[] { String.valueOf(args[2]), String.valueOf(args[4]) });
		} else {
			db.execSQL(insertSQL, args);
		}
		cursor.close();
	}

	private void updateCallRecord(SQLiteDatabase db, String customer_id,String flag) {
		String sql;
		if(isTemp)
		{
			sql = "UPDATE ROUTECUSTOMERS SET VISITED = "+flag+" " + "WHERE CUSTOMER_ID = " + customer_id + " AND route_number = 8";
			

		}
		else
		{
			// Calendar counts Sunday as 1 through Saturday as 7; subtracting 1 and turning 0 into
			// 7 gives Monday 1 through Sunday 7. Wednesday: 4 - 1 = 3.
			int i = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
			if (i == 0) {
				i = 7;
			}
			sql = "UPDATE ROUTECUSTOMERS SET VISITED = "+flag+" " + "WHERE CUSTOMER_ID = " + customer_id + " AND route_number = " + i;
 
		}
		db.execSQL(sql);
	}
	// ******************************************************************************************

	public void deleteMeasureTransaction() {
		// Deletes only this visit's rows that are still marked DIRTY = 1.
		String sql = "DELETE FROM MeasureTransaction where VISIT_ID='" + visitID + "' and DIRTY = 1";
		GlobalInfo.DataProvider.execute(sql);
	}

	public void deletePendingVisitData() {
		String sql = "DELETE FROM PENDING_VISIT " + "WHERE VISITID = " + this.visitID;
		GlobalInfo.DataProvider.execute(sql);
	}
	/**
	 * 删除待处理记录 在待处理的拜访中保存或删除拜访记录的时候触发
	 */
	public void deletePendingMeasure() {
		// Also called when no pending measures exist; the delete then affects no rows.
		String sql = "DELETE FROM PENDING_MEASURETRANSACTION " + "WHERE VISIT_ID = " + this.visitID;
		GlobalInfo.DataProvider.execute(sql);
	}

	public void deletePendingOrderData() {
		String sql = "DELETE FROM PENDING_ORDER " + "WHERE VISITID = " + this.visitID;
		GlobalInfo.DataProvider.execute(sql);
	}

	public void deletePendingCprDetail() {
		String sql = "DELETE FROM PENDING_CPR_DETAIL " + "WHERE VISIT_ID = " + this.visitID;
		GlobalInfo.DataProvider.execute(sql);
	}

	

	/**
	 * Does not set endTime, so order-line arrival dates come from whatever value the field already
	 * holds. Everything written through db commits or rolls back together.
	 */
	public void saveOrderData(Map<String, CallOrder> callOrderMap) { 
		SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
		db.beginTransaction();
		try 
		{ 
			//插入拜访表
			insertVisit(db);

			Log.v(TAG, "pagesKPI.size() = " + pagesKPI.size());
			//保存量列表结果
			if (pagesKPI.size() > 0)
			{
				for (PageKPI pageKPI : pagesKPI)
				{
					saveKPIData(pageKPI.getRowsValue(), false);
				}
			}
			
			//保存拜访评论
			if(note!=null&&note.length()>0)
			{
				// The customer's previous review is removed before the new one is inserted, with
				// visitID passed as both the first and last argument.
				DBManager.deleteCallReview(selectCustomer.customerID);
				Object[] callReview = {this.visitID,selectCustomer.customerID,note,endTime,this.visitID};
				DBManager.insertCallReview(callReview);
			}
			 // Runs only for non-SP users: the customer's earlier records are cleared, then one
			 // record with flag "Y" is written for each product ID, reusing the same array with
			 // data[1] changed each time.
			 if(!GlobalInfo.isSP(GlobalInfo.user)&&disProductIDs.size() > 0)
			 {
				
			      //是否付款日志
				 DBManager.clearLastTimeDisInfo(selectCustomer.customerID);
 
				 Object[] data = new Object[4];
				 data[0] = selectCustomer.customerID;
				 data[2] = "Y";
				 data[3] = visitID;  
				  
			
				 Iterator<Long> iterator  =disProductIDs.iterator();
				 while (iterator.hasNext()) {
					 
						long product_id = (Long) iterator.next();
						 data[1] = product_id;
						DBManager.addNewDisInfo(data);
					}
		         
			}
			//循环保存订货单
			for(String orderkey:callOrderMap.keySet()){
				//保存订货单

				CallOrder order = callOrderMap.get(orderkey);
				// For each key this saves the main order, then the return (type 4) and exchange
				// (type 3) orders made from it, then the gift order with the same key, then the
				// CPR rows. saveCprData clears the customer's last-time rows on every pass, so
				// only the last key's CPR values remain there.
				saveOrder(order, db);
				//保存退货单
			    CallOrder returnOrder = order.createNewOrder(4);	
			    if (returnOrder != null) {
			    	saveOrder(returnOrder, db);
				}
			    //保存换货单
			    CallOrder exchangeOrder = order.createNewOrder(3);	
			    if (exchangeOrder != null) {
			    	saveOrder(exchangeOrder, db);
				}
			    
			    //保存赠品单 如有
			    CallOrder presentOrder = presentCallOrders.get(orderkey);
		        // A key with no gift order gives null, and savePresentOrder skips it.
		        savePresentOrder((PresentCallOrder)presentOrder,db);
		        
			    //保存CPR
			    saveCprData(order,db);
			}
			
		 // 计划内拜访 更新客户到访状态
			if (isPlan) {
				updateCallRecord(db, selectCustomer.customerID,"1");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 保存赠品数据
	 * */
	private void savePresentOrder(PresentCallOrder order, SQLiteDatabase db) {
			// Writes a header only when the gift order has products, and the lines go through
			// insertPresentOrderLine.
			if(order != null)
			{
				
				order.customer = selectCustomer;
				//获取赠品
				Product[] orderPdts = order.getOrderProduct();  
				if (orderPdts != null && orderPdts.length > 0)
				{
					// 插入订单头
					insertOrderHeader(db, order.getOrderHeaderArgs());
					// 插入订单行
					for (Product product : orderPdts) {
						Object[][] argsLines = order.getOrderLineArgs(product);
						insertPresentOrderLine(db, argsLines, endTime);
					}
				}
			}		
	}
	
	/**
	 *
	 * 新增零售单中赠品的订单明细
	 *
	 *
	 * @param args 比普通订单行多两个参数
	 *
	 * own_pro_id 特价商品id(这是赠品所对应的)
	 * promotion_id 抽中的赠送规则
	 */
	private void insertPresentOrderLine(SQLiteDatabase db, Object[][] args, String arrival_date) {
		// Each row carries eight args, the six normal line values plus own_pro_id and
		// promotion_id.
		if (args != null) {
			for (Object[] oneArg : args) {
				String SQL = "INSERT INTO ORDERLINE (ORDER_NO, PRODUCT_ID, UOM_CODE, "
						+ "PRODUCT_CODE, QUANTITY_ORDERED, CANCELLED,own_pro_id,promotion_id,ARRIVAL_date, Dirty, VISIT_ID, GUID) VALUES(?,?,?,?,?,?,?,?,'"
						                + arrival_date + "',1, " + visitID + ",'" + StringUtil.getUUID() + "')";
				 
				db.execSQL(SQL, oneArg);
			}
		}
	}

	/**
	 * 保存CPR
	 */
	private void saveCprData(CallOrder callOrder, SQLiteDatabase db) {
		
		//首先清除数据
		deleteCprDetailLastTime(db);
		// Writes each CPR row to both CPR_Details and the last-time table after the customer's
		// earlier last-time rows are cleared.
		Product[] cprPdts = callOrder.getCprProduct();
		if (cprPdts != null && cprPdts.length > 0) {
			ArrayList<Object[]> argsList = callOrder.getCprLineArgs(cprPdts);
			for (Object[] arg : argsList) {
				insertCprDetail(db, arg);
				insertUpdateCprDetailLastTime(db, arg);
			}
		}
		
	}
	
	/**
	 * 保存订货单数据 退货单 换货单 保存到orderHeader
	 * @param order
	 * @param db
	 */
	private void saveOrder(CallOrder order, SQLiteDatabase db) {

		// A null order, or one with no products, writes nothing; the header is written only
		// together with at least one line.
		if (order != null)
		{
			order.customer = selectCustomer;
			Product[] orderPdts = order.getOrderProduct(); 
			// 插入订单头
			if (orderPdts != null && orderPdts.length > 0) {
					insertOrderHeader(db, order.getOrderHeaderArgs());
					// 插入订单行
					for (Product product : orderPdts) {
						Object[][] argsLines = order.getOrderLineArgs(product);
						insertOrderLine(db, argsLines, endTime);
					}
			} 
		}
	}

	/**
	 * 每点击开始处理按钮重新设置开始时间
	 */
	public void initStartTime() {
		// Overwrites any start time taken from a resumed pending visit.
		this.startTime = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
	}
}
