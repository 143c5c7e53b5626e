/*
 * Application subclass that prepares process-wide state when the app starts and holds it in static
 * fields for the other classes. onCreate first records the instance, installs the crash handler
 * and sets ROOT_CONTEXT, then builds GlobalInfo.DataProvider from the app version. Next it shows
 * DialogActivity if the "error" preference flag is set, and fills clearDataLogics from the
 * data_clear XML resource when that table is empty. Last it creates a Baidu LocationClient whose
 * listener writes coordinates back into this object and broadcasts APPNAV_BR. clearData later runs
 * the stored clear statements for each table named in the actual_download preferences.
 */
package selbeRex.mobile.android.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.db.DataProvider;
import selbeRex.mobile.android.apis.common.model.User;
import selbeRex.mobile.android.apis.crash.CrashHandler;
import selbeRex.mobile.android.apis.gui.DialogActivity;
import selbeRex.mobile.android.apis.synchronization.SyncMonitor;
import selbeRex.mobile.android.apis.synchronization.SynchConfig;
import selbeRex.mobile.android.apis.util.VersionUtil;
import selbeRex.mobile.android.db.DBManager;

import java.util.ArrayList;
import java.util.List;

public class App extends Application
{
    /**
     * Name of the preferences file whose keys clearData compares with the table-name column of the
     * stored clear statements.
     */
    public final static String PREFERENCE_ACTUAL_DOWNLOAD = "actual_download";
    public final static String PREFERENCE_CLEARSQL = "clearsql";
    public final static String APPNAV_BR = "APPNAV_BROADCASTRECEIVER";

    /**
     * Null until onCreate sets it; getLastUser and getDataProvider pass it on as is.
     */
    public static Context ROOT_CONTEXT = null;
    /**
     * Starts at 1 and is overwritten by iniGlobalInfo with the real version number.
     */
    public static int VERSION_NUM = 1;

    private static App mInstance = null;
    private static DataProvider DataProvider;

    /**
     * Static, though its setter is an instance method, so every caller shares one config.
     */
    private static SynchConfig SynchConfig = null;
    private SyncMonitor SyncMonitor = null;
    public static String key = "YOUR_BAIDU_API_KEY";

    // 本地用户信息
    private static User user = null;

    public LocationClient mLocationClient = null;
    public MyLocationListenner myListener = new MyLocationListenner();
    public String latitude = "0";
    public String longitude = "0";
    public String city;
    public boolean m_bKeyRight = true;

    public static SynchConfig getSynchConfig()
    {
        return SynchConfig;
    }

    public void setSynchConfig(SynchConfig config)
    {
        SynchConfig = config;
    }

    public SyncMonitor getSyncMonitor()
    {
        return SyncMonitor;
    }

    public void setSyncMonitor(SyncMonitor monitor)
    {
        SyncMonitor = monitor;
    }

    /**
     * Loads the user from ROOT_CONTEXT on the first call, or after setUser(null), and returns the
     * cached object after that.
     */
    public static User getLastUser()
    {
        if (user == null)
        {
            user = User.reloadUser(ROOT_CONTEXT);
        }
        return user;
    }

    public void setUser(User u)
    {
        user = u;
    }

    public Context getRootContext()
    {
        return ROOT_CONTEXT;
    }

    public void setRootContext(Context cxt)
    {
        ROOT_CONTEXT = cxt;
    }
    
    //用于存放服务器的当前时间
    private String serverDateTime;

    public String getServerDateTime()
    {
        return serverDateTime;
    }

