/*
 * Entry screen that signs a user in through the login web service, then routes to sync or to the
 * main screen. The login button sends the trimmed name, the password and the configured login
 * type. The result code comes back on the main-thread handler as msg.what and goes to loginResult.
 * Success, or an offline fallback after a failure or timeout, passes through enter. enter stores
 * the user and sync settings and picks a full download, a daily download or Main. An exit_system
 * extra closes the screen, on create or on a new intent.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.db.SharedPreferenceProvider;
import selbeRex.mobile.android.apis.common.model.User;
import selbeRex.mobile.android.apis.net.ConnectWebSerCtrl;
import selbeRex.mobile.android.apis.net.ConnectWebSerMdm;
import selbeRex.mobile.android.apis.synchronization.SynchConfig;
import selbeRex.mobile.android.application.App;
import selbeRex.mobile.android.setup.ChangePwd;
import selbeRex.mobile.android.setup.Setup;
import selbeRex.mobile.android.setup.SetupProvider;
import selbeRex.mobile.android.setup.WebConfigTools;

import java.util.HashMap;

/**
 * 登录界面，程序入口
 */
public class Login extends Activity implements View.OnClickListener {

	private EditText txtLoginName, txtPassword;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loginResult(msg.what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before setContentView, so an exit request never builds the screen.
		if (getIntent().getBooleanExtra("exit_system", false)) {
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		SetupProvider.getSetupParam(this);

		txtLoginName = (EditText) findViewById(R.id.txtLoginName);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		User lastUser = App.getLastUser();
		if (lastUser != null) {
			// Only the last user's name is filled in; the password field stays empty.
			txtLoginName.setText(lastUser.userName);
		}
		((TextView) findViewById(R.id.version_id)).setText(getString(R.string.VERSION_TITLE) + getString(R.string.VERSION));
		findViewById(R.id.login_layout).setOnClickListener(this);
		findViewById(R.id.setup_id).setOnClickListener(this);
		findViewById(R.id.changePwd_id).setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("exit_system", false)) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_layout:
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(User.USER_NAME_FLAG, txtLoginName.getText().toString().trim());
			// The name is trimmed but the password is sent as typed. loginResult reads them the
			// same way, so the offline check compares the same text.
			params.put(User.PASS_WORD_FLAG, txtPassword.getText().toString());
			ConnectWebSerCtrl.getInstance().startCtrl(this, handler, params,
					Integer.valueOf(WebConfigTools.getLoginType(this)));
			break;
		case R.id.setup_id:
			startActivity(new Intent(this, Setup.class));
			break;
		case R.id.changePwd_id:
			// ChangePwd may return a message in its result intent, which onActivityResult shows.
			startActivityForResult(new Intent(this, ChangePwd.class), 0);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getStringExtra("message") != null) {
			showWarning(data.getStringExtra("message"));
		}
	}

	private void loginResult(int result) {
		String userName = txtLoginName.getText().toString().trim();
		String passWord = txtPassword.getText().toString();
		switch (result) {
		case ConnectWebSerMdm.RESULT_SUCCESS:
			GlobalInfo.user.SaveUserInfo(this);
			// 本机上次登录的不是该用户（或无人登录过）时也全量下载
			boolean sameUser = SharedPreferenceProvider.CheckUserFlag(this, GlobalInfo.user.UserID);
			enter(GlobalInfo.user, userName, passWord, GlobalInfo.needInitDownload(GlobalInfo.user) || !sameUser);
			break;
		case ConnectWebSerMdm.RESULT_FAILED:
		case ConnectWebSerMdm.RESULT_TIMEOUT:
			// 连不上服务器时，同一服务器、用户和密码且今天已同步过才允许离线登录
			if (User.checkOnlineVerify(this, userName, passWord) == 1) {
				enter(User.reloadUser(this), userName, passWord, false);
			} else {
				showWarning(getString(result == ConnectWebSerMdm.RESULT_FAILED
						? R.string.LOGIN_WARNING_ERROR : R.string.LOGIN_WARNING_TIMEOUT));
			}
			break;
		case ConnectWebSerMdm.RESULT_NOUSER:
			showWarning(getString(R.string.LOGIN_WARNING_NOUSER));
			break;
		case ConnectWebSerMdm.RESULT_UNCORRECT_TIME:
			// The server time goes on its own line, after CRLF.
			showWarning(getString(R.string.LOGIN_WRONG_TIME) + "\r\n" + getString(R.string.LOGIN_SERVER_TIME) + GlobalInfo.serverDateTime);
			break;
		case ConnectWebSerMdm.RESULT_IMEI_ERROR:
			showWarning(getString(R.string.LOGIN_WARNING_IMEI_ERROR));
			break;
		case ConnectWebSerMdm.RESULT_MDM_ERROR:
			showWarning(getString(R.string.LOGIN_WARNING_MDM_ERROR));
			break;
		case ConnectWebSerMdm.RESULT_SERVER_BUSY:
			showWarning(getString(R.string.LOGIN_WARNING_SERVER_BUSY));
			// Any other result code shows nothing.
			break;
		}
	}

	/**
	 * 登录成功：保存用户和同步设置，需要初始化或换了用户时全量下载，今天未同步时增量下载，否则进入主界面
	 */
	private void enter(User user, String userName, String passWord, boolean initDownload) {
		// GlobalInfo and App are both given the same user and sync config objects.
		GlobalInfo.setUser(user);
		((App) getApplication()).setUser(user);
		GlobalInfo.SynchConfig = SynchConfig.Instance();
		GlobalInfo.SynchConfig.setSynchUser(userName, passWord);
		((App) getApplication()).setSynchConfig(GlobalInfo.SynchConfig);

		Intent intent = new Intent(this, SyncPage.class);
		// The action tells SyncPage which download to run: ACTION_SYNC for the full one,
		// ACTION_SEARCH when today's sync flag is not set.
		if (initDownload) {
			intent.setAction(Intent.ACTION_SYNC);
		} else if (!SharedPreferenceProvider.CheckOnlineFlag(this)) {
			intent.setAction(Intent.ACTION_SEARCH);
		} else {
			intent = new Intent(this, Main.class);
		}
		startActivity(intent);
	}

	private void showWarning(String message) {
		// A positive button with a null listener just dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.GENERAL_WARNING).setMessage(message)
				.setPositiveButton(R.string.GENERAL_CONFIRM, null).show();
	}
}
