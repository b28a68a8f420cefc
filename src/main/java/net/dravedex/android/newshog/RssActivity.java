/*
 * Runs the main article screen: it shows one channel's articles, read from the article content
 * provider, in a list, a plain grid or a staggered grid, with a scrolling strip of channel names
 * above them. Tapping a name or swiping sideways switches channels by clearing the list, starting
 * LoadArticlesTask and asking RSSReaderService to refresh that channel. The service reports back
 * through ArticleReceiver broadcasts, which lead to incremental loads and CheckImagesTask image
 * checks. The shared flags isLoading, isCheckingImages and isChannelChanged let a switch made
 * while work is running wait until that work ends. A launch interstitial, when one is pending,
 * holds back all loading until the ad loads, fails or a 6 second fallback fires. The screen also
 * reads remote ad settings, sets a daily text-to-speech alarm and shows the rating, voting and
 * help dialogs.
 */
package net.dravedex.android.newshog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.StaggeredGridView;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.service.RSSReaderService;
import net.dravedex.android.newshog.service.RSSTextToSpeechService;
import net.dravedex.android.newshog.util.Article;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.NotificationManagerOreo;
import net.dravedex.android.newshog.util.RssListAdapter;
import net.dravedex.android.newshog.util.Utilities;

/**
 * The articles list is shared with rssAdapter, so any change to it must be followed by
 * notifyListviewOfChange. Bitmaps held by articles are recycled through clearBitmaps before the
 * list is cleared, because once the entries are gone that loop can no longer reach them.
 */
public class RssActivity extends Activity{
	private static final int ARTICLEVIEWACTIVITY = 10000;
	/**
	 * Used both as the row limit sent to the provider query and as the cap on the in-memory list
	 * in LoadArticlesTask.onPostExecute. CleanCurrentChannelTask uses twice this value as its
	 * offset.
	 */
	public static final int maxLoad = 100;
	/**
	 * In minutes. refreshArticles multiplies it out to 60 * 60 * 1000 = 3,600,000 ms before
	 * comparing it with the channel's last refresh time.
	 */
	public static final int minRefreshInterval = 60;
	/**
	 * The three swipe limits are pixel counts at a 160 dpi baseline. onCreate scales them into the
	 * REL_ fields, and only the scaled values are compared in onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_MAX_OFF_PATH = 166;
	private static final int SWIPE_THRESHOLD_VELOCITY = 133;
	/**
	 * These hold the baseline values until onCreate overwrites them with density-scaled ones.
	 * Being static, they are shared by every instance of the activity, and the most recent
	 * onCreate sets them.
	 */
	private static int REL_SWIPE_MIN_DISTANCE = SWIPE_MIN_DISTANCE;
	private static int REL_SWIPE_MAX_OFF_PATH = SWIPE_MAX_OFF_PATH;
	private static int REL_SWIPE_THRESHOLD_VELOCITY = SWIPE_THRESHOLD_VELOCITY;
	public static final String ISSHARELASTSHOWN = "ISSHARELASTSHOWN";
	public static final String ISSHARESHOWNEVER4 = "ISSHARESHOWNEVER3";
	public static final String CHANNELNAME = "CHANNELNAME";
	public static final int CHANNELNAMESIZELARGE = 30;
	public static final int CHANNELNAMESIZESMALL = 20;
	/**
	 * Scaled in onCreate as densityDpi * 10 / 160 using integer division, so a 320 dpi screen
	 * gives 20 px. addTextView applies it as the left and right margin of each channel name.
	 */
	private static int tvScrollBarMargin = 10;
	private static final int tvScrollBarMarginRel = 10;
	/**
	 * Margin between staggered-grid columns at the 160 dpi baseline. onCreate scales it by
	 * densityDpi / 160 before passing it to setItemMargin.
	 */
	public static int SGRID_COL_MARGIN = 10;
	public static final String CHNLREFRESHTIME = "CHNLREFRESHTIME";
	/**
	 * Set when the channel changes while a load, a service refresh or an image check is running.
	 * Whichever of LoadArticlesTask, CheckImagesTask or the DOWNLOAD_COMPLETE broadcast finds the
	 * other work idle clears the flag, empties the list and loads and refreshes currentChannel.
	 */
	private static boolean isChannelChanged = false;
	/**
	 * Set true by loadArticlesFromProvider before its task starts, and false again in the task's
	 * onPostExecute or onCancelled. While it is true, channel switches are deferred and the
	 * read/unread toggle does nothing.
	 */
	public static boolean isLoading = false;
	/**
	 * True while CheckImagesTask is marking articles. Channel switches are deferred until it is
	 * false.
	 */
	public static boolean isCheckingImages = false;
	public static boolean isBatchRefreshing = false;
	public static final String CANCELREFRESH = "CANCELREFRESH";
	public static final String LOADEDARTICLES = "LOADEDARTICLES";
	public static final String CURRENTARTICLE = "CURRENTARTICLE";
	public static final String ISARTICLELIKED = "ISARTICLELIKED";
	public static final String ISARTICLESAVED = "ISARTICLESAVED";
	public static final String CURRCHANNELSAVED = "CURRCHANNELSAVED";
	public static final String ISFIRSTWITHVOTING = "ISFIRSTWITHVOTING";
	public static final String ISFIRSTWITHRATING = "ISFIRSTWITHRATING";
	public static final String RATINGSHOWNTIME = "RATINGSHOWNTIME";
	public static final String VOTINGSHOWNTIME = "VOTINGSHOWNTIME";
	/**
	 * Maps each channel TextView id, which is the hash of the channel name, back to the name.
	 * addTextView fills it and updateCurrentChannelList clears and refills it, so its contents
	 * always match the strip's current children.
	 */
	private static Map<Integer, String> channelIDNameMap = null;
	SharedPreferences sfCleanCache;
	AbsListView articleListView = null;
	StaggeredGridView articleSGridView = null;
	TextView tvEmptyListview;
	/**
	 * Held newest first: by pubTime when the Google country code is "us", otherwise by dndTime.
	 * LoadArticlesTask relies on element 0 being the newest when it builds its incremental query.
	 */
	private ArrayList<Article> articles = new ArrayList<Article>();
	private LoadArticlesTask loadArticlesTask = null;
	private CheckImagesTask checkImagesTask = null;
	private CleanCurrentChannelTask cleanCurrentChannelTask = null;
	private RssListAdapter rssAdapter;
	private GestureDetector gestureDetector;
	private OnTouchListener gestureListener;
	private QuickAction quickAction = null;
	/**
	 * A single LayoutParams object shared by every channel TextView. addTextView sets the same
	 * margins on it each time, so all names get equal spacing.
	 */
	LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	Handler channelScrollHandler = new Handler();
	/**
	 * Centres the highlighted channel name in the strip: scroll x = name midpoint minus half the
	 * strip width. For example, left 300, right 500 and a strip 400 wide give 400 - 200 = 200. It
	 * is posted with a delay because view positions are zero until the first layout pass.
	 */
	Runnable channelScrollRunnable = new Runnable() {
		@Override
		public void run() {
			TextView tvChannelName = (TextView) channelList.getChildAt(currentChnlPos);
			hsView.smoothScrollTo(((tvChannelName.getLeft() + tvChannelName.getRight())/2) - (hsView.getWidth()/2), tvChannelName.getTop());
		}
	};
	Handler cancelNotificationHandler = new Handler();
	/**
	 * Posted 3 s after a new-article broadcast while the screen is visible, so the service's
	 * notification is removed once the user can already see the new articles.
	 */
	Runnable cancelNotificationRunnable = new Runnable() {
		@Override
		public void run() {
			notificationManager.cancel(RSSReaderService.NOTIFICATION_ID);
		}
	};
	Handler interstitialAdHandler = new Handler();
	/**
	 * Fallback for the launch interstitial, posted 6 s after the ad request. If neither ad
	 * callback has cleared isShowInterstitial by then, it shows the ad when it is ready and the
	 * screen is visible, and then starts the delayed load and forced refresh.
	 */
	Runnable interstitialAdRunnable = new Runnable() {
		@Override
		public void run() {
			// The same flag is checked in onAdLoaded and onAdFailedToLoad. Clearing it first means
			// that only one of the three paths starts the load and refresh.
			if(isShowInterstitial){
				isShowInterstitial = false;
				if(isActivityVisible){
					if(showAdMobInterstitial()){
						// The shown time is recorded only when an ad was actually displayed. An ad
						// that was not ready does not restart the interval checked in onCreate.
						Editor editor = sfMiscPrefs.edit();
						editor.putLong("INTERSTITIALSHOWNTIME", System.currentTimeMillis());
						editor.commit();
					}
				}
				loadArticlesFromProvider(currentChannel);
				refreshArticles(currentChannel, true);
			}
		}
	};
	public static final String SUBWANTRESULT = "SUBWANTRESULT";
	public static final String SUBPRICESURVEY = "SUBPRICESURVEY";
	public static final String SUBPRICEPERMONTH = "SUBPRICEPERMONTH";
	public static final String ISSUBSURVEYSHOWNEVER = "ISSUBSURVEYSHOWNEVER";
	/**
	 * Created once by createAdMobInterstitial and reused. Its listener reads isShowInterstitial,
	 * so a load that finishes after the flag was cleared has no effect on articles.
	 */
	private InterstitialAd adMobInterstitial = null;
	/**
	 * While true, loadArticlesFromProvider and refreshArticles return without doing anything, and
	 * the progress bar stays visible as a wait indicator.
	 */
	private boolean isShowInterstitial = false;
	LinearLayout channelList = null;
	HorizontalScrollView hsView = null;
	/**
	 * True shows all articles, and false shows only unread ones: LoadArticlesTask then adds isRead
	 * = 0 to its query, and returned read ids are removed from the list instead of marked.
	 */
	private boolean isShowRead = true;
	private boolean isAlarmSet = false;
	private boolean isAutoUpdate = true;
	SharedPreferences sfChnlRefreshTime;
	/**
	 * Set in onResume and cleared in onPause. The interstitial and notification-cancel paths act
	 * only while the screen is in front.
	 */
	private boolean isActivityVisible = false;
	public static final String CONFIGUPDATED = "CONFIGUPDATED";
	private boolean isRateShareDlgVisible = false;
	public static final String ISRATINGSHOWNEVER = "ISRATINGSHOWNEVER";
	public static final String ISFIRSTLAUNCH = "ISFIRSTLAUNCH";
	public static final String ISCHANGEUPDATEFREQ = "ISCHANGEUPDATEFREQ";
	/**
	 * currentChnlPos is the index of currentChannel in channelNames, and also the index of its
	 * TextView among channelList's children, because both are filled in the same order.
	 */
	private String currentChannel = null;
	private String[] channelNames = null;
	private int currentChnlPos = 0;
	private LinearLayout bannerAdView = null;
	private MoPubAdAdapter mAdAdapter = null;
	private int buttonBackResource = 0;
	public static final String ISSHOWTTSHELP = "ISSHOWTTSHELP";
	public static final String ISVOTINGSHOWNEVER = "ISVOTINGSHOWNEVER";
	public static final String MISCSAVEDPREFS = "MISCSAVEDPREFS";
	private static final int MENU_SAVED = Menu.FIRST + 0;
	private static final int MENU_LIKED = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_SOURCES = Menu.FIRST + 3;
	private static final int MENU_PREFERENCES = Menu.FIRST + 4;
	private static final int MENU_INFO = Menu.FIRST + 5;
	private static final int MENU_RMVADS = Menu.FIRST + 6;
	public static final String ALARMCHANNEL = "ALARMCHANNEL";
	NotificationManagerOreo notificationManager;
	ProgressBar pBarDownload;
	SharedPreferences sharedPrefs;
	SharedPreferences sfMiscPrefs;
	/**
	 * Set by ReadConfigTask from the server response. When the response is empty, device time in
	 * seconds is used instead.
	 */
	private long currentServerTime = 0;
	public static final String ISALARMSETPREF = "ISALARMSETPREF"; 
	private ArticleReceiver receiver;
	/**
	 * Built once in onCreate with request code 0. Cancelling through this same object in the alarm
	 * button removes the repeating alarm set in the dialog.
	 */
	PendingIntent ttsAlarmIntent;
	AlarmManager ttsAlarmManager;
	private int alarmHour;
	private int alarmMinute;
	static final int ALARM_DIALOG_ID = 0;
	/**
	 * Kept so that a new config read starts only when none exists or the previous one has
	 * finished, both from onCreate and on connectivity changes.
	 */
	private ReadConfigTask readConfigTask = null;

