/*
 * Builds a message and queues it for upload. onCreate loads the message types from DBManager into
 * a cursor that stays open for the whole life of the activity. The type picker dialog lists that
 * cursor and reads the id and name of the chosen row. Pressing send first checks that a type was
 * chosen and that the text is not empty. It then stores the message locally, inserting on the
 * first press and updating that same row on later presses, disables the button and starts a sync
 * of type 6. The uploadSuccess callbacks close the screen on success or enable the button again on
 * failure. queuedGuid is the state shared across presses that makes a retry update the stored row
 * instead of inserting a second one.
 */
package selbeRex.mobile.android.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.gui.LinerView;
import selbeRex.mobile.android.apis.synchronization.SyncInstance;
import selbeRex.mobile.android.apis.util.StringUtil;
import selbeRex.mobile.android.db.DBManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SendMessage extends Activity {

	/**
	 * -1 means no type has been chosen; the send handler refuses to store until the picker sets a
	 * real id.
	 */
	private int messageTypeId = -1;
	/**
	 * Assigned today's date when the message is first stored, and also by dateSetListener.
	 */
	private String expireTime;
	private ImageButton buttonBack;
	private Button buttonSend;
	private SQLiteCursor cursor;
	private TextView title;
	private LinerView messageType;
	private LinerView expireTimeView;
	private EditText message;
	/** Id of the message already stored by an earlier press; null until the first store. */
	private String queuedGuid;
	
	/**
	 * A failed upload enables the button again on the UI thread so the user can retry. Because
	 * queuedGuid is already set by then, the retry takes the update path.
	 */
	private SyncInstance.ListenerAction uploadSuccess = new SyncInstance.ListenerAction() {

		@Override
		public void failedAction() {
			runOnUiThread(new Runnable() {
				public void run() {
					buttonSend.setEnabled(true);
				}
			});
			Toast.makeText(SendMessage.this, R.string.GENERAL_UPLOD_FAILED,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void successAction() {
			// Closing the screen returns to the list, whose onActivityResult reloads the messages.
			finish();
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The theme is set before the layout is inflated so the views pick up its style.
		this.setTheme(R.style.Theme_Default); 
		this.requestWindowFeature( Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.send_message);
		
		String choiceMesssageType = getString(R.string.SENDMESSAGE_CHOICE_MESSAGET_YPE);
		String choiceEndDate = getString(R.string.SENDMESSAGE_CHOICE_END_DATE);
		// The picker shows the "NAME" column but reads the id from column 0 and the name from
		// column 1, so column 1 must be the NAME column.
		cursor = DBManager.getMessageType("Message_Type");
		
		messageType = (LinerView)this.findViewById(R.id.messageType);
		messageType.setValues(choiceMesssageType);

		title = (TextView) this.findViewById(R.id.commontitle_name_id);
		title.setText(R.string.message_send_title);
		
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.common_next_id);
		imageButton.setVisibility(View.GONE);
		
		buttonSend = (Button) this.findViewById(R.id.right_id);
		buttonSend.setText(R.string.MESSAGELIST_SEND);
		
		buttonSend.setOnClickListener(listener);
		
		buttonBack = (ImageButton) this.findViewById(R.id.common_back_id);
		buttonBack.setOnClickListener(listener);
		
		messageType.setOnClickListener(messageTypeOnClickListener);
		
		message = (EditText)this.findViewById(R.id.message_text);
		
	}
	
	public View.OnClickListener messageTypeOnClickListener  = new View.OnClickListener()  
	{  	
		String curStr = null;
		// Kept between openings so the dialog preselects the last choice. It starts at 0, so the
		// first item shows as checked while messageTypeId is still -1 until a row is actually
		// clicked.
		int index = 0;
		String mType = null;
		public void onClick(View v)  
		{  
			String choiceMesssageType = getString(R.string.SENDMESSAGE_CHOICE_MESSAGET_YPE);
			mType = getString(R.string.SENDMESSAGE_MESSAGET_YPE);
			curStr = null;
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(SendMessage.this);
			dialog.setTitle(choiceMesssageType);
			dialog.setSingleChoiceItems(cursor,index,"NAME",new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					index = which;
					// The cursor is shared by every opening of the picker, so it is moved to the
					// clicked row before reading and stays on that row afterwards.
					cursor.moveToPosition(which);
					messageTypeId = cursor.getInt(0);
					curStr = cursor.getString(1);
					// The type id is taken even when the name is null; only the label update is
					// skipped in that case.
					if(curStr != null){
						messageType.setValues(mType+curStr);
					}
					dialog.cancel();
				}
			});
		dialog.show();
	}
};

public View.OnClickListener expireTimeOnClickListener  = new View.OnClickListener()  
{  	
	public void onClick(View v)  
	{  

		final TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
	    final Calendar calendar = Calendar.getInstance(timeZone, Locale.CHINESE);
		int mYear;
		int mMonth ;
		int mDay; 
		mYear = calendar.get(Calendar.YEAR) ;
		mMonth = calendar.get(Calendar.MONTH) ;
		mDay = calendar.get(Calendar.DAY_OF_MONTH) ;
		new DatePickerDialog(SendMessage.this , dateSetListener, mYear,  mMonth, mDay).show();
	}  
};

DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
	
	 @Override 
	 public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		 String endDate = getString(R.string.SENDMESSAGE_END_DATE);
		 // DatePicker months start at zero, hence the +1; the third month arrives as 2 and is
		 // written as 3. Fields are not zero-padded, so the text reads like "…-3-7".
		 expireTime = year + "-" + (monthOfYear+1) + "-"+ dayOfMonth;
		 expireTimeView.setValues(endDate + expireTime);
	 }
};

