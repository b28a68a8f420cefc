/*
 * Shows the app's settings screen and reacts as the user changes settings. It picks one of several
 * preference XML files by region code, then disables options that don't fit the screen size or
 * layout. A listener on the default shared preferences starts or stops a service, reloads region
 * data, toggles a scheduled-move flag, reschedules a repeating alarm, and sets isRestart for
 * changes that need a relaunch. The three exit paths (app-name tap, logo tap, back) read isRestart
 * and, if set, post restartRunnable to relaunch RssActivity. The listener and the analytics
 * activity count are set up in onCreate and undone in onDestroy.
 */
package net.dravedex.android.newshog;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.dravedex.android.newshog.service.RSSActivityScreenOnService;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.Utilities;

public class Preferences extends PreferenceActivity {
	Context context;
	
	SharedPreferences sharedPrefs;
	SharedPreferences sfMiscPrefs;
	SharedPreferences.OnSharedPreferenceChangeListener sfListener;

	
	/**
	 * Extra key that restartRunnable sets to true on the relaunch intent.
	 */
	public static final String ISRESTART = "ISRESTART";
	/**
	 * Set true by the listener for region, scaling, font, layout, large-image, list-view and
	 * color-scheme changes; it is cleared only in onCreate.
	 */
	private boolean isRestart = false;
	
