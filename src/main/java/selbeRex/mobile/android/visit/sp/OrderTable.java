/*
 * Runs the order-entry screen of a customer visit. It finds or creates the CallOrder for the chain
 * and supply passed in the Intent, builds an editable product table from the shared
 * CallProcessControl.callProcessModel, and writes the typed cells back into the order's Product
 * objects. loadData must run before setTable, because it sets callOrder, products and the
 * last-time display filter that setTable uses. The options-menu filters and a barcode result
 * narrow showRowValues and replace showProducts, while copyValue reads every row in allRowValues.
 * The next button copies values on a worker thread and reports back through handler, which may
 * then open CollectOrder.
 */
package selbeRex.mobile.android.visit.sp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.camera.ObtainImageActivity;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.InputTableView;
import selbeRex.mobile.android.apis.gui.TableView;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.CallOrder;
import selbeRex.mobile.android.model.Product;
import selbeRex.mobile.android.model.ProductWithGift;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class OrderTable extends Activity {

    private static final String TAG = "OrderTable";

    /**
     * Tags passed to filterProduct(String, byte) to choose which product attribute is compared;
     * they only need to be distinct case labels.
     */
    private static final byte TASTE = 0x2c; //","
    private static final byte VOLUME = 0x37; // "7"
    private static final byte PACKAGE = 0x42; //"B"
    private static final byte CONCENTRATION = 0x4d; //"M"
    /**
     * Hidden in onCreate and made visible by setTable, so the grid appears only once its table
     * data exists.
     */
    private InputTableView inputTableView;
    /**
     * Order for this chain/supply pair, kept in callOrderMap so that coming back for the same pair
     * reuses the values already entered.
     */
    private CallOrder callOrder;
    /**
     * Dialog id passed to showDialog by saveValue; onCreateDialog maps only this id to
     * progressDialog.
     */
    private int save_dialog_id = 1;
    /**
     * Number of chains in the current visit; more than one makes the next button ask whether to
     * add another order or collect.
     */
    int chainSize;
    /**
     * Products behind the rows currently shown; mySingleListener indexes it with the table's
     * selected row.
     */
    private Product[] showProducts;

    /*** chain id*/
    String chain_id;

    /***
     * supply id
     */
    String supply_id;
    /**
     * Header and rows handed to inputTableView; filters swap its rows but keep the header.
     */
    private TableData tableData;

    /**
     * One row per product, in products order, built by setTable; copyValue reads these whatever
     * filter is active.
     */
    private TableData.RowValue[] allRowValues;

    /**
     * Rows currently displayed, either allRowValues itself or a subset of it.
     */
    private TableData.RowValue[] showRowValues;
    private Product[] products;
    boolean withOrder = true;
    /**
     * Per-instance counter appended to new order numbers; it is 1 for the first order this screen
     * creates.
     */
    private int num;
    private String customer_pdtlist_ID = "";
    /** cpr name and input type */
    private HashMap<String, Integer> cprInfo = new LinkedHashMap<String, Integer>();
    /**
     * Names of cpr columns whose config row has review flag "True"; passed with cprInfo to each
     * product's initCpr.
     */
    private ArrayList<String> reviewCPR = new ArrayList<String>();
    /**
     * Column switches read by setTable, the copyValue index helpers and startCollectOrder; case,
     * bottle and promotion start off, return and exchange bottle start on.
     */
    private boolean hasCase = false;
    private boolean hasBottle = false;
    private boolean hasPromotion = false;
    private boolean hasReturnBottle = true;
    private boolean hasExchangeBottle = true;
    /**
     * Code-to-name maps for the menu filters; onCreateOptionsMenu fills volumes, packages, tastes
     * and concentrations from callProcessModel.
     */
    HashMap<String, String> categorys = null, brands = null,
            forms = null, volumes = null, tastes = null, packages = null, concentrations = null;
    private Set<Long> disProductIDs;
    /**
     * Ids, as strings, of products shown last time; set by loadShowProduct, applied once by
     * setTable and then cleared.
     */
    private ArrayList showProductList;

    /**
     * Photo target: external storage when ObtainImageActivity reports an SD card, otherwise the
     * app's private files directory.
     */
    private File cameraFile;
    /**
     * Request code that onActivityResult uses to recognise the camera result.
     */
    private int EXCEPTION_REQUEST_TAKE_PICTURE = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.Theme_Default);
        setTheme(R.style.product_Feature);

        Log.v(TAG, "start to load " + System.currentTimeMillis());
        setContentView(R.layout.ordertable_sp);
        Log.v(TAG, "onCreate");

        // When no call model is active, customer_pdtlist_ID keeps its empty default.
        if (CallProcessControl.callProcessModel != null) {
            this.customer_pdtlist_ID = CallProcessControl.callProcessModel.selectCustomer
                    .customer_product_list_id;
        }

        // order title
        TextView tCommonTitleName = (TextView) findViewById(R.id.commontitle_name_id);
        tCommonTitleName.setText(R.string.order_table_title);

        Log.v(TAG, "end load " + System.currentTimeMillis());
        inputTableView = (InputTableView) findViewById(R.id.inputtableid);
        inputTableView.setVisibility(View.GONE);
        Intent intent = getIntent();
        // Together the two extras form the key of this screen's order in callOrderMap; chain_id
        // may be null, which loadData checks before adding it to the order number.
        chain_id = intent.getStringExtra("chain_id");
        supply_id = intent.getStringExtra("supply_id");

        TextView chainName = (TextView) findViewById(R.id.chainName);
        String sel_chainName = DBManager.getChainName(chain_id);
        chainName.setText("经销商：" + sel_chainName);

        TextView supplyName = (TextView) findViewById(R.id.supplyName);
        String sel_supply = DBManager.getSupplyName(supply_id);
        // The distributor line keeps its layout visibility unless a non-empty supply name is
        // found.
        if (sel_supply != null && !"".equals(sel_supply)) {
            supplyName.setText("分销商：" + sel_supply);
            supplyName.setVisibility(View.VISIBLE);
        }

        // Created before loading so that both the large-list path below and saveValue can show it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.ORDERTABLE_SAVE));

        // Above 300 products, loading is posted to handler, so it runs on a later turn of the main
        // thread's message loop after onCreate returns, and message 3 then builds the table and
        // dismisses the dialog. Smaller lists load and build inline.
        if (CallProcessControl.callProcessModel.getProductNum() > 300) {
            if (progressDialog != null) {
                progressDialog.show();
            }
            handler.post(new Runnable() {

                public void run() {
                    loadData();
                    handler.sendEmptyMessage(3);
                }
            });
        } else {
            loadData();
            setTable();
        }

        // Read after loading; the back and next buttons branch on it.
        chainSize = CallProcessControl.callProcessModel.chainIds.size();

        ImageButton back = (ImageButton) findViewById(R.id.common_back_id);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(listener);

        ImageButton next = (ImageButton) findViewById(R.id.common_next_id);
        next.setOnClickListener(listener);

        // The camera intent is given a file URI for this path as its output location.
        if (ObtainImageActivity.sdCardExists()) {
            cameraFile = new File(Environment.getExternalStorageDirectory(),
                    "camera.jpg");
        } else {
            cameraFile = new File(getFilesDir(), "camera.jpg");
        }

    }

    /**
     * Shared by the large-list load and by saves; message 1 replaces its text with the save error.
     */
    ProgressDialog progressDialog;

    /**
     * Set by the next button when there is a single chain; message 2 then opens CollectOrder once
     * and clears it.
     */
    private boolean collectOrderAfterSave = false;

    /**
     * Runs on the main thread to update the UI after background work. Message 1 means the save
     * failed, 2 means the save thread ended (sent after a failure too, from finally), and 3 means
     * the deferred load is done.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // save failed
                progressDialog.setMessage(getResources().getString(R.string.ORDERTABLE_SAVE_ERR));
                collectOrderAfterSave = false;
                // A failed save sends 1 and then 2, so this alert appears, message 2 still
                // dismisses the dialog, and with the flag cleared here CollectOrder is not opened.
                new AlertDialog.Builder(OrderTable.this).setMessage(R.string.ORDERTABLE_SAVE_ERR)
                        .setPositiveButton(R.string.GENERAL_CONFIRM, null).show();
            } else if (msg.what == 2) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (collectOrderAfterSave) {
                    collectOrderAfterSave = false;
                    startCollectOrder();
                }
            } else if (msg.what == 3) {
                setTable();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only save_dialog_id maps to progressDialog, made non-cancelable so it stays up while
        // copyValue runs.
        if (save_dialog_id == id) {
            progressDialog.setCancelable(false);
            return progressDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events reach the table first; the value returned is the one from the super call.
        inputTableView.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        // When isQuitCall is set, the screen closes as soon as it resumes.
        if (GlobalInfo.isQuitCall) {
            finish();
        }
        Log.v(TAG, "this is onResume " + System.currentTimeMillis());
    }

    @Override
    public void onBackPressed() {
        // the back key is disabled on this screen
    }

    /**
     * Builds the header and input types one column at a time, then one row per product. The order
     * of the column checks must match the indexes that copyValue derives from getCaseColNum,
     * getBottleNum and getPromotionNum.
     */
    private void setTable() {

        inputTableView.setVisibility(View.VISIBLE);
        /** get umos */
        String csName = DBManager.getUMOSDescriptionByCode("CS");
        String pcName = DBManager.getUMOSDescriptionByCode("PC");
        /** set header */
        ArrayList<String> headName = new ArrayList<String>();
        // Column 0 always holds the product name; the product info menu item reads it from
        // getValues()[0].
        headName.add(this.getString(R.string.ORDERTABLE_PDT_NAME));
        ArrayList<Integer> inputType = new ArrayList<Integer>();
        // Each header entry gets its input type at the same list index; setInputType pairs them by
        // position.
        inputType.add(8);

        if (hasCase) {
            headName.add(csName);
            inputType.add(4);
        }
        if (hasBottle) {
            headName.add(pcName);
            inputType.add(4);
        }

        if (hasPromotion) {
            hasPromotion = true;
            headName.add(this.getString(R.string.promotion_col_name));
            inputType.add(8);
        }

        // return bottle setting
        if (hasReturnBottle) {
            headName.add(this.getString(R.string.return_bottle_col_name));
            inputType.add(4);
        }

        // exchange bottle setting
        if (hasExchangeBottle) {
            headName.add(this.getString(R.string.exchange_bottle_col_name));
            inputType.add(4);
        }
        ArrayList<String> newProductList = new ArrayList<String>();
        ArrayList<String> requisiteProductList = new ArrayList<String>();
        // cpr columns go last, after the fixed columns, in cprInfo's insertion order.
        setCprProperty(headName, inputType);
        tableData = new TableData(headName);

        int len = products.length;

        allRowValues = new TableData.RowValue[len];
        for (int i = 0; i < len; i++) {
            // Both branches pass getRowValue the same case, bottle and promotion flags that shaped
            // the header.
            if (products[i] instanceof ProductWithGift) {
                allRowValues[i] = new TableData.RowValue(products[i]._id,
                        ((ProductWithGift) products[i]).getRowValue(false, true,
                                hasCase, hasBottle, hasPromotion));
            } else {
                allRowValues[i] = new TableData.RowValue(products[i]._id,
                        products[i].getRowValue(false, true, hasCase, hasBottle,
                                hasPromotion));
            }
            allRowValues[i].uomNum = products[i].uomNum;
            // add new product judgement
            if (products[i].newProduct == 1) {
                // Names, not ids, are passed to setProductFeature.
                newProductList.add(products[i].name);
            }
            // add requisite product judgement
            if (products[i].requisiteProduct == 1) {
                requisiteProductList.add(products[i].name);
            }

        }

        // if there is last time products limit, need to filter it;
        if (showProductList != null && showProductList.size() > 0) {
            // Sized to the last-time list, which loadShowProduct reduced to ids present in
            // products, so every slot gets a row.
            showRowValues = new TableData.RowValue[showProductList.size()];
            Vector vector = new Vector();
            for (TableData.RowValue rowValue : allRowValues) {
                if (showProductList.contains(String.valueOf(rowValue.getRowID()))) {
                    vector.add(rowValue);
                }
            }
            vector.copyInto(showRowValues);
        } else {
            showRowValues = allRowValues;
        }
        // From here on the view shows showRowValues, while allRowValues keeps every row for
        // copyValue.
        tableData.setRowvalues(showRowValues);
        tableData.setInputType(inputType);
        inputTableView.setTableData(tableData);
        inputTableView.setHasCashEach(hasCase, hasBottle);
        inputTableView.setProductFeature(newProductList, requisiteProductList);
        // Registers mySingleListener, which opens PromotionTable for a selected ProductWithGift.
        inputTableView.setSingleMutipleListener(mySingleListener);
        // Cleared so the last-time filter applies only to this first build; later filters work
        // from showRowValues.
        showProductList = null;
    }

    /**
     * Called only for a freshly created order. It fills each product's cpr data for the selected
     * customer using cprInfo and reviewCPR, or closes the screen when there are no products.
     */
    private void initProduct() {
        if (products == null) {
            products = CallProcessControl.callProcessModel.products;
        }

        if (products != null && products.length > 0) {
            // setting the compare table properties.

            int len = products.length;
            for (int i = 0; i < len; i++) {
                products[i].initCpr(cprInfo,
                        CallProcessControl.callProcessModel.selectCustomer.customerID, reviewCPR,
                        CallProcessControl.callProcessModel.isPending);
            }

        } else {
            // finish only schedules closing; loadData still goes on to loadShowProduct after this
            // returns.
            finish();
        }
    }

    /**
     * Marks products shown last time and narrows showProducts to them; with no match, all products
     * are shown. Example: products with ids 5, 6 and 7 and a last-time list of "6" and "9" leave
     * showProducts as [6] and showProductList as ["6"], and product 6 gets last_time_dis "Y".
     */
    public void loadShowProduct() {
        // if there is parameter configure the display products, here truncate
        // the products
        showProductList = DBManager
                .getLastTimeProductList(CallProcessControl.callProcessModel.selectCustomer.customerID);
        ArrayList currentShowProductList = new ArrayList();
        int size = showProductList.size();
        // if value is contained, then reset display value
        if (size > 0) {
            Vector vector = new Vector();
            for (Product product : products) {

                // Ids are compared as strings because the stored list holds them in that form.
                if (showProductList.contains(String.valueOf(product._id))) {
                    // dis flag setting as "Y"
                    product.last_time_dis = "Y";
                    vector.add(product);
                    // add to the new ArrayList
                    currentShowProductList.add(String.valueOf(product._id));
                }
            }

            // reset the display value
            if (vector.size() > 0) {
                showProducts = new Product[vector.size()];
                vector.copyInto(showProducts);
                // Keeps only the matched ids, so ids that are no longer in products are dropped
                // before setTable sizes its array.
                showProductList = currentShowProductList;
            } else {
                // A null list tells setTable to show every row.
                showProductList = null;
                showProducts = products;
            }
        } else {
            showProductList = null;
            showProducts = products;
        }
    }

    /**
     * Serves both the status submenu and the free-text query. A string equal to one of viewOptions
     * 0–4 picks that view, and any other string is matched as a substring of product names. Values
     * entered so far are first copied into the products so the filters see them.
     */
    private void filterProductByCondition(String con) {
        // copy the table values first
        try {
            copyValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Option 0 restores all rows without going through commonFilter.
        if (con.equals(viewOptions[0])) {
            showRowValues = allRowValues;
            showProducts = this.products;
            tableData.setRowvalues(showRowValues);
            inputTableView.setTableData(tableData);

        } else if (con.equals(viewOptions[1])) {

            // Option 1 keeps the products the order reports as ordered.
            Product[] pros = callOrder.getOrderProduct();
            commonFilter(pros);

        } else if (con.equals(viewOptions[2])) {

            ArrayList<Product> unDisProList = new ArrayList<Product>();
            for (Product pro : products) {
                // Option 2 keeps products whose orderBottle and orderCase are both empty strings,
                // as set by the copyValue call above.
                if (pro.orderBottle.equals("") && pro.orderCase.equals("")) {
                    // there is no value
                    unDisProList.add(pro);
                }
            }

            commonFilter(unDisProList);

        } else if (con.equals(viewOptions[3])) {
            // Option 3 keeps products flagged "Y" as distributed last time.
            Product[] disPros = getDistributeProds();
            commonFilter(disPros);

        } else if (con.equals(viewOptions[4])) {

            ArrayList<Product> unDisProList = new ArrayList<Product>();
            for (Product pro : products) {
                // Option 4 treats a missing flag the same as "N".
                if (pro.last_time_dis == null || pro.last_time_dis.equals("N")) {
                    // last time didn't distribute
                    unDisProList.add(pro);
                }
            }

            commonFilter(unDisProList);

        } else {

            ArrayList<Product> unDisProList = new ArrayList<Product>();
            for (Product pro : products) {
                // Case-sensitive substring match on the product name.
                if (pro.name.contains(con)) {
                    unDisProList.add(pro);
                }
            }

            commonFilter(unDisProList);
        }
    }

    /**
     * Filters by a scanned barcode with an exact match over all products, not only the shown ones;
     * commonFilter still intersects the result with the current rows.
     */
    private void filterProduct(String barCode) {
        int length = products.length;
        ArrayList<Product> arrayList = new ArrayList<Product>();
        for (Product product : products) {
            if (barCode.equals(product.barCode)) {
                arrayList.add(product);
            }
        }
        commonFilter(arrayList);
    }

    /**
     * Keeps shown products whose selected attribute id, once trimmed, equals code; type chooses
     * the attribute. Ids padded with spaces still match the menu-map key.
     */
    private void filterProduct(String code, byte type) {
        int num = showProducts.length;
        ArrayList<Product> arrayList = new ArrayList<Product>();
        for (int i = 0; i < num; i++) {
            switch (type) {
                case TASTE:
                    Log.v(TAG, "products[i].categoryCode = " + products[i].getTaste_id());
                    if (code.equals(showProducts[i].getTaste_id().trim())) {
                        arrayList.add(showProducts[i]);
                    }
                    break;
                case VOLUME:
                    Log.v(TAG, "products[i].brandCode = " + products[i].getVolume_id().trim());
                    if (code.equals(showProducts[i].getVolume_id().trim())) {
                        arrayList.add(showProducts[i]);
                    }
                    break;
                case PACKAGE:
                    Log.v(TAG, "products[i].formCode = " + products[i].getPackage_id());
                    if (code.equals(showProducts[i].getPackage_id().trim())) {
                        arrayList.add(showProducts[i]);
                    }
                    break;
                case CONCENTRATION:
                    Log.v(TAG, "products[i].CONCENTRATION_id = " + products[i].getConcentration_id());
                    if (code.equals(showProducts[i].getConcentration_id().trim())) {
                        arrayList.add(showProducts[i]);
                    }
                    break;
                default:
                    break;
            }

        }
        commonFilter(arrayList);
    }

    /**
     * Intersects the current rows with the given products by id, keeping row order, and rebuilds
     * showProducts in that same order so that row k pairs with showProducts[k]. Empty input, or no
     * overlap, shows a no-result alert and leaves the view unchanged.
     */
    private void commonFilter(ArrayList<Product> arrayList) {
        if (arrayList == null || arrayList.size() == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(
                    R.string.GENERAL_WARNING)
                    .setMessage(R.string.order_table_noresult)
                    .setPositiveButton(R.string.GENERAL_CONFIRM, null).show();
        } else {
            // generate new tableData
            Vector rowValueList = new Vector();
            Vector productList = new Vector();
            int showRow = showRowValues.length;
            int showPdtNum = arrayList.size();
            for (int k = 0; k < showRow; k++) {
                for (int j = 0; j < showPdtNum; j++) {
                    // Example: shown ids [3, 8, 5] and products [5, 3] give rows [3, 5] and
                    // showProducts [3, 5].
                    if (showRowValues[k].getRowID() == arrayList.get(j)._id) {
                        rowValueList.add(showRowValues[k]);
                        productList.add(arrayList.get(j));
                        Log.v(TAG, "k = " + k + " ");
                    }
                }
            }

            if (rowValueList.size() > 0) {
                Log.v(TAG, "rowValueList.size() = " + rowValueList.size());
                showProducts = null;
                showProducts = new Product[productList.size()];
                productList.copyInto(showProducts);
                showRowValues = new TableData.RowValue[rowValueList.size()];
                rowValueList.copyInto(showRowValues);
                tableData.setRowvalues(showRowValues);
                inputTableView.setTableData(tableData);
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.GENERAL_WARNING)
                        .setMessage(R.string.order_table_noresult)
                        .setPositiveButton(R.string.GENERAL_CONFIRM, null).show();

            }
        }
    }


    /**
     * Same intersection as the list version, but showProducts is set to the array exactly as
     * passed in, not rebuilt in row order.
     */
    private void commonFilter(Product[] pros) {
        if (pros == null || pros.length == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(
                    R.string.GENERAL_WARNING)
                    .setMessage(R.string.order_table_noresult)
                    .setPositiveButton(R.string.GENERAL_CONFIRM, null).show();
        } else {
            // generate new tableData
            Vector rowValueList = new Vector();
            int showRow = showRowValues.length;
            int showPdtNum = pros.length;
            for (int k = 0; k < showRow; k++) {
                for (int j = 0; j < showPdtNum; j++) {
                    if (showRowValues[k].getRowID() == pros[j]._id) {
                        rowValueList.add(showRowValues[k]);
                        Log.v(TAG, "k = " + k + " ");
                    }
                }
            }

            if (rowValueList.size() > 0) {
                Log.v(TAG, "rowValueList.size() = " + rowValueList.size());

                showProducts = pros;
                showRowValues = new TableData.RowValue[rowValueList.size()];
                rowValueList.copyInto(showRowValues);
                tableData.setRowvalues(showRowValues);
                inputTableView.setTableData(tableData);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(
                        R.string.GENERAL_WARNING)
                        .setMessage(R.string.order_table_noresult)
                        .setPositiveButton(R.string.GENERAL_CONFIRM, null).show();
            }

        }
    }

    /**
     * Index of the case column within a row: 1 when it exists (right after the name), else 0,
     * which copyValue treats as absent.
     */
    private int getCaseColNum() {
        int colNum = 0;
        if (hasCase) {
            colNum = 1;
        }

        return colNum;

    }

    /**
     * Index of the bottle column: 2 after name and case, 1 after name alone, 0 when there is no
     * bottle column.
     */
    private int getBottleNum() {
        int colNum = 0;
        if (hasCase) {
            if (hasBottle) {
                colNum = 2;
            }
        } else {
            if (hasBottle) {
                colNum = 1;
            }
        }

        return colNum;
    }

    /**
     * Writes every row of allRowValues, whatever the current filter, back into the product with
     * the same id in callOrder.products. Fixed columns come first. From colPromotionNum+3 onward,
     * each cell is stored in cprResult under its header name, with CHECKED and UNCHECKED turned
     * into Y and N.
     */
    private void copyValue() throws Exception {
        String[] headNames = tableData.getHead();

        int colCaseNum = getCaseColNum();
        int colBottleNum = getBottleNum();
        int colPromotionNum = getPromotionNum();
        for (TableData.RowValue rv : allRowValues) {
            Product[] products = callOrder.products;
            for (Product product : products) {
                if (product._id == rv.getRowID()) {
                    String values[] = rv.getValues();
                    // Rows without values leave the product untouched.
                    if (values != null) {
                        if (colCaseNum != 0) {
                            product.orderCase = values[colCaseNum];
                        }
                        if (colBottleNum != 0) {
                            product.orderBottle = values[colBottleNum];
                        }
                        // return bottle property
                        product.returnBottle = values[colPromotionNum + 1];
                        // exchange bottle property
                        product.exchangeBottle = values[colPromotionNum + 2];
                        // Example with case, bottle and promotion all on: case 1, bottle 2,
                        // promotion 3, return bottle 4, exchange bottle 5, cpr columns from 6 on.
                        for (int i = colPromotionNum + 3; i < values.length; i++) {
                            // get cpr value
                            if ("CHECKED".equals(values[i])) {
                                product.cprResult.put(headNames[i], "Y");
                            } else if ("UNCHECKED".equals(values[i])) {
                                product.cprResult.put(headNames[i], "N");
                                // An unchecked first cpr column also clears the product's
                                // distribution flag; a checked one does not set it back.
                                if (i == colPromotionNum + 3) {
                                    product.distribution = false;
                                }
                            } else {
                                // Any other cell text is stored unchanged.
                                product.cprResult.put(headNames[i], values[i]);
                            }
                        }
                    }
                    // Stops at the first product with this id.
                    break;
                }
            }

        }

    }

    /**
     * Index of the last column before the return-bottle column: the bottle index, plus one when
     * the promotion column exists.
     */
    private int getPromotionNum() {
        int colNum = 0;
        if (hasCase) {
            if (hasBottle) {
                colNum = 2;
            }
        } else {
            if (hasBottle) {
                colNum = 1;
            }
        }

        if (hasPromotion) {
            colNum++;
        }

        return colNum;
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.common_back_id:

                    // With no measure list and a single chain, going back ends the whole call
                    // after confirmation. Otherwise the entered values are kept in the order, cpr
                    // details are saved and the screen closes.
                    if (!CallProcessControl.callProcessModel.hasMeasureList
                            && chainSize == 1) {
                        new AlertDialog.Builder(OrderTable.this)
                                .setMessage(R.string.GENERAL_CONFIRM_BACK)
                                .setPositiveButton(R.string.GENERAL_YES,
                                        normalBackDialogListener)
                                .setNegativeButton(R.string.GENERAL_NO,
                                        normalBackDialogListener).show();
                    } else {
                        try {
                            copyValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CallProcessControl.callProcessModel.saveCprDetailLastTime();
                        finish();
                    }

                    break;
                case R.id.common_next_id:
                    inputTableView.filterValue();
                    // saveValue returns at once; copying runs on its own thread and finishes
                    // through handler messages.
                    saveValue();

                    // Several chains: ask whether to add another order or go on to collect.
                    if (chainSize > 1) {
                        new AlertDialog.Builder(OrderTable.this)
                                .setMessage(R.string.ADD_OR_COLLECT_ORDER)
                                .setPositiveButton(R.string.GENERAL_YES,
                                        dialogListener)
                                .setNegativeButton(R.string.GENERAL_NO,
                                        dialogListener).show();

                    } else {
                        // With one chain, handler message 2 opens CollectOrder once the save
                        // thread ends.
                        collectOrderAfterSave = true;
                        if (CallProcessControl.callProcessModel.hasMeasureList && chainSize > 1) {
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by the query dialog and the product info dialog. Only the positive button reads the
     * keyword box in v, and every button dismisses the dialog.
     */
    private DialogInterface.OnClickListener queryProductDialog = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    EditText et = (EditText) v.findViewById(R.id.keyword);
                    if (et != null) {
                        // An empty or missing keyword just closes the dialog.
                        String s = "";
                        if (et.getText() != null) {
                            s = et.getText().toString();
                        }

                        if (s.length() > 0) {
                            filterProductByCondition(s);
                        }
                    }

                    break;
                case DialogInterface.BUTTON_NEGATIVE:

                    break;
                default:
                    break;
            }
            dialog.dismiss();
        }
    };

    /**
     * View of the most recently inflated query dialog; queryProductDialog looks up the keyword
     * field in it.
     */
    View v;

    /**
     * For several chains: yes closes this screen so another order can be added, and no opens
     * CollectOrder, then closes.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    startCollectOrder();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called from the no button of dialogListener and from handler message 2; passes the case and
     * bottle switches on to CollectOrder.
     */
    protected void startCollectOrder() {
        Intent intent = new Intent(OrderTable.this,
                CollectOrder.class);
        intent.putExtra("hasCase", hasCase);
        intent.putExtra("hasBottle", hasBottle);
        startActivity(intent);
    }

    /**
     * Yes clears the whole call process before closing; no keeps the user on this screen.
     */
    private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    CallProcessControl.clear();
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:

                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Shows the non-cancelable save dialog, then runs copyValue on a new thread. The finally block
     * always sends 2, so a failure produces 1 followed by 2.
     */
    private void saveValue() {
        showDialog(save_dialog_id);
        new Thread() {
            @Override
            public void run() {
                try {
                    copyValue();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                } finally {
                    handler.sendEmptyMessage(2);
                }

            }
        }.start();

    }

    @Override
    protected void onStop() {
        // Progress dialogs still showing are dismissed once the screen is no longer visible.
        super.onStop();
        if (loadDataTask != null) {
            loadDataTask.dismissDialog();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private LoadDataTask loadDataTask;

    /**
     * The order of steps matters. The cpr config is loaded before products are initialised,
     * because initProduct hands cprInfo and reviewCPR to each product. The order is registered
     * before loadShowProduct narrows the list.
     */
    private void loadData() {

        // Runs while callOrderMap does not yet hold this order, so an empty map still selects the
        // full cpr config.
        loadCprProperty();

        Log.v(TAG, "finish load cpr " + System.currentTimeMillis());
        // 1.get the callOrder values.
        String orderkey = CallOrder.generateOrderKey(chain_id, supply_id);

        if (CallProcessControl.callProcessModel.callOrderMap.get(orderkey) == null) {

            // initialize a new order when there is no order for the chain
            String orderNo = new StringBuilder(String.valueOf(GlobalInfo.user.UserID))
                    .append(DateUtil.getFormatTime("yyMMddHHmmss")).toString();
            // Order number example: user id "U1", a 12-digit timestamp T, num 1 and chain "C7"
            // give "U1" + T + "1" + "C7".
            StringBuffer orderNumer = new StringBuffer(orderNo);
            if (products == null) {
                products = CallProcessControl.getProducts();
            }
            num++;
            orderNumer.append(num);

            if (chain_id != null) {
                orderNumer.append(chain_id);
            }
            callOrder = new CallOrder(orderNumer.toString(),
                    products, chain_id, supply_id);
            callOrder.customer = CallProcessControl.callProcessModel.selectCustomer;

            // The first order put into an empty map is flagged, so loading it again later still
            // picks the full cpr config.
            if (CallProcessControl.callProcessModel.callOrderMap.size() == 0) {
                callOrder.isFirstCprConfig = true;
            }

            CallProcessControl.callProcessModel.callOrderMap
                    .put(orderkey.toString(),
                            callOrder);
            Log.v(TAG, "start init product " + System.currentTimeMillis());
            // Runs only for the new order, after it has been put into the map.
            initProduct();
            Log.v(TAG, "finish init product " + System.currentTimeMillis());

        } else {
            // An existing order keeps its products and their entered values; initProduct is
            // skipped, so the cpr data set earlier stays.
            callOrder = CallProcessControl.callProcessModel.callOrderMap.get(orderkey);
            products = callOrder.products;
        }
        disProductIDs = CallProcessControl.callProcessModel.disProductIDs;

        // set the call order
        CallProcessControl.setCallOrder(callOrder);

        // Runs on both paths, so the last-time filter is applied every time the screen opens.
        loadShowProduct();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inputTableView != null) {
            inputTableView.release();
        }
        Log.v(TAG, "this is onDestroy");
    }

    class LoadDataTask extends AsyncTask<Object, Void, String> {
        Context context;
        ProgressDialog mDialog;

        private LoadDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Object... params) {
            loadData();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (context != null) {
                mDialog = new ProgressDialog(context);
                mDialog.setMessage(OrderTable.this.getString(R.string.ORDERTABLE_WAIT));
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            OrderTable.this.setTable();
            mDialog.dismiss();

        }

        public void dismissDialog() {
            if (context != null) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }
    }

    /***
     * get distribute product
     */
    public Product[] getDistributeProds() {

        // Products flagged "Y" by loadShowProduct, in products order; an empty array when none are
        // flagged.
        List<Product> proList = new ArrayList();
        for (Product pro : products) {
            if (pro.last_time_dis != null && pro.last_time_dis.equals("Y")) {
                proList.add(pro);
            }
        }

        Product[] proArray = new Product[proList.size()];
        return proList.toArray(proArray);
    }

    /**
     * single check and multiple check listener
     */
    private TableView.SingleChoiceAndMutipleListener mySingleListener = new TableView.SingleChoiceAndMutipleListener() {

        // Opens PromotionTable for the clicked row when its product carries gifts; ownProduct
        // remembers it so onActivityResult can mark it collected when the result comes back.
        public void action() {
            // The selected row index is used directly as an index into showProducts.
            int index = inputTableView.getIndexY();
            Product pro = showProducts[index];
            if (pro != null && pro instanceof ProductWithGift) {
                ownProduct = pro;
                Intent intent = new Intent();
                intent.setClass(OrderTable.this, PromotionTable.class);
                intent.putExtra("product_id", ((ProductWithGift) pro)._id);
                intent.putStringArrayListExtra("promotionIDs", (ArrayList) ((ProductWithGift) pro).getPromotion_ids());
                intent.putExtra("chain_id", chain_id);
                intent.putExtra("supply_id", supply_id);
                startActivityForResult(intent, REQUEST_GIFT_CODE);

            }

        }
    };
    /**
     * this product right now is hold the clicking image product
     */
    Product ownProduct;
    /**
     * promotion code
     */
    public static final int REQUEST_GIFT_CODE = 17;

    /**
     * Status view labels from R.array.viewoptions, loaded in onCreateOptionsMenu; positions 0–4
     * select fixed views in filterProductByCondition.
     */
    String[] viewOptions;


    /**
     * Builds submenus whose items encode their filter. The group id names the filter kind (1
     * taste, 2 volume, 3 package, 5 status, 8 concentration), and the item id is the position in
     * the map's key order. onOptionsItemSelected turns that position back into a key with
     * keySet().toArray(), so the maps must not change between the two calls.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.i(TAG, "onCreateOptionsMenu executed");

        if (CallProcessControl.callProcessModel != null) {
            volumes = CallProcessControl.callProcessModel.codeVolumeStr;
            packages = CallProcessControl.callProcessModel.codePackageStr;
            tastes = CallProcessControl.callProcessModel.codeTasteStr;
            concentrations = CallProcessControl.callProcessModel.codeConcentrationStr;
        }

        String next = this.getString(R.string.GENERAL_NEXT),
                distribution = this.getString(R.string.order_table_distribution),
                tasteStr = this.getString(R.string.ORDERTABLE_TASTE),
                volumeStr = this.getString(R.string.ORDERTABLE_VOLUME),
                packageStr = this.getString(R.string.ORDERTABLE_PACKAGE),
                concentration = this.getString(R.string.ORDERTABLE_CONCENTRATION),
                productPrice = this.getString(R.string.ORDERTABLE_ALL),
                camera = this.getString(R.string.GENERAL_CAMERA),
                cancel = this.getString(R.string.GENERAL_CANCEL_VISIT),
                query = this.getString(R.string.ORDERTABLE_QUERY),
                view = this.getString(R.string.ORDERTABLE_VIEW),
                status = this.getString(R.string.ORDERTABLE_STATUS);

        SubMenu tasteOption = menu.addSubMenu(0, 2, 0, tasteStr);
        // Running position in key order; it becomes the menu item's id.
        int count = 0;
        if (tastes != null) {
            Set<String> keySet = tastes.keySet();
            for (String key : keySet) {
                String name = tastes.get(key);
                tasteOption.add(1, count, 0, name);
                count++;
            }
        }


        Set<String> keySet = null;

        SubMenu volumeOption = menu.addSubMenu(0, 3, 0, volumeStr);
        if (volumes != null) {
            keySet = volumes.keySet();
            count = 0;
            for (String key : keySet) {
                String name = volumes.get(key);
                volumeOption.add(2, count, 0, name);
                count++;
            }
        }

        SubMenu packMenu = menu.addSubMenu(0, 4, 0, packageStr);
        if (packages != null) {
            keySet = packages.keySet();
            count = 0;
            for (String key : keySet) {
                String name = packages.get(key);
                packMenu.add(3, count, 0, name);
                count++;
            }
        }

        // Top-level items sit in group 0 with ids 5 (camera), 7 (view) and 8 (query); the submenu
        // headers use 2, 3, 4, 6 and 9.
        menu.add(0, 5, 0, camera);
        SubMenu statusMenu = menu.addSubMenu(0, 6, 0, status);

        viewOptions = this.getResources()
                .getStringArray(R.array.viewoptions);
        for (int i = 0; i < viewOptions.length; i++) {
            statusMenu.add(5, i, 0, viewOptions[i]);
        }

        menu.add(0, 7, 0, view);
        menu.add(0, 8, 0, query);

        SubMenu concentrationMenu = menu.addSubMenu(0, 9, 0, concentration);
        if (concentrations != null) {
            keySet = concentrations.keySet();
            count = 0;
            for (String key : keySet) {
                String name = concentrations.get(key);
                concentrationMenu.add(8, count, 0, name);
                count++;
            }
        }
        return true;
    }

    /**
     * Dispatches on the group id first, because item ids repeat across groups; it returns true for
     * every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getGroupId() == 0){
        switch (item.getItemId()) {
            case 5:
                // Hands the camera app cameraFile as its output location; the result comes back
                // with EXCEPTION_REQUEST_TAKE_PICTURE.
                Intent intent = new Intent(
                        "android.media.action.IMAGE_CAPTURE");
                Uri uri = Uri.fromFile(cameraFile);
                intent.putExtra("output", uri);
                startActivityForResult(intent,
                        EXCEPTION_REQUEST_TAKE_PICTURE);
                break;
            case 7:

                // enquiry
                int indexY = inputTableView.getIndexY();
                // Shows the name (column 0) and the id of the row at the table's current index.
                TableData.RowValue row = showRowValues[indexY];
                if (row != null) {

                    StringBuffer sb = new StringBuffer();
                    sb.append(this.getString(R.string.prod_name_label)).append(":").append(row.getValues()[0]);
                    sb.append("\r\n");
                    sb.append(getString(R.string.prod_id_label)).append(":").append(String.valueOf(row.getRowID()));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.product_info)
                            .setMessage(sb.toString())
                            .setNegativeButton(R.string.GENERAL_CONFIRM, queryProductDialog);
                    builder.show();
                }
                break;
            case 8:
                // Inflated fresh each time and kept in v for queryProductDialog.
                v = this.getLayoutInflater().inflate(R.layout.inputdialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.product_query)
                        .setView(v)
                        .setPositiveButton(R.string.do_query, queryProductDialog)
                        .setNegativeButton(R.string.GENERAL_BACK, queryProductDialog);
                builder.show();

                break;
            default:
                break;
        }
        } else if(item.getGroupId() == 1){
            int itemIndex = item.getItemId();
            // Example: if tastes iterates keys "a", "b", "c", item 1 maps back to code "b".
            String selectCode = tastes.keySet().toArray()[itemIndex].toString();
            Log.v(TAG,"selectCode = " + selectCode);
            filterProduct(selectCode,(byte) TASTE);
        } else if (item.getGroupId() == 2) {
            int itemIndex = item.getItemId();
            String selectCode = volumes.keySet().toArray()[itemIndex].toString();
            Log.v(TAG,"selectCode= " + selectCode);
            filterProduct(selectCode,(byte) VOLUME);

        }else if(item.getGroupId() == 3){
            int itemIndex = item.getItemId();
            String selectCode = packages.keySet().toArray()[itemIndex].toString();
            Log.v(TAG,"selectCode = " + selectCode);
            filterProduct(selectCode,(byte) PACKAGE);
        } else if(item.getGroupId() == 8){
            int itemIndex = item.getItemId();
            String selectCode = concentrations.keySet().toArray()[itemIndex].toString();
            Log.v(TAG,"selectCode = " + selectCode);
            filterProduct(selectCode,(byte) CONCENTRATION);
        }
        else if (item.getGroupId() == 5) {
            int itemIndex = item.getItemId();
            // Status options go through filterProductByCondition, the same path the free-text
            // query takes.
            String selectCode = viewOptions[itemIndex].toString();
            Log.v(TAG,"selectCode = " + selectCode);
            filterProductByCondition(selectCode);

        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 11 is handled whatever the request code: the returned resultCode extra is
        // used as a barcode.
        if (resultCode == 11) {
            String result = data.getStringExtra("resultCode");
            Log.v(TAG, "result = " + result);
            filterProduct(result);
        }
        // A confirmed gift selection marks ownProduct as collected and writes a marker into the
        // cell at the table's current position, then redraws.
        if (requestCode == REQUEST_GIFT_CODE && resultCode == Activity.RESULT_OK) {
            ((ProductWithGift) ownProduct).setHasCollected(true);
            showRowValues[inputTableView.getIndexY()]
                    .getValues()[inputTableView
                    .getIndexX()] = "δ";

            tableData.setRowvalues(showRowValues);
            inputTableView.setTableData(tableData);
        }
        // when use default camera, hand the picture to ObtainImageActivity (request 257)
        if (requestCode == EXCEPTION_REQUEST_TAKE_PICTURE) {
            // On success, the saved photo is handed to ObtainImageActivity with action "camera"
            // under request 257.
            if (resultCode == Activity.RESULT_OK) {
                Intent intentPhoto = new Intent(OrderTable.this, ObtainImageActivity.class);
                intentPhoto.setAction("camera");
                startActivityForResult(intentPhoto,
                        257);
            }
        }
    }

    /**
     * Fills cprInfo and reviewCPR from a cursor with the columns name, input type, review flag,
     * week day and month day, keeping only rows that DateUtil.compareWeekDayAndMonthDay accepts.
     * An exception is logged and stops loading, leaving whatever was added before it.
     */
    private void loadCprProperty() {
        Log.v(TAG, "free Memory " + Runtime.getRuntime().freeMemory());
        Log.v(TAG, "maxMemory " + Runtime.getRuntime().maxMemory());
        Log.v(TAG, "totalMemory " + Runtime.getRuntime().totalMemory());

        try {
            String orderKey = CallOrder.generateOrderKey(chain_id, supply_id);
            SQLiteCursor cursor = null;

            // Config choice: an empty order map, or an order flagged isFirstCprConfig, gets the
            // full config; every other case gets the default one.
            if (CallProcessControl.callProcessModel.callOrderMap.size() == 0) {
                cursor = DBManager
                        .getCprConfig();
            } else {
                CallOrder order = CallProcessControl.callProcessModel.callOrderMap.get(orderKey);
                // the order created first uses the full cpr config, the others the default one
                if (order != null && order.isFirstCprConfig) {
                    cursor = DBManager
                            .getCprConfig();
                } else {
                    cursor = DBManager
                            .getDefaultCprConfig();
                }
            }

            while (cursor.moveToNext()) {
                String cprName = cursor.getString(0);
                Integer inputType = cursor.getInt(1);
                String reviewFlag = cursor.getString(2);
                Integer weekDay = cursor.getInt(3);
                Integer monthDay = cursor.getInt(4);
                if (DateUtil.compareWeekDayAndMonthDay(weekDay, monthDay)) {
                    // cprInfo is a LinkedHashMap, so a repeated name keeps its first column
                    // position but takes the later input type.
                    cprInfo.put(cprName, inputType);
                    if (inputType != 0 && inputType == 1) {
                    }
                    // Only the exact string "True" marks a column for review.
                    if ("True".equals(reviewFlag)) {
                        reviewCPR.add(cprName);
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the cpr columns after the fixed ones, header and input type at matching positions,
     * in cprInfo's insertion order.
     */
    private void setCprProperty(ArrayList<String> heads, ArrayList<Integer> inputTypes) {
        Set<String> cprNames = cprInfo.keySet();

        for (String name : cprNames) {
            heads.add(name);
            inputTypes.add(cprInfo.get(name));
        }
    }

}
