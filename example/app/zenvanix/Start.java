/*
 * Runs the app end to end under Robolectric and prints what happens, playing the parts of the
 * WebView, the page and the other apps. It copies the files in the -Dfiles directory into the
 * app's files directory, starts the launcher with -Daction, fetches index.html and every relative
 * asset it names, then posts each line of the -Dcalls file to the page. Between steps, otherApps
 * drains the activities the app started: it answers the document picker with -Dpick, reads what is
 * shared, and builds game or launcher activities. logs keeps a cursor into Robolectric's log so
 * each tagged line and each new toast prints once. closing prints once for each launcher that
 * finishes.
 */
package app.zenvanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone would, and plays the parts of the WebView, the page and the other
 * apps: -Daction, -Dfiles, -Dcalls, -Dpick (README). It prints what a person would see and what
 * the app does: toasts, the launcher closing, intents, log lines, the page's messages. Not a test:
 * it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Only log lines with one of these tags are printed; the others are still stepped over so they
   * are never checked again.
   */
  private static final Set<String> TAGS = Set.of("ZenvaNix", "SDL", "libmain", "AV-PORT-135495");
  private Phone phone;
  /**
   * logged is the index of the next unread entry in ShadowLog's list, and toasts is how many
   * toasts have been reported so far.
   */
  private int logged, toasts;
  /**
   * The launcher already reported as closing, so that a finishing launcher prints once even though
   * closing runs after every intent.
   */
  private Activity closed;

  @Test
  public void run() throws Exception {
    // With a null stream Robolectric doesn't echo every log line to stdout, so only the filtered
    // lines from logs appear.
    ShadowLog.stream = null;
    File data = RuntimeEnvironment.getApplication().getFilesDir();
    String files = System.getProperty("files");
    if (files != null && !files.isEmpty()) {
      // -Dfiles must name a directory; its entries are copied by name, replacing same-named files,
      // before the app starts so that it finds them.
      for (File f : new File(files).listFiles()) {
        Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // The phone is given the files directory's real free space, so a disc import measures room
    // against the host's disk.
    phone = new Phone(data.getUsableSpace());
    phone.start(System.getProperty("action"));
    otherApps();
    // When starting leaves no WebView there is no page to load or post to, so the run ends after
    // otherApps has printed what the app did.
    if (phone.web() == null) return;
    serve("index.html", new HashSet<>());
    phone.connect();
    String calls = System.getProperty("calls");
    // A missing or empty -Dcalls posts nothing, but the run still waits below for the page to fall
    // quiet.
    List<String> lines = calls == null || calls.isEmpty() ? List.of()
        : Files.readAllLines(new File(calls).toPath());
    Set<Integer> waiting = new HashSet<>();
    for (String line : lines) {
      if (line.isBlank()) continue;
      System.out.println("page sends: " + line);
      // Lines that aren't JSON or have no integer id are still posted but not waited for, and a
      // repeated id is waited for only once.
      try { waiting.add(new JSONObject(line).getInt("id")); } catch (Exception noId) { }
      phone.post(line);
      // The condition always returns false, so this waits out the whole limit of 300 and answers
      // other apps on every pass.
      Phone.idle(() -> { otherApps(); return false; }, 300);
    }
    // Until every call is answered and the page has heard nothing new for a second.
    int[] quiet = {0, 0};
    // quiet[0] counts the passes in a row with an unchanged message count, and quiet[1] holds the
    // last count; they sit in an array because the lambda can't assign locals. Example: counts 5,
    // 5, 5 give quiet[0] values of 0, 1 and 2, because the first pass compares against the
    // starting 0.
    Phone.idle(() -> {
      otherApps();
      int n = phone.page.getReceivedMessages().size();
      quiet[0] = n == quiet[1] ? quiet[0] + 1 : 0;
      quiet[1] = n;
      // Passing 0 searches all of the page's messages, so an id is dropped once its reply has
      // arrived at any point.
      waiting.removeIf(id -> phone.reply(id, 0) != null);
      return waiting.isEmpty() && quiet[0] > 200;
    }, 30_000);
    for (String m : phone.page.getReceivedMessages()) System.out.println("page receives: " + m);
    logs();
  }

  /** Requests an asset as the WebView would, then the files that it names. */
  private void serve(String name, Set<String> asked) throws Exception {
    // add returns false for a name already fetched, which stops pages that link to each other from
    // looping and keeps any asset from being fetched twice.
    if (!asked.add(name)) return;
    WebResourceResponse r = phone.request(LauncherActivity.BASE + name);
    System.out.println("GET " + name + ": " + r.getStatusCode() + " " + r.getMimeType() + ", CSP: "
        + r.getResponseHeaders().get("Content-Security-Policy"));
    // Only an HTML page that loaded with status 200 is scanned for links; scripts, styles and
    // failed requests end the walk here.
    if (!name.endsWith(".html") || r.getStatusCode() != 200) return;
    String text = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    Matcher m = Pattern.compile("(?:src|href)=\"([^\":]+)\"").matcher(text);
    while (m.find()) serve(m.group(1), asked);
  }

  /** The picker, the share sheet and the browser: what the app asks of them, and their answers. */
  private void otherApps() {
    // Pending log lines print first so that they appear before the intents that follow from them.
    logs();
    Intent next;
    // The loop takes recorded starts one at a time until none is left, including any started while
    // an earlier one was being answered.
    while ((next = shadowOf(phone.app).getNextStartedActivity()) != null) {
      System.out.println("the app starts: " + describe(next));
      String action = String.valueOf(next.getAction());
      if (action.equals(Intent.ACTION_OPEN_DOCUMENT)) {
        String pick = System.getProperty("pick");
        // Without -Dpick the picker is cancelled; with it, the path is made absolute and returned
        // as a file: URI, as a picked document would be.
        Intent data = pick == null || pick.isEmpty() ? null
            : new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile()));
        phone.answer(next, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
      } else if (action.equals(Intent.ACTION_CHOOSER)) {
        // The chooser wraps the real share intent, and its stream is read through the app's
        // content resolver as a receiving app would read it; a read failure is printed, not
        // thrown.
        Intent share = next.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        System.out.println("  shares " + describe(share));
        try (InputStream in = phone.app.getContentResolver().openInputStream(stream)) {
          System.out.println("  the shared text:\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
          System.out.println("  the stream can't be read: " + e);
        }
        phone.answer(next, Activity.RESULT_OK, null);
      } else if (next.getComponent() != null
          && next.getComponent().getClassName().equals(DhdActivity.class.getName())) {
        // The game activity is built and set up here, so whatever it logs or starts is seen on the
        // next pass.
        Robolectric.buildActivity(DhdActivity.class, next).setup();
      } else if (next.getComponent() != null
          && next.getComponent().getClassName().equals(LauncherActivity.class.getName())) {
        phone.launch(next);
      }
      logs();
      // Checked after each intent, so a launcher that finished while starting one is reported next
      // to it.
      closing();
    }
    // Checked again for the case where no intent was started at all.
    closing();
  }

  /** Once for each launcher that finishes. */
  private void closing() {
    // Because the check compares against the last reported launcher, a launcher replaced through
    // phone.launch is reported again when it finishes.
    if (phone.launcher.isFinishing() && closed != phone.launcher) {
      closed = phone.launcher;
      System.out.println("the launcher closes");
    }
  }

  private static String describe(Intent i) {
    // Builds the action (the text "null" if there is none), then the component class, the data and
    // each extra as key=value.
    StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
    if (i.getComponent() != null) s.append(" ").append(i.getComponent().getClassName());
    if (i.getData() != null) s.append(" ").append(i.getData());
    Bundle extras = i.getExtras();
    if (extras != null) for (String key : extras.keySet()) s.append(", ").append(key).append("=").append(extras.get(key));
    return s.toString();
  }

  private void logs() {
    List<ShadowLog.LogItem> all = ShadowLog.getLogs();
    // The cursor moves past every entry, including untagged ones, so each line is looked at once.
    for (; logged < all.size(); logged++) {
      ShadowLog.LogItem item = all.get(logged);
      if (TAGS.contains(item.tag)) {
        System.out.println("log " + item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
      }
    }
    // Only the newest toast's text is printed, so if several toasts appeared since the last check,
    // the earlier ones go unreported.
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      System.out.println("the app shows: " + ShadowToast.getTextOfLatestToast());
    }
  }
}
