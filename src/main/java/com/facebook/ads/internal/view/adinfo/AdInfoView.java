/*
 * Lays out a strip with an ad's icon, text and CTA button over a gradient that goes from
 * transparent at the top to opaque dark gray at the bottom. The constructor places the icon and
 * text in a RelativeLayout container and adds it to this layout. The CTA button is created there
 * but is only added by applyOrientation, so that method must run before the button appears.
 * setInfo fills in the text and button and starts the icon load, and resetCta resets the button.
 */
package com.facebook.ads.internal.view.adinfo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.adapters.AdData;
import com.facebook.ads.internal.adapters.AdModel;
import com.facebook.ads.internal.analytics.AnalyticsLogger;
import com.facebook.ads.internal.ui.immersive.ViewUtils;
import com.facebook.ads.internal.view.AdView;
import com.facebook.ads.internal.view.b.ImageLoadTask;
import com.facebook.ads.internal.view.component.AdImageView;
import com.facebook.ads.internal.view.component.CtaButton;
import com.facebook.ads.internal.view.component.TextContainer;
import com.facebook.ads.internal.view.video.events.AdEventType;

import java.util.HashMap;

public class AdInfoView extends LinearLayout {

    /**
     * Used both as the icon's layout size and as the decode size when the icon image is loaded.
     */
    private final int iconSize;
    private final TextContainer infoContainer;
    private final RelativeLayout iconContainer;
    private final CtaButton ctaButton;
    private final ImageView iconView;
    /**
     * Gaps in pixels: 12 dp between icon and text, and 16 dp between text and button.
     */
    private final static int smallMargin = (int) (12 * ViewUtils.density);
    private final static int largeMargin = (int) (16 * ViewUtils.density);

    public AdInfoView(Context context, int iconSize,
                      AdData ad, AnalyticsLogger logger,
                      AdView.Listener listener, boolean showTitle, boolean hideIcon) {
        super(context);
        this.iconSize = iconSize;
        iconView = new AdImageView(context);
        ViewUtils.initView(iconView);

        // icon
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.setMargins(0, 0, smallMargin, 0);
        // A hidden icon is GONE rather than invisible, so it takes no space in the container.
        if ( hideIcon ) {
            iconView.setVisibility(View.GONE);
        }

        // text info
        infoContainer = new TextContainer(context, ad, true, showTitle, true);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Places the text to the right of the icon by the icon's id and centers it vertically
        // beside it.
        textParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // cta button
        ctaButton = new CtaButton(context, true, false, AdEventType.REWARDED_VIDEO_AD_CLICK.getEventName(),
                ad, logger, listener);

        // layout
        iconContainer = new RelativeLayout(context);
        ViewUtils.initView(iconContainer);
        iconContainer.addView(iconView, iconParams);
        iconContainer.addView(infoContainer, textParams);

        LayoutParams outerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(iconContainer, outerLayoutParams);

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                0, 0xff111111});
        gradient.setCornerRadius(0);
        ViewUtils.setBackground(this, gradient);
    }

    public void resetCta() {
        ctaButton.reset();
    }

    /**
     * Portrait stacks the container above a full-width button with a top margin. Any other
     * orientation puts them side by side, with the container at width 0 and weight 1 taking the
     * leftover space, and the button wrapped at the end with a left margin. The button goes
     * through ViewUtils.resetView before it is added again on each call.
     */
    public void applyOrientation(int orientation) {
        boolean isVertical = orientation == Configuration.ORIENTATION_PORTRAIT;
        ViewUtils.resetView(ctaButton);
        setOrientation(isVertical ? VERTICAL : HORIZONTAL);
        LinearLayout.LayoutParams innerLayoutParams = new LayoutParams(
                isVertical ? LayoutParams.MATCH_PARENT : 0,
                LayoutParams.WRAP_CONTENT);
        innerLayoutParams.weight = 1;
        LinearLayout.LayoutParams ctaLayoutParams = new LayoutParams(
                isVertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        ctaLayoutParams.setMargins(isVertical ? 0 : largeMargin, isVertical ? largeMargin : 0, 0, 0);
        // Bottom gravity aligns the button with the bottom of the row in the horizontal layout.
        ctaLayoutParams.gravity = Gravity.BOTTOM;

        iconContainer.setLayoutParams(innerLayoutParams);
        addView(ctaButton, ctaLayoutParams);
    }

    /**
     * Uses the ad body as the second text line. When the icon URL is empty no load starts, so the
     * icon keeps whatever it showed before.
     */
    public void setInfo(AdModel currentInfo) {
        infoContainer.setInfo(currentInfo.getAdTitle(),
                currentInfo.getAdBody(),
                null,
                null,
                true);
        ctaButton.setInfo(currentInfo.getAdSocialContext(),
                currentInfo.getAdCallToAction(),
                currentInfo.getPlacementId(),
                new HashMap<String, String>());
        if (!TextUtils.isEmpty(currentInfo.getAdIconUrl())) {
            new ImageLoadTask(iconView).
                    setSize(iconSize, iconSize).
                    load(currentInfo.getAdIconUrl());
        }
    }
}
