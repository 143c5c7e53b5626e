/*
 * Shows the main menu as a grid of eight labels and opens a screen for the tapped one. MENUS and
 * SCREENS are matched by position: each of the first seven labels opens the activity at the same
 * index. The eighth has no entry in SCREENS and opens a dialog offering setup or password change
 * instead. Back asks through ExitDialog rather than closing, and finishing the menu also sends
 * Login the exit flag.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.util.Standard;
import selbeRex.mobile.android.application.App;
import selbeRex.mobile.android.attendance.Attendance;
import selbeRex.mobile.android.control.ExitDialog;
import selbeRex.mobile.android.message.MessageTable;
import selbeRex.mobile.android.query.Achievement;
import selbeRex.mobile.android.query.CustomerQuery;
import selbeRex.mobile.android.query.OrderQuery;
import selbeRex.mobile.android.setup.ChangePwd;
import selbeRex.mobile.android.setup.Setup;

/**
 * 主菜单
 */
public class Main extends Activity {

	/**
	 * Labels in grid order; index i here pairs with SCREENS[i], so a new label needs its screen
	 * inserted at the same index.
	 */
	private static final int[] MENUS = { R.string.MAIN_CALL, R.string.MAIN_CUSTOMER, R.string.MAIN_ORDER_STATUS,
			R.string.MAIN_OBJECTIVE, R.string.MAIN_MESSAGE, R.string.MAIN_SYNC_LOG, R.string.MAIN_ATTENDANCE,
			R.string.MAIN_OTHERS };
	/**
	 * One entry shorter than MENUS, so the last grid position falls through to showOthers and
	 * needs no screen here.
	 */
	private static final Class<?>[] SCREENS = { VisitLine.class, CustomerQuery.class, OrderQuery.class,
			Achievement.class, MessageTable.class, SyncPage.class, Attendance.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects this request once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.desk);

		// Resolves each string resource to text, since the ArrayAdapter takes its labels as plain
		// strings.
		String[] names = new String[MENUS.length];
		for (int i = 0; i < MENUS.length; i++) {
			names[i] = getString(MENUS[i]);
		}
		GridView grid = (GridView) findViewById(R.id.mygrid_id);
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.element, R.id.item_text, names));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: position 2 starts OrderQuery, while position 7 (MAIN_OTHERS) is not
				// below 7 and opens the dialog.
				if (position < SCREENS.length) {
					startActivity(new Intent(Main.this, SCREENS[position]));
				} else {
					showOthers();
				}
			}
		});
		// 下载成功后按清除逻辑清理下载的表
		if (getIntent().getBooleanExtra("download_success", false)) {
			((App) getApplication()).clearData();
		}
	}

	private void showOthers() {
		new AlertDialog.Builder(this).setTitle(R.string.MAIN_OTHERS)
				.setItems(new String[] { getString(R.string.SETUP_NAME), getString(R.string.CHANGE_PWD_TITLE) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog lists two items, so which is 0 for setup and 1 for
								// password change.
								startActivity(new Intent(Main.this, which == 0 ? Setup.class : ChangePwd.class));
							}
						}).show();
	}

	/** ExitDialog 的退出结束主菜单时，连同其下的登录界面一起退出系统 */
	@Override
	public void finish() {
		// With CLEAR_TOP and SINGLE_TOP, a Login already in the task gets this intent through
		// onNewIntent instead of a new Login being created.
		super.finish();
		startActivity(new Intent(this, Login.class).putExtra(Standard.FLAG_EXIT_SYSTEM, true)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the default handling that would finish the menu never
		// runs; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new ExitDialog(this).Exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
