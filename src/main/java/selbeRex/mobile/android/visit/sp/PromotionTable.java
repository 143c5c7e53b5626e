/*
 * Shows and edits the gift products a promotion grants for one ordered product, for the chain and
 * supplier named in the launching Intent. loadProduct fills the products array in one of two ways:
 * it reuses gifts already stored in the shared present-order for that chain/supplier key, or it
 * runs a promotion query filtered by the product's attributes. initTableView turns products into
 * table rows in the same order. On save, the case and bottle quantities from the rows are written
 * back onto products, copied into orderedProducts, and the order is stored again in the shared
 * present-orders map. The product id is handed back as the activity result.
 */
package selbeRex.mobile.android.visit.sp;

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

public class PromotionTable extends Activity
{
    private static final String TAG = "PromotionTable";

	public static final byte OPERATE_EDIT = 1;
	public static final byte OPERATE_VIEW = 2;
	public static final byte OPERATE_DELETE = 3;
	
	InputTableView tableView;
	private List<String> promotionIDs;
	private Long own_pro_id;
    TableData.RowValue[] rowValues;
    String chainID, supplyID;
    Product[] products;
    /**
     * Holds every gift line of the chain/supplier order, across all own products;
     * copyIntoOrderGifts writes products back into it as a run starting where products[0] is
     * found.
     */
    Product[] orderedProducts;
    PresentCallOrder callOrder;
    String uomsBottle, uomsCase;
    LoadDataTask loadTask;
    
