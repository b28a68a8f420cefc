package net.dravedex.android.newshog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Test help: what a user does on a screen - picks from the launcher's menu, touches, lets frames pass. */
final class UserActions {

	private UserActions() {
	}

	/** Picks an item of the launcher's popup menu, as a user does; returns the intent it starts. */
	static Intent fromLauncherMenu(RssActivity launcher, String item) {
		launcher.findViewById(R.id.ibOverFlow).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		// Every item whose text is exactly the given one is clicked; with no match, none is.
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(item))
				items.getChildAt(i).performClick();
		// The launcher may have started the help on its first run too.
		Intent started = null;
		// Drains every started intent and keeps the last one that is not the help; null when there
		// is none.
		for (Intent next; (next = shadowOf(launcher).getNextStartedActivity()) != null;)
			if (!next.getComponent().getClassName().equals(HelpViewActivity.class.getName()))
				started = next;
		return started;
	}

	/**
	 * Lets the screen run n frames of 16 ms, drawing the given view each frame (scrolls advance as
	 * it is drawn); the list's animations post themselves, so the looper is never run till idle.
	 */
	static void frames(int n, View... drawn) {
		for (int i = 0; i < n; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int task = 0; task < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); task++)
				shadowOf(Looper.getMainLooper()).runOneTask();
			for (View view : drawn)
				view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Touches the middle of a view on the screen, moves by (dx, dy) in the given steps, and lifts. */
	static void touch(View root, View target, int dx, int dy, int steps) {
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		float x = at[0] + target.getWidth() / 2f;
		float y = at[1] + target.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < steps; i++) {
			// Consecutive moves are 64 ms of clock apart: 4 frames of 16 ms.
			frames(4);
			// Integer division: dx 100 in 3 steps moves 33 each, 99 in all.
			x += dx / steps;
			y += dy / steps;
			root.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// 60 frames of 16 ms, with the root drawn, so scrolls the release starts can advance.
		frames(60, root);
	}
}
