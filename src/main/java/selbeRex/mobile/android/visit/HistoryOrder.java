/*
 * Shows a table of past orders, one row per product, built from rows returned by
 * DBManager.getHistoryOrdersLists(), and lets the user refresh those rows from the server.
 * onCreate reads the customer ID and day count from the launching intent, loads the rows into
 * products and then builds the table from that array. The update button clears the local history
 * table and starts a sync download. The download's success, failure and timeout callbacks post
 * codes to mHandler, which rebuilds the table, shows a toast or shows a warning. The back button
 * and the back key both reset process state and return to CustomerDetail.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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
import selbeRex.mobile.android.apis.net.ConnectionManager;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.apis.synchronization.SynchConfig;
import selbeRex.mobile.android.apis.synchronization.SynchLogicManager;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.CallOrder;
import selbeRex.mobile.android.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 选中一个客户，进入客户基础信息界面，然后点击历史订单这个事件 做真实的逻辑产生产品列表。
 */
public class HistoryOrder extends Activity {

    private static final String TAG = "HistoryOrder";
    public static final int REQUEST_GIFT_CODE = 17;
    /**
     * Filled by initProduct in cursor order; setTable builds one table row per entry, so the two
     * must stay in step.
     */
    public Product[] products;
    private Product[] showProducts;
    /**
     * showRowValues currently points at the same array as allRowValues.
     */
    private TableData.RowValue[] allRowValues, showRowValues;
    /**
     * queryhistoryorders replaces this with the sync instance's own dialog, so later dismiss calls
     * act on that dialog rather than the one built in onCreate.
     */
    ProgressDialog progressDialog;
    String viewOptions[];
    String chain_id;
    String supply_id;
    private CallOrder callOrder;
    /**
     * Defaults to 30 from the intent, but queryhistoryorders overwrites it with 90 before sending
     * the request.
     */
    private int daynum;
    private long customerID;
    private InputTableView inputTableView;
    private TableData tableData;
    private ArrayList<String> reviewCPR = new ArrayList<String>();
    
    

	/**
	 * 连接管理器
	 */
    private ConnectionManager connectionManager = null;
    /**
     * 异步对话框
     */
    
    private int save_dialog_id = 1;
    private SynchLogicManager syncmanager;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setTheme(R.style.Theme_Default);
        this.setTheme(R.style.product_Feature);
        setContentView(R.layout.history_orders);
        connectionManager = ConnectionManager.instance(GlobalInfo.SynchConfig);

      //增加回退,下一步按钮控件
	    TextView txtTitle = (TextView) findViewById((R.id.commontitle_name_id));
	    txtTitle.setText(R.string.historyorder_table_title);
	    inputTableView = (InputTableView) findViewById((R.id.inputtableid));
	    inputTableView.setVisibility(View.INVISIBLE);
        
	  
	    ImageButton btnBack = (ImageButton) findViewById(R.id.common_back_id);
		btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(listener);

        Button btnNext = (Button) findViewById(R.id.common_next_id);
        btnNext.setText("更新");
        btnNext.setOnClickListener(listener);
	   
	    Intent intent = getIntent();
        // Falls back to 0 when the extra is missing, and that value is still sent in the download
        // id.
        customerID = intent.getLongExtra("customerID", 0);  // 获取Customer_id
        
        daynum = intent.getIntExtra("daynum", 30); 
        
        // initProduct must run before setTable, because setTable reads products.length and would
        // fail on a null array.
        initProduct();
        setTable();
        inputTableView.setInputPanelVisiable(View.GONE);

