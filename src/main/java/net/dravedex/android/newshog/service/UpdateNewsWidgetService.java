/*
 * Refreshes home-screen news widgets: each start command collects widget ids, either the full set
 * from a system widget update or the single id sent by a widget's refresh button, and hands them
 * to a background task. The task picks random unread, unliked articles that have images and
 * downloads each article's picture. It then pushes one article per widget through
 * AppWidgetManager. Each widget gets two pending intents: tapping the image opens RssActivity with
 * the article id plus spare ids, and the refresh button sends a broadcast tagged with that
 * widget's id. Only one task runs at a time; requests made while it runs are dropped.
 */
package net.dravedex.android.newshog.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.RssActivity;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.util.NotificationOreo;
import net.dravedex.android.newshog.util.Utilities;

public class UpdateNewsWidgetService extends Service {
    /**
     * Id of the foreground notification shown while the service runs on Oreo and later.
     */
    public static final int NOTIFICATION_ID_WIDGET = 99;
    public static final String ACTION_REFRESH_NEWS_WIDGET = "net.dravedex.android.newshog.ACTION_REFRESH_NEWS_WIDGET";
    public static final String EXTRA_NEWS_WIDGET_ID = "net.dravedex.android.newshog.EXTRA_NEWS_WIDGET_ID";
    public static final String IS_CALLED_FROM_WIDGET = "net.dravedex.android.newshog.IS_CALLED_FROM_WIDGET";
    public static final String WIDGET_ARTICLE_IDS = "net.dravedex.android.newshog.WIDGET_ARTICLE_IDS";
    /**
     * Holds the last started task so updateNewsWidgets can tell whether one is still pending or
     * running.
     */
    private UpdateWidgetTask updateWidgetTask = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Oreo and later the service has to run in the foreground
        if (Utilities.isOreoOrUp()) {
            startForeground(NOTIFICATION_ID_WIDGET,
                    new NotificationOreo.Builder(getApplication())
                            .setContentTitle("NewsHog: Refreshing Article...")
                            .setOngoing(true)
                            .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A system update brings the whole id array; the refresh action brings one id, read as 0
        // when the extra is absent.
        if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            updateNewsWidgets(appWidgetIds);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_NEWS_WIDGET)) {
            int[] appWidgetIds = {intent.getIntExtra(EXTRA_NEWS_WIDGET_ID, 0)};
            updateNewsWidgets(appWidgetIds);
        }
        // The service stops straight away while the update carries on in the AsyncTask's
        // background thread, since nothing here cancels the task.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint("NewApi")
    public void updateNewsWidgets(int[] appWidgetIds) {
        // A new task starts only when none exists or the last one has FINISHED; ids passed while a
        // task is pending or running are discarded, not queued.
        if (updateWidgetTask == null || updateWidgetTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            updateWidgetTask = new UpdateWidgetTask();
            // From Honeycomb on, the thread pool executor lets this task run alongside other
            // AsyncTasks instead of waiting in the default serial queue.
            if (Utilities.isHoneyCombOrUp())
                updateWidgetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appWidgetIds);
            else
                updateWidgetTask.execute(appWidgetIds);
        }
    }

    /**
     * Takes the widget id array as its single varargs parameter, so appWidgetIds[0] is that array,
     * and returns nothing.
     */
    private class UpdateWidgetTask extends AsyncTask<int[], Void, Void> {

        @Override
        protected Void doInBackground(int[]... appWidgetIds) {

            WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
            @SuppressWarnings("ConstantConditions") DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // The shorter screen side is passed as both the target width and height when decoding,
            // so the result does not depend on orientation.
            int screenWidth = Math.min(dm.widthPixels, dm.heightPixels);

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            final int nWidgets = appWidgetIds[0].length;
            // Twenty rows beyond one per widget are fetched; the surplus becomes the spare ids
            // sent to RssActivity.
            final int widgetArticleCount = nWidgets + 20;

            final ContentResolver cr = getContentResolver();
            final String where = "hasImage = 1 AND isRead = 0 AND isLiked = 0";
            // The sort argument also carries the limit, so the provider returns at most nWidgets +
            // 20 rows in random order; for example, 3 widgets ask for up to 23 rows.
            final Cursor cc = cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, "RANDOM() LIMIT " + String.valueOf(widgetArticleCount));
            if (cc != null) {
                RemoteViews remoteViews;
                Intent articleIntent;
                PendingIntent pendingArticleIntent;
                Intent refreshIntent;
                PendingIntent pendingRefreshIntent;
                long[] extraArticleIds = new long[1];
                // Extra ids are gathered only when the query returned at least one row per widget;
                // otherwise the one slot holds each widget's own article.
                // For example, 2 widgets and 22 rows give an array of 21 slots.
                if ((cc.getCount() - nWidgets) >= 0) {
                    extraArticleIds = new long[(cc.getCount() - nWidgets) + 1];
                    // Starting at nWidgets - 2 and stepping before each read fills the slots from
                    // row nWidgets - 1 onward. With 2 widgets, slots 1 to 20 hold rows 2 to 21,
                    // the ones no widget shows, and slot 0 is overwritten for each widget below.
                    // With one widget this position is -1, before the first row.
                    cc.moveToPosition(nWidgets - 2);
                    for (int i = 0; i < extraArticleIds.length; i++) {
                        cc.moveToNext();
                        extraArticleIds[i] = cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN);
                    }
                }
                // Index into the widget id array; cursor row n goes to widget n.
                int widgetCnt = 0;
                if (cc.moveToFirst()) {
                    do {
                        final String currFeedName = cc.getString(RSSReaderProvider.FEEDNAME_COLUMN);
                        final String currArticleTitle = cc.getString(RSSReaderProvider.TITLE_COLUMN);
                        final String currArticlePubDate = cc.getString(RSSReaderProvider.PUBDATE_COLUMN);
                        String currArticleImageLink = cc.getString(RSSReaderProvider.IMAGELINK_COLUMN);
                        final String currArticleImageLinkSecond = cc.getString(RSSReaderProvider.IMAGELNK2_COLUMN);
                        final long currArticleID = cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN);
                        final int currArticleHasImage = cc.getInt(RSSReaderProvider.HASIMAGE_COLUMN);
                        // prefer the second image link when one is stored
                        if (!currArticleImageLinkSecond.equalsIgnoreCase("NOIMAGE")) {
                            currArticleImageLink = currArticleImageLinkSecond;
                        }
                        Bitmap currArticleImage = null;
                        if (currArticleHasImage == 1) {
                            try {
                                URL aURL = new URL(currArticleImageLink);
                                final HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                                // Connecting may wait up to 5000 ms before the resulting exception
                                // ends the task.
                                conn.setConnectTimeout(5000);
                                BufferedInputStream is = null;
                                if (conn != null)
                                    is = new BufferedInputStream(conn.getInputStream());
                                if (is != null) {
                                    currArticleImage = Utilities.decodeSampledBitmapFromStream(is, screenWidth, screenWidth, false);
                                    is.close();
                                }
                            } catch (final Exception e) {
                                // Any failure to fetch or decode an image closes the cursor and
                                // ends the task, so this widget and all later widgets keep their
                                // old content.
                                e.printStackTrace();
                                cc.close();
                                return null;
                            }
                        }
                        // Get the layout for the App Widget
                        remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.newswidgetlayout);
                        remoteViews.setTextViewText(R.id.textFeedName, currFeedName);
                        remoteViews.setTextViewText(R.id.textPubDate, currArticlePubDate);
                        remoteViews.setTextViewText(R.id.textHeadline, currArticleTitle);
                        // Without a bitmap, the image view shows a transparent color instead.
                        if (currArticleImage != null)
                            remoteViews.setBitmap(R.id.imgPostImage, "setImageBitmap", currArticleImage);
                        else
                            remoteViews.setImageViewResource(R.id.imgPostImage, android.R.color.transparent);

                        // clicking on image opens the activity showing article
                        articleIntent = new Intent(getApplicationContext(), RssActivity.class);
                        // Slot 0 is rewritten with this widget's own article just before the array
                        // goes into the intent, so each widget's tap leads with its own article,
                        // followed by the shared spare ids.
                        extraArticleIds[0] = currArticleID;
                        articleIntent.putExtra(IS_CALLED_FROM_WIDGET, true);
                        articleIntent.putExtra(WIDGET_ARTICLE_IDS, extraArticleIds);
                        // CLEAR_TOP with SINGLE_TOP reuses an RssActivity that is already at the
                        // top of its task instead of stacking a new one.
                        articleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The widget id is the request code, so each widget keeps its own pending
                        // intent, and FLAG_UPDATE_CURRENT swaps in fresh extras on every refresh.
                        pendingArticleIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetIds[0][widgetCnt], articleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        remoteViews.setOnClickPendingIntent(R.id.imgPostImage, pendingArticleIntent);

                        refreshIntent = new Intent(getApplicationContext(), NewsWidgetReceiver.class);
                        refreshIntent.setAction(ACTION_REFRESH_NEWS_WIDGET);
                        // The broadcast carries the same action and widget id extra that the
                        // refresh branch of onStartCommand reads.
                        refreshIntent.putExtra(EXTRA_NEWS_WIDGET_ID, appWidgetIds[0][widgetCnt]);

                        pendingRefreshIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetIds[0][widgetCnt], refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(R.id.ibRefresh, pendingRefreshIntent);

                        try {
                            // widgetCnt advances after this update, so the next row targets the
                            // next widget.
                            appWidgetManager.updateAppWidget(appWidgetIds[0][widgetCnt++], remoteViews);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            cc.close();
                            return null;
                        }
                    } while (cc.moveToNext() && widgetCnt < nWidgets);
                }
                cc.close();
            }
            return null;
        }
    }
}
