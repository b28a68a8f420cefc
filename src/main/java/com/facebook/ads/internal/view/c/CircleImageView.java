/*
 * Clips an ImageView's drawing to a rounded rectangle whose corner radius is half the shorter
 * side, so a square view shows a circle.
 */
package com.facebook.ads.internal.view.c;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    public CircleImageView(final Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (canvas.isHardwareAccelerated() && Build.VERSION.SDK_INT < 17) {
            // Path clipping is drawn in software on these versions
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        final Path clipPath = new Path();
        final RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // A view 100 by 60 pixels gives radius 30, a pill shape. The integer division drops the
        // half pixel for odd sizes.
        final float radius =
            Math.min(getWidth(), getHeight()) / 2;
        clipPath.addRoundRect(
            rect,
            radius,
            radius,
            Path.Direction.CW);
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}
