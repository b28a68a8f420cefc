/*
 * Holds one feed article and derives its display values: setters clean the HTML description, take
 * a plain-text summary of up to 600 characters, pick image links from its img tags, reformat the
 * publication date and split a Google News title into headline and source. The full constructor
 * instead stores already-processed values as given.
 */
package net.dravedex.android.newshog.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class Article {
	
	/**
	 * Sentinel for an unset image link; setDescription only searches the description for images
	 * while imgLink still equals it, ignoring case.
	 */
	public static final String NOIMAGE = "NOIMAGE";
	public static final int DEFAULTID = 100000;
	
	private static final int summaryLength = 600;
	
	/**
	 * Static formatters shared by all instances; parsing expects English day and month names,
	 * while output uses the default locale with a 12-hour clock and AM/PM marker.
	 */
	public static SimpleDateFormat sdfSource = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	public static SimpleDateFormat sdfDestin = new SimpleDateFormat("EEE, dd MMM hh:mm a");
	
	private String feedName = null, title = null, summary = null, description = null, pubDate = null, imgLink = NOIMAGE; 
	private long articleId = DEFAULTID, feedId = 0, pubTime = 0, dndTime = 0;
	private Bitmap articleImage = null;
	private int hasImage = 0, isRead = 0, isLiked = 0, isSaved = 0;
	private URL url = null;
	
	/**
	 * sourceName carries the publisher split off a Google title over to setFeedName; imgLnk2 holds
	 * a second image link alongside imgLink.
	 */
	private String sourceName = null, imgLnk2 = NOIMAGE;
	private boolean isNativeAd = false;
	
	public Article() {
		
		//no-op
	}
	
	/**
	 * Stores values as given without reparsing the date or cleaning the description; url must be
	 * non-null since setUrl calls startsWith on it.
	 */
	public Article(long articleId, String feedName, String title, String summary, String description, String pubDate, String imgLink, String url, int hasImage, long pubTime, int isRead, int isLiked, int isSaved, long dndTime) {
		
		this.articleId = articleId;
		this.feedName = feedName;
		this.title = title;
		this.summary = summary;
		this.description = description;
		this.pubDate = pubDate;
		this.imgLink = imgLink;
		setUrl(url);
		this.hasImage = hasImage;
		this.pubTime = pubTime;
		this.isRead = isRead;
		this.isLiked = isLiked;
		this.isSaved = isSaved;
		this.dndTime = dndTime;
	}
	
	public long getArticleId() {
		
		return articleId;
	}
	
	public long getFeedId() {
		
		return feedId;
	}
	
	public String getFeedName() {
		
		return feedName;
	}

	public String getTitle() {
		
		return title;
	}
	
	public URL getUrl() {
		
		return url;
	}

	public String getDescription() {

		return description;
	}
	
	public String getPubDate() {
		
		return pubDate;
	}
	
	public int getHasImage() {
		
		return hasImage;
	}
	
	public String getImgLink() {
		
		return imgLink;
	}
	
	public String getSummary() {
		
		return summary;
	}
	
	public Bitmap getArticleImage() {
		
		return articleImage;
	}
	
	public long getPubTime() {
		
		return pubTime;
	}
	
	public int getIsRead() {
		
		return isRead;
	}
	
	public int getIsLiked() {
		
		return isLiked;
	}
	
	public int getIsSaved() {
		
		return isSaved;
	}
	
	public long getDndTime() {
		
		return dndTime;
	}
	
	public String getImgLnk2() {
		
		return imgLnk2;
	}
	
	public boolean getIsNativeAd() {
		
		return isNativeAd;
	}
	
	//Setters
	
	public void setTitle(String title, int isFromGoogle) {
		
		// Google titles end in ' - ' plus the publisher and are split at the last occurrence:
		// 'Rain due - Daily Gazette' gives title 'Rain due' and sourceName 'Daily Gazette', the +3
		// skipping the separator.
		if (isFromGoogle == 1) {
			
			int dashIndx = title.lastIndexOf(" - ");
	        if (dashIndx != -1) {
	        	
	        	this.title = title.substring(0, dashIndx);
	        	sourceName = title.substring(dashIndx+3);
	        } else {
	        	
	        	this.title = title;
	        }
        }else {
        	
        	this.title = title;
        }
		
	}
	
	public void setArticleId(long articleId) {
		
		this.articleId = articleId;
	}
	
	public void setUrl(String url) {
	
		if (!url.startsWith("https://") && !url.startsWith("http://")){
			
			url = "http://" + url;
		}

		try {
			
			this.url = new URL(url);
			
		} catch (MalformedURLException e) {
			
			this.url = null;
			Log.e("Article Malformed URL", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void setPubDate(String pubDate) {
		
		// On a parse failure the error is only logged, so pubDate and pubTime keep their earlier
		// values.
		try {

			Date tempDate = sdfSource.parse(pubDate);
			this.pubDate = sdfDestin.format(tempDate);
			pubTime = tempDate.getTime();

		} catch (ParseException e) {
			
			Log.e("RSS Handler Date Parse Exception", e.toString());
			e.printStackTrace();

		}
	}
	
	public void setHasImage(int hasImage) {
		
		this.hasImage = hasImage;
	}
	
	public void setFeedId(long feedId) {
		
		this.feedId = feedId;
	}
	
	public void setFeedName(String feedName, int isFromGoogle) {
		
		// Google feeds use the publisher found by a prior setTitle call; otherwise the given name
		// becomes both feedName and sourceName.
		if (isFromGoogle == 1 && sourceName != null) {
        	
			this.feedName = sourceName;
        }else {
        	
        	this.feedName = feedName;
        	sourceName = feedName;
        }
	}
	
	public void setArticleImage(Bitmap articleImage) {
		
		this.articleImage = articleImage; 
	}
	
	public void setIsRead(int isRead) {
		
		this.isRead = isRead;
	}
	
	public void setIsLiked(int isLiked) {
		
		this.isLiked = isLiked;
	}
	
	public void setIsSaved(int isSaved) {
		
		this.isSaved = isSaved;
	}
	
	public void setDndTime(long dndTime) {
		
		this.dndTime = dndTime;
	}

	public void setDescription(String description, int isFromGoogle, int channelType) {
		
		// The summary is taken from the cleaned HTML but the image search reads the raw parameter,
		// and the Google attribution is appended last so it stays out of the summary.
		this.description = Jsoup.clean(description, Whitelist.basicWithImages());
		
		setSummary();
		
		if (imgLink.equalsIgnoreCase(NOIMAGE)){
			
			setImgLink(description);
		}
		
		if (isFromGoogle == 1) {

			this.description = this.description
					+ "<P><A href=\"http://news.google.com\">via Google News</A></P>";

		}
	}
	
	public void setSummary() {
		
		try {
			
			this.summary = Jsoup.parse(this.description).text();
			
			// summary's length is set at max to set it at
			// summaryLength else a minimum of the summary length
			this.summary = this.summary.substring(0, Math.min(summaryLength, this.summary.length()));

		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	public void setSummary(String summary) {
		
		// Marks a supplied summary with a 'hasSummary;' prefix; an empty one, or summaries being
		// disabled, leaves the current summary in place.
		if (summary.length() > 0 && Utilities.getIsEnableSummary()) {
			
			this.summary = "hasSummary;" + summary;
		}
	}
	
	public void setImgLink(String description) {
		
		// For a native ad the parameter is taken as the image link itself.
		if (isNativeAd) {
			
			this.imgLink = description;
			
		} else {
			
			// Both links are reset first, so a description with no img tag, or one that fails to
			// parse, ends with NOIMAGE.
			imgLink = NOIMAGE;
			imgLnk2 = NOIMAGE;

			try {

				Document doc = Jsoup.parse(description);
				Elements allImages = doc.select("img[src]");

				if (!allImages.isEmpty()) {

					String imgStr = allImages.first().attr("src");
					String imgStr2 = imgStr;

					// With two or more images, large screens use the second for both links and
					// others use the second only for imgLnk2; with one image both links are the
					// first.
					if (allImages.size() > 1) {

						if (Utilities.getIsLargeScreen()) {
							// Use image number 2 for
							// large screen tabs
							imgStr = allImages.get(1).attr(
									"src");
							imgStr2 = imgStr;

						} else {

							imgStr2 = allImages.get(
									1).attr("src");
						}

					}

					if (imgStr.startsWith("http:")
							|| imgStr.startsWith("https:")) {

						this.imgLink = imgStr;

					} else {

						this.imgLink = "http:" + imgStr;
					}

					if (imgStr2.startsWith("http:")
							|| imgStr2.startsWith("https:")) {

						this.imgLnk2 = imgStr2;

					} else {

						this.imgLnk2 = "http:" + imgStr2;
					}
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Must be set before setDescription or setImgLink for them to treat the description as an ad
	 * image link.
	 */
	public void setIsNativeAd(boolean isNativeAd) {
		
		this.isNativeAd = isNativeAd;
	}
}
