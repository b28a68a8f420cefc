/*
 * Tests how RSSHandler stores feed items in the article provider. getLatestArticles is given a
 * feed address, usually wrapped by fullText in the full-text proxy URL, and the stored rows are
 * then read back by column index. The last test skips fetching: it feeds hand-written RSS to a SAX
 * parser with the handler as its callback, to check which fields each item keeps and how its
 * article id is read.
 */
package net.dravedex.android.newshog.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import net.dravedex.android.newshog.TestArticles;
import net.dravedex.android.newshog.provider.RSSReaderProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServers;

/** The parser's storage rules, on the stand-in feeds read through the full-text proxy as a refresh reads them. */
@RunWith(RobolectricTestRunner.class)
public class RSSHandlerTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
	}

	private static String fullText(String feed) throws Exception {
		// The feed URL is encoded so its own ":" and "/" characters stay inside the url parameter
		// and do not split the proxy's query. max=10 is passed on to the proxy.
		return "http://fulltext.example/full-text-rss/makefulltextfeed.php?url=" + URLEncoder.encode(feed, "UTF-8")
				+ "&max=10";
	}

	/** title -> {imglink, pubDate, pubTime, summary} of the stored rows. */
	private TreeMap<String, String[]> stored() {
		Cursor c = resolver.query(RSSReaderProvider.CONTENT_URI, null, null, null, null);
		TreeMap<String, String[]> rows = new TreeMap<String, String[]>();
		while (c.moveToNext()) {
			// Columns 4, 7, 8, 11 and 5 are read in the order the javadoc gives. TreeMap sorts the
			// rows by title, and a second row with the same title would replace the first.
			rows.put(c.getString(4), new String[] { c.getString(7), c.getString(8), c.getString(11), c.getString(5) });
		}
		c.close();
		return rows;
	}

	@Test
	public void storesLongItemsNotStoredBeforeEachWithTheImageOfItsDescription() throws Exception {
		// Pre-storing this title means the top stories item with the same title must not add a
		// second row.
		TestArticles.insert("top news", 5, "Schools add coding lessons for young pupils", 0);
		RSSHandler handler = new RSSHandler(RuntimeEnvironment.getApplication(), resolver);
		// top news: three long items, a fourth under 200 characters; top stories: one item with a
		// stored title, one with a stored link, one new.
		assertTrue(handler.getLatestArticles(fullText("http://rss.newsfeeds.example/us/topnews.xml"), "top news", 0, 0));
		// Both feeds are stored under the "top news" channel, so their rows end up in one table to
		// compare.
		assertTrue(handler.getLatestArticles(fullText("http://rss.worldwire.example/us/topstories.xml"), "top news", 0, 0));

		TreeMap<String, String[]> rows = stored();
		// The expected titles are alphabetical because TreeMap keys are sorted.
		assertEquals(Arrays.asList("Airport opens second runway after long delay", "City council approves new river bridge",
				"Schools add coding lessons for young pupils", "Storm brings heavy rain to the coast"),
				Arrays.asList(rows.keySet().toArray()));
		assertEquals("http://img.newsfeeds.example/topnews-1.jpg", rows.get("City council approves new river bridge")[0]);
		// The items before it were not stored: it keeps its own picture, not theirs.
		assertEquals("http://img.newsfeeds.example/topstories-3.jpg", rows.get("Airport opens second runway after long delay")[0]);
		String summary = rows.get("Storm brings heavy rain to the coast")[3];
		assertTrue(summary.startsWith("A slow moving storm brought heavy rain") && summary.endsWith("low lying towns."));
		String[] council = rows.get("City council approves new river bridge");
		// The pubDate text must be the sdfDestin formatting of the pubTime milliseconds, so the
		// two columns agree.
		assertEquals(Article.sdfDestin.format(new java.util.Date(Long.parseLong(council[2]))), council[1]);
	}

	@Test
	public void aSearchFeedLinkThatIsHttpsAlreadyIsReadAsItIs() throws Exception {
		// An https search link is passed as it is, without the fullText wrapper.
		assertTrue(new RSSHandler(RuntimeEnvironment.getApplication(), resolver)
				.getLatestArticles("https://news.google.com/news/rss/search/section/q/solar?ned=us", "solar", 1, 1));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void englishFeedDatesAreReadOnADeviceInAnotherLanguage() throws Exception {
		new RSSHandler(RuntimeEnvironment.getApplication(), resolver)
				.getLatestArticles(fullText("http://rss.newsfeeds.example/us/world.xml"), "world", 0, 0);
		// The expected time is parsed with Locale.US because the English day and month names would
		// not parse under the German locale the test runs in.
		SimpleDateFormat rss = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		assertEquals(String.valueOf(rss.parse("Wed, 06 Mar 2024 16:10:00 GMT").getTime()),
				stored().get("Leaders meet in Berlin for climate talks")[2]);
	}

	@Test
	public void eachItemKeepsOnlyItsOwnFieldsAndAnIdThatIsNoNumberIsDerived() throws Exception {
		// Ten copies of the 29-character sentence give 290 characters, above the 200-character
		// limit. The first item's "Rain." is only 5 characters and falls under it.
		String text = "<description>" + new String(new char[10]).replace("\0", "Rain fell across the region. ") + "</description>";
		String feed = "<rss><channel><title>Test Feed</title>"
				+ "<item><title>Too short</title><link>http://a.example/1</link><articleid>7</articleid>"
				+ "<pubDate>Wed, 06 Mar 2024 16:10:00 GMT</pubDate><description>Rain.</description></item>"
				+ "<item><title>No id</title><link>http://a.example/2</link>" + text + "</item>"
				+ "<item><title>Spaced id</title><link>http://a.example/3</link><articleid> 42 </articleid>" + text + "</item>"
				+ "<item><title>Word id</title><link>http://a.example/4</link><articleid>n/a</articleid>" + text + "</item>"
				+ "</channel></rss>";
		// Parsing the string directly stores rows without fetching anything.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(feed.getBytes("UTF-8")),
				new RSSHandler(RuntimeEnvironment.getApplication(), resolver));

		TreeMap<String, long[]> rows = new TreeMap<String, long[]>();
		Cursor c = resolver.query(RSSReaderProvider.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			rows.put(c.getString(RSSReaderProvider.TITLE_COLUMN), new long[] {
					c.getLong(RSSReaderProvider.ARTICLEID_COLUMN), c.getLong(RSSReaderProvider.PUBTIME_COLUMN) });
		}
		c.close();
		// "Too short" is missing: its description was under the limit.
		assertEquals("[No id, Spaced id, Word id]", rows.keySet().toString());
		// The item left out before it lends it neither its id nor its date.
		assertNotEquals(7, rows.get("No id")[0]);
		// "No id" had no pubDate, so its stored time is 0 rather than the earlier item's date.
		assertEquals(0, rows.get("No id")[1]);
		// The spaces around 42 are trimmed before the id is read as a number.
		assertEquals(42, rows.get("Spaced id")[0]);
		assertNotEquals(100000, rows.get("Word id")[0]);
	}
}
