package net.dravedex.android.newshog;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.Callable;

import net.dravedex.android.newshog.provider.RSSReaderProvider;

import org.robolectric.RuntimeEnvironment;

/** Test help shared by the tests: articles put in the provider, and waiting on the app's threads. */
public final class TestArticles {

	private TestArticles() {
	}

	/** Puts an unread, unliked, unsaved article without image into the provider, as the refresh stores one. */
	public static Uri insert(String channel, long articleId, String title, long pubTime) {
		ContentValues values = new ContentValues();
		values.put(RSSReaderProvider.KEY_ARTICLEID, articleId);
		values.put(RSSReaderProvider.KEY_FEEDID, 0);
		values.put(RSSReaderProvider.KEY_FEEDNAME, "Daily Wire " + articleId);
		values.put(RSSReaderProvider.KEY_TITLE, title);
		values.put(RSSReaderProvider.KEY_SUMMARY, "Summary of " + title + ". The full story follows in the article itself.");
		values.put(RSSReaderProvider.KEY_DESCRIPTION, "<p>Description of " + title + "</p>");
		values.put(RSSReaderProvider.KEY_IMAGELINK, "NOIMAGE");
		values.put(RSSReaderProvider.KEY_IMAGELNK2, "NOIMAGE");
		values.put(RSSReaderProvider.KEY_PUBDATE, "Mon, 07 Dec 10:15 AM");
		values.put(RSSReaderProvider.KEY_URL, "http://rss.newsfeeds.example/story/" + articleId);
		values.put(RSSReaderProvider.KEY_HASIMAGE, 0);
		values.put(RSSReaderProvider.KEY_PUBTIME, pubTime);
		values.put(RSSReaderProvider.KEY_CHANNELNAME, channel);
		values.put(RSSReaderProvider.KEY_ISREAD, 0);
		values.put(RSSReaderProvider.KEY_ISLIKED, 0);
		values.put(RSSReaderProvider.KEY_ISSAVED, 0);
		values.put(RSSReaderProvider.KEY_DNDTIME, pubTime);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(RSSReaderProvider.CONTENT_URI, values);
	}

	/** Runs the main looper, letting background tasks post to it, until the condition holds or the time is up. */
	public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Delivers what background tasks have posted to the main thread, so the condition
			// reads their results.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked at least once, even when millis is zero or negative.
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Real time passes here, so millis is wall-clock time and background threads run
			// between checks.
			Thread.sleep(50);
		}
	}
}
