/*
 * Dispatches four broadcast actions, matched without regard to case. The two alarm actions acquire
 * a CPU wake lock and start a service, as a foreground service from Oreo on. After boot it starts
 * the screen-on service if lock screen bypass is enabled and arms the repeating refresh alarm
 * again, since alarms do not survive a reboot. A Play Store install referrer that carries a
 * referrer extra goes to the analytics receiver and to the referrer check service.
 */
package net.dravedex.android.newshog.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.AnalyticsReceiver;

import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.util.AlarmAlertWakeLock;
import net.dravedex.android.newshog.util.Utilities;

public class RSSReaderAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_REFRESH_ARTICLES_ALARM 
		= "net.dravedex.android.newshog.ACTION_REFRESH_ARTCILES_ALARM";
	public static final String ACTION_TEXTTOSPEECH_WAKE_ALARM 
		= "net.dravedex.android.newshog.ACTION_TEXTTOSPEECH_WAKE_ALARM";
	
	/**
	 * One instance is created with the class and shared by every referrer broadcast this receiver
	 * forwards.
	 */
	private static AnalyticsReceiver googleAnalyticsReceiver = new AnalyticsReceiver();
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
	
		if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_ARTICLES_ALARM)) {
			AlarmAlertWakeLock.acquireCPUWakeLock(context);
			Intent startIntent = new Intent(context, RSSReaderService.class);
			// Set only on this path, so the refresh service can tell an alarm start from other
			// starts.
			startIntent.putExtra("ISCALLEDFROMALARM", true);
			if (Utilities.isOreoOrUp())
				context.startForegroundService(startIntent);
			else context.startService(startIntent);
		}
	    else if(intent.getAction().equalsIgnoreCase(ACTION_TEXTTOSPEECH_WAKE_ALARM)){
	    	AlarmAlertWakeLock.acquireCPUWakeLock(context);	    	
	    	// A separate private preferences file, not the default one; with no saved ALARMCHANNEL
	    	// the service is given "top news".
	    	SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			Intent startIntent = new Intent(context, RSSTextToSpeechService.class);
			startIntent.putExtra("CHANNELNAME", sfMiscPrefs.getString("ALARMCHANNEL", "top news"));
			if (Utilities.isOreoOrUp())
				context.startForegroundService(startIntent);
			else context.startService(startIntent);
		}	    	
	    else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) { 
    		SharedPreferences sharedPrefs = PreferenceManager.
    				getDefaultSharedPreferences(context);
    		
    		// Defaults to false, so the screen-on service starts at boot only when the user has
    		// enabled bypass.
    		boolean lockScreenBypass = sharedPrefs.
    				getBoolean(context.getResources().
    				getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false);    		
    		if (lockScreenBypass) {
    			// At boot the app is in the background, so from Oreo on only a foreground service
    			// may be started, as for the alarms above.
    			if (Utilities.isOreoOrUp())
    				context.startForegroundService(new Intent(context, RSSActivityScreenOnService.class));
    			else context.startService(new Intent(context, RSSActivityScreenOnService.class));
    		}
	    	
    		// Defaults to true, so unless auto update was turned off the refresh alarm is armed
    		// again on every boot.
    		boolean autoUpdate = sharedPrefs.getBoolean(
    				context.getResources().getString(R.string.PREF_ENABLE_AUTO_UPDATE), 
    				true);
		    if (autoUpdate) {
				// Get the AlarmManager service
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				
				// Counts time since boot, including sleep, and wakes the device when the alarm
				// fires.
				int alarmType  = AlarmManager.ELAPSED_REALTIME_WAKEUP;
				String freq = sharedPrefs.getString(
					      context.getResources().getString(R.string.PREF_UPDATE_FREQ), "6");
					  // Whole hours held as a string; with the default "6" the interval is
					  // 6*60*60*1000 = 21,600,000 ms, so the first refresh comes six hours after
					  // boot and then every six hours.
					  int updateFreq = Integer.valueOf(freq);		          
				long timeToRefresh = SystemClock.elapsedRealtime() + updateFreq*60*60 * 1000;	
					  
				// Create an Intent to broadcast to the AlarmManager
				Intent intentToFire = new Intent(ACTION_REFRESH_ARTICLES_ALARM);
				// Request code 0 and the same action give an equal PendingIntent each time, so
				// setRepeating replaces any earlier alarm instead of adding a second one.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);

				am.setRepeating(alarmType, timeToRefresh, 
						updateFreq*60*60 * 1000, alarmIntent);
		    }
		    
	     }
	    else if (intent.getAction().equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")){
			String referrer = intent.getStringExtra("referrer");
			// The referrer broadcast is only handed on to analytics and the referrer check when it
			// carries a referrer extra.
			if(referrer != null){
				googleAnalyticsReceiver.onReceive(context, intent);
				context.startService(new Intent(context, CheckInstallReferrerService.class)
						.putExtra(CheckInstallReferrerService.REFERRER, referrer));
			}
		
	    }	    
	}
}
