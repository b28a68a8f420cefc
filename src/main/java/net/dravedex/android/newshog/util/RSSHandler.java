/*
 * Downloads one RSS feed over HTTP or HTTPS, parses it with SAX, and stores each new qualifying
 * item through the content provider. getLatestArticles sets the per-call state, opens the
 * connection and runs the parser with this object as its content handler. startElement, characters
 * and endElement then fill currentArticle from the text of each element. At the end of each item,
 * endElement checks the provider for an existing row with the same url or title and calls
 * addNewArticle only when none exists. addNewArticle sets isNewArticlesFound, and
 * getLatestArticles returns that flag once parsing stops.
 */
package net.dravedex.android.newshog.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dravedex.android.newshog.provider.RSSReaderProvider;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {
	
	Context context;
	ContentResolver cr;
	private Article currentArticle = new Article();
	private ArrayList<Article> articleList = new ArrayList<Article>();
	// Some class global variables to hold state.
	private boolean isFeedNameFound = false;
	/**
	 * Takes the text of the first title element parsed, which is normally the channel title; until
	 * then every stored article gets "Untitled".
	 */
	private String feedName = "Untitled";
	private boolean isNewArticlesFound = false;
	private String channelName = null;
	/**
	 * Both values come from getLatestArticles and are passed to the Article setters; a non-zero
	 * channelType also switches the request to HTTPS.
	 */
	private int isFromGoogle = 0;
	private int channelType = 0;

	/**
	 * articlesAdded is never reset, so this cap counts inserts over the whole life of one handler
	 * instance, not per feed.
	 */
	private static final int ARTICLES_LIMIT = 500;
	private int articlesAdded = 0;
	/**
	 * Static, so the value set by the latest getLatestArticles call is shared by every instance
	 * and by qLocal.
	 */
	private static boolean isEclair = false;
	/**
	 * Holds the text seen since the most recent startElement.
	 */
	StringBuffer chars = new StringBuffer();

	public RSSHandler(Context context, ContentResolver cr) {
		isNewArticlesFound = false;
		this.context = context;
		this.cr = cr;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) {
		// Starting a fresh buffer here keeps text from a previous element out of the next field.
		chars = new StringBuffer();
		// An item not stored leaves its fields in currentArticle; each item starts from a new one.
		if (qLocal(qName, localName).equalsIgnoreCase("item")) currentArticle = new Article();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String elementName = qLocal(qName, localName);
		if (elementName.equalsIgnoreCase("title")) {
			currentArticle.setTitle(chars.toString(), isFromGoogle);
			if (!isFeedNameFound){
				feedName = chars.toString();
				isFeedNameFound = true;
			}			
		} else if (elementName.equalsIgnoreCase("imagelink")) {
			currentArticle.setImgLink(chars.toString());
		} else if (elementName.equalsIgnoreCase("description")) {
			currentArticle.setDescription(chars.toString(), isFromGoogle, channelType);
		} else if (elementName.equalsIgnoreCase("pubDate")) {
			currentArticle.setPubDate(chars.toString());
		} else if (elementName.equalsIgnoreCase("link")) {
			String url = chars.toString();
			// Keeps only what follows the last "url=", so "a?url=b" becomes "b".
			if (url.contains("url="))
				url = url.substring(url.lastIndexOf("url=")+4);
			currentArticle.setUrl(url);
		} else if (elementName.equalsIgnoreCase("articleid")) {
			// A value that is not a number leaves the id unset, so one is derived from the URL.
			try {
				currentArticle.setArticleId(Long.valueOf(chars.toString().trim()));
			} catch (NumberFormatException e) {
			}
		} else if (elementName.equalsIgnoreCase("summary")) {
				currentArticle.setSummary(chars.toString());
		}

		// At the end of an item, store it if it is within parameters and
		// isn't already on DB.
		if (elementName.equalsIgnoreCase("item") && !currentArticle.getTitle().contains("This RSS feed URL") && currentArticle.getSummary().length() >= 200) {
			
			// An item reaches this point only if its title lacks "This RSS feed URL" and its
			// summary has at least 200 characters; an id of DEFAULTID means no usable articleid
			// element was found.
			if (currentArticle.getArticleId() == Article.DEFAULTID) {
				MessageDigest digest;
				try {
					digest = MessageDigest.getInstance("MD5");
					String url = currentArticle.getUrl().toString();
					// The MD5 digest of the URL is read as a positive number, and longValue keeps
					// its low 64 bits, so the same URL always yields the same id.
					BigInteger bigIntID = new BigInteger(1, digest.digest(url.getBytes()));
					currentArticle.setArticleId(Math.abs(bigIntID.longValue()));				
				} catch (Exception e) {
					// If hashing fails, a random id from 1000000 to 9999999 is used instead.
					currentArticle.setArticleId(1000000L + (long)(Math.random()*9000000));
					e.printStackTrace();
				}				
			}
            
			currentArticle.setFeedName(feedName, isFromGoogle);
			// sqlEscapeString quotes both values. A match on either the url or the title counts as
			// a duplicate.
			String where = "url = " + DatabaseUtils.sqlEscapeString(currentArticle.getUrl().toString()) + " OR title = " + DatabaseUtils.sqlEscapeString(currentArticle.getTitle());
			Cursor cc = cr.query(
					RSSReaderProvider.CONTENT_URI,
					null,
					where,
					null, null);
			if (cc.getCount() == 0) {
				articleList.add(currentArticle);
				addNewArticle(currentArticle);
				//new article added
				currentArticle = new Article();
				articlesAdded++;
				if (articlesAdded >= ARTICLES_LIMIT) {
					cc.close();
					// Throwing stops the parse after the cap is reached; getLatestArticles catches
					// and logs the exception. The cursor is closed first because the close call
					// below is skipped.
					throw new SAXException();
				}
			}
			
			cc.close();			
		}
	}

	public void endDocument() {
		
		// Resetting the flag lets the next parse take its own first title as the feed name.
		isFeedNameFound = false;
		articleList.clear();
		
		
	}

	/**
	 * The parser may deliver one element's text in several chunks, so they are appended, not
	 * assigned.
	 */
	public void characters(char ch[], int start, int length) {
		chars.append(new String(ch, start, length));
	}
	         /**
	          * Timeout in milliseconds, applied to both connecting and reading.
	          */
	         private int TXTCONNTIMEOUT = 30000;
	/**
	 * Returns latest articles coming from the provided feed.
	 */
	public boolean getLatestArticles(String feedUrl, String channelName, int isFromGoogle, int channelType) {
		// These fields must be set before parsing, because endElement and addNewArticle read them
		// for each item.
		this.isFromGoogle = isFromGoogle;
		this.channelName = channelName;
		this.channelType = channelType;
		isNewArticlesFound = false;
		try {
			Log.i("Final url", feedUrl);
			// Decides whether qLocal matches tags by localName or by qName during this parse.
			isEclair = Utilities.isEclairOrLess();
			// Get a SAXParser from the SAXPArserFactory.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);

			// Apply this handler as the XML-Reader's ContentHandler
			xr.setContentHandler(this);

			// read using https rather than http for non-zero channel types
			if (channelType != 0)
				feedUrl = feedUrl.replaceFirst("^http:", "https:");
			
			// The URL pointing to the RSS feed.
			URL rssUrl = new URL(feedUrl);

			URLConnection connection;
			if (channelType != 0)
				connection = (HttpsURLConnection) rssUrl.openConnection();
			else
				connection = (HttpURLConnection) rssUrl.openConnection();
			
			// The request sends no body; asking for gzip only allows compression, so the reply
			// header is checked below.
			connection.setDoOutput(false);
			connection.setRequestProperty("Accept-Encoding", "gzip");	     		
		    connection.setConnectTimeout(TXTCONNTIMEOUT);
		    connection.setReadTimeout(TXTCONNTIMEOUT);

			InputStream replyStream = connection.getInputStream();
			
		    String contentEncodingField = connection.getHeaderField("Content-Encoding");
		    Reader isr;
		    // The body is decompressed only when the server reports gzip encoding; otherwise the
		    // raw stream is read.
		    if (contentEncodingField != null && contentEncodingField.equalsIgnoreCase("gzip"))
		    {
		    	GZIPInputStream gzipInputStream = new GZIPInputStream(replyStream);
		    	isr = new InputStreamReader( gzipInputStream );
		    }
		    else
		    {
		    	isr = new InputStreamReader(replyStream);
		    }

		    InputSource is = new InputSource();
		    is.setCharacterStream( isr ) ;

			// parse the input
			xr.parse(is);
		} catch (IOException e) {
			// Errors are only logged, so the method still returns true if articles were inserted
			// before the failure.
			Log.e("RSS Handler IO", e.getMessage() + " >> " + e.toString());
		} catch (SAXException e) {
			Log.e("RSS Handler SAX", e.toString());
		} catch (ParserConfigurationException e) {
			Log.e("RSS Handler Parser Config", e.toString());
		}

		// True if at least one article was inserted during this call.
		return isNewArticlesFound;
	}

	// Feeds need no external entities; turn them off where the parser allows it.
	private static void disableExternalEntities(XMLReader xr) {
		// Each feature is set separately, so one the parser rejects does not stop the other from
		// being turned off.
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities" };
		for (String feature : features) {
			try {
				xr.setFeature(feature, false);
			} catch (SAXException e) {
				// feature not supported by this parser
			}
		}
	}

	private void addNewArticle(Article newArticle) {
		// Keys are provider column names. New rows start unread, unliked and unsaved, and dndTime
		// holds the insert time in milliseconds.
		ContentValues values = new ContentValues();
		values.put("feedName", newArticle.getFeedName());
		values.put("title", newArticle.getTitle());
		values.put("pubDate", newArticle.getPubDate());
		values.put("description", newArticle.getDescription());
		values.put("summary", newArticle.getSummary());
		values.put("imglink", newArticle.getImgLink());
		values.put("imglnk2", newArticle.getImgLnk2());
		values.put("articleId", newArticle.getArticleId());
		values.put("feedId", newArticle.getFeedId());
		values.put("url", newArticle.getUrl().toString());
		values.put("hasImage", newArticle.getHasImage());
		values.put("pubTime", newArticle.getPubTime());
		values.put("channelName", this.channelName);
		values.put("isRead", 0);
		values.put("isLiked", 0);
		values.put("isSaved", 0);
		values.put("dndTime", System.currentTimeMillis());

		cr.insert(RSSReaderProvider.CONTENT_URI, values);

		// This is the only place the return flag of getLatestArticles becomes true.
		isNewArticlesFound = true;

	}

	/**
	 * With isEclair set, tags match on localName; otherwise they match on qName, which keeps any
	 * prefix, so a prefixed "dc:title" would not equal "title".
	 */
	@SuppressWarnings("static-access")
	public static String qLocal(String qName, String localName) {
		String retValue;

		if (isEclair)
			retValue = localName;
		else
			retValue = qName;

		return retValue;
	}

}
