/*
 * Arranges portrait videos that fit on screen: a full-width CTA button is pinned to the bottom,
 * and the action view, wrapped in an ActionLayout, is centered in the space above it. When the
 * ratio is narrow, the text is overlaid on the video with a gradient; otherwise it sits below the
 * video. onEvent sets the action view's height from progress times the framed width.
 */
package com.facebook.ads.internal.view.component.cta;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.adapters.AdData;
import com.facebook.ads.internal.analytics.AnalyticsLogger;
import com.facebook.ads.internal.view.AdView;

public class FramedCtaLayout extends CtaLayoutBase {

    /**
     * Full display width in pixels from the system resources, read once when the class loads.
     */
    private static final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    private final ActionLayout actionLayout;

    public FramedCtaLayout(Context context, AnalyticsLogger logger,
                           AdView.Listener listener, View actionLayout, View progressBar,
                           View controlsView, boolean isNarrowRatio, AdData ad) {
        // The narrow-ratio flag also decides whether the text container shows a rating.
        super(context, logger, listener, ad, isNarrowRatio);
        this.actionLayout = new ActionLayout(context, actionLayout);
        this.actionLayout.arrangeViews(progressBar, controlsView, getTextContainer(), isNarrowRatio);

        RelativeLayout.LayoutParams ctaButtonParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ctaButtonParams.addRule(ALIGN_PARENT_BOTTOM);
        ctaButtonParams.setMargins(margin, margin, margin, margin);
        addView(getCtaButton(), ctaButtonParams);

        FrameLayout ctaLayout = new FrameLayout(context);
        RelativeLayout.LayoutParams ctaContainerParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The frame fills the space above the button, found by the button's id, and centers the
        // action layout vertically within it.
        ctaContainerParams.addRule(ABOVE, getCtaButton().getId());
        ctaLayout.setLayoutParams(ctaContainerParams);
        FrameLayout.LayoutParams ctaParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ctaParams.gravity = Gravity.CENTER;
        ctaParams.setMargins(margin, 0, margin, 0);
        ctaLayout.addView(this.actionLayout, ctaParams);
        addView(ctaLayout);

        // The frame is added after the button and would otherwise draw over it, so the button is
        // moved back to the front.
        getCtaButton().bringToFront();
    }

    @Override
    public void onEvent(String type, String s, String uniqueId, String playReport,
                        String playerInfo, double progress) {
        super.onEvent(type, s, uniqueId, playReport, playerInfo, progress);
        if (progress > 0) {
            // For example, 1080 − 2·32 = 1016 wide, and progress 0.5625 gives a height of 571. A
            // progress of 0 or less leaves the height unchanged.
            int contentHeight = (int) ((screenWidth - margin * 2) * progress);
            actionLayout.setContentHeight(contentHeight);
        }
    }

    @Override
    public boolean hasGradient() {
        return false;
    }

    @Override
    protected boolean isTitleVisible() {
        // A hidden title makes the base onEvent set the text flag whenever progress is strictly
        // between 0 and 1.
        return false;
    }

    @Override
    protected boolean isDetailsVisible() {
        // Read by the base constructor, so the text container is built with its details hidden.
        return false;
    }
}
