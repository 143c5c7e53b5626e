/*
 * Lets a logged-in user change their password through a remote SOAP service. When GlobalInfo.user
 * is null, onCreate finishes at once with a message in the result Intent. Otherwise the save
 * button checks the three fields locally, including the old password against the one held in
 * GlobalInfo.user. It then builds an ordered parameter map and starts ChangePasswardConnecter on a
 * background thread. That thread calls the ChangePassword operation and reports back through
 * handler with message 1, 2 or 0. The handler, on the main thread, dismisses the progress dialog,
 * stores the new password on success and shows the outcome in a dialog.
 */
package selbeRex.mobile.android.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.ksoap2.transport.HttpTransportSE;

public class ChangePwd extends Activity {
	ProgressDialog dialog;
	User user;
	EditText orginalPwdEdit;
	EditText newPwdEdit;
	EditText confirmPwdEdit;
	/**
	 * Values the service may return in ChangePasswordResult. Success maps to handler message 1,
	 * user error to 2, and anything else to 0.
	 */
	public static final String RESULT_SUCCESS = "1";
	public static final String RESULT_FAILED = "0";
	public static final String RESULT_USERERROR = "2";
	/**
	 * Parameter names sent to the service for the old and new password.
	 */
	public static final String OLD_PWD_FLAG = "OldPwd";
	public static final String NEW_PWD_FLAG = "NewPwd";
	private static final String TAG = "ChangePwd";
	/**
	 * Joined, these give the SOAPAction, and they also name the request element.
	 */
	private String nameSpace = "http://tempuri.org/";
	private String methodName = "ChangePassword";
	int timeout = 30000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_pwd);
		TextView title = (TextView) findViewById(R.id.commontitle_name_id);
		title.setText(R.string.CHANGE_PWD_TITLE);

		ImageButton back = (ImageButton) findViewById(R.id.common_back_id);
		back.setOnClickListener(this.viewClickListener);
		ImageButton forward = (ImageButton) findViewById(R.id.common_next_id);
		forward.setVisibility(View.INVISIBLE);

		Button submit = (Button) findViewById(R.id.right_id);
		submit.setText(R.string.GENERAL_SAVE);
		submit.setOnClickListener(this.viewClickListener);
		newPwdEdit = (EditText) findViewById(R.id.new_pwd_id);
		confirmPwdEdit = (EditText) findViewById(R.id.confirm_pwd_id);
		this.user = GlobalInfo.user;
		if (this.user == null) {
			Intent data = new Intent();
			data.putExtra("message", "请登录成功后再修改");
			// The result is RESULT_OK with a message extra; orginalPwdEdit and dialog are only set
			// in the else branch.
			setResult(RESULT_OK, data);
			finish();
		} else {
			EditText userCode = (EditText) findViewById(R.id.user_code);
			userCode.setText(GlobalInfo.user.userName);
			orginalPwdEdit = (EditText) findViewById(R.id.old_pwd_id);
			this.dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

		}

	}

	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.common_back_id) {
				onBackPressed();
			} else if (v.getId() == R.id.right_id) {
				// 更改密码
				String orginalPwdText = orginalPwdEdit.getText().toString();
				String newPwdText = newPwdEdit.getText().toString();
				String confirmPwdText = confirmPwdEdit.getText().toString();
				// The checks run in order and stop at the first failure: empty new password, empty
				// confirmation, empty old password, old password not matching the stored one, then
				// confirmation differing from the new password.
				if (newPwdText == null || newPwdText.equals("")) {
					toastMessage(getString(R.string.CHANGE_PWD_EMPTY_ERROR));
				} else if (confirmPwdText == null || confirmPwdText.equals("")) {
					toastMessage(getString(R.string.CHANGE_CONFIRM_PWD_EMPTY_ERROR));
				} else if (orginalPwdText == null
						|| orginalPwdText.equals("")) {
					toastMessage(getString(R.string.CHANGE_ORGINAL_PWD_EMPTY_ERROR));
				} else if (!orginalPwdText.equals(GlobalInfo.user.passWord)) {
					toastMessage(getString(R.string.CHANGE_CONFIRM_ORGINAL_DIFFERENT));
				} else if (!confirmPwdText.equals(newPwdText)) {
					toastMessage(getString(R.string.CHANGE_CONFIRM_DIFFERENT));
				} else {
					// LinkedHashMap keeps insertion order, so the properties reach the SOAP
					// request as UserCode, OldPwd, NewPwd.
					HashMap<String, Object> params = new LinkedHashMap<String, Object>();
					try {
						params.put("UserCode", user.userName);
						params.put(OLD_PWD_FLAG, user.passWord);
						params.put(NEW_PWD_FLAG, newPwdText);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					changePassward(params);
				}
			}
		}

	};
	final private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = "";
			// msg.what comes from callWebService: 1 for success, 2 for a wrong user or password,
			// and 0 for any other result or an error.
			if (msg.what == 1) {
				message = "修改成功";
				// On success the new password is read again from the field, and the updated user
				// is saved through SaveUserInfo.
				ChangePwd.this.user.passWord = newPwdEdit.getText()
						.toString();
				GlobalInfo.user = user;
				GlobalInfo.user.SaveUserInfo(ChangePwd.this);
			} else if (msg.what == 0) {
				message = "修改失败";
			} else if (msg.what == 2) {
				message = "用户名或者密码错误";
			}
			
			// The progress dialog shown by changePassward is dismissed here for every outcome.
			dialog.dismiss();
			final String message2 = message;
			AlertDialog.Builder builder = new AlertDialog.Builder(ChangePwd.this);
			builder.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Only success closes the activity, detected by comparing the
									// chosen message text. After any other outcome the user stays
									// on the form to retry.
									if ("修改成功".equals(message2)) {
										// 结束自身的Activty
										ChangePwd.this.finish();
									}
								}
							}).setTitle(R.string.GENERAL_TIP).show();

		}
	};

	private void changePassward(HashMap<String, Object> params) {
		String message = getString(R.string.CHANGE_PWD_MESSAGE);
		this.dialog.setMessage(message);
		this.dialog.show();
		ChangePasswardConnecter connect = new ChangePasswardConnecter(params);
		connect.start();
	}

	/**
	 * Sends one SOAP request per save. The URL is built once in the constructor from
	 * SetupParam.IP, SetupParam.PORT and the service path string resource.
	 */
	class ChangePasswardConnecter extends Thread {
		HashMap<String, Object> params;
		private String url;

		public ChangePasswardConnecter(HashMap<String, Object> params) {
			this.params = params;
			if (GlobalInfo.ROOT_CONTEXT != null)
				url = getString(R.string.DEFAULT_SERVICE);
			url = "http://" + SetupParam.IP + ":" + SetupParam.PORT + url;
			Log.v(TAG, url);
		}

		@Override
		public void run() {
			// Exceptions escaping callWebService are only printed here.
			try {
				callWebService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void callWebService() {
			String SOAP_ACTION = nameSpace + methodName;
			SoapObject request = new SoapObject(nameSpace, methodName);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					110);
			// Setting dotNet to true makes ksoap2 write the parameters in the form that .NET web
			// services expect.
			envelope.dotNet = true;
			if (params != null && !params.isEmpty()) {
				Iterator<java.util.Map.Entry<String, Object>> it = params
						.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry e = (Map.Entry) it.next();
					request.addProperty(e.getKey().toString(), e.getValue());
				}
			}
			envelope.bodyOut = request;
			envelope.setOutputSoapObject(request);
			AndroidHttpTransport androidHttpTrandsport = new AndroidHttpTransport(
					url);
			Log.v("url", url);
			@SuppressWarnings("unused")
			HttpTransportSE ht = new HttpTransportSE(url);
			try {
				// The call blocks this thread until a response arrives or the call fails, which is
				// why it runs off the main thread.
				androidHttpTrandsport.call(SOAP_ACTION, envelope);
				SoapObject temp = (SoapObject) envelope.bodyIn;
				// A missing body or result property, a result other than success or user error, or
				// any exception all fall through to message 0. The early returns stop message 0
				// from following a 1 or 2.
				if (temp != null
						&& temp.getProperty("ChangePasswordResult") != null) {
					String changeResult = temp.getProperty(
							"ChangePasswordResult").toString();
					if (changeResult.trim().equals(RESULT_SUCCESS)) {
						handler.sendEmptyMessage(1);
						return;
					} else if (changeResult.trim().equals(RESULT_USERERROR)) {
						handler.sendEmptyMessage(2);
						return;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Shows the validation messages raised by the save button.
	 */
	private void toastMessage(String message) {
		Toast.makeText(this, message, 1000).show();
	}
}
