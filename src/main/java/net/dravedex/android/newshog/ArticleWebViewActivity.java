/*
 * Displays one article URL from the launching intent in a WebView, framed by a header with logo,
 * reader, overflow and back/forward buttons. onCreate picks the layout from Utilities device
 * checks and builds the quick-action overflow menu before wiring the buttons that show it. It then
 * loads the page, through a mobilizer address for some channels, and may show a one-time
 * reader-mode help dialog. The inner web client keeps links inside the view and toggles the
 * progress bar around each load. Pause, resume and destroy forward to the WebView and banner ad
 * view, and the activity count raised in onCreate is lowered in onDestroy.
 */
package net.dravedex.android.newshog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.Utilities;

public class ArticleWebViewActivity extends Activity
{
    
    /**
     * Result extra key, set to true when the user asks for reader mode.
     */
    public static final String ISFULLREADERMODE = "ISFULLREADERMODE";
    /**
     * Key in the misc preferences; while it is true or unset, the reader help dialog is shown.
     */
    public static final String ISSHOWREADERHELP = "ISSHOWREADERHELP";
    /**
     * Private "MISCSAVEDPREFS" file for app state such as the help flag; sharedPrefs holds the
     * user settings.
     */
    SharedPreferences sfMiscPrefs;
    SharedPreferences sharedPrefs;
    
    ProgressBar pBarWebProgress = null;
    private LinearLayout bannerAdView = null;
    private WebView wvArticleView;
    
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", MODE_PRIVATE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        
        // Both checks run before the getters below read their results.
        Utilities.checkScalingOrSpecialDevice(getApplication());
        Utilities.checkIfLargeScreen(getApplication());
        
        if(Utilities.getScalingOrSpecialDevice())
            setContentView(R.layout.articlewebview_k);
        else
            setContentView(R.layout.articlewebview_a);
        
        // The lock-screen flag is only considered off special devices, and only when the user
        // setting is on (default off).
        if(!Utilities.getIsSpecialDevice())
        {
            if(sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false))
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        
        createOverFlowMenu();
        // Paired with decrementActivityCount in onDestroy.
        GASessionManager.incrementActivityCount(getApplication());
        
        bannerAdView = (LinearLayout) findViewById(R.id.bannerAdView);
        pBarWebProgress = (ProgressBar)findViewById(R.id.pbWebProgress);
        pBarWebProgress.setVisibility(View.VISIBLE);
        
        TextView tvSourceName = (TextView)findViewById(R.id.tvSourceName);
        tvSourceName.setText(getIntent().getStringExtra("SOURCENAME"));
        
        ImageButton ibLogo = (ImageButton)findViewById(R.id.ibLogo);
        ibLogo.setOnClickListener(new OnClickListener()
        {   
            @Override
            public void onClick(View v)
            {
                GASessionManager.getInstance().trackEvent("ArticleWebView", "Button", "Logo", 1);
                // Finishing first and starting with CLEAR_TOP plus SINGLE_TOP returns to an
                // existing RssActivity in the task, clearing the activities above it, instead of
                // stacking a new copy.
                finish();
                
                Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
                rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(rssActivityIntent);
            }
        });
        
