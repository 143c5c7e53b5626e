/*
 * Runs one device-server sync job, chosen by a numeric type code, on its own background thread.
 * Downloads fetch batches of tables through ConnectionManager in parallel DownloadThreads and
 * parse each response into SQLite inside a transaction. Uploads turn local SQL results into one
 * XML payload, post it, and act on a "SUCCESS" reply. Worker threads post numbered messages to the
 * handler, which shows, updates or dismisses the progress dialog, shows alerts or opens Main.
 * Outcomes also reach callers through ActionListener, ListenerAction and TimeOutListener, while
 * visit uploads track their state through SyncLog, SynchLogicManager, ManageSyncList and SyncData;
 * callers construct an instance, set listeners and parameters, then call start().
 */
package selbeRex.mobile.android.apis.synchronization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.db.SharedPreferenceProvider;
import selbeRex.mobile.android.apis.net.ConnectionManager;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.apis.util.Utils;
import selbeRex.mobile.android.application.App;
import selbeRex.mobile.android.query.OrderLine;
import selbeRex.mobile.android.visit.Main;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SyncInstance {

	private static final String TAG = "SyncInstance";

	/**
	 * Status codes 10 to 15 kept in syncState and syncResult; SyncLog maps the same values to
	 * display labels and updateUploadStatus writes them to the upload record.
	 */
	public static final byte PENDINGSYNC = 11;
	public static final byte SUCCESSSYNC = 12;
	public static final byte FAILEDSYNC = 13;
	public static final byte FINISHSYNC = 14;
	public static final byte NODATASYNC = 15;
	public static final byte BEFORESYNC = 10;
	/**
	 * Name of the SharedPreferences file that holds, as both key and value, each table actually
	 * downloaded in the current run; download() clears it before each run.
	 */
	private final static String CACHE_ACTUALDOWNLOAD = "actual_download";

	private ConnectionManager connectionManager = null;
	private SynchConfig SynchConfig = null;
	/**
	 * Supplies the table-to-SQL maps that the upload paths read through getLogic and
	 * getUploadTables.
	 */
	public SyncProcess process = new SyncProcess();
	private ProgressDialog progress;
	private Activity context;
	private int allDownLoadThreadCurrentNum; // 所有下载线程当前运行清单中剩余的个数
	private ActionListener mActionListener;
	/**
	 * Upper bound of the horizontal progress bar; updateMessage(float) scales completion into
	 * 0..100.
	 */
	int MAX_PROGRESS_LENGTH = 100;
	/**
	 * syncState is where an upload is in its life cycle and syncResult is how it ended; both start
	 * at BEFORESYNC.
	 */
	public byte syncState = BEFORESYNC;
	public byte syncResult = BEFORESYNC;
	private TimeOutListener ontimeout;
	/**
	 * Selects the branch in start(), the table filter in filterDownloadLogic and the alert text in
	 * handler case 7.
	 */
	private byte type;
	private ListenerAction normalListener;
	/**
	 * Identifies the visit whose rows visitDataUpload sends; its value is appended to the upload
	 * SQL.
	 */
	public String keyID;
	protected SyncListener changeListener;
	public SyncLog syncLog;
	private String groupId;

	/**
	 * Outcome passed to ActionListener.actionDone; tpye carries the job type and result stays
	 * false unless set.
	 */
	public static class Result {
		
		public static final String NODATA = "nodata";
		
		public byte tpye;
		public boolean result = false;
		public String extra = "";
		

		HashMap<String, String> mparam;

		public Result() {
		}

		public Result(byte type) {
			this.tpye = type;
		}

		public void setParam(HashMap<String, String> param) {
			mparam = param;
		}

		@Override
		public String toString() {
			return "Result [tpye=" + tpye + ", result=" + result + ", extra="
					+ extra + "]";
		}

	}

	public static interface ActionListener {
		void actionDone(Result r);
	}

	ProgressDialog mProgressDialog;
	/**
	 * mDownloadParam is handed to every DownloadThread and, for types 12 and 13, must hold "id"
	 * and "tableName".
	 */
	private HashMap<String, Object> param = null;
	private HashMap<String, String> mDownloadParam = null;

	/**
	 * Builds a job that shows progress in a non-cancelable dialog on the given activity, using the
	 * shared GlobalInfo.SynchConfig.
	 */
	public SyncInstance(byte type, Activity context) {
		SynchConfig = GlobalInfo.SynchConfig;
		this.type = type;
		this.context = context;
		progress = new ProgressDialog(context);
		progress.setCancelable(false);
		connectionManager = ConnectionManager.instance(SynchConfig);
	}
	
	Bundle params = null;
	/**
	 * Shows a spinner dialog at once and keeps the Bundle; type stays 0, which start() ignores,
	 * and no config or connection manager is set here.
	 */
	public SyncInstance(Activity mContext, Bundle params) {
		this.context = mContext;
		this.mProgressDialog = Utils.getProgressDialog(mContext, mContext.getString(R.string.SYNC_MSG_SYNCING));
		this.mProgressDialog.show();
		
		this.params = params;
	}
	
	/**
	 * Uses the passed config instead of the global one, switches the connection manager to SP mode
	 * and hands it the request parameters; the SynchConfig field stays null here.
	 */
	public SyncInstance(byte type, Activity context, SynchConfig synchConfig, Map<String, String> params) {
		this.type = type;
		this.context = context;
		progress = new ProgressDialog(context);
		progress.setCancelable(false);
		connectionManager = ConnectionManager.instance(synchConfig);
		connectionManager.setSP(true);
		connectionManager.parameters = params;
	}

	/**
	 * Visit-upload job: a null keyID becomes the current time in milliseconds as text, and syncLog
	 * is loaded for that id. The manager is built from syncConfig, which field initialization has
	 * already set from App.getSynchConfig() before this body runs.
	 */
	public SyncInstance(String keyID, String groupId, String customerName,
			byte type) {
		this.groupId = groupId;
		this.keyID = keyID == null ? String.valueOf(System.currentTimeMillis())
				: keyID;
		this.type = type;
		this.status = BEFORESYNC;
		this.customerName = customerName;
		this.SynchConfig = GlobalInfo.SynchConfig;
		connectionManager = ConnectionManager.instance(syncConfig);
		syncLog = new SyncLog(this.keyID);
	}

	/**
	 * Visit job for an existing key; SyncLog reads the saved row for that key at once.
	 */
	public SyncInstance(String keyID, byte type) {
		this.SynchConfig = GlobalInfo.SynchConfig;
		this.keyID = keyID;
		this.type = type;
		syncLog = new SyncLog(keyID);
		connectionManager = ConnectionManager.instance(SynchConfig);

	}

	/**
	 * keyId 为 null 时以当前时间作为 keyID
	 */
	public SyncInstance(String keyId, byte type, SyncListener changeListener) {
		keyID = keyId == null ?String.valueOf(System.currentTimeMillis()) : keyId;
		this.type = type;
		connectionManager = ConnectionManager.instance(syncConfig);
		this.changeListener = changeListener;
	}

	/**
	 * Download job that tells the shared connection manager whether only one table is requested.
	 */
	public SyncInstance(byte type, Activity context,
			boolean isSingleTableDownload) {
		this.type = type;
		this.context = context;
		this.SynchConfig = GlobalInfo.SynchConfig;
		progress = new ProgressDialog(context);
		progress.setCancelable(false);
		connectionManager = ConnectionManager.instance(SynchConfig);
		connectionManager.setSingleTableDownload(isSingleTableDownload);

	}

	/**
	 * Saves the visit's upload record right away with the current result, BEFORESYNC for a new
	 * instance, so the record exists before any upload begins.
	 */
	public SyncInstance(String visit_ID, String customerName, byte type) {
		this.keyID = visit_ID;
		this.type = type;
		this.customerName = customerName;
		SynchConfig = GlobalInfo.SynchConfig;
		connectionManager = ConnectionManager.instance(SynchConfig);
		connectionManager = ConnectionManager.instance(SynchConfig);
		SynchLogicManager.saveUploadRecordStatus(keyID, customerName,
				getUploadResult());
		syncLog = new SyncLog(keyID);
		Log.v(TAG, "visit_ID = " + visit_ID);
	}

	public ActionListener getActionListener() {
		return mActionListener;
	}

	public void setActionListener(ActionListener actionListener) {
		mActionListener = actionListener;
	}

	public void setParam(HashMap param) {
		this.param = param;
	}

	/**
	 * Parameters for downloads: every DownloadThread receives this map, and types 12 and 13 read
	 * "id" and "tableName" from it.
	 */
	public void setDownloadParams(HashMap<String, String> param) {
		this.mDownloadParam = param;
	}

	/**
	 * Callable from worker threads: the text travels in a message and handler case 3 puts it on
	 * the dialog.
	 */
	public synchronized void updateMessage(String msgStr) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("msg", msgStr);
		msg.setData(bundle);
		msg.what = 3;
		handler.sendMessage(msg);
	}

	/**
	 * Progress counts completed threads plus the running thread's fraction of its share. Example:
	 * 4 threads, 1 done, increaseLength 0.5 gives round(100 × (0.25 + 0.25 × 0.5)) = round(37.5) =
	 * 38. Once every thread has succeeded, or when no threads were counted, nothing is sent, which
	 * also keeps allDownLoadThreadNum from being a zero divisor.
	 */
	public synchronized void updateMessage(float increaseLength) {
		// increaseLength为 0~1
		if (countSuccessfulThreadNum < allDownLoadThreadNum) {
			int increase = Math
					.round(MAX_PROGRESS_LENGTH
							* (((float) countSuccessfulThreadNum / allDownLoadThreadNum) + (1f / allDownLoadThreadNum * increaseLength)));
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("msg", increase);
			msg.setData(bundle);
			msg.what = 10;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created during field initialization with the no-argument constructor, so it runs on the
	 * Looper of the thread that constructs the instance, and all dialog and activity work happens
	 * there. Cases check the activity and dialog first because messages may arrive after the
	 * screen has closed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the syncing text; start() sends this before most jobs.
			case 1:
				if (context != null && !context.isFinishing()) {
					if (progress != null) {
						progress.setMessage(context
								.getString(R.string.SYNCINSTANCE_SYNCING));
						progress.show();
					}
				}
				break;
			// Sent once every download thread has succeeded: dismiss, toast, open Main with
			// download_success=true and close the current activity.
			case 2:
				if (context != null && !context.isFinishing()) {
					if (progress != null) {
						progress.setMessage(context
								.getString(R.string.SYNCINSTANCE_FINISH));
						progress.dismiss();
					}
					Toast toast = Toast.makeText(context, context.getString(
							R.string.SYNCINSTANCE_ISNEW), Toast.LENGTH_SHORT);
					toast.show();
					Intent intent = new Intent(context, Main.class);
					intent.putExtra("download_success", true);
					context.startActivity(intent);

					context.finish();
				}

				break;
			// Text pushed by updateMessage(String).
			case 3:
				Bundle bundle = msg.getData();
				if (context != null && !context.isFinishing()) {
					if (progress != null) {
						progress.setMessage(bundle.getString("msg"));
					}
				}
				break;
			// Partial download finished with a ListenerAction set; if dismissing throws, the
			// dialog reference is dropped so later cases skip it.
			case 4:
                try{
                    if (context != null && !context.isFinishing()) {
                        progress.setMessage(context
                                .getString(R.string.SYNCINSTANCE_FINISH));
                        progress.dismiss();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    progress=null;
                }
				break;
			// Upload succeeded; only a visible dialog is touched.
			case 5:

				if (progress != null && progress.isShowing()) {
					progress.setMessage(context
							.getString(R.string.SYNCINSTANCE_UPLOAD_SUCCESS));
					progress.dismiss();
				}
				break;
			case 6:
				if (context != null && progress != null) {
					progress.setMessage(context
							.getString(R.string.SYNCINSTANCE_UPLOAD_FAIL));
					progress.dismiss();
				}
				break;
			// Download failure or timeout; acts only while the dialog is showing. Type 10 reports
			// a customer download failure, type 13 hands the failure to the ListenerAction with no
			// dialog, and every other type shows the initial-sync failure.
			case 7:
				if (progress != null && progress.isShowing()) {
					if (context != null) {
						progress.dismiss();
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								context);
						dialog.setTitle(R.string.GENERAL_WARNING);
						if (type == 10) {
							dialog.setMessage(R.string.DOWNLOAD_CUSTOMER_FAIL);
							dialog.setPositiveButton(
									R.string.GENERAL_CONFIRM, null);
							dialog.show();
						} else {
							if (type == 13) {
								if (normalListener != null)
									normalListener.failedAction();
							} else {
								dialog
										.setMessage(R.string.SYNCINSTANCE_INITIAL_FAIL);
								dialog.setPositiveButton(
										R.string.GENERAL_CONFIRM, null);
								dialog.show();
							}
						}

					}
				}
				break;
			// Swaps the spinner for a fresh non-cancelable horizontal bar from 0 to
			// MAX_PROGRESS_LENGTH once parsing starts. With no break, control continues into case
			// 10, which reads "msg" from the message data; an empty message yields 0.
			case 8:
				if (context != null && !context.isFinishing()) {
					if (progress != null) {
						progress.dismiss();
						progress = new ProgressDialog(context);
						progress.setCancelable(false);
						progress.setMessage(context
								.getString(R.string.SYNCINSTANCE_ANALYZING));
						progress.setMax(MAX_PROGRESS_LENGTH);
						progress
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progress.setProgress(0);
						progress.show();
					}
				}
			// Sets the bar to the value computed by updateMessage(float).
			case 10:
				Bundle bundle2 = msg.getData();
				if (context != null && !context.isFinishing()) {
					if (progress != null) {
						progress.setProgress(bundle2.getInt("msg"));
					}
				}
				break;
			default:
				break;
			}

		}

	};

	private int status;

	private String customerName;

	/**
	 * The job runs on a new thread that prepares its own Looper first, so code it calls can create
	 * Handlers there; Looper.loop() then keeps that thread alive after the job returns. Types 1
	 * and 2 switch gzip on, upload types switch it off, and the download threads started here
	 * finish on their own threads.
	 */
	public void start() {
		new Thread() {
			public void run() {

				Looper.prepare();
				switch (type) {

				// Full download: clears the local database and rebuilds sync logic before fetching
				// every table.
				case 1:
					handler.sendEmptyMessage(1);
					SynchLogicManager.cleanDataBase();
					SynchConfig.EnableGzip = true;
					SynchLogicManager.initLogic(process, SynchConfig);
					download(true);
					break;

				case 2:
					handler.sendEmptyMessage(1);
					SynchConfig.EnableGzip = true;
					download(false);
					break;

				// Visit upload without a dialog; progress is tracked through syncState and
				// syncResult instead.
				case 3:
					SynchConfig.EnableGzip = false;
					visitDataUpload();
					break;

				case 4:
					SynchConfig.EnableGzip = false;
					handler.sendEmptyMessage(1);
					normalUpload();
					break;

				case 6:
					handler.sendEmptyMessage(1);
					SynchConfig.EnableGzip = false;
					normalUpload();
					break;

				case 7:
					handler.sendEmptyMessage(1);
					SynchConfig.EnableGzip = false;
					orderDataUpload();
					break;

				// Drops local SP customer data before fetching it again.
				case 8:
					handler.sendEmptyMessage(1);
					SynchLogicManager.clearSPCustomerData();
					download(false);
					break;

				case 9:
					handler.sendEmptyMessage(1);
					download(false);
					break;

				case 10:
					handler.sendEmptyMessage(1);
					download(false);
					break;

				case 11:
					SynchConfig.EnableGzip = false;
					normalUpload();
					break;

				// Types 12 and 13 download named tables keyed by the id in mDownloadParam instead
				// of using the logic table list.
				case 12:
					handler.sendEmptyMessage(1);
					downloadSingleTableWithKey(mDownloadParam);
					break;

				case 13:
					handler.sendEmptyMessage(1);
					downloadSingleTableWithKey(mDownloadParam);
					break;
				default:
					break;
				}

				Looper.loop();
			}
		}.start();
	}

	/**
	 * Turns the download-logic cursor (column 0 timestamp, column 1 table name) into batches in
	 * allList, one per DownloadThread, each mapping a table name to its last timestamp, or 0 when
	 * null. The LinkedHashMap keeps cursor order; a repeated name keeps one entry with the later
	 * row's timestamp.
	 */
	private void filterDownloadLogic(int count, Cursor cursor,
			boolean isAllDownload, ArrayList allList) {

		Map<String, Long> list = new LinkedHashMap<String, Long>();
		while (cursor.moveToNext()) {
			String tempTname = cursor.getString(1);
			list.put(tempTname,
					!cursor.isNull(0) ? Long.valueOf(cursor.getString(0)) : 0);
		}

		Iterator<String> it = list.keySet().iterator();
		// Full download: batches of count tables. Example with count 10 and 25 tables: the loop
		// adds two batches of 10 and the leftover 5 is added after it, giving 3 threads. For SP
		// users, SP customer and SP-exclusive tables are skipped and do not count toward a batch.
		if (isAllDownload) {
			HashMap<String, Long> tempList = new HashMap<String, Long>(count);
			if (GlobalInfo.isSP(GlobalInfo.user)) {
				String[] val = SynchLogicManager.getSPCustomerLogic();

				int i = 0;
				while (it.hasNext()) {

					String key = it.next();
					if (checkIsSPCustomerTable(key, val)
							|| checkIsSPSpecial(key)) {
						continue;
					}
					tempList.put(key, list.get(key));
					if (i == count - 1) {
						i = 0;
						allList.add(tempList);
						tempList = new LinkedHashMap<String, Long>(count);
					} else {
						i++;
					}
				}
			} else {

				int i = 0;
				while (it.hasNext()) {
					String key = it.next();
					Log.v(TAG, "i=" + i);
					tempList.put(key, list.get(key));
					if (i == count - 1) {

						i = 0;
						allList.add(tempList);
						tempList = new LinkedHashMap<String, Long>(count);
					} else {
						i++;
					}
				}

			}
			Log.v(TAG, "thread count:" + allList.size() + ",table count:"
					+ (tempList.size() + allList.size() * count));
			if (tempList.size() > 0) {
				allList.add(tempList);
			}

		} else {

			// Partial downloads put all chosen tables into one batch, and a type that matches no
			// branch below adds none, so no thread starts. Type 8 for SP users ignores the cursor
			// and requests "SP_" plus each SP customer logic name at timestamp 0.
			if (type == 8
					&& GlobalInfo.isSP(GlobalInfo.user)) {
				String[] val = SynchLogicManager.getSPCustomerLogic();
				list.clear();
				for (String v : val) {
					list.put("SP_" + v, (long) 0);
				}
				Log.v(TAG, "thread count:" + allList.size() + ",table count:"
						+ list.size());
				allList.add(list);
				return;
			}

			// Type 2: SP users drop SP customer and SP-exclusive tables; other users keep every
			// table.
			if (type == 2) {
				if (GlobalInfo.isSP(GlobalInfo.user)) {
					String[] val = SynchLogicManager.getSPCustomerLogic();

					while (it.hasNext()) {

						String key = it.next();
						if (!checkIsSPCustomerTable(key, val)
								&& !checkIsSPSpecial(key)) {
							continue;
						}
						it.remove();

					}
				}

				Log.v(TAG, "thread count:" + allList.size() + ",table count:"
						+ list.size());
				allList.add(list);
				return;
			}

			// Type 9 keeps only tables listed in the order download logic.
			if (type == 9) {
				String[] orderName = SynchLogicManager.getOrderDownloadLogic();
				while (it.hasNext()) {
					String key = it.next();
					if (!checkIsSPCustomerTable(key, orderName)) {
						it.remove();
					}
				}
				Log.v(TAG, "thread count:" + allList.size() + ",table count:"
						+ list.size());
				allList.add(list);
				return;
			}

			// Type 10 keeps only customer logic tables.
			if (type == 10) {
				String[] orderName = SynchLogicManager.getCustomerLogic();
				while (it.hasNext()) {
					String key = it.next();
					if (!checkIsSPCustomerTable(key, orderName)) {
						it.remove();
					}
				}
				allList.add(list);
				return;
			}

			// Types 12 and 13 replace the list with fixed names at timestamp 0 and add it only
			// when it is not empty.
			if (type == 12) {
				String[] val = SynchLogicManager
						.getNearCustomerLogic();
				list.clear();
				for (String v : val) {
					list.put(v, 0L);
				}
				if (list.size() > 0) {
					allList.add(list);
				}
				return;
			}

			if (type == 13) {
				String[] val = SynchLogicManager
						.getCustomerHistorOrderLogic();
				list.clear();
				for (String v : val) {
					list.put(v, 0L);
				}
				if (list.size() > 0) {
					allList.add(list);
				}
				return;
			}
		}
	}

	/**
	 * Case-insensitive match against SynchLogicManager's SP-exclusive table names.
	 */
	private boolean checkIsSPSpecial(String key) {
		String[] spExclusiveTable = SynchLogicManager.getSPExclusiveTables();
		boolean result = false;
		for (String tname : spExclusiveTable) {
			if (tname.equalsIgnoreCase(key)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Case-insensitive membership test of a table name in the given list; an empty list gives
	 * false.
	 */
	private boolean checkIsSPCustomerTable(String tempTname,
			String[] spTableNames) {
		boolean found = false;
		for (String tName : spTableNames) {
			if (tempTname.equalsIgnoreCase(tName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Needs context to be an OrderLine activity, and any ListenerAction set to be an
	 * OrderLine.SyncProcessResultListener, or the casts throw before the try. Only the exact reply
	 * "SUCCESS" counts as success; any other reply is passed to failedAction(returnValue), while
	 * an exception calls failedAction() with no argument. Once the try is entered, the finally
	 * posts case 5 or 6 so the dialog closes.
	 */
	protected void orderDataUpload() {
		Message msg = new Message();
		String updateStr = ((OrderLine) context).getUpdateStr();

		OrderLine.SyncProcessResultListener myListener = null;
		if (normalListener != null) {
			myListener = (OrderLine.SyncProcessResultListener) normalListener;
		}

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(updateStr.getBytes());
			String returnValue = connectionManager
					.PostXMLByWebRequest(stream.toByteArray());
			Log.v("returnValue", returnValue);
			Bundle bundle = new Bundle();
			if ("SUCCESS".equals(returnValue)) {
				msg.what = 5;
				if (myListener != null)
					myListener.successAction();
			} else {
				msg.what = 6;
				if (myListener != null)
					myListener.failedAction(returnValue);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			msg.what = 6;
			if (myListener != null)
				myListener.failedAction();
		} finally {
			handler.sendMessage(msg);
		}
	}

	private int allDownLoadThreadNum;

	/**
	 * Called once per DownloadThread when it ends or times out, under the instance lock because
	 * several threads report. A successful partial job with a ListenerAction ends at once with
	 * case 4; otherwise each success is counted and the last one sends case 2. Any failure sends
	 * case 7.
	 */
	private synchronized void handleDownLoadThread(boolean successful, boolean isAllDown) {
		if (successful) {
			if (!isAllDown && normalListener != null) {
				handler.sendEmptyMessage(4);
				normalListener.successAction();
			} else {
				countSuccessfulThreadNum++;
				if (allDownLoadThreadNum == countSuccessfulThreadNum) {
					handler.sendEmptyMessage(2);
					System.gc();
				}
			}
		}else{
			handler.sendEmptyMessage(7);
		}

		// Records the downloaded tables. Example: "A;B;" splits into A and B because String.split
		// drops trailing empty strings, and each is stored with itself as value.
		if (context != null) {
			if (downloadTableName.length() > 0) {
				// 把下载下来的表更新到SharedPrefence中
				SharedPreferences sp = context.getSharedPreferences(
						CACHE_ACTUALDOWNLOAD, Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				String[] tables = downloadTableName.toString().split(";");
				for (String table : tables) {
					editor.putString(table, table);
				}
				editor.commit();
			}
			SharedPreferenceProvider.onlineFlagUpdate(context);// 对比标志位更新
		}
	}

	/**
	 * Number of DownloadThreads that hit the monitor timeout; timeOutAction compares it with
	 * allDownLoadThreadNum.
	 */
	private byte countTimeout = 0;

	/**
	 * Successful thread reports, compared with allDownLoadThreadNum to detect completion.
	 */
	private byte countSuccessfulThreadNum = 0;

	/**
	 * Table names separated by ";", appended through updateDownloadTableNames and saved in
	 * handleDownLoadThread; download() and downloadSingleTableWithKey() create it.
	 */
	StringBuffer downloadTableName;

	/**
	 * Both counters start at 0, so this is also true before any download has started.
	 */
	public boolean isCompleteDownload() {
		return allDownLoadThreadNum == countSuccessfulThreadNum;
	}

	/**
	 * Full downloads use batches of 10 tables, partial ones 30. The preferences file is cleared
	 * and downloadTableName created before threads run, and allDownLoadThreadNum is set before any
	 * thread starts so the completion check sees the full total. Returns false and sends case 7
	 * only if setup throws; thread results arrive later through handleDownLoadThread.
	 */
	private boolean download(boolean isAllDownload) {
		boolean downLoadStatus = true;
		Cursor cursor = null;
		int count = 10;
		if (!isAllDownload) {
			count = 30;
		}
		final int count1 = count;
		ArrayList allList = new ArrayList();
		try {

			cursor = SynchLogicManager.getDownloadTable(GlobalInfo.VERSION_NUM);
			// 每次下载前都清空一下
			SharedPreferences spf = context
					.getSharedPreferences(CACHE_ACTUALDOWNLOAD,
							Context.MODE_PRIVATE);
			Editor editor = spf.edit();
			editor.clear();
			editor.commit();

			downloadTableName = new StringBuffer();
			// 过滤下载的表(这里会根据不同的业务做下载的表过滤)
			filterDownloadLogic(count1, cursor, isAllDownload, allList);
			Log.v(TAG, "count " + cursor.getCount());
			cursor.close();
			cursor = null;
			allDownLoadThreadNum = allList.size();// 记录下载现成的大小
			Iterator iterator = allList.iterator();
			while (iterator.hasNext()) {
				// The cast fits both HashMap and LinkedHashMap batches because LinkedHashMap
				// extends HashMap.
				HashMap<String, Long> oneList = ((HashMap<String, Long>) iterator
						.next());
				// 开始下载线程
				DownloadThread downloadThread = new DownloadThread(oneList,
						isAllDownload, this);
				downloadThread.setParam(mDownloadParam);
				// The monitor starts itself in its constructor, so it is already polling when the
				// download thread starts.
				new DownLoadThreadMonitor(downloadThread);
				downloadThread.start();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			downLoadStatus = false;
			handler.sendEmptyMessage(7);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return downLoadStatus;
	}

	/**
	 * Download keyed by an id. A null map reports a default Result (result false) to the
	 * ActionListener and returns false; a missing "tableName" throws. Each ";"-separated name is
	 * looked up in ML_PDADownloadLogic for the app version, and the first row's timestamp, or 0,
	 * goes into the request list; logicTime is reset per name so one table's stamp never carries
	 * into the next.
	 */
	private boolean downloadSingleTableWithKey(HashMap<String, String> param) {
		boolean result = false;
		if (param == null) {

			notifySyncResult(new Result(type));
			return false;
		}

		final String code = param.get("id");
		String tableNames = param.get("tableName");
		if (tableNames == null) {
			throw new NullPointerException("tableName is null in param");
		}
		String[] names = tableNames.split(";");
		downloadTableName = new StringBuffer();
		long logicTime = 0;
		Cursor cursor;
		HashMap<String, Long> list = new HashMap<String, Long>();
		if (names != null && names.length > 0) {
			for (String str : names) {
				cursor = App.getDataProvider()
						.getCursor("ML_PDADownloadLogic", new String[] {
								"TIMESTAMP", "TABLENAME" },
								"IsActive=1 and Version=?  and TABLENAME=? and TABLENAME not in ('Near_Customer','Customer_History_Orders')",
								new String[] { String
										.valueOf(App.VERSION_NUM), str }, null,
								null, "TABLE_ORDER ASC");
				if (cursor.moveToFirst()) {
					logicTime = !cursor.isNull(0) ? Long.valueOf(cursor
							.getString(0)) : 0;
				}
				cursor.close();
				list.put(str, logicTime);
				logicTime = 0;
			}
		} else {
			cursor = App.getDataProvider().getCursor("ML_PDADownloadLogic",
					new String[] { "TIMESTAMP", "TABLENAME" },
					"IsActive=1 and Version=?  and TABLENAME not in ('NEAR_CUSTOMER','Customer_History_Orders')",
					new String[] { String.valueOf(App.VERSION_NUM) }, null, null,
					"TABLE_ORDER ASC");
			if (cursor.moveToFirst()) {
				logicTime = !cursor.isNull(0) ? Long.valueOf(cursor.getString(0))
						: 0;
			}
			cursor.close();
			list.put(tableNames, logicTime);
		}

		// Maps every table name to the same id, both for the thread and for the new connection
		// manager's params.
		HashMap<String, String> Param = new HashMap<String, String>();
		final DownloadThread downloadThread = new DownloadThread(list, false,
				this);

		if (names != null && names.length > 0) {
			for (String str : names) {
				Param.put(str, code);
			}
		} else {
			Param.put(tableNames, code);
		}

		downloadThread.setParam(Param);
		connectionManager = ConnectionManager.instance(SynchConfig);
		connectionManager.params = Param;

		// One thread, so handleDownLoadThread's completion check fires on its first success; no
		// timeout monitor is attached here.
		allDownLoadThreadCurrentNum = allDownLoadThreadNum = 1;
		downloadThread.start();
		result = true;
		return result;
	}

	/**
	 * Does nothing when no ActionListener is set.
	 */
	void notifySyncResult(Result result) {
		if (mActionListener != null) {
			mActionListener.actionDone(result);
		}
	}

	/**
	 * Returns false and leaves the database untouched when content is empty. Otherwise parsing
	 * runs in one transaction that is marked successful only if ProcessData returns normally, so
	 * on an exception endTransaction rolls back and the exception reaches DownloadThread, which
	 * reports failure. For type 2 partial downloads expired local data is cleared first, within
	 * the transaction span.
	 */
	public boolean downloadParseData(String content, boolean isAllDownload)
			throws Exception {
		boolean hasContent = false;
		if (content.length() > 0) {
			hasContent = true;
			SQLiteDatabase db = GlobalInfo.DataProvider.getWritableDatabase();
			db.beginTransaction();
			try {
				if (type == 2 && !isAllDownload) {
					// 提交的时候先把本地过期的数据删除掉
					clearExpiredData();
				}
				SynchLogicManager.ProcessData(content, this, isAllDownload, db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				Log.v(TAG, "finish transaction ");
			}
		}
		return hasContent;
	}

	/**
	 * Skipped when no activity context is set.
	 */
	private void clearExpiredData() {
		if (context != null) {
			SynchLogicManager.cleanExpiredData(context);
		}
	}

	public static interface ListenerAction {
		void successAction();

		void failedAction();
	}

	/**
	 * Overload that sets normalListener, which uploads, partial downloads and handler case 7 use.
	 */
	public void setActionListener(ListenerAction actionListener) {
		normalListener = actionListener;
	}

	/**
	 * Builds one XML payload from every table/SQL pair for this type and counts the tables that
	 * produced content. With nothing to send it reports success without a network call. On
	 * "SUCCESS" it sets the dirty status of those tables to 0; any other reply or an exception
	 * reports failure. The finally posts case 5 or 6 on every path.
	 */
	private void normalUpload() {

		int count = 0;
		Message msg = new Message();
		HashMap logic = process.getLogic(type);
		try {
			HashMap<String, String> nameSqlMap = (HashMap<String, String>) logic;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Set<String> keys = nameSqlMap.keySet();
			for (Object key : keys) {
				if (SynchLogicManager.GenerateXMLFile(stream,
						nameSqlMap.get(key), ((String) key).toString())) {
					count++;
				}
			}
			if (count > 0) {
				Log.v("Synch... ", stream.toString());
				String returnValue = connectionManager
						.PostXMLByWebRequest(stream.toByteArray());
				Log.v("returnValue", returnValue);
				try {
					stream.close();
				} catch (Exception ex) {
					Log.e("error", "", ex);
				}
				Bundle bundle = new Bundle();
				if ("SUCCESS".equals(returnValue)) {
					SynchLogicManager.updateDirtyStatus(nameSqlMap, 0);
					msg.what = 5;
					if (normalListener != null)
						normalListener.successAction();
				} else {
					msg.what = 6;
					if (normalListener != null)
						normalListener.failedAction();
				}

			} else {
				msg.what = 5;
				if (normalListener != null)
					normalListener.successAction();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			msg.what = 6;
			if (normalListener != null)
				normalListener.failedAction();
		} finally {
			handler.sendMessage(msg);
		}

	}

	/**
	 * Same upload steps as normalUpload, except that when no table produces content no listener is
	 * called and the message keeps what = 0, which the handler ignores.
	 */
	private void login() {

		int count = 0;
		Message msg = new Message();
		HashMap logic = process.getLogic(type);
		try {
			HashMap<String, String> nameSqlMap = (HashMap<String, String>) logic;

			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				Set<String> keys = nameSqlMap.keySet();
				for (Object key : keys) {
					if (SynchLogicManager.GenerateXMLFile(stream,
							nameSqlMap.get(key), ((String) key).toString())) {
						count++;
					}
				}
				if (count > 0) {
					Log.v("Synch... ", stream.toString());
					String returnValue = connectionManager
							.PostXMLByWebRequest(stream.toByteArray());
					Log.v("returnValue", returnValue);
					Bundle bundle = new Bundle();
					if ("SUCCESS".equals(returnValue)) {
						SynchLogicManager.updateDirtyStatus(nameSqlMap, 0);
						msg.what = 5;
						if (normalListener != null)
							normalListener.successAction();
					} else {
						msg.what = 6;
						if (normalListener != null)
							normalListener.failedAction();
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
				msg.what = 6;
				if (normalListener != null)
					normalListener.failedAction();
			}
		} finally {
			handler.sendMessage(msg);
		}

	}

	/**
	 * Uploads one visit's rows and returns 1 when the server replies "SUCCESS", 0 on another reply
	 * or an exception, and 2 when there is nothing to send. Each result is stored before
	 * updateUploadStatus runs, since that method reads syncResult; the finally always marks
	 * FINISHSYNC, which saves the record and lowers ManageSyncList's count.
	 */
	private byte visitDataUpload() {
		int count = 0;
		byte uploaded = 0;
		HashMap<String, String> nameSqlMap = process.getUploadTables(keyID);
		updateUploadResult(BEFORESYNC);
		updateUploadStatus(BEFORESYNC);
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Set<String> keys = nameSqlMap.keySet();
			boolean isSp = GlobalInfo.isSP(GlobalInfo.user);
			for (Object key : keys) {
				// SP users do not upload the CPR_DIS table.
				if (isSp) {
					if ("CPR_DIS".equals(key)) {
						continue;
					}
				}
				String sql = nameSqlMap.get(key);
				// keyID is appended unchanged to the end of each SQL string except CUSTOMER's.
				if (!"CUSTOMER".equals(key)) {
					sql += keyID;
				}
				if (SynchLogicManager.GenerateXMLFile(stream, sql,
						((String) key).toString())) {
					count++;
				}
			}
			if (count > 0) {
				Log.v("Synch... ", stream.toString());
				Log.v("upload data len", stream.toByteArray().length + " byte");
				// PENDINGSYNC is published before the blocking post so SyncData sees the upload as
				// running.
				updateUploadResult(PENDINGSYNC);// 更新上传状态...
				updateUploadStatus(PENDINGSYNC);
				String returnValue = connectionManager
						.PostXMLByWebRequest(stream.toByteArray());
				Log.v("returnValue", returnValue);
				if ("SUCCESS".equals(returnValue)) {
					uploadSuccess(nameSqlMap, keyID);
					updateUploadResult(SUCCESSSYNC);// 更新上传状态...
					uploaded = 1;
				} else {
					uploadFailed(nameSqlMap, keyID);
					updateUploadResult(FAILEDSYNC);// 更新上传状态...
					uploaded = 0;
				}
			} else {
				// 没有新数据
				updateUploadResult(NODATASYNC);// 更新上传状态...
				uploaded = 2;
			}
			stream.close();

		} catch (Exception ex) {
			// On an exception the visit's rows get dirty status 1, the result becomes FAILEDSYNC
			// and the method returns 0.
			ex.printStackTrace();
			SynchLogicManager.updateDirtyStatus(nameSqlMap, this.keyID, 1);
			updateUploadResult(FAILEDSYNC);
		} finally {
			updateUploadStatus(FINISHSYNC);
		}
		return uploaded;
	}

	/**
	 * Stores the state, refreshes SyncLog's label from syncResult, and always notifies SyncData.
	 * At FINISHSYNC it lowers ManageSyncList's count and saves the record: SUCCESSSYNC saves
	 * success and calls ManageSyncList.start(), NODATASYNC saves no data, and any other result
	 * saves FAILEDSYNC. Needs syncLog, which only the keyID constructors that create a SyncLog
	 * set.
	 */
	public void updateUploadStatus(byte state) {
		syncState = state;
		syncLog.updateStates(syncResult);
		if (syncState == FINISHSYNC) {
			ManageSyncList.reduceSyncNum();
			if (syncResult == SUCCESSSYNC) {
				SynchLogicManager.saveUploadRecordStatus(keyID, customerName,
						SUCCESSSYNC);
				ManageSyncList.start();
			} else if (syncResult == NODATASYNC) {
				SynchLogicManager.saveUploadRecordStatus(keyID, customerName,
						NODATASYNC);
			} else {
				SynchLogicManager.saveUploadRecordStatus(keyID, customerName,
						FAILEDSYNC);
			}
		}
		SyncData.getInstance().updateSyncStatus(this);
	}

	public ProgressDialog getProgressDialog() {
		return progress;
	}

	/**
	 * Only stores the result; it takes effect on the next updateUploadStatus call.
	 */
	public void updateUploadResult(byte result) {
		syncResult = result;
	}

	public byte getUploadStatus() {
		return syncState;
	}

	public byte getUploadResult() {
		return syncResult;
	}

	public void setUploadState(byte state) {
		this.syncState = state;
	}

	public void setUploadResult(byte result) {
		this.syncResult = result;
	}

	/**
	 * Display record for one visit: the saved customer name, status and upload time from
	 * SYNC_STATUS, plus stateContent, the label for the status.
	 */
	class SyncLog {
		public int state;
		public String stateContent;
		public String customerName;
		public String callTime;
		private String visit_id;
		/**
		 * Fallback labels; langageTranslate replaces them with localized strings when
		 * GlobalInfo.ROOT_CONTEXT is set.
		 */
		private String BEFORESYNC = "准备上传";
		private String PENDINGSYNC = "正在上传";
		private String FAILEDSYNC = "上传失败";
		private String SUCCESSSYNC = "上传成功";
		private String NODATASYNC = "无数据上传";

		public SyncLog(String visit_id) {
			this.visit_id = visit_id;
			langageTranslate();
			readInfo();
		}

		private void langageTranslate() {
			if (GlobalInfo.ROOT_CONTEXT != null) {
				BEFORESYNC = GlobalInfo.ROOT_CONTEXT
						.getString(R.string.SYNCPAGE_STATUS_READY);
				PENDINGSYNC = GlobalInfo.ROOT_CONTEXT
						.getString(R.string.SYNCPAGE_STATUS_UPLOADING);
				FAILEDSYNC = GlobalInfo.ROOT_CONTEXT
						.getString(R.string.SYNCPAGE_STATUS_FAILED);
				SUCCESSSYNC = GlobalInfo.ROOT_CONTEXT
						.getString(R.string.SYNCPAGE_STATUS_SUCCESSFUL);
				NODATASYNC = GlobalInfo.ROOT_CONTEXT
						.getString(R.string.SYNCPAGE_NoDataSync);
			}
		}

		/**
		 * A null visit id leaves all fields unset; if several rows match, the last one read wins.
		 */
		private void readInfo() {
			if (visit_id == null) {
				return;
			}
			String sql = "SELECT CUSTOMERNAME, STATUS, UPLOADTIME FROM SYNC_STATUS WHERE VISIT_ID = "
					+ visit_id;
			SQLiteCursor cursor = GlobalInfo.DataProvider.query(sql);
			while (cursor.moveToNext()) {
				customerName = cursor.getString(0);
				state = cursor.getInt(1);
				callTime = cursor.getString(2);
				Log.v(TAG, "customerName " + customerName);
			}
			cursor.close();
			translateContent();
		}

		public void updateStates(int state) {
			this.state = state;

			translateContent();
		}

		/**
		 * Codes outside 10 to 15 leave stateContent as it was, null if it was never set.
		 */
		public void translateContent() {
			switch (state) {
			case SyncInstance.BEFORESYNC:
				stateContent = BEFORESYNC;
				break;
			case SyncInstance.PENDINGSYNC:
				stateContent = PENDINGSYNC;
				break;

			case SyncInstance.SUCCESSSYNC:
				stateContent = SUCCESSSYNC;
				break;
			case SyncInstance.FAILEDSYNC:
				stateContent = FAILEDSYNC;
				break;

			case SyncInstance.NODATASYNC:
				stateContent = NODATASYNC;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Returns both fields to BEFORESYNC without notifying SyncData or SyncLog.
	 */
	public void reSetStatus() {
		syncResult = BEFORESYNC;
		syncState = BEFORESYNC;
	}

	private void uploadFailed(HashMap<String, String> nameSqlMap, String keyID) {
		Log.v(TAG, "上传失败！");
		SynchLogicManager.updateDirtyStatus(nameSqlMap, keyID, 1);
	}

	/**
	 * After a successful upload: clears the rows' dirty status, runs updateLastTimeCprData and
	 * cleanCallTable, then removes this visit from the pending list.
	 */
	private void uploadSuccess(HashMap<String, String> nameSqlMap, String keyID) {
		Log.v(TAG, "上传成功！");
		SynchLogicManager.updateDirtyStatus(nameSqlMap, keyID, 0);
		updateLastTimeCprData(keyID);
		SynchLogicManager.cleanCallTable();
		// 删除上传列表中已上传成功的拜访Id
		ManageSyncList.delete(this);
	}

	public void updateLastTimeCprData(String visitID) {
		String s = "select CUSTOMERID, PRODUCTID, VALUE, DomainID, CPR_Name from CPR_Details where VISIT_ID = "
				+ visitID;
		ArrayList<Object[]> argsList = new ArrayList<Object[]>();
	}

	/**
	 * Replaces a customer's last-time CPR rows: if any row exists for customerID all are deleted,
	 * then each argument array is inserted. Each array binds, in order, CUSTOMERID, PRODUCTID,
	 * VALUE, DomainID and CPR_Name; VISIT_ID and the current time as "yyyy-MM-dd HH:mm:ss" go into
	 * the SQL text. An empty list only deletes.
	 */
	public void insertUpdateCprDetailLastTime(ArrayList<Object[]> argsList,
			String customerID, String visitID) {
		String dateTime = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
		String querySql = "select * from CPR_Details_LastTime where CUSTOMERID = "
				+ customerID;
		String insertSQL = "INSERT INTO CPR_Details_LastTime (CUSTOMERID, PRODUCTID, VALUE, VISIT_ID, DomainID, CPR_Name, Last_Time)VALUES(?,?,?, "
				+ visitID + ", ?, ?, '" + dateTime + "')";
		String deleteSQL = "delete from CPR_Details_LastTime where CUSTOMERID = "
				+ customerID;
		SQLiteCursor cursor = GlobalInfo.DataProvider.query(querySql);
		if (cursor.moveToNext()) {
			GlobalInfo.DataProvider.execute(deleteSQL);
		}
		for (Object[] arg : argsList) {
			GlobalInfo.DataProvider.execute(insertSQL, arg);
		}
		cursor.close();
	}

	/**
	 * Returns the count before incrementing, so exactly one caller gets 0; DownloadThread uses
	 * that to switch to the analyzing dialog once. Every thread that gets a response calls it,
	 * whether or not parsing later succeeds.
	 */
	public synchronized int addSuccessThreadCount() {
		return thread_num++;
	}

	private int thread_num = 0;

	/**
	 * Watchdog for one DownloadThread: polls every 500 ms and, after 250000 ms (250 s) without
	 * success or stop, calls timeOutAction once and drops its reference, which ends the loop. It
	 * exits early when the thread finishes.
	 */
	class DownLoadThreadMonitor extends Thread {

		private long timeOut = 250000;
		private DownloadThread downThread;

		public DownLoadThreadMonitor(DownloadThread downThread) {
			this.downThread = downThread;
			start();
		}

		public void run() {
			try {
				long startTime = System.currentTimeMillis();
				while (downThread != null && !downThread.successful
						&& !downThread.isStoped) {
					if (System.currentTimeMillis() - startTime > timeOut) {
						downThread.timeOutAction();
						downThread = null;
					}
					Thread.sleep(500);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Fetches one batch of tables and parses it; successful and isStoped are read by the monitor
	 * thread.
	 */
	class DownloadThread extends Thread {
		private boolean successful = false;
		private boolean isStoped = false;

		private HashMap<String, Long> downloadList;
		private boolean isAllDownload;
		private SyncInstance syncInstance;
		private HashMap<String, String> param = null;

		public DownloadThread(HashMap<String, Long> list, boolean isAllDownload,
				SyncInstance syncInstance) {
			downloadList = list;
			this.isAllDownload = isAllDownload;
			this.syncInstance = syncInstance;
		}

		public void setParam(HashMap<String, String> param) {
			this.param = param;
		}

		public void run() {
			try {
				String content = connectionManager.GetXMLByWebRequest(downloadList,
						param);
				Log.v("DownloadParseData", "content = " + content);
				// Only the first thread to get a response can trigger case 8, and only if that
				// response has content.
				int my_thread_num = addSuccessThreadCount();
				if (content.length() > 0 && my_thread_num == 0) {
					// 正在分析数据,请稍候..
					handler.sendEmptyMessage(8);
				}

				// Types 8, 12 and 13 always parse as full downloads, whatever batch flag the
				// thread was created with.
				if (type == 8) {
					downloadParseData(content, true);
				} else if (type == 12) {
					downloadParseData(content, true);
				} else if (type == 13) {
					downloadParseData(content, true);
				} else {
					downloadParseData(content, isAllDownload);
				}

				successful = true;
			} catch (Exception e) {
				successful = false;
				e.printStackTrace();
			} finally {
				// The finally reports every outcome, so handleDownLoadThread runs even after an
				// exception; isStoped is set first so the monitor stops polling.
				isStoped = true;
				syncInstance.handleDownLoadThread(successful, isAllDownload);
			}
		}

		/**
		 * Reports a failure for a thread still running. When the number of timeouts reaches the
		 * thread total and not all threads succeeded, the TimeOutListener is told. Example: with 3
		 * threads all timing out, the third call makes countTimeout 3 and fires handleTimeOut.
		 */
		public void timeOutAction() {
			if (!isStoped) {
				this.successful = false;
				syncInstance.handleDownLoadThread(successful, isAllDownload);
				countTimeout++;
				if (SyncInstance.this.countTimeout == allDownLoadThreadNum
						&& SyncInstance.this.countSuccessfulThreadNum != allDownLoadThreadNum) {
					if (ontimeout != null)
						ontimeout.handleTimeOut();
				}
			}
		}
	}

	public static interface TimeOutListener {
		public void handleTimeOut();
	}

	public void setOntimeout(TimeOutListener ontimeout) {
		this.ontimeout = ontimeout;
	}

	/**
	 * Drops queued handler messages so pending dialog or navigation steps do not run, for example
	 * after the screen closes.
	 */
	public void clearCallbacks() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Needs downloadTableName created by download() or downloadSingleTableWithKey(); each call
	 * adds "name;".
	 */
	public void updateDownloadTableNames(String tableName) {
		downloadTableName.append(tableName).append(";");
	}

	protected void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * Set during field initialization from App.getSynchConfig() before any constructor body runs;
	 * separate from the SynchConfig field, which most constructors take from GlobalInfo.
	 */
	private SynchConfig syncConfig = App.getSynchConfig();

	protected SynchConfig getSyncConfig() {
		return syncConfig;
	}
}
