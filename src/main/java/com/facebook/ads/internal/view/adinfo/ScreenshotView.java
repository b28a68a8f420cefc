/*
 * Shows one screenshot cell: an ImageView that fills the cell height, wraps its width and keeps
 * the image's aspect ratio through adjustViewBounds, and loadImage starts an asynchronous load at
 * the image's own size.
 */
package com.facebook.ads.internal.view.adinfo;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.view.b.ImageLoadTask;
import com.facebook.ads.internal.view.component.BaseContainer;

class ScreenshotView extends BaseContainer {

    private final ImageView imageView;

    public ScreenshotView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        RelativeLayout.LayoutParams imageParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(imageView, imageParams);
    }

    public void loadImage(String url) {
        new ImageLoadTask(imageView).resetSize().load(url);
    }
}
