package com.facebook.ads.internal.n;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.ui.immersive.v;
import com.facebook.ads.internal.view.t;

import java.util.ArrayList;

/**
 * Builds a native ad layout inside the given container and records the clickable views in e.
 */
public class a {
    /**
     * All pixel sizes here are design units scaled by a_3, e.g. 280 units become Math.round(280 *
     * a_3) pixels.
     */
    private static final float a_3 = v.b;
    private final RelativeLayout d;

    private final h b;
    private final e c;

    private ArrayList e;

    public a(Context context, e adInfo, RelativeLayout container, RelativeLayout adChoicesView, RelativeLayout mediaView, i adHeight, h adModel) {
        this.d = container;
        this.d.setBackgroundColor(0);
        this.b = adModel;
        this.c = adInfo;

        int height = 0;
        this.d.setLayoutParams(new RelativeLayout.LayoutParams(-1, Math.round(height * a_3)));

        t adBackgroundView = new t(context);
        int backgroundWidth = Math.round(280.0f * a_3);
        int backgroundHeight = Math.round(375.0f * a_3);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -1);
        p.addRule(13, -1);
        this.d.addView(adBackgroundView);

        LinearLayout layoutView = new LinearLayout(context);
        this.e = new ArrayList();
        layoutView.setOrientation(1);
        layoutView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

        // HEIGHT_400 falls through so it also gets the media view
        switch (adHeight) {
            // No break here: HEIGHT_400 adds the header, then also the media view; HEIGHT_300 gets
            // only the media view.
            case HEIGHT_400:
                a(layoutView);
            case HEIGHT_300:
                a(layoutView, mediaView);
            default:
                break;
        }

        // The info component is added last for every height, so it always sits below any header or
        // media view.
        a(layoutView, adHeight);

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) adChoicesView.getLayoutParams();
        // Rule 11 aligns the ad choices view to the parent's right edge, with a 4 unit margin on
        // each side.
        rl.addRule(11);
        rl.setMargins(Math.round(a_3 * 4.0f), Math.round(a_3 * 4.0f), Math.round(a_3 * 4.0f), Math.round(a_3 * 4.0f));
    }

    private void a(ViewGroup view) {
        LinearLayout adHeaderComponent = new com.facebook.ads.internal.view.component.h(this.d.getContext(), c, b);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, Math.round(110.0f * a_3));
        adHeaderComponent.setLayoutParams(l);
        view.addView(adHeaderComponent);
    }

    private void a(ViewGroup view, RelativeLayout mediaView) {
        RelativeLayout mediaHolder = new RelativeLayout(this.d.getContext());
        mediaHolder.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.round(a_3 * 180.0f)));
        h adModel = this.b;

        mediaHolder.setBackgroundColor(0);
        mediaHolder.addView(mediaView);

        RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams(-1, (int) (a_3 * 180.0f));
        mediaParams.addRule(13, -1);
        mediaView.setLayoutParams(mediaParams);
        view.addView(mediaHolder);
        // The media view is recorded in e so it can be treated as a clickable view.
        this.e.add(mediaView);
    }

    private void a(ViewGroup view, i adHeight) {
        com.facebook.ads.internal.view.component.c adInfoComponent = new com.facebook.ads.internal.view.component.c(this.d.getContext(), c, b, a(adHeight), b(adHeight));
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, Math.round(b(adHeight) * a_3));
        view.addView(adInfoComponent);
        // Icon and call to action are recorded in e for every height.
        this.e.add(adInfoComponent.getIconView());
        this.e.add(adInfoComponent.getCallToActionView());
    }

    private boolean a(i adHeight) {
        // Only HEIGHT_300 and HEIGHT_120 pass true to the info component.
        return adHeight == i.HEIGHT_300 || adHeight == i.HEIGHT_120;
    }

    private int b(i adHeight) {
        switch (adHeight) {
            case HEIGHT_100:
                return 0;
            case HEIGHT_120:
                return 0;
            case HEIGHT_300:
                // HEIGHT_300 subtracts the 180 units taken by the media view.
                return 0 - 180;
            case HEIGHT_400:
                // HEIGHT_400 subtracts the media view's 180 units and halves the rest, sharing it
                // with the header.
                return (0 - 180) / 2;
            // Any other height gives a zero-height info area.
            default:
                return 0;
        }
    }

    public void a() {
        e adInfo = this.c;
    }
}
