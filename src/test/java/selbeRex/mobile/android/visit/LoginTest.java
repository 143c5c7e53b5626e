/*
 * Drives the Login screen against a BackendServer through ServerTestCase's helpers. Each test
 * types a user and password with login, then either follow asserts which screen Login starts next,
 * or alertMessage reads the warning shown instead. The outcomes checked are the first full
 * download, the once-a-day sync, server refusals, a second login type, and offline login after the
 * server stops. State carried between steps lives in GlobalInfo and in the login_config and
 * online_flag shared preferences.
 */
package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.setup.SetupParam;
import server.BackendServer;

public class LoginTest extends ServerTestCase {

	/** Users the server turns away: unregistered phone, device management refused, over the user limit. */
	@Override
	protected void prepareData(File dir) throws Exception {
		// Opens users.txt in append mode, so sr03, sr04 and sr05 are added after the users already
		// in the data directory rather than replacing them.
		FileOutputStream out = new FileOutputStream(new File(dir, "users.txt"), true);
		// One pipe-separated record per line; the tests below tie sr03, sr04 and sr05, in that
		// order, to the IMEI, MDM and server-busy warnings.
		out.write(("sr03|123456|1004|赵敏|10|1|2004|SR|0|1.0|SFA.apk|0||0|4|\n"
				+ "sr04|123456|1005|钱进|10|1|2005|SR|0|1.0|SFA.apk|0||1|0|8888\n"
				+ "sr05|123456|1006|孙丽|10|1|2006|SR|0|1.0|SFA.apk|0||2|4|\n").getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	@Test
	public void userFlaggedForTheFirstDownloadGetsItOnce() throws Exception {
		login("sr01", "123456");
		SyncPage page = follow(SyncPage.class);
		assertEquals(Intent.ACTION_SYNC, page.getIntent().getAction());
		assertEquals("1001", GlobalInfo.user.UserID);
		assertEquals("sr01", GlobalInfo.SynchConfig._SynchUser);
		follow(Main.class);

		// the server, restarted, no longer asks for it: the next login the same day goes to Main
		server.stop();
		// Port 0 lets the new server take any free port, so pointAtServer must follow to send the
		// app to the port it actually got.
		server = BackendServer.start(0, dataDir);
		pointAtServer(server.getPort());
		login("sr01", "123456");
		follow(Main.class);
	}

	@Test
	public void wrongPasswordWarnsAndStaysOnLogin() throws Exception {
		login("sr01", "wrong");
		// Only checks that the warning text is contained in the alert, not that it equals it.
		assertTrue(alertMessage().contains(app.getString(selbeRex.mobile.android.R.string.LOGIN_WARNING_NOUSER)));
		// A null nextStarted shows that Login started no other screen.
		assertEquals(null, nextStarted());
	}

	@Test
	public void serverRefusalsShowTheirWarnings() throws Exception {
		// A refusal starts no screen, so the three attempts can follow each other and the single
		// null check after them covers all three.
		login("sr03", "123456");
		assertEquals(app.getString(R.string.LOGIN_WARNING_IMEI_ERROR), alertMessage());
		login("sr04", "123456");
		assertEquals(app.getString(R.string.LOGIN_WARNING_MDM_ERROR), alertMessage());
		login("sr05", "123456");
		assertEquals(app.getString(R.string.LOGIN_WARNING_SERVER_BUSY), alertMessage());
		assertEquals(null, nextStarted());
	}

	@Test
	public void postLoginTypeLogsInToo() throws Exception {
		// commit writes the preference synchronously, so login_type holds "0" before the first
		// login below; with it the wrong password still gets the no-user warning and the right one
		// gets the first download.
		app.getSharedPreferences("login_config", Context.MODE_PRIVATE).edit().putString("login_type", "0").commit();
		login("sr02", "wrong");
		assertEquals(app.getString(R.string.LOGIN_WARNING_NOUSER), alertMessage());
		login("sr02", "123456");
		assertEquals(Intent.ACTION_SYNC, follow(SyncPage.class).getIntent().getAction());
		assertEquals("1002", GlobalInfo.user.UserID);
	}

	@Test
	public void userNewToThePhoneGetsTheFullDownloadThenSyncsOnceADay() throws Exception {
		Login login = login("sr02", "123456");
		// The version line is VERSION_TITLE followed by the version text 1.0.
		assertEquals(app.getString(R.string.VERSION_TITLE) + "1.0",
				((TextView) login.findViewById(R.id.version_id)).getText().toString());
		assertEquals(Intent.ACTION_SYNC, follow(SyncPage.class).getIntent().getAction());
		assertTrue(follow(Main.class).getIntent().getBooleanExtra("download_success", false));
		assertTrue(Integer.parseInt(scalar("select count(*) from CUSTOMER")) > 0);

		// Second login right after the download: Main opens directly, and the user ID and password
		// are kept in GlobalInfo.
		login("sr02", "123456");
		follow(Main.class);
		assertEquals("1002", GlobalInfo.user.UserID);
		assertEquals("123456", GlobalInfo.SynchConfig.SynchUserPassword);
		// Replaces lastUpdateDate with a date from DateUtil.getFormatTime(-1L, "yyyy-MM-dd"), so
		// the stored download date is no longer today's; the next login then opens SyncPage with
		// ACTION_SEARCH, the daily sync, instead of ACTION_SYNC.
		app.getSharedPreferences("online_flag", Context.MODE_PRIVATE).edit()
				.putString("lastUpdateDate", DateUtil.getFormatTime(-1L, "yyyy-MM-dd")).commit();
		login("sr02", "123456");
		assertEquals(Intent.ACTION_SEARCH, follow(SyncPage.class).getIntent().getAction());
	}

	@Test
	public void offlineLoginOnlyForSameServerUserAndPasswordAfterTodaysDownload() throws Exception {
		login("sr02", "123456");
		follow(SyncPage.class);
		follow(Main.class);
		server.stop();
		// With the server stopped and the user cleared from GlobalInfo, the next login can only
		// succeed offline, and it must fill GlobalInfo.user again.
		GlobalInfo.user = null;

		login("sr02", "123456");
		follow(Main.class);
		assertEquals("1002", GlobalInfo.user.UserID);
		assertEquals("sr02", GlobalInfo.SynchConfig._SynchUser);

		// Every offline refusal below shows the same LOGIN_WARNING_ERROR text: a different
		// password, a different user, another server port, and a download date that is not
		// today's.
		String refused = app.getString(R.string.LOGIN_WARNING_ERROR);
		login("sr02", "654321");
		assertEquals(refused, alertMessage());
		login("sr01", "123456");
		assertEquals(refused, alertMessage());
		// A second Login screen, driven through its own fields and a login_layout click, with
		// SetupParam.PORT set to another value first.
		Login other = Robolectric.buildActivity(Login.class).setup().get();
		SetupParam.PORT = "1"; // another host chosen in Setup (kept in memory only)
		((EditText) other.findViewById(R.id.txtLoginName)).setText("sr02");
		((EditText) other.findViewById(R.id.txtPassword)).setText("123456");
		other.findViewById(R.id.login_layout).performClick();
		assertEquals(refused, alertMessage());
		app.getSharedPreferences("online_flag", Context.MODE_PRIVATE).edit()
				.putString("lastUpdateDate", DateUtil.getFormatTime(-1L, "yyyy-MM-dd")).commit();
		login("sr02", "123456");
		assertEquals(refused, alertMessage());
		// None of the refused attempts started a screen.
		assertEquals(null, nextStarted());
	}
}
