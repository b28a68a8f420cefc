/*
 * Lets a shake of the device open RssActivity while the screen is on but before the user unlocks.
 * A receiver registered in onCreate turns the accelerometer listener on at screen-on and off at
 * screen-off or unlock, and a handler also drops it five minutes after screen-on. The listener
 * turns each reading into acceleration beyond gravity. Past the threshold read from preferences in
 * onStartCommand, it launches the activity once, sets justSwitched and stops listening until the
 * next screen-on.
 */
package net.dravedex.android.newshog.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.RssActivity;
import net.dravedex.android.newshog.util.NotificationOreo;
import net.dravedex.android.newshog.util.Utilities;

public class RSSActivityScreenOnService extends Service {
	public static final int NOTIFICATION_ID_SCREENON = 4;
	
	ScreenOnReceiver screenOnReceiver;
	SharedPreferences sharedPrefs; 
	/**
	 * Five minutes in milliseconds (1000*60*5 = 300000), the longest the sensor stays registered
	 * after a screen-on.
	 */
	private static int SENSORTIMEOUT = 1000 * 60 * 5;
	/**
	 * Acceleration beyond gravity, in m/s², that counts as a shake; it is static and replaced by
	 * the preference value on each onStartCommand.
	 */
	private static int SHAKETHRESHOLD = 15;
	private SensorManager sensManager = null;

	float[] accs = new float[3];
	double totAcc = 0d;
	
	/**
	 * Set once a shake has launched the activity so later readings from the same shake are
	 * ignored; cleared on every screen-on.
	 */
	private boolean justSwitched = false;
	Handler justSwitchedHandler = new Handler();
	Runnable justSwitchedRunnable = new Runnable() {
		@Override
		public void run() {
			justSwitched = false;
		}
	};
	
    Handler timeoutHandler = new Handler();
    /**
     * Posted at screen-on so the accelerometer is not left running when neither an unlock nor a
     * screen-off follows.
     */
    Runnable timeoutRunnable= new Runnable() {	    	
		@Override
		public void run() {	    		
			sensManager.unregisterListener(mySensorListener);
		}
	};
	
	private final SensorEventListener mySensorListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			accs = event.values;
			
			// Vector length less gravity, so a device at rest reads about 0; for example (0, 0,
			// 25) gives about 25 - 9.81 = 15.19, which passes the default threshold of 15.
			totAcc = (Math.sqrt(accs[0]*accs[0] + accs[1]*accs[1] + accs[2]*accs[2])) - SensorManager.GRAVITY_EARTH;
			
			//ignore shakes that are too soft, or that follow a switch already made
			if (((totAcc > SHAKETHRESHOLD) && 
					(!justSwitched))) {
				justSwitched = true;
				sensManager.unregisterListener(mySensorListener);
				Intent intent = new Intent(getApplication(), RssActivity.class);
				// NEW_TASK is needed because the start comes from the application context, not an
				// activity; CLEAR_TOP with SINGLE_TOP reuses an existing RssActivity instead of
				// stacking another.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				getApplication().startActivity(intent);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService, as at boot from Oreo on, must go to the
		// foreground at once.
		if (Utilities.isOreoOrUp()) {
			startForeground(NOTIFICATION_ID_SCREENON, new NotificationOreo.Builder(getApplication())
					.setContentTitle("NewsHog: Lock screen bypass").setSmallIcon(R.drawable.notification)
					.setOngoing(true).build());
		}
		
		// SCREEN_ON and SCREEN_OFF reach only receivers registered in code, so the receiver lives
		// for the service's lifetime and is released in onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		
		screenOnReceiver = new ScreenOnReceiver();
		registerReceiver(screenOnReceiver, filter);
		
		//Get sensor service
		sensManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		//Get preferences
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenOnReceiver);
		sensManager.unregisterListener(mySensorListener);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// The preference is stored as a string, and the current threshold is the fallback, so a
		// missing key leaves the value unchanged.
		SHAKETHRESHOLD = Integer.valueOf(sharedPrefs.getString(
				getResources().getString(R.string.PREF_LSB_SHAKE_INTENSITY), 
				String.valueOf(SHAKETHRESHOLD)));
		
		
		// START_STICKY asks the system to recreate the service after it is killed, which brings
		// the screen receiver back.
		return START_STICKY;
	}
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}	

	public class ScreenOnReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {			
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				justSwitched = false;
				sensManager.registerListener(mySensorListener,
		            	sensManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
		            	SensorManager.SENSOR_DELAY_GAME);					            	
				//Start timeout
				timeoutHandler.removeCallbacks(timeoutRunnable);
				// Removing first keeps only one pending timeout, so each screen-on restarts the
				// five-minute window rather than leaving an older timer to cut it short.
				timeoutHandler.postDelayed(timeoutRunnable, SENSORTIMEOUT);
			} else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)  || 
					intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				sensManager.unregisterListener(mySensorListener);
			}
		}	
	}
}
