/*
 * Shows one customer's stored details and starts a visit to that customer: normal (located by
 * GPS), by telephone, or abnormal (photo first). onCreate reads the intent extras, holds a partial
 * wake lock and binds VisitTimerService, and onStart loads the customer row and puts a
 * CallProcessModel into the static CallProcessControl slot. A visit button first fetches the
 * server time through WebServiceConnector, and MyConnectionResultHandler posts either 5 (clock
 * mismatch) or the clicked view's id to serverTimeHandler. Normal and phone visits then download
 * order history through SyncInstance, load products on a worker thread and finally reach GPS
 * locating or SupplierList. Camera and GPS results come back through onActivityResult, steered by
 * the static PhotoType fields.
 */
package selbeRex.mobile.android.visit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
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

/**
 * Needs the SELECTED_CUSTOMER_ID extra: without it the activity finishes in onCreate and skips the
 * wake lock and service binding.
 */
public class CustomerDetail extends FragmentActivity {
	private static final String TAG = "CustomerDetail";
	/**
	 * Intent extra key for the customer id; it is read here and also passed on to CustomerOperate
	 * and ActionList.
	 */
	public static final String SELECTED_CUSTOMER_ID = "customer_id";
	private long customerID;

	/**
	 * Request codes that onActivityResult matches to decide what follows each returned screen.
	 */
	private final static int REQUEST_NO_MEASURELIST = 9;
	private final static int REQUEST_TAKE_PICUTRE = 10;
	private final static int REQUEST_ABNORMAL_VISIT = 11;
	/**
	 * Either built fresh in onStart or reused from CallProcessControl.callProcessModel, so several
	 * screens share the same visit state.
	 */
	private CallProcessModel callProcessModel;

	private SynchLogicManager syncmanager;
	/**
	 * isPlan gives the first digit of every visitType: "0" when true, "1" when false.
	 */
	private boolean isPlan;
	private boolean canVisit;
	private boolean isPending;
	private Customer customer;
	private int daynum;
	GPSModule gpsModule;

	private final String method = "ServerCurrentTime";
	private int type = 1;
	// time out
	private int timeout = 6000;
	/**
	 * Set to true once a photo is returned and checked again when REQUEST_ABNORMAL_VISIT comes
	 * back.
	 */
	private boolean isObligatePhoto = false;
	/**
	 * Output file for camera intents; chosen in onCreate, on external storage when the SD card
	 * exists, otherwise in the app's files directory.
	 */
	private File cameraFile;	
	/**
	 * LinkedHashMap keeps insertion order, so rows appear in the order retrieveDetail puts them,
	 * and re-running it on each onStart overwrites the same keys rather than adding rows.
	 */
	private HashMap<String, String> details = new LinkedHashMap<String, String>();
	private HashMap<String, String> reviews = new LinkedHashMap<String, String>();
	/**
	 * Request parameters for the server-time call; nothing is put into this map in this class.
	 */
	Map<String, Object> params = new LinkedHashMap<String, Object>();
	/**
	 * Shared by the product-loading step and onConnectStart; dismissed by both handlers and in
	 * onStop.
	 */
	private ProgressDialog progressDialog;
	boolean hasAction = false;
	boolean isTemp = false;
	/**
	 * Customer code from cursor column 14; modifyButtonClickListener parses it to decide whether
	 * editing is allowed.
	 */
	private String code = null;

	/**
	 * Null until onServiceConnected runs, so every use checks for null first.
	 */
	private VisitTimerService myService;
	/**
	 * Request code for the photo taken on the abnormal-visit path; 13 below is used by startCamera
	 * on the GPS path.
	 */
	private int EXCEPTION_REQUEST_TAKE_PICTURE = 12;
	private int EXCEPTION_REQUEST_TAKE_PICTURE_NORMAL = 13;
	// 访问超时定时器
	TimerThread timer;

	// GPS到拜访过程中屏蔽锁屏,通话或其他事件才能唤醒锁屏
	PowerManager.WakeLock wl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, so this order cannot be
		// swapped.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setTheme(R.style.Theme_Default);

		this.setContentView(R.layout.customer_detail);