	/**
	 * The onCreate method of the activity. It loads all the essential variables, the action bar and other User Interface(UI) components including but not limited to text views, listviews, gridviews and buttons. The UI components are loaded according to the user preference and details. Gesture detectors and click listeners as well as handlers. A variety of different handlers & runnables are also loaded to handle queries for services, content providers and UI events.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing false applies the XML defaults only the first time, so values the user has
		// already chosen are kept.
		PreferenceManager.setDefaultValues(this, R.xml.userpreferences_us, false);
		sfCleanCache = getApplication().getSharedPreferences("CLEAN_DATA_CACHE", MODE_PRIVATE);
		sfMiscPrefs = getApplication().getSharedPreferences(MISCSAVEDPREFS, MODE_PRIVATE);
		sfChnlRefreshTime = getApplication().getSharedPreferences(CHNLREFRESHTIME, MODE_PRIVATE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// On a first launch, large screens are switched to large images before the display checks
		// below read the preferences. Extra-large screens on Honeycomb or later also get the
		// "large" scaling option.
		if(sfMiscPrefs.getBoolean(ISFIRSTLAUNCH, true)){
			Editor sfMPEditor = sfMiscPrefs.edit();
			sfMPEditor.putBoolean("ISSHOWNOTIFICATIONDIALOG", true);
			sfMPEditor.commit();
			if(Utilities.checkIfLargeScreen(getApplication())){
				Editor editor2 = sharedPrefs.edit();
				editor2.putBoolean(getResources().getString(R.string.PREF_ENABLE_LARGEIMAGE), true);
				if(Utilities.isHoneyCombOrUp()){
					if(Utilities.getIsXLargeScreen())
						editor2.putString(getResources().getString(R.string.PREF_SCALING_OPTION), "large");
				}
				editor2.commit();
			}
		}
		// When auto-update is off, every finished load starts CleanCurrentChannelTask to trim
		// older articles of the current channel.
		isAutoUpdate = sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_AUTO_UPDATE), true);
		// These checks run before the layout is chosen below, and that choice reads the grid,
		// staggered-grid and scaling results.
		Utilities.checkIfGridLayout(getApplication());
		Utilities.checkIfLargeImage(getApplication());
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		Utilities.checkColorScheme(getApplication());
		Utilities.checkIsEnableSummary(getApplication());
		// Stamps the interstitial time on the very first run, so no launch interstitial can appear
		// until one full interval has passed since installation.
		if(!sfMiscPrefs.contains("INTERSTITIALSHOWNTIME")){
			Editor editor1 = sfMiscPrefs.edit();
			editor1.putLong("INTERSTITIALSHOWNTIME", System.currentTimeMillis());
			editor1.commit();
		}
		// Six layouts in all: plain grid, staggered grid or list, each in a scaled or an unscaled
		// form. The view ids looked up later must exist in the chosen layout.
		if(Utilities.getIsGridLayout()){
			if(Utilities.getScalingOrSpecialDevice())
				setContentView(R.layout.main_x);
			else
				setContentView(R.layout.main_m);
		}
		else if(Utilities.getIsSGridLayout()){
			if(Utilities.getScalingOrSpecialDevice())
				setContentView(R.layout.main_z);
			else
				setContentView(R.layout.main_y);
		}
		else if(Utilities.getScalingOrSpecialDevice())
			setContentView(R.layout.main_k);
		else
			setContentView(R.layout.main_a);
		if(Utilities.getScalingOrSpecialDevice())
			buttonBackResource = R.drawable.button_pressed_k;
		else if(Utilities.getIsLargeScreen())
			buttonBackResource = R.drawable.button_pressed_a;
		else
			buttonBackResource = R.drawable.button_pressed_k;
		// Showing over the lock screen is a user preference and is never applied on special
		// devices.
		if(!Utilities.getIsSpecialDevice()){
			if(sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false)){
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}
		GASessionManager.incrementActivityCount(getApplication());
		pBarDownload = (ProgressBar) findViewById(R.id.pbDownload);
		pBarDownload.setVisibility(View.INVISIBLE);
		isShowInterstitial = false;
		// launches from the widget never show the launch interstitial
		if(!getIntent().getBooleanExtra("net.dravedex.android.newshog.IS_CALLED_FROM_WIDGET", false)){
			// All three must hold: the interstitial network setting and the on-launch setting both
			// equal 1, and a network is available. Otherwise the outcome is only tracked, with a
			// code for the reason.
			if(Utilities.getInNetworkNm(true, getApplication()) == 1 && Utilities.getIntOnLaunch(true, getApplication()) == 1
					&& Utilities.isNetworkAvailable(getApplication())){
				long interstitialShownTime = sfMiscPrefs.getLong("INTERSTITIALSHOWNTIME", 0);
				// The interval setting is in minutes. A value of 30 requires more than 1,800,000
				// ms since INTERSTITIALSHOWNTIME before a new ad is requested.
				if((System.currentTimeMillis() - interstitialShownTime) > (Utilities.getInterAdIntr(true, getApplication())*60*1000)){
					pBarDownload.setVisibility(View.VISIBLE);
					createAdMobInterstitial(getApplication(), this, "technology");
					isShowInterstitial = true;
					interstitialAdHandler.removeCallbacks(interstitialAdRunnable);
					// Any earlier fallback is removed first, so only one 6 s timer can be pending
					// at a time.
					interstitialAdHandler.postDelayed(interstitialAdRunnable, 6000);
					GASessionManager.getInstance().trackEvent("AdMobInt", "OnLaunch", "Create", 1);
				}
				else{
					GASessionManager.getInstance().trackEvent("AdMobInt", "OnLaunch", "Passed", 3);
				}
			}
			else{
				GASessionManager.getInstance().trackEvent("AdMobInt", "OnLaunch", "Passed", 2);
			}
		}
		else
			GASessionManager.getInstance().trackEvent("AdMobInt", "OnLaunch", "Passed", 1);
		// The country code and translations must be loaded before createOverFlowMenu and
		// addTextView, which read the menu and channel translations.
		Utilities.setCountryCodeAndChannels(getApplication());
		Utilities.loadChannelTranslation(getApplication(), Utilities.getCountryCodeGoogle());
		Utilities.loadMenuTranslation(getApplication(), Utilities.getCountryCodeGoogle());
		Utilities.loadToastTranslation(getApplication(), Utilities.getCountryCodeGoogle());
		createOverFlowMenu();
		bannerAdView = (LinearLayout) findViewById(R.id.bannerAdView);
		// Scales the swipe limits to this screen. At 320 dpi, the minimum distance becomes 80 *
		// 320 / 160 = 160 px, the off-path limit 332 px and the velocity threshold 266 px/s.
		REL_SWIPE_MIN_DISTANCE = (int) (dm.densityDpi * SWIPE_MIN_DISTANCE / 160.0f);
		REL_SWIPE_MAX_OFF_PATH = (int) (dm.densityDpi * SWIPE_MAX_OFF_PATH / 160.0f);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (dm.densityDpi * SWIPE_THRESHOLD_VELOCITY / 160.0f);
		tvScrollBarMargin = dm.densityDpi * tvScrollBarMarginRel / 160;
		// Exactly one of articleListView and articleSGridView is set, depending on the layout. The
		// other stays null, so later code branches on getIsSGridLayout before using either one.
		if (Utilities.getIsGridLayout()) {
			articleListView = (GridView) findViewById(R.id.gridView1);
			articleListView.setBackgroundResource(Utilities.getDividerColor());
		} 
		else if(Utilities.getIsSGridLayout()){
			articleSGridView = (StaggeredGridView) findViewById(R.id.sGridView1);
			articleSGridView.setBackgroundResource(Utilities.getDividerColor());
		}
		else {
			articleListView = (ListView) findViewById(R.id.listView1);
			articleListView.setBackgroundResource(Utilities.getDividerColor());
		}

		hsView = (HorizontalScrollView) findViewById(R.id.hsvChannelList);
		channelList = (LinearLayout) findViewById(R.id.llChannelList);
		channelIDNameMap = new HashMap<Integer, String>();
		tvEmptyListview = (TextView) findViewById(R.id.tvEmptyListview);
		ttsAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The wake alarm fires this broadcast action. The receiver that handles it is outside this
		// activity.
		Intent intentToFire = new Intent("net.dravedex.android.newshog.ACTION_TEXTTOSPEECH_WAKE_ALARM");
	    ttsAlarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
		TextView tvNewsHog = (TextView) findViewById(R.id.tvAppName);
		// The app-name text and the logo both toggle the channel strip. The name is shown only on
		// large screens.
		tvNewsHog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(hsView.isShown())
					hsView.setVisibility(View.GONE);
				else
					hsView.setVisibility(View.VISIBLE);
				GASessionManager.getInstance().trackEvent("ChannelView", "Button", "newshog", 1);
			}
		});
		if(Utilities.getIsLargeScreen())
			tvNewsHog.setVisibility(View.VISIBLE);
		else
			tvNewsHog.setVisibility(View.GONE);
		
		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hsView.isShown())
					hsView.setVisibility(View.GONE);
				else
					hsView.setVisibility(View.VISIBLE);
				GASessionManager.getInstance().trackEvent("ChannelView", "Button", "Logo", 1);
			}
		});
		
		final ImageButton ibRead = (ImageButton) findViewById(R.id.ibRead);
		ibRead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching between all and unread is ignored while a load runs. Otherwise the
				// list is emptied and reloaded so that the isRead filter applies to every row, not
				// only to newly arrived ones.
				if(isShowRead){
					if(!isLoading){
						isShowRead = false;
						clearBitmaps();
						articles.clear();
						updateSGridAdapter();
						notifyListviewOfChange();
						loadArticlesFromProvider(currentChannel);
						Toast.makeText(getApplication(), Utilities.getToastTranslation("Showing unread articles"), Toast.LENGTH_SHORT).show();
						ibRead.setImageResource(R.drawable.ic_menu_agenda);
					}
				}
				else{
					if(!isLoading){
						isShowRead = true;
						clearBitmaps();
						articles.clear();
						updateSGridAdapter();
						notifyListviewOfChange();
						loadArticlesFromProvider(currentChannel);
						Toast.makeText(getApplication(), Utilities.getToastTranslation("Showing all articles"), Toast.LENGTH_SHORT).show();
						ibRead.setImageResource(R.drawable.ic_menu_mark);
					}
				}
				GASessionManager.getInstance().trackEvent("ChannelView", "Button", "Read", 1);
			}
		});
		
		ImageButton ibRefresh = (ImageButton) findViewById(R.id.ibRefresh);
		ibRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A forced refresh skips the 60 minute check in refreshArticles.
				refreshArticles(currentChannel, true);
				GASessionManager.getInstance().trackEvent("ChannelView", "Button", "Refresh", 1);
			}
		});
		
		ImageButton ibWeather = (ImageButton) findViewById(R.id.ibWeather);
		ibWeather.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent weatherIntent = new Intent(getApplication(), WeatherForecastActivity.class);
				startActivity(weatherIntent);
				GASessionManager.getInstance().trackEvent("ChannelView", "Button", "Weather", 1);
			}
		});
		
		ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
		ibOverFlow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction.show(v);
				GASessionManager.getInstance().trackEvent("ChannelView", "Button", "OverFlow", 1);
			}
		});

		ImageButton ibSpeech = (ImageButton) findViewById(R.id.ibSpeech);
		ibSpeech.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help dialog appears until the user taps its "Got It" button. The
				// text-to-speech service is started either way, with the current channel.
				showTtSHelp();
				Intent ttsIntent = new Intent(getApplication(), RSSTextToSpeechService.class);
				ttsIntent.putExtra(RssActivity.CHANNELNAME, currentChannel);
				// From Oreo on, a background start needs startForegroundService. The service is
				// then expected to call startForeground promptly.
				if(Utilities.isOreoOrUp())
					startForegroundService(ttsIntent);
				else
					startService(ttsIntent);
				GASessionManager.getInstance().trackEvent("ChannelView", "Button", "TtS", 1);
			}
		});
		
		final ImageButton ibAlarm = (ImageButton) findViewById(R.id.ibAlarm);
		isAlarmSet = sfMiscPrefs.getBoolean(ISALARMSETPREF, false);
		if(isAlarmSet)
			ibAlarm.setImageResource(R.drawable.ic_menu_tts_alarm_on);
		ibAlarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an alarm set, a tap cancels it and stores the off state. Without one, the
				// tap opens the time picker dialog.
				if(isAlarmSet){
					isAlarmSet = false;
					ibAlarm.setImageResource(R.drawable.ic_menu_recent_history);
					ttsAlarmManager.cancel(ttsAlarmIntent);
					Editor editor = sfMiscPrefs.edit();
					editor.putBoolean(ISALARMSETPREF, isAlarmSet);
					editor.commit();
					Toast.makeText(getApplication(), Utilities.getToastTranslation("TtS alarm cancelled"), Toast.LENGTH_SHORT).show();
				}
				else{
					final Dialog alarmDialog = new Dialog(RssActivity.this, R.style.NoTitleBorderDialog);
					alarmDialog.setCancelable(false);
					alarmDialog.setContentView(R.layout.ttsalarmdialog_a);
					// Tokens are taken in the order title, Set and Cancel. With no translation
					// file the layout's own texts stay.
					StringTokenizer strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag01");
					TextView tvDialogTitle = (TextView) alarmDialog.findViewById(R.id.tvAppName);
					if(strTokensDlg != null){
						tvDialogTitle.setText(strTokensDlg.nextToken().trim());
					}
					final TimePicker alarmTime = (TimePicker) alarmDialog.findViewById(R.id.tpTTSAlarm);
					Button bSetAlarm = (Button) alarmDialog.findViewById(R.id.bSet);
					if(strTokensDlg != null){
						bSetAlarm.setText(strTokensDlg.nextToken().trim());
					}
					bSetAlarm.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// getCurrentHour returns 0 to 23, so the arithmetic below works in
							// 24-hour time.
							alarmHour = alarmTime.getCurrentHour();
							alarmMinute = alarmTime.getCurrentMinute();
							
							isAlarmSet = true;
							ImageButton ibAlarm = (ImageButton) findViewById(R.id.ibAlarm);
							ibAlarm.setImageResource(R.drawable.ic_menu_tts_alarm_on);
							// time of the next occurrence of the chosen hour and minute
							long alarmTimeMillis = 0;
							Date currentTime = new Date();
							long currentTS = currentTime.getTime();
							alarmTimeMillis = currentTS;
							if(currentTime.getHours() < alarmHour){
								alarmTimeMillis += (((alarmHour- currentTime.getHours())*60*60*1000) + ((alarmMinute- currentTime.getMinutes())*60*1000));
							}
							else if (currentTime.getHours() > alarmHour){
								alarmTimeMillis += (((24 - currentTime.getHours() + alarmHour)*60*60*1000) + ((alarmMinute- currentTime.getMinutes())*60*1000));
								
							}
							else if (currentTime.getHours() == alarmHour){
								// An alarm set for the current minute falls into the else branch
								// and is scheduled a full day later, never for now.
								if(currentTime.getMinutes() < alarmMinute){
									alarmTimeMillis += ((alarmMinute- currentTime.getMinutes())*60*1000);
								}
								else{
									alarmTimeMillis += (60*60*24*1000) - ((currentTime.getMinutes()-alarmMinute)*60*1000);								
								}
							}
							
							// RTC_WAKEUP with INTERVAL_DAY makes the alarm repeat every 24 hours
							// from the first time, and it wakes the device.
							ttsAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimeMillis, AlarmManager.INTERVAL_DAY, ttsAlarmIntent);
							Editor editor = sfMiscPrefs.edit();
							editor.putBoolean(ISALARMSETPREF, isAlarmSet);
							// The channel is saved with the alarm, so the alarm reads the channel
							// that was current when it was set, not when it fires.
							editor.putString(ALARMCHANNEL, currentChannel);
							editor.commit();
							// Converts to 12-hour text for the toast: 13 becomes 01PM, 12 stays
							// 12PM, and 0 shows as 00AM.
							int alarmHourPm = alarmHour;
							String strAmPm = "AM";
							if(alarmHourPm>=12){
								strAmPm = "PM";
								if(alarmHourPm>12)
									alarmHourPm-=12;
							}
							String alarmHourStr = String.format("%02d", alarmHourPm);
							String alarmMinuteStr = String.format("%02d", alarmMinute);
							Toast.makeText(getApplication(), Utilities.getToastTranslation("Recurring alarm set at")+" - "+alarmHourStr+":"+alarmMinuteStr+strAmPm, Toast.LENGTH_LONG).show();
							alarmDialog.cancel();
						}
					});
					Button bCancel = (Button) alarmDialog.findViewById(R.id.bCancel);
					if(strTokensDlg != null){
						bCancel.setText(strTokensDlg.nextToken().trim());
					}
					bCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmDialog.cancel();
						}
					});
					alarmDialog.show();
				}
				GASessionManager.getInstance().trackEvent("ChannelView", "Button", "Alarm", 1);
			}
		});

		//set default channel
		channelNames = ChannelListActivity.getCurrentChannels(this);
		// currentChnlPos is still 0 here, so with no saved channel the first channel is the
		// default. A saved channel that is no longer in the list also falls back to index 0.
		currentChannel = sfMiscPrefs.getString(CURRCHANNELSAVED, channelNames[currentChnlPos]);
		currentChnlPos = Utilities.searchStringArray(channelNames, currentChannel);
		if(currentChnlPos == -1){
			currentChnlPos = 0;
			currentChannel = channelNames[currentChnlPos];
		}	
		// The name views are added in channelNames order, so each child index equals the channel's
		// index in the array.
		for(int i=0;i<channelNames.length;i++){
			TextView tvChannelName = addTextView(channelNames[i]);
			channelList.addView(tvChannelName);
		}
		//set current channel text view
		TextView tvChannelName = (TextView) channelList.getChildAt(currentChnlPos);
		// The current channel is shown in the highlight colour and disabled, so tapping it again
		// does nothing. Every other name uses the plain colour.
		tvChannelName.setTextColor(0xFFFFE7BA);
		tvChannelName.setEnabled(false);
		// Centred after a delay because the names have no positions until the strip has been laid
		// out.
		channelScrollHandler.postDelayed(channelScrollRunnable, 1000);
		// Registered here and unregistered in onDestroy, so broadcasts reach the activity for its
		// whole life, even while paused.
		IntentFilter filter = new IntentFilter("NEW_ARTICLE_FOUND");
		filter.addAction("ARTICLEVIEWRESULT");
		filter.addAction("CURRCHANNELSCHANGED");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		receiver = new ArticleReceiver();
		registerReceiver(receiver, filter);
		// The same touch listener feeds every touch to the gesture detector. Only horizontal
		// flings act on it, as channel switches.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		// Both click paths go through openArticleOnClick with the view's position. That method
		// converts positions that include ad rows back into article positions.
		if(!Utilities.getIsSGridLayout()){
			articleListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openArticleOnClick(position);
				}
			});
			articleListView.setOnTouchListener(gestureListener);
		}
		else{
			articleSGridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener(){
				@Override
				public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
					openArticleOnClick(position);
				}
			});
			articleSGridView.setOnTouchListener(gestureListener);
		}

		if (Utilities.getIsGridLayout()) {
			rssAdapter = new RssListAdapter(this, articles);
			((GridView) articleListView).setAdapter(rssAdapter);
			GASessionManager.getInstance().trackEvent("ChannelView", "ViewType", "GridView", 1);
		}
		else if (Utilities.getIsSGridLayout()) 
		{
			// The column count depends on the current screen, and onConfigurationChanged
			// recomputes it when the configuration changes.
			int numCols = Utilities.setSGridNumCols(getApplication());
			articleSGridView.setColumnCount(numCols);
			articleSGridView.setItemMargin((int) (SGRID_COL_MARGIN * dm.densityDpi / 160.0f));
			rssAdapter = new RssListAdapter(this, articles, 200, numCols);
			articleSGridView.setAdapter(rssAdapter);
			GASessionManager.getInstance().trackEvent("ChannelView", "ViewType", "SGridView", 1);
		}
		else {
			rssAdapter = new RssListAdapter(this, articles);
			// With MoPub native ads on, the list shows mAdAdapter, which mixes ads into
			// rssAdapter's rows at positions set by the server. List positions then differ from
			// article indexes until mapped with getOriginalPosition.
			if(Utilities.getMoPubAdEnab(getApplication())==1){
				int nativeAdLayoutId = R.layout.nativeadlayoutmopub_a;
				if(Utilities.getScalingOrSpecialDevice())
					nativeAdLayoutId = R.layout.nativeadlayoutmopub_k;
				final ViewBinder viewBinder = new ViewBinder.Builder(nativeAdLayoutId).mainImageId(R.id.imgPostImage)
						.titleId(R.id.textFeedName).textId(R.id.textHeadline).callToActionId(R.id.bNativeAdCallToAction)
						.iconImageId(R.id.imgPostIcon).build();
				MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
				NewsHogNativeAdRenderer adRenderer = new NewsHogNativeAdRenderer(viewBinder, nativeAdLayoutId);
				mAdAdapter = new MoPubAdAdapter(this, rssAdapter, adPositioning);
				mAdAdapter.registerAdRenderer(adRenderer);
				((ListView) articleListView).setAdapter(mAdAdapter);
			}
			else
				((ListView) articleListView).setAdapter(rssAdapter);
			GASessionManager.getInstance().trackEvent("ChannelView", "ViewType", "ListView", 1);
		}
		// When an interstitial is pending, the first load and refresh are left to whichever
		// interstitial path ends the wait.
		if(!isShowInterstitial){
			loadArticlesFromProvider(currentChannel);
			refreshArticles(currentChannel, true);
		}
		notificationManager = new NotificationManagerOreo(getApplication());
		// The help screen opens once, on the first launch. The flag is cleared only here, so the
		// large-screen setup earlier in onCreate also sees the first launch.
		if(sfMiscPrefs.getBoolean(ISFIRSTLAUNCH, true)){
			Intent helpIntent = new Intent(getApplication(), HelpViewActivity.class);
			startActivity(helpIntent);
			Editor editor = sfMiscPrefs.edit();
			editor.putBoolean(ISFIRSTLAUNCH, false);
			editor.commit();
		}
		// Remote settings are read only when a network is available. Otherwise the connectivity
		// broadcast retries when a network appears.
		if(Utilities.isNetworkAvailable(getApplication())){
			if(readConfigTask == null || readConfigTask.getStatus().equals(Status.FINISHED)){
				readConfigTask = new ReadConfigTask();
				if(Utilities.isHoneyCombOrUp())
					readConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					readConfigTask.execute();
			}
		}
		
		try{
			String pkg = getPackageName();
			// If the package lookup fails, the version is tracked as "NA".
			String versionNumber = getPackageManager().getPackageInfo(pkg, 0).versionName;
			GASessionManager.getInstance().trackEvent("ChannelView", "Version", versionNumber, 1); 
		}
		catch(Exception e){
			GASessionManager.getInstance().trackEvent("ChannelView", "Version", "NA", 1);
		}
		GASessionManager.getInstance().trackPageView("ChannelView");
		
		// Widget launches go straight to the chosen articles and never show the rating prompt. The
		// prompt also waits while an interstitial is pending.
		if(getIntent().getBooleanExtra("net.dravedex.android.newshog.IS_CALLED_FROM_WIDGET", false)){
			openWidgetArticle(getIntent().getLongArrayExtra("net.dravedex.android.newshog.WIDGET_ARTICLE_IDS"));
		}
		else if(!isShowInterstitial)
			displayRatingOrSharingDialog();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only results from the article viewer are handled, and only RESULT_OK ones. onResume,
	    // which runs after this, calls notifyListviewOfChange, so the marks appear on screen.
	    switch(requestCode) {
	    case (ARTICLEVIEWACTIVITY): {
	        if (resultCode == Activity.RESULT_OK) {
	        	updateListWithArtcicleViewResult(data);
	        }
	        break;
	    }
	    }
	}
	
	/**
	 * Builds the viewer's id array without native-ad entries and converts the clicked position to
	 * an index in that array. For articles [A, ad, B, C], a click at 2 gives ids [A, B, C] and
	 * index 1.
	 */
	private void openArticleOnClick(int position){
		Intent webViewIntent = new Intent(getApplication(), ArticleViewActivity.class);
		// With MoPub on, list positions count ad rows, so they are first mapped back to rssAdapter
		// positions.
		if(Utilities.getMoPubAdEnab(getApplication())==1 && mAdAdapter!=null)
			position = mAdAdapter.getOriginalPosition(position);
		int articlePos = position;
		int numArticles = 0;
		for(int j=0;j<articles.size();j++){
			if(!articles.get(j).getIsNativeAd()){
				numArticles++;
			}
		}
		long[] articleIds = new long[numArticles];
		int articleIndx = 0;
		for(int j=0;j<articles.size();j++){
			if(j==position)
				articlePos = articleIndx;
			if(!articles.get(j).getIsNativeAd()){
				articleIds[articleIndx++] = articles.get(j).getArticleId();
			}
		}
		webViewIntent.putExtra(LOADEDARTICLES, articleIds);
		webViewIntent.putExtra(CURRENTARTICLE, articlePos);
		// The liked and saved flags are read from articles by the mapped position, which includes
		// ad entries, not from the ad-free index.
		webViewIntent.putExtra(ISARTICLELIKED, articles.get(position).getIsLiked());
		webViewIntent.putExtra(ISARTICLESAVED, articles.get(position).getIsSaved());
		startActivityForResult(webViewIntent, ARTICLEVIEWACTIVITY);
	}
	
