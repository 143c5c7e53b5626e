/*
 * Subclass whose instance() keeps a separate singleton and replaces only synchConfig, so
 * parameters stays null and isSP false until set elsewhere.
 */
package selbeRex.mobile.android.apis.net;

import selbeRex.mobile.android.apis.synchronization.SynchConfig;

public class ConnectionManagerJson extends ConnectionManager {
	private static final String TAG = ConnectionManagerJson.class.getSimpleName();
	private static ConnectionManager manager = null;  

    public static ConnectionManager instance(SynchConfig config){
        if (manager == null){
            manager = new ConnectionManagerJson();
        }
        manager.synchConfig = config;
        return manager;
    } 

}
