package selbeRex.mobile.android;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;

import selbeRex.mobile.android.visit.Login;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/**
 * The README's start command (not a *Test, so the normal test run skips it):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the server replacement in-process, launches Login under Robolectric pointed at it,
 * logs in as sr02 and prints what the screens show.
 */
public class StartApp extends ServerTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement on 127.0.0.1:" + server.getPort() + ", data " + dataDir);
		Login login = login("sr02", "123456");
		System.out.println("== Login");
		print(login.getWindow().getDecorView());
		follow(SyncPage.class);
		System.out.println("== SyncPage (first download on this phone), then Main");
		Main main = follow(Main.class);
		ListAdapter items = ((GridView) main.findViewById(R.id.mygrid_id)).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			System.out.println("  [" + (i + 1) + "] " + items.getItem(i));
		}
	}

	/** Every text on the screen, in layout order; an empty field shows its hint. */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			EditText edit = (EditText) v;
			String value = edit.getText().length() == 0 ? "(" + edit.getHint() + ")"
					: (edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 ? "******" : edit.getText().toString();
			System.out.println("  " + edit.getHint() + ": " + value);
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
