package net.dravedex.android.newshog.service;

import static net.dravedex.android.newshog.service.RSSReaderServiceTest.TOP_NEWS;
import static net.dravedex.android.newshog.service.RSSReaderServiceTest.runTasks;
import static net.dravedex.android.newshog.service.RSSReaderServiceTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServers;

/** The refresh alarm and boot broadcasts, through the manifest's receiver, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderAlarmReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		Utilities.resetCountryCode();
		// Drops tasks queued by an earlier test so runTasks runs only this test's tasks.
		RSSReaderServiceTest.TASKS.clear();
		// Background tasks are queued rather than run, so each test decides when they run.
		ShadowPausedAsyncTask.overrideExecutor(RSSReaderServiceTest.TASKS::add);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private void setPref(int key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(app.getString(key), (Boolean) value);
		} else {
			editor.putString(app.getString(key), (String) value);
		}
		editor.commit();
	}

	/** Runs a service that the app started, as the system does. */
	private static <T extends android.app.Service> ServiceController<T> runStarted(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	@Test
	public void bootRearmsTheRefreshAlarmOnlyWhenAutoUpdateIsOn() {
		// The stored value 3 means hours, so the alarm repeats every 3 × 60 × 60 × 1000 =
		// 10,800,000 ms.
		setPref(R.string.PREF_UPDATE_FREQ, "3");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm counts from boot and wakes the device when it fires.
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(3 * 60 * 60 * 1000L, alarm.interval);
		assertEquals(RSSReaderAlarmReceiver.ACTION_REFRESH_ARTICLES_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());

		setPref(R.string.PREF_ENABLE_AUTO_UPDATE, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextScheduledAlarm removed the earlier alarm from the list, so null here means this
		// boot set no alarm.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void refreshAlarmRefreshesAllChannelsAndNotifiesWithPlaySaveAndShare() throws Exception {
		setPref(R.string.PREF_ENABLE_NOTIFICATIONS, true);
		app.sendBroadcast(new Intent(RSSReaderAlarmReceiver.ACTION_REFRESH_ARTICLES_ALARM));
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<RSSReaderService> refresh = runStarted(RSSReaderService.class);
		// Without idling past the delay, runTasks would find no fetch queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // alarm starts wait 10 s
		runTasks();
		assertTrue(shadowOf(refresh.get()).isStoppedBySelf());
		refresh.destroy();

		assertEquals(TOP_NEWS, titles("top news"));
		for (String channel : new String[] { "world", "business", "technology", "sports" }) {
			assertEquals(channel, 3, titles(channel).size());
		}
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(notifications).getNotification(RSSReaderService.NOTIFICATION_ID);
		String title = notification.extras.getString(Notification.EXTRA_TEXT);
		Cursor c = app.getContentResolver().query(RSSReaderProvider.CONTENT_URI, null,
				RSSReaderProvider.KEY_TITLE + " = ?", new String[] { title }, null);
		assertTrue(c.moveToFirst());
		long articleId = c.getLong(1);
		// Only the start of the link is fixed, so the share text is checked only up to that point.
		String shareText = title + " - " + c.getString(3) + "\nhttp://tinyurl.com/";
		c.close();
		assertEquals(3, notification.actions.length);
		assertEquals("Play", notification.actions[0].title);
		assertEquals("Save", notification.actions[1].title);
		assertEquals("Share", notification.actions[2].title);

		Intent play = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		assertEquals(RSSTextToSpeechService.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra(RSSTextToSpeechService.ISTTSFORARTICLE, false));
		assertEquals(articleId, play.getLongExtra(RSSTextToSpeechService.TTSFORARTICLEID, 0));

		// Save marks the article as saved and removes the notification.
		notification.actions[1].actionIntent.send();
		runStarted(WearNotificationService.class);
		// "[1]" means exactly one row has this article id, and it is saved.
		assertEquals("[1]", valuesWhere(RSSReaderProvider.KEY_ARTICLEID + " = " + articleId, RSSReaderProvider.KEY_ISSAVED));
		assertNull(shadowOf(notifications).getNotification(RSSReaderService.NOTIFICATION_ID));

		notification.actions[2].actionIntent.send();
		runStarted(WearNotificationService.class);
		// The share text is built in a background task, and the chooser is started only after that
		// task has run.
		runTasks();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(shareText));
		assertTrue(text, text.endsWith("\nshared via www.feedreader.example"));
	}

	@Test
	public void wifiOnlyAlarmRefreshOffWifiStopsTheServiceWithoutRefreshing() {
		// This test has no wifi connection, so a wifi-only refresh must stop without fetching
		// anything.
		setPref(R.string.PREF_UPDATE_WIFI, true);
		app.sendBroadcast(new Intent(RSSReaderAlarmReceiver.ACTION_REFRESH_ARTICLES_ALARM));
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<RSSReaderService> refresh = runStarted(RSSReaderService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		runTasks();
		assertTrue(shadowOf(refresh.get()).isStoppedBySelf());
		assertTrue(titles("top news").isEmpty());
	}

	private static String valuesWhere(String where, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RSSReaderProvider.CONTENT_URI,
				null, where, null, null);
		StringBuilder values = new StringBuilder("[");
		while (c.moveToNext()) {
			// Adds a separator only once something follows the opening "[", giving "[a, b]".
			values.append(values.length() > 1 ? ", " : "").append(c.getString(c.getColumnIndexOrThrow(column)));
		}
		c.close();
		return values.append("]").toString();
	}
}
