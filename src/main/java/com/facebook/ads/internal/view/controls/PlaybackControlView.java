/*
 * A touchable layer over the video that holds a small ProgressIndicator; lifting a finger starts
 * playback from the prepared, paused or completed state and pauses it while started. While
 * attached it listens on the video's event bus: progress events redraw the layer, play events
 * resume the indicator, and pause and completion events pause it. onAttached shows the layer and
 * indicator and registers the four listeners; onDetached unregisters them, hides both and pauses
 * the indicator.
 */
package com.facebook.ads.internal.view.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.view.video.EventBus;
import com.facebook.ads.internal.view.video.events.CompleteEvent;
import com.facebook.ads.internal.view.video.events.CompleteEventListener;
import com.facebook.ads.internal.view.video.events.PauseEvent;
import com.facebook.ads.internal.view.video.events.PauseEventListener;
import com.facebook.ads.internal.view.video.events.PlayEvent;
import com.facebook.ads.internal.view.video.events.PlayEventListener;
import com.facebook.ads.internal.view.video.events.ProgressEvent;
import com.facebook.ads.internal.view.video.events.ProgressEventListener;
import com.facebook.ads.internal.view.video.plugins.BaseControlView;
import com.facebook.ads.internal.view.video.plugins.StartReason;
import com.facebook.ads.internal.view.video.state.PlayerState;

public class PlaybackControlView extends BaseControlView implements View.OnTouchListener {
    final ProgressIndicator indicator;

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PlaybackControlView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        indicator = new ProgressIndicator(context);
        this.setOnTouchListener(this);
        // The indicator is 25 dp square in pixels: at density 3.0 that is 75 by 75 px.
        addView(indicator, new RelativeLayout.LayoutParams((int) (25 * metrics.density), (int) (25 * metrics.density)));
        // Hidden until onAttached shows it.
        indicator.setVisibility(View.GONE);
        indicator.resume();
        // onTouch returns false for the finger-down action, so the view's own touch handling must
        // accept it; being clickable makes it do so, and without that the finger-up action would
        // never arrive.
        setClickable(true);
    }

    @Override
    protected void onAttached() {
        this.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.VISIBLE);
        indicator.resume();
        if (getVideoView() != null) {
            getVideoView().getEventBus().register(controlListener, completeListener, startListener, pauseListener);
        }
    }

    @Override
    protected void onDetached() {
        if (getVideoView() != null) {
            getVideoView().getEventBus().unregister(pauseListener, startListener, completeListener, controlListener);
        }
        this.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        indicator.pause();
    }

    private final ProgressEventListener controlListener = new ProgressEventListener() {
        @Override
        public void handle(ProgressEvent event) {
            // Redraws this layer on every progress tick.
            invalidate();
        }
    };

    private final PlayEventListener startListener = new PlayEventListener() {
        @Override
        public void handle(PlayEvent event) {
            indicator.resume();
        }
    };

    private final PauseEventListener pauseListener = new PauseEventListener() {
        @Override
        public void handle(PauseEvent event) {
            indicator.pause();
        }
    };

    private final CompleteEventListener completeListener = new CompleteEventListener() {
        @Override
        public void handle(CompleteEvent event) {
            indicator.pause();
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        // Only the finger-up action is acted on, so a tap toggles playback once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            EventBus videoView = getVideoView();
            if (videoView != null) {
                // In any other state, such as before the player is prepared, the tap has no
                // effect.
                if (videoView.getState() == PlayerState.PREPARED
                        || videoView.getState() == PlayerState.PAUSED
                        || videoView.getState() == PlayerState.PLAYBACK_COMPLETED) {
                    videoView.start(StartReason.USER_STARTED);
                    // Consuming the event only when starting lets a pausing tap still reach the
                    // view's own click handling, since result stays false there.
                    result = true;
                } else if (videoView.getState() == PlayerState.STARTED) {
                    videoView.pause(true);
                }
            }
        }
        return result;
    }
}
