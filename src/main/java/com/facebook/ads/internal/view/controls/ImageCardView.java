/*
 * A black-backed image card laid over the video view's area. setImage clears the current picture
 * and starts an ImageLoadTask for the given URL. onAttached shows the card, subscribes to pause
 * and completion events and follows the video view's layout changes, and onDetached removes both
 * subscriptions before hiding the card. Each layout change copies the video view's size and
 * position into this view's margins so the card keeps covering it.
 */
package com.facebook.ads.internal.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.eventbus.EventHandler;
import com.facebook.ads.internal.view.b.ImageLoadTask;
import com.facebook.ads.internal.view.video.events.CompleteEvent;
import com.facebook.ads.internal.view.video.events.PauseEvent;
import com.facebook.ads.internal.view.video.plugins.BaseControlView;

public class ImageCardView extends BaseControlView implements View.OnLayoutChangeListener {
    private final ImageView imageView;
    public ImageCardView(Context context) {
        super(context);
        this.imageView = new ImageView(context);
        // FIT_CENTER scales the whole image inside the card, and the black background fills the
        // leftover bands.
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imageView.setBackgroundColor(Color.BLACK);
        this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        this.addView(this.imageView);
    }

    @Override
    protected void onAttached() {
        this.imageView.setVisibility(View.VISIBLE);
        if (getVideoView() != null) {
            // Pause hides the card and completion shows it again.
            getVideoView().getEventBus().register(pauseListener, completeListener);
            // The video view's own layout changes drive onLayoutChange, so the card follows it
            // when it moves or resizes.
            getVideoView().addOnLayoutChangeListener(this);
        }
    }

    @Override
    protected void onDetached() {
        if (getVideoView() != null) {
            getVideoView().removeOnLayoutChangeListener(this);
            getVideoView().getEventBus().unregister(completeListener, pauseListener);
        }
        this.imageView.setVisibility(View.GONE);
    }

    private final EventHandler<PauseEvent> pauseListener = new EventHandler<PauseEvent>() {
        @Override
        public Class<PauseEvent> getEventType() {
            return PauseEvent.class;
        }

        @Override
        public void handle(PauseEvent event) {
            ImageCardView.this.imageView.setVisibility(View.GONE);
        }
    };

    private final EventHandler<CompleteEvent> completeListener = new EventHandler<CompleteEvent>() {
        @Override
        public Class<CompleteEvent> getEventType() {
            return CompleteEvent.class;
        }

        @Override
        public void handle(CompleteEvent event) {
            ImageCardView.this.imageView.setVisibility(View.VISIBLE);
        }
    };

    // Keeps this card aligned with the bounds of the video view.
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Requires this view to already carry RelativeLayout parameters, i.e. to sit inside a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        final int h = bottom - top;
        final int w = right - left;
        // setLayoutParams requests a new layout, so skipping it when nothing differs keeps layout
        // passes from repeating. Example: a video view at left 0, top 120, right 1080, bottom 728
        // gives a 1080 by 608 card with topMargin 120 and leftMargin 0.
        if (params.height != h
                || params.width != w
                || params.topMargin != top
                || params.leftMargin != left) {
            params = new RelativeLayout.LayoutParams(w, h);
            params.topMargin = top;
            params.leftMargin = left;
            // The image view gets the same size so FIT_CENTER scales within the video's area.
            this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
            setLayoutParams(params);
        }
    }

    public void setImage(String url) {
        if (url == null) {
            this.imageView.setImageDrawable(null);
        } else {
            // The old drawable is cleared first, so a previous image is not shown while the new
            // one loads.
            this.imageView.setImageDrawable(null);
            ImageLoadTask task = new ImageLoadTask(this.imageView);
            task.resetSize();
            task.load(url);
        }
    }
}
