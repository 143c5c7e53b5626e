package selbeRex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.crash.CrashHandler;
import selbeRex.mobile.android.apis.synchronization.ManageSyncList;
import selbeRex.mobile.android.apis.synchronization.SynchLogicManager;
import selbeRex.mobile.android.visit.Login;
import selbeRex.mobile.android.visit.PhotoType;
import server.BackendServer;

/**
 * Runs the app under Robolectric against the server replacement, started in-process on a free port
 * with a copy of stubs/data; the app is pointed at it through the "accountInfo" preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected BackendServer server;
	protected File dataDir;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetStatics();
		dataDir = tmp.newFolder("data");
		Path source = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dataDir.toPath().resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		prepareData(dataDir);
		server = BackendServer.start(0, dataDir);
		pointAtServer(server.getPort());
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Lets a test change its copy of the server's data before the server starts. */
	protected void prepareData(File dir) throws Exception {
	}

	protected void pointAtServer(int port) {
		app.getSharedPreferences("accountInfo", Context.MODE_PRIVATE).edit()
				.putString("IP", "127.0.0.1").putString("PORT", String.valueOf(port)).commit();
	}

	/** The app keeps its state in static fields, which outlive one Robolectric test. */
	private void resetStatics() throws Exception {
		String[][] fields = { { "application.App", "DataProvider", "SynchConfig", "user" },
				{ "apis.common.GlobalInfo", "SynchConfig", "user", "serverDateTime" },
				{ "apis.synchronization.SynchConfig", "config" }, { "apis.synchronization.SyncData", "syncData" },
				{ "apis.net.ConnectWebSerCtrl", "instance" }, { "apis.net.ConnectionManager", "manager" },
				{ "apis.gps.GPSModule", "gpsModule" }, { "control.CallProcessControl", "callProcessModel" } };
		ManageSyncList.cleanAll();
		Field index = ManageSyncList.class.getDeclaredField("syncIndex");
		index.setAccessible(true);
		index.set(null, 0);
		for (String[] f : fields) {
			Class<?> c = Class.forName("selbeRex.mobile.android." + f[0]);
			for (int i = 1; i < f.length; i++) {
				Field field = c.getDeclaredField(f[i]);
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		GlobalInfo.isQuitCall = false;
		PhotoType.isObligedPhoto = false;
		PhotoType.gpsType = 0; // NORMAL
		SynchLogicManager.context = app;
		// Each Robolectric sandbox has its own CrashHandler: only this test's one may be installed.
		Thread.setDefaultUncaughtExceptionHandler(null);
		CrashHandler.getInstance().init(app);
	}

	/** Runs the main looper until cond holds, while the app's own threads do their work. */
	public static void waitUntil(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** The next activity the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of the given class and brings it up. */
	protected <T extends Activity> T follow(final Class<T> cls) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil("start of " + cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				started[0] = nextStarted();
				return started[0] != null;
			}
		});
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** Logs in from the Login screen as the user does; returns the Login activity. */
	protected Login login(String user, String password) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtLoginName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.login_layout).performClick();
		return login;
	}

	/** The message of the newest dialog shown, once one is up. */
	protected String dialogMessage() throws Exception {
		waitUntil("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog
						&& ShadowDialog.getLatestDialog().isShowing();
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The rows of a query on the phone's database, each as its column values. */
	protected static List<List<String>> query(String sql) {
		List<List<String>> rows = new ArrayList<List<String>>();
		Cursor c = GlobalInfo.DataProvider.query(sql);
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.add(c.getString(i));
			}
			rows.add(row);
		}
		c.close();
		return rows;
	}

	protected static String scalar(String sql) {
		List<List<String>> rows = query(sql);
		assertNotNull(rows);
		return rows.isEmpty() ? null : rows.get(0).get(0);
	}

	/** The message of the newest alert that is not a progress dialog, once it is up; it is then closed so a later one can be told apart. */
	protected String alertMessage() throws Exception {
		waitUntil("an alert", new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing();
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.dismiss();
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Robolectric's own TabHost, TabSpec and TabActivity shadows keep the tabs in a list of their own
	 * and leave the TabWidget empty. A test of a TabActivity names these pass-through shadows in
	 * {@code @Config(shadows = { RealTabHost.class, RealTabSpec.class, RealTabActivity.class })} so
	 * the platform's code runs.
	 */
	@org.robolectric.annotation.Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@org.robolectric.annotation.Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends org.robolectric.shadows.ShadowActivity {
	}

	/** Hands a VisitTimerService binder to the screens that bind it (CustomerDetail, VisitBack). */
	protected void bindVisitTimer() {
		selbeRex.mobile.android.apis.services.VisitTimerService service = Robolectric
				.setupService(selbeRex.mobile.android.apis.services.VisitTimerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
				selbeRex.mobile.android.apis.services.VisitTimerService.class), service.onBind(null));
	}

	/**
	 * Logs in as a user who gets the first download, opens today's route from Main and taps the
	 * customer as the rep does; returns the customer's detail.
	 */
	protected selbeRex.mobile.android.visit.CustomerDetail openCustomer(String user, String name) throws Exception {
		bindVisitTimer();
		login(user, "123456");
		follow(selbeRex.mobile.android.visit.SyncPage.class);
		selbeRex.mobile.android.visit.Main main = follow(selbeRex.mobile.android.visit.Main.class);
		((android.widget.GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 0, 0);
		android.widget.ListView list = follow(selbeRex.mobile.android.visit.VisitLine.class).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Cursor) list.getItemAtPosition(i)).getString(0))) {
				shadowOf(list).performItemClick(i);
			}
		}
		return follow(selbeRex.mobile.android.visit.CustomerDetail.class);
	}
}
