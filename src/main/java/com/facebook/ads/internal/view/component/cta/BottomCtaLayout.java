/*
 * Fills the whole area with the action view and overlays the text and CTA button along the bottom,
 * over a gradient that runs from translucent black at the bottom to transparent. An optional
 * progress bar sits under the text row inside the overlay, and optional controls sit in the
 * top-right corner, pushed down by topOffset. The action view is added before the overlay so the
 * overlay draws on top of it.
 */
package com.facebook.ads.internal.view.component.cta;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.adapters.AdData;
import com.facebook.ads.internal.analytics.AnalyticsLogger;
import com.facebook.ads.internal.ui.immersive.ViewUtils;
import com.facebook.ads.internal.view.AdView;

public class BottomCtaLayout extends CtaLayoutBase {

    public BottomCtaLayout(Context context, AnalyticsLogger logger,
                           AdView.Listener listener, View actionLayout,
                           View progressBar, View controlsView, int topOffset,
                           AdData ad, boolean isSquare) {
        // Passes showRating true, so the text container is built to show a rating.
        super(context, logger, listener, ad, true);

        RelativeLayout container = new RelativeLayout(context);
        LayoutParams containerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerParams.addRule(ALIGN_PARENT_BOTTOM);
        GradientDrawable detailsGradient = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                0x96000000, 0});
        detailsGradient.setCornerRadius(0);
        detailsGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        ViewUtils.setBackground(container, detailsGradient);
        LinearLayout ctaLayout = new LinearLayout(context);
        // When isSquare is true, text and button share one row, with the text taking the remaining
        // width (width 0, weight 1) and the button wrapped to its right with a left margin.
        // Otherwise the button is stacked full width under the text with a top margin.
        ctaLayout.setOrientation(isSquare ? HORIZONTAL : VERTICAL);
        ctaLayout.setGravity(Gravity.BOTTOM);

        ViewUtils.initView(ctaLayout);

        LayoutParams ctaContainerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The bottom margin is halved when a progress bar follows directly below the row.
        ctaContainerParams.setMargins(margin, 0, margin, progressBar == null ? margin : margin / 2);
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(isSquare ? LayoutParams.WRAP_CONTENT
                : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ctaParams.setMargins(isSquare ? margin : 0, isSquare ? 0 : margin, 0, 0);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                isSquare ? 0 : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailsParams.setMargins(0, 0, 0, 0);
        detailsParams.weight = 1;

        ctaLayout.addView(getTextContainer(), detailsParams);
        ctaLayout.addView(getCtaButton(), ctaParams);
        container.addView(ctaLayout, ctaContainerParams);

        if (progressBar != null) {
            LayoutParams progressParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            progressParams.setMargins(0, 0, 0, 0);
            // Placed below the text row by that row's id, inside the same overlay container.
            progressParams.addRule(RelativeLayout.BELOW, ctaLayout.getId());
            container.addView(progressBar, progressParams);
        }

        LayoutParams actionParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(actionLayout, actionParams);
        addView(container, containerParams);

        if (controlsView != null) {
            RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(
                    buttonSize, buttonSize);
            controlsParams.addRule(ALIGN_PARENT_TOP);
            controlsParams.addRule(ALIGN_PARENT_RIGHT);
            // topOffset is added to the top margin so the controls sit below any bar occupying the
            // top of the screen.
            controlsParams.setMargins(margin, margin + topOffset, margin, margin);
            addView(controlsView, controlsParams);
        }
    }

    /**
     * Returns a constant because the base constructor calls this before this class's constructor
     * body runs.
     */
    @Override
    public boolean hasGradient() {
        return true;
    }
}
