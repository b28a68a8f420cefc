/*
 * Checks under Robolectric how MainActivity lays out its StaggeredGridView: thirty cells fill rows
 * of three columns, and rows of four after a landscape configuration change. A tap on a cell
 * toasts its position, and a horizontal fling toasts its direction. JUnit builds a new instance
 * for each test, so the field initialisers give every test a fresh, resumed activity. cells()
 * idles the main looper so that a layout pass has run before the grid's children are read, and
 * assertRowsOf and the tap test build on it.
 */
package com.zenlaza.staggeredgridview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.StaggeredGridView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() runs the activity through create, start and resume, so the grid exists when the next
	 * two fields read it.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();
	private final StaggeredGridView grid = (StaggeredGridView) activity.findViewById(R.id.grid);

	/** The attached cells by adapter position, after a layout pass. */
	private TreeMap<Integer, View> cells() {
		shadowOf(Looper.getMainLooper()).idle();
		TreeMap<Integer, View> cells = new TreeMap<Integer, View>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			// Keying by the layout params' adapter position makes iteration follow adapter order,
			// whatever order the children are attached in.
			cells.put(((StaggeredGridView.LayoutParams) child.getLayoutParams()).position, child);
		}
		return cells;
	}

	/** Checks that the cells from position 0 fill rows of the given width with spans of 1 or 2. */
	private void assertRowsOf(int columns) {
		TreeMap<Integer, View> cells = cells();
		assertEquals(0, (int) cells.firstKey());
		int used = 0;
		// -1 means no cell of that span has been seen yet, which picks the margin formula below.
		int oneColumn = -1;
		int twoColumns = -1;
		for (View cell : cells.values()) {
			int span = ((StaggeredGridView.LayoutParams) cell.getLayoutParams()).span;
			assertTrue(span == 1 || span == 2);
			used += span;
			// Each row must be filled exactly before the next one starts. With 3 columns, spans
			// 2,1 close a row, but spans 2,2 reach 4 and fail here.
			assertTrue(used <= columns);
			if (used == columns) {
				used = 0;
			}
			if (span == 1) {
				oneColumn = cell.getWidth();
			} else {
				twoColumns = cell.getWidth();
			}
		}
		// The spans are random: where no cell has span 1, the margin follows from a span-2 cell.
		int margin = oneColumn >= 0 ? (grid.getWidth() - columns * oneColumn) / (columns - 1)
				: (2 * grid.getWidth() - columns * twoColumns) / (columns - 2);
		// For width W, column width c and margin m, W = columns*c + (columns-1)*m. A span-2 cell
		// is 2c+m wide, which gives the second formula. For example, W=1080 with 3 columns and a
		// span-2 cell of 716 gives 2160-2148 = 12.
		assertTrue("one column is a " + columns + "th of the grid", margin >= 0 && margin <= 12);
	}

	@Test
	public void showsThirtyCellsInThreeColumnsWithSpansThatFillEachRow() {
		assertEquals(30, ((BaseAdapter) (Object) activity.mAdapter).getCount());
		assertRowsOf(3);
	}

	@Test
	public void tappingACellToastsItsPosition() {
		// Position 4 has to be among the attached cells. getLeft and getTop are relative to the
		// grid, which is also where dispatched events are read.
		View cell = cells().get(4);
		float x = cell.getLeft() + cell.getWidth() / 2f;
		float y = cell.getTop() + cell.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 40 ms after the down, at the same point with no move between, so it
		// reads as a tap rather than a drag.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4", ShadowToast.getTextOfLatestToast());
	}

	private void fling(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// y stays at 200 while x travels through its midpoint to the end within 40 ms, so only
		// horizontal motion decides the direction.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void flingsToastTheirDirection() {
		// From 280 to 40 is 240 pixels leftwards. The second call covers the same distance
		// rightwards.
		fling(280, 40);
		assertEquals("Left Swipe", ShadowToast.getTextOfLatestToast());
		fling(40, 280);
		assertEquals("Right Swipe", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aConfigurationChangeRelaysTheGridInFourColumns() {
		// The copy keeps every other setting of the current configuration, so only the orientation
		// changes.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertRowsOf(4);
	}
}