    public void setServerDateTime(String serverDateTime)
    {
        this.serverDateTime = serverDateTime;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so getInstance returns this object to code run by the later steps.
        mInstance = this;

        // 全局的异常处理
        CrashHandler crashHandler = CrashHandler.getInstance();

        crashHandler.init(getApplicationContext());
        // ROOT_CONTEXT must be set before any getLastUser or getDataProvider call that relies on it.
        ROOT_CONTEXT = GlobalInfo.ROOT_CONTEXT = getApplicationContext();

        // Must run before initClearSqlLogic, which writes through the GlobalInfo.DataProvider
        // created here.
        iniGlobalInfo();

        SharedPreferences sp = getSharedPreferences("error", Context.MODE_PRIVATE);
        boolean isError = sp.getBoolean("error", false);

        // The dialog is started from the application context, not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required; the flag is then reset so the dialog appears once
        // for each time it is set.
        if (isError)
        {
            startActivity(new Intent(this, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("error", false);
            editor.commit();
        }

        int count = DBManager.getClearLogicCount();

        // Seeds the table only when it has no rows, so the XML is normally read once per new
        // database.
        if (count == 0)
        {
            // 初始化删除逻辑的表
            initClearSqlLogic();
        }

        // The client is created and the listener registered, but it is not started here.
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(myListener);
    }

    // 根据配置文件，设置删除逻辑的表
    private void initClearSqlLogic()
    {
        XmlResourceParser parse = getResources().getXml(R.xml.data_clear);
        // Each TEXT event adds one row: TableName from the most recent sql tag, Table_Order from
        // the counter, CLEARSQL from the text.
        String sql = "insert into clearDataLogics (TableName,Table_Order,CLEARSQL) values(?,?,?)";

        if (parse != null)
        {
            SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
            // Counts inserted rows, so Table_Order follows document order from 0; three sql
            // elements get 0, 1 and 2.
            int number = 0;
            String tableName = "";

            try
            {
                // All inserts commit together only if setTransactionSuccessful is reached; any
                // exception prints and rolls back every row.
                db.beginTransaction();

                while (parse.getEventType() != XmlResourceParser.END_DOCUMENT)
                {
                    if (parse.getEventType() == XmlResourceParser.START_TAG)
                    {
                        if ("sql".equals(parse.getName()))
                        {
                            // Takes the first attribute by position, whatever its name.
                            tableName = parse.getAttributeValue(0);
                        }
                    }
                    else if (parse.getEventType() == XmlResourceParser.TEXT)
                    {
                        String clearSql = parse.getText();

                        db.execSQL(sql, new Object[]
                        { tableName, number, clearSql });
                        number++;
                    }

                    parse.next();
                }

                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closing the parser and ending the transaction in finally happens on both success
                // and failure.
                parse.close();
                db.endTransaction();
            }
        }
    }

    // 初始化应用程序全局变量。
    private void iniGlobalInfo()
    {
        // One version number feeds the DataProvider constructor and both VERSION_NUM copies, so
        // they stay equal.
        int versionNum = VersionUtil.getVersion(this);

        GlobalInfo.DataProvider = new DataProvider(this, versionNum);
        GlobalInfo.VERSION_NUM = versionNum;
        VERSION_NUM = versionNum;
    }
    
    /**
     * Inner class, so it writes the enclosing App's latitude, longitude and city fields and sends
     * broadcasts through it.
     */
    public class MyLocationListenner implements BDLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            if (location != null)
            {
                // 格式：经纬度
                latitude = String.valueOf(location.getLatitude()); // 纬度
                longitude = String.valueOf(location.getLongitude()); // 经度

                city = location.getCity();

                if (latitude != null && longitude != null)
                {
                    // Receivers registered for APPNAV_BR are told that new coordinates are ready;
                    // the intent carries no extras.
                    Intent intentEnt = new Intent(App.APPNAV_BR);
                    sendBroadcast(intentEnt);// 发送一个通知，成功获取经纬度信息
                }
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation)
        {
        }
    }
    
    /**
     * Does nothing when actual_download is empty; otherwise runs the clear SQL of every stored row
     * whose column 0 is a key in it.
     */
    public void clearData()
    {
        SharedPreferences sp = getSharedPreferences(PREFERENCE_ACTUAL_DOWNLOAD, Context.MODE_PRIVATE);

        if (sp.getAll() != null && sp.getAll().size() > 0)
        {
            SQLiteCursor cursor = DBManager.queryClearSqls();
            SQLiteDatabase database = GlobalInfo.DataProvider.getWritableDatabase();

            database.beginTransaction();

            // Statements are gathered first and the cursor closed before any of them runs.
            List<String> sqlList = new ArrayList<String>();

            while (cursor.moveToNext())
            {
                if (sp.contains(cursor.getString(0)))
                {
                    // A null statement becomes "" and is skipped below.
                    String sql = (cursor.getString(2) == null) ? "" : cursor.getString(2);

                    sqlList.add(sql);
                }
            }

            cursor.close();

            for (String sql : sqlList)
            {
                // Each statement has its own try, so one failing statement does not stop the rest
                // or the commit.
                try
                {
                    if (!"".equals(sql))
                    {
                        database.execSQL(sql);
                    }
                }
                catch (Exception e)
                {
                    // 忽略执行失败的语句
                }
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            SharedPreferences.Editor editor = sp.edit();

            // Clearing the keys means the next call does nothing until new table names are
            // recorded.
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Builds its own instance from ROOT_CONTEXT on first use; it is separate from the
     * GlobalInfo.DataProvider created in iniGlobalInfo.
     */
    public static DataProvider getDataProvider()
    {
        if (DataProvider == null)
        {
            DataProvider = new DataProvider(ROOT_CONTEXT, VERSION_NUM);
        }

        return DataProvider;
    }

    /**
     * Null until onCreate has run.
     */
    public static App getInstance()
    {
        return mInstance;
    }
}
