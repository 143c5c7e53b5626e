package selbeRex.mobile.android.apis.gps;

/**
 * Watches the location request, reports the result and falls back to the
 * network provider or a timeout.
 */
class LocationTimer implements Runnable
{
    /**
     * Milliseconds. timeOut is the HTTP timeout, gpstimeout adds the network provider, and
     * alltimeout ends the whole attempt.
     */
    public static int timeOut = 18000;

    public static int alltimeout = 55000;

    public static int gpstimeout = 40000;

    public volatile boolean isRun = true;

    private GPSModule gpsModule;

    public LocationTimer(GPSModule gps)
    {
        gpsModule = gps;
    }

    public void start()
    {
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run()
    {
        try
        {
            boolean isTimeOut = false;
            boolean gpsTimeOut = false;
            // This local start time shadows the static timeOut field.
            long timeOut = System.currentTimeMillis();
            boolean gpsStart = false;
            while (isRun && !isTimeOut)// when overtime, stop thread
            {
                // when get the data,stop the thread.when is no error,default.
                if ((gpsModule.latitude != 0.0) && (gpsModule.longitude != 0.0))
                {
                    isRun = false;
                    gpsModule.handler.sendEmptyMessage(1);
                    break;
                }
                Thread.sleep(1000);
                // when all timeout ,close the gps module.
                if ((System.currentTimeMillis() - timeOut) > alltimeout)
                {
                    isTimeOut = true;
                }
                // else is not all timeout
                else
                {
                    isTimeOut = false;
                }
                // when the network provider is not started yet, check the gps timeout
                if (!gpsStart)
                {
                    // After gpstimeout, startAGps runs once; gpsStart keeps it from being called
                    // again.
                    if ((System.currentTimeMillis() - timeOut) > gpstimeout)
                    {
                        gpsTimeOut = true;
                    }
                    else
                    {
                        gpsTimeOut = false;
                    }
                }
                // when overtime,get the new Locator.
                if (gpsTimeOut)
                {
                    gpsModule.startAGps();
                    gpsStart = true;
                    gpsTimeOut = false;
                }
            }
            // Every exit stops the providers, but failure is reported only on the overall timeout.
            // A stop from outside ends quietly.
            if (null != gpsModule)
            {
                gpsModule.stopAllGps();
                if (isTimeOut)
                {
                    gpsModule.handler.sendEmptyMessage(4);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }
}
