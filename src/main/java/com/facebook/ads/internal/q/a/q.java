/*
 * Keeps a view in an immersive display mode by setting its system UI visibility flags and, once a
 * window is given, the window's translucent status and navigation flags. Call a(Window) before
 * a(q$a) so the window flags are applied. The class listens to the view's visibility changes: when
 * the navigation bar reappears, it shows the system UI in immersive layout and posts hideRunnable
 * to hide it again two seconds later.
 */
package com.facebook.ads.internal.q.a;

import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class q implements View.OnSystemUiVisibilityChangeListener {

  // View whose system UI visibility is controlled
  private final View view;
  // Current display mode
  private q$a mode = q$a.DEFAULT;
  // Last reported system UI visibility
  private int lastVisibility;
  // Window whose layout flags are updated, may be null
  private Window window;

  public q(View view) {
    this.view = view;
    // Registering here routes every visibility change to onSystemUiVisibilityChange from
    // construction on.
    this.view.setOnSystemUiVisibilityChangeListener(this);
  }

  /**
   * Does nothing while no window is set, so choosing a mode first leaves the window flags
   * untouched.
   */
  private void setWindowFlag(int flagToSet, boolean on) {
    if (window == null) {
      return;
    }

    WindowManager.LayoutParams layoutParams = window.getAttributes();
    if (on) {
      layoutParams.flags |= flagToSet;
    } else {
      layoutParams.flags &= ~flagToSet;
    }
    window.setAttributes(layoutParams);
  }

  private void updateSystemUi(boolean showSystemUi) {
    // In DEFAULT mode visibility events change nothing.
    if (this.mode == q$a.DEFAULT) {
      return;
    }
    int uiOptions;
    if (showSystemUi) {
      uiOptions =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE;
    } else {
      uiOptions =
          View.SYSTEM_UI_FLAG_LOW_PROFILE
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE;
    }
    Handler handler = view.getHandler();
    // Removing before posting leaves at most one hide pending; with no handler, no hide is
    // scheduled.
    if (handler != null && showSystemUi) {
      // Hide the system bars again after a short delay
      handler.removeCallbacks(hideRunnable);
      handler.postDelayed(hideRunnable, 2 * 1000);
    }
    view.setSystemUiVisibility(uiOptions);
  }

  private final Runnable hideRunnable =
      new Runnable() {
        @Override
        public void run() {
          updateSystemUi(false);
        }
      };

  public void a() {
    window = null;
  }

  public void a(Window window) {
    this.window = window;
  }

  public void a(q$a immersiveMode) {
    this.mode = immersiveMode;
    switch (mode) {
      case FULL_SCREEN:
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true);
        updateSystemUi(false);
        break;
      // Any mode other than FULL_SCREEN clears both translucent flags and resets the view's flags
      // to 0.
      default:
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
        view.setSystemUiVisibility(0);
    }
  }

  @Override
  public void onSystemUiVisibilityChange(int visibility) {
    // XOR keeps only the changed bits: if HIDE_NAVIGATION alone was set before and nothing is set
    // now, diff holds that bit and the check below fires.
    int diff = lastVisibility ^ visibility;
    lastVisibility = visibility;

    // The navigation bar has just become visible: show the system UI briefly
    if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
        && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
      updateSystemUi(true);
    }
  }
}
