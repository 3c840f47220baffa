package app.zenvanix;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher page's calls: {id, call, args} in, {id, ok, value|error}
 * out.
 *
 * <p>Replies can arrive from any thread - an import finishes off the
 * main thread - so they are posted back through the activity.</p>
 */
final class LauncherBridge {
  /** What the page *can* drive - only what Android can back. */
  static final String[] CAPS = {
    "touch-settings", "disc-import", "direct-start", "share-log", "help", "touch-editor",
  };

  private final LauncherActivity activity;
  private final String ini;

  /**
   * Written from the executor threads and the UI thread, so each is read once into a local before
   * use.
   */
  private volatile DiscImport.Job job;
  private volatile Reply picking;
  private volatile boolean closed;

  LauncherBridge(LauncherActivity activity) {
    this.activity = activity;
    ini = new File(activity.files(), "dhd.ini").getPath();
  }

  /**
   * Whether the launcher should start the game without being shown.
   *
   * <p>It should when the launcher setting has been turned off and a disc
   * is here and readable.</p>
   */
  boolean startsDirectly() {
    try {
      String launcher = Native.read(ini, "launcher");
      // Only "0" or "off" (any case, spaces trimmed) turn the launcher off; a missing key keeps it
      // shown.
      boolean launcherOff =
        launcher != null && (launcher.trim().equals("0") || launcher.trim().equalsIgnoreCase("off"));
      // No disc, or one the engine reports a problem with, keeps the launcher shown. So does any
      // failure, through the catch below.
      return launcherOff && discPath() != null && Native.discProblem(discPath()) == null;
    } catch (Throwable e) {
      Log.w(LauncherActivity.TAG, "launcher: the setting can't be read: " + e);
      return false;
    }
  }

  /** Asks the engine for this phone's defaults. */
  int defaults() {
    return Native.phoneDefaults(ini);
  }

  /** Whether the calls that could race must queue - they read or write
      what another of them is writing. */
  static boolean ordered(String call) {
    // snapshot belongs here too: it rewrites "iso" in the ini and clears the one-time notes.
    return call.equals("snapshot") || call.equals("save_setting") || call.equals("play");
  }

  /**
   * One call from the page: {id, call, args}, answered or errored.
   * Malformed calls are dropped.
   */
  void receive(String line) {
    int id;
    final String call;
    final JSONObject args;
    try {
      JSONObject req = new JSONObject(line);
      // A line without an id or call is dropped with no reply, since there is no id to answer.
      id = req.getInt("id");
      call = req.getString("call");
      // Missing or non-object args become an empty object, so handlers read their defaults through
      // opt*.
      args = req.optJSONObject("args") != null ? req.optJSONObject("args") : new JSONObject();
    } catch (JSONException e) {
      return;
    }

    final Reply reply = new Reply() {
      @Override
      public void value(Object v) {
        answer(id, true, v);
      }

      @Override
      public void error(Object message) {
        answer(id, false, message);
      }
    };
    try {
      // Calls that read or write the settings run in arrival order on
      // `settings`; everything else runs on `work`.
      (ordered(call) ? activity.settings : activity.work).execute(() -> {
        try {
          handle(call, args, reply);
        } catch (Throwable e) {
          Log.w(LauncherActivity.TAG, "launcher: " + call + ": " + e);
          // A null message still gives an error reply, with the text "null".
          reply.error(String.valueOf(e.getMessage()));
        }
      });
    } catch (RejectedExecutionException ignored) {
      // Closed on the way out.
    }
  }

  private void answer(int id, boolean ok, Object payload) {
    JSONObject out = new JSONObject();
    try {
      out.put("id", id);
      out.put("ok", ok);
      // JSONObject drops a key put with null, so JSON null keeps "value" or "error" present.
      out.put(ok ? "value" : "error", payload == null ? JSONObject.NULL : payload);
    } catch (JSONException impossible) {
      return;
    }
    // Safe from any thread; the activity posts it on to the page.
    activity.post(out.toString());
  }

