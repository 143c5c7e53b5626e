/*
 * Shows the products of one stored order as a table of case and piece quantities and lets the user
 * save changed quantities or delete the order. onCreate reads the order key, type, status and date
 * from the launching intent, and sets local_failed when the sync list holds the order's visit in
 * one of three sync states. When local_failed is set, save and delete write straight to the local
 * database; otherwise the page fetches the server time, compareOperTime decides whether the change
 * is allowed, and uploadData builds a table string and starts a sync whose success listener then
 * applies the same change locally. Table row i and rowsList entry i describe the same product, and
 * both are rebuilt from the database on every onStart. Each local write runs in one transaction
 * and, five seconds after success, posts message 68 so the handler finishes the activity.
 */
package selbeRex.mobile.android.query;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.InputTableView;
import selbeRex.mobile.android.apis.synchronization.ManageSyncList;
import selbeRex.mobile.android.apis.synchronization.SimpleSyncDataGenerator;
import selbeRex.mobile.android.apis.synchronization.SyncData;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.apis.util.AndroidUtils;
import selbeRex.mobile.android.apis.util.StringUtil;
import selbeRex.mobile.android.apis.util.WebServiceConnector;
import selbeRex.mobile.android.control.TimerThread;
import selbeRex.mobile.android.db.DBManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;

public class OrderLine extends Activity {

    private static final String TAG = "OrderLine";
    /**
     * Replaced by the list that getCollection builds, so it ends up holding the same rows as
     * rowsList.
     */
    ArrayList<RowCollection> allRows;
    InputTableView tableView;
    String pcName;
    String csName;
    /**
     * Types 1 and 2 add case quantities to the order total and give rows a uomNum; the other types
     * add piece quantities instead.
     */
    int ordertype;
    /**
     * Any status other than 1 makes the page read-only.
     */
    int orderStatus;
    int totalCase;
    /**
     * One entry per table row, in the same order as rowValues; holds the stored quantities and
     * line GUIDs that edits are compared against.
     */
    ArrayList<RowCollection> rowsList;
    /**
     * Column 1 holds the case text and column 2 holds the piece text, as laid out by
     * RowCollection.getValue; null when the order has no products.
     */
    TableData.RowValue[] rowValues;
    ProgressDialog progress;
    WebServiceConnector conn;
    TimerThread timer;
    /**
     * Values for operType; OPERATE_VIEW is set only in onCreate, while EDIT and DELETE are set by
     * the buttons before the server-time request.
     */
    public static final byte OPERATE_EDIT = 1;
    public static final byte OPERATE_VIEW = 2;
    public static final byte OPERATE_DELETE = 3;
    /**
     * Message codes that the web-service listener posts to the handler.
     */
    private static final int connect_result_success = 11;
    private static final int connect_result_failed = 12;
    /**
     * Used as the web-service method name and also as the prefix of the result property that is
     * read.
     */
    private static final String method = "ServerCurrentTime";
    /**
     * Set only when the server time arrives; nothing in this class reads it.
     */
    boolean getServerTimeStat;
    private String updateStr;
    private String orderID;
    private HashMap<String, String> headerMap = new LinkedHashMap<String, String>();
    private String order_date;
    /**
     * Table names passed to the sync data generator for the header section and the line section of
     * the upload.
     */
    public static final String UPLOAD_HEADER_NAME = "OldOrderHeader";
    public static final String UPLOAD_LINE_NAME = "OldOrderLine";
    /**
     * Cancellation values that generateDelValues uploads and deleteLocalOrder(false) writes
     * locally, so both sides hold the same values.
     */
    public static final String orderline_status_canceled = "2";
    public static final String orderheader_status_canceled = "3";
    public static final String order_canceled = "Y";

    /**
     * Read by the handler and by the sync listener once the asynchronous request returns, so it
     * must be set before getServerTime is called.
     */
    private int operType;
    private String customerName;

    public String getUpdateStr() {
        return updateStr;
    }

    public void setUpdateStr(String updateStr) {
        this.updateStr = updateStr;
    }

    /**
     * Connection timeout handed to WebServiceConnector.
     */
    int timeout = 6000;

