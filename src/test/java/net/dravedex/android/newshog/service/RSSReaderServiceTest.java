/*
 * Drives news refreshes from RssActivity through RSSReaderService. The launcher or a channel
 * button records a service start, and runRefresh runs that service until it stops itself. The
 * assertions then read back the stored articles through the provider, plus the image files and the
 * refresh-time preferences. Every AsyncTask the app starts is captured in TASKS instead of
 * running, and runTasks alternates between the main looper and one queued task, so a test can also
 * take tasks one at a time to reach a state in the middle of a refresh. The static busy flags of
 * the service and the launcher are cleared before each test so no earlier test's value carries in.
 */
package net.dravedex.android.newshog.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.dravedex.android.newshog.ChannelListActivityTest;
import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.RssActivity;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.util.Article;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServers;

/** Refreshes started from the launcher, run against the stand-in feed servers. */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderServiceTest {

	/**
	 * The four top news titles, in the sorted order titles() returns.
	 */
	static final List<String> TOP_NEWS = Arrays.asList("Airport opens second runway after long delay",
			"City council approves new river bridge", "Schools add coding lessons for young pupils",
			"Storm brings heavy rain to the coast");

	/** The app's background tasks, run when the test says (runTasks), in the order they were started. */
	static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<Runnable>();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		Utilities.resetCountryCode();
		RSSReaderService.isRefreshing = false;
		RSSReaderService.isLoadingImages = false;
		RssActivity.isLoading = false;
		RssActivity.isCheckingImages = false;
		TASKS.clear();
		// Tasks are only queued here; nothing runs until runTasks or a test polls TASKS.
		ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Runs the main looper and the background tasks until neither has work left. */
	static void runTasks() {
		while (true) {
			// The looper goes first so that callbacks a finished task posted, and broadcasts, run
			// before the next task. A task may queue further tasks, so the loop ends only when a
			// pass finds the queue empty after idling.
			shadowOf(Looper.getMainLooper()).idle();
			Runnable task = TASKS.poll();
			if (task == null) {
				return;
			}
			task.run();
		}
	}

	/** Runs the refresh that the app started last, as the system does, until the service stops itself. */
	static Intent runRefresh() {
		// Takes the next start the shadow application recorded and consumes it, so a later call
		// sees the one after.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RSSReaderService.class.getName(), intent.getComponent().getClassName());
		ServiceController<RSSReaderService> service = Robolectric.buildService(RSSReaderService.class, intent)
				.create().startCommand(0, 1);
		// runTasks carries the whole refresh through, feeds and images, before the check that the
		// service stopped itself.
		runTasks();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroying the service runs its onDestroy before the test goes on.
		service.destroy();
		return intent;
	}

	/** The titles stored for a channel, sorted. */
	static List<String> titles(String channel) {
		// Titles come from a TreeSet, so they are sorted and two articles with the same title
		// appear once.
		return new ArrayList<String>(column(channel, RSSReaderProvider.KEY_TITLE));
	}

	/**
	 * Distinct values of one column for one channel, read as strings, so numeric ids sort as text;
	 * the callers here use the set only for membership and size.
	 */
	static TreeSet<String> column(String channel, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RSSReaderProvider.CONTENT_URI, null,
				RSSReaderProvider.KEY_CHANNELNAME + " = ?", new String[] { channel }, null);
		TreeSet<String> values = new TreeSet<String>();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndexOrThrow(column)));
		}
		c.close();
		return values;
	}

	/**
	 * The articles the launcher's list adapter holds, in list order.
	 */
	private static List<Article> shown(RssActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		List<Article> articles = new ArrayList<Article>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			articles.add((Article) list.getAdapter().getItem(i));
		}
		return articles;
	}

	@Test
	public void refreshButtonStoresNewItemsWithImagesAndTheScreenShowsThem() throws Exception {
		// setup and runTasks let the launcher open its first channel and finish its loads before
		// the refresh button is pressed.
		RssActivity screen = Robolectric.buildActivity(RssActivity.class).setup().get();
		runTasks();
		shadowOf(app).getNextStartedService(); // the refresh of the opened channel, left out here
		screen.findViewById(R.id.ibRefresh).performClick();
		// The button's start names the open channel, top news.
		assertEquals("top news", runRefresh().getStringExtra("CHANNELNAME"));

		assertEquals(TOP_NEWS, titles("top news"));
		Cursor c = app.getContentResolver().query(RSSReaderProvider.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			// Every stored article is marked as having an image, and a non-empty file named by
			// column 1's value plus ".jpg" exists in the files directory.
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow(RSSReaderProvider.KEY_HASIMAGE)));
			assertTrue(new File(app.getFilesDir(), c.getLong(1) + ".jpg").length() > 0);
		}
		c.close();
		// The refresh time is kept per channel name in the CHNLREFRESHTIME preferences.
		assertTrue(refreshTimes().getLong("top news", 0) > 0);
		List<Article> shown = shown(screen);
		// The list shows all four refreshed articles, each marked as having an image.
		assertEquals(TOP_NEWS.size(), shown.size());
		assertEquals("Airport opens second runway after long delay", shown.get(0).getTitle());
		for (Article article : shown) {
			assertEquals(1, article.getHasImage());
		}
	}

	private SharedPreferences refreshTimes() {
		return app.getSharedPreferences(RssActivity.CHNLREFRESHTIME, Context.MODE_PRIVATE);
	}

	@Test
	public void openedChannelRefreshesOnlyWhenNotRefreshedForAnHour() throws Exception {
		RssActivity screen = Robolectric.buildActivity(RssActivity.class).setup().get();
		runTasks();
		runRefresh();
		// Measured from now, world was refreshed 3,540,000 ms ago and business 3,660,000 ms ago,
		// just under and just over an hour of 3,600,000 ms.
		long now = refreshTimes().getLong("top news", 0);
		refreshTimes().edit().putLong("world", now - 59 * 60 * 1000).putLong("business", now - 61 * 60 * 1000).commit();

		// Channel buttons use the channel name's hashCode as their view id.
		screen.findViewById("world".hashCode()).performClick();
		runTasks();
		// World, 59 minutes old, starts no refresh; business, 61 minutes old, does.
		assertNull(shadowOf(app).getNextStartedService());
		screen.findViewById("business".hashCode()).performClick();
		assertEquals("business", shadowOf(app).getNextStartedService().getStringExtra("CHANNELNAME"));
	}

	@Test
	public void secondRefreshStoresOnlyItemsNotStoredBefore() throws Exception {
		RssActivity screen = Robolectric.buildActivity(RssActivity.class).setup().get();
		runTasks();
		runRefresh();
		// Deleting one stored article makes it new to the next refresh, which must add just that
		// one and keep the other rows with their ids.
		app.getContentResolver().delete(RSSReaderProvider.CONTENT_URI, RSSReaderProvider.KEY_TITLE + " = ?",
				new String[] { "Storm brings heavy rain to the coast" });
		TreeSet<String> before = column("top news", RSSReaderProvider.KEY_ID);

		screen.findViewById(R.id.ibRefresh).performClick();
		runRefresh();
		TreeSet<String> after = column("top news", RSSReaderProvider.KEY_ID);
		assertEquals(TOP_NEWS, titles("top news"));
		assertTrue(after.containsAll(before));
		// Three ids before, four after.
		assertEquals(before.size() + 1, after.size());
	}

	@Test
	public void keywordAndGeoChannelsRefreshThroughTheSearchAndGeoFeeds() throws Exception {
		// Two channels and, line for line, their types; going by the test name, solar is the
		// keyword channel and Texas the geo one.
		ChannelListActivityTest.write("currentchannels.txt", "solar\nTexas\n");
		ChannelListActivityTest.write("currchanneltype.txt", "1\n2\n");
		RssActivity screen = Robolectric.buildActivity(RssActivity.class).setup().get();
		runTasks();
		// The first channel, solar, is opened and refreshed on launch; Texas is refreshed after
		// its button is clicked.
		assertEquals("solar", runRefresh().getStringExtra("CHANNELNAME"));
		screen.findViewById("Texas".hashCode()).performClick();
		assertEquals("Texas", runRefresh().getStringExtra("CHANNELNAME"));

		assertEquals(Arrays.asList("Carmaker to build battery plant", "Solar panels get cheaper and more efficient",
				"Telescope spots water vapour on distant planet", "Texas opens new solar farm"), titles("solar"));
		// The solar farm story names Texas too, but it is stored already.
		assertEquals(Arrays.asList("Airport opens second runway after long delay"), titles("Texas"));
		// Google titles end in " - Source": the source becomes the feed name; the link is what follows url=.
		assertEquals("[World Wire Top Stories]", column("Texas", RSSReaderProvider.KEY_FEEDNAME).toString());
		assertEquals("[http://rss.worldwire.example/story/topstories-3.html]",
				column("Texas", RSSReaderProvider.KEY_URL).toString());
		// The description keeps Google's "via Google News" credit at its end.
		assertTrue(column("Texas", RSSReaderProvider.KEY_DESCRIPTION).first().endsWith("via Google News</A></P>"));
		// The Texas article is marked as having an image.
		assertEquals("[1]", column("Texas", RSSReaderProvider.KEY_HASIMAGE).toString());
	}

	@Test
	public void myStateChannelKeepsTheUsFeedWhenTheGeocoderFindsNoStateForTheLocation() throws Exception {
		ChannelListActivityTest.write("currentchannels.txt", "my state\n");
		ChannelListActivityTest.write("currchanneltype.txt", "0\n");
		// A last known network location and granted location permissions let the refresh read
		// where the device is. Going by the test name, the geocoder finds no state there, and the
		// stored titles are those of the US feed.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.27);
		fix.setLongitude(-97.74);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(RssActivity.class).setup();
		runTasks();
		assertEquals("my state", runRefresh().getStringExtra("CHANNELNAME"));
		assertEquals(Arrays.asList("County fair returns with livestock show", "Local library adds evening reading club",
				"State lawmakers pass road repair budget"), titles("my state"));
	}

	@Test
	public void channelSwitchDuringRefreshCancelsItAndLoadsTheNewChannelWhenItEnds() throws Exception {
		RssActivity screen = Robolectric.buildActivity(RssActivity.class).setup().get();
		runTasks();
		// Built by hand from the launcher's refresh start, not through runRefresh, so the test can
		// run the queued tasks one at a time.
		ServiceController<RSSReaderService> service = Robolectric.buildService(RSSReaderService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		TASKS.poll().run(); // the feeds of top news: stores the items and queues the image download
		// The image download is held back, so the runTasks below leaves the refresh unfinished and
		// isRefreshing still true.
		Runnable images = TASKS.poll();
		runTasks();
		assertEquals(TOP_NEWS, titles("top news"));
		assertTrue(RSSReaderService.isRefreshing);

		screen.findViewById("world".hashCode()).performClick();
		// Switching channels while a refresh runs starts no new refresh; a CANCELREFRESH broadcast
		// is sent instead.
		assertNull(shadowOf(app).getNextStartedService());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("CANCELREFRESH", sent.get(sent.size() - 1).getAction());
		// Delivering the cancel lets the service stop itself.
		runTasks();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// The held download runs only after the cancel and stores no images. The refresh's end
		// then starts the world refresh that was waiting.
		images.run();
		assertEquals("[0]", column("top news", RSSReaderProvider.KEY_HASIMAGE).toString());
		assertEquals("world", shadowOf(app).getNextStartedService().getStringExtra("CHANNELNAME"));
	}
}
