// A stand-in for SDL3's Java activity, which no registry serves: only what DhdActivity uses.
// The engine can't run here, so no library is loaded; what the game would get is logged.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;

import java.util.Arrays;

public class SDLActivity extends Activity {
  private static final String TAG = "SDL";

  /** The view the engine draws on: the activity's content. */
  protected static View mSurface;
  /** The game runs full screen. */
  public static boolean mFullscreenModeActive = true;

  private static final View.OnGenericMotionListener motionListener = (view, event) -> {
    // Only joystick-class motion is the joystick handling's.
    if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) return false;
    Log.i(TAG, "joystick motion from device " + event.getDeviceId());
    return true;
  };

  protected String[] getLibraries() {
    return new String[] { "SDL3", "main" };
  }

  protected String[] getArguments() {
    return new String[0];
  }

  public static View.OnGenericMotionListener getMotionListener() {
    return motionListener;
  }

  public static void nativeSetenv(String name, String value) {
    Log.i(TAG, "setenv " + name + "=" + value);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "libraries " + Arrays.toString(getLibraries()));
    Log.i(TAG, "arguments " + Arrays.toString(getArguments()));
    mSurface = new View(this);
    mSurface.setFocusable(true);
    setContentView(mSurface);
  }
}
