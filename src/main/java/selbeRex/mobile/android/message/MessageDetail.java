/*
 * Shows one message, read from the local database by the id in the intent. When the message is
 * found, each field is labelled with its string resource and the message is marked read. The type
 * name is looked up in DICTIONARYITEMS. The screen returns RESULT_OK whether or not a row was
 * found.
 */
package selbeRex.mobile.android.message;

import android.app.Activity;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.db.DBManager;

/**
 * 消息详细内容，打开后标记为已读
 */
public class MessageDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_detail);

		((TextView) findViewById(R.id.commontitle_name_id)).setText(R.string.message_detail_title);
		findViewById(R.id.common_next_id).setVisibility(View.INVISIBLE);
		findViewById(R.id.common_back_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A missing extra becomes the string "0".
		String messageId = String.valueOf(getIntent().getLongExtra("messageId", 0));
		SQLiteCursor cursor = DBManager.getMessagesDetail(messageId);
		if (cursor.moveToFirst()) {
			// Columns 0, 1, 4, 5 and 6 fill content, sender, start date, end date and type id;
			// columns 2 and 3 are not shown.
			setText(R.id.message_text, R.string.message_detail_content, cursor.getString(0));
			setText(R.id.message_name, R.string.message_detail_sender, cursor.getString(1));
			setText(R.id.start_date, R.string.message_detail_startDate, cursor.getString(4));
			setText(R.id.end_date, R.string.message_detail_endDate, cursor.getString(5));
			setText(R.id.message_flag, R.string.message_detail_type, GlobalInfo.DataProvider.executeScalar(
					"SELECT NAME FROM DICTIONARYITEMS WHERE DictionaryItemID = ?", new String[] { cursor.getString(6) }));
			DBManager.modifyMessageState(messageId, 1);
		}
		cursor.close();
		setResult(RESULT_OK);
	}

	/**
	 * A null column or a failed type lookup shows just the label.
	 */
	private void setText(int viewId, int labelId, String value) {
		((TextView) findViewById(viewId)).setText(getString(labelId) + (value == null ? "" : value));
	}
}
