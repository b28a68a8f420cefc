package com.facebook.ads.internal.view.component.cta;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.ui.immersive.ViewUtils;
import com.facebook.ads.internal.view.component.BaseContainer;
import com.facebook.ads.internal.view.component.TextContainer;

/**
 * Wraps the anchor view (the video) together with the controls, text, progress bar and gradient
 * inside a BaseContainer.
 */
final class ActionLayout extends RelativeLayout {

    private final View anchorView;
    private final BaseContainer contentView;

    /**
     * Constructs a new ActionLayout.
     *
     * @param context    Context to be used when working with View.
     * @param anchorView View that will be used as an anchor.
     */
    public ActionLayout(Context context, View anchorView) {
        super(context);

        this.anchorView = anchorView;

        contentView = new BaseContainer(context);
        ViewUtils.initView(contentView);
    }

    /**
     * Sets the height of the anchor view.
     *
     * @param height Height which should be set.
     */
    public void setContentHeight(int height) {
        // Replaces the anchor's layout params on every call, so any rules set on them earlier are
        // dropped.
        anchorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Arranges views inside the parent layout.
     *
     * @param progressBar     View shown below the text container, may be {@code null}.
     * @param controls        View aligned to the top right corner of the anchor view, may be {@code null}.
     * @param textContainer   Container holding text which should be displayed inside the parent layout.
     * @param useGradientView whether to use gradient view
     */
    public void arrangeViews(View progressBar, View controls, TextContainer textContainer,
                             boolean useGradientView) {
        LayoutParams clipViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentView.addView(anchorView, clipViewParams);

        if (controls != null) {
            LayoutParams controlViewParams = new LayoutParams(CtaLayoutBase.buttonSize, CtaLayoutBase.buttonSize);
            // The ALIGN_* rules use the anchor's ID, so the anchor needs a valid ID; initView is
            // not called on it here.
            controlViewParams.addRule(ALIGN_TOP, this.anchorView.getId());
            controlViewParams.addRule(ALIGN_RIGHT, this.anchorView.getId());
            controlViewParams.setMargins(CtaLayoutBase.margin, CtaLayoutBase.margin,
                    CtaLayoutBase.margin, CtaLayoutBase.margin);
            contentView.addView(controls, controlViewParams);
        }

        LinearLayout actionLayout = new LinearLayout(getContext());
        actionLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams actionLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        actionLayoutParams.addRule(ALIGN_BOTTOM, this.anchorView.getId());
        if (textContainer != null) {
            // With useGradientView on, the text is overlaid at the bottom of the video over a
            // gradient. Otherwise it goes below the content, outside the frame.
            if (useGradientView) {

                LinearLayout.LayoutParams textContainerLayoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textContainerLayoutParams.setMargins(CtaLayoutBase.margin / 2, CtaLayoutBase.margin / 2,
                        CtaLayoutBase.margin / 2, CtaLayoutBase.margin / 2);
                actionLayout.addView(textContainer, textContainerLayoutParams);
                GradientDrawable detailsGradient = new GradientDrawable(
                        GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                        0x96000000, 0});
                detailsGradient.setCornerRadius(0);
                detailsGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                ViewUtils.setBackground(actionLayout, detailsGradient);
            } else {
                LayoutParams textContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                // contentView.getId() is assigned by initView in the constructor, which the BELOW
                // rule depends on.
                textContainerParams.addRule(BELOW, contentView.getId());
                textContainerParams.setMargins(0, CtaLayoutBase.margin, 0, 0);
                addView(textContainer, textContainerParams);
            }
        }
        // The progress bar always goes into the bottom overlay, even when the text is placed
        // below.
        if (progressBar != null) {
            LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            actionLayout.addView(progressBar, progressBarLayoutParams);
        }

        // Added after the anchor so the overlay is drawn over the video.
        contentView.addView(actionLayout, actionLayoutParams);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(contentView, contentParams);
    }
}
