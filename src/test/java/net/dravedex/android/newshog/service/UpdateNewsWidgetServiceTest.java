/*
 * Tests the news widget from stored article to shown views: rows go into the article provider,
 * Robolectric's ShadowAppWidgetManager creates widgets for NewsWidgetReceiver, and the queued
 * UpdateNewsWidgetService start is run by hand. The widgets' views are then read back from the
 * shadow. runUpdate joins these steps: it takes the next service start intent, starts the service
 * with it, and polls until the chosen widget's headline has changed and its refresh button has a
 * click listener. The tests cover filling several widgets, a tap opening the shown article through
 * RssActivity, a refresh after that article is marked read, and which articles may be shown.
 */
package net.dravedex.android.newshog.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import net.dravedex.android.newshog.ArticleViewActivity;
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
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateNewsWidgetServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow keeps the views each widget was last given, and getViewFor returns a view built
	 * from them, which the helpers below read.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Before
	public void setUp() throws Exception {
		standin.StandInServers.start();
		// Utilities keeps its country code across calls, so it is reset so that an edition chosen
		// in another test does not carry into this one.
		Utilities.resetCountryCode();
	}

	/** An unread article with a picture on the image host, as a refresh stores one. */
	private void insertWithImage(long articleId, String title) {
		ContentValues values = new ContentValues();
		values.put(RSSReaderProvider.KEY_HASIMAGE, 1);
		// The link includes the article id, so article 1 gets a1.jpg and each row has its own
		// picture.
		values.put(RSSReaderProvider.KEY_IMAGELINK, "http://img.newsfeeds.example/a" + articleId + ".jpg");
		// The update targets the Uri that TestArticles.insert returns, so only the new row gains
		// the image columns.
		app.getContentResolver().update(TestArticles.insert("world", articleId, title, articleId), values, null, null);
	}

	private void set(long articleId, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// The where clause is built from a long, giving for example "articleId = 2", so no
		// selection arguments are needed.
		app.getContentResolver().update(RSSReaderProvider.CONTENT_URI, values, "articleId = " + articleId, null);
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	/** The next start of the given component, passing over others (the launcher also starts its refresh and help screen). */
	private static Intent next(Class<?> component, boolean service) {
		Intent started;
		// Starts of other components are dropped from the queue. If the queue runs out first, the
		// null it returns makes getComponent throw, which fails the test.
		do {
			started = service ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
					: shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!started.getComponent().getClassName().equals(component.getName()));
		return started;
	}

	/**
	 * Runs the service with the start intent the receiver sent, until the given widget shows a new
	 * headline and its refresh button, set last, is bound.
	 */
	private Intent runUpdate(final int lastWidgetId) throws Exception {
		// The headline is read before the service starts so the wait below can detect a change. If
		// the new headline matched the old one, the wait would run out.
		final String before = text(lastWidgetId, R.id.textHeadline);
		Intent start = next(UpdateNewsWidgetService.class, true);
		// Flags 0 and start id 1, as for a first start.
		Robolectric.buildService(UpdateNewsWidgetService.class, start).create().startCommand(0, 1);
		// The widget views are filled asynchronously, so one check right after startCommand could
		// still see the old views. TestArticles.runUntil polls the condition with a limit of
		// 10000.
		assertTrue(TestArticles.runUntil(() -> !text(lastWidgetId, R.id.textHeadline).equals(before)
				&& widgets.getViewFor(lastWidgetId).findViewById(R.id.ibRefresh).hasOnClickListeners(), 10000));
		return start;
	}

	@Test
	public void updateFillsEachWidgetWithAnUnreadArticleAndItsImage() throws Exception {
		insertWithImage(1, "Summit opens");
		insertWithImage(2, "Markets rally");
		int[] ids = widgets.createWidgets(NewsWidgetReceiver.class, R.layout.newswidgetlayout, 2);
		// The start intent must carry every created widget id, in the order createWidgets returned
		// them.
		assertArrayEquals(ids, runUpdate(ids[1]).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

		// The titles are compared as sets because the test does not fix which widget gets which
		// article.
		assertEquals(new HashSet<String>(Arrays.asList("Summit opens", "Markets rally")),
				new HashSet<String>(Arrays.asList(text(ids[0], R.id.textHeadline), text(ids[1], R.id.textHeadline))));
		for (int id : ids) {
			// Maps each headline back to the id it was inserted with, for the feed name check.
			String articleId = text(id, R.id.textHeadline).equals("Summit opens") ? "1" : "2";
			assertEquals("Daily Wire " + articleId, text(id, R.id.textFeedName));
			assertEquals("Mon, 07 Dec 10:15 AM", text(id, R.id.textPubDate));
			// The cast fails if the image view holds anything other than a BitmapDrawable.
			BitmapDrawable image = (BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.imgPostImage)).getDrawable();
			assertEquals(400, image.getBitmap().getWidth());
		}
	}

	@Test
	public void tapOpensTheArticleAndRefreshShowsAnother() throws Exception {
		insertWithImage(1, "Summit opens");
		insertWithImage(2, "Markets rally");
		int id = widgets.createWidgets(NewsWidgetReceiver.class, R.layout.newswidgetlayout, 1)[0];
		runUpdate(id);
		// Records whether article 1 or article 2 is shown, so the later checks work for either.
		long shown = text(id, R.id.textHeadline).equals("Summit opens") ? 1 : 2;

		widgets.getViewFor(id).findViewById(R.id.imgPostImage).performClick();
		// The click starts RssActivity. Building it with that intent makes it start
		// ArticleViewActivity, which is picked out next.
		Robolectric.buildActivity(RssActivity.class, next(RssActivity.class, false)).setup();
		Intent opened = next(ArticleViewActivity.class, false);
		// The opened intent carries the loaded ids and an index into them. The id at that index
		// must be the shown article.
		assertEquals(shown, opened.getLongArrayExtra(RssActivity.LOADEDARTICLES)[opened.getIntExtra(RssActivity.CURRENTARTICLE, -1)]);

		set(shown, RSSReaderProvider.KEY_ISREAD, 1);
		widgets.getViewFor(id).findViewById(R.id.ibRefresh).performClick();
		// Runs the work the click posted on the main looper, so the service start it leads to is
		// queued before runUpdate looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent refresh = runUpdate(id);
		assertEquals(UpdateNewsWidgetService.ACTION_REFRESH_NEWS_WIDGET, refresh.getAction());
		assertEquals(id, refresh.getIntExtra(UpdateNewsWidgetService.EXTRA_NEWS_WIDGET_ID, -1));
		assertEquals(shown == 1 ? "Markets rally" : "Summit opens", text(id, R.id.textHeadline));
	}

	@Test
	public void onlyUnreadUnlikedArticlesWithImagesAreShownEvenIfTooFewForAllWidgets() throws Exception {
		insertWithImage(1, "Already read");
		set(1, RSSReaderProvider.KEY_ISREAD, 1);
		insertWithImage(2, "Liked one");
		set(2, RSSReaderProvider.KEY_ISLIKED, 1);
		TestArticles.insert("world", 3, "No picture", 3);
		insertWithImage(4, "The one to show");
		int[] ids = widgets.createWidgets(NewsWidgetReceiver.class, R.layout.newswidgetlayout, 2);
		// The wait is on ids[0] because ids[1] has nothing to show, its headline never changes,
		// and waiting on it would time out.
		runUpdate(ids[0]);
		assertEquals("The one to show", text(ids[0], R.id.textHeadline));
		// Only article 4 qualifies: 1 is read, 2 is liked and 3 has no image. The second widget is
		// still updated, but with an empty headline.
		assertEquals("", text(ids[1], R.id.textHeadline));
	}
}