    /**
     * When true, save and delete skip the server entirely and change only the local database.
     */
    boolean local_failed = false;

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.left_id:
                case R.id.common_back_id:
                    finish();
                    break;
                // Delete goes through a confirmation dialog; only the positive button in
                // delOrderListener acts.
                case R.id.middle_id:
                    tableView.filterValue();
                    // The button is disabled only while the dialog is built; show does not block,
                    // so it is enabled again at once.
                    v.setEnabled(false);
                    v.setClickable(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderLine.this);
                    builder.setTitle("\u63d0\u793a").setMessage(R.string.order_line_del_msg)
                            .setPositiveButton(R.string.GENERAL_CONFIRM, delOrderListener)
                            .setNegativeButton(R.string.GENERAL_CANCEL, delOrderListener);
                    builder.show();
                    v.setEnabled(true);
                    v.setClickable(true);
                    break;
                case R.id.right_id:
                case R.id.common_next_id:
                    // getServerTime returns before the result arrives, so the button is enabled
                    // again while the request is still running.
                    v.setEnabled(false);
                    v.setClickable(false);
                    operType = OPERATE_EDIT;
                    // The local path has no change check; updateLocalOrder still writes only the
                    // units that differ and recomputes the header total.
                    if (local_failed) {
                        updateLocalOrder();
                    } else {
                        // Without a changed quantity no request is made and only a toast is shown.
                        if (checkHasUpdate()) {
                            getServerTime();
                        } else {
                            Toast.makeText(OrderLine.this, R.string.ORDER_NO_UPDATE, 1000).show();
                        }

                    }
                    v.setEnabled(true);
                    v.setClickable(true);
                    break;
            }
        }

    };
    private DialogInterface.OnClickListener delOrderListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // -1 is DialogInterface.BUTTON_POSITIVE; pressing cancel does nothing.
            if (which == -1)
            {
                operType = OPERATE_DELETE;
                if (local_failed) {
                    // On the local path the header and lines are removed outright; after a server
                    // upload they are only marked cancelled instead.
                    deleteLocalOrder(true);
                } else {
                    // Delete has no change check; it goes straight to the server-time request.
                    getServerTime();
                }
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setTheme(R.style.Theme_Default);
        setContentView(R.layout.orderline);
        Intent intent = getIntent();
        orderID = intent.getStringExtra("orderID");
        String visit_id = intent.getStringExtra("visit_id");
        customerName = intent.getStringExtra("customerName");
        // Defaults apply when the extras are missing: type 2, status 1 (editable).
        ordertype = intent.getIntExtra("OrderType", 2);
        orderStatus = intent.getIntExtra("OrderStatus", 1);
        order_date = intent.getStringExtra("order_date");
        // For an editable order operType stays 0 until a button sets it.
        if (orderStatus != 1)
            operType = OPERATE_VIEW;
        // Refreshes the sync data before the list is read, so the local_failed check sees current
        // states.
        SyncData.getInstance().updateSyncData();
        ArrayList<SyncInstance> list = ManageSyncList.getSyncList();
        // A visit whose upload has not gone through is only edited locally
        if (visit_id != null && list != null && list.size() > 0) {
            for (SyncInstance sync : list) {
                if (visit_id.equals(sync.keyID) && (sync.syncState == 13 || sync.syncState == 10 || sync.syncState == 14)) {
                    local_failed = true;
                    break;
                }
            }
        }
        ((TextView) findViewById(R.id.commontitle_name_id)).setText(R.string.order_query_detailtitle);
        ((ImageButton) findViewById(R.id.common_next_id)).setVisibility(ImageButton.INVISIBLE);
        ((ImageButton) findViewById(R.id.common_back_id)).setOnClickListener(listener);
        allRows = new ArrayList<RowCollection>();
        Button btnH = (Button) findViewById(R.id.left_id);
        btnH.setText(R.string.GENERAL_BACK);
        btnH.setOnClickListener(listener);
        btnH = (Button) findViewById(R.id.middle_id);
        btnH.setText(R.string.GENERAL_DELETE);
        btnH.setOnClickListener(listener);
        btnH = (Button) findViewById(R.id.right_id);
        btnH.setText(R.string.GENERAL_SAVE);
        btnH.setOnClickListener(listener);
        // A single dialog is reused for every server-time request and is dismissed by the handler.
        progress = new ProgressDialog(this);
    }


    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        // Re-reads the order from the database each time the page becomes visible, so after a
        // local save the table shows the stored quantities.
        displayOrderProducts();
        findViewById(R.id.inputpanel_id).
                setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.banner_down));
    }

    /**
     * The request takes no parameters; its outcome arrives through callWebserviceResultListener.
     */
    private void getServerTime() {
        Map<String, Object> params = new HashMap<String, Object>();

        WebServiceConnector conn = new WebServiceConnector(method, params, callWebserviceResultListener, timeout);
        conn.connect();
    }

    private WebServiceConnector.OnCallWebServiceResultListener callWebserviceResultListener = new WebServiceConnector.OnCallWebServiceResultListener() {

        @Override
        public void onSuccess(SoapObject result) {
            Log.v("connect result", "success...");
            // The time is stored globally and saved, and compareOperTime later reads it back
            // through GlobalInfo.getServerTime.
            GlobalInfo.serverDateTime = result.getProperty(method + "Result").toString();
            GlobalInfo.saveServerTime(OrderLine.this);
            getServerTimeStat = true;
            // UI work is left to handleMessage; this callback only posts a message code.
            handler.sendEmptyMessage(connect_result_success);
        }

        @Override
        public void onFailed(SoapFault fault) {
            Log.v("connect result", "failed...");
            handler.sendEmptyMessage(connect_result_failed);
        }

        @Override
        public void onConnectStart() {
            progress.setMessage("\u83b7\u53d6\u670d\u52a1\u5668\u65f6\u95f4");
            progress.show();
        }

    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // compareOperTime returns 1 to allow the upload, 2 when the order is from another day,
            // 3 when the edit hour has passed, and -1 when a date fails to parse, which shows
            // nothing.
            if (msg.what == connect_result_success) {
                progress.dismiss();
                Toast.makeText(OrderLine.this, "\u670d\u52a1\u5668\u65f6\u95f4\u83b7\u53d6\u6210\u529f", 1000).show();
                int compareResult = compareOperTime();
                if (compareResult == 1) {
                    uploadData(operType);
                } else if (compareResult == 2) {
                    Toast.makeText(OrderLine.this, "\u975e\u5f53\u65e5\u8ba2\u5355\uff0c\u4e0d\u80fd\u4fee\u6539\u6216\u5220\u9664", 0).show();
                } else if (compareResult == 3) {
                    Toast.makeText(OrderLine.this, "\u8ba2\u5355\u4fee\u6539\u65f6\u95f4\u5df2\u8fc7", 0).show();
                }
            } else if (msg.what == 68) {
                finish();
            } else {
                Toast.makeText(OrderLine.this, "\u670d\u52a1\u5668\u65f6\u95f4\u83b7\u53d6\u5931\u8d25", 1000).show();
                progress.dismiss();
            }
        }
    };

    /**
     * Returns true at the first row where either unit differs from the stored line. A unit with a
     * stored line counts as changed when the entered number differs; a unit without one counts as
     * changed only when the number is above zero. Entries outside 0..999 count as 0. Example:
     * stored case 5 and no piece line, entered "5" and "2" gives true from the piece column. With
     * no products rowValues is null and the result is false.
     */
    public boolean checkHasUpdate() {
        boolean hasModify = false;
        if (rowValues == null)
            return hasModify;
        for (int i = 0; i < rowValues.length; i++) {

            int csNum = AndroidUtils.getIntByString(rowValues[i].getValues()[1]);
            int psNum = AndroidUtils.getIntByString(rowValues[i].getValues()[2]);

            if (csNum > 999 || csNum < 0)
                csNum = 0;
            if (psNum > 999 || psNum < 0)
                psNum = 0;
            // Depends on rowsList and rowValues having the same length and order, which
            // displayOrderProducts sets up.
            if (rowsList.get(i).checkHasCase()) {
                if (csNum != rowsList.get(i).caseNum) {
                    hasModify = true;
                }
            } else {
                if (csNum > 0) {
                    hasModify = true;
                }
            }
            if (hasModify)
                break;

            if (rowsList.get(i).checkHasBottle()) {
                if (rowsList.get(i).EachNum != psNum) {
                    hasModify = true;
                }
            } else {
                if (psNum > 0) {
                    hasModify = true;
                }
            }
            if (hasModify)
                break;
        }
        return hasModify;
    }

    /**
     * Builds the edit upload: a header table holding the stored header row with the new total,
     * then a line table holding one row for each unit that changed. Returns null when no unit
     * changed, so uploadData starts no sync.
     */
    private String copyValues() {


        StringBuffer totalString = new StringBuffer();
        SimpleSyncDataGenerator generator = new SimpleSyncDataGenerator();
        totalCase = 0;

        int update_line_count = 0;

        for (int i = 0; i < rowValues.length; i++) {

            // Same total rule as updateLocalOrder: for types 1 and 2, rows with 3 and 2 cases give
            // 5; other types sum the pieces.
            if (ordertype == 2
                    || ordertype == 1) {
                int csNum = AndroidUtils.getIntByString(rowValues[i].getValues()[1]);
                if (csNum > 999 || csNum < 0)
                    csNum = 0;
                totalCase += csNum;
            } else {
                int psNums = AndroidUtils.getIntByString(rowValues[i].getValues()[2]);
                if (psNums > 999 || psNums < 0)
                    psNums = 0;
                totalCase += psNums;
            }
        }


        totalString.append(generator.generatorTableHead(UPLOAD_HEADER_NAME));
        SQLiteCursor cursorHeader = DBManager.queryOrderHeader(orderID);
        String[] data;
        // With no header cursor the header table is written with no row.
        if (cursorHeader != null) {
            data = new String[cursorHeader.getColumnCount()];
            cursorHeader.moveToFirst();
            int i = 0;
            for (i = 0; i < cursorHeader.getColumnCount(); i++) {
                data[i] = cursorHeader.getString(i);
            }
            // The copied header row carries the new total in column 4.
            data[4] = Integer.toString(totalCase);
            cursorHeader.close();
            totalString.append(generator.generatorTableRow(data));
        }
        totalString.append(generator.generatorTableEnd());


        totalString.append(generator.generatorTableHead(UPLOAD_LINE_NAME));
        for (int i = 0; i < rowValues.length; i++) {
            int csNum = AndroidUtils.getIntByString(rowValues[i].getValues()[1]);
            int psNum = AndroidUtils.getIntByString(rowValues[i].getValues()[2]);
            if (csNum > 999 || csNum < 0)
                csNum = 0;
            if (psNum > 999 || psNum < 0)
                psNum = 0;
            // The stored line supplies every column; only the quantity and the unit code are
            // replaced.
            data = generateOrderLineParams(orderID, rowsList.get(i).product_id, "CS", csNum);

            // A changed existing line keeps its stored GUID from the copied row, which identifies
            // the line being changed.
            boolean hasCase = false;
            if (rowsList.get(i).checkHasCase()) {
                if (csNum != rowsList.get(i).caseNum) {
                    hasCase = true;
                }
            } else {
                if (csNum > 0) {
                    // A product with no stored case line uploads the row's new case GUID, which the
                    // local insert uses too.
                    data[14] = rowsList.get(i).new_cs_uuid;
                    hasCase = true;
                }
            }
            if (hasCase) {
                update_line_count++;
                // Rows that never got promotion info keep -1 and upload null here; that covers
                // every type other than 1.
                data[10] = rowsList.get(i).promotion_id > 0 ? String.valueOf(rowsList.get(i).promotion_id) : null;
                data[5] = rowsList.get(i).own_product_id > 0 ? String.valueOf(rowsList.get(i).own_product_id) : null;
                totalString.append(generator.generatorTableRow(data));
            }
            boolean hasBottle = false;
            // The piece unit repeats the same steps as the case unit, with the piece GUID and
            // piece quantity.
            data = generateOrderLineParams(orderID, rowsList.get(i).product_id, "PC", psNum);

            if (rowsList.get(i).checkHasBottle()) {
                if (rowsList.get(i).EachNum != psNum) {

                    hasBottle = true;
                }
            } else {
                if (psNum > 0) {
                    data[14] = rowsList.get(i).new_ps_uuid;
                    hasBottle = true;
                }
            }
            if (hasBottle) {
                update_line_count++;
                data[10] = rowsList.get(i).promotion_id > 0 ? String.valueOf(rowsList.get(i).promotion_id) : null;
                data[5] = rowsList.get(i).own_product_id > 0 ? String.valueOf(rowsList.get(i).own_product_id) : null;
                totalString.append(generator.generatorTableRow(data));
            }
        }

        totalString.append(generator.generatorTableEnd());


        return update_line_count == 0 ? null : totalString.toString();
    }

    /**
     * Copies the stored orderline row for this product and unit into an array, then overwrites the
     * quantity at index 1 and the unit code at index 13. The indices follow the column order of
     * the insert in insertOrderline, which the query is assumed to return. If the order has no
     * line of the product in this unit, the product's line in the other unit is copied, and the
     * callers give it a new GUID.
     */
    private String[] generateOrderLineParams(String orderID, long product_id, String uoms, int csNum) {
        SQLiteCursor cursor = DBManager.queryOrderLineDetails(orderID, product_id);
        String[] data = new String[cursor.getColumnCount()];
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The first row fills an empty array, and any row whose unit matches overwrites
                // it, so a row in the requested unit wins over the first row.
                if (data[13] == null || uoms.equals(cursor.getString(13))) {
                    for (int i = 0; i < data.length; i++) {
                        data[i] = cursor.getString(i);
                    }
                }
            }
            cursor.close();
            data[1] = String.valueOf(csNum);
            data[13] = uoms;
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Builds the delete upload: the stored header with its columns 5 and 7 set to the cancelled
     * status and flag, then every stored line with CANCELLED (index 3) and ORDERLINESTATUS (index
     * 9) set, matching what deleteLocalOrder(false) writes.
     */
    private String generateDelValues() {
        StringBuffer buffer = new StringBuffer();
        SimpleSyncDataGenerator generator = new SimpleSyncDataGenerator();

        buffer.append(generator.generatorTableHead(UPLOAD_HEADER_NAME));
        SQLiteCursor cursorHeader = DBManager.queryOrderHeader(orderID);
        if (cursorHeader != null) {
            String[] data = new String[cursorHeader.getColumnCount()];
            cursorHeader.moveToFirst();
            int i = 0;
            for (i = 0; i < cursorHeader.getColumnCount(); i++) {
                data[i] = cursorHeader.getString(i);
            }
            data[5] = orderheader_status_canceled;
            data[7] = order_canceled;
            cursorHeader.close();
            buffer.append(generator.generatorTableRow(data));
        }
        buffer.append(generator.generatorTableEnd());

        buffer.append(generator.generatorTableHead(UPLOAD_LINE_NAME));
        SQLiteCursor cursor = DBManager.queryOrderLineDetails(orderID);
        String[] data;
        while (cursor.moveToNext()) {
            data = new String[cursor.getColumnCount()];
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                data[i] = cursor.getString(i);
            }
            data[3] = order_canceled;
            data[9] = orderline_status_canceled;
            buffer.append(generator.generatorTableRow(data));
        }
        cursor.close();
        buffer.append(generator.generatorTableEnd());

        return buffer.toString();
    }

    /**
     * Writes the entered quantities in one transaction: changed units are updated by GUID, units
     * without a stored line that now have a quantity are inserted, and the header total is
     * recomputed. Any exception skips setTransactionSuccessful, so endTransaction rolls everything
     * back.
     */
    protected void updateLocalOrder() {
        String sql;
        SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
        try {
            db.beginTransaction();
            totalCase = 0;
            int i = 0;
            // i walks rowValues in step with rowsList.
            for (RowCollection col : rowsList) {

                int caseNum = AndroidUtils.getIntByString(rowValues[i].getValues()[1]);
                int pieceNum = AndroidUtils.getIntByString(rowValues[i].getValues()[2]);
                if (caseNum > 999 || caseNum < 0)
                    caseNum = 0;
                if (pieceNum > 999 || pieceNum < 0)
                    pieceNum = 0;

                if (ordertype == 2
                        || ordertype == 1)
                    totalCase += caseNum;
                else
                    totalCase += pieceNum;

                if (col.checkHasCase()) {
                    if (col.caseNum != caseNum) {
                        updateOrderline(col, caseNum, "CS", db);
                    }
                } else {
                    if (caseNum > 0) {
                        insertOrderline(col, caseNum, "CS", db);
                    }
                }

                if (col.checkHasBottle()) {
                    if (col.EachNum != pieceNum) {
                        updateOrderline(col, pieceNum, "PC", db);
                    }
                } else {
                    if (pieceNum > 0) {
                        insertOrderline(col, pieceNum, "PC", db);
                    }
                }
                i++;
            }

            sql = "update ORDERHEADER set TOTAL_QUANTITY=? where order_no=?";
            Object[] args = new Object[]{
                    totalCase, orderID};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
            Toast.makeText(this, "\u672c\u5730\u4fee\u6539\u6210\u529f", 1000).show();
            // The page closes five seconds after success, which gives the toast time to show.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    closePage();
                }
            }, SystemClock.uptimeMillis() + 5000);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "\u672c\u5730\u4fee\u6539\u5931\u8d25", 1000).show();
        } finally {
            db.endTransaction();
        }
    }

    protected void closePage() {
        handler.sendEmptyMessage(68);
    }

    /**
     * Values bind by position to the 16 listed columns, so lineValues must come back in exactly
     * this order. GUID (index 14) is the row's new GUID for the unit, the one copyValues uploads.
     */
    private void insertOrderline(RowCollection col, int caseNum, String uoms, SQLiteDatabase db) {
        String sql = null;
        // A zero quantity inserts nothing; callers also check this.
        if (caseNum > 0) {
            sql = "insert into orderline(PRODUCT_CODE,QUANTITY_ORDERED,LINE_AMOUNT,CANCELLED,QUANTITY_RECEIVED,OWN_PRO_ID,ARRIVAL_DATE,CONFIRM_USER_CODE,CONFIRMED_DATE,ORDERLINESTATUS,PROMOTION_ID,ORDER_NO,PRODUCT_ID,UOM_CODE,GUID,ID) " +
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            String[] lineValues = generateOrderLineParams(orderID, col.product_id, uoms, caseNum);
            // The local row stores an empty string where the upload sends null.
            lineValues[5] = col.own_product_id > 0 ? String.valueOf(col.own_product_id) : "";
            lineValues[10] = col.promotion_id > 0 ? String.valueOf(col.promotion_id) : "";
            lineValues[14] = uoms.equals("CS") ? col.new_cs_uuid : col.new_ps_uuid;
            db.execSQL(sql, lineValues);
        }

    }

    /**
     * Changes only the quantity of the line found by the row's stored GUID for that unit; a new
     * quantity of 0 keeps the line with zero quantity.
     */
    private void updateOrderline(RowCollection col, int caseNum, String uoms, SQLiteDatabase db) {
        String sql;
        sql = "update orderline set QUANTITY_ORDERED=? where GUID=? ";
        String uuid;
        if (uoms.equalsIgnoreCase("CS"))
            uuid = col.cs_uuid;
        else
            uuid = col.ps_uuid;
        Object[] lineParams = new Object[]{
                caseNum, uuid};
        db.execSQL(sql, lineParams);
    }

    /**
     * With forReal the header and all lines are removed; without it they are kept and marked
     * cancelled with the same values the delete upload carries.
     */
    protected void deleteLocalOrder(boolean forReal) {
        String sql;
        SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
        try {
            db.beginTransaction();
            if (forReal) {
                sql = "delete from ORDERHEADER where ORDER_NO=?";

                Object[] param = new Object[]{
                        orderID};
                db.execSQL(sql, param);
                sql = "delete from ORDERLINE where ORDER_NO=?";
                db.execSQL(sql, param);
                db.setTransactionSuccessful();
            } else {
                sql = "update ORDERHEADER set CANCELLED=?,status=? where order_no=?";
                Object[] param = new Object[]{
                        order_canceled, orderheader_status_canceled, orderID};
                db.execSQL(sql, param);
                sql = "update ORDERLINE set CANCELLED=?,OrderLineStatus=? where order_no=?";
                Object[] param2 = new Object[]{
                        order_canceled, orderline_status_canceled, orderID};
                db.execSQL(sql, param2);
                db.setTransactionSuccessful();
            }

            Toast.makeText(this, "\u672c\u5730\u5220\u9664\u6210\u529f", 1000).show();
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    closePage();
                }
            }, SystemClock.uptimeMillis() + 5000);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "\u672c\u5730\u5220\u9664\u5931\u8d25", 1000).show();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Reads the order's lines (name, unit, quantity, unit count, id, product, promotion, own
     * product, GUID) and folds each product's case line and piece line into one RowCollection.
     */
    private ArrayList<RowCollection> getCollection() {
        SQLiteCursor cursorPdts = DBManager.queryOrderPdts(orderID);
        rowsList = new ArrayList<RowCollection>();

        if (cursorPdts != null) {

            while (cursorPdts.moveToNext()) {
                String productName = cursorPdts.getString(0);
                String type = cursorPdts.getString(1);
                int num = cursorPdts.getInt(2);
                int uomsNum = cursorPdts.getInt(3);
                int id = cursorPdts.getInt(4);
                int product_id = cursorPdts.getInt(5);
                int promotion_id = cursorPdts.getInt(6);
                int own_product_id = cursorPdts.getInt(7);
                String uuid = cursorPdts.getString(8);
                // Case and piece lines of the same product are merged into the previous row
                boolean include = false;
                // Only the previous row is checked, so merging relies on the query returning a
                // product's lines one after another.
                if (rowsList.size() != 0) {
                    RowCollection las_row = rowsList.get(rowsList.size() - 1);
                    // For type 1 the promotion and own product must match too; the same product
                    // under two promotions gives two rows.
                    if (ordertype == 1) {
                        if ((las_row.promotion_id == promotion_id) && (las_row.own_product_id == own_product_id) && (las_row.productName.equals(productName))) {
                            las_row.setNum(num, type, uuid);
                            include = true;
                        }
                    } else {
                        if (las_row.productName.equals(productName)) {
                            las_row.setNum(num, type, uuid);
                            include = true;
                        }
                    }
                }
                if (!include) {
                    // The constructor's orderID parameter receives column 4 and stores it as the
                    // row id.
                    RowCollection collection = new RowCollection(productName, uomsNum, id, product_id);
                    collection.setNum(num, type, uuid);
                    if (ordertype == 1) {
                        collection.setPromotionInfo(own_product_id, promotion_id);
                    }
                    rowsList.add(collection);
                }
            }

            allRows = rowsList;
            cursorPdts.close();
        }
        return rowsList;
    }

    /**
     * One table row: stored quantities per unit, the stored line GUIDs, and fresh GUIDs for units
     * that have no line yet.
     */
    class RowCollection {
        public String productName;
        public int uomsNum;
        public int caseNum;
        public int EachNum;
        public int own_product_id = -1;
        public int promotion_id = -1;
        public int product_id;
        public int id;
        public String cs_uuid;
        public String ps_uuid;
        /**
         * Generated when the row is built; because getCollection runs on every onStart, these
         * change each time the page is shown again.
         */
        public String new_cs_uuid = StringUtil.getUUID();
        public String new_ps_uuid = StringUtil.getUUID();

        public RowCollection(String productName, int uomsNum, int orderID, int product_id) {

            this.productName = productName;
            this.id = orderID;
            this.uomsNum = uomsNum;
            this.product_id = product_id;
        }

        public void setPromotionInfo(int ownProductid, int promotion_id) {
            own_product_id = ownProductid;
            this.promotion_id = promotion_id;
        }

        /**
         * Unit codes other than CS and PC are ignored; a second line in the same unit overwrites
         * the first.
         */
        public void setNum(int num, String type, String uuid) {

            if ("CS".equals(type))
            {
                caseNum = num;cs_uuid=uuid;
            } else if ("PC".equals(type))
            {
                EachNum = num;ps_uuid=uuid;
            }
        }

        /**
         * A unit has a stored line exactly when its GUID was set by setNum.
         */
        public boolean checkHasCase() {
            return cs_uuid != null;
        }

        public boolean checkHasBottle() {
            return ps_uuid != null;
        }

        /**
         * Product, case, piece: the column order that indices 1 and 2 elsewhere rely on.
         */
        public String[] getValue() {
            String[] value = new String[]{productName, String.valueOf(caseNum), String.valueOf(EachNum)};
            return value;
        }
    }


    private void displayOrderProducts() {
        tableView = (InputTableView) findViewById(R.id.collect_table_id);

        ArrayList<String> heads = new ArrayList<String>();
        heads.add(getResources().getString(R.string.GENERAL_PRD));
        // A unit whose description is empty gets no header column.
        String csName = DBManager.getUMOSDescriptionByCode("CS");
        String pcName = DBManager.getUMOSDescriptionByCode("PC");
        ArrayList<Integer> inputTypes = new ArrayList<Integer>();
        inputTypes.add(8);
        if (csName.length() > 0) {
            heads.add(csName);
            // Types 3 and 4 give the case column the same input code as the product column.
            if (ordertype == 3
                    || ordertype == 4)
                inputTypes.add(8);
            else
                inputTypes.add(4);
        }
        if (pcName.length() > 0) {
            heads.add(pcName);
            inputTypes.add(4);
        }
        ArrayList<RowCollection> collections = getCollection();

        int len = collections.size();
        // An empty order leaves rowValues null and sets no table data.
        if (len == 0)
            return;
        rowValues = new TableData.RowValue[len];
        for (int i = 0; i < len; i++) {
            rowValues[i] = new TableData.RowValue(i, collections.get(i).getValue());
            // Only types 1 and 2 pass the product's unit count to the row.
            if (ordertype == 2
                    || ordertype == 1)
                rowValues[i].uomNum = collections.get(i).uomsNum;
            else
                rowValues[i].uomNum = 0;
        }
        int[] inputType = new int[heads.size()];
        int i = 0;
        for (Integer inputtype : inputTypes) {
            inputType[i++] = inputtype;
        }

        // Read-only view: all columns fixed, input panel and bottom bar hidden
        if (operType == OPERATE_VIEW) {
            inputType = new int[]{
                    2,
                    2,
                    2
            };
            tableView.findViewById(R.id.inputpanel_id).setVisibility(View.GONE);
            findViewById(R.id.bottom_id).setVisibility(View.GONE);
        }
        TableData tableData = new TableData(heads, rowValues, inputType);

        tableView.setTableData(tableData);
        tableView.setHasCashEach(true,true);
    }

    /**
     * The server hour must be before the configured limit hour, and the server date must equal the
     * order date. Only the part before the colon is used: "17:30" gives 17, so 16:59 is allowed
     * and 17:00 gives 3. The hour is checked first, so an order from another day after the limit
     * gets 3, not 2.
     */
    protected int compareOperTime() {
        int result = -1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Calendar cal = Calendar.getInstance(Locale.CHINA);
            Calendar cal2 = Calendar.getInstance(Locale.CHINA);
            cal.setTime(sdf.parse(GlobalInfo.getServerTime(this)));
            cal2.setTime(sdf.parse(order_date));
            String edit_time_limit = DBManager.getOrderEditTimeConfig(GlobalInfo.user.OrganizationID);
            if (edit_time_limit != null) {
                edit_time_limit = edit_time_limit.split(":")[0];
                Log.e("edit_time", edit_time_limit);
            } else
                edit_time_limit = getString(R.string.order_edit_time_limit);
            if (cal.get(Calendar.HOUR_OF_DAY) < Integer.parseInt(edit_time_limit)) {
                if (cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                    result = 1;
                } else
                    result = 2;
            } else
                result = 3;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the upload text in updateStr, which has a public getter; an edit with no changed line
     * leaves it null and starts no sync.
     */
    protected void uploadData(int operateType) {
        if (operateType == OPERATE_EDIT) {
            updateStr = copyValues();
        } else if (operateType == OPERATE_DELETE) {
            updateStr = generateDelValues();
        }
        if (updateStr != null) {
            SyncInstance syncInstance = new SyncInstance((byte) 7, this);
            syncInstance.setActionListener(new SyncProcessResultListener());
            syncInstance.start();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity goes away would leak its window.
        if (progress != null && progress.isShowing())
            progress.dismiss();
        if (tableView != null) {
            tableView.release();
            tableView = null;
        }

        super.onDestroy();
    }

    /**
     * After a successful upload the same change is applied locally: an edit rewrites the lines,
     * and a delete only marks the order cancelled.
     */
    public class SyncProcessResultListener implements SyncInstance.ListenerAction {

        @Override
        public void successAction() {
            Toast.makeText(OrderLine.this, "\u4e0a\u4f20\u6210\u529f", 1000).show();
            if (operType == OPERATE_EDIT)
                updateLocalOrder();
            else
                deleteLocalOrder(false);
        }

        @Override
        public void failedAction() {
            Toast.makeText(OrderLine.this, "\u4e0a\u4f20\u5931\u8d25", 1000).show();
        }

        /**
         * Only the result "aaa" produces a message, which depends on operType; every other result
         * string shows nothing.
         */
        public void failedAction(String resultStr) {
            if (resultStr != null && resultStr.equalsIgnoreCase("aaa")) {
                if (operType == OPERATE_DELETE)
                    Toast.makeText(OrderLine.this, "\u5df2\u786e\u8ba4\u8ba2\u5355\uff0c\u4e0d\u80fd\u5220\u9664\uff01", 1000).show();
                else if (operType == OPERATE_EDIT)
                    Toast.makeText(OrderLine.this, "\u5df2\u786e\u8ba4\u8ba2\u5355\uff0c\u4e0d\u80fd\u4fee\u6539\uff01", 1000).show();
            }
        }

    }
}
