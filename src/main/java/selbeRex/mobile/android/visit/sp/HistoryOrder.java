/*
 * Shows a customer's recent order history as a read-only table and lets the user reload it from
 * the server. On creation it reads the locally stored history rows into products, turns them into
 * table rows in setTable, and hides the input panel. The update button empties the local history
 * table and starts a sync download. The sync callbacks post messages to mHandler, which dismisses
 * the sync progress dialog and, on success, rebuilds products and the table from the freshly
 * downloaded rows. Both the back button and the hardware back key leave the same way, returning to
 * CustomerDetail.
 */
package selbeRex.mobile.android.visit.sp;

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

public class HistoryOrder extends Activity
{

	public static final int REQUEST_GIFT_CODE = 0x11;
	private static final String TAG = "HistoryOrder";
	/**
	 * Read from the launching intent; 0 when the extra is absent. It is sent to the server as the
	 * first part of the download id.
	 */
	private long customerID;
	/**
	 * Days of history: 30 if the intent gives none, then forced to 90 before each server refresh.
	 */
	private int daynum;
	private TableData tableData;
	private ConnectionManager connectionManager = null;
	private SynchLogicManager syncmanager;
	String supply_id;
	String chain_id;
	ProgressDialog progressDialog;
	/**
	 * Dialog id that onCreateDialog maps to progressDialog.
	 */
	private int save_dialog_id = 1;
	private CallOrder callOrder;
	public Product[] products;
	private Product[] showProducts;
	String[] viewOptions;
	private InputTableView inputTableView;
	
	private TableData.RowValue[] allRowValues, showRowValues;
	
	private ArrayList<String> reviewCPR = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The window feature must be requested before setContentView, and setContentView must run
		// before any findViewById below.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme_Default);
		setTheme(R.style.product_Feature);
		setContentView(R.layout.history_orders);
		connectionManager = ConnectionManager.instance(GlobalInfo.SynchConfig);
		TextView titleName = (TextView)findViewById(R.id.commontitle_name_id);
		titleName.setText(R.string.historyorder_table_title);
		
		inputTableView = (InputTableView) findViewById(R.id.inputtableid);
		inputTableView.setVisibility(View.INVISIBLE);
		
		ImageButton  back = (ImageButton) findViewById(R.id.common_back_id);           //返回历史订单
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(listener);
		Button next = (Button) findViewById(R.id.common_next_id);                   //更新历史订单
		next.setText("更新");
		next.setOnClickListener(listener);
		
		Intent intent = getIntent();
		customerID = intent.getLongExtra("customerID", 0);
		daynum = intent.getIntExtra("daynum", 30);
		// initProduct fills products, which setTable reads, so the two calls must keep this order.
		initProduct();

		setTable();
		
