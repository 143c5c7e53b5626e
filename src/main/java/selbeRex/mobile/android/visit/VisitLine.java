/*
 * Lists customers for a visit route on a list screen, taken either from the planned visit line or
 * from a customer query whose arguments arrive as intent extras. onCreate picks the source from
 * the isPlan and canVisit extras, fetches a cursor from DBManager and hands it to displayCursor,
 * which sets the title and binds rows through VisitListViewBinder. An empty result leads instead
 * to CustomerQuery or to a warning dialog. Buttons and menu items open CustomerQuery or a weekday
 * picker whose WeekDateListener reloads the list for another day, row taps open a customer detail
 * screen carrying that row's flags, and startMap sends the planned line's coordinates to a map
 * screen.
 */
package selbeRex.mobile.android.visit;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.gps.GPSModule;
import selbeRex.mobile.android.apis.map.MapViewActivity;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.Customer;
import selbeRex.mobile.android.query.CustomerQuery;

import java.util.ArrayList;

public class VisitLine extends ListActivity {

	public final String TAG = "VisitLine";

	/**
	 * Indexed by route number minus one, so route 1 picks the first entry and route 7 the last;
	 * displayCursor treats any route number above the array length as a temporary route.
	 */
	static final public String[] weekdays = { "星期一", "星期二", "星期三", "星期四",
			"星期五", "星期六", "星期日" };
	/**
	 * True while the planned line is shown; WeekDateListener clears it, which changes the title
	 * branch in displayCursor, whether the options menu is filled, and the isPlan extra sent on
	 * row taps.
	 */
	private boolean isPlan;
	private boolean canVisit;
	

	private TextView title;
	private Button leftButton;
	public static final int RESULT_NO_CUSTOMER = 22;
	boolean isShowing = false;

