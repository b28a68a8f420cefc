package net.dravedex.android.newshog.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Class to keep CPU and set WiFi in full mode  
 * While data transfer is in progress
 * 
 */
public class AlarmAlertWakeLock {
	
	private static PowerManager.WakeLock sCpuWakeLock;
    private static WifiManager.WifiLock sWifiWakeLock;
    
    private static int wifiPolicy = 0;
    
    public static void acquireCPUWakeLock(Context context) {
        // Only one CPU lock exists at a time; a second acquire while held does nothing, so one
        // release undoes any number of acquires.
        if (sCpuWakeLock == null) {
            
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            sCpuWakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "newshogWakeLock");
            sCpuWakeLock.acquire();
        }
    }
    
    public static void acquireWiFiWakeLock(Context context, ContentResolver contRes) {
    	
		if (!Utilities.isJellyBeanOrUp() && sWifiWakeLock == null) {

			// Reads the current policy first so release can restore it; it must run before the
			// putInt below overwrites it. While the lock is held the saved policy stays.
			getWifiSleepPolicy(contRes);
			Settings.System.putInt(contRes, "wifi_sleep_policy", Settings.System.WIFI_SLEEP_POLICY_NEVER);

		}

    	// Repeat calls reuse the held WiFi lock.
    	if (sWifiWakeLock == null) {
    		
    		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    		sWifiWakeLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
    				"newshogWifiLock");
    		sWifiWakeLock.acquire();

    	}
    }

    public static void releaseCPUWakeLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
    
    public static void releaseWifiWakeLock(ContentResolver contRes) {
        if (sWifiWakeLock != null) {
            sWifiWakeLock.release();
            sWifiWakeLock = null;
        }
        
		// Restores the policy saved by getWifiSleepPolicy, or 0 if it was never read or missing.
		if (!Utilities.isJellyBeanOrUp()) {

			Settings.System.putInt(contRes, "wifi_sleep_policy", wifiPolicy);

		}
    }
    
    public static void getWifiSleepPolicy(ContentResolver contRes) {
        
		try {

			wifiPolicy = Settings.System.getInt(contRes, "wifi_sleep_policy");

		} catch (Settings.SettingNotFoundException e) {

			// Falls back to 0 when the setting does not exist, so release writes 0 back.
			wifiPolicy = 0;
			e.printStackTrace();
		}

	}
}
