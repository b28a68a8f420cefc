/*
 * Covers the ways RSSTextToSpeechService is started and the controls that act on it while it
 * reads. Starts come from a channel, a single article, the saved, liked or search lists, or a
 * daily alarm set in the launcher. Controls come from the notification's Play, Pause and Stop
 * actions, a second start, shakes and phone calls, and a missing voice leads to an install
 * request. start() builds the service, completes the engine's setup and keeps the newest engine's
 * shadow in tts, so the assertions that follow read what that engine spoke. Articles are inserted
 * with TestArticles and changed one column at a time with set().
 */
package net.dravedex.android.newshog.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dravedex.android.newshog.MiscListViewActivity;
import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.RssActivity;
import net.dravedex.android.newshog.TestArticles;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The engine is Robolectric's: it records what is spoken and reports each utterance with an id
 * done when the main looper runs. Starts, and the service's end, that come while speech is still
 * queued are handed to onStartCommand and onDestroy directly, since the service controller would
 * first run the whole queue.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSTextToSpeechServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<RSSTextToSpeechService> controller;
	private ShadowTextToSpeech tts;

	@Before
	public void setUp() {
		Utilities.resetCountryCode();
		// Makes English available to the engine; the last test's ShadowTextToSpeech.reset() clears
		// this, which is how it leaves no voice data.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
		// An accelerometer for the service's shake listener; shake() sends readings to it.
		shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Runs the service with the start intent and lets the engine finish initializing. */
	private void start(Intent intent) {
		// Each call builds a new service and engine, so afterwards tts holds only what the newest
		// engine spoke.
		controller = Robolectric.buildService(RSSTextToSpeechService.class, intent).create().startCommand(0, 1);
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Hands SUCCESS to the init listener the service gave its engine, completing the engine's
		// setup.
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		tts = shadowOf(engine);
	}

	private Intent channelStart(String channel) {
		// A launcher-style start naming the channel to read first.
		return new Intent(app, RSSTextToSpeechService.class).putExtra(RssActivity.CHANNELNAME, channel);
	}

	/** What was spoken from the given index on. */
	private List<String> spokenFrom(int from) {
		List<String> spoken = tts.getSpokenTextList();
		// A view from the given index on; tests take the list's size before an action and read
		// what was spoken after it.
		return spoken.subList(from, spoken.size());
	}

	private void shake() {
		// 30 m/s² on one axis, hard enough for the service to count a shake in these tests.
		shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 30}).build());
	}

	/**
	 * Updates one column, stored as the value's string form, for the rows with that articleId.
	 */
	private static void set(long articleId, String column, Object value) {
		ContentValues values = new ContentValues();
		values.put(column, value.toString());
		RuntimeEnvironment.getApplication().getContentResolver().update(RSSReaderProvider.CONTENT_URI, values, "articleId = ?", new String[] {String.valueOf(articleId)});
	}

	@Test
	public void launcherStartReadsTitlesAndSourcesChannelAfterChannel() {
		TestArticles.insert("technology", 1, "Chips get smaller", 200);
		TestArticles.insert("technology", 2, "Robots learn to walk", 300);
		TestArticles.insert("world", 3, "Summit opens", 100);

		start(channelStart("technology"));
		// Idling delivers each utterance-done report, so the reading runs to its end here. Within
		// a channel, articles go newest first, Robots (300) before Chips (200), each read as
		// title, " - ", source and "..".
		shadowOf(Looper.getMainLooper()).idle();

		// From the started channel on, wrapping round the current channels, until it comes back.
		assertEquals(Arrays.asList("starting technology channel", "Robots learn to walk - Daily Wire 2..", "Chips get smaller - Daily Wire 1..",
				"end of technology channel reached", "starting sports channel", "end of sports channel reached",
				"starting top news channel", "end of top news channel reached", "starting world channel", "Summit opens - Daily Wire 3..",
				"end of world channel reached", "starting business channel", "end of business channel reached"), tts.getSpokenTextList());
		// Coming back round to the started channel ends the reading, and the service stops itself.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void articleStartReadsThatArticleInFullThenStops() {
		TestArticles.insert("world", 7, "Summit opens", 100);
		TestArticles.insert("world", 8, "Other story", 200);
		set(7, RSSReaderProvider.KEY_DESCRIPTION, "<p>Leaders <b>met</b> today. Talks go on</p>");

		// The description's tags are dropped and the text is split at its full stop into "Leaders
		// met today" and " Talks go on". The leading space is kept and ".." is added to the last
		// part; article 8 is not read.
		start(new Intent(app, RSSTextToSpeechService.class).putExtra(RSSTextToSpeechService.ISTTSFORARTICLE, true)
				.putExtra(RSSTextToSpeechService.TTSFORARTICLEID, 7L));
		assertEquals(Arrays.asList("Summit opens - Daily Wire 7..", "reading full article..", "Leaders met today", " Talks go on.."), tts.getSpokenTextList());
		// Until the looper delivers the done reports, the service keeps running; after that it
		// stops itself.
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void listStartsReadTheSavedLikedOrFoundArticles() {
		TestArticles.insert("world", 1, "Saved story", 100);
		TestArticles.insert("sports", 2, "Liked match report", 200);
		TestArticles.insert("business", 3, "Markets rally", 300);
		set(1, RSSReaderProvider.KEY_ISSAVED, 1);
		set(2, RSSReaderProvider.KEY_ISLIKED, 1);

		// Type 0 reads only the saved articles, here the saved world story.
		start(new Intent(app, RSSTextToSpeechService.class).putExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, true)
				.putExtra(MiscListViewActivity.MISCLISTVIEWTYPE, 0));
		assertEquals(Arrays.asList("Saved story - Daily Wire 1.."), tts.getSpokenTextList());

		// Type 2 reads the articles the search string matches: "rally" finds the business story.
		start(new Intent(app, RSSTextToSpeechService.class).putExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, true)
				.putExtra(MiscListViewActivity.MISCLISTVIEWTYPE, 2).putExtra(MiscListViewActivity.MISCLISTSEARCHSTRING, "rally"));
		assertEquals(Arrays.asList("Markets rally - Daily Wire 3.."), tts.getSpokenTextList());

		// Liked articles are read in full when the preference says so.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREF_LIKE_FOR_FULLARTICLE), true).commit();
		start(new Intent(app, RSSTextToSpeechService.class).putExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, true)
				.putExtra(MiscListViewActivity.MISCLISTVIEWTYPE, 1));
		// Type 1 reads the liked article, then, with the preference on, its description as
		// TestArticles stored it.
		assertEquals(Arrays.asList("Liked match report - Daily Wire 2..", "reading full article..", "Description of Liked match report.."),
				tts.getSpokenTextList());
	}

	@Test
	public void notificationPlayPauseAndStop() throws Exception {
		TestArticles.insert("technology", 1, "Chips get smaller", 200);
		start(channelStart("technology"));
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Notification playing = shadowOf(notifications).getNotification(RSSTextToSpeechService.NOTIFICATION_ID_TTS);
		// The notification shows the title being read.
		assertEquals("Chips get smaller", playing.extras.getString(Notification.EXTRA_TEXT));

		playing.actions[1].actionIntent.send(); // Pause
		// Each action's PendingIntent records a service start, which is delivered by hand with
		// start ids 2, 3 and 4 in turn.
		controller.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertTrue(tts.isStopped());

		int before = tts.getSpokenTextList().size();
		playing.actions[0].actionIntent.send(); // Play
		controller.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		// Play announces that it is resuming and reads the channel's article again.
		assertEquals(Arrays.asList("resuming technology channel", "Chips get smaller - Daily Wire 1..", "end of technology channel reached"),
				spokenFrom(before));

		playing.actions[2].actionIntent.send(); // Stop
		controller.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
		// Stop shuts the engine down, stops the service and removes the notification.
		assertTrue(tts.isShutdown());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertNull(shadowOf(notifications).getNotification(RSSTextToSpeechService.NOTIFICATION_ID_TTS));
	}

	@Test
	public void secondStartStopsTheReading() {
		TestArticles.insert("technology", 1, "Chips get smaller", 200);
		start(channelStart("technology"));
		// A second channel start while reading ends both the reading and the service rather than
		// restarting the reading.
		controller.get().onStartCommand(channelStart("technology"), 0, 2);
		assertTrue(tts.isShutdown());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void shakePausesAndShakeResumes() {
		TestArticles.insert("world", 1, "Saved story", 100);
		set(1, RSSReaderProvider.KEY_ISSAVED, 1);
		// No list type is given, and the saved story is what gets read, as with type 0.
		start(new Intent(app, RSSTextToSpeechService.class).putExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, true));

		shake();
		// The first shake pauses the reading.
		assertTrue(tts.isStopped());
		int before = tts.getSpokenTextList().size();
		shake(); // within 3 seconds of the last: ignored
		assertTrue(tts.isStopped());
		// Advancing 3 seconds takes the next shake past that window, and that shake resumes the
		// reading from the saved story.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		shake();
		assertEquals(Arrays.asList("Saved story - Daily Wire 1.."), spokenFrom(before));
	}

	@Test
	public void playFromTheNotificationAfterAShakePauseKeepsTheReadingPastThePauseTimeout() throws Exception {
		TestArticles.insert("world", 1, "Saved story", 100);
		set(1, RSSReaderProvider.KEY_ISSAVED, 1);
		start(new Intent(app, RSSTextToSpeechService.class).putExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, true));
		shake();
		// The paused reading's notification still carries the Play action.
		Notification playing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RSSTextToSpeechService.NOTIFICATION_ID_TTS);
		playing.actions[0].actionIntent.send(); // Play
		controller.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

		// Thirty-one minutes on, past the pause timeout named in the test, the engine is still up
		// and the service has not stopped itself.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(31));
		assertFalse(tts.isShutdown());
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void callPausesTheReadingAndItsEndResumesIt() {
		TestArticles.insert("technology", 1, "Chips get smaller", 200);
		start(channelStart("technology"));
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

		// A ringing call pauses the reading, and the call going idle resumes it with a resuming
		// announcement.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(tts.isStopped());
		int before = tts.getSpokenTextList().size();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("resuming technology channel", spokenFrom(before).get(0));

		// Once the service is gone, it no longer listens to calls.
		controller.get().onDestroy();
		// LISTEN_NONE means no phone-state events are requested any more.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
	}

	@Test
	public void alarmSetInTheLauncherReadsItsChannel() throws Exception {
		TestArticles.insert("top news", 1, "Morning headline", 100);
		RssActivity launcher = Robolectric.buildActivity(RssActivity.class).setup().get();
		// The alarm button opens a time dialog; setting hour 7 and pressing Set schedules a
		// repeating alarm.
		launcher.findViewById(R.id.ibAlarm).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TimePicker) dialog.findViewById(R.id.tpTTSAlarm)).setCurrentHour(7);
		dialog.findViewById(R.id.bSet).performClick();

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		alarm.operation.send(); // the alarm goes off
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do { // passing over the launcher's own refresh
			// Each call consumes one recorded start, so the loop reaches the speech service's
			// start after any others.
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(RSSTextToSpeechService.class.getName()));
		// The alarm's start reads the top news channel and its single article.
		start(started);
		assertEquals(Arrays.asList("starting top news channel", "Morning headline - Daily Wire 1..", "end of top news channel reached"),
				tts.getSpokenTextList());
	}

	@Test
	public void missingVoiceDataStopsTheServiceAndAsksToInstallIt() {
		ShadowTextToSpeech.reset();
		start(channelStart("top news"));
		assertEquals("Text to Speech Voice Data not available, please install it first", ShadowToast.getTextOfLatestToast());
		// The service asks for the voice data to be installed, stops itself and speaks nothing.
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(tts.getSpokenTextList().isEmpty());
	}
}
