/*
 * Tests of the place search and saved-places screen: search() clicks the search button twice, once
 * to open the box and once to run the typed term, then waits until the results panel shows, and
 * row() finds a laid-out row by the start of its name. Saves and removals are checked through
 * offered(), which builds a new forecast screen and joins its spinner's names with "|". One test
 * holds the search task by replacing the AsyncTask executor, to compare the list with its adapter
 * before and after the result reaches the UI thread.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dravedex.android.newshog.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class WeatherLocationActivityTest {

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
	}

	/** Opens the search box, types the term and runs the search; waits until the results show. */
	private static ListView search(Activity screen, String term) throws Exception {
		screen.findViewById(R.id.ibSearch).performClick();
		((EditText) screen.findViewById(R.id.etSearch)).setText(term);
		screen.findViewById(R.id.ibSearch).performClick();
		assertTrue(TestArticles.runUntil(() -> screen.findViewById(R.id.rlSearchResults).getVisibility() == View.VISIBLE,
				20000));
		// The results list needs a moment on the main looper to lay out its rows before getChildAt
		// finds them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (ListView) screen.findViewById(R.id.listView1);
	}

	/** The row of the list whose name text starts with the given text. */
	private static View row(ListView list, String name) {
		// Only rows laid out as child views are searched, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.tvChannelName)).getText().toString().startsWith(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The names the forecast screen's spinner offers. */
	private static String offered() {
		Spinner spinner = (Spinner) Robolectric.buildActivity(WeatherForecastActivity.class).setup().get()
				.findViewById(R.id.spLocations);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Names are joined in spinner order, for example "Current Location|Newark".
			names.append(i == 0 ? "" : "|").append(spinner.getItemAtPosition(i));
		}
		return names.toString();
	}

	@Test
	public void searchedPlaceIsSavedOfferedAndRemoved() throws Exception {
		Activity screen = Robolectric.buildActivity(WeatherLocationActivity.class).setup().get();
		ListView results = search(screen, "new");
		// The term "new" matches three places.
		assertEquals(3, results.getCount());
		TextView newark = (TextView) row(results, "Newark").findViewById(R.id.tvChannelName);
		assertEquals("Newark, New Jersey, United States of America", newark.getText().toString());
		row(results, "Newark").findViewById(R.id.ivAddLocation).performClick();
		// A second add of the same place is refused with a toast, and nothing more is saved.
		row(results, "Newark").findViewById(R.id.ivAddLocation).performClick();
		assertEquals(Utilities.getToastTranslation("A location with the same name is already saved"),
				ShadowToast.getTextOfLatestToast());
		ListView saved = (ListView) screen.findViewById(R.id.listView2);
		// Two saved rows: Current Location, which is always listed, and Newark.
		assertEquals(2, saved.getCount());
		screen.onBackPressed();
		// After the screen is closed, a new forecast screen offers Newark after Current Location.
		assertEquals("Current Location|Newark", offered());

		// A tap on the saved place's remove mark takes it out.
		screen = Robolectric.buildActivity(WeatherLocationActivity.class).setup().get();
		// Lets the saved list lay out its rows before the remove mark is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		saved = (ListView) screen.findViewById(R.id.listView2);
		View remove = row(saved, "Newark").findViewById(R.id.ivRemoveChannel);
		int[] at = new int[2];
		remove.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up are sent through the decor view at the middle of the remove mark in
			// window coordinates, with one down time.
			screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
					action, at[0] + remove.getWidth() / 2f, at[1] + remove.getHeight() / 2f, 0));
		}
		// One second of main-looper time lets the removal reach the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, saved.getCount());
		screen.onBackPressed();
		assertEquals("Current Location", offered());
	}

	@Test
	public void aSecondSearchChangesTheShownResultsOnlyWithTheListToldOfIt() throws Exception {
		Activity screen = Robolectric.buildActivity(WeatherLocationActivity.class).setup().get();
		ListView results = search(screen, "new");
		List<Runnable> searches = new ArrayList<Runnable>();
		// The second search is collected instead of run, so its background part can be run alone.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		try {
			screen.findViewById(R.id.ibSearch).performClick();
			((EditText) screen.findViewById(R.id.etSearch)).setText("new");
			screen.findViewById(R.id.ibSearch).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// Runs only the background part on the test thread; the result has not yet reached the UI
		// thread.
		searches.get(0).run();
		// Until the search ends on the UI thread, the list and the rows it is given agree.
		assertEquals(results.getCount(), results.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(results.getAdapter().getCount(), results.getCount());
		// The repeated search still lists rows.
		assertTrue(results.getCount() > 0);
	}

	@Test
	public void searchWithoutMatchListsNothing() throws Exception {
		Activity screen = Robolectric.buildActivity(WeatherLocationActivity.class).setup().get();
		// A term with no match leaves the results list empty.
		assertEquals(0, search(screen, "Xanadu").getCount());
	}
}
