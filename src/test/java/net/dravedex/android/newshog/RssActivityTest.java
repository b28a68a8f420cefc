/*
 * Robolectric tests for the launcher screen, RssActivity, each filling the content provider
 * through TestArticles.insert and setFlag and then starting the screen with start(). start() ends
 * any earlier screen, clears recorded dialogs, runs the full activity setup and waits in settle()
 * until the download progress bar is no longer visible. Helpers then read the list, its rows, the
 * channel strip and the overflow popup, and the tests assert on views, toasts, dialogs, started
 * activities and services, alarms, provider rows and image files. Static flags and the country
 * code outlive any one activity, so setUp and tearDown reset them around every test.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.service.RSSReaderService;
import net.dravedex.android.newshog.service.RSSTextToSpeechService;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen's jobs, each run from the launcher with articles put in the provider. */
@RunWith(RobolectricTestRunner.class)
public class RssActivityTest {

	/**
	 * The preference files and the content resolver reached through this application persist
	 * across start() calls within a test, which is what lets a restarted screen find the channel
	 * and marks left by the previous one.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the screen that is currently running, or null; close() ends it, so start() can be
	 * called several times within one test.
	 */
	private ActivityController<RssActivity> controller;
	private RssActivity activity;

	@Before
	public void setUp() {
		// The loading, image-check and refreshing flags are statics and so outlive an activity;
		// setting them false makes each test begin from the not-loading state.
		Utilities.resetCountryCode();
		RssActivity.isLoading = false;
		RssActivity.isCheckingImages = false;
		RSSReaderService.isRefreshing = false;
		// With ISFIRSTLAUNCH false the help screen stays out of every test except the first-launch
		// one, which clears these preferences to bring it back.
		misc().edit().putBoolean(RssActivity.ISFIRSTLAUNCH, false).commit();
	}

	@After
	public void tearDown() {
		// Ending the screen and resetting the cached country code undoes the DE and NL editions
		// chosen by some tests.
		close();
		Utilities.resetCountryCode();
	}

