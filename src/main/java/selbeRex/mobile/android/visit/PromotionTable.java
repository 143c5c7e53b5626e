/*
 * Lets the user enter gift quantities for the promotions attached to one ordered product, which is
 * identified by the chain, supplier and product id passed in the intent. onCreate reads those
 * extras and calls loadProduct. loadProduct either reuses gifts already recorded for this product
 * in the shared PresentCallOrder or builds them from the promotion query, and initTableView then
 * shows one editable row per gift. Saving copies the table's case and bottle columns back into the
 * gift objects, splices them into the order's gift array and stores the order in
 * CallProcessControl.callProcessModel.presentCallOrders under the chain/supplier key. The activity
 * sets RESULT_OK with the product id only on the paths that save.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;
import android.os.Bundle;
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
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.apis.util.StringUtil;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.CallOrder;
import selbeRex.mobile.android.model.GiftProduct;
import selbeRex.mobile.android.model.PresentCallOrder;
import selbeRex.mobile.android.model.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 赠品信息采集界面
 */
public class PromotionTable extends Activity {

    private static final String TAG = "PromotionTable";
    InputTableView tableView;
    String chainID, supplyID;
    /**
     * One row per entry of products, in the same order; savePromotionData relies on row i matching
     * products[i].
     */
    TableData.RowValue[] rowValues;
    /**
     * Gifts shown in the table for the current product only. Stays null when nothing was collected
     * and the promotion query returns no cursor, which makes initTableView close the screen.
     */
    Product[] products;
    /**
     * Order shared with the rest of the visit through presentCallOrders; loadProduct creates it
     * when its key has no entry yet.
     */
    PresentCallOrder callOrder;
    LoadDataTask loadTask;
    /**
     * Unit descriptions looked up for the codes PC and CS and set on every gift built from the
     * promotion query.
     */
    String uomsBottle, uomsCase;
    /**
     * 存储订单已采集的赠品信息
     */
    Product[] orderedProducts;

