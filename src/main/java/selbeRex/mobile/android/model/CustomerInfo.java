/*
 * Represents one customer row in a visit list. It is built either empty and filled through
 * setters, or straight from a database cursor whose nine columns are read by position. The cursor
 * constructor derives two kinds of state: whether today's plan includes the customer, by comparing
 * the visit date with the server date, and the visit kind, which setVisitType takes from a status
 * code and, for completed visits, a sync lookup through CustomerDb. getDistance measures from a
 * given point to the stored coordinates. Several setters turn null into an empty string so display
 * code can use those text fields directly.
 */
package selbeRex.mobile.android.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;

import selbeRex.mobile.android.apis.common.db.CustomerDb;
import selbeRex.mobile.android.apis.util.StringUtil;

import java.io.Serializable;

public class CustomerInfo implements Serializable {
	private static final long serialVersionUID = 1L;
// 	 CustomerId,CustomerCode,CustomerPhoto,photoPath,CustomerName,CustomerAddr,
//      CustomerCall,ContactName,VisitResult,isSelect ,latitude,longitude,SLOG_CODE,Range
	private String customerId;
	private String customerCode;
	/**
	 * Transient, so the bitmap is not serialized and reads back as null after deserialization;
	 * photoPath is the serializable reference.
	 */
	private transient Bitmap customerPhoto;
	private String photoPath;
	private String customerName;
	private String customerAddr;
	private String customerCall;
	private String contactName;
	private String visitResult;
	private String visitId;
	private double latitude;
	private double longitude;
	
	private String SLOG_CODE;
	private String Range;
	private boolean isSelect;
	private boolean isShowDatils = false;
	
	private boolean isVisited; 
	private boolean isCallingVisit; //是否通话
	private boolean isVisitSyncFaild; //同步失败的
	private boolean isInRoute; //是否在路径中
	private boolean isPlan;
	
	public CustomerInfo() {
		super();
	}

	/**
	 * Column order is name, id, address, call, visit id, contact, visit result, visit time and
	 * visit status; changing the query's select list requires changing these indexes.
	 */
	public CustomerInfo(Cursor cursor,Context ctx) {
		customerName = cursor.getString(0);
		customerId = cursor.getString(1);
		customerAddr = cursor.getString(2);
		customerCall = cursor.getString(3);
		visitId = cursor.getString(4);
		contactName = cursor.getString(5);
		setVisitResult(cursor.getString(6));
		
		// Only the text before the first space is kept, so a date-time value is reduced to its
		// date for comparison with todayStr.
		String visitTimeStr = cursor.getString(7);
		if(!StringUtil.isEmpty(visitTimeStr)){
			String[] strs = visitTimeStr.split(" ");
			visitTimeStr = strs[0];
		}
		String todayStr  = ServerDateUtil.getDateTime(ctx, "yyyy-MM-dd");
		// todayStr is the receiver of equals, so a null visit time just yields false and the
		// customer is not marked as planned.
		if(todayStr.equals(visitTimeStr)){
			setPlan(true);
		}else{
			setPlan(false);
		}
		
		String isTemp = cursor.getString(8);
		setVisitType(isTemp,visitId);
	}
	/**
	 * 当前位置距离此用户的距离
	 * 
	 * @param lat
	 *            当前位置的纬度
	 * @param lon
	 *            当前位置的经度
	 * @return 单位为米
	 */
	public int getDistance(double lat, double lon) {
		
		// distanceBetween writes the distance in meters to results[0]; the cast drops the
		// fraction, so 152.9 m becomes 152.
		float[] results = new float[5];
		Location.distanceBetween(lat, lon, latitude, longitude, results);
		return (int)results[0];
	}
	/**
	 * 根据拜访状态和id设置拜访类型及同步失败标记
	 * */
	public void setVisitType(String isTemp,String visitId){
		// Status "0" is a completed visit, "1" a call visit, and anything else, including null,
		// clears both flags. isVisitSyncFaild is only set in the "0" branch and keeps its previous
		// value otherwise.
		if("0".equals(isTemp)){
			isVisited = true;
			isCallingVisit = false;
			// A sync type of 13 is what sets the failure flag; any other value clears it.
			if(CustomerDb.getSyncVisitType(visitId) == 13){
				isVisitSyncFaild = true;
			}else{
				isVisitSyncFaild = false;
			}
			
		}else if("1".equals(isTemp)){
			isCallingVisit = true;
			isVisited = false;
		}else{
			isVisited = false;
			isCallingVisit = false;
		}
	}
	
