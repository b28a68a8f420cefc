/*
 * Wraps posting and cancelling notifications, choosing at construction between the platform
 * NotificationManager on Oreo and up and NotificationManagerCompat below, and repeating the same
 * version check on each call so only the field set by the constructor is used.
 */
package net.dravedex.android.newshog.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

@SuppressLint("NewApi")
public class NotificationManagerOreo {
	
	NotificationManager notificationManagerNew;
	NotificationManagerCompat notificationManagerOld;

	public NotificationManagerOreo(Context context) {

		if (Utilities.isOreoOrUp()) {
			
			notificationManagerNew = context.getSystemService(NotificationManager.class);
			
		} else{
			
			notificationManagerOld = NotificationManagerCompat.from(context);
			
		} 
		
	}
	
	public void cancel(int id) {
		
		if (Utilities.isOreoOrUp()) {
			
			notificationManagerNew.cancel(id);

		} else {
			
			notificationManagerOld.cancel(id);
		}
	}

	public void notify(int id, Notification notification) {
		
		if (Utilities.isOreoOrUp()) {
			
			notificationManagerNew.notify(id, notification);

		} else {
			
			notificationManagerOld.notify(id, notification);
		}
	}
	
}