	private SharedPreferences misc() {
		return app.getSharedPreferences(RssActivity.MISCSAVEDPREFS, Context.MODE_PRIVATE);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void close() {
		// The null check lets close() run when no screen was started; the calls go pause, stop,
		// destroy, the order the activity lifecycle expects.
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	/** Starts the screen as the launcher does and waits until its first load has finished. */
	private void start(Intent intent) throws Exception {
		close();
		// Clearing the recorded dialogs means getLatestDialog only sees dialogs shown by this
		// launch, so the rating tests can read null as "no dialog this time".
		ShadowDialog.reset();
		// setup() runs create, start, postCreate, resume and visible in one call.
		controller = Robolectric.buildActivity(RssActivity.class, intent).setup();
		activity = controller.get();
		settle();
	}

	private void start() throws Exception {
		start(new Intent(app, RssActivity.class));
	}

	/** Waits until no load is running. */
	private void settle() throws Exception {
		// The result of runUntil is asserted, so a load still running after 5000 ms fails the test
		// here rather than in a later, less clear assertion.
		assertTrue(TestArticles.runUntil(() -> activity.findViewById(R.id.pbDownload).getVisibility() != View.VISIBLE, 5000));
	}

	/** Waits until the list shows these headlines, in this order. */
	private void expectHeadlines(String... expected) throws Exception {
		// The result of runUntil is ignored on purpose; the assertEquals that follows then reports
		// the expected and the actual headlines when the wait times out.
		TestArticles.runUntil(() -> headlines().equals(Arrays.asList(expected)), 5000);
		assertEquals(Arrays.asList(expected), headlines());
	}

	private ViewGroup list() {
		// Returns the first of the three list ids found in the view tree; the first test pairs
		// them with the rlist, rgrid and sgrid layouts.
		for (int id : new int[] {R.id.listView1, R.id.gridView1, R.id.sGridView1}) {
			if (activity.findViewById(id) != null) {
				return (ViewGroup) activity.findViewById(id);
			}
		}
		throw new AssertionError("no article list");
	}

	private List<String> headlines() {
		List<String> result = new ArrayList<String>();
		ViewGroup list = list();
		// Only rows the list has laid out are children, which is why tests that need every row run
		// with the tall h1000dp qualifier.
		for (int i = 0; i < list.getChildCount(); i++) {
			result.add(((TextView) list.getChildAt(i).findViewById(R.id.textHeadline)).getText().toString());
		}
		return result;
	}

	private View row(String headline) {
		ViewGroup list = list();
		// Returns the first laid-out row whose headline matches exactly; a missing row fails the
		// test with its headline in the message.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.textHeadline)).getText().toString().equals(headline)) {
				return row;
			}
		}
		throw new AssertionError("no row " + headline);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private List<String> strip() {
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.llChannelList);
		List<String> names = new ArrayList<String>();
		// Each child of the strip is a TextView holding one channel name, so the list comes back
		// in the order shown on screen.
		for (int i = 0; i < strip.getChildCount(); i++) {
			names.add(((TextView) strip.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private void click(int id) {
		// performClick returns true only when a click listener was attached; the idle afterwards
		// runs posted work before the caller checks its results.
		assertTrue(activity.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setFlag(long articleId, String column) {
		ContentValues values = new ContentValues();
		values.put(column, 1);
		// Sets the given flag column to 1 on the single row whose article id matches, passing the
		// id as a selection argument.
		RuntimeEnvironment.getApplication().getContentResolver().update(RSSReaderProvider.CONTENT_URI, values,
				RSSReaderProvider.KEY_ARTICLEID + " = ?", new String[] {String.valueOf(articleId)});
	}

	/** A fling across the article list, as a finger moves from one x to the other. */
	private void swipe(float fromX, float toX) {
		View list = list();
		long t = SystemClock.uptimeMillis();
		// Three events 20 ms apart at y 200: down at fromX, move to the midpoint, up at toX. For
		// swipe(300, 20) the finger travels 280 px left in 40 ms, which moves from WORLD to the
		// next channel, BUSINESS; swipe(20, 300) goes back.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> menu() {
		click(R.id.ibOverFlow);
		// Reads the popup that the overflow tap just opened; each child is a TextView item, in
		// menu order.
		ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(((TextView) items.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Both conditions are checked, so the test fails when no dialog was recorded as well as
		// when one was recorded but is already closed.
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static long[] ids(String where) {
		// Rows come back sorted by article id in ascending order, so callers can check positions;
		// for example kept[0] is the smallest surviving id.
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RSSReaderProvider.CONTENT_URI,
				null, where, null, RSSReaderProvider.KEY_ARTICLEID);
		// The array is sized from the cursor count and filled as the cursor advances, then the
		// cursor is closed.
		long[] ids = new long[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			ids[i] = c.getLong(RSSReaderProvider.ARTICLEID_COLUMN);
		}
		c.close();
		return ids;
	}

	private static void writeImage(long articleId) throws Exception {
		// Writes a 40 by 24 JPEG named after the article id in the app's files directory; the
		// layout test checks for width 40 to show that the row displays this file, and the cleanup
		// test checks which of these files remain.
		FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), articleId + ".jpg"));
		Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	@Config(qualifiers = "h1000dp") // tall enough for every row in each layout
	public void showsTheChannelsArticlesNewestFirstInEachLayout() throws Exception {
		// Before any article is inserted the screen shows its empty-list text.
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmptyListview).getVisibility());
		assertEquals("No articles to show", text(activity.getWindow().getDecorView(), R.id.tvEmptyListview));

		// Publish times 1000, 3000 and 2000 give the expected order Newest, Middle, Older; the
		// world article at 4000 must not appear because top news is the channel shown.
		TestArticles.insert("top news", 101, "Older story", 1000);
		TestArticles.insert("top news", 102, "Newest story", 3000);
		TestArticles.insert("top news", 103, "Middle story", 2000);
		TestArticles.insert("world", 104, "World story", 4000);
		setFlag(101, RSSReaderProvider.KEY_ISREAD);
		setFlag(103, RSSReaderProvider.KEY_ISLIKED);
		// Only article 102 is given an image flag, a link and a file on disk, so it is the only
		// row expected to show a real picture.
		ContentValues image = new ContentValues();
		image.put(RSSReaderProvider.KEY_HASIMAGE, 1);
		image.put(RSSReaderProvider.KEY_IMAGELINK, "http://img.newsfeeds.example/102.jpg");
		app.getContentResolver().update(RSSReaderProvider.CONTENT_URI, image, RSSReaderProvider.KEY_ARTICLEID + " = 102", null);
		writeImage(102);

		// Each entry holds the layout option, the scaling option and the resource name of the list
		// id that layout is expected to inflate.
		String[][] layouts = {{"rlist", "normal", "listView1"}, {"rlist", "large", "listView1"},
				{"rgrid", "normal", "gridView1"}, {"rgrid", "large", "gridView1"},
				{"sgrid", "normal", "sGridView1"}, {"sgrid", "large", "sGridView1"}};
		for (String[] layout : layouts) {
			// The preferences are written before start(), so the new screen reads them while it
			// creates its views.
			prefs().edit().putString("PREF_MAIN_LAYOUT_OPTION", layout[0]).putString("PREF_SCALING_OPTION", layout[1]).commit();
			start();
			String name = Arrays.toString(layout);
			assertEquals(name, layout[2], app.getResources().getResourceEntryName(list().getId()));
			// the large variants have the larger header
			int logo = activity.findViewById(R.id.ibLogo).getLayoutParams().width;
			// Converts the logo width from pixels back to dp; with density 2.0, for example, 124
			// px gives 62 for large and 96 px gives 48 for normal.
			assertEquals(name, layout[1].equals("large") ? 62 : 48, Math.round(logo / app.getResources().getDisplayMetrics().density));
			expectHeadlines("Newest story", "Middle story", "Older story");
			assertEquals(View.GONE, activity.findViewById(R.id.tvEmptyListview).getVisibility());
		}

		// the last layout's rows: source, date, summary, marks, image or pattern
		View newest = row("Newest story");
		// These checks read the rows of the last layout in the loop, sgrid large.
		assertEquals("Daily Wire 102", text(newest, R.id.textFeedName));
		assertEquals("Mon, 07 Dec", text(newest, R.id.textPubDate));
		assertTrue(text(newest, R.id.textSummary).startsWith("Summary of Newest story."));
		assertFalse(shown(newest, R.id.imgIsRead) || shown(newest, R.id.imgIsLiked));
		assertTrue(shown(row("Older story"), R.id.imgIsRead));
		assertTrue(shown(row("Middle story"), R.id.imgIsLiked));
		final ImageView picture = (ImageView) newest.findViewById(R.id.imgPostImage);
		// The picture is loaded asynchronously, so the test waits until the drawable holds a
		// bitmap before checking its width.
		assertTrue(TestArticles.runUntil(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap() != null, 5000));
		assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		// A row without an image still gets a bitmap, stretched with FIT_XY.
		ImageView pattern = (ImageView) row("Older story").findViewById(R.id.imgPostImage);
		assertEquals(ImageView.ScaleType.FIT_XY, pattern.getScaleType());
		assertNotNull(((BitmapDrawable) pattern.getDrawable()).getBitmap());
	}

	@Test
	public void channelStripSwitchesByTapAndSwipeAndIsRememberedAcrossARestart() throws Exception {
		// Business has no refresh time stored, which the test expects to trigger a refresh when
		// that channel is opened, while world's time of now does not.
		TestArticles.insert("top news", 201, "Top story", 1000);
		TestArticles.insert("world", 202, "World story", 1000);
		TestArticles.insert("business", 203, "Business story", 1000);
		// world counts as refreshed a moment ago, business as never refreshed
		app.getSharedPreferences(RssActivity.CHNLREFRESHTIME, Context.MODE_PRIVATE).edit()
				.putLong("world", System.currentTimeMillis()).commit();
		start();
		assertEquals(Arrays.asList("TOP NEWS", "WORLD", "BUSINESS", "TECHNOLOGY", "SPORTS"), strip());
		expectHeadlines("Top story");
		// Starting services is recorded, so earlier launch refreshes are cleared to leave only
		// those started by the channel switches below.
		shadowOf(app).clearStartedServices();
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.llChannelList);

		assertTrue(strip.getChildAt(1).performClick());
		settle();
		expectHeadlines("World story");
		// The chosen channel's entry is disabled and the one left is enabled again, so the enabled
		// state marks the current channel.
		assertFalse(strip.getChildAt(1).isEnabled());
		assertTrue(strip.getChildAt(0).isEnabled());
		// No refresh service starts for world, whose stored refresh time is recent.
		assertNull(shadowOf(app).getNextStartedService());

		swipe(300, 20);
		settle();
		expectHeadlines("Business story");
		// The clock is moved on three seconds before the test looks for the business refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(RSSReaderService.class.getName(), refresh.getComponent().getClassName());
		assertEquals("business", refresh.getStringExtra(RssActivity.CHANNELNAME));
		swipe(20, 300);
		settle();
		expectHeadlines("World story");

		View channels = activity.findViewById(R.id.hsvChannelList);
		// Each tap on the logo toggles the channel strip between gone and visible.
		click(R.id.ibLogo);
		assertEquals(View.GONE, channels.getVisibility());
		click(R.id.ibLogo);
		assertEquals(View.VISIBLE, channels.getVisibility());

		// A restart shows world again and marks it current, so the last channel chosen is kept in
		// preferences.
		start();
		expectHeadlines("World story");
		assertFalse(((ViewGroup) activity.findViewById(R.id.llChannelList)).getChildAt(1).isEnabled());
	}

	@Test
	public void unreadButtonSwitchesBetweenAllAndUnreadArticles() throws Exception {
		// Article 301 is marked read, so it is the one the unread filter should hide.
		TestArticles.insert("top news", 301, "Read story", 2000);
		TestArticles.insert("top news", 302, "Unread story", 1000);
		setFlag(301, RSSReaderProvider.KEY_ISREAD);
		start();
		expectHeadlines("Read story", "Unread story");
		click(R.id.ibRead);
		settle();
		assertEquals("Showing unread articles", ShadowToast.getTextOfLatestToast());
		expectHeadlines("Unread story");
		click(R.id.ibRead);
		settle();
		assertEquals("Showing all articles", ShadowToast.getTextOfLatestToast());
		expectHeadlines("Read story", "Unread story");
	}

	@Test
	public void tappingAnArticleOpensTheArticleScreenAndItsResultUpdatesTheRows() throws Exception {
		TestArticles.insert("top news", 401, "First story", 2000);
		TestArticles.insert("top news", 402, "Second story", 1000);
		setFlag(402, RSSReaderProvider.KEY_ISLIKED);
		start();
		expectHeadlines("First story", "Second story");
		ListView list = (ListView) list();
		// Position 1 with id 402 matches the second row, since rows run newest first.
		list.performItemClick(row("Second story"), 1, 402);
		IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ArticleViewActivity.class.getName(), opened.intent.getComponent().getClassName());
		// The extras carry every loaded id in list order, the index tapped, and the liked and
		// saved marks of that article as 1 or 0.
		assertArrayEquals(new long[] {401, 402}, opened.intent.getLongArrayExtra(RssActivity.LOADEDARTICLES));
		assertEquals(1, opened.intent.getIntExtra(RssActivity.CURRENTARTICLE, -1));
		assertEquals(1, opened.intent.getIntExtra(RssActivity.ISARTICLELIKED, -1));
		assertEquals(0, opened.intent.getIntExtra(RssActivity.ISARTICLESAVED, -1));

		// The result reports marks made in the article screen: both read, 401 liked, 402 unliked
		// and saved.
		Intent result = new Intent().putExtra("ISREADPRESENT", true).putExtra("READARTICLES", new long[] {401, 402})
				.putExtra("ISLIKEDPRESENT", true).putExtra("LIKEDARTICLES", new long[] {401})
				.putExtra("ISUNLIKEDPRESENT", true).putExtra("UNLIKEDARTICLES", new long[] {402})
				.putExtra("ISSAVEDPRESENT", true).putExtra("SAVEDARTICLES", new long[] {402});
		// Pausing before the result and resuming after it follows the lifecycle of a launcher that
		// was covered by the article screen.
		controller.pause();
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
		controller.resume();
		// Rows are redrawn after the result arrives, so the test waits for 402's read mark before
		// checking the rest.
		TestArticles.runUntil(() -> shown(row("Second story"), R.id.imgIsRead), 5000);
		assertTrue(shown(row("Second story"), R.id.imgIsRead));
		assertFalse(shown(row("Second story"), R.id.imgIsLiked));
		// the liked mark takes the read mark's place
		assertTrue(shown(row("First story"), R.id.imgIsLiked));
		// 401 was both read and liked, and only its liked mark is expected to show.
		assertFalse(shown(row("First story"), R.id.imgIsRead));
		// Opening 402 again shows the new state: no longer liked, now saved.
		list.performItemClick(row("Second story"), 1, 402);
		opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, opened.intent.getIntExtra(RssActivity.ISARTICLELIKED, -1));
		assertEquals(1, opened.intent.getIntExtra(RssActivity.ISARTICLESAVED, -1));

		// A launch from the widget passes its article ids, and the screen opens the article screen
		// at once with that order and index 0.
		start(new Intent(app, RssActivity.class).putExtra("net.dravedex.android.newshog.IS_CALLED_FROM_WIDGET", true)
				.putExtra("net.dravedex.android.newshog.WIDGET_ARTICLE_IDS", new long[] {402, 401}));
		opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ArticleViewActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertArrayEquals(new long[] {402, 401}, opened.intent.getLongArrayExtra(RssActivity.LOADEDARTICLES));
		assertEquals(0, opened.intent.getIntExtra(RssActivity.CURRENTARTICLE, -1));
	}

	@Test
	public void overflowButtonAndMenuKeyOpenThePopupMenusScreens() throws Exception {
		start();
		String[] titles = {"Show Saved", "Show Liked", "Search", "Channels", "Preferences", "Info/Help"};
		// The screens expected for each menu item, index for index with the titles.
		Class<?>[] screens = {MiscListViewActivity.class, MiscListViewActivity.class, MiscListViewActivity.class,
				ChannelListActivity.class, Preferences.class, InformationActivity.class};
		assertEquals(Arrays.asList(titles), menu());
		for (int i = 0; i < titles.length; i++) {
			// Even items open the menu with the overflow button and odd items with the menu key,
			// so both ways are checked three times.
			if (i % 2 == 0) {
				click(R.id.ibOverFlow);
			} else {
				assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
			}
			android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			// Taps the item at index i; the popup is expected to close once an item is chosen.
			assertTrue(((ViewGroup) popup.getContentView()).getChildAt(i).performClick());
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (i < 3) {
				// The first three items open the same list screen and are told apart by
				// MISCLISTVIEWTYPE, equal to the item's index 0, 1 or 2.
				assertEquals(i, started.getIntExtra("MISCLISTVIEWTYPE", -1));
			}
			assertFalse(popup.isShowing());
		}
	}

	private void ratingDue() {
		// Eight days back, 8 * 24 * 3600 * 1000 = 691,200,000 ms, one day past a week; the L on
		// the last factor makes the product a long.
		misc().edit().putLong(RssActivity.RATINGSHOWNTIME, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
	}

	@Test
	public void firstLaunchOpensHelpOnceAndTheWeeklyRatingDialogOffersRateFeedbackLater() throws Exception {
		// With the preferences cleared, ISFIRSTLAUNCH is gone, so this launch counts as the first.
		misc().edit().clear().commit();
		start();
		// The first launch opens the help screen and shows no rating dialog; the second launch
		// opens nothing.
		assertEquals(HelpViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());
		start();
		assertNull(shadowOf(app).getNextStartedActivity());
		// a week has not passed since the first launch
		assertNull(ShadowDialog.getLatestDialog());

		ratingDue();
		start();
		Dialog dialog = shownDialog();
		assertEquals("Please Rate Us!", text(dialog, R.id.tvAppName));
		// The three buttons read Rate Now, Feedback and Later, in the positive, neutral and
		// negative places.
		assertEquals(Arrays.asList("Rate Now", "Feedback", "Later"), Arrays.asList(text(dialog, R.id.bPostitive),
				text(dialog, R.id.bNeutral), text(dialog, R.id.bNegative)));
		// Later only closes the dialog; the launches below show it again once it is due.
		dialog.findViewById(R.id.bNegative).performClick();
		assertFalse(dialog.isShowing());

		ratingDue();
		start();
		shownDialog().findViewById(R.id.bNeutral).performClick();
		// Feedback starts a chooser that wraps an ACTION_SEND mail with the feedback subject.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback for NewsHog", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		ratingDue();
		// After Feedback the dialog stays away even when due, so that choice also stops it for
		// good.
		start();
		assertNull(ShadowDialog.getLatestDialog());

		// Clearing ISRATINGSHOWNEVER makes the dialog eligible again for the Rate Now check.
		misc().edit().putBoolean(RssActivity.ISRATINGSHOWNEVER, false).commit();
		ratingDue();
		start();
		shownDialog().findViewById(R.id.bPostitive).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Rate Now opens the store link from resources and sets the never-again flag.
		assertEquals(app.getString(R.string.AndroidMarket), store.getDataString());
		assertTrue(misc().getBoolean(RssActivity.ISRATINGSHOWNEVER, false));
	}

	@Test
	public void readAloudShowsItsHelpAndTheAlarmButtonSetsAndCancelsADailyAlarm() throws Exception {
		start();
		shadowOf(app).clearStartedServices();
		// The first tap shows the read-aloud help and also starts the speech service for the
		// current channel.
		click(R.id.ibSpeech);
		Dialog help = shownDialog();
		assertEquals("Pause/Play Text to Speech", text(help, R.id.tvAppName));
		Intent speech = shadowOf(app).getNextStartedService();
		assertEquals(RSSTextToSpeechService.class.getName(), speech.getComponent().getClassName());
		assertEquals("top news", speech.getStringExtra(RssActivity.CHANNELNAME));
		help.findViewById(R.id.bPostitive).performClick();
		assertFalse(help.isShowing());
		ShadowDialog.reset();
		// With the help dismissed once, a second tap starts the service again without any dialog.
		click(R.id.ibSpeech);
		assertNull(ShadowDialog.getLatestDialog());
		assertNotNull(shadowOf(app).getNextStartedService());

		click(R.id.ibAlarm);
		Dialog picker = shownDialog();
		assertEquals("Text to Speech Alarm", text(picker, R.id.tvAppName));
		// One hour before the current hour, with wrap-around: at 14:10 it picks 13:30, at 00:10 it
		// picks 23:30. In both cases the first trigger lands 22 to 24 hours ahead, 23h20m in these
		// examples.
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24;
		TimePicker time = (TimePicker) picker.findViewById(R.id.tpTTSAlarm);
		time.setHour(hour);
		time.setMinute(30);
		picker.findViewById(R.id.bSet).performClick();
		// The toast uses a 12-hour clock with two digits: 13 shows as 01 PM, 12 as 12 PM and 0 as
		// 00 AM.
		String shownHour = String.format("%02d", hour > 12 ? hour - 12 : hour);
		assertEquals("Recurring alarm set at - " + shownHour + ":30" + (hour >= 12 ? "PM" : "AM"),
				ShadowToast.getTextOfLatestToast());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The alarm is a wake-up alarm on wall-clock time that repeats every day.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// the picked time has passed today, so the first reading is tomorrow
		long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(ahead > 22 * 3600 * 1000L && ahead < 24 * 3600 * 1000L);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// The channel current when the alarm was set is stored for the reading.
		assertEquals("top news", misc().getString(RssActivity.ALARMCHANNEL, null));

		// A second tap while an alarm is set cancels it, removes it from the alarm manager and
		// clears the stored alarm flag.
		click(R.id.ibAlarm);
		assertEquals("TtS alarm cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertFalse(misc().getBoolean(RssActivity.ISALARMSETPREF, true));
	}

	@Test
	public void anotherEditionTakesItsOwnTextsAndOneWithoutFilesFallsBackToEnglish() throws Exception {
		// The manual regional switch makes the stored ISO country code choose the edition, here
		// German.
		prefs().edit().putBoolean("PREF_MANUAL_GNEWS_REGIONAL", true).putString("PREF_COUNTRY_CODE_ISO", "DE").commit();
		start();
		assertEquals(Arrays.asList("SCHLAGZEILEN", "WELT", "WIRTSCHAFT", "TECHNIK", "SPORT"), strip());
		assertEquals(Arrays.asList("Gespeicherte zeigen", "Gemochte zeigen", "Suche", "Kanäle", "Einstellungen", "Info/Hilfe"), menu());
		click(R.id.ibRead);
		assertEquals("Ungelesene Artikel werden angezeigt", ShadowToast.getTextOfLatestToast());
		click(R.id.ibAlarm);
		assertEquals("Vorlese-Wecker", text(shownDialog(), R.id.tvAppName));

		// the Netherlands edition has its channel names but no menu, toast or dialog translations
		Utilities.resetCountryCode();
		// The country code is cached in Utilities, so it is reset before switching to NL;
		// otherwise the DE edition would stay.
		prefs().edit().putString("PREF_COUNTRY_CODE_ISO", "NL").commit();
		start();
		assertEquals(Arrays.asList("VOORPAGINA", "WERELD", "ECONOMIE", "TECHNOLOGIE", "SPORT"), strip());
		assertEquals("Show Saved", menu().get(0));
		click(R.id.ibRead);
		assertEquals("Showing unread articles", ShadowToast.getTextOfLatestToast());
		click(R.id.ibAlarm);
		assertEquals("Text to Speech Alarm", text(shownDialog(), R.id.tvAppName));
	}

	@Test
	public void withAutoUpdateOffLoadingAChannelDeletesItsOldestUnsavedArticlesAndTheirImages() throws Exception {
		// With auto update off, the test expects loading a channel to trim it.
		prefs().edit().putBoolean("PREF_ENABLE_AUTO_UPDATE", false).commit();
		// 203 unsaved articles with ids 1 to 203 and publish times 1000 to 203000, so id order
		// matches age.
		for (int i = 1; i <= 203; i++) {
			TestArticles.insert("top news", i, "Story " + i, i * 1000L);
		}
		// Publish time 1 makes the saved article the oldest, yet it must survive because it is
		// saved.
		TestArticles.insert("top news", 500, "Saved story", 1);
		setFlag(500, RSSReaderProvider.KEY_ISSAVED);
		TestArticles.insert("world", 600, "World story", 2);
		for (long id : new long[] {1, 3, 4, 500}) {
			writeImage(id);
		}
		start();
		final String topNews = RSSReaderProvider.KEY_CHANNELNAME + " = 'top news'";
		// 203 unsaved minus 200 kept leaves ids 1 to 3 deleted; with the saved one, 201 rows
		// remain: ids 4 to 203 at indices 0 to 199 and 500 at index 200.
		assertTrue(TestArticles.runUntil(() -> ids(topNews).length == 201, 10000));
		long[] kept = ids(topNews);
		assertEquals(4, kept[0]);
		assertEquals(203, kept[199]);
		assertEquals(500, kept[200]);
		// Only the loaded channel is trimmed; the world row stays.
		assertEquals(1, ids(RSSReaderProvider.KEY_CHANNELNAME + " = 'world'").length);
		// Images go with their articles: 1 and 3 are deleted, while 4 and the saved 500 keep
		// theirs.
		assertFalse(new File(app.getFilesDir(), "1.jpg").exists());
		assertFalse(new File(app.getFilesDir(), "3.jpg").exists());
		assertTrue(new File(app.getFilesDir(), "4.jpg").exists());
		assertTrue(new File(app.getFilesDir(), "500.jpg").exists());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void newArticlesLoadIncrementallyByPublishTimeAndOutsideTheUsByDownloadTime() throws Exception {
		TestArticles.insert("top news", 701, "Early story", 1000);
		start();
		expectHeadlines("Early story");
		TestArticles.insert("top news", 702, "Late story", 3000);
		// older than the list's head: an incremental load leaves it for the next full load
		TestArticles.insert("top news", 703, "Backdated story", 500);
		// The broadcast prompts a load of new articles only: 702 is newer than the head at 1000
		// and is added, while 703 at 500 is not.
		app.sendBroadcast(new Intent("NEW_ARTICLE_FOUND"));
		settle();
		expectHeadlines("Late story", "Early story");

		Utilities.resetCountryCode();
		prefs().edit().putBoolean("PREF_MANUAL_GNEWS_REGIONAL", true).putString("PREF_COUNTRY_CODE_ISO", "DE").commit();
		// A full load in the DE edition brings in the backdated article too, in publish order.
		start();
		expectHeadlines("Late story", "Early story", "Backdated story");
		// Publish time 100 would put 704 last, but its download time is set to 9000, and outside
		// the US the test expects it at the top.
		TestArticles.insert("top news", 704, "Just downloaded story", 100);
		ContentValues downloaded = new ContentValues();
		downloaded.put(RSSReaderProvider.KEY_DNDTIME, 9000);
		app.getContentResolver().update(RSSReaderProvider.CONTENT_URI, downloaded, RSSReaderProvider.KEY_ARTICLEID + " = 704", null);
		app.sendBroadcast(new Intent("NEW_ARTICLE_FOUND"));
		settle();
		expectHeadlines("Just downloaded story", "Late story", "Early story", "Backdated story");
	}

	@Test
	public void theUnreadListDropsArticlesReadInTheArticleScreen() throws Exception {
		TestArticles.insert("top news", 801, "First story", 2000);
		TestArticles.insert("top news", 802, "Second story", 1000);
		start();
		// Neither article is read yet, so the unread view still shows both.
		click(R.id.ibRead);
		settle();
		expectHeadlines("First story", "Second story");
		((ListView) list()).performItemClick(row("First story"), 0, 801);
		IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		Intent read = new Intent().putExtra("ISREADPRESENT", true).putExtra("READARTICLES", new long[] {801});
		controller.pause();
		// A cancelled result is ignored even though it carries read ids, so the list is unchanged.
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, read);
		controller.resume();
		expectHeadlines("First story", "Second story");
		controller.pause();
		// The same extras with RESULT_OK mark 801 read, and the unread list drops it.
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, read);
		controller.resume();
		expectHeadlines("Second story");
	}
}
