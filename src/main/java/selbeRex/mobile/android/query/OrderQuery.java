/*
 * Collects a customer name and a date range, which defaults to the last seven days, then either
 * opens OrderHeaderList with them or downloads order data through SyncInstance. One shared click
 * listener handles the back, confirm (right) and update (left) buttons. Confirm starts the list
 * for a result so that its code 22 can be answered with a no-result toast. When the network is on
 * at creation, a dialog offers a download first. Both that dialog and the update button end in
 * startDownload, which does no network check of its own, so each caller tests the network before
 * calling it.
 */
package selbeRex.mobile.android.query;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.gui.DateEditText;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.apis.util.AndroidUtils;
import selbeRex.mobile.android.apis.util.DateUtil;

public class OrderQuery extends Activity {
	private EditText name;
	private DateEditText startTime;
	private DateEditText endTime;
	/**
	 * Result of the latest network check, set in onCreate and again on each tap of the update
	 * button.
	 */
	boolean checkNetResult;
	/**
	 * Built in onCreate, then replaced in startDownload by the dialog that SyncInstance provides.
	 */
	ProgressDialog progress;

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.common_back_id) {
				onBackPressed();
			} else if (v.getId() == R.id.right_id) {
				Intent intent = new Intent(OrderQuery.this,
						OrderHeaderList.class);
				// These extra keys must match the ones read in OrderHeaderList.onCreate. The field
				// text is sent as typed, so an empty name field sends an empty string.
				intent.putExtra("name", name.getText().toString());
				intent.putExtra("startTime", startTime.getText().toString());
				intent.putExtra("endTime", endTime.getText().toString());
				// Request code 1 is not checked in onActivityResult; only the result code is.
				startActivityForResult(intent, 1);
			} else if (v.getId() == R.id.left_id) {
				checkNetResult = AndroidUtils.isNetworkEnable(OrderQuery.this);
				if (checkNetResult) {
					startDownload();
				} else {
					Toast.makeText(OrderQuery.this, "网络设备未开启",
							Toast.LENGTH_LONG).show();
				}
			}
		}

	};
	/**
	 * Both callbacks are empty, so this screen does not react to how a download ends.
	 */
	private SyncInstance.ListenerAction normalDownloadListener = new SyncInstance.ListenerAction() {
		@Override
		public void successAction() {
		}

		@Override
		public void failedAction() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_query);
		TextView head = (TextView) findViewById(R.id.commontitle_name_id);
		head.setText(R.string.order_query_title);
		this.name = (EditText) findViewById(R.id.query_name_id);
		startTime = (DateEditText) findViewById(R.id.query_starttime_id);
		// 开始时间默认为七天前
		startTime.setDateText(DateUtil
				.getFormatTime(-7L, "yyyy-MM-dd"));
		// 结束时间默认为今天
		endTime = (DateEditText) findViewById(R.id.query_endtime_id);
		endTime.setDateText(DateUtil.getFormatTime("yyyy-MM-dd"));
		// top bar button add
		ImageButton next = (ImageButton) findViewById(R.id.common_next_id);
		next.setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton) findViewById(R.id.common_back_id);
		back.setOnClickListener(listener);
		Button right = (Button) findViewById(R.id.right_id);
		right.setText(R.string.GENERAL_CONFIRM);
		right.setOnClickListener(listener);
		Button left = (Button) findViewById(R.id.left_id);
		left.setText(R.string.ORDER_QUERY_UPDATE);
		left.setOnClickListener(listener);
		progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		// When online, the user is offered a download at once. When offline, a toast appears and
		// the query form stays usable.
		checkNetResult = AndroidUtils.isNetworkEnable(this);
		if (checkNetResult == true) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.GENERAL_TIP)
					.setMessage(R.string.ORDER_QUERY_ONLINE_MESSAGE)
					.setPositiveButton(R.string.GENERAL_CONFIRM,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startDownload();
								}
							})
					.setNegativeButton(R.string.GENERAL_CANCEL, null).show();
		} else {
			Toast.makeText(this, "网络设备未开启", Toast.LENGTH_LONG).show();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 22 is the code OrderHeaderList sets when its query finds no rows; any other result is
		// ignored.
		if (resultCode == 22) {
			Toast.makeText(this, getString(R.string.order_query_noresult),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each call builds a new SyncInstance, takes its progress dialog into the progress field,
	 * attaches the empty listener and starts it.
	 */
	protected void startDownload() {
		SyncInstance sync = new SyncInstance((byte) 9, this);
		progress = sync.getProgressDialog();
		sync.setActionListener(normalDownloadListener);
		sync.start();
	}
}
