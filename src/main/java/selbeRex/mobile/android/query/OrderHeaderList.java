/*
 * Lists the order headers that match a customer name and date range passed in by the launching
 * Intent, and opens the line view of a tapped order. onCreate copies the three extras into fields.
 * onStart runs DBManager.queryOrder with them and hands the cursor to displayCursor. displayCursor
 * either binds the rows to the list through a SimpleCursorAdapter and MyViewBinder, or, when there
 * are none, closes the cursor and finishes with result code 22. Because the query sits in onStart,
 * it runs again each time the activity becomes visible, such as after returning from OrderLine.
 */
package selbeRex.mobile.android.query;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.db.DBManager;

public class OrderHeaderList extends ListActivity {
	private static final String TAG = "OrderHeaderList";
	/**
	 * Filter values read from the Intent in onCreate and passed as they are to
	 * DBManager.queryOrder; a missing extra leaves the field null.
	 */
	String ctmName;
	String startTime;
	String endTime;
	/**
	 * Holds the latest query result and is replaced on every onStart.
	 */
	private SQLiteCursor cursor;
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.common_back_id) {
				onBackPressed();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.orderheader_list);
		TextView head = (TextView) findViewById(R.id.commontitle_name_id);
		head.setText(R.string.order_query_headertitle);
		// 设置导航条为不可视
		ImageButton next = (ImageButton) findViewById(R.id.common_next_id);
		next.setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton) findViewById(R.id.common_back_id);
		back.setOnClickListener(listener);
		Intent intent = getIntent();
		this.ctmName = intent.getStringExtra("name");
		this.startTime = intent.getStringExtra("startTime");
		this.endTime = intent.getStringExtra("endTime");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
		// The query runs here rather than in onCreate, so coming back to this screen reloads the
		// rows.
		cursor = DBManager.queryOrder(this.ctmName, this.startTime,
				this.endTime);
		displayCursor(cursor);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");

	}

	private void displayCursor(SQLiteCursor cursor) {
		// A null cursor and an empty one are handled the same way, so no empty list is ever shown.
		if (cursor != null && cursor.getCount() > 0) {
			// 托管游标
			this.startManagingCursor(cursor);
			// The from and to arrays pair by position: _id fills the order number view, NAME the
			// customer name, and so on down to STATUS. Reordering one array without the other
			// binds columns to the wrong views.
			SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this,
					R.layout.orderheader_item, cursor, new String[] { "_id",
							"NAME", "ORDER_DATE", "TOTAL",
							"REQ_DELIVERY_DATE", "ORDERTYPE", "STATUS" },
					new int[] { R.id.order_no_id, R.id.order_custom_name,
							R.id.order_date_id, R.id.total_quantity_id,
							R.id.delivery_date_id, R.id.order_type_id,
							R.id.order_status_id });
			cursorAdapter.setViewBinder(new MyViewBinder());
			this.setListAdapter(cursorAdapter);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			// OrderQuery's onActivityResult checks for 22 to show its no-result toast after this
			// activity closes.
			this.setResult(22);
			finish();
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.v("TAG", "position = " + position + " id = " + id);
		// For a cursor adapter the item is the cursor itself, moved to the tapped row, so the
		// reads below come from that row.
		SQLiteCursor cursor = (SQLiteCursor) getListView().getItemAtPosition(
				position);
		// Columns are read by position in the query result, not by name, so changing the column
		// order in DBManager.queryOrder changes what is sent to OrderLine.
		String name = cursor.getString(1);
		Intent intent = new Intent(OrderHeaderList.this, OrderLine.class);
		intent.putExtra("orderID", cursor.getString(0));
		intent.putExtra("customerName", name);
		intent.putExtra("OrderType", cursor.getInt(5));
		intent.putExtra("OrderStatus", cursor.getInt(6));
		intent.putExtra("visit_id", cursor.getString(7));
		intent.putExtra("order_date", cursor.getString(2));
		startActivity(intent);
	}

	/**
	 * Turns the integer order-type and status columns into text labels and shows every other
	 * column as a plain string.
	 */
	class MyViewBinder implements SimpleCursorAdapter.ViewBinder {

		/**
		 * Called for each view in the adapter's to array, with optType as the index of the
		 * matching column. A type or status value outside the listed cases sets no text. Returning
		 * true tells the adapter the view is already bound, so its default binding is skipped.
		 */
		public boolean setViewValue(View view, Cursor cursor, int optType) {
			TextView tv = (TextView) view;
			if (view.getId() == R.id.order_type_id) {
				int value = cursor.getInt(optType);
				switch (value) {
				case 0:
					tv.setText("补损订单");
					break;
				case 1:
					tv.setText("赠品订单");
					break;
				case 2:
					tv.setText("正常订单");
					break;
				case 3:
					tv.setText("换货订单");
					break;
				case 4:
					tv.setText("退货订单");
					break;
				}
			} else if (view.getId() == R.id.order_status_id) {
				int status = cursor.getInt(optType);
				switch (status) {
				case 0:
					tv.setText("已确认");
					break;
				case 1:
					tv.setText("未确认");
					break;
				case 2:
					tv.setText("部分确认");
					break;
				case 3:
					tv.setText("已取消");
					break;
				}
			} else {
				// A null column is shown as empty text.
				tv.setText(cursor.getString(optType) == null ? "" : cursor
						.getString(optType));
			}
			return true;
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(TAG, "onRestart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
	}

}
