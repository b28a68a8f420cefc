/*
 * Keeps one shared Google Analytics session open while any counted activity is active: the first
 * increment starts it with the key from resources and anonymized IPs, and the decrement that
 * brings the count to zero stops it.
 */
package net.dravedex.android.newshog.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.dravedex.android.newshog.R;

public class GASessionManager {

    private static int activityCount = 0;
    private static GoogleAnalyticsTracker gaTracker = null;

    public GASessionManager(){
    	
         //no-op
    }

    public static void setGATracker(Context appContext) {
    	
        gaTracker = GoogleAnalyticsTracker.getInstance();
    }
    
    public static void incrementActivityCount(Context context) {
    	
        if (activityCount == 0) {
        	
            gaTracker = GoogleAnalyticsTracker.getInstance();
            gaTracker.startNewSession(context.getResources().getString(R.string.GoogleAnalyticsAPIKey), context);
            gaTracker.setAnonymizeIp(true); //Anonymize IP
        }

        activityCount++;
    }

    public static void decrementActivityCount() {
    	
        // Clamped so surplus decrements never push the count below zero.
        activityCount = Math.max(activityCount - 1, 0);
        
        if (activityCount == 0) {
        	
            gaTracker.stopSession();
        }
    }

    public static GoogleAnalyticsTracker getInstance()  //Returns the shared GoogleAnalytics tracker
	{
		return gaTracker;
	}
}