	//以下是getter setter
	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String name) {
		this.customerName = name;
	}

	

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public Bitmap getCustomerPhoto() {
		return customerPhoto;
	}

	public void setCustomerPhoto(Bitmap customerPhoto) {
		this.customerPhoto = customerPhoto;
	}

	public String getCustomerAddr() {
		return customerAddr;
	}

	public void setCustomerAddr(String customerAddr) {
		// Null is stored as an empty string, as in setCustomerCall, setContactName and
		// setVisitResult, so the getters for these four fields do not return null once the setter
		// has run.
		if(customerAddr == null) this.customerAddr = "";
		else this.customerAddr = customerAddr;
	}

	public String getCustomerCall() {
		return customerCall;
	}

	public void setCustomerCall(String customerCall) {
		if(customerCall == null) this.customerCall = "";
		else this.customerCall = customerCall;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		if(contactName == null) this.contactName = "";
		else this.contactName = contactName;
	}

	public boolean isShowDatils() {
		return isShowDatils;
	}

	public void setShowDatils(boolean isShowDatils) {
		this.isShowDatils = isShowDatils;
	}

	public String getVisitResult() {
		return visitResult;
	}

	public void setVisitResult(String visitResult) {
		if(visitResult == null) this.visitResult = "";
		else this.visitResult = visitResult;
		
	}

	public String getVisitId() {
		return visitId;
	}

	public void setVisitId(String visitId) {
		this.visitId = visitId;
	}

	public boolean isVisited() {
		return isVisited;
	}

	public void setVisited(boolean isVisited) {
		this.isVisited = isVisited;
	}
	
	public boolean isPlan() {
		return isPlan;
	}

	public void setPlan(boolean isPlan) {
		this.isPlan = isPlan;
	}
	public boolean isInRoute() {
		return isInRoute;
	}

	public void setInRoute(boolean isInRoute) {
		this.isInRoute = isInRoute;
	}
	public boolean isCallingVisit() {
		return isCallingVisit;
	}

	public void setCallingVisit(boolean isCallingVisit) {
		this.isCallingVisit = isCallingVisit;
	}

	public boolean isVisitSyncFaild() {
		return isVisitSyncFaild;
	}

	public void setVisitSyncFaild(boolean isVisitSyncFaild) {
		this.isVisitSyncFaild = isVisitSyncFaild;
	}

	public String getSLOG_CODE() {
		return SLOG_CODE;
	}

	public void setSLOG_CODE(String sLOG_CODE) {
		SLOG_CODE = sLOG_CODE;
	}

	public String getRange() {
		return Range;
	}

	public void setRange(String range) {
		Range = range;
	}

	@Override
	public String toString() {
		// Includes every instance field; customerPhoto prints through Bitmap's own toString.
		return "CustomerInfo [customerId=" + customerId + ", customerCode="
				+ customerCode + ", customerPhoto=" + customerPhoto
				+ ", photoPath=" + photoPath + ", customerName=" + customerName
				+ ", customerAddr=" + customerAddr + ", customerCall="
				+ customerCall + ", contactName=" + contactName
				+ ", visitResult=" + visitResult + ", visitId=" + visitId
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", SLOG_CODE=" + SLOG_CODE + ", Range=" + Range
				+ ", isSelect=" + isSelect + ", isShowDatils=" + isShowDatils
				+ ", isVisited=" + isVisited + ", isCallingVisit="
				+ isCallingVisit + ", isVisitSyncFaild=" + isVisitSyncFaild
				+ ", isInRoute=" + isInRoute + ", isPlan=" + isPlan + "]";
	}
	
	
	
}