  private void handle(String call, JSONObject args, Reply ret) throws Exception {
    switch (call) {
      case "snapshot":
        ret.value(snapshot());
        return;

      case "save_setting": {
        if (!Native.save(ini, args.getString("key"), args.getString("value"))) {
          ret.error("can't save dhd.ini");
        } else ret.value(null);
        return;
      }

      case "pick_disc":
        pickDisc(ret);
        return;

      case "retry_import": {
        DiscImport.Job j = job;
        // With no earlier import there is nothing to retry, and the page gets null.
        if (j == null) ret.value(null);
        else ret.value(startImport(j.uri));
        return;
      }

      case "delete_original": {
        DiscImport.Job j = job;
        // Only the current job may delete: a request naming an older job number, or none (0),
        // answers false.
        if (j != null && j.number == args.optInt("job")) ret.value(j.deleteOriginal());
        else ret.value(false);
        return;
      }

      case "play": {
        boolean editTouchLayout = args.optBoolean("edit_touch_layout");
        // Answered at once, without waiting for the game to start on the UI thread.
        activity.runOnUiThread(() -> activity.play(editTouchLayout, true));
        ret.value(null);
        return;
      }

      case "settings_schema": {
        ret.value(new JSONArray(Native.schema()));
        return;
      }

      case "rider_name":
        ret.value(Native.riderName(args.optString("text")));
        return;

      case "licences": {
        ret.value(licences());
        return;
      }

      case "check_update": {
        checkUpdate(ret);
        return;
      }

      case "open_link": {
        final String asked = args.optString("url");
        // The engine decides which links may be opened.
        final String link = Native.launcherLink(asked);
        // A null from the engine means the link is refused.
        if (link == null) ret.error("not opening " + asked);
        else {
          activity.runOnUiThread(() -> activity.open(link));
          ret.value(null);
        }
        return;
      }

      case "check_disc": {
        checkDisc(ret);
        return;
      }

      case "share_log":
        activity.runOnUiThread(activity::shareLog);
        ret.value(null);
        return;

      default:
        ret.error("no such call: " + call);
    }
  }

  // --- the settings store ------------------------------------------------

  private String discPath() {
    File f = DiscImport.disc(activity);
    // Only an existing regular file counts as the disc.
    return f.isFile() ? f.getPath() : null;
  }

  /** Whether two paths name the same file; falls back to comparing the
      strings when the paths can't be resolved. */
  private static boolean sameFile(String a, String b) {
    try {
      // An empty or null setting never matches. Canonical paths make symlinked or ".."-laden paths
      // to one file equal.
      return b != null && !b.isEmpty() && new File(a).getCanonicalPath().equals(new File(b).getCanonicalPath());
    } catch (IOException unknown) {
      // A null b falls to false here too.
      return a.equals(b);
    }
  }

  /**
   * Everything the page needs to draw itself, in one reply.
   *
   * <p>The one-time notes ({@code reopen}, {@code start_note},
   * {@code last_exit}) are cleared once reported.</p>
   */
  private JSONObject snapshot() throws JSONException {
    String disc = discPath();
    JSONObject settings = new JSONObject(Native.values(ini));
    // The disc on hand wins over the setting; the setting is corrected to
    // match it.
    if (disc != null && !sameFile(disc, settings.optString("iso"))) {
      Native.save(ini, "iso", disc);
      settings.put("iso", disc);
    } else if (disc == null) settings.put("iso", "");

    JSONObject s = new JSONObject();
    s.put("version", Native.version());
    s.put("caps", new JSONArray(CAPS));
    s.put("native_window_controls", false);
    s.put("settings", settings);
    s.put("game_found", true);
    s.put("running", false);
    String problem = disc != null ? Native.discProblem(disc) : null;
    s.put("disc_problem", problem != null ? problem : JSONObject.NULL);

    s.put("texture_pack", false);
    s.put("played", 0);
    s.put("scale", JSONObject.NULL);
    s.put("scale_max", Native.phoneScaleMax());
    s.put("disc_size", disc != null ? new File(disc).length() : 0L);
    s.put("free_space", DiscImport.freeBytes(activity));
    // Once, then the flag is down.
    s.put("reopen", activity.backFromEditor ? "touch-editor" : JSONObject.NULL);
    activity.backFromEditor = false;
    // Once too.
    s.put("start_note", activity.performanceNote ? "performance" : JSONObject.NULL);
    activity.performanceNote = false;
    // Once: the crash reason is reported to one snapshot only.
    String crash = activity.crashWhy;
    if (crash != null) {
      JSONObject x = new JSONObject();
      x.put("why", crash);
      s.put("last_exit", x);
      activity.crashWhy = null;
    } else s.put("last_exit", JSONObject.NULL);
    return s;
  }

