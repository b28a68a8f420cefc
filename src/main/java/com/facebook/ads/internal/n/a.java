/*
 * Fills the given container with an ad layout whose parts depend on the height value. It adds a
 * background view, then builds a vertical LinearLayout that gets a header and media holder for
 * HEIGHT_400, only the media holder for HEIGHT_300, and an info component for every height. The
 * helpers read the container's context and append to clickableViews, so the constructor assigns
 * both before calling them. Last, the ad-choices view is pinned to its parent's right edge with
 * 4-unit margins.
 */
package com.facebook.ads.internal.n;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.ui.immersive.v;
import com.facebook.ads.internal.view.t;

import java.util.ArrayList;

/**
 * Builds a native ad layout inside the given container and records its clickable views.
 */
public class a {
    /**
     * All pixel sizes here are design units scaled by unitScale, e.g. 280 units become
     * Math.round(280 * unitScale) pixels.
     */
    private static final float unitScale = v.b;
    private final RelativeLayout container;

    private final h adModel;
    private final e adInfo;

    /**
     * Holds the views recorded as clickable, in add order; for HEIGHT_300 that is the media view,
     * then the icon, then the call to action, and for HEIGHT_100 just the icon and the call to
     * action.
     */
    private ArrayList clickableViews;

    public a(Context context, e adInfo, RelativeLayout container, RelativeLayout adChoicesView, RelativeLayout mediaView, i adHeight, h adModel) {
        this.container = container;
        this.container.setBackgroundColor(0);
        this.adModel = adModel;
        this.adInfo = adInfo;

        int height = 0;
        this.container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(height * unitScale)));

        t adBackgroundView = new t(context);
        int backgroundWidth = Math.round(280.0f * unitScale);
        int backgroundHeight = Math.round(375.0f * unitScale);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.container.addView(adBackgroundView);

        LinearLayout layoutView = new LinearLayout(context);
        // Created before the switch because addMediaView and addInfoComponent append to it.
        this.clickableViews = new ArrayList();
        layoutView.setOrientation(LinearLayout.VERTICAL);
        layoutView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // HEIGHT_400 falls through so it also gets the media view
        switch (adHeight) {
            // HEIGHT_100 and HEIGHT_120 match no case here, so they get only the info component
            // added below.
            case HEIGHT_400:
                addHeader(layoutView);
            case HEIGHT_300:
                addMediaView(layoutView, mediaView);
            default:
                break;
        }

        addInfoComponent(layoutView, adHeight);

        // Casts the existing layout params, so adChoicesView must already hold
        // RelativeLayout.LayoutParams; with unitScale 2.0 each margin is 8 pixels.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) adChoicesView.getLayoutParams();
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.setMargins(Math.round(unitScale * 4.0f), Math.round(unitScale * 4.0f), Math.round(unitScale * 4.0f), Math.round(unitScale * 4.0f));
    }

    private void addHeader(ViewGroup view) {
        LinearLayout adHeaderComponent = new com.facebook.ads.internal.view.component.h(this.container.getContext(), adInfo, adModel);
        // Header spans the full width and is 110 units tall.
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(110.0f * unitScale));
        adHeaderComponent.setLayoutParams(l);
        view.addView(adHeaderComponent);
    }

    private void addMediaView(ViewGroup view, RelativeLayout mediaView) {
        RelativeLayout mediaHolder = new RelativeLayout(this.container.getContext());
        mediaHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(unitScale * 180.0f)));
        h adModel = this.adModel;

        mediaHolder.setBackgroundColor(0);
        // mediaView is placed inside the holder, so it must not already have a parent when this
        // runs.
        mediaHolder.addView(mediaView);

        // Height here is truncated by the cast while the holder's height is rounded, so with
        // unitScale 1.333 the holder is 240 pixels and the media view 239.
        RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (unitScale * 180.0f));
        mediaParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mediaView.setLayoutParams(mediaParams);
        view.addView(mediaHolder);
        // The media view is recorded in clickableViews so it can be treated as a clickable view.
        this.clickableViews.add(mediaView);
    }

    private void addInfoComponent(ViewGroup view, i adHeight) {
        // Passes the flag from a(adHeight) and the height from getInfoHeight in unscaled design
        // units.
        com.facebook.ads.internal.view.component.c adInfoComponent = new com.facebook.ads.internal.view.component.c(this.container.getContext(), adInfo, adModel, a(adHeight), getInfoHeight(adHeight));
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getInfoHeight(adHeight) * unitScale));
        view.addView(adInfoComponent);
        // Icon and call to action are recorded in clickableViews for every height.
        this.clickableViews.add(adInfoComponent.getIconView());
        this.clickableViews.add(adInfoComponent.getCallToActionView());
    }

    /**
     * True only for HEIGHT_300 and HEIGHT_120.
     */
    private boolean a(i adHeight) {
        return adHeight == i.HEIGHT_300 || adHeight == i.HEIGHT_120;
    }

    /**
     * Returns design units: HEIGHT_300 gives -180, HEIGHT_400 gives -180 / 2 = -90, and each other
     * value gives 0.
     */
    private int getInfoHeight(i adHeight) {
        switch (adHeight) {
            case HEIGHT_100:
                return 0;
            case HEIGHT_120:
                return 0;
            case HEIGHT_300:
                return 0 - 180;
            case HEIGHT_400:
                return (0 - 180) / 2;
            default:
                return 0;
        }
    }

    public void a() {
        e adInfo = this.adInfo;
    }
}
