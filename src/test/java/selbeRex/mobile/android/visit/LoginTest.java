package selbeRex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.common.GlobalInfo;

public class LoginTest extends ServerTestCase {

	@Test
	public void knownUserNeedingFirstDownloadReachesFullSync() throws Exception {
		login("sr01", "123456");
		SyncPage page = follow(SyncPage.class);
		assertEquals(Intent.ACTION_SYNC, page.getIntent().getAction());
		assertEquals("1001", GlobalInfo.user.UserID);
		assertEquals("sr01", GlobalInfo.SynchConfig._SynchUser);
	}

	@Test
	public void wrongPasswordWarnsAndStaysOnLogin() throws Exception {
		login("sr01", "wrong");
		assertTrue(dialogMessage().contains(app.getString(selbeRex.mobile.android.R.string.LOGIN_WARNING_NOUSER)));
		assertEquals(null, nextStarted());
	}
}
