// Stand-in for the old Google Analytics install-referrer receiver (analytics is not rebuilt): it
// takes the broadcast and does nothing.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
