/*
 * Builds notifications through one fluent Builder that delegates each call to the platform
 * Notification.Builder on Oreo and up or to NotificationCompat.Builder below. The constructor
 * picks the delegate and, on Oreo, first registers the app's notification channel; every setter
 * repeats the same version check so it reaches only the delegate that was created, and returns the
 * builder for chaining.
 */
package net.dravedex.android.newshog.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

public class NotificationOreo {

	@SuppressLint("NewApi")
	public static class Builder {

		Notification.Builder notificationBuilderNew;
		NotificationCompat.Builder notificationBuilderOld;
		
		public Builder(Context context) {

			if (Utilities.isOreoOrUp()) {

				// On Oreo a notification needs a channel, so one is created at default importance
				// with its sound cleared and registered before the builder is bound to its ID;
				// each new Builder registers it again under the same ID.
				String NOTIFICATION_CHANNEL_ID = "net.dravedex.android.newshog";
				CharSequence name = "NewsHog";
				String description = "Notifications";
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				
				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
				// .IMPORTANCE_LOW Doesn't make sound/vibrate

				channel.setSound(null, null);
				channel.setDescription(description);

				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
				
				notificationBuilderNew = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);

			} else {
				
				// Below Oreo no channel exists and the compat builder takes only the context.
				notificationBuilderOld = new NotificationCompat.Builder(context);
			}

		}

		/**
		 * Returns the notification from whichever delegate the constructor created.
		 */
		public Notification build() {

			if (Utilities.isOreoOrUp()) {
				
				return notificationBuilderNew.build();
				
			} else {
				
				return notificationBuilderOld.build();
			}

		}

		public Builder setWhen(long when) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.setWhen(when);

			} else {
				
				notificationBuilderOld.setWhen(when);
			}

			return this;
		}

		public Builder setSmallIcon(int icon) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.setSmallIcon(icon);

			} else {
				
				notificationBuilderOld.setSmallIcon(icon);
			}

			return this;
		}
		
		public Builder setLargeIcon(Bitmap icon) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.setLargeIcon(icon);

			} else {
				
				notificationBuilderOld.setLargeIcon(icon);
			}

			return this;
		}

		public Builder setContentTitle(CharSequence title) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.setContentTitle(title);

			} else {
				
				notificationBuilderOld.setContentTitle(title);
			}

			return this;
		}

		public Builder setContentText(CharSequence text) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.setContentText(text);

			} else {
				
				notificationBuilderOld.setContentText(text);
			}

			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.setContentIntent(intent);

			} else {
				
				notificationBuilderOld.setContentIntent(intent);
			}

			return this;
		}

		/**
		 * An ongoing notification cannot be swiped away, while auto-cancel below removes the
		 * notification once its content intent is tapped.
		 */
		public Builder setOngoing(boolean ongoing) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.setOngoing(ongoing);

			} else {
				
				notificationBuilderOld.setOngoing(ongoing);
			}

			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.setAutoCancel(autoCancel);

			} else {
				
				notificationBuilderOld.setAutoCancel(autoCancel);
			}

			return this;
		}

		/**
		 * Adds a button with the given icon, label and intent to whichever delegate is in use.
		 */
		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {

			if (Utilities.isOreoOrUp()) {
				
				notificationBuilderNew.addAction(icon, title, intent);

			} else {
				
				notificationBuilderOld.addAction(icon, title, intent);
			}

			return this;
		}
	}

}
