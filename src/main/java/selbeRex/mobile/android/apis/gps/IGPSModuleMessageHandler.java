package selbeRex.mobile.android.apis.gps;

/**
 * Each method returns true when it handled the event itself, which suppresses GPSModule's default
 * toast or dialog.
 */
public interface IGPSModuleMessageHandler
{
    public boolean onLocationTimeOut();

    public boolean onLocationFailed();

    public boolean onLocationDeviceUnavailable();// send the: "need open gps
                                                 // device.."

    public boolean onLocationNetworkUnavailable();// send the: "need open the
                                                  // network.."
}
