/*
 * Checks the server setup page reached from Login. Before each test a second backend is started on
 * the data directory, and a host line naming it is appended to app_config.txt; it is stopped after
 * the test. The test presses update, waits for the host list, checks that the shown host matches
 * the selected entry, then picks the second host and confirms. It then stops the main server, so a
 * login that reaches SyncPage can only have gone through the second one, and checks that its port
 * was saved.
 */
package selbeRex.mobile.android.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.visit.Login;
import selbeRex.mobile.android.visit.SyncPage;
import server.BackendServer;

/**
 * Setup opened from Login; "update" lists the hosts of the server's app_config.txt and
 * the host chosen is the one the next login reaches.
 */
public class SetupTest extends ServerTestCase {

	private BackendServer backup;

	/** A second server, named in app_config.txt after the server itself. */
	@Override
	protected void prepareData(File dir) throws Exception {
		// Started with port 0; the port it actually listens on is read back with getPort for the
		// config line and the checks.
		backup = BackendServer.start(0, dir);
		// Opened with append set to true, so the new line goes after whatever the file already
		// holds.
		FileOutputStream out = new FileOutputStream(new File(dir, "app_config.txt"), true);
		// The last '#' field joins the display name, address and port with '___'; that display
		// name is what the host picker later lists as its second item.
		out.write(("3#host#备用服务器___127.0.0.1___" + backup.getPort() + "\n").getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	@After
	public void stopBackup() {
		// The backup belongs to a single test, so it is stopped after each one.
		backup.stop();
	}

	@Test
	public void updateListsServerHostsAndNextLoginUsesTheChosenOne() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.setup_id).performClick();
		Setup setup = follow(Setup.class);
		assertEquals("WEB", ((TextView) setup.findViewById(R.id.loginMethod_id)).getText().toString());

		setup.findViewById(R.id.left_id).performClick();
		// Update shows a progress dialog. The wait holds until it closes, then idling runs the UI
		// updates it posted.
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitUntil("host list", new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// the server shown after the update is the one confirm would save
		String[] picked = setup.mDataList.get(setup.currentIndex);
		assertEquals(picked[1], ((EditText) setup.findViewById(R.id.port_id)).getText().toString());
		assertEquals(setup.items[setup.currentIndex], ((TextView) setup.findViewById(R.id.spinnerconfig)).getText().toString());
		setup.findViewById(R.id.spinnerconfig).performClick();
		AlertDialog hosts = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "本机服务器", "备用服务器" }, shadowOf(hosts).getItems());
		// Choosing item 1, the backup, puts the backup's port into the port field before
		// confirming.
		shadowOf(hosts).clickOnItem(1);
		assertEquals(String.valueOf(backup.getPort()), ((EditText) setup.findViewById(R.id.port_id)).getText().toString());
		setup.findViewById(R.id.right_id).performClick();
		assertEquals(true, setup.isFinishing());

		// With the first server stopped, reaching SyncPage shows that the login went through the
		// backup, and the saved PORT confirms it.
		server.stop();
		((EditText) login.findViewById(R.id.txtLoginName)).setText("sr02");
		((EditText) login.findViewById(R.id.txtPassword)).setText("123456");
		login.findViewById(R.id.login_layout).performClick();
		follow(SyncPage.class);
		assertEquals(String.valueOf(backup.getPort()),
				app.getSharedPreferences("accountInfo", Context.MODE_PRIVATE).getString("PORT", null));
	}
}
