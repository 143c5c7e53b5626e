/*
 * Shows one summary block per collected call order for the current visit, lets the user pick a
 * delivery date and time for each, and then moves on to the visit wrap-up screen. onCreate reads
 * the shared CallProcessControl.callProcessModel, inflates one tagged layout per entry of
 * callOrderMap and fills its product tables and totals. The next handler later finds each block
 * again by that tag, checks the chosen date against the visit start and writes the date-time
 * string back into the matching CallOrder, and into the PresentCallOrder with the same key if
 * there is one. When there are no orders, or before leaving, an unfinished measure list is sent to
 * the KPI screen instead.
 */
package selbeRex.mobile.android.visit.sp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import selbeRex.mobile.android.visit.VisitBack;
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

public class CollectOrder extends Activity {
	private static final String TAG = "CollectOrder";
	private String dateStr = "";
	/**
	 * Spinner positions index this array directly; a spinner never selected leaves its tag null,
	 * so index 0 is used as the default time.
	 */
	private String[] deliverTimes = { "10:00:00", "12:00:00", "16:00:00" };
	/**
	 * Shared by the date field, the picker listener and the next-step check, so every delivery
	 * date is read and written in this one day-only format.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private MyTableView tableView;
	/**
	 * Set from the launching Intent; they decide whether the normal order table gets a case
	 * column, a bottle column, both or neither.
	 */
	boolean hasCase;
	boolean hasBottle;
	private int curSeleted;
	private Spinner timeSpinner;
	/**
	 * Visit start time parsed in onCreate; the default delivery date is the day after it, and
	 * entered dates are checked against it.
	 */
	private Date todayDate;
	private DateEditText deliveryDate;
	private LinearLayout root;
	LayoutInflater inflater;
	/**
	 * Same map object as callProcessModel.callOrderMap; its keys are also the view tags of the
	 * per-order layouts.
	 */
	Map<String, CallOrder> callOrders;
	private CallOrder callOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme_Default);
		setContentView(R.layout.collectorder);
		Log.i(TAG, "onCreate");
		inflater = getLayoutInflater();
		Intent intent = this.getIntent();
		hasCase = intent.getBooleanExtra("hasCase", false);
		hasBottle = intent.getBooleanExtra("hasBottle", false);
		root = (LinearLayout) findViewById(R.id.root);

		// Without an active visit model nothing can be shown, so the screen closes at once.
		if (CallProcessControl.callProcessModel == null) {
			finish();
		} else {
			((TextView) findViewById(R.id.commontitle_name_id))
					.setText(R.string.collect_order_title);
			ImageButton next = (ImageButton) findViewById(R.id.common_back_id);
			next.setOnClickListener(listener);
			ImageButton back = (ImageButton) findViewById(R.id.common_next_id);
			back.setOnClickListener(listener);
			Button rightBtn = (Button) findViewById(R.id.right_id);
			rightBtn.setText(R.string.GENERAL_NEXT);
			rightBtn.setOnClickListener(listener);
			Button leftBtn = (Button) findViewById(R.id.left_id);
			leftBtn.setText(R.string.GENERAL_QUIT);
			leftBtn.setOnClickListener(listener);

			// todayDate has to be set before initCallOrderViews, since initOrderContents feeds it
			// to Calendar.setTime to build the default delivery date.
			callOrders = CallProcessControl.callProcessModel.callOrderMap;
			if (callOrders.size() > 0) {
				SimpleDateFormat sdf2 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					todayDate = sdf2
							.parse(CallProcessControl.callProcessModel.startTime);
				} catch (ParseException e) {
					// A startTime that does not match the pattern falls back to the current time
					// instead of leaving todayDate null.
					todayDate = new Date();
					e.printStackTrace();
				}
				initCallOrderViews();

			} else {
				if (CallProcessControl.callProcessModel != null) {
					if (CallProcessControl.callProcessModel.hasMeasureList) {
						boolean hasUnfinishedPage = CallProcessControl
								.checkKPI();
						if (hasUnfinishedPage) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setTitle(R.string.GENERAL_WARNING)
									.setMessage(R.string.MEASURE_LIST_MESSAGE)
									.setPositiveButton(
											R.string.GENERAL_CONFIRM,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													startKPI();
													CollectOrder.this.finish();
												}
											});
							builder.show();
							// Returning here keeps the activity open behind the dialog; it only
							// closes after the user confirms and the KPI screen has been started.
							return;
						}
					}
				}
				Intent nextIntent = new Intent(this, VisitBack.class);
				nextIntent.putExtra("normal", true);
				this.startActivity(nextIntent);
				this.finish();
			}
		}
	}

	/**
	 * Builds the blocks in the map's key-set order, so their on-screen order follows whatever
	 * order that map iterates in.
	 */
	private void initCallOrderViews() {
		int i = 0;
		for (final String orderKey : callOrders.keySet()) {
			initOrderContents(callOrders.get(orderKey), orderKey,
					(PresentCallOrder)CallProcessControl.callProcessModel.presentCallOrders
							.get(orderKey));
			Log.v(TAG,
					"gift order invisibility:"
							+ ((findViewById(R.id.mygift_collect_table_id)
									.getVisibility() == View.VISIBLE) ? "true"
									: "false"));
			// The counter is only bumped when there are two or more orders, and a divider goes
			// after every block but the last; with three orders, i runs 0 and 1 (dividers added)
			// then 2 (none).
			if (callOrders.size() > 1 && i++ < callOrders.size() - 1) {
				addDevider();
			}
			// tableView only ever points at the last table built for one order, so it is cleared
			// before the next order's block is built.
			if (tableView != null) {
				tableView = null;
			}
		}

	}

	private void addDevider() {
		View v = inflater.inflate(R.layout.order_item_devider, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		root.addView(v, layoutParams);

	}

	/**
	 * Each block gets its own inflated layout, tagged with the order key so the click handler can
	 * find it again with findViewWithTag.
	 */
	private void initOrderContents(CallOrder order, String orderkey,
			PresentCallOrder presentOrder) {
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.ordercontent, null);
		layout.setTag(orderkey);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		root.addView(layout, layoutParams);

		String chainName = DBManager.getChainName(order.getChainID());
		String supplyName = DBManager.getSupplyName(order.getSupplyID());
		Log.v("chainName", chainName);
		Log.v("supplyName", supplyName);
		deliveryDate = (DateEditText) layout.findViewById(R.id.delivery_date);
		deliveryDate.setDateText(DateUtil.getFormatTime(1L, "yyyy-MM-dd"));

		Product[] orderProducts = order.getOrderProduct();
		Product[] returnProduct = order.getReturnOrderProduct();
		Product[] exchangeProducts = order.getExchangeOrderProduct();
		Product[] giftProducts = null;
		if (presentOrder != null) {
			giftProducts = presentOrder.getOrderProduct();
		}

		// Only when all four product arrays are null is the "no record" note shown; an order with
		// any one of them gets tables instead.
		if (orderProducts == null && returnProduct == null
				&& exchangeProducts == null && giftProducts == null) {
			LinearLayout notes = (LinearLayout) layout
					.findViewById(R.id.no_record);
			notes.setVisibility(View.VISIBLE);
		} else {
			ArrayList<String> heads = new ArrayList<String>();
			int len;
			int[] inputType;
			TableData.RowValue[] rowValues;
			// Normal order table: a product column, then an optional case column and an optional
			// bottle column from the UMOS descriptions, while the case and bottle totals are
			// summed row by row.
			if (orderProducts != null) {
				layout.findViewById(R.id.normal_collect_order_title)
						.setVisibility(View.VISIBLE);
				heads.add(getResources().getString(R.string.GENERAL_PRD));
				tableView = (MyTableView) layout
						.findViewById(R.id.normal_collect_table_id);
				tableView.setVisibility(View.VISIBLE);

				if (hasCase) {
					heads.add(DBManager.getUMOSDescriptionByCode("CS"));
				}
				if (hasBottle) {
					heads.add(DBManager.getUMOSDescriptionByCode("PC"));
				}

				len = orderProducts.length;
				rowValues = new TableData.RowValue[len];
				int totalCase = 0;
				int totalBottle = 0;
				for (int i = 0; i < len; i++) {
					// Empty quantity strings are skipped before parsing; for example case values
					// "2", "" and "3" give a total of 5.
					if (!orderProducts[i].orderCase.equals("")) {
						totalCase += AndroidUtils
								.getIntByString(orderProducts[i].orderCase);
					}
					if (!orderProducts[i].orderBottle.equals("")) {
						totalBottle += AndroidUtils
								.getIntByString(orderProducts[i].orderBottle);
					}
					rowValues[i] = new TableData.RowValue(
							orderProducts[i]._id,
							orderProducts[i].getRowValue(false, false, hasCase,
									hasBottle, false));
				}
				// The input-type array always has three entries, whichever optional columns were
				// added to heads.
				inputType = new int[] { 2, 2, 2 };

				TableData tableData = new TableData(heads, rowValues, inputType);
				tableView.setTableData(tableData, true);
				tableView.setFocusCol(inputType.length);
				((TextView) layout.findViewById(R.id.collect_total_case))
						.setText(String.valueOf(totalCase));
				((TextView) layout.findViewById(R.id.collect_total_bottle))
						.setText(String.valueOf(totalBottle));
			}
			// The gift table is built from the PresentCallOrder stored under the same key, so gift
			// items show inside the same block.
			if (presentOrder != null) {
				initGiftTableValues(layout, presentOrder);
			}

			if (returnProduct != null) {
				layout.findViewById(R.id.return_order_details_title)
						.setVisibility(View.VISIBLE);
				tableView = (MyTableView) layout
						.findViewById(R.id.return_collect_table_id);
				tableView.setVisibility(View.VISIBLE);
				// heads is reused from the normal table, so it is cleared before the return
				// table's two headers are added.
				heads.clear();
				heads.add(getResources().getString(R.string.GENERAL_PRD));
				heads.add(getResources().getString(
						R.string.return_bottle_col_name));
				len = returnProduct.length;
				rowValues = new TableData.RowValue[len];
				for (int i = 0; i < len; i++)
					rowValues[i] = new TableData.RowValue(returnProduct[i]._id,
							returnProduct[i].getReturnRowValue());
				inputType = new int[] { 2, 2 };

				TableData tableData = new TableData(heads, rowValues, inputType);
				tableView.setTableData(tableData, true);
				tableView.setFocusCol(inputType.length);
			}
			if (exchangeProducts != null) {
				layout.findViewById(R.id.exchange_order_details_title)
						.setVisibility(View.VISIBLE);
				tableView = (MyTableView) layout
						.findViewById(R.id.exchange_collect_table_id);
				tableView.setVisibility(View.VISIBLE);
				// Same reuse of heads for the exchange table: cleared, then product and
				// exchange-bottle headers.
				heads.clear();
				heads.add(getResources().getString(R.string.GENERAL_PRD));
				heads.add(getResources().getString(
						R.string.exchange_bottle_col_name));
				len = exchangeProducts.length;
				rowValues = new TableData.RowValue[len];
				for (int i = 0; i < len; i++)
					rowValues[i] = new TableData.RowValue(
							exchangeProducts[i]._id,
							exchangeProducts[i].getExchangeRowValue());
				inputType = new int[] { 2, 2 };

				TableData tableData = new TableData(heads, rowValues, inputType);
				tableView.setTableData(tableData, true);
				tableView.setFocusCol(inputType.length);
			}
		}

		timeSpinner = (Spinner) layout.findViewById(R.id.delivery_time);
		timeSpinner.setOnItemSelectedListener(new MySpinnerItemSelectListener(
				timeSpinner));
		deliveryDate = (DateEditText) layout.findViewById(R.id.delivery_date);
		// Default delivery date is one day after the visit start; Calendar.add rolls over, so a
		// start on the last day of a month gives the first of the next month.
		Calendar cal = Calendar.getInstance();
		cal.setTime(todayDate);
		cal.add(Calendar.DATE, 1);
		deliveryDate.setDateText(sdf.format(cal.getTime()));
		// Tapping the date field opens a date picker instead of free text entry.
		deliveryDate.setOnClickListener(datesetListener);
		Customer customer = CallProcessControl.callProcessModel.selectCustomer;
		DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		((TextView) layout.findViewById(R.id.collect_customerName))
				.setText(customer.customerName);
		((TextView) layout.findViewById(R.id.collect_chainDealer))
				.setText(chainName);
		((TextView) layout.findViewById(R.id.collect_supplierDealer))
				.setText(supplyName);
		((TextView) layout.findViewById(R.id.collect_orderDate))
				.setText(CallProcessControl.callProcessModel.startTime);
	}

	/**
	 * Builds the gift table with fixed product, case and bottle columns; unlike the normal table,
	 * every case and bottle string goes through getIntByString without an empty check.
	 */
	private void initGiftTableValues(LinearLayout layout,
			PresentCallOrder callorder) {
		if (callorder == null) {
			return;
		}
		Product[] orderPros = callorder.getOrderProduct();
		if (orderPros != null) {
			layout.findViewById(R.id.gift_order_details_title).setVisibility(
					View.VISIBLE);
			tableView = (MyTableView) layout
					.findViewById(R.id.mygift_collect_table_id);
			tableView.setVisibility(View.VISIBLE);
			ArrayList<String> heads = new ArrayList<String>(3);
			heads.add(getResources().getString(R.string.GENERAL_PRD));
			heads.add(getResources().getString(R.string.gift_case_col_name));
			heads.add(getResources().getString(R.string.gift_bottle_col_name));
			int[] inputType = new int[] { 2, 2, 2 };
			int len = orderPros.length;
			TableData.RowValue[] rowValues = new TableData.RowValue[len];
			String[] tmp;
			int totalCase = 0;
			int totalBottle = 0;
			for (int i = 0; i < len; i++) {
				totalCase += AndroidUtils.getIntByString(orderPros[i].orderCase);
				totalBottle += AndroidUtils
						.getIntByString(orderPros[i].orderBottle);
				tmp = new String[] { orderPros[i].name,
						orderPros[i].orderCase, orderPros[i].orderBottle };
				rowValues[i] = new TableData.RowValue(orderPros[i]._id, tmp);
			}
			TableData tableData = new TableData(heads, rowValues, inputType);
			tableView.setTableData(tableData, true);
			tableView.setFocusCol(inputType.length);
			((TextView) layout.findViewById(R.id.collect_gift_case))
					.setText(String.valueOf(totalCase));
			((TextView) layout.findViewById(R.id.collect_gift_bottle))
					.setText(String.valueOf(totalBottle));
		}
	}

	/**
	 * Shared by both header image buttons and both footer buttons; the view id decides whether to
	 * validate and go on, close, or ask to quit the call.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.common_next_id || v.getId() == R.id.right_id) {
				View view = CollectOrder.this.findViewById(R.id.Layout);
				boolean timeError = false;
				// For every order, the block's date and time are combined into one "yyyy-MM-dd
				// HH:mm:ss" string; the loop stops at the first date that fails, so orders handled
				// before it already hold their new delivery date.
				for (String orderkey : callOrders.keySet()) {
					// The root, deliveryDate and timeSpinner fields are reassigned here to the
					// views of the order currently being checked.
					root = (LinearLayout) view.findViewWithTag(orderkey);
					deliveryDate = (DateEditText) root
							.findViewById(R.id.delivery_date);
					timeSpinner = (Spinner) root.findViewById(R.id.delivery_time);
					String time = deliverTimes[0];
					if (timeSpinner.getTag() != null) {
						time = (String) timeSpinner.getTag();
					}
					String format = "yyyy-MM-dd";
					// The entered date and the visit start are compared as day-only strings; a
					// true result marks the date unqualified and triggers the warning toast.
					boolean unqualified = DateUtil.compareDefferences(
							deliveryDate.getText().toString(),
							sdf.format(todayDate), format);
					if (unqualified) {
						timeError = true;
						break;
					} else {
						String deliveryTime = deliveryDate.getText().toString()
								+ " " + time;
						CallProcessControl.callProcessModel.callOrderMap
								.get(orderkey).deliveryDate = deliveryTime;
						if (CallProcessControl.callProcessModel.presentCallOrders != null
								&& CallProcessControl.callProcessModel.presentCallOrders
										.get(orderkey) != null) {
							CallProcessControl.callProcessModel.presentCallOrders
									.get(orderkey).deliveryDate = deliveryTime;
						}
					}
				}
				if (timeError) {
					Toast.makeText(CollectOrder.this,
							R.string.COLLECT_ORDER_WARNING, Toast.LENGTH_SHORT)
							.show();
				} else {
					// With a measure list, an unfinished KPI page sends the user to the KPI
					// screen; otherwise VisitBack starts and measureListCallResults gets an entry
					// before returning.
					if (CallProcessControl.callProcessModel != null) {
						if (CallProcessControl.callProcessModel.hasMeasureList) {
							boolean hasUnfinishedPage = CallProcessControl
									.checkKPI();
							if (hasUnfinishedPage) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										CollectOrder.this);
								builder.setTitle(R.string.GENERAL_WARNING)
										.setMessage(
												R.string.MEASURE_LIST_MESSAGE)
										.setPositiveButton(
												R.string.GENERAL_CONFIRM,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														startKPI();
														CollectOrder.this
																.finish();
													}
												});
								builder.show();
								return;
							} else {
								Intent intent = new Intent(CollectOrder.this,
										VisitBack.class);
								intent.putExtra("normal", true);
								startActivity(intent);
								CallProcessControl.callProcessModel.measureListCallResults
										.put("-2", 2);
								return;
							}
						}
					}
					Intent intent = new Intent(CollectOrder.this,
							VisitBack.class);
					intent.putExtra("normal", true);
					startActivity(intent);

				}
			} else if (v.getId() == R.id.common_back_id) {
				// The header back button closes without saving; the footer quit button asks for
				// confirmation first.
				finish();
			} else if (v.getId() == R.id.left_id) {
				new AlertDialog.Builder(CollectOrder.this)
						.setMessage(R.string.GENERAL_CONFIRM_BACK)
						.setPositiveButton(R.string.GENERAL_YES,
								normalBackDialogListener)
						.setNegativeButton(R.string.GENERAL_NO,
								normalBackDialogListener).show();
			}
		}
	};

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		// A call quit elsewhere in the app closes this screen as soon as it comes back to the
		// foreground.
		if (GlobalInfo.isQuitCall) {
			this.finish();
		}
	}

	private void updateDisplay(String date) {
		String sendData = this.getString(R.string.COLLECTORDER_SEND_DATE);
		deliveryDate.setText(new StringBuilder(sendData).append(date).toString());
	}

	/**
	 * Hands the KPI screen the selected customer's measure profile id and customer id.
	 */
	private void startKPI() {
		Intent intent = new Intent(this, KPITab.class);
		intent.putExtra("profile_id",
				CallProcessControl.callProcessModel.selectCustomer.measure_profile_id);
		intent.putExtra("customerID",
				CallProcessControl.callProcessModel.selectCustomer.customerID);
		startActivity(intent);
	}

	/**
	 * The picker opens on the date already in the field; if the text does not parse, the Calendar
	 * keeps the current time, so the picker opens on today.
	 */
	public View.OnClickListener datesetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DateEditText dateEditText = (DateEditText) v;
			String date = dateEditText.getText().toString();
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(sdf.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			new DatePickerDialog(CollectOrder.this, new DateSetListener(v),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE)).show();

		}

	};

	/**
	 * Keeps the clicked date field so the chosen date is written back to that field, not to
	 * whichever field deliveryDate last pointed at.
	 */
	class DateSetListener implements DatePickerDialog.OnDateSetListener {
		View parent;

		public DateSetListener(View parent) {
			this.parent = parent;
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			// DatePicker months are zero-based, the same as Calendar.MONTH, so monthOfYear can be
			// set without adjusting it.
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DATE, dayOfMonth);
			dateStr = sdf.format(cal.getTime());
			Log.v("dateStr", dateStr);
			((DateEditText) parent).setText(dateStr);
		}

	}

	public AdapterView.OnItemSelectedListener itemSelectListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			curSeleted = position;
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts: it returns to CustomerDetail, clearing the activities
			// above it and reusing that instance, then clears the call state. The negative button
			// just dismisses the dialog.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				Intent intent = new Intent(CollectOrder.this,
						CustomerDetail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				CallProcessControl.clear();
			}
		}
	};

	/**
	 * Records the chosen time on the spinner itself as its tag, which is where the next handler
	 * reads it from.
	 */
	class MySpinnerItemSelectListener implements
			android.widget.AdapterView.OnItemSelectedListener {
		View spinner;

		public MySpinnerItemSelectListener(View spinner) {
			this.spinner = spinner;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view,
				int position, long id) {
			spinner.setTag(deliverTimes[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {

		}

	}

	/**
	 * The hardware back key is ignored; the screen is left only through its own buttons.
	 */
	@Override
	public void onBackPressed() {

	}

	// Joins the non-null parts with "_"
	public final static String generateOrderKey(String... value) {
		// A part given as an empty string still adds a separator, and with no non-null parts
		// lastIndexOf returns -1, so substring throws StringIndexOutOfBoundsException.
		StringBuilder orderkey = new StringBuilder("");
		for (String v : value) {
			if (v != null) {
				orderkey.append(v).append("_");
			}
		}
		// Only the trailing separator is cut off; for example ("A", null, "B") builds "A_B_" and
		// returns "A_B".
		return orderkey.substring(0, orderkey.lastIndexOf("_"));
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
	}

}
