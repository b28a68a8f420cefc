// Stand-in for the old Google Analytics tracker (analytics is not rebuilt): one shared tracker that
// sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void setAnonymizeIp(boolean anonymizeIp) {
	}

	public void stopSession() {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	/** Nothing is sent, so no dispatch starts. */
	public boolean dispatch() {
		return false;
	}
}