    /**
     * Promotion ids from the intent extra, passed unchanged to DBManager.queryPromotionProduct.
     */
    private List<String> promotionIDs;
    /**
     * 订单中的产品Id
     */
    private Long own_pro_id;
    public static final byte OPERATE_EDIT = 1;
    public static final byte OPERATE_VIEW = 2;
    public static final byte OPERATE_DELETE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.Theme_Default);
        this.setContentView(R.layout.orderline);
        Intent intent = getIntent();
        // -10000 is used when the caller sends no product_id; gifts are tied to their product by
        // comparing against this value.
        this.own_pro_id = intent.getLongExtra("product_id", -10000l);
        this.chainID = intent.getStringExtra("chain_id");
        this.supplyID = intent.getStringExtra("supply_id");
        this.promotionIDs = intent.getStringArrayListExtra("promotionIDs");
        TextView title = (TextView) findViewById(R.id.commontitle_name_id);
        title.setText(R.string.PROMOTION_TITLE);
        ImageButton nextButton = (ImageButton) findViewById(R.id.common_next_id);
        nextButton.setOnClickListener(listener);
        ImageButton backButton = (ImageButton) findViewById(R.id.common_back_id);
        backButton.setOnClickListener(listener);
        Button leftButton = (Button) findViewById(R.id.left_id);
        leftButton.setText(R.string.GENERAL_BACK);
        leftButton.setOnClickListener(listener);
        Button rightButton = (Button) findViewById(R.id.right_id);
        rightButton.setText(R.string.GENERAL_SAVE);
        rightButton.setOnClickListener(listener);
        // Loading runs synchronously here, and initTableView must follow it because it reads the
        // products that loadProduct sets.
        loadProduct();
        initTableView();
    }

    /**
     * Fills products and orderedProducts. Gifts already recorded for this product in the existing
     * order take precedence, and the promotion query runs only when none are found. When the query
     * runs on an existing order, the new gifts are placed ahead of the earlier order gifts, so
     * this product's gifts form one contiguous block, which copyIntoOrderGifts depends on.
     */
    public void loadProduct() {
        List<Product> productList = new ArrayList<Product>();
        String orderKey = CallOrder
                .generateOrderKey(this.chainID, this.supplyID);
        // The cast assumes every entry in presentCallOrders is a PresentCallOrder.
        this.callOrder = (PresentCallOrder) CallProcessControl.callProcessModel.presentCallOrders
                .get(orderKey);
        boolean hasCollected = false;
        if (null != this.callOrder) {
            this.orderedProducts = this.callOrder.products;
           List<Product> prods = loadOrderedProducts();
            // Only a non-empty match counts as collected; an order that holds gifts for other
            // products still falls through to the query.
            if (prods.size()> 0){
                products = new Product[prods.size()];
                hasCollected = true;
                prods.toArray(products);
            }
        }
        uomsBottle = DBManager.getUMOSDescriptionByCode("PC");
        uomsCase = DBManager.getUMOSDescriptionByCode("CS");
        // 拜访中的全部产品
        Product[] allProduct = CallProcessControl.callProcessModel.products;
        // 当前订单中的产品
        GiftProduct ownProduct = getOwnProducts(allProduct, own_pro_id);
        if (!hasCollected) {
            SQLiteCursor promotion_product = DBManager.queryPromotionProduct(
                    this.promotionIDs, ownProduct);
            if (promotion_product != null) {
                while (promotion_product.moveToNext()) {
                    // An empty first column marks a promotion whose gift is the ordered product
                    // itself. The own-product copy is filled with the promotion's quantities
                    // (columns 14 and 15), id (16) and units (17, 18), and the attribute checks
                    // are skipped.
                    if ("".equals(promotion_product.getString(0))) {
                        ownProduct.setPromotion_id(promotion_product
                                .getLong(16));
                        ownProduct
                                .setOwn_quantity(promotion_product.getInt(14));
                        ownProduct.setTo_quantity(promotion_product.getInt(15));
                        ownProduct.setOwn_uom(promotion_product.getString(17));
                        ownProduct.setTo_uom(promotion_product.getString(18));
                        ownProduct.setUom_cs(this.uomsCase);
                        ownProduct.setUom_pc(this.uomsBottle);
                        productList.add(ownProduct);
                        continue;
                    }
                    // Columns 3 to 6 restrict a promotion by taste, volume, concentration and
                    // package: a null or empty value matches any product, otherwise it must equal
                    // the own product's value. For example, a row with taste T1 and the rest empty
                    // accepts any product whose taste id is T1.
                    String ownTaste = promotion_product.getString(3) == null ? ""
                            : promotion_product.getString(3);
                    String ownVolume = promotion_product.getString(4) == null ? ""
                            : promotion_product.getString(4);
                    String ownContentration = promotion_product.getString(5) == null ? ""
                            : promotion_product.getString(5);
                    String packageId = promotion_product.getString(6) == null ? ""
                            : promotion_product.getString(6);
                    if (("".equals(ownTaste) || ownTaste.equals(
                            ownProduct.getTaste_id()))
                            && ("".equals(ownVolume) || ownVolume
                                    .equals(ownProduct.getVolume_id()))
                            && ("".equals(ownContentration) || ownContentration
                                    .equals(ownProduct.getConcentration_id()))
                            && ("".equals(packageId) || packageId
                                    .equals(ownProduct.getPackage_id()))) {
                        // Columns 8, 9 and 13 are not read; column 11 goes through
                        // StringUtil.transformInteger, and the own product id links the gift to
                        // its product.
                        GiftProduct pro = new GiftProduct(
                                promotion_product.getLong(0),
                                promotion_product.getString(1),
                                promotion_product.getString(2),
                                promotion_product.getString(3),
                                promotion_product.getString(4),
                                promotion_product.getString(5),
                                promotion_product.getString(6),
                                promotion_product.getInt(7),
                                promotion_product.getInt(10),
                                StringUtil.transformInteger(promotion_product
                                        .getString(11)),
                                promotion_product.getString(12), promotion_product
                                        .getInt(14), promotion_product
                                        .getInt(15), promotion_product
                                        .getLong(16), this.own_pro_id);
                        pro.setUom_cs(this.uomsCase);
                        pro.setUom_pc(this.uomsBottle);
                        pro.setOwn_uom(promotion_product.getString(17));
                        pro.setTo_uom(promotion_product.getString(18));
                        productList.add(pro);
                    }

                }
                // A query with no matching rows yields an empty array rather than null, so the
                // screen opens with an empty table instead of closing.
                this.products = new Product[productList.size()];
                promotion_product.close();
                productList.toArray(this.products);
                // A first visit to this chain/supplier registers a new order holding just these
                // gifts; otherwise the earlier order gifts are appended after the new ones.
                if (this.callOrder == null) {
                    this.callOrder = new PresentCallOrder(getOrdernumber(),
                            this.products);
                    this.callOrder.setChainID(this.chainID);
                    this.callOrder.setSupplyID(this.supplyID);
                    CallProcessControl.callProcessModel.presentCallOrders.put(
                            orderKey, this.callOrder);
                } else {
                    productList.addAll(Arrays.asList(this.orderedProducts));
                }
                // orderedProducts now holds this product's new gifts, followed by any earlier
                // order gifts.
                this.orderedProducts = new Product[productList.size()];
                this.orderedProducts = productList
                        .toArray(this.orderedProducts);
            }
        }
    }

    /**
     * Returns, in their stored order, the order gifts whose own product id equals own_pro_id;
     * every entry is cast to GiftProduct.
     */
    private List<Product> loadOrderedProducts() {
        List<Product> prods = new ArrayList<Product>();
        for (int i = 0; i < this.orderedProducts.length; i++) {
            GiftProduct gift = (GiftProduct) this.orderedProducts[i];
            if (gift.getOwn_product_id() == own_pro_id) {
                prods.add(gift);
            }
        }
        return prods;
    }

    /**
     * Builds the order number from the user id, the current time as yyMMddHHmmss, the digit 1, and
     * then the chain id when present. For user U7 and chain C3 that gives U7, twelve time digits,
     * 1 and C3 in sequence.
     */
    private String getOrdernumber() {
        StringBuilder sb = new StringBuilder(GlobalInfo.user.UserID);
        sb.append(DateUtil.getFormatTime("yyMMddHHmmss"));
        sb.append(1);
        if (this.chainID != null) {
            sb.append(this.chainID);
        }
        return sb.toString();
    }

    /**
     * Returns a GiftProduct built from the first visit product whose id matches, tagged with that
     * id as its own product, or null when none match.
     */
    private GiftProduct getOwnProducts(Product[] allProduct,
            Long ownProductId) {
        GiftProduct pro = null;
        for (Product product : allProduct) {
            if (product._id == ownProductId) {
                pro = new GiftProduct(product);
                pro.setOwn_product_id(ownProductId);
                break;
            }
        }
        return pro;
    }

    /**
     * Builds one table row per gift in products order, keyed by the gift id, with four input type
     * codes for the columns. When products is null it shows a toast and closes the screen instead.
     */
    private void initTableView() {

        if (this.products != null) {
            tableView = (InputTableView) findViewById(R.id.collect_table_id);

            String[] headers = getResources().getStringArray(
                    R.array.promotion_header);
            TableData tableData = new TableData(headers);
            tableData.setInputType(new int[] { 8, 4, 4, 8 });
            rowValues = new TableData.RowValue[this.products.length];
            int i = 0;
            for (Product pro : this.products) {
                TableData.RowValue rowData = new TableData.RowValue(pro._id,
                        pro.getRowValue(false, false, true, true, false));
                rowData.uomNum = pro.uomNum;
                rowValues[i++] = rowData;
            }
            Log.v(TAG, "row count:" + rowValues.length);
            tableData.setRowvalues(rowValues);
            tableView.setHasCashEach(true, true);
            tableView.setTableData(tableData);
        } else {
            Toast.makeText(this, "无赠品信息", 1000).show();
            finish();
        }
    }

    /**
     * Only sets the result carrying the product id; callers must call finish themselves.
     */
    private void closeSelf() {
        Intent intent = new Intent();
        intent.putExtra("ownProduct", this.own_pro_id);
        this.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Back and left ask for confirmation first, while next and right save and close at once.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.common_back_id:
            case R.id.left_id:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        PromotionTable.this);
                builder.setTitle(R.string.GENERAL_WARNING).setMessage(
                        R.string.GENERAL_BACK_WARNING).setNegativeButton(
                        R.string.GENERAL_CANCEL, dialogListener)
                        .setPositiveButton(R.string.GENERAL_CONFIRM,
                                dialogListener).show();
                break;
            case R.id.common_next_id:
            case R.id.right_id:
                savePromotionData();
                closeSelf();
                finish();
                break;
            default:
                break;
            }
        }
    };

    /**
     * The positive button saves and sets RESULT_OK. The negative button also closes the screen,
     * but it discards the edits and leaves the result unset.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                savePromotionData();
                closeSelf();

            }
            finish();
        }
    };

    /**
     * 重写该方法，屏蔽finish操作
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Delegates to the table view; savePromotionData calls it before reading the row values.
     */
    public void filterValue() {
        this.tableView.filterValue();
    }

    /**
     * Requires initTableView to have built rowValues. For example, a row holding 3 at position 1
     * and 12 at position 2 gives its product orderCase 3 and orderBottle 12. The order is then put
     * back under the same chain/supplier key.
     */
    protected void savePromotionData() {
        filterValue();
        int i = 0;
        for (TableData.RowValue row : this.rowValues) {
            products[i].orderBottle = row.getValues()[2];
            products[i].orderCase = row.getValues()[1];
            i++;
        }
        copyIntoOrderGifts(products, this.orderedProducts);
        this.callOrder.products = this.orderedProducts;
        CallProcessControl.callProcessModel.presentCallOrders.put(CallOrder
                .generateOrderKey(this.chainID, this.supplyID), this.callOrder);
    }

    /**
     * 将已经采集的赠品信息拷贝到订单已采集的赠品列表中
     * 
     * @param products2
     *            当前订单的赠品
     * @param orderedProducts2
     *            订单已采集的赠品
     */
    private void copyIntoOrderGifts(Product[] products2,
            Product[] orderedProducts2) {
        // With no gifts there is no first entry to locate, so nothing is copied.
        if (products2.length == 0) {
            return;
        }
        int index = 0;
        // Finds the first order gift that matches products2[0] by both gift id and own product id;
        // index ends at the array length when none matches.
        for (Product pro : orderedProducts2) {
            if (pro._id == products2[0]._id
                    && ((GiftProduct) pro).getOwn_product_id() == ((GiftProduct) products2[0])
                            .getOwn_product_id()) {
                break;
            }
            index++;
        }
        // Copies only when the whole block fits from index onward. Example: with 5 order gifts and
        // 2 current gifts, a match at 3 gives 3 <= 3 and fills slots 3 and 4, while a match at 4
        // or no match copies nothing.
        if (index <= orderedProducts2.length - products2.length) {
            for (int i = 0; i < products2.length; i++) {
                orderedProducts2[i + index] = products2[i];
            }
        } else {
            return;
        }

    }

    /**
     * 后台加载赠品数据，加载期间显示等待对话框
     */
    class LoadDataTask extends AsyncTask<Object, Void, String> {
        /**
         * Non-cancelable wait dialog, created only when a context was given.
         */
        ProgressDialog mDialog;
        Context context;

        private LoadDataTask(Context context) {
            this.context = context;
        }

        /**
         * Runs loadProduct off the UI thread; initTableView waits for onPostExecute because it
         * touches views.
         */
        @Override
        protected String doInBackground(Object... arg0) {
            loadProduct();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (this.context != null) {
                this.mDialog = new ProgressDialog(this.context);
                this.mDialog.setMessage(getString(R.string.ORDERTABLE_WAIT));
                this.mDialog.setCancelable(false);
                this.mDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Builds the table with the loaded gifts before the wait dialog goes away.
            initTableView();
            this.mDialog.dismiss();
        }

        /**
         * Dismisses the dialog only when it exists and is showing, and does nothing otherwise.
         */
        public void dismissDialog() {
            if (this.context != null && mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

}