		Intent intent = getIntent();
		// onDestroy checks the same extra to decide whether to unbind, because the service is
		// bound only in this branch.
		if (intent.hasExtra(SELECTED_CUSTOMER_ID)) {
			customerID = intent.getLongExtra(SELECTED_CUSTOMER_ID, 0);
			// Missing extras fall back to a planned, visitable, non-pending, non-temporary visit
			// without an action button.
			isPlan = intent.getBooleanExtra("isPlan", true);
			canVisit = intent.getBooleanExtra("canVisit", true);
			isPending = intent.getBooleanExtra("visitFlag", false);
			hasAction = intent.getBooleanExtra("hasAction", false);
			isTemp = intent.getBooleanExtra("isTemp", false);
			if (hasAction) {
				findViewById(R.id.view_action_btn)
						.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.view_action_btn)
						.setVisibility(View.GONE);
			}

			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			// Keeps the CPU running during the visit; released in onDestroy.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"CustomerDetail");
			if (wl != null) {
				wl.acquire();
			}
			// Binding is asynchronous; myService is filled in later by conn.
			Intent i = new Intent(this, VisitTimerService.class);
			serviceStart(i);
			cameraFile = ObtainImageActivity.sdCardExists() ? new File(
					Environment.getExternalStorageDirectory(), "camera.jpg")
					: new File(getFilesDir(), "camera.jpg");

		} else {
			this.finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// initContent runs on every start, so the customer row is re-read and customer rebuilt
		// before the model below may use it.
		initContent();
		// Only the first start creates a model; later starts reuse the static one until onDestroy
		// calls CallProcessControl.clear().
		if (CallProcessControl.callProcessModel == null) {

			callProcessModel = new CallProcessModel(customer);
			callProcessModel.isPlan = isPlan;
			callProcessModel.isTemp = isTemp;
			SQLiteCursor cursor = DBManager.queryChains(String
					.valueOf(customerID));
			initChainsInfo(callProcessModel, cursor);
			// The pending flag is only ever set to true here, never cleared.
			if (isPending)
				callProcessModel.setIsPendingVisit(isPending);
			CallProcessControl.callProcessModel = callProcessModel;
		} else {
			callProcessModel = CallProcessControl.callProcessModel;
		}

		syncmanager = new SynchLogicManager();

	}

	/**
	 * Collects column 0 of each chain row; a null or empty cursor leaves an empty list, which
	 * makes normal and phone visits show alertNoChains.
	 */
	private void initChainsInfo(CallProcessModel model, SQLiteCursor cursor) {
		List<String> chainIds = new ArrayList<String>();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				chainIds.add(cursor.getString(0));
			}
			// The cursor is closed here, so the caller must not reuse it.
			cursor.close();
		}

		model.chainIds = chainIds;
	}

	/**
	 * Fills the detail and review lists and wires the buttons; the set of active buttons depends
	 * on canVisit.
	 */
	protected void initContent() {
		SQLiteCursor cursor = DBManager.getCustomerDetail(customerID);

		retrieveDetail(cursor);

		LinerView lvw = (LinerView) findViewById(R.id.linerviewid);
		lvw.setValues(details);

		callReview = (LinerView) findViewById(R.id.linerviewid2);

		// A null or empty review is replaced by a default text so the review row is never blank.
		String review = DBManager.getCustomerReview(customerID);
		if (review == null || review.length() == 0)
			review = getString(R.string.CUSTOMERDETAIL_REVIEW_RESULT);
		reviews.put(getString(R.string.CUSTOMERDETAIL_CALL_REVIEW), review);

		// One flag image for the single review entry.
		int[] imgs = { R.drawable.call_review_flag };
		callReview.setValues(reviews, imgs);

		((TextView) findViewById(R.id.commontitle_name_id))
				.setText(R.string.customer_detail_title);

		Button next = (Button) findViewById(R.id.common_next_id);
		next.setText("历史订单");
		// The history button also goes through viewClickListener, which fetches the server time
		// before HistoryOrder opens.
		next.setOnClickListener(viewClickListener);

		Button select = (Button) findViewById(R.id.right_id);
		ImageButton back = (ImageButton) findViewById(R.id.common_back_id);
		select.setText(R.string.CUSTOMERDETAIL_CALL_TYPE_NORMAL);

		String modify = getString(R.string.CUSTOMERDETAIL_MODIFY);

		back.setOnClickListener(backListener);

		// When the customer cannot be visited, the right button becomes a modify button and the
		// telephone and abnormal buttons get no listeners.
		if (!canVisit) {
			select.setVisibility(View.VISIBLE);
			select.setText(modify);
			select.setOnClickListener(modifyButtonClickListener);
		} else {
			// Right is the normal visit, middle the telephone visit and left the abnormal visit;
			// all three share viewClickListener, which tells them apart by view id.
			select.setVisibility(View.VISIBLE);// 正常拜访
			select.setOnClickListener(viewClickListener);

			Button tel = (Button) findViewById(R.id.middle_id);
			tel.setOnClickListener(viewClickListener);
			tel.setText(R.string.CUSTOMERDETAIL_CALL_TYPE_TEL);

			Button unnormal = (Button) findViewById(R.id.left_id);
			unnormal.setOnClickListener(viewClickListener);
			unnormal.setText(R.string.CUSTOMERDETAIL_CALL_TYPE_UNNORMAL);
		}
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "this is onResume");
		super.onResume();
		// GlobalInfo.isQuitCall lets a later screen close this one when the user returns to it.
		if (GlobalInfo.isQuitCall) {
			finish();
		}
	}

	/**
	 * Shows a non-cancelable dialog, loads products off the UI thread, then posts viewID to
	 * handler; a telephone visit with zero products posts 8 instead, which opens VisitBack, e.g.
	 * middle_id with loadProduct() == 0 leads to VisitBack.
	 */
	private void showLoadingCallProcessModel(final int viewID) {
		progressDialog = new ProgressDialog(CustomerDetail.this);
		progressDialog.setMessage(getString(R.string.GENERAL_LOADING));
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread() {
			public void run() {
				int len = callProcessModel.loadProduct();
				if (len == 0 && viewID == R.id.middle_id) {
					handler.sendEmptyMessage(8);
				} else {
					handler.sendEmptyMessage(viewID);
				}
				findViewById(viewID).setClickable(true);
			}
		}.start();
	}

	/**
	 * Created on the UI thread, so its callbacks run there; message codes are view ids plus the
	 * literal 8 from showLoadingCallProcessModel.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == R.id.right_id) {
				progressDialog.dismiss();

				// The visit start time is stamped only after products are loaded, just before the
				// visit flow begins.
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
		}
	};

	/**
	 * A user whose df_op_id is "0" skips GPS and goes straight to MeasureList; otherwise GPS must
	 * be enabled, and the fix arrives in GpsLocationListener. With no user or a null df_op_id
	 * nothing happens.
	 */
	private void normalVisitAction() {
		if (GlobalInfo.user != null && GlobalInfo.user.df_op_id != null) {
			if (GlobalInfo.user.df_op_id.equals("0")) {
				startNext();
			} else {
				// GPS must be on before locating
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
	 * Telephone visits skip location and open SupplierList with the customer's measure profile.
	 */
	private void phoneVisitAction() {
		Intent intent = new Intent(this, SupplierList.class);
		intent.putExtra("profile_id", customer.measure_profile_id);
		intent.putExtra("customerID", customerID);
		startActivity(intent);
	}

	/**
	 * Receives the clicked view's id after a good time check, 5 on a clock mismatch, and
	 * TIMER_TIMEOUT from TimerThread.
	 */
	private Handler serverTimeHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Normal and telephone visits empty the local history table and download the last 30
			// days before products load.
			if (msg.what == R.id.right_id) {
				SynchLogicManager.cleanCustomerHistoryOrdersTable();
				queryOrderHistoryCounts();
			} else if (msg.what == R.id.middle_id) {
				SynchLogicManager.cleanCustomerHistoryOrdersTable();
				queryOrderHistoryCounts();
			} else if (msg.what == R.id.left_id) {

				// The abnormal visit goes straight to the camera; its result continues in
				// onActivityResult under EXCEPTION_REQUEST_TAKE_PICTURE.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				Uri uri = Uri.fromFile(cameraFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent,
						EXCEPTION_REQUEST_TAKE_PICTURE);

			} else if (msg.what == R.id.common_next_id) {
				// The history button empties the table and opens HistoryOrder without downloading
				// first.
				SynchLogicManager.cleanCustomerHistoryOrdersTable();
				Intent intent = new Intent(CustomerDetail.this,
						HistoryOrder.class);
				intent.putExtra("customerID", customerID);
				startActivity(intent);
			} else if (msg.what == 5) {
				// Case 5 shows the stored server time beside the current local time.
				String local = DateUtil
						.getFormatTime("yyyy-MM-dd HH:mm:ss");
				serverTimerDiff(GlobalInfo.serverDateTime, local);
			} else if (msg.what == TimerThread.TIMER_TIMEOUT) {
				// TIMER_TIMEOUT stops the server-time request.
				webserviceConn.cancel();
			}
		}
	};
	/**
	 * Replaced on every click and kept in a field so the timeout message can cancel the current
	 * request.
	 */
	WebServiceConnector webserviceConn;
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Disabled at once against double taps; it is re-enabled when there is no network, in
			// onConnectStart, or right away for the action list.
			view.setClickable(false);
			view.setEnabled(false);
			// Builds the two-character visitType: first digit 0 planned or 1 not, second digit 1
			// normal, 2 telephone, 3 abnormal, e.g. an unplanned telephone visit gives "12".
			StringBuilder sb = new StringBuilder();
			if (isPlan) {
				sb.append(0);
			} else {
				sb.append(1);
			}

			boolean hasChainInfo = (callProcessModel.chainIds.size() > 0) ? true
					: false;

			// check if network is enable or not
			boolean hasNetwork = AndroidUtils.isNetworkEnable(CustomerDetail.this);
			if (!hasNetwork) {
				toastMessage(getString(R.string.ORIENTATION_NETWORK_NOT_OPEN));
				view.setClickable(true);
				view.setEnabled(true);
			} else {
				// The timer posts to serverTimeHandler, where TIMER_TIMEOUT cancels the pending web-service
				// call on timeout.
				timer = new TimerThread(serverTimeHandler, timeout);
				webserviceConn = new WebServiceConnector(method, params,
						new MyConnectionResultHandler(view), timer);

				switch (view.getId()) {
				case R.id.right_id:
					if (hasChainInfo) {
						sb.append(1);
						callProcessModel.visitType = sb.toString();
						webserviceConn.connect();
						// Each visit that connects restarts the bound visit timer by cancelling
						// and then starting it.
						if (myService != null) {
							myService.cancel();
							myService.start();
						}
					} else {
						alertNoChains();
					}
					break;
				case R.id.middle_id:
					if (hasChainInfo) {
						sb.append(2);
						callProcessModel.visitType = sb.toString();
						webserviceConn.connect();
						if (myService != null) {
							myService.cancel();
							myService.start();
						}
					} else {
						alertNoChains();
					}
					break;
				case R.id.left_id:
					sb.append(3);
					callProcessModel.visitType = sb.toString();
					webserviceConn.connect();
					if (myService != null) {
						myService.cancel();
						myService.start();
					}
					break;
				// The history button leaves visitType unchanged.
				case R.id.common_next_id:
					webserviceConn.connect();
					if (myService != null) {
						myService.cancel();
						myService.start();
					}
					break;
				case R.id.common_view_action_id:
					openActionList();
					view.setClickable(true);
					view.setEnabled(true);
					break;

				}
			}

		}
	};

	/**
	 * A sync timeout becomes message 51, which shows a warning dialog on the UI thread.
	 */
	private SyncInstance.TimeOutListener timeoutListener = new SyncInstance.TimeOutListener() {

		public void handleTimeOut() {
			mHandler.sendEmptyMessage(51);
		}
	};

	/**
	 * Handles the order-history sync results: 3 on success, 4 on failure, 51 on timeout; 1 and 2
	 * open HistoryOrder or show a failure toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {

			case 1:
				progress.dismiss();
				intent = new Intent(CustomerDetail.this, HistoryOrder.class);
				intent.putExtra("customerID", customerID);
				startActivity(intent);
				break;
			case 2:
				progress.dismiss();
				Toast.makeText(CustomerDetail.this,
						getString(R.string.supervision_search_faild),
						Toast.LENGTH_SHORT).show();
				break;
			// Continues by visitType: "01"/"11" load products for a normal visit, "02"/"12" for a
			// telephone visit, and any other value stops here.
			case 3:
				progress.dismiss();
				if (callProcessModel.visitType.equals("01")
						|| callProcessModel.visitType.equals("11"))
					showLoadingCallProcessModel(R.id.right_id);
				else if (callProcessModel.visitType.equals("02")
						|| callProcessModel.visitType.equals("12"))
					showLoadingCallProcessModel(R.id.middle_id);
				break;
			case 4:
				progress.dismiss();
				// After a failed download the user can retry it or cancel, and cancelling still
				// continues the visit without history.
				new AlertDialog.Builder(CustomerDetail.this)
						.setTitle(R.string.GENERAL_TIP)
						.setMessage(R.string.ORDERHISTORY_DOWNLOAD_FAILED)
						.setPositiveButton(R.string.GENERAL_CONFIRM,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										queryOrderHistoryCounts();
									}
								})
						.setNegativeButton(R.string.GENERAL_CANCEL,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										if (callProcessModel.visitType
												.equals("01")
												|| callProcessModel.visitType
														.equals("11"))
											showLoadingCallProcessModel(R.id.right_id);
										else if (callProcessModel.visitType
												.equals("02")
												|| callProcessModel.visitType
														.equals("12"))
											showLoadingCallProcessModel(R.id.middle_id);
									}
								}).show();
				break;

			case 51: {
				new AlertDialog.Builder(CustomerDetail.this)
						.setTitle(R.string.GENERAL_WARNING)
						.setMessage(R.string.sp_customer_query_tip)
						.setPositiveButton(R.string.GENERAL_CONFIRM, null)
						.show();
			}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};

	};
	private ProgressDialog progress;
	private LinerView callReview;
	/**
	 * For the back button, onBackPressed runs and then finish is called for every click.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.common_back_id) {
				onBackPressed();
			}
			finish();
		}
	};

	private View.OnClickListener modifyButtonClickListener = new View.OnClickListener() {

		// A null or empty code counts as 0; codes below 101 only show an information dialog, e.g.
		// "100" blocks editing and "101" opens CustomerOperate. A non-numeric code makes
		// Integer.parseInt throw NumberFormatException.
		public void onClick(View v) {
			int customercode;
			if (code != null && code.length() > 0) {
				customercode = Integer.parseInt(code);
			} else {
				customercode = 0;
			}
			if (customercode < 101) {
				AlertDialog.Builder codedialog = new AlertDialog.Builder(
						CustomerDetail.this);
				codedialog
						.setTitle(getString(R.string.GENERAL_WARNING))
						.setMessage(getString(R.string.customer_code_info))
						.setPositiveButton(R.string.GENERAL_CONFIRM,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			} else {
				Intent intent = new Intent(CustomerDetail.this,
						CustomerOperate.class);
				intent.putExtra(SELECTED_CUSTOMER_ID, customerID);
				startActivity(intent);
			}
		}

	};

	/**
	 * Downloads this customer's order history for the last daynum days; the id parameter joins
	 * both values, e.g. customer 42 gives "42,30".
	 */
	private void queryOrderHistoryCounts() {
		daynum = 30;
		progress = new ProgressDialog(this);
		String CustomerId = String.valueOf(customerID);
		HashMap<String, String> params = new LinkedHashMap<String, String>(3);
		params.put("tableName", "Customer_History_Orders");
		params.put("id", CustomerId + "," + daynum);
		// sync data
		SynchConfig config = SynchConfig.Instance();
		// SynchConfig is a shared singleton, so these settings also apply to any later sync.
		config.ServerVirtualDirectory = getString(R.string.DEFAULT_SYNC);
		config.EnableGzip = true;

		// The result callbacks post to mHandler, because they may not run on the UI thread.
		SyncInstance sync = new SyncInstance((byte) 13, this, true);
		sync.setDownloadParams(params);
		sync.setActionListener(new SyncInstance.ListenerAction() {
			@Override
			public void successAction() {
				Message msg = mHandler.obtainMessage();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}

			@Override
			public void failedAction() {
				Message msg = mHandler.obtainMessage();
				msg.what = 4;
				mHandler.sendMessage(msg);
			}

		});
		sync.setOntimeout(timeoutListener);
		// Replaces the dialog created above with the sync's own dialog, which mHandler dismisses.
		progress = sync.getProgressDialog();
		sync.start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void openActionList() {
		Intent intent = new Intent(this, ActionList.class);
		intent.putExtra(SELECTED_CUSTOMER_ID, customerID);
		this.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; conn receives the instance.
	 */
	protected void serviceStart(Intent i) {
		this.bindService(i, conn, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Reads only the first row; with no row, customer is built from null ids and zero coordinates.
	 * Display order follows the put order, so visit frequency (column 18) comes before the sales
	 * columns 16 and 17.
	 */
	private void retrieveDetail(SQLiteCursor cursor) {
		Log.v("custor", cursor.getCount() + "");

		String _id = null;
		String name = null;
		String org_id = null;
		String measure_profile_id = null;
		String customer_product_list_id = null;
		double longitude = 0;
		double latitude = 0;

		if (cursor.moveToNext()) {

			_id = cursor.getString(0);
			name = cursor.getString(1);
			String channelName = cursor.getString(13);			
			code = cursor.getString(14);
			details.put(
					getString(R.string.CUSTOMERDETAIL_CUSTOMER_NAME),
					transform(name));
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_ID),
					transform(code));
			
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_CHANNEL_NAME),
					transform(channelName));

			String contactName = cursor.getString(2);
			details.put(
					getString(R.string.CUSTOMERDETAIL_CUSTOMER_CONTACTER),
					transform(contactName));

			String Address = cursor.getString(3);
			details.put(
					getString(R.string.CUSTOMERDETAIL_CUSTOMER_ADDRESS),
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
			
			String visit_frequency = cursor.getString(18);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_visit_frequency),
					transform(visit_frequency));
			
			String MONTHSALES_SUM =  cursor.getString(16);	
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_MONTHSALES_SUM),
					transform(MONTHSALES_SUM));
			
			String LASTMONTH_SALES_NUM =  cursor.getString(17);
			details.put(getString(R.string.CUSTOMERDETAIL_CUSTOMER_LASTMONTH_SALES_NUM),
					transform(LASTMONTH_SALES_NUM));

			org_id = cursor.getString(7);
			measure_profile_id = cursor.getString(8);
			customer_product_list_id = cursor.getString(9);
			longitude = cursor.getDouble(10);
			latitude = cursor.getDouble(11);
		}
		
		

		cursor.close();

		customer = new Customer(_id, name, org_id, measure_profile_id,
				customer_product_list_id, longitude, latitude);

	}



	/**
	 * Maps null to an empty string so detail rows never show the text "null".
	 */
	private String transform(String value) {
		return (null == value ? "" : value);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "CustomerDetail.onDestroy()");
		// Unbinds only when onCreate bound, since unbinding a connection that was never bound
		// throws IllegalArgumentException.
		if (getIntent().hasExtra(SELECTED_CUSTOMER_ID)) {
			unbindService(conn);
		}
		// Clears the shared model so the next customer screen builds a new one in onStart.
		CallProcessControl.clear();
		syncmanager = null;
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

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
		// Dismissing here keeps the dialog from staying attached to a stopped activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * MeasureList may return NO_MEASURELIST, in which case onActivityResult opens KPITab.
	 */
	private void startMeasureList() {

		Intent intent = new Intent(this, MeasureList.class);
		this.startActivityForResult(intent, REQUEST_NO_MEASURELIST);

	}

	private void startKPI() {
		Intent intent = new Intent(this, KPITab.class);
		intent.putExtra("profile_id", customer.measure_profile_id);
		intent.putExtra("customerID", customerID);
		this.startActivity(intent);
	}

	public void startNext() {
		Log.v(TAG, "startNext ");
		startMeasureList();
	}

	/**
	 * Used on the GPS path; the photo comes back as EXCEPTION_REQUEST_TAKE_PICTURE_NORMAL.
	 */
	public void startCamera() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		Uri uri = Uri.fromFile(cameraFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, EXCEPTION_REQUEST_TAKE_PICTURE_NORMAL);

	}

	public void viewAction(View btn) {
		btn.setClickable(false);
		btn.setEnabled(false);
		// openActionList only starts an activity, so the button can be re-enabled right away.
		openActionList();
		btn.setClickable(true);
		btn.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.v(TAG, "requestCode = " + requestCode + " resultCode = "
				+ resultCode);

		// After ObtainImageActivity, PhotoType.gpsType decides the next step: 2 opens VisitBack as
		// an abnormal visit, 1 or 3 continues to MeasureList, and any other value does nothing.
		if (requestCode == GpsLocationListener.REQUEST_GPS_PICTURE
				&& resultCode == RESULT_OK) {
			// 判断是否需要拍照
			if (PhotoType.gpsType == 2) {			
				Intent intentBack = new Intent(CustomerDetail.this,
						VisitBack.class);
				intentBack.putExtra("customerID", customerID);
				intentBack.putExtra("normal", false);
				startActivity(intentBack);
			} else if (PhotoType.gpsType == 1 || PhotoType.gpsType == 3) {
				startNext();
			}
		} else if (requestCode == REQUEST_NO_MEASURELIST && resultCode == MeasureList.NO_MEASURELIST) {
			startKPI();
		} else if (requestCode == REQUEST_ABNORMAL_VISIT) {
			// VisitBack opens only when a photo was taken and PhotoType.isObligedPhoto has since
			// changed to false.
			if (isObligatePhoto && isObligatePhoto != PhotoType.isObligedPhoto) {
				
				Intent intentBack = new Intent(CustomerDetail.this,
						VisitBack.class);
				intentBack.putExtra("customerID", customerID);
				intentBack.putExtra("normal", false);
				startActivity(intentBack);
			}
		} else if (requestCode == EXCEPTION_REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
			// 如果拍照就关闭
			PhotoType.isObligedPhoto = true;
			isObligatePhoto = PhotoType.isObligedPhoto;
			callProcessModel.initStartTime();
			PhotoType.setToClosedType();
			Intent intent = new Intent(this, ObtainImageActivity.class);
			intent.setAction("camera");
			this.startActivityForResult(intent,
					GpsLocationListener.REQUEST_GPS_PICTURE);
		} else if (requestCode == EXCEPTION_REQUEST_TAKE_PICTURE_NORMAL && resultCode == RESULT_OK) {
			PhotoType.isObligedPhoto = true;
			isObligatePhoto = PhotoType.isObligedPhoto;
			callProcessModel.initStartTime();
			Intent intent = new Intent(this, ObtainImageActivity.class);
			intent.setAction("camera");
			this.startActivityForResult(intent,
					GpsLocationListener.REQUEST_GPS_PICTURE);
		}
		
	}

	/**
	 * Confirming the warning closes this screen, since no visit can start without chain data.
	 */
	protected void alertNoChains() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.GENERAL_WARNING))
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

	public void toastMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the clicked view so each result can be routed by its id and the view re-enabled.
	 */
	class MyConnectionResultHandler implements
			WebServiceConnector.OnCallWebServiceResultListener {

		View view;

		public MyConnectionResultHandler(View view) {
			this.view = view;
		}

		@Override
		public void onSuccess(SoapObject result) {
			// The SOAP result property is the method name plus "Result", i.e.
			// "ServerCurrentTimeResult".
			Object serverTimeValue = result.getProperty(method + "Result");
			String serverTime = serverTimeValue == null ? null : String
					.valueOf(serverTimeValue);
			Log.v("on success", " successfully get server time");
			Log.v(TAG, "" + serverTime);

			boolean compareResult;
			// A returned time is saved and checked against the local clock; with no value, the
			// check falls back to the last stored server time.
			if (null != serverTime) {
				GlobalInfo.serverDateTime = serverTime;
				GlobalInfo.saveServerTime(CustomerDetail.this);
				compareResult = checkServerTime(serverTime);
			} else {
				compareResult = checkBiggerThanServerTime(GlobalInfo.serverDateTime);
			}

			// 5 shows the clock warning and stops the flow; otherwise the view id carries on to
			// the next step.
			if (!compareResult) {
				// 5 shows the wrong-time dialog; otherwise the clicked view's id routes serverTimeHandler
				// to the matching next step.
				serverTimeHandler.sendEmptyMessage(5);
			} else
				serverTimeHandler.sendEmptyMessage(view.getId());
		}

		@Override
		public void onFailed(SoapFault fault) {
			Log.v("on Failed", " fail to get server time");

			// STEP 2: if the computer time is bigger than last server time that
			// the device gotten
			boolean compareResult = checkBiggerThanServerTime(GlobalInfo
					.getServerTime(CustomerDetail.this));
			// When the server cannot be reached, the local clock is accepted as server time only
			// if it passes the check against the last saved server time.
			if (!compareResult) {
				serverTimeHandler.sendEmptyMessage(5);
			} else {
				// 获取服务器当前时间失败，使用本地时间
				GlobalInfo.serverDateTime = DateUtil
						.getFormatTime("yyyy-MM-dd HH:mm:ss");
				GlobalInfo.saveServerTime(CustomerDetail.this);
				serverTimeHandler.sendEmptyMessage(view.getId());
			}
		}

		@Override
		public void onConnectStart() {
			// Reuses an existing hidden dialog or creates a new one, then re-enables the clicked
			// view for later taps.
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

	}

	/**
	 * 
	 * 检查时间
	 * 
	 */
	private boolean checkServerTime(String serverTime) {
		boolean result = true;
		// 获取本地时间并转换格式
		String local = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		// 计算时间差
		long value = DateUtil.getDefferences(serverTime, local);
		// 获取时间差分钟数(1 min 60 s * 1000 ms)
		long min = value / 1000 / 60;
		if (min > 5) {
			result = false;
		}
		return result;
	}

	/**
	 * Shows both times; confirming opens the system date settings so the user can correct the
	 * clock.
	 */
	protected void serverTimerDiff(String serverDateTime, String local) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.GENERAL_WARNING))
				.setMessage(
						getString(R.string.LOGIN_WRONG_TIME)
								+ "\r\n"
								+ "服务器时间："
								+ serverDateTime + "\r\n" + "本地时间：" + local)
				.setPositiveButton(R.string.GENERAL_CONFIRM,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intentSet = new Intent();
								intentSet.setAction(Settings.ACTION_DATE_SETTINGS);
								startActivity(intentSet);
							}
						}).show();
	}

	/**
	 * STEP 2: if the computer time is bigger than last server time that the
	 * device gotten
	 */
	private boolean checkBiggerThanServerTime(String serverTime) {
		boolean result = false;
		if (serverTime == null) {
			return result;
		}

		String formatStr = "yyyy-MM-dd HH:mm:ss";

		String local = DateUtil.getFormatTime(formatStr);
		long interval = DateUtil.getDateDefferences(local, serverTime);
		SimpleDateFormat sdf = null;
		Date serverDate = null;
		Date localDate = null;
		try {
			sdf = new SimpleDateFormat(formatStr);
			serverDate = sdf.parse(serverTime);
			// Zeroing the clock fields moves the server date to midnight; milliseconds are already
			// zero because the pattern has no millisecond field.
			serverDate.setHours(0);
			serverDate.setMinutes(0);
			serverDate.setSeconds(0);
			sdf = new SimpleDateFormat(formatStr);
			localDate = sdf.parse(local);
		} catch (ParseException e) {
			e.printStackTrace();
			return result;
		}

		Calendar calServer = Calendar.getInstance();
		Calendar calLocal = Calendar.getInstance();
		calServer.setTime(serverDate);
		calLocal.setTime(localDate);
		// time is bigger than effective day of server
		calServer.add(Calendar.DATE, 1);
		// interval > -5 min and current time is bigger than effective day of
		// server
		if (interval > -300000 && calServer.getTimeInMillis() > calLocal.getTimeInMillis()) {
			result = true;
		}
		return result;
	}

	class GpsLocationListener implements GPSModule.GpsLocationListener {

		/**
		 * Request code under which ObtainImageActivity's result comes back for every photo path.
		 */
		static final int REQUEST_GPS_PICTURE = 257;

		@Override
		public void locationListener(double longitude, double latitude) {
			double distance = -1;
			// NaN coordinates skip the checks entirely, but the location is still stored below
			// with distance -1.
			if (!Double.isNaN(longitude) && !Double.isNaN(latitude)) {
				// 判断是否为第一次定位
				if (CallProcessControl.isFirstLocation()) {
					CallProcessControl.intLocation(latitude, longitude);
					startNext();
				} else {
					// 判定是否正常拜访
					boolean isRegular = CallProcessControl.judgeLocationRegular(
							latitude, longitude);
					// 获取离原来所定位经纬度的距离
					distance = CallProcessControl.getMyDistance(latitude,
							longitude);
					if (isRegular) {
						startNext();
					} else {

						// 确认定向拜访
						String strPlan = (isPlan) ? "0" : "1";

						String visitType = new StringBuilder(strPlan).append(
								"5").toString();
						
						CallProcessControl.setVisitType(visitType);

						final StringBuffer message = new StringBuffer(
								getString(R.string.ORIENTATION_DEVIATION));
						message.append("\r\n")
								.append("原始经度："
										+ callProcessModel.selectCustomer.longitude)
								.append(",原始纬度："
										+ callProcessModel.selectCustomer.latitude);
						message.append("\r\n").append("当前经度：" + longitude)
								.append(",当前纬度：" + latitude);

						AlertDialog.Builder myBuilder = new AlertDialog.Builder(
								CustomerDetail.this);
						myBuilder
								.setTitle(R.string.GENERAL_TIP)
								.setMessage(message.toString())
								.setPositiveButton(R.string.GENERAL_CONFIRM,
										new DialogInterface.OnClickListener() {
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

			// Runs for every fix; distance stays -1 for the first fix or NaN input.
			CallProcessControl.setLocation(latitude, longitude);
			Log.e("location distance", distance + "");
			CallProcessControl.setDeviation(distance);
		}

		@Override
		public void needTakePicture(boolean take) {
			// Without a usable signal a photo is required: the type becomes no-signal and
			// visitType ends in "4"; startCamera returns at once, so setting the type afterwards
			// still comes before the result.
			if (take) {
				PhotoType.setToNoSignalType();
				startCamera();
				String strPlan = (isPlan) ? "0" : "1";
				String visitType = new StringBuilder(strPlan).append("4")
						.toString();
				CallProcessControl.setVisitType(visitType);
			} else {
				startNext();
			}
		}
	}
	
	/**
	 * Only the connect callback does anything; myService is not cleared on disconnect.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// The cast assumes VisitTimerService returns its MyBinder from onBind.
			VisitTimerService.MyBinder myBenfer = (VisitTimerService.MyBinder) binder;
			myService = (VisitTimerService) myBenfer.getService();
		}
	};

}
