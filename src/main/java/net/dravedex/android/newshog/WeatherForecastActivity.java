/*
 * Shows the current weather and a five-day forecast for a location picked in a spinner,
 * downloading JSON from a weather web service on a background task. Locations come from a
 * tab-separated list file, taken from app storage if present and otherwise from the bundled asset,
 * and are kept only if WeatherLocationActivity reports them active; they fill spinnerItems and
 * weatherLocationMap, which refreshWeather reads together. refreshWeather works out the
 * coordinates into currentCondition and starts a WeatherDownloadTask. Its doInBackground fills
 * currentCondition and weatherForecasts, and its onPostExecute writes them into the views on the
 * UI thread. The selected name is saved in onPause and restored in onCreate and on each later
 * resume, which also reloads the locations and the units setting.
 */
package net.dravedex.android.newshog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.newshog.WeatherLocationActivity.WeatherLocation;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class WeatherForecastActivity extends Activity {

	/**
	 * doInBackground replaces the XXX token with "latitude,longitude" taken from currentCondition.
	 * The response is read as a data object that holds current_condition, nearest_area and weather
	 * arrays.
	 */
	public static String weatherQuery = "https://api2.worldweatheronline.com/premium/v1/weather.ashx?q=XXX&format=json&extra=isDayTime&num_of_days=5&mca=no&includelocation=yes&tp=24&key=YOUR_API_KEY";
	/**
	 * Key under which onPause stores the selected spinner name in the MISCSAVEDPREFS preferences.
	 * onCreate and onResume read it back and fall back to "Current Location" when it is absent.
	 */
	public static final String LASTWEATHERLOCATION = "LASTWEATHERLOCATION";
	/**
	 * Asset under weather/ that readWeatherIconsFile reads. Each line holds a weather code, a day
	 * icon name and a night icon name, separated by tabs.
	 */
	public static final String WEATHERICONSFILE = "weathericontable.txt";
	SharedPreferences sfMiscPrefs;
	SharedPreferences sharedPrefs;
	private ProgressBar pBarDownload;
	private Spinner spinner;
	/**
	 * One instance is shared across downloads. refreshWeather writes the coordinates and location
	 * type, doInBackground writes the readings and onPostExecute reads them, so fields a failed
	 * download did not reach keep their earlier values or their "NA" defaults.
	 */
	private CurrentCondition currentCondition = new CurrentCondition();
	/**
	 * Cleared and refilled by each download, then read in order by onPostExecute to fill the day
	 * rows.
	 */
	private ArrayList<WeatherForecast> weatherForecasts = new ArrayList<WeatherForecast>();
	/**
	 * Null until the first refresh; refreshWeather starts a new task only when this is null or
	 * FINISHED.
	 */
	private WeatherDownloadTask weatherDownloadTask = null;
	private QuickAction quickAction = null;
	/**
	 * Keyed by location name and holding the same set of names as spinnerItems; both are rebuilt
	 * together in readWeatherLocationsFile.
	 */
	private Map<String,WeatherLocation> weatherLocationMap = new HashMap<String,WeatherLocation>();
	/**
	 * spinnerAdapter is built on this list itself, so each reload must be followed by
	 * notifyDataSetChanged, as onCreate and onResume do.
	 */
	private ArrayList<String> spinnerItems = new ArrayList<String>();
	private ArrayAdapter<String> spinnerAdapter = null;
	/**
	 * Weather code to icon base name, used by day; the night map below is keyed the same way. Both
	 * are filled once in onCreate, before any download looks them up.
	 */
	private Map<String,String> weatherIconsMapDay = new HashMap<String,String>();
	private Map<String,String> weatherIconsMapNight = new HashMap<String,String>();
	/**
	 * True from onCreate until the first onPause, so the onResume that follows onCreate skips work
	 * onCreate has just done.
	 */
	private boolean isOnCreate = false;
	/**
	 * True when the units preference is "english", its default, which selects Fahrenheit and MPH
	 * in onPostExecute; any other value selects Celsius and KMPH.
	 */
	private boolean isEnglishUnit = true;
	private static final int MENU_PREFERENCES = 2;
	private static final int MENU_INFO = 3;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOnCreate = true;
		// This file only holds the last selected location; user settings are read from the default
		// shared preferences on the next line.
		sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", MODE_PRIVATE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		Utilities.checkColorScheme(getApplication());
		// Normal screens use currentweather_a; large screens use _k when the scaling or special
		// flag is set and _c otherwise. Every view id looked up below is used without a null
		// check, so each layout must define all of them.
		if(!Utilities.getIsLargeScreen()){
			setContentView(R.layout.currentweather_a);
		}else{
			if(Utilities.getScalingOrSpecialDevice()){
				setContentView(R.layout.currentweather_k);
			}else{
				setContentView(R.layout.currentweather_c);
			}
		}
		LinearLayout rlWeatherForecast = (LinearLayout)findViewById(R.id.llWeatherForecast);
		rlWeatherForecast.setBackgroundResource(Utilities.getDividerColor());
		// Nine shadow views get the colour scheme's shadow resource; each id must exist in the
		// chosen layout.
		ArrayList<Integer> idVShadowBottom = new ArrayList<Integer>();
		idVShadowBottom.add(R.id.vShadowBottom1);
		idVShadowBottom.add(R.id.vShadowBottom2);
		idVShadowBottom.add(R.id.vShadowBottom3);
		idVShadowBottom.add(R.id.vShadowBottom4);
		idVShadowBottom.add(R.id.vShadowBottom5);
		idVShadowBottom.add(R.id.vShadowBottom6);
		idVShadowBottom.add(R.id.vShadowBottom7);
		idVShadowBottom.add(R.id.vShadowBottom8);
		idVShadowBottom.add(R.id.vShadowBottom9);
	    for(int i=0; i<idVShadowBottom.size(); i++){
	    	View vShadowBottom1 = findViewById(idVShadowBottom.get(i));
	    	vShadowBottom1.setBackgroundResource(Utilities.getShadowColor());
		}
		// The show-when-locked flag is added only on a device that is not special and only when
		// the bypass preference is on; it defaults to off.
		if(Utilities.getIsSpecialDevice() == false){
			if(sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false)){
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        }
		}
		if(sharedPrefs.getString(getResources().getString(R.string.PREF_WEATHER_UNITS), "english").equalsIgnoreCase("english")){
    		isEnglishUnit = true;
    	}else{
    		isEnglishUnit = false;
    	}
		GASessionManager.incrementActivityCount(getApplication());
		// The screen is locked to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		pBarDownload = (ProgressBar)findViewById(R.id.pbDownload);
		// Hidden until refreshWeather starts a download, and hidden again in onPostExecute.
		pBarDownload.setVisibility(View.INVISIBLE);
		// quickAction must exist before the overflow button listener or onKeyUp can show it.
		createOverFlowMenu();
		// Loaded before the first refreshWeather, because doInBackground looks up icon names in
		// these maps.
		readWeatherIconsFile();
		TextView tvNewsHog = (TextView)findViewById(R.id.tvAppName);
		tvNewsHog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	  			GASessionManager.getInstance().trackEvent("WeatherForecast","Button","newshog",1);
	  			finish();
			}
		});
		// The app name is shown only on large screens. Tapping it or the logo finishes this
		// activity.
		if(Utilities.getIsLargeScreen()){
			tvNewsHog.setVisibility(View.VISIBLE);
		}else{
			tvNewsHog.setVisibility(View.GONE);
		}
		ImageButton ibLogo = (ImageButton)findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	  			GASessionManager.getInstance().trackEvent("WeatherForecast","Button","Logo",1);
	  			finish();
			}
		});
		ImageButton ibRefresh = (ImageButton)findViewById(R.id.ibRefresh);
		ibRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshWeather();
	  			GASessionManager.getInstance().trackEvent("WeatherForecast","Button","Refresh",1);
			}
		});
		ImageButton ibLocations = (ImageButton)findViewById(R.id.ibLocations);
		ibLocations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The locations screen changes which locations are active; onResume reloads the
				// list when the user comes back.
				Intent weatherIntent = new Intent(getApplication(),WeatherLocationActivity.class);
				startActivity(weatherIntent);
	  			GASessionManager.getInstance().trackEvent("WeatherForecast","Button","Locations",1);
			}
		});
		ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
		ibOverFlow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickAction.show(v);
	  			GASessionManager.getInstance().trackEvent("WeatherForecast","Button","OverFlow",1);
			}
		});
		this.spinner = (Spinner)findViewById(R.id.spLocations); 
		spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		// Each selection this listener reports calls refreshWeather. Calls made while a task is
		// pending or running are dropped, so selection events that come close together start a
		// single download.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		    {
				refreshWeather();
		    }
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		// The list must be loaded before the saved name is looked up, since the index is searched
		// for in spinnerItems.
		loadLocations();
		spinnerAdapter.notifyDataSetChanged();
		// If the saved name is no longer listed, for example because it was deactivated, the first
		// entry is selected instead.
		String lastLocation = sfMiscPrefs.getString(LASTWEATHERLOCATION, "Current Location");
		if(spinnerItems.contains(lastLocation)){
			spinner.setSelection(spinnerItems.indexOf(lastLocation));
		}else{
			spinner.setSelection(0);
		}
		refreshWeather();
		// From API level M on, both location permissions are requested at runtime with request
		// code 1 when either one is missing. The answer arrives in onRequestPermissionsResult,
		// after the refresh above may already have run without them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) 
					|| (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)) {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which is coarse location, the first one requested in
		// onCreate; the request code is not checked. When it is granted, the download is tried
		// again now that location access is allowed.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			refreshWeather();
		}
	}

	@Override
	protected void onResume() {
		// Later resumes, such as returning from the locations or preferences screens, pick up a
		// changed units setting and location list and then download again.
		if(isOnCreate == false){
			if(sharedPrefs.getString(getResources().getString(R.string.PREF_WEATHER_UNITS), "english").equalsIgnoreCase("english")){
				isEnglishUnit = true;
	    	}else{
	    		isEnglishUnit = false;
	    	}
			loadLocations();
			spinnerAdapter.notifyDataSetChanged();
			String lastLocation = sfMiscPrefs.getString(LASTWEATHERLOCATION, "Current Location");
			if(spinnerItems.contains(lastLocation)){
				spinner.setSelection(spinnerItems.indexOf(lastLocation));
			}else{
				spinner.setSelection(0);
			}
			refreshWeather();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Clearing the flag here makes the next onResume do its reload.
		isOnCreate = false;
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		// The name is stored rather than the index, so the choice can still be found after the
		// list is rebuilt in a different order.
		editor.putString(LASTWEATHERLOCATION, spinnerItems.get(spinner.getSelectedItemPosition()));
		editor.commit();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the incrementActivityCount call in onCreate.
		GASessionManager.decrementActivityCount();
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	private void refreshWeather(){
		// With no network a toast is shown and no task starts; the screen keeps what it last
		// showed.
		if(!Utilities.isNetworkAvailable(getApplication())){
			Toast.makeText(getApplication(), Utilities.getToastTranslation("Not connected to the internet"), Toast.LENGTH_LONG).show();
		}else if(weatherDownloadTask == null || weatherDownloadTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			// Only one download runs at a time. A refresh requested while a task is pending or
			// running is dropped, not queued, before it touches the coordinates that task reads;
			// the task refreshes again when it ends if the selected location has changed.
			// The selected spinner name must be a key in weatherLocationMap. The two are filled
			// together in readWeatherLocationsFile, so an empty spinner (no active locations)
			// fails here.
			currentCondition.latitude = weatherLocationMap.get(spinnerItems.get(spinner.getSelectedItemPosition())).latitude;
			currentCondition.longitude = weatherLocationMap.get(spinnerItems.get(spinner.getSelectedItemPosition())).longitude;
			currentCondition.locationType = weatherLocationMap.get(spinnerItems.get(spinner.getSelectedItemPosition())).locationType;
			// Location type 0 means the device's last known position replaces the stored
			// coordinates. If none is available, the method returns after the toast, so no task
			// starts and the progress bar stays hidden.
			if(currentCondition.locationType == 0){
				Location location = Utilities.getLastBestLocation(getApplication());
				if(location != null){
					currentCondition.latitude = String.valueOf(location.getLatitude());
					currentCondition.longitude = String.valueOf(location.getLongitude());
				}else{
					Toast.makeText(getApplication(), Utilities.getToastTranslation("Unable to find current location"), Toast.LENGTH_LONG).show();
					return;
				}
			}
			weatherDownloadTask = new WeatherDownloadTask();
			// Shown as soon as the task exists; onPostExecute hides it.
			pBarDownload.setVisibility(View.VISIBLE);
			if(Utilities.isHoneyCombOrUp()){
				// The thread pool executor is chosen so this download does not wait behind other
				// AsyncTasks on the default serial executor of Honeycomb and later.
				weatherDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				weatherDownloadTask.execute();
			}
		}
	}
	
	/**
	 * Downloads and parses one forecast off the UI thread, then shows it. It reads the coordinates
	 * refreshWeather put into currentCondition, fills currentCondition and weatherForecasts in
	 * doInBackground, and the UI thread reads them in onPostExecute only after doInBackground has
	 * returned.
	 */
	private class WeatherDownloadTask extends AsyncTask<Void, Void, Void>{
		// The spinner name this download is for. A location picked while it runs is refreshed
		// once it has finished, see onPostExecute.
		private final String location = spinnerItems.get(spinner.getSelectedItemPosition());
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Cleared before the request, so a failure partway through leaves only the days
				// parsed before it.
				weatherForecasts.clear();
				// Example: latitude "40.7" and longitude "-74.0" give q=40.7,-74.0 in the query.
				String tempWeatherQuery = weatherQuery.replace("XXX", currentCondition.latitude + "," + currentCondition.longitude);
				JSONObject weatherResultsJSON = Utilities.getJSONfromURL(tempWeatherQuery);
				weatherResultsJSON = weatherResultsJSON.getJSONObject("data");
				// Only the first entry of current_condition and nearest_area is used. The weather
				// array holds one object per day, and its first object also supplies today's max,
				// min and astronomy values.
				JSONObject currentConditionJSON = weatherResultsJSON.getJSONArray("current_condition").getJSONObject(0);
				JSONObject locationJSON = weatherResultsJSON.getJSONArray("nearest_area").getJSONObject(0);
				JSONArray weatherForecastsJSON = weatherResultsJSON.getJSONArray("weather");
				// Observation time arrives in UTC; show it in the local time zone, adding DST savings when active.
				// The parsed time lies on 1 January 1970, so the zone's offset of today is added to it
				// and the sum is formatted in UTC, not in the zone as it was in 1970.
				SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date obsTimeDateFormat = sdf.parse(currentConditionJSON.getString("observation_time"));
				int currentOffsetFromUTC;
				TimeZone tz = TimeZone.getDefault();
		        // Whether daylight saving applies is judged at the present moment, not at the
		        // observation time.
		        if(tz.inDaylightTime(new Date())){
		            currentOffsetFromUTC = tz.getRawOffset() + tz.getDSTSavings();
		        }else{
		            currentOffsetFromUTC = tz.getRawOffset();
		        }
				// Example: "05:30 PM" parses to 17:30 UTC on 1 January 1970, which is 63,000,000
				// ms. In a zone at UTC-5 with daylight saving active the offset is -18,000,000 +
				// 3,600,000 = -14,400,000 ms, the sum is 48,600,000 ms, and formatting it in UTC
				// gives "01:30 PM".
				currentCondition.observation_time = sdf.format(obsTimeDateFormat.getTime() + currentOffsetFromUTC);
				currentCondition.temp_C = currentConditionJSON.getString("temp_C");
				currentCondition.temp_F = currentConditionJSON.getString("temp_F");
				currentCondition.feelsLikeC = currentConditionJSON.getString("FeelsLikeC");
				currentCondition.feelsLikeF = currentConditionJSON.getString("FeelsLikeF");
				currentCondition.windspeedMiles = currentConditionJSON.getString("windspeedMiles");
				currentCondition.windspeedKmph = currentConditionJSON.getString("windspeedKmph");
				currentCondition.winddir16Point = currentConditionJSON.getString("winddir16Point");
				currentCondition.weatherCode = currentConditionJSON.getString("weatherCode");
				currentCondition.weatherDesc = currentConditionJSON.getJSONArray("weatherDesc").getJSONObject(0).getString("value");
				currentCondition.humidity = currentConditionJSON.getString("humidity");
				currentCondition.maxtempC = weatherForecastsJSON.getJSONObject(0).getString("maxtempC");
				currentCondition.maxtempF = weatherForecastsJSON.getJSONObject(0).getString("maxtempF");
				currentCondition.mintempC = weatherForecastsJSON.getJSONObject(0).getString("mintempC");
				currentCondition.mintempF = weatherForecastsJSON.getJSONObject(0).getString("mintempF");
				currentCondition.sunrise = weatherForecastsJSON.getJSONObject(0).getJSONArray("astronomy").getJSONObject(0).getString("sunrise");
				currentCondition.sunset = weatherForecastsJSON.getJSONObject(0).getJSONArray("astronomy").getJSONObject(0).getString("sunset");
				currentCondition.moonrise = weatherForecastsJSON.getJSONObject(0).getJSONArray("astronomy").getJSONObject(0).getString("moonrise");
				currentCondition.moonset = weatherForecastsJSON.getJSONObject(0).getJSONArray("astronomy").getJSONObject(0).getString("moonset");
				currentCondition.location = locationJSON.getJSONArray("areaName").getJSONObject(0).getString("value");
				// An isdaytime value of "yes", in any letter case, means day; anything else means
				// night. This choice decides which icon map is used below.
				if(currentConditionJSON.getString("isdaytime").equalsIgnoreCase("yes")){
					currentCondition.isDayTime = true;
				}else{
					currentCondition.isDayTime = false;
				}
				if(currentCondition.isDayTime){
					// The asset path is weather/icons/ plus the icon name looked up by the current
					// weather code, plus ".png".
					currentCondition.weatherIcon =  new BitmapDrawable(getResources().getAssets().open ("weather/icons/" + weatherIconsMapDay.get(currentCondition.weatherCode) + ".png"));
				}else{
					currentCondition.weatherIcon =  new BitmapDrawable(getResources().getAssets().open ("weather/icons/" + weatherIconsMapNight.get(currentCondition.weatherCode) + ".png"));
				}
				// Each day's "yyyy-MM-dd" date is parsed and formatted with "EEE" into a short
				// weekday name in the device locale; onPostExecute upper-cases it.
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
				for(int i=0; i<weatherForecastsJSON.length(); i++){
					WeatherForecast weatherForecast = new WeatherForecast();
					weatherForecast.date = weatherForecastsJSON.getJSONObject(i).getString("date");
					Date dayDate = sdf2.parse(weatherForecast.date);
					weatherForecast.day = (String) DateFormat.format("EEE", dayDate);
					// Each day's description and code come from the first entry of its hourly
					// array.
					weatherForecast.weatherDesc = weatherForecastsJSON.getJSONObject(i).getJSONArray("hourly").getJSONObject(0).getJSONArray("weatherDesc").getJSONObject(0).getString("value");
					weatherForecast.weatherCode = weatherForecastsJSON.getJSONObject(i).getJSONArray("hourly").getJSONObject(0).getString("weatherCode");
					weatherForecast.maxtempC = weatherForecastsJSON.getJSONObject(i).getString("maxtempC");
					weatherForecast.maxtempF = weatherForecastsJSON.getJSONObject(i).getString("maxtempF");
					weatherForecast.mintempC = weatherForecastsJSON.getJSONObject(i).getString("mintempC");
					weatherForecast.mintempF = weatherForecastsJSON.getJSONObject(i).getString("mintempF");
					// Forecast days always take their icon from the day map, whatever isDayTime
					// says.
					weatherForecast.weatherIcon = new BitmapDrawable(getResources().getAssets().open ("weather/icons/" + weatherIconsMapDay.get(weatherForecast.weatherCode) + ".png"));
					weatherForecasts.add(weatherForecast);
				}
			} catch (Exception e) {
				// Any failure, whether in the network, a missing JSON key, date parsing or an
				// asset, stops filling at that point. onPostExecute still runs and shows whatever
				// the fields hold.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground has returned.
			pBarDownload.setVisibility(View.INVISIBLE);
			TextView tvObservationTime = (TextView)findViewById(R.id.textUpdateTime);
			tvObservationTime.setText(currentCondition.observation_time);
			TextView tvCurrentTemp = (TextView)findViewById(R.id.textCurrentTemp);
			// The unit is chosen by isEnglishUnit as it stands when the results are shown.
			if(isEnglishUnit){
				tvCurrentTemp.setText(currentCondition.temp_F + "\u00B0F");
			}else{
				tvCurrentTemp.setText(currentCondition.temp_C + "\u00B0C");
			}
			TextView tvMinMaxTemp = (TextView)findViewById(R.id.textMinMaxTemp);
			if(isEnglishUnit){
				tvMinMaxTemp.setText("Max: " + currentCondition.maxtempF + "\u00B0F / Min: " + currentCondition.mintempF + "\u00B0F");
			}else{
				tvMinMaxTemp.setText("Max: " + currentCondition.maxtempC + "\u00B0C / Min: " + currentCondition.mintempC + "\u00B0C");
			}
			
			TextView tvLocation = (TextView)findViewById(R.id.textLocation);
			tvLocation.setText(currentCondition.location);
			TextView tvFeelsLikeTemp = (TextView)findViewById(R.id.textFeelsLikeTemp);
			if(isEnglishUnit){
				tvFeelsLikeTemp.setText("Feels Like: " + currentCondition.feelsLikeF + "\u00B0F");
			}else{
				tvFeelsLikeTemp.setText("Feels Like: " + currentCondition.feelsLikeC + "\u00B0C");
			}
			
			TextView tvWeatherCondition = (TextView)findViewById(R.id.textWeatherCondition);
			tvWeatherCondition.setText(currentCondition.weatherDesc);
			ImageView ivWeatherCondition = (ImageView)findViewById(R.id.imgWeatherCondition);
			ivWeatherCondition.setImageDrawable(currentCondition.weatherIcon);
			TextView tvHumidity = (TextView)findViewById(R.id.textHumidity);
			tvHumidity.setText("Humidity: " + currentCondition.humidity + "%");
			TextView tvWind = (TextView)findViewById(R.id.textWind);
			if(isEnglishUnit){
				tvWind.setText("Wind: " + currentCondition.windspeedMiles + " MPH " + currentCondition.winddir16Point);
			}else{
				tvWind.setText("Wind: " + currentCondition.windspeedKmph + " KMPH " + currentCondition.winddir16Point);
			}
			TextView tvSunRise = (TextView)findViewById(R.id.textSunRise);
			tvSunRise.setText("Rise: " + currentCondition.sunrise);
			TextView tvSunSet = (TextView)findViewById(R.id.textSunSet);
			tvSunSet.setText("Set: " + currentCondition.sunset);
			TextView tvMoonRise = (TextView)findViewById(R.id.textMoonRise);
			tvMoonRise.setText("Rise: " + currentCondition.moonrise);
			TextView tvMoonSet = (TextView)findViewById(R.id.textMoonSet);
			tvMoonSet.setText("Set: " + currentCondition.moonset);
			
			// These four lists hold the ids of the five day rows in order, and the loop below
			// indexes them by forecast position. It therefore relies on weatherForecasts holding
			// at most five entries, as num_of_days=5 in the query asks. Rows for days that were
			// not returned keep their earlier content.
			ArrayList<Integer> idTextDay = new ArrayList<Integer>();
			idTextDay.add(R.id.textDay1);
			idTextDay.add(R.id.textDay2);
			idTextDay.add(R.id.textDay3);
			idTextDay.add(R.id.textDay4);
			idTextDay.add(R.id.textDay5);
			ArrayList<Integer> idTextMinMaxTemp = new ArrayList<Integer>();
			idTextMinMaxTemp.add(R.id.textMinMaxTemp1);
			idTextMinMaxTemp.add(R.id.textMinMaxTemp2);
			idTextMinMaxTemp.add(R.id.textMinMaxTemp3);
			idTextMinMaxTemp.add(R.id.textMinMaxTemp4);
			idTextMinMaxTemp.add(R.id.textMinMaxTemp5);
			ArrayList<Integer> idTextWeatherCondition = new ArrayList<Integer>();
			idTextWeatherCondition.add(R.id.textWeatherCondition1);
			idTextWeatherCondition.add(R.id.textWeatherCondition2);
			idTextWeatherCondition.add(R.id.textWeatherCondition3);
			idTextWeatherCondition.add(R.id.textWeatherCondition4);
			idTextWeatherCondition.add(R.id.textWeatherCondition5);
			ArrayList<Integer> idImgWeatherCondition = new ArrayList<Integer>();
			idImgWeatherCondition.add(R.id.imgWeatherCondition1);
			idImgWeatherCondition.add(R.id.imgWeatherCondition2);
			idImgWeatherCondition.add(R.id.imgWeatherCondition3);
			idImgWeatherCondition.add(R.id.imgWeatherCondition4);
			idImgWeatherCondition.add(R.id.imgWeatherCondition5);
			
			for(int i=0; i<weatherForecasts.size(); i++){
				TextView tvDay1 = (TextView)findViewById(idTextDay.get(i));
				tvDay1.setText(weatherForecasts.get(i).day.toUpperCase());
				TextView tvMinMaxTemp1 = (TextView)findViewById(idTextMinMaxTemp.get(i));
				if(isEnglishUnit){
					tvMinMaxTemp1.setText(weatherForecasts.get(i).maxtempF + "/" + weatherForecasts.get(i).mintempF + "\u00B0F");
				}else{
					tvMinMaxTemp1.setText(weatherForecasts.get(i).maxtempC + "/" + weatherForecasts.get(i).mintempC + "\u00B0C");
				}
				TextView tvWeatherCondition1 = (TextView)findViewById(idTextWeatherCondition.get(i));
				tvWeatherCondition1.setText(weatherForecasts.get(i).weatherDesc);
				ImageView ivWeatherCondition1 = (ImageView)findViewById(idImgWeatherCondition.get(i));
				ivWeatherCondition1.setImageDrawable(weatherForecasts.get(i).weatherIcon);
			}
			// A refresh for another location was dropped while this download ran; it runs now.
			// This task counts as running until onPostExecute returns, so it is let go first.
			if(!location.equals(spinnerItems.get(spinner.getSelectedItemPosition()))){
				weatherDownloadTask = null;
				refreshWeather();
			}
		}
	}
	
	/**
	 * locationlist.txt in the app storage directory takes precedence over the bundled
	 * weather/locationlist.txt asset. If opening either one throws IOException,
	 * readWeatherLocationsFile is not called and the map and spinner list stay as they were.
	 */
	private void loadLocations(){
		try {
			InputStream fis;
			File path = Utilities.getStorageDir(this);
			File locationListFile = new File(path, "locationlist.txt");
			if(locationListFile.exists()) {
				fis = new FileInputStream (locationListFile);
				readWeatherLocationsFile(fis);
			}else{
				fis = getResources().getAssets().open("weather/locationlist.txt");
				readWeatherLocationsFile(fis);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both collections are cleared first and then filled from the same lines, so they hold the
	 * same names. Example: the line "Home\t1\t40.7\t-74.0" gives name Home, type 1, latitude 40.7
	 * and longitude -74.0, and is kept only if searchStringArray finds Home among the active
	 * names. A line with fewer than four tokens, or a type that is not an integer, throws; the
	 * catch below ends the read and keeps the earlier lines. For a duplicate name the map keeps
	 * the last line, while the spinner lists the name twice.
	 */
	private void readWeatherLocationsFile(InputStream fis){
		String[] activeLocations = WeatherLocationActivity.getCurrentLocations(getApplication());
		weatherLocationMap.clear();
		spinnerItems.clear();
		InputStreamReader inputReader = new InputStreamReader(fis);
		BufferedReader buffReader = new BufferedReader(inputReader);
		String lineStr = "";
		try {
			while ((lineStr = buffReader.readLine()) != null) {
				StringTokenizer strTokens = new StringTokenizer(lineStr, "\t");
				WeatherLocation newWeatherLocation = new WeatherLocation();
				newWeatherLocation.locationName = strTokens.nextToken();
				newWeatherLocation.locationType = Integer.valueOf(strTokens.nextToken());
				newWeatherLocation.latitude = strTokens.nextToken();
				newWeatherLocation.longitude = strTokens.nextToken();
				if(Utilities.searchStringArray(activeLocations, newWeatherLocation.locationName) != -1){
					weatherLocationMap.put(newWeatherLocation.locationName, newWeatherLocation);
					spinnerItems.add(newWeatherLocation.locationName);
				}
			}
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The maps are cleared first, so a reread replaces all entries. Each tab-separated line gives
	 * a code, then the day name, then the night name, and a later line with the same code
	 * overwrites an earlier one. A line with fewer than three tokens throws, and reading stops
	 * with the entries read so far kept.
	 */
	private void readWeatherIconsFile(){
		InputStream fis;
		try {
			weatherIconsMapDay.clear();
			weatherIconsMapNight.clear();
			fis = getResources().getAssets().open ("weather/" + WEATHERICONSFILE);
			InputStreamReader inputReader = new InputStreamReader(fis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			String lineStr = "";
			try {
				while ((lineStr = buffReader.readLine()) != null) {
						StringTokenizer strTokens = new StringTokenizer(lineStr, "\t");
						String weatherCode = strTokens.nextToken();
						weatherIconsMapDay.put(weatherCode, strTokens.nextToken());
						weatherIconsMapNight.put(weatherCode, strTokens.nextToken());
				}
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}		
	}
	
	/**
	 * Builds a vertical popup with two items. The click handler switches on the action id passed
	 * to each ActionItem, not on the item's position.
	 */
	public void createOverFlowMenu(){
		ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, Utilities.getMenuTranslation("Preferences"), getResources().getDrawable(R.drawable.ic_menu_preferences));
    	ActionItem aiInfo = new ActionItem(MENU_INFO, Utilities.getMenuTranslation("Info/Help"), getResources().getDrawable(R.drawable.ic_menu_info_details));
    	quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);
        quickAction.addActionItem(aiPreferences);
        quickAction.addActionItem(aiInfo);
        quickAction.setOnActionItemClickListener(
           new QuickAction.OnActionItemClickListener() {
             public void onItemClick(QuickAction source, int pos,int actionId) 
             {
             	switch (actionId) 
             	{
             		case MENU_PREFERENCES:{
             			Intent prefIntent = new Intent(getApplication(),Preferences.class);
        				startActivity(prefIntent);
        	  			GASessionManager.getInstance().trackEvent("ChannelList","Menu","Preferences",1);
             			break;
             		}
             		case MENU_INFO:{
             			Intent infoIntent = new Intent(getApplication(),InformationActivity.class);
        				startActivity(infoIntent);
             			GASessionManager.getInstance().trackEvent("ChannelList","Menu","Info",1);
             			break;
             		}
                }
             }
          });
	}
	
	/**
	 * The reading shown at the top of the screen. Every text field starts as "NA", so a field no
	 * download has reached shows that text, and a locationType of 0 means the device's own
	 * position.
	 */
	private class CurrentCondition{
		public String observation_time = "NA";
		public String temp_C = "NA";
		public String temp_F = "NA";
		public String feelsLikeC = "NA";
		public String feelsLikeF = "NA";
		public String windspeedMiles = "NA";
		public String windspeedKmph = "NA";
		public String winddir16Point = "NA";
		public String weatherCode = "000";
		public String weatherDesc = "NA";
		public String humidity = "NA";
		public String maxtempC = "NA";
		public String maxtempF = "NA";
		public String mintempC = "NA";
		public String mintempF = "NA";
		public String sunrise = "NA";
		public String sunset = "NA";
		public String moonrise = "NA";
		public String moonset = "NA";
		public String chanceofrain = "NA";
		public String chanceofsnow = "NA";
		public String location = "NA";
		public String latitude = "NA";
		public String longitude = "NA";
		public int locationType = 0;
		public boolean isDayTime = true;
		public BitmapDrawable weatherIcon = null;
	}
	/**
	 * One forecast day shown in a row below the current reading; the text fields start as "NA".
	 */
	private class WeatherForecast{
		public String date = "NA";
		public String day = "NA";
		public String maxtempC = "NA";
		public String maxtempF = "NA";
		public String mintempC = "NA";
		public String mintempF = "NA";
		public String weatherCode = "000";
		public String weatherDesc = "NA";
		public BitmapDrawable weatherIcon = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The popup is dismissed before the configuration change is handed on.
		quickAction.dismiss();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Releasing the MENU key opens the same popup as the overflow button, anchored on that button,
	 * and reports the event as handled. All other keys go to the default handling.
	 */
	@Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
	 {      
	    boolean ret = true;      
	    if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP)
	    {
	      	ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
	      	quickAction.show(ibOverFlow);
	    }
	    else
	    {
	        ret = super.onKeyUp (keyCode, event);         
	    }  
	    return ret;   
	 }
}
