/*
 * Drives the alpha and visibility of one overlay view from a video's play, pause, touch and
 * completion events. bind sets the starting state from the FadeMode; attach registers the four
 * listeners on the bus; detach restores full visibility, unregisters them and clears videoView,
 * which the touch handler and its delayed task check so they stop acting after detach. Fades take
 * 500 ms through the view's animator. The shared Handler holds the pending 4-second auto-hide,
 * which a new touch or setAlphaAndVisibility cancels.
 */
package com.facebook.ads.internal.view.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.ads.internal.view.video.EventBus;
import com.facebook.ads.internal.view.video.events.CompleteEvent;
import com.facebook.ads.internal.view.video.events.CompleteEventListener;
import com.facebook.ads.internal.view.video.events.PauseEvent;
import com.facebook.ads.internal.view.video.events.PauseEventListener;
import com.facebook.ads.internal.view.video.events.PlayEvent;
import com.facebook.ads.internal.view.video.events.PlayEventListener;
import com.facebook.ads.internal.view.video.events.TouchEvent;
import com.facebook.ads.internal.view.video.events.TouchEventListener;
import com.facebook.ads.internal.view.video.plugins.VideoPlugin;
import com.facebook.ads.internal.view.video.state.PlayerState;

public class FadeOverlay implements VideoPlugin {
    /**
     * Created on the constructing thread, so the delayed fade-out runs on that thread's looper.
     */
    final Handler handler = new Handler();
    EventBus videoView;
    View view;
    FadeMode mode;
    /**
     * Cleared by disable(); pause events then leave the overlay as it is.
     */
    boolean enabled = true;
    /**
     * When true, a pause fades out whatever the mode is.
     */
    final boolean autoFade;
    public FadeOverlay(View view, FadeMode mode) {
        this(view, mode, false);
    }

    public FadeOverlay(View view, FadeMode mode, boolean autoFade) {
        bind(view, mode);
        this.autoFade = autoFade;
    }

    private void setAlphaAndVisibility(final int alpha, final int visibility) {
        // Stops a running fade first; otherwise the animator would keep moving alpha after the
        // values set below. Its end callback runs now, before the pending callbacks are cleared.
        view.animate().cancel();
        // Drops any pending auto-hide so it cannot hide the view after the state set here.
        handler.removeCallbacksAndMessages(null);
        view.clearAnimation();
        view.setAlpha(alpha);
        view.setVisibility(visibility);
    }

    private void fadeIn(AnimatorListenerAdapter animationListener) {
        // Made visible before the animation starts, otherwise a GONE view would fade in unseen.
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1.0f).setDuration(500).setListener(animationListener);
    }

    /**
     * Visibility turns GONE only when the animation ends, so the fade itself can be seen.
     */
    final void fadeOut() {
        view.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * INVSIBLE starts the overlay hidden at alpha 0; any other mode, null included, starts it
     * fully shown.
     */
    public void bind(View overlay, FadeMode mode) {
        this.mode = mode;
        view = overlay;
        view.clearAnimation();
        if (mode == FadeMode.INVSIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.GONE);
        } else {
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void attach(EventBus videoView) {
        this.videoView = videoView;
        this.videoView.getEventBus().register(
                playListener,
                pauseListener,
                touchListener,
                completeListener);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Fades the overlay in with no end listener, so this call schedules no auto-hide.
     */
    public void disable() {
        enabled = false;
        fadeIn(null);
    }

    @Override
    public void detach(EventBus eventBus) {
        // Shows the overlay fully and cancels pending fades before the listeners are removed, so
        // it is not left half-faded.
        setAlphaAndVisibility(1, View.VISIBLE);
        eventBus.getEventBus().unregister(
                completeListener,
                touchListener,
                pauseListener,
                playListener);
        // The touch handler and any pending auto-hide check this field and do nothing once it is
        // null.
        this.videoView = null;
    }

    private final PlayEventListener playListener = new PlayEventListener() {
        @Override
        public void handle(PlayEvent event) {
            setAlphaAndVisibility(1, View.VISIBLE);
        }
    };

    private final PauseEventListener pauseListener = new PauseEventListener() {
        @Override
        public void handle(PauseEvent event) {
            if (enabled) {
                if (mode == FadeMode.FADE_OUT_ON_PLAY || autoFade) {
                    // Clearing the mode makes only the first such pause fade; with autoFade false,
                    // a second pause then hides at once, and completion now shows the view since
                    // the mode is no longer INVSIBLE.
                    mode = null;
                    fadeOut();
                } else {
                    setAlphaAndVisibility(0, View.GONE);
                }
            }
        }
    };

    private final CompleteEventListener completeListener = new CompleteEventListener() {
        @Override
        public void handle(CompleteEvent event) {
            // An overlay still in INVSIBLE mode stays hidden when playback finishes.
            if (mode != FadeMode.INVSIBLE) {
                view.setAlpha(1f);
                view.setVisibility(View.VISIBLE);
            }
        }
    };

    private final TouchEventListener touchListener = new TouchEventListener() {
        @Override
        public void handle(TouchEvent event) {
            if (videoView != null) {
                // Only the finger-down action acts; moves and lifts are ignored.
                if (event.getMotionEvent().getAction() == MotionEvent.ACTION_DOWN) {
                    // Cancels an earlier auto-hide, so each new tap restarts the 4-second wait.
                    handler.removeCallbacksAndMessages(null);
                    fadeIn(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the fade-in, waits 4000 ms and fades out only if the plugin is
                            // still attached and playback is STARTED; when paused or completed the
                            // overlay stays shown.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (videoView != null) {
                                        if (videoView.getState() == PlayerState.STARTED) {
                                            fadeOut();
                                        }
                                    }
                                }
                            }, 4000);
                        }
                    });
                }
            }
        }
    };

}