	Handler restartHandler = new Handler();
	Runnable restartRunnable = new Runnable() {
		public void run() {
			//got to rsstActivity to force recreation if any of main layout prefs change
			Intent restartIntent = new Intent(getApplicationContext(), RssActivity.class);
			// Unlike the exit intents, this omits FLAG_ACTIVITY_SINGLE_TOP, so a
			// standard-launch-mode RssActivity already in the task is recreated rather than handed
			// the intent through onNewIntent.
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			restartIntent.putExtra(ISRESTART, true);
			startActivity(restartIntent);
		}};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// These checks run before the screen-size and layout getters are read further down in
		// onCreate.
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		Utilities.checkIfGridLayout(getApplication());

        		
		// Each test fetches the code again and compares it case-insensitively against a fixed
		// value. For example, "DE" loads userpreferences_de, while an unmatched code such as "en"
		// falls through to userpreferences_us.
		if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("cn")){
						addPreferencesFromResource(R.xml.userpreferences_cn);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("de")){
						addPreferencesFromResource(R.xml.userpreferences_de);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("es_ar")){
						addPreferencesFromResource(R.xml.userpreferences_es_ar);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("es_mx")){
						addPreferencesFromResource(R.xml.userpreferences_es_mx);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("es")){
						addPreferencesFromResource(R.xml.userpreferences_es);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("fr")){
						addPreferencesFromResource(R.xml.userpreferences_fr);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("it")){
						addPreferencesFromResource(R.xml.userpreferences_it);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("nl_nl")){
						addPreferencesFromResource(R.xml.userpreferences_nl_nl);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("pt-BR_br")){
						addPreferencesFromResource(R.xml.userpreferences_pt_br_br);
		}else 	if(Utilities.getCountryCodeGoogle()
				.equalsIgnoreCase("ru_ru")){
						addPreferencesFromResource(R.xml.userpreferences_ru_ru);
		}else{
						addPreferencesFromResource(R.xml.userpreferences_us);
					}
		
		if (Utilities.getScalingOrSpecialDevice()) {
			setContentView(R.layout.preferenceview_k);
		} else {
			setContentView(R.layout.preferenceview_a);
		}

		// Kept so the anonymous listener below can pass this activity to the Utilities and
		// ChannelListActivity calls.
		context = this;
		
		isRestart = false;

        // A separate private preferences file; this class reads and writes only its
        // ISMOVESCHEDULEDPREF key.
        sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", MODE_PRIVATE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		
		//to log out of preferences and load maincontentview
		TextView tvNewsHog = (TextView) findViewById(R.id.tvAppName);
		// If a restart is pending, any earlier post is removed first, so repeated taps leave only
		// one runnable, scheduled 1000 ms out. The activity then finishes and brings RssActivity
		// forward. onDestroy does not remove restartRunnable, so the restart still fires about a
		// second after this screen closes.
		tvNewsHog.setOnClickListener(new  View.OnClickListener() {
		public void onClick(View view){

			if( isRestart ) {
				Toast.makeText(getApplication(), 
						Utilities.getToastTranslation("Restarting NewsHog for changes to take effect..."), 
						Toast.LENGTH_LONG)
						.show();
				restartHandler.removeCallbacks(restartRunnable);
				restartHandler.postDelayed(restartRunnable, 1000);
			}
			
			GASessionManager.getInstance().trackEvent("Preferences", "Button", "newshog", 1);
			finish();
			Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
			rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(rssActivityIntent);
		}});
		
		// The app-name link is shown only on large screens; the logo below gives the same exit on
		// every screen.
		if(Utilities.getIsLargeScreen()){
			tvNewsHog.setVisibility(View.VISIBLE);
			}
		else {
			tvNewsHog.setVisibility(View.GONE);	
		}
		 
		//to log out of preferences and load maincontentview
		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		// Same flow as the app-name handler except for the analytics label "Logo"; keep the two in
		// step.
		ibLogo.setOnClickListener(new  View.OnClickListener() {

		public void onClick(View v){
			if( isRestart ) {
				Toast.makeText(getApplication(), 
						Utilities.getToastTranslation("Restarting NewsHog for changes to take effect..."), 
						Toast.LENGTH_LONG)
						.show();
				restartHandler.removeCallbacks(restartRunnable);
				restartHandler.postDelayed(restartRunnable, 1000);
			}
			GASessionManager.getInstance().trackEvent("Preferences", "Button", "Logo", 1);
			finish();
			Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
			rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(rssActivityIntent);
		}});

		// These enable states can be overridden by the small-screen block further down. For
		// example, a non-grid, non-xlarge small screen ends with large-image and list-view both
		// disabled.
		if( Utilities.checkIfSpecialDevice() ) {
			((ListPreference)findPreference(getString(R.string.PREF_SCALING_OPTION))).setEnabled(false);;
		}
		if (Utilities.getIsSGridLayout()) {
			((CheckBoxPreference)findPreference(getString(R.string.PREF_ENABLE_LARGEIMAGE))).setEnabled(false);
		} else {
			((CheckBoxPreference)findPreference(getString(R.string.PREF_ENABLE_LARGEIMAGE))).setEnabled(true);
		}
		
		if (Utilities.getIsXLargeScreen()) {
			((CheckBoxPreference)findPreference(getString(R.string.PREF_ENABLE_LIST_AVIEW))).setEnabled(true);;
		} else {
			((CheckBoxPreference)findPreference(getString(R.string.PREF_ENABLE_LIST_AVIEW))).setEnabled(false);
		}

		
		// On small screens scaling is forced to "normal" and committed synchronously. Because the
		// listener is not registered until the end of onCreate, this write does not set isRestart.
		if(!Utilities.getIsLargeScreen()){
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			//set this to normal, since that's what we're using for small screens
			editor.putString(getResources().getString(R.string.PREF_SCALING_OPTION), "normal");
			editor.commit();
			
			((ListPreference)findPreference(getString(R.string.PREF_MAIN_LAYOUT_OPTION))).setEnabled(false);;
			((ListPreference)findPreference(getString(R.string.PREF_SCALING_OPTION))).setEnabled(false);;
			((CheckBoxPreference)findPreference(getString(R.string.PREF_ENABLE_LARGEIMAGE))).setEnabled(false);
			((CheckBoxPreference)findPreference(getString(R.string.PREF_ENABLE_LIST_AVIEW))).setEnabled(false);;
		} else { //large screen
			((PreferenceCategory)findPreference(getString(R.string.PREF_LOCKSCREEN_BYPASS))).setEnabled(false);
		}
		
        // Paired with decrementActivityCount in onDestroy.
        GASessionManager.incrementActivityCount(getApplication());
        
		// Each key is tested by its own if, so one change can run several blocks. For example, a
		// PREF_MAIN_LAYOUT_OPTION change updates the large-image option and also sets isRestart.
		sfListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				// The service runs only while bypass is on; turning it off stops it.
				if (key.equals(getResources().getString(
						R.string.PREF_ENABLE_LOCKSCREEN_BYPASS))) {
					if ( prefs.getBoolean(
							getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false)) {
						startService(new Intent(getApplication(),
								RSSActivityScreenOnService.class));
					} else {
						stopService(new Intent(getApplication(),
								RSSActivityScreenOnService.class));
					}
				}

				//shake detect sensitivity has changed
				if (key.equals(getResources().getString(
						R.string.PREF_LSB_SHAKE_INTENSITY)) && prefs.getBoolean(
						getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false)) {
					// While bypass is enabled, the service is started again so it can pick up the new
					// shake sensitivity. If the service is already running, this delivers another
					// start request rather than creating a second instance.
					startService(new Intent(getApplication(),
							RSSActivityScreenOnService.class));
				}

				
				// The code must be reset and recomputed before the translations are loaded, since
				// those loads read getCountryCodeGoogle() afterwards. The preference XML chosen in
				// onCreate is not reloaded here, which is why a restart is flagged.
				if (key.equals(getResources().getString(R.string.PREF_MANUAL_GNEWS_REGIONAL)) ||
						key.equals(getResources().getString(R.string.PREF_COUNTRY_CODE_ISO))){
			    	
			        			
			    	Utilities.resetCountryCode();
			        Utilities.setCountryCodeAndChannels(context);
			        
			        Utilities.loadChannelTranslation(context, Utilities.getCountryCodeGoogle());
			        ChannelListActivity.filterCurrentChannelsForRegion(context);    
			        
			        Utilities.loadMenuTranslation(getApplication(), Utilities.getCountryCodeGoogle());
			        Utilities.loadToastTranslation(getApplication(), Utilities.getCountryCodeGoogle());

					isRestart = true;
				}
				
				if (key.equals(getResources().getString(
						R.string.PREF_ENABLE_EXTERNAL_STORAGE))) {
					// The flag flips on every change of this key, whatever the new value. Enabling
					// and then disabling leaves it false, just as it started.
					boolean isMoveScheduled = sfMiscPrefs.getBoolean("ISMOVESCHEDULEDPREF", false);
					if (isMoveScheduled) {
						final SharedPreferences.Editor editor = sfMiscPrefs.edit();
						editor.putBoolean("ISMOVESCHEDULEDPREF", false);
						editor.commit();
					} else {
						final SharedPreferences.Editor editor = sfMiscPrefs.edit();
						editor.putBoolean("ISMOVESCHEDULEDPREF", true);
						editor.commit();
					}
				}

				if (key.equals(getResources().getString(
						R.string.PREF_MAIN_LAYOUT_OPTION))) {
					//re-alter prefs
					String mainlayoutSetting = prefs.getString(
						getResources().getString(R.string.PREF_MAIN_LAYOUT_OPTION), "rlist"); //default to rlist
					// Mirrors the grid check in onCreate: the sgrid layout has no large-image
					// option.
					if (mainlayoutSetting.equalsIgnoreCase("sgrid")) {
						((CheckBoxPreference)findPreference(getString(R.string.PREF_ENABLE_LARGEIMAGE))).setEnabled(false);
					} else {
						((CheckBoxPreference)findPreference(getString(R.string.PREF_ENABLE_LARGEIMAGE))).setEnabled(true);
					}
				}

				if (key.equals(getResources().getString(
						R.string.PREF_SCALING_OPTION))) { 
					isRestart = true;
				}
				
				if (key.equals(getResources().getString(
						R.string.PREF_AVIEW_FONT_OPTION))) { 
					isRestart = true;
				}
				
				if (key.equals(getResources().getString(
						R.string.PREF_MAIN_LAYOUT_OPTION))) {
					isRestart = true;
				}

				if (key.equals(getResources().getString(
						R.string.PREF_ENABLE_LARGEIMAGE))) {
					isRestart = true;
				}
				
				if (key.equals(getResources().getString(
						R.string.PREF_ENABLE_LIST_AVIEW))) {
					isRestart = true;
				}
				
				// The alarm is rebuilt only when this key changes; the frequency is read at that
				// moment.
				if (key.equals(getResources().getString(
						R.string.PREF_ENABLE_AUTO_UPDATE))) {
					//kill alarm
					AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			        String ALARM_ACTION = "net.dravedex.android.newshog.ACTION_REFRESH_ARTCILES_ALARM";
		        	Intent intentToFire = new Intent(ALARM_ACTION);
		        	// Uses the same action and request code 0 as the alarm being replaced, so
		        	// cancel matches it.
		        	PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplication(), 0, intentToFire, 0);
				
					if (prefs.getBoolean(
							getResources().getString(R.string.PREF_ENABLE_AUTO_UPDATE), false)) {
				        alarms.cancel(alarmIntent);
						int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			            // Integer.valueOf throws NumberFormatException if the stored value isn't
			            // numeric.
			            int updateFreq = Integer.valueOf(sharedPrefs.getString(getResources().getString(R.string.PREF_UPDATE_FREQ), "6"));
			            // With the default "6", the first run and the interval are 6*60*60*1000 =
			            // 21,600,000 ms. This is int arithmetic, which holds only up to 596 hours
			            // before overflowing.
			            long timeToRefresh = SystemClock.elapsedRealtime() + updateFreq*60*60*1000;
						alarms.setRepeating(alarmType, timeToRefresh, updateFreq*60*60*1000, alarmIntent );
					} else {
				        alarms.cancel(alarmIntent);
					}
				}
				
				if (key.equals(getResources().getString(
						R.string.PREF_COLOR_SCHEME))) { 
					isRestart = true;
				}

				// Copies the new value into Utilities; a missing value counts as true.
				if (key.equals(getResources().getString(
						R.string.PREF_ENABLE_SUMMARY))) { 
					if ( prefs.getBoolean(
							getResources().getString(R.string.PREF_ENABLE_SUMMARY), true)) {
						Utilities.setIsEnableSummary(true);
					} else {
						Utilities.setIsEnableSummary(false);
					}
				}

			}

		};
		sharedPrefs.registerOnSharedPreferenceChangeListener(sfListener);
		
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering here stops the listener from acting after the activity is gone.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(sfListener);
        // end analytics sessions
        GASessionManager.decrementActivityCount();
        super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Adds nothing beyond the superclass handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {

		// Same restart check as the two exit buttons. super.onBackPressed then finishes the
		// activity, and the posted runnable still fires afterwards.
		if( isRestart ) {
			Toast.makeText(getApplication(), 
					Utilities.getToastTranslation("Restarting NewsHog for changes to take effect..."), 
					Toast.LENGTH_LONG)
					.show();
			restartHandler.removeCallbacks(restartRunnable);
			restartHandler.postDelayed(restartRunnable, 1000);
		}
		
		super.onBackPressed();
	}

}