private View.OnClickListener listener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_back_id:
			finish();
			break;
		case R.id.right_id:
			String choiceMesssageType = getString(R.string.SENDMESSAGE_CHOICE_MESSAGET_YPE);
			String choiceEndDate = getString(R.string.SENDMESSAGE_CHOICE_END_DATE);
			String checkContent = getString(R.string.SENDMESSAGE_CHECK_CONTENT);
			String sendSuccess = getString(R.string.SENDMESSAGE_SEND_SUCCESS);
			// The type is checked before the text. Only an exactly empty string is rejected; text
			// made only of spaces passes.
			if(messageTypeId == -1){
				Toast.makeText(SendMessage.this, choiceMesssageType, Toast.LENGTH_SHORT).show();
			}else if(message.getText().toString().equals("")){
				Toast.makeText(SendMessage.this, checkContent, Toast.LENGTH_SHORT).show();
			}else{
				// The message is stored once; a later press stores the edits and starts the upload again.
				buttonSend.setEnabled(false);
				if(queuedGuid == null){
				String guid = StringUtil.getUUID();
				Calendar cal = Calendar.getInstance(Locale.CHINA);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Overwrites expireTime with today's date in yyyy-MM-dd form, so the stored row
				// always carries the date of the first press, whatever was picked earlier.
				expireTime = sdf.format(cal.getTime());
				Log.v("expire time",expireTime);
				// Passed by position in this order: user id, type id, text, expiry date, id.
				Object[] objs = new Object[] { GlobalInfo.user.UserID , messageTypeId, 
						message.getText().toString(), expireTime, guid };
				DBManager.sendMessage(objs);
				// Set only after sendMessage returns, so if the store throws, the next press tries
				// the insert again.
				queuedGuid = guid;
				}else{
					// Only the type and text are updated, keyed by the stored id; the expiry date
					// keeps its first value.
					DBManager.updateMessage(new Object[] { messageTypeId, message.getText().toString(), queuedGuid });
				}
				// sync type 6 uploads the queued message
				SyncInstance syncInstance = new SyncInstance((byte) 6, SendMessage.this);
				// The listener is attached before start so the outcome reaches uploadSuccess.
				syncInstance.setActionListener(uploadSuccess);
				syncInstance.start();
			}
			break;
		default:
			break;
		}
	}
};

@Override
protected void onDestroy() {
	super.onDestroy();
	// Closes the message type cursor that has stayed open since onCreate.
	cursor.close();
}
	
	
}
