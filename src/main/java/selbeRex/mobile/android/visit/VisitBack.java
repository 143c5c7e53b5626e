/*
 * Closes a customer visit. The screen shows the customer, the note, the start time and a running
 * end time, which is the start time plus VisitTimerService's elapsed seconds. Binding the service
 * triggers onServiceConnected, which computes the end time and starts a RefreshThread. That thread
 * posts message 1 every second, and the handler then recomputes the time and redraws it.
 * Confirming writes the end time and note into the shared CallProcessControl.callProcessModel and
 * saves its order map. It then stores the end time as server time, queues a mode-3 SyncInstance,
 * clears the model and opens Main with the sync action. The other buttons either return to
 * CustomerDetail, go to MeasureList, or finish. The hardware back key is ignored.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.gui.LinerView;
import selbeRex.mobile.android.apis.services.VisitTimerService;
import selbeRex.mobile.android.apis.synchronization.ManageSyncList;
import selbeRex.mobile.android.apis.synchronization.SyncData;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.apis.util.StringUtil;
import selbeRex.mobile.android.control.CallProcessControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class VisitBack extends Activity {
	// 日志标识
	private static final String TAG = "VisitBack";

	/**
	 * Copied from the shared model in onCreate and parsed with sdf; when it is null the activity
	 * finishes and the timer never starts.
	 */
	String startTime;

	/**
	 * Recomputed on every tick and copied into the model's endTime when the user confirms the
	 * upload.
	 */
	String endTime;

	TextView textStr;

	// 起始时间和结束时间
	LinerView linerView;

	// 定义按钮属性
	ImageButton buttonCancel;
	Button buttonConfirm;

	// 返回正常时flag为true 否则为false
	private boolean isNormal = true;

	/**
	 * Null until onServiceConnected; messages only start after that callback starts the thread, so
	 * the handler can read it.
	 */
	VisitTimerService service;

	private static final int SHOW_SUBACTIVITY = 1;

	// 设置一个格式化时间的格式
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// 每秒刷新结束时间的线程
	RefreshThread refreshThread;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v("hander", "msg.what " + msg.what);
			// 更新结束时间
			if (1 == msg.what) {
				// The value is recomputed from the service on each tick. For example, a start time
				// of 09:15:00 with 125 elapsed seconds gives an end time of 09:17:05 on the same
				// date.
				endTime = computeEndTime(startTime, (int) service
						.getElapsedSeconds());
				initLinearView();
			}
		}
	};

	// 添加监听器
	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_id: {
				// 添加对话框
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						VisitBack.this);
				alertDialog.setMessage(R.string.GENERAL_CONFIRM_BACK)
						.setPositiveButton(R.string.GENERAL_YES,
								normalBackDialogListener).setNegativeButton(
								R.string.GENERAL_NO, normalBackDialogListener)
						.show();

				break;
			}

			// 处理确认按钮点击事件
			case R.id.right_id: {
				v.setClickable(false);
				v.setEnabled(false);
				new AlertDialog.Builder(VisitBack.this).setTitle(
						R.string.GENERAL_TIP).setMessage(
						R.string.VISITBACK_UPLOAD_MESSAGE).setPositiveButton(
						R.string.GENERAL_CONFIRM, uploadDialogListener)
						.create().show();
				v.setClickable(true);
				v.setEnabled(true);
				break;
			}
			// 退出按钮的点击事件
			case R.id.common_back_id:
				// 保存拜访单的备注信息
				if (CallProcessControl.callProcessModel != null)
					CallProcessControl.callProcessModel.note = textStr.getText()
							.toString();
				// With no model, or with no measure list, the activity closes; when isNormal is
				// false a confirmation dialog is shown first. When the model has a measure list,
				// control moves to MeasureList and this activity stays open.
				if (CallProcessControl.callProcessModel == null
						|| !CallProcessControl.callProcessModel.hasMeasureList) {
					if (!isNormal)
						new AlertDialog.Builder(VisitBack.this).setTitle("注意")
								.setMessage(R.string.GENERAL_CONFIRM_BACK)
								.setPositiveButton(R.string.GENERAL_CONFIRM,
										backClickListener).setNegativeButton(
										R.string.GENERAL_CANCEL,
										backClickListener).show();
					else
						finish();

				} else {
					startMeasureList();
				}
				break;
			}
		}

	};
	private DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button clears the shared model and closes the activity; the
			// negative button just dismisses the dialog.
			if (which == DialogInterface.BUTTON1) {
				CallProcessControl.clear();
				finish();
			}
		}
	};

	ServiceConnection conn = new ServiceConnection() {
		// 绑定service成功后自动运行该方法
		public void onServiceConnected(ComponentName name, IBinder myservice) {
			VisitTimerService.MyBinder binder = (VisitTimerService.MyBinder) myservice;
			service = (VisitTimerService) binder.getService();
			// A null start time means onCreate has already called finish, so no end time is
			// computed and no refresh thread starts.
			if (startTime == null) {
				return;
			}
			endTime = computeEndTime(startTime, (int) service
					.getElapsedSeconds());
			initLinearView();
			refreshThread = new RefreshThread();
			refreshThread.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	private DialogInterface.OnClickListener uploadDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			// 获取到备注的信息格式化拜访返回中的数据
			String note = StringUtil.filterString(textStr.getText().toString(),
					"\n");
			Log.v("visitback", "press upload...");

			// Without a model, nothing is saved or queued and the dialog simply closes.
			if (CallProcessControl.callProcessModel != null) {

				CallProcessControl.callProcessModel.endTime = endTime;
			} else {
				return;
			}

			// Both branches store the same note and save the same order data, so isNormal does not
			// change what is written here.
			if (isNormal) {
				CallProcessControl.callProcessModel.note = note;

				saveOrderData();
			} else {
				CallProcessControl.callProcessModel.note = note;
				// 保存拜访单
				saveOrderData();
			}

			// The visit's end time becomes the stored server time before the sync is queued.
			GlobalInfo.serverDateTime = CallProcessControl.callProcessModel.endTime;

			GlobalInfo.saveServerTime(VisitBack.this);

			// 同步数据
			SyncData syncData = SyncData.getInstance();
			// Built from the model's visit ID and customer name with mode byte 3, and registered
			// with both SyncData and ManageSyncList. These fields must be read before
			// CallProcessControl.clear() below drops the model.
			SyncInstance sync = new SyncInstance(
					CallProcessControl.callProcessModel.visitID,
					CallProcessControl.callProcessModel.selectCustomer.customerName,
					(byte) 3);
			syncData.addSyncInstance(sync);
			ManageSyncList.addSync(sync);

			CallProcessControl.clear();

			ShowSynchronization();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme_Default);
		setContentView(R.layout.visitback);

		Intent intent = getIntent();
		// Defaults to true when the launching intent has no "normal" extra.
		isNormal = intent.getBooleanExtra("normal", true);

		// 绑定服务
		Intent serviceIntent = new Intent(this, VisitTimerService.class);
		// The bind happens before the start-time check, so even an activity that finishes at once
		// is bound; onDestroy always unbinds to match.
		bindService(serviceIntent, conn, Service.BIND_AUTO_CREATE);
		// 获取开始时间
		startTime = CallProcessControl.callProcessModel != null ? CallProcessControl.callProcessModel.startTime
				: null;
		if (startTime == null) {
			finish();
		} else {

			textStr = (TextView) findViewById(R.id.visit_text);
			// 设置title 样式
			((TextView) findViewById(R.id.commontitle_name_id))
					.setText(R.string.visit_back_title_sp);
			// 隐藏syn图标

			((ImageButton) findViewById(R.id.common_next_id))
					.setVisibility(View.INVISIBLE);
			// 将按钮与类文件中的按钮ID绑定

			buttonConfirm = ((Button) findViewById(R.id.right_id));
			buttonCancel = (ImageButton) findViewById(R.id.common_back_id);

			// 绑定点击事件
			buttonCancel.setOnClickListener(listener);
			buttonConfirm.setOnClickListener(listener);

			// 设置按钮文字
			buttonConfirm.setText(R.string.visit_back_leave);

			Button leftBtn = ((Button) findViewById(R.id.left_id));
			leftBtn.setText(R.string.GENERAL_QUIT);
			leftBtn.setOnClickListener(listener);

			// 获取到layout中的控件ID
			TextView customer_name = ((TextView) findViewById(R.id.visitback_cn));
			// A non-null startTime guarantees the model was present a few lines above, so the
			// customer fields can be read here.
			customer_name.setText(CallProcessControl.callProcessModel.selectCustomer.customerName);
			TextView customer_id = ((TextView) findViewById(R.id.visitback_ci));
			customer_id.setText(CallProcessControl.callProcessModel.selectCustomer.customerID);

			if (CallProcessControl.callProcessModel != null
					&& CallProcessControl.callProcessModel.note != null) {
				textStr.setText(CallProcessControl.callProcessModel.note);
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// 显示起止时间
	private void initLinearView() {
		String sTime = getString(R.string.VISITBACK_START_TIME);
		String eTime = getString(R.string.VISITBACK_END_TIME);

		// Rebuilds a map from the localized start and end labels to their time strings and hands
		// it to the view on every tick.
		linerView = (LinerView) findViewById(R.id.time);
		HashMap<String, String> details = new HashMap<String, String>();

		details.put(sTime, startTime);
		details.put(eTime, endTime);

		linerView.setValues(details);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "this is on resume");
	}

	// 计算结束时间
	private String computeEndTime(String startTime, int delay) {

		// Parses the start time with the shared pattern, adds delay seconds, and formats the
		// result with the same pattern. Calendar carries any overflow into minutes, hours and
		// days.
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		Date d = null;
		try {
			d = sdf.parse(startTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// 需要用到格式化的方法把时间更新为Date类型的数据
		cal.setTime(d);
		cal.add(Calendar.SECOND, delay);
		String end = sdf.format(cal.getTime());

		return end;

	}

	// 调研界面启动列表
	protected void startMeasureList() {
		Intent intent = new Intent(VisitBack.this, MeasureList.class);
		// CLEAR_TOP with SINGLE_TOP reuses a MeasureList instance that is already in the task and
		// closes the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	// 自动同步数据
	private void ShowSynchronization() {
		Intent intent = new Intent(VisitBack.this, Main.class);
		intent.setAction("android.intent.action.SYNC");

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The upload queue is started before Main is opened with the sync action.
		ManageSyncList.start();
		System.gc();

		startActivity(intent);

	}

	// 添加对话框
	private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			// The positive button opens CustomerDetail and clears the model. This activity is not
			// finished explicitly here; CLEAR_TOP removes it only if CustomerDetail is already
			// below it in the task.
			if (DialogInterface.BUTTON1 == which) {

				// 返回客户详情页面
				Intent intent = new Intent(VisitBack.this,
						CustomerDetail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				startActivity(intent);

				CallProcessControl.clear();

			}

		}
	};

	// 保存拜访单信息
	private void saveOrderData() {
		// Does nothing when no model exists.
		if (CallProcessControl.callProcessModel != null)
			CallProcessControl
					.saveOrderData(CallProcessControl.callProcessModel.callOrderMap);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 opens Main, other codes are ignored, and the superclass is always called
		// afterward.
		case SHOW_SUBACTIVITY: {
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 屏蔽返回键
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "this on destory");
		// 释放资源
		if (refreshThread != null) {
			// The flag is checked only after each sleep, so one more tick may be posted after
			// cancel.
			refreshThread.cancel();
		}
		// Always runs, matching the unconditional bind in onCreate.
		unbindService(conn);
		super.onDestroy();
	}

	/**
	 * Loops until cancel: it sleeps one second and then posts message 1 to the handler, which was
	 * created on the main thread. An interrupt is logged and the loop goes on.
	 */
	class RefreshThread extends Thread {
		boolean isRun = true;

		@Override
		public void run() {
			while (isRun) {
				try {
					sleep(1000L);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		}

		public void cancel() {
			isRun = false;
		}

	}

}
