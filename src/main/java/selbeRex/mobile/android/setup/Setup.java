/*
 * Lets the user choose the server address from the host list stored by WebConfigTools, where each
 * entry has the form label___ip___port. onCreate splits the entries into items (labels) and
 * mDataList ([ip, port] pairs); the two stay parallel by index, and currentIndex and selectPos
 * point into both. Tapping the address text opens a single-choice dialog that moves the selection
 * and fills the read-only fields. The confirm button copies the selected pair into SetupParam. The
 * update button downloads fresh config on a worker thread, rebuilds both lists and refreshes the
 * views through handler.
 */
package selbeRex.mobile.android.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.synchronization.SynchConfig;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Setup extends Activity{

	private EditText ipEdit, portEdit;
	String[] mCurrentIpaddr;
	TextView mSpinner;
	int currentIndex = 0;
	/**
	 * [ip, port] pairs, at the same index as their label in items.
	 */
	ArrayList<String[]> mDataList;
	/**
	 * onCreate always replaces this array before the dialog can show it, so these initial labels
	 * are never displayed.
	 */
	String[] items = {"自动选择服务器", "服务器地址1", "服务器地址2", "备用服务器地址1", "备用服务器地址2", "测试地址"};
	/**
	 * selectPos is the row pre-checked in the dialog; currentIndex is the row that confirm
	 * applies.
	 */
	int selectPos = 0;
	private ProgressDialog progress;
	private View.OnClickListener viewClickListener = new View.OnClickListener() {

	    public void onClick(View v) {

	    	if(v.getId() == R.id.common_back_id) {
	    		onBackPressed();
	    	} else if (v.getId() ==  R.id.right_id) {

	    		// Confirm reads the pair at currentIndex, not the edit fields, which only mirror
	    		// the selection.
	    		mCurrentIpaddr = mDataList.get(currentIndex);

    			SetupParam.IP = (mCurrentIpaddr[0]);
    			SetupParam.PORT = (mCurrentIpaddr[1]);

	    		SynchConfig.clear();
	    		onBackPressed();
	    	} else if (v.getId() == R.id.left_id) {
				progress.setMessage(getString(R.string.SYNCINSTANCE_SYNCING));
				progress.show();
	    		// This callback runs on the worker thread of updateConfigFromNet. super.callback
	    		// first writes the received lines to preferences, so the getWebHostList call below
	    		// reads the updated list.
	    		WebConfigTools.updateConfigFromNet(new WebConfigTools.SimpleCallbackListener(Setup.this){

					@Override
					public void callback(ArrayList<String> lists) {
						super.callback(lists);

						ArrayList<String> list = WebConfigTools.getWebHostList(Setup.this);
						int i = 0;
						items = new String[list.size()];
						mDataList = new ArrayList<String[]>();
						for(String s : list) {
							String[] strs = s.split("___");
							mDataList.add(new String[]{strs[1], strs[2]});
							items[i++] = strs[0];
						}

						// View changes are posted to the main thread because this code runs on the
						// worker thread.
						handler.post(new Runnable(){
							public void run() {
								// The index is reset if the list shrank, then moved to the last
								// entry whose IP equals SetupParam.IP.
								if(currentIndex >= mDataList.size())
									currentIndex = 0;
								for(int i=0; i<mDataList.size(); ++i) {
									if(mDataList.get(i)[0].equals(SetupParam.IP))
										currentIndex = i;
								}
								selectPos = currentIndex;
								// An empty refreshed list leaves the views as they were.
								if(mDataList.size() > 0) {
									mSpinner.setText(items[currentIndex]);
									ipEdit.setText(mDataList.get(currentIndex)[0]);
									portEdit.setText(mDataList.get(currentIndex)[1]);
								}
							}
						});
						progress.dismiss();
					}
	    		});
	    	}
	    }
	};

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on
	 * that thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setup);

		ArrayList<String> list = WebConfigTools.getWebHostList(Setup.this);

		int i = 0;
		items = new String[list.size()];
		mDataList = new ArrayList<String[]>();
		for(String s : list) {
			String[] strs = s.split("___");
			mDataList.add(new String[]{strs[1], strs[2]});
			items[i++] = strs[0];
		}

		//解决web配置为空的情况
		if(mDataList.size() == 0)
		{
			// With this fallback entry, index 0 is valid for the items[currentIndex] lookup below.
			mDataList.add(new String[]{"203.0.113.10","6060"});
			items = new String[mDataList.size()];
			items[0] = "自动选择服务器";
			selectPos = 0;
		}
		// For example, with stored IPs A and B and SetupParam.IP equal to B, both indexes become
		// 1; with no match they stay 0.
		for(i=0; i<mDataList.size(); ++i)
		{
			if(mDataList.get(i)[0].equals(SetupParam.IP))
			{
				currentIndex = i;
				selectPos = i;
			}
		}

		progress = new ProgressDialog(this);

		((TextView)findViewById(R.id.commontitle_name_id)).setText(R.string.SETUP_NAME);

		ImageButton btnNext = (ImageButton)findViewById(R.id.common_next_id);
		btnNext.setVisibility(View.INVISIBLE);
		btnNext.setOnClickListener(viewClickListener);

		ipEdit = (EditText)findViewById(R.id.ip_id);
		ipEdit.setText(SetupParam.IP);
		// The user cannot type here; only a dialog choice changes these fields.
		ipEdit.setFocusable(false);
		portEdit = (EditText)findViewById(R.id.port_id);
		portEdit.setText(SetupParam.PORT);
		portEdit.setFocusable(false);

		ImageButton back = (ImageButton)findViewById(R.id.common_back_id);
		back.setOnClickListener(viewClickListener);


		mSpinner = (TextView)findViewById(R.id.spinnerconfig);
		mSpinner.setText(items[currentIndex]);
		mSpinner.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
            	showBrandDialogList();
            }
		});

		Button confirm = (Button)findViewById(R.id.right_id);
		confirm.setText(R.string.GENERAL_CONFIRM);
		confirm.setOnClickListener(viewClickListener);

		Button reset = (Button)findViewById(R.id.left_id);
		reset.setText(R.string.GENERAL_UPDATE);
		reset.setOnClickListener(viewClickListener);

		// The stored login type defaults to "1". A value of 0 shows POST and any other number
		// shows WEB; a non-numeric value makes Integer.valueOf throw.
		loginMethod = Integer.valueOf(WebConfigTools.getLoginType(this));
		TextView methodTxt = (TextView)findViewById(R.id.loginMethod_id);
		if(loginMethod == 0) {
			String method = "POST";
			methodTxt.setText(""+method);
		} else {
			String method = "WEB";
			methodTxt.setText(""+method);
		}

	}

	private int loginMethod = 0;

	//能：点击目标控件后弹出list选择对话框
	void showBrandDialogList() {
		//代码布局Dialog弹出类
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择地址");
		// Picking a row updates the indexes and the fields, but not SetupParam; only confirm
		// writes it.
		builder.setSingleChoiceItems(items, selectPos, new DialogInterface.OnClickListener() {
			//各种选项事件
			public void onClick(DialogInterface dialog, int which) {
				selectPos = which;
				mCurrentIpaddr = mDataList.get(which);
				mSpinner.setText(items[which]);
				currentIndex = which;
				ipEdit.setText(mCurrentIpaddr[0]);
				portEdit.setText(mCurrentIpaddr[1]);
				// 按钮事件可不写，这里我把对话框关闭
				dialog.dismiss();
			}
		});
		// 获取到对话框
		AlertDialog dialogs = builder.create();
		// 弹出对话框
		dialogs.show();
	}

	private boolean checkIP(String ip) {
		Pattern pattern = Pattern.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");
		boolean result = pattern.matcher(ip).matches();
		return result;
	}

}