	/**
	 * Set by displayCursor when the first row's route number exceeds seven, and passed to the
	 * detail screen on every row tap.
	 */
	boolean isTemp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.visitline_list);
		Log.v(TAG, "this is onCreate");


		title = (TextView) findViewById(R.id.commontitle_name_id);
		title.setText(R.string.visit_line_title);

		ImageButton nextButton = (ImageButton) findViewById(R.id.common_next_id);
		nextButton.setVisibility(View.INVISIBLE);
		ImageButton backButton = (ImageButton) findViewById(R.id.common_back_id);

		leftButton = (Button) findViewById(R.id.left_id);
		Button rightButton = (Button) findViewById(R.id.middle_id);
		rightButton.setText("");
		leftButton.setText(R.string.VISITLINE_OUTSIDE_LINE);
		leftButton.setOnClickListener(listener);
	
		rightButton = (Button) findViewById(R.id.right_id);
		rightButton.setText(R.string.VISITLINE_OTHER_LINE);
		rightButton.setOnClickListener(listener);

		backButton.setOnClickListener(listener);

		Intent intent = getIntent();
		// A missing extra means plan mode, so a plain launch shows the planned line.
		isPlan = getIntent().getBooleanExtra("isPlan", true);
		canVisit = getIntent().getBooleanExtra("canVisit", false);
		
		SQLiteCursor cursor = null;
		// Plan mode blanks and detaches the right button and forces canVisit on, because planned
		// customers are always visitable here.
		if (isPlan) {
			cursor = DBManager.getVisitLine(null);
			rightButton.setText("");
			rightButton.setOnClickListener(null);
			canVisit = true;
		}else {
			title.setText(R.string.customer_outline_visit);
			leftButton.setText("");
			leftButton.setOnClickListener(null);
	
			ArrayList<String> arrayList = intent
					.getStringArrayListExtra("args");
			boolean allCustomers;
			// Without canVisit the screen acts as a plain customer search: all customers are
			// queried and the search title is shown.
			if (canVisit) {
				allCustomers = false;
			} else {
				allCustomers = true;
				title.setText(R.string.customer_query_title);
			}
	
			cursor = DBManager.queryCustomer(arrayList, allCustomers);
		}
		/* 显示该路线cursor */
		if (cursor != null) {
			// An empty query result returns to CustomerQuery with noCustomer set and closes this
			// screen; an empty planned line instead reaches displayCursor, which shows the
			// no-customers dialog.
			if (!isPlan && cursor.getCount() == 0) {
				Intent returnIntent = new Intent(VisitLine.this,
						CustomerQuery.class);
				returnIntent.putExtra("canVisit", canVisit);
				returnIntent.putExtra("noCustomer", true);
				startActivity(returnIntent);
				cursor.close();
				finish();
			} else {
				displayCursor(cursor);
			}
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_id:
				Intent intent = new Intent(VisitLine.this, CustomerQuery.class);
				intent.putExtra("canVisit", true);
				startActivity(intent);
				break;
			case R.id.right_id:
				OtherVisitLine ovl = new OtherVisitLine(VisitLine.this,
						new WeekDateListener());
				ovl.showWeekDialog();
				break;
			case R.id.common_back_id:
				// Falls through into default, which only breaks, so the back button just behaves
				// like the system back key.
				onBackPressed();
			default:
				break;
			}

		}

	};

	/** 时间选择后，根据查询到的数据，显示出相关信息 */
	class WeekDateListener implements OtherVisitLine.WeekDateListener {

		public void weekDateListener(String date) {
			SQLiteCursor cursor = DBManager.getVisitLine(date);
			// isPlan is cleared before displayCursor so the other day's rows skip the route-number
			// title and take the non-plan branch.
			if (cursor != null && cursor.getCount() > 0) {
				isPlan = false;
				displayCursor(cursor);
			} else {
				if (cursor != null) {
					cursor.close();
				}

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						VisitLine.this);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				};
				alertDialog.setTitle(
						getResources().getString(R.string.GENERAL_WARNING))
						.setMessage(
								getResources().getString(
										R.string.query_noresults)).setPositiveButton(
								getResources().getString(
										R.string.GENERAL_CONFIRM), listener)
						.show();
			}
			// Cleared on both paths, so after any weekday choice the screen counts as outside the
			// plan for later row taps and the menu.
			isPlan = false;

		}

	}

	
	
	private void displayCursor(SQLiteCursor cursor) {
		Log.v("cursor num ", "" + cursor.getCount());
		if (cursor != null && cursor.getCount() > 0) {
			if (isPlan) {
				cursor.moveToFirst();
				// Column 7 holds the route number; for example, 5 rows on route 3 give the title
				// text followed by "(5)" and weekdays[2], while route 9 gives "(5) " and the
				// temporary-route label.
				int route_number = cursor.getInt(7);
				if (route_number > weekdays.length) {
					title.setText(getResources().getString(R.string.visit_line_title) + "("
							+ cursor.getCount() + ") " + "临时路线");
					isTemp = true;
					
				}else{
					
					title.setText(getResources().getString(R.string.visit_line_title) + "("
							+ cursor.getCount() + ")" + weekdays[route_number - 1]);
				}
				// Re-runs the query so the cursor read for the title is refreshed before the
				// adapter takes it over.
				cursor.requery();
			}else if (!isPlan && canVisit) {
				title.setText(R.string.customer_outline_visit);
			}
			// Lets the activity deactivate and requery the cursor along with its own lifecycle.
			startManagingCursor(cursor);

			// Maps the four query columns to the four row views in order; each value passes
			// through VisitListViewBinder rather than default binding.
			cursorAdapter = new MyCursorAdapter(this, R.layout.visitline_item,
					cursor, new String[] { "NAME", "ADDRESS_LINE", "VISITED",
							"ACTION_COUNT" }, new int[] {
							R.id.customer_name, R.id.customer_detail,
							R.id.call_flag, R.id.customer_events });
			
			cursorAdapter.setViewBinder(new VisitListViewBinder());
			setListAdapter(cursorAdapter);
		} else {
			// An empty cursor is closed here, and the dialog then sends the user to CustomerQuery.
			cursor.close();
			onVisitNoLine();
		}
	}

	protected void onVisitNoLine() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				VisitLine.this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Only the confirm button navigates; the activity finishes so back does not return
				// to the empty list.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(VisitLine.this,
							CustomerQuery.class);
					intent.putExtra("canVisit", true);
					startActivity(intent);
					finish();
				}
			}
		};
		alertDialog
				.setTitle(getResources().getString(R.string.GENERAL_WARNING))
				.setMessage(
						getResources().getString(R.string.visit_line_nocustomers))
				.setPositiveButton(R.string.GENERAL_CONFIRM,
						listener).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "this is onStart");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is filled only in plan mode; outside it no items are added.
		if (isPlan) {
			String outSideLine = getString(R.string.VISITLINE_OUTSIDE_LINE);
			String otherLine = getString(R.string.VISITLINE_OTHER_LINE);
			String back = getString(R.string.GENERAL_BACK);
			menu.add(1, 0, 0, outSideLine)
					.setIcon(android.R.drawable.ic_menu_view);
			menu.add(1, 1, 0, otherLine).setIcon(
					android.R.drawable.ic_menu_more);
			menu.add(1, 3, 1, back).setIcon(
					android.R.drawable.ic_menu_revert);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent(VisitLine.this, CustomerQuery.class);
			intent.putExtra("canVisit", true);
			startActivity(intent);
			break;
		case 1:
			OtherVisitLine ovl = new OtherVisitLine(this, new WeekDateListener());
			ovl.showWeekDialog();
			break;
		// Like the back button, this case falls through to default without extra effect.
		case 3:
			finish();
		default:
			break;
		}
		// Item ids 0, 1 and 3 match those added in onCreateOptionsMenu and mirror the left button,
		// right button and back actions.
		return super.onOptionsItemSelected(item);
	}

	/* 处理list中对哪一个进行点击，进入到CustomerDetail页面 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.v("TAG", "position = " + position + " id = " + id);
		// The detail screen class depends on whether GlobalInfo reports the current user as SP.
		Intent intent = new Intent(this, GlobalInfo.isSP(GlobalInfo.user) ? selbeRex.mobile.android.visit.sp.CustomerDetail.class : CustomerDetail.class);
		// The id comes from the cursor adapter's row id, so it identifies the customer record
		// behind the tapped row.
		intent.putExtra("customer_id", id);
		intent.putExtra("isPlan", isPlan);
		intent.putExtra("canVisit", canVisit);
		
		boolean hasAction = false;
		// The events text is non-empty only when the binder found an action count, so its text
		// stands in for whether the customer has actions.
		if (((TextView) v.findViewById(R.id.customer_events)).getText() != null
				&& (((TextView) v.findViewById(R.id.customer_events)).getText()
						.toString().length() > 0))
			hasAction = true;
		Log.v("test",
				"customer_events:"
						+ ((TextView) v.findViewById(R.id.customer_events))
								.getText());
		Log.v("test", "position:" + position);
		intent.putExtra("hasAction", hasAction);

		GlobalInfo.isQuitCall = false;
		// The binder stored the VISITED column value as this view's tag; "2" marks a pending visit
		// and adds visitFlag.
		String isPending = v.findViewById(R.id.call_flag).getTag().toString();
		if ("2".equals(isPending)) {
			intent.putExtra("visitFlag", true);
		}
		intent.putExtra("isTemp", isTemp);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	MyCursorAdapter cursorAdapter;
	
	public void startMap(double longitude, double latitude){
		ArrayList<Customer> list = new ArrayList<Customer>();
		
		// Always reads the planned line, whichever list is currently shown; columns 0, 5 and 6
		// supply name, longitude and latitude.
		SQLiteCursor cursor = DBManager.getVisitLine(null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				double clongitude = cursor.getDouble(5);
				double clatitude = cursor.getDouble(6);
				Customer customer = new Customer(name,clongitude,clatitude);
				list.add(customer);
			}
			cursor.close();
			Intent mapIntent = new Intent(this, MapViewActivity.class);
			mapIntent.putExtra("customers",list);
			mapIntent.putExtra("longitude", longitude);
			mapIntent.putExtra("latitude", latitude);
			
			startActivity(mapIntent);
		}else{
			// Reached only when DBManager returns no cursor; an empty cursor still opens the map
			// with an empty list.
			Toast.makeText(this, "没有查询到数据!", Toast.LENGTH_SHORT).show();
		}
	}
	
	class GpsLocationListener implements GPSModule.GpsLocationListener{

		@Override
		public void locationListener(double longitude, double latitude) {
			startMap(longitude, latitude);
		}

		@Override
		public void needTakePicture(boolean needTake) {
			// Opens the map with 0, 0 as the device position whatever needTake is.
			startMap(0, 0);
			
		}
		
	}

	private class VisitListViewBinder implements SimpleCursorAdapter.ViewBinder{

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			String str = cursor.getString(columnIndex);
			// Null columns become "", so an absent action count hides the events view and an
			// absent visit flag shows the uncalled icon.
			str = str == null ? "" : str;
			switch (view.getId()) {

			// customer NAME
			case R.id.customer_name:
				((TextView) view).setText(str);
				break;

			// customer ADDRESS_LINE
			case R.id.customer_detail:
				((TextView) view).setText(getString(R.string.visit_line_address)
						+ str);
				break;

			// call flag
			case R.id.call_flag:
				if ("1".equals(str)) {
					((ImageView) view)
							.setBackgroundResource(R.drawable.called_flag);
				} else if ("2".equals(str)) {
					((ImageView) view)
					.setBackgroundResource(R.drawable.profile_hi);
				} else {
					((ImageView) view)
							.setBackgroundResource(R.drawable.uncall_flag);
				}
				// Kept as the tag so onListItemClick can read the visit state without going back
				// to the cursor.
				view.setTag(str);
				break;

			// action count
			case R.id.customer_events:
				if (!"".equals(str)) {
					// Every "?" in the format string is replaced by the count, so a count of "3"
					// fills each placeholder with 3.
					str = getString(R.string.customer_event_str).replace("?",
							str);
					view.setVisibility(View.VISIBLE);
					((TextView) view).setText(str);
				} else {
					((TextView) view).setText("");
					view.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}

			// Returning true for every view stops the adapter from also applying its default text
			// binding, including on the image view.
			return true;
		}
		
	}
}
