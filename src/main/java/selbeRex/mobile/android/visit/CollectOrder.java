/*
 * Shows a summary of every order recorded in the current call held by
 * CallProcessControl.callProcessModel, and collects a delivery date and time slot for each one
 * before moving on to VisitBack. onCreate inflates one section per order key and tags the section
 * with that key. The next button later finds each section again by its tag, checks the chosen date
 * against the call's start date, and writes "date time" back into callOrderMap and
 * presentCallOrders. Before leaving, either path checks for an unfinished measure-list KPI page.
 * The fields deliveryDate, timeSpinner, tableView and root are reassigned for each section, so
 * after a loop they refer to the last section handled.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.DateEditText;
import selbeRex.mobile.android.apis.gui.MyTableView;
import selbeRex.mobile.android.apis.util.AndroidUtils;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.CallOrder;
import selbeRex.mobile.android.model.Customer;
import selbeRex.mobile.android.model.PresentCallOrder;
import selbeRex.mobile.android.model.Product;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class CollectOrder extends Activity{
	private final static String TAG="CollectOrder";
	private String dateStr = "";
	private Spinner timeSpinner;
	/**
	 * Time slots indexed by spinner position, so the delivery_time spinner must not offer more
	 * entries than this array holds. Index 0 is used when no selection has been reported.
	 */
	private String[] deliverTimes={"10:00:00","12:00:00","16:00:00"};
	private DateEditText deliveryDate;
	private int curSeleted;
	/**
	 * Date-only format shared by the default delivery date, the date picker, the validation step
	 * and DateSetListener, so every date string on this screen has the same shape.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Start time of the call, parsed in onCreate only when orders exist. It is the base for the
	 * default delivery date and the lower bound in validation.
	 */
	private Date todayDate;
	private CallOrder callOrder;
	Map<String, CallOrder> callOrders;
	private MyTableView tableView;
	private LinearLayout root;
	LayoutInflater inflater;
	/**
	 * Taken from the launching intent. They decide whether case and bottle columns appear in the
	 * normal order table.
	 */
	boolean hasCase, hasBottle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme_Default);
		setContentView(R.layout.collectorder);
		Log.i(TAG, "onCreate");
		inflater=getLayoutInflater();
		Intent intent=getIntent();
		hasCase = intent.getBooleanExtra("hasCase", false);
		hasBottle=intent.getBooleanExtra("hasBottle", false);
		root=(LinearLayout) this.findViewById(R.id.root);
		
		// Without an active call there is nothing to show. The else branch keeps the rest of setup
		// from running after finish().
		if(CallProcessControl.callProcessModel == null){
			finish();
		}else{
			((TextView) findViewById(R.id.commontitle_name_id)).setText(R.string.collect_order_title);
			ImageButton backBtn=(ImageButton)findViewById(R.id.common_back_id);
			backBtn.setOnClickListener(listener);
			
			ImageButton nextBtn=(ImageButton)findViewById(R.id.common_next_id);
			nextBtn.setOnClickListener(listener);
			
			Button nextBtn2=(Button)findViewById(R.id.right_id);
			nextBtn2.setText(R.string.GENERAL_NEXT);
			nextBtn2.setOnClickListener(listener);
			
			Button quitBtn=(Button)findViewById(R.id.left_id);
			quitBtn.setText(R.string.GENERAL_QUIT);
			quitBtn.setOnClickListener(listener);
			
			callOrders=CallProcessControl.callProcessModel.callOrderMap;
			if(callOrders.size()>0){
				SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// startTime is expected as "yyyy-MM-dd HH:mm:ss". If it cannot be parsed, the
					// current time is used instead, so todayDate is never null when the sections
					// are built.
					todayDate=sdf2.parse(CallProcessControl.callProcessModel.startTime);
				} catch (ParseException e) {
					todayDate=new Date();
					e.printStackTrace();
				}
				initCallOrderViews();
			}else{
				
				//需要判断测量列表
				if(CallProcessControl.callProcessModel!=null && CallProcessControl.callProcessModel.hasMeasureList){
					//查询是否已经有未完成的Measure List记录
					boolean hasUnfinishedPage = CallProcessControl.checkKPI();
					// With no orders to collect, an unfinished KPI page takes priority. The return
					// leaves this screen behind the dialog until Confirm opens KPITab and finishes
					// it.
					if(hasUnfinishedPage){
						//提示用户先做KPI
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.GENERAL_WARNING).setMessage(R.string.MEASURE_LIST_MESSAGE)
						.setPositiveButton(R.string.GENERAL_CONFIRM, new AlertDialog.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startKPI();
								finish();
							}
						});
						builder.show();
						return;
					}
				}
				// Nothing to collect and no pending KPI, so go straight to VisitBack in normal
				// mode and close this screen.
				Intent it=new Intent(this,VisitBack.class);
				it.putExtra("normal", true);
				startActivity(it);
				finish();
			}
			
			
		}
	}

	
	/**
	 * Builds one section per order key in the map's iteration order. Any gift order stored under
	 * the same key in presentCallOrders is shown inside the same section.
	 */
	private void initCallOrderViews(){
		int i=0;
		for(String orderKey:callOrders.keySet()){
			CallOrder callOrder=callOrders.get(orderKey);
			PresentCallOrder presentOrder=(PresentCallOrder)CallProcessControl.callProcessModel.presentCallOrders.get(orderKey);
			initOrderContents(callOrder,orderKey,presentOrder);
			// Puts a divider between sections but not after the last one. With three orders, i is
			// 0, 1 and 2; the test 0<2 and 1<2 pass and 2<2 fails, giving two dividers. A single
			// order never gets one.
			if(callOrders.size()>1 && i++<callOrders.size()-1){
				//动态加入底下Devider的view
				addDevider();
			}
		}
	}
	
	private void addDevider(){
		View v=inflater.inflate(R.layout.order_item_devider, null);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		root.addView(v,params);
	}
	
	/**
	 * Each section is tagged with its order key so the next-button handler can find it with
	 * findViewWithTag. Up to four tables are made visible, for normal, gift, return and exchange
	 * products, depending on which arrays are non-null.
	 */
	private void initOrderContents(CallOrder order,String orderkey,PresentCallOrder eventOrder){
		LinearLayout orderContents=(LinearLayout)inflater.inflate(R.layout.ordercontent, null);
		orderContents.setTag(orderkey);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		root.addView(orderContents,params);
		
		String chainName = DBManager.getChainName(order.getChainID());
		String supplyName = DBManager.getSupplyName(order.getSupplyID());
		Log.v("chainName", chainName);
		Log.v("supplyName", supplyName);
		
		deliveryDate=(DateEditText)orderContents.findViewById(R.id.delivery_date);
		deliveryDate.setDateText(DateUtil.getFormatTime(1L, "yyyy-MM-dd"));
		
		Product[] orderProducts=order.getOrderProduct();
		Product[] returnProduct=order.getReturnOrderProduct();
		Product[] exchangeProducts=order.getExchangeOrderProduct();
		Product[] pros = null;
		if(eventOrder != null)
			pros = eventOrder.getOrderProduct();
		// If any of the four product arrays exists, the matching tables are filled. Otherwise only
		// the no_record panel is shown.
		if(orderProducts!=null || returnProduct!=null || exchangeProducts!=null || pros != null){
			ArrayList<String> head = new ArrayList<String>();
			
			if(orderProducts!=null){
				//有采购记录
				orderContents.findViewById(R.id.normal_collect_order_title).setVisibility(View.VISIBLE);
				head.add(getResources().getString(R.string.GENERAL_PRD));
				
				tableView=(MyTableView)orderContents.findViewById(R.id.normal_collect_table_id);
				tableView.setVisibility(View.VISIBLE);

				// Table header is product first, then optional case and bottle columns, so the
				// number of columns depends on the two intent flags.
				if(hasCase){
					head.add(DBManager.getUMOSDescriptionByCode("CS"));
				}
				if(hasBottle){
					head.add(DBManager.getUMOSDescriptionByCode("PC"));
				}
				int len=orderProducts.length;
				int totalCase = 0;
				int totalBottle = 0;
				TableData.RowValue[] rowValues=new TableData.RowValue[len];
				for(int i=0;i<len;i++){
					// Empty quantity strings are skipped when totalling. For rows with orderCase
					// "2", "" and "3", totalCase is 5.
					if(!orderProducts[i].orderCase.equals("")){
						totalCase += AndroidUtils.getIntByString(orderProducts[i].orderCase);
					}
					if(!orderProducts[i].orderBottle.equals("")){
						totalBottle += AndroidUtils.getIntByString(orderProducts[i].orderBottle);
					}
					rowValues[i]=new TableData.RowValue(orderProducts[i]._id,orderProducts[i].getRowValue(false,false,hasCase,hasBottle,false));
				}
				int[] inputType=new int[3];
				inputType[0]=2;
				inputType[1]=2;
				inputType[2]=2;
				TableData tableData=new TableData(head,rowValues,inputType);
				
				tableView.setTableData(tableData,true);
				tableView.setFocusCol(inputType.length);
				((TextView)orderContents.findViewById(R.id.collect_total_case)).setText(String.valueOf(totalCase));
				((TextView)orderContents.findViewById(R.id.collect_total_bottle)).setText(String.valueOf(totalBottle));
			}
			
			// Gift rows come from the PresentCallOrder sharing this order key and are filled by
			// initGiftTableValues.
			if(eventOrder != null){
				//有礼品记录
				initGiftTableValues(orderContents, eventOrder);
			}
			
			if(returnProduct!=null){
				//有退货
				orderContents.findViewById(R.id.return_order_details_title).setVisibility(View.VISIBLE);
				tableView=(MyTableView)orderContents.findViewById(R.id.return_collect_table_id);
				tableView.setVisibility(View.VISIBLE);
				// The header list is reused from the normal table, so it is cleared first to leave
				// only the two return columns.
				head.clear();
				head.add(getResources().getString(R.string.GENERAL_PRD));
				head.add(getResources().getString(R.string.return_bottle_col_name));
				
				int len=returnProduct.length;
				TableData.RowValue[] rowValues=new TableData.RowValue[len];
				for(int i=0;i<len;i++){
					rowValues[i]=new TableData.RowValue(returnProduct[i]._id,returnProduct[i].getReturnRowValue());
				}
				int[] inputType=new int[2];
				inputType[0]=2;
				inputType[1]=2;
				TableData tableData=new TableData(head,rowValues,inputType);
	
				tableView.setTableData(tableData,true);
				tableView.setFocusCol(inputType.length);
			}
			
			if(exchangeProducts!=null){
				//有换货
				orderContents.findViewById(R.id.exchange_order_details_title).setVisibility(View.VISIBLE);
				tableView=(MyTableView)orderContents.findViewById(R.id.exchange_collect_table_id);
				tableView.setVisibility(View.VISIBLE);
				// Cleared again so the exchange table does not inherit the return table's headers.
				head.clear();
				head.add(getResources().getString(R.string.GENERAL_PRD));
				head.add(getResources().getString(R.string.exchange_bottle_col_name));
				
				int len=exchangeProducts.length;
				TableData.RowValue[] rowValues=new TableData.RowValue[len];
				for(int i=0;i<len;i++){
					rowValues[i]=new TableData.RowValue(exchangeProducts[i]._id,exchangeProducts[i].getExchangeRowValue());
				}
				int[] inputType=new int[2];
				inputType[0]=2;
				inputType[1]=2;
				TableData tableData=new TableData(head,rowValues,inputType);
	
				tableView.setTableData(tableData,true);
				tableView.setFocusCol(inputType.length);
			}
		}else{
			LinearLayout noRecord=(LinearLayout)orderContents.findViewById(R.id.no_record);
			noRecord.setVisibility(View.VISIBLE);
		}
		

		// The chosen time is stored as a tag on each spinner, not in a field, because the
		// timeSpinner field is overwritten by every section.
		timeSpinner=(Spinner)orderContents.findViewById(R.id.delivery_time);
		timeSpinner.setOnItemSelectedListener(new MySpinnerItemSelectListener(timeSpinner));
		
		deliveryDate=(DateEditText)orderContents.findViewById(R.id.delivery_date);
		// Default delivery date is the call's start day plus one. Calendar.add rolls over month
		// and year ends.
		Calendar cal=Calendar.getInstance();
		cal.setTime(todayDate);
		cal.add(Calendar.DATE, 1);
		deliveryDate.setDateText(sdf.format(cal.getTime()));
		deliveryDate.setOnClickListener(datesetListener);
		
		
		// Header fields for the section. The order date shown is the raw call start time string.
		Customer customer =CallProcessControl.callProcessModel.selectCustomer;
		DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		((TextView)orderContents.findViewById(R.id.collect_customerName)).setText(customer.customerName);
		((TextView)orderContents.findViewById(R.id.collect_chainDealer)).setText(chainName);
		((TextView)orderContents.findViewById(R.id.collect_supplierDealer)).setText(supplyName);
		((TextView)orderContents.findViewById(R.id.collect_orderDate)).setText(CallProcessControl.callProcessModel.startTime);
		
	}

	/**
	 * Fills the gift table with product, case and bottle columns and shows their totals. Unlike
	 * the normal table, every quantity is passed to getIntByString, including empty ones.
	 */
	private void initGiftTableValues(LinearLayout root, PresentCallOrder order) {
		if(order==null)
			return ;
		Product[] pros = order.getOrderProduct();
		if(pros != null){
			root.findViewById(R.id.gift_order_details_title).setVisibility(View.VISIBLE);
			tableView=(MyTableView)root.findViewById(R.id.mygift_collect_table_id);
			tableView.setVisibility(View.VISIBLE);
			ArrayList<String> head = new ArrayList<String>(3);
			head.add(getResources().getString(R.string.GENERAL_PRD));
			head.add(getResources().getString(R.string.gift_case_col_name));
			head.add(getResources().getString(R.string.gift_bottle_col_name));
			int[] inputType = new int[]{2,2,2};
			int len=pros.length;
			TableData.RowValue[] rowValues=new TableData.RowValue[len];
			int totalCase = 0;
			int totalBottle = 0;
			for(int i=0;i<len;i++){
				totalCase += AndroidUtils.getIntByString(pros[i].orderCase);
				totalBottle += AndroidUtils.getIntByString(pros[i].orderBottle);
				rowValues[i]=new TableData.RowValue(pros[i]._id,new String[]{pros[i].name, pros[i].orderCase, pros[i].orderBottle});
			}
			TableData tableData=new TableData(head,rowValues,inputType);

			tableView.setTableData(tableData,true);
			tableView.setFocusCol(inputType.length);
			((TextView)root.findViewById(R.id.collect_gift_case)).setText(String.valueOf(totalCase));
			((TextView)root.findViewById(R.id.collect_gift_bottle)).setText(String.valueOf(totalBottle));
		}
	}


	@Override
	protected void onStart(){
		Log.v(TAG,"onStart");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		// A quit flag set elsewhere in the call flow closes this screen when it comes back to the
		// foreground.
		if(GlobalInfo.isQuitCall){
			finish();
		}
	}
	/**
	 * update date on screen
	 * @param date
	 */
	private void updateDisplay(String date){	
		// Writes the localized prefix followed by the date into whichever deliveryDate field was
		// bound last.
		String sendData = getString(R.string.COLLECTORDER_SEND_DATE);
		deliveryDate.setText(sendData + date);
	}
	
	/**
	 * Keeps the chosen slot string on the spinner it listens to, so each order section remembers
	 * its own time.
	 */
	class MySpinnerItemSelectListener implements AdapterView.OnItemSelectedListener{
		View spinner;
		
		public MySpinnerItemSelectListener(View v){
			this.spinner=v;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			spinner.setTag(deliverTimes[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	}
	
	/**
	 * Handles both next buttons, the back arrow and the quit button.
	 */
	private View.OnClickListener listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.common_next_id || v.getId() == R.id.right_id){
				boolean isUnqualified=false;
				// Sections are looked up by their order-key tag under R.id.Layout, which rebinds
				// root, deliveryDate and timeSpinner to that section.
				View rootView=CollectOrder.this.findViewById(R.id.Layout);
				String deliveryTimeStr;
				for(String orderkey:callOrders.keySet()){
					root=(LinearLayout) rootView.findViewWithTag(orderkey);
					deliveryDate=(DateEditText)root.findViewById(R.id.delivery_date);
					timeSpinner=(Spinner)root.findViewById(R.id.delivery_time);
					// If the spinner never reported a selection, its tag is null and the first
					// slot is used.
					deliveryTimeStr=deliverTimes[0];
					if(timeSpinner.getTag()!=null){
						deliveryTimeStr=(String)timeSpinner.getTag();
					}
					
					String yyyy_mm_dd = "yyyy-MM-dd";
					// A true result rejects the date. The loop stops at the first rejected order,
					// so orders handled earlier keep the delivery date just written.
					isUnqualified= DateUtil.compareDefferences(deliveryDate.getText().toString(), sdf.format(todayDate),yyyy_mm_dd);
					if(isUnqualified){
						break;
					}else{
						// Stored as the date text, a space, then the slot, such as "...-..
						// 12:00:00", matching the call start time pattern.
						String deliveryTime = deliveryDate.getText().toString()+" "+deliveryTimeStr;
						CallProcessControl.callProcessModel.callOrderMap.get(orderkey).deliveryDate = deliveryTime;
						// A gift order under the same key gets the same delivery time.
						if(CallProcessControl.callProcessModel.presentCallOrders!=null && CallProcessControl.callProcessModel.presentCallOrders.get(orderkey)!=null)
							CallProcessControl.callProcessModel.presentCallOrders.get(orderkey).deliveryDate = deliveryTime;
					}
				}
				if(isUnqualified){
					Toast.makeText(CollectOrder.this, R.string.COLLECT_ORDER_WARNING, Toast.LENGTH_SHORT).show();
				}else{
					
					//需要判断测量列表
					if(CallProcessControl.callProcessModel!=null && CallProcessControl.callProcessModel.hasMeasureList){
						//查询是否已经有未完成的Measure List记录
						boolean hasUnfinishedPage = CallProcessControl.checkKPI();
						// Even after valid dates, an unfinished KPI page blocks moving on. Confirm
						// opens KPITab and finishes this screen.
						if(hasUnfinishedPage){
							//提示用户先做KPI
							AlertDialog.Builder builder = new AlertDialog.Builder(CollectOrder.this);
							builder.setTitle(R.string.GENERAL_WARNING).setMessage(R.string.MEASURE_LIST_MESSAGE)
							.setPositiveButton(R.string.GENERAL_CONFIRM, new AlertDialog.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startKPI();
									finish();
								}
							});
							builder.show();
							
							return;
						}else{
							Intent intent = new Intent(CollectOrder.this, VisitBack.class);
							intent.putExtra("normal", true);
							startActivity(intent);
							// After VisitBack is started, the entry "-2" is set to 2 in
							// measureListCallResults. Unlike the onCreate path, this screen is not
							// finished here.
							CallProcessControl.callProcessModel.measureListCallResults.put("-2", 2);
						}
					}else{
						Intent it=new Intent(CollectOrder.this,VisitBack.class);
						it.putExtra("normal", true);
						startActivity(it);
					}
				}
			}else if(v.getId() == R.id.common_back_id){
				// The back arrow only closes this screen and leaves the call state as it is.
				finish();

			}else if(v.getId() == R.id.left_id){
				// Quitting the call needs confirmation. Both buttons share
				// normalBackDialogListener.
				new AlertDialog.Builder(CollectOrder.this).setMessage(R.string.GENERAL_CONFIRM_BACK)
					.setPositiveButton(R.string.GENERAL_YES, normalBackDialogListener)
					.setNegativeButton(R.string.GENERAL_NO, normalBackDialogListener)
					.show();
			}
		}
	};
	
	/**
	 * Only the positive button acts. CLEAR_TOP with SINGLE_TOP returns to the existing
	 * CustomerDetail and removes the screens above it, then the call state is cleared.
	 */
	private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(DialogInterface.BUTTON_POSITIVE == which){
				Intent intent = new Intent(CollectOrder.this,CustomerDetail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				CallProcessControl.clear();
			}
		}
		
	};
	
	/**
	 * Opens a date picker starting at the field's current date. If the text does not parse as
	 * yyyy-MM-dd, the calendar stays at the current date.
	 */
	public View.OnClickListener datesetListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DateEditText et=(DateEditText)v;
			
			String date=et.getText().toString();
			Calendar cal=Calendar.getInstance();
			try {
				cal.setTime(sdf.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			new DatePickerDialog(CollectOrder.this,	new DateSetListener((View) v),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH)).show();
		}
	};
	
	/**
	 * Records the last selected position in curSeleted.
	 */
	public AdapterView.OnItemSelectedListener itemSelectListener=new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			curSeleted=position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Writes the picked date back into the field it was created for, in the shared yyyy-MM-dd
	 * format so validation can compare it. DatePicker months are zero-based, which matches
	 * Calendar.MONTH.
	 */
	class DateSetListener implements DatePickerDialog.OnDateSetListener {
		View parent;
		
		public DateSetListener(View v) {
			parent=v;
		}
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			dateStr=sdf.format(cal.getTime());
			Log.v("dateStr", dateStr);
			((DateEditText)parent).setText(dateStr);
		}
	}
	
	/**
	 * Joins the non-null values with "_" and drops the trailing separator, so ("A", null, "B")
	 * gives "A_B". If every value is null, or none are passed, lastIndexOf returns -1 and
	 * substring throws StringIndexOutOfBoundsException.
	 */
	public static final String generateOrderKey(String...value){
		StringBuilder orderkey=new StringBuilder("");
		for(String v:value){
			if(v!=null)
				orderkey.append(v).append("_");
		}
		return orderkey.substring(0, orderkey.lastIndexOf("_"));
	}

	/**
	 * 跳转到KPI页面
	 */
	private void startKPI() {
		// KPITab receives the selected customer's measure profile id and customer id.
		Intent kpi = new Intent(CollectOrder.this, KPITab.class);
		kpi.putExtra("profile_id", CallProcessControl.callProcessModel.selectCustomer.measure_profile_id);
		kpi.putExtra("customerID", CallProcessControl.callProcessModel.selectCustomer.customerID);
		startActivity(kpi);
	}

	/**
	 * The hardware back key is ignored, so this screen can only be left through its own buttons.
	 */
	@Override
	public void onBackPressed() {
		return;
	}


	@Override
	protected void onStop() {
		Log.v(TAG,"onStop");
		super.onStop();
	}
	
}