	/**
	 * Widget launches start the viewer at the first given id, with liked and saved passed as 0.
	 */
	private void openWidgetArticle(long[] extraArticleIds) {
		Intent webViewIntent = new Intent(getApplication(), ArticleViewActivity.class);
		webViewIntent.putExtra(LOADEDARTICLES, extraArticleIds);
		webViewIntent.putExtra(CURRENTARTICLE, 0);
		webViewIntent.putExtra(ISARTICLELIKED, 0);
		webViewIntent.putExtra(ISARTICLESAVED, 0);
		startActivityForResult(webViewIntent, ARTICLEVIEWACTIVITY);
	}

	/**
	 * Applies the viewer's read, liked and saved changes to the loaded articles by id. Each id
	 * group is processed only when its present flag is true, so a missing array is never read.
	 */
	private void updateListWithArtcicleViewResult(Intent data){
		boolean isReadPresent = data.getBooleanExtra("ISREADPRESENT", false);
		if(isReadPresent){
			long[] tmpIsReadIds = data.getLongArrayExtra("READARTICLES");
			// An iterator is used here because unread-only mode removes read articles during the
			// loop. In show-all mode they are only marked read.
			Iterator<Article> artcileListIter = articles.iterator();
			while(artcileListIter.hasNext()){
				Article currArticle = artcileListIter.next();
				for(int j=0; j<tmpIsReadIds.length; j++){
					if(currArticle.getArticleId() == tmpIsReadIds[j]){
						if(isShowRead){
							currArticle.setIsRead(1);
						}
						else{
							artcileListIter.remove();
						}
						break;
					}
				}
			}
		}
		boolean isLikedPresent = data.getBooleanExtra("ISLIKEDPRESENT", false);
		if(isLikedPresent){
			long[] tmpIsLikedIds = data.getLongArrayExtra("LIKEDARTICLES");
			// For each article, the inner loop stops at the first matching id, so duplicate ids in
			// the array have no extra effect.
			for(int j=0; j<articles.size(); j++){
				for(int k=0; k<tmpIsLikedIds.length; k++){
					if(articles.get(j).getArticleId() == tmpIsLikedIds[k]){
						articles.get(j).setIsLiked(1);
						break;
					}
				}
			}
		}
		boolean isUnLikedPresent = data.getBooleanExtra("ISUNLIKEDPRESENT", false);
		if(isUnLikedPresent){
			long[] tmpIsUnLikedIds = data.getLongArrayExtra("UNLIKEDARTICLES");
			for(int j=0; j<articles.size(); j++){
				for(int k=0; k<tmpIsUnLikedIds.length; k++){
					if(articles.get(j).getArticleId() == tmpIsUnLikedIds[k]){
						articles.get(j).setIsLiked(0);
						break;
					}
				}
			}
		}
		boolean isSavedPresent = data.getBooleanExtra("ISSAVEDPRESENT", false);
		if(isSavedPresent){
			long[] tmpIsSavedIds = data.getLongArrayExtra("SAVEDARTICLES");
			for(int j=0; j<articles.size(); j++){
				for(int k=0; k<tmpIsSavedIds.length; k++){
					if(articles.get(j).getArticleId() == tmpIsSavedIds[k]){
						articles.get(j).setIsSaved(1);
						break;
					}
				}
			}
		}
		boolean isUnSavedPresent = data.getBooleanExtra("ISUNSAVEDPRESENT", false);
		if(isUnSavedPresent){
			long[] tmpIsUnSavedIds = data.getLongArrayExtra("UNSAVEDARTICLES");
			for(int j=0; j<articles.size(); j++){
				for(int k=0; k<tmpIsUnSavedIds.length; k++){
					if(articles.get(j).getArticleId() == tmpIsUnSavedIds[k]){
						articles.get(j).setIsSaved(0);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Starts a load only when none is running, or when the previous one finished or reported
	 * itself done. Nothing is loaded while a launch interstitial is pending. isLoading is set here,
	 * before the task runs, so a request made before its background work starts is not a second load.
	 */
	@SuppressLint("NewApi")
	private void loadArticlesFromProvider(String channelName) {
		if(!isShowInterstitial){
			if(loadArticlesTask == null || loadArticlesTask.getStatus().equals(Status.FINISHED) || !isLoading){
				isLoading = true;
				pBarDownload.setVisibility(View.VISIBLE);
				loadArticlesTask = new LoadArticlesTask();
				// From Honeycomb on, the thread-pool executor is used so this load runs in
				// parallel with the other tasks instead of waiting for them in the default serial
				// queue.
				if(Utilities.isHoneyCombOrUp())
					loadArticlesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { channelName });
				else
					loadArticlesTask.execute(new String[] { channelName });
			}
		}
	}

	/**
	 * Reads up to maxLoad rows for one channel in the background into tmpArticles, then merges
	 * them into articles on the UI thread. An empty list gets a full load; otherwise only rows
	 * newer than the current first article are read.
	 */
	private class LoadArticlesTask extends AsyncTask<String, Void, Void> {
		boolean wasEmpty = true;
		boolean hasCrashed = false;
		ArrayList<Article> tmpArticles = new ArrayList<Article>();
		private Cursor cc = null;
		private ContentResolver cr = null;
		@Override
		protected Void doInBackground(String... params) {
			// get article items from sqlite for 'highlighted channel'
			isLoading = true;
			wasEmpty = true;
			hasCrashed = false;
			tmpArticles.clear();
			cr = getContentResolver();
			// The channel name is escaped with sqlEscapeString, so a quote in the name stays part
			// of the value instead of ending the condition.
			String where = "channelName = "	+ DatabaseUtils.sqlEscapeString(params[0]);
			if(!isShowRead)
				where += " AND isRead = 0";
			// Incremental mode: with articles already present, only rows newer than element 0 are
			// read, and wasEmpty becomes false so that onPostExecute inserts them at the top.
			if (!articles.isEmpty()) {
				if(Utilities.getCountryCodeGoogle().equalsIgnoreCase("us"))
					where += " AND pubTime > "+ Long.toString(articles.get(0).getPubTime());
				else
					where += " AND dndTime > "+ Long.toString(articles.get(0).getDndTime());
				wasEmpty = false;
			}
			Uri cp = RSSReaderProvider.CONTENT_URI.buildUpon()
					.appendQueryParameter("QUERY_PARAMETER_LIMIT",
							String.valueOf(maxLoad))
							.build();
			try {
				// The sort column must match the one used in the incremental condition, or the
				// merge below would not keep the list ordered.
				if(Utilities.getCountryCodeGoogle().equalsIgnoreCase("us"))
					cc = cr.query(cp, null, where, null, "pubTime DESC");
				else
					cc = cr.query(cp, null, where, null, "dndTime DESC");
			}
			catch (Exception e) {
				// A query failure is only flagged here. onPostExecute shows the database error
				// toast and still runs the rest of its merge, on an empty tmpArticles.
				hasCrashed = true;
				e.printStackTrace();
				return null;
			}
			if (cc != null) {
				// Cancellation is checked before and during the cursor walk. A cancelled task
				// returns early and onCancelled runs instead of onPostExecute.
				if(isCancelled()){
					cc.close();
				}
				else{
					try {
						if (cc.moveToFirst()) {
							do {
								if(isCancelled()){
									cc.close();
									return null;
								}
								// Columns are read by fixed index, so this depends on the
								// provider's column order.
								String feedName = cc.getString(3);
								String title = cc.getString(4);
								String summary = cc.getString(5);
								String pubDate = cc.getString(8);
								String imgLink = cc.getString(7);
								long articleId = cc.getLong(1);
								String url = cc.getString(9);
								int hasImage = cc.getInt(10);
								long pubTime = cc.getLong(11);
								int isRead = cc.getInt(13);
								int isLiked = cc.getInt(14);
								int isSaved = cc.getInt(15);
								long dndTime = cc.getLong(16);
								Article article = new Article(articleId, feedName, title,
										summary, null, pubDate, imgLink, url, hasImage,
										pubTime, isRead, isLiked, isSaved, dndTime);
								tmpArticles.add(article);
							} while (cc.moveToNext());
						}
						cc.close();
					} 
					catch(Exception e){
						hasCrashed = true;
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(hasCrashed)
				Toast.makeText(getApplication(), Utilities.getToastTranslation("There seems to be some error with the NewsHog database, please uninstall NewsHog and reinstall"), Toast.LENGTH_LONG).show();
			// Merges tmpArticles into articles. On a full list of 100 with 3 newer rows, it drops
			// the last article and inserts each new one at 0, 1 and 2. On a partial list it
			// inserts at the top without dropping. On an empty list it appends until 100.
			int loadCount = 0;
			Iterator<Article> artcileListIter = tmpArticles.iterator();
			while (artcileListIter.hasNext()) {
				Article article = artcileListIter.next();
				if (articles.size() >= maxLoad) {
					// In full-load mode the merge stops at the cap. In incremental mode it stops
					// after maxLoad insertions, so one merge never replaces more than the whole
					// list.
					if (wasEmpty || loadCount >= maxLoad) {
						break;
					}
					articles.remove(articles.size() - 1);
					articles.add(loadCount++, article);
				} 
				else if (wasEmpty) {
					articles.add(article);
				} 
				else {
					articles.add(loadCount++, article);
				}
				artcileListIter.remove();
			}
			notifyListviewOfChange();
			if(!articles.isEmpty()){
				// The merged list is written out only when it holds articles, so an empty result
				// leaves the last written list in place.
				Utilities.writeLoadedArticles(getApplication(), articles);
			}
			isLoading = false;
			// The progress bar stays up while the service is still refreshing or an interstitial
			// is pending. Those paths hide it when they finish.
			if(!RSSReaderService.isRefreshing && !isShowInterstitial)
				pBarDownload.setVisibility(View.INVISIBLE);
			// Runs a channel switch that was deferred. The refresh is not forced, so
			// refreshArticles still applies its 60 minute and pending-image checks.
			if(isChannelChanged && !RSSReaderService.isRefreshing && !isCheckingImages){
				isChannelChanged = false;
				clearBitmaps();
				articles.clear();
				updateSGridAdapter();
				notifyListviewOfChange();
				loadArticlesFromProvider(currentChannel);
				refreshArticles(currentChannel, false);
			}
			// Trimming runs after every load when auto-update is off. It is skipped while a
			// previous trim is still running.
			if(!isAutoUpdate){
				if(cleanCurrentChannelTask == null || cleanCurrentChannelTask.getStatus().equals(Status.FINISHED)){
					cleanCurrentChannelTask = new CleanCurrentChannelTask();
					if(Utilities.isHoneyCombOrUp())
						cleanCurrentChannelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						cleanCurrentChannelTask.execute();
				}
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			isLoading = false;
			if(isChannelChanged && !RSSReaderService.isRefreshing && !isCheckingImages){
				isChannelChanged = false;
				clearBitmaps();
				articles.clear();
				updateSGridAdapter();
				notifyListviewOfChange();
				loadArticlesFromProvider(currentChannel);
				refreshArticles(currentChannel, false);
			}
		}
	}
	/**
	 * Turns horizontal flings on the article view into moves to the next or previous channel.
	 * Vertical movement is left to the list.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {
		Handler handler = new Handler();
		/**
		 * Refreshes the current channel 3 s after a swipe. Each swipe removes the pending one
		 * first, so several quick swipes refresh only the channel where they stop.
		 */
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				refreshArticles(currentChannel, false);
			}
		};
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling that drifts vertically by more than the scaled off-path limit counts as
				// a scroll and is ignored.
				if (Math.abs((e1.getY() - e2.getY())) > REL_SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				int indx;
				// A right-to-left fling moves forward. It needs more than the scaled minimum
				// distance and horizontal speed above the threshold; for example, at 320 dpi a 200
				// px fling at 300 px/s qualifies.
				if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE	&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
					TextView tvChannelName = (TextView) channelList.getChildAt(currentChnlPos);
					indx = Utilities.searchStringArray(channelNames, currentChannel);
					// Already on the last channel, a forward fling changes nothing. The backward
					// branch has the same rule for the first channel.
					if(indx !=(channelNames.length-1)){
						tvChannelName.setTextColor(0xFFCCCCCC);
						tvChannelName.setEnabled(true);
						currentChnlPos = indx + 1;
						currentChannel = channelNames[currentChnlPos];
						tvChannelName = (TextView) channelList.getChildAt(currentChnlPos);
						tvChannelName.setTextColor(0xFFFFE7BA);
						tvChannelName.setEnabled(false);
						hsView.scrollTo(((tvChannelName.getLeft() + tvChannelName.getRight())/2) - (hsView.getWidth()/2), tvChannelName.getTop());
						// With nothing running, the new channel loads at once and the refresh
						// follows after the delay. Otherwise the switch is deferred: the service
						// is asked to cancel through CANCELREFRESH, and the load task is
						// cancelled.
						if(!isLoading && !RSSReaderService.isRefreshing && !isCheckingImages){
							handler.removeCallbacks(runnable);
							clearBitmaps();
							articles.clear();
							updateSGridAdapter();
							notifyListviewOfChange();
							loadArticlesFromProvider(currentChannel);
							handler.postDelayed(runnable, 3000);
						}
						else{
							isChannelChanged = true;
							getApplication().sendBroadcast(new Intent(CANCELREFRESH));
							if(loadArticlesTask != null)
								loadArticlesTask.cancel(true);
						}
					}
				} 
				else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE	&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
					TextView tvChannelName = (TextView) channelList.getChildAt(currentChnlPos);
					indx = Utilities.searchStringArray(channelNames, currentChannel);
					if(indx != 0){
						tvChannelName.setTextColor(0xFFCCCCCC);
						tvChannelName.setEnabled(true);
						currentChnlPos = indx - 1;
						currentChannel = channelNames[currentChnlPos];
						tvChannelName = (TextView) channelList.getChildAt(currentChnlPos);
						tvChannelName.setTextColor(0xFFFFE7BA);
						tvChannelName.setEnabled(false);
						hsView.scrollTo(((tvChannelName.getLeft() + tvChannelName.getRight())/2) - (hsView.getWidth()/2), tvChannelName.getTop());
						if(!isLoading && !RSSReaderService.isRefreshing && !isCheckingImages){
							handler.removeCallbacks(runnable);
							clearBitmaps();
							articles.clear();
							updateSGridAdapter();
							notifyListviewOfChange();
							loadArticlesFromProvider(currentChannel);
							handler.postDelayed(runnable, 3000);
						}
						else{
							isChannelChanged = true;
							getApplication().sendBroadcast(new Intent(CANCELREFRESH));
							if(loadArticlesTask != null)
								loadArticlesTask.cancel(true);
						}
					}
				}
			} 
			catch(Exception e){
				e.printStackTrace();
			}
			GASessionManager.getInstance().trackPageView("ChannelView");
			GASessionManager.getInstance().trackEvent("ChannelView", "Fling", "ChannelFling", 1);
			// Returns false even for a handled fling, so the touch listener reports the event as
			// not consumed and the list still gets its touches.
			return false;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}
	}
	/**
	 * Dispatches on the broadcast action. The action is matched without regard to case against the
	 * four actions registered in onCreate.
	 */
	public class ArticleReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("NEW_ARTICLE_FOUND")){
				// DOWNLOAD_COMPLETE marks the end of a service run. A pending channel switch runs
				// here only if no load or image check is busy; otherwise that task's completion
				// runs it.
				if(intent.getBooleanExtra("DOWNLOAD_COMPLETE", false)){
					if(isChannelChanged){
						if(!isLoading && !isCheckingImages){
							isChannelChanged = false;
							clearBitmaps();
							articles.clear();
							updateSGridAdapter();
							notifyListviewOfChange();
							loadArticlesFromProvider(currentChannel);
							refreshArticles(currentChannel, false);
						}
					}
					else{
						// When images were downloaded, the listed article ids are passed to
						// CheckImagesTask. With no ids, the progress bar is hidden unless an
						// interstitial is pending.
						if(intent.getBooleanExtra("IMAGESDOWNLOADED", false)){
							if(intent.getBooleanExtra("ISIMAGESPRESENT", false)){
								long[] articleIds = intent.getLongArrayExtra("IMAGEARTICLEIDS");
								checkImagesDownloaded(articleIds);
							}
							else{
								if(!isShowInterstitial)
									pBarDownload.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
				else{
					// Any other new-article broadcast starts an incremental load. Only rows newer
					// than the current first article are added.
					loadArticlesFromProvider(currentChannel);
				}
				if(isActivityVisible){
					cancelNotificationHandler.removeCallbacks(cancelNotificationRunnable);
					cancelNotificationHandler.postDelayed(cancelNotificationRunnable, 3000);
				}
			}
			else if(intent.getAction().equalsIgnoreCase("ARTICLEVIEWRESULT")){
				updateListWithArtcicleViewResult(intent);
			}
			else if(intent.getAction().equalsIgnoreCase("CURRCHANNELSCHANGED")){
				updateCurrentChannelList();
			}
			else if(intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")){
				// Remote settings are re-read on a connectivity change only while the banner has
				// not been set up and a network is available. Otherwise a read is already complete
				// or cannot succeed.
				if(!Utilities.getAdMobAdView()){
					if(Utilities.isNetworkAvailable(getApplication())){
						if(readConfigTask == null || readConfigTask.getStatus().equals(Status.FINISHED)){
							readConfigTask = new ReadConfigTask();
							if(Utilities.isHoneyCombOrUp())
								readConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								readConfigTask.execute();
						}
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void refreshArticles(String channelName, boolean isForceRefresh) {
		if(!isShowInterstitial){
			long lastRefreshTime = sfChnlRefreshTime.getLong(channelName, 0);
			boolean isHasImagesToDownload = false;
			// An article counts as waiting for an image when hasImage is 0 and its link is not the
			// "NOIMAGE" marker.
			for(int i=0;i<articles.size();i++){
				if(articles.get(i).getHasImage() == 0 && !articles.get(i).getImgLink().equalsIgnoreCase("NOIMAGE")){
					isHasImagesToDownload = true;
					break;
				}
			}
			if ((System.currentTimeMillis() - lastRefreshTime) > (minRefreshInterval * 60 * 1000) || isForceRefresh || isHasImagesToDownload){
				pBarDownload.setVisibility(View.VISIBLE);
				// Native ads are reloaded with each refresh, using the last known location.
				if(Utilities.getMoPubAdEnab(getApplication())==1 && mAdAdapter!=null){
					Location location = Utilities.getLastBestLocation(getApplication());
					RequestParameters mRequestParameters = new RequestParameters.Builder().location(location).build();
					mAdAdapter.loadAds(getString(R.string.MoPubAdID), mRequestParameters);
				}
				Intent refreshIntent = new Intent(this, RSSReaderService.class);
				refreshIntent.putExtra(CHANNELNAME, channelName);
				if(Utilities.isOreoOrUp())
					startForegroundService(refreshIntent);
				else
					startService(refreshIntent);
			}
		}
	}
	/**
	 * Builds one channel name view. Its id is the channel name's hash, and the id is stored in
	 * channelIDNameMap so that the click handler can find the name again.
	 */
	private TextView addTextView(final String channelName){
		lParams.setMargins(tvScrollBarMargin, 0, tvScrollBarMargin, 0);
		final TextView tvChannelName = new TextView(this);
		tvChannelName.setText(Utilities.getChannelTranslation(channelName).replace("\"", ""));
		// The id comes from the untranslated name, so the map lookup works whatever language is
		// shown.
		tvChannelName.setId(channelName.hashCode());
		tvChannelName.setGravity(Gravity.CENTER);
		tvChannelName.setLayoutParams(lParams);
		if(Utilities.checkScalingOrSpecialDevice(getApplication()))
			tvChannelName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CHANNELNAMESIZELARGE);
		else
			tvChannelName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CHANNELNAMESIZESMALL);
		tvChannelName.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		tvChannelName.setTextColor(0xFFCCCCCC);
		tvChannelName.setClickable(true);
		channelIDNameMap.put(channelName.hashCode(), channelName);
		tvChannelName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The handler is set on every name. Clicks on the current name do not arrive
				// because that view is disabled.
				TextView tvOldChannelName = (TextView) channelList.getChildAt(currentChnlPos);
				tvOldChannelName.setTextColor(0xFFCCCCCC);
				tvOldChannelName.setEnabled(true);
				tvChannelName.setTextColor(0xFFFFE7BA);
				tvChannelName.setEnabled(false);
				currentChannel = channelIDNameMap.get(tvChannelName.getId());
                currentChnlPos =  Utilities.searchStringArray(channelNames, currentChannel);
                hsView.scrollTo(((tvChannelName.getLeft() + tvChannelName.getRight())/2) - (hsView.getWidth()/2), tvChannelName.getTop());
				// The list is cleared at once, whether or not the load can start now, so the old
				// channel's articles are never shown under the new name.
				clearBitmaps();
				articles.clear();
				updateSGridAdapter();
				notifyListviewOfChange();
				// When work is running, the load waits. isChannelChanged makes the first finishing
				// task or the DOWNLOAD_COMPLETE broadcast load this channel.
				if(!isLoading && !RSSReaderService.isRefreshing && !isCheckingImages){
					loadArticlesFromProvider(currentChannel);
					refreshArticles(currentChannel, false);
				}
				else{
					isChannelChanged = true;
					getApplication().sendBroadcast(new Intent(CANCELREFRESH));
					if(loadArticlesTask != null)
						loadArticlesTask.cancel(true);
				}
				GASessionManager.getInstance().trackEvent("ChannelView", "HSScrollView", currentChannel, 1);
			}
		});
		return tvChannelName;
	}

	@SuppressLint("NewApi")
	public void checkImagesDownloaded(long[] articleIds){
		if(checkImagesTask == null || checkImagesTask.getStatus().equals(Status.FINISHED)){
			checkImagesTask = new CheckImagesTask();
			if(Utilities.isHoneyCombOrUp())
				checkImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new long[][] { articleIds });
			else
				checkImagesTask.execute(new long[][] { articleIds });
		}
	}
	
	/**
	 * Sets hasImage on loaded articles whose ids appear in the downloaded list. Each match
	 * publishes a progress update so the list redraws as images appear. The articles are copied
	 * when the task is made on the UI thread, so a channel switch or load that changes the list
	 * meanwhile does not change it under the background loop.
	 */
	private class CheckImagesTask extends AsyncTask<long[], Void, Void>{
		/**
		 * The list copy holds the same Article objects, so setHasImage below changes the articles
		 * the adapter shows, even though the list itself is separate.
		 */
		private final ArrayList<Article> loaded = new ArrayList<Article>(articles);
		@Override
		protected Void doInBackground(long[]... articleIds) {
			isCheckingImages = true;
			for(int i=0;i<loaded.size();i++){
				if(loaded.get(i).getHasImage() == 0){
					for(int j=0;j<articleIds[0].length;j++){
						if(loaded.get(i).getArticleId() == articleIds[0][j]){
							loaded.get(i).setHasImage(1);
							// Each match triggers a redraw on the UI thread, so images appear one
							// by one instead of all at the end.
							publishProgress();
							break;
						}
					}
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			notifyListviewOfChange();
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			notifyListviewOfChange();
			// The bar stays up while the service is still fetching images.
			if(!RSSReaderService.isLoadingImages && !isShowInterstitial)
				pBarDownload.setVisibility(View.INVISIBLE);
			isCheckingImages = false;
			// A deferred channel switch runs here when the refresh and the load have both
			// finished.
			if(isChannelChanged && !RSSReaderService.isRefreshing && !isLoading){
				isChannelChanged = false;
				clearBitmaps();
				articles.clear();
				updateSGridAdapter();
				notifyListviewOfChange();
				loadArticlesFromProvider(currentChannel);
				refreshArticles(currentChannel, false);
			}
		}
	}
	/**
	 * Trims the current channel on disk: it finds unsaved articles beyond the newest ones and
	 * deletes each one's cached image file and its provider row. Saved articles are never
	 * selected.
	 */
	private class CleanCurrentChannelTask extends AsyncTask<Void, Void, Void> {
		private Cursor cc2 = null;
		private ContentResolver cr = null;
		@Override
		protected Void doInBackground(Void...params) {
			File path = Utilities.getStorageDir(getApplication());
			cr = getContentResolver();
			String queryLimit = String.valueOf(maxLoad);
			// The limit is written as offset then count, 200,100. In SQL LIMIT form this skips the
			// 200 newest unsaved articles and takes up to the next 100, so one run deletes at most
			// 100 articles.
			String queryOffset = String.valueOf(maxLoad * 2);
			String where = "channelName = " + DatabaseUtils.sqlEscapeString(currentChannel) + " AND isSaved = 0";
			try {
				Uri cp = RSSReaderProvider.CONTENT_URI
						.buildUpon()
						.appendQueryParameter("QUERY_PARAMETER_LIMIT",
								queryOffset + "," + queryLimit).build();
				if(Utilities.getCountryCodeGoogle().equalsIgnoreCase("us"))
					cc2 = cr.query(cp, null, where, null, "pubTime DESC");
				else
					cc2 = cr.query(cp, null, where, null, "dndTime DESC");
				if (cc2.moveToFirst()) {
					try {
						do {
							try {
								long articleId = cc2.getLong(1);
								// Cached images are stored in the storage directory as
								// <articleId>.jpg. The file is deleted before the row, and a
								// failure for one article is logged without stopping the loop.
								File imgFile = new File(path, Long.toString(articleId) + ".jpg");
								imgFile.delete();
								String where2 = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleId));
								cr.delete(RSSReaderProvider.CONTENT_URI, where2, null);
							} 
							catch (Exception e) {
								Log.e("CleanCurrentChannel File Delete Exception", e.toString());
								e.printStackTrace();
							}
						} while (cc2.moveToNext());
					} 
					catch (Exception e) {
						Log.e("CleanCurrentChannel Cursor1 Exception", e.toString());
						e.printStackTrace();
					}
				}
				cc2.close();
			} 
			catch (Exception e) {
				Log.e("CleanCurrentChannel Cursor2 Exception", e.toString());
				e.printStackTrace();
			}
			return null;
		}
	}
	
	@Override
	public void onResume() {
		// Marks the screen visible before the other steps, which the interstitial and notification
		// handlers rely on. It also clears any notification and redraws the list to show changes
		// made while away.
		isActivityVisible = true;
		notificationManager.cancel(RSSReaderService.NOTIFICATION_ID);
		notifyListviewOfChange();
		Utilities.showAdMobAdView(bannerAdView);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bitmaps are recycled and the receiver registered in onCreate is removed. A pending
		// interstitial fallback would load into this destroyed screen, so it is dropped.
		interstitialAdHandler.removeCallbacks(interstitialAdRunnable);
		clearBitmaps();
		unregisterReceiver(receiver);
		Utilities.destroyAdMobAdView();
		if(Utilities.getMoPubAdEnab(getApplication())==1 && mAdAdapter!=null)
			mAdAdapter.destroy();
		GASessionManager.decrementActivityCount();
	}

	@Override
	protected void onPause() {
		isActivityVisible = false;
		Editor editor = sfMiscPrefs.edit();
		// Stores the current channel each time the screen leaves the foreground, so the next
		// onCreate reopens it.
		editor.putString(CURRCHANNELSAVED, currentChannel);
		editor.commit();
		Utilities.hideAdMobAdView(bannerAdView);
		GASessionManager.getInstance().dispatch();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A restart request finishes this instance and starts a new one, whose onCreate reads the
		// layout and display preferences again.
		if(intent.getBooleanExtra("ISRESTART", false)){
			finish();
			startActivity(new Intent(getApplication(), RssActivity.class));
		}
		if(intent.getBooleanExtra("net.dravedex.android.newshog.IS_CALLED_FROM_WIDGET", false)){
			openWidgetArticle(intent.getLongArrayExtra("net.dravedex.android.newshog.WIDGET_ARTICLE_IDS"));
		}
	}
	
	
	/**
	 * Recycles each loaded article's bitmap and then requests a garbage collection. Callers run it
	 * before articles.clear(), because once the list is cleared this loop cannot reach those
	 * bitmaps.
	 */
	private void clearBitmaps(){
		for(int i=0;i<articles.size();i++){
			try{
				if(articles.get(i).getArticleImage() != null)
					articles.get(i).getArticleImage().recycle();
			}
			catch(NullPointerException e){
				Log.e("RSS Activity clearBitmaps Nullpointer Exception", e.toString());
				e.printStackTrace();
			}
			catch(IndexOutOfBoundsException e){
				Log.e("RSS Activity  readArticleImages Indexoutofbounds Exception", e.toString());
				e.printStackTrace();
			}
		}
		System.gc();
	}
	
	/**
	 * Shows the empty-list text whenever articles is empty, then tells rssAdapter to redraw. The
	 * MoPub wrapper, when present, shows rssAdapter's changes through it.
	 */
	private void notifyListviewOfChange() {
		if(articles.isEmpty())
			tvEmptyListview.setVisibility(View.VISIBLE);
		else
			tvEmptyListview.setVisibility(View.GONE);
		rssAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the channel strip from the current channel settings. If the current channel is
	 * gone, it switches to the first channel and reloads. Either way it highlights and re-centres
	 * the current name.
	 */
	private void updateCurrentChannelList() {
		channelList.removeAllViews();
		channelIDNameMap.clear();
		channelNames = ChannelListActivity.getCurrentChannels(this);
		for(int i=0;i<channelNames.length;i++){
			TextView tvChannelName = addTextView(channelNames[i]);
			channelList.addView(tvChannelName);
		}
		currentChnlPos = Utilities.searchStringArray(channelNames, currentChannel);
		if(currentChnlPos == -1){
			currentChnlPos = 0;
			currentChannel = channelNames[currentChnlPos];
			clearBitmaps();
			articles.clear();
			updateSGridAdapter();
			notifyListviewOfChange();
			loadArticlesFromProvider(currentChannel);
			refreshArticles(currentChannel, false);
		}
		TextView tvChannelName = (TextView) channelList.getChildAt(currentChnlPos);
		tvChannelName.setTextColor(0xFFFFE7BA);
		tvChannelName.setEnabled(false);
		channelScrollHandler.removeCallbacks(channelScrollRunnable);
		channelScrollHandler.postDelayed(channelScrollRunnable, 1000);
	}
	
	/**
	 * The staggered grid gets its adapter set again after the list is cleared, which makes it
	 * rebuild from the empty data. The other views only need notifyDataSetChanged.
	 */
	private void updateSGridAdapter(){
		if(Utilities.getIsSGridLayout()){
			articleSGridView.setAdapter(rssAdapter);
		}
	}
	
	
	/**
	 * The first call only records the time, so the first rating prompt comes at least a week
	 * later. After that, each week it shows the prompt unless it is turned off, and it records the
	 * time either way.
	 */
	public void displayRatingOrSharingDialog(){
		if(sfMiscPrefs.getBoolean(ISFIRSTWITHRATING, true)){
			Editor editor = sfMiscPrefs.edit();
			editor.putBoolean(ISFIRSTWITHRATING, false);
			editor.putLong(RATINGSHOWNTIME, System.currentTimeMillis());
			editor.commit();
		}
		else{
			long lastRatingShownTime = sfMiscPrefs.getLong(RATINGSHOWNTIME, 0);
			// at most once a week
			if((System.currentTimeMillis() - lastRatingShownTime) > 604800000L){
				if(!sfMiscPrefs.getBoolean(ISRATINGSHOWNEVER, false))
					createRatingDialog();
				Editor editor = sfMiscPrefs.edit();
				editor.putLong(RATINGSHOWNTIME, System.currentTimeMillis());
				editor.commit();
			}
		}
	}
	
	public void createRatingDialog() {
		final Dialog adRateUs = new Dialog(this, R.style.NoTitleBorderDialog);
		adRateUs.setCancelable(false);
		// Display the custom alert dialog on the screen
		adRateUs.setContentView(R.layout.custalertdialog);
		// Tokens are read in the order title, message, rate, neutral and negative. Without a
		// translation file, the English fallbacks are used.
		StringTokenizer strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag02");
		TextView tvRateUsTitle = (TextView) adRateUs.findViewById(R.id.tvAppName);
		if(strTokensDlg != null)
			tvRateUsTitle.setText(strTokensDlg.nextToken().trim());
		else
			tvRateUsTitle.setText("Please Rate Us!");
		TextView tvRateUsMessg = (TextView) adRateUs.findViewById(R.id.tvMessage);
		if(strTokensDlg != null)
			tvRateUsMessg.setText(Html.fromHtml(strTokensDlg.nextToken().trim()));
		else
			tvRateUsMessg.setText("Dear User,\nIf you like NewsHog, kindly give us a 5 STAR rating!\nIf not, please tell us how to improve.\nThanks\nNewsHog Team");
		Button bRate = (Button) adRateUs.findViewById(R.id.bPostitive);
		if(strTokensDlg != null)
			bRate.setText(strTokensDlg.nextToken().trim());
		else
			bRate.setText("Rate Now");
		bRate.setTypeface(null, Typeface.BOLD);
		// The rate button opens the store page that matches getMarket and switches the prompt off
		// for good. The Barnes case opens the store through an action with the product EAN.
		bRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				switch(Utilities.getMarket()){
					case AndroidMarket:
						intent.setAction("android.intent.action.VIEW");   
						intent.setData(Uri.parse(getString(R.string.AndroidMarket)));
						break;
					case AmazonMarket:
						intent.setAction("android.intent.action.VIEW");   
						intent.setData(Uri.parse(getString(R.string.AmazonMarket)));
						break;
					case BarnesMarket:
						intent.setAction("com.bn.sdk.shop.details");
						intent.putExtra("product_details_ean", getResources().getString(R.string.BarnesEAN));
						break;
					default:
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(getString(R.string.AndroidMarket)));
						break;
				}
				startActivity(intent);
				Editor editor = sfMiscPrefs.edit();
				editor.putBoolean(ISRATINGSHOWNEVER, true);
				editor.commit();
				isRateShareDlgVisible = false;
				adRateUs.cancel();
			}
		});
		
