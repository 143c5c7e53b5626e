/*
 * A full-screen dialog with no title bar. Its button reopens Login with an exit_system extra set
 * to true, then closes the dialog.
 */
package selbeRex.mobile.android.apis.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.visit.Login;

public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉程序标题
		setContentView(R.layout.activity_dialog_layout);
	}

	public void onClick(View v) {
		Intent intent = new Intent(this, Login.class);
		intent.putExtra("exit_system", true);
		// With CLEAR_TOP plus SINGLE_TOP, the activities above an existing Login in the task are
		// removed, and that Login receives this intent instead of a new one being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The override is empty, so pressing Back leaves the dialog open.
	 */
	@Override
	public void onBackPressed() {

	}

}
