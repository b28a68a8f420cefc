/*
 * Checks what the settings screen changes. A new layout restarts the launcher, toggles start or
 * stop the screen-on service and set or cancel the refresh alarm, and a new edition filters the
 * current channels. Every edition offered must have its preferences and assets. tap finds a
 * preference row by key in the screen's list adapter and clicks it, then can pick an entry from
 * the list dialog that a list preference opens. Each tap idles the main looper so listeners and
 * dialogs have run before the test asserts.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

import net.dravedex.android.newshog.service.RSSActivityScreenOnService;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void usEdition() {
		Utilities.resetCountryCode();
	}

	/** Taps the row of a preference on the screen; a list preference then picks the entry at choice. */
	private static void tap(PreferenceActivity screen, int key, int choice) {
		// Scans every adapter item for the key and clicks the matching position. With no match
		// nothing is clicked, and the test then fails on the missing effect.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (screen.getString(key).equals(((Preference) adapter.getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		// A negative choice means the preference is a plain toggle with no dialog.
		if (choice >= 0) {
			// Idling first makes sure the list dialog exists before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
			entries.performItemClick(entries.getChildAt(choice), choice, choice);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void aNewLayoutRestartsTheLauncherWithItOnLeaving() {
		ActivityController<RssActivity> launcher = Robolectric.buildActivity(RssActivity.class).setup();
		Preferences screen = Robolectric.buildActivity(Preferences.class,
				UserActions.fromLauncherMenu(launcher.get(), "Preferences")).setup().get();
		// Entry 2 of the layout list stores sgrid, as the next assertion shows.
		tap(screen, R.string.PREF_MAIN_LAYOUT_OPTION, 2);
		assertEquals("sgrid", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.PREF_MAIN_LAYOUT_OPTION), null));

		// Leaving finishes the screen and shows a toast. The restart intent appears only after a
		// second of main looper time is idled, so it is posted with a delay.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals("Restarting NewsHog for changes to take effect...", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra(Preferences.ISRESTART, false));

		// Delivering the restart intent to the running launcher makes it finish and start a new
		// launcher, which shows the staggered grid.
		launcher.newIntent(restart);
		assertTrue(launcher.get().isFinishing());
		RssActivity restarted = Robolectric.buildActivity(RssActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertNotNull(restarted.findViewById(R.id.sGridView1));
	}

	@Test
	public void lockScreenOptionRunsTheScreenOnServiceAndAutoUpdateTheRefreshAlarm() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		// The first tap turns the option on and starts the service; the second turns it off and
		// stops it.
		tap(screen, R.string.PREF_ENABLE_LOCKSCREEN_BYPASS, -1);
		assertEquals(RSSActivityScreenOnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		tap(screen, R.string.PREF_ENABLE_LOCKSCREEN_BYPASS, -1);
		assertEquals(RSSActivityScreenOnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// After the first tap no alarm is set. The second arms one repeating alarm every 6 hours,
		// 6*60*60*1000 = 21600000 ms, and the third cancels it again.
		tap(screen, R.string.PREF_ENABLE_AUTO_UPDATE, -1);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		tap(screen, R.string.PREF_ENABLE_AUTO_UPDATE, -1);
		List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
		assertEquals(1, armed.size());
		assertEquals(6 * 60 * 60 * 1000L, armed.get(0).getIntervalMs());
		assertEquals("net.dravedex.android.newshog.ACTION_REFRESH_ARTCILES_ALARM",
				shadowOf(armed.get(0).operation).getSavedIntent().getAction());
		tap(screen, R.string.PREF_ENABLE_AUTO_UPDATE, -1);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void anotherEditionKeepsOnlyItsChannelsAmongTheCurrentOnes() throws Exception {
		// The DE edition keeps top news and science and drops nation and my state, and the type
		// file is cut to match.
		ChannelListActivityTest.write(ChannelListActivity.CURRCHANNELSFILE, "nation\ntop news\nmy state\nscience\n");
		ChannelListActivityTest.write(ChannelListActivity.CURRCHNLTYPEFILE, "0\n0\n0\n0\n");
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		// Manual region is switched on before the country is picked; entry 2 of the country list
		// stores DE.
		tap(screen, R.string.PREF_MANUAL_GNEWS_REGIONAL, -1);
		tap(screen, R.string.PREF_COUNTRY_CODE_ISO, 2);

		assertEquals("DE", Utilities.getCountryCodeISO());
		assertEquals("top news\nscience\n", ChannelListActivityTest.read(ChannelListActivity.CURRCHANNELSFILE));
		assertEquals("0\n0\n", ChannelListActivityTest.read(ChannelListActivity.CURRCHNLTYPEFILE));
	}

	/** Every edition the screen offers opens its preferences, and has channels, each with a feed, and a flag. */
	@Test
	public void everyEditionOnTheScreenHasItsPreferencesChannelsFeedsAndFlag() throws Exception {
		// Manual region lets each ISO value decide the edition. The channel hint is off so no
		// dialog covers the channel screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREF_MANUAL_GNEWS_REGIONAL), true).commit();
		app.getSharedPreferences("MISCSAVEDPREFS", 0).edit().putBoolean(ChannelListActivity.ISSHOWCUSTOMCHANNELHELP, false).commit();
		// For each ISO value offered, the edition is reset and recomputed, then both screens are
		// opened under it.
		for (String iso : app.getResources().getStringArray(R.array.country_values)) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.PREF_COUNTRY_CODE_ISO), iso).commit();
			Utilities.resetCountryCode();
			Utilities.setCountryCodeAndChannels(app);
			Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
			assertEquals(iso, Utilities.getCountryCodeISO());
			assertNotNull(screen.findPreference(app.getString(R.string.PREF_LOCKSCREEN_BYPASS)));

			ChannelListActivity channels = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
			assertNotNull(iso, ((ImageView) channels.findViewById(R.id.ivEdition)).getDrawable());
			ListView list = (ListView) channels.findViewById(R.id.listView2);
			// Each edition must show at least four channel rows.
			assertTrue(iso, list.getCount() >= 4);
			// Asset folders are keyed by the Google code, not the ISO one. Each line of
			// channellist.txt starts with a channel name. Its feed file is that name with spaces
			// removed plus .txt, so top news gives topnews.txt, and the file's first line must be
			// an http URL.
			BufferedReader names = new BufferedReader(new InputStreamReader(app.getAssets().open("feeds/" + Utilities.getCountryCodeGoogle() + "/channellist.txt")));
			for (String line; (line = names.readLine()) != null;) {
				String feeds = new BufferedReader(new InputStreamReader(app.getAssets().open("feeds/" + Utilities.getCountryCodeGoogle() + "/"
						+ line.split("\t")[0].replace(" ", "") + ".txt"))).readLine();
				assertTrue(line, feeds.startsWith("http://"));
			}
		}
	}
}
