package app.zenvanix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lorvolin.port135495.Entry;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: a page shipped in the apk under {@code assets/launcher/}, shown in a
 * WebView.
 *
 * The page only ever talks to the bridge below, over a message port. It is served from
 * a synthetic origin by {@link #serve}, which hands out nothing but those assets, and
 * the content-security policy stops it from loading anything else.
 */
public class LauncherActivity extends Activity {
  static final String TAG = "ZenvaNix";
  /** An action that always shows the launcher page instead of starting the game directly. */
  static final String OPEN = "app.zenvanix.OPEN_LAUNCHER";
  /** An action for choosing a disc; it also always shows the launcher page. */
  static final String DISC = "app.zenvanix.CHOOSE_DISC";
  /** An action that only shares the log and closes again. */
  static final String SHARE_LOG = "app.zenvanix.SHARE_LOG";

  /** Request code of the document picker. */
  static final int PICK = 1;
  /** Request code of sharing the log. */
  static final int SHARE = 2;

  /** The path the page is served under. */
  static final String BASE = "https://appassets.androidplatform.net/launcher/";
  /** The origin the assets are served under - what the message port is delivered to. */
  static final String ORIGIN = "https://appassets.androidplatform.net";

  /** Only our own resources; no frames, no objects, no base. */
  static final String CSP =
      "default-src 'self'; " +
      "script-src 'self'; " +
      "style-src 'self' 'unsafe-inline'; " +
      "img-src 'self' data:; " +
      "font-src 'self'; connect-src 'self'; frame-src 'none'; object-src 'none'; " +
      "base-uri 'none'; form-action 'none'";

  /** Key of the saved state and of the preference that mark a trip to the layout editor. */
  static final String BACK_FROM_EDITOR = "back_from_editor";

  /** The launcher page's ground, until the page has painted itself over it. */
  private static final int GROUND = 0xff1a1430;

  private final Handler ui = new Handler(Looper.getMainLooper());
  /** Work off the port's thread. */
  final ExecutorService work = Executors.newCachedThreadPool();
  /** Settings work, in the order it was sent. */
  final ExecutorService settings = Executors.newSingleThreadExecutor();

  private WebView web;
  private WebMessagePort port;
  LauncherBridge bridge;
  /** Why the last run ended, if it ended unexpectedly and the player was not told yet. */
  volatile String crashWhy;
  /** Whether the startup defaults call for telling the page about performance. */
  volatile boolean performanceNote;
  /** Set while paused, so the page can be told when the launcher is resumed. */
  private boolean paused;
  /** Whether the launcher came back from the layout editor. */
  volatile boolean backFromEditor;
  /** Started for {@link #SHARE_LOG} alone: shown and closed again. */
  private boolean sharingOnly;
  /** Whether the game was last started to edit the touch layout. */
  private boolean editing;
  /** The port is connected only once, on the first finished load of the page. */
  private boolean pageLoaded;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    Entry.show(this);
    backdrop();
    String action = getIntent().getAction();
    if (SHARE_LOG.equals(action)) {
      sharingOnly = true;
      // Only the share is started here; the log is shared and the activity closes when that is
      // done.
      LogShare.start(this, SHARE, this::finish);
      return;
    }
    /* A running game is brought back instead of showing the launcher again. */
    if (DhdActivity.started) {
      startActivity(new Intent(this, DhdActivity.class));
      finish();
      return;
    }
    DiscImport.removeStaleCopies(this);
    bridge = new LauncherBridge(this);
    Context app = getApplicationContext();
    // The saved state covers a rebuilt Activity and the preference covers a process that died
    // meanwhile. editorMark clears the preference, so it counts only once.
    boolean preceding = saved != null && saved.getBoolean(BACK_FROM_EDITOR);
    boolean cameBack = editorMark(this, false);
    backFromEditor = preceding || cameBack;
    if (backFromEditor) {
      Log.i(TAG, "launcher: back from the layout editor alone" +
          (saved != null ? "" : " (a new start)"));
    }
    // Any of these shows the page; only a plain start may go straight to the game.
    boolean launching = OPEN.equals(action) || DISC.equals(action) || saved != null ||
        backFromEditor;
    // Reading the exit record touches files and a system service, so it runs off the UI thread.
    new Thread(() -> {
      LastExit left = LastExit.record(app);
      boolean shown = (bridge.defaults() & 2) != 0;
      String why = left != null && left.why != null &&
          LastExit.firstAsk(app, left) ? left.why : null;
      boolean straight = !launching && why == null && bridge.startsDirectly();
      runOnUiThread(() -> {
        // The activity may have closed while the thread ran.
        if (isFinishing() || isDestroyed()) return;
        crashWhy = why;
        performanceNote = shown;
        if (straight) play(false, false);
        else showPage();
      });
    }, "last exit").start();
  }

  private void showPage() {
    String engine = webViewVersion();
    Log.i(TAG, "launcher: " + engine);
    Native.launcherLog(files().getPath(), "launcher: " + engine);

    web = new WebView(this);
    web.setBackgroundColor(GROUND);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setDomStorageEnabled(false);
    settings.setDatabaseEnabled(false);
    settings.setGeolocationEnabled(false);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Nothing is cached, so the page always matches the assets in the apk.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setTextZoom(100);
    web.setVerticalScrollBarEnabled(false);
    web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
        // Every request gets a response from serve, so WebView never fetches anything from the
        // network itself.
        return serve(r.getUrl());
      }
      /* The port is made once the launcher page has finished loading, and only once. */
      @Override
      public void onPageFinished(WebView view, String url) {
        // onPageFinished can fire more than once, and a second channel would replace the port the
        // page already holds.
        if (url != null && url.startsWith(BASE) && !pageLoaded) {
          pageLoaded = true;
          connect();
        }
      }
      /* No link and no redirect takes the page anywhere. */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
        // Returning true cancels every navigation, including redirects.
        return true;
      }
    });
    setContentView(web);
    hideBars();
    web.loadUrl(BASE + "index.html");
  }


  /** The package and version of the WebView in use, for the log. */
  static String webViewVersion() {
    PackageInfo info = WebView.getCurrentWebViewPackage();
    return info == null ? "WebView unknown" :
        "WebView " + info.packageName + " " + info.versionName;
  }

  /**
   * Serves the assets under {@code launcher/} of our own origin, with a known type, and
   * refuses everything else.
   */
  private WebResourceResponse serve(Uri uri) {
    String path = uri.getPath();
    // The origin must match exactly, with no explicit port. The path must be under /launcher/ and
    // contain no "..", so no asset outside that folder can be reached. A URL with ":443" in it is
    // refused.
    if (!ORIGIN.equals(uri.getScheme() + "://" + uri.getHost()) || uri.getPort() != -1 ||
        path == null || !path.startsWith("/launcher/") || path.contains("..")) {
      return refused();
    }
    // For example, "/launcher/index.html" opens the asset "launcher/index.html".
    String asset = path.substring(1);   /* asset paths have no leading slash */
    String mime = mime(asset);
    // Files with an unknown extension are refused rather than served with a guessed type.
    if (mime == null) return refused();
    try {
      InputStream stream = getAssets().open(asset);
      Map<String, String> headers = new HashMap<>();
      headers.put("Content-Security-Policy", CSP);
      headers.put("X-Content-Type-Options", "nosniff");
      headers.put("Cache-Control", "no-store");
      // A charset is only given for text types; fonts and images get none.
      String charset = mime.startsWith("text/") || mime.endsWith("json") ||
          mime.endsWith("javascript") ? "utf-8" : null;
      return new WebResourceResponse(mime, charset, 200, "OK", headers, stream);
    } catch (IOException error) {
      return refused();
    }
  }

  /** An empty 403, so that WebView does not load a refused URL by itself. */
  private static WebResourceResponse refused() {
    return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
        new HashMap<>(), new ByteArrayInputStream(new byte[0]));
  }

  private static String mime(String path) {
    if (path.endsWith(".html")) return "text/html";
    else if (path.endsWith(".js")) return "text/javascript";
    else if (path.endsWith(".css")) return "text/css";
    else if (path.endsWith(".json")) return "application/json";
    else if (path.endsWith(".woff2")) return "font/woff2";
    else if (path.endsWith(".png")) return "image/png";
    else if (path.endsWith(".svg")) return "image/svg+xml";
    return null;
  }

  /**
   * Makes a message channel, keeps one end for the bridge and hands the other to the
   * page at our origin.
   */
  private void connect() {
    // pair[0] stays with the bridge and pair[1] goes to the page. The callback runs on the UI
    // handler, so bridge.receive sees messages one at a time and in order.
    WebMessagePort[] pair = web.createWebMessageChannel();
    port = pair[0];
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override
      public void onMessage(WebMessagePort p, WebMessage message) {
        bridge.receive(message.getData());
      }
    }, ui);
    // The port is delivered only if the page's origin is ORIGIN.
    web.postWebMessage(new WebMessage("dhd-bridge", new WebMessagePort[] { pair[1] }),
        Uri.parse(ORIGIN));
  }

  /** Posts to the port on the UI thread, so order holds. */
  void post(String json) {
    ui.post(() -> {
      // Messages sent before the port exists, or after destruction, are dropped.
      if (port != null && !isDestroyed()) port.postMessage(new WebMessage(json));
    });
  }

  /** Emits {@code {event, payload}} - the half of the bridge that is not a reply. */
  void emit(String event, JSONObject payload) {
    JSONObject message = new JSONObject();
    try {
      message.put("event", event);
      message.put("payload", payload == null ? new JSONObject() : payload);
    } catch (JSONException impossible) { return; }
    post(message.toString());
  }

  /**
   * Starts the game. The launcher is done then - unless the controls are being edited,
   * which comes back here. The transition is cut rather than slid.
   */
  void play(boolean editing, boolean checked) {
    Intent intent = new Intent(this, DhdActivity.class);
    if (editing) intent.putExtra("edit_touch_layout", true);
    if (checked) intent.putExtra("launcher_checked", true);
    this.editing = editing;
    // The mark is committed before the editor starts, so it survives if the process dies while the
    // editor runs.
    if (editing) editorMark(this, true);
    startActivity(intent);
    // When editing, the launcher stays on the back stack and the editor returns to it.
    if (!editing) finish();
    // This has to come after startActivity and finish to affect their transition.
    overridePendingTransition(0, 0);
  }

  private static final String LAUNCHER = "launcher";

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // A rebuilt launcher learns from this that it was left for the editor.
    state.putBoolean(BACK_FROM_EDITOR, editing);
  }

  /**
   * Set when the editor is chosen, read and cleared otherwise - the Activity may be
   * rebuilt in between and could not carry the news by itself.
   *
   * @return whether the mark was set
   */
  static boolean editorMark(Context context, boolean chose) {
    SharedPreferences preferences = context.getSharedPreferences(LAUNCHER, MODE_PRIVATE);
    boolean had = preferences.getBoolean(BACK_FROM_EDITOR, false);
    if (chose) preferences.edit().putBoolean(BACK_FROM_EDITOR, true).commit();
    else if (had) preferences.edit().remove(BACK_FROM_EDITOR).commit();
    return had;
  }

  /** Opens the system document picker. */
  boolean pick() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    try { startActivityForResult(intent, PICK); return true; }
    catch (ActivityNotFoundException none) { return false; }
  }

  /** Hands the log to the player to share. */
  void shareLog() { LogShare.start(this, SHARE, null); }

  /** Opens a URL in another app. */
  boolean open(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      return true;
    } catch (Throwable none) {
      Log.w(TAG, "no app opens " + url + ": " + none);
      return false;
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == SHARE) {
      // A launch made only for sharing closes once the share returns.
      if (sharingOnly) finish();
      return;
    }
    // bridge is null when onCreate returned early.
    if (request != PICK || bridge == null) return;
    Intent picked = result == RESULT_OK && data != null ? data : null;
    bridge.picked(picked == null ? null : picked.getData());
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The paused flag keeps the first resume after creation from being reported.
    if (paused && port != null) emit("resumed", null);
    // Back from the editor while still alive: the trip is over, and its mark with it.
    if (paused && editing) { editing = false; editorMark(this, false); }
    paused = false;
  }

  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    if (focus) hideBars();
  }

  @Override
  protected void onDestroy() {
    if (bridge != null) bridge.close();
    // Running work is interrupted, but queued settings work is left to finish in order.
    work.shutdownNow();
    settings.shutdown();
    if (web != null) {
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  /** Until the page paints itself, the window shows the ground colour. */
  private void backdrop() {
    getWindow().setBackgroundDrawableResource(R.color.ground);
    FrameLayout holder = new FrameLayout(this);
    holder.setBackgroundColor(GROUND);
    setContentView(holder);
    hideBars();
  }

  private void hideBars() {
    Screen.hideBars(getWindow());
  }

  File files() { return getFilesDir(); }
}
