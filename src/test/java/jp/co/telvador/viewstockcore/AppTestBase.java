package jp.co.telvador.viewstockcore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

import server.KaLibServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests run the app as the manifest creates it, against the server stand-in started in-process; the default
 * preference kalib_server points the app at it. External storage is mounted with room to spare.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected KaLibServer server;
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void startServer() {
		server = KaLibServer.start(0);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("kalib_server", "127.0.0.1:" + server.port()).commit();
		// MainActivity's first start reads the device id from the System table, a later one from Secure.
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stores the credentials and tokens that a finished login leaves, as LoginActivity saves them. */
	protected void signedIn() {
		String uid = "a1b2c3d4e5f60718";
		prefs.edit().putString("createUUIDFirstTimeOpenApp", uid)
				.putString("kalibLogin", server.userName()).putString("kalibPassword", server.password())
				.putString("OAuth2Token", server.accessToken()).putString("kalibUserAuthToken", server.kalibToken(uid))
				.putString("kalibUserId", server.userId()).commit();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Builds the activity that {@code from} started last, as the system would. */
	protected static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from.getClass().getSimpleName(), next != null);
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds: AsyncTasks finish on a background thread. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
