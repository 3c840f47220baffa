package app.zenvanix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shares the game's log.
 *
 * <p>The engine writes a bundle into the cache's share folder, and
 * {@link LogProvider} hands that copy to the chosen app.</p>
 */
final class LogShare {
  private static final String TAG = "ZenvaNix";

  private LogShare() {}

  static File folder(Context c) {
    return new File(c.getCacheDir(), "share");
  }

  /**
   * Gathers the log, then offers it - never on the caller's thread.
   *
   * <p>{@code onDone} runs when no share sheet could be shown.</p>
   */
  static void start(Activity a, int request, Runnable onDone) {
    // The application context is what the worker thread uses.
    Context app = a.getApplicationContext();
    // prepare does file work and an engine call, so it runs on its own thread.
    new Thread(
      () -> {
        Object result;
        try {
          result = prepare(app);
        } catch (Throwable e) {
          result = "The log couldn't be copied (" + e.getMessage() + ").";
        }
        final Object outcome = result;
        a.runOnUiThread(() -> {
          // The activity may have finished while the bundle was made.
          if (a.isFinishing() || a.isDestroyed()) return;
          if (outcome instanceof Intent) {
            try {
              a.startActivityForResult((Intent) outcome, request);
              return;
            } catch (ActivityNotFoundException e) {
              Toast.makeText(a, "No app on this phone can share a file.", Toast.LENGTH_LONG)
                .show();
            }
          } else Toast.makeText(a, (String) outcome, Toast.LENGTH_LONG).show();
          // Reached only when no share sheet was shown: after an error toast or when no app could
          // take it.
          if (onDone != null) onDone.run();
        });
      },
      "share log")
      .start();
  }

  /** The chooser, or what went wrong, off the main thread. */
  private static Object prepare(Context c) {
    File data = c.getFilesDir();
    File log = new File(data, "dhd.log");
    // Recorded before the bundle is made, so the bundle includes it.
    LastExit.record(c);
    // Whether the log was written since this process started.
    long running = System.currentTimeMillis()
      - (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime());
    boolean current = log.isFile() && log.lastModified() >= running;

    String version = version(c);
    File out = folder(c);
    out.mkdirs();
    File[] old = out.listFiles();
    // Old bundles are removed, so the provider can serve only the one made now.
    if (old != null) for (File x : old) x.delete();

    String bundle;
    try {
      bundle = Native.logBundle(
        data.getPath(),
        out.getPath(),
        version,
        Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
          + " (API " + Build.VERSION.SDK_INT + "), " + LauncherActivity.webViewVersion(),
        current);
    } catch (IOException e) {
      Log.w(TAG, "the shared log can't be written: " + e);
      return "The log couldn't be copied (" + e.getMessage() + ").";
    }
    // A null bundle means the engine found no log.
    if (bundle == null) return "There is no log yet.";

    File shared = new File(bundle);
    Uri uri = LogProvider.uri(shared);
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_STREAM, uri)
      .putExtra(Intent.EXTRA_SUBJECT, "Downhill Revived " + version + " log");
    // The clip data and flag grant the chosen app read access to the file.
    share.setClipData(ClipData.newRawUri(shared.getName(), uri));
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return Intent.createChooser(share, "Share log");
  }

  private static String version(Context c) {
    try {
      String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
      // versionName may be null.
      return v != null ? v : "unknown";
    } catch (Throwable e) {
      return "unknown";
    }
  }
}
