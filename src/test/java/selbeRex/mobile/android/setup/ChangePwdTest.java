/*
 * Exercises the password-change page opened from Login's button. Before any login, the started
 * page finishes at once, and Login, given its result, shows an alert asking the user to log in
 * first. After a full login as sr02, a wrong old password gives a toast. The right one gives a
 * success alert whose button closes the page, stores the new password locally, and makes the
 * server refuse the old password on the next login.
 */
package selbeRex.mobile.android.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.visit.Login;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/**
 * ChangePwd opened from Login's button.
 */
public class ChangePwdTest extends ServerTestCase {

	@Test
	public void beforeLoginLoginSaysToLogInFirst() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.changePwd_id).performClick();
		// The page is built by hand from the intent Login started, and its result is handed back
		// explicitly with receiveResult.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		ChangePwd page = Robolectric.buildActivity(ChangePwd.class, started).setup().get();
		assertTrue(page.isFinishing());
		shadowOf(login).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals("请登录成功后再修改", alertMessage());
	}

	@Test
	public void changesThePasswordOnTheServerSoTheNextLoginNeedsTheNewOne() throws Exception {
		Login login = login("sr02", "123456");
		follow(SyncPage.class);
		follow(Main.class);
		login.findViewById(R.id.changePwd_id).performClick();
		ChangePwd page = follow(ChangePwd.class);
		// The user field is prefilled with the logged-in user's code.
		assertEquals("sr02", text(page, R.id.user_code));

		fill(page, "111111", "654321", "654321");
		assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());

		fill(page, "123456", "654321", "654321");
		assertEquals("修改成功", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog's button, after which the page
		// is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		// The new password replaces the stored one under "passWord" in the accountInfo
		// preferences.
		assertEquals("654321", app.getSharedPreferences("accountInfo", Context.MODE_PRIVATE).getString("passWord", null));

		// Logging in with the old password now brings the no-user warning, so the change reached
		// the server, not only this device.
		login("sr02", "123456");
		assertEquals(app.getString(R.string.LOGIN_WARNING_NOUSER), alertMessage());
		login("sr02", "654321");
		follow(Main.class);
	}

	/**
	 * Fills the old, new and confirm fields in that order, then submits with the right-hand
	 * button.
	 */
	private static void fill(Activity page, String old, String pwd, String confirm) {
		((EditText) page.findViewById(R.id.old_pwd_id)).setText(old);
		((EditText) page.findViewById(R.id.new_pwd_id)).setText(pwd);
		((EditText) page.findViewById(R.id.confirm_pwd_id)).setText(confirm);
		page.findViewById(R.id.right_id).performClick();
	}

	private static String text(Activity page, int id) {
		return ((EditText) page.findViewById(id)).getText().toString();
	}
}
