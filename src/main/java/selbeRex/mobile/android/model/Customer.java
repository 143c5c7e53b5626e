/*
 * Holds a customer's identifiers and map coordinates, and passes a new position to DBManager keyed
 * by customerID. The three-argument constructor leaves every id null, so iniCustomerLocation needs
 * an object built with the full constructor.
 */
package selbeRex.mobile.android.model;

import selbeRex.mobile.android.db.DBManager;

import java.io.Serializable;

public class Customer implements Serializable {//客户model类

	public String customerID;
	public String customerName;
	public String orgID;
	public String measure_profile_id;
	public String customer_product_list_id;
	
	public double longitude;
	public double latitude;
	
	

	public Customer(String customerName, double longitude, double latitude) {
		this.customerName = customerName;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public Customer(String customerID, String customerName, String orgID, String measure_profile_id, String customer_product_list_id, double longitude, double latitude) {
		this.customerID = customerID;
		this.customerName = customerName;
		this.orgID = orgID;
		this.measure_profile_id = measure_profile_id;
		this.customer_product_list_id = customer_product_list_id;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * Writes the given coordinates to the database only; this object's longitude and latitude
	 * fields keep their old values.
	 */
	public void iniCustomerLocation(double longitude, double latitude) {
		DBManager.updateCustomerLocation(customerID, longitude, latitude);
	}
}
