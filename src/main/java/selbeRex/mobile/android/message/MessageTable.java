/*
 * Shows the messages stored in the local database as a list and puts the row count in the header
 * title. onCreate wires the header buttons to one shared click listener and loads the list through
 * getMessages. Tapping a row opens MessageDetail with that row's id. The right button opens
 * SendMessage. When either screen returns, onActivityResult reloads the list. The cursor on screen
 * is kept in a field, so each reload can close the cursor it replaces and onDestroy can close the
 * last one. MessageViewBinder puts a label string in front of most of the shown columns.
 */
package selbeRex.mobile.android.message;

import android.app.ListActivity;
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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.db.DBManager;

public class MessageTable extends ListActivity {
	
	/**
	 * The cursor the adapter is bound to. It stays null until the first load that returns a
	 * cursor, and each later load that returns one replaces it.
	 */
	SQLiteCursor cursor = null;

	private TextView title;

	/**
	 * Passed unchanged to every load; nothing in this class assigns it after its initial value.
	 */
	String typeCode = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.message_list);
		title = (TextView)this.findViewById(R.id.commontitle_name_id);
		title.setText(R.string.message_list_title);
		ImageButton next = (ImageButton) this.findViewById(R.id.common_next_id);
		next.setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton) this.findViewById(R.id.common_back_id);
		Button left = (Button) this.findViewById(R.id.left_id);
		Button middle = (Button) this.findViewById(R.id.middle_id);
		Button right = (Button) this.findViewById(R.id.right_id);
		right.setText(R.string.message_send_title);
		// The left and middle buttons reach the listener's default branch, so clicking them does
		// nothing.
		left.setOnClickListener(listener);
		middle.setOnClickListener(listener);
		right.setOnClickListener(listener);
		back.setOnClickListener(listener);
		getMessages(typeCode);
	} 
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * The title shows the row count, e.g. 3 rows appends "(3)". A null cursor leaves the title and
	 * the current list as they were. The cursor a reload replaces is closed once the list shows the
	 * new one.
	 */
	public void getMessages(String code){
		// The old cursor stays open until the adapter is rebound to the new one, so the list never
		// reads from a closed cursor in between.
		SQLiteCursor shown = cursor;
		cursor = DBManager.getMessages(code);
		if(cursor != null){
			title.setText(getString(R.string.message_list_title) + "(" 
					+ cursor.getCount() + ")");
			displayCursor(cursor);
			if(shown != null){
				shown.close();
			}
		}
	}
	
	public void displayCursor(SQLiteCursor cursor){
		if(cursor != null){
			// Starting and then stopping management leaves the cursor unmanaged, so the activity
			// lifecycle neither requeries nor closes it; getMessages and onDestroy close it
			// instead.
			startManagingCursor(cursor);
			stopManagingCursor(cursor);
			
			// Column names pair by position with the view ids in values. SimpleCursorAdapter also
			// needs an "_id" column, and that column supplies the id given to onListItemClick.
			String[] headers = new String[] { "Message_Title" ,  
	                							"ONAME", 
	                							"START_TIME",
	                							"DNAME"
										}; 
			
			int[] values = new int[] { R.id.message_title, 
											R.id.message_name, 
											R.id.message_starttime,
											R.id.message_flag
											};
			
			SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this,    
					R.layout.message_item, cursor, headers, values);  
			simpleCursorAdapter.setViewBinder(new MessageViewBinder());
			setListAdapter(simpleCursorAdapter);
		}
	}
	
	@Override  
	protected void onListItemClick(ListView l, View v, int position, long id) {    
		// The id is the clicked row's _id value, passed on as a long extra named "messageId".
		Log.v("TAG", "position = " + position + " id = " + id);
		Intent intent = new Intent(this,MessageDetail.class);
		intent.putExtra("messageId", id);
		startActivityForResult(intent, 0);  
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Intent intent = null;
			
			switch (v.getId()) {
				case R.id.common_back_id:
					MessageTable.this.finish();
					break;
				case R.id.right_id:
					intent = new Intent(MessageTable.this,SendMessage.class);
					startActivityForResult(intent, 0); 
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 1 closes the screen; every item is still passed on to the superclass.
		switch (item.getItemId()) {
			case 1:
				this.finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads on any result, whatever the request or result code, so a message that was sent
		// or changed shows up when this screen returns.
		getMessages(typeCode);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
	}
	
	public class MessageViewBinder implements SimpleCursorAdapter.ViewBinder{

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
		 // Every bound column is read as a string. Returning true below tells the adapter not to
		 // apply its own binding.
		 String value = cursor.getString(columnIndex);
			
			switch (view.getId()) {
			case R.id.message_title:
				TextView flagText = (TextView) view;
				// For a title column value of "Hi", the view shows the message_title label
				// followed by "Hi".
				flagText.setText(MessageTable.this.getString(R.string.message_title)+value);
				break;
				
			case R.id.message_name:
				TextView nametext = (TextView)view;
				nametext.setText(MessageTable.this.getString(R.string.message_detail_sender) + value);  
				break;
				
			case R.id.message_starttime:
				TextView startTime = (TextView)view;
				startTime.setText(MessageTable.this.getString(R.string.message_detail_startDate) + value);  
				break;
				
			case R.id.message_flag:
				TextView typeName = (TextView)view;
				// DNAME is shown as it is, with no label.
				typeName.setText(value);
				break;
			}
	        
	        return true;  
	        
		}
	}
	
}
