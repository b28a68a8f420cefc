package com.facebook.ads.internal.q.a;

import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class q implements View.OnSystemUiVisibilityChangeListener {

  // View whose system UI visibility is controlled
  private final View a_3;
  // Current display mode
  private q$a d = q$a.DEFAULT;
  // Last reported system UI visibility
  private int b;
  // Window whose layout flags are updated, may be null
  private Window c;

  public q(View view) {
    this.a_3 = view;
    // Registers itself so that bars revealed by the user can be hidden again.
    this.a_3.setOnSystemUiVisibilityChangeListener(this);
  }

  /**
   * Sets or clears one window layout flag; does nothing until a window has been given.
   */
  private void a(int flagToSet, boolean on) {
    if (c == null) {
      return;
    }

    WindowManager.LayoutParams layoutParams = c.getAttributes();
    if (on) {
      layoutParams.flags |= flagToSet;
    } else {
      layoutParams.flags &= ~flagToSet;
    }
    c.setAttributes(layoutParams);
  }

  private void a(boolean showSystemUi) {
    // In DEFAULT mode system UI flags are left alone, so the delayed hide does nothing after the
    // mode is reset.
    if (this.d == q$a.DEFAULT) {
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
    Handler handler = a_3.getHandler();
    // Only the show path schedules re-hiding; removing first keeps a single pending hide, and
    // without a handler the bars stay shown.
    if (handler != null && showSystemUi) {
      // Hide the system bars again after a short delay
      handler.removeCallbacks(e);
      handler.postDelayed(e, 2 * 1000);
    }
    a_3.setSystemUiVisibility(uiOptions);
  }

  private final Runnable e =
      new Runnable() {
        @Override
        public void run() {
          a(false);
        }
      };

  /**
   * Later mode changes no longer touch any window flags.
   */
  public void a() {
    c = null;
  }

  public void a(Window window) {
    this.c = window;
  }

  /**
   * FULL_SCREEN makes both bars translucent and hides them; any other mode clears both flags and
   * all system UI flags.
   */
  public void a(q$a immersiveMode) {
    this.d = immersiveMode;
    switch (d) {
      case FULL_SCREEN:
        a(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        a(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true);
        a(false);
        break;
      default:
        a(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        a(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
        a_3.setSystemUiVisibility(0);
    }
  }

  @Override
  public void onSystemUiVisibilityChange(int visibility) {
    // XOR keeps only the flags that changed since the last callback, so a bar that was already
    // visible does not restart the timer.
    int diff = b ^ visibility;
    b = visibility;

    // The navigation bar has just become visible: show the system UI briefly
    if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
        && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
      a(true);
    }
  }
}
