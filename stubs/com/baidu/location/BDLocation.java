// Plain stand-in for the Baidu location SDK (com.baidu.location, a device location SDK not served by Maven Central).
package com.baidu.location;

/**
 * One location fix.
 */
public class BDLocation {
	private double latitude;
	private double longitude;
	private String city;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}
}
