/*
 * Obtains a one-shot latitude/longitude fix and reports it back through callbacks run by the
 * handler. start() shows a progress dialog, launches a LocationTimer thread and registers a GPS
 * listener. The location listener or the cell-tower lookup writes latitude and longitude, and the
 * timer, polling each second, sends message 1 once both are non-zero. With no fix after 40 s the
 * timer adds the network provider, and after 55 s it stops everything and sends message 4. One
 * shared instance lives in a static field and getInstance reconfigures it.
 */
package selbeRex.mobile.android.apis.gps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import selbeRex.mobile.android.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the location module, using GPS, the network provider and cell towers
 */
public class GPSModule
{
    private static final String TAG = "GPSModule";

    /**
     * Shared instance; getInstance fills it lazily, and clearGPSModule or the retry dialog's
     * cancel button empties it, so the next getInstance builds a fresh object.
     */
    private static GPSModule gpsModule = null;

    private Context context = null;

    private IGPSModuleMessageHandler gpsMessageHandler;

    /**
     * Receives the result; must be set before start, because handler messages 1 and 4 call it
     * without a null check.
     */
    public GpsLocationListener actionListener = null;

    public static final String ESCAPEGPSLOCATION = "0";

    private static final byte ORIGINAL_GPS = 0;

    private static final byte CELL_GPS = 1;

    private static final byte NET_WORK_GPR = 2;

    private int gpsType = ORIGINAL_GPS;

    /**
     * The value 0.0 means no fix yet; LocationTimer reports success only when both coordinates are
     * non-zero.
     */
    public double latitude = 0.0; // 纬度

    public double longitude = 0.0; // 经度

    public LocationManager locationManager = null;

    final int PHONE_TYPE_NONE = 0;

    final int PHONE_TYPE_GSM = 1;

    final int PHONE_TYPE_CDMA = 2;

    /**
     * Polling thread for the current request; stopAllGps sets it to null, and later code checks
     * for null before touching it.
     */
    private LocationTimer locationTime = null; // 获取位置信息线程

