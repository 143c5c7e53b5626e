/*
 * Shows one customer's stored details and call review, then gates the start of a visit on a
 * server-time check. onCreate reads the intent extras, holds a partial wake lock, binds
 * VisitTimerService and picks the photo file; onStart loads the customer row and creates or reuses
 * the CallProcessModel kept in the static CallProcessControl. A click on a visit or history button
 * records a two-digit visit type, calls ServerCurrentTime and, once the clock passes, goes on to
 * product loading, a photo or history orders. The normal visit then checks the GPS position
 * against the customer's, and onActivityResult chains the photo screens to VisitBack or KPITab.
 * onDestroy unbinds the service, clears CallProcessControl and releases the wake lock.
 */
package selbeRex.mobile.android.visit.sp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.visit.VisitBack;
import selbeRex.mobile.android.action.ActionList;
import selbeRex.mobile.android.apis.camera.ObtainImageActivity;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.gps.GPSModule;
import selbeRex.mobile.android.apis.gui.LinerView;
import selbeRex.mobile.android.apis.services.VisitTimerService;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.apis.synchronization.SynchConfig;
import selbeRex.mobile.android.apis.synchronization.SynchLogicManager;
import selbeRex.mobile.android.apis.util.AndroidUtils;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.apis.util.WebServiceConnector;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.control.CallProcessModel;
import selbeRex.mobile.android.control.TimerThread;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.Customer;
import selbeRex.mobile.android.query.CustomerOperate;
import selbeRex.mobile.android.visit.PhotoType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;

public class CustomerDetail extends Activity {

	/**
	 * Intent extra that carries the customer id; onCreate finishes the activity at once when the
	 * extra is absent.
	 */
	public static final String SELECTED_CUSTOMER_ID = "customer_id";

	private static final String TAG = "CustomerDetail";

	private Customer customer;
	private CallProcessModel callProcessModel;
	TimerThread timer;
	WebServiceConnector webserviceConn;
	private ProgressDialog progressDialog;

	/**
	 * Request codes used here are 9, 10, 11, 12, 13 and 257; they must stay distinct, since
	 * onActivityResult tells the flows apart only by code.
	 */
	private static final int REQUEST_ABNORMAL_VISIT = 11;
	private boolean isPlan;
	private boolean isPending;
	private boolean canVisit;
	private boolean isObligatePhoto = false;

	/**
	 * Web service operation called by every button click in viewClickListener; onSuccess reads its
	 * "ServerCurrentTimeResult" property.
	 */
	private final String method = "ServerCurrentTime";
	private int type = 1;
	/**
	 * Passed to each new TimerThread as its timeout. When the timer fires, serverTimeHandler
	 * cancels the pending call.
	 */
	private int timeout = 6000;
	private long customerID;
	/**
	 * LinkedHashMap keeps insertion order, so the rows in LinerView appear in the order
	 * retrieveDetail puts them. A later put with the same label replaces the earlier value, so
	 * re-running initContent on each onStart does not add duplicate rows.
	 */
	private HashMap<String, String> details = new LinkedHashMap<String, String>();
	private HashMap<String, String> reviews = new LinkedHashMap<String, String>();
	/**
	 * Sent as the web service parameters. Nothing in this class adds entries, so ServerCurrentTime
	 * is called with an empty map.
	 */
	Map<String, Object> params = new LinkedHashMap<String, Object>();

	/**
	 * Look-back window in days that queryhistoryorders appends to the download id.
	 */
	private int daynum;

	/**
	 * Acquired in onCreate and released in onDestroy, so the CPU stays awake for as long as this
	 * screen exists.
	 */
	PowerManager.WakeLock wl;

	private SynchLogicManager syncmanager;

	boolean hasAction = false;

