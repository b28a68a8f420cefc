/*
 * A translucent black label over the video that, once attached to a video, reacts to a tap by
 * publishing a UriEvent with the parsed URL on the video's event bus and then launching whatever
 * Intent ActionHandler builds for it. onAttached shows the text and installs the click listener,
 * and onDetached removes the listener and hides the text, so taps act only between those two
 * calls. onDraw fills the whole view before the text is drawn over it.
 */
package com.facebook.ads.internal.view.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.internal.action.ActionHandler;
import com.facebook.ads.internal.analytics.AnalyticsInfo;
import com.facebook.ads.internal.view.video.events.UriEvent;
import com.facebook.ads.internal.view.video.plugins.BaseControlView;

import java.util.HashMap;

public class CallToActionView extends BaseControlView {
    /**
     * Kept for the click handler, which parses the URL and passes all three values to
     * ActionHandler on every tap.
     */
    final String url;
    final AnalyticsInfo adContext;
    final String placementId;
    private final TextView textView;
    private final Paint backgroundPaint;
    private final RectF bounds;

    public CallToActionView(Context context, String url, AnalyticsInfo adContext, String placementId, String callToAction) {
        super(context);
        this.url = url;
        this.adContext = adContext;
        this.placementId = placementId;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        textView = new TextView(getContext());
        textView.setTextColor(Color.LTGRAY);
        textView.setTextSize(16);
        // Padding is in pixels scaled by density: at density 2.0 this is 12 px left and right and
        // 8 px top and bottom.
        textView.setPadding(
                (int) (displayMetrics.density * 6),
                (int) (displayMetrics.density * 4),
                (int) (displayMetrics.density * 6),
                (int) (displayMetrics.density * 4));
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.BLACK);
        // 178 of 255 is about 70% opacity, so the video stays faintly visible behind the label.
        backgroundPaint.setAlpha(178);
        bounds = new RectF();
        // A layout container skips onDraw by default, so without this the background fill would
        // never be painted.
        setWillNotDraw(false);
        textView.setText(callToAction);
        addView(textView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttached() {
        this.textView.setVisibility(View.VISIBLE);
        this.textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no video attached the tap is ignored.
                if (CallToActionView.this.getVideoView() != null) {
                    Uri uri = Uri.parse(url);
                    // The event is posted before the Intent is built, so listeners hear of the tap
                    // even when no action can be launched.
                    CallToActionView.this.getVideoView().getEventBus().post(new UriEvent(uri));
                    Intent i = ActionHandler.createAction(getContext(), adContext, placementId, uri, new HashMap<Integer, String>());
                    // A null Intent means no action applies to this URI, and nothing is started.
                    if (i != null) {
                        getContext().startActivity(i);
                    }
                }
            }
        });
    }

    @Override
    protected void onDetached() {
        this.textView.setOnClickListener(null);
        this.textView.setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        // Corner radii of 0 make this a plain rectangle; the RectF field is reused so no object is
        // allocated per frame.
        canvas.drawRoundRect(bounds, 0, 0, backgroundPaint);
        super.onDraw(canvas);
    }
}
