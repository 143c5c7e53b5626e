/*
 * Builds a tabbed screen for entering KPI answers during a customer visit, with one tab per
 * measure page of the customer's measure profile plus extra pages for each asset type. Each tab's
 * tag encodes its measures as records joined by "∫", with fields joined by "∷" (measure id, answer
 * type, short name, forced-capture flag); createTabContent parses this tag into radio buttons,
 * checkboxes or an input table, prefilled from buffered answers. On save, saveKpiData walks every
 * tab to collect answer rows and removes answered measures from the required map, and saveKPI then
 * checks the required and forced-capture maps before buffering the data through
 * CallProcessControl. myHandler is passed along with the save and navigates onward when it
 * receives KPITAB_SAVE_SUCCESSFUL. All of this depends on CallProcessControl.callProcessModel, and
 * a camera-capture broadcast clears the forced-capture entries of the current tab.
 */
package selbeRex.mobile.android.visit;

import android.app.AlertDialog;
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
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.camera.ObtainImageActivity;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.InputMethodTableView;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.PageKPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

public class KPITab extends TabActivity implements TabContentFactory {
	private static final String TAG = "KPITab";
	/**
	 * Answer type 0, which createTabContent builds as single choice; onOptionsItemSelected also
	 * uses it as the menu group id.
	 */
	private static final byte NORMAL = 0;
	/**
	 * Action of the capture broadcast; on receipt, every measure of the current tab is dropped
	 * from forceCapturingHashMap.
	 */
	public static final String broadcastCaptured = "com.kpi.captured";
	/**
	 * Measure id to the key set of its detail ids, filled in createTabContent and read back by
	 * saveSingleChoice and saveMultipleChoice.
	 */
	private HashMap<String, Set> measureGroup = new HashMap<String, Set>();
	/**
	 * Key is measure id concatenated with detail name, value is detail id; e.g. measure "12" with
	 * detail "Cola" id "40" gives "12Cola" -> "40". The table view uses it to map a row name back
	 * to a detail id.
	 */
	private HashMap<String, String> measureDeatailIds = new HashMap<String, String>();
	/**
	 * Required measures (id to name) still unanswered; saveKpiData removes entries as answers are
	 * found, so an empty map means every required measure is answered.
	 */
	private HashMap<String, String> requiredMeasureHashMap = new HashMap<String, String>();
	/**
	 * Snapshot of the required map taken after all tabs are built; it restores the full set before
	 * each collection and in onStop, because collection removes entries.
	 */
	private HashMap<String, String> copyRequiredMeasureHashMap = new HashMap<String, String>();
	/**
	 * Measures that need a photo; the capture broadcast removes them, and saveKPI refuses to
	 * buffer data while any remain.
	 */
	private HashMap<String, String> forceCapturingHashMap = new HashMap<String, String>();
	/**
	 * Message code handled by myHandler, which is passed to CallProcessControl.saveKpiData.
	 */
	public static final int KPITAB_SAVE_SUCCESSFUL = 0x0b;
	public PageKPI pageKPI = null;
	private String measure_profile_id;
	private String selectMeasureListID;
	private SQLiteCursor assetCursor;
	private LayoutParams params;
	private ProgressDialog progress;
	/**
	 * Total shown in the tab indicator: main profile pages plus the pages added for asset types.
	 */
	int tabCount;
	LayoutInflater inflator;
	private ArrayList<String> photoTypes = new ArrayList<String>();
	private File cameraFile;
	/**
	 * Request code of the camera intent, matched in onActivityResult.
	 */
	private int EXCEPTION_REQUEST_TAKE_PICTURE = 12;
	/**
	 * Main pages plus asset-type rows; used only to detect that there is nothing to show.
	 */
	private int pageNum;
	/**
	 * Arrow bitmap from initTabIndicator; after that call it holds the rotated copy, which
	 * onDestroy recycles.
	 */
	Bitmap imp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setTheme(R.style.Theme_Default);
		setContentView(R.layout.kpi_tab);