		Button bLater = (Button) adRateUs.findViewById(R.id.bNeutral);
		if(strTokensDlg != null)
			bLater.setText(strTokensDlg.nextToken().trim());
		else
			bLater.setText("Feedback");
		// The neutral button sends feedback by email and switches the prompt off for good.
		bLater.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				sendFeedBack();
				Editor editor = sfMiscPrefs.edit();
				editor.putBoolean(ISRATINGSHOWNEVER, true);
				editor.commit();
				isRateShareDlgVisible = false;
				adRateUs.cancel();
			}
		});
		Button bNever = (Button) adRateUs.findViewById(R.id.bNegative);
		if(strTokensDlg != null)
			bNever.setText(strTokensDlg.nextToken().trim());
		else
			bNever.setText("Later");
		// The negative button only closes the dialog, so the weekly prompt continues.
		bNever.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isRateShareDlgVisible = false;
				adRateUs.cancel();
			}
		});
		isRateShareDlgVisible = true;
		adRateUs.show();
	}
	
	public void createSurveyDialog() {
		final Dialog adRateUs = new Dialog(this, R.style.NoTitleBorderDialog);
		adRateUs.setCancelable(false);
		// Display the custom alert dialog on the screen
		adRateUs.setContentView(R.layout.custalertdialog);
		TextView tvRateUsTitle = (TextView) adRateUs.findViewById(R.id.tvAppName);
		tvRateUsTitle.setText("Get NewsHog AD Free!");
		String subPrice = "1";
		// Picks one of three prices at random: a draw up to 0.33 gives "0", above 0.66 gives "2",
		// otherwise "1". The choice is put into the message in place of XXX, giving 0.99, 1.99 or
		// 2.99.
		double subPriceRand = Math.random();
		if(subPriceRand<=0.33){
			subPrice = "0";
		}
		else if(subPriceRand>0.66){
			subPrice = "2";
		}
		int subPriceNum = Integer.valueOf(subPrice); 
		subPriceNum = subPriceNum+1;
		Spanned subMessageSpanned = Html.fromHtml("Dear User,<br>We are about to release a paid AD free version of NewsHog. We would like your input to determine the right price.<br><br><b>Will you pay $XXX.99/month for an AD free premium version of NewsHog?</b><br><br>Please note that due to recurring costs such as server costs, a one time fee is not a viable option for us.<br>Thanks<br>NewsHog Team".replace("XXX", subPrice));
		TextView tvRateUsMessg = (TextView) adRateUs.findViewById(R.id.tvMessage);
		tvRateUsMessg.setText(subMessageSpanned);
		Button bRate = (Button) adRateUs.findViewById(R.id.bPostitive);
		bRate.setText("Yes");
		// Both answers only store ISSUBSURVEYSHOWNEVER and close the dialog.
		bRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Editor editor = sfMiscPrefs.edit();
				editor.putBoolean(ISSUBSURVEYSHOWNEVER, true);
				editor.commit();
				isRateShareDlgVisible = false;
				adRateUs.cancel();
			}
		});
		
		Button bNeutral = (Button) adRateUs.findViewById(R.id.bNeutral);
		bNeutral.setVisibility(View.GONE);
		Button bNever = (Button) adRateUs.findViewById(R.id.bNegative);
		bNever.setText("No");
		bNever.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editor editor = sfMiscPrefs.edit();
				editor.putBoolean(ISSUBSURVEYSHOWNEVER, true);
				editor.commit();
				isRateShareDlgVisible = false;
				adRateUs.cancel();
			}
		});
		isRateShareDlgVisible = true;
		adRateUs.show();
	}
	
	/**
	 * The first call only records the time. Later calls show the vote dialog at most once a day,
	 * when the config flag for the current market is 1, no rating dialog is open and the user has
	 * not refused.
	 */
	public void displayVotingDialog(){
		if(sfMiscPrefs.getBoolean(ISFIRSTWITHVOTING, true)){
			Editor editor = sfMiscPrefs.edit();
			editor.putBoolean(ISFIRSTWITHVOTING, false);
			editor.putLong(VOTINGSHOWNTIME, System.currentTimeMillis());
			editor.commit();
		}
		else{
			int enableVotingDialog;
			// Each market has its own on/off value from ReadConfigTask. Unknown markets use the
			// Google Play value.
			switch(Utilities.getMarket()){
				case AndroidMarket:
					enableVotingDialog = Utilities.getVoteOnGPlay();
					break;
				case AmazonMarket:
					enableVotingDialog = Utilities.getVoteOnAmazn();
					break;
				case BarnesMarket:
					enableVotingDialog = Utilities.getVoteOnBNook();
					break;
				default:
					enableVotingDialog = Utilities.getVoteOnGPlay();
					break;
			}
			long lastVotingShownTime = sfMiscPrefs.getLong(VOTINGSHOWNTIME, 0);
			// at most once a day
			if((System.currentTimeMillis() - lastVotingShownTime) > 86400000L){
				if(!isRateShareDlgVisible && enableVotingDialog == 1){
					if(!sfMiscPrefs.getBoolean(ISVOTINGSHOWNEVER, false)){
						createVotingDialog();
						Editor editor = sfMiscPrefs.edit();
						editor.putLong(VOTINGSHOWNTIME, System.currentTimeMillis());
						editor.commit();
					}
				}
			}
		}
	}
	
	public void createVotingDialog() {
		final Dialog adRateUs = new Dialog(this, R.style.NoTitleBorderDialog);
		adRateUs.setCancelable(false);
		// Display the custom alert dialog on the screen
		adRateUs.setContentView(R.layout.custalertdialog);
		StringTokenizer strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag03");
		TextView tvRateUsTitle = (TextView) adRateUs.findViewById(R.id.tvAppName);
		if(strTokensDlg != null)
			tvRateUsTitle.setText(strTokensDlg.nextToken().trim());
		else
			tvRateUsTitle.setText("Vote for NewsHog!");
		TextView tvRateUsMessg = (TextView) adRateUs.findViewById(R.id.tvMessage);
		if(strTokensDlg != null)
			tvRateUsMessg.setText(Html.fromHtml(strTokensDlg.nextToken().trim()));
		else
			tvRateUsMessg.setText("Dear User,\nWe need your help. If you like NewsHog, please vote for us for Google Play's Player's Choice Awards!\n\n1. Press the \'Vote Now\' button.\n\n2. Write \'NewsHog\' and submit.\n\nThanks for your support.\nNewsHog Team");
		Button bRate = (Button) adRateUs.findViewById(R.id.bPostitive);
		if(strTokensDlg != null)
			bRate.setText(strTokensDlg.nextToken().trim());
		else
			bRate.setText("Vote Now");
		// Opening the vote page and "No Thanks" both stop future prompts. "Later" only closes, so
		// the daily check can show it again.
		bRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String url = "https://www.wf-site.com/microsite/pages/3d7d3a9a8f4d476100fc5af3c29ad182";
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(url));
		        startActivity(intent);
				Editor editor = sfMiscPrefs.edit();
				editor.putBoolean(ISVOTINGSHOWNEVER, true);
				editor.commit();
				adRateUs.cancel();
			}
		});
		
		Button bLater = (Button) adRateUs.findViewById(R.id.bNeutral);
		if(strTokensDlg != null)
			bLater.setText(strTokensDlg.nextToken().trim());
		else
			bLater.setText("Later");
		bLater.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adRateUs.cancel();
			}
		});
		Button bNever = (Button) adRateUs.findViewById(R.id.bNegative);
		if(strTokensDlg != null)
			bNever.setText(strTokensDlg.nextToken().trim());
		else
			bNever.setText("No Thanks");
		bNever.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editor editor = sfMiscPrefs.edit();
				editor.putBoolean(ISVOTINGSHOWNEVER, true);
				editor.commit();
				adRateUs.cancel();
			}
		});
		adRateUs.show();
	}
	
	/**
	 * Shows how many ad-free days were granted. Both visible buttons only close it, and the third
	 * button is hidden.
	 */
	public void createCongratsDialog(int expiryDays) {
		final Dialog adCongrats = new Dialog(this, R.style.NoTitleBorderDialog);
		// Display the custom alert dialog on the screen
		adCongrats.setContentView(R.layout.custalertdialog);
		adCongrats.setCancelable(false);
		TextView tvCongratsTitle = (TextView) adCongrats.findViewById(R.id.tvAppName);
		tvCongratsTitle.setText("Congrats!");
		TextView tvCongratsMessg = (TextView) adCongrats.findViewById(R.id.tvMessage);
		tvCongratsMessg.setText("One of your friends installed NewsHog on your referral. You will receive NewsHog AD free for "+ String.valueOf(expiryDays) +" days.\nThanks\nNewsHog Team");
		Button bOK = (Button) adCongrats.findViewById(R.id.bPostitive);
		bOK.setText("OK");
		bOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				adCongrats.cancel();
			}
		});
		Button bCancel = (Button) adCongrats.findViewById(R.id.bNeutral);
		bCancel.setText("Cancel");
		bCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adCongrats.cancel();
			}
		});
		Button bNegative = (Button) adCongrats.findViewById(R.id.bNegative);
		bNegative.setVisibility(View.GONE);
		adCongrats.show();
	}
	
	/**
	 * Shares through any email app. The store link carries the device's unique id as utm_source,
	 * with medium set to email.
	 */
	private void sendToEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);  
		intent.setType("message/rfc822");  
		intent.putExtra(Intent.EXTRA_SUBJECT,"Checkout the awesome NewsHog app for Android!");
		intent.putExtra( Intent.EXTRA_TEXT, "Dear Friends,\n" +
				"I have been using the NewsHog app on Android, for some time now, and it is easily one of the best news apps on Android.  It was selected by USA Today among 25 essential Kindle Fire apps! Please use the link below to download NewsHog, I am sure you will like it. Its Free!\n" +
				"Thanks\n\n" +
				getString(R.string.AndroidMarket) + "&referrer=utm_source%3D"+ 
				Utilities.getUniqueID(getApplication())+"%26utm_campaign%3DshareCampaign%26utm_medium%3Demail" +
				"\n");
		
		startActivity(Intent.createChooser(intent, "Send to:"));
	}
	
	/**
	 * Shares the same message by text message, with medium set to sms in the referral link.
	 */
	private void sendToText() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("vnd.android-dir/mms-sms");
		intent.putExtra("sms_body", "Dear Friends,\n" +
				"I have been using the NewsHog app on Android, for some time now, and it is easily one of the best news apps on Android.  It was selected by USA Today among 25 essential Kindle Fire apps! Please use the link below to download NewsHog, I am sure you will like it. Its Free!\n" +
				"Thanks\n\n" +
				getString(R.string.AndroidMarket) + "&referrer=utm_source%3D"+ Utilities.getUniqueID(getApplication())+"%26utm_campaign%3DshareCampaign%26utm_medium%3Dsms" +
				"\n");
		startActivity(Intent.createChooser(intent, "Send to:"));
	}
	/**
	 * Opens an email chooser with the subject and recipient filled in and no body.
	 */
	private void sendFeedBack(){
		Intent intent = new Intent(Intent.ACTION_SEND);  
		intent.setType("message/rfc822");  
		intent.putExtra(Intent.EXTRA_SUBJECT,"Feedback for NewsHog");
		String emailId[] = {"feedback@app-support.example"};
		intent.putExtra( Intent.EXTRA_EMAIL, emailId);
		startActivity(Intent.createChooser(intent, "Send to:"));
	}
	
	/**
	 * Builds the overflow menu with six items, whose labels come from the menu translation, so
	 * loadMenuTranslation must run first. Each choice starts a screen and records an event.
	 */
	public void createOverFlowMenu(){
		ActionItem aiSaved = new ActionItem(MENU_SAVED, Utilities.getMenuTranslation("Show Saved"), getResources().getDrawable(R.drawable.ic_menu_save));
		ActionItem aiLiked = new ActionItem(MENU_LIKED , Utilities.getMenuTranslation("Show Liked"), getResources().getDrawable(R.drawable.ic_menu_emoticons));
        ActionItem aiSearch = new ActionItem(MENU_SEARCH , Utilities.getMenuTranslation("Search"), getResources().getDrawable(R.drawable.ic_menu_search));
        ActionItem aiSources = new ActionItem(MENU_SOURCES, Utilities.getMenuTranslation("Channels"), getResources().getDrawable(R.drawable.ic_menu_database));
        ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, Utilities.getMenuTranslation("Preferences"), getResources().getDrawable(R.drawable.ic_menu_preferences));
        ActionItem aiInfo = new ActionItem(MENU_INFO, Utilities.getMenuTranslation("Info/Help"), getResources().getDrawable(R.drawable.ic_menu_info_details));
        quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);
        quickAction.addActionItem(aiSaved);
        quickAction.addActionItem(aiLiked);
        quickAction.addActionItem(aiSearch);
        quickAction.addActionItem(aiSources);
        quickAction.addActionItem(aiPreferences);
        quickAction.addActionItem(aiInfo);
        //setup the action item click listener
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                        // The list screen is told what to show through MISCLISTVIEWTYPE: 0 for
                        // saved, 1 for liked and 2 for search.
                        switch (actionId) {
	                        case MENU_SAVED:
	                        	Intent savedIntent = new Intent(getApplication(), MiscListViewActivity.class);
	                        	savedIntent.putExtra("MISCLISTVIEWTYPE", 0);
	                        	startActivity(savedIntent);
	                        	GASessionManager.getInstance().trackEvent("ChannelView", "Menu", "Saved", 1);
	                        	break;
	                        case MENU_LIKED:
	                        	Intent likedIntent = new Intent(getApplication(), MiscListViewActivity.class);
	                        	likedIntent.putExtra("MISCLISTVIEWTYPE", 1);
	                        	startActivity(likedIntent);
	                        	GASessionManager.getInstance().trackEvent("ChannelView", "Menu", "Liked", 1);
	                        	break;
	                        case MENU_SEARCH:
	                        	Intent searchIntent = new Intent(getApplication(), MiscListViewActivity.class);
	                        	searchIntent.putExtra("MISCLISTVIEWTYPE", 2);
	                        	startActivity(searchIntent);
	                        	GASessionManager.getInstance().trackEvent("ChannelView", "Menu", "Search", 1);
	                                break;
	                        case MENU_SOURCES:
	                        	Intent channelIntent = new Intent(getApplication(), ChannelListActivity.class);
	                        	startActivity(channelIntent);
	                        	GASessionManager.getInstance().trackEvent("ChannelView", "Menu", "Channels", 1);
	                                break;
	                        case MENU_PREFERENCES:
	                        	Intent prefIntent = new Intent(getApplication(), Preferences.class);
	                        	startActivity(prefIntent);
	                        	GASessionManager.getInstance().trackEvent("ChannelView", "Menu", "Preferences", 1);
	                                break;
	                        case MENU_INFO:
	                        	Intent infoIntent = new Intent(getApplication(), InformationActivity.class);
	                        	startActivity(infoIntent);
	                        	GASessionManager.getInstance().trackEvent("ChannelView", "Menu", "Info", 1);
	                            break;
	                        case MENU_RMVADS:
	                        	GASessionManager.getInstance().trackEvent("ChannelView", "Menu", "RmvAds", 1);
	                            break;
                        }
                }
        });
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The popup is dismissed because its position was worked out for the old configuration.
		quickAction.dismiss();
		// The staggered grid recomputes its column count for the new configuration, resets the
		// adapter's column spans and reattaches the adapter so that items are placed again.
		if(Utilities.getIsSGridLayout()){
			int numCols = Utilities.setSGridNumCols(getApplication());
			articleSGridView.setColumnCount(numCols);
			rssAdapter.resetColSpans(numCols);
			articleSGridView.setAdapter(rssAdapter);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
        // The hardware menu key opens the same popup as the overflow button, anchored to that
        // button, and the key is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP ) {
                ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
                quickAction.show(ibOverFlow);
        } 
        else {
                handled = super.onKeyUp(keyCode, event);
        }
        return handled;
	}

	public void showTtSHelp(){
		// Shown on every speech tap until the user taps "Got It". Cancel closes it without storing
		// anything, so it appears again next time.
		if(sfMiscPrefs.getBoolean(ISSHOWTTSHELP, true)){
			final Dialog adReaderHelp = new Dialog(this, R.style.NoTitleBorderDialog);
			adReaderHelp.setCancelable(false);
			// Display the custom alert dialog on the screen
			adReaderHelp.setContentView(R.layout.custalertdialog);
			StringTokenizer strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag04");
			ImageButton ibLogo = (ImageButton) adReaderHelp.findViewById(R.id.ibLogo);
			ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_silent_mode_off3));
			TextView tvRateUsTitle = (TextView) adReaderHelp.findViewById(R.id.tvAppName);
			if(strTokensDlg != null)
				tvRateUsTitle.setText(strTokensDlg.nextToken().trim());
			else
				tvRateUsTitle.setText("Pause/Play Text to Speech");
			TextView tvRateUsMessg = (TextView) adReaderHelp.findViewById(R.id.tvMessage);
			if(strTokensDlg != null)
				tvRateUsMessg.setText(Html.fromHtml(strTokensDlg.nextToken().trim()));
			else
				tvRateUsMessg.setText("Just shake your device to pause/play Text to Speech!" +
						" Play/Pause functions are also available in notifications for Jelly Bean+");
			Button bGotIt = (Button) adReaderHelp.findViewById(R.id.bPostitive);
			if(strTokensDlg != null)
				bGotIt.setText(strTokensDlg.nextToken().trim());
			else
				bGotIt.setText("Got It");
			bGotIt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Editor editor = sfMiscPrefs.edit();
					editor.putBoolean(ISSHOWTTSHELP, false);
					editor.commit();
					adReaderHelp.cancel();
				}
			});
			
			Button bCancel = (Button) adReaderHelp.findViewById(R.id.bNeutral);
			if(strTokensDlg != null)
				bCancel.setText(strTokensDlg.nextToken().trim());
			else
				bCancel.setText("Cancel");
			bCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adReaderHelp.cancel();
				}
			});
			Button bNegative = (Button) adReaderHelp.findViewById(R.id.bNegative);
			bNegative.setVisibility(View.GONE);
			adReaderHelp.show();
		}
	}

	/**
	 * Requests a launch interstitial. The outer test fails only when the current market's ad flag
	 * is 0. The listener is set once, and each result clears isShowInterstitial and starts the
	 * waiting load.
	 */
	public void createAdMobInterstitial(Context context, Activity activity, String keyword){
		// no interstitial when ads are switched off for the current store
		if((Utilities.getMarket() != Utilities.Market.AndroidMarket || Utilities.getAdOnPlayStr(true, context) != 0)
				&& (Utilities.getMarket() != Utilities.Market.AmazonMarket || Utilities.getAdOnAmznStr(true, context) != 0)
				&& (Utilities.getMarket() != Utilities.Market.BarnesMarket || Utilities.getAdOnNookStr(true, context) != 0)){
			if(adMobInterstitial == null){
				adMobInterstitial = new InterstitialAd(activity);
				adMobInterstitial.setAdUnitId(context.getString(R.string.AdMobAdUnitID));
				adMobInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						// A failed ad ends the wait at once, without waiting for the fallback
						// timer.
						if(isShowInterstitial){
							isShowInterstitial = false;
							loadArticlesFromProvider(currentChannel);
							refreshArticles(currentChannel, true);
						}
						super.onAdFailedToLoad(errorCode);
					}
					@Override
					public void onAdLoaded() {
						if(isShowInterstitial){
							isShowInterstitial = false;
							if(isActivityVisible){
								if(showAdMobInterstitial()){
									Editor editor = sfMiscPrefs.edit();
									editor.putLong("INTERSTITIALSHOWNTIME", System.currentTimeMillis());
									editor.commit();
								}
							}
							loadArticlesFromProvider(currentChannel);
							refreshArticles(currentChannel, true);
						}
						super.onAdLoaded();
					}
				});
			}
			// Location targeting is chosen with the config percentage: a value of 30 targets about
			// 30 of 100 requests. Without a known location, a plain request is sent.
			if(Math.random()*100.0 < Utilities.getAdTrgtLocal(true, context)){
				Location location = Utilities.getLastBestLocation(context);
				if(location == null){
					adMobInterstitial.loadAd(new AdRequest.Builder().build());
				}
				else{
					AdRequest adRequest = new AdRequest.Builder().setLocation(location).build();
					if(adRequest != null)
						adMobInterstitial.loadAd(adRequest);
				}
			}
			else if(Math.random()*100.0 < Utilities.getAdTrgtKeywd(true, context) && !keyword.equalsIgnoreCase("top news")){
				AdRequest adRequest = new AdRequest.Builder().addKeyword(keyword).build();
				if(adRequest != null)
					adMobInterstitial.loadAd(adRequest);
			}
			else{
				adMobInterstitial.loadAd(new AdRequest.Builder().build());
			}
		}
	}

	/**
	 * Returns true only when an ad was loaded and shown. Callers use this to decide whether to
	 * record the shown time.
	 */
	public boolean showAdMobInterstitial(){
		if(adMobInterstitial != null){
			if(adMobInterstitial.isLoaded()){
				adMobInterstitial.show();
				GASessionManager.getInstance().trackEvent("AdMobInt", "OnLaunch", "Show", 1);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the remote ad and voting configuration and the server time.
	 */
	private class ReadConfigTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Each config line is a key and a value separated by a tab. Keys are matched without
		 * regard to case, and unknown keys are skipped.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL url = new URL("http://www.app-config.example/config.txt");
				InputStreamReader inputReader = new InputStreamReader(url.openStream());
				BufferedReader buffReader = new BufferedReader(inputReader);
				String lineStr;
				while ((lineStr = buffReader.readLine()) != null) {
					// A line without a value, an empty line or a value that is not a number
					// throws. The catch below then ends the whole read, including the server-time
					// request, and settings applied before that line stay.
					StringTokenizer strTokens = new StringTokenizer(lineStr, "\t");
					String keyWord = strTokens.nextToken();
					if(keyWord.equalsIgnoreCase("ADNETWORKNM")){
						Utilities.setAdNetworkNm(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("ADFREQUENCY")){
						Utilities.setAdFrequency(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("ADTRGTLOCAL")){
						Utilities.setAdTrgtLocal(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("ADTRGTKEYWD")){
						Utilities.setAdTrgtKeywd(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("ADFORMATTYP")){
						Utilities.setAdFormatTyp(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("ADINWEBVIEW")){
						Utilities.setAdInWebView(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("ADFLICKRINT")){
						Utilities.setAdFlickrInt(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("ADFLICKRCNT")){
						Utilities.setAdFlickrCnt(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("ADNTWRKRTIO")){
						Utilities.setAdNtwrkRtio(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("ADMOBADTYPE")){
						Utilities.setAdModAdType(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("ADONPLAYSTR")){
						Utilities.setAdOnPlayStr(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("ADONAMZNSTR")){
						Utilities.setAdOnAmznStr(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("ADONNOOKSTR")){
						Utilities.setAdOnNookStr(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("VOTEONGPLAY")){
						Utilities.setVoteOnGPlay(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("VOTEONAMAZN")){
						Utilities.setVoteOnAmazn(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("VOTEONBNOOK")){
						Utilities.setVoteOnBNook(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("INNETWORKNM")){
						Utilities.setInNetworkNm(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("INNTWRKRTIO")){
						Utilities.setInNtwrkRtio(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("INTERADTYPE")){
						Utilities.setInterAdType(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("ADANIMATION")){
						Utilities.setAdAnimation(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("INTERADINTR")){
						Utilities.setInterAdIntr(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("INTONLAUNCH")){
						Utilities.setIntOnLaunch(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("NATIVEADENB")){
						Utilities.setNativeAdEnb(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
					else if(keyWord.equalsIgnoreCase("NATADINARTV")){
						Utilities.setNatAdinArtV(Integer.valueOf(strTokens.nextToken()));
					}
					else if(keyWord.equalsIgnoreCase("MOPUBADENAB")){
						Utilities.setMoPubAdEnab(Integer.valueOf(strTokens.nextToken()), getApplication());
					}
				}
				// The server time is read from the first line of a second request. With no line,
				// device time in seconds is used.
				URL url1 = new URL("http://www.app-config.example/getTime.php");
				InputStreamReader isrGetTime = new InputStreamReader(url1.openStream());
				BufferedReader brGetTime = new BufferedReader(isrGetTime);
				lineStr = brGetTime.readLine();
				if(lineStr != null){
					currentServerTime = Long.valueOf(lineStr);
				}
				else{
					currentServerTime = System.currentTimeMillis() / 1000;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Utilities.createAdMobAdRequest(getApplication(), RssActivity.this, bannerAdView, currentChannel);
			getApplication().sendBroadcast(new Intent(CONFIGUPDATED));
		}
	}
	
	/**
	 * Renders MoPub native ads with a layout chosen in onCreate, and styles them with the app's
	 * colour scheme so they match the article rows.
	 */
	private class NewsHogNativeAdRenderer extends MoPubStaticNativeAdRenderer {

	    private int layoutId;

	    public NewsHogNativeAdRenderer(ViewBinder viewBinder, int layoutId) {
	        super(viewBinder);

	        this.layoutId = layoutId;
	    }

	    @Override
	    public View createAdView(Context context, ViewGroup parent) {
	    	// Only styles the view: the ad's title, text, image and call to action are bound later
	    	// by the parent renderer, using the ViewBinder ids.
	    	View convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
	    	convertView.setBackgroundResource(Utilities.getBackgroundColorScheme());
	        View vGradDivider = convertView.findViewById(R.id.firstDivider);
	        View vShadowBottom = convertView.findViewById(R.id.vShadowBottom);
	        TextView textFeedNameView = (TextView) convertView.findViewById(R.id.textFeedName);
	        TextView textPubDateView = (TextView) convertView.findViewById(R.id.textPubDate);
	        TextView textHeadlineView = (TextView) convertView.findViewById(R.id.textHeadline);
	        TextView bAdCallToAction = (TextView) convertView.findViewById(R.id.bNativeAdCallToAction);
	        ImageView imgAdImage = (ImageView) convertView.findViewById(R.id.imgPostImage);
	        imgAdImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        ViewGroup.LayoutParams imgLP = imgAdImage.getLayoutParams();
	        // The image is half the screen width tall, for example 540 px on a 1080 px wide
	        // screen, and is cropped to fill.
	        imgLP.height = Utilities.getScreenWidth()/2;
	        imgAdImage.setLayoutParams(imgLP);
	        vGradDivider.setBackgroundResource(Utilities.getBGGradDivider());
	        // vShadowBottom is looked up with a null check, since the layout in use may not
	        // contain it.
	        if(vShadowBottom != null)
	        	vShadowBottom.setBackgroundResource(Utilities.getShadowColor());
	        int textColor = Color.parseColor(Utilities.getTextColor());
	        textFeedNameView.setTextColor(textColor);
	        textPubDateView.setTextColor(textColor);
	        textHeadlineView.setTextColor(textColor);
	        bAdCallToAction.setTextColor(textColor);
	        bAdCallToAction.setBackgroundResource(Utilities.getButtonBorderColor());
	        // The date field shows "Sponsored" and the button "Learn More", instead of text from
	        // the ad.
	        textPubDateView.setText("Sponsored");
	        bAdCallToAction.setText("Learn More");
	        return convertView;
	    }
	    
	}
}
