/*
 * Tests of the weather forecast screen under Robolectric: each test starts StandInServers, then
 * sets a device location, the saved-location files, the units preference or the clock, builds the
 * activity, and waits through TestArticles.runUntil until the place name shows and the download
 * bar is hidden before reading the screen's text views. Expected values come either from patterns
 * or from the same service answer the screen used, fetched again through answer(). Tests that hold
 * a download replace the AsyncTask executor with a list and restore it in finally. The teardown
 * undoes the time property and the default time zone that some tests change.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.dravedex.android.newshog.util.Utilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

/**
 * Native graphics gives real bitmap pixels, which showsIcon compares against the asset images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherForecastActivityTest {

	/**
	 * One "latitude,longitude" string serves both as the device fix in locate and as the query in
	 * answer(), so both name the same place.
	 */
	private static final String CAIRO = "30.05,31.25";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built and put back in tearDown, because the
	 * observation-time test sets other default zones.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
	}

	@After
	public void tearDown() {
		System.clearProperty("standin.now");
		TimeZone.setDefault(zone);
	}

	/** Gives the device a last known location and the location permissions. */
	private void locate(String latLon) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		// The text before the comma is the latitude and the text after it the longitude; a string
		// without a comma throws ArrayIndexOutOfBoundsException.
		fix.setLatitude(Double.parseDouble(latLon.split(",")[0]));
		fix.setLongitude(Double.parseDouble(latLon.split(",")[1]));
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// The fix alone is not enough: the screen also needs both location permissions.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the forecast screen shows the weather of the named place and no download runs (a
	 * refresh asked for while one runs is dropped).
	 */
	private static void waitFor(Activity activity, String place) throws Exception {
		// Waiting only for the name could let the test's next refresh start while a download still
		// runs, and that refresh would be dropped; the 20 s limit fails the assertion instead of
		// hanging.
		assertTrue(TestArticles.runUntil(() -> text(activity, R.id.textLocation).equals(place)
				&& activity.findViewById(R.id.pbDownload).getVisibility() != View.VISIBLE, 20000));
	}

	private static Activity forecast(Intent intent, String place) throws Exception {
		// setup() takes the activity through create, start and resume, so its first download has
		// already been asked for.
		Activity activity = Robolectric.buildActivity(WeatherForecastActivity.class, intent).setup().get();
		waitFor(activity, place);
		return activity;
	}

	/** What the weather service answers for the place at the given "latitude,longitude". */
	private static JSONObject answer(String latLon) throws Exception {
		// The query's "XXX" is replaced by "lat,lon", and only the "data" object is returned, from
		// which the tests read "current_condition" and "weather".
		return Utilities.getJSONfromURL(WeatherForecastActivity.weatherQuery.replace("XXX", latLon)).getJSONObject("data");
	}

	private static boolean showsIcon(ImageView view, String icon) throws IOException {
		// Throws ClassCastException if the view holds a drawable other than a BitmapDrawable, and
		// IOException if no such icon asset exists.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(
				RuntimeEnvironment.getApplication().getAssets().open("weather/icons/" + icon + ".png")));
	}

	@Test
	public void weatherButtonShowsForecastOfDeviceLocationAndSpinnerSwitchesToSavedLocation() throws Exception {
		// Lines are tab-separated with a name, a number and two coordinates; the second name,
		// Tokyo, is what setSelection(1) below expects.
		ChannelListActivityTest.write("locationlist.txt", "Current Location\t0\t0.0\t0.0\nTokyo\t1\t35.69\t139.69\n");
		ChannelListActivityTest.write("currentlocations.txt", "Current Location\nTokyo\n");
		locate("48.85,2.35");
		Activity launcher = Robolectric.buildActivity(RssActivity.class).setup().get();
		launcher.findViewById(R.id.ibWeather).performClick();
		Intent started;
		// Other activities, such as the help, may start first, so starts are skipped until the
		// weather screen's; if it never starts, started becomes null and the loop throws
		// NullPointerException.
		do {
			started = shadowOf(app).getNextStartedActivity();
		} while (!started.getComponent().getClassName().equals(WeatherForecastActivity.class.getName()));

		Activity weather = forecast(started, "Paris");
		// No units preference is set here, so the screen is expected in Fahrenheit; the patterns
		// accept any value, since the time is not fixed.
		assertTrue(text(weather, R.id.textCurrentTemp).matches("-?\\d+\u00B0F"));
		assertTrue(text(weather, R.id.textMinMaxTemp).matches("Max: -?\\d+\u00B0F / Min: -?\\d+\u00B0F"));
		assertTrue(text(weather, R.id.textFeelsLikeTemp).matches("Feels Like: -?\\d+\u00B0F"));
		assertTrue(text(weather, R.id.textWind).matches("Wind: \\d+ MPH [NESW]+"));
		assertTrue(text(weather, R.id.textHumidity).matches("Humidity: \\d+%"));
		assertTrue(text(weather, R.id.textWeatherCondition).matches("[A-Z][a-z ]+"));
		assertNotNull(((ImageView) weather.findViewById(R.id.imgWeatherCondition)).getDrawable());
		// The sunrise and sunset windows are wide, so they hold on whatever day the test runs.
		assertTrue(text(weather, R.id.textSunRise).matches("Rise: 0[3-8]:\\d\\d AM"));
		assertTrue(text(weather, R.id.textSunSet).matches("Set: 0[3-9]:\\d\\d PM"));
		int[] days = { R.id.textDay1, R.id.textDay2, R.id.textDay3, R.id.textDay4, R.id.textDay5 };
		int[] temps = { R.id.textMinMaxTemp1, R.id.textMinMaxTemp2, R.id.textMinMaxTemp3, R.id.textMinMaxTemp4,
				R.id.textMinMaxTemp5 };
		// Weekdays are read in Paris time, as the screen shows them for the located place; day i
		// is now plus i times 86400000 ms, so day 0 is today, upper-cased, for example "MON".
		SimpleDateFormat weekday = new SimpleDateFormat("EEE");
		weekday.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		for (int i = 0; i < 5; i++) {
			assertEquals(weekday.format(new Date(System.currentTimeMillis() + i * 86400000L)).toUpperCase(),
					text(weather, days[i]));
			assertTrue(text(weather, temps[i]).matches("-?\\d+/-?\\d+\u00B0F"));
		}

		((Spinner) weather.findViewById(R.id.spLocations)).setSelection(1);
		// The spinner's pick starts a new download, and the name changes only when it has ended.
		waitFor(weather, "Tokyo");
	}

	@Test
	public void currentLocationWithoutDeviceLocationTellsSo() {
		// Permissions without a last known location, so the screen has no place to look up.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		Activity weather = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
		assertEquals(Utilities.getToastTranslation("Unable to find current location"), ShadowToast.getTextOfLatestToast());
		// No place name is shown.
		assertEquals("", text(weather, R.id.textLocation));
	}

	@Test
	public void aLocationPickedWhileADownloadRunsIsShownWhenItEnds() throws Exception {
		ChannelListActivityTest.write("locationlist.txt", "Current Location\t0\t0.0\t0.0\nTokyo\t1\t35.69\t139.69\n");
		ChannelListActivityTest.write("currentlocations.txt", "Current Location\nTokyo\n");
		locate(CAIRO);
		List<Runnable> downloads = new ArrayList<Runnable>();
		// Downloads are collected instead of run, so the first one is still pending when the
		// spinner is changed.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		Activity weather;
		try {
			weather = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
			((Spinner) weather.findViewById(R.id.spLocations)).setSelection(1);
			// Runs the main-thread work of the spinner change while the first download is held.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Restored in finally so later tests run their tasks again even if an assertion
			// failed.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// Only the first download was queued; the pick made while it ran did not start a task of
		// its own.
		assertEquals(1, downloads.size());
		// Running the held download on the test thread ends it; the screen must then fetch and
		// show Tokyo, the place picked meanwhile.
		downloads.get(0).run();
		waitFor(weather, "Tokyo");
	}

	@Test
	public void observationTimeIsShownInLocalTimeWithTodaysDaylightSaving() throws Exception {
		// 14:07 UTC on 15 January: the service reports its 02:00 PM observation. A zone in daylight
		// saving today (New York or Sydney, one of them always is) was not in it on 1 January 1970,
		// and London was then an hour ahead of UTC all year.
		System.setProperty("standin.now", "1736950020000");
		TimeZone local = TimeZone.getTimeZone("America/New_York");
		if (!local.inDaylightTime(new Date())) {
			local = TimeZone.getTimeZone("Australia/Sydney");
		}
		locate(CAIRO);
		SimpleDateFormat clock = new SimpleDateFormat("hh:mm aa");
		clock.setTimeZone(TimeZone.getTimeZone("UTC"));
		// London is checked as well, since its 1970 offset differed from today's.
		for (TimeZone place : new TimeZone[] { local, TimeZone.getTimeZone("Europe/London") }) {
			TimeZone.setDefault(place);
			Activity weather = forecast(null, "Cairo");
			// 14 hours after the epoch plus the zone's current offset, formatted in UTC, gives the
			// local clock reading for 02:00 PM UTC; New York at UTC-4 gives "10:00 AM" and Sydney
			// at UTC+11 gives "01:00 AM". The zone ID is the failure message.
			assertEquals(place.getID(), clock.format(new Date(14 * 3600000L + place.getOffset(System.currentTimeMillis()))),
					text(weather, R.id.textUpdateTime));
		}
	}

	@Test
	public void unitsPreferencePicksCelsiusOrFahrenheit() throws Exception {
		// Set before answer(), so the data read here and the data each screen fetches are asked
		// for at the same time.
		System.setProperty("standin.now", "1736950020000");
		locate(CAIRO);
		JSONObject data = answer(CAIRO);
		JSONObject now = data.getJSONArray("current_condition").getJSONObject(0);
		JSONObject today = data.getJSONArray("weather").getJSONObject(0);

		// commit() writes at once, before the activity reads the preference during setup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_WEATHER_UNITS", "metric").commit();
		Activity weather = forecast(null, "Cairo");
		assertEquals(now.getString("temp_C") + "\u00B0C", text(weather, R.id.textCurrentTemp));
		assertEquals("Feels Like: " + now.getString("FeelsLikeC") + "\u00B0C", text(weather, R.id.textFeelsLikeTemp));
		assertEquals("Wind: " + now.getString("windspeedKmph") + " KMPH " + now.getString("winddir16Point"),
				text(weather, R.id.textWind));
		assertEquals("Max: " + today.getString("maxtempC") + "\u00B0C / Min: " + today.getString("mintempC") + "\u00B0C",
				text(weather, R.id.textMinMaxTemp));
		// The first forecast row shows the first "weather" entry, the same day as the Max/Min
		// line.
		assertEquals(today.getString("maxtempC") + "/" + today.getString("mintempC") + "\u00B0C",
				text(weather, R.id.textMinMaxTemp1));

		// "English" switches every field to Fahrenheit and miles per hour, while the wind
		// direction stays the same.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_WEATHER_UNITS", "English").commit();
		weather = forecast(null, "Cairo");
		assertEquals(now.getString("temp_F") + "\u00B0F", text(weather, R.id.textCurrentTemp));
		assertEquals("Feels Like: " + now.getString("FeelsLikeF") + "\u00B0F", text(weather, R.id.textFeelsLikeTemp));
		assertEquals("Wind: " + now.getString("windspeedMiles") + " MPH " + now.getString("winddir16Point"),
				text(weather, R.id.textWind));
		assertEquals("Max: " + today.getString("maxtempF") + "\u00B0F / Min: " + today.getString("mintempF") + "\u00B0F",
				text(weather, R.id.textMinMaxTemp));
		assertEquals(today.getString("maxtempF") + "/" + today.getString("mintempF") + "\u00B0F",
				text(weather, R.id.textMinMaxTemp1));
	}

	@Test
	public void currentIconFollowsDayOrNightAndForecastDaysUseDayIcons() throws Exception {
		locate(CAIRO);
		// Cairo at noon and at 10 PM local time on a clear day (weather code 113).
		System.setProperty("standin.now", "1736935200000");
		// Checked before the screen is built, so the icon below is known to follow a daytime
		// answer.
		assertEquals("yes", answer(CAIRO).getJSONArray("current_condition").getJSONObject(0).getString("isdaytime"));
		Activity weather = forecast(null, "Cairo");
		// Weather code 113 is the clear-day case whose icons the test expects.
		assertEquals("113", answer(CAIRO).getJSONArray("current_condition").getJSONObject(0).getString("weatherCode"));
		assertTrue(showsIcon((ImageView) weather.findViewById(R.id.imgWeatherCondition), "sunny"));

		System.setProperty("standin.now", "1736971200000");
		assertEquals("no", answer(CAIRO).getJSONArray("current_condition").getJSONObject(0).getString("isdaytime"));
		weather = forecast(null, "Cairo");
		// At night the current condition uses the night icon for the same code.
		assertTrue(showsIcon((ImageView) weather.findViewById(R.id.imgWeatherCondition), "clear_night"));
		// The first forecast day still shows the day icon at night.
		assertTrue(showsIcon((ImageView) weather.findViewById(R.id.imgWeatherCondition1), "sunny"));
	}
}
