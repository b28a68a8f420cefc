/*
 * Picks and builds the content view shown with an ad. It uses a horizontal screenshot carousel
 * when screenshot URLs exist, otherwise a web view rendering the ad's normalized HTML, otherwise a
 * centered icon, text and button column. getContentType makes that choice, and both getContentPair
 * and hasMarkup rely on it. The markup path creates a web view and listener that run the ad's
 * script after load and route link taps to close handling or ActionHandler; releaseWebView tears
 * them down. fetchMarkup runs a prefetch of the video URL on the async thread pool and reports
 * reward-server success or failure through the callback.
 */
package com.facebook.ads.internal.view.adinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.internal.action.ActionHandler;
import com.facebook.ads.internal.adapters.AdModel;
import com.facebook.ads.internal.analytics.AnalyticsLogger;
import com.facebook.ads.internal.util.UrlHelper;
import com.facebook.ads.internal.ui.immersive.ViewUtils;
import com.facebook.ads.internal.ui.prefetch.PrefetchManager;
import com.facebook.ads.internal.ui.prefetch.PrefetchResult;
import com.facebook.ads.internal.ui.prefetch.PrefetchTask;
import com.facebook.ads.internal.view.AdView;
import com.facebook.ads.internal.view.web.AdWebView;
import com.facebook.ads.internal.view.b.ImageLoadTask;
import com.facebook.ads.internal.view.component.AdImageView;
import com.facebook.ads.internal.view.component.CtaButton;
import com.facebook.ads.internal.view.component.TextContainer;
import com.facebook.ads.internal.view.video.events.AdEventType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class AdContentController {

    /**
     * Tag for the warning and error logs written from the web view listener.
     */
    final static String logTag = AdContentController.class.getSimpleName();

    /**
     * The web view is given only a WeakReference to this listener, so this field is what keeps the
     * listener reachable while the view is in use; releaseWebView clears it together with the
     * view.
     */
    private AdWebView.Listener listener;
    final AnalyticsLogger logger;
    /**
     * Null until createMarkupView runs and again after releaseWebView; the posted script runnable
     * checks for this.
     */
    AdWebView webView;
    final Context context;
    final AdModel ad;
    AdView.Listener callback;
    /**
     * Normalized once in the constructor; whether it is empty decides between MARKUP and INFO in
     * getContentType.
     */
    private final String markup;

    private Executor executor;

    /**
     * Pixel sizes derived from dp using the screen density, computed once when the class loads;
     * for example, density 2 gives spacing 8, icon 144 and padding 16 pixels.
     */
    private static final int spacing = (int) (4 * ViewUtils.density);
    private static final int iconSize = (int) (72 * ViewUtils.density);
    private static final int padding = (int) (8 * ViewUtils.density);

    public AdContentController(Context context, AnalyticsLogger logger, AdModel ad,
                               AdView.Listener callback) {
        this.context = context;
        this.logger = logger;
        this.ad = ad;
        this.callback = callback;
        this.markup = UrlHelper.normalize(this.ad.getAdHtml());
        this.executor = AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Reports the end-of-activity event to the callback; does nothing when no callback was given.
     */
    final void onCloseRequested() {
        if (callback != null) {
            callback.onEvent(AdEventType.REWARDED_VIDEO_END_ACTIVITY.getEventName());
        }
    }

    /**
     * Builds a vertical, centered column of a square icon (iconSize on each side), the title and
     * description text, and the CTA button.
     */
    private View createInfoView() {
        TextContainer textContainer =
                new TextContainer(context, ad.getAdData(), true, false, false);
        textContainer.setInfo(ad.getAdTitle(), ad.getAdDescription(), null, null, false);
        CtaButton ctaButton = new CtaButton(context, true, false,
                AdEventType.REWARDED_VIDEO_AD_CLICK.getEventName(), ad.getAdData(), logger, callback);
        ctaButton.setInfo(ad.getAdSocialContext(), ad.getAdCallToAction(), ad.getPlacementId(),
                new HashMap<String, String>());
        AdImageView iconView = new AdImageView(context);
        iconView.reset();
        // The icon image loads asynchronously, so the column is returned before the image appears.
        new ImageLoadTask(iconView).resetSize().load(ad.getAdIconUrl());
        LinearLayout infoContainer = new LinearLayout(context);
        infoContainer.setOrientation(LinearLayout.VERTICAL);
        infoContainer.setGravity(Gravity.CENTER);
        infoContainer.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));
        LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainerParams.setMargins(0, padding, 0, padding);
        infoContainer.addView(textContainer, textContainerParams);
        // The button reuses the text's LayoutParams instance, so both get the same vertical
        // padding margins.
        infoContainer.addView(ctaButton, textContainerParams);
        return infoContainer;
    }

    /**
     * Shows the screenshots in a horizontal list; spacing becomes the adapter's base padding,
     * which it multiplies by four at the outer ends.
     */
    private View createScreenshotsView() {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new ScreenshotsAdapter(ad.getScreenshotUrls(), spacing));
        return recyclerView;
    }

    /**
     * Each call replaces both the listener and webView fields, so the previous web view should be
     * released first.
     */
    private View createMarkupView() {
        listener = new AdWebView.Listener() {
            @Override
            public void onPageLoaded() {
                // The script runs only when the ad supplies one. It is posted to the view's queue,
                // and the runnable checks again for null or destroyed because releaseWebView may
                // run before it executes.
                if (webView != null && !TextUtils.isEmpty(ad.getJScript()))
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView == null || webView.isDestroyed())
                                Log.w(logTag, "Webview already destroyed, cannot activate");
                            else
                                webView.loadUrl("javascript:" + ad.getJScript());
                        }
                    });
            }

            @Override
            public void onProgressChanged(int i) {
            }

            @Override
            public void onUrlOverride(String url, Map<String, String> params) {
                // A URL with the fbad scheme and close authority only requests closing. Any other
                // URL goes to ActionHandler, and fbad URLs whose authority ActionHandler can
                // handle are first reported as a click. A returned intent is started, and a
                // failure to start it is logged rather than thrown.
                Uri uri = Uri.parse(url);
                if ("fbad".equals(uri.getScheme()) && uri.getAuthority().equals("close")) {
                    onCloseRequested();
                } else {
                    if ("fbad".equals(uri.getScheme()) && ActionHandler.canHandle(uri.getAuthority())) {
                        if (callback != null) {
                            callback.onEvent(AdEventType.REWARDED_VIDEO_AD_CLICK.getEventName());
                        }
                    }

                    Intent intent = ActionHandler.handle(context, logger, ad.getPlacementId(), uri, params);
                    if (intent != null) {
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(logTag, "Error executing action", e);
                        }
                    }
                }
            }

            @Override
            public void onErrorReceived() {
            }
        };

        // The view's markup is loaded with the base URL returned by PrefetchManager.init as UTF-8
        // HTML.
        webView = new AdWebView(context, new WeakReference<>(listener), 1);
        webView.loadDataWithBaseURL(PrefetchManager.init(), markup, "text/html", "utf-8", null);

        return webView;
    }

    /**
     * True only when markup is the chosen content, so an ad with both screenshots and HTML returns
     * false here.
     */
    public boolean hasMarkup() {
        return getContentType() == ContentType.MARKUP;
    }

    /**
     * Priority is screenshots, then markup, then info. For example, no screenshots and non-empty
     * markup gives MARKUP, while no screenshots and empty markup gives INFO.
     */
    public ContentType getContentType() {
        return !ad.getScreenshotUrls().isEmpty()
                ? ContentType.SCREENSHOTS
                : !TextUtils.isEmpty(markup) ? ContentType.MARKUP : ContentType.INFO;
    }

    /**
     * Builds a new view on every call and returns it paired with the content type that selected
     * it.
     */
    public Pair getContentPair() {
        ContentType contentType = getContentType();
        Pair typeViewPair;
        switch (contentType) {
            case MARKUP:
                typeViewPair = new Pair<>(contentType, createMarkupView());
                break;
            case SCREENSHOTS:
                typeViewPair = new Pair<>(contentType, createScreenshotsView());
                break;
            default:
                typeViewPair = new Pair<>(contentType, createInfoView());
                break;
        }

        return typeViewPair;
    }

    /**
     * Does nothing when the ad has no video URL. Otherwise it prefetches the URL with no extra
     * headers. An error, a null result and an unsuccessful result all report REWARD_SERVER_FAILED,
     * and only a successful result reports REWARD_SERVER_SUCCESS.
     */
    public void fetchMarkup() {
        if (!TextUtils.isEmpty(ad.getVideoUrl())) {
            Map<String, String> headers = new HashMap<>();
            PrefetchTask prefetchTask = new PrefetchTask(context, headers);
            prefetchTask.setPrefetchListener(new PrefetchTask.PrefetchListener() {
                @Override
                public void onError() {
                    if (callback != null) {
                        callback.onEvent(
                                AdEventType.REWARD_SERVER_FAILED.getEventName());
                    }
                }

                @Override
                public void onResult(PrefetchResult result) {
                    if (callback != null) {
                        if (result != null && result.isSuccessful()) {
                            callback.onEvent(
                                    AdEventType.REWARD_SERVER_SUCCESS.getEventName());
                        } else {
                            callback.onEvent(
                                    AdEventType.REWARD_SERVER_FAILED.getEventName());
                        }
                    }
                }
            });
            prefetchTask.executeOnExecutor(executor, ad.getVideoUrl());
        }
    }

    /**
     * Destroys and drops the web view and its listener; a second call finds webView null and does
     * nothing.
     */
    public void releaseWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
            listener = null;
        }
    }
}