        ImageButton ibReader = (ImageButton)findViewById(R.id.ibReader);
        ibReader.setOnClickListener(new OnClickListener()
        {   
            @Override
            public void onClick(View v)
            {
                // The choice is returned as RESULT_OK with ISFULLREADERMODE set to true, and the
                // activity then closes.
                Intent resultIntent = new Intent();
                resultIntent.putExtra(ISFULLREADERMODE, true);
                setResult(Activity.RESULT_OK, resultIntent);
                GASessionManager.getInstance().trackEvent("ArticleWebView", "Button", "Reader", 1);
                finish();
            }
        });
        String channelName = getIntent().getStringExtra("CHANNELNAME");
        // Channel type 0 keeps the reader button; any other type hides it and allows the mobilizer
        // load below.
        int channelType = ChannelListActivity.getCurntChnlsType(getApplication(), channelName);
        if(channelType != 0)
            ibReader.setVisibility(View.GONE);
        
        ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
        ibOverFlow.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // quickAction is built by createOverFlowMenu earlier in onCreate, so it exists
                // before this button can be tapped.
                quickAction.show(v);
                GASessionManager.getInstance().trackEvent("ArticleWebView", "Button", "OverFlow", 1);
            }
        });
        
        wvArticleView = (WebView)findViewById(R.id.wvArticleWebView);
        // JavaScript and built-in zoom are on; plugins are enabled only above Eclair, and from
        // Honeycomb the on-screen zoom buttons are hidden while pinch zoom stays.
        wvArticleView.getSettings().setJavaScriptEnabled(true);
        wvArticleView.getSettings().setBuiltInZoomControls(true);
        if(!Utilities.isEclairOrLess())
        {
            wvArticleView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        wvArticleView.setWebViewClient(new ArticleWebViewClient());
        wvArticleView.setWebChromeClient(new WebChromeClient());
        if(Utilities.isHoneyCombOrUp())
        {
            wvArticleView.getSettings().setDisplayZoomControls(false);
        }
        
        // The mobilizer path needs both the user setting and a nonzero channel type; otherwise the
        // article URL is loaded unchanged.
        if((sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_CUST_MOBILIZE), false)) 
                                                                    && (channelType != 0))
        {
            try
            {
                // The article URL is UTF-8 URL-encoded so it survives as a single query parameter
                // of the mobilizer address.
                String mobUrl = "http://www.google.com/gwt/x?u="+URLEncoder.encode(getIntent().getStringExtra("ARTICLEURL"),"UTF-8");
                wvArticleView.loadUrl(mobUrl);  // Use Google's Mobilizer
            }
            catch (UnsupportedEncodingException e)
            {
                wvArticleView.loadUrl(getIntent().getStringExtra("ARTICLEURL")); // Just show as-is in WebView
                e.printStackTrace();
            }
        }
        else
        {
            wvArticleView.loadUrl(getIntent().getStringExtra("ARTICLEURL"));
        }
        
        ImageButton ibWebFwrd = (ImageButton)findViewById(R.id.ibWebFwrd);
        ibWebFwrd.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Forward and back move only when the WebView history allows it, but the tap is
                // tracked either way.
                if(wvArticleView.canGoForward())
                    wvArticleView.goForward();
                
                GASessionManager.getInstance().trackEvent("ArticleWebView", "Button", "WebFwrd", 1);
            }
        });
        ImageButton ibWebBack = (ImageButton)findViewById(R.id.ibWebBack);
        ibWebBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(wvArticleView.canGoBack())
                    wvArticleView.goBack();
                
                GASessionManager.getInstance().trackEvent("ArticleWebView", "Button", "WebBack", 1);
            }
        });
        // Called after the page load starts, so the dialog appears over the loading article.
        showReaderHelp();
        
        GASessionManager.getInstance().trackPageView("ArticleWebView");
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause()
    {
        // From Honeycomb, WebView.onPause is called directly; older platforms look it up by
        // reflection, and any failure is only printed so the rest of onPause still runs.
        if(Utilities.isHoneyCombOrUp())
        {
            wvArticleView.onPause();
        }
        else
        {
            try
            { 
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(wvArticleView, (Object[]) null);
            }
            catch(Exception e) 
            {    
                e.printStackTrace();
            }
        }
        
        // The ad view is hidden while paused and shown again in onResume.
        Utilities.hideAdMobAdView(bannerAdView);
        
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume()
    {
        if(Utilities.isHoneyCombOrUp())
        {
            wvArticleView.onResume();
        }
        else
        {
            try
            { 
                Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(wvArticleView, (Object[]) null);
            }
            catch(Exception e) 
            {    
                e.printStackTrace();
            }
        }
        
        Utilities.showAdMobAdView(bannerAdView);
        
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Runs after super.onDestroy; memory is released before the view is detached and
        // destroyed.
        wvArticleView.freeMemory();
        // The WebView is taken out of the screen and destroyed, so its native side does not
        // outlive this activity.
        ((ViewGroup) wvArticleView.getParent()).removeView(wvArticleView);
        wvArticleView.destroy();
        System.gc();
        // Balances the increment in onCreate.
        GASessionManager.decrementActivityCount();
    }
    
    private QuickAction quickAction = null;
    
    /**
     * Action ids matched by the menu listener below.
     */
    private static final int MENU_SOURCES = 1;
    private static final int MENU_PREFERENCES = 2;
    private static final int MENU_INFO = 3;
    
    public void createOverFlowMenu()
    {
        ActionItem aiSources = new ActionItem(MENU_SOURCES, Utilities.getMenuTranslation("Channels"), getResources().getDrawable(R.drawable.ic_menu_database));
        ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, Utilities.getMenuTranslation("Preferences"), getResources().getDrawable(R.drawable.ic_menu_preferences));
        ActionItem aiInfo = new ActionItem(MENU_INFO, Utilities.getMenuTranslation("Info/Help"), getResources().getDrawable(R.drawable.ic_menu_info_details));
        // Items appear in the vertical popup in the order added (Channels, Preferences,
        // Info/Help), with labels translated by Utilities.
        quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);

        quickAction.addActionItem(aiSources);
        quickAction.addActionItem(aiPreferences);
        quickAction.addActionItem(aiInfo);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
        {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId)
            {
                // Dispatch is on the action id, not the tap position; unknown ids do nothing.
                switch (actionId)
                {
                    case MENU_SOURCES:
                        Intent channelIntent = new Intent(getApplication(), ChannelListActivity.class);
                        startActivity(channelIntent);
                        GASessionManager.getInstance().trackEvent("ArticleWebView", "Menu", "Channels", 1);
                        break;
                    case MENU_PREFERENCES:
                        Intent prefIntent = new Intent(getApplication(), Preferences.class);
                        startActivity(prefIntent);
                        GASessionManager.getInstance().trackEvent("ArticleWebView", "Menu", "Preferences", 1);
                        break;
                    case MENU_INFO:
                        Intent infoIntent = new Intent(getApplication(), InformationActivity.class);
                        startActivity(infoIntent);
                        GASessionManager.getInstance().trackEvent("ArticleWebView", "Menu", "Info", 1);
                        break;
                    default:
                        break;
                }
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    { 
      // quickAction is set in onCreate, so it exists whenever a configuration change arrives.
      quickAction.dismiss();
      super.onConfigurationChanged(newConfig); 
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean blnProcessed = true;
        
        // The hardware menu key opens the same popup as the overflow button and counts as handled;
        // other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_UP))
        {
            ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
            quickAction.show(ibOverFlow);
        }
        else
            blnProcessed = super.onKeyUp(keyCode, event); 
        
        return blnProcessed;
    }
    
    public void showReaderHelp()
    {
        // Default true, so the help keeps appearing until the user taps the positive button.
        if(sfMiscPrefs.getBoolean(ISSHOWREADERHELP, true))
        {
            final Dialog adReaderHelp = new Dialog(ArticleWebViewActivity.this,R.style.NoTitleBorderDialog);
            // Not cancelable, so back cannot close it; only the buttons do.
            adReaderHelp.setCancelable(false);
            adReaderHelp.setContentView(R.layout.custalertdialog);
            // When present, the tokens are consumed in order: title, HTML message, positive label,
            // neutral label; a null tokenizer means the built-in English text is used for all
            // four.
            StringTokenizer strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag06");
            
            ImageButton ibLogo = (ImageButton)adReaderHelp.findViewById(R.id.ibLogo);
            ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_reader));
            
            TextView tvRateUsTitle = (TextView)adReaderHelp.findViewById(R.id.tvAppName);
            if(strTokensDlg != null)
                tvRateUsTitle.setText(strTokensDlg.nextToken().trim());
            else
                tvRateUsTitle.setText("Reader Mode");
            
            TextView tvRateUsMessg = (TextView)adReaderHelp.findViewById(R.id.tvMessage);
            if(strTokensDlg != null)
                tvRateUsMessg.setText(Html.fromHtml(strTokensDlg.nextToken().trim()));
            else
                tvRateUsMessg.setText("Press Reader Mode button ANYTIME to read full article in reader mode. It works OFFLINE too!");
                
            
            Button bGotIt = (Button)adReaderHelp.findViewById(R.id.bPostitive);
            if(strTokensDlg != null)
                bGotIt.setText(strTokensDlg.nextToken().trim());
            else
                bGotIt.setText("Got It");
            bGotIt.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Stores false so showReaderHelp skips the dialog from now on; the neutral
                    // button only closes it, so the help returns next time.
                    SharedPreferences.Editor editor = sfMiscPrefs.edit();
                    editor.putBoolean(ISSHOWREADERHELP, false);
                    editor.commit();
                    adReaderHelp.cancel();
                }
            });
            
            Button bCancel = (Button)adReaderHelp.findViewById(R.id.bNeutral);
            if(strTokensDlg != null)
                bCancel.setText(strTokensDlg.nextToken().trim());
            else
                bCancel.setText("Cancel");
            bCancel.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    adReaderHelp.cancel();
                }
            });
            
            Button dlgNoButton = (Button)adReaderHelp.findViewById(R.id.bNegative);
            // Only two buttons are used; the negative one is hidden.
            dlgNoButton.setVisibility(View.GONE);
            
            adReaderHelp.show();
        }
    }

    private class ArticleWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading in the same view and returning true keeps every followed link inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Each load shows the bar, and onPageFinished hides it again.
            pBarWebProgress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            pBarWebProgress.setVisibility(View.GONE);
        }
    }
    
}// end ArticleWebViewActivity class
