/*
 * Covers another app with a password screen that the back key cannot close. Each key from the
 * custom keyboard first goes to the password field's own listener. The field's text is then
 * compared with the MDM password stored in the "MDM" preferences. On a match, the intent's
 * packageName is handed to LockService and the screen closes.
 */
package selbeRex.mobile.android.mdm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.services.LockService;
import selbeRex.mobile.android.apis.gui.DisplayEditText;
import selbeRex.mobile.android.apis.gui.LockKeyBoard;

/**
 * MDM锁屏：盖在未允许的应用上，输入MDM密码后放行
 */
public class LockPage extends Activity {

	private DisplayEditText passwordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lock_page);

		passwordText = (DisplayEditText) findViewById(R.id.edit_text_id);
		((LockKeyBoard) findViewById(R.id.lock_keyBoard_id)).setInputListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordText.listener.onClick(v);
				// While no password is stored, getMdmPassword gives null and equals is always
				// false, so no input unlocks.
				if (passwordText.getText().toString().equals(MdmPasswordProvider.getMdmPassword(LockPage.this))) {
					// LockService lets the unlocked app be until the launcher comes up again
					LockService.curPackageName = getIntent().getStringExtra("packageName");
					finish();
				}
			}
		});
	}

	/**
	 * 锁屏时返回键无效
	 */
	@Override
	public void onBackPressed() {
	}

	public static class MdmPasswordProvider {

		static public String getMdmPassword(Context context) {
			return context.getSharedPreferences("MDM", Context.MODE_PRIVATE).getString("password", null);
		}

		static public void replaceMdmPassword(Context context, String password) {
			SharedPreferences.Editor editor = context.getSharedPreferences("MDM", Context.MODE_PRIVATE).edit();
			editor.putString("password", password);
			// commit writes at once, so the next comparison already uses the new password.
			editor.commit();
		}
	}
}
