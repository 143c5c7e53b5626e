/*
 * Tests reading and sending messages from Main's menu. openMessages logs in sr01, waits until both
 * seeded messages are stored in OUT_MESSAGE, and then opens MessageTable from Main's grid. Reading
 * is checked through the detail screen's fields, the READED flags and the list's cursor after
 * returning from a detail. Sending is checked through validation toasts, the fake server's
 * IN_MESSAGE rows and the local DIRTY flag. Stopping the server makes the upload fail.
 */
package selbeRex.mobile.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/**
 * Messages from the main menu: read one, send one.
 */
public class MessageTest extends ServerTestCase {

	private MessageTable openMessages() throws Exception {
		login("sr01", "123456");
		follow(SyncPage.class);
		Main main = follow(Main.class);
		// The grid is tapped only once both OUT_MESSAGE rows are in, because the download finishes
		// on its own after Main opens.
		waitUntil("messages downloaded", () -> "2".equals(scalar("select count(*) from OUT_MESSAGE")));
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 4, 4);
		return follow(MessageTable.class);
	}

	/**
	 * Reads the text of the TextView with the given id.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void messageOpensFromTheListAndIsMarkedRead() throws Exception {
		MessageTable table = openMessages();
		// The title shows the message count in brackets, here (2).
		assertEquals(app.getString(R.string.message_list_title) + "(2)", text(table, R.id.commontitle_name_id));
		// newest first
		assertEquals(2, table.getListAdapter().getItemId(0));

		// Clicking row 0 opens the message with ID 2.
		table.getListView().performItemClick(null, 0, table.getListAdapter().getItemId(0));
		MessageDetail detail = follow(MessageDetail.class);

		assertEquals(app.getString(R.string.message_detail_sender) + "系统管理员", text(detail, R.id.message_name));
		assertEquals(app.getString(R.string.message_detail_type) + "通知", text(detail, R.id.message_flag));
		assertEquals(app.getString(R.string.message_detail_content) + "系统周末维护，请在周五前上传全部拜访数据。",
				text(detail, R.id.message_text));
		// Only the opened message, ID 2, gets READED 1; message 1 stays at 0.
		assertEquals(Arrays.asList(Arrays.asList("1", "0"), Arrays.asList("2", "1")),
				query("select ID, READED from OUT_MESSAGE order by ID"));
	}

	@Test
	public void theListReloadedOnReturnFromADetailClosesItsOldCursor() throws Exception {
		MessageTable table = openMessages();
		// Keeps the cursor shown before the detail opens so that it can be checked after the
		// return.
		Cursor shown = ((CursorAdapter) table.getListAdapter()).getCursor();
		table.getListView().performItemClick(null, 0, table.getListAdapter().getItemId(0));
		MessageDetail detail = follow(MessageDetail.class);
		// Delivering a cancelled result makes the list reload. The old cursor must then be closed,
		// and a new open cursor must hold the same 2 rows.
		shadowOf(table).receiveResult(detail.getIntent(), Activity.RESULT_CANCELED, null);

		assertTrue(shown.isClosed());
		assertFalse(((CursorAdapter) table.getListAdapter()).getCursor().isClosed());
		assertEquals(2, table.getListAdapter().getCount());
	}

	@Test
	public void sendRefusesAMissingTypeOrTextThenUploadsTheMessage() throws Exception {
		openMessages().findViewById(R.id.right_id).performClick();
		SendMessage send = follow(SendMessage.class);
		// A send with no type chosen is refused with the choose-type toast.
		send.findViewById(R.id.right_id).performClick();
		assertEquals(app.getString(R.string.SENDMESSAGE_CHOICE_MESSAGET_YPE), ShadowToast.getTextOfLatestToast());

		send.findViewById(R.id.messageType).performClick();
		// Picks type item 1, which the server later shows as MESSAGE_TYPE 6102; item 0 gives 6101
		// in the failure test.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		send.findViewById(R.id.right_id).performClick();
		assertEquals(app.getString(R.string.SENDMESSAGE_CHECK_CONTENT), ShadowToast.getTextOfLatestToast());
		// Refused sends write nothing to IN_MESSAGE.
		assertEquals("0", scalar("select count(*) from IN_MESSAGE"));

		((EditText) send.findViewById(R.id.message_text)).setText("冰柜坏了");
		send.findViewById(R.id.right_id).performClick();
		waitUntil("the message on the server", () -> !server.rows("IN_MESSAGE").isEmpty());
		Map<String, String> row = server.rows("IN_MESSAGE").get(0);
		assertEquals("1001", row.get("USER_ID"));
		assertEquals("6102", row.get("MESSAGE_TYPE"));
		assertEquals("冰柜坏了", row.get("CONTENT"));
		// EXPIRE_DATE is today's date, formatted yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), row.get("EXPIRE_DATE"));
		waitUntil("SendMessage closes", () -> send.isFinishing());
		// After a successful upload, the local row's DIRTY flag is 0.
		assertEquals("0", scalar("select DIRTY from IN_MESSAGE"));
	}

	@Test
	public void failedUploadWarnsAndKeepsTheMessageQueued() throws Exception {
		openMessages().findViewById(R.id.right_id).performClick();
		SendMessage send = follow(SendMessage.class);
		send.findViewById(R.id.messageType).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		((EditText) send.findViewById(R.id.message_text)).setText("冰柜坏了");
		// With the server stopped, the upload fails.
		server.stop();
		server = null;

		send.findViewById(R.id.right_id).performClick();

		waitUntil("the failure toast",
				() -> app.getString(R.string.GENERAL_UPLOD_FAILED).equals(ShadowToast.getTextOfLatestToast()));
		// A failure keeps the screen open and leaves the row queued with DIRTY 1.
		assertFalse(send.isFinishing());
		assertEquals(Arrays.asList(Arrays.asList("6101", "1")), query("select MESSAGE_TYPE, DIRTY from IN_MESSAGE"));

		// a second try, with the text changed, still queues the message once
		waitUntil("send enabled again", () -> send.findViewById(R.id.right_id).isEnabled());
		((EditText) send.findViewById(R.id.message_text)).setText("冰柜修好了");
		// The retry shows the same failure text, so only a rise in the toast count shows that a
		// new toast appeared.
		int toasts = ShadowToast.shownToastCount();
		send.findViewById(R.id.right_id).performClick();
		waitUntil("the second failure toast", () -> ShadowToast.shownToastCount() > toasts);
		// There is still a single row: the retry updates the queued message's content instead of
		// adding a second message.
		assertEquals(Arrays.asList(Arrays.asList("6101", "冰柜修好了", "1")),
				query("select MESSAGE_TYPE, CONTENT, DIRTY from IN_MESSAGE"));
	}
}
