/*
 * Shows a set of stored feed articles as swipeable pages, each rendered as generated HTML in its
 * own WebView, and lets the user like, save, share, translate, listen to or report the article on
 * screen. The ids arrive in the launching intent, and every page and the optional side list query
 * the content provider by id. currentArticlePos and the curr* fields track the page on screen and
 * are refreshed on each page change. Like, save and read changes are held in pending id lists
 * during the visit, then written to the provider and returned in a result intent by
 * upDateListAndProvider when the activity finishes or pauses. Sharing, translating, reporting and
 * side-list loading run in AsyncTasks, and each one starts only when no earlier instance of that
 * task is still running.
 */
package net.dravedex.android.newshog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.service.RSSTextToSpeechService;
import net.dravedex.android.newshog.util.Article;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.RssListAdapter;
import net.dravedex.android.newshog.util.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * The activity owns three parallel per-page arrays indexed by pager position (articleIds, isLiked,
 * isSaved), plus a map of the WebViews the pager currently holds. The lint suppressions cover the
 * Integer-keyed HashMap and the JavaScript that every page needs for its icon and paragraph
 * functions.
 */
@SuppressLint({ "UseSparseArrays", "SetJavaScriptEnabled"})
public class ArticleViewActivity extends Activity {
	 // Action of the result intent that upDateListAndProvider builds, and of the broadcast it
	 // sends when the activity was opened from the misc list view. The keys below name that
	 // intent's extras.
	 public static final String ARTICLEVIEWRESULT = "ARTICLEVIEWRESULT";
	 public static final String READARTICLES = "READARTICLES";
	 public static final String LIKEDARTICLES = "LIKEDARTICLES";
	 public static final String UNLIKEDARTICLES = "UNLIKEDARTICLES";
	 public static final String SAVEDARTICLES = "SAVEDARTICLES";
	 public static final String UNSAVEDARTICLES = "UNSAVEDARTICLES";
	 
	 public static final String  FB_ACCESS_TOKEN = "FB_ACCESS_TOKEN";
	 public static final String  FB_ACCESS_EXPIRES = "FB_ACCESS_EXPIRES";
	 
	 public static final String SOURCENAME = "SOURCENAME";
	 public static final String CHANNELNAME = "CHANNELNAME";
	 public static final String ARTICLEURL = "ARTICLEURL";
	 
	 // Each ISxxxPRESENT extra is set to true only when the matching id array was added, so a
	 // receiver can test it before reading the array.
	 public static final String ISREADPRESENT = "ISREADPRESENT";
	 public static final String ISLIKEDPRESENT = "ISLIKEDPRESENT";
	 public static final String ISUNLIKEDPRESENT = "ISUNLIKEDPRESENT";
	 public static final String ISSAVEDPRESENT = "ISSAVEDPRESENT";
	 public static final String ISUNSAVEDPRESENT = "ISUNSAVEDPRESENT";
	 
	 // Key in the MISCSAVEDPREFS file that holds the running count of saved articles. The next key
	 // holds the flag that decides whether showNotificationDialog appears.
	 public static final String NUMSAVEDARTICLES = "NUMSAVEDARTICLES";
	 public static final String ISSHOWNOTIFICATIONDIALOG = "ISSHOWNOTIFICATIONDIALOG";
	 
	 // Request code passed when ArticleWebViewActivity is started from OpenWebSite, and matched in
	 // onActivityResult.
	 public static final int ARTICLEWEBVIEWACTIVITY = 12000;
	 
	 // Action ids for the overflow QuickAction items; the click listener in createOverFlowMenu
	 // switches on these values.
	 private static final int MENU_TWITTER = 1;
	 private static final int MENU_TRANSLATE = 2;
	 private static final int MENU_SAVED = 3;
	 private static final int MENU_LIKED = 4;
	 private static final int MENU_SEARCH = 5;
	 private static final int MENU_SOURCES = 6;
	 private static final int MENU_REPORT = 7;
	 private static final int MENU_PREFERENCES = 8;
	 private static final int MENU_INFO = 9;
	 
	 // Head block with the page functions. HideParagraphs always keeps the first max(4, n/5)
	 // paragraphs, keeps adding paragraphs until about 100 words are shown, and hides the rest
	 // apart from the last one. For example, with 20 paragraphs the first 4 stay visible; if they
	 // hold 60 words, the 5th (say 50 words) is also kept, and paragraphs 6 to 19 are hidden.
	 // ShowParagraphs undoes this and hides the last paragraph when it holds a button. The other
	 // four functions toggle the icons whose ids are isLikedIcon and isSavedIcon.
	 private static final String hideScript = "<head><script type=\"text/javascript\">function HideParagraphs() {var all = document.getElementsByTagName(\"p\");var maxPara = Math.floor(Math.max(4, all.length/5));var totPara = all.length;var wordCount = 0; for (var i=0; i < maxPara; i++) {wordCount = wordCount + all[i].innerHTML.split(' ').length;}for (var i=maxPara; i < totPara-1; i++) {if (wordCount < 100) { wordCount = wordCount + all[i].innerHTML.split(' ').length;} else {all[i].style.display = 'none';}}}function ShowParagraphs() {var all = document.getElementsByTagName(\"p\");var maxPara = Math.floor(Math.max(4, all.length/5));var totPara = all.length;for (var i=maxPara; i < totPara-1; i++) {all[i].style.display = 'block';}if (all[totPara-1].getElementsByTagName(\"button\").length > 0) {all[totPara-1].style.display = 'none';}}function HideLikedIcon() {var all = document.getElementById(\"isLikedIcon\");all.style.display = 'none';}function ShowLikedIcon() {var all = document.getElementById(\"isLikedIcon\");all.style.display = 'inline';}function HideSavedIcon() {var all = document.getElementById(\"isSavedIcon\");all.style.display = 'none';}function ShowSavedIcon() {var all = document.getElementById(\"isSavedIcon\");all.style.display = 'inline';}</script></head>";
	 // Loads the hyphenation script from the app assets and runs it. It is appended last, and only
	 // when hyphenation is enabled, so it sees the finished page.
	 private static final String hyphenScript = "<script src=\"file:///android_asset/scripts/Hyphenator.js\" type=\"text/javascript\"></script><script type=\"text/javascript\">Hyphenator.run();</script>";
	 // Ad block that instantiateItem appends inside one paragraph of the description, only when
	 // the ad network and frequency checks there pass.
	 private static final String inMobiScript = "<div style=\"display:block;float:left;padding-right:10px;\"><script type=\"text/javascript\">var inmobi_conf = {siteid : \"YOUR_INMOBI_SITE_ID\",slot : \"10\",test: false,autoRefresh: 10,};</script><script type=\"text/javascript\" src=\"http://cf.cdn.inmobi.com/ad/inmobi.js\"></script></div>";
	 // ResizeImage is called from each image's onload. With a body width of 400, an image 350 wide
	 // (ratio 0.875) is stretched to full width. An image 120 wide gets min(120, 200) = 120, then
	 // max(120, 100) = 120, and is floated left with margins. An image 80 wide is raised to the
	 // quarter-width floor of 100.
	 private static final String resizeScript = "<script type=\"text/javascript\">function ResizeImage(image){var widthRatio = image.clientWidth/document.body.clientWidth;if (widthRatio > 0.75) {image.style['width'] = '100%';image.style['height'] = 'auto';} else {var tenWidth = Math.min(image.clientWidth, document.body.clientWidth/2);var finWidth = Math.max(tenWidth, document.body.clientWidth/4);image.style['width'] = finWidth.toString();image.style['height'] = 'auto';image.style['float'] = 'left';image.style['margin-right'] = 10;image.style['margin-top'] = 10;}}</script>";
	 // These call snippets are placed after the body in the page, so the icons and paragraphs they
	 // act on already exist when they run.
	 private static final String runHideLikedScript = "<script type=\"text/javascript\">HideLikedIcon();</script>";
	 private static final String runHideParaScript = "<script type=\"text/javascript\">HideParagraphs();</script>";
	 private static final String runHideSavedScript = "<script type=\"text/javascript\">HideSavedIcon();</script>";
	 private static final String runShowLikedScript = "<script type=\"text/javascript\">ShowLikedIcon();</script>";
	 private static final String runShowSavedScript = "<script type=\"text/javascript\">ShowSavedIcon();</script>";
	 
	 // Parallel arrays indexed by pager position; isLiked and isSaved hold 1 or 0 for the state
	 // shown on screen, which may differ from the provider until upDateListAndProvider runs.
	 private long[] articleIds = null;
	 private int[] isLiked = null;
	 private int[] isSaved = null;
	 private int buttonBackResource = 0;
	 private String currFeedName = null;
	 private String currArticleTitle = null;
     private String currArticleURL = null;
     private String channelName = null;
     private boolean isFromMiscListView = false;
     // Read from preferences in onResume and used when a page is built, so a change takes effect
     // for pages created afterwards.
     private boolean isEnableHyphenation = true;
     private boolean isProviderUpdated = false;
     // Set in onResume when an interstitial was requested; finish shows it at most once and then
     // clears the flag.
     private boolean isShowInterstitial = false;
     
     private ShareArticleTask shareArticleTask = null;
     private TwitterShareTask twitterShareTask = null;
     private FacebookShareTask facebookShareTask = null;
     private TranslateTask translateTask = null;
     private ReportArticleTask reportArticleTask = null;
     
     private ConfigUpdatedReceiver configUpdatedReceiver = null;
     private IntentFilter configUpdatedFilter = null;
     private QuickAction quickAction = null;
     private LinearLayout bannerAdView = null;
     
     private InterstitialAd adMobInterstitial = null;
         
     // Pixel width and height of the liked and saved icons. instantiateItem changes it according
     // to the font option before building each page.
     private int likedIconSize = 12;
     private int currentArticlePos = 0;
     // numWebViews is the page count returned by getCount. numSavedArticles is static, loaded from
     // preferences in onCreate, and stored again (floored at 0) by upDateListAndProvider.
     private static int numWebViews = 0;
     private static int numSavedArticles = 0;
     // Delay in milliseconds before the page on screen counts as read. It is recomputed from the
     // preference, which is stored in seconds, in onCreate and onResume.
     public static int ISREADTIMEINTERVAL = 10000;
	 // Feed names longer than this many characters are cut in the page header.
	 private static final int feedNameLen = 30;
	 // Upper limit checked by the save button before a new article may be saved.
	 private static final int maxSavedArticles = 500;
	 
	 SharedPreferences sfMiscPrefs;
	 SharedPreferences sharedPrefs;
	 // Ids pending write to the provider. The like and save handlers keep an id out of a list and
	 // its opposite list at the same time, and never add it twice.
	 private ArrayList<Long> isReadArticles = new ArrayList<Long>();
	 private ArrayList<Long> isLikedArticles = new ArrayList<Long>();
	 private ArrayList<Long> isSavedArticles = new ArrayList<Long>();
	 private ArrayList<Long> isUnLikedArticles = new ArrayList<Long>();
	 private ArrayList<Long> isUnSavedArticles = new ArrayList<Long>();
	 
