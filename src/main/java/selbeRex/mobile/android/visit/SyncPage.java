/*
 * Shows a list of sync records and lets the user start downloads or an upload. Each download is a
 * SyncInstance built with mode byte 1 or 2, and an upload is a call to ManageSyncList.start(). The
 * activity registers itself with the SyncData singleton on create and clears that link on destroy.
 * The public handler reacts to what codes 1 and 2 by closing the progress dialog or reattaching
 * the list adapter. The launching intent's action can start a download right away. LockService
 * monitoring is switched off while the page is visible and restarted in onStop unless a progress
 * dialog is still showing.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.net.ConnectionManager;
import selbeRex.mobile.android.apis.services.LockService;
import selbeRex.mobile.android.apis.synchronization.ManageSyncList;
import selbeRex.mobile.android.apis.synchronization.SyncData;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.apis.synchronization.SynchLogicManager;
import selbeRex.mobile.android.apis.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncPage extends Activity
{
	private static final String TAG = "SyncPage";
	
	private SimpleAdapter listAdapter;
	
	private ListView listView;
	
	private ProgressDialog progress;
	
	private ImageButton nextButton;
	
	private ImageButton backButton;
	
	/**
	 * Holds the most recent SyncInstance and is replaced on every download start; both back paths
	 * call clearCallbacks on it when it is not null.
	 */
	SyncInstance instanceInit;
	
	
	
	private ConnectionManager connectionManager = null;

	
	//按钮点击事件
	View.OnClickListener clickListener = new View.OnClickListener() {  
		
		public void onClick(View v) {  
			switch(v.getId()){
				case R.id.left_id:
				{
					updateDownLoad();
					break;
				}
				case R.id.right_id:
				{
					
					boolean hasDataUpload = ManageSyncList.start();  
					// A false result from ManageSyncList.start() is reported only as a short
					// toast; nothing else changes on screen.
					if(!hasDataUpload)
					{
						Toast toast = Toast.makeText(SyncPage.this,R.string.SYNCPAGE_NoDataUpload,Toast.LENGTH_SHORT);
						toast.show();						
					}
					break;
				}
			
				
				case R.id.common_back_id:
				{
					// Stays null when no download was started from this activity, so the check
					// keeps the back button from failing before any sync.
					if(instanceInit!=null)
					{
						instanceInit.clearCallbacks();
					}
					SyncPage.this.finish();
					break;
				}
			}
		}
	}; 
	
	
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Code 1 sets the finish text and then dismisses whichever dialog progress currently
			// points to, code 2 attaches the current adapter, and any other code is ignored.
			switch (msg.what)
			{
				case 1:
					
					progress.setMessage(getString(R.string.SYNCPAGE_Processing_Finish));
					
					progress.dismiss();
					
					break;
				case 2:
					refreshList();
					break;
				default:
					
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_page);
		// Pairs with onDestroy, which sets the SyncData reference back to null.
		SyncData.getInstance().setSyncActivity(SyncPage.this);
		
		connectionManager = ConnectionManager.instance(GlobalInfo.SynchConfig);
		connectionManager.setSingleTableDownload(false);
		
		
		((TextView)findViewById(R.id.commontitle_name_id)).setText(R.string.syncpage_title);
		nextButton = (ImageButton)findViewById(R.id.common_next_id);
		nextButton.setVisibility(View.INVISIBLE);
		backButton = (ImageButton)findViewById(R.id.common_back_id);
		backButton.setOnClickListener(clickListener);
		
		Button left_Button=(Button)findViewById(R.id.left_id);
		Button right_Button=(Button)findViewById(R.id.right_id);
		
		left_Button.setText(R.string.syncpage_update);
		right_Button.setText(R.string.syncpage_upload);
		left_Button.setOnClickListener(clickListener);
		right_Button.setOnClickListener(clickListener);
		
		  
		
		progress = new ProgressDialog(this);
		listView = (ListView)findViewById(R.id.syncstatus_list_id);
		// Refreshes SyncData before its states are read, so the first list built from them
		// reflects the current data.
		SyncData.getInstance().updateSyncData();		
 		setList(SyncData.getInstance().getSyncListStates());
 		refreshList();
		Intent intent = this.getIntent();
		String strInt = intent.getAction();
		// ACTION_SYNC starts a mode-1 download only when the network is up, and ACTION_SEARCH
		// starts a mode-2 download with no network check. Any other action just shows the list.
		if(Intent.ACTION_SYNC.equals(strInt))
		{
			initDownload();	
		}
		else if(Intent.ACTION_SEARCH.equals(strInt)){
			updateDownLoad();
		}
	}
	
	//清除过期数据
	private void clearExpiredData()
	{
		SynchLogicManager.cleanExpiredData(SyncPage.this);
	}
	
	public void setList(List<Map<String, Object>> list)
	{
		// Maps the keys Name, Time and State of each row map to the three row views; the new
		// adapter shows nothing until refreshList attaches it.
		listAdapter = new SimpleAdapter(this,list, R.layout.sync_log_row,new String[] {"Name", "Time", "State" }, 
				new int[] {R.id.customer_name,R.id.created_time,R.id.status} );
		
		listAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Monitoring stays off while the page is visible; onStop turns it back on.
		LockService.startMonitor = false;
	}
	
	@Override
	public void onBackPressed()
	{
		if(instanceInit!=null)
		{
			instanceInit.clearCallbacks();
		}
		SyncPage.this.finish();
	}
	
	public void refreshList()
	{
		listView.setAdapter(listAdapter);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {		
		
		// The item uses Menu.FIRST for both its group and its id, and onOptionsItemSelected
		// matches on both.
		menu.add(Menu.FIRST, Menu.FIRST, Menu.NONE, R.string.SYNCPAGE_InitialSync);
		 
		return true;
	}
	
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			// BUTTON1 is the positive confirm button, so confirming starts an upload instead of
			// the initial sync, and cancel does nothing.
			if (DialogInterface.BUTTON1 == which)
			{
				boolean hasDataUpload = ManageSyncList.start();  
				if(!hasDataUpload)
				{
					Toast toast = Toast.makeText(SyncPage.this,R.string.SYNCPAGE_NoDataUpload,Toast.LENGTH_SHORT);
					toast.show();						
				}
			}
			
		}
	}; 
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getGroupId() == Menu.FIRST && item.getItemId() == Menu.FIRST)
		{
			ArrayList<SyncInstance> syncList = ManageSyncList.getSyncList();
			// A null or empty list skips the check and starts the download directly. If any
			// instance is in state 13 or 14, the dialog is shown and the method returns without
			// downloading.
			if (null != syncList && syncList.size()>0)
			{
				boolean hasNoSyncRecords = false;
				for(SyncInstance sync:syncList)
				{
					if(sync.syncState == 13
							||sync.syncState == 14)
					{
						hasNoSyncRecords = true;
						break;
					}
				}
				
				if(hasNoSyncRecords)
				{
					//有未上传记录时提示
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.GENERAL_TIP)
					       .setMessage(R.string.SYNCPAGE_HAS_UNUPLOAD_RECORDS)
					       .setPositiveButton(R.string.GENERAL_CONFIRM, dialogListener)
					       .setNegativeButton(R.string.GENERAL_CANCEL, dialogListener);
					AlertDialog dialog = builder.create();
					dialog.show();
					return true;	
				}
			}

			initDownload();
		}
		return true;
	}
	
	private void initDownload(){
		//判断网络状态
		boolean netStat = AndroidUtils.NetworkIsEnabled(this);
		
		if(netStat)
		{
			instanceInit = new SyncInstance((byte) 1,this);				
			// Swaps in the instance's own dialog, so handler code 1 and onStop act on the dialog
			// of the latest sync.
			this.progress = instanceInit.getProgressDialog();			
			instanceInit.start();
		}
		else {
			Toast.makeText(this, R.string.NETWORK_UNAVAILABLE, Toast.LENGTH_LONG).show();
		}
	}
	
	private void updateDownLoad(){

			instanceInit = new SyncInstance((byte) 2,this);
			this.progress = instanceInit.getProgressDialog();			
			instanceInit.start();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// While a sync dialog is showing, the lock service is not restarted.
		if(null == progress || !progress.isShowing()){
		LockService.startMonitor = true;
		Intent service = new Intent(SyncPage.this, LockService.class);
		startService(service);
		Log.v(TAG, "this is onStop");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SyncData.getInstance().setSyncActivity(null);
		Log.v(TAG, "this is onDestroy");
	}
}
