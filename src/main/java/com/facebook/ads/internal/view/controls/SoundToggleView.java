/*
 * An image button that mutes and unmutes the attached video: a click sets the volume to 0 or 1
 * from the current volume and then updates the icon, and volume events from the bus update the
 * icon as well. Icons come from SoundManager by SoundState, and onDraw paints a translucent black
 * circle behind the icon. With no bus attached, clicks do nothing.
 */
package com.facebook.ads.internal.view.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import com.facebook.ads.internal.util.sound.SoundManager;
import com.facebook.ads.internal.util.sound.SoundState;
import com.facebook.ads.internal.view.video.EventBus;
import com.facebook.ads.internal.view.video.events.VolumeEvent;
import com.facebook.ads.internal.view.video.events.VolumeEventListener;
import com.facebook.ads.internal.view.video.plugins.VideoPlugin;

public class SoundToggleView extends ImageView implements VideoPlugin {
    /**
     * Computed once from the system display metrics: 4 dp, which is 8 px at density 2.0.
     */
    private final static int padding = (int) (4 * (Resources.getSystem().getDisplayMetrics().density));
    private final Paint circlePaint = new Paint();
    EventBus videoView;

    public SoundToggleView(Context context) {
        super(context);
        // Alpha 0x99 is 153 of 255, about 60% opaque black.
        circlePaint.setColor(0x99000000);
        circlePaint.setAntiAlias(true);
        setPadding(padding, padding, padding, padding);
        // Starts with the sound-on icon before any video is attached.
        unmute();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView != null) {
                    if (isMuted()) {
                        videoView.setVolume(1f);
                    } else {
                        videoView.setVolume(0f);
                    }
                    // toggleSound reads the volume again after the change, so the icon follows the
                    // volume rather than the previous icon.
                    toggleSound();
                }
            }
        });
    }

    final boolean isMuted() {
        // Only an exact volume of 0 counts as muted; a detached view is never muted.
        return videoView != null && videoView.getVolume() == 0.0f;
    }

    private void unmute() {
        setImageBitmap(SoundManager.getIcon(SoundState.SOUND_ON));
    }

    private void mute() {
        setImageBitmap(SoundManager.getIcon(SoundState.SOUND_OFF));
    }

    /**
     * Despite its name this sets the icon from the current volume rather than flipping it, and
     * does nothing while detached.
     */
    public final void toggleSound() {
        if (videoView != null) {
            if (isMuted()) {
                mute();
            } else {
                unmute();
            }
        }
    }

    @Override
    public void attach(EventBus videoView) {
        this.videoView = videoView;
        if (this.videoView != null) {
            this.videoView.getEventBus().register(volumeListener);
        }
    }

    @Override
    public void detach(EventBus videoView) {
        // Unregisters from the stored bus, not the one passed in.
        if (this.videoView != null) {
            this.videoView.getEventBus().unregister(volumeListener);
        }
        this.videoView = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The radius is the smaller half-dimension, so the circle fits the view: a 48 by 40 view
        // gives center (24, 20) and radius 20. Drawing it before super.onDraw keeps the icon on
        // top.
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), circlePaint);
        super.onDraw(canvas);
    }

    private final VolumeEventListener volumeListener = new VolumeEventListener() {
        @Override
        public void handle(VolumeEvent event) {
            toggleSound();
        }
    };
}