  /**
   * Whether a newer release is out, as the engine found it: an empty
   * answer means none, otherwise the version and optionally its page.
   */
  private void checkUpdate(Reply ret) throws JSONException {
    String current = Native.version();
    String outcome = Native.update();
    if (outcome == null) {
      // A null outcome means the check itself failed.
      ret.error(DiscImport.coded("footer.checkFailed", "version", current));
      return;
    }

    JSONObject release = new JSONObject();
    boolean none = outcome.isEmpty();
    // The first line is the version, and any rest is the page. For example, "1.4" alone gives
    // version "1.4" and the releases page.
    release.put("version", none ? current : outcome.split("\n", 2)[0]);
    release.put(
      "page", none || outcome.indexOf('\n') < 0 ? UpdatePage.RELEASES : UpdatePage.safe(outcome.split("\n", 2)[1]));

    JSONObject u = new JSONObject();
    u.put("release", release);
    u.put("newer", !none);
    ret.value(u);
  }

  /**
   * Reads the chosen disc for the online check; {@code usa} is whether
   * the check returned no further note.
   */
  private void checkDisc(Reply ret) throws JSONException {
    String disc = discPath();
    if (disc == null) {
      ret.error("No disc image is chosen.");
      return;
    }
    String parsed = Native.onlineCheck(disc, new File(activity.files(), "iso-check.txt").getPath());
    String[] out = parsed.split("\n", 2);
    // A non-number first line throws here, and receive turns it into an error reply.
    int status = Integer.parseInt(out[0].trim());
    String region = out.length > 1 ? out[1] : "";
    // A negative status means unreadable, and the second line is the reason.
    if (status < 0) {
      ret.error("The disc image couldn't be read for the online check: " + region);
      return;
    }
    JSONObject id = new JSONObject();
    id.put("path", disc);
    // True when there is no second line or it is empty.
    id.put("usa", region.isEmpty());
    ret.value(id);
  }

  private String licences() {
    StringBuilder all = new StringBuilder();
    String[] which = {"LICENSE.txt", "THIRD-PARTY-NOTICES.txt"};
    for (String name : which) {
      try (InputStream in = activity.getAssets().open(name)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 16];
        // read returns -1 at the end; with a non-empty buffer it never returns 0 before that.
        for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
        if (all.length() > 0) all.append("\n\n");
        all.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      } catch (IOException missing) {
      }
    }
    return all.length() > 0
      ? all.toString()
      : "Downhill Revived is free software under the GNU General Public License,"
        + " version 3 or later. This build carries no licence texts; a release has"
        + " them.";
  }

  // --- the disc ----------------------------------------------------------

  private void pickDisc(Reply ret) {
    Reply abandoned = picking;
    // A call still waiting on an earlier picker is answered null, as if cancelled, so every call
    // gets one reply.
    if (abandoned != null) abandoned.value(null);
    picking = ret;
    // The picker is shown from the UI thread.
    activity.runOnUiThread(() -> {
      if (!activity.pick()) {
        // Cleared so a later picked() does not answer this call a second time.
        picking = null;
        DiscImport.log(activity, "picker: none on this phone");
        ret.error(DiscImport.coded("disc.problem.noPicker"));
      } else DiscImport.log(activity, "picker: shown");
    });
  }

  /** The picker's answer; null when it was cancelled. */
  void picked(Uri uri) {
    Reply waiting = picking;
    // Taken and cleared first, so a picker answer with no call waiting is ignored.
    picking = null;
    if (waiting == null) return;
    DiscImport.log(activity, uri == null ? "picker: cancelled" : "picker: chosen");
    if (uri == null) waiting.value(null);
    else {
      Log.i(LauncherActivity.TAG, "disc image chosen: " + uri);
      try {
        waiting.value(startImport(uri));
      } catch (JSONException e) {
        waiting.error(String.valueOf(e.getMessage()));
      }
    }
  }

  private JSONObject startImport(Uri uri) throws JSONException {
    DiscImport.Job previous = job;
    // One import at a time: the running one is cancelled before the next starts.
    if (previous != null) previous.cancel();
    DiscImport.Job started = new DiscImport.Job(activity, uri, (progress) -> {
      // Progress is dropped once the bridge is closed.
      if (!closed) activity.emit("disc-import", progress);
    });
    // Stored before start, so retry and delete_original see this job as soon as it runs. Its
    // number is what delete_original must send back.
    job = started;
    JSONObject j = new JSONObject();
    j.put("job", started.number);
    started.start();
    return j;
  }

  void close() {
    // Set first, so progress from the job cancelled below is no longer emitted.
    closed = true;
    DiscImport.Job j = job;
    if (j != null) j.cancel();
    Reply waiting = picking;
    picking = null;
    // A call still waiting on the picker is answered null rather than left open.
    if (waiting != null) waiting.value(null);
  }

  /** One call in the air. */
  interface Reply {
    void value(Object v);

    void error(Object message);
  }
}
