package app.zenvanix;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/** Routes a controller's motion events on to a given handler. */
final class PadMotion {
  private PadMotion() {}

  /**
   * Sends a joystick-class event on to the handler, and returns whether
   * the handler consumed it.
   */
  static boolean dispatch(MotionEvent event, View webView, View.OnGenericMotionListener handler) {
    // The source is a bit mask; testing the class bit also counts devices with several sources.
    boolean stick = (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
    // False when any piece is missing, so the caller handles the event itself.
    return stick && webView != null && handler != null && handler.onGenericMotion(webView, event);
  }
}