    private View.OnClickListener listener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.left_id:
            case R.id.common_back_id:
                // Leaving asks for confirmation; the dialog's positive button saves before
                // closing, the negative one closes without saving.
                new AlertDialog.Builder(PromotionTable.this).setTitle(
                        R.string.GENERAL_WARNING)
                        .setMessage(R.string.GENERAL_BACK_WARNING)
                        .setNegativeButton(R.string.GENERAL_CANCEL,
                                dialogListener)
                        .setPositiveButton(R.string.GENERAL_CONFIRM,
                                dialogListener).show();
                break;
            case R.id.right_id:
            case R.id.common_next_id:
            	// Saving comes before closeSelf so the shared order already holds the edited
            	// quantities when the caller receives RESULT_OK.
            	savePromotionData();
            	closeSelf();
                finish();
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.Theme_Default);
        setContentView(R.layout.orderline);
        Intent intent = getIntent();
        // -10000 is the fallback id used when the Intent carries no product_id extra.
        own_pro_id = intent.getLongExtra("product_id", -10000l);
		chainID = intent.getStringExtra("chain_id");
		supplyID = intent.getStringExtra("supply_id");
		promotionIDs = intent.getStringArrayListExtra("promotionIDs");
        ((TextView) findViewById(R.id.commontitle_name_id))
                .setText(R.string.PROMOTION_TITLE);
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
        // loadProduct must run first because initTableView reads the products array it fills, and
        // closes the screen when that array is still null.
        loadProduct();
        initTableView();
        
    }
    
    /**
	 * 加载本品对应的赠品,已录入过的赠品直接取已有订单中的数据
	 */
	public void loadProduct()
	{
		List<Product> productList = new ArrayList<Product>();
		// The same chain/supplier key is used again in savePromotionData, so the order read here
		// is the one replaced there.
		String orderKey = CallOrder.generateOrderKey(chainID, supplyID);
		callOrder = (PresentCallOrder)CallProcessControl.callProcessModel.presentCallOrders.get(orderKey);
		boolean hasCollected = false;
		// Gifts already entered for this own product are reused as they are, so the promotion
		// query below runs only when none are found.
		if(callOrder != null)
		{ 
			orderedProducts = callOrder.products;
			List<Product> prods = loadOrderedProducts();
			if(prods.size() > 0)
			{
				products = new Product[prods.size()];
				hasCollected = true;
				prods.toArray(products);
			}
		}
		// Both unit descriptions are looked up by code once and set on every gift line built below
		// as its case and bottle units.
		uomsBottle = DBManager.getUMOSDescriptionByCode("PC");
		uomsCase = DBManager.getUMOSDescriptionByCode("CS");
		Product[] allProduct = CallProcessControl.callProcessModel.products;
		// getOwnProducts returns null when no product in the model has own_pro_id.
		GiftProduct ownProduct = getOwnProducts(allProduct, own_pro_id);
		
		if(!hasCollected)
		{
			SQLiteCursor promotion_product = DBManager.queryPromotionProduct(promotionIDs, ownProduct);
			if (promotion_product != null)
			{
				while (promotion_product.moveToNext())
				{
					// An empty first column marks a promotion row with no separate gift; the own
					// product itself takes that row's promotion id, quantities and units, and is
					// listed as the gift line.
					if ("".equals(promotion_product.getString(0)))//无赠品
					{
						ownProduct.setPromotion_id(promotion_product.getLong(16));
						ownProduct.setOwn_quantity(promotion_product.getInt(14));
						ownProduct.setTo_quantity(promotion_product.getInt(15));
						ownProduct.setOwn_uom(promotion_product.getString(17));
						ownProduct.setTo_uom(promotion_product.getString(18));
						ownProduct.setUom_cs(uomsCase);
						ownProduct.setUom_pc(uomsBottle);
						productList.add(ownProduct);
						continue;
					}
					// Columns 3 to 6 are compared with the own product's taste, volume,
					// concentration and package ids; null is read as empty, and an empty value
					// matches any product. For example, a row with only volume set is kept when it
					// equals the own product's volume id, whatever its taste.
					String ownTaste = promotion_product.getString(3) == null ? "" : promotion_product.getString(3);
					String ownVolume = promotion_product.getString(4) == null ? "" : promotion_product.getString(4);
					String ownContentration = promotion_product.getString(5) == null ? "" : promotion_product.getString(5);
					String packageId = promotion_product.getString(6) == null ? "" : promotion_product.getString(6);
					if (("".equals(ownTaste) || ownTaste.equals(ownProduct.getTaste_id()))
							&& ("".equals(ownVolume) || ownVolume.equals(ownProduct.getVolume_id()))
							&& ("".equals(ownContentration) || ownContentration
									.equals(ownProduct.getConcentration_id()))
							&& ("".equals(packageId) || packageId.equals(ownProduct.getPackage_id())))
					{
						GiftProduct pro = new GiftProduct(promotion_product.getLong(0),
								promotion_product.getString(1), promotion_product.getString(2),
								promotion_product.getString(3), promotion_product.getString(4),
								promotion_product.getString(5), promotion_product.getString(6), promotion_product.getInt(7),
								promotion_product.getInt(10), StringUtil.transformInteger(promotion_product.getString(11)),
								promotion_product.getString(12), promotion_product.getInt(14), promotion_product.getInt(15),
								promotion_product.getLong(16), own_pro_id.longValue());
						pro.setUom_cs(uomsCase);
						pro.setUom_pc(uomsBottle);
						pro.setOwn_uom(promotion_product.getString(17));
						pro.setTo_uom(promotion_product.getString(18));
						productList.add(pro);
					}
				}
				products = new Product[productList.size()];
				promotion_product.close();
				productList.toArray(products);
				// With no stored order, a new one is created with a generated number and the fresh
				// gifts, and it is registered under the key so the rest of the call process shares
				// it.
				if (callOrder == null)
				{
					callOrder = new PresentCallOrder(getOrdernumber(), products);
					callOrder.setChainID(chainID);
					callOrder.setSupplyID(supplyID);
					CallProcessControl.callProcessModel.presentCallOrders.put(orderKey, callOrder);
				} else
				{
					// An existing order keeps all its earlier lines, appended after the new gifts,
					// so the new gifts come first in orderedProducts.
					productList.addAll(Arrays.asList(orderedProducts));
				}
				orderedProducts = new Product[productList.size()];
				orderedProducts = productList.toArray(orderedProducts);
			}
		}
	}
    
    /**
     * Keeps the stored gift lines whose own product id equals own_pro_id, in stored order; every
     * stored line is cast to GiftProduct.
     */
    private List<Product> loadOrderedProducts() {
    	List<Product> prods = new ArrayList<Product>();
    	for(int i = 0; i < orderedProducts.length; i++)
    	{
    		GiftProduct gift = (GiftProduct)orderedProducts[i];
    		if(gift.getOwn_product_id() == own_pro_id.longValue())
    			prods.add(gift);
    	}
		return prods;
	}

	/**
	 * Concatenates the user id, the current time as yyMMddHHmmss, a literal 1 and, when present,
	 * the chain id, with no separators.
	 */
	private String getOrdernumber()
    {
        StringBuilder sb = new StringBuilder(GlobalInfo.user.UserID)
                .append(DateUtil.getFormatTime("yyMMddHHmmss"));
        sb.append(1);
        if(chainID != null) sb.append(chainID);
        return sb.toString();
    }

    /**
	 * 从全部商品中获得本品
	 */
	private GiftProduct getOwnProducts(Product[] allProduct, Long ownProId) {
		// Linear scan: the first product whose _id equals ownProId is wrapped in a new GiftProduct
		// tagged with that id; null is returned when none matches.
		GiftProduct pro = null;
    	for(Product product : allProduct)
    	{
    		if(product._id == ownProId.longValue())
    		{
    			pro = new GiftProduct(product);
    			pro.setOwn_product_id(ownProId);
    			break;
    		}
    	}
		return pro;
	}

	/**
	 * Hardware back is swallowed, so the screen can only be left through the buttons, which either
	 * confirm or save first.
	 */
	@Override
	public void onBackPressed()
	{
		
	}
	