	private LinerView callReview;

	
	/**
	 * Without the customer extra the activity finishes and none of the later state is set up.
	 * Missing flags default to a planned visit that may be started, is not pending and has no
	 * action button. The camera file goes on external storage when ObtainImageActivity reports an
	 * SD card, otherwise into the app's private files directory.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme_Default);
		setContentView(R.layout.customer_detail_sp);
		Intent intent = getIntent();
		if (intent.hasExtra(SELECTED_CUSTOMER_ID)) {
			customerID = intent.getLongExtra(SELECTED_CUSTOMER_ID, 0);
			isPlan = intent.getBooleanExtra("isPlan", true);
			canVisit = intent.getBooleanExtra("canVisit", true);
			isPending = intent.getBooleanExtra("visitFlag", false);
			hasAction = intent.getBooleanExtra("hasAction", false);

			if (hasAction) {
				findViewById(R.id.view_action_btn).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.view_action_btn).setVisibility(View.GONE);
			}
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

			if (wl != null) {
				wl.acquire();
			}

			Intent intent1 = new Intent(this, VisitTimerService.class);
			serviceStart(intent1);

			cameraFile = ObtainImageActivity.sdCardExists() ? new File(
					Environment.getExternalStorageDirectory(), "camera.jpg")
					: new File(getFilesDir(), "camera.jpg");
		} else {
			finish();
		}
	}

	/**
	 * initContent must run first, because it builds the customer that the new CallProcessModel
	 * wraps. The model lives in the static CallProcessControl.callProcessModel, so it is created
	 * only while that field is null and reused on every later start. onDestroy clears it through
	 * CallProcessControl.clear().
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initContent();
		if (CallProcessControl.callProcessModel == null) {
			callProcessModel = new CallProcessModel(customer);
			callProcessModel.isPlan = isPlan;

			SQLiteCursor cursor = DBManager.queryChains(String
					.valueOf(customerID));
			initChainsInfo(callProcessModel, cursor);

			if (isPending) {
				callProcessModel.setIsPendingVisit(isPending);
			}
			Log.v(TAG, "this is onStart");
			CallProcessControl.callProcessModel = callProcessModel;
		} else {
			callProcessModel = CallProcessControl.callProcessModel;
		}
	}

	/**
	 * Collects the first column of each chain row into the model. A null cursor leaves an empty
	 * list, and the cursor is closed after reading.
	 */
	private void initChainsInfo(CallProcessModel callProcessModel,
			SQLiteCursor cursor) {
		List<String> chainIds = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				chainIds.add(cursor.getString(0));
			}
			cursor.close();
		}
		callProcessModel.chainIds = chainIds;
	}

	/**
	 * The button is disabled only while startActivity is called; that call returns before
	 * ActionList opens, so the button is enabled again at once.
	 */
	public void viewAction(View v) {
		final View btn = v;
		btn.setClickable(false);
		btn.setEnabled(false);

		openActionList();

		btn.setClickable(true);
		btn.setEnabled(true);
	}

	private void openActionList() {
		Intent intent = new Intent(this, ActionList.class);
		intent.putExtra("customer_id", customerID);
		startActivity(intent);
	}

	/**
	 * Runs on every onStart, so the detail and review rows are reloaded each time the screen
	 * returns. When visits are not allowed, the right button stays visible but is blanked and has
	 * no listener, and the abnormal-visit button is never wired.
	 */
	protected void initContent() {

		Cursor cursor = DBManager.getCustomerDetailSP(customerID);
		retrieveDetail((SQLiteCursor) cursor);

		LinerView linerView = (LinerView) this.findViewById(R.id.linerviewid);
		linerView.setValues(details);

		callReview = (LinerView) this.findViewById(R.id.linerviewid2);
		String review = DBManager.getCustomerReview(customerID);
		// A null or empty stored review is replaced by a default text, so the review row is never
		// blank.
		if (review == null || review.length() == 0) {
			review = getString(R.string.CUSTOMERDETAIL_REVIEW_RESULT);
		}
		reviews.put(getString(R.string.CUSTOMERDETAIL_CALL_REVIEW), review);
		int[] drawable = new int[] { R.drawable.call_review_flag };
		callReview.setValues(reviews, drawable);

		// 标题 客户详情
		TextView title = (TextView) findViewById(R.id.commontitle_name_id);
		title.setText(R.string.customer_detail_title);

		// 历史订单
		Button lastvisit = (Button) findViewById(R.id.common_next_id);

		lastvisit.setText("历史订单");
		lastvisit.setOnClickListener(viewClickListener);

		Button select = (Button) findViewById(R.id.right_id);
		// 后退
		ImageButton goBack = (ImageButton) findViewById(R.id.common_back_id);
		select.setText(R.string.CUSTOMERDETAIL_CALL_TYPE_NORMAL);

		goBack.setOnClickListener(backListener);
		if (!canVisit) {
			select.setVisibility(View.VISIBLE);
			select.setText("");
			select.setOnClickListener(null);

		} else {
			select.setVisibility(View.VISIBLE);
			select.setOnClickListener(viewClickListener);
			// 异常拜访
			Button unNormalVisit = (Button) findViewById(R.id.left_id);
			unNormalVisit.setOnClickListener(viewClickListener);
			unNormalVisit.setText(R.string.CUSTOMERDETAIL_CALL_TYPE_UNNORMAL);
		}

	}

	/**
	 * GlobalInfo.isQuitCall lets another screen close this one the next time it comes to the
	 * front.
	 */
	@Override
	protected void onResume() {
		Log.v(TAG, "this is onResume");
		super.onResume();
		if (GlobalInfo.isQuitCall) {
			finish();
		}
	}

	/**
	 * Loads the products on a worker thread behind a non-cancelable dialog and reports back
	 * through handler. A phone visit (middle_id) that loads zero products is sent as message 8,
	 * which opens VisitBack instead of the supplier list. Any other button id is forwarded
	 * unchanged, whatever the count.
	 */
	private void showLoadingCallProcessModel(final int viewID) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.GENERAL_LOADING));
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				int len = callProcessModel.loadSPProduct();
				if (len == 0) {
					if (viewID == R.id.middle_id) {
						handler.sendEmptyMessage(8);
					} else {
						handler.sendEmptyMessage(viewID);
					}
				} else {
					handler.sendEmptyMessage(viewID);
				}
				findViewById(viewID).setClickable(true);
			}
		}.start();
	}

	/**
	 * Runs on the UI thread with results from showLoadingCallProcessModel. The normal and phone
	 * paths both set the visit start time before going on, and all three paths close the loading
	 * dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == R.id.right_id) {
				progressDialog.dismiss();
				callProcessModel.initStartTime();
				normalVisitAction();
			} else if (msg.what == R.id.middle_id) {
				progressDialog.dismiss();
				callProcessModel.initStartTime();
				phoneVisitAction();
			} else if (msg.what == 8) {
				progressDialog.dismiss();
				Intent intentBack = new Intent(CustomerDetail.this,
						VisitBack.class);
				intentBack.putExtra("customerID", customerID);
				startActivity(intentBack);
			}
			Log.v(TAG, "msg.what " + msg.what);
		}
	};

	/**
	 * Photo target chosen in onCreate. Both camera intents write their picture to this file.
	 */
	private File cameraFile;

	private int EXCEPTION_REQUEST_TAKE_PICTURE = 12;

	private int EXCEPTION_REQUEST_TAKE_PICTURE_NORMAL = 13;

	/**
	 * Downloads the customer's history orders through a SyncInstance. The id parameter is the
	 * customer id and the day count joined by a comma, for example customer 42 gives "42,90".
	 * progressDialog is replaced by the sync instance's own dialog so that mHandler closes the one
	 * actually shown.
	 */
	private void queryhistoryorders() {
		daynum = 90;
		progressDialog = new ProgressDialog(CustomerDetail.this);
		String CustomerId = String.valueOf(customerID);

		// new download parameters
		HashMap<String, String> params;
		params = new LinkedHashMap<String, String>(3);

		params.put("tableName", "Customer_History_Orders");
		params.put("id", CustomerId + "," + daynum);

		SynchConfig config = SynchConfig.Instance();
		config.ServerVirtualDirectory = getString(R.string.DEFAULT_SYNC);
		config.EnableGzip = true;

		SyncInstance syncinstance = new SyncInstance((byte) 12,
				CustomerDetail.this, true);

		syncinstance.setDownloadParams(params);
		syncinstance.setActionListener(new SyncInstance.ListenerAction() {

			@Override
			public void successAction() {
				Message localMessage = mHandler.obtainMessage();
				localMessage.what = 1;
				mHandler.sendMessage(localMessage);
			}

			@Override
			public void failedAction() {
				Message localMessage = mHandler.obtainMessage();
				localMessage.what = 2;
				mHandler.sendMessage(localMessage);
			}
		});

		syncinstance.setOntimeout(timeoutListener);
		progressDialog = syncinstance.getProgressDialog();
		syncinstance.start();
	}
	/**
	 * Maps a sync timeout to message 51, which mHandler shows as a warning dialog.
	 */
	private SyncInstance.TimeOutListener timeoutListener = new SyncInstance.TimeOutListener() {

		@Override
		public void handleTimeOut() {
			mHandler.sendEmptyMessage(51);

		}
	};
	/**
	 * Receives results from queryhistoryorders: 1 opens HistoryOrder, 2 shows a failure toast, 3
	 * only closes the dialog and 51 shows the timeout warning.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				progressDialog.dismiss();
				Intent HistoryOrderclick = new Intent(CustomerDetail.this,
						HistoryOrder.class);
				HistoryOrderclick.putExtra("customerID", customerID);
				startActivity(HistoryOrderclick);
				break;
			case 2:
				progressDialog.dismiss();
				Toast.makeText(CustomerDetail.this,
						getString(R.string.supervision_search_faild),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				progressDialog.dismiss();
				break;
			case 51:
				new AlertDialog.Builder(CustomerDetail.this)
						.setTitle(R.string.GENERAL_WARNING)
						.setMessage(R.string.sp_customer_query_tip)
						.setPositiveButton(R.string.GENERAL_CONFIRM, null)
						.show();
			default:
				break;
			}
			super.handleMessage(message);
		}
	};

	/**
	 * Shared by the visit buttons and the history button. The first digit of visitType is 0 for a
	 * planned visit and 1 for an unplanned one. The second digit is 3 for abnormal (left), 2 for
	 * phone (middle) and 1 for normal (right); a planned normal visit, for example, is stored as
	 * "01". The history button sets no type. The clicked view stays disabled until onConnectStart
	 * or the no-network branch enables it again.
	 */
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			final View v = arg0;

			v.setClickable(false);
			v.setEnabled(false);
			StringBuilder visitType = new StringBuilder();
			if (isPlan) {
				visitType.append(0);
			} else {
				visitType.append(1);
			}

			boolean chainsHasInfo = true;
			boolean isNetwork = AndroidUtils.isNetworkEnable(CustomerDetail.this);
			Log.v("network state", isNetwork + "");
			if (!isNetwork) {
				toastMessage(getString(R.string.ORIENTATION_NETWORK_NOT_OPEN));
				v.setClickable(true);
				v.setEnabled(true);
			} else {
				// Time check uses its own timer with the timeout value; serverTimeHandler receives its
				// messages.
				timer = new TimerThread(serverTimeHandler, timeout);
				webserviceConn = new WebServiceConnector(method, params,
						new MyConnectionResultHandler(v), timer);

				switch (v.getId()) {
				case R.id.left_id:
					visitType.append(3);
					callProcessModel.visitType = visitType.toString();
					webserviceConn.connect();
					// Each started check restarts the visit timer service, but only once the
					// binding has delivered myService.
					if (myService != null) {
						myService.cancel();
						myService.start();
					}
					break;

				case R.id.middle_id:
					if (chainsHasInfo) {
						visitType.append(2);
						callProcessModel.visitType = visitType.toString();
						webserviceConn.connect();
						if (myService != null) {
							myService.cancel();
							myService.start();
						}
					} else {
						alertNoChains();
					}
					break;
				case R.id.right_id:
					if (chainsHasInfo) {
						visitType.append(1);
						callProcessModel.visitType = visitType.toString();
						webserviceConn.connect();
						if (myService != null) {
							myService.cancel();
							myService.start();
						}
					} else {
						alertNoChains();
					}
					break;
				case R.id.common_next_id:

					webserviceConn.connect();
					if (myService != null) {
						myService.cancel();
						myService.start();
					}
					break;
				}
			}

		}
	};

	/**
	 * Back in the title bar behaves like the system back key.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.common_back_id:
				onBackPressed();
				break;

			}

		}
	};

	/**
	 * Does nothing when no user or operator id is loaded. An operator id of "0" skips location
	 * checking and opens KPITab directly. Any other id needs GPS switched on; the result then
	 * arrives in GpsLocationListener.
	 */
	private void normalVisitAction() {
		if (GlobalInfo.user != null && GlobalInfo.user.df_op_id != null) {
			if (GlobalInfo.user.df_op_id.equals("0")) {
				startNext();
			} else {
				boolean checkGPS = AndroidUtils.gpsIsEnabled(this);
				if (!checkGPS) {
					toastMessage(getString(R.string.ORIENTATION_GPS_NOT_OPEN));
				} else {
					GPSModule gpsModule = GPSModule.getInstance(this,
							new GpsLocationListener());
					gpsModule.start();
				}
			}
		}
	}

	/**
	 * Confirming the warning closes this screen.
	 */
	protected void alertNoChains() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.GENERAL_WARNING))
				.setMessage(getString(R.string.no_chains_info))
				.setPositiveButton(R.string.GENERAL_CONFIRM,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}

	/**
	 * Phone visits go to SupplierList with the customer's measure profile id.
	 */
	private void phoneVisitAction() {
		Intent intent = new Intent(CustomerDetail.this, SupplierList.class);
		intent.putExtra("profile_id", customer.measure_profile_id);
		intent.putExtra("customerID", customerID);

		startActivity(intent);
	}

	private View.OnClickListener modifyButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CustomerDetail.this,
					CustomerOperate.class);
			intent.putExtra("customer_id", customerID);
			startActivity(intent);
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Receives the ServerCurrentTime result for one clicked view. Its id is later posted to
	 * serverTimeHandler, so the action continues for the button that started the check.
	 */
	class MyConnectionResultHandler implements
			WebServiceConnector.OnCallWebServiceResultListener {

		View view;

		public MyConnectionResultHandler(View view) {
			super();
			this.view = view;
		}

		/**
		 * A new dialog is made when progressDialog is null or already showing, so
		 * serverTimeHandler always finds a dialog to close. The button is enabled again as soon as
		 * the request starts.
		 */
		@Override
		public void onConnectStart() {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage("获取服务器时间");
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else {
				progressDialog = new ProgressDialog(CustomerDetail.this);
				progressDialog.setMessage("获取服务器时间");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			view.setClickable(true);
			view.setEnabled(true);
		}

		@Override
		public void onSuccess(SoapObject obj) {
			Object serverTimeProperty = obj
					.getProperty("ServerCurrentTimeResult");
			String serverTime = serverTimeProperty == null ? null : String
					.valueOf(serverTimeProperty);
			Log.v("on success", " successfully get server time");
			Log.v(TAG, "" + serverTime);
			boolean result = true;
			if (serverTime != null) {
				GlobalInfo.serverDateTime = serverTime;
				GlobalInfo.saveServerTime(CustomerDetail.this);
				result = checkServerTime(serverTime);
			} else {
				result = checkBiggerThanServerTime(GlobalInfo.serverDateTime);
			}

			if (!result) {
				serverTimeHandler.sendEmptyMessage(5);
				return;
			}
			// Forwarding the clicked view's id lets serverTimeHandler continue the action for the button
			// that started the time check.
			serverTimeHandler.sendEmptyMessage(view.getId());
		}

		@Override
		public void onFailed(SoapFault fault) {
			Log.v("on Failed", " fail to get server time");
			boolean result = checkBiggerThanServerTime(GlobalInfo
					.getServerTime(CustomerDetail.this));

			if (!result) {
				serverTimeHandler.sendEmptyMessage(5);
				return;

			} else {
				GlobalInfo.serverDateTime = DateUtil
						.getFormatTime("yyyy-MM-dd HH:mm:ss");
				GlobalInfo.saveServerTime(CustomerDetail.this);
			}

			serverTimeHandler.sendEmptyMessage(view.getId());
		}
	}

	/**
	 * Every message first closes the time-check dialog. The right and middle ids go to product
	 * loading. The left id opens the camera for an abnormal visit under request code 12. The
	 * history id clears the history orders table and opens HistoryOrder. Message 5 reports a clock
	 * mismatch.
	 */
	private Handler serverTimeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (msg.what == R.id.right_id) {
				showLoadingCallProcessModel(R.id.right_id);

			} else if (msg.what == R.id.middle_id) {
				showLoadingCallProcessModel(R.id.middle_id);

			} else if (msg.what == R.id.left_id) {
				Intent t_intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				Uri uri = Uri.fromFile(cameraFile);
				t_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(
						t_intent,
						EXCEPTION_REQUEST_TAKE_PICTURE);

			} else if (msg.what == R.id.common_next_id) {

				SynchLogicManager.cleanCustomerHistoryOrdersTable();
				Intent HistoryOrderclick = new Intent(CustomerDetail.this,
						HistoryOrder.class);
				HistoryOrderclick.putExtra("customerID", customerID);
				startActivity(HistoryOrderclick);

			} else if (msg.what == 5) {
				String date = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
				serverTimerDiff(GlobalInfo.serverDateTime, date);
			} else if (TimerThread.TIMER_TIMEOUT == msg.what) {
				Log.v("CustomerDetail", "getServerTimer time out");
				// TIMER_TIMEOUT cancels the pending server time call.
				webserviceConn.cancel();

			}

			Log.v(TAG, "msg.what " + msg.what);
		};
	};

	/**
	 * serviceBound is set as soon as binding is requested, so onDestroy unbinds even if the
	 * service never connected.
	 */
	protected void serviceStart(Intent intent) {
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}

	private boolean serviceBound = false;

	private VisitTimerService myService;

	/**
	 * myService stays null until the service connects, which is why the click handler checks it
	 * before restarting the timer.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			VisitTimerService.MyBinder binder = (VisitTimerService.MyBinder) service;
			myService = (VisitTimerService) binder.getService();
		}
	};

	/**
	 * Reads only the first row. Columns 0, 1 and 7 to 11 build the Customer, and columns 1 to 6,
	 * 13, 14, 16 and 17 fill the visible rows, with null text shown as empty. If there is no row,
	 * the Customer is built with null fields and 0.0 coordinates.
	 */
	private void retrieveDetail(SQLiteCursor cursor) {

		Log.v("custor", "" + cursor.getCount());
		String _id = null;
		String name = null;
		String org_id = null;
		String measure_profile_id = null;
		String customer_product_list_id = null;

		double longitude = 0.0;
		double latitude = 0.0;
		if (cursor.moveToNext()) {
			_id = cursor.getString(0);
			name = cursor.getString(1);
			String channelName = cursor.getString(13);
			String code = cursor.getString(14);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_NAME),
					transform(name));
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_ID),
					transform(code));
			details.put(
					getString(R.string.CUSTOMERDETAIL_CUSTOMER_CHANNEL_NAME),
					transform(channelName));

			String contactName = cursor.getString(2);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_CONTACTER),
					transform(contactName));

			String Address = cursor.getString(3);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_ADDRESS),
					transform(Address));
			String tel = cursor.getString(4);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_TEL),
					transform(tel));
			String mobile = cursor.getString(5);
			details.put(
					getString(R.string.CUSTOMERDETAIL_CUSTOMER_CELLPHONE),
					transform(mobile));

			String email = cursor.getString(6);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_EMAIL),
					transform(email));

			String MONTHSALES_SUM = cursor.getString(16);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_MONTHSALES_SUM),
					transform(MONTHSALES_SUM));
			String LASTMONTH_SALES_NUM = cursor.getString(17);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_LASTMONTH_SALES_NUM),
					transform(LASTMONTH_SALES_NUM));
			
			
			org_id = cursor.getString(7);
			measure_profile_id = cursor.getString(8);
			customer_product_list_id = cursor.getString(9);

			longitude = cursor.getDouble(10);
			latitude = cursor.getDouble(11);

		}
		cursor.close();
		Log.v(TAG, "longitude = " + longitude);
		Log.v(TAG, "latitude = " + latitude);
		customer = new Customer(_id, name, org_id, measure_profile_id,
				customer_product_list_id, longitude, latitude);
	}

	/**
	 * Turns null into an empty string so LinerView never gets null values.
	 */
	private String transform(String string) {
		return string == null ? "" : string;
	}

	/**
	 * Teardown order mirrors onCreate and onStart: unbind the timer service, drop the shared call
	 * model, then release the wake lock.
	 */
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		if (serviceBound) {
			unbindService(conn);
			serviceBound = false;
		}
		CallProcessControl.clear();
		if (wl != null) {
			wl.release();
		}

	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.v(TAG, "onRestart");
		super.onRestart();
	}

	/**
	 * Closing the dialog here keeps it from staying attached to a stopped activity.
	 */
	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private static final int REQUEST_NO_MEASURELIST = 9;

	private static final int REQUEST_TAKE_PICUTRE = 10;

	private void startMeasureList() {
		Intent intent = new Intent(this, MeasureList.class);
		startActivity(intent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, REQUEST_NO_MEASURELIST);
	}

	private void startKPI() {
		Intent intent = new Intent(this, KPITab.class);
		intent.putExtra("profile_id", customer.measure_profile_id);
		intent.putExtra("customerID", customerID);
		startActivity(intent);
	}

	/**
	 * Entry point for the normal visit path, used after GPS checks and after the photo flow.
	 */
	public void startNext() {
		Log.v(TAG, "startNext ");
		startKPI();
	}

	/**
	 * Uses request code 13, which onActivityResult treats like the abnormal photo except that it
	 * keeps the PhotoType already set by the caller.
	 */
	public void startCamera() {
		Intent t_intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(cameraFile);
		t_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(
				t_intent,
				EXCEPTION_REQUEST_TAKE_PICTURE_NORMAL);
	}

	/**
	 * A captured photo (12 or 13) marks the photo as obligatory, sets the visit start time and
	 * opens ObtainImageActivity under 257. Code 12 also sets the closed photo type first. When 257
	 * returns OK, PhotoType.gpsType 2 opens VisitBack as a non-normal visit, while 1 or 3 continue
	 * to KPITab. An abnormal-visit return opens VisitBack only if this screen required a photo and
	 * PhotoType no longer marks it obliged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 257
				&& resultCode == RESULT_OK) {
			if (PhotoType.gpsType == 2) {

				Intent intentBack = new Intent(CustomerDetail.this,
						VisitBack.class);
				intentBack.putExtra("customerID", customerID);
				intentBack.putExtra("normal", false);
				startActivity(intentBack);

			} else if (PhotoType.gpsType == 1
					|| PhotoType.gpsType == 3) {
				startNext();
			}
		} else if (requestCode == REQUEST_NO_MEASURELIST && resultCode == MeasureList.NO_MEASURELIST) {
			startKPI();

		} else if (requestCode == REQUEST_ABNORMAL_VISIT) {
			if (isObligatePhoto && isObligatePhoto != PhotoType.isObligedPhoto) {

				Intent intentBack = new Intent(CustomerDetail.this,
						VisitBack.class);
				intentBack.putExtra("customerID", customerID);
				intentBack.putExtra("normal", false);
				startActivity(intentBack);

			}

		} else if (requestCode == EXCEPTION_REQUEST_TAKE_PICTURE
				&& resultCode == RESULT_OK) {
			PhotoType.isObligedPhoto = true;
			isObligatePhoto = PhotoType.isObligedPhoto;
			callProcessModel.initStartTime();
			PhotoType.setToClosedType();
			Intent intent = new Intent(this, ObtainImageActivity.class);
			intent.setAction("camera");
			startActivityForResult(intent, 257);
		}else if (requestCode == EXCEPTION_REQUEST_TAKE_PICTURE_NORMAL
				&& resultCode == RESULT_OK) {
			PhotoType.isObligedPhoto = true;
			isObligatePhoto = PhotoType.isObligedPhoto;
			callProcessModel.initStartTime();
			Intent intent = new Intent(this, ObtainImageActivity.class);
			intent.setAction("camera");
			startActivityForResult(intent, 257);
		}
	}

	public void toastMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called by GPSModule after normalVisitAction starts it. NaN coordinates skip every check but
	 * are still stored, with a distance of -1. The first fix of a call is saved as the reference
	 * and lets the visit go on. A later fix outside the allowed range sets visit type digit 5 and
	 * asks for a deviation photo.
	 */
	class GpsLocationListener implements GPSModule.GpsLocationListener {

		@Override
		public void locationListener(double longitude, double latitude) {
			double distance = -1;

			if (!Double.isNaN(longitude) && !Double.isNaN(latitude)) {
				if (CallProcessControl.isFirstLocation()) {
					CallProcessControl.intLocation(latitude, longitude);

					startNext();
				} else {
					boolean isLocationRegularExp = CallProcessControl
							.judgeLocationRegular(latitude, longitude);

					distance = CallProcessControl.getMyDistance(latitude, longitude);

					if (isLocationRegularExp) {
						startNext();
					} else {
						String visitType;
						if (isPlan) {
							visitType = "0";
						} else {
							visitType = "1";
						}
						// 偏离
						visitType = visitType + "5";
						CallProcessControl.setVisitType(visitType);
						
						StringBuffer msg = new StringBuffer(
								getString(R.string.ORIENTATION_DEVIATION));
						msg.append("\r\n").append(
								"原始经度："
										+ callProcessModel.selectCustomer.longitude);
						msg.append(
								",原始纬度："
										+ callProcessModel.selectCustomer.latitude);

						msg.append("\r\n").append("当前经度：" + longitude);
						msg.append(",当前纬度：" + latitude);

						AlertDialog.Builder myBuilder = new AlertDialog.Builder(
								CustomerDetail.this);
						myBuilder
								.setTitle(R.string.GENERAL_TIP)
								.setMessage(msg.toString())
								.setPositiveButton(
										R.string.GENERAL_CONFIRM,
										new android.content.DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												PhotoType.setToDeviatedType();
												startCamera();
											}

										});
						myBuilder.setCancelable(false).show();
					}
				}
			}

			// The location and distance are recorded on every callback. The distance stays -1 for
			// NaN coordinates and for the first fix.
			CallProcessControl.setLocation(latitude, longitude);
			Log.e("location distance", new StringBuilder().append(distance)
					.toString());
			CallProcessControl.setDeviation(distance);
		}

		@Override
		public void needTakePicture(boolean take) {
			Log.v("needTakePicture", "take " + take);
			if (take) {
				PhotoType.setToNoSignalType();
				startCamera();
				String visitType;
				if (isPlan) {
					visitType = "0";
				} else {
					visitType = "1";
				}
				// 无信号
				visitType = visitType + "4";
				CallProcessControl.setVisitType(visitType);
			} else {
				startNext();
			}
		}

	}

	/**
	 * The difference from DateUtil.getDefferences is treated as milliseconds and cut down to whole
	 * minutes. A result above 5 fails the check: 360000 ms gives 6 and fails, while 359000 ms
	 * gives 5 and passes.
	 */
	private boolean checkServerTime(String serverTime) {
		boolean result = true;
		String localTime = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		long l = DateUtil.getDefferences(serverTime, localTime);
		long l1 = l / 1000L / 60L;
		if (l1 > 5L) {
			result = false;
		}
		return result;
	}

	/**
	 * Shows both clock readings. Confirming opens the system date settings so the user can correct
	 * the device time.
	 */
	protected void serverTimerDiff(String serverTime, String localTime) {
		AlertDialog.Builder l_build = new AlertDialog.Builder(CustomerDetail.this);
		l_build.setTitle(getString(R.string.GENERAL_WARNING))
				.setMessage(
						getString(R.string.LOGIN_WRONG_TIME) + "\r\n"
								+ "服务器时间：" + serverTime + "\r\n" + "本地时间："
								+ localTime)
				.setPositiveButton(R.string.GENERAL_CONFIRM,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intentSet = new Intent();
								intentSet
										.setAction(Settings.ACTION_DATE_SETTINGS);
								startActivity(intentSet);
							}
						}).show();
	}

	// local time must not be more than 5 minutes behind the server time and
	// must lie before the end of the server's day
	private boolean checkBiggerThanServerTime(String serverTime) {
		// A null or unparseable server time fails. The server time is cut back to midnight and
		// moved one day ahead to give the end of the server's day. With a server time of 10:00, a
		// local time of 23:59 that same day passes, while a local time just past the next midnight
		// fails.
		boolean result = false;
		if (serverTime == null) {
			return result;
		}

		String formatResult = "yyyy-MM-dd HH:mm:ss";
		String localTime = DateUtil.getFormatTime(formatResult);
		long difftime = DateUtil.getDateDefferences(localTime, serverTime);

		Date dd = null;
		Date localdate = null;
		try {
			dd = new SimpleDateFormat(formatResult).parse(serverTime);
			dd.setHours(0);
			dd.setMinutes(0);
			dd.setSeconds(0);
			localdate = (Date) new SimpleDateFormat(formatResult)
					.parse(localTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return result;
		}
		Calendar calendar_1 = Calendar.getInstance();
		Calendar calendar_2 = Calendar.getInstance();
		calendar_1.setTime(dd);
		calendar_2.setTime(localdate);
		calendar_1.add(Calendar.DAY_OF_MONTH, 1);
		if (difftime > -5 * 60 * 1000) {
			if (calendar_1.getTimeInMillis() > calendar_2.getTimeInMillis()) {
				result = true;
			}
		}
		return result;
	}
}
