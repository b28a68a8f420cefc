/*
 * Covers the lock-screen bypass. The preference checkbox starts and stops
 * RSSActivityScreenOnService, and boot starts it only while the preference is on, as a foreground
 * service. The running service reacts to accelerometer readings only between a screen-on and a
 * user-present broadcast. A shake whose acceleration less gravity exceeds the shake-intensity
 * setting starts RssActivity, which then shows over the lock screen. setUp registers an
 * accelerometer with the shadow sensor manager, and broadcast and shake feed system events to the
 * service.
 */
package net.dravedex.android.newshog.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import net.dravedex.android.newshog.Preferences;
import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.RssActivity;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class RSSActivityScreenOnServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preference key from the app's resources; the tests set it either through the checkbox or
	 * by writing the shared preferences directly.
	 */
	private final String bypassKey = app.getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS);
	private ShadowSensorManager sensors;

	@Before
	public void setUp() {
		Utilities.resetCountryCode();
		sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
		// Registered so the service has an accelerometer to listen to.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The launcher's background loads are not run: no test here reads them, and one ending
		// after its test would post into the next.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
	}

	@After
	public void tearDown() {
		// Undoes the executor override from setUp so that it does not carry past this class's
		// tests.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Sends a broadcast as the system does and lets the receivers have it. */
	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An accelerometer reading of the given total acceleration in m/s². */
	private void shake(float acceleration) {
		// Values (0, 0, a) give a total acceleration of exactly a, since the x and y parts are
		// zero.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, acceleration}).build());
	}

	@Test
	public void bypassPreferenceRunsTheServiceThatBringsTheLauncherOverTheLockScreen() {
		// Checking the box runs the preference's change handling, which records the service start
		// read next.
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference bypass = (CheckBoxPreference) preferences.findPreference(bypassKey);
		bypass.setChecked(true);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(RSSActivityScreenOnService.class.getName(), start.getComponent().getClassName());
		// Runs the service with the recorded intent so its receivers and sensor listener are in
		// place before the broadcasts.
		Robolectric.buildService(RSSActivityScreenOnService.class, start).create().startCommand(0, 1);

		broadcast(Intent.ACTION_SCREEN_ON);
		// 30 less gravity is about 20.2, which is enough under the default intensity setting to
		// start the launcher.
		shake(30);
		Intent launcher = shadowOf(app).getNextStartedActivity();
		assertEquals(RssActivity.class.getName(), launcher.getComponent().getClassName());
		// An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The launcher started with the preference on shows over the lock screen.
		RssActivity activity = Robolectric.buildActivity(RssActivity.class, launcher).setup().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

		bypass.setChecked(false);
		// Unchecking the box stops the same service.
		assertEquals(RSSActivityScreenOnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheServiceOnlyWithThePreferenceOn() {
		// commit writes synchronously, so the receiver reads the new value straight away.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(bypassKey, false).commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(app).getNextStartedService());

		// With the preference on, the receiver is called directly with a context that refuses
		// plain service starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(bypassKey, true).commit();
		// At boot the app is in the background, where Android 8 and later refuse to start a plain service.
		new RSSReaderAlarmReceiver().onReceive(new ContextWrapper(app) {
			// Throws as Android 8 and later do for background starts. Any other call, including a
			// foreground start, goes on to the application, where the start is recorded.
			@Override
			public ComponentName startService(Intent service) {
				throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
			}
		}, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(RSSActivityScreenOnService.class.getName(), start.getComponent().getClassName());
		// A foreground start must be followed by the service going to the foreground.
		RSSActivityScreenOnService service = Robolectric.buildService(RSSActivityScreenOnService.class, start).create().get();
		// getLastForegroundNotification is non-null only once the service has called
		// startForeground, which here happened during create.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void onlyAHardEnoughShakeWhileTheLockScreenShowsStartsTheLauncher() {
		// Stored as a string, as the setting holds it, which makes the threshold 20 m/s².
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.PREF_LSB_SHAKE_INTENSITY), "20").commit();
		// Started without an intent, and no screen-on has been sent yet.
		Robolectric.buildService(RSSActivityScreenOnService.class).create().startCommand(0, 1);

		shake(40); // screen off: nothing listens
		broadcast(Intent.ACTION_SCREEN_ON);
		shake(25); // 25 - 9.8 is under the threshold of 20
		assertNull(shadowOf(app).getNextStartedActivity());
		broadcast(Intent.ACTION_USER_PRESENT); // unlocked: listening ends
		shake(40);
		assertNull(shadowOf(app).getNextStartedActivity());

		broadcast(Intent.ACTION_SCREEN_ON);
		shake(40);
		shake(40); // one shake, one start
		// 40 less gravity is about 30.2, over 20. getNextStartedActivity consumes each start it
		// returns, so the null after it shows that the second shake started nothing.
		assertEquals(RssActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