private  void initTableView()
{
	// Builds one row per product, keyed by its _id and carrying its uomNum, in the same order as
	// products, so savePromotionData can pair row i with products[i].
	if(products != null)
	{
		tableView = (InputTableView)findViewById(R.id.collect_table_id);
        String[] headers = getResources().getStringArray(R.array.promotion_header);
        TableData tableData = new TableData(headers);
        tableData.setInputType(new int[] {8, 4, 4, 8});
        rowValues = new TableData.RowValue[products.length];
        int i = 0;
        for(Product pro : products)
        {
        	TableData.RowValue rowData = new TableData.RowValue(pro._id, pro
                    .getRowValue(false, false, true, true, false));
        	rowData.uomNum = pro.uomNum;
        	rowValues[i++]=rowData;
        }
        Log.v(TAG, "row count:"+rowValues.length);
        tableData.setRowvalues(rowValues);
        tableView.setHasCashEach(true, true);
        tableView.setTableData(tableData);
	}else
	{
		// Without products there is nothing to edit, so the screen closes after a short notice.
		Toast.makeText(this, "无赠品信息", 1000).show();
		finish();
	}
}
    
    
    
    /**
     * Only records RESULT_OK with the own product id; each caller still calls finish itself.
     */
    private  void closeSelf()
    {
      Intent intent = new Intent();
      intent.putExtra("ownProduct", own_pro_id);
      setResult(RESULT_OK, intent);//子列表处理完反回到主列表
    }
    
    public void filterValue()
    {
        tableView.filterValue();
    }
    
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Any button other than positive skips saving and closes, so no result is set here.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
            	savePromotionData();
            	closeSelf();
            }
            finish();
        }
    };
    
    /**
     * 保存赠品相关信息.
     */
    protected void savePromotionData()
    {
    	// Row values are read by column: index 2 becomes orderBottle and index 1 becomes orderCase
    	// for the product at the same position.
    	filterValue();
    	int i = 0;
    	for (TableData.RowValue row : rowValues)
        {
        	products[i].orderBottle = row.getValues()[2];
        	products[i].orderCase = row.getValues()[1];
            i++;
        }
    	copyIntoOrderGifts(products, orderedProducts);
    	callOrder.products = orderedProducts;
    	// The order is put back under the same chain/supplier key it was loaded from, so other
    	// screens see the saved gift lines.
    	CallProcessControl.callProcessModel.presentCallOrders.put(CallOrder.generateOrderKey(chainID,
                supplyID), callOrder);
    }
    
    /**
     * Finds products[0] in the target by matching both _id and own product id, then overwrites
     * sourceProducts.length slots from there. For example, target [A,B,C,D] and source [B',C']
     * give index 1, so B and C are replaced. When the first source is not found, index equals the
     * target length; that run, or any other run that would pass the end, is skipped and the target
     * stays unchanged.
     */
    private void copyIntoOrderGifts(Product[] sourceProducts, Product[] targetProducts)
    {
    	if(sourceProducts.length == 0) return;
    	int index = 0;
    	for(Product pro : targetProducts)
    	{
    		if(pro._id == sourceProducts[0]._id && ((GiftProduct)pro).getOwn_product_id() == ((GiftProduct)sourceProducts[0]).getOwn_product_id())
    		{
    			break;
    		}
    		index ++;
    	}
    	if(index > targetProducts.length - sourceProducts.length) return;
    	for(int i = 0; i < sourceProducts.length; i++)
    	{
    		targetProducts[i+index] = sourceProducts[i];
    	}
    }
    
    /**
     * Runs loadProduct off the UI thread behind a non-cancelable progress dialog, then builds the
     * table and dismisses the dialog back on the UI thread.
     */
    class LoadDataTask extends AsyncTask<Object, Void, String>
    {
        Context context;
        ProgressDialog mDialog;

        private LoadDataTask(Context context)
        {
            this.context = context;
        }
        
        @Override
        protected String doInBackground(Object... params)
        {
            loadProduct();
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (this.context != null)
            {
                mDialog = new ProgressDialog(context);
                mDialog.setMessage(getString(R.string.ORDERTABLE_WAIT));
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            initTableView();
            mDialog.dismiss();
        }

        /**
         * Dismisses the progress dialog only when it was created and is still showing.
         */
        public void dismissDialog()
        {
            if (this.context != null && mDialog != null && mDialog.isShowing())
            {
                mDialog.dismiss();
            }
        }
    }
    
}