		// Hidden after setTable; the mHandler success path repeats this step after rebuilding.
		inputTableView.setInputPanelVisiable(View.GONE);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.ORDERTABLE_WAIT));

		syncmanager = new SynchLogicManager();		
	}
	

	protected Dialog onCreateDialog(int id)
	{

		Dialog dialog = null;
		// Only id 1 is served here; that dialog cannot be dismissed by the user, and any other id
		// falls back to the default handling.
		if (save_dialog_id == id)
		{
			progressDialog.setCancelable(false);
			dialog = progressDialog;

		} else
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The table view sees every key first; the default handling still runs afterwards,
		// whatever the table view does.
		inputTableView.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener listener = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			
			switch (v.getId())
			{
			case R.id.common_back_id:
				// Leaves the screen the same way onBackPressed does. CLEAR_TOP together with
				// SINGLE_TOP brings back an existing CustomerDetail and removes the activities
				// above it, instead of stacking a new one.
				connectionManager.setSingleTableDownload(false);
				CallProcessControl.clear();
				Intent intent = new Intent(HistoryOrder.this, CustomerDetail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;
			case R.id.common_next_id:
				// The local table is emptied before the download starts, so after a successful
				// refresh initProduct reads only server data.
				SynchLogicManager.cleanCustomerHistoryOrdersTable();//删除客户历史单
				queryhistoryorders();//更新客户历史单
				break;
			}

		}
	};
	

	@Override
	protected void onResume()
	{
		super.onResume();
	
	}

	@Override
	public void onBackPressed()
	{
		connectionManager.setSingleTableDownload(false);
		CallProcessControl.clear();
		Intent intent = new Intent(HistoryOrder.this, CustomerDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	private void initProduct()
	{	
		// The cursor columns are id, name, and four numeric amounts. The amounts are read as
		// doubles and stored as text, so a count of 12 becomes "12.0".
		SQLiteCursor cursor = DBManager.getHistoryOrdersLists();
		int len = cursor.getCount();
		// The array is sized from the row count, so each loop pass fills exactly one slot in
		// cursor order; zero rows leave an empty array and an empty table.
		products = new Product[len];
		int i=0;
		while (cursor.moveToNext()) 
		{	
			// 单品属性
			long product_id = cursor.getLong(0);
			String product_name    = cursor.getString(1);
			String sales_counts     = String.valueOf(cursor.getDouble(2));
			String sales_money     = String.valueOf(cursor.getDouble(3));
			String sales_promotion_counts  = String.valueOf(cursor
					.getDouble(4));
			String back_bottle_counts = String
					.valueOf(cursor.getDouble(5));
			
			//创建单品
			products[i] = new Product(product_id,product_name,sales_counts,sales_money,
					sales_promotion_counts,back_bottle_counts);
			i++;
		}
		cursor.close();
	}
	
	private void setTable()
	{
		inputTableView.setVisibility(View.VISIBLE);
		
		// Five headers: product name followed by the four amounts that getHistoryOrderRowValues
		// supplies for each product.
		ArrayList<String> headName = new ArrayList<String>();
		
		headName.add(getString(R.string.HISTORYORDER_PRODUCT_NAME));
		headName.add(getString(R.string.HISTORYORDER_SALES_COUNTS));
		headName.add(getString(R.string.HISTORYORDER_SALES_MONEY));
		headName.add(getString(R.string.HISTORYORDER_SALES_PROMOTION_COUNTS));
		headName.add(getString(R.string.HISTORYORDER_BACK_BOTTLE_COUNTS));
		
		// One input-type entry per header column, so the two lists stay the same length.
		ArrayList<Integer> inputType = new ArrayList<Integer>();
		
		inputType.add(8);
		inputType.add(8);
		inputType.add(8);
		inputType.add(8);
		inputType.add(8);
		
		tableData = new TableData(headName);
		int len = products.length;
		allRowValues = new TableData.RowValue[len];
		for (int i=0; i<len; i++)
		{
			// Each row is keyed by the product id, so table rows follow the order of products.
			allRowValues[i]  = new TableData.RowValue(products[i]._id, products[i].getHistoryOrderRowValues(true, true, true,true));
		}
		// Both fields point at the same array; no filtering is applied here.
		showRowValues = allRowValues;
		tableData.setRowvalues(showRowValues);
		tableData.setInputType(inputType);
		inputTableView.setTableData(tableData);
	}

	private void queryhistoryorders()
	{
		daynum = 90;
		progressDialog = new ProgressDialog(this);
		String CustomerId = String.valueOf(customerID);
		String TableName = "Customer_History_Orders";
		HashMap<String, String> params = new LinkedHashMap<String, String>(3);
		params.put("tableName", TableName);
		// The id parameter combines customer and day span; customer 1024 gives "1024,90".
		params.put("id", CustomerId+","+daynum);
		SynchConfig config = SynchConfig.Instance();
		config.ServerVirtualDirectory = (String) this
				.getString(R.string.DEFAULT_SYNC);
		config.EnableGzip = true;
		SyncInstance sync = new SyncInstance((byte) 13, this,
				true);
		sync.setDownloadParams(params);
		// The callbacks only post messages, so the table is rebuilt inside mHandler rather than
		// directly inside the callback.
		sync.setActionListener(new SyncInstance.ListenerAction()
				{
						@Override
						public void successAction()
						{
							Message msg = mHandler.obtainMessage();
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
						
						@Override
						public void failedAction()
						{
							Message msg = mHandler.obtainMessage();
							msg.what = 2;
							mHandler.sendMessage(msg);
						}
					
				});
		sync.setOntimeout(timeoutListener);
		// Replaces the dialog created above with the one the sync owns, so that mHandler's dismiss
		// calls close the dialog the sync actually shows.
		progressDialog = sync.getProgressDialog();
		sync.start();	
	}	

	private SyncInstance.TimeOutListener timeoutListener = new SyncInstance.TimeOutListener()
	{
		@Override
		public void handleTimeOut()
		{
			mHandler.sendEmptyMessage(51);
		}
	};
	

	/**
	 * Message codes: 1 means the download succeeded, 2 means it failed, 51 means it timed out; 3
	 * only closes the dialog.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				progressDialog.dismiss();
				// Re-reads the table that was just downloaded and replaces both products and the
				// table data.
				initProduct();          //初始化
				setTable();
				inputTableView.setInputPanelVisiable(View.GONE);
				break;
			case 2:
				progressDialog.dismiss();
				Toast.makeText(HistoryOrder.this, getString(R.string.supervision_search_faild), Toast.LENGTH_SHORT).show();
				// 更新失败
				break;
				case 3:
					progressDialog.dismiss();
					break;
			case 51:
				// The timeout warning is shown on its own; this branch does not touch the progress
				// dialog.
				new AlertDialog.Builder(HistoryOrder.this)
				.setTitle(R.string.GENERAL_WARNING)
				.setMessage(R.string.sp_customer_query_tip)
				.setPositiveButton(R.string.GENERAL_CONFIRM, null)
				.show();
		break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();
		// Closes a still-visible sync dialog when the screen leaves view, so it is not left
		// attached to a stopped activity.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

}
