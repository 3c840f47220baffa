package app.zenvanix;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * The window's size and insets, read the way this API level needs.
 *
 * <p>WindowMetrics and the inset Types do not exist below 30, so the
 * older reads stay behind that branch.</p>
 */
final class Screen {
  private Screen() {}

  /** Hides the status and navigation bars, and keeps them hidden. */
  static void hideBars(Window window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController c = window.getInsetsController();
      // Without a controller the bars are left as they are.
      if (c == null) return;
      c.hide(WindowInsets.Type.systemBars());
      // Bars swiped into view hide again on their own.
      c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    } else {
      View decor = window.getDecorView();
      // The layout flags keep content laid out behind the bars, so hiding them does not resize it.
      decor.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  /** The whole screen in pixels, rotation included - [width, height]. */
  @SuppressWarnings("deprecation") // fallback below 30
  static int[] size(Activity a) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // The maximum metrics give the display's full size, not the current window's.
      Rect bounds = a.getWindowManager().getMaximumWindowMetrics().getBounds();
      return new int[] {bounds.width(), bounds.height()};
    }
    Point real = new Point();
    a.getWindowManager().getDefaultDisplay().getRealSize(real);
    return new int[] {real.x, real.y};
  }

  /** The current surface rotation. */
  @SuppressWarnings("deprecation") // fallback below 30
  static int rotation(Activity a) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
      ? a.getDisplay().getRotation()
      : a.getWindowManager().getDefaultDisplay().getRotation();
  }

  /** The system gesture insets - the edges a swipe is taken from. */
  @SuppressWarnings("deprecation") // fallback below 30
  static Insets gestureInsets(WindowInsets insets) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
      ? insets.getInsets(WindowInsets.Type.systemGestures())
      : insets.getSystemGestureInsets();
  }

  /** Draws this window under the display cutout, below API 30. */
  @SuppressWarnings("deprecation") // only below 30
  static void underCutout(Window window) {
    // On 30 and later, nothing is set here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;
    WindowManager.LayoutParams lp = window.getAttributes();
    // Lets the window extend into the cutout along the short edges.
    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    window.setAttributes(lp);
  }
}
