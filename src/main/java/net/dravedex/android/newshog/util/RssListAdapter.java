/*
 * Adapts a list of Article objects into row views for a plain list, a uniform grid, a staggered
 * grid or an AV list, choosing a layout by mode and device scaling and filling it through a
 * ViewHolder stored as the view's tag. Images come from a byte-sized LruCache or, on a miss, from
 * a BitmapWorkerTask that either reads a stored JPEG or downloads a native ad image. An
 * AsyncDrawable set in the ImageView points back to its task, so stale loads are cancelled or
 * dropped. Articles without images get one of the tiling patterns loaded at construction. In
 * staggered-grid mode, random column spans per position drive both the view type and the inflated
 * layout.
 */
package net.dravedex.android.newshog.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v4.widget.StaggeredGridView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravedex.android.newshog.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RssListAdapter extends ArrayAdapter<Article> {


    /**
     * View type for ordinary rows and for every AV-list row; staggered-grid rows use their span (1
     * or 2) as type, and native ads use the last type.
     */
    private static final int TYPE_ITEM = 0;

    /**
     * Caches the child views found once per inflated row, so recycled rows skip findViewById;
     * native-ad rows fill the ad fields, other rows fill summary, read and liked marks, so the
     * unused fields stay null for that row kind.
     */
    public static class ViewHolder {
        View vGradDivider;
        View vShadowBottom;
        ImageView imgArticleImage;
        TextView textFeedNameView;
        TextView textPubDateView;
        TextView textHeadlineView;
        TextView textSummaryView;
        TextView textAdSocialContext;
        TextView textPromo;
        Button bAdCallToAction;
        RatingBar rbAdStarRating;
        ImageView imgIsRead;
        ImageView imgIsLiked;
    }

    /**
     * Set from getContext only when getView inflates a new row; loadBitmap and BitmapWorkerTask
     * read its resources and storage directory, so they rely on a getView inflation having
     * happened first.
     */
    Activity activity = null;

    /**
     * Keyed by article id and sized in bytes through sizeOf, so eviction follows bitmap memory
     * rather than entry count.
     */
    private LruCache<Long, Bitmap> mMemoryCache;
    private boolean mIsAVList = false;
    /**
     * Up to ten tiling drawables loaded in the constructor, indexed by article id modulo 10 for
     * rows with no image.
     */
    private ArrayList<BitmapDrawable> imgPattrns = new ArrayList<BitmapDrawable>();
    /**
     * Number of columns the staggered grid spreads spans across.
     */
    private int mColCount = 3;
    /**
     * Columns still free in the row being filled while spans are assigned; reset to mColCount
     * whenever a row is full.
     */
    private int remCols = mColCount;
    /**
     * Largest span a position may get; random spans fall in 1..maxColSpan.
     */
    private int maxColSpan = 2;
    /**
     * Number of positions, counted from 0, that receive a precomputed span.
     */
    private int maxItemLoad = 100;
    /**
     * Maps position to span; only the maxLoad/cols constructor creates it, so resetColSpans and
     * staggered-grid lookups need an adapter built that way.
     */
    private Map<Integer, Integer> posColSpanMap;
    /**
     * Span-based view types (1 and 2) counted on top of TYPE_ITEM in staggered-grid mode.
     */
    private int sGridViewTypes = 2;
    /**
     * Value from Utilities.getNativeAdEnb, added to the view type count to make room for the
     * native ad type.
     */
    private int isNativeAdEnb = 0;

    /**
     * Builds the image cache from the device memory class and loads the tiling patterns from
     * assets; the AV-list flag and the span map are left unset here.
     */
    public RssListAdapter(Activity activity, ArrayList<Article> FeedList) {
        super(activity, 0, FeedList);

        // The memory class is the per-app heap limit in megabytes, so a value of 64 gives 1024 *
        // 1024 * 64 / 8 = 8388608 bytes of cache.
        final int memClass = ((ActivityManager) activity.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;

        mMemoryCache = new LruCache<Long, Bitmap>(cacheSize) {
            // Counts each bitmap as row bytes times height; a 100x100 ARGB_8888 image has 400
            // bytes per row, so it weighs 40000.
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        // get tiling patterns
        imgPattrns.clear();
        // Reads pattrn0.png to pattrn9.png from assets; a file that fails to open is logged and
        // skipped, which leaves fewer than ten entries.
        for (int ind = 0; ind < 10; ind++) {
            String patternFile = "pattrns/pattrn" + String.valueOf(ind) + ".png";
            try {
                InputStream patternStream = activity.getResources().getAssets().open(patternFile);
                Bitmap bit = BitmapFactory.decodeStream(patternStream);
                patternStream.close();
                BitmapDrawable bmd = new BitmapDrawable(bit);
                // Repeating in both directions tiles the small pattern across the whole image view
                // instead of stretching one copy.
                bmd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                imgPattrns.add(bmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Kept for getViewTypeCount, which adds it to the type count.
        isNativeAdEnb = Utilities.getNativeAdEnb(activity);

    }

    /**
     * Same setup, but marks the adapter as an AV list, which forces a single view type and the AV
     * layouts.
     */
    public RssListAdapter(Activity activity, ArrayList<Article> FeedList, boolean isAVList) {
        this(activity, FeedList);
        mIsAVList = isAVList;
        isNativeAdEnb = Utilities.getNativeAdEnb(activity);
    }

    /**
     * random column splitting
     * assuming column count is more than maxColSpan
     * @param maxLoad
     * @param cols
     */
    public RssListAdapter(Activity activity, ArrayList<Article> FeedList, int maxLoad, int cols) {
        // Precomputes random spans for positions 0 to maxLoad - 1, so the staggered grid packs
        // each row exactly.
        this(activity, FeedList);
        mColCount = cols;
        maxItemLoad = maxLoad;
        remCols = mColCount;
        posColSpanMap = new HashMap<Integer, Integer>();

        // Each span is a random 1 or 2 capped by the free columns, so a row never overflows; with
        // 3 columns, draws of 2 then 2 give spans 2 and 1, after which remCols hits 0 and the next
        // row starts again with 3.
        for (int pos = 0; pos < maxItemLoad; pos++) {
            int colSpan = Math.min(remCols,
                    (int) (maxColSpan * Math.random()) + 1);
            remCols -= colSpan;
            posColSpanMap.put(pos, colSpan);
            if (remCols == 0)
                remCols = mColCount;
        }

        isNativeAdEnb = Utilities.getNativeAdEnb(activity);

    }

    /**
     * Reset columnSpans for staggered grid
     * @param cols
     */
    public void resetColSpans(int cols) {
        // Redraws every span for a new column count using the same row-packing rule as the
        // constructor; posColSpanMap must already exist, so only adapters built with maxLoad and
        // cols can call this.
        mColCount = cols;
        remCols = mColCount;
        posColSpanMap.clear();

        for (int pos = 0; pos < maxItemLoad; pos++) {
            int colSpan = Math.min(remCols,
                    (int) (maxColSpan * Math.random()) + 1);
            remCols -= colSpan;
            posColSpanMap.put(pos, colSpan);
            if (remCols == 0)
                remCols = mColCount;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mIsAVList)
            return TYPE_ITEM;
        else {
            Article art = getItem(position);
            if (art.getIsNativeAd())
                return getViewTypeCount() - 1;
            else if (Utilities.getIsSGridLayout() && posColSpanMap.containsKey(position)) {
                return posColSpanMap.get(position);
            } else {
                return TYPE_ITEM;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns: in staggered-grid mode types 0, 1 and 2
        // plus the native ad type, and in other modes the base count plus the native ad type.
        if (mIsAVList) {
            return super.getViewTypeCount();
        } else if (Utilities.getIsSGridLayout()) {
            return sGridViewTypes + 1 + isNativeAdEnb;
        } else
            return super.getViewTypeCount() + isNativeAdEnb;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Article currArticle;

        // If the item lookup throws, the exception is logged and the recycled view is handed back
        // unchanged.
        try {
            currArticle = getItem(position);
        } catch (Exception e) {
            e.printStackTrace();
            return convertView;
        }

        ViewHolder holder;

        if (convertView == null) {
            // Stored for loadBitmap and the worker task, which have no other route to the
            // activity.
            activity = (Activity) getContext();
            LayoutInflater inflater = activity
                    .getLayoutInflater();

            // AV lists use their own layouts regardless of the grid settings, chosen only by
            // Utilities.getScalingOrSpecialDevice.
            if (mIsAVList) {
                if (Utilities.getScalingOrSpecialDevice()) {
                    convertView = inflater.inflate(
                            R.layout.avlistlayout_ks, parent, false);
                } else {
                    convertView = inflater.inflate(
                            R.layout.avlistlayout_as, parent, false);
                }
            } else {

                // Native ads get an ad layout in every non-AV mode, matching the separate view
                // type from getItemViewType.
                if (currArticle.getIsNativeAd() == true) {
                    if (Utilities.getScalingOrSpecialDevice()) {
                        convertView = inflater.inflate(R.layout.nativeadlayout_k, parent, false);
                    } else {
                        convertView = inflater.inflate(R.layout.nativeadlayout_a, parent, false);
                    }
                } else {
                    // The uniform grid picks among four layouts by device scaling and the
                    // large-image setting.
                    if (Utilities.getIsGridLayout()) {
                        if (Utilities.getScalingOrSpecialDevice()) {
                            if (Utilities.getIsLargeImage()) {
                                convertView = inflater.inflate(
                                        R.layout.gridlayout_xl, parent, false);
                            } else {
                                convertView = inflater.inflate(
                                        R.layout.gridlayout_xs, parent, false);
                            }
                        } else {
                            if (Utilities.getIsLargeImage()) {
                                convertView = inflater.inflate(
                                        R.layout.gridlayout_ml, parent, false);
                            } else {
                                convertView = inflater.inflate(
                                        R.layout.gridlayout_ms, parent, false);
                            }
                        }

                    } else if (Utilities.getIsSGridLayout()) {

                        // Positions beyond the precomputed map are recorded with span 1 and get
                        // the single-column layout.
                        int colspan = 1;
                        if (posColSpanMap.containsKey(position)) {
                            colspan = posColSpanMap.get(position);

                        } else {

                            posColSpanMap.put(position, 1);
                        }

                        if (Utilities.getScalingOrSpecialDevice()) {

                            // Span 2 gets the double-width layout; span 1 and any other value get
                            // the single-width one. The StaggeredGridView layout params carry
                            // span, view type and position, so the grid places and recycles the
                            // cell by its span.
                            switch (colspan) {
                                case 1:
                                    convertView = inflater.inflate(
                                            R.layout.sgridlayout1_x, parent, false);
                                    StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(
                                            convertView.getLayoutParams());
                                    lp.span = 1;
                                    lp.viewType = 1;
                                    lp.position = position;
                                    convertView.setLayoutParams(lp);
                                    break;

                                case 2:
                                    convertView = inflater.inflate(
                                            R.layout.sgridlayout2_x, parent, false);
                                    lp = new StaggeredGridView.LayoutParams(
                                            convertView.getLayoutParams());
                                    lp.span = colspan;
                                    lp.viewType = colspan;
                                    lp.position = position;
                                    convertView.setLayoutParams(lp);
                                    break;

                                default:
                                    convertView = inflater.inflate(
                                            R.layout.sgridlayout1_x, parent, false);
                                    lp = new StaggeredGridView.LayoutParams(
                                            convertView.getLayoutParams());
                                    lp.span = 1;
                                    lp.viewType = 1;
                                    lp.position = position;
                                    convertView.setLayoutParams(lp);
                                    break;
                            }
                        } else {
                            // Same span choice as above, using the non-scaling layouts.
                            switch (colspan) {
                                case 1:
                                    convertView = inflater.inflate(
                                            R.layout.sgridlayout1_m, parent, false);
                                    StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(
                                            convertView.getLayoutParams());
                                    lp.span = 1;
                                    lp.viewType = 1;
                                    lp.position = position;
                                    convertView.setLayoutParams(lp);
                                    break;

                                case 2:
                                    convertView = inflater.inflate(
                                            R.layout.sgridlayout2_m, parent, false);
                                    lp = new StaggeredGridView.LayoutParams(
                                            convertView.getLayoutParams());
                                    lp.span = colspan;
                                    lp.viewType = colspan;
                                    lp.position = position;
                                    convertView.setLayoutParams(lp);
                                    break;

                                default:
                                    convertView = inflater.inflate(
                                            R.layout.sgridlayout1_m, parent, false);
                                    lp = new StaggeredGridView.LayoutParams(
                                            convertView.getLayoutParams());
                                    lp.span = 1;
                                    lp.viewType = 1;
                                    lp.position = position;
                                    convertView.setLayoutParams(lp);
                                    break;
                            }
                        }
                    } else {
                        // Plain list layouts, chosen by device scaling and the large-image
                        // setting.
                        if (Utilities.getScalingOrSpecialDevice()) {
                            if (Utilities.getIsLargeImage()) {
                                convertView = inflater.inflate(
                                        R.layout.listlayout_kl, parent, false);
                            } else {
                                convertView = inflater.inflate(
                                        R.layout.listlayout_ks, parent, false);
                            }
                        } else {
                            if (Utilities.getIsLargeImage()) {
                                convertView = inflater.inflate(
                                        R.layout.listlayout_al, parent, false);
                            } else {
                                convertView = inflater.inflate(
                                        R.layout.listlayout_as, parent, false);
                            }
                        }
                    }
                }
            }

            // The background comes from the current colour scheme and is set once per inflated
            // row.
            convertView.setBackgroundResource(Utilities.getBackgroundColorScheme());
            holder = new ViewHolder();

            // Ad rows look up only the ad views and leave the summary, read and liked fields null;
            // the binding code below checks getIsNativeAd before touching those.
            if (currArticle.getIsNativeAd() == true) {
                holder.vGradDivider = convertView
                        .findViewById(R.id.firstDivider);
                holder.vShadowBottom = convertView.findViewById(R.id.vShadowBottom);
                holder.textFeedNameView = (TextView) convertView
                        .findViewById(R.id.textFeedName);
                holder.textPubDateView = (TextView) convertView
                        .findViewById(R.id.textPubDate);
                holder.textHeadlineView = (TextView) convertView
                        .findViewById(R.id.textHeadline);
                holder.textAdSocialContext = (TextView) convertView
                        .findViewById(R.id.textNativeAdSocialContext);
                holder.textPromo = (TextView) convertView
                        .findViewById(R.id.textPromo);
                holder.bAdCallToAction = (Button) convertView
                        .findViewById(R.id.bNativeAdCallToAction);
                holder.rbAdStarRating = (RatingBar) convertView
                        .findViewById(R.id.rbNativeAdStarRating);
                holder.imgArticleImage = (ImageView) convertView
                        .findViewById(R.id.imgPostImage);
                convertView.setTag(holder);
                // set bg resource element
                holder.vGradDivider.setBackgroundResource(Utilities.getBGGradDivider());
                // Some layouts have no bottom shadow view, so the shadow is styled only when one
                // is found.
                if (holder.vShadowBottom != null)
                    holder.vShadowBottom.setBackgroundResource(Utilities.getShadowColor());

            } else {
                holder.vGradDivider = convertView
                        .findViewById(R.id.firstDivider);
                holder.vShadowBottom = convertView.findViewById(R.id.vShadowBottom);
                holder.textFeedNameView = (TextView) convertView
                        .findViewById(R.id.textFeedName);
                holder.textPubDateView = (TextView) convertView
                        .findViewById(R.id.textPubDate);
                holder.textHeadlineView = (TextView) convertView
                        .findViewById(R.id.textHeadline);
                holder.textSummaryView = (TextView) convertView
                        .findViewById(R.id.textSummary);
                holder.imgArticleImage = (ImageView) convertView
                        .findViewById(R.id.imgPostImage);
                holder.imgIsRead = (ImageView) convertView
                        .findViewById(R.id.imgIsRead);
                holder.imgIsLiked = (ImageView) convertView
                        .findViewById(R.id.imgIsLiked);
                convertView.setTag(holder);
                // set bg resource element
                holder.vGradDivider.setBackgroundResource(Utilities.getBGGradDivider());
                if (holder.vShadowBottom != null)
                    holder.vShadowBottom.setBackgroundResource(Utilities.getShadowColor());

                // Final locals, so the layout listener can reach these views.
                final ImageView iPI = (ImageView) convertView
                        .findViewById(R.id.imgPostImage);
                final TextView tHV = (TextView) convertView
                        .findViewById(R.id.textHeadline);
                final TextView tSV = (TextView) convertView
                        .findViewById(R.id.textSummary);

                // fit the summary once the views have been laid out
                ViewTreeObserver vto1 = tSV.getViewTreeObserver();
                // Line counts stay zero until the first layout, so the summary limit is applied on
                // the first global layout; the listener then removes itself, so it runs once per
                // inflated row.
                vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver vto2 = tSV.getViewTreeObserver();
                        vto2.removeGlobalOnLayoutListener(this);
                        fitSummaryTextView(tSV, tHV, iPI);
                    }

                });
            }
        } else {
            // A recycled row reuses the holder stored as its tag, which matches the row kind
            // because view types keep ads and articles apart.
            holder = (ViewHolder) convertView.getTag();
        }


        // The read mark is hidden for unread articles and for liked ones, so the liked mark takes
        // its place. Native ads have neither mark.
        if (!currArticle.getIsNativeAd()) {
            if (currArticle.getIsRead() == 0 || currArticle.getIsLiked() == 1) {
                holder.imgIsRead.setVisibility(View.GONE);
            } else {
                holder.imgIsRead.setVisibility(View.VISIBLE);
            }

            if (currArticle.getIsLiked() == 0) {
                holder.imgIsLiked.setVisibility(View.GONE);
            } else {
                holder.imgIsLiked.setVisibility(View.VISIBLE);
            }
        }

        // Rebinding is skipped when the view id already equals this article's id cast to int, the
        // article has an image and the image view is in CENTER_CROP, which is the state left after
        // binding that article's image. Rows without images always rebind. The read and liked
        // marks above are refreshed either way.
        if ((int) currArticle.getArticleId() != convertView.getId()
                || currArticle.getHasImage() != 1
                || holder.imgArticleImage.getScaleType() != ImageView.ScaleType.CENTER_CROP) {
            // The text colour comes from Utilities.getTextColor as a colour string and is parsed
            // on each bind.
            int textColor = Color.parseColor(Utilities.getTextColor());
            holder.textFeedNameView.setTextColor(textColor);
            holder.textPubDateView.setTextColor(textColor);
            holder.textHeadlineView.setTextColor(textColor);
            if (!currArticle.getIsNativeAd())
                holder.textSummaryView.setTextColor(textColor);

            // Image rows crop to fill and load through the cache or a worker task; other rows
            // stretch a tiling pattern, so article id 37 uses pattern 7.
            if (currArticle.getHasImage() == 1) {
                holder.imgArticleImage
                        .setScaleType(ImageView.ScaleType.CENTER_CROP);
                loadBitmap(currArticle, holder.imgArticleImage);
            } else {
                holder.imgArticleImage.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.imgArticleImage.setImageDrawable(imgPattrns
                        .get((int) (currArticle.getArticleId() % 10)));
            }

            holder.textFeedNameView.setText(currArticle.getFeedName());

            // Grid, staggered-grid and AV rows show at most the first 11 characters of the date,
            // so a 29-character date keeps characters 0 to 10, and a null date shows NA. List rows
            // show the full string.
            if (Utilities.getIsGridLayout() || mIsAVList || Utilities.getIsSGridLayout()) {
                String pubDateTemp = currArticle.getPubDate();
                if (pubDateTemp != null)
                    holder.textPubDateView.setText(pubDateTemp.substring(0,
                            Math.min(11, pubDateTemp.length())));
                else
                    holder.textPubDateView.setText("NA");
            } else {
                holder.textPubDateView.setText(currArticle.getPubDate());
            }

            Spanned textHeadline = Html.fromHtml(currArticle
                    .getTitle());
            holder.textHeadlineView.setText(textHeadline);

            // A native ad has no summary view.
            if (!currArticle.getIsNativeAd()) {
                // A recycled row already has line counts, so the summary limit is applied now
                // instead of waiting for a layout pass.
                if (holder.textSummaryView.getLineCount() != 0)
                    fitSummaryTextView(holder.textSummaryView, holder.textHeadlineView, holder.imgArticleImage);

                // Summaries may carry a hasSummary prefix. The split happens at the first
                // semicolon only, so hasSummary;Body;more shows Body;more, while a summary without
                // that prefix is shown whole.
                String summary = currArticle.getSummary();
                String[] tempSummary = summary.split(";", 2);
                if (tempSummary[0].equalsIgnoreCase("hasSummary"))
                    summary = tempSummary[1];

                holder.textSummaryView.setText(summary);
            }

            // Tags the view with the article id, so the check above can recognise a later call for
            // the same article.
            convertView.setId((int) currArticle.getArticleId());
        }

        return convertView;
    }

    /**
     * Try to fit all views in the block. If summary is too long, limit it
     * @param tSV
     * @param tHV
     * @param iPI
     */
    private void fitSummaryTextView(TextView tSV, TextView tHV, ImageView iPI) {

        // Sets a summary line cap by mode. A uniform grid that is not an AV list, with a small or
        // medium image, allows 5 lines after a one-line headline and 4 otherwise, or 12 when the
        // image is hidden. The staggered grid allows 8/7 with large scaling and 9/8 without. The
        // list with large images allows 5/4. AV lists and the remaining cases set no cap.
        if (Utilities.getIsGridLayout() && !mIsAVList) {
            if (Utilities.getIsLargeImage()) {
                // no limit on summary
            } else {
                // medium image and small image -- limit summary so that it
                // fits into the block
                if (iPI.getVisibility() == View.VISIBLE) {
                    // A one-line headline leaves room for one more summary line, hence 5 versus 4.
                    if (tHV.getLineCount() == 1)
                        tSV.setMaxLines(5);
                    else
                        tSV.setMaxLines(4);
                } else
                    tSV.setMaxLines(12);
            }
        } else if (Utilities.getIsSGridLayout() || mIsAVList) {
            // staggered grid -- fit summary into blocks
            if (!mIsAVList) {
                // Large scaling makes each line taller, so one fewer line fits than in the branch
                // below.
                if (Utilities.getIsLargeScaling()) {
                    if (tHV.getLineCount() == 1)
                        tSV.setMaxLines(8);
                    else
                        tSV.setMaxLines(7);
                } else {
                    if (tHV.getLineCount() == 1)
                        tSV.setMaxLines(9);
                    else
                        tSV.setMaxLines(8);
                }
            }
        } else {
            if (Utilities.getIsLargeImage()) {
                if (tHV.getLineCount() == 1)
                    tSV.setMaxLines(5);
                else
                    tSV.setMaxLines(4);
            } else {
                // no limit on summary
            }
        }
    }

    /**
     * Loads bitmap into an image view - taken from the memory cache if
     * present, otherwise loaded by a background task
     *
     * @param currArticle
     * @param imageView
     */
    @SuppressLint("NewApi")
    public void loadBitmap(Article currArticle, ImageView imageView) {
        // Does nothing when the view already has a task for this same article. Otherwise a cached
        // bitmap is shown at once, or a placeholder AsyncDrawable tied to a new task is set before
        // the task starts, so later calls and the task itself can tell which load owns the view.
        if (cancelPotentialWork(currArticle.getArticleId(), imageView)) {
            final Bitmap bitm = getBitmapFromMemCache(currArticle
                    .getArticleId());
            if (bitm != null)
                imageView.setImageBitmap(bitm);
            else {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(
                        activity.getResources(), null, task);
                imageView.setImageDrawable(asyncDrawable);

                // From Honeycomb on, execute runs tasks one at a time, so the thread pool executor
                // is used to load several images in parallel.
                if (Utilities.isHoneyCombOrUp()) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            currArticle);
                } else {
                    task.execute(currArticle);
                }

            }
        }
    }

    /**
     * Placeholder drawable with no bitmap that records which task is loading into its ImageView;
     * the weak reference lets a finished task be collected, after which getBitmapWorkerTask
     * returns null.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            this.bitmapWorkerTaskReference = new WeakReference(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return (BitmapWorkerTask) bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns false when the view's current task is loading the same article id, so no duplicate
     * load starts. A task for a different article is cancelled and true is returned, as it also is
     * when the view has no task. A task that has not yet entered doInBackground still reports
     * articleId 0.
     */
    public static boolean cancelPotentialWork(long data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final long bitmapData = bitmapWorkerTask.articleId;
            // If bitmapWorkerTask is not loading the same article then
            // cancel the former task,
            // so that the new image can be assigned to the view
            if (bitmapData != data) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Finds a task only through an AsyncDrawable currently set on the view; a real bitmap or a
     * null view yields null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    public void addBitmapToMemoryCache(Long key, Bitmap bitmap) {
        // An existing entry is kept, and null bitmaps from failed decodes are never stored, since
        // LruCache rejects null values.
        if (getBitmapFromMemCache(key) == null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(Long key) {
        return mMemoryCache.get(key);
    }

    /**
     * Loads one article's bitmap off the main thread, holding its ImageView weakly so a discarded
     * row can be collected during the load.
     */
    class BitmapWorkerTask extends AsyncTask<Article, Void, Bitmap> {
        private final WeakReference imageViewReference;
        private long articleId = 0;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference(imageView);
        }

        // decode image in background
        @Override
        protected Bitmap doInBackground(Article... params) {
            Bitmap bitmap = null;
            // articleId is assigned here on the worker thread and read by cancelPotentialWork on
            // the main thread.
            articleId = params[0].getArticleId();
            // Native ad images are downloaded from the ad's image link; other articles read
            // <articleId>.jpg from Utilities.getStorageDir.
            if (params[0].getIsNativeAd() == true) {
                // fetch bitmap
                URL ImageUrl;
                try {
                    ImageUrl = new URL(params[0].getImgLink());
                    // connection and socket timeouts
                    final HttpParams httpParameters = new BasicHttpParams();
                    // 15-second connection and read timeouts stop a stalled download from holding
                    // a pool thread indefinitely.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 15000);

                    HttpGet httpgetImage = new HttpGet(ImageUrl.toURI());
                    DefaultHttpClient httpClientImage = new DefaultHttpClient();
                    httpClientImage.setParams(httpParameters);
                    HttpResponse responseImage = httpClientImage
                            .execute(httpgetImage);
                    HttpEntity entityImage = responseImage.getEntity();

                    BufferedInputStream is = new BufferedInputStream(
                            entityImage.getContent());

                    if (is != null) {

                        // The requested size is the screen width by half that width.
                        bitmap = Utilities.decodeSampledBitmapFromStream(is, Utilities.getScreenWidth(),
                                Utilities.getScreenWidth() / 2, true);

                        addBitmapToMemoryCache(articleId, bitmap);
                    }
                } catch (Exception e) {
                    // Any failure in URL parsing, the request or decoding is logged and the task
                    // returns null, leaving the placeholder in place.
                    e.printStackTrace();

                }

            } else {
                File path = Utilities.getStorageDir(activity);
                File imgFile = new File(path, Long.toString(articleId)
                        + ".jpg");

                // decodeFile returns null when the file is missing or unreadable, and that null is
                // not cached.
                bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                addBitmapToMemoryCache(articleId, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = (ImageView) imageViewReference
                        .get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