    /**
     * Recreated by each start(); every handler branch dismisses it, and its dismiss listener then
     * stops all providers and the timer.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the instance;
     * the timer and cell-lookup threads post codes here instead of touching the UI themselves.
     * Code 1 delivers the fix, 2 and 3 report an unavailable device or network, and 4 reports
     * failure or timeout.
     */
    public Handler handler = new Handler()
    { // 处理获取到的信息

        String fail = null;

        @Override
        public void handleMessage(Message msg)
        {
            String gspNotOpen = context.getString(R.string.ORIENTATION_GPS_NOT_OPEN);
            String netWorkNotOpen = context.getString(R.string.ORIENTATION_NETWORK_NOT_OPEN);

            String timeOut = context.getString(R.string.ORIENTATION_TIMEOUT);

            fail = context.getString(R.string.ORIENTATION_FAIL);
            context.getString(R.string.ORIENTATION_DEVICE_NONSUPPORT);

            String confirm = context.getString(R.string.GENERAL_CONFIRM);
            String cancel = context.getString(R.string.GENERAL_CANCEL);
            String tip = context.getString(R.string.GENERAL_TIP);

            switch (msg.what)
            { // 获取到位置信息后

                // Reached from LocationTimer once both coordinates are non-zero; note the callback
                // takes longitude first.
                case 1:
                    // 执行回调
                    actionListener.locationListener(longitude, latitude);
                    progressDialog.dismiss();
                    break;
                case 2:
                    // An installed IGPSModuleMessageHandler that returns true replaces the default
                    // toast; this pattern repeats for codes 3 and 4.
                    boolean hasDeviceStatusHandler = false;
                    if (gpsMessageHandler != null)
                    {
                        hasDeviceStatusHandler = gpsMessageHandler.onLocationDeviceUnavailable();
                    }

                    if (!hasDeviceStatusHandler)
                    {
                        Toast.makeText(context, gspNotOpen, Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                    break;
                case 3:
                    boolean hasNetworkStatusHandler = false;
                    if (gpsMessageHandler != null)
                    {
                        hasNetworkStatusHandler = gpsMessageHandler.onLocationNetworkUnavailable();
                    }

                    if (!hasNetworkStatusHandler)
                    {
                        Toast.makeText(context, netWorkNotOpen, Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                    break;
                case 4:
                    // Dismissing first stops the providers and timer before the user chooses to
                    // retry or give up.
                    progressDialog.dismiss();
                    boolean hasTimeOutStatusHandler = false;
                    if (gpsMessageHandler != null)
                    {
                        hasTimeOutStatusHandler = gpsMessageHandler.onLocationFailed();
                    }

                    if (!hasTimeOutStatusHandler)
                    {
                        new AlertDialog.Builder(context).setTitle(tip)

                                .setMessage(timeOut) // 超时返回
                                .setPositiveButton(confirm, new android.content.DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int i)
                                    {
                                        // Retry goes through the static instance, which starts a
                                        // new dialog, timer and GPS listener.
                                        gpsModule.start();
                                    }
                                })
                                .setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int i)
                                    {
                                        Toast.makeText(context, fail, Toast.LENGTH_SHORT).show(); // 跳转到拍照页面
                                        actionListener.needTakePicture(true);
                                        // Drops the shared instance so the next getInstance call
                                        // starts from a new object.
                                        gpsModule = null;
                                    }
                                })
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private GPSModule()
    {

    }

    /**
     * get instance
     */
    public static GPSModule getInstance(Context context, GpsLocationListener gpsActionListener)
    {
        if (null == gpsModule)
        {
            gpsModule = new GPSModule();
        }
        // Context and listener are replaced on every call, so the latest caller receives the
        // callbacks even when the instance is reused.
        gpsModule.context = context;
        gpsModule.actionListener = gpsActionListener;
        // Coordinates must be reset, otherwise a fix left from an earlier request would make the
        // new timer report success on its first tick.
        gpsModule.latitude = 0.0;
        gpsModule.longitude = 0.0;
        gpsModule.gpsType = ORIGINAL_GPS;
        return gpsModule;
    }

    /**
     * start location
     */
    public void start()
    { // 开始执行获取位置信息
        String loading = context.getString(R.string.ORIENTATION_LOADING);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(loading);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(dismissListener);
        // The dialog is shown before the timer starts, so any handler branch that dismisses it
        // always finds it set.
        progressDialog.show();
        // 开启总进程检测准时间
        locationTime = new LocationTimer(gpsModule);
        locationTime.start();
        // 灵活定位，启动gps监听
        startGps();
    }

    /**
     * DialogInterface.OnDismissListener listener
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {

        public void onDismiss(DialogInterface dialog)
        {
            stopAllGps();// stop: gps
        }
    };

    /**
     * stop G.P.S
     */
    public void stopAllGps()
    {
        // Removing updates before nulling the manager keeps a late GPS or network callback from
        // writing coordinates after the request has ended.
        if (locationManager != null)
        {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        if (locationTime != null)
        {
            // The timer thread sees this volatile flag after its current one-second sleep and
            // leaves its loop.
            locationTime.isRun = false;
            locationTime = null; // 停止线程
        }
    }

    /**
     * add start listener
     */
    public void startGps()
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 100.0F, locationListener);
    }

    public void setGpsMessageHandler(IGPSModuleMessageHandler messageHandler)
    {
        this.gpsMessageHandler = messageHandler;
    }

    /**
     * add AGPS listener
     */
    public void startAGps()
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // AGPS
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 100.0F, locationListener, Looper.getMainLooper());
    }

    /**
     * Runs the cell lookup on its own thread because it ends in a blocking HTTP request.
     */
    public void startCellGps()
    {
        new Thread()
        {

            public void run()
            {
                requestTelLocation();// get location via cell.
            }
        }.start();
    }

