/*
 * Throws from a plain thread so the CrashHandler installed by ServerTestCase logs the error, then
 * checks its CRASHLOG row. App.onCreate is then run twice: the notice must be started the first
 * time and not the second. Tapping the notice's button finishes it and sends Login an exit intent,
 * which ends both the running Login and a newly built one.
 */
package selbeRex.mobile.android.apis.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.application.App;
import selbeRex.mobile.android.visit.Login;

/**
 * A crash caught by CrashHandler makes the next start show the notice once; its button ends Login.
 */
public class DialogActivityTest extends ServerTestCase {

	@Test
	public void crashShowsTheNoticeOnceOnTheNextStartAndItsButtonEndsLogin() throws Exception {
		ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
		// This thread has no handler of its own, so the exception reaches the default uncaught
		// handler; join waits until the thread has ended.
		Thread crash = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		});
		crash.start();
		crash.join();
		assertEquals("1", scalar("select count(*) from CRASHLOG where CONTENT like '%boom%'"));

		((App) app).onCreate();
		Intent notice = nextStarted();
		assertEquals(DialogActivity.class.getName(), notice.getComponent().getClassName());
		((App) app).onCreate();
		assertNull(nextStarted());

		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, notice).setup().get();
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		assertTrue(dialog.isFinishing());
		Intent exit = nextStarted();
		assertEquals(Login.class.getName(), exit.getComponent().getClassName());
		login.newIntent(exit);
		assertTrue(login.get().isFinishing());
		assertTrue(Robolectric.buildActivity(Login.class, exit).setup().get().isFinishing());
	}
}
