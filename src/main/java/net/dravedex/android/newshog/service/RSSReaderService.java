/*
 * Refreshes news feeds in the background: it builds feed links for one requested channel on a
 * manual start, or for every current channel on an alarm start, and has a parser store new
 * articles through the content provider. Each start re-reads the preferences, reschedules the
 * repeating refresh alarm and launches ArticleLookupTask. When that task has walked its feeds, it
 * launches DownloadImagesTask. That task downloads, scales and saves article images, then may post
 * a notification and prune old rows. The image task's completion or cancellation stops the
 * service. The two tasks share isCalledFromAlarm, currentChannel and articleIds, report progress
 * through NEW_ARTICLE_FOUND broadcasts, and are both cancelled by a CANCELREFRESH broadcast.
 */
package net.dravedex.android.newshog.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.dravedex.android.newshog.ChannelListActivity;
import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.RssActivity;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.util.AlarmAlertWakeLock;
import net.dravedex.android.newshog.util.Article;
import net.dravedex.android.newshog.util.NotificationManagerOreo;
import net.dravedex.android.newshog.util.NotificationOreo;
import net.dravedex.android.newshog.util.RSSHandler;
import net.dravedex.android.newshog.util.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RSSReaderService extends Service {
	public static final String LAST_LOADED_ARTICLE = "LAST_LOADED_ARTICLE";
	public static final String LAST_CLEAN_TIME = "LAST_CLEAN_TIME";
	/**
	 * Name of the preferences file that holds LAST_CLEAN_TIME, the wall-clock time of the last
	 * prune.
	 */
	public static final String CLEAN_DATA_CACHE = "CLEAN_DATA_CACHE";
	/**
	 * Action of every progress broadcast sent by broadcastNewArticle; the next four constants are
	 * extras of that broadcast or of the start intent.
	 */
	public static final String NEW_ARTICLE_FOUND = "NEW_ARTICLE_FOUND";
	public static final String DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
	public static final String IMAGESDOWNLOADED = "IMAGESDOWNLOADED";
	public static final String ISIMAGESPRESENT = "ISIMAGESPRESENT";
	public static final String IMAGEARTICLEIDS = "IMAGEARTICLEIDS";	
	/**
	 * Boolean start extra; true means a scheduled refresh over all current channels, false a
	 * manual refresh of the channel named in the CHANNELNAME extra.
	 */
	public static final String ISCALLEDFROMALARM = "ISCALLEDFROMALARM";

	/**
	 * Used to bound decoding by the shorter screen side.
	 */
	DisplayMetrics dm;
	/**
	 * Largest edge in pixels of a stored image: 250 on large screens, 150 otherwise, set in
	 * onCreate.
	 */
	float imgSize;

	/**
	 * On a manual refresh this is the requested channel; on an alarm refresh the feed loop
	 * overwrites it for every feed, so afterwards it holds the last feed's channel.
	 */
	private String currentChannel =null;
	/**
	 * Comma-separated names of channels whose feeds had new articles, rebuilt on each lookup.
	 */
	private String newArticleChannels =null;
	private String requestedChannel =null;
	/**
	 * Channel picked at random from the feed list; once the image loop reaches a row of this
	 * channel, images may become the notification article.
	 */
	private String notiChannelRand =null;

	private ArticleLookupTask articleLookup =null;
	private DownloadImagesTask imageLookup =null;

	private boolean isCalledFromAlarm =false;
	private boolean isNewArticlesFound =false;
	private boolean isNotificationOn =true;
	private boolean isUpdatOnWIFIOnly =false;

	/**
	 * Days, read from preferences; serves both as the minimum time between prunes and as the age
	 * past which unsaved rows are pruned.
	 */
	private float cleanInterval =1;
	/**
	 * Article whose image is being fetched, so the timeout watchdog knows which row to mark.
	 */
	private long badArticleId;

	/**
	 * stopRunnable is posted this many minutes after the image phase starts and stops the service
	 * even if images remain.
	 */
	private int DOWNLOADTIMEOUT =5;// len of downloadimg loop in mins
	/**
	 * After this many saved images, a progress broadcast carries their ids.
	 */
	private int IMAGEUPDATENUM =2;

	/**
	 * Public and static so other classes can see whether a refresh runs; each is cleared when its
	 * task finishes or is cancelled.
	 */
	public static boolean isRefreshing =false;
	private static boolean isLoadingArticles =false;
	public static boolean isLoadingImages =false;

	/**
	 * Ids of images saved since the last batch broadcast; cleared after each batch is sent.
	 */
	ArrayList<Long> articleIds =new ArrayList<Long>();

	AlarmManager alarms;
	PendingIntent alarmIntent; 
	ArticleReceiver receiver;

	/**
	 * Created with no looper argument, so it runs on the thread that builds the service, the main
	 * thread.
	 */
	Handler stopHandler =new Handler();
	Runnable stopRunnable =new Runnable(){
		@Override
		public void run() {
			stopSelf();
		}
	};

	/**
	 * Alarm starts go through this handler with a 10-second delay instead of refreshing at once.
	 */
	Handler refreshHandler=new Handler();
	Runnable refreshRunnable =new Runnable() {
		@Override
		public void run() {
			refreshArticles(requestedChannel);
		}
	};

	/**
	 * Milliseconds for both connect and socket timeouts of an image request; the watchdog waits
	 * 5000 ms more.
	 */
	public static final int IMGCONNTIMEOUT =15000;
	private HttpGet httpgetImage =null;

	/**
	 * The watchdog needs its own looper because doInBackground blocks in network I/O and cannot
	 * check the time itself.
	 */
	HandlerThread timeoutThread=null;
	Handler timeoutHandler=null;
	Runnable timeoutRunnable =new Runnable(){
		public void run(){
			// Marks the row first so that its imglink filter drops it from later queries, then
			// aborts the blocked request so the download fails.
			updateDBWithNOIMAGEFlag(getContentResolver(),
					badArticleId);
			httpgetImage.abort();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Started only; nothing binds to this service.
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();

		// From Oreo on, a started background service must go to the foreground soon after it
		// starts, so this happens in onCreate.
		if (Utilities.isOreoOrUp()) {
			// Its own id: stopping the service removes it, and the new-articles notification
			// (NOTIFICATION_ID) has to stay.
			startForeground(3, new NotificationOreo.Builder(
		            getApplication()).setContentTitle("NewsHog: Refreshing Articles...")
		            .setSmallIcon(R.drawable.notification)
		            .setOngoing(true).build());
		}

		Utilities.checkIfLargeScreen(getApplication());
		Utilities.setCountryCodeAndChannels(getApplication());
		alarms =(AlarmManager)getSystemService(ALARM_SERVICE);
		String ALARM_ACTION ="net.dravedex.android.newshog.ACTION_REFRESH_ARTCILES_ALARM";
		Intent intentToFire =new Intent(ALARM_ACTION);
		// Fixed request code and action, so each later cancel matches the alarm set before.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0); 

		// Unregistered in onDestroy; see ArticleReceiver.
		IntentFilter filter =new IntentFilter("CANCELREFRESH");
		receiver =new ArticleReceiver();
		registerReceiver(receiver, filter);
		
		dm =getResources().getDisplayMetrics();
		if (Utilities.getIsLargeScreen()) imgSize =250;
		else imgSize =150;

		// The thread is quit in onDestroy.
		timeoutThread =new HandlerThread("TimeoutThread");
		timeoutThread.start();
		timeoutHandler =new Handler(timeoutThread.getLooper());
	    sfCleanCache =getApplication().getSharedPreferences(RSSReaderService.CLEAN_DATA_CACHE,
	    		Context.MODE_PRIVATE);
	    sfChnlRefreshTime = getApplication().getSharedPreferences(
	            "CHNLREFRESHTIME", Context.MODE_PRIVATE);
	    // Created here because onStartCommand reads sharedPrefs, and Android always calls onCreate
	    // first.
	    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Taken on every start; released when the image task ends or is cancelled, and again in
		// onDestroy.
		AlarmAlertWakeLock.acquireWiFiWakeLock(getApplication(),getContentResolver());
        isNotificationOn = sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_NOTIFICATIONS), false);
		// Hours; Integer.valueOf throws on a non-numeric value. The default "6" gives 6*60*60*1000
		// = 21,600,000 ms, computed in int, which fits up to 596 hours.
		int updateFreq=Integer.valueOf(sharedPrefs.getString(getResources().getString(R.string.PREF_UPDATE_FREQ), "6"));
		cleanInterval=Float.valueOf(sharedPrefs.getString(getResources().getString(R.string.PREF_CLEANUP_FREQ), "1"));
		isUpdatOnWIFIOnly=sharedPrefs.getBoolean(getResources().getString(R.string.PREF_UPDATE_WIFI), false);
		boolean autoUpdate = sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_AUTO_UPDATE), true);

		if (autoUpdate) {
			// Cancelling first replaces any earlier schedule, so the first refresh comes one full
			// interval after this start.
			alarms.cancel(alarmIntent);
			int alarmType =AlarmManager.ELAPSED_REALTIME_WAKEUP;
			long timeToRefresh =SystemClock.elapsedRealtime() + updateFreq *60*60*1000;
			alarms.setRepeating(alarmType, timeToRefresh,
					updateFreq*60*60*1000, alarmIntent);
		}
		else alarms.cancel(alarmIntent);

		isCalledFromAlarm =intent.getBooleanExtra(ISCALLEDFROMALARM,false);

		if (!isCalledFromAlarm) requestedChannel =intent.getStringExtra("CHANNELNAME");
		else {
			if (isUpdatOnWIFIOnly) {
				// A Wi-Fi-only setting skips alarm refreshes off Wi-Fi. Manual refreshes always
				// run. With no refresh begun here, the service stops at once, which releases its
				// locks; a running refresh stops it when it ends.
				if (!isConnectedToWIFI(getApplication())) {
					if (articleLookup==null) stopSelf();
					return START_NOT_STICKY;
				}
			}
		}

		// Removing the pending runnable before re-posting makes alarm starts that come within 10
		// seconds of each other cause a single refresh.
		if (isCalledFromAlarm) {
			refreshHandler.removeCallbacks(refreshRunnable);
			refreshHandler.postDelayed(refreshRunnable, 10000);
		}
		else refreshArticles(requestedChannel);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// A delayed alarm refresh must not fire after the service is gone.
		refreshHandler.removeCallbacks(refreshRunnable);
		AlarmAlertWakeLock.releaseWifiWakeLock(getContentResolver());    	
		AlarmAlertWakeLock.releaseCPUWakeLock();
		// Quits the watchdog's looper, dropping any pending timeout.
		timeoutThread.quit();
	}

	@SuppressLint("NewApi")
	private void refreshArticles(String requestedChannel) {

		// A new lookup starts only if none exists, the last one finished, or the static flag shows
		// no lookup running. Otherwise the request is dropped.
		if (articleLookup==null || 
				articleLookup.getStatus().equals(AsyncTask.Status.FINISHED) || !isLoadingArticles) {

			// On alarm runs currentChannel is left alone here; the feed loop sets it per feed.
			if (!isCalledFromAlarm) currentChannel=requestedChannel;

			articleLookup=new ArticleLookupTask();			
			// The pool executor lets the task run alongside other AsyncTasks, instead of queuing
			// on the serial default used from Honeycomb on.
			if (Utilities.isHoneyCombOrUp()) {
				articleLookup.executeOnExecutor
				(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			}
			else articleLookup.execute((Void[])null);
		}
	}

	private void broadcastNewArticle(boolean isDownLoadComplete,
			boolean isImagesDownloaded) {
		// DOWNLOAD_COMPLETE is always set. With images, ids saved since the last batch go out as a
		// long array: the list [12, 15] becomes {12, 15}, with ISIMAGESPRESENT true. An empty list
		// sends only IMAGESDOWNLOADED.
		Intent intent =new Intent(RSSReaderService.NEW_ARTICLE_FOUND);
		intent.putExtra(RSSReaderService.DOWNLOAD_COMPLETE, isDownLoadComplete);
		if (isImagesDownloaded) {
			intent.putExtra(RSSReaderService.IMAGESDOWNLOADED, true);
			if (!articleIds.isEmpty()) {
				long[] tempIds =new long[articleIds.size()];
				for (int i=0;i<articleIds.size(); i++) {
					tempIds[i]=articleIds.get(i).longValue();
				}    				
				intent.putExtra(ISIMAGESPRESENT, true);
				intent.putExtra(IMAGEARTICLEIDS, tempIds);
			}
		}
		getApplication().sendBroadcast(intent);
	}

	/**
	 * Returns false when there is no connectivity manager or no Wi-Fi network info.
	 */
	private static boolean isConnectedToWIFI(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null; 
		if (cm!=null) networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo == null ? false : networkInfo.isConnected();
	}

    /**
     * Falls back to "US" when there is no location or no admin area for it. The result is
     * URL-encoded so it can go straight into a feed link.
     */
    private String getCurrentAdminArea(){
    	Location location =Utilities.getLastBestLocation(getApplication());
		Geocoder gc =new Geocoder(getApplication());		
		// Kept when there is no location, the geocoder finds no address, or it throws IOException.
		String adminArea="US";			

		if (location !=null) {
			try {
				List<Address> addresses =gc.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				// Only the first match is used, and only if it names an admin area.
				if (addresses !=null && !addresses.isEmpty() && addresses.get(0).getAdminArea() !=null)
					adminArea =addresses.get(0).getAdminArea();
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}
		try {
			// URLEncoder turns spaces into plus signs, so "New York" becomes "New+York".
			adminArea=URLEncoder.encode(adminArea,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			adminArea="US";
			e.printStackTrace();
		}
		return adminArea;
    }
	
	/**
	 * With imglink set to NOIMAGE, the image query's filter drops the row while hasImage stays 0.
	 * The id goes in as an escaped string literal, so 42 becomes '42'.
	 */
	private void updateDBWithNOIMAGEFlag(ContentResolver cr, long articleId) {
		ContentValues values =new ContentValues();
		values.put("imglink", "NOIMAGE");
		String where1 ="articleId" + 
				" = " +
				DatabaseUtils.sqlEscapeString(String.valueOf(articleId));
		cr.update(RSSReaderProvider.CONTENT_URI, values, where1, null);
	}

	public class ArticleReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// cancel(true) interrupts the workers. Each task's onCancelled then sends a completion
			// broadcast and stops the service.
			if (articleLookup!=null) articleLookup.cancel(true);
			if (imageLookup !=null) imageLookup.cancel(true);
		}
	}

    SharedPreferences sfCleanCache;

	@SuppressLint("NewApi")
	private class ArticleLookupTask extends AsyncTask<Void, Article, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			isRefreshing=true;
			isLoadingArticles=true;
			boolean feedHasNewArticles =false;
			// Reset per lookup because the image task reads it to decide on pruning.
			isNewArticlesFound =false;
			newArticleChannels =null;

			try {
				int [] channelTypes =null;
				String [] channelNames =null;
				ArrayList<String> feedLinks =new ArrayList<String>();
				ArrayList<String> channelList =new ArrayList<String>();
				ArrayList<Integer> chnlTypList =new ArrayList<Integer>();
				ArrayList<Integer> isFromGoogle =new ArrayList<Integer>();
				ArrayList<String> maxItems =new ArrayList<String>();

				feedLinks.clear();
				channelList.clear();
				isFromGoogle.clear();
				maxItems.clear();
				chnlTypList.clear();

				// channelNames[i] and channelTypes[i] describe the same channel.
				if (isCalledFromAlarm) {
					channelNames = ChannelListActivity.getCurrentChannels(getApplication());
					channelTypes = ChannelListActivity.getCurntChnlsType(getApplication());
				}
				else {
					channelNames= new String[] {currentChannel};
					channelTypes= new int[] {ChannelListActivity.getCurntChnlsType(getApplication(), currentChannel)};
				}

				// Fills five parallel lists, one entry per feed: link, isFromGoogle flag, max
				// items, channel and type. Index i means the same feed in every list.
				for (int i=0; i<channelNames.length; i++){

					if (channelTypes[i]==0){
						// Type 0 reads a bundled asset named after the channel with spaces
						// removed, so "World News" opens feeds/<country code>/WorldNews.txt.
						InputStream fis = getResources().getAssets().open("feeds/"+Utilities.getCountryCodeGoogle()+"/"+channelNames[i].replaceAll(" ", "")+".txt");
						InputStreamReader inputReader = new InputStreamReader(fis);
						BufferedReader buffReader = new BufferedReader(inputReader);

						while (true) {
							String lineStr = buffReader.readLine();
							if (lineStr ==null) {
								fis.close();
								break;
							}
							// Each line is tab-separated: link, flag, max items. A missing file or
							// a line with fewer than three fields jumps to the outer catch, which
							// drops all remaining feeds and the image phase.
							StringTokenizer strTokens =new StringTokenizer(lineStr, "\t");
							String tmpLink =strTokens.nextToken();
							isFromGoogle.add(Integer.valueOf(strTokens.nextToken()));

							if (isFromGoogle.get(isFromGoogle.size()-1).intValue()==1) {
								// For flag-1 links, two fixed query fragments are removed.
								tmpLink=tmpLink.replace("hl=en&","").replace("pz=1&cf=all&","");
							}
							if ((channelNames[i].equalsIgnoreCase("my state"))) {
								String realCountryCodeISO =Utilities.getUserCountryCode(getApplication());
								// replace changes every "US" in the link, not just the first.
								if (realCountryCodeISO.equals("US")) tmpLink =tmpLink.replace("US",getCurrentAdminArea());
							}

							feedLinks.add(tmpLink);
							maxItems.add(strTokens.nextToken());
							channelList.add(channelNames[i]);
							chnlTypList.add(Integer.valueOf(channelTypes[i]));		
						}
					}

					else if (channelTypes[i]==1){
						// Type 1 fills the search template: xxx gets the encoded channel name and
						// yyy the country code, with a fixed limit of 20 items.
						String tmpLink =googleKeyFeed.replace("xxx", URLEncoder.encode(channelNames[i],"UTF-8"));
						tmpLink=tmpLink.replace("yyy", Utilities.getCountryCodeGoogle());					

						feedLinks.add(tmpLink);
						isFromGoogle.add(Integer.valueOf(1));
						maxItems.add("20");
						channelList.add(channelNames[i]);
						chnlTypList.add(Integer.valueOf(channelTypes[i]));
					}

					else if (channelTypes[i]==2){
						// Type 2 fills the geographic template the same way.
						String tmpLink =googleGeoFeed.replace("xxx", URLEncoder.encode(channelNames[i],"UTF-8"));
						tmpLink=tmpLink.replace("yyy", Utilities.getCountryCodeGoogle());						

						feedLinks.add(tmpLink);
						isFromGoogle.add(Integer.valueOf(1));
						maxItems.add("20");
						channelList.add(channelNames[i]);
						chnlTypList.add(Integer.valueOf(channelTypes[i]));
					}
				}
				// Math.random is below 1, so the index runs from 0 to size-1: with 5 feeds, 0.73
				// gives index 3. An empty list throws here, and the outer catch skips the image
				// phase.
				notiChannelRand=channelList.get((int)((Math.random()) * channelList.size()));

				RSSHandler rh =new RSSHandler(getApplication(), getContentResolver());

				for (int i=0; i<feedLinks.size(); i++){

					// Checked between feeds; once cancelled, AsyncTask runs onCancelled instead of
					// onPostExecute.
					if (isCancelled())return false;
					if (isCalledFromAlarm) currentChannel=channelList.get(i);

					if (chnlTypList.get(i).intValue()==0) {
						String encodedFeed=URLEncoder.encode(feedLinks.get(i),"UTF-8");						
						// Type 0 feeds are fetched through the full-text parser: the feed link is
						// URL-encoded, appended as its url parameter, and followed by its max item
						// count.
						feedHasNewArticles =rh.getLatestArticles(fullFeedParser+encodedFeed+"&max="+maxItems.get(i),
								currentChannel, isFromGoogle.get(i).intValue(), chnlTypList.get(i).intValue());
					}
					else if (chnlTypList.get(i).intValue()==1 ||
							chnlTypList.get(i).intValue()==2){
						feedHasNewArticles =rh.getLatestArticles(feedLinks.get(i), currentChannel, 
								isFromGoogle.get(i).intValue(), chnlTypList.get(i).intValue());
					}

					// feedHasNewArticles is overwritten for each feed; isNewArticlesFound stays
					// true once set.
					if (feedHasNewArticles) {
						isNewArticlesFound =true;
						if (newArticleChannels==null) {
							newArticleChannels =currentChannel;
						}
						else {
							// This check matches substrings: "Sports" is not added after "Sports
							// Business" is already listed.
							if (newArticleChannels.indexOf(currentChannel)==-1){
								newArticleChannels =newArticleChannels+", "+currentChannel;
							}
						}
					}
				}    		 

				// Sent before images load, with DOWNLOAD_COMPLETE false, so listeners can show
				// text at once.
				if (isNewArticlesFound) broadcastNewArticle(false,false);
				if (isCancelled()) return false;

				// A running image task is left alone; its query will also pick up rows stored by
				// this lookup.
				if (imageLookup==null || imageLookup.getStatus().equals(AsyncTask.Status.FINISHED)
						|| !isLoadingImages){

					imageLookup=new DownloadImagesTask();
					if (Utilities.isHoneyCombOrUp()) {
						imageLookup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								(Void[])null);
					}
					else imageLookup.execute((Void[])null);
				}   		 			  				 			
			} catch (Exception e) {
				Log.e("RSS ERROR", "Error loading RSS Feed Stream >> " + e.getMessage()+" //"+e.toString());
			}

			return isNewArticlesFound;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// When new articles were found, a broadcast has already gone out. The service is not
			// stopped here; the image task does that.
			if (!result) broadcastNewArticle(true,false);	
			isLoadingArticles=false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			broadcastNewArticle(true,false);	
			isRefreshing=false;
			isLoadingArticles=false;
			stopSelf();
		}
	}

	/**
	 * Downloads images for rows that lack one, in passes of queries. Each image is scaled, saved
	 * as <articleId>.jpg, and its row marked. On alarm runs it also picks the notification article
	 * and may prune old rows.
	 */
	private class DownloadImagesTask extends AsyncTask<Void, Void, Void> {
		private Cursor cc =null;
		private ContentResolver cr =null;
		private boolean isNotificationArticleSet =false;
		private String notificationArticleTitle =null;
		private Bitmap notificationArticleImage =null;
		private String notificationArticleSummary =null;
		private String notificationArticleChannel =null;
		private long notificationArticleID;
		private int notificationArticleCnt ;
		private boolean isNotificationChannelFound =false;
		/**
		 * Caps how many article ids the notification passes to the reader.
		 */
		private final int maxNotificationArticles =20;
		private ArrayList<Long> articleIdArrayList =new ArrayList<Long>();

		@Override
		protected Void doInBackground(Void... params) {
			isRefreshing=true;
			isLoadingImages=true;
			isNotificationArticleSet =false;
			isNotificationChannelFound =false;
			notificationArticleCnt =0;
			articleIdArrayList.clear();

            // Restarts the five-minute cap for each image phase.
            stopHandler.removeCallbacks(stopRunnable);
        	stopHandler.postDelayed(stopRunnable, DOWNLOADTIMEOUT*60*1000);
 
			File path =Utilities.getStorageDir(getApplication());
	  		// The shorter side bounds both dimensions, so orientation doesn't change the decode
	  		// size.
	  		int screenWidth =Math.min(dm.widthPixels, dm.heightPixels);
			articleIds.clear();
			cr =getContentResolver();
			
	    	// Rows with no stored image that are not marked NOIMAGE; a manual run keeps only its
	    	// own channel.
	    	String where = "hasImage = 0 AND imglink != " +
	    			DatabaseUtils.sqlEscapeString("NOIMAGE");

	    	if (!isCalledFromAlarm) {
	    		where+= " AND channelName = "+
	    				DatabaseUtils.sqlEscapeString(currentChannel);
	    	}

	    	// Asks the provider for at most 200 rows per pass.
	    	Uri cp =RSSReaderProvider.CONTENT_URI.buildUpon().appendQueryParameter("QUERY_PARAMETER_LIMIT", "200").
	    	        build();
        	boolean isImageDownloadComplete =false;
        	
			// Each pass re-queries. Handled rows drop out because they gain hasImage=1 or NOIMAGE.
			// The loop ends when a query comes back empty or an error path sets the flag.
			while (!isImageDownloadComplete) {
				try	{
                	// US feeds are ordered by publish time, others by dndTime, newest first.
                	if (Utilities.getCountryCodeGoogle().equalsIgnoreCase("us")) {
                		cc = cr.query(cp, null, where, null, "pubTime DESC");
    	        	}
                	else cc = cr.query(cp, null, where, null, "dndTime DESC");
                	
                	if (isCancelled()) {
                		cc.close();
                		return null;
                	}
					if (cc.moveToFirst()){
						int downCount =0;
						try	{
							do {
		    					if (isCancelled()) {
		    						cc.close();
		    						return null;
		    					}
		    					
		    		            String url =cc.getString(RSSReaderProvider.IMAGELINK_COLUMN);
		                        long articleId = cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN);
		                        String articleChannel =cc.getString(RSSReaderProvider.CHANNELNAME_COLUMN);
		                        // Set before the watchdog is posted, so a timeout marks this row.
		                        badArticleId =articleId;
		    		            try {
		    	            		URL feedImage = new URL(url);
		    	            		// Re-posting for each image restarts the 15000+5000 = 20,000
		    	            		// ms window.
		    	            		timeoutHandler.removeCallbacks(timeoutRunnable);
		    	            		// if the server is flaky, check for timeout
		    	            		timeoutHandler.postDelayed(timeoutRunnable,IMGCONNTIMEOUT+5000);
	
		    	            		HttpParams httpParameters = new BasicHttpParams();
		    	            		HttpConnectionParams.setConnectionTimeout(httpParameters, IMGCONNTIMEOUT);
		    	            		HttpConnectionParams.setSoTimeout(httpParameters, IMGCONNTIMEOUT);
	
		    	            		httpgetImage =new HttpGet(feedImage.toURI());
		    	            		DefaultHttpClient httpClientImage =new DefaultHttpClient();
		    	            		httpClientImage.setParams(httpParameters);
		    	            		HttpResponse httpResponseImage =httpClientImage.execute(httpgetImage);
		    	            		HttpEntity entityImage =httpResponseImage.getEntity();
		
		    	            		Bitmap img =null;
		                            BufferedInputStream is =new BufferedInputStream(entityImage.getContent());
	
		    	            		img = Utilities.decodeSampledBitmapFromStream
	                            	(is, screenWidth, screenWidth, true);
		    	            		// Each image has its own client; shutting it down closes its connection.
		    	            		httpClientImage.getConnectionManager().shutdown();
	                            
		                            boolean isImageExists =false;
		    	            		// Only a decoded image wider than one pixel counts; anything
		    	            		// else gets NOIMAGE.
		    	            		if (img !=null && img.getWidth()>1) isImageExists =true;
		    	            		
		                            // Latches once any row of the chosen channel is reached, even
		                            // an imageless one. So the notification article is the first
		                            // imaged row at or after it in query order.
		                            if (articleChannel.equalsIgnoreCase(notiChannelRand)) {
		                            	isNotificationChannelFound=true;
		                            }
		                            
		                            if (isImageExists) {
		                            	int imgWidth =img.getWidth();
				                    	int imgHeight= img.getHeight();
				                    	// A 1000x600 image with imgSize 150 scales by min(0.15,
				                    	// 0.25) = 0.15 to 150x90. The cap of 1 keeps smaller
				                    	// images from being enlarged.
				                    	float scaleF =Math.min(imgSize/imgWidth, imgSize/imgHeight);
				                    	scaleF =Math.min(1, scaleF);
				                    	Matrix mm = new Matrix();
			                        	mm.postScale(scaleF, scaleF);			                    
		                        		img = Bitmap.createBitmap(img,0,0,imgWidth,imgHeight,mm,true);
	
		                        		if (!isNotificationArticleSet && 
		                        				isNotificationOn && isCalledFromAlarm &&
		                        				isNotificationChannelFound) {		                            			
		                        			// A copy, because img is recycled after saving.
		                        			notificationArticleImage =img.copy(img.getConfig(), true);
		                        			notificationArticleTitle =cc.getString(RSSReaderProvider.TITLE_COLUMN);
		                        			notificationArticleID =cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN);
		                        			notificationArticleSummary =cc.getString(RSSReaderProvider.SUMMARY_COLUMN);
		                        			notificationArticleChannel =Utilities.getChannelTranslation(cc.getString(RSSReaderProvider.CHANNELNAME_COLUMN));
		
		                        			// The limit of 2 keeps any later semicolons:
		                        			// "hasSummary;A; B" yields "A; B". Summaries without
		                        			// that prefix are kept whole.
		                        			String [] tempSummary =notificationArticleSummary.split(";", 2);
		                        			if (tempSummary[0].equalsIgnoreCase("hasSummary")) {
		                        				notificationArticleSummary =tempSummary[1];
		                        			}
		                        			isNotificationArticleSet =true;
		                        		}
	
		                        		// Ids are collected only from the notification article on,
		                        		// up to 20.
		                        		if (notificationArticleCnt<maxNotificationArticles && isNotificationArticleSet){
		                        			articleIdArrayList.add(articleId);
		                        			notificationArticleCnt++;
		                        		}
	
		    	            			File imgFile = new File(path, Long.toString(articleId) + ".jpg");
		    	            			// Opened in append mode, so the JPEG bytes go after any
		    	            			// existing file of that name.
		    	            			OutputStream imgFos = new FileOutputStream(imgFile, true);
		    	            			img.compress(Bitmap.CompressFormat.JPEG, 80, imgFos);
		    	            			imgFos.flush();
		    	            			imgFos.close();
		    	            			img.recycle();
		    	            			
		    	            			ContentValues values = new ContentValues();
		    	            			values.put("hasImage", 1);
	
		    	            			String where1 ="articleId = " +
		    	            					DatabaseUtils.sqlEscapeString(String.valueOf(articleId));
		    	            			cr.update(RSSReaderProvider.CONTENT_URI, values, where1, null);
		    	            			articleIds.add(Long.valueOf(articleId));
		    	            			downCount ++;
		    	            			// With IMAGEUPDATENUM at 2, every second saved image sends
		    	            			// a batch with its ids.
		    	            			if (downCount==IMAGEUPDATENUM) {
		    	            				broadcastNewArticle(true,true);
		    	            				articleIds.clear();
		    	            				downCount=0;
		    	            			}
		                            }
		                            else updateDBWithNOIMAGEFlag(cr, articleId);
	
		    		            } catch (URISyntaxException e) {
		   	        	 			Log.e("RSS Handler URISyntaxException",e.getMessage());
		   	        	 			updateDBWithNOIMAGEFlag(cr, articleId);
		   	        	 			e.printStackTrace();
		    	        	 	} catch (MalformedURLException e) {
		    	        	 		Log.e("RSS Handler Malformed URL",e.getMessage());
		    	        	 		updateDBWithNOIMAGEFlag(cr, articleId);
		    	        	 		e.printStackTrace();
		    	        	 	} catch (IOException e) {
		    	        	 		Log.e("RSS Handler IO Exception",e.getMessage());
		    	        	 		isImageDownloadComplete=true;
		    	        	 		e.printStackTrace();
		    	        	 		break;
		    	        	 	} catch (NullPointerException e) {
		   	        	 			Log.e("RSS Handler Nullpointer Exception",e.toString());    	        	 		 
		   	        	 			isImageDownloadComplete=true;
		   	        	 			e.printStackTrace();
		    	        	 	} catch (IndexOutOfBoundsException e) {
		   	        	 			Log.e("RSS Service "+ " readArticleImages Indexoutofbounds Exception",e.toString());    	        	 	
		   	        	 			isImageDownloadComplete=true;
		   	        	 			e.printStackTrace();
		    	        	 	} catch (IllegalArgumentException e) {
		   	        	 			Log.e("RSS Service "+ " readArticleImages IllegalArgumentException Exception",e.toString());    	        	 	
		   	        	 			updateDBWithNOIMAGEFlag(cr, articleId);
		   	        	 			e.printStackTrace();
	        	 				} catch (IllegalStateException e) {
	        	 					Log.e("RSS Service "+ " readArticleImages IllegalStateException Exception",e.toString());    	        	 	
	        	 					isImageDownloadComplete=true;
	        	 					e.printStackTrace();
	        	 				} catch (OutOfMemoryError e) {
	        	 					Log.e("RSS Service "+ " readArticleImages OutOfMemory Exception",e.toString());
	        	 					updateDBWithNOIMAGEFlag(cr, articleId);
	        	 					e.printStackTrace();
	        	 				}
							} while (cc.moveToNext());
						}
		    			catch (Exception e) {
		    				timeoutHandler.removeCallbacks(timeoutRunnable);
	        				isImageDownloadComplete=true;
	        				e.printStackTrace();
						}
					}
					else {
						timeoutHandler.removeCallbacks(timeoutRunnable);
						isImageDownloadComplete=true;
					}
					cc.close();
				}
				catch (Exception e) {
    				timeoutHandler.removeCallbacks(timeoutRunnable);
    				isImageDownloadComplete=true;
    				e.printStackTrace();
				}
			}
			// Removed here so the watchdog cannot fire during pruning.
			timeoutHandler.removeCallbacks(timeoutRunnable);

			long currTime =System.currentTimeMillis();
			long lastCleanTime =sfCleanCache.getLong(LAST_CLEAN_TIME, 0);

			if (isCancelled()) return null;

			// cleanInterval is a float, so the product is float: 1 day gives 86,400,000 ms.
			// Pruning runs only on alarm runs that found new articles while the reader is not
			// loading.
			if (currTime - lastCleanTime > cleanInterval*24*60*60*1000
					&& !RssActivity.isLoading
					&& isCalledFromAlarm
					&& isNewArticlesFound) {					
				cleanDatabaseCache();
				if (isCancelled()) return null;
				// The time is saved only if pruning finished without cancellation.
				lastCleanTime =currTime;    		 
				SharedPreferences.Editor editor =sfCleanCache.edit();
				editor.putLong(LAST_CLEAN_TIME, lastCleanTime);
				editor.commit();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);    	
			AlarmAlertWakeLock.releaseWifiWakeLock(getContentResolver());    	
			AlarmAlertWakeLock.releaseCPUWakeLock();
			timeoutHandler.removeCallbacks(timeoutRunnable);
			
			if (!isCalledFromAlarm) {
				SharedPreferences.Editor editor =sfChnlRefreshTime.edit();
				editor.putLong(currentChannel, System.currentTimeMillis());
				editor.commit();
			}
			else if (isNotificationOn && isNotificationArticleSet) {
                String expandedText ="NewsHog: "+notificationArticleChannel.toUpperCase();
                Intent articleIntent =new Intent(getApplication(), RssActivity.class);	                
                long[] articleIdArray =new long[articleIdArrayList.size()];
                for (int k=0; k<articleIdArrayList.size(); k++) {
                	articleIdArray[k]=articleIdArrayList.get(k).longValue();
                }
                
	            // Tells RssActivity to open on these article ids, reusing an open instance.
	            articleIntent.putExtra("net.dravedex.android.newshog.IS_CALLED_FROM_WIDGET",true);
				articleIntent.putExtra("net.dravedex.android.newshog.WIDGET_ARTICLE_IDS", articleIdArray);	            
	            articleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            PendingIntent pendingArticleIntent =PendingIntent.getActivity(getApplication(), 0, articleIntent, 
	            		PendingIntent.FLAG_UPDATE_CURRENT);
	            
	            Intent playIntent = new Intent(getApplication(), RSSTextToSpeechService.class);
				playIntent.putExtra(RSSTextToSpeechService.ISTTSFORARTICLE, true);
	            playIntent.putExtra(RSSTextToSpeechService.TTSFORARTICLEID, notificationArticleID);
	            PendingIntent playIntentPending =PendingIntent.getService(getApplication(), 0, playIntent, 
	            		PendingIntent.FLAG_CANCEL_CURRENT);
	                
	            // Save and Share target the same service with different extras. PendingIntent
	            // identity ignores extras, so the request codes 0 and 1 keep them apart.
	            Intent saveIntent = new Intent(
	            		getApplication(), WearNotificationService.class);
	            saveIntent.putExtra(WearNotificationService.ISSAVEFROMNOTIF, true);
	            saveIntent.putExtra(WearNotificationService.NOTIFICATIONARTICLEID, notificationArticleID);
	            PendingIntent saveIntentPending =PendingIntent.getService(getApplication(), 0, saveIntent, 
	            		PendingIntent.FLAG_CANCEL_CURRENT);

	            Intent shareIntent = new Intent(
	            		getApplication(), WearNotificationService.class);
	            shareIntent.putExtra(WearNotificationService.ISSHAREFROMNOTIF, true);
	            shareIntent.putExtra(WearNotificationService.NOTIFICATIONARTICLEID, notificationArticleID);
	            PendingIntent shareIntentPending =PendingIntent.getService(getApplication(), 1, shareIntent, 
	            		PendingIntent.FLAG_CANCEL_CURRENT);

	            NotificationManagerOreo notificationManager =new NotificationManagerOreo(getApplication());
	            // NOTIFICATION_ID is 1, apart from the foreground id 3, so stopping the service
	            // leaves it shown.
	            notificationManager.notify(NOTIFICATION_ID, new NotificationOreo.Builder(getApplication())
				            .setContentTitle(expandedText)
				            .setContentText(notificationArticleTitle)
				            .setSmallIcon(R.drawable.notification)
				            .setLargeIcon(notificationArticleImage)
				            .setContentIntent(pendingArticleIntent)
				            .addAction(R.drawable.ic_menu_play, "Play", playIntentPending)
				            .addAction(R.drawable.ic_menu_save, "Save", saveIntentPending)
				            .addAction(R.drawable.ic_menu_share, "Share", shareIntentPending)
				            .setWhen(System.currentTimeMillis()).build());
			}
			isRefreshing=false;
			isLoadingImages=false;
 			// Final broadcast before the service stops.
 			broadcastNewArticle(true,true);
 			stopSelf();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AlarmAlertWakeLock.releaseWifiWakeLock(getContentResolver());    	
			AlarmAlertWakeLock.releaseCPUWakeLock();
			timeoutHandler.removeCallbacks(timeoutRunnable);
			isRefreshing=false;
			isLoadingImages=false;
 			broadcastNewArticle(true,true);
			stopSelf();
		}

		/**
		 * Deletes image files and rows older than cleanInterval that aren't saved and aren't among
		 * the loaded articles. It works in passes of up to 200 rows, within a 15-minute budget,
		 * and returns on cancellation.
		 */
		private void cleanDatabaseCache() {
			File path =Utilities.getStorageDir(getApplication());
			// Example: cleanInterval 0.5 puts the cutoff 43,200,000 ms before now.
			long lastTime = System.currentTimeMillis() -
							(long)(cleanInterval*24*60*60*1000);
			String [] loadedArticles =Utilities.getLoadedArticles(getApplication());
			cr =getContentResolver();
			
			String where1 = "dndTime < " +
					DatabaseUtils.sqlEscapeString(String.valueOf(lastTime))+
					" AND isSaved = 0";
			
	    	Uri cp =RSSReaderProvider.CONTENT_URI.buildUpon().appendQueryParameter("QUERY_PARAMETER_LIMIT", "200").
	    	        build();
	    	
	    	long endDelete = System.currentTimeMillis() + 15*60*1000;
	    	boolean isDeleteComplete =false;
	    	
			while (!isDeleteComplete) {
				if (System.currentTimeMillis() >= endDelete) return;
				if (isCancelled()) return;

				try {
					cc = cr.query(cp, null, where1, null, null);
					if (cc.moveToFirst()) {
						int deleteCntr =0;
						do {
							try	{
					            String articleId =String.valueOf(cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN));
					            // Loaded articles are never deleted; they keep matching the query,
					            // so they reappear every pass.
					            if	( Utilities.searchStringArray(loadedArticles, articleId) == -1) {					            	
					            	try {
					            		File imgFile = new File(path,  articleId + ".jpg");
						            	// The file goes first; the row counts only if the provider
						            	// reports it deleted.
						            	imgFile.delete();
					            		String where2 ="articleId" +
					            				" = " +DatabaseUtils.sqlEscapeString(articleId);
					            		if (cr.delete(RSSReaderProvider.CONTENT_URI, where2, null)>0) deleteCntr++;
					            	} catch (Exception e) {
					            		isDeleteComplete=true;
					            		Log.e("RSSActivity File Delete Exception 1",e.toString());
					            		e.printStackTrace();
					            	}
					            }
							} catch (Exception e) {
								isDeleteComplete=true;
								Log.e("RSSActivity File Delete Exception 2",e.toString());
								e.printStackTrace();
							}
						} while (cc.moveToNext());
						// A pass that deletes nothing ends the loop; without this, protected rows
						// would be queried again forever.
						if (deleteCntr==0) isDeleteComplete=true;
					}
					else isDeleteComplete=true;
					cc.close();
				} catch (Exception e) {
					isDeleteComplete=true;
					cc.close();
					e.printStackTrace();
				}
			}
		}
	}

    public static final int NOTIFICATION_ID = 1;

	private static String fullFeedParser ="http://fulltext.example/full-text-rss/makefulltextfeed.php?url=";
	private static String googleKeyFeed ="http://news.google.com/news/rss/search/section/q/xxx?ned=yyy";
	private static String googleGeoFeed ="http://news.google.com/news/rss/headlines/section/geo/xxx?ned=yyy";

	SharedPreferences sharedPrefs;
	SharedPreferences sfChnlRefreshTime;

}