    //. extract location information by using cell tower
    private void requestTelLocation()
    {
        TelephonyManager mTelMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // mobile country code + mobile network code
        String custom = mTelMan.getNetworkOperator();
        // With no operator code the lookup cannot be built; the timer is stopped and the code
        // waits slightly longer than one timer tick before reporting failure.
        if ((custom == null) || ("".equals(custom)))
        {
            locationTime.isRun = false;
            try
            {
                Thread.sleep(1100);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }
            handler.sendEmptyMessage(4);
            return;
        }

        // Mobile Country Code
        String mcc = custom.substring(0, 3);
        // Mobile Network Code
        String tempMnc = custom.substring(3);
        String mnc = null;
        try
        {
            // Parsing drops leading zeros; a non-numeric remainder is kept as it is.
            mnc = String.valueOf(Integer.parseInt(tempMnc));
        }
        catch (Exception e)
        {
            mnc = tempMnc;
        }
        int cid = 0;
        int lac = 0;
        String radio = null;
        switch (mTelMan.getPhoneType())
        {
            case TelephonyManager.PHONE_TYPE_GSM:
            {
                GsmCellLocation location = (GsmCellLocation) mTelMan.getCellLocation();
                if (location == null)
                {
                    handler.sendEmptyMessage(4);
                    if (null != locationTime)
                    {
                        locationTime.isRun = false;
                    }
                    return;
                }
                cid = location.getCid();
                lac = location.getLac();
                radio = "GSM"; // Get terminal to upload radio_type required
                                // parameters
                break;
            }
            case TelephonyManager.PHONE_TYPE_CDMA:
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) mTelMan.getCellLocation();
                if (cdmaLocation == null)
                {
                    handler.sendEmptyMessage(4);
                    if (null != locationTime)
                    {
                        locationTime.isRun = false;
                    }
                    return;
                }
                radio = "CDMA";
                // On CDMA the system id replaces the network code from the operator string, and
                // the network id stands in for the area code.
                mnc = String.valueOf(cdmaLocation.getSystemId());
                cid = cdmaLocation.getBaseStationId();
                lac = cdmaLocation.getNetworkId();
                break;
            default:
                gpsModule.handler.sendEmptyMessage(4);
                Log.e(TAG, "PHONE_TYPE_NONE");
                if (null != locationTime)
                {
                    locationTime.isRun = false;
                }
                return;
        }
        // The value -1 means the cell id or area code is unknown, so no request is sent and
        // failure is reported.
        if ((cid == -1) || (lac == -1))
        {
            handler.sendEmptyMessage(4);
            if (null != locationTime)
            {
                locationTime.isRun = false;
            }
            return;
        }
        JSONObject tower = new JSONObject();
        JSONArray array = new JSONArray();
        try
        {
            tower.put("cell_id", cid);
            tower.put("location_area_code", lac);
            tower.put("mobile_country_code", mcc);
            tower.put("mobile_network_code", mnc);
            tower.put("radio_type", radio);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "call JSONObject's put failed", e);
        }
        array.put(tower);// put JSONObject into JSONArray
        // Neighbouring cells reuse the serving cell's country code, network code and radio type; a
        // null list is treated as empty.
        List<NeighboringCellInfo> list = mTelMan.getNeighboringCellInfo();
        if (list == null)
        {
            list = Collections.emptyList();
        }
        Iterator<NeighboringCellInfo> iter = list.iterator();
        while (iter.hasNext())
        {
            NeighboringCellInfo cellInfo = iter.next();
            JSONObject tempTower = new JSONObject();
            try
            {
                tempTower.put("cell_id", cellInfo.getCid());
                tempTower.put("location_area_code", cellInfo.getLac());
                tempTower.put("mobile_country_code", mcc);
                tempTower.put("mobile_network_code", mnc);
                tempTower.put("radio_type", radio);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "call JSONObject's put failed", e);
            }
            array.put(tempTower);
        }
        JSONObject object = createJSONObject("cell_towers", array);
        requestLocation(object); // get location using network.
    }

    // set some parameters of HttpClient and configure some network parameters
    private HttpClient getConfigableClient()
    {
        HttpParams httpParams = new BasicHttpParams();
        // LocationTimer.timeOut (18000 ms) serves as both the connect and the read timeout, well
        // inside the timer's 55 s overall limit.
        HttpConnectionParams.setConnectionTimeout(httpParams, LocationTimer.timeOut);
        HttpConnectionParams.setSoTimeout(httpParams, LocationTimer.timeOut); // 读取超时
        HttpClient client = new DefaultHttpClient(httpParams);
        return client;
    }

    // . get location using network.
    private void requestLocation(JSONObject object)
    {
        Log.d(TAG, "requestLocation: " + object.toString());
        System.out.println(object.toString());
        HttpClient client = getConfigableClient();
        HttpPost post = new HttpPost("http://www.google.com/loc/json");
        try
        {
            StringEntity se = new StringEntity(object.toString());
            post.setEntity(se);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Blocking call; it runs only on the cell-lookup thread started by startCellGps.
            HttpResponse resp = client.execute(post);
            HttpEntity entity = resp.getEntity();
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            StringBuffer sb = new StringBuffer();
            String result = br.readLine();
            while (result != null)
            {
                sb.append(result);
                result = br.readLine();
            }
            br.close();
            Log.d(TAG, sb.toString());
            // The whole body is joined into one string and must contain a location object whose
            // latitude and longitude are Doubles. Any other shape throws and is handled by the
            // catch below.
            JSONObject json = new JSONObject(sb.toString());
            json = (JSONObject) json.get("location");
            // No message is sent on success; the timer sees the non-zero fields on its next tick
            // and sends code 1.
            latitude = (Double) json.get("latitude");
            longitude = (Double) json.get("longitude");
            Log.v(TAG, "latitude = " + latitude);
            Log.v(TAG, "longitude = " + longitude);
        }
        catch (Exception e)
        {
            // Failure is reported only while a timer exists, so a request already stopped by
            // stopAllGps produces no second code 4.
            if (null != locationTime)
            {
                locationTime.isRun = true;
                locationTime.isRun = false;
                stopAllGps();
                handler.sendEmptyMessage(4);
            }
            e.printStackTrace();
        }
        finally
        {
            // Runs on success and failure alike, releasing the client's connections.
            client.getConnectionManager().shutdown();
        }
    }

    // create JSONObject
    private JSONObject createJSONObject(String arrayName, JSONArray array)
    {
        // Wraps the tower array with the version and host fields that the request body carries.
        JSONObject object = new JSONObject();
        try
        {
            object.put("version", "1.1.0");
            object.put("host", "maps.google.com");
            object.put(arrayName, array);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "call JSONObject's put failed", e);
        }
        return object;
    }

    /**
     * location changed listener
     */
    private LocationListener locationListener = new LocationListener()
    {

        // While true, the first fix is stored and the listener unregisters itself, so each start
        // records at most one fix from this listener.
        public boolean change = true;

        public void onLocationChanged(Location location)
        {
            Log.v(TAG, location.getLatitude() + "");
            Log.v(TAG, location.getLongitude() + "");
            if (!change)
            {
                // Re-registers for GPS from scratch; startGps registers on the calling thread's
                // Looper.
                locationManager.removeUpdates(this);
                locationManager = null;
                change = true;
                startGps();
            }
            else
            {

                latitude = location.getLatitude();
                longitude = location.getLongitude();

                // Unregisters but keeps locationManager, so gpsIsEnabled still works until
                // stopAllGps runs.
                if (locationManager != null)
                {
                    locationManager.removeUpdates(this);
                }
            }

        }

        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }

    };


    /**
     * is gsp enabled ?
     * @return true if status of gsp is on,false off
     */
    public boolean gpsIsEnabled()
    {
    	
    	// Valid only between startGps or startAGps and stopAllGps, since locationManager is null
    	// outside that window.
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    /**
     * is network enabled ?
     * @return true if the active network is available, false otherwise
     */
    public boolean NetworkIsEnabled()
    {

        ConnectivityManager cManager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) ;

        NetworkInfo info=cManager.getActiveNetworkInfo() ;

        // Returns true only when an active network exists and reports itself available; having no
        // active network counts as disabled.
        if(info!=null && info.isAvailable())
        {

            return true ;

        }

        return false ;
    }

    /**
     * reset location module
     */
    public void clearGPSModule()
    {
        // Only the static reference is cleared; callers that already hold the instance can still
        // use it.
        gpsModule = null;
    }

    /**
     * location listener,it can return latitude and longitude ,with default
     * value 0.0.
     * 
     * 
     */
    public interface GpsLocationListener
    {
        /**
         * Called with longitude first and latitude second, the reverse of the field order.
         */
        public void locationListener(double longitude, double latitude);

        /**
         * Called with true when the user cancels the timeout dialog.
         */
        public void needTakePicture(boolean take);
    }
}
