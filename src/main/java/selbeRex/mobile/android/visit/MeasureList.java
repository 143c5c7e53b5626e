/*
 * Shows the measure lists of the selected customer's measure profile, plus two fixed rows for KPI
 * gathering and ordering, and sends each tap into the call flow held in
 * CallProcessControl.callProcessModel. onCreate resets the selected list to the default and opens
 * KPITab at once. onStart rebuilds the rows each time the screen becomes visible, so status
 * suffixes read from measureListCallResults show work done in the screens it launches. The chosen
 * list is passed by writing selectMeasureListID into the shared model, and onResume closes this
 * screen whenever GlobalInfo.isQuitCall is set.
 */
package selbeRex.mobile.android.visit;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MeasureList extends ListActivity {
	private static final String TAG = "MeasureList";
	public static final String DEFAULT_SELECT_MEASURELISTID = "-1";
	public static final String LIST_DETIAL_NAME = "detailname";
	public static final int NO_MEASURELIST = 22;
	public static final int LIST_STATUS_DEFAULT = 0;
	public static final int LIST_STATUS_UNFINISHED = 1;
	public static final int LIST_STATUS_FINISHED = 2;
	private SimpleAdapter listAdapter;
	private ListView listView;
	/**
	 * IDs of the database rows in display order; row position i below measureListIDs.size() maps
	 * to measureListIDs.get(i), and onListItemClick relies on the two fixed rows coming right
	 * after them.
	 */
	private ArrayList<String> measureListIDs = new ArrayList<String>();
	/**
	 * Cleared by onNewIntent; onCreate only opens KPITab while it is true.
	 */
	boolean isFirstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.measure_list);

		Log.v(TAG, "this is onCreate");

		TextView title = (TextView) findViewById(R.id.commontitle_name_id);
		title.setText(R.string.measure_list_title);

		ImageButton next = (ImageButton) findViewById(R.id.common_next_id);
		next.setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton) findViewById(R.id.common_back_id);
		back.setOnClickListener(clickListener);
		Button rightButton = (Button) findViewById(R.id.right_id);
		rightButton.setText(R.string.measure_list_finish);
		rightButton.setOnClickListener(clickListener);
		Button leftButton = (Button) findViewById(R.id.left_id);
		leftButton.setText(R.string.measure_list_cancel);
		leftButton.setOnClickListener(clickListener);

		if (isFirstLoad) {
			// "-1" is the default measure list, the same value used when the KPI row is tapped.
			CallProcessControl.callProcessModel.selectMeasureListID = DEFAULT_SELECT_MEASURELISTID;
			startKPI();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		isFirstLoad = false;
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "this is onStart");
		super.onStart();
		listView = (ListView) this.getListView();
		// Rebuilt on every onStart so that statuses changed in KPITab or SupplierList show when
		// the user returns.
		setList(getMeasureList());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets a quit set elsewhere in the call flow close this screen when it comes back to the
		// front.
		if (GlobalInfo.isQuitCall) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "this is onDestroy");
	}

	/**
	 * Hardware back is ignored, so leaving goes through the on-screen back button and its
	 * confirmation dialog.
	 */
	@Override
	public void onBackPressed() {
		// do nothing, use back button.
	}

	/**
	 * Builds one row map per measure list plus the KPI and order rows, each holding only the
	 * display text under LIST_DETIAL_NAME. Column 0 of the cursor is the list ID and column 1 its
	 * name, with a "visited" or "unfinished" suffix taken from measureListCallResults. On the
	 * first load of a call every ID is seeded with LIST_STATUS_DEFAULT, so no suffix appears. A
	 * database error is printed and the rows read so far are kept.
	 */
	private List<Map<String, Object>> getMeasureList() {
		LinkedList<Map<String, Object>> measureList = new LinkedList<Map<String, Object>>();
		if (CallProcessControl.callProcessModel == null) {
			finish();
			return measureList;
		}
		HashMap<String, Integer> measureListCallResults = CallProcessControl.callProcessModel.measureListCallResults;
		boolean isFirstLoadMeasureList = CallProcessControl.callProcessModel.isFirstLoadMeasureList;
		try {
			String measure_profile_id = CallProcessControl.callProcessModel.selectCustomer.measure_profile_id;
			// Cleared before reading so positions stay aligned with the rows rebuilt below.
			measureListIDs.clear();
			if (measure_profile_id != null && measure_profile_id.length() > 0) {
				SQLiteCursor cursor = DBManager.getMeasureList(measure_profile_id);
				try {
				while (cursor.moveToNext()) {
					Map<String, Object> map = new HashMap<String, Object>();
					String measureListID = cursor.getString(0);
					measureListIDs.add(measureListID);
					if (isFirstLoadMeasureList) {
						measureListCallResults.put(measureListID, LIST_STATUS_DEFAULT);
					}
					String status = cursor.getString(1);
					if (status == null) {
						// A list with no name is shown with the generic "other" label.
						map.put(LIST_DETIAL_NAME, getString(R.string.measure_list_other));
					} else {
						if (LIST_STATUS_FINISHED == measureListCallResults.get(measureListID)) {
							status += getString(R.string.measure_list_visited);
						} else if (LIST_STATUS_UNFINISHED == measureListCallResults.get(measureListID)) {
							status += getString(R.string.measure_list_unfinished);
						}
						map.put(LIST_DETIAL_NAME, status);
					}
					measureList.add(map);
				}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {// mark first load as done;
			// Runs even when reading fails, so seeding to LIST_STATUS_DEFAULT happens once per
			// call and later loads keep the statuses set by other screens.
			CallProcessControl.callProcessModel.isFirstLoadMeasureList = false;
		}
		int size = measureList.size();
		// kpi and order.
		for (int i = size, j = 1; i < size + 2; i++, j++) {
			Map<String, Object> map = new HashMap<String, Object>();
			String status = "";
			if (i == size) {
				status = getString(R.string.gather_kpi);
			} else if (i == size + 1) {
				status = getString(R.string.gather_order);
			}
			// initialize status;
			if (isFirstLoadMeasureList) {
				measureListCallResults.put("-" + j, LIST_STATUS_DEFAULT);
			}
			if (LIST_STATUS_FINISHED == measureListCallResults.get("-" + j)) {
				status += getString(R.string.measure_list_visited);
			} else if (LIST_STATUS_UNFINISHED == measureListCallResults.get("-" + j)) {
				status += getString(R.string.measure_list_unfinished);
			}
			map.put(LIST_DETIAL_NAME, status);
			measureList.add(map);
		}
		if (measureList.size() <= 1) {
			CallProcessControl.callProcessModel.hasMeasureList = false;
			if (measureList.size() == 1) {
				CallProcessControl.callProcessModel.selectMeasureListID = measureListIDs.get(0);
			}
			Log.v(TAG, "finish.....");
			finish();
			startKPI();
		} else {
			CallProcessControl.callProcessModel.hasMeasureList = true;
		}
		return measureList;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.right_id) {
				if (CallProcessControl.callProcessModel != null) {
					// checkKPI reports whether some KPI page is still unfinished; if so the user
					// is warned and sent back to KPITab instead of ending the visit.
					boolean hasUnfinishedPage = CallProcessControl.checkKPI();

					if (hasUnfinishedPage) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MeasureList.this);
						builder.setTitle(R.string.GENERAL_WARNING)
								.setMessage(R.string.MEASURE_LIST_MESSAGE)
								.setPositiveButton(R.string.GENERAL_CONFIRM, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										MeasureList.this.startKPI();
									}
								});
						builder.show();
					} else {
						Intent intent = new Intent(MeasureList.this, VisitBack.class);
						// Tells VisitBack that the visit ends through the normal finish path.
						intent.putExtra("normal", true);
						MeasureList.this.startActivity(intent);
					}
				}
			} else if (v.getId() == R.id.left_id || v.getId() == R.id.common_back_id) {
				new AlertDialog.Builder(MeasureList.this)
						.setMessage(R.string.GENERAL_CONFIRM_BACK)
						.setPositiveButton(R.string.GENERAL_YES, backDialogListener)
						.setNegativeButton(R.string.GENERAL_NO, backDialogListener)

						.show();
			}

		}
	};
	/**
	 * The positive choice keeps the pending order table; any other choice deletes pending data and
	 * clears the call model. Either way isQuitCall is set so screens of the call close in their
	 * onResume.
	 */
	private DialogInterface.OnClickListener saveDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON1 is the dialog's positive button.
			if (DialogInterface.BUTTON1 == which) {
				CallProcessControl.savePendingOrderTable();
			} else {
				// delete pending data
				CallProcessControl.callProcessModel.deletePendingData();
				// delete data
				CallProcessControl.clear();
			}

			GlobalInfo.isQuitCall = true;
			finish();
		}
	};
	private DialogInterface.OnClickListener backDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON1 == which) {
				// Confirming the back dialog drops the whole call state; the negative button only
				// closes the dialog.
				CallProcessControl.clear();
				MeasureList.this.finish();
			}
		}
	};
	/**
	 * A positive answer asks a second question, whose yes and no are handled by
	 * saveDialogListener.
	 */
	private DialogInterface.OnClickListener homeDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON1 == which) {
				new AlertDialog.Builder(MeasureList.this).setMessage(R.string.GENERAL_BACK_WARNING).setPositiveButton(
						R.string.GENERAL_YES, saveDialogListener).setNegativeButton(R.string.GENERAL_NO,
						saveDialogListener).show();
			}
		}
	};

	/**
	 * Opens KPITab for the current customer, passing its measure profile ID and customer ID as
	 * extras; the chosen measure list is read from selectMeasureListID.
	 */
	private void startKPI() {
		Intent intent = new Intent(this, KPITab.class);
		intent.putExtra("profile_id", CallProcessControl.callProcessModel.selectCustomer.measure_profile_id);
		intent.putExtra("customerID", CallProcessControl.callProcessModel.selectCustomer.customerID);
		startActivity(intent);
	}

	public void setList(List<Map<String, Object>> measureList) {
		// Maps the single LIST_DETIAL_NAME value of each row into the list_detail_name view of the
		// row layout.
		listAdapter = new SimpleAdapter(this, measureList, R.layout.measure_list_row, new String[] { LIST_DETIAL_NAME },
				new int[] { R.id.list_detail_name });
		listAdapter.notifyDataSetChanged();
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Log.v(TAG, "position = " + position + " id = " + id + " measureListIDs " + measureListIDs.size());

		// Positions past the measure lists are the two fixed rows appended by getMeasureList.
		if (position >= measureListIDs.size()) {
			if (position == measureListIDs.size()) {
				// start kpi with the default measure list.
				CallProcessControl.callProcessModel.selectMeasureListID = DEFAULT_SELECT_MEASURELISTID;
				startKPI();
			} else if (position == measureListIDs.size() + 1) {
				// start measure order activity.
				Intent intent = new Intent(this, SupplierList.class);
				startActivity(intent);
			}
		} else {
			// start kpi and measure.
			String measureListID = measureListIDs.get(position);
			// KPITab is started without extras here; it reads the chosen list from the shared
			// model.
			CallProcessControl.callProcessModel.selectMeasureListID = measureListID;
			Log.v(TAG, "measureListID " + measureListID);
			Intent intent2 = new Intent(this, KPITab.class);
			startActivity(intent2);

		}

	}
}