	 // Holds only the pages the pager has instantiated; destroyItem removes them. Lookups for the
	 // current position succeed because the pager keeps the selected page alive.
	 private Map<Integer,WebView> webViewMap = new HashMap<Integer, WebView>();
	 // Side-list data, filled by LoadArticlesTask in articleIds order, so list position i is pager
	 // position i. It stays empty on screens that have no side list.
	 private ArrayList<Article> articles = new ArrayList<Article>();
	 
	 private ViewPager webViewPager;
	 private WebViewPagerAdapter webViewPagerAdapter;
	 // Shared cursor reused by onCreate, instantiateItem and onPageSelected. All three run on the
	 // main thread and close it before returning.
	 Cursor cc;
	 Context context;
	 ContentResolver cr;
	 private ListView articleListView = null;
	 private View vVertDivider = null;
	 
	 private RssListAdapter avListAdapter;
	 // Template for the report request; ReportArticleTask replaces XXX, YYY and ZZZ with the
	 // article id, the encoded article URL and the encoded feed name.
	 private static String reportArticleFeed ="http://www.feedreader.example/aws/reportarticle.php?ArticleID=XXX&ArticleURL=YYY&FeedName=ZZZ";
     
	 // Declare the handler and runnable variables
	 Handler isReadHandler= new Handler();
	 
	 // Runs stored markup through Jsoup's relaxed whitelist, which keeps common formatting and
	 // images but drops scripts and event attributes. A null input returns null. Ad and onload
	 // markup are added after this step, so cleaning does not remove them.
	 private static String cleanMarkup(String html){
		 return html == null ? null : Jsoup.clean(html, Whitelist.relaxed());
	 }
	 
	 private LoadArticlesTask loadArticlesTask = null;
	 
	// Builds a share chooser for the current article. The work runs off the main thread because
	// CreateUrl makes a blocking network request.
	private class ShareArticleTask extends AsyncTask<long[], Void, Void> {


		@Override
		protected Void doInBackground(long[]... params) {
		
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, currArticleTitle + " - " + currFeedName  );
			// The body reads title - feed, then the short link (or the article URL itself if
			// shortening fails), then the shared-via line.
			intent.putExtra(Intent.EXTRA_TEXT, currArticleTitle + " - " + currFeedName  + "\n" + CreateUrl(currArticleURL) +"\nshared via www.feedreader.example");
			
			// Skips launching the chooser when onDestroy has cancelled the task while the link was
			// being fetched.
			if (!isCancelled()){
			  startActivity(Intent.createChooser(intent, "Send to:"));
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
	    }
 }
	
  // Sets up layout, preferences, the pager, the optional side list and every toolbar button. The
  // launching intent must carry LOADEDARTICLES, and CURRENTARTICLE must be a valid index into it,
  // because both are used without checks.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Check if the screen is a scaling or large screen device or not
    Utilities.checkScalingOrSpecialDevice(getApplication());
    Utilities.checkIfLargeScreen(getApplication());
    Utilities.checkColorScheme(getApplication());
    Utilities.checkIsEnableSummary(getApplication());
    
    // Choose the layout for the device type
    if (Utilities.getScalingOrSpecialDevice()){
    	// The two layouts must both provide the views looked up below, such as webViewPager,
    	// listView1, vVertDivider and every toolbar button.
    	setContentView(R.layout.articleview_k);
    } else {
      setContentView(R.layout.articleview_a);
    }
    
    // Choose the button background resource
    if (Utilities.getIsLargeScreen() && !Utilities.getScalingOrSpecialDevice()){
    	// Chosen once here and kept for the life of the activity.
    	buttonBackResource = R.drawable.button_pressed_a;
    } else {
    	buttonBackResource = R.drawable.button_pressed_k;
    }
    
    sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", MODE_PRIVATE);
    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
    // When the preference is on, and the device is not a special device, the window may be shown
    // over the lock screen.
    if (!Utilities.getIsSpecialDevice() && sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false)){
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
    
    // Create the Overflow menu
    createOverFlowMenu();

    // Setup the Google Analytics Session Manager
    GASessionManager.incrementActivityCount(getApplication());

    // The pager adapter builds its WebViews from this context.
    context = this;
    cr = getContentResolver();
    
    // Show the Notification Dialog if necessary
    showNotificationDialog();
    
    // Get the advertising banner view 
    bannerAdView = (LinearLayout) findViewById(R.id.bannerAdView);

    // Register the Receiver for the Config Service updated intent
    configUpdatedFilter = new IntentFilter("CONFIGUPDATED");
    // Only created here; onResume registers it and onPause unregisters it, so it receives
    // broadcasts only while the activity is in the foreground.
    configUpdatedReceiver = new ConfigUpdatedReceiver();
    
    numSavedArticles = sfMiscPrefs.getInt(NUMSAVEDARTICLES, 0);
    
    // Get the loaded articles and populate the arrays
    articleIds = getIntent().getLongArrayExtra("LOADEDARTICLES");
    // The pager count is fixed to the number of ids passed in; the same length sizes isLiked and
    // isSaved below.
    numWebViews = articleIds.length;
    currentArticlePos = getIntent().getIntExtra("CURRENTARTICLE", 0);
    // sqlEscapeString quotes the id, so the clause reads, for example, articleId = '12345'.
    String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleIds[currentArticlePos]));
    cc = cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);
    startManagingCursor(cc);
    // Columns 3, 4, 9 and 12 supply the feed name, title, URL and channel name that the share, web
    // and report actions use. If no row matches, the fields stay null.
    if (cc.moveToFirst()){
    	currFeedName = cc.getString(3);
    	currArticleTitle = cc.getString(4);
    	currArticleURL = cc.getString(9);
        channelName = cc.getString(12);
    }
    // The cursor is released from activity management before it is closed, so the activity does
    // not try to requery or deactivate a closed cursor later.
    stopManagingCursor(cc);
    cc.close();
    
    // Every page starts unliked and unsaved; instantiateItem later fills each slot from the
    // provider unless the pending lists say otherwise.
    isLiked = new int[articleIds.length];
    isSaved = new int[articleIds.length];
    for (int i=0; i<isLiked.length; i++){
    	isLiked[i] = 0;
    	isSaved[i] = 0;
    }
    // When true, upDateListAndProvider also broadcasts its result intent.
    isFromMiscListView = getIntent().getBooleanExtra("ISFROMMISCLISTVIEW", false);
       
    // Initialize the PagerAdapter
    webViewPagerAdapter = new WebViewPagerAdapter();
    webViewPager = (ViewPager) findViewById(R.id.webViewPager);
    webViewPager.setAdapter(webViewPagerAdapter);
    // Selects the starting page before the listener is attached.
    webViewPager.setCurrentItem(currentArticlePos);
    
    // Update the OnPagerChangeListener
    webPageListner = new PageListner();
    webViewPager.setOnPageChangeListener(webPageListner);
    
    // Populate the listview
    vVertDivider = findViewById(R.id.vVertDivider);
    articleListView = (ListView) findViewById(R.id.listView1);
    // Sets the pager weight and whether the side list shows, based on the current orientation and
    // screen size.
    handleListViewVisibility(getResources().getConfiguration());
    // avListAdapter is created only on large screens. The code that touches it elsewhere first
    // checks articles.size() > currentArticlePos, which can hold only when this branch has loaded
    // the list.
    if ( Utilities.getIsLargeScreen()){
    	 avListAdapter = new RssListAdapter(ArticleViewActivity.this, articles, true);
    	 articleListView.setAdapter(avListAdapter);
    	 loadArticlesFromProvider();
    	 articleListView.setOnItemClickListener(new OnItemClickListener(){
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    			// List position maps straight to pager position because both follow articleIds
    			// order.
    			webViewPager.setCurrentItem(position);
    		}
    	 });
    }
    
   //start isRead handler after ISREADTIMEINTERVAL milliseconds
    ISREADTIMEINTERVAL = Integer.valueOf(sharedPrefs.getString(getResources().getString(R.string.PREF_READ_INTERVAL), "15")) * 1000;
    // With the default preference "15" the delay is 15 × 1000 = 15000 ms. A preference value that
    // is not a number throws NumberFormatException here.
    isReadHandler.postDelayed(isReadRunnable, ISREADTIMEINTERVAL);

    // Apply appropriate settings and Overrides depending on the type of Device
    
	TextView tvNewsHog = (TextView) findViewById(R.id.tvAppName);
	// Tapping the app name returns to the main list; it is shown only on large screens.
	tvNewsHog.setOnClickListener(new OnClickListener(){
		
		 @Override
		 public void onClick(View view){
		  GASessionManager.getInstance().trackEvent("ArticleView","Button", "newshog", 1);
		  // finish is called first so the pending changes are written and the result is set before
		  // RssActivity is brought forward. CLEAR_TOP with SINGLE_TOP reuses an existing
		  // RssActivity instance.
		  finish();
		  Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
		  rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  startActivity(rssActivityIntent);
		 }
	   });
	
		if (Utilities.getIsLargeScreen()){
			tvNewsHog.setVisibility(View.VISIBLE);
		} else {
			tvNewsHog.setVisibility(View.GONE);
		}
	
		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		// The logo does the same as the app name, under a different tracking label.
		ibLogo.setOnClickListener(new OnClickListener(){
			
			 @Override
			 public void onClick(View v){
			  GASessionManager.getInstance().trackEvent("ArticleView","Button", "Logo", 1);  
			  finish();
			  Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
			  rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  startActivity(rssActivityIntent);
			 }
		});
	
	ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
    ibOverFlow.setOnClickListener(new OnClickListener(){
	       @Override
	       public void onClick(View v){
	        // The popup is anchored to the tapped button.
	        quickAction.show(v);
	        GASessionManager.getInstance().trackEvent("ArticleView","Button", "OverFlow", 1);
	       }
	});
	
	ImageButton ibLike = (ImageButton) findViewById(R.id.ibLike);
    // Toggles the like state of the page on screen, updates its icon through JavaScript and the
    // side-list row if one is loaded, and moves the id between the pending liked and unliked
    // lists.
    ibLike.setOnClickListener(new OnClickListener(){
      
	    @Override
	    public void onClick(View v){
	    	if (isLiked[currentArticlePos] == 0){
	    	  isLiked[currentArticlePos] = 1;
	    	  // The current page is always in webViewMap, because the pager keeps the selected
	    	  // page instantiated.
	    	  webViewMap.get(currentArticlePos).loadUrl("javascript: ShowLikedIcon();");
	    	  // Only true when the side list has been loaded far enough to contain this position.
	    	  if (articles.size() > currentArticlePos){
	    		 articles.get(currentArticlePos).setIsLiked(1);
	    		 avListAdapter.notifyDataSetChanged();
	    	  }
	    	  // Each get returns a Long that is unboxed against the long id, so the values are
	    	  // compared, not references.
	    	  for (int i=0; i<isUnLikedArticles.size(); i++){
	    	      if (isUnLikedArticles.get(i) == articleIds[currentArticlePos]){
	    		    isUnLikedArticles.remove(i);  
	    		    break;
	    	    }
	        }
	    	  // If the id is already pending as liked, the method returns early, which also skips
	    	  // the tracking event at the end.
	    	  for (int i=0; i<isLikedArticles.size(); i++){
	    		if (isLikedArticles.get(i) == articleIds[currentArticlePos]){
	    		   return;
	    		}
	    	  }
	    	  isLikedArticles.add(articleIds[currentArticlePos]);
	    	} else {
	    		// Unliking mirrors the branch above: it hides the icon, drops the id from the
	    		// liked list and queues it as unliked.
	    		isLiked[currentArticlePos] = 0;
	    	  webViewMap.get(currentArticlePos).loadUrl("javascript: HideLikedIcon();");
	    	  if (articles.size() > currentArticlePos){
	    		 articles.get(currentArticlePos).setIsLiked(0);
	    		 avListAdapter.notifyDataSetChanged();
	    	  }
	    	  for (int i=0; i<isLikedArticles.size(); i++){
	    	    if (isLikedArticles.get(i) == articleIds[currentArticlePos]){
	    	   	   isLikedArticles.remove(i);
	    	   	   break;
	    	    }
	    	  }
	    	  for (int i=0; i<isUnLikedArticles.size(); i++){
	    		if (isUnLikedArticles.get(i) == articleIds[currentArticlePos]){
	    		   return;
	    		}
	    	  }
	    	  isUnLikedArticles.add(articleIds[currentArticlePos]);
	    	}
	    	GASessionManager.getInstance().trackEvent("ArticleView","Button", "Like", 1);
	    }
    });
    // Seeds the current page's like state from the caller. It is applied after the listener is
    // set, so it affects only the array.
    if (getIntent().getIntExtra("ISARTICLELIKED", 0) == 1){
    	isLiked[currentArticlePos] = 1;
    }

  	    // Share the current article
        ImageButton ibShare = (ImageButton) findViewById(R.id.ibShare);
        // Starts a share task unless one is still running; a finished task cannot be executed
        // again, so a new instance is created each time.
        ibShare.setOnClickListener(new OnClickListener(){
        		       
		    @SuppressLint("NewApi")
			@Override
	        public void onClick(View v){
		    	if (shareArticleTask == null || shareArticleTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
	        	  shareArticleTask = new ShareArticleTask();
	        	  // From Honeycomb on, plain execute runs tasks one at a time on a shared queue,
	        	  // so the thread pool is used to keep this task from waiting behind others.
	        	  if (Utilities.isHoneyCombOrUp()){
	           		shareArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, articleIds);
	           	  } else {
	           	    shareArticleTask.execute(articleIds);  
	           	  }
		        }
		        GASessionManager.getInstance().trackEvent("ArticleView","Button", "Share", 1);
	        }
        });
        
        ImageButton ibFbShare = (ImageButton) findViewById(R.id.ibFbShare);
        ibFbShare.setOnClickListener(new OnClickListener(){
        	@Override
	        public void onClick(View v){
		    	    // The tracking event is sent whether or not a task was started.
		    	    postToFacebook();
		    	    GASessionManager.getInstance().trackEvent("ArticleView","Button", "FbShare", 1);
	        }
        });
        
        ImageButton ibSpeech = (ImageButton) findViewById(R.id.ibSpeech);
        // Sends the current article's id to the text-to-speech service.
        ibSpeech.setOnClickListener(new OnClickListener(){
        	@SuppressLint("NewApi")
	          @Override
	         public void onClick(View v){
        		    	// Launch the External Text To Speech Service
        		    	Intent ttsIntent = new Intent(getApplication(), RSSTextToSpeechService.class);
        		    	ttsIntent.putExtra(RSSTextToSpeechService.ISTTSFORARTICLE, true);
        		    	ttsIntent.putExtra(RSSTextToSpeechService.TTSFORARTICLEID, articleIds[currentArticlePos]);
        		    	// From Oreo on, a service started from the app must be started as a
        		    	// foreground service.
        		    	if (Utilities.isOreoOrUp()){
	        		    	startForegroundService(ttsIntent);
	        		    }else{
        		    	    startService(ttsIntent);
        		    	}
        		    	GASessionManager.getInstance().trackEvent("ArticleView","Button", "TtS", 1);
        	}
        });
        
        ImageButton ibWeb = (ImageButton) findViewById(R.id.ibWeb);
        // Opens the article either in an external browser or in ArticleWebViewActivity, depending
        // on preferences.
        ibWeb.setOnClickListener(new OnClickListener(){
        	@Override
	        public void onClick(View v){
		    	    OpenWebSite();
		    	    GASessionManager.getInstance().trackEvent("ArticleView","Button", "Web", 1);	        	
	        }  
        });
        
        ImageButton ibSave = (ImageButton) findViewById(R.id.ibSave);
        // Toggles the saved state like the like button does, but also enforces maxSavedArticles
        // and keeps numSavedArticles in step.
        ibSave.setOnClickListener(new OnClickListener(){
      	
 	        @Override
 	        public void onClick(View v){
		    	if (isSaved[currentArticlePos] == 0){
		    	  // With 500 saved articles already counted, the tap only shows a toast and
		    	  // nothing else changes.
		    	  if (numSavedArticles >= maxSavedArticles){
		    	    Toast.makeText(getApplication(), Utilities.getToastTranslation("Number of saved articles exceed limit, please unsave some articles first"), Toast.LENGTH_SHORT).show();
		    	    return;
		    	  }  
		    	  isSaved[currentArticlePos] = 1;
		    	  webViewMap.get(currentArticlePos).loadUrl("javascript: ShowSavedIcon();");
		    	  
 	        	  for (int i=0; i<isUnSavedArticles.size(); i++){
	            		if (isUnSavedArticles.get(i) == articleIds[currentArticlePos]){
	            			  isUnSavedArticles.remove(i);
	            			  break;
	            		}
	              }
	            
	              // Returning here when the id is already pending keeps it from being counted
	              // twice.
	              for (int i=0; i<isSavedArticles.size(); i++){
	            		if (isSavedArticles.get(i) == articleIds[currentArticlePos]){
	            		    return;
	            		}
	              }	              
	              // The count rises only when the id is newly queued, so repeated taps on one
	              // article change it by at most one.
	              isSavedArticles.add(articleIds[currentArticlePos]);
	              // Increase the saved articles count
	              numSavedArticles++;
	              
	            } else {
	            	// Unsaving hides the icon, removes the id from the saved list, queues it as
	            	// unsaved and lowers the count.
	            	isSaved[currentArticlePos] = 0;
	            	webViewMap.get(currentArticlePos).loadUrl("javascript: HideSavedIcon();");
	            	
	            	for (int i=0; i<isSavedArticles.size(); i++){
	            		if (isSavedArticles.get(i) == articleIds[currentArticlePos]){
	            			  isSavedArticles.remove(i);
	            			  break;
	            		}
	              }
	            
	              for (int i=0; i<isUnSavedArticles.size(); i++){
	            		if (isUnSavedArticles.get(i) == articleIds[currentArticlePos]){
	            		    return;
	            		}
	              }	
	              
	              // An id already queued as unsaved returns early above, so the count drops only
	              // once per article.
	              isUnSavedArticles.add(articleIds[currentArticlePos]);
	              // Decrease the saved articles count
	              numSavedArticles--;
	            }
		    	GASessionManager.getInstance().trackEvent("ArticleView","Button", "Save", 1);
 	        }  

	    });
	    // Seeds the current page's saved state from the caller, in the same way as ISARTICLELIKED.
	    if (getIntent().getIntExtra("ISARTICLESAVED", 0) == 1){
	    	isSaved[currentArticlePos] = 1;
	    }
    
        // Track Page View
        GASessionManager.getInstance().trackPageView("ArticleView");
        
  }
  
  // Re-arms the provider write, registers the receiver, refreshes preference-driven settings and
  // decides whether an interstitial should be prepared for when the activity finishes.
  @Override
  protected void onResume() {
	super.onResume();
	// Cleared so the next pause or finish writes the pending lists again. The lists are not
	// emptied, so the same ids are written again then.
	isProviderUpdated = false;
	
	// Register the receiver when in foreground
	registerReceiver(configUpdatedReceiver, configUpdatedFilter);
	Utilities.showAdMobAdView(bannerAdView);
	
	// Read here rather than once, so a change made in Preferences applies to pages built after
	// returning.
	if (sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_HYPHENATION), true)){
		isEnableHyphenation = true;
	} else {
		isEnableHyphenation = false;
	}
	
	ISREADTIMEINTERVAL = Integer.valueOf(sharedPrefs.getString(getResources().
	    getString(R.string.PREF_READ_INTERVAL), "15")) * 1000;
	
    // Interstitials are prepared only when the network setting from Utilities is 1.
    if (Utilities.getInNetworkNm(false, getApplication()) == 1){
  	  long interstitialShownTime = sfMiscPrefs.getLong("INTERSTITIALSHOWNTIME", 0);
  	  // With an interval of 5 minutes the limit is 5 × 60 × 1000 = 300000 ms; the ad is prepared
  	  // only if more time than that has passed since the time saved in finish.
  	  if (System.currentTimeMillis() - interstitialShownTime > Utilities.getInterAdIntr(true, getApplication())*60*1000){
  	      createAdMobInterstitial(getApplication(), ArticleViewActivity.this, channelName);
  	      isShowInterstitial = true;
  	      GASessionManager.getInstance().trackEvent("AdMobInt","ArticleView", "Create", 1);
  	  } else {
  	      GASessionManager.getInstance().trackEvent("AdMobInt","ArticleView", "Passed", 2);
  	  }
    } else {
  	  GASessionManager.getInstance().trackEvent("AdMobInt","ArticleView", "Passed", 1);
    }
      
  }
  
  // Writes the pending lists unless finish already did, and unregisters the receiver that onResume
  // registered. Every unregister must follow a register, or the call throws.
  @Override
  protected void onPause() {
	// Hide the AdMob banner ad
	Utilities.hideAdMobAdView(bannerAdView);

	// In a normal exit finish runs first and sets isProviderUpdated, so this skips a second write.
	if (!isProviderUpdated){
      	upDateListAndProvider();
    }
	  // Unregister the config updated receiver
	  unregisterReceiver(configUpdatedReceiver);
	  
	  // Dispatch any pending GA events
	  GASessionManager.getInstance().dispatch();
	  
	  super.onPause();
  }
  // Frees side-list bitmaps and cancels tasks that may still be running.
  @Override
  protected void onDestroy() {
    super.onDestroy(); 
    
   // Bitmaps are recycled before the list is cleared, because clearing drops the only references
   // to them.
   clearBitmaps();
   articles.clear();
   
   // cancel(false) lets a running doInBackground finish, but each task checks isCancelled before
   // launching an activity, and onPostExecute is not called for a cancelled task, so no toast
   // appears.
   if (shareArticleTask != null){
		shareArticleTask.cancel(false);
   }
   if (twitterShareTask != null){
	    twitterShareTask.cancel(false);
   }
   if (facebookShareTask != null){
	    facebookShareTask.cancel(false);
   }
   if (translateTask != null){
	    translateTask.cancel(false);
   }
   if (loadArticlesTask != null){
	    loadArticlesTask.cancel(false);
   }
   
   // Decrement the activity count
   GASessionManager.decrementActivityCount();
  }
  
  // Runs the provider write before super.finish, because setResult only reaches the caller when it
  // is called before finishing.
  @Override
  public void finish() {
	//Save the results of read articles to the content provider    
    if (!isProviderUpdated){
  	  // Also sets isProviderUpdated, so the onPause that follows skips the write.
  	  upDateListAndProvider();
    }
    
    // Show the intersitital after updating the results to the listview only if conditions are fulfilled
    if (isShowInterstitial && showAdMobInterstitial()){
  	  // The show time is saved only when an ad was actually displayed, so onResume's interval
  	  // check counts from that moment.
  	  SharedPreferences.Editor editor = sfMiscPrefs.edit();
  	  editor.putLong("INTERSTITIALSHOWNTIME", System.currentTimeMillis());
  	  editor.commit();
  	  isShowInterstitial = false;
    }
    
    super.finish();
  }
  
  
  // Copies each non-empty pending list into a long array, writes the matching flag for each id to
  // the provider, and adds the array and its ISxxxPRESENT flag to the result intent. The result is
  // set, and optionally broadcast, only when at least one list has entries.
  private void upDateListAndProvider(){
    //Save the results of read articles to the content provider 
    long[] isReadArticlesTemp;
    long[] isLikedArticlesTemp;
    long[] isUnLikedArticlesTemp;
    long[] isSavedArticlesTemp;
    long[] isUnSavedArticlesTemp;

    // Receivers find the arrays under the keys READARTICLES, LIKEDARTICLES, UNLIKEDARTICLES,
    // SAVEDARTICLES and UNSAVEDARTICLES.
    Intent resultIntent = new Intent(ARTICLEVIEWRESULT);

    // Store the number of saved articles
    SharedPreferences.Editor editor = sfMiscPrefs.edit();
    // The count is floored at 0 before storing, so repeated unsaves cannot persist a negative
    // value.
    editor.putInt(NUMSAVEDARTICLES, Math.max(numSavedArticles, 0));
    editor.commit();
    
    // Each id gets its own update; a duplicate id in the read list just sets isRead to 1 again.
    if (!isReadArticles.isEmpty()){
      isReadArticlesTemp = new long[isReadArticles.size()];
      ContentValues values = new ContentValues();
      for (int i=0; i<isReadArticles.size(); i++){
    	  isReadArticlesTemp[i] = isReadArticles.get(i);
    	  values.put("isRead", 1);
  	      String where1 = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isReadArticlesTemp[i]));
  	      cr.update(RSSReaderProvider.CONTENT_URI, values, where1, null);
      }
      // The array keeps the list order, which is the order in which the ids were queued.
      resultIntent.putExtra(READARTICLES, isReadArticlesTemp);
	  resultIntent.putExtra(ISREADPRESENT, true);
    } 
      
    if (!isLikedArticles.isEmpty()){
        isLikedArticlesTemp = new long[isLikedArticles.size()];
        ContentValues values = new ContentValues();
        for (int i=0; i<isLikedArticles.size(); i++){
      	  isLikedArticlesTemp[i] = isLikedArticles.get(i);
      	  values.put("isLiked", 1);
      	  String where1 = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isLikedArticlesTemp[i]));
      	  cr.update(RSSReaderProvider.CONTENT_URI, values, where1, null);
        }
        resultIntent.putExtra(LIKEDARTICLES, isLikedArticlesTemp);
  	    resultIntent.putExtra(ISLIKEDPRESENT, true);
      } 
      
      if (!isUnLikedArticles.isEmpty()){
          isUnLikedArticlesTemp = new long[isUnLikedArticles.size()];
          ContentValues values = new ContentValues();
          for (int i=0; i<isUnLikedArticles.size(); i++){
        	  isUnLikedArticlesTemp[i] = isUnLikedArticles.get(i);
        	  values.put("isLiked", 0);
        	  String where1 = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isUnLikedArticlesTemp[i]));
        	  cr.update(RSSReaderProvider.CONTENT_URI, values, where1, null);
          }
          resultIntent.putExtra(UNLIKEDARTICLES, isUnLikedArticlesTemp);
    	  resultIntent.putExtra(ISUNLIKEDPRESENT, true);
        } 
    
    if (!isSavedArticles.isEmpty()){
        isSavedArticlesTemp = new long[isSavedArticles.size()];
        ContentValues values = new ContentValues();
        for (int i=0; i<isSavedArticles.size(); i++){
      	  isSavedArticlesTemp[i] = isSavedArticles.get(i);
      	  values.put("isSaved", 1);
      	  String where1 = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isSavedArticlesTemp[i]));
      	  cr.update(RSSReaderProvider.CONTENT_URI, values, where1, null);
        }
        resultIntent.putExtra(SAVEDARTICLES, isSavedArticlesTemp);
  	    resultIntent.putExtra(ISSAVEDPRESENT, true);
      } 
      
      if (!isUnSavedArticles.isEmpty()){
          isUnSavedArticlesTemp = new long[isUnSavedArticles.size()];
          ContentValues values = new ContentValues();
          for (int i=0; i<isUnSavedArticles.size(); i++){
        	  isUnSavedArticlesTemp[i] = isUnSavedArticles.get(i);
        	  values.put("isSaved", 0);
        	  String where1 = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isUnSavedArticlesTemp[i]));
          	  cr.update(RSSReaderProvider.CONTENT_URI, values, where1, null);
          }
          resultIntent.putExtra(UNSAVEDARTICLES, isUnSavedArticlesTemp);
    	  resultIntent.putExtra(ISUNSAVEDPRESENT, true);
        }   
        
       // With no changes at all, no result is set, and the caller sees whatever result was set
       // before.
       if (!isReadArticles.isEmpty() || !isLikedArticles.isEmpty() || !isSavedArticles.isEmpty()  || !isUnLikedArticles.isEmpty() || !isUnSavedArticles.isEmpty()){
         setResult(RESULT_OK, resultIntent);
         // Activities opened from the misc list view also receive the changes as a broadcast, in
         // addition to the activity result.
         if (isFromMiscListView){
          getApplication().sendBroadcast(resultIntent);
         }
       }
       
       // Marks the write as done until onResume clears the flag.
       isProviderUpdated = true;
    
  }
  
  // Marks the page on screen as read after the delay. onPageSelected cancels and reposts it on
  // each page change, so only a page that stays on screen for the full interval is counted.
  Runnable isReadRunnable = new Runnable() {
      @Override 
      public void run() {
    	// Revisiting a page can queue its id more than once; the provider update simply repeats
    	// the same value.
    	isReadArticles.add(articleIds[currentArticlePos]);
    	if (articles.size() > currentArticlePos){
    	  articles.get(currentArticlePos).setIsRead(1);
    	  avListAdapter.notifyDataSetChanged();
    	}
      }
  };
  
  // When the in-app browser returns with ISFULLREADERMODE set, the current page's hidden
  // paragraphs are shown.
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
	  super.onActivityResult(requestCode, resultCode, data);

	  if (requestCode == ARTICLEWEBVIEWACTIVITY && resultCode == RESULT_OK && data.getBooleanExtra("ISFULLREADERMODE", false)){
		   try {
			   // Calls ShowParagraphs from hideScript; if the page is not in the map, the
			   // exception is logged and nothing else happens.
			   webViewMap.get(currentArticlePos).loadUrl("javascript: ShowParagraphs();");
		   } catch (Exception e){
			   Log.e("ArticleView webViewMap Exception", e.toString());
			   e.printStackTrace();
		   }
	  }
  }
   
  
  // Fetches a short link for the given URL with a blocking HTTP GET, so it must be called off the
  // main thread, as the share tasks do. It returns the first line of the response body, or the
  // original URL on any IOException.
  public static String CreateUrl(String original)
  {
      String tinyUrl = null;
      HttpClient Client = null;
      HttpGet request = null;
      HttpResponse response = null;
      HttpEntity entity = null;
      InputStream in = null;
      String urlTemplate = "http://tinyurl.com/api-create.php?url=%s";
      
      try {
    	  Client = new DefaultHttpClient();
          // The URL is percent-encoded so it can sit inside the query string as one parameter.
          String uri = String.format(urlTemplate, URLEncoder.encode(original));
          request = new HttpGet(uri);
          response = Client.execute(request);
          entity = response.getEntity();
          in = entity.getContent();
          try {
              StatusLine statusLine = response.getStatusLine();
              int statusCode = statusLine.getStatusCode();
              // Any status other than 200 is turned into an IOException, so it ends in the same
              // fallback as a network failure.
              if (statusCode != 200) {
                  String errorTemplate = "unexpected response: %d";
                  String msg = String.format(errorTemplate, statusCode);
                  throw new IOException(msg);
              }
              String enc = "utf-8";
              Reader reader = new InputStreamReader(in, enc);
              BufferedReader bufferedReader = new BufferedReader(reader);
              // Only the first line of the response body is used as the short link.
              tinyUrl = bufferedReader.readLine();
              if (tinyUrl == null) {
                  throw new IOException("empty response");
              }
              System.out.println("Created Url-" + tinyUrl);
          }
          finally {
              // The content stream is closed even when the status check or the read throws.
              in.close();
          }
      }
      catch (IOException e) {

    	  // Without a short link the article's own link is shared.
    	  tinyUrl = original;
          System.out.println("tiny url error=" + e);
      }
      finally {
    	  // Each call makes its own client, so its connections are closed here.
    	  if (Client != null)
    		  Client.getConnectionManager().shutdown();
      }
      return tinyUrl;
  }
  
  // Uses an external browser when that preference is on; otherwise opens the in-app viewer and
  // waits for its result. It is also called from the page button through the browsrMode JavaScript
  // object.
  private void OpenWebSite() {
	if (sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_EXTERNAL_BROWSER), false)){
	  Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(currArticleURL));
	  startActivity(webIntent);
	} else {
	  // The in-app viewer gets the URL, feed name and channel name of the page on screen.
	  Intent webIntent = new Intent(getApplication(), ArticleWebViewActivity.class);
	  webIntent.putExtra(ARTICLEURL, currArticleURL);
	  webIntent.putExtra(SOURCENAME, currFeedName);
      webIntent.putExtra(CHANNELNAME, channelName);
	  startActivityForResult(webIntent, ARTICLEWEBVIEWACTIVITY);
	}
  }
  
  // Starts a Facebook share task unless one is still running, using the same executor choice as
  // the share button.
  @SuppressLint("NewApi")
