/*
 * Handles actions fired from the article notification. Every start cancels the RSSReaderService
 * notification and then, depending on boolean extras, shares or saves the article whose id came in
 * the intent. The id is stored in notificationArticleID, which saveNotificationArticle uses at
 * once on the calling thread and ShareArticleTask reads later on a background thread. Sharing
 * looks the article up through RSSReaderProvider and opens a system chooser with its title, feed
 * name and link.
 */
package net.dravedex.android.newshog.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.IBinder;

import net.dravedex.android.newshog.ArticleViewActivity;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.util.NotificationManagerOreo;
import net.dravedex.android.newshog.util.Utilities;

public class WearNotificationService extends Service {
    /**
     * Intent extra keys: two boolean flags that choose the action, and the long article id.
     */
    public static String ISSHAREFROMNOTIF = "ISSHAREFROMNOTIF";
    public static String ISSAVEFROMNOTIF = "ISSAVEFROMNOTIF";
    public static String NOTIFICATIONARTICLEID = "NOTIFICATIONARTICLEID";
    ContentResolver cr;
    NotificationManagerOreo notificationManager;
    /**
     * Written by onStartCommand and read by both actions; ShareArticleTask reads it when it runs,
     * not when it is started.
     */
    private long notificationArticleID = 0;
    private ShareArticleTask shareArticleTask = null;

    @Override
    public void onCreate() {
        notificationManager = new NotificationManagerOreo(getApplication());
        cr = getContentResolver();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationManager.cancel(RSSReaderService.NOTIFICATION_ID);
        if (intent != null) {
            // Share is checked first, so an intent with both flags only shares; with neither flag,
            // only the notification is cancelled.
            if (intent.getBooleanExtra(ISSHAREFROMNOTIF, false)) {
                // A missing id extra reads as 0.
                notificationArticleID = intent.getLongExtra(NOTIFICATIONARTICLEID, 0);
                shareNotificationArticle();
            } else if (intent.getBooleanExtra(ISSAVEFROMNOTIF, false)) {
                notificationArticleID = intent.getLongExtra(NOTIFICATIONARTICLEID, 0);
                saveNotificationArticle();
            }
        }
        // The share goes on in its own task, so the service stops once the action is handed off.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    public void saveNotificationArticle() {
        // mark the notified article as saved
        ContentValues values = new ContentValues();
        values.put("isSaved", 1);
        // sqlEscapeString quotes and escapes the id's text form before it goes into the where
        // clause.
        String where1 = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(notificationArticleID));
        WearNotificationService.this.cr.update(RSSReaderProvider.CONTENT_URI, values, where1, null);
    }

    @SuppressLint("NewApi")
    public void shareNotificationArticle() {
        // A share request is ignored while an earlier share task has not FINISHED.
        if (shareArticleTask == null || shareArticleTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            shareArticleTask = new ShareArticleTask();
            if (Utilities.isHoneyCombOrUp())
                shareArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            else
                shareArticleTask.execute((Void[]) null);
        }
    }

    private class ShareArticleTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String currFeedName = null;
            String currArticleTitle = null;
            String currArticleURL = null;
            String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(notificationArticleID));
            Cursor cc = WearNotificationService.this.cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);
            // With no matching row the three fields stay null, and string concatenation then
            // writes the word null into the subject and text.
            if (cc.moveToFirst()) {
                currFeedName = cc.getString(RSSReaderProvider.FEEDNAME_COLUMN);
                currArticleTitle = cc.getString(RSSReaderProvider.TITLE_COLUMN);
                currArticleURL = cc.getString(RSSReaderProvider.URL_COLUMN);
            }
            cc.close();
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, currArticleTitle + " - " + currFeedName); //Shown as subject in the app list
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currArticleTitle + " - " + currFeedName + "\n" + ArticleViewActivity.CreateUrl(currArticleURL)
                    + "\nshared via www.feedreader.example");
            final Intent chooserIntent = Intent.createChooser(shareIntent, "Send to:");
            // The chooser is started from the application context, not from an Activity, so it
            // needs FLAG_ACTIVITY_NEW_TASK.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!isCancelled()) {
                getApplication().startActivity(chooserIntent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }
}
