/*
 * Lists the measure lists of the selected customer's measure profile, followed by an extra
 * collection-activity row, and opens KPITab for whichever row is chosen. Each row's label gets a
 * visited or unfinished suffix taken from callProcessModel.measureListCallResults. onStart
 * rebuilds the list every time the screen becomes visible, so statuses changed elsewhere show up
 * on return. When only one row exists, the screen skips itself and goes straight to KPITab. The
 * shared CallProcessControl state carries the selected list id and the statuses between this
 * screen and the screens it opens.
 */
package selbeRex.mobile.android.visit.sp;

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
import selbeRex.mobile.android.visit.VisitBack;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 相同客户多拜访列表
 *
 */
public class MeasureList extends ListActivity
{

	private static final String TAG = "MeasureList";
	/*
	 * 数据结构：0：默认 1：正在拜访 2：拜访完成
	 */
	public static final int LIST_STATUS_DEFAULT = 0;
	/**
	 * Status values stored in measureListCallResults; they decide the suffix shown after a row
	 * name.
	 */
	public static final int LIST_STATUS_FINISHED = 2;
	public static final int LIST_STATUS_UNFINISHED = 1;
	public static final String LIST_DETIAL_NAME = "detailname";
	/**
	 * List id used when the collection-activity row is chosen instead of a real measure list.
	 */
	public static final String DEFAULT_SELECT_MEASURELISTID = "-1";
	public static final int NO_MEASURELIST = 22;
	private SimpleAdapter listAdapter;
	private ListView listView;
	/**
	 * Ids of the database rows in list order. Position i of the list view maps to index i here for
	 * every i below its size.
	 */
	private ArrayList<String> measureListIDs = new ArrayList<String>();
	boolean isFirstLoad = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.measure_list);
		Log.v(TAG, "this is onCreate");
		
		TextView title = (TextView) findViewById(R.id.commontitle_name_id);
		title.setText(R.string.measure_list_title);
		ImageButton rightImageButton = (ImageButton) findViewById(R.id.common_next_id);
		rightImageButton.setVisibility(View.INVISIBLE);

		ImageButton backImageButton = (ImageButton) findViewById(R.id.common_back_id);
		backImageButton.setOnClickListener(clickListener);
		
		Button rightTextButton = (Button) findViewById(R.id.right_id);
		rightTextButton.setText(R.string.measure_list_finish);
		rightTextButton.setOnClickListener(clickListener);	
		
		Button left = (Button) findViewById(R.id.left_id);
		left.setText(R.string.measure_list_cancel);
		left.setOnClickListener(clickListener);
		
	}	
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Marks a re-delivered intent; onStart still rebuilds the list in either case.
		isFirstLoad = false;
	}

	@Override
	protected void onStart()
	{
		Log.v(TAG, "this is onStart");
		super.onStart();
		listView = getListView();
		// Runs on every start rather than only in onCreate, so status suffixes are refreshed after
		// KPITab returns.
		setList(getMeasureList());
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			
			if (v.getId() == R.id.right_id)
			{
				//右边KPI
				if (CallProcessControl.callProcessModel!=null) 
				{
					// When pages are still unfinished, the user must confirm before KPITab is
					// opened. Otherwise VisitBack is opened with the normal flag. Nothing happens
					// at all when no call process is active.
					boolean hasUnfinishedPage = CallProcessControl.checkKPI();
					if(hasUnfinishedPage)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(MeasureList.this);
						builder.setTitle(R.string.GENERAL_WARNING)
						.setMessage(R.string.MEASURE_LIST_MESSAGE)
						.setPositiveButton(R.string.GENERAL_CONFIRM, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								startKPI();
							}
						});
						builder.show();
					}else
					{
						Intent intent = new Intent(MeasureList.this,VisitBack.class);
						intent.putExtra("normal", true);
						startActivity(intent);
					}
				}
				
			}else if(v.getId() == R.id.left_id||v.getId()==R.id.common_back_id)
			{
				//左边取消
				new AlertDialog.Builder(MeasureList.this)
				.setMessage(R.string.GENERAL_CONFIRM_BACK)
				.setPositiveButton(R.string.GENERAL_YES, backDialogListener)
				.setNegativeButton(R.string.GENERAL_NO, backDialogListener)
				.show();
			}
			
		}
	};
	
	private DialogInterface.OnClickListener saveDialogListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which)
		{
			// Either way the visit is ended: the positive button keeps the pending order, the
			// negative one deletes the pending data. The isQuitCall flag then makes onResume
			// finish this screen whenever it is resumed again.
			if(DialogInterface.BUTTON_POSITIVE == which){
				CallProcessControl.savePendingOrderTable();
			}else{
				CallProcessControl.callProcessModel.deletePendingData();
				CallProcessControl.clear();
			}
			GlobalInfo.isQuitCall = true;
			finish();
		}
	};
	
	/**
	 * Only the positive button clears the call process and leaves; the negative button just closes
	 * the dialog.
	 */
	private DialogInterface.OnClickListener backDialogListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which)
		{
			if(DialogInterface.BUTTON_POSITIVE == which){
				CallProcessControl.clear();
				finish();
			}
		}
	};
	
	/**
	 * Confirming here leads to a second dialog that decides whether pending data is saved or
	 * deleted.
	 */
	private DialogInterface.OnClickListener homeDialogListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which)
		{
			if(DialogInterface.BUTTON_POSITIVE == which){
				new AlertDialog.Builder(MeasureList.this)
				.setMessage(R.string.GENERAL_BACK_WARNING)
				.setPositiveButton(R.string.GENERAL_YES, saveDialogListener)
				.setNegativeButton(R.string.GENERAL_NO, saveDialogListener)
				.show();
			}
		}
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Set by saveDialogListener when a visit is quit, so this screen closes instead of showing
		// again.
		if(GlobalInfo.isQuitCall){
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.v(TAG, "this is onDestroy");
	}
	
	/**
	 * The hardware back key is ignored, so leaving only goes through the confirmation behind the
	 * back and cancel buttons.
	 */
	public void onBackPressed()
	{
		
	};
	
	private List<Map<String, Object>> getMeasureList()
	{
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		
		// Suffix for the keys of the extra rows in measureListCallResults; the first extra row is
		// keyed "-1".
		int j = 1;
		if (null != CallProcessControl.callProcessModel)
		{
			HashMap<String, Integer> measureListCallResults = CallProcessControl.callProcessModel.measureListCallResults;
			// Copied before the finally block clears the model flag, so default statuses are
			// seeded once per call process, and the extra rows below still see the original value.
			boolean isFirstLoadMeasureList=CallProcessControl.callProcessModel.isFirstLoadMeasureList;
			try
			{
				String measure_profile_id = CallProcessControl.callProcessModel.selectCustomer.measure_profile_id;
				measureListIDs.clear();
				if (null != measure_profile_id && measure_profile_id.length() > 0)
				{
					//1.添加拜访列表
					SQLiteCursor cursor = DBManager.getMeasureList(measure_profile_id);
					try {
					
					while (cursor.moveToNext())
					{
						Map<String, Object> row = new HashMap<String, Object>();
						String measureListId = cursor.getString(0);
						// The id is stored before the name check, so rows with a null name still
						// keep measureListIDs aligned with the list positions.
						measureListIDs.add(measureListId);
							//控制拜访状态
						if (isFirstLoadMeasureList)
						{
							measureListCallResults.put(measureListId, selbeRex.mobile.android.visit.sp.MeasureList.LIST_STATUS_DEFAULT);
						}
						String name = cursor.getString(1);
						if (null == name)
						{
							// A null name gets the generic "other" label and no status suffix.
							row.put(LIST_DETIAL_NAME, getString(R.string.measure_list_other));
						} else
						{
							if (selbeRex.mobile.android.visit.sp.MeasureList.LIST_STATUS_FINISHED == measureListCallResults.get(measureListId))
							{
								name = name + getString(R.string.measure_list_visited);
							} else if (selbeRex.mobile.android.visit.sp.MeasureList.LIST_STATUS_UNFINISHED == measureListCallResults.get(measureListId))
							{
								name = name + getString(R.string.measure_list_unfinished);
							}
							row.put(LIST_DETIAL_NAME, name);
						}
						list.add(row);
					}
					} finally {
						cursor.close();
					}
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally 
			{
				CallProcessControl.callProcessModel.isFirstLoadMeasureList=false;
			}
			
			//2.添加采集活动
			int size = list.size();
			// With this bound the loop runs once, with i equal to size, appending only the
			// collection-activity row under key "-1".
			for (int i = size; i< size
					+ 1; i++)
			{
				Map<String, Object> cprRow = new HashMap<String, Object>();
				String value = "";
				if (i==size)
				{
					value = getString(R.string.gather_kpi);
				}else if (i==size+1) {
					value = getString(R.string.gather_order);
				}
				
				if (isFirstLoadMeasureList)
				{
					measureListCallResults.put("-" + j, selbeRex.mobile.android.visit.sp.MeasureList.LIST_STATUS_DEFAULT);
				}
				if (selbeRex.mobile.android.visit.sp.MeasureList.LIST_STATUS_FINISHED == measureListCallResults.get("-" + j))
				{
					value = value + getString(R.string.measure_list_visited);
				} else if (selbeRex.mobile.android.visit.sp.MeasureList.LIST_STATUS_UNFINISHED == measureListCallResults.get("-" + j))
				{
					value = value + getString(R.string.measure_list_unfinished);
				}
				cprRow.put(LIST_DETIAL_NAME, value);
				list.add(cprRow);
				j++;
			}
			// Because one extra row is always added, a size of 1 means the profile gave no measure
			// lists. Example: zero database rows gives one row, the id "-1", and a direct jump to
			// KPITab. The screen is marked as not having a measure list and finishes itself.
			if(list.size() <= 1){
				//如果拜访列表的个数只有1个的时候，也跳转到下一个页面。
				//该流程不再走拜访列表界面
				CallProcessControl.callProcessModel.hasMeasureList = false;
				if(list.size() == 1){
					if (measureListIDs.size() > 0) 
					{
						CallProcessControl.callProcessModel.selectMeasureListID = measureListIDs.get(0);
					}else {
						CallProcessControl.callProcessModel.selectMeasureListID = "-1";
					}
				}
				Log.v(TAG, "finish.....");
				super.finish();
				//直接进入采集活动
				startKPI();
			}else {
				CallProcessControl.callProcessModel.hasMeasureList = true;
			}
		}else {
			// Without an active call process there is nothing to list, so the screen closes and an
			// empty list is returned.
			super.finish();
		}
		
		return list;
	}	

	private void startKPI()
	{
		// Reads the selected customer from callProcessModel, so it must only be called while a
		// call process is active.
		Intent intent = new Intent(MeasureList.this, KPITab.class);
		intent.putExtra("profile_id", CallProcessControl.callProcessModel.selectCustomer.measure_profile_id);
		intent.putExtra("customerID", CallProcessControl.callProcessModel.selectCustomer.customerID);
		startActivity(intent);
	}
	
	public void setList(List<Map<String, Object>> list)
	{
		// Each row map supplies only the detail-name key, which is bound to the single text view
		// of the row layout.
		listAdapter = new SimpleAdapter(this, list, R.layout.measure_list_row,
				                        new String[] { LIST_DETIAL_NAME }, 
				                        new int[] { R.id.list_detail_name });
		listAdapter.notifyDataSetChanged();
		listView.setAdapter(listAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{			
		Log.v(TAG, "position = " + position  + " id = " + id + " measureListIDs " + measureListIDs.size());
		// Positions below the id count are measure lists. With 3 lists, positions 0 to 2 open
		// those lists and position 3 is the collection activity.
		if(position >= measureListIDs.size()) //点击是综合活动
		{
			if (position == measureListIDs.size())
			{
				//采集活动
				CallProcessControl.callProcessModel.selectMeasureListID = DEFAULT_SELECT_MEASURELISTID;
				startKPI();
			} else if (position==measureListIDs.size()+1) {
				//订货
				Intent intent = new Intent(this, SupplierList.class);//供应商列表
				startActivity(intent);
			}
			return ;
		}
			
		
		
		// The chosen id is stored in the shared model for KPITab to read, rather than being passed
		// as an intent extra.
		String listId = measureListIDs.get(position);
		CallProcessControl.callProcessModel.selectMeasureListID = listId;
		Log.v(TAG, "measureListID " + listId);
		Intent intent = new Intent(this, KPITab.class);
		startActivity(intent);
	}
}
