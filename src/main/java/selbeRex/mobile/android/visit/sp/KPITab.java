/*
 * Shows a tabbed KPI entry form for the current call and saves the answers through
 * CallProcessControl. iniTabHost and initAssertTabs read measure pages from DBManager and add one
 * tab per page: first the customer's measure profile, then each asset profile. Each tab tag lists
 * the page's measures as records joined by "∫", and each record holds four fields joined by "∷":
 * measure id, answer type, short name and force-capturing flag. createTabContent parses that tag
 * into radio groups, check boxes or an editable table. saveKpiData walks every tab to collect rows
 * and drops answered measures from requiredMeasureHashMap. saveKPI checks the required and
 * forced-photo maps before bufferKPIData saves, and myHandler then picks the next screen from
 * operate.
 */
package selbeRex.mobile.android.visit.sp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.visit.VisitBack;
import selbeRex.mobile.android.visit.VisitLine;
import selbeRex.mobile.android.apis.camera.ObtainImageActivity;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.InputMethodTableView;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.PageKPI;
import selbeRex.mobile.android.visit.PhotoType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Implements TabContentFactory, so TabHost asks createTabContent for each tab's view, passing the
 * tag built in iniTabHost.
 */
public class KPITab extends TabActivity implements
		TabHost.TabContentFactory {

    /**
     * Action of the broadcast that announces a captured photo; on receipt, every measure on the
     * current tab stops counting as needing a photo.
     */
    public static final String broadcastCaptured = "com.kpi.captured";

	private static final String TAG = "KPITab";

	public static final int KPITAB_SAVE_SUCCESSFUL = 11;

	/**
	 * Compared both with an answer type (0 is single choice) and with a menu item's group id.
	 */
	private static final byte NORMAL = 0;

	/**
	 * Measure id mapped to the key set of its detail map (detail id to option text), filled by
	 * createTabContent and read by saveSingleChoice and saveMultipleChoice to find the option
	 * views.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Set> measureGroup = new HashMap<String, Set>();// KPI

	/**
	 * Keyed by measure id concatenated with option text, e.g. "12" and "Red" give "12Red", and
	 * maps to the detail id; built by collectKpiDetails and used to match table cells to details.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, String> measureDeatailIds = new HashMap<String, String>();

	/**
	 * Required measures still unanswered, measure id to name. saveKpiData removes each answered
	 * one, so an empty map means checkRequiredMeasure passes.
	 */
	private HashMap<String,String> requiredMeasureHashMap = new HashMap<String,String>();

	/**
	 * Snapshot of every required measure taken at the end of iniTabHost, copied back before each
	 * collection and in onStop so each check starts from the full list.
	 */
	private HashMap<String,String> copyRequiredMeasureHashMap = new HashMap<String,String>();

	/**
	 * Measures that need a photo, measure id to name; entries are added while building tabs and
	 * removed by broadcastReceiver for the tab shown when a capture arrives.
	 */
	private HashMap<String,String> forceCapturingHashMap = new HashMap<String,String>();

	/**
	 * 布局参数
	 */
	private LayoutParams params;

	/**
	 * Shown while saving and handed to CallProcessControl; onDestroy dismisses it if still
	 * showing.
	 */
	private ProgressDialog progress;

	/**
	 * measure_profile_id 指标定义ID
	 */
	private String measure_profile_id;

	/**
	 * 填写KPI指标的对象的ID（visit或者measure list）
	 */
	private String selectMeasureListID;

	/**
	 * 动态添加资产指标
	 */
	private SQLiteCursor assetCursor;

	/**
	 * 当前保存的KPI页数据
	 */
	public PageKPI pageKPI = null;

	/**
	 * Camera output target, placed in the app's files directory when no SD card is present,
	 * otherwise on external storage.
	 */
	private File cameraFile;

	/**
	 * Photo type ids of the current tab's measures, refreshed before each camera launch.
	 */
	private ArrayList<String> photoTypes = new ArrayList<String>();

	/**
	 * Request code that onActivityResult uses to recognise the camera's result.
	 */
	private int EXCEPTION_REQUEST_TAKE_PICTURE = 12;

    /**
     * Clears force-capturing entries for all measures of the tab shown when the capture broadcast
     * arrives; e.g. tag "5∷0∷Color∷1∫6∷1∷Size∷0" removes "5" and "6".
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (broadcastCaptured.equals(action)) {
				String tag = getTabHost().getCurrentTabTag();

				// Empty records are skipped; only the first field of each record, the measure id,
				// is used.
				String[] id_arr = tag.split("∫");
				for(String id:id_arr)
				{
					if(id==null||id.length()<=0)
						continue;
					String[] info=id.split("∷");

					forceCapturingHashMap.remove(info[0]);
				}
			}
        }

    };

	/**
	 * On each tab switch, hides the soft keyboard, updates the position label and arrows of the
	 * page header, resets every tab indicator to the plain style, then highlights the selected
	 * one.
	 */
	private TabHost.OnTabChangeListener tabChange = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
           InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		   View currentView = getTabHost().getCurrentView();

		   imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);

		   RelativeLayout rel = (RelativeLayout) currentView.findViewById(R.id.tabIndicator);
		   if(rel != null){

			  TextView tv = (TextView) rel.findViewById(R.id.currentInfo) ;
			  int curIndex = getTabHost().getCurrentTab();

			  Log.v("current tab index", "" + curIndex);
			  // Shows a 1-based position, e.g. the third of five tabs reads "3/5".
			  tv.setText(  ""+ (curIndex+1)   + "/" + tabCount );

			  ImageView moveLeft = (ImageView) rel.findViewById(R.id.move_left);
			  // The left arrow is hidden on the first tab and the right arrow on the last, so
			  // changeTabClickListener is not offered a move past either end from this header.
			  if(curIndex > 0)
			  moveLeft.setOnClickListener( changeTabClickListener);
			  else
				  moveLeft.setVisibility(View.GONE);

			  ImageView moveRight =  (ImageView) rel.findViewById(R.id.move_right);
			   if(curIndex < (tabCount-1))
				   moveRight.setOnClickListener(changeTabClickListener);
				  else
					  moveRight.setVisibility(View.GONE);
		   }

		   // Every indicator is reset first so that focusOnTab leaves only the selected tab
		   // highlighted.
		   int num = getTabHost().getTabWidget().getChildCount();
		   for(int i = 0;i<num;i++){
			   View tabV = getTabHost().getTabWidget().getChildAt(i);
			   tabV.findViewById(R.id.tab_id).setBackgroundResource(0);
			   ((ImageView)tabV.findViewById(R.id.img_ico)).setBackgroundResource(R.drawable.kpi_tab);
			   ((TextView)tabV.findViewById(R.id.txt_name)).setTextColor(Color.WHITE);
		   }
           focusOnTab();
		}
	};

	/**
	 * operate records which button started the save, so myHandler knows where to go once saving
	 * succeeds.
	 */
	static final int operate_back = 1;
	static final int operate_next = 2;
    int operate;

	/**
	 * Receives KPITAB_SAVE_SUCCESSFUL on the main thread (myHandler is passed to
	 * CallProcessControl.saveKpiData). Back reopens MeasureList and closes this screen; next opens
	 * VisitBack and keeps this activity.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == KPITAB_SAVE_SUCCESSFUL) {
				if (operate_back == operate) {
					startMeasureList();
					finish();

				} else if (operate_next == operate) {
					// 到visit back
					Intent intent = new Intent(KPITab.this, VisitBack.class);
					startActivity(intent);
				}
			}
			super.handleMessage(msg);
		}
	};




	/**
	 * Right button saves and moves on, middle opens the camera, left asks before going back.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.right_id) {
				operate = operate_next;
				confirmSaveKPI();
			} else if (v.getId() == R.id.middle_id) {
				// The button is disabled while the camera intent is prepared;
				// startActivityForResult returns at once, so it is enabled again before the camera
				// screen shows.
				v.setEnabled(false);
				v.setClickable(false);
				//get camera

				photoTypes = getCurrentTabPhotoType();
				if(photoTypes.size() > 0)
				   PhotoType.setToConfigurable(photoTypes);
				else
				   PhotoType.gpsType = 0;

				Intent  intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // EXTRA_OUTPUT makes the camera write the full-size image to cameraFile, which
			    // ObtainImageActivity then picks up.
			    Uri uri = Uri.fromFile(cameraFile);
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, EXCEPTION_REQUEST_TAKE_PICTURE);
				v.setClickable(true);
				v.setEnabled(true);
			} else if (v.getId() == R.id.left_id) {
				operate = operate_back;
				// Inside a measure list, the back dialog offers to keep the entries; otherwise it
				// confirms leaving the call.
				if (CallProcessControl.callProcessModel.hasMeasureList) {
					new AlertDialog.Builder(KPITab.this).setMessage(
                             R.string.GENERAL_BACK_WARNING).setPositiveButton(
                            R.string.GENERAL_YES, measureListBackDialogListener)
                            .setNegativeButton(R.string.GENERAL_NO,
                            		measureListBackDialogListener).show();
				} else {
					new AlertDialog.Builder(KPITab.this).setMessage(
							R.string.GENERAL_CONFIRM_BACK).setPositiveButton(
							R.string.GENERAL_YES, normalBackDialogListener)
							.setNegativeButton(R.string.GENERAL_NO,
									normalBackDialogListener).show();
				}
			}
		}
	};

	/**
	 * 【back】(with measure list)
	 */
	private DialogInterface.OnClickListener measureListBackDialogListener = new DialogInterface.OnClickListener() {

		// Yes collects and saves the entries without the required or photo checks. It then sets
		// result 1 for "-1" unless saveKPI already stored 2; the success message returns to
		// MeasureList. No returns there without saving.
		public void onClick(DialogInterface dialog, int which) {
			if (Dialog.BUTTON1 == which) {
				// 数据本地保存
			    bufferKPIData(saveKpiData());

			    if (CallProcessControl.callProcessModel != null){
			    	if (2 !=  CallProcessControl.callProcessModel.measureListCallResults.get("-1")){
			    		CallProcessControl.callProcessModel.measureListCallResults.put( "-1",1);
			    	}
			    }
			} else {
			   startMeasureList();
			}
		}
	};

	/**
	 * 【back】(with out measure list)
	 */
	private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener() {

		// Yes drops the whole call state and closes the screen; No only closes the dialog.
		public void onClick(DialogInterface dialog, int which) {
			if (Dialog.BUTTON1 == which) {
				CallProcessControl.clear();
				finish();
			}
		}
	};

	/**
	 * Used by the menu's item 1. Yes saves everything as pending through backSaveKPI. No discards
	 * the call's pending data and goes to VisitLine.
	 */
	private DialogInterface.OnClickListener saveDialogListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			if (Dialog.BUTTON1 == which) {
				backSaveKPI();
			} else {
				// Set so that onResume closes screens of the abandoned call when they come back to
				// the front.
				GlobalInfo.isQuitCall = true;

				CallProcessControl.callProcessModel.deletePendingData();

				Intent intent = new Intent(KPITab.this, VisitLine.class);
				startActivity(intent);
				finish();
			}
		}
	};

	/**
	 * 切换前一个或者后一个Tab
	 */
	private OnClickListener changeTabClickListener = new OnClickListener() {

		// Moves one tab left or right from the current one; tabChange hides the arrow that would
		// leave the range.
		public void onClick(View v) {
			   int tabIndex = getTabHost().getCurrentTab();
               if(v.getId() == R.id.move_left){
            	   getTabHost().setCurrentTab(tabIndex-1);
               }
               else if(v.getId() == R.id.move_right){
            	   getTabHost().setCurrentTab(tabIndex+1);
               }
		}
	};

	LayoutInflater inflator;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme_Default);

		setContentView(R.layout.kpi_tab);

		// Registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(broadcastCaptured);
		registerReceiver(broadcastReceiver, filter);

		if (CallProcessControl.callProcessModel != null) {

			// "-1" is the default object id, the same key this class uses in
			// measureListCallResults.
			if (CallProcessControl.callProcessModel.selectMeasureListID == null)
				CallProcessControl.callProcessModel.selectMeasureListID = "-1";

			// Queried before the profile check so the early exit can close it; otherwise
			// initAssertTabs reads and closes it.
			assetCursor = DBManager
					.queryAssetMeasure(CallProcessControl.callProcessModel.selectCustomer.customerID);
			measure_profile_id = CallProcessControl.callProcessModel.selectCustomer.measure_profile_id;
			selectMeasureListID = CallProcessControl.callProcessModel.selectMeasureListID;

			// Layout params shared by every radio button and check box, filling the width.
			params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			// Without a measure profile there is nothing to enter, so the order entry opens
			// directly (through the supplier list, which hands on the chain).
			if (measure_profile_id == null
					|| "".equals(measure_profile_id)) {
				if (assetCursor != null)
					assetCursor.close();
				nextPage();
				finish();
				return;
			}

			// Must be set before iniTabHost, because adding the first tab selects it and builds
			// its view through createTabContent, which inflates the page header with this
			// inflater.
			inflator = LayoutInflater.from(this);

			iniTabHost();
			Button buttonSelect = (Button) findViewById(R.id.right_id);
			buttonSelect.setText(R.string.GENERAL_SAVE);
			Button buttonCamera = (Button) findViewById(R.id.middle_id);
			buttonCamera.setText(R.string.GENERAL_CAMERA);
			Button buttonBack = (Button) findViewById(R.id.left_id);
			buttonBack.setText(R.string.GENERAL_BACK);
			buttonSelect.setOnClickListener(clickListener);
			buttonBack.setOnClickListener(clickListener);
			buttonCamera.setOnClickListener(clickListener);
			// Attached only after all tabs exist, so the arrow limits in tabChange see the final
			// tabCount.
			getTabHost().setOnTabChangedListener(tabChange);

			progress = new ProgressDialog(this);

			// Builds every page's content up front, so saveKpiData finds every view and
			// measureGroup and measureDeatailIds are complete before any save.
			initCreateContent();

			cameraFile = !ObtainImageActivity.sdCardExists() ? new File(
					getFilesDir(), "camera.jpg") : new File(
					Environment.getExternalStorageDirectory(), "camera.jpg");

		} else {
			// Without an active call there is nothing to fill in.
			finish();
		}

	}



	/**
	 * Opens SupplierList, which leads on to order entry.
	 */
	public void nextPage() {
		Intent intent2 = new Intent(KPITab.this, SupplierList.class);
		startActivity(intent2);
	}

	/**
	 * Hardware back is ignored; leaving goes through the left button and its confirmation dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * 依次切换到每个tab以创建其内容，然后选中第一个tab
	 */
	private void initCreateContent() {

		// Selecting each tab in turn makes TabHost create its content; tabChange fires on each
		// switch.
		int  num = getTabHost().getTabWidget().getChildCount();
		 for(int i = 0;i<num;i++){
			   getTabHost().setCurrentTab(i);
		}

		// Returns to the first tab once every page has been built.
		getTabHost().setCurrentTab(0);

		// Called directly because with a single tab setCurrentTab(0) changes nothing and tabChange
		// does not fire, leaving the tab unhighlighted.
		focusOnTab();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}


    @Override
	protected void onResume() {
		super.onResume();

		// After the call is abandoned through the menu dialog, this screen closes as soon as it is
		// shown again.
		if(GlobalInfo.isQuitCall)
			finish();
	}


	/**
	 * 获取当前焦点的view（tab）并修改样式
	 */
	private void focusOnTab() {
		// Null when there are no tabs, in which case nothing is styled.
		View  view = getTabHost().getCurrentTabView();

		if(view!=null){
		 ((ImageView)view.findViewById(R.id.img_ico)).setBackgroundResource(R.drawable.kpi_tab_focus);
		 ((TextView)view.findViewById(R.id.txt_name)).setTextColor(0xff6666cc);

		 view.findViewById(R.id.tab_id).setBackgroundResource(R.drawable.round);
		}
	}

	/**
	 * confirm save for back
	 */
	private void backSaveKPI() {
		// Collects the entries now and saves them as pending visit, other-measure and KPI data.
		// The work is posted to the main thread, so it runs after the dialog's click handler
		// returns.
		String savingData = getString(R.string.KPI_SAVING_DATA);
		progress.setMessage(savingData);

		pageKPI = new PageKPI(selectMeasureListID,saveKpiData());
        Runnable runnable = new Runnable() {
			public void run() {
				progress.show();

				CallProcessControl.savePendingVisitData();

		    	CallProcessControl.savePendingOtherMeasureKPI(pageKPI);

		    	CallProcessControl.savePendingKpiData(pageKPI.getRowsValue(), KPITab.this,progress);
			}
		};
		new Handler().post(runnable);
	}



	/**
	 * confirm save KPI
	 */
	private void saveKPI() {
		// Values are collected first because collection removes answered measures from
		// requiredMeasureHashMap, and the checks read the map afterwards.
		Vector<String[]> vector = saveKpiData();

		if (checkRequiredMeasure()){
			if (checkForceCapturing()){
				// Stores 2 for "-1", the value the measure-list back dialog leaves unchanged.
				CallProcessControl.callProcessModel.measureListCallResults.put("-1",2);
				bufferKPIData(vector);
			}else{
				// Only one unfinished name is shown, the first from HashMap iteration, so which
				// one appears is not fixed.
				String msg = "";
				Iterator it = forceCapturingHashMap.values().iterator();
	    		if (it.hasNext()) {
	    			msg = it.next().toString();
	    		}
				Toast.makeText(KPITab.this, getString(R.string.KPI_UNFINISHED_CAPTURING)+msg, Toast.LENGTH_LONG).show();
			}
		}else{

    		String msg = "";
    		Iterator it = requiredMeasureHashMap.values().iterator();
    		if (it.hasNext()) {
    			msg = it.next().toString();
    		}
    		Toast.makeText(KPITab.this, getString(R.string.KPI_UNFINISHED_REQUIRE)+msg, Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Wraps the collected rows in a PageKPI for selectMeasureListID and saves it;
	 * CallProcessControl reports success to myHandler.
	 */
	private void bufferKPIData(Vector<String[]> vector){

		String savingData = getString(R.string.KPI_SAVING_DATA);
		progress.setMessage(savingData);

		pageKPI = new PageKPI(selectMeasureListID,vector);//visit or measure

		// Reflects whether required measures were still unanswered after collection; always false
		// from saveKPI, which calls this only when the map is empty, but can be true from the back
		// dialog.
		if (requiredMeasureHashMap != null &&requiredMeasureHashMap.size()>0)
			pageKPI.setHasReqired(true);
		else
			pageKPI.setHasReqired(false);

        // Posted to myHandler so the save runs on the main thread after the current click
        // finishes, with the progress dialog already shown.
        Runnable runnable = new Runnable() {
			public void run() {
				progress.show();

				CallProcessControl.saveKpiData(pageKPI, KPITab.this, progress, myHandler);
			}
		};

	    myHandler.post(runnable);

	}

	protected  void startMeasureList(){
		Intent intent = new Intent(KPITab.this,MeasureList.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MeasureList to the front and closes the
		// activities above it instead of opening a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * confirm save KPI
	 */
	private void confirmSaveKPI() {
		saveKPI();
	}

    private void startOrderTable() {
        Intent intent = new Intent(KPITab.this,OrderTable.class);
        startActivity(intent);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* camera*/

		if (requestCode == EXCEPTION_REQUEST_TAKE_PICTURE &&
                 resultCode == RESULT_OK) {

			// Once the camera has saved the image, ObtainImageActivity with action "camera"
			// processes it.
			Intent intentPhoto = new Intent(this, ObtainImageActivity.class);
			intentPhoto.setAction("camera");
       	    startActivityForResult(intentPhoto,257);
        }

	    /* end camera */
	}



	/**
	 * Gathers the trimmed, non-blank photo type ids of every measure on the current tab;
	 * duplicates are kept, e.g. two measures both returning "3" give ["3", "3"].
	 */
	private ArrayList<String> getCurrentTabPhotoType(){

		String tag = getTabHost().getCurrentTabTag();
		ArrayList<String> array = new ArrayList<String>();
		String[] id_arr = tag.split("∫");
		String type_id = null;
		for(String id:id_arr)
		{
			if(id==null||id.length()<=0)
				continue;
			String[] info=id.split("∷");

			SQLiteCursor cursor =DBManager.getMeasurePhotoType(info[0]);//measure_id
			 while(cursor.moveToNext()){
				 type_id = cursor.getString(0);
				 if(type_id!=null&&type_id.trim().length()>0){
					 array.add(type_id.trim());
				 }
			 }
			 cursor.close();
		}
        return array;
	}

	@SuppressWarnings("unchecked")
	private void iniTabHost() {
		TabHost tabHost = getTabHost();
		SQLiteCursor cursorPage = DBManager.getKpiSequenec_p(measure_profile_id,
				selectMeasureListID, GlobalInfo.user.UserID);

		// pageNum counts the profile's pages plus the asset profile rows.
		pageNum = cursorPage.getCount();

		// 判断有没有资产指标
		if (assetCursor != null)
			pageNum += assetCursor.getCount();// 资产页的记录数

		if (pageNum == 0) { // 没有KPI指标分组，直接点击输入客户订单
			System.out.println("KPI指标分组记录为0");
			nextPage();
			finish();
		}
		// tabCount counts this profile's pages, and initAssertTabs adds the pages of each asset profile.
		// tabChange uses it for the position label and the arrow limits.
		tabCount =cursorPage.getCount();//for scroll

		// Column 0 of each page row identifies the page, and getKpiInfo returns its measures in
		// order.
		while (cursorPage.moveToNext()) {
			// 每个tab对应的KPI指标定义
			SQLiteCursor cursor = DBManager.getKpiInfo(measure_profile_id,
					cursorPage.getString(0), selectMeasureListID);
			StringBuffer tag = new StringBuffer();//TAB TAG
			String tabName = "";
			HashMap<String,String> required_hm = new HashMap();//是否必填
			while (cursor.moveToNext()) {
				// 一条kpi指标定义
				String measure_id = cursor.getString(1);// measure_id
				String name = cursor.getString(2);// name
				String answerType = cursor.getString(3);// answerType
				String shortName = cursor.getString(7);	// short_name
				String required = cursor.getString(8);  // required报表设置
				String forceCapturing = cursor.getString(9);  // force capturing

				// required_hm records the distinct required values met on the page; the page gets
				// the required mark if any measure has "1".
				required_hm.put(required,required);
				Log.v(TAG,"required "+required);
				if("1".equals(required)){
				   requiredMeasureHashMap.put(measure_id,name);
				}

				// Any value other than "1", including null, becomes "0", so every record carries
				// four fields.
				if(forceCapturing != null && "1".equals(forceCapturing)){
				   forceCapturingHashMap.put(measure_id,name);
				}else{
				   //non-force capturing
				   forceCapturing ="0";
				}

				// 每条kpi指标定义记录对应的measure_detail
				tag.append(measure_id);
				// e.g. measure 5, answer type 0, short name "Color", forced photo gives
				// "5∷0∷Color∷1"; "∫" goes only between records, never after the last one.
				tag.append("\u2237");
				tag.append(answerType);
				tag.append("\u2237");
				tag.append(shortName);
				tag.append("\u2237");
				tag.append(forceCapturing);

				// The tab is titled with its first measure's full name.
				if(cursor.isFirst()) tabName = name;

				if (!cursor.isLast()) {
					tag.append("\u222b");
				}
			}
			boolean pageRequired = false;
			if("1".equals(required_hm.get("1"))) pageRequired=true;

			// The encoded tag becomes the tab's id and is passed back to createTabContent.
			addTab(tabHost, tag.toString(),tabName,pageRequired);

			cursor.close();
		}
		cursorPage.close();

		// Asset tabs are appended after the profile's own tabs.
		initAssertTabs(tabHost);


		//tab selected效果
		TabWidget tabWidget = tabHost.getTabWidget();
		// Padding is set on every indicator, asset tabs included.
		int childCount = tabWidget.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	      tabWidget.getChildAt(i).setPadding(1,4,1,0);
	    }

	    //keep a copy so onStop can restore the required measures
	    Set<String> set =null;
	    // Taken after both profiles are read, so the copy holds every required measure on every
	    // tab.
	    set = requiredMeasureHashMap.keySet();
		 for (String key : set) {
			 copyRequiredMeasureHashMap.put(key,requiredMeasureHashMap.get(key));
		 }
	}

	/**
	 * 在现有的tab的基础上增加资产tab
	 * @param tabHost
	 */
	private void initAssertTabs(TabHost tabHost){
		// Reads each asset profile row (column 0 profile id, column 1 asset type name) and builds
		// its pages with the same tag format. Every page of one asset profile is titled with the
		// type name. The asset cursor is closed afterwards.
		if (assetCursor != null) {

			while (assetCursor.moveToNext()) {
				String  typeName = assetCursor.getString(1);
                String  measuer_profile_id = assetCursor.getString(0);

                SQLiteCursor cursorAssetPage = DBManager.getKpiSequenec_p(measuer_profile_id,
    					selectMeasureListID, GlobalInfo.user.UserID);

                if (cursorAssetPage != null) {

                	// Counted once per page, not once per asset profile.
                	tabCount += cursorAssetPage.getCount();

                	while (cursorAssetPage.moveToNext()) {
        				// 每个tab对应的KPI指标定义
        				SQLiteCursor cursor = DBManager.getKpiInfo(measuer_profile_id,
        						cursorAssetPage.getString(0), selectMeasureListID);
        				StringBuffer tag = new StringBuffer();// TAB TAG
        				HashMap<String,String> required_hm = new HashMap();//是否必填
        				while (cursor.moveToNext()) {
        					// 一条kpi指标定义
        					String measure_id = cursor.getString(1);// measure_id
        					String name = cursor.getString(2);// name
        					String answerType = cursor.getString(3);// answerType
        					String shortName = cursor.getString(7);	// short_name
        					String required = cursor.getString(8);  // required报表设置
        					String forceCapturing = cursor.getString(9);   // force capturing

        					required_hm.put(required,required);
        					Log.v(TAG,"required "+required);
        					if("1".equals(required)){
        					   requiredMeasureHashMap.put(measure_id,name);
        					}

        					if(forceCapturing != null && "1".equals(forceCapturing)){
        	        				   forceCapturingHashMap.put(measure_id,name);
    			            }else{
                        	   forceCapturing ="0";
        	             	}

        					// 每条kpi指标定义记录对应的measure_detail
        					tag.append(measure_id);
        					tag.append("\u2237");
        					tag.append(answerType);
        					tag.append("\u2237");
        					tag.append(shortName);
        					tag.append("\u2237");
        			        tag.append(forceCapturing);

        					if (!cursor.isLast()) {
        						tag.append("\u222b");
        					}
        				}
        				String tabName = typeName;
        				boolean pageRequired = false;
        			    if("1".equals(required_hm.get("1"))) pageRequired=true;

        				addTab(tabHost, tag.toString(),tabName,pageRequired);

        				cursor.close();
        			}
        			cursorAssetPage.close();

                }

			}
			assetCursor.close();

		}
	}

	/**
	 * Inflates the tab's indicator, shows the required mark when any measure on the page is
	 * required, and lets createTabContent build the content.
	 */
	private void addTab( TabHost tabhost,String Tag , String name,boolean pageRequired){
		View v = LayoutInflater.from(this).inflate(R.layout.tab_spec, null);
		TextView tab_txt_name = (TextView) v.findViewById(R.id.txt_name);
		tab_txt_name.setText(name);
		ImageView required_id = (ImageView) v.findViewById(R.id.required_id);

		//show required mark
		if(pageRequired)required_id.setVisibility(View.VISIBLE);

		tabhost.addTab(tabhost.newTabSpec(Tag).setIndicator(v)
				.setContent(this));
	}

	/**
	 * 保存KPI指标
	 *
	 * @return 返回本页面填写的指标值（包括单选或多选或者表）
	 */
	@SuppressWarnings("unchecked")
	private Vector<String[]> saveKpiData() {

		// Restoring first means a measure answered on an earlier save but cleared since counts as
		// unanswered again.
		requiredMeasureHashMap.putAll(copyRequiredMeasureHashMap);

		int num = getTabHost().getTabWidget().getChildCount();
		//save tab current id
		int cur_tab_id = getTabHost().getCurrentTab();

		Vector<String[]> kpiRowResults = new Vector<String[]>();

		for (int i = 0; i < num; i++) {

			// A tab's view is only reachable while it is current, so each tab is selected in turn;
			// tabChange fires on every switch.
			getTabHost().setCurrentTab(i);

			View view = getTabHost().getCurrentView();
			Log.v(TAG, "view.getId() = " + view.getId());

			// Id 99 is set by createTableView. Such a page's tag lists the column measure ids, and
			// the table view (id 100) carries measure id to input type.
			if (view.getId() == 99) {
				Log.v(TAG, "this is table "+view.getId());
				List measureIds = (ArrayList) view.getTag();// 表里面第一列下面所有的measureId
				InputMethodTableView tableView = (InputMethodTableView) view
						.findViewById(100);
				// data: measureId ,type
				HashMap<String, Integer> inputTypeTag = (HashMap) tableView
						.getTag(); //表里面除第一列之外所有measureId属性
				tableView.filterValue();
				TableData.RowValue[] rowValues = tableView.getRowValues();
				for (TableData.RowValue row : rowValues) {
					String[] values = row.getValues();
					int indexCol = 1;
					for (Object obj : measureIds) {
						// The first cell holds the option text, so measure "12" and row "Red" look
						// up "12Red". A null result skips the cell, while indexCol still advances
						// to keep columns aligned with measureIds.
						String detailId = measureDeatailIds.get(obj + values[0]);
						if (detailId != null) {
							// Row layout: [0] detail id, [1] choice "1"/"0", [2] percentage, [3]
							// number; slots not used for the type stay null.
							String[] rowResult = new String[4];
							rowResult[0] = String.valueOf(detailId);
							int inputType = inputTypeTag.get(obj);
							String valueSingle = row.getValues()[indexCol];
							switch (inputType) {
								case 0://单选按钮
									if("CHECKED".equals(valueSingle)){
										rowResult[1] = "1";
										removeRequiredMeasure(obj.toString());
									}else if("UNCHECKED".equals(valueSingle))
									   rowResult[1] = "0";
									else
									 rowResult[1] = "";
								break;
								case 1://复选按钮
									if ("CHECKED".equals(valueSingle)){
										rowResult[1] = "1";
										removeRequiredMeasure(obj.toString());
									}else if("UNCHECKED".equals(valueSingle))
										rowResult[1] = "0";
									else
									rowResult[1] = "";
								break;
								case 2://百分数
									if ("disabled".equals(valueSingle))
										rowResult[2] = "";
									else{
										rowResult[2] = valueSingle;
										if(valueSingle.length()>0)removeRequiredMeasure(obj.toString());
									}
								break;
								case 3://数字
									if ("disabled".equals(valueSingle))
										rowResult[3] = "";
									else{
										rowResult[3] = valueSingle;
										if(valueSingle.length()>0)removeRequiredMeasure(obj.toString());
									}
								break;
							}
							// Cells holding an empty string are not stored; an unchecked choice
							// cell ("UNCHECKED") is stored with "0".
							if (valueSingle != null && valueSingle.length() > 0)
								kpiRowResults.add(rowResult);
						}
						indexCol++;
					}
				}
			} else {
		    	// A choice page's tag maps measure id to answer type; type 1 is read as check
		    	// boxes and any other as radio buttons.
		    	HashMap<String,Integer> choiceMeasureIdArray = (HashMap<String,Integer>)view.getTag();
		    	Set<String> measureIds = choiceMeasureIdArray.keySet();
				Iterator iterator = measureIds.iterator();
				while(iterator.hasNext()){
					String measureID = iterator.next().toString();
					Integer answerType = choiceMeasureIdArray.get(measureID);
					if(answerType.intValue()==1){
						saveMultipleChoice(view, kpiRowResults, measureID);
					}else{
						saveSingleChoice(view,kpiRowResults,measureID);
					}
				}
			}
		}

		//restore the selected tab
		getTabHost().setCurrentTab(cur_tab_id);

		Log.v(TAG, "kpiRowResults.size() = " + kpiRowResults.size());
		return kpiRowResults;
	}

	/**
	 * 判断必填
	 * @return
	 */
	private boolean checkRequiredMeasure(){
		// True only when no required measure is left; the answer depends on saveKpiData having
		// just run.
		boolean required_finished = false;

		/*
		 * @过滤完成后的hm
		 */
		if (requiredMeasureHashMap.size()==0){
			Log.v(TAG, "requiredMeasureHashMap.size() = " + requiredMeasureHashMap.size());
			required_finished = true;
		}
		return required_finished;
    }

	/**
	 * 判断force capturing
	 * @return
	 */
	private boolean checkForceCapturing(){
		// True only after every forced-photo measure has been cleared by a capture broadcast.
		boolean capturing_finished = false;

		/*
		 * @过滤完成后的hm
		 */
		if (forceCapturingHashMap.size()==0){
			capturing_finished = true;
		}
		return capturing_finished;
    }


	private void removeRequiredMeasure(String MeasureID){
		if (requiredMeasureHashMap.containsKey(MeasureID)){
			requiredMeasureHashMap.remove(MeasureID);
		}
	}

	/**
	 * 保存单选 Measure KPI
	 * @param view
	 * @param kpiRowResults
	 * @param measureID
	 */
	private void saveSingleChoice(View view,Vector<String[]> kpiRowResults,String measureID){
		// Writes a row for every option, "1" for the checked one and "0" for the rest, so unchosen
		// options are sent too; any checked option clears the required entry.
		Set pdtIds = measureGroup.get(measureID);
		RadioGroup radioGroup = (RadioGroup) view.findViewWithTag(measureID);

		for (Object id : pdtIds) {
			// Each radio button was tagged with its detail id, so findViewWithTag finds it by that
			// string.
			RadioButton checkbox = (RadioButton) view.findViewWithTag(id);

			String[] rowResult = new String[4];//[0] detail_id, [1] 1/0
			rowResult[0] = id.toString();
			if (checkbox.isChecked()) {

				rowResult[1] = "1";
				Log.v(TAG, "checked radio checkedId");
				removeRequiredMeasure(measureID);
			} else {
				Log.v(TAG, "checked radio not checked");
				rowResult[1] = "0";
			}
			kpiRowResults.add(rowResult);

		}

	}

	private void saveMultipleChoice(View view,Vector<String[]> kpiRowResults,String measureID){
		// Unlike single choice, only checked options are stored as rows; an unchecked option
		// produces nothing.
		Set pdtIds = measureGroup.get(measureID);
		Log.v(TAG, "this is multiple");
		for (Object id : pdtIds) {
			// Looked up by the detail id as a string, matching the tag set in
			// createMultipleChoice.
			CheckBox checkbox = (CheckBox) view.findViewWithTag(id.toString());

			String[] rowResult = new String[4];
			rowResult[0] = id.toString();
			if (checkbox.isChecked()) {
				rowResult[1] = "1";
				Log.v(TAG, "checked checkbox checkedId = " + id);
				removeRequiredMeasure(measureID);
			} else {
				rowResult[1] = "0";
				Log.v(TAG, "checked not checkbox checkedId = " + id);
			}

			if (rowResult[1].equals("1")) {
				kpiRowResults.add(rowResult);
			}

		}

	}

	public View createTabContent(String tag) {
		// Builds the content of one tab from its tag. It starts with the page header (position
		// label and arrows) and then loads each measure's options. Table pages collect their
		// measures into one table added last; other pages get a bold title per measure, followed
		// by radio buttons or check boxes.
		String[] rows = tag.split("∫");
		// A single percentage or number measure makes the whole page a table; even its choice
		// measures then become table columns.
		boolean isTableView = isTableView(tag);

		LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout relative = (RelativeLayout) inflator.inflate(R.layout.tabindicator, null);
        linear.addView(relative);
        initTabIndicator(relative);

		// KPI指标的ID和这个指标的单选或者多选的各个指标值
		HashMap<String, HashMap<String, String>> tableKpis = new HashMap<String, HashMap<String, String>>();
		ArrayList<String[]> rowInfo = new ArrayList<String[]>();

    	HashMap<String,Integer> choiceMeasureIdArray = new HashMap<String,Integer>();

		for (String id : rows) {

			if(id==null||id.length()<=0)
				continue;

			String[] info=id.split("∷");// measure_id,answer_type,short_name,force_capturing

			HashMap<String, String> kpiList = new LinkedHashMap<String, String>();
			// Column 2 is the detail id and column 1 the option text; LinkedHashMap keeps query
			// order, which is the order the options appear.
			SQLiteCursor cursor = DBManager.getMeasureDetail(info[0]);
			while (cursor.moveToNext()) {
				String key = cursor.getString(2);
				String value = cursor.getString(1);

				kpiList.put(key, value);
			}
			cursor.close();

			Set<String> measureIDList = kpiList.keySet();
			// Stored so that saveSingleChoice and saveMultipleChoice can look up every option's
			// view later.
			measureGroup.put(info[0],measureIDList);

			if (isTableView) {
				tableKpis.put(info[0], kpiList);
				rowInfo.add(info);

				// Table pages show one red notice per forced-photo measure above the table.
				if("1".equals(info[3])){
				TextView force = new TextView(KPITab.this);// force capturing
				force.setText(R.string.KPI_FORCE_CAPTURING);
				force.setTextColor(Color.RED);
				force.setTextSize(16);

				linear.addView(force);
				}
			} else {

				LinearLayout titleLinear = new LinearLayout(this);// 如果不是TableView需要新建一个LinearLayout，不然TextView和RadioGroup一样填充整行
				titleLinear.setOrientation(LinearLayout.HORIZONTAL);
				linear.addView(titleLinear);

				TextView title = new TextView(KPITab.this);
				title.setText(info[2]);
				title.setTextColor(Color.BLACK);
				title.setTextSize(16);
				title.getPaint().setFakeBoldText(true);
				title.setPadding(0, 0, 0, 10);
				titleLinear.addView(title);

				if ("1".equals(info[3])) {
					TextView force = new TextView(KPITab.this);// force capturing
					force.setText(R.string.KPI_FORCE_CAPTURING);
					force.setTextColor(Color.RED);
					force.setTextSize(16);

					titleLinear.addView(force);
				}

			    // Only answer types 0 and 1 get controls here; the title is still added for any
			    // other type.
			    choiceMeasureIdArray.put(info[0], Integer.valueOf(info[1]));

			    if(Byte.valueOf(info[1])==NORMAL){
			    	createSingleChoice(linear,kpiList,info);
			    }else if(Byte.valueOf(info[1]) == 1){
			    	createMultipleChoice(linear,kpiList,info);
			    }

			}
		}

		// Built after the loop so every column of the page is known.
		if (tableKpis.size() > 0&&rowInfo.size() > 0) {
			createTableView(rowInfo,tableKpis, linear);
		}

		//save linear's tag
		if(choiceMeasureIdArray.size()>0&&(!isTableView)){
			Log.v(TAG, "this is choice array!!");
		    linear.setTag(choiceMeasureIdArray);
		}

		return linear;
	}


	/**
	 * Number of tabs, counted while adding them; tabChange uses it for the "n/total" label and the
	 * right-arrow limit.
	 */
	int tabCount;

	private int pageNum;

	/**
	 * Uses one drawable for the left arrow and a 180-degree rotated copy for the right arrow. imp
	 * ends up holding the rotated copy, which onDestroy recycles.
	 */
	private void initTabIndicator(RelativeLayout relative) {
	     ImageView imgBtnLeft =  (ImageView) relative.findViewById(R.id.move_left);
	     imp = BitmapFactory.decodeResource(getResources(), R.drawable.title_back_selected);
	     imgBtnLeft.setImageBitmap(imp);

	     imgBtnLeft.setOnClickListener(changeTabClickListener);

	     Matrix matrix = new Matrix();
		 matrix.postRotate(180);
		 imp = Bitmap.createBitmap(imp, 0, 0,imp.getWidth(), imp.getHeight(), matrix, false);
         ImageView imgBtnRight =  (ImageView) relative.findViewById(R.id.move_right);
	     imgBtnRight.setImageBitmap(imp);
		 imgBtnRight.setOnClickListener(changeTabClickListener);
	}

	/**
	 * True when any record's answer type is 2 (percentage) or 3 (number); e.g. "5∷0∷A∷0∫6∷3∷B∷0"
	 * gives true.
	 */
	private boolean isTableView (String tag){
		String[] rows = tag.split("∫");
		boolean istableview = false;
        for (String id : rows) {
             String[] info = id.split("∷");
			if (Byte.valueOf(info[1]).byteValue() == 3
					|| Byte.valueOf(info[1]).byteValue() == 2)
				istableview = true;

		}
        return istableview;
	}

	/**
	 * @param kpisList
	 * @return 解析得到的全部的指标项
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> getAllList(
			HashMap<String, HashMap<String, String>> kpisList) {
		Set<String> keys = kpisList.keySet();
		Iterator iterator = keys.iterator();

		ArrayList<String> allList = new ArrayList<String>();
		while (iterator.hasNext()) {
			Object kpiId = iterator.next();
			HashMap hashmap = kpisList.get(kpiId);
			Collection values = hashmap.values();

			Iterator valueItertor = values.iterator();
			while (valueItertor.hasNext()) {
				Object value = valueItertor.next();

				if (!allList.contains(value))
					allList.add(value.toString());
			}
		}
		return allList;
	}

	private void collectKpiDetails(
			HashMap<String, HashMap<String, String>> kpisList,
			HashMap<String, String> kpiDetails) {
		Set<String> keys = kpisList.keySet();
		Iterator iterator = keys.iterator();

		Log.v(TAG, "collectKpiDetails kpisList.size() = " + kpisList.size());

		while (iterator.hasNext()) {
			Object kpiId = iterator.next();
			HashMap hashmap = kpisList.get(kpiId);

			Set detailIds = hashmap.keySet();
			Iterator detailIdItertor = detailIds.iterator();

			while (detailIdItertor.hasNext()) {
				Object detailId = detailIdItertor.next();

				String detailValue = hashmap.get(detailId).toString();
				Log.v(TAG, "kpiId = " + kpiId + " detailValue + " + detailValue);
				kpiDetails.put(kpiId + detailValue, detailId.toString());
			}
		}
	}

	/**
	 * @param linear
	 * @param kpiList
	 *            该指标对应的详细指标
	 * @param info
	 */
	@SuppressWarnings("unchecked")
	private void createSingleChoice(LinearLayout linear, HashMap kpiList,
			String[] info) {

		// Any id other than 99 makes saveKpiData read the page through its tag instead of as a
		// table.
		linear.setId(0);//0 : SingleChoice

		RadioGroup radioGroup = new RadioGroup(KPITab.this);// 单选按钮容器
		radioGroup.setTag(info[0]);
		Set keys = kpiList.keySet();
		Iterator iterator = keys.iterator();

		int radioID = 0;
		while (iterator.hasNext()) {
			RadioButton radio = new RadioButton(KPITab.this);
			Object id = iterator.next();
			// The radio id is the detail id parsed as an int, so RadioGroup.check can preselect by
			// it; a non-numeric detail id would throw NumberFormatException.
			radio.setId(Integer.parseInt(id.toString()));

			String content = CallProcessControl.callProcessModel
					.getBufferKPIDetailContent(id.toString(), selectMeasureListID);

			// A buffered "1" for an option preselects it; if several are "1", the last one wins.
			if ("1".equals(content)) {
				radioID = radio.getId();
			}
			radio.setText(kpiList.get(id).toString());
			radio.setTextColor(Color.BLACK);
			radio.setTag(id);
			radioGroup.addView(radio, params);
		}
		Log.v(TAG, "radioID = " + radioID);
		radioGroup.check(radioID);
		linear.addView(radioGroup);

	}

	@SuppressWarnings("unchecked")
	private void createMultipleChoice(LinearLayout linear, HashMap kpiList, String[] info) {

		linear.setId(1);//1: multipleChoice

		Set keys = kpiList.keySet();
		Iterator iterator = keys.iterator();

		int i = 0;
		while (iterator.hasNext()) {
			CheckBox checkbox = new CheckBox(KPITab.this);
			Object id = iterator.next();

			String content = CallProcessControl.callProcessModel
					.getBufferKPIDetailContent(id.toString(), selectMeasureListID);

			// Check boxes restore every option whose buffered content is "1".
			if ("1".equals(content)) {
				checkbox.setChecked(true);
			}
			checkbox.setText(kpiList.get(id).toString());
			checkbox.setTextColor(Color.BLACK);
			checkbox.setTag(id);
			linear.addView(checkbox, params);
			i++;
		}

	}

	@SuppressWarnings("unchecked")
	private void createTableView(ArrayList<String[]> rowsInfo, HashMap<String,HashMap<String, String>> kpisList, LinearLayout linear) {
		// 存放所有的数据
		linear.setId(99);//talbe id

	    ArrayList kpiidList = new ArrayList();
	    linear.setTag(kpiidList);

	    HashMap<String,Integer> inputTypeTag = new HashMap<String,Integer>();

	    InputMethodTableView tableView = new InputMethodTableView(KPITab.this);
		tableView.setId(100);

		// 获取所有的指标
		ArrayList<String> allList = getAllList(kpisList);

		collectKpiDetails(kpisList, measureDeatailIds);

		// e.g. two measures give three header names and three input types, column 0 being the
		// product name (input type 8).
		int colsNum = rowsInfo.size();
		String[] headName = new String[colsNum + 1];
		int[] inputType = new int[colsNum + 1];

		headName[0] = getString(R.string.GENERAL_PRD);
		inputType[0] = 8; // name

		for (int i = 0; i < colsNum; i++) {
			String[] rowInfo = rowsInfo.get(i);
			headName[i + 1] = rowInfo[2];
			inputType[i + 1] = Byte.valueOf(rowInfo[1]).byteValue();
			inputTypeTag.put(rowInfo[0], inputType[i + 1]);
			//save kpiIDs
			kpiidList.add(rowInfo[0]);
		}
		int len = allList.size();
		TableData.RowValue[] allRowValues = new TableData.RowValue[len];

		for (int j = 0; j < allList.size(); j++) {

			String[] values = new String[colsNum + 1];
           for (int i = 0; i < kpiidList.size(); i++) {
				// Same key as collectKpiDetails builds: measure id followed by option text.
				Object detailId =  measureDeatailIds.get(kpiidList.get(i) + allList.get(j));
				Log.v(TAG, "detailId = " + detailId);
				if (detailId != null) {
					String content = CallProcessControl.callProcessModel
							.getBufferKPIDetailContent(detailId.toString(), selectMeasureListID);

					if ("1".equals(content) && (inputType[i + 1] == 0||inputType[i + 1] == 1)) {
						content = "CHECKED";
					}
					values[i + 1] = content;

				} else {
					values[i + 1] = "disabled";// This measure is no related
												// with the profile of the
												// special product
				}
			}
			values[0] = allList.get(j);
			allRowValues[j] = new TableData.RowValue(j, values);

		}

		// 创建表格
		TableData tableData = new TableData(headName);
		tableData.setRowvalues(allRowValues);
		tableData.setInputType(inputType);
		tableView.setTableData(tableData);

		// 设置inputtype
		tableView.setTag(inputTypeTag);

		// Height is row height times rows plus header, plus 3; e.g. row height 40 and 5 rows give
		// 243, so every row shows at once.
		ViewGroup.LayoutParams parsms = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, Math.round(tableView
						.getRowHeight()
						* (len + 1)) + 3);
		linear.addView(tableView, parsms);

	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items of its own and always returns true.
		return true;
	}
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1 of group NORMAL (0) asks whether to keep entries; the answer is handled by
		// saveDialogListener.
		if (item.getGroupId() == NORMAL) {
			switch (item.getItemId()) {

			case 1:
				new AlertDialog.Builder(KPITab.this).setMessage(
						R.string.GENERAL_BACK_WARNING).setPositiveButton(
						R.string.GENERAL_YES, saveDialogListener)
						.setNegativeButton(R.string.GENERAL_NO,
								saveDialogListener).show();
				break;
			}
		}
		return true;

	}


    Bitmap imp;

  	@Override
  	protected void onStop() {
  		// Refills the required measures from the snapshot, so the next check after returning
  		// starts from the full list.
  		super.onStop();

  		//continue requiredMeasureHashMap
  	    Set<String> set = null;
  	    set = copyRequiredMeasureHashMap.keySet();
  		 for (String key : set) {
  			 requiredMeasureHashMap.put(key,copyRequiredMeasureHashMap.get(key));
  		 }

  		Log.v(TAG, "onStop");

	}

  	@Override
  	protected void onDestroy() {
  		super.onDestroy();

           // Dismissed here so a dialog still showing is not left attached to a destroyed
           // activity.
           if(progress != null && progress.isShowing()){
        	   progress.dismiss();
           }

           // Paired with the registration in onCreate, which happens even when onCreate finishes
           // early.
           unregisterReceiver(broadcastReceiver);

           //clear image
           if (imp != null)
               imp.recycle();
	}



}
