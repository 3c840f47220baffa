package app.zenvanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Plays the phone's part around the launcher: Android's, the WebView's and the page's. */
final class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<LauncherActivity> controller;
  LauncherActivity launcher;
  RoboWebMessagePort page;
  private int nextId;

  /** A new process: the app's static state as Android leaves it, and free space as given. */
  Phone(long freeBytes) throws ReflectiveOperationException {
    DhdActivity.started = false;
    for (String name : new String[] {"read", "known"}) {
      Field f = LastExit.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, name.equals("read") ? (Object) false : null);
    }
    ShadowStatFs.registerStats(app.getFilesDir(), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE) + 1,
        (int) (freeBytes / ShadowStatFs.BLOCK_SIZE), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
  }

  File file(String name) { return new File(app.getFilesDir(), name); }

  /** Starts the launcher with an action, null for the icon's. */
  Phone start(String action) {
    Intent intent = new Intent(app, LauncherActivity.class);
    if (action == null) intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    else intent.setAction(action);
    return launch(intent);
  }

  /** Starts the launcher with that intent, until it shows, starts or ends. */
  Phone launch(Intent intent) {
    controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    launcher = controller.get();
    idle(() -> web() != null || launcher.isFinishing() || shadowOf(app).peekNextStartedActivity() != null);
    return this;
  }

  WebView web() {
    View content = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    return content instanceof WebView ? (WebView) content : null;
  }

  /** What the WebView would get for a URL. */
  WebResourceResponse request(String url) {
    Uri uri = Uri.parse(url);
    return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), new WebResourceRequest() {
      public Uri getUrl() { return uri; }
      public boolean isForMainFrame() { return url.endsWith(".html"); }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
  }

  /** The page has loaded: the launcher hands it its end of the channel. */
  Phone connect() {
    shadowOf(web()).getWebViewClient().onPageFinished(web(), LauncherActivity.BASE + "index.html");
    page = shadowOf(web()).getCreatedPorts().get(0)[1];
    return this;
  }

  /** Sends one line as the page would. */
  void post(String line) {
    page.postMessage(new android.webkit.WebMessage(line));
  }

  /** Calls as the page would, and waits for the reply; null when none came. */
  JSONObject call(String call, JSONObject args) throws JSONException {
    int id = ++nextId, before = page.getReceivedMessages().size();
    post(new JSONObject().put("id", id).put("call", call)
        .put("args", args == null ? new JSONObject() : args).toString());
    JSONObject[] reply = new JSONObject[1];
    idle(() -> (reply[0] = reply(id, before)) != null);
    return reply[0];
  }

  /** The reply to the call with that id, among the messages from that index on. */
  JSONObject reply(int id, int from) {
    List<String> all = page.getReceivedMessages();
    for (int i = from; i < all.size(); i++) {
      try {
        JSONObject m = new JSONObject(all.get(i));
        if (m.has("id") && m.getInt("id") == id) return m;
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
    return null;
  }

  /** The payloads of the events of that name, so far. */
  List<JSONObject> events(String name) throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    for (String m : page.getReceivedMessages()) {
      JSONObject o = new JSONObject(m);
      if (name.equals(o.optString("event"))) out.add(o.getJSONObject("payload"));
    }
    return out;
  }

  /** The next activity that the app starts, waiting until it starts one or shows a toast. */
  Intent started() {
    Intent[] next = new Intent[1];
    idle(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
        || ShadowToast.getTextOfLatestToast() != null);
    return next[0];
  }

  /**
   * Answers the launcher's open request for the picker or the share sheet. As on a phone, the
   * launcher is paused while that app is in front, gets the result, then is resumed unless it
   * finished.
   */
  void answer(Intent asked, int result, Intent data) {
    controller.pause();
    shadowOf(launcher).receiveResult(asked, result, data);
    if (!launcher.isFinishing()) controller.resume();
    idle(() -> true);
  }

  /** Runs the main thread until the condition holds, for at most ten seconds. */
  static boolean idle(BooleanSupplier until) {
    return idle(until, 10_000);
  }

  /** Robolectric's clock stands still while the main thread idles, so the rounds are counted. */
  static boolean idle(BooleanSupplier until, long ms) {
    for (long round = 0; round < ms / 5; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (until.getAsBoolean()) return true;
      try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
    }
    return false;
  }
}