private void postToFacebook(){
     if (facebookShareTask == null || facebookShareTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
      	 facebookShareTask = new FacebookShareTask();
     	 if (Utilities.isHoneyCombOrUp()){
    		facebookShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       	 } else {
       	    facebookShareTask.execute();  
       	 }
       }
  }
  
  // Starts a Twitter share task unless one is still running.
  @SuppressLint("NewApi")
  private void sendToTwitter(){
	       if (twitterShareTask == null || twitterShareTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
	        	twitterShareTask = new TwitterShareTask();
	        	 if (Utilities.isHoneyCombOrUp()){
	        		twitterShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	               	 } else {
	               	    twitterShareTask.execute();  
	               	 }
	         }
  }
	   
  // Starts a translate task unless one is still running.
  @SuppressLint("NewApi")
  private void sendToTranslate(){
       if (translateTask == null || translateTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
      	 translateTask = new TranslateTask();
      	 if (Utilities.isHoneyCombOrUp()){
      		translateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
             	 } else {
             	    translateTask.execute();  
             	 }
       }
  }
  
  
  // Recycles every loaded article image. Each slot is guarded on its own, so a failure on one
  // article is logged and the loop continues.
  private void clearBitmaps(){
	  for (int i=0; i<articles.size(); i++){
		  try {
			  if (articles.get(i).getArticleImage() != null){
			    articles.get(i).getArticleImage().recycle();
			  }
		  } catch (NullPointerException e) {
			  Log.e("RSS Activity clearBitmaps Nullpointer Exception", e.toString());
			  e.printStackTrace();
		  } catch (IndexOutOfBoundsException e) {
			  Log.e("RSS Activity  readArticleImages Indexoutofbounds Exception", e.toString());
			  e.printStackTrace();
		  }
	  }
  }

  // Reloads the side list from scratch. The old bitmaps and entries are cleared first so the
  // task's results are not added on top of them. Nothing happens while an earlier load is still
  // running.
  @SuppressLint("NewApi")
  private void loadArticlesFromProvider(){
       if (loadArticlesTask == null || loadArticlesTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
      	 loadArticlesTask = new LoadArticlesTask();
      	 clearBitmaps();
      	 articles.clear();
      	 if (Utilities.isHoneyCombOrUp()){
      		loadArticlesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
             	 } else {
             	    loadArticlesTask.execute((Void[]) null);  
             	 }
       }
  }

	 // Queries each id in articleIds order and publishes one Article at a time, so the list fills
	 // in gradually on the main thread.
	 private class LoadArticlesTask extends AsyncTask<Void, Article, Void> {
		 
		    private Cursor ccl = null;
		    private ContentResolver crl = null;
		    
		    @Override
		    protected Void doInBackground(Void... params) {
		    	try {
		    		String feedName, title, summary, pubDate, imgLink, url;
                    long pubTime;
                    Article article;
                    int hasImage;
                    int isRead;
                    int isLiked;
                    int isSaved;
                    long articleId;
                    long dndTime;
                    
		    	    crl = getContentResolver();
		    	    // One query per id keeps the list in the same order as the pager.
		    	    for (int i=0; i<articleIds.length; i++){
		    	       String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleIds[i]));
		    	
			           try {
				          ccl = crl.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);
			           } catch (Exception e){
				          e.printStackTrace();
			           }
		    	       // Cancellation is checked after each query and for each row, so onDestroy
		    	       // stops the loop quickly.
		    	       if (isCancelled()){
		    	    	 ccl.close();
		    	    	 return null;
		    	       }
			           
			           // Column map: 1 id, 3 feed name, 4 title, 5 summary, 7 image link, 8
			           // publish date, 9 URL, 10 has-image, 11 publish time, 13 read, 14 liked, 15
			           // saved and 16 dnd time.
			           if (ccl.moveToFirst()){
			             do {
			                if (isCancelled()){
		    	    	      ccl.close();
					          return null;
		    	            }
			                feedName = ccl.getString(3);
			                title = ccl.getString(4);
			                summary = ccl.getString(5);
			                pubDate = ccl.getString(8);
			                imgLink  = ccl.getString(7);
			                articleId = ccl.getLong(1);
			                url = ccl.getString(9);
			                hasImage = ccl.getInt(10);
			                pubTime = ccl.getLong(11);
			                isRead = ccl.getInt(13);
			                isLiked = ccl.getInt(14);
			                isSaved = ccl.getInt(15);
			                dndTime = ccl.getLong(16);
			                
			                article = new Article(articleId, feedName, title, summary, null, pubDate, imgLink, url, hasImage, pubTime,
			                		isRead, isLiked, isSaved, dndTime);
			             
			                // Hands the article to onProgressUpdate, which runs on the main thread
			                // and may touch the adapter.
			                publishProgress(article);
			             } while (ccl.moveToNext());
			            }
		    	        ccl.close();
		    	     }
		    	
		         return null;
		    	} catch (Exception e){
		    		e.printStackTrace();
		    	}
		    	return null;
		    }
		 
		    @Override
		    protected void onProgressUpdate(Article... newArtcile) {
		    	super.onProgressUpdate(newArtcile);
		    	
		    	try {
		        articles.add(newArtcile[0]);
		    	avListAdapter.notifyDataSetChanged();
		    	} catch (Exception e) {
		    		Log.e("Article View ListView Load Exception", e.toString());
		    		e.printStackTrace();
		    	}
		    }
		 
		    @SuppressLint("NewApi")
			@Override
		    protected void onPostExecute(Void result) {
		    	super.onPostExecute(result);
		    	avListAdapter.notifyDataSetChanged();
		    	
		    	getResources().getConfiguration();
		    	// smoothScrollToPosition is not available on Eclair and older, so those versions
		    	// skip the scroll.
		    	if (Utilities.getIsLargeScreen() && !Utilities.isEclairOrLess()){
		    		articleListView.smoothScrollToPosition(currentArticlePos);
		    	}
		    }
   }
	 
	 // Supplies one WebView per article id. Pages are built on demand, kept in webViewMap while
	 // the pager holds them, and destroyed when the pager drops them.
	 private class WebViewPagerAdapter extends PagerAdapter {

	    //-----------------------------------------------------------------------------
	    // Used by ViewPager.

	    @Override
	    public int getCount() {
	    	// The count is fixed at the number of ids given to onCreate.
	    	return numWebViews;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	      // The page object returned by instantiateItem is the WebView itself, so identity
	      // comparison is enough.
	      return view == object;
	    } 

	    @SuppressLint("NewApi")
	    @Override
	    public Object instantiateItem(View container, int position) {
	      // Builds one article page. It configures a WebView, reads the article row, assembles
	      // header, title, optional summary, image, optional ad and script calls into one HTML
	      // string, loads it, then adds the view to the pager and records it in webViewMap.
	      WebView webView = new WebView(context);
	      webView.setVerticalScrollBarEnabled(true);
	      webView.setBackgroundColor(getResources().getColor(Utilities.getBackgroundColor()));
	      // Single-column layout fits text to the screen width; JavaScript is needed for every
	      // function in hideScript and resizeScript.
	      webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	      webView.getSettings().setJavaScriptEnabled(true);
	      webView.getSettings().setBuiltInZoomControls(true);
	      if (!Utilities.isEclairOrLess()){
	        webView.getSettings().setPluginState(PluginState.ON);
	      }
	      if (Utilities.isHoneyCombOrUp()){
	        webView.getSettings().setDisplayZoomControls(false);
	      }
	      // Set the larger default text size for larger screens/devices
	      if ( Utilities.checkScalingOrSpecialDevice(getApplication()) ){
	        if (sharedPrefs.getString(context.getResources().getString(R.string.PREF_AVIEW_FONT_OPTION), 
	        		     "normal").equals("large")){
	            // For example, a default size of 16 becomes (int)(16 × 1.75) = 28, and the icons
	            // grow to 21 pixels to match.
	            webView.getSettings().setDefaultFontSize((int)(webView.getSettings().getDefaultFontSize() * 1.75));
	            likedIconSize = 21;
	        } else {
	            webView.getSettings().setDefaultFontSize((int)(webView.getSettings().getDefaultFontSize() * 1.5));
	            likedIconSize = 18;
	        }
	      } else {
	        if (sharedPrefs.getString(context.getResources().getString(R.string.PREF_AVIEW_FONT_OPTION), 
	        		     "normal").equals("large")){
	            webView.getSettings().setDefaultFontSize((int)(webView.getSettings().getDefaultFontSize() * 1.25));
	            likedIconSize = 18;
	        }
	      }
	      
	      // Let the page's button open the full article
          webView.addJavascriptInterface(new Object() {
    	             // From API 17 on, only methods with this annotation can be called from page
    	             // JavaScript; the page button calls performClick through the name browsrMode.
    	             @JavascriptInterface
    	             public void performClick() {
    		         OpenWebSite();
    	             }
    	      }, "browsrMode");
          
	      // Each page queries its own row by id, using the shared cursor field.
	      String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleIds[position]));
			try {
			  cc = cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);
			} catch (Exception e) {
			  e.printStackTrace();
			}	
			 // If the query threw, cc still points at an earlier, closed cursor.
			 startManagingCursor(cc);
			 
			 // The text colour wraps the header parts and the whole page.
			 String fontColor = "<font color='"+Utilities.getTextColor()+"'>";
			 // With no matching row the page is added to the pager empty.
			 if (cc.moveToFirst() ){
      		   String feedName = cc.getString(3);
      		   
      		   try {
      			 // A 40-character feed name becomes its first 30 characters followed by "...".
      			 if (feedName.length() > feedNameLen){
   				  feedName = feedName.substring(0, feedNameLen) + "..." ;
   			    }
                 // The name is HTML-escaped so characters such as < and & in it do not break the
                 // markup. A null name gives "Not Available".
                 feedName = "<B><I><SMALL>" + fontColor + TextUtils.htmlEncode(feedName) +"</font></SMALL></I></B>";
   			   } catch (NullPointerException e) {
   				 feedName = "Not Available";
   				 e.printStackTrace();
   			   } 
   			   
   			   String pubTime;
      	       try {
      	    	   // Shows the first 11 characters of the publish date in column 8; a null date
      	    	   // gives N/A.
      	    	   pubTime = "<B><I><SMALL>" + fontColor + cc.getString(8).substring(0, 11)+"</font></SMALL></I></B>";
      	       } catch (NullPointerException e){
      	    	  pubTime = "N/A";
   			      e.printStackTrace();
   			   }
      	       // The ids isLikedIcon and isSavedIcon are the hooks that the Show and Hide icon
      	       // functions look up.
      	       String isLikedIcon ="<img id=\"isLikedIcon\" src=\"file:///android_asset/icons/isliked.png\" hspace=\"8\" width=\""+String.valueOf(likedIconSize)+"\" height=\""+String.valueOf(likedIconSize)+"\">";
			   String isSavedIcon ="<img id=\"isSavedIcon\" src=\"file:///android_asset/icons/issaved.png\" hspace=\"8\" width=\""+String.valueOf(likedIconSize)+"\" height=\""+String.valueOf(likedIconSize)+"\">";
      	       String topLine = "<span style=\"float: left;\">" + feedName +"</span><span style=\"float: right;\">" +isLikedIcon+isSavedIcon+pubTime +"</span></br><HR>"; 
      	       // From Honeycomb on, a two-cell table replaces the floated spans to place the feed
      	       // name left and the icons and date right.
      	       if (Utilities.isHoneyCombOrUp()){
    	    	   topLine = "<table border=\"0\" width=\"100%\"><tr><td>" + feedName +"</td><td style=\"text-align: right;\">" + isLikedIcon + isSavedIcon +pubTime +"</td></tr></table><HR>";  
    	       }
    	       // The title sits in a hyphenate span so the hyphenation script also processes it.
    	       String title = "<span class=\"hyphenate text\" lang=\"en\"><b><BIG>"+cleanMarkup(cc.getString(4))+"</b></BIG></br><HR></span>";
			   // Column 6 holds the article body; it is cleaned before any ad or image markup is
			   // added.
			   String description = cleanMarkup(cc.getString(6));
			   // Prepend the summary if the article has one
			   if (Utilities.getIsEnableSummary()){
				   // Summary text in column 5 is used only when it starts with the hasSummary
				   // marker. For example, "hasSummary;Short text" splits once at the first
				   // semicolon into the marker and "Short text", which is cleaned and placed
				   // before the body, with a divider line under it.
				   String summary = cc.getString(5);
				   boolean hasSummary = false;
				   String[] tempSummary = summary.split(";", 2);
				   if (tempSummary[0].equalsIgnoreCase("hasSummary")){
					   summary = "<span id=\"summary\"><B><I>Summary: </I></B>"+cleanMarkup(tempSummary[1])+"</span></br>"+"<div style=\"text-align: center;\">&#9827;&#9829;&#9827;</div>";
					   hasSummary = true;
				   }
				   if (hasSummary){
					   description = summary + description;
				   }
			   }
			   	   
			   // A pending like or save from this visit takes priority over the stored value;
			   // otherwise columns 14 and 15 decide the state.
			   boolean isFoundInIsLiked = false;
			   boolean isFoundInIsSaved = false;
			   for (int i=0; i<isLikedArticles.size(); i++){
				if (isLikedArticles.get(i) == articleIds[position]){
					isFoundInIsLiked = true;
					break;
				}
			   }
			   if (!isFoundInIsLiked){
				  isLiked[position] = cc.getInt(14);
			   }
			   for (int i=0; i<isSavedArticles.size(); i++){
					if (isSavedArticles.get(i) == articleIds[position]){
						isFoundInIsSaved = true;
						break;
					}
				   }
			   if (!isFoundInIsSaved){
				  isSaved[position] = cc.getInt(15);
			   }
			   
			   // This button paragraph becomes the last paragraph in the page, which
			   // HideParagraphs leaves visible and ShowParagraphs hides.
			   String browsrButton = "<button type=\"button\" onclick=\"browsrMode.performClick();\"><BIG>" + Utilities.getMenuTranslation("Open Full Article in Browser")+"</BIG></font></button>";
  		       String buttonCode = "<p style=\"text-align:center;\">" + browsrButton + "</p>";
			   
      		   // The image in column 17 is preferred over the one in column 7; NOIMAGE in a column
      		   // means it has no image. When both are NOIMAGE, imageLink keeps the text NOIMAGE.
      		   String imageLink = cc.getString(7); 
      		   String imageLnk2 = cc.getString(17);
      		   if (!imageLnk2.equalsIgnoreCase("NOIMAGE")){
  			    imageLink = "<img src=\"" + TextUtils.htmlEncode(imageLnk2) + "\" onload=\"ResizeImage(this)\"/>";
  		       } else {
  			     if (!imageLink.equalsIgnoreCase("NOIMAGE")){
  				   imageLink = "<img src=\"" + TextUtils.htmlEncode(imageLink) + "\" onload=\"ResizeImage(this)\"/>";
  			     } 
  		       }
      		   
  		       // Insert the InMobi ad depending on the article length
  		       // If length of article is greater than minLetters, we add the InMobi ad in that paragraph
  		       try {
  		    	 // doc1 is parsed once and mutated in place, and description is regenerated from
  		    	 // it after each change.
  		    	 Document doc1 = Jsoup.parse(description);
  		    	 // Insert an ad if conditions are correct
  		         if (Utilities.getAdNetworkNm() == 2 && 10.0*Math.random() < Utilities.getAdFrequency()){ 
  			       // An ad is tried only for ad network 2, and then with probability frequency/10,
  			       // for example 30 percent for a frequency of 3. It goes after the first
  			       // paragraph where the running text length passes 80 letters (160 on large
  			       // screens) and the next paragraph has more than 40 letters.
  			       int minLetters = 80;
  			       if (Utilities.getIsLargeScreen()){
  			    	 minLetters = minLetters*2;
  			       }
  			       int totLetters = 0;
  			       // The loop stops one short of the last paragraph because it reads paragraph i +
  			       // 1.
  			       for (int i=0; i<doc1.select("p").size()-1; i++){
  					totLetters = totLetters + doc1.select("p").get(i).text().length();
  					// For example, paragraphs of 50 and 45 letters reach 95 after the second; if
  					// the third has more than 40 letters, the ad goes into the second. Only the
  					// first match is used.
  					if (totLetters > minLetters && doc1.select("p").get(i+1).text().length() > 40){
  						doc1.select("p").get(i).append(inMobiScript);
  						description = doc1.html();	
  						break;
  					}
  			       }
  		         }
  		         
  		         // A body with no images gets the article image placed in front. Otherwise every
  		         // body image gets the ResizeImage onload handler.
  		         if (doc1.select("img[src]").isEmpty() && !imageLink.equalsIgnoreCase("NOIMAGE")){
         			  description = imageLink + description;
         		 } else {
         			doc1.select("img").attr("onload", "ResizeImage(this)");
         			description = doc1.html();
         		 }
         		 // Offline, all images are removed and description is rebuilt from doc1, which
         		 // also drops an image placed in front just above.
         		 if (!Utilities.isNetworkAvailable(getApplication())){
         			doc1.select("img[src]").remove();
         			description = doc1.html();
         		 }
         		  		 	
   				 String hyphenScriptTemp;
   				 // The hyphenation script follows the hyphenation preference read in onResume.
   				 if (isEnableHyphenation){
   				   hyphenScriptTemp = hyphenScript;
   				 } else {
   				   hyphenScriptTemp = "";
   				 }
   				 String runScript;
   				 // Saved articles show their full text with no browser button. Unsaved ones get
   				 // the button and HideParagraphs. The icon calls match the states computed above.
   				 if (isSaved[position] == 1){
   				   if (isLiked[position] == 1){
   					  runScript = runShowSavedScript + runShowLikedScript;
   				   } else {
   					  runScript = runShowSavedScript + runHideLikedScript ;
   				   }
   				 } else {
      		       if (isLiked[position] == 1){
      			     runScript = buttonCode + runHideParaScript + runHideSavedScript + runShowLikedScript;
        		   } else {
        			 runScript = buttonCode + runHideParaScript + runHideSavedScript + runHideLikedScript;
        		   }
   				 }
        		 // Functions are defined in the head block before the content, and runScript and
        		 // the hyphenation script come after the body, so they run once the paragraphs and
        		 // icons exist. The asset base URL lets the page load its asset icons and script;
        		 // about:blank is used as the history URL.
        		 webView.loadDataWithBaseURL("file:///android_asset/", "<html lang=\"en\"></html>" + fontColor+"<div id=\"contentRoot\"><meta name=\"viewport\" content=\"width=device-width\" />"+hideScript+resizeScript+topLine+title+
      				"<body link=\"#088A08\" vlink=\"#088A08\" alink=\"#088A08\" style=\"text-align:justify;padding-left:10px;padding-right:10px;\">" +
                    "<div class=\"hyphenate text\" lang=\"en\" style=\"line-height:1.5;\">"+description + "</div></body></font>"+ runScript+ hyphenScriptTemp+"</div>", "text/html", "utf-8", "about:blank");
      		} catch (Exception e){
      		    e.printStackTrace();
      		}
		   }
			 
			 // The cursor is released and closed after the HTML is built, on every path.
			 stopManagingCursor(cc);
			 cc.close();
			 
			 ((ViewPager)container).addView(webView);
			 // Any older entry for the same position is replaced by the new view.
			 webViewMap.put(position, webView);
			 return webView;
	    }


	    /**
	     * Removes the page from the pager, releases its WebView and drops it from the map, so
	     * later lookups for this position find nothing until the page is built again.
	     */
	    @Override
	    public void destroyItem(View container, int position, Object object) {
	      ((ViewPager)container).removeView((WebView)object);
	      webViewMap.get(position).freeMemory();
	      webViewMap.get(position).removeAllViews();
	      webViewMap.get(position).destroy();
	      webViewMap.remove(position);
	    }

	    //-----------------------------------------------------------------------------
	    // Not used.

	    @Override
	    public void startUpdate(View container) {}

	    @Override
	    public void finishUpdate(View container) {}

	    /**
	     * Returning null means the pager keeps no adapter state across recreation.
	     */
	    @Override
	    public Parcelable saveState() { 
	        return null; }

	    @Override 
	    public void restoreState(Parcelable state, ClassLoader loader) {}
	  }
	 
	 
	 
	 // Sends the current article straight to the Twitter app when its package is installed.
	 // Otherwise onPostExecute shows a toast.
	 private class TwitterShareTask extends AsyncTask<Void, Void, Void> {
		 boolean isAppInstalled = false;
			 
			@Override
			protected Void doInBackground(Void... params) {
				  String packageName = "com.twitter.android";
				  // A null PackageInfo is taken to mean the app is not installed.
				  PackageInfo pInfo = Utilities.appInstalledOrNot(getApplication(), packageName);
				  if (pInfo != null){
					isAppInstalled = true;
					Intent trIntent = new Intent(Intent.ACTION_SEND);
					trIntent.setType("text/plain");
					// Setting the package skips the chooser and targets that app directly.
					trIntent.setPackage(packageName);
					trIntent.putExtra(Intent.EXTRA_SUBJECT, currArticleTitle + " - " + currFeedName  );
					trIntent.putExtra(Intent.EXTRA_TEXT, currArticleTitle + " - " + currFeedName  + "\n" + CreateUrl(currArticleURL) +"\nshared via www.feedreader.example");
	
					if (!isCancelled()){
					  startActivity(trIntent);
					}
				  } else {
					isAppInstalled = false;
				  }
				return null;
			}
			
			@Override
		    protected void onPostExecute(Void result) {
				// isAppInstalled is written in the background and read here on the main thread
				// after the task completes.
				if (!isAppInstalled)
					Toast.makeText(getApplication(), Utilities.getToastTranslation("Twitter App is not installed on your device!"), Toast.LENGTH_SHORT).show();
		    	super.onPostExecute(result);
		    }
	 }

	 // Same flow as TwitterShareTask, but for the Facebook app package.
	 private class FacebookShareTask extends AsyncTask<Void, Void, Void> {
		 boolean isAppInstalled = false;
		 
			@Override
			protected Void doInBackground(Void... params) {
				  String packageName = "com.facebook.katana";
				  PackageInfo pInfo = Utilities.appInstalledOrNot(getApplication(), packageName);
				  if (pInfo != null){
					isAppInstalled = true;
					Intent trIntent = new Intent(Intent.ACTION_SEND);
					trIntent.setType("text/plain");
					trIntent.setPackage(packageName);
					trIntent.putExtra(Intent.EXTRA_SUBJECT, currArticleTitle + " - " + currFeedName  );
					trIntent.putExtra(Intent.EXTRA_TEXT, currArticleTitle + " - " + currFeedName  + "\n" + CreateUrl(currArticleURL) +"\nshared via www.feedreader.example");
	
					if (!isCancelled()){
					  startActivity(trIntent);
					}
				  } else {
					isAppInstalled = false;
				  }
				return null;
			}
			
			@Override
		    protected void onPostExecute(Void result) {
				if (!isAppInstalled)
					Toast.makeText(getApplication(), Utilities.getToastTranslation("Facebook App is not installed on your device!"), Toast.LENGTH_SHORT).show();
		    	super.onPostExecute(result);
		    }
	        
	 }
	 
	 // Builds a plain-text excerpt of the current article (title plus its leading paragraphs) and
	 // sends it to the Google Translate app if that app is installed.
	 private class TranslateTask extends AsyncTask<Void, Void, Void> {
		 private Cursor cct = null;
		 private ContentResolver crt = null;
		 private String articleDescpn = "NA";
		 private String articleSummry = "NA";
		 boolean isAppInstalled = false;
			 
			@Override
			protected Void doInBackground(Void... params) {
				crt = getContentResolver();
				 String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleIds[currentArticlePos]));
				 cct = crt.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);
				 startManagingCursor(cct);
				 if (cct.moveToFirst() ){
					articleDescpn = cct.getString(6);
					Elements articleParas = Jsoup.parse(articleDescpn).select("p");
					// Takes min(n, max(4, n/5)) paragraphs: 3 paragraphs gives 3, 30 gives 6. This
					// matches the number HideParagraphs always keeps visible.
					int maxPara = Math.min(articleParas.size(), Math.max(4, articleParas.size()/5));
					articleSummry = currArticleTitle + "\n";
					for(int i=0; i<maxPara; i++){
						articleSummry = articleSummry + articleParas.get(i).text() + "\n";
					}
				 }
				 stopManagingCursor(cct);
				 cct.close();
				
				  String packageName = "com.google.android.apps.translate";
				  PackageInfo pInfo = Utilities.appInstalledOrNot(getApplication(), packageName);
				  // When the app is missing, isAppInstalled stays false and onPostExecute shows
				  // the toast.
				  if (pInfo != null){
					isAppInstalled = true;
					Intent trIntent = new Intent(Intent.ACTION_SEND);
					trIntent.setType("text/plain");
					trIntent.setPackage(packageName);
					trIntent.putExtra(Intent.EXTRA_TEXT, articleSummry);
					
					if (!isCancelled()){
						startActivity(trIntent);
					}
				  } 
				return null;
			}
			
			@Override
		    protected void onPostExecute(Void result) {
				if (!isAppInstalled)
					Toast.makeText(getApplication(), Utilities.getToastTranslation("Google Translate App is not installed on your device!"), Toast.LENGTH_SHORT).show();
		    	super.onPostExecute(result);
		    }
	 }
	 
	 private PageListner webPageListner;
	 // Reacts to a page change by restarting the read timer, scrolling the side list, syncing the
	 // icons and reloading the curr* fields for the new article.
	 private class PageListner extends SimpleOnPageChangeListener {
	     @SuppressLint("NewApi")
		@Override
		public void onPageSelected(int position) {
	    	 // The pending read mark for the previous page is cancelled before the timer restarts,
	    	 // so a page viewed for less than the interval is never marked read.
	    	 isReadHandler.removeCallbacks(isReadRunnable);
	         currentArticlePos = position;
	         //start isRead handler after ISREADTIMEINTERVAL milliseconds
	         isReadHandler.postDelayed(isReadRunnable, ISREADTIMEINTERVAL);
	         if (Utilities.getIsLargeScreen() && !Utilities.isEclairOrLess() && articles.size() > currentArticlePos){
	        	 articleListView.smoothScrollToPosition(currentArticlePos);
	         }
	         // Each icon call is guarded, because the script call fails if the page is not in
	         // webViewMap.
	         if (isLiked[currentArticlePos] == 1){
	        	try {
	        	  webViewMap.get(currentArticlePos).loadUrl("javascript: ShowLikedIcon();");
	        	 } catch (Exception e) {
	        	  e.printStackTrace();
		      }
		     } else {
		    	 try {
		    	   webViewMap.get(currentArticlePos).loadUrl("javascript: HideLikedIcon();");
		    	 } catch (Exception e) {
			    	   e.printStackTrace();
				     }
		     }
	         
	         if (isSaved[currentArticlePos] == 1){
		        	try {
		        	  webViewMap.get(currentArticlePos).loadUrl("javascript: ShowSavedIcon();");
		        	 } catch (Exception e) {
			    	   e.printStackTrace();
				    }
			 } else {
				  try {
				    webViewMap.get(currentArticlePos).loadUrl("javascript: HideSavedIcon();");
				  } catch (Exception e) {
			    	   e.printStackTrace();
				    }
			  }
	         // Refreshes currFeedName, currArticleTitle, currArticleURL and channelName, which
	         // share, web and report use for the page on screen.
	         String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleIds[currentArticlePos]));
			 cc = cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);
			 startManagingCursor(cc);
			 if (cc.moveToFirst()){
	    		currFeedName = cc.getString(3);
				currArticleTitle = cc.getString(4);
				currArticleURL = cc.getString(9);
				channelName = cc.getString(12);
	         }
			 stopManagingCursor(cc);
			 cc.close();
			 
	         // Track Page View & Article View Fling
			 GASessionManager.getInstance().trackPageView("ArticleView");
			 GASessionManager.getInstance().trackEvent("ArticleView", "Fling", "ArticleFling", 1);
	         
	     }
	 }
	 
	 // Asks the user to confirm a report of the current article; Report starts reportArticle, and
	 // both buttons close the dialog.
	 public void createReportArticleDialog(){
		 final Dialog adRateUs = new Dialog(this,R.style.NoTitleBorderDialog);
  	    // The dialog cannot be dismissed with the back key, so one of the buttons must be used.
  	    adRateUs.setCancelable(false); 
  	    adRateUs.setContentView(R.layout.custalertdialog);
  	    
  	    // The tokens are read in a fixed order: title, message, positive button, negative button.
  	    // Each falls back to built-in English text when the file yields null.
  	    StringTokenizer strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag09");
  	    TextView tvRateUsTitle =(TextView)adRateUs.findViewById(R.id.tvAppName);
  	    if (strTokensDlg != null)
  	      tvRateUsTitle.setText(strTokensDlg.nextToken().trim());
  	    else
  	      tvRateUsTitle.setText("Report Article");
  	    TextView tvRateUsMessg =(TextView)adRateUs.findViewById(R.id.tvMessage);
  	    if (strTokensDlg != null)
  	      tvRateUsMessg.setText(Html.fromHtml(strTokensDlg.nextToken().trim()));
  	    else
  	      tvRateUsMessg.setText("If this article is not formatted correctly or displaying properly, please report it.");
  	    Button bRate = (Button)adRateUs.findViewById(R.id.bPostitive);
  	    if (strTokensDlg != null)
  	      bRate.setText(strTokensDlg.nextToken().trim());
  	    else
  	      bRate.setText("Report");
  	    bRate.setTypeface(null, Typeface.BOLD);
  	    bRate.setOnClickListener(new OnClickListener() {
  	    	public void onClick(View arg0) {
              reportArticle();
  	            adRateUs.cancel();
  	        }
  	    });
  	    // The neutral button exists in the shared layout but is hidden in this dialog.
  	    Button bRemindMeLater = (Button)adRateUs.findViewById(R.id.bNeutral);
	    // Hide the neutral button
        bRemindMeLater.setVisibility(View.GONE);
  	    Button bNever = (Button)adRateUs.findViewById(R.id.bNegative);
  	    if (strTokensDlg != null)
  	    	bNever.setText(strTokensDlg.nextToken().trim());
  	    else
  	    	bNever.setText("Cancel");
  	    bNever.setOnClickListener(new OnClickListener() {
  	    	public void onClick(View v) {
  	    		adRateUs.cancel();
  	        }
  	    });
  	    adRateUs.show();
   }
	 
	 // Starts a report task unless one is still running.
	 @SuppressLint("NewApi")
	 private void reportArticle(){
       if (reportArticleTask == null || reportArticleTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
      	 reportArticleTask = new ReportArticleTask();
      	 if (Utilities.isHoneyCombOrUp()){
      		reportArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
             	 } else {
             	    reportArticleTask.execute();  
             	 }
       }
	 }
	 
	 // Create the overflow menu
     public void createOverFlowMenu(){
     	// Builds the nine-item vertical overflow popup once; the menu button and the overflow
     	// button both show it.
     	ActionItem aiTwitter = new ActionItem(MENU_TWITTER, Utilities.getMenuTranslation("Twitter"), getResources().getDrawable(R.drawable.ic_twitter));
     	ActionItem aiTranslate = new ActionItem(MENU_TRANSLATE, Utilities.getMenuTranslation("Translate"), getResources().getDrawable(R.drawable.ic_translate));
     	ActionItem aiSaved = new ActionItem(MENU_SAVED, Utilities.getMenuTranslation("Show Saved"), getResources().getDrawable(R.drawable.ic_menu_save));
     	ActionItem aiLiked = new ActionItem(MENU_LIKED, Utilities.getMenuTranslation("Show Liked"), getResources().getDrawable(R.drawable.ic_menu_emoticons));
     	ActionItem aiSearch = new ActionItem(MENU_SEARCH, Utilities.getMenuTranslation("Search"), getResources().getDrawable(R.drawable.ic_menu_search));
     	ActionItem aiSources = new ActionItem(MENU_SOURCES, Utilities.getMenuTranslation("Channels"), getResources().getDrawable(R.drawable.ic_menu_database));
     	ActionItem aiReport = new ActionItem(MENU_REPORT, Utilities.getMenuTranslation("Report Article"), getResources().getDrawable(R.drawable.ic_menu_report));
     	ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, Utilities.getMenuTranslation("Preferences"), getResources().getDrawable(R.drawable.ic_menu_preferences));
     	ActionItem aiInfo = new ActionItem(MENU_INFO, Utilities.getMenuTranslation("Info/Help"), getResources().getDrawable(R.drawable.ic_menu_info_details));
     	// Items appear in the order they are added below.
     	quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);
     	quickAction.addActionItem(aiTwitter);
     	quickAction.addActionItem(aiTranslate);
     	quickAction.addActionItem(aiSaved);
     	quickAction.addActionItem(aiLiked);
     	quickAction.addActionItem(aiSearch);
     	quickAction.addActionItem(aiSources);
     	quickAction.addActionItem(aiReport);
     	quickAction.addActionItem(aiPreferences);
     	quickAction.addActionItem(aiInfo);
     	
        //setup the action item click listener
     	quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
     		@Override
     		public void onItemClick(QuickAction source, int pos, int actionId) {
     			// Each case opens a screen or starts a task; the three MiscListViewActivity cases
     			// differ only in MISCLISTVIEWTYPE 0, 1 and 2.
     			switch (actionId) {
     			  case MENU_SOURCES:
     				Intent channelIntent = new Intent(getApplication(), ChannelListActivity.class);
     				startActivity(channelIntent);
     				GASessionManager.getInstance().trackEvent("ArticleView","Menu", "Channels", 1);
     				break;
     			  case MENU_TWITTER:
      				sendToTwitter();
      				GASessionManager.getInstance().trackEvent("ArticleView","Menu", "Twitter", 1);
      				break;
     			  case MENU_SAVED:
     				Intent savedIntent = new Intent(getApplication(), MiscListViewActivity.class);
     				savedIntent.putExtra("MISCLISTVIEWTYPE", 0);
     				startActivity(savedIntent);
     				GASessionManager.getInstance().trackEvent("ArticleView","Menu", "Saved", 1);
      				break;
     			  case MENU_REPORT:
     				createReportArticleDialog();
      				break;
     			  case MENU_LIKED:
     				Intent likedIntent = new Intent(getApplication(), MiscListViewActivity.class);
     				likedIntent.putExtra("MISCLISTVIEWTYPE", 1);
     				startActivity(likedIntent);
     				GASessionManager.getInstance().trackEvent("ArticleView","Menu", "Liked", 1);
      				break;
     			  case MENU_SEARCH:
      				Intent searchIntent = new Intent(getApplication(), MiscListViewActivity.class);
      				searchIntent.putExtra("MISCLISTVIEWTYPE", 2);
      				startActivity(searchIntent);
      				GASessionManager.getInstance().trackEvent("ArticleView","Menu", "Search", 1);
       				break;
     			  case MENU_TRANSLATE:
        				sendToTranslate();
       				break;
      			  case MENU_PREFERENCES:
      				Intent prefIntent = new Intent(getApplication(), Preferences.class);
      				startActivity(prefIntent);
      				GASessionManager.getInstance().trackEvent("ArticleView","Menu", "Preferences", 1);
       				break;	
      			  case MENU_INFO:
      				Intent infoIntent = new Intent(getApplication(), InformationActivity.class);
      				startActivity(infoIntent);
      				GASessionManager.getInstance().trackEvent("ArticleView","Menu", "Info", 1);
       				break;	
     			}
     		}
     	});
     }
     
     // Sends a report for the current article by reading the first line of the response, and shows
     // that line as a toast.
     private class ReportArticleTask extends AsyncTask< Void, Void, Void> {
    	    
    	    private String reportResult = null;

    		@Override
    		protected Void doInBackground(Void... params) {
    			try{
    			  // Create a URL for the report article feed
    			  String tmpFeed = reportArticleFeed.replace("XXX", String.valueOf(articleIds[currentArticlePos])); 
    			  // The URL and feed name are URL-encoded so they fit into the query string; the
    			  // id is a plain number.
    			  tmpFeed = tmpFeed.replace("YYY", URLEncoder.encode(currArticleURL, "UTF-8"));
    			  tmpFeed = tmpFeed.replace("ZZZ", URLEncoder.encode(currFeedName, "UTF-8"));
    			  
    			  // Open the connection
				  URL reportUrl = new URL(tmpFeed);
				  // openStream follows the URL and blocks, which is why this runs in
				  // doInBackground.
				  InputStreamReader isrReport = new InputStreamReader(reportUrl.openStream());
				  BufferedReader brReport = new BufferedReader(isrReport);
				  // Any failure leaves reportResult null, so no toast is shown.
				  reportResult = brReport.readLine();
				  brReport.close();
				  isrReport.close();
    			} catch (Exception e){
    				e.printStackTrace();
    			}
    			return null;
    		}
    		
    		@Override
    	    protected void onPostExecute(Void result) {
    	    	// The server text passes through the toast translation lookup before it is shown.
    	    	if (reportResult != null){
    	    		Toast.makeText(getApplication(), Utilities.getToastTranslation(reportResult), Toast.LENGTH_SHORT).show();
    	    	}
    	    	super.onPostExecute(result);
    	    }
   }
     
     // The popup is dismissed before the layout changes; the side list is re-laid out only on
     // large screens.
     @Override
     public void onConfigurationChanged(Configuration newConfig) {
    	
   	   quickAction.dismiss();
       // Checks the orientation of the screen
       if ( Utilities.getIsLargeScreen()){
      	 handleListViewVisibility(newConfig);
       }
       super.onConfigurationChanged(newConfig);
     }
     
	 // Shows the side list and gives the pager 0.6 of the row weight in landscape on a large
	 // screen, or on an extra-large screen when the list preference (default true) is on.
	 // Otherwise the list and divider are hidden and the pager takes weight 1.0. It returns the
	 // weight it set.
	 public double handleListViewVisibility(Configuration newConfig){
  		 double weight = 0;
  	       if (( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && Utilities.getIsLargeScreen() )|| ( Utilities.getIsXLargeScreen() && sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LIST_AVIEW), true))){
       		 articleListView.setVisibility(View.VISIBLE);
       		 vVertDivider.setVisibility(View.VISIBLE);
	         // A width of 0 makes the LinearLayout size the pager by its weight alone.
	         LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, (float) 0.6);
	         webViewPager.setLayoutParams(lParam);
	         weight = 0.6;
	       } else {
	      	 articleListView.setVisibility(View.GONE);
	      	 vVertDivider.setVisibility(View.GONE);
	         LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, (float) 1.0);
	         webViewPager.setLayoutParams(lParam);
	         weight = 1.0;
	       }
	       return weight;
	 }
	 
	 // The hardware menu key opens the same popup as the overflow button; every other key goes to
	 // the default handling.
	 @Override
	 public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false; 
		if (keyCode==KeyEvent.KEYCODE_MENU && event.getAction()==KeyEvent.ACTION_UP) {
		  ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
		  quickAction.show(ibOverFlow);
		  handled = true;
		}
		return handled?true:super.onKeyUp(keyCode, event);
	 }
	 
	 // Requests a new banner ad whenever the CONFIGUPDATED broadcast arrives, while the activity
	 // is in the foreground.
	 public class ConfigUpdatedReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {
        	 Utilities.createAdMobAdRequest(getApplication(), ArticleViewActivity.this, bannerAdView, channelName);
         }
     }
	 
	 // Prepares an interstitial only when ads are enabled for the current store. Each store clause
	 // passes when the app is not in that store or its flag is nonzero. The interstitial object is
	 // created once and reused; each call only loads a new ad into it.
	 public void createAdMobInterstitial(Context context, Activity activity, String keyword){
			// Check that AdMob ads are enabled for the current market
	        if ( (Utilities.getMarket() != Utilities.Market.AndroidMarket || Utilities.getAdOnPlayStr(true, context) != 0 ) 
	        	&& (Utilities.getMarket() != Utilities.Market.AmazonMarket || Utilities.getAdOnAmznStr(true, context) != 0 ) 
	        	&& (Utilities.getMarket() != Utilities.Market.BarnesMarket || Utilities.getAdOnNookStr(true, context) != 0 )){
	        	
			    // Create an interstitial ad using the activity
	            if (adMobInterstitial == null){
			      // The ad unit id comes from a string resource.
			      adMobInterstitial = new InterstitialAd(activity);
			      adMobInterstitial.setAdUnitId(context.getString(R.string.AdMobAdUnitID));   		   
	            }
			 
			    // Create an ad request, targeted by location or keyword depending on weighted random numbers
			  if (100.0*Math.random() < Utilities.getAdTrgtLocal(true, context)){
	           	// Two separate random rolls decide the targeting. With local set to 20 and keyword
	           	// to 50, about 20 percent of requests use location, about 80 × 0.5 = 40 percent
	           	// use the channel keyword, and the rest are untargeted. When no location is known,
	           	// the request is untargeted.
	           	Location location = Utilities.getLastBestLocation(context);
		        if(location==null){
		         adMobInterstitial.loadAd(
		           new AdRequest.Builder()
		           .build());
		        } else {
		          AdRequest adRequest = new AdRequest.Builder()
		           .setLocation(location).build();
				  // The keyword branch is skipped for the channel named top news.
				  if (adRequest != null){
					 adMobInterstitial.loadAd(adRequest); 
	              }	         
		        }
			  } else if (100.0*Math.random() < Utilities.getAdTrgtKeywd(true, context) && !keyword.equalsIgnoreCase("top news")){
		          // Else depending on weighted random numbers, choose to use the keyword for targeting
		   	   AdRequest adRequest = new AdRequest.Builder()
			     .addKeyword(keyword).build();
			     if (adRequest != null){
				  adMobInterstitial.loadAd(adRequest); 
			     }   
			  } else {
			  // Untargeted request used when neither roll chose a targeting mode.
			  adMobInterstitial.loadAd(
				 new AdRequest.Builder()
				 .build());
			  }
			}
	    }
	 
	 // Shows the interstitial only if it has finished loading, and returns whether it was shown,
	 // so finish records the show time only then.
	 public boolean showAdMobInterstitial(){
		 if (adMobInterstitial != null && adMobInterstitial.isLoaded()){
		   adMobInterstitial.show();
		   GASessionManager.getInstance().trackEvent("AdMobInt","ArticleView", "Show", 1);
		   return true;
		 } 
		 return false;
	 }
	 
	 // Shows, only while the ISSHOWNOTIFICATIONDIALOG flag is set, a one-time dialog that turns
	 // notifications on or off.
	 public void showNotificationDialog(){
		 // The flag defaults to false, so the dialog appears only after something has set it to
		 // true.
		 if (sfMiscPrefs.getBoolean(ISSHOWNOTIFICATIONDIALOG, false)){
			 final Dialog adReaderHelp = new Dialog(this,R.style.NoTitleBorderDialog);
			 adReaderHelp.setCancelable(false); 
			 adReaderHelp.setContentView(R.layout.custalertdialog);
			 // Tokens are read in the order: title, message, positive button, neutral button.
			 StringTokenizer strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag05");
	     
			 ImageButton ibLogo = (ImageButton)adReaderHelp.findViewById(R.id.ibLogo);
			 ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.icon));   
			 TextView tvRateUsTitle =(TextView)adReaderHelp.findViewById(R.id.tvAppName);
			 if (strTokensDlg != null)
				 tvRateUsTitle.setText(strTokensDlg.nextToken().trim());
			 else 
			    tvRateUsTitle.setText("Show Notifications?");
			 TextView tvRateUsMessg =(TextView)adReaderHelp.findViewById(R.id.tvMessage);
			 if (strTokensDlg != null)
		         tvRateUsMessg.setText(Html.fromHtml(strTokensDlg.nextToken().trim()));
			 else
				 tvRateUsMessg.setText("Would you like to see notifications when new articles are available?");
			 Button bGotIt = (Button)adReaderHelp.findViewById(R.id.bPostitive);
			 if (strTokensDlg != null)
		        bGotIt.setText(strTokensDlg.nextToken().trim());
			 else
				 bGotIt.setText("Show");
			 bGotIt.setOnClickListener(new OnClickListener() {

				 public void onClick(View arg0) {
		          
					 // Both answers clear the flag, so the dialog is not shown again, and then
					 // store the choice in the notification preference.
					 SharedPreferences.Editor editor = sfMiscPrefs.edit();
					 editor.putBoolean(ISSHOWNOTIFICATIONDIALOG, false);
					 editor.commit();
		          
					 //Set notification preference to true
					 SharedPreferences.Editor sfEditor = sharedPrefs.edit();
					 sfEditor.putBoolean(getResources().getString(R.string.PREF_ENABLE_NOTIFICATIONS), true);
					 sfEditor.commit();
			  
					 adReaderHelp.cancel();
				}
		  });
		  Button bCancel = (Button)adReaderHelp.findViewById(R.id.bNeutral);
		  if (strTokensDlg != null)
		     bCancel.setText(strTokensDlg.nextToken().trim());
		  else
			 bCancel.setText("Don't Show");
		  bCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					 SharedPreferences.Editor editor = sfMiscPrefs.edit();
					 editor.putBoolean(ISSHOWNOTIFICATIONDIALOG, false);
					 editor.commit();
		          
					 //Set notification preference to false
					 SharedPreferences.Editor sfEditor = sharedPrefs.edit();
					 sfEditor.putBoolean(getResources().getString(R.string.PREF_ENABLE_NOTIFICATIONS), false);
					 sfEditor.commit();
					 adReaderHelp.cancel();
				}
		  });
	      
		  // Only two choices are offered; the negative button is hidden.
		  Button bNotNow = (Button)adReaderHelp.findViewById(R.id.bNegative);
	      // Hide the Not Now? button
		  bNotNow.setVisibility(View.GONE);
		  adReaderHelp.show();
		 }
	 }
	 
}
