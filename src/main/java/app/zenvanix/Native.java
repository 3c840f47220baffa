/*
 * Declares the engine's entry points, all static native methods in the library "main", which the
 * static block loads when the class is first initialised; if that load fails, none of them can be
 * called.
 */
package app.zenvanix;

import java.io.IOException;

/** The engine's calls, in libmain. */
final class Native {
  static {
    System.loadLibrary("main");
  }

  private Native() {}

  static native void launcherLog(String dir, String line);

  static native String launcherLink(String url);

  static native String version();

  /**
   * LogShare reads a null result as "no log yet" and any other result as the path of the copy it
   * shares.
   */
  static native String logBundle(String configDir, String target, String version, String device, boolean current)
    throws IOException;

  static native String update();

  static native int phoneDefaults(String ini);

  static native void padMotionFocus(int active);

  static native String discProblem(String path);

  static native String onlineCheck(String path, String checkFile);

  static native String schema();

  static native String riderName(String text);

  static native String read(String ini, String key);

  static native String values(String ini);

  static native boolean save(String ini, String key, String value);

  static native int phoneScaleMax();
}
