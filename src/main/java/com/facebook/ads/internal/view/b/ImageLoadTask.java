/*
 * Fetches one image off the main thread and delivers it to the single view target chosen by the
 * constructor. The chained setters store the size, the transform flag and the listener. load runs
 * doInBackground, and through it downloadBitmaps, on a pool thread; onPostExecute then passes the
 * two-slot result to applyBitmaps on the main thread. Slot 0 holds the loaded image, and slot 1
 * holds a second bitmap made only for the custom-view and view-group targets. The background work
 * reads width, height and skipTransform, so the setters need to run before load.
 */
package com.facebook.ads.internal.view.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.internal.ui.immersive.v;

import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap[]> {
    private static final String logTag = ImageLoadTask.class.getSimpleName();
    /**
     * Views and context are held weakly, so a pending task does not keep them alive after they are
     * discarded.
     */
    private final WeakReference customViewRef;
    private final WeakReference contextRef;
    private final WeakReference imageViewRef;
    private final WeakReference viewGroupRef;
    /**
     * Only the view-group constructor sets this. Zero means downloadBitmaps derives the radius
     * from the bitmap width.
     */
    private final int cornerRadius;
    private e listener;
    public boolean skipTransform = false;
    private int width = -1;
    private int height = -1;

    public ImageLoadTask(final b view) {
        super();

        contextRef = new WeakReference(view.getContext());
        customViewRef = new WeakReference(view);
        imageViewRef = null;
        viewGroupRef = null;
        cornerRadius = 0;
    }

    public ImageLoadTask(final ImageView imageView) {
        super();

        contextRef = new WeakReference(imageView.getContext());
        customViewRef = null;
        imageViewRef = new WeakReference(imageView);
        viewGroupRef = null;
        cornerRadius = 0;
    }

    public ImageLoadTask(final ViewGroup viewGroup, final int cornerRadius) {
        super();

        contextRef = new WeakReference(viewGroup.getContext());
        customViewRef = null;
        imageViewRef = null;
        viewGroupRef = new WeakReference(viewGroup);
        this.cornerRadius = cornerRadius;
    }

    public ImageLoadTask resetSize() {
        width = -1;
        height = -1;
        return this;
    }

    public ImageLoadTask setSize(final int w, final int h) {
        width = w;
        height = h;
        return this;
    }

    public ImageLoadTask setListener(final e listener) {
        this.listener = listener;
        return this;
    }

    public ImageLoadTask setSkipTransform(final boolean skipTransform) {
        this.skipTransform = skipTransform;
        return this;
    }

    /**
     * A null or empty URL starts nothing, so the listener is never called. Otherwise the task runs
     * on the shared pool alongside other tasks, and, as with any AsyncTask, this instance can be
     * executed only once.
     */
    public void load(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    @Override
    protected void onPostExecute(final Bitmap[] bitmaps) {
        applyBitmaps(bitmaps);
    }

    /**
     * Slot 0 goes to an ImageView target, both slots to the custom view, and slot 1, wrapped in a
     * BitmapDrawable, to the view group. Targets collected since construction are skipped, but the
     * listener still runs.
     */
    protected void applyBitmaps(final Bitmap[] bitmaps) {
        if (imageViewRef != null) {
            ImageView strongImageView = (ImageView) imageViewRef.get();
            if (strongImageView != null) {
                strongImageView.setImageBitmap(bitmaps[0]);
            }
        }

        if (customViewRef != null) {
            b strongCustomView = (b) customViewRef.get();
            if (strongCustomView != null) {
                strongCustomView.a(bitmaps[0], bitmaps[1]);
            }
        }

        if (viewGroupRef != null && viewGroupRef.get() != null) {
            v.a(
                (View) viewGroupRef.get(),
                new BitmapDrawable(((Context) contextRef.get()).getResources(), bitmaps[1]));
        }

        if (this.listener != null) {
            this.listener.a();
        }
    }

    protected Bitmap[] downloadBitmaps(final String... urls) {
        final String url = urls[0];
        Bitmap bitmap = null;
        Bitmap blurredBitmap = null;

        // With the context gone, the method returns two nulls without loading anything, and
        // applyBitmaps still receives them.
        final Context context = (Context) contextRef.get();
        if (context == null) {
            return new Bitmap[] {
                null,
                null
            };
        }

        try {
            bitmap = com.facebook.ads.internal.d.c.a(context).a(url, width, height);

            boolean doBlur = customViewRef != null && customViewRef.get() != null;
            doBlur = doBlur || viewGroupRef != null && viewGroupRef.get() != null;

            if (doBlur && bitmap != null) {
                // Falls back to the original bitmap when blurring fails
                blurredBitmap = bitmap;
                if (!skipTransform) {
                    // With cornerRadius 0, a bitmap 400 pixels wide gives round(400 / 40) = 10,
                    // and one 1080 pixels wide gives 27. A non-zero cornerRadius is used as is.
                    final int radius = cornerRadius != 0 ? cornerRadius : Math.round(bitmap.getWidth() / 40f);
                    final com.facebook.ads.internal.q.b.e blurrer = new com.facebook.ads.internal.q.b.e(bitmap);
                    blurrer.a(radius);
                    blurredBitmap = blurrer.a();
                }
            }
        } catch (Throwable t) {
            Log.e(logTag, "Error downloading image: " + url, t);
            com.facebook.ads.internal.j.b.a(
                com.facebook.ads.internal.j.a.a(t, null));
        }

        return new Bitmap[] {
            bitmap,
            blurredBitmap
        };
    }

    @Override
    protected Bitmap[] doInBackground(final String... strings) {
        return this.downloadBitmaps(strings);
    }
}
