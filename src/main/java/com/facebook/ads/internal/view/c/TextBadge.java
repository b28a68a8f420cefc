/*
 * Renders clickable bold white text on a rounded background in the caller's color. When clicked,
 * it passes the parsed URL to eventBus and then to an action call. Drawing works as in
 * RoundedLabel except for the color and zero vertical padding. The click listener set in the
 * constructor holds the URL, eventBus, info and actionType it needs.
 */
package com.facebook.ads.internal.view.c;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.internal.view.e.b_2;

import java.util.HashMap;

import android.net.Uri;
import android.util.Log;
import android.content.ActivityNotFoundException;

public class TextBadge extends RelativeLayout {
    private final RectF bounds;
    private final Paint fillPaint;
    final String url;
    b_2 eventBus;

    public TextBadge(final Context context, final String url, final String text, final int backgroundColor, final b_2 eventBus, final com.facebook.ads.internal.m.c info, final String actionType) {
        super(context);

        this.url = url;
        this.eventBus = eventBus;

        final TextView badgeTextView = new TextView(context);
        badgeTextView.setTextColor(Color.WHITE);
        badgeTextView.setTextSize(16f);
        badgeTextView.setText(text);
        badgeTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        final int paddingLeftRight =
            (int) (6 * context.getResources().getDisplayMetrics().density);
        // Vertical padding is 0, so the height follows the text alone, while each side gets 6 dp.
        final int paddingTopBottom =
            (int) (0 * context.getResources().getDisplayMetrics().density);
        badgeTextView.setPadding(
            paddingLeftRight,
            paddingTopBottom,
            paddingLeftRight,
            paddingTopBottom);
        this.addView(badgeTextView);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(backgroundColor);
        bounds = new RectF();
        this.setWillNotDraw(false);
        this.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Uri uri = Uri.parse(url);
                        // The object built from the URI is passed on before the action call, so it
                        // goes out even when the action then fails.
                        TextBadge.this.eventBus
                            .getEventBus()
                            .a(new com.facebook.ads.internal.view.e.b.a(uri));

                        // Each click passes a new, empty HashMap along with the stored info and
                        // actionType.
                        if (com.facebook.ads.internal.a.b.a(getContext(), info, actionType, uri, new HashMap()) != null) {
                        }
                    } catch (ActivityNotFoundException e) {
                        Log.e(String.valueOf(TextBadge.class), "Error while opening " + url, e);
                    } catch (Exception e) {
                        Log.e(String.valueOf(TextBadge.class), "Error executing action", e);
                    }
                }
            });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(
            bounds,
            10 * density,
            10 * density,
            fillPaint);
        super.onDraw(canvas);
    }
}
