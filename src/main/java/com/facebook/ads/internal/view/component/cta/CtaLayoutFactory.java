/*
 * Chooses the CTA layout from orientation and video size. Landscape always gets BottomCtaLayout.
 * Portrait gets BottomCtaLayout only if the video, scaled to the framed width, would be taller
 * than the remaining height; otherwise it gets FramedCtaLayout with a narrow-ratio flag. Screen
 * size is read once when the class loads. The portrait or landscape ad data is picked to match the
 * orientation.
 */
package com.facebook.ads.internal.view.component.cta;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.View;

import com.facebook.ads.internal.adapters.AdData;
import com.facebook.ads.internal.analytics.AnalyticsLogger;
import com.facebook.ads.internal.ui.immersive.ViewUtils;
import com.facebook.ads.internal.view.AdView;
import com.facebook.ads.internal.view.component.CtaButton;
import com.facebook.ads.internal.view.video.controls.ControlsConfig;

public class CtaLayoutFactory {

    private static final int screenHeight = ViewUtils.displayMetrics.heightPixels;
    private static final int screenWidth = ViewUtils.displayMetrics.widthPixels;

    /**
     * Space left for the video is the screen height minus topOffset minus 16 dp of text, twice the
     * button padding and twice the frame margin; for example, 1920 − 100 − 200 gives 1620.
     */
    private static int getRemainingHeight(int topOffset) {
        int textCtaOffset = ViewUtils.dpToPx(16) + CtaButton.padding * 2
                + FramedCtaLayout.margin * 2;
        return screenHeight - topOffset - textCtaOffset;
    }

    public static CtaLayoutBase createLayout(Context context, AnalyticsLogger logger,
                                             AdView.Listener listener, View actionLayout,
                                             AdData portraitAd, AdData landscapeAd, int topOffset,
                                             int orientation, int videoWidth, int videoHeight) {
        return createLayout(context, logger, listener, actionLayout, portraitAd,
                landscapeAd, topOffset, orientation, videoWidth, videoHeight, null, null);
    }

    public static CtaLayoutBase createLayout(Context context, AnalyticsLogger logger,
                                             AdView.Listener listener, View actionLayout,
                                             AdData portraitAd, AdData landscapeAd, int topOffset,
                                             int orientation, int videoWidth, int videoHeight,
                                             ControlsConfig progressBar, View controlsView) {
        // Any orientation other than portrait, including undefined, uses the landscape ad.
        AdData ad = orientation == Configuration.ORIENTATION_PORTRAIT ? portraitAd : landscapeAd;
        boolean isVertical = isVertical(orientation, videoWidth, videoHeight, topOffset);
        if (progressBar != null) {
            // Tints the progress bar half-transparent black (alpha 128 of 255).
            progressBar.setColor(ColorUtils.setAlphaComponent(Color.BLACK, 128));
        }
        return isVertical
                ? new BottomCtaLayout(context, logger, listener, actionLayout,
                progressBar, controlsView, topOffset, ad, orientation == Configuration.ORIENTATION_LANDSCAPE)
                : new FramedCtaLayout(context, logger, listener, actionLayout, progressBar,
                controlsView, isNarrowRatio(videoWidth, videoHeight), ad);
    }

    /**
     * Ratios below 0.9 count as narrow. For example, 1080x1920 gives 0.5625 and is narrow,
     * 1920x1080 gives 1.78 and is not, and a zero height gives −1 and is also narrow.
     */
    private static boolean isNarrowRatio(int videoWidth, int videoHeight) {
        return getAspectRatio(videoWidth, videoHeight) < 0.9;
    }

    /**
     * True when the video, scaled to the framed width, would be taller than the remaining height,
     * so the bottom overlay layout is used instead.
     */
    private static boolean isTooTallForFrame(int videoWidth, int videoHeight, int topOffset) {
        // Example: framed width 1080 − 2·32 = 1016. A 1080x1920 video gives 1016 / 0.5625 ≈ 1806,
        // which is more than 1620 remaining, so the result is true. A 1920x1080 video gives about
        // 571, so the result is false.
        int framedVideoHeight = getFramedVideoHeight(videoWidth, videoHeight);
        int remainingHeight = getRemainingHeight(topOffset);
        return remainingHeight < framedVideoHeight;
    }

    private static boolean isVertical(int orientation, int videoWidth, int videoHeight, int topOffset) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                || isTooTallForFrame(videoWidth, videoHeight, topOffset);
    }

    private static int getFramedVideoHeight(int videoWidth, int videoHeight) {
        // Computes the video height at full frame width: (screenWidth - 2*margin) / aspect. A
        // ratio of -1 makes this negative, so isTooTallForFrame is false.
        return (int) ((screenWidth - FramedCtaLayout.margin * 2) / getAspectRatio(videoWidth, videoHeight));
    }

    /**
     * Returns −1 when the height is zero or negative, which avoids dividing by zero.
     */
    private static float getAspectRatio(int videoWidth, int videoHeight) {
        return videoHeight > 0 ? (float) videoWidth / videoHeight : -1;
    }
}