		// The receiver is registered before any early finish because onDestroy unregisters it on
		// every path.
		IntentFilter filter = new IntentFilter();
		filter.addAction(broadcastCaptured);
		registerReceiver(broadcastReceiver, filter);
		// Without an active call process model there is nothing to show, so the activity closes at
		// once.
		if (CallProcessControl.callProcessModel != null) {
			assetCursor = DBManager
			.queryAssetMeasure(CallProcessControl.callProcessModel.selectCustomer.customerID);
			measure_profile_id = CallProcessControl.callProcessModel.selectCustomer.measure_profile_id;
			selectMeasureListID = CallProcessControl.callProcessModel.selectMeasureListID;
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			// A customer with no measure profile skips KPI entry and goes straight to the order
			// table.
			if (null == measure_profile_id || "".equals(measure_profile_id)) {
				if (null != assetCursor) {
					assetCursor.close();
				}
				nextPage();
				finish();
			} else {
				// inflator and params must be set before iniTabHost, because adding tabs runs
				// createTabContent through this content factory, and that method uses both.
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
				getTabHost().setOnTabChangedListener(tabChange);
				progress = new ProgressDialog(this);
				// initCreateContent needs the tabs that iniTabHost created.
				initCreateContent();
				// The capture target is a fixed camera.jpg on external storage when present, else
				// in the app's files directory, so each new capture overwrites the previous one.
				cameraFile = ObtainImageActivity.sdCardExists() ? new File(
						Environment.getExternalStorageDirectory(), "camera.jpg")
						: new File(getFilesDir(), "camera.jpg");
			}
		} else {
			finish();
		}
	}

	/**
	 * Used when there is no KPI page to show.
	 */
	public void nextPage() {
		Intent orderTableIntent = new Intent(this, OrderTable.class);
		startActivity(orderTableIntent);
	}

	/**
	 * Swallows the hardware back key; leaving goes through the on-screen Back button and its
	 * confirmation dialog.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Selecting every tab once makes TabHost build each tab's content, which fills measureGroup
	 * and measureDeatailIds and gives saveKpiData a view for every tab; the first tab is then
	 * reselected and highlighted.
	 */
	private void initCreateContent() {
		int num = getTabHost().getTabWidget().getChildCount();
		for (int i = 0; i < num; i++) {
			getTabHost().setCurrentTab(i);
		}
		getTabHost().setCurrentTab(0);
		focusOnTab();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(GlobalInfo.isQuitCall){
			finish();
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (broadcastCaptured.equals(intent.getAction())) {
				// The current tab's tag is split into records whose first field is a measure id,
				// so one capture clears every measure on that tab; e.g. tag
				// "5∷0∷Size∷1∫6∷1∷Color∷0" removes 5 and 6, and removing a missing key has no
				// effect.
				String[] tagSplits = getTabHost().getCurrentTabTag().split("∫");
				for (String tagSplit : tagSplits) {
					if (null != tagSplit && tagSplit.length() > 0) {
						String[] tagKpis = tagSplit.split("∷");
						forceCapturingHashMap.remove(tagKpis[0]);
					}
				}
			}
		}
	};
	
	/**
	 * Runs on every tab switch, including the programmatic switches made by initCreateContent and
	 * saveKpiData.
	 */
	private OnTabChangeListener tabChange = new OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			InputMethodManager input = (InputMethodManager) KPITab.this
			.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getTabHost().getCurrentView();
			// Hides the keyboard left open by a text cell of the previous tab.
			input.hideSoftInputFromWindow(view.getWindowToken(), 0);
			RelativeLayout rel = (RelativeLayout)view.findViewById(R.id.tabIndicator);
			if(null!= rel){
				TextView tv = (TextView)rel.findViewById(R.id.currentInfo);
				int curIndex = getTabHost().getCurrentTab();
				Log.v("current tab index",""+curIndex);
				// Shows a 1-based position; e.g. index 2 of 5 tabs shows "3/5".
				tv.setText((curIndex+1)+"/"+tabCount);
				ImageView moveLeft =(ImageView)rel.findViewById(R.id.move_left);
				// The first tab has no left arrow and the last has no right arrow, so
				// changeTabClickListener never moves outside the tab range.
				if(curIndex>0){
					moveLeft.setOnClickListener(changeTabClickListener);
				}else{
					moveLeft.setVisibility(View.GONE);
				}
				ImageView moveRight =(ImageView)rel.findViewById(R.id.move_right);
				if(curIndex < tabCount-1){
					moveRight.setOnClickListener(changeTabClickListener);
				}else{
					moveRight.setVisibility(View.GONE);
				}
			}
			// 清理焦点
			int num = getTabHost().getTabWidget().getChildCount();
			for (int i = 0; i < num; i++) {
				View tabView = getTabHost().getTabWidget().getChildAt(i);
				tabView.findViewById(R.id.tab_id).setBackgroundResource(0);
				((ImageView) tabView.findViewById(R.id.img_ico))
						.setBackgroundResource(R.drawable.kpi_tab);
				((TextView) tabView.findViewById(R.id.txt_name))
						.setTextColor(Color.WHITE);
			}
			focusOnTab();
		}
	};

	/**
	 * Highlights the current tab indicator with the focus icon, colour and rounded background;
	 * does nothing if there is no current tab view.
	 */
	private void focusOnTab() {
		View tabView = getTabHost().getCurrentTabView();
		if (null != tabView) {
			((ImageView) tabView.findViewById(R.id.img_ico))
					.setBackgroundResource(R.drawable.kpi_tab_focus);
			((TextView) tabView.findViewById(R.id.txt_name))
					.setTextColor(0xff6666cc);
			tabView.findViewById(R.id.tab_id).setBackgroundResource(
					R.drawable.round);
		}
	}

	/**
	 * Collects all tabs and saves them as pending visit data without the required or
	 * forced-capture checks that saveKPI makes; reached from saveDialogListener.
	 */
	private void backSaveKPI() {
		String savingData = getString(R.string.KPI_SAVING_DATA);
		progress.setMessage(savingData);
		pageKPI = new PageKPI(selectMeasureListID, saveKpiData());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				progress.show();
				CallProcessControl.savePendingVisitData();
				CallProcessControl.savePendingOtherMeasureKPI(pageKPI);
				CallProcessControl.savePendingKpiData(pageKPI.getRowsValue(),
						KPITab.this, progress);

			}
		};

		// Posting defers the work until the dialog click has returned, so the progress dialog can
		// show on the UI thread.
		new Handler().post(runnable);
	}

	/**
	 * operate records which button started a save so myHandler knows where to go once it succeeds.
	 */
	static final int operate_back = 1;
	static final int operate_next = 2;
	int operate;

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// After a successful save, Back returns to MeasureList and Save moves on to
			// SupplierList; both paths close this screen, and other message codes only reach
			// super.
			case KPITab.KPITAB_SAVE_SUCCESSFUL:
				if (operate_back == operate) {// 返回
					startMeasureList();
				} else if (operate_next == operate) {// 保存
					Intent intent = new Intent(KPITab.this,
							SupplierList.class);
					startActivity(intent);
				}
				finish();
				break;
			}

			super.handleMessage(msg);
		};
	};

	// 保存确认
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.right_id) { // 保存
				operate = operate_next;
				confirmSaveKPI();
			} else if (v.getId() == R.id.middle_id) { // 拍照
				// The button is disabled while the intent is prepared; startActivityForResult
				// returns immediately, so it is enabled again right away.
				v.setEnabled(false);
				v.setClickable(false);
				// Photo types of the current tab's measures configure PhotoType; with none,
				// gpsType is set to 0.
				photoTypes = getCurrentTabPhotoType();
				if (photoTypes.size() > 0) {
					PhotoType.setToConfigurable(photoTypes);
				} else {
					PhotoType.gpsType = 0;
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri uri = Uri.fromFile(cameraFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, EXCEPTION_REQUEST_TAKE_PICTURE);
				v.setClickable(true);
				v.setEnabled(true);
			} else if (v.getId() == R.id.left_id) { // 返回
				operate = operate_back;
				// With a measure list, Back offers to buffer the entered data; otherwise it asks
				// whether to leave the call.
				if(CallProcessControl.callProcessModel.hasMeasureList){
					new AlertDialog.Builder(KPITab.this).setMessage(R.string.GENERAL_BACK_WARNING)
					.setPositiveButton(R.string.GENERAL_YES,
							measureListBackDialogListener)
							.setNegativeButton(R.string.GENERAL_NO, measureListBackDialogListener)
							.show();
				}else{
					new AlertDialog.Builder(KPITab.this).setMessage(
							R.string.GENERAL_CONFIRM_BACK).setPositiveButton(
							R.string.GENERAL_YES, normalBackDialogListener)
							.setNegativeButton(R.string.GENERAL_NO, normalBackDialogListener)
							.show();
				}
			}
		}
	};

	private DialogInterface.OnClickListener measureListBackDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes buffers the current answers without the required checks, and marks the "-1"
			// result as 1 unless saveKPI has already marked it 2; the buffered save then ends in
			// myHandler with operate_back. No returns to the measure list without saving.
			if(DialogInterface.BUTTON1 == which){
				bufferKPIData(saveKpiData());
				if(null != CallProcessControl.callProcessModel){
					if(2 != CallProcessControl.callProcessModel.measureListCallResults.get("-1").intValue()){
						CallProcessControl.callProcessModel.measureListCallResults.put("-1", 1);
					}
				}
			}else{
				startMeasureList();
			}
		}
	};
	
	private OnClickListener changeTabClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Moves one tab left or right; the arrows are hidden at the ends, so the index stays
			// in range.
			int tabIndex = getTabHost().getCurrentTab();
			if(v.getId() == R.id.move_left){
				getTabHost().setCurrentTab(tabIndex-1);
			}else if(v.getId() == R.id.move_right){
				getTabHost().setCurrentTab(tabIndex+1);
			}
		}
	};
	
	private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes discards the call state in CallProcessControl and closes; No only dismisses the
			// dialog.
			if(DialogInterface.BUTTON1 == which){
				CallProcessControl.clear();
				finish();
			}
		}};

	private DialogInterface.OnClickListener saveDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes saves the pending data through backSaveKPI; No sets isQuitCall (which makes this
			// screen's onResume finish), deletes pending data and returns to VisitLine.
			if (DialogInterface.BUTTON1 == which) {
				backSaveKPI();
			} else {
				GlobalInfo.isQuitCall=true;
				// 将待提交数据从数据库删除
				CallProcessControl.callProcessModel.deletePendingData();
				// 返回拜访线路页面
				Intent intent = new Intent(KPITab.this, VisitLine.class);
				startActivity(intent);
				finish();
			}
		}
	};

	private void saveKPI() {
		// Data is collected first because collection is what removes answered measures from
		// requiredMeasureHashMap; the checks below depend on that.
		Vector<String[]> vector = saveKpiData();
		String warning;
		if (checkRequiredMeasure()) {
			if (checkForceCapturing()) {
				// Result 2 for key "-1" marks the KPI page as completed;
				// measureListBackDialogListener keeps it.
				CallProcessControl.callProcessModel.measureListCallResults.put("-1", 2);
				bufferKPIData(vector);
			} else {
				String measureName="";
				// Only one unfinished measure name is shown, whichever the HashMap iterator yields
				// first.
				Iterator it = forceCapturingHashMap.values().iterator();
				if(it.hasNext()){
					measureName = it.next().toString();
				}
				warning = getString(R.string.KPI_UNFINISHED_CAPTURING)+measureName;
				Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
			}
		} else {
			String measureName="";
			Iterator it = requiredMeasureHashMap.values().iterator();
			if(it.hasNext()){
				measureName = it.next().toString();
			}
			warning = getString(R.string.KPI_UNFINISHED_REQUIRE)+measureName;
			Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
		}
	}
	
	private void bufferKPIData(Vector<String[]> vector){
		String savingData = getString(R.string.KPI_SAVING_DATA);
		progress.setMessage(savingData);
		pageKPI = new PageKPI(selectMeasureListID, vector);
		// Any measure still in the required map after collection marks the page as having
		// unanswered required measures.
		if (requiredMeasureHashMap != null
				&& requiredMeasureHashMap.size() > 0) {
			pageKPI.setHasReqired(true);
		} else {
			pageKPI.setHasReqired(false);
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				progress.show();
				CallProcessControl.saveKpiData(pageKPI, KPITab.this,
						progress, myHandler);
			}
		};
		// The save runs on myHandler's thread, and the same handler goes to CallProcessControl, so
		// the success message lands in handleMessage.
		myHandler.post(runnable);
	}

	protected void startMeasureList() {
		Intent intent = new Intent(this, MeasureList.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MeasureList back to the front and closes
		// the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void confirmSaveKPI() {
		saveKPI();
	}

	private void startOrderTable() {
		Intent intent = new Intent(this, OrderTable.class);
		this.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful capture hands over to ObtainImageActivity with action "camera"; a cancelled
		// capture does nothing.
		if (requestCode == EXCEPTION_REQUEST_TAKE_PICTURE) {
			if (resultCode == RESULT_OK) {
				Intent intentPhoto = new Intent(this,
						ObtainImageActivity.class);
				intentPhoto.setAction("camera");
				startActivityForResult(intentPhoto, 257);
			}
		}
	}

	/**
	 * For each measure on the current tab, collects the trimmed, non-blank photo type ids from the
	 * database; duplicates across measures are kept.
	 */
	private ArrayList<String> getCurrentTabPhotoType() {
		String tag = getTabHost().getCurrentTabTag();
		ArrayList<String> photoTypeIDs = new ArrayList<String>();
		String[] tagSplits = tag.split("∫");
		for (String tagSplit : tagSplits) {
			if (null != tagSplit && tagSplit.length() > 0) {
				String[] tagKpis = tagSplit.split("∷");
				SQLiteCursor cursor = DBManager.getMeasurePhotoType(tagKpis[0]);
				while (cursor.moveToNext()) {
					String typeId = cursor.getString(0);
					if (null != typeId && typeId.trim().length() > 0) {
						photoTypeIDs.add(typeId.trim());
					}
				}
				cursor.close();
			}
		}
		return photoTypeIDs;
	}

	private void iniTabHost() {
		TabHost tabHost = this.getTabHost();
		// 初始化标签
		SQLiteCursor cursorPage = DBManager.getKpiSequenec_p(measure_profile_id,
				selectMeasureListID, GlobalInfo.user.UserID);
		// Asset rows are counted as if each were one page, only to decide whether anything can be
		// shown.
		pageNum = cursorPage.getCount();
		if(null!=assetCursor){
			pageNum += assetCursor.getCount();
		}
		if (pageNum == 0) {
			System.out.println("KPI指标分组记录为0");
			nextPage();
			finish();
		}
		// 指标定位信息取KPI指标分组的个数
		tabCount = cursorPage.getCount();
		while (cursorPage.moveToNext()) {
			SQLiteCursor cursor = DBManager.getKpiInfo(measure_profile_id,
					cursorPage.getString(0), selectMeasureListID);
			String tab_name = "", required = "1";
			StringBuffer measureBuffer = new StringBuffer();
			String tab_mtag = "";
			HashMap<String, String> requiredMap = new HashMap<String, String>();
			while (cursor.moveToNext()) {
				// getKpiInfo columns used: 1 id, 2 name, 3 answer type, 7 short name, 8 required
				// flag, 9 forced-capture flag.
				String measure_id = cursor.getString(1);
				String measure_name = cursor.getString(2);
				String answer_type = cursor.getString(3);
				String short_name = cursor.getString(7);
				required = cursor.getString(8);
				String request_capturing = cursor.getString(9);
				// Works as a set of the required flags seen on this page, so the tab is marked
				// required when any measure has "1".
				requiredMap.put(required, required);
				Log.v(TAG, "required " + required);

				if ("1".equals(required)) {
					requiredMeasureHashMap.put(measure_id, measure_name);
				}
				if (null != request_capturing
						&& "1".equals(request_capturing)) {
					forceCapturingHashMap.put(measure_id,measure_name);
				} else {
					// Normalises the capture flag so the fourth tag field is always "1" or "0".
					request_capturing = "0";
				}

				measureBuffer.append(measure_id);
				measureBuffer.append("∷");
				measureBuffer.append(answer_type);
				measureBuffer.append("∷");
				measureBuffer.append(short_name);
				measureBuffer.append("∷");
				measureBuffer.append(request_capturing);
				// The tab title is the name of the page's first measure.
				if (cursor.isFirst()) {
					tab_name = measure_name;
				}
				// Separators go only between records; e.g. two measures give
				// "5∷0∷Size∷1∫6∷1∷Color∷0".
				if (!cursor.isLast()) {
					measureBuffer.append("∫");
				}
			}
			
			if("1".equals(requiredMap.get("1"))){
				required = "1";
			}else{
				required = "0";
			}
			tab_mtag = measureBuffer.toString();
			addTab(tabHost, tab_mtag, tab_name, required);
			cursor.close();
		}
		
		cursorPage.close();
		// 处理Asset
		initAssertTabs(tabHost);
		TabWidget tabWidget = tabHost.getTabWidget();
		int num = tabWidget.getChildCount();
		for (int index = 0; index < num; index++) {
			View tabView = tabWidget.getChildAt(index);
			tabView.setPadding(1, 4, 1, 0);
		}
		// The snapshot is taken after all tabs, assets included, have added their required
		// measures.
		Set<String> keys = requiredMeasureHashMap.keySet();
		for(String key:keys){
			copyRequiredMeasureHashMap.put(key, requiredMeasureHashMap.get(key));
		}
	}

	/**
	 * For each asset row (column 0 profile id, column 1 type name), builds one tab per page of
	 * that profile in the same way as iniTabHost, titled with the type name.
	 */
	private void initAssertTabs(TabHost tabHost) {
		if (null != assetCursor) {
			while (assetCursor.moveToNext()) {
				String typeName = assetCursor.getString(1);
				String measuer_profile_id = assetCursor.getString(0);
				SQLiteCursor cursorAssetPage = DBManager.getKpiSequenec_p(
						measuer_profile_id, selectMeasureListID,
						GlobalInfo.user.UserID);
				if (null != cursorAssetPage) {
					// Adds one per page that this asset type's cursor returns.
					tabCount += cursorAssetPage.getCount();
					while (cursorAssetPage.moveToNext()) {
						SQLiteCursor cursor = DBManager.getKpiInfo(
								measuer_profile_id, cursorAssetPage.getString(0),
								selectMeasureListID);
						String tab_name = "", required = "1";
						StringBuffer measureBuffer = new StringBuffer();
						String tab_mtag = "";
						HashMap<String, String> requiredMap = new HashMap<String, String>();
						while (cursor.moveToNext()) {
							String measure_id = cursor.getString(1);
							String measure_name = cursor.getString(2);
							String answer_type = cursor.getString(3);
							String short_name = cursor.getString(7);
							required = cursor.getString(8);
							String request_capturing = cursor.getString(9);
							requiredMap.put(required, required);
							Log.v(TAG, "required " + required);

							if ("1".equals(required)) {
								requiredMeasureHashMap.put(measure_id,
										measure_name);
							}
							if (null != request_capturing
									&& "1".equals(request_capturing)) {
								forceCapturingHashMap.put(measure_id,measure_name);
							} else {
								request_capturing = "0";
							}
							measureBuffer.append(measure_id).append("∷")
									.append(answer_type).append("∷")
									.append(short_name).append("∷")
									.append(request_capturing);
							if (!cursor.isLast()) {
								measureBuffer.append("∫");
							}
						}
						tab_name = typeName;
						if ("1".equals(requiredMap.get("1"))) {
							required = "1";
						} else {
							required = "0";
						}
						tab_mtag = measureBuffer.toString();
						addTab(tabHost, tab_mtag, tab_name, required);
						cursor.close();
					}
					cursorAssetPage.close();
				}
			}
			assetCursor.close();
		}
	}

	/**
	 * The tag is the encoded measure string that createTabContent later parses; the required icon
	 * is made visible only when required is "1".
	 */
	private void addTab(TabHost tabHost, String tag, String name, String required) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View tabView = inflater.inflate(R.layout.tab_spec, null);
		TextView textView = (TextView) tabView.findViewById(R.id.txt_name);
		textView.setText(name);
		ImageView requiredIV = (ImageView)tabView.findViewById(R.id.required_id);
		if("1".equals(required)){
			requiredIV.setVisibility(View.VISIBLE);
		}
		tabHost.addTab(tabHost
				.newTabSpec(tag).setIndicator(tabView)
				.setContent(this));
	}

	// 组织指标页面中数据
	private Vector<String[]> saveKpiData() {
		// Restores the full required set so answers are re-evaluated from scratch on every
		// collection.
		requiredMeasureHashMap.putAll(copyRequiredMeasureHashMap);
		int num = getTabHost().getTabWidget().getChildCount();
		int currentIndex = getTabHost().getCurrentTab();
		Vector<String[]> kpiRowResults = new Vector<String[]>();

		// getCurrentView returns only the current tab's content, so each tab is selected in turn;
		// the original tab is restored after the loop.
		for (int i = 0; i < num; i++) {
			getTabHost().setCurrentTab(i);
			View view = getTabHost().getCurrentView();
			Log.v(TAG, "view.getId() = " + view.getId());
			// Id 99 is set by createTableView; any other id means a choice layout whose tag is the
			// measure-id-to-answer-type map.
			if (view.getId() == 99) {
				// The view tag lists the table's measure ids in column order, and 100 is the
				// table's id from createTableView.
				ArrayList<String> measureIds = (ArrayList<String>) view.getTag();
				InputMethodTableView tableView = (InputMethodTableView) view
						.findViewById(100);
				HashMap<String, Integer> inputTypeTag = (HashMap<String, Integer>) tableView
						.getTag();
				tableView.filterValue();
				TableData.RowValue[] rowValues = tableView.getRowValues();
				for (TableData.RowValue row : rowValues) {
					String values[] = row.getValues();
					// Column 0 holds the row name, and measure columns start at 1 in kpiidList
					// order; indexCol advances for every measure, even one without this detail, to
					// stay aligned with the columns.
					int indexCol = 1;
					for (Object measureId : measureIds) {
						// A null detail id means this measure has no detail with that row name.
						String detailId = measureDeatailIds.get(measureId
								+ values[0]);
						if (detailId != null) {
							// Slot 0 is the detail id, slot 1 the choice value, slot 2 a type 2
							// value and slot 3 a type 3 value; unused slots stay null.
							String rowResult[] = new String[4];
							rowResult[0] = String.valueOf(detailId);

							int inputType = inputTypeTag.get(measureId);
							String valueSingle = row.getValues()[indexCol];
							switch (inputType) {
							// Types 0 and 1 map the same way: "CHECKED" gives "1" and counts as
							// answered, and "UNCHECKED" gives "0".
							case 0:
								if ("CHECKED".equals(valueSingle)) {
									rowResult[1] = "1";
									removeRequiredMeasure(measureId.toString());
								} else if ("UNCHECKED".equals(valueSingle)) {
									rowResult[1] = "0";
								} else {
									rowResult[1] = "";
								}
								break;
							case 1:
								if ("CHECKED".equals(valueSingle)) {
									rowResult[1] = "1";
									removeRequiredMeasure(measureId.toString());
								} else if ("UNCHECKED".equals(valueSingle)) {
									rowResult[1] = "0";
								} else {
									rowResult[1] = "";
								}
								break;
							// Text of types 2 and 3 is stored as entered, and any non-empty value
							// counts as answered.
							case 2:
								if ("disabled".equals(valueSingle)) {
									rowResult[2] = "";
								}else{
									rowResult[2] = valueSingle;
									if(valueSingle.length()>0){
										removeRequiredMeasure(measureId.toString());
									}
								}
								break;
							case 3:
								if ("disabled".equals(valueSingle)) {
									rowResult[3] = "";
								}else{
									rowResult[3] = valueSingle;
									if(valueSingle.length()>0){
										removeRequiredMeasure(measureId.toString());
									}
								}
								break;
							default:

							}
							// Empty cells produce no row; an unchecked cell still yields a row
							// with "0".
							if(null!=valueSingle&&(valueSingle.length()>0)){
								kpiRowResults.add(rowResult);
							}
						}
						indexCol++;
					}
				}
			} else {
				HashMap<String, Integer> choiceMeasureIdArray = (HashMap<String, Integer>) view
						.getTag();
				Set<String> measureIds = choiceMeasureIdArray.keySet();
				for (Object measureId : measureIds) {
					Integer answerType = choiceMeasureIdArray.get(measureId);
					// Answer type 1 is multiple choice; every other type saves as single choice.
					if (answerType.intValue() == 1) {
						saveMultipleChoice(view, kpiRowResults,
								measureId.toString());
					} else {
						saveSingleChoice(view, kpiRowResults,
								measureId.toString());
					}
				}

			}
		}
		getTabHost().setCurrentTab(currentIndex);
		Log.v(TAG, "kpiRowResults.size() = " + kpiRowResults.size());
		return kpiRowResults;
	}

	/**
	 * True only when no required measure is left; meaningful only after saveKpiData has run.
	 */
	private boolean checkRequiredMeasure() {
		boolean finishedRequired = false;
		if (requiredMeasureHashMap.size() == 0 ) {
			Log.v(TAG, "requiredMeasureHashMap.size() = "+ requiredMeasureHashMap.size());	
			finishedRequired  =true;
		}
		return finishedRequired;		
	}
	
	/**
	 * True only when every forced capture has been cleared by the capture broadcast.
	 */
	private boolean checkForceCapturing() {
		boolean finishedCapturing = false;
		if (forceCapturingHashMap.size() == 0) {
			finishedCapturing = true;
		}
		return finishedCapturing;
	}

	private void removeRequiredMeasure(String MeasureID) {
		if (requiredMeasureHashMap.containsKey(MeasureID)) {
			requiredMeasureHashMap.remove(MeasureID);
		}
	}

	/* 保存单选择数据 */
	private void saveSingleChoice(View view, Vector<String[]> kpiRowResults,
			String measureID) {
		// Adds one row for every detail of the measure: "1" for the checked radio and "0" for the
		// others.
		Set pdtIds = measureGroup.get(measureID);
		RadioGroup group = (RadioGroup) view.findViewWithTag(measureID);
		for (Object id : pdtIds) {
			// Radios are found by their tag, which createSingleChoice sets to the detail id.
			RadioButton radio = (RadioButton) view.findViewWithTag(id);
			String[] rowResult = new String[4];
			rowResult[0] = id.toString();
			if (radio.isChecked()) {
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

	/* 保存多选择数据 */
	private void saveMultipleChoice(View view, Vector<String[]> kpiRowResults,
			String measureID) {
		// Unlike single choice, only checked boxes produce rows.
		Set pdtIds = measureGroup.get(measureID);
		Log.v(TAG, "this is multiple");
		for (Object id : pdtIds) {
			CheckBox checkBox = (CheckBox) view.findViewWithTag(id.toString());
			String[] rowResult = new String[4];
			rowResult[0] = id.toString();
			if (checkBox.isChecked()) {
				rowResult[1] = "1";
				Log.v(TAG, "checked checkbox checkedId = " + id);
				removeRequiredMeasure(measureID);
			} else {
				rowResult[1] = "0";
				Log.v(TAG, "checked not checkbox checkedId = " + id);
			}
			if (rowResult[1].equals("1"))
				kpiRowResults.add(rowResult);
		}
	}

	/*
	 * 创建TAB内容
	 */
	@Override
	public View createTabContent(String tag) {
		// If any measure on the tab has answer type 2 or 3, the whole tab becomes a table, and its
		// choice measures become table columns too.
		String[] tabContents = tag.split("∫");
		boolean isTableView = isTableView(tag);
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout relative = (RelativeLayout)inflator.inflate(R.layout.tabindicator, null);
		linear.addView(relative);
		initTabIndicator(relative);

		HashMap<String, HashMap<String, String>> tableKpis = new HashMap<String, HashMap<String, String>>();
		ArrayList<String[]> rowInfo = new ArrayList<String[]>();
		HashMap<String, Integer> choiceMeasureIdArray = new HashMap<String, Integer>();
		for (String tabContent : tabContents) {
			if (null != tabContent && tabContent.length() > 0) {
				String[] fields = tabContent.split("∷");

				HashMap<String, String> kpiList = new LinkedHashMap<String, String>();
				// Detail rows come with the id in column 2 and the name in column 1; LinkedHashMap
				// keeps the query order for the options.
				SQLiteCursor cursor = DBManager.getMeasureDetail(fields[0]);
				while (cursor.moveToNext()) {
					String id = cursor.getString(2);
					String name = cursor.getString(1);
					kpiList.put(id, name);
				}
				cursor.close();
				Set<String> measureIDList = kpiList.keySet();
				// Stores the live key set of kpiList as that measure's detail ids.
				measureGroup.put(fields[0], measureIDList);
				if (isTableView) {
					tableKpis.put(fields[0], kpiList);
					rowInfo.add(fields);
					// On a table tab the forced-capture note goes above the table; on a choice tab
					// it sits beside the measure title.
					if ("1".equals(fields[3])){
						TextView note = new TextView(this);
						note.setText(R.string.KPI_FORCE_CAPTURING);
						note.setTextColor(Color.RED);
						note.setTextSize(16);
						linear.addView(note);
					}
				} else {
					LinearLayout titleLinear = new LinearLayout(this);
					titleLinear.setOrientation(LinearLayout.HORIZONTAL);
					linear.addView(titleLinear);
					TextView title = new TextView(this);
					title.setText(fields[2]);
					title.setTextColor(Color.BLACK);
					title.setTextSize(16);
					title.getPaint().setFakeBoldText(true);
					title.setPadding(0, 0, 0, 10);
					titleLinear.addView(title);
					if ("1".equals(fields[3])){
						TextView note = new TextView(this);
						note.setText(R.string.KPI_FORCE_CAPTURING);
						note.setTextColor(Color.RED);
						note.setTextSize(16);
						titleLinear.addView(note);
					}
					// Records the answer type so saveKpiData can tell single from multiple choice.
					choiceMeasureIdArray.put(fields[0],
							Integer.valueOf(fields[1]));
					// Type 0 builds radios and type 1 builds checkboxes; any other type gets only
					// its title.
					if (Byte.valueOf(fields[1]) == NORMAL) {
						createSingleChoice(linear, kpiList, fields);
					} else if (Byte.valueOf(fields[1]) == 1) {
						createMultipleChoice(linear, kpiList, fields);
					}
				}
			}
		}
		// The table is built after all records are parsed because each measure becomes one column.
		if(tableKpis.size()>0 && rowInfo.size()>0){
			createTableView(rowInfo, tableKpis, linear);
		}
		if (choiceMeasureIdArray.size() > 0 && !isTableView) {
			Log.v(TAG, "this is choice array!!");
			// saveKpiData reads this tag from a choice tab's view.
			linear.setTag(choiceMeasureIdArray);
		}
		return linear;
	}
	
	/**
	 * The right arrow reuses the left-arrow image rotated 180 degrees.
	 */
	private void initTabIndicator(RelativeLayout relative){
		ImageView imgBtnLeft = (ImageView)relative.findViewById(R.id.move_left);
		imp = BitmapFactory.decodeResource(getResources(), R.drawable.title_back_selected);
		imgBtnLeft.setImageBitmap(imp);
		imgBtnLeft.setOnClickListener(changeTabClickListener);
		Matrix matrix = new Matrix(); 
		matrix.postRotate(180);
		imp = Bitmap.createBitmap(imp,0,0,imp.getWidth(),imp.getHeight(),matrix,false);
		ImageView imgBtnRight = (ImageView)relative.findViewById(R.id.move_right);
		imgBtnRight.setImageBitmap(imp);
		imgBtnRight.setOnClickListener(changeTabClickListener);
	}
	
	/**
	 * E.g. "5∷0∷A∷0∫6∷2∷B∷0" gives true because the second record has type 2.
	 */
	private boolean isTableView(String tag) {
		boolean isTable = false;
		String[] tabContents = tag.split("∫");
		for (String tabContent : tabContents) {
			String[] fields = tabContent.split("∷");
			if (Byte.valueOf(fields[1]) == 3
					|| Byte.valueOf(fields[1]) == 2) {
				isTable = true;
			}
		}
		return isTable;
	}

	/**
	 * Union of detail names across all measures in first-seen order without duplicates; these
	 * become the table rows.
	 */
	private ArrayList<String> getAllList(
			HashMap<String, HashMap<String, String>> kpisList) {
		Set<String> keys = kpisList.keySet();
		Iterator<String> iterator = keys.iterator();
		Object kpiId;
		Object value;
		ArrayList<String> allList = new ArrayList<String>();
		while (iterator.hasNext()) {
			kpiId = iterator.next();
			HashMap<String, String> oneKPI = kpisList.get(kpiId);
			Collection<String> values = oneKPI.values();
			Iterator<String> it = values.iterator();
			while (it.hasNext()) {
				value = it.next();
				if (!allList.contains(value)) {
					allList.add(value.toString());
				}
			}
		}
		return allList;
	}

	/**
	 * Fills kpiDetails with measureId+detailName -> detailId for every detail of every measure.
	 */
	private void collectKpiDetails(
			HashMap<String, HashMap<String, String>> kpisList,
			HashMap<String, String> kpiDetails) {
		Set<String> keys = kpisList.keySet();
		Iterator<String> iterator = keys.iterator();
		Object kpiId;
		Object detailId;
		String detailValue;
		Log.v(TAG, "collectKpiDetails kpisList.size() = " + kpisList.size());
		while (iterator.hasNext()) {
			kpiId = iterator.next();
			HashMap oneKPI = kpisList.get(kpiId);
			Set detailIds = oneKPI.keySet();
			Iterator it = detailIds.iterator();
			while (it.hasNext()) {
				detailId = it.next();
				detailValue = oneKPI.get(detailId).toString();
				Log.v(TAG, "kpiId = " + kpiId + " detailValue + " + detailValue);
				kpiDetails.put(kpiId + detailValue, detailId.toString());
			}
		}
	}

	// 创建单选择
	private void createSingleChoice(LinearLayout linear, HashMap kpiList,
			String[] fields) {
		// Any id other than 99 makes saveKpiData treat the tab as choices.
		linear.setId(0);
		RadioGroup radioGroup = new RadioGroup(this);
		radioGroup.setTag(fields[0]);
		Set keys = kpiList.keySet();
		Iterator iterator = keys.iterator();
		int radioID = 0;
		while (iterator.hasNext()) {
			RadioButton radio = new RadioButton(this);
			Object id = iterator.next();
			// The radio id is the detail id parsed as an int, so radioGroup.check can select it; a
			// non-numeric detail id would throw NumberFormatException.
			radio.setId(Integer.parseInt(id.toString()));
			String content = CallProcessControl.callProcessModel
					.getBufferKPIDetailContent(id.toString(),
							selectMeasureListID);
			// Preselects the last detail whose buffered content is "1"; radioID stays 0 when none
			// is buffered.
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

	/**
	 * 创建多选择
	 */
	private void createMultipleChoice(LinearLayout linear, HashMap kpiList,
			String[] fields) {
		// Checkboxes are added directly to the tab layout with the detail id as tag, and are
		// prechecked from buffered content.
		linear.setId(1);
		Set keys = kpiList.keySet();
		Iterator iterator = keys.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			CheckBox checkbox = new CheckBox(this);
			Object id = iterator.next();
			String content = CallProcessControl.callProcessModel
					.getBufferKPIDetailContent(id.toString(),
							selectMeasureListID);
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

	/**
	 * 创建表格
	 */
	private void createTableView(ArrayList<String[]> rowsInfo,
			HashMap<String, HashMap<String, String>> kpisList,
			LinearLayout linear) {
		// Id 99 and the measure-id list tag are what saveKpiData reads to recognise and decode a
		// table tab.
		linear.setId(99);
		ArrayList kpiidList = new ArrayList<String>();
		linear.setTag(kpiidList);

		HashMap<String, Integer> inputTypeTag = new HashMap<String, Integer>();
		InputMethodTableView tableView = new InputMethodTableView(this);
		tableView.setId(100);
		ArrayList<String> allList = getAllList(kpisList);
		collectKpiDetails(kpisList, measureDeatailIds);
		int colsNum = rowsInfo.size();
		String[] headName = new String[colsNum + 1];
		int[] inputType = new int[colsNum + 1];
		headName[0] = getString(R.string.GENERAL_PRD);
		inputType[0] = 8;
		for (int i = 0; i < colsNum; i++) {
			String[] rowInfo = rowsInfo.get(i);
			// Column headers use the measure short names, and column types come from the answer
			// types.
			headName[i + 1] = rowInfo[2];
			inputType[i + 1] = Byte.valueOf(rowInfo[1]);
			inputTypeTag.put(rowInfo[0], inputType[i + 1]);
			kpiidList.add(rowInfo[0]);
		}
		int len = allList.size();

		TableData.RowValue allRowValues[] = new TableData.RowValue[len];
		for (int j = 0; j < allList.size(); j++) {
			String[] values = new String[colsNum + 1];
			for (int i = 0; i < kpiidList.size(); i++) {
				Object detailId = measureDeatailIds.get(kpiidList.get(i)
						+ allList.get(j));
				Log.v(TAG, "detailId = " + detailId);
				if (detailId != null) {
					String content = CallProcessControl.callProcessModel
							.getBufferKPIDetailContent(detailId.toString(),
									selectMeasureListID);
					// 选择类型（0、1）以CHECKED表示选中
					if ("1".equals(content)
							&& (inputType[i + 1] == 0 || inputType[i + 1] == 1)) {
						content = "CHECKED";
					}
					values[i + 1] = content;
				} else {
					// A measure without a detail of this row name gets a "disabled" cell.
					values[i + 1] = "disabled";
				}
			}
			values[0] = allList.get(j);
			allRowValues[j] = new TableData.RowValue(j, values);
		}

		TableData tableData = new TableData(headName);
		tableData.setRowvalues(allRowValues);
		tableData.setInputType(inputType);
		tableView.setTableData(tableData);
		tableView.setTag(inputTypeTag);
		// Height covers one header row plus len data rows plus 3; e.g. 4 rows at row height 40
		// gives 40*5+3 = 203.
		ViewGroup.LayoutParams parsms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				Math.round(tableView.getRowHeight() * (len + 1)) + 3);
		linear.addView(tableView, parsms);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items; returning true lets the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getGroupId()) {
		case NORMAL:
			switch (item.getItemId()) {
			// Item operate_back of group NORMAL asks whether to save before leaving, answered by
			// saveDialogListener.
			case operate_back:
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

	@Override
	protected void onStop() {
		super.onStop();
		// Restores the full required set, as saveKpiData does, because earlier collections removed
		// entries.
		Set<String> keys = copyRequiredMeasureHashMap.keySet();
		for(String key:keys){
			requiredMeasureHashMap.put(key, copyRequiredMeasureHashMap.get(key));
		}
		Log.v(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A showing progress dialog is dismissed so it does not outlive the activity.
		if(progress!=null&&progress.isShowing()){
			progress.dismiss();
		}
		// Matches the registration that onCreate makes on every path.
		this.unregisterReceiver(broadcastReceiver);
		if(imp!=null){
			imp.recycle();
		}
	}
	
}
