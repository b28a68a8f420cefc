/*
 * Exercises the article content provider end to end through the application's content resolver.
 * Rows go in through a helper and come back through a limited, filtered and ordered query. They
 * are then updated by row URI and deleted by id and by selection. A second test rewrites the
 * stored schema version of the database file and sets up a new provider on it to check that the
 * rows survive, and a third checks that an unrecognised URI path is refused.
 */
package net.dravedex.android.newshog.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderProviderTest {

	/**
	 * The row counts asserted below assume each test starts with an empty article table.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Builds one article row with the title "Title <id>" and all three flags at 0. It returns the
	 * row URI the provider hands back, which the first test reuses to update and delete that row.
	 */
	private Uri insert(long articleId, String channel, long pubTime) {
		ContentValues values = new ContentValues();
		values.put(RSSReaderProvider.KEY_ARTICLEID, articleId);
		values.put(RSSReaderProvider.KEY_TITLE, "Title " + articleId);
		values.put(RSSReaderProvider.KEY_CHANNELNAME, channel);
		values.put(RSSReaderProvider.KEY_PUBTIME, pubTime);
		values.put(RSSReaderProvider.KEY_ISREAD, 0);
		values.put(RSSReaderProvider.KEY_ISLIKED, 0);
		values.put(RSSReaderProvider.KEY_ISSAVED, 0);
		return resolver.insert(RSSReaderProvider.CONTENT_URI, values);
	}

	@Test
	public void insertQueryUpdateDeleteThroughTheResolver() {
		Uri first = insert(11, "top news", 100);
		insert(12, "top news", 300);
		insert(13, "top news", 200);
		insert(14, "sports", 400);

		// The limit "1,2" reads as offset 1, count 2. The top news rows ordered by pubTime
		// descending are 12 (300), 13 (200), 11 (100), so skipping one leaves 13 then 11.
		Uri limited = RSSReaderProvider.CONTENT_URI.buildUpon()
				.appendQueryParameter(RSSReaderProvider.QUERY_PARAMETER_LIMIT, "1,2").build();
		Cursor c = resolver.query(limited, null, RSSReaderProvider.KEY_CHANNELNAME + " = ?",
				new String[] {"top news"}, RSSReaderProvider.KEY_PUBTIME + " DESC");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(13, c.getLong(RSSReaderProvider.ARTICLEID_COLUMN));
		c.moveToNext();
		assertEquals(11, c.getLong(RSSReaderProvider.ARTICLEID_COLUMN));
		c.close();

		ContentValues flags = new ContentValues();
		flags.put(RSSReaderProvider.KEY_ISREAD, 1);
		flags.put(RSSReaderProvider.KEY_ISLIKED, 1);
		flags.put(RSSReaderProvider.KEY_ISSAVED, 1);
		// With a row URI and no selection, only article 11 changes, so exactly one row is counted.
		assertEquals(1, resolver.update(first, flags, null, null));
		// The row id narrows the update: a selection that matches every row changes no other one.
		assertEquals(0, resolver.update(first, flags, RSSReaderProvider.KEY_ARTICLEID + " = 12", null));
		// After the updates above only article 11 has the saved flag set, and its other two flags
		// changed with it.
		c = resolver.query(RSSReaderProvider.CONTENT_URI, null, RSSReaderProvider.KEY_ISSAVED + " = 1", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(11, c.getLong(RSSReaderProvider.ARTICLEID_COLUMN));
		assertEquals(1, c.getInt(RSSReaderProvider.ISREAD_COLUMN));
		assertEquals(1, c.getInt(RSSReaderProvider.ISLIKED_COLUMN));
		c.close();

		// Rebuilding the id URI from parseId(first) deletes article 11; the channel delete then
		// removes article 14, leaving 12 and 13.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(RSSReaderProvider.CONTENT_URI,
				ContentUris.parseId(first)), null, null));
		assertEquals(1, resolver.delete(RSSReaderProvider.CONTENT_URI,
				RSSReaderProvider.KEY_CHANNELNAME + " = ?", new String[] {"sports"}));
		c = resolver.query(RSSReaderProvider.CONTENT_URI, null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void anUpgradeOfATableThatAlreadyHasTheNewColumnsKeepsItsArticles() {
		insert(21, "top news", 100);
		// Writes schema version 124 straight into the provider's database file. The provider set
		// up afterwards therefore opens a file whose version differs and takes its upgrade path on
		// a table that already has every column.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("rssreader.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.setVersion(124);
		db.close();

		// A new provider instance, queried directly, opens the file anew; the single article
		// stored before must still be there.
		RSSReaderProvider upgraded = Robolectric.setupContentProvider(RSSReaderProvider.class);
		Cursor c = upgraded.query(RSSReaderProvider.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	/**
	 * The provider has no match for the feeds path, so the update throws IllegalArgumentException.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void updateOfAnUnknownUriIsRefused() {
		resolver.update(Uri.parse("content://net.dravedex.android.newshog.provider/feeds"),
				new ContentValues(), null, null);
	}
}
