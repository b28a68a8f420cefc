/*
 * Serves as the base for CTA overlays: the constructor creates a CtaButton and a TextContainer,
 * and subclasses place them with the getters. The constructor calls hasGradient and
 * isDetailsVisible, which subclasses can override, before any subclass constructor body runs, so
 * those overrides can't rely on subclass fields. onEvent writes the text strings and button
 * strings, and subclasses extend it.
 */
package com.facebook.ads.internal.view.component.cta;

import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.adapters.AdData;
import com.facebook.ads.internal.analytics.AnalyticsLogger;
import com.facebook.ads.internal.ui.immersive.ViewUtils;
import com.facebook.ads.internal.view.AdView;
import com.facebook.ads.internal.view.component.CtaButton;
import com.facebook.ads.internal.view.component.TextContainer;

import java.util.HashMap;

public abstract class CtaLayoutBase extends RelativeLayout {

    /**
     * Shared pixel sizes (16 dp margin, 28 dp control button) used by the subclasses and by
     * CtaLayoutFactory.
     */
    static final int margin = (int) (16 * ViewUtils.density);
    static final int buttonSize = (int) (28 * ViewUtils.density);

    private final TextContainer textContainer;
    private final CtaButton ctaButton;

    CtaLayoutBase(Context context, AnalyticsLogger logger, AdView.Listener listener,
                  AdData ad, boolean showRating) {
        super(context);
        ctaButton = new CtaButton(context, true, hasGradient(),
                "com.facebook.ads.interstitial.clicked", ad, logger, listener);
        ViewUtils.initView(ctaButton);
        textContainer = new TextContainer(getContext(), ad, showRating, true, isDetailsVisible());
        ViewUtils.initView(textContainer);
    }

    public abstract boolean hasGradient();

    /**
     * The first two strings go to the text container, and the next three go to the CTA button. The
     * final text flag is true only when the title is hidden and progress is strictly between 0 and
     * 1; for example, 0.5 gives true in FramedCtaLayout, while 1.0 gives false, and the base class
     * always gives false.
     */
    public void onEvent(String type, String s, String uniqueId, String playReport,
                        String playerInfo, double progress) {

        textContainer.setInfo(type, s, null, null,
                !isTitleVisible() && progress > 0 && progress < 1);
        ctaButton.setInfo(uniqueId, playReport, playerInfo, new HashMap<String, String>());
    }

    protected boolean isTitleVisible() {
        return true;
    }

    protected boolean isDetailsVisible() {
        return true;
    }

    TextContainer getTextContainer() {
        return textContainer;
    }

    CtaButton getCtaButton() {
        return ctaButton;
    }
}
