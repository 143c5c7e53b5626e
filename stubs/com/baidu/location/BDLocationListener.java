// Plain stand-in for the Baidu location SDK (com.baidu.location, a device location SDK not served by Maven Central).
package com.baidu.location;

/**
 * Receives the fixes of a LocationClient.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
