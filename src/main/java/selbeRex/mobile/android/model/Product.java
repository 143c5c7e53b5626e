/*
 * Holds one product's identity, attributes and per-visit entries as strings (ordered cases and
 * bottles, returns, exchanges, sales history) plus CPR answers keyed by name. initCpr fills
 * cprResult from the pending visit or the last visit through DBManager; countOrderLineNum decides
 * how many order lines the quantities need and records the single unit in uomCode; the row methods
 * flatten the fields into String arrays for table display. copyProduct creates a new product with
 * the same catalog fields but empty entry fields.
 */
package selbeRex.mobile.android.model;

import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import selbeRex.mobile.android.db.DBManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class Product implements Serializable
{
	 /**
	  * Unit codes; CS and PC select case and bottle quantities in countOrderLineNum and in order
	  * line building.
	  */
	 public static final String UOM_CASE = "CS";
	 public static final String UOM_BOTTLE = "PC";
	 
	 public static final String UOM_GOODSAGE="GA";
	 public static final String UOM_PRICE="PI";
	 public static final String UOM_PROMOTION="PO";
	 public static final String UOM_CARDFACE="CF";
	 
	 private String code;
	 
	 public String name;
	 
	 public String orderCase="";
	 
	 public String orderBottle="";
	 
	 public String returnBottle="";
	 
	 public String exchangeBottle="";
	 
	 public String sales_counts;
	 public String sales_money;
	 public String sales_promotion_counts;
	 public String back_bottle_counts;
	 
	 public String last_time_dis; //上次铺货
	 
	 public long _id;
	 
	 /**
	  * A LinkedHashMap so CPR columns in getRowValue follow the order in which initCpr added the
	  * names.
	  */
	 public HashMap cprResult = new LinkedHashMap();
	  
	 public int uomNum;
	 
	 public int newProduct;
	 
	 public int requisiteProduct;
	 
	 public boolean distribution=false;
	 
	 /**
	  * Written by countOrderLineNum: CS or PC when only one quantity is positive, null when both
	  * are; left as it was when neither is.
	  */
	 public String uomCode=null;
	 
	 public String barCode="";
	 
	 private String volume_id;
	 private String taste_id;
	 private String package_id;
	 private String concentration_id;
	

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	public String getVolume_id() {
		return volume_id;
	}

	public void setVolume_id(String volume_id) {
		this.volume_id = volume_id;
	}
	
	public String getTaste_id() {
		return taste_id;
	}

	public void setTaste_id(String taste_id) {
		this.taste_id = taste_id;
	}
	
	public String getPackage_id() {
		return package_id;
	}

	public void setPackage_id(String package_id) {
		this.package_id = package_id;
	}
	public String getConcentration_id() {
		return concentration_id;
	}

	public void setConcentration_id(String concentration_id) {
		this.concentration_id = concentration_id;
	}
	
	public Product(long _id,String name,String sales_counts,String sales_money,String sales_promotion_counts,String back_bottle_counts) {
		this._id = _id;
		this.name = name;
		this.sales_counts=sales_counts;
		this.sales_money=sales_money;
		this.sales_promotion_counts=sales_promotion_counts;
		this.back_bottle_counts=back_bottle_counts;
	}
	
	public Product(long _id, String code, String name,String taste_id, String volume_id,String concentration_id, String package_id, int uomNum, int newProduct, int requisiteProduct, String barCode) 
	{
		this._id = _id;
		this.code = code;
		this.name = name;
		this.uomNum=uomNum;
		this.newProduct=newProduct;
		this.requisiteProduct=requisiteProduct;
		this. barCode=barCode;
		this.volume_id=volume_id;
		this.concentration_id=concentration_id;
		this.package_id=package_id;
		this.taste_id=taste_id;
	}
	
	public Product(long _id, String code, String name,String taste_id, String volume_id,String concentration_id, String package_id, int uomNum, int newProduct, int requisiteProduct, String barCode,String historyCounts) 
	{
		this._id = _id;
		this.code = code;
		this.name = name;
		this.uomNum=uomNum;
		this.newProduct=newProduct;
		this.requisiteProduct=requisiteProduct;
		this. barCode=barCode;
		this.volume_id=volume_id;
		this.concentration_id=concentration_id;
		this.package_id=package_id;
		this.taste_id=taste_id;
		sales_counts=historyCounts;
	}
	
	public void initCpr(HashMap<String,Integer> cpr, String customerID, ArrayList<String> reviewCpr,boolean pendingVisit) {
		Set<String> cprNames = cpr.keySet();
		for(String name:cprNames){
			int inputType = cpr.get(name);
			String value="";
			// A pending visit always reads its saved value; otherwise only names listed in
			// reviewCpr look up the previous visit, and the rest start as "". The cursor loop
			// keeps the last row's value.
			if(pendingVisit){
				value = DBManager.getPendingCprValue(customerID, String.valueOf(_id), name);
			}else{
				if (reviewCpr.contains(name)) {
					SQLiteCursor cr = DBManager.getLastTimeCprValue(customerID, String.valueOf(_id), name);
					while (cr.moveToNext()) {
						value = cr.getString(0);
					}
					cr.close();
				}
			}
			
			// input type 1 is a checkbox
			if (inputType == 1) {
				// Checkbox values are normalized to CHECKED or UNCHECKED; anything other than "Y",
				// including "" for no stored value, counts as unchecked.
				if("Y".equals(value)){
					value = "CHECKED";
				}else{
					value = "UNCHECKED";
				}
			}
			cprResult.put(name, value);
		}
	}

	public int countOrderLineNum(){
		int num = 0;
		// Non-empty text that is not a number makes Float.parseFloat throw NumberFormatException;
		// "0" or a negative value counts as no line. Example: orderCase "2" and orderBottle ""
		// give 1 and uomCode "CS".
		if(this.orderCase != null && this.orderCase.length()>0 && Float.parseFloat(this.orderCase)>0.0f){
			num++;
			uomCode = Product.UOM_CASE;
		}
		if(this.orderBottle != null && this.orderBottle.length()>0 && Float.parseFloat(this.orderBottle)>0.0f){
			num++;
			uomCode = Product.UOM_BOTTLE;
		}
		if(num == 2){
			uomCode=null;
		}
		return num;
	}
	
	public String[] getRowValue(boolean hashistorycounts,boolean includeCPR,boolean hasCase,boolean hasBottle,boolean hasPromotion) {
		int colNum = 0;//alway have product name
		colNum ++;
		colNum = colNum + cprResult.size();
		if(hasCase){
			colNum ++;
		}
		if(hasBottle){
			colNum ++;
		}
		if(hashistorycounts){
			colNum ++;
		}
		if(hasPromotion){
			colNum ++;
		}
		// The two extra slots are for returnBottle and exchangeBottle. Example: hasCase and
		// hasBottle true, includeCPR true with two CPR names, the others false: colNum 5, an array
		// of 7 holding name, orderCase, orderBottle, returnBottle, exchangeBottle and the two CPR
		// values. With includeCPR false the CPR slots stay null.
		String[] value = new String[colNum+2];
		ArrayList rowValue = new ArrayList();
		rowValue.add(this.name);
		if(hasCase){
			rowValue.add(this.orderCase);
		}
		if(hasBottle){
			rowValue.add(this.orderBottle);
		}
		if(hashistorycounts){
			rowValue.add(this.sales_counts);
		}
		if(hasPromotion){
			// Empty placeholder for the promotion column, which ProductWithGift overwrites with
			// its marker.
			rowValue.add("");
		}
		rowValue.add(this.returnBottle);
		rowValue.add(this.exchangeBottle);
		
		if(includeCPR){
			Set<String> names = this.cprResult.keySet();
			for(String name:names){
				// "Y" is shown as CHECKED, matching the checkbox normalization in initCpr.
				if ("Y".equals(cprResult.get(name))) {
					rowValue.add("CHECKED");
				} else {
					rowValue.add(cprResult.get(name));
				}
			}	
		}
		rowValue.toArray(value);
		
		return value;
	}
	/**
	 * 获得产品的销量等指标信息
	 * */
	public String[] getHistoryOrderRowValues(boolean hasSales_counts, 
											 boolean hasSales_money,
											 boolean hasSales_promotion_counts,
											 boolean hasBack_bottle_counts) {
		int colNum = 1;
		if (hasSales_counts) {
			colNum++;
		}
		if (hasSales_money) {
			colNum++;
		}
		if (hasSales_promotion_counts) {
			colNum++;
		}
		if (hasBack_bottle_counts) {
			colNum++;
		}
		// Sized exactly: the name plus one slot per requested metric.
		String[] value = new String[colNum];
		ArrayList rowValue = new ArrayList();
		rowValue.add(this.name);
		if (hasSales_counts) {
			rowValue.add(this.sales_counts);
		}
		if (hasSales_money) {
			rowValue.add(this.sales_money);
		}
		if (hasSales_promotion_counts) {
			rowValue.add(this.sales_promotion_counts);
		}
		if (hasBack_bottle_counts) {
			rowValue.add(this.back_bottle_counts);
		}
		rowValue.toArray(value);
		
		return value;
	}
	
	
	public String[] getReturnRowValue() {
		String[] value = new String[2];
		ArrayList rowValue = new ArrayList();
		rowValue.add(this.name);
		rowValue.add(this.returnBottle);
		rowValue.toArray(value);
		return value;
	}
	
	public String[] getExchangeRowValue() {
		String[] value = new String[2];
		ArrayList rowValue = new ArrayList();
		rowValue.add(this.name);
		rowValue.add(this.exchangeBottle);
		rowValue.toArray(value);
		return value;
	}

	/**
	 * Pending-order tuple of id, case quantity and bottle quantity.
	 */
	public Object[] getPendingOrder(){
		Object[] objects= {
				this._id,
				this.orderCase,
				this.orderBottle};
		return objects;
	}
	
	/**
	 * The copy keeps catalog fields and sales_counts but starts with empty order, return and
	 * exchange entries, no CPR results and uomCode null. The code is logged at verbose level
	 * first.
	 */
	public Product copyProduct() {
		Log.v("Product",this.code);
		return new Product(_id, this.getCode(), name,this.getTaste_id(), this.getVolume_id(), this.getConcentration_id(), this.getPackage_id(),uomNum, newProduct, requisiteProduct, barCode,sales_counts);
	}
}
