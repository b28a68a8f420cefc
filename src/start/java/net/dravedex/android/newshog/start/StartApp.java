package net.dravedex.android.newshog.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dravedex.android.newshog.R;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServers;

/**
 * The start command (README): runs one activity of the app under Robolectric with the stand-in
 * servers up, prints the texts on its screen and writes a screenshot to target/screenshots/.
 * The services that the app starts run as they would on a device.
 * System properties: activity (class name, default the launcher), seconds (how long the app runs,
 * default 6), pref.KEY=value (a default-preference String set before the start, "true"/"false" as
 * booleans), location=latitude,longitude (the device's last known location, with the location
 * permissions granted), tap=N (then taps the Nth row of the screen's article list and shows the screen
 * that opens), press=id[,id...] (then presses these views in turn, showing each screen that opens).
 * The device's clock runs with the waits, and the runner plays the speech engine: English voice data,
 * each new engine ready once, and each line it speaks printed as it is spoken.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServers.start();
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Each pref.KEY property is stored as KEY, with the five-character prefix cut off:
		// pref.PREF_READ_INTERVAL=30 stores the String "30". Only the exact lowercase "true" and
		// "false" become booleans.
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			String key = e.getKey().toString();
			if (key.startsWith("pref.")) {
				String value = e.getValue().toString();
				if (value.equals("true") || value.equals("false")) {
					editor.putBoolean(key.substring(5), Boolean.parseBoolean(value));
				} else {
					editor.putString(key.substring(5), value);
				}
			}
		}
		// Written synchronously before the activity is built, so its first reads see these values.
		editor.commit();
		String location = System.getProperty("location");
		if (location != null) {
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			// The value needs both numbers, e.g. location=40.7,-74.0; a missing comma or a
			// non-number ends the start with an exception.
			fix.setLatitude(Double.parseDouble(location.split(",")[0]));
			fix.setLongitude(Double.parseDouble(location.split(",")[1]));
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
			// The location permissions are granted only when a location is given.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION);
		}

		String name = System.getProperty("activity", "net.dravedex.android.newshog.RssActivity");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		show(Robolectric.buildActivity(type).setup().get());
		if (System.getProperty("tap") != null) {
			// Drops the screens opened during the start, so follow() sees only the one the tap
			// opens.
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
				// screens the start itself opened (e.g. the first launch's help)
			}
			int row = Integer.parseInt(System.getProperty("tap"));
			View listView = shown.findViewById(R.id.listView1);
			AdapterView<?> list = (AdapterView<?>) (listView != null ? listView : shown.findViewById(R.id.gridView1));
			// A row past the end only prints a note, and the press views are then not pressed
			// either.
			if (row >= list.getCount()) {
				System.out.println("== no row " + row + " to tap");
				return;
			}
			// getChildAt counts only the children on screen, so row 7 with row 5 first on screen
			// is child 2.
			list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
			follow();
		}
		// The default "" splits into one empty id, which is skipped, as are empty ids between
		// commas.
		for (String id : System.getProperty("press", "").split(",")) {
			if (!id.isEmpty()) {
				// Each id is looked up by resource name on the screen shown last, so every press
				// acts on the screen the previous one opened.
				shown.findViewById(shown.getResources().getIdentifier(id, "id", shown.getPackageName())).performClick();
				follow();
			}
		}
	}

	private Activity shown;

	/** Shows the screen that the shown one opens (waiting up to seconds for it). */
	private void follow() throws Exception {
		// Unlike show(), this stops waiting as soon as a screen starts, checking after each tenth
		// of a second.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "6"));
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			run();
		}
		// An intent with no component, such as a chooser or a view of a link, names no class to
		// build.
		if (next == null || next.getComponent() == null) {
			System.out.println(next == null ? "== nothing opened" : "== opened outside the app: " + next + " " + next.getExtras());
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		show(Robolectric.buildActivity(type, next).setup().get());
	}

	/** Lets the app run, prints the screen's texts and writes its screenshot. */
	private void show(Activity activity) throws Exception {
		shown = activity;
		Class<?> type = activity.getClass();
		String name = type.getName();
		// A screen always runs the full seconds before it is printed.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "6"));
		while (System.currentTimeMillis() < end) {
			run();
		}
		System.out.println("== " + name);
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}

		// createBitmap rejects a zero width or height, which a view that was never laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Named after the class alone, so showing the same screen again overwrites its earlier
		// file.
		File file = new File("target/screenshots/" + type.getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	/** Lets the app and its services run for a tenth of a second, the device's clock with them. */
	private void run() throws Exception {
		// The real sleep gives background threads time; idleFor then moves the paused main clock
		// by the same 100 ms and runs the tasks that fall due.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		runStartedServices();
		runSpeechEngine();
	}

	/**
	 * Plays the speech engine's part, as a device's engine does by itself: each new engine reports
	 * itself ready once, and each line spoken is printed.
	 */
	private void runSpeechEngine() {
		if (speechEngine != null) {
			List<String> spoken = shadowOf(speechEngine).getSpokenTextList();
			for (; spokenLines < spoken.size(); spokenLines++) {
				System.out.println("== spoken: " + spoken.get(spokenLines));
			}
		}
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// A new engine restarts the printed count and gets onInit once. The second call prints
		// what it has spoken so far, and stops there because the engine is now known.
		if (engine != null && engine != speechEngine) {
			speechEngine = engine;
			spokenLines = 0;
			shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			runSpeechEngine();
		}
	}

	private TextToSpeech speechEngine;
	private int spokenLines;

	/**
	 * Runs the services that the app started, as the system does: a service that stopped itself is
	 * destroyed, a start creates the service if it is not running and hands it the intent.
	 */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// Stopped services are destroyed first, so a start after a stop creates a fresh instance.
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
			ServiceController<? extends Service> service = it.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				it.remove();
			}
		}
		Intent intent;
		// Drains every queued start. With one controller per class name, repeated starts go to the
		// running instance.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			// Start ids count up from 1 across all services.
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	private static void printTexts(View view) {
		// GONE and INVISIBLE views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println(text.toString().trim());
			}
		}
		if (view instanceof WebView) {
			ShadowWebView page = shadowOf((WebView) view);
			// A page loaded from data prints that data with its markup stripped; a page loaded
			// from a URL prints only the URL.
			System.out.println(page.getLastLoadDataWithBaseURL() != null
					? Jsoup.parse(page.getLastLoadDataWithBaseURL().data).text() : "[web page " + page.getLastLoadedUrl() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// A pager that has just opened holds its current page first; only that one shows.
				if (!(group instanceof ViewPager) || i == 0) {
					printTexts(group.getChildAt(i));
				}
			}
		}
	}
}
