/*
 * Drives ArticleViewActivity under Robolectric against StandInServers and the app's content
 * provider. setUp inserts articles 101-103 in the "top news" channel, and open builds the viewer
 * on them the way the launcher's list does. The tests then press buttons and overflow-menu rows
 * and check what reaches the pager's web pages, the started activities and services, the toasts,
 * the provider rows, the saved-article count and the result intent. flag, page, menu, nextStarted
 * and leave read those outcomes. leave finishes the viewer first so that its result can be read.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.service.RSSTextToSpeechService;
import net.dravedex.android.newshog.util.Article;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.ArticleReports;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This preference file holds the saved-article count and the notification-dialog flag that the
	 * viewer reads and writes.
	 */
	private final SharedPreferences miscPrefs = app.getSharedPreferences("MISCSAVEDPREFS", 0);

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		// The reset makes the next call work out the country code and channels again for this
		// test.
		Utilities.resetCountryCode();
		Utilities.setCountryCodeAndChannels(app);
		// The launcher lists these as First, Second, Third, which the positions used in the tests
		// rely on.
		TestArticles.insert("top news", 101, "First", 3000);
		TestArticles.insert("top news", 102, "Second", 2000);
		TestArticles.insert("top news", 103, "Third", 1000);
	}

	/** Opens the viewer on the loaded articles 101-103 as the launcher's list does. */
	private ArticleViewActivity open(int current, boolean fromMiscList) {
		Intent intent = new Intent(app, ArticleViewActivity.class);
		intent.putExtra("LOADEDARTICLES", new long[] {101, 102, 103});
		intent.putExtra("CURRENTARTICLE", current);
		// The flags come from the provider row of article 101+current, so the extras match the
		// stored state. For example, current 2 reads article 103.
		intent.putExtra("ISARTICLELIKED", flag(101 + current, "isLiked"));
		intent.putExtra("ISARTICLESAVED", flag(101 + current, "isSaved"));
		intent.putExtra("ISFROMMISCLISTVIEW", fromMiscList);
		ArticleViewActivity activity = Robolectric.buildActivity(ArticleViewActivity.class, intent).setup().get();
		// Idling lets the pages load and any posted work run before a test presses anything.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private int flag(long articleId, String column) {
		Cursor c = app.getContentResolver().query(RSSReaderProvider.CONTENT_URI, null, "articleId = ?",
				new String[] {String.valueOf(articleId)}, null);
		// The article must exist, because the value is read from the first matching row.
		c.moveToFirst();
		int value = c.getInt(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}

	private static ViewPager pager(Activity activity) {
		return (ViewPager) activity.findViewById(R.id.webViewPager);
	}

	/** The pager's page that shows the article with this title. */
	private static ShadowWebView page(Activity activity, String title) {
		ViewPager pager = pager(activity);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ShadowWebView page = shadowOf((WebView) pager.getChildAt(i));
			// A page is found by the title markup inside its loaded HTML, so the order of the
			// pager's children does not matter.
			if (page.getLastLoadDataWithBaseURL().data.contains("<BIG>" + title + "</b>")) {
				return page;
			}
		}
		throw new AssertionError("no page for " + title);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the overflow menu and taps the row with this text. */
	static void menu(Activity activity, String text) {
		activity.findViewById(R.id.ibOverFlow).performClick();
		// The overflow button opens a popup whose content rows are TextViews, and a row is matched
		// by its exact text.
		ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i)).getText().toString().equals(text)) {
				rows.getChildAt(i).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu row " + text);
	}

	private Intent nextStarted() throws Exception {
		// Peeking leaves the intent in place for getNextStartedActivity to take once runUntil sees
		// it or its 10000 limit runs out.
		TestArticles.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
		return shadowOf(app).getNextStartedActivity();
	}

	private static Intent leave(Activity activity) {
		// After finish the result intent can be read. It is null when the viewer set no result.
		activity.finish();
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void tappedArticleShowsInThePagerWhichSwipesAndCountsItReadAfterTheInterval() throws Exception {
		ActivityController<RssActivity> launcher = Robolectric.buildActivity(RssActivity.class).setup();
		ListView list = (ListView) launcher.get().findViewById(R.id.listView1);
		// The list is tapped only once all three articles have loaded from the provider.
		TestArticles.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000);
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the help screen of the first launch
		}
		// Row 1 is "Second", so the viewer opens on pager item 1.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		Intent tap = shadowOf(app).getNextStartedActivity();
		ArticleViewActivity viewer = Robolectric.buildActivity(ArticleViewActivity.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ViewPager pager = pager(viewer);
		assertEquals(1, pager.getCurrentItem());
		ShadowWebView.LoadDataWithBaseURL second = page(viewer, "Second").getLastLoadDataWithBaseURL();
		assertTrue(second.data.contains("Description of Second"));
		// The page's script and icons load from the app's assets.
		assertEquals("file:///android_asset/", second.baseUrl);
		// Each asset link in the page must open from the app's assets. There are three, and a
		// missing asset throws here.
		Matcher asset = Pattern.compile("file:///android_asset/([\\w/.]+)").matcher(second.data);
		int assets = 0;
		while (asset.find()) {
			app.getAssets().open(asset.group(1)).close();
			assets++;
		}
		assertEquals(3, assets);

		// The stays are 10 s on Second, 10 s on Third, then 16 s back on Second. Only 102 ends up
		// read, so neither 10-second stay is enough, while the last 16 seconds on Second are.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofSeconds(10));
		pager.setCurrentItem(2);
		looper.idleFor(Duration.ofSeconds(10));
		pager.setCurrentItem(1);
		looper.idleFor(Duration.ofSeconds(16));
		Intent result = leave(viewer);
		assertArrayEquals(new long[] {102}, result.getLongArrayExtra("READARTICLES"));
		assertEquals(1, flag(102, "isRead"));
		assertEquals(0, flag(103, "isRead"));

		// The viewer's result, handed back to the launcher, updates the read flags of the
		// launcher's list items.
		shadowOf(launcher.get()).receiveResult(tap, Activity.RESULT_OK, result);
		assertEquals(1, ((Article) list.getAdapter().getItem(1)).getIsRead());
		assertEquals(0, ((Article) list.getAdapter().getItem(2)).getIsRead());
	}

	@Test
	public void readIntervalIsTheReadPreferenceFromTheFirstArticleOn() {
		// The preference asks for 30 seconds while the static interval is set to 10000. Nothing is
		// read after 20 s but article 101 is after 31 s, so the preference governs from the first
		// article on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_READ_INTERVAL", "30").commit();
		ArticleViewActivity.ISREADTIMEINTERVAL = 10000;
		ArticleViewActivity viewer = open(0, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertNull(leave(viewer));

		viewer = open(0, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertArrayEquals(new long[] {101}, leave(viewer).getLongArrayExtra("READARTICLES"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void sideListOnLargeScreensShowsTheArticlesAndOpensTheTappedOne() throws Exception {
		ArticleViewActivity viewer = open(0, false);
		ListView side = (ListView) viewer.findViewById(R.id.listView1);
		assertEquals(View.VISIBLE, side.getVisibility());
		TestArticles.runUntil(() -> side.getAdapter().getCount() == 3, 10000);
		assertEquals("Third", ((Article) side.getAdapter().getItem(2)).getTitle());

		// Tapping side-list row 2 moves the pager to item 2, "Third".
		side.performItemClick(side.getChildAt(2), 2, 2);
		assertEquals(2, pager(viewer).getCurrentItem());
	}

	@Test
	public void likeAndSaveToggleThePageIconsAndGoToTheProviderAndTheCaller() {
		// Article 102 starts out saved, with a count of 1, so that pressing save on it unsaves it.
		ContentValues saved = new ContentValues();
		saved.put("isSaved", 1);
		app.getContentResolver().update(RSSReaderProvider.CONTENT_URI, saved, "articleId = 102", null);
		miscPrefs.edit().putInt("NUMSAVEDARTICLES", 1).commit();
		ArticleViewActivity viewer = open(0, false);
		click(viewer, R.id.ibLike);
		assertEquals("javascript: ShowLikedIcon();", page(viewer, "First").getLastLoadedUrl());
		click(viewer, R.id.ibSave);
		assertEquals("javascript: ShowSavedIcon();", page(viewer, "First").getLastLoadedUrl());
		pager(viewer).setCurrentItem(1);
		click(viewer, R.id.ibSave);
		assertEquals("javascript: HideSavedIcon();", page(viewer, "Second").getLastLoadedUrl());
		// Two presses like and then unlike Second, so 102 ends up only in UNLIKEDARTICLES.
		click(viewer, R.id.ibLike);
		click(viewer, R.id.ibLike);
		assertEquals("javascript: HideLikedIcon();", page(viewer, "Second").getLastLoadedUrl());

		Intent result = leave(viewer);
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertArrayEquals(new long[] {101}, result.getLongArrayExtra("LIKEDARTICLES"));
		assertArrayEquals(new long[] {101}, result.getLongArrayExtra("SAVEDARTICLES"));
		assertArrayEquals(new long[] {102}, result.getLongArrayExtra("UNSAVEDARTICLES"));
		assertArrayEquals(new long[] {102}, result.getLongArrayExtra("UNLIKEDARTICLES"));
		assertEquals(1, flag(101, "isLiked"));
		assertEquals(1, flag(101, "isSaved"));
		assertEquals(0, flag(102, "isSaved"));
		// The count moves 1 +1 (101 saved) -1 (102 unsaved) = 1.
		assertEquals(1, miscPrefs.getInt("NUMSAVEDARTICLES", -1));
	}

	@Test
	public void saveRefusesPastFiveHundredSavedAndTheCountFollowsSavesAndUnsaves() {
		// At 500 saved the save is refused: a toast appears, no icon script reaches the page, and
		// neither the row nor the count changes.
		miscPrefs.edit().putInt("NUMSAVEDARTICLES", 500).commit();
		ArticleViewActivity viewer = open(0, false);
		click(viewer, R.id.ibSave);
		assertEquals("Number of saved articles exceed limit, please unsave some articles first",
				ShadowToast.getTextOfLatestToast());
		assertNull(page(viewer, "First").getLastLoadedUrl());
		leave(viewer);
		assertEquals(0, flag(101, "isSaved"));
		assertEquals(500, miscPrefs.getInt("NUMSAVEDARTICLES", -1));

		miscPrefs.edit().putInt("NUMSAVEDARTICLES", 499).commit();
		viewer = open(0, false);
		// From 499 the three presses save, unsave and save 101 again, leaving 500. The save on
		// Second is then refused.
		click(viewer, R.id.ibSave);
		click(viewer, R.id.ibSave);
		click(viewer, R.id.ibSave);
		pager(viewer).setCurrentItem(1);
		// Clearing the toasts ensures the limit toast checked next comes from this press.
		ShadowToast.reset();
		click(viewer, R.id.ibSave);
		assertEquals("Number of saved articles exceed limit, please unsave some articles first",
				ShadowToast.getTextOfLatestToast());
		leave(viewer);
		assertEquals(500, miscPrefs.getInt("NUMSAVEDARTICLES", -1));
		assertEquals(1, flag(101, "isSaved"));

		viewer = open(0, false);
		// 101 is already saved, so this press unsaves it and the count drops to 499.
		click(viewer, R.id.ibSave);
		leave(viewer);
		assertEquals(499, miscPrefs.getInt("NUMSAVEDARTICLES", -1));
		assertEquals(0, flag(101, "isSaved"));
	}

	@Test
	public void resultIsOnlySetForChangesAndBroadcastWhenOpenedFromASavedLikedOrSearchList() throws Exception {
		ArticleViewActivity viewer = open(0, false);
		leave(viewer);
		// With no like, save or read change, the viewer sets no result at all.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
		assertNull(shadowOf(viewer).getResultIntent());

		ActivityController<RssActivity> launcher = Robolectric.buildActivity(RssActivity.class).setup();
		ListView list = (ListView) launcher.get().findViewById(R.id.listView1);
		TestArticles.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000);
		// When opened from a misc list, the change reaches the launcher through a broadcast rather
		// than the result, and the idle below delivers it.
		viewer = open(2, true);
		click(viewer, R.id.ibLike);
		leave(viewer);
		shadowOf(Looper.getMainLooper()).idle();
		// Only item 2, "Third" (article 103, the one liked), changes in the launcher's list.
		assertEquals(1, ((Article) list.getAdapter().getItem(2)).getIsLiked());
		assertEquals(0, ((Article) list.getAdapter().getItem(1)).getIsLiked());
	}

	@Test
	public void shareMakesTheShortLinkAndOpensTheChooser() throws Exception {
		ArticleViewActivity viewer = open(1, false);
		click(viewer, R.id.ibShare);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject is "title - source name", and the text's second line is the shortened link.
		assertEquals("Second - Daily Wire 102", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String[] lines = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
		assertEquals("Second - Daily Wire 102", lines[0]);
		assertTrue(lines[1], lines[1].startsWith("http://tinyurl.com/"));
		// CreateUrl gives the same short link for the same article URL as the share did.
		assertEquals(lines[1], ArticleViewActivity.CreateUrl("http://rss.newsfeeds.example/story/102"));

		// While the short-link service answers with an error, the article's own link is shared.
		HttpServer http = ((HttpServer[]) System.getProperties().get("standin.servers"))[0];
		http.removeContext("/");
		http.createContext("/", exchange -> {
			StandInServers.reply(exchange, 503, "text/plain", "Busy");
			exchange.close();
		});
		try {
			// A fresh viewer is opened so the share asks the now-failing service again.
			click(open(1, false), R.id.ibShare);
			send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("http://rss.newsfeeds.example/story/102", send.getStringExtra(Intent.EXTRA_TEXT).split("\n")[1]);
		} finally {
			// The finally block undoes the 503 handler even when an assertion fails, so later
			// tests meet the servers' usual replies.
			System.getProperties().remove("standin.handler");
			StandInServers.start();
		}
	}

	@Test
	public void socialAppsAndTranslateGetTheArticleWhenInstalledElseNotInstalledToast() throws Exception {
		ArticleViewActivity viewer = open(0, false);
		click(viewer, R.id.ibFbShare);
		// Each missing app gives its own toast, so the waits count toasts up to 1, 2 and 3.
		TestArticles.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("Facebook App is not installed on your device!", ShadowToast.getTextOfLatestToast());
		menu(viewer, "Twitter");
		TestArticles.runUntil(() -> ShadowToast.shownToastCount() == 2, 10000);
		assertEquals("Twitter App is not installed on your device!", ShadowToast.getTextOfLatestToast());
		menu(viewer, "Translate");
		TestArticles.runUntil(() -> ShadowToast.shownToastCount() == 3, 10000);
		assertEquals("Google Translate App is not installed on your device!", ShadowToast.getTextOfLatestToast());

		String[] apps = {"com.facebook.katana", "com.twitter.android", "com.google.android.apps.translate"};
		for (String name : apps) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			// Installing the three packages through the shadow package manager makes the same
			// actions send intents aimed at each package.
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		click(viewer, R.id.ibFbShare);
		Intent send = nextStarted();
		assertEquals(apps[0], send.getPackage());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("First - Daily Wire 101\nhttp://tinyurl.com/"));
		menu(viewer, "Twitter");
		send = nextStarted();
		assertEquals(apps[1], send.getPackage());
		assertEquals("First - Daily Wire 101", send.getStringExtra(Intent.EXTRA_SUBJECT));
		menu(viewer, "Translate");
		send = nextStarted();
		assertEquals(apps[2], send.getPackage());
		// The translate text is the title and description, each followed by a newline, without the
		// link.
		assertEquals("First\nDescription of First\n", send.getStringExtra(Intent.EXTRA_TEXT));
		// The count stays at 3, so none of the installed-app actions showed a toast.
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void reportSendsTheArticleToTheReportEndpoint() throws Exception {
		ArticleViewActivity viewer = open(1, false);
		// Reports from earlier tests may already be recorded, so the new one is read at index
		// before.
		int before = ArticleReports.received().size();
		menu(viewer, "Report Article");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Report Article", ((TextView) dialog.findViewById(R.id.tvAppName)).getText().toString());
		// The positive button dismisses the dialog and sends the report. The thanks toast arrives
		// after the server has answered.
		dialog.findViewById(R.id.bPostitive).performClick();
		assertFalse(dialog.isShowing());
		TestArticles.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("Thank you for reporting this article", ShadowToast.getTextOfLatestToast());
		Map<String, String> report = ArticleReports.received().get(before);
		assertEquals("102", report.get("ArticleID"));
		assertEquals("http://rss.newsfeeds.example/story/102", report.get("ArticleURL"));
		assertEquals("Daily Wire 102", report.get("FeedName"));
	}

	@Test
	public void readAloudStartsTheServiceForThisArticleAndASecondPressStopsIt() {
		ArticleViewActivity viewer = open(2, false);
		ServiceController<RSSTextToSpeechService> service = null;
		for (int press = 1; press <= 2; press++) {
			click(viewer, R.id.ibSpeech);
			// Each press starts RSSTextToSpeechService for article 103, the one shown at item 2.
			Intent tts = shadowOf(app).getNextStartedService();
			assertEquals(new ComponentName(app, RSSTextToSpeechService.class), tts.getComponent());
			assertTrue(tts.getBooleanExtra(RSSTextToSpeechService.ISTTSFORARTICLE, false));
			assertEquals(103, tts.getLongExtra(RSSTextToSpeechService.TTSFORARTICLEID, 0));
			if (service == null) {
				// The service is built once, so the second start reaches the already running
				// instance. That start makes it stop itself, which is how a second press stops
				// reading.
				service = Robolectric.buildService(RSSTextToSpeechService.class).create();
			}
			service.withIntent(tts).startCommand(0, press);
			assertEquals(press == 2, shadowOf(service.get()).isStoppedBySelf());
		}
	}

	@Test
	public void webButtonOpensThePageAndReaderComesBackToTheFullText() throws Exception {
		ArticleViewActivity viewer = open(1, false);
		click(viewer, R.id.ibWeb);
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, ArticleWebViewActivity.class), web.getComponent());
		assertEquals("http://rss.newsfeeds.example/story/102", web.getStringExtra("ARTICLEURL"));
		assertEquals("Daily Wire 102", web.getStringExtra("SOURCENAME"));
		assertEquals("top news", web.getStringExtra("CHANNELNAME"));

		ArticleWebViewActivity browser = Robolectric.buildActivity(ArticleWebViewActivity.class, web).setup().get();
		assertEquals("http://rss.newsfeeds.example/story/102",
				shadowOf((WebView) browser.findViewById(R.id.wvArticleWebView)).getLastLoadedUrl());
		click(browser, R.id.ibReader);
		assertTrue(browser.isFinishing());
		// The reader button finishes the browser, and its result, handed back to the viewer, makes
		// the viewer run the page's paragraph script.
		shadowOf(viewer).receiveResult(web, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals("javascript: ShowParagraphs();", page(viewer, "Second").getLastLoadedUrl());

		// With the external-browser preference on, the web button sends ACTION_VIEW with the
		// article URL instead of opening the in-app browser.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_ENABLE_EXTERNAL_BROWSER", true).commit();
		click(viewer, R.id.ibWeb);
		web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://rss.newsfeeds.example/story/102", web.getDataString());
	}

	@Test
	public void overflowMenuAndLogoLeadToTheOtherScreens() {
		ArticleViewActivity viewer = open(0, false);
		String[] rows = {"Channels", "Show Saved", "Show Liked", "Search", "Preferences", "Info/Help"};
		Class<?>[] screens = {ChannelListActivity.class, MiscListViewActivity.class, MiscListViewActivity.class,
				MiscListViewActivity.class, Preferences.class, InformationActivity.class};
		for (int i = 0; i < rows.length; i++) {
			menu(viewer, rows[i]);
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(rows[i], screens[i].getName(), next.getComponent().getClassName());
			if (screens[i] == MiscListViewActivity.class) {
				// The misc-list rows map to types 0, 1 and 2 for Saved, Liked and Search, which is
				// i-1 for menu rows 1 to 3.
				assertEquals(i - 1, next.getIntExtra("MISCLISTVIEWTYPE", -1));
			}
		}
		click(viewer, R.id.ibLike);
		// The logo returns to the launcher with SINGLE_TOP and CLEAR_TOP and finishes the viewer,
		// and the like made just before is still stored.
		click(viewer, R.id.ibLogo);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(RssActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		assertTrue(viewer.isFinishing());
		assertEquals(1, flag(101, "isLiked"));
	}

	@Test
	public void notificationDialogSetsTheNotificationPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		String[] buttons = {"Show", "Don't Show"};
		int[] ids = {R.id.bPostitive, R.id.bNeutral};
		for (int i = 0; i < 2; i++) {
			// The flag is set again on each round, because answering the dialog clears it.
			miscPrefs.edit().putBoolean("ISSHOWNOTIFICATIONDIALOG", true).commit();
			open(0, false);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Show Notifications?", ((TextView) dialog.findViewById(R.id.tvAppName)).getText().toString());
			assertEquals(buttons[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
			dialog.findViewById(ids[i]).performClick();
			assertFalse(dialog.isShowing());
			// The default passed is the opposite of the expected value, so a preference that was
			// never written fails the check. For example, at i=0 the expected value is true and
			// the default is false.
			assertEquals(i == 0, prefs.getBoolean("PREF_ENABLE_NOTIFICATIONS", i != 0));
			assertFalse(miscPrefs.getBoolean("ISSHOWNOTIFICATIONDIALOG", true));
		}
		// After the reset, any new dialog would show up here, but the cleared flag keeps the
		// viewer from showing one.
		ShadowDialog.reset();
		open(0, false);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