        // 下载刷新对话框初始化
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.ORDERTABLE_WAIT));
        syncmanager = new SynchLogicManager();
        
    }
  
    @Override
    protected Dialog onCreateDialog(int id) {
       
        // Only id 1 gets the non-cancelable progress dialog; other ids use the default behaviour.
        if (save_dialog_id == id) {
           
            progressDialog.setCancelable(false);
           
            return progressDialog;
        } else
            return super.onCreateDialog(id);
       
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key goes to the table first; its result is ignored and the normal handling still
        // runs.
        inputTableView.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
    	connectionManager.setSingleTableDownload(false);
		CallProcessControl.clear();
        Intent it = new Intent(this, CustomerDetail.class);
        // With both flags, an existing CustomerDetail on the stack is reused and the activities
        // above it are removed, so the user does not stack copies.
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    /**
     * 按钮事件处理
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
	            case R.id.common_back_id:
            		connectionManager.setSingleTableDownload(false);
					CallProcessControl.clear();
            		Intent it = new Intent(HistoryOrder.this, CustomerDetail.class);
	                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(it);
	                finish();
	                break;
	            case R.id.common_next_id:
	            	// The local rows are cleared before the download starts. On failure or timeout
	            	// the table is not rebuilt, so it keeps showing the rows loaded earlier.
	            	SynchLogicManager.cleanCustomerHistoryOrdersTable();	
	            	queryhistoryorders();
	                break;
	            default:
	                break;
            }
        }
    };

   private void initProduct(){

	   
	   
	    SQLiteCursor cursor = DBManager.getHistoryOrdersLists();
	    // The array is sized from the row count and i advances once per row, so every slot is
	    // filled; an empty cursor gives a zero-length array and an empty table.
	    int len = cursor.getCount();
	    products = new Product[len];
	    int i=0;
	    while (cursor.moveToNext()) {
	    	long product_id = cursor.getLong(0);
	    	String product_name = cursor.getString(1);
	    	// The numeric columns go through String.valueOf(double), so a stored 12 is shown as
	    	// "12.0".
	    	String sales_counts = String.valueOf(cursor.getDouble(2)) ;
	    	String sales_money =  String.valueOf(cursor.getDouble(3)) ;
	    	String sales_promotion_counts =  String.valueOf(cursor.getDouble(4)) ;
	    	String back_bottle_counts =  String.valueOf(cursor.getDouble(5)) ;
            products[i] = new Product(product_id, product_name, sales_counts,sales_money,sales_promotion_counts,back_bottle_counts);
            i++;
        }
        cursor.close();

    }
    
	   private void setTable() {
		   inputTableView.setVisibility(View.VISIBLE);
		   
	       ArrayList<String> headName = new ArrayList<String>();
	       headName.add(getString(R.string.HISTORYORDER_PRODUCT_NAME));
	       headName.add(getString(R.string.HISTORYORDER_SALES_COUNTS));
	       headName.add(getString(R.string.HISTORYORDER_SALES_MONEY));
	       headName.add(getString(R.string.HISTORYORDER_SALES_PROMOTION_COUNTS));
	       headName.add(getString(R.string.HISTORYORDER_BACK_BOTTLE_COUNTS));
           
           // 设置输入种类
	        ArrayList<Integer> inputType = new ArrayList<Integer>();
	        // One input type per header column, in the same order; all five columns use the same
	        // value.
	        inputType.add(Integer.valueOf(8));
	        inputType.add(Integer.valueOf(8));
	        inputType.add(Integer.valueOf(8));
	        inputType.add(Integer.valueOf(8));
	        inputType.add(Integer.valueOf(8));
	      
	        tableData = new TableData(headName);
		    int len = products.length;
		    allRowValues = new TableData.RowValue[len];
	        for (int i = 0; i < len; i++) {
	        	// Each row is keyed by the product's _id; the four true flags are passed to
	        	// getHistoryOrderRowValues.
	        	allRowValues[i] = new TableData.RowValue(products[i]._id, products[i].getHistoryOrderRowValues(true, true, true,true));
	        }
	        showRowValues = allRowValues;
	        tableData.setRowvalues(showRowValues);
   		    tableData.setInputType(inputType);
	        inputTableView.setTableData(tableData);
   }

  //单击更新后同步下载客户历史订单
	private void  queryhistoryorders(){
		daynum =90;
		 progressDialog = new ProgressDialog(this);
		 String CustomerId = String.valueOf(customerID);
		 // LinkedHashMap keeps insertion order, so tableName is sent ahead of id.
		 HashMap<String,String> table_params =new LinkedHashMap<String,String>(3);
		 table_params.put("tableName", "Customer_History_Orders");
		 // Joins customer and day count with a comma, e.g. customer 1005 and 90 days give
		 // "1005,90".
		 table_params.put("id", CustomerId +","+daynum);
		    SynchConfig Config =SynchConfig.Instance();
		    Config.ServerVirtualDirectory =this.getString(R.string.DEFAULT_SYNC);
	        Config.EnableGzip  = true;
	        SyncInstance downhistorloderInstance =new SyncInstance((byte) 13,this,true);
	        downhistorloderInstance.setDownloadParams(table_params);
	        downhistorloderInstance.setActionListener(new SyncInstance.ListenerAction(){
	            @Override
	            public void successAction() {
	                // The callbacks only post a code; the table rebuild and dialog work happen in
	                // mHandler, which was created on the activity's thread.
	                Message msg =mHandler.obtainMessage();
	                msg.what =1;
	                mHandler.sendMessage(msg);
	            }
	                
	                @Override
	                public void failedAction() {
	                    Message msg=mHandler.obtainMessage();
	                    
	                    msg.what=2;
	                    mHandler.sendMessage(msg);
	                }
	            });

	        
	        downhistorloderInstance.setOntimeout(timeoutListener);
			// Taking the instance's dialog here means mHandler and onStop dismiss the dialog the
			// download actually shows.
			progressDialog =downhistorloderInstance.getProgressDialog();
			downhistorloderInstance.start();
	
	}
	
	
	private SyncInstance.TimeOutListener timeoutListener =new SyncInstance.TimeOutListener(){
	    @Override
		public void handleTimeOut() {
				// Code 51 shows a warning but does not dismiss the progress dialog.
				mHandler.sendEmptyMessage(51);
		}

	    
	};
	
    private Handler mHandler = new Handler(){
 
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // Rereads the freshly downloaded local rows and rebuilds the whole table from
                // them.
                case 1:
                	progressDialog.dismiss();
                    initProduct();
    			    setTable();
    			    inputTableView.setInputPanelVisiable(View.GONE);
                    break;
                case 2:
                	progressDialog.dismiss();
                    Toast.makeText(HistoryOrder.this,getString(R.string.supervision_search_faild), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                	progressDialog.dismiss();
                    break;
                case 51:
					AlertDialog.Builder builder =new AlertDialog.Builder(HistoryOrder.this)
						.setTitle(R.string.GENERAL_WARNING)
						.setMessage(R.string.sp_customer_query_tip)
						.setPositiveButton(R.string.GENERAL_CONFIRM,null); 
					builder.show();
					break;  
            }
            super.handleMessage(msg);
        }
    };

    
    @Override
    protected void onStop() {
        super.onStop();
        // Guards against a dialog that was never shown or is already closed, before dismissing it
        // while the activity goes to the background.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
