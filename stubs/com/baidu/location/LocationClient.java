// Plain stand-in for the Baidu location SDK (com.baidu.location, a device location SDK not served by Maven Central).
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * Holds the registered listeners. It has no location source, so it delivers no fixes.
 */
public class LocationClient {
	private Context context;
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}
}
