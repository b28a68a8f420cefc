package net.dravedex.android.newshog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.mopub.nativeads.MoPubAdAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dravedex.android.newshog.util.RssListAdapter;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppConfig;
import standin.StandInServers;

/** The launcher's remote config read through the config stand-in, and the ad paths it opens through the ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RssActivityConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Utilities keeps config values in statics and MISCSAVEDPREFS keeps them on disk, so setUp
	 * resets both before each test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences miscPrefs = app.getSharedPreferences(RssActivity.MISCSAVEDPREFS, Context.MODE_PRIVATE);
	/**
	 * Every screen a test opens is added here so tearDown can close it. A screen the test closes
	 * itself must be removed first.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		// Clears a country code picked up by an earlier test so it does not carry into this one.
		Utilities.resetCountryCode();
		// The config values the tests look at, back at the code's defaults (Utilities keeps them in statics).
		Utilities.setAdNetworkNm(0);
		Utilities.setAdFrequency(0);
		Utilities.setAdOnPlayStr(0, app);
		Utilities.setInNetworkNm(0, app);
		// The interval is in minutes. The last test counts a show 29 minutes ago as inside an
		// interval of 30.
		Utilities.setInterAdIntr(30, app);
		// Clears config that an earlier test's launch stored, so the next launcher starts from the
		// defaults.
		miscPrefs.edit().clear().commit();
	}

	@After
	public void tearDown() {
		// Pausing every screen takes the shared banner view off; the launcher's destroy then releases it.
		for (ActivityController<?> screen : screens) {
			screen.pause();
		}
		// This is a separate loop so that no screen is destroyed while another still holds the
		// shared banner.
		for (ActivityController<?> screen : screens) {
			screen.stop().destroy();
		}
		// configFile is static, so the path serve() changed is set back for the next test.
		AppConfig.configFile = "stubs/config.txt";
	}

	/**
	 * Writes one config, as KEY TAB VALUE lines, to a temporary file and points the config read at
	 * it.
	 */
	private void serve(String config) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
		AppConfig.configFile = file.getAbsolutePath();
	}

	private <T extends ActivityController<?>> T track(T screen) {
		screens.add(screen);
		return screen;
	}

	private ActivityController<RssActivity> launch() {
		return track(Robolectric.buildActivity(RssActivity.class).setup());
	}

	/**
	 * The broadcast list keeps every intent since it was last cleared, so a CONFIGUPDATED from an
	 * earlier launch also counts. Returns false after the 10000 limit so the assert fails instead
	 * of hanging.
	 */
	private boolean configUpdated() throws Exception {
		return TestArticles.runUntil(() -> {
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if (intent.getAction().equals(RssActivity.CONFIGUPDATED)) {
					return true;
				}
			}
			return false;
		}, 10000);
	}

	/** A launch that reads the config and closes, leaving what it stored in MISCSAVEDPREFS. */
	private void storeByEarlierLaunch(String config) throws Exception {
		serve(config);
		ActivityController<RssActivity> earlier = launch();
		assertTrue(configUpdated());
		// This launch is closed here, so tearDown must not close it again.
		screens.remove(earlier);
		earlier.pause().stop().destroy();
		// Cleared so the next launch's started services and broadcasts are the only ones seen.
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearBroadcastIntents();
	}

	private LinearLayout banner(ActivityController<?> screen) {
		return (LinearLayout) screen.get().findViewById(R.id.bannerAdView);
	}

	@Test
	public void configIsStoredAndBroadcastAndTheArticleScreenPlacesTheBanner() throws Exception {
		serve("ADNETWORKNM\t1\nADONPLAYSTR\t1\nINTERADINTR\t45\nMOPUBADENAB\t1\n");
		TestArticles.insert("top news", 501, "Harbour bridge reopens", 1000);
		Intent open = new Intent(app, ArticleViewActivity.class).putExtra("LOADEDARTICLES", new long[] {501});
		ActivityController<ArticleViewActivity> article = track(Robolectric.buildActivity(ArticleViewActivity.class, open).setup());
		// The launcher behind the article screen: running, its window not shown, so its own banner is not placed.
		ActivityController<RssActivity> launcher = track(Robolectric.buildActivity(RssActivity.class).create().start().resume());

		assertTrue(configUpdated());
		assertEquals(1, Utilities.getAdNetworkNm());
		// The true and false reads both give the new value.
		assertEquals(1, Utilities.getAdOnPlayStr(false, app));
		assertEquals(1, Utilities.getAdOnPlayStr(true, app));
		assertEquals(45, Utilities.getInterAdIntr(false, app));
		assertEquals(45, Utilities.getInterAdIntr(true, app));
		assertEquals(1, Utilities.getMoPubAdEnab(app));
		// The article screen's ConfigUpdatedReceiver asked for the banner with the new values.
		assertTrue(banner(article).getChildAt(0) instanceof AdView);
		// The launcher was never made visible, so its banner stays empty.
		assertEquals(0, banner(launcher).getChildCount());
	}

	@Test
	public void configLinesFollowTheParserRules() throws Exception {
		// Keys without regard to case, an unknown key skipped, tokens after the value ignored; the line
		// whose value is no number ends the read: what came before stays, what follows is not stored.
		serve("adnetworknm\t1\nADVERTCOLOR\t7\nADFREQUENCY\t40\textra\nINTONLAUNCH\tsoon\nINNETWORKNM\t1\n");
		TestArticles.insert("top news", 502, "Ferry timetable changes", 1000);
		ActivityController<RssActivity> launcher = launch();

		assertTrue(configUpdated());
		// The lower-case key still took effect.
		assertEquals(1, Utilities.getAdNetworkNm());
		// The value is 40; the trailing "extra" is ignored.
		assertEquals(40, Utilities.getAdFrequency());
		// The read ended at "soon", so INTONLAUNCH keeps its default 0.
		assertEquals(0, Utilities.getIntOnLaunch(true, app));
		// The line after the bad one is neither applied nor stored.
		assertEquals(0, Utilities.getInNetworkNm(false, app));
		assertFalse(miscPrefs.contains("INNETWORKNM"));
		// The launcher goes on: its articles load.
		ListView list = (ListView) launcher.get().findViewById(R.id.listView1);
		// A config read that stopped early does not keep the article list from loading.
		assertTrue(TestArticles.runUntil(() -> list.getAdapter().getCount() == 1, 10000));
	}

	@Test
	public void configIsReadWhenTheNetworkComesBack() throws Exception {
		serve("ADFREQUENCY\t25\n");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the test can go back online later.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launch();
		// The condition is never true; this only runs the loopers for 500 so a config read would
		// have time to happen.
		TestArticles.runUntil(() -> false, 500);
		// While offline, no config is read and nothing is broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// The connectivity broadcast is what sets off the retried read.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertTrue(configUpdated());
		assertEquals(25, Utilities.getAdFrequency());
	}

	@Test
	public void launchInterstitialNoFillThenArticlesLoadAndRefresh() throws Exception {
		// All the interstitial switches are on and the interval is 0, so the interval never holds
		// the interstitial back.
		storeByEarlierLaunch("INNETWORKNM\t1\nINTONLAUNCH\t1\nADONPLAYSTR\t1\nINTERADINTR\t0\n");
		TestArticles.insert("top news", 503, "Market opens higher", 1000);

		ActivityController<RssActivity> launcher = track(Robolectric.buildActivity(RssActivity.class).create());
		// The interstitial is asked for; loading and refreshing wait for its answer.
		assertNull(shadowOf(app).getNextStartedService());
		launcher.start().postCreate(null).resume().visible();
		// The stand-in's no-fill has arrived on the main thread: the plain launch's load and refresh follow.
		Intent refresh = shadowOf(app).getNextStartedService();
		assertNotNull(refresh);
		assertEquals("top news", refresh.getStringExtra(RssActivity.CHANNELNAME));
		ListView list = (ListView) launcher.get().findViewById(R.id.listView1);
		assertTrue(TestArticles.runUntil(() -> list.getAdapter().getCount() == 1, 10000));
		// The six-second fallback finds the work done and does not refresh again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void withTheSwitchesOffOrTheIntervalNotPassedTheLaunchRefreshesAtOnce() throws Exception {
		// The shipped config: ads off, the launcher as before.
		ActivityController<RssActivity> launcher = track(Robolectric.buildActivity(RssActivity.class).create());
		// With ads off, create() starts the refresh at once instead of waiting for an
		// interstitial.
		assertNotNull(shadowOf(app).getNextStartedService());
		launcher.start().postCreate(null).resume().visible();
		assertTrue(configUpdated());
		assertEquals(0, banner(launcher).getChildCount());
		// MOPUBADENAB is off, so the rows are not wrapped.
		assertSame(RssListAdapter.class, ((ListView) launcher.get().findViewById(R.id.listView1)).getAdapter().getClass());

		// The switches are on, but the last show was 29 minutes ago against a 30-minute interval.
		// The interval has not passed, so create() refreshes at once.
		miscPrefs.edit().putInt("INNETWORKNM", 1).putInt("INTONLAUNCH", 1).putInt("ADONPLAYSTR", 1)
				.putInt("INTERADINTR", 30).putLong("INTERSTITIALSHOWNTIME", System.currentTimeMillis() - 29 * 60 * 1000).commit();
		track(Robolectric.buildActivity(RssActivity.class).create());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bannerIsPlacedAndFollowsTheScreen() throws Exception {
		serve("ADNETWORKNM\t1\nADONPLAYSTR\t1\n");
		ActivityController<RssActivity> launcher = launch();
		assertTrue(configUpdated());
		assertTrue(banner(launcher).getChildAt(0) instanceof AdView);

		// Pausing takes the banner off and resuming puts it back.
		launcher.pause();
		assertEquals(0, banner(launcher).getChildCount());
		launcher.resume();
		assertTrue(banner(launcher).getChildAt(0) instanceof AdView);
	}

	@Test
	public void nativeAdAdapterWrapsTheRows() throws Exception {
		// Stored beforehand: the adapter is already asserted right after this launch, before this
		// launch's own config read is awaited.
		storeByEarlierLaunch("MOPUBADENAB\t1\n");
		TestArticles.insert("top news", 504, "Rail strike ends", 1000);
		ActivityController<RssActivity> launcher = launch();

		ListView list = (ListView) launcher.get().findViewById(R.id.listView1);
		assertTrue(list.getAdapter() instanceof MoPubAdAdapter);
		assertTrue(TestArticles.runUntil(() -> list.getAdapter().getCount() == 1, 10000));
		TextView headline = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textHeadline);
		assertEquals("Rail strike ends", headline.getText().toString());
		// A tap on the row opens that article.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ArticleViewActivity.class.getName(), opened.getComponent().getClassName());
		// CURRENTARTICLE is an index into LOADEDARTICLES and must point at 504.
		assertEquals(504, opened.getLongArrayExtra("LOADEDARTICLES")[opened.getIntExtra("CURRENTARTICLE", -1)]);
	}
}
