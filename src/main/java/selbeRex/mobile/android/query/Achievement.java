/*
 * Shows achievement data for the user in GlobalInfo.user as a two-column key/value table read from
 * the local database. onCreate builds the screen and one MyTableView. setTable reloads every row
 * into that view; it runs on each onStart and again when a sync reports success through the
 * handler. onDestroy releases the view and clears the field.
 */
package selbeRex.mobile.android.query;

import android.app.Activity;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.MyTableView;
import selbeRex.mobile.android.apis.gui.TableView;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.db.DBManager;

import java.util.ArrayList;

/**
 * 考核方案
 */
public class Achievement extends Activity{
	
	private static final String  TAG = "ObjectivesTable";
	
	//表对象
	private TableView tableView;
	
	private TableData tableData;
	
	//所有RowValue
	private TableData.RowValue[] allRowValues;
	
	//显示的RowValue
	private TableData.RowValue[] showRowValues;
	
	/**
	 * Created on the activity's thread, so successAction can post message 1 here and setTable then
	 * touches the views on that thread, whatever thread the sync calls back on.
	 */
	private Handler handler = new Handler(){

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					setTable();
					break;
			}
		}
		
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
			setTheme(R.style.Theme_Default);
		
		setContentView(R.layout.achievement);
		//title
		TextView titleName = (TextView) findViewById(R.id.commontitle_name_id);
		titleName.setText(R.string.achievement_title);
		
		ImageButton back = (ImageButton) findViewById(R.id.common_back_id);
		ImageButton right = (ImageButton) findViewById(R.id.common_next_id);
		
		right.setVisibility(View.GONE);
		
		back.setOnClickListener(listener);
		
		//table
		LinearLayout layout = (LinearLayout) findViewById(R.id.table_container);
		if(tableView == null){
			tableView = new MyTableView(this, 0.75f);
		}
		// Width fills the container while height wraps the rows that setTable adds later.
		layout.addView(tableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tableView.setPadding(10, 5, 10, 5);
	}
	
	private View.OnClickListener listener = new View.OnClickListener(){

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// Back finishes the activity; the right_id branch starts a SyncInstance built with
			// type byte 2 and routes its outcome to syncAction.
			switch(v.getId()){
				case R.id.common_back_id: Achievement.this.finish(); break;
				case R.id.right_id:{
					SyncInstance instanceDL = new SyncInstance((byte) 2, Achievement.this);
					instanceDL.setActionListener(syncAction);
					instanceDL.start();
					break;
				}
				default:break;
			}
		}
		
	};
	
	private SyncInstance.ListenerAction syncAction = new SyncInstance.ListenerAction(){
		public void successAction() {
			handler.sendEmptyMessage(1);
		};
		public void failedAction() { 
			Toast.makeText(Achievement.this, R.string.GENERAL_UPLOD_FAILED, Toast.LENGTH_SHORT).show();
		};
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
		
		// Reloading in onStart refreshes the rows every time the activity becomes visible again,
		// not only on first creation.
		setTable();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}

	private void setTable(){
		//set table head name
		ArrayList<String> headName = new ArrayList<String>();
		headName.add(getString(R.string.achievement_key));
		headName.add(getString(R.string.achievement_value));
		
		//set inut type
		ArrayList<Integer> inputType = new ArrayList<Integer>();
		inputType.add(8);
		inputType.add(8);
		
		// A fresh TableData is built on each call, so rows from a previous load never linger.
		tableData = new TableData(headName);
		ArrayList<String[]> rowsList = loadAchievement();
		int len = rowsList.size();
		allRowValues = new TableData.RowValue[len];
		//set row values
		for(int i=0; i<len; i++){
			allRowValues[i] = new TableData.RowValue(i, rowsList.get(i));
		}
		
		// No filtering is applied: the shown rows are the same array as all rows.
		showRowValues = allRowValues;
		tableData.setRowvalues(showRowValues);
		
		tableData.setInputType(inputType);
		//show table
		tableView.setTableData(tableData, true);
	}
	
	private ArrayList<String[]> loadAchievement(){
		ArrayList<String[]> rowsList = new ArrayList<String[]>();
		// Columns 0 and 1 are read as key and value. Null cells become empty strings, so the table
		// never receives null text, and the cursor is closed once all rows are copied.
		SQLiteCursor cursor = DBManager.getAchievement(GlobalInfo.user.UserID);
		String[] rows;
		String desc, val;
		while(cursor.moveToNext()){
			desc = cursor.getString(0);
			val = cursor.getString(1);
			if(desc == null)
				desc = "";
			if(val == null)
				val = "";
			rows =
				new String[]{desc, val};
			rowsList.add(rows);
		}
		cursor.close();
		return rowsList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//tableView
		if(tableView != null){
			// Nulling the field after release drops the reference to the released view.
			tableView.release();
			tableView = null;
		}
	}
	
}
