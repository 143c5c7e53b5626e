/*
 * Tests that LockService and LockPage together lock any other app that comes to the front while
 * MDM is on. prepareData resets LockService's static fields, because static fields keep their
 * values between tests in the same JVM. Unless the test name starts with withMdmOff, it also edits
 * the seeded users file so that sr01 has MDM on. loginAndOpen logs in, leaves the sync page so
 * that LockService is started, and runs that service by hand. It then installs a fake app and puts
 * it at the front of the task list. The monitor reacts by starting LockPage, and the tests type on
 * that page's key pad.
 */
package selbeRex.mobile.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.services.LockService;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/**
 * With MDM on, another app in front is locked behind LockPage until the MDM password
 * from the login is typed.
 */
public class LockPageTest extends ServerTestCase {

	/**
	 * Package of the fake app that is put in front of this one.
	 */
	private static final String GAME = "com.example.game";

	/**
	 * Lets prepareData choose its data from the name of the running test.
	 */
	@Rule
	public TestName test = new TestName();

	@Override
	protected void prepareData(File dir) throws Exception {
		LockService.curPackageName = null;
		LockService.curRunningPackageName = null;
		// Tests named withMdmOff... keep the stored users file unchanged, so sr01 logs in with MDM
		// off.
		if (test.getMethodName().startsWith("withMdmOff")) {
			return;
		}
		File users = new File(dir, "users.txt");
		String text = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
		// sr01 gets MDM on (MDMStatus 3) with the MDM password 2468
		Files.write(users.toPath(), text.replace("sr01|123456|1001|张伟|10|1|2001|SR|1|1.0|SFA.apk|1||1|4|",
				"sr01|123456|1001|张伟|10|1|2001|SR|1|1.0|SFA.apk|1||1|3|2468").getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void stopMonitor() {
		// Clears LockService's static flag after each test so that its value does not carry into
		// the next test.
		LockService.startMonitor = false;
	}

	/**
	 * Replaces the shadow ActivityManager's running tasks, taking the packages in the order given;
	 * the first one is treated as the front task. Each task's top activity is named package +
	 * ".Top".
	 */
	private void tasks(String... packages) {
		List<ActivityManager.RunningTaskInfo> list = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String p : packages) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(p, p + ".Top");
			list.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(list);
	}

	/**
	 * Polls nextStarted until an activity intent appears and returns that intent. The one-element
	 * array lets the anonymous Callable hand the intent back, because it can only capture
	 * effectively final locals.
	 */
	private Intent started(final String what) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(what, new Callable<Boolean>() {
			public Boolean call() {
				started[0] = nextStarted();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/**
	 * Clicks each key view in the order given, as a user tapping the lock page's pad.
	 */
	private void type(LockPage page, int... keys) {
		for (int key : keys) {
			page.findViewById(key).performClick();
		}
	}

	/** sr01 logs in and downloads; leaving the sync page starts LockService; then a game comes to the front. */
	private void loginAndOpenAGame() throws Exception {
		loginAndOpen(GAME);
	}

	private void loginAndOpen(String other) throws Exception {
		login("sr01", "123456");
		// SyncPage is built from the intent that the login started, so that pausing and stopping
		// it later counts as leaving the sync page.
		ActivityController<SyncPage> sync = Robolectric.buildActivity(SyncPage.class, started("SyncPage")).setup();
		follow(Main.class);
		// Only this app is running while the sync page is left.
		tasks(app.getPackageName());
		sync.pause().stop();
		// Leaving the sync page must have started LockService. Robolectric only records started
		// services, so the test builds the service from that intent and calls its start command
		// itself.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LockService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LockService.class, service).create().startCommand(0, 1);
		// The fake app is installed in the shadow package manager so that the package manager
		// knows it as an installed package.
		PackageInfo game = new PackageInfo();
		game.packageName = other;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = other;
		shadowOf(app.getPackageManager()).installPackage(game);
		// The other app is now the front task, ahead of this one.
		tasks(other, app.getPackageName());
	}

	@Test
	public void anotherAppInFrontIsLockedUntilTheMdmPasswordIsTyped() throws Exception {
		loginAndOpenAGame();
		Intent lock = started("LockPage");
		assertEquals(LockPage.class.getName(), lock.getComponent().getClassName());
		// The lock intent names the package it locks in its packageName extra.
		assertEquals(GAME, lock.getStringExtra("packageName"));
		// While LockPage is shown, this app's task is in front again.
		tasks(app.getPackageName(), GAME, app.getPackageName());
		LockPage page = Robolectric.buildActivity(LockPage.class, lock).setup().get();

		// 1234 is not the password, so the page stays open. Four deletes then clear it, and 2, 4,
		// 6 leave it one digit short of 2468.
		type(page, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4);
		assertFalse(page.isFinishing());
		type(page, R.id.key_del, R.id.key_del, R.id.key_del, R.id.key_del, R.id.key_2, R.id.key_4, R.id.key_6);
		assertFalse(page.isFinishing());
		// The eighth digit completes 2468, and the page finishes.
		type(page, R.id.key_8);
		assertTrue(page.isFinishing());

		// back in the unlocked app, the monitor lets it be
		tasks(GAME, app.getPackageName());
		// Gives the monitor three seconds of real time in which any further LockPage start would
		// be recorded; none must come.
		Thread.sleep(3000);
		assertNull(nextStarted());
	}

	@Test
	public void anAppWithLauncherInItsNameIsLockedToo() throws Exception {
		// A package whose name contains "launcher" is locked in the same way as the game.
		loginAndOpen("com.example.gamelauncher");
		assertEquals("com.example.gamelauncher", started("LockPage").getStringExtra("packageName"));
	}

	@Test
	public void withMdmOffAtLoginNoAppIsLocked() throws Exception {
		loginAndOpenAGame();
		// With MDM off, no LockPage may start within three seconds after the game comes to the
		// front.
		Thread.sleep(3000);
		assertNull(nextStarted());
	}
}
