/*
 * Shows fixed text in bold black over a white rounded-rectangle background that the layout paints
 * itself.
 */
package com.facebook.ads.internal.view.c;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RoundedLabel extends RelativeLayout {
    private final RectF bounds;
    private final Paint fillPaint;

    public RoundedLabel(final Context context, final String text) {
        super(context);

        final float density = context.getResources().getDisplayMetrics().density;

        final TextView badgeTextView = new TextView(context);
        badgeTextView.setTextColor(Color.BLACK);
        badgeTextView.setTextSize(16f);
        badgeTextView.setText(text);
        badgeTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // Padding is 6 dp on every side, which is 12 pixels at density 2.0.
        final int paddingLeftRight =
            (int) (6 * density);
        final int paddingTopBottom =
            (int) (6 * density);
        badgeTextView.setPadding(
            paddingLeftRight,
            paddingTopBottom,
            paddingLeftRight,
            paddingTopBottom);
        this.addView(badgeTextView);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        bounds = new RectF();
        // Layouts skip onDraw by default, so without this call the background would not appear.
        this.setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        // bounds is reused on every draw rather than allocated each time. The corner radius is 10
        // dp, which is 20 pixels at density 2.0.
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(
            bounds,
            10 * density,
            10 * density,
            fillPaint);
        // The background is painted before super.onDraw, and children are drawn after onDraw, so
        // the text sits on top.
        super.onDraw(canvas);
    }
}
