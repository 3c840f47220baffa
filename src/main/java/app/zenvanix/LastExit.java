package app.zenvanix;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * How the last process of this app ended, put in plain words for the player.
 *
 * From API 30 on, Android's own newest exit record is read, with its reason, status,
 * importance, memory and, for a native crash or an ANR, its trace. Below that the
 * system keeps no record an app can read, so the game's own {@code dhd.log} is scanned
 * for a crash report instead. The result is kept in {@link #FILE}.
 */
final class LastExit {
  private static final String TAG = "ZenvaNix";

  /**
   * An entry this much older than the game's log did not happen in that run; showing it
   * would credit one run's death to another.
   */
  private static final long STALE_MS = 5_000L;

  static final String FILE = "dhd-exit.txt";
  final long time;
  final String why;
  final String text;
  private LastExit(long time, String why, String text) {
    this.time = time;
    this.why = why;
    this.text = text;
  }

  private static boolean read;
  private static LastExit known;

  /**
   * Reads the record once, writes its text to {@link #FILE} (or deletes that file when
   * there is none) and returns it; later calls return the same record. A {@code null}
   * means none could be found.
   */
  static synchronized LastExit record(Context context) {
    // The flag is set before any work, so a record that fails to be read is not tried again; later
    // calls return null.
    if (read) return known;
    read = true;
    File file = new File(context.getFilesDir(), FILE);
    try {
      known = find(context);
      /* A startup file left behind by the last run is appended to the record. */
      File startup = new File(context.getFilesDir(), "dhd-startup.txt");
      if (startup.isFile()) {
        String note = "startup: " + CrashReport.tail(startup, 8192).trim() +
            " (hung: >=5s observed; died: unexpected exit, including a kill)\n";
        // With no exit record, the startup note stands alone and takes the startup file's time, so
        // firstAsk still tells one run from another.
        known = known == null ? new LastExit(startup.lastModified(), null, note) :
            new LastExit(known.time, known.why, known.text + note);
      }
    } catch (Throwable t) {
      Log.w(TAG, "no exit record: " + t);
      known = null;
    }
    try {
      // The file is deleted when nothing was found, so an older run's text is never left in place
      // as if it were this one's.
      if (known == null) file.delete();
      else try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(known.text.getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException error) {
      Log.w(TAG, FILE + " can't be written: " + error);
    }
    return known;
  }

  /** The same record, as plain text, or {@code null} when there is none. */
  static String text(Context context) {
    LastExit known = record(context);
    return known == null ? null : known.text;
  }

  /**
   * Whether this record has not been shown yet; it is marked as shown, so the question
   * is put to the player only once.
   */
  static boolean firstAsk(Context context, LastExit found) {
    SharedPreferences shown = context.getSharedPreferences("crash-log", Context.MODE_PRIVATE);
    // A record made with time 0 matches the default and so never counts as new.
    if (shown.getLong("shown", 0L) == found.time) return false;
    // commit writes at once, so the mark holds even if the process dies right after.
    shown.edit().putLong("shown", found.time).commit();
    return true;
  }

  private static LastExit find(Context context) throws IOException {
    File log = new File(context.getFilesDir(), "dhd.log");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return fromLog(log);
    ActivityManager manager = context.getSystemService(ActivityManager.class);
    List<ApplicationExitInfo> exits = manager == null ? null :
        manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
    if (exits == null || exits.isEmpty()) {
      return log.isFile() ? new LastExit(0, null, "how it ended: Android kept no record\n") : null;
    }
    ApplicationExitInfo exit = exits.get(0);
    /* If the newest record belongs to an older run than the one that wrote the log,
       it says nothing about how that run ended. */
    if (log.isFile() && exit.getTimestamp() < log.lastModified() - STALE_MS) {
      return new LastExit(0, null, "how it ended: Android kept no record (its newest is from " +
          date(exit.getTimestamp()) + ", before that run's log)\n");
    }

    String trace = null;
    String traceName = null;
    if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
      // A tombstone is allowed 8 MiB, while an ANR trace is cut at 24 KiB before it is parsed.
      trace = CrashReport.tombstone(readTrace(exit, CrashReport.TOMBSTONE_MAX));
      traceName = "tombstone";
    } else if (exit.getReason() == ApplicationExitInfo.REASON_ANR) {
      trace = CrashReport.text(readTrace(exit, CrashReport.TRACE_MAX));
      traceName = "trace";
    }

    String why = CrashReport.why(exit.getReason(), exit.getStatus(), exit.getImportance(),
        CrashReport.driverCrash(trace));
    StringBuilder out = new StringBuilder("how it ended: ");
    // The first letter is lowercased and the last character is dropped, so "It crashed." becomes
    // "it crashed"; a one-letter why would throw here.
    out.append(why == null ? "normally" :
        "closed unexpectedly, " + Character.toLowerCase(why.charAt(0)) +
        why.substring(1, why.length() - 1));
    out.append(" (").append(date(exit.getTimestamp())).append(")\n");
    out.append("system record: ").append(CrashReport.reasonName(exit.getReason()))
        .append(", status ").append(exit.getStatus())
        .append(", importance ").append(exit.getImportance())
        .append(exit.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ?
            " (on the screen)" : " (in the background)")
        .append(", process ").append(exit.getPid()).append('\n');
    if (exit.getDescription() != null && !exit.getDescription().isEmpty()) {
      out.append("description: ").append(exit.getDescription()).append('\n');
    }
    // PSS and RSS come in kB, so 524288 becomes 512 MB; the US locale keeps the number format the
    // same on every device.
    out.append(String.format(Locale.US,
        "memory: %.0f MB used (PSS), %.0f MB resident\n",
        exit.getPss() / 1024.0, exit.getRss() / 1024.0));
    if (trace != null) {
      out.append(traceName).append(":\n");
      for (String line : trace.split("\n")) out.append("  ").append(line).append('\n');
    }
    return new LastExit(exit.getTimestamp(), why, out.toString());
  }

  /**
   * Below API 30 the system keeps no exit record an app can read, so the game's own log
   * is searched for its last crash report.
   */
  private static LastExit fromLog(File log) throws IOException {
    if (!log.isFile()) return null;
    String crash = CrashReport.logCrash(CrashReport.tail(log, CrashReport.LOG_TAIL));
    if (crash == null) {
      return new LastExit(0, null, "how it ended: Android " + Build.VERSION.RELEASE +
          " keeps no record an app can read, and the log has no crash report\n");
    }
    // The log's last write is the only time there is; firstAsk uses it to tell crash reports
    // apart.
    long time = log.lastModified();
    return new LastExit(time, "It crashed.", "how it ended: closed unexpectedly, it crashed (" +
        date(time) + ", the log's last write)\nsystem record: none (Android " +
        Build.VERSION.RELEASE + " keeps none an app can read); the game's crash report: " +
        crash + "\n");
  }

  private static byte[] readTrace(ApplicationExitInfo exit, int limit) {
    try (InputStream in = exit.getTraceInputStream()) {
      // The system keeps no trace for some exits.
      if (in == null) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[64 * 1024];
      int read;
      // Each read asks for no more than the room left, so the result never exceeds the limit. The
      // loop stops at the limit or at the end of the stream.
      while (out.size() < limit && (read = in.read(buffer, 0, Math.min(buffer.length,
              limit - out.size()))) > 0) {
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    } catch (Throwable t) {
      Log.w(TAG, "the exit's trace can't be read: " + t);
      return null;
    }
  }

  static String date(long time) {
    // A new formatter is made on each call because SimpleDateFormat cannot be shared between
    // threads; Z adds the offset, such as +0100.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(time));
  }
}
