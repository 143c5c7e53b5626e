/*
 * Adds a new customer or edits an existing one, then uploads the change and, after adding,
 * downloads data and opens the visit screen for that customer. onCreate reads the customer id and
 * the isAdd flag from the intent, fills the form from DBManager through retrieveDetail, and then
 * builds the channel spinner; that order matters because the spinner's preselection depends on
 * channel_code read from the row. In add mode the GPS button starts GPSModule, and each fix
 * travels from GpsLocationListener through the handler into the longitude and latitude fields. The
 * confirm button validates the form and writes to the database, then starts a SyncInstance upload
 * whose callbacks either finish the screen or start a download, with results posted back through
 * the same handler. The province, city and county pickers form a chain: each EditText keeps its
 * region code in its tag, and only the county choice fills sel_county_code, which is the region
 * value that gets saved.
 */
package selbeRex.mobile.android.query;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.gps.GPSModule;
import selbeRex.mobile.android.apis.gps.IGPSModuleMessageHandler;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.apis.util.AndroidUtils;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.application.App;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.RegionItem;
import selbeRex.mobile.android.visit.CustomerDetail;
import selbeRex.mobile.android.visit.sp.RegionItemUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomerOperate extends Activity implements IGPSModuleMessageHandler {
	/**
	 * Intent key for a long customer id; onCreate reads it with default 0, and startVisit puts it
	 * on the intent for the detail screen.
	 */
	public static final String SELECTED_CUSTOMER_ID = "customer_id";
	/**
	 * Key of the placeholder spinner entry, which is always at position 0; both save paths refuse
	 * to save while channel_code equals this value.
	 */
	public static final String DEFAULT_CHANNEL_ID = "-1";
	public static final String DEFAULT_CHANNEL_NAME = "请选择渠道";
	
	/**
	 * Codes handled by the handler below, alongside the literal code 3 that failedAction sends
	 * when an upload fails.
	 */
	public static final int MESSAGE_GPS_SUCCESS = 18;
	public static final int MESSAGE_DOWNLOAD_FAILED = 19;
	public static final int MESSAGE_DOWNLOAD_SUCCESS = 20;

	/**
	 * Stay -1 until a GPS fix arrives through the handler.
	 */
	double longitude = -1.0;
	double latitude = -1.0;
	
	TextView latitude_lable;
	TextView longitude_lable;
	
	Button modifyOk;
	ImageButton modifyBack;
	
	EditText name; 
	EditText person_name;
	EditText person_address;
	EditText person_telephone;
	EditText person_mobile;
	EditText person_email;
	EditText longitude_text;
	EditText latitude_text;
	EditText cityEdit;
	EditText provinceEdit;
	EditText countyEdit;
	
	Spinner chainInfo;
	Spinner channelInfo;

    LayoutInflater inflater;
    
    /**
     * Selected channel key: first taken from cursor column 12 in retrieveDetail, then replaced by
     * the spinner's selection listener.
     */
    String channel_code;
    /**
     * Spinner position of the stored channel, counted from 1 because position 0 is the
     * placeholder; it stays 0 when no channel code matches.
     */
    int channel_index;
    
    GPSModule gpsModule;
    
    String sel_province_code;
    String sel_city_code;
    /**
     * The county code is the only region code that is saved; the province and city codes live in
     * the EditText tags instead.
     */
    String sel_county_code;

    /**
     * Customer key: read from column 0 of the loaded row or generated on add, and used as the
     * last, keying element of the update arrays.
     */
    String _id = null;

    AlertDialog.Builder regionPopBuilder;
    
    int itemType = 1;
    
    //是否添加客户的标志
    boolean isAdd;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // This has to run before setContentView, otherwise the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customer_modify);
		//titleName 名称资源
		((TextView)this.findViewById(R.id.commontitle_name_id)).setText(R.string.customer_detail_title);
		((ImageButton)this.findViewById(R.id.common_next_id)).setVisibility(View.INVISIBLE);

		modifyBack = (ImageButton)this.findViewById(R.id.common_back_id);
		
		modifyOk = (Button)this.findViewById(R.id.right_id);
		modifyOk.setText(R.string.GENERAL_CONFIRM);
		
		modifyOk.setOnClickListener(listener);
		modifyBack.setOnClickListener(listener);

		// With no extra the id is 0, and getCustomerDetail is still called with that value.
		long customerID = getIntent().getLongExtra(SELECTED_CUSTOMER_ID, 0);
		
		//判断是否添加
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		
		person_email = (EditText)this.findViewById(R.id.person_email);
        person_address = (EditText)this.findViewById(R.id.person_address);
        name = (EditText)this.findViewById(R.id.name);
        person_mobile = (EditText)this.findViewById(R.id.person_mobile);
        person_telephone = (EditText)this.findViewById(R.id.person_telephone);
        person_name = (EditText)this.findViewById(R.id.person_name);

        longitude_lable = (TextView)this.findViewById(R.id.longitude_lable);
        longitude_text = ((EditText)findViewById(R.id.longitude_text));
        latitude_lable = (TextView)this.findViewById(R.id.latitude_lable);
        latitude_text = (EditText)this.findViewById(R.id.latitude_text);
        
        channelInfo = (Spinner)this.findViewById(R.id.channel_info);

		inflater = getLayoutInflater();
   
		// Add mode makes the name editable, shows the coordinate fields, turns the left title
		// button into the GPS button and wires up the region pickers.
		if(isAdd){
			//是否为可编辑
	        name.setEnabled(true);
			//如果为添加客户，则设置经纬度可修改
			longitude_lable.setVisibility(View.VISIBLE);
	        longitude_text.setVisibility(View.VISIBLE);
	 
	        latitude_lable.setVisibility(View.VISIBLE);
	        latitude_text.setVisibility(View.VISIBLE);
	        
	        Button gpsButton = (Button) this.findViewById(R.id.left_id);
	        gpsButton.setText(R.string.CUSTOMER_OPERATE_GPSBUTTON);
	        gpsButton.setOnClickListener(listener);
	        
	        //初始化区域信息
	        initRegionInfo();
		}else{
			// Edit mode hides the region pickers, but retrieveDetail shows them again if the
			// stored row has no county code.
			View view = findViewById(R.id.region_layout);
			view.setVisibility(View.GONE);
		}

		SQLiteCursor cursor = null;
		cursor = DBManager.getCustomerDetail(customerID);
		// This has to run before initChannelInfo, because channel_index is found by matching each
		// channel against the channel_code set here.
		retrieveDetail(cursor);
        initChannelInfo();
        
        /*
         * 如果为修改客户，则设置渠道选定项
         */
        if(!isAdd && channel_code!=null){
        	// Only edit mode preselects a channel; in add mode the spinner stays on the
        	// placeholder at position 0.
        	channelInfo.setSelection(channel_index);
        }

        // setGpsMessageHandler sends the module's timeout, device, network and failure callbacks
        // to the overrides near the end of this class.
        gpsModule = GPSModule.getInstance(this, new GpsLocationListener());
        gpsModule.setGpsMessageHandler(this);
	}
	
	/**
     * 初始化地区信息
     */
    private void initRegionInfo(){
    	//初始化区域布局
		View view = findViewById(R.id.region_layout);
		// In add mode this can run twice when the loaded row has no county code, once from
		// onCreate and once from retrieveDetail; a second run only binds the same listener again.
		view.setVisibility(View.VISIBLE);
    	
    	provinceEdit = (EditText) findViewById(R.id.region_province);
        cityEdit = (EditText) findViewById(R.id.region_city);
        countyEdit = (EditText) findViewById(R.id.region_county);
        
        // All three fields share one listener, which decides what to load from the id of the view
        // that was clicked.
        provinceEdit.setOnClickListener(regionClickListener);
        cityEdit.setOnClickListener(regionClickListener);
        countyEdit.setOnClickListener(regionClickListener);
    }
	
	/**
	 * 初始化渠道信息
	 */
	private void initChannelInfo(){
        //加载渠道下拉项
        Map<String, String> channelMap = new LinkedHashMap<String, String>();
        
        SQLiteCursor channelCursor = DBManager.queryChannels();
        // The placeholder goes in first, and LinkedHashMap keeps insertion order, so map order and
        // spinner positions line up.
        channelMap.put(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME);
        
        if(channelCursor!=null){
        	// Example: with channels A, B, C in cursor order and channel_code B, the loop sets
        	// channel_index to 2 (the placeholder is 0, A is 1).
        	int i = 1;
        	while(channelCursor.moveToNext()){
        		// Column 0 is the channel code used as the map key; column 1 is the display name.
        		String code = channelCursor.getString(0);
        		String name = channelCursor.getString(1);
        		
        		channelMap.put(code, name);
        		//判断渠道code是否一致，设置下拉框选定项
        		if(code.equals(channel_code)){
        			channel_index = i;
				}
        		i++;
        	}
        	channelCursor.close();
        }
        
        MySpinnerAdapter adapter = new MySpinnerAdapter(channelMap);
        channelInfo.setAdapter(adapter);
        channelInfo.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the map key, so this stores the channel code, not its name;
				// picking the placeholder sets it to "-1".
				channel_code= (String) parent.getAdapter().getItem(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
	}
	
	/**
	 * Reads only the first row, uses columns 0–6, 12 and 15, and closes the cursor afterwards.
	 */
	private void retrieveDetail(SQLiteCursor cursor){
		Log.v("custor",cursor.getCount()+"");
		if(cursor.moveToNext()){
			//获取客户ID序号
			_id = cursor.getString(0);
			
			String name = cursor.getString(1);
			this.name.setText(name);
			
			String contactName = cursor.getString(2);
			this.person_name.setText(contactName);
			
			String Address = cursor.getString(3);
			this.person_address.setText(Address);
			
			String tel = cursor.getString(4);
			this.person_telephone.setText(tel);
			
			String email = cursor.getString(6);
			this.person_email.setText(email);
			
			String mobile = cursor.getString(5);
			this.person_mobile.setText(mobile);
			//渠道的序号
			channel_code = cursor.getString(12);
			
			sel_county_code = cursor.getString(15);
			
			// A row with no county code opens the region pickers even in edit mode, so the edit
			// save then also requires a county.
			if(sel_county_code == null || "".equals(sel_county_code)){
				View view = findViewById(R.id.region_layout);
				view.setVisibility(View.VISIBLE);
	        	initRegionInfo();
	        }
		}
		// The cursor is closed whether or not a row was found.
		cursor.close();
	}
	
	/**
	 * 注册监听事件
	 */
    private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the clicked view: the left button requests a GPS fix, the right button
			// saves and syncs, and the back button leaves the screen.
			switch (v.getId()) {
			case R.id.left_id:
				// The GPS request only happens in add mode and needs both network and the GPS
				// provider; if either is off, a toast is shown and nothing starts.
				if(isAdd){
					
					boolean networkEnable = AndroidUtils.isNetworkEnable(CustomerOperate.this);
					Log.v("network state", networkEnable + "");
					
					if(!networkEnable){
						toastMessage(getString(R.string.ORIENTATION_NETWORK_NOT_OPEN));
						break;
					}
					
					boolean checkGPS = AndroidUtils.gpsIsEnabled(CustomerOperate.this);
					if(!checkGPS){
						toastMessage(getString(R.string.ORIENTATION_GPS_NOT_OPEN));
						break;
					}
					
					// The fix comes back asynchronously through GpsLocationListener and the
					// handler, not through this call's result.
					GPSModule gpsModule = GPSModule.getInstance(CustomerOperate.this, new GpsLocationListener());
					gpsModule.start();
					
					break;
				}
				break;
				
			case R.id.right_id:
				
				String email = person_email.getText().toString();
				String address = person_address.getText().toString();
				String mobile = person_mobile.getText().toString();
				String telephone = person_telephone.getText().toString();
				String personName = person_name.getText().toString();
				String name = CustomerOperate.this.name.getText().toString();
				
				
				String checkCustomerName = getString(R.string.CUSTOMEROPERATE_CHECK_CUSTOMER_NAME);
				String checkCustomerAddress =  getString(R.string.CUSTOMEROPERATE_CHECK_ADDRESS);
				String checkPersonName = getString(R.string.CUSTOMEROPERATE_CHECK_PERSON);
				
				String checkRegion = getString(R.string.CUSTOMEROPERATE_CHECK_REGION);
				
				String checkGPS = getString(R.string.CUSTOMEROPERATE_CHECK_GPS);
				
				String addFinished = getString(R.string.CUSTOMEROPERATE_ADD_FINISHED);
				String modifyFinished = getString(R.string.CUSTOMEROPERATE_MODIFY_FINISHED);

				if(isAdd){
					// The button is disabled before validation, and every failed check enables it
					// again before break, so a rejected save leaves it usable.
					enableView(v,false);
					
					// Add-mode checks run in this order: name, address, channel, contact person,
					// GPS fix, at least one phone number, then county.
					if(name.equals("")){
						Toast.makeText(CustomerOperate.this, checkCustomerName, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					
					if("".equals(address)){
						Toast.makeText(CustomerOperate.this, checkCustomerAddress, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					
					//如果渠道为空
					if(DEFAULT_CHANNEL_ID.equals(channel_code)){
						Toast.makeText(CustomerOperate.this, R.string.CUSTOMER_MODIFY_CHANNEL, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					
					if("".equals(personName)){
						Toast.makeText(CustomerOperate.this, checkPersonName, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					// Both coordinates start at the exact value -1.0, and the handler replaces
					// them once a fix arrives.
					if(longitude == -1.0 || latitude == -1.0){
						Toast.makeText(CustomerOperate.this, checkGPS, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					
					// Either the telephone or the mobile number is enough; only both being empty
					// is rejected.
					if("".equals(telephone) && "".equals(mobile)){
						Toast.makeText(CustomerOperate.this, R.string.CELLPHONE_MOBILE_EMPTY, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					
					/**
    				 * 如果地区没有填写完毕
    				 */
    				if(sel_county_code == null || "".equals(sel_county_code)){
    					Toast.makeText(CustomerOperate.this, checkRegion, Toast.LENGTH_SHORT).show();
    					enableView(v,true);
    					break;
    				}
					
					Object[] customerData = null;
					Object[] CustomerContactData = null;
					boolean hasAdd = false;
					
					// _id is non-null only if onCreate loaded a row; if checkHasCustomer reports
					// it exists, nothing is written, but the upload below still starts.
					if(_id!=null){
						hasAdd = DBManager.checkHasCustomer(_id);
					}
					
					if(!hasAdd){
						// The new id is the user id followed by a timestamp in the pattern
						// yyyyMMddHHmmss, which is 14 digits.
						_id = GlobalInfo.user.UserID + DateUtil.getFormatTime("yyyyMMddHHmmss");
						
						// The same generated _id keys the contact row and fills both the first and
						// the fourth slots of the customer row.
						CustomerContactData = new Object[] {_id, personName, telephone, address, email, mobile };
						
						// These arrays are positional, so their element order has to match what
						// DBManager.addCustomer and addCustomerContact expect.
						customerData = new Object[] {_id, longitude, latitude, _id, name, channel_code, sel_county_code};
						
						DBManager.addCustomer(customerData);
						DBManager.addCustomerContact(CustomerContactData);
						Toast.makeText(CustomerOperate.this, addFinished, Toast.LENGTH_SHORT).show();
					}
				}else{
					//修改客户信息
					if("".equals(telephone) && "".equals(mobile)){
						Toast.makeText(CustomerOperate.this, R.string.CELLPHONE_MOBILE_EMPTY, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					if("".equals(address)){
						Toast.makeText(CustomerOperate.this, checkCustomerAddress, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					
					//如果渠道为空
					if(DEFAULT_CHANNEL_ID.equals(channel_code)){
						Toast.makeText(CustomerOperate.this, R.string.CUSTOMER_MODIFY_CHANNEL, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					
					if("".equals(personName)){
						Toast.makeText(CustomerOperate.this, checkPersonName, Toast.LENGTH_SHORT).show();
						enableView(v,true);
						break;
					}
					//如果区域信息需要显示
					if(findViewById(R.id.region_layout).getVisibility() == View.VISIBLE){
						/**
	    				 * 如果地区没有填写完毕
	    				 */
	    				if(sel_county_code == null || "".equals(sel_county_code)){
	    					Toast.makeText(CustomerOperate.this, checkRegion, Toast.LENGTH_SHORT).show();
	    					enableView(v,true);
	    					break;
	    				}
					}
					
					
				    // _id comes last as the key of the contact update.
				    Object[] data = new Object[] { personName, telephone, address,  email, mobile, _id };
				    
				    try{
						// Only channel and county are changed on the customer row; name and
						// coordinates are not updated in edit mode.
						Object[] customerData = new Object[] { channel_code, sel_county_code, _id };
						DBManager.modifyCustomerData(customerData);
				    	DBManager.modifyCustomerContact(data);
				    	Toast.makeText(CustomerOperate.this, modifyFinished, Toast.LENGTH_SHORT).show();
				    }catch(Exception e){
				    	if(isAdd){
				    	}
				    	e.printStackTrace();
				    }
				}
				// Every save that passes validation reaches this point; the confirm button stays
				// disabled until upload failure sends message 3 or the screen finishes.
				SyncInstance sync = new SyncInstance((byte) 4, CustomerOperate.this);
		       	sync.setActionListener(successAction);
		        sync.start();
				break;
			case R.id.common_back_id:
				// The back button just goes back; nothing is saved or synced.
				onBackPressed();
				break;
			default:
				break;
			}

		}
    };
    
    /**
     * 同步监听回调接口
     */
	private SyncInstance.ListenerAction successAction = new SyncInstance.ListenerAction() {

		@Override
		public void successAction() {
		    	
	    	// After a successful upload, add mode starts a download of type 10 and edit mode
	    	// closes the screen.
	    	if(isAdd){
	    		SyncInstance download = new SyncInstance((byte) 10, CustomerOperate.this);
	    		download.setActionListener(downloadSuccessAction);
	    		download.start();
	    	}else{
	    		CustomerOperate.this.finish();
	    	}
		}

		@Override
		public void failedAction() {
			Toast.makeText(CustomerOperate.this, R.string.GENERAL_UPLOD_FAILED, Toast.LENGTH_SHORT).show();
			// Code 3 makes the handler enable the confirm button again.
			handler.sendEmptyMessage(3);
		}
	}; 
	
	/**
	 * 下载后回调接口
	 */
	private SyncInstance.ListenerAction downloadSuccessAction = new SyncInstance.ListenerAction() {

		@Override
		public void failedAction() {
			// Both download results go through the handler, so the toast, startVisit and finish
			// run on the thread the handler was created on.
			handler.sendEmptyMessage(MESSAGE_DOWNLOAD_FAILED);
		}

		@Override
		public void successAction() {
			handler.sendEmptyMessage(MESSAGE_DOWNLOAD_SUCCESS);
		}
		
	};
	
	/**
	* 打开"区域选定"弹出对话框
	*/
	private OnClickListener regionClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new builder is made for every click, so a previous dialog's title or items do not
			// carry over.
			regionPopBuilder = new AlertDialog.Builder(CustomerOperate.this);
			
			String title = "";
			List<RegionItem> items = null;
			
			if(v.getId() == R.id.region_province){
				title = getString(R.string.customer_query_province);
				// Level 1 loads provinces with no parent, level 2 loads cities of the province
				// code in the tag, and level 3 loads counties of the city code.
				items = RegionItemUtils.loadRegionItems(1, null);
			}else if(v.getId() == R.id.region_city){
				title = getString(R.string.customer_query_city);
				// A null tag or an empty tag, which clearInfo leaves behind, both count as no
				// province chosen.
				if(provinceEdit.getTag()==null || "".equals(provinceEdit.getTag().toString())){
	        		regionPopBuilder.setTitle(R.string.GENERAL_TIP).setMessage("请先选择省！")
					.setPositiveButton(R.string.GENERAL_CONFIRM, null)
					.show();
	        		return;
	        	}
				items = RegionItemUtils.loadRegionItems(2, provinceEdit.getTag().toString());
				((EditText)v).getText().toString();
			}else if(v.getId() == R.id.region_county){
				title = getString(R.string.customer_query_county);
	        	if(provinceEdit.getTag()==null || "".equals(provinceEdit.getTag().toString())){
	        		regionPopBuilder.setTitle(R.string.GENERAL_TIP).setMessage("请先选择省！")
					.setPositiveButton(R.string.GENERAL_CONFIRM, null)
					.show();
	        		return;
	        	}
	        	if(cityEdit.getTag()==null || "".equals(cityEdit.getTag().toString())){
	        		regionPopBuilder.setTitle(R.string.GENERAL_TIP).setMessage("请先选择市！")
					.setPositiveButton(R.string.GENERAL_CONFIRM, null)
					.show();
	        		return;
	        	}
	        	items = RegionItemUtils.loadRegionItems(3, cityEdit.getTag().toString());
			}
				
			//设置默认选定Item
			String default_text = ((EditText)v).getText().toString();
			//初始化item列表
			String []itemArray = initItemArray(items);
			
			// Preselects the entry whose name matches the field's current text; sel_county_code
			// changes only when an entry is actually clicked.
			int check_index = getCheckedIndex(items,default_text);
			regionPopBuilder.setTitle(title)
				.setSingleChoiceItems(itemArray, check_index,
					new MyDialogClickListener((EditText)v, items));
			regionPopBuilder.create().show();
		}
		
		/**
		 * 返回数据中文字匹配的索引，未匹配时返回0
		 * @param items 指定的某个分类下的数据集合
		 * @param default_text
		 * @return
		 */
		private int getCheckedIndex(List<RegionItem> items, String default_text){
			// Example: for names [A, B, C], the text "B" gives 1; an empty text runs the loop to
			// 3, which equals the size and so becomes 0.
			int index = 0;
			for( RegionItem item : items ){
				if(item.getName().equals(default_text)){
					break;
				}
				index++;
			}
			
			index = ( index == items.size()) ? 0 : index;
			
			return index;
		}

		/**
		 * 将区域数据转换为名称数组
		 * @param items
		 * @return 
		 */
		private String[] initItemArray(List<RegionItem> items){
			// The array follows list order, so dialog index which maps straight back to
			// items.get(which) in MyDialogClickListener.
			String []itemArray = new String[items.size()];
			int i = 0;
			for(RegionItem item : items){
				itemArray[i++] = item.getName();
			}
			return itemArray;
		}
	};
    
	/**
	 * Handles a click on a region dialog entry: writes the chosen name into the field and its code
	 * into the field's tag, then clears the levels below.
	 */
	public class MyDialogClickListener implements android.content.DialogInterface.OnClickListener{

        public EditText myTrigger=null;
        List<RegionItem> myItems = null;
        public MyDialogClickListener(EditText et, List<RegionItem> items) {
        	myTrigger = et;
        	myItems = items;
        }
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			myTrigger.setText(myItems.get(which).getName());
			myTrigger.setTag(myItems.get(which).getCode());
			
			//如果触发点为区
			if(myTrigger.getId() == R.id.region_county){
				// Only a county choice sets sel_county_code; choosing a province or city clears
				// the fields below it and the code, so a county has to be chosen again before
				// saving.
				sel_county_code = myItems.get(which).getCode();
			}else if(myTrigger.getId() == R.id.region_province){//如果为省，清空市、区数据
				clearInfo(cityEdit,countyEdit);
				//设定行政编码为空，在保存时同步业务数据处会有提示
				sel_county_code = null;
			}else if(myTrigger.getId() == R.id.region_city){//如果为市，清空区数据
				clearInfo(countyEdit);
				sel_county_code = null;
			}
			
	        // A single-choice list does not close by itself, so the dialog is dismissed here.
	        dialog.dismiss();
		}
	}
	
	/**
	 * Clears both text and tag, so the region listener treats these fields as not chosen.
	 */
	public void clearInfo(EditText...edits){
		for(EditText cityEditText:edits){
			cityEditText.setText("");
			cityEditText.setTag("");
		}
	}
	    
	/**
	 * 设置按钮可用和不可用状态
	 * @param v
	 * @param flag
	 */
	protected void enableView(View v,boolean flag){
		// Both flags are set so the view neither looks enabled nor reacts to clicks.
		v.setEnabled(flag);
		v.setClickable(flag);
	}
    
	@Override
	
	protected void onDestroy() {
		
		// gpsModule is set at the end of onCreate; the null check covers a destroy before that
		// point.
		if(gpsModule != null){
			gpsModule.clearGPSModule();
		}
		super.onDestroy();
	}
	
	/**
	 * Spinner positions follow the map's iteration order; getItem gives the key (the code) and
	 * getView shows the value (the name), each time by copying to an array.
	 */
	class MySpinnerAdapter extends BaseAdapter{
		
		Map<String, String> data;
		
		public MySpinnerAdapter(Map<String, String> data){
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.keySet().toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				// Padding and text size are applied only to newly inflated views; recycled views
				// keep them.
				convertView=getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
	        	convertView.setPadding(10, 5, 10, 5);
	        	((TextView)convertView).setTextSize(16);
			}
			
			((TextView)convertView).setText((String) data.values().toArray()[position]);
			return convertView;
		}
	}
	
	/**
	 * 根据客户名称和地区启动拜访流程
	 */
	protected void startVisit(){
        // The detail screen class depends on whether GlobalInfo.isSP is true for the current user.
        Intent intent = new Intent(this, GlobalInfo.isSP(GlobalInfo.user) ? selbeRex.mobile.android.visit.sp.CustomerDetail.class : CustomerDetail.class);

		// Finds the customer by the name field and the selected county, and reads the id from
		// column 1 of the first match only.
		SQLiteCursor cursor = DBManager.queryCustomerBaseInfoByCon(name.getText().toString(), sel_county_code);
		
		if(null == cursor){
			return;
		}else{
			 if(cursor.moveToNext()){
				 Long id = cursor.getLong(1);
				 intent.putExtra(SELECTED_CUSTOMER_ID, id);
				 intent.putExtra("isPlan", false);
				 intent.putExtra("canVisit", true);
				 // This global flag is reset before the detail screen is launched.
				 GlobalInfo.isQuitCall = false;
				 intent.putExtra("visitFlag", false);
				 startActivity(intent);
			 }
			 cursor.close();
		}
	}

    public class GpsLocationListener implements selbeRex.mobile.android.apis.gps.GPSModule.GpsLocationListener {
		@Override
		public void locationListener(double longitude, double latitude) {
			// A fix with NaN in either coordinate is dropped; valid values are posted to the
			// handler in a Bundle.
			if(!Double.isNaN(longitude) && !Double.isNaN(latitude)){
				final Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putDouble("longitude", longitude);
				data.putDouble("latitude", latitude);
				msg.setData(data);
				msg.what = MESSAGE_GPS_SUCCESS;
				handler.sendMessage(msg);
			}
		}
		@Override
		public void needTakePicture(boolean needPhoto) {}
    }

	@Override
	public boolean onLocationTimeOut() {
		// Of these four callbacks, only onLocationFailed returns true, and only after it shows its
		// own dialog.
		return false;
	}

	@Override
	public boolean onLocationDeviceUnavailable() {
		return false;
	}

	@Override
	public boolean onLocationNetworkUnavailable() {
		return false;
	}

	@Override
	public boolean onLocationFailed() {
		// Shows a retry dialog; confirming restarts gpsModule from onCreate, and cancelling leaves
		// the coordinates as they were.
		new AlertDialog.Builder(CustomerOperate.this)
		.setTitle(R.string.GENERAL_TIP)
		.setMessage(R.string.ORIENTATION_TIMEOUT2)
		.setPositiveButton(R.string.GENERAL_CONFIRM, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gpsModule.start();
			}
		})
		.setNegativeButton(R.string.GENERAL_CANCEL, null).show();
		
		return true;
		
	}

	/**
	 * Short-duration toast used by the GPS button checks.
	 */
	public void toastMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 消息机制，上传失败/下载成功或失败/获取定位
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			// Code 3 comes from the upload failedAction; only the confirm button is enabled again,
			// and the screen stays open.
			if(msg.what == 3){
				//上传失败，恢复按钮可用
				if(modifyOk!=null){
					modifyOk.setEnabled(true);
					modifyOk.setClickable(true);
				}
			}else if(msg.what == MESSAGE_GPS_SUCCESS){
				Bundle data = msg.getData();
				
				// The default 0 applies only if a key is missing; either way the -1.0 starting
				// value is replaced, so the add-mode GPS check passes.
				longitude = data.getDouble("longitude", 0);
				longitude_text.setText(String.valueOf(longitude));
				
				latitude = data.getDouble("latitude", 0);
				latitude_text.setText(String.valueOf(latitude));
			}else if(msg.what == MESSAGE_DOWNLOAD_FAILED){
				Toast.makeText(CustomerOperate.this, R.string.GENERAL_DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
				if(modifyOk!=null){
					modifyOk.setEnabled(true);
					modifyOk.setClickable(true);
				}
				// A failed download still closes the screen; the rows written before the upload
				// are not removed here.
				CustomerOperate.this.finish();
			}else if(msg.what == MESSAGE_DOWNLOAD_SUCCESS){
				Toast.makeText(CustomerOperate.this, R.string.GENERAL_DOWNLOAD_SUCCESS, Toast.LENGTH_SHORT).show();
				// startVisit runs before clearData and finish, because it reads the name field and
				// sel_county_code to find the new customer.
				CustomerOperate.this.startVisit();
				((App)getApplication()).clearData();
				CustomerOperate.this.finish();
			}
		}
		
	};
}
