// A stand-in for the engine's native library (libmain), which can't run here: the calls of
// app.zenvanix.Native, as a Robolectric shadow registered in robolectric.properties. Settings
// live in dhd.ini as "key = value" lines; the release server is a file that dhd.release names.
package libmain;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "app.zenvanix.Native")
public class ShadowNative {
  static final String VERSION = "1.2.0";
  private static final String TAG = "libmain";

  @Implementation
  protected static String version() {
    return VERSION;
  }

  @Implementation
  protected static String read(String ini, String key) throws JSONException {
    return new JSONObject(values(ini)).optString(key, null);
  }

  @Implementation
  protected static String values(String ini) throws JSONException {
    JSONObject all = new JSONObject();
    for (String line : lines(ini)) {
      String[] pair = line.split("=", 2);
      if (pair.length == 2) all.put(pair[0].trim(), pair[1].trim());
    }
    return all.toString();
  }

  @Implementation
  protected static boolean save(String ini, String key, String value) {
    List<String> lines = lines(ini);
    boolean found = false;
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).split("=", 2)[0].trim().equals(key)) {
        lines.set(i, key + " = " + value);
        found = true;
      }
    }
    if (!found) lines.add(key + " = " + value);
    try {
      Files.write(new File(ini).toPath(), lines, StandardCharsets.UTF_8);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Implementation
  protected static String schema() throws JSONException {
    JSONArray options = new JSONArray();
    for (int s = 1; s <= phoneScaleMax(); s++) options.put(String.valueOf(s));
    return new JSONArray()
        .put(setting("launcher", "Show the launcher at start", "bool", "1"))
        .put(setting("scale", "Render scale", "choice", String.valueOf(Math.min(2, phoneScaleMax())))
            .put("options", options))
        .put(setting("rider", "Rider's name", "text", ""))
        .put(setting("tilt", "Tilt steering", "bool", "0"))
        .put(setting("vibrate", "Vibration", "bool", "1"))
        .toString();
  }

  private static JSONObject setting(String key, String label, String type, String standard)
      throws JSONException {
    return new JSONObject().put("key", key).put("label", label).put("type", type)
        .put("default", standard);
  }

  /** Bit 1: defaults written; bit 2: a lower scale chosen, as the phone has fewer than 4 cores. */
  @Implementation
  protected static int phoneDefaults(String ini) throws JSONException {
    JSONArray schema = new JSONArray(schema());
    int wrote = 0;
    for (int i = 0; i < schema.length(); i++) {
      JSONObject s = schema.getJSONObject(i);
      String key = s.getString("key");
      if (read(ini, key) != null) continue;
      boolean lower = key.equals("scale") && cores() < 4;
      save(ini, key, lower ? "1" : s.getString("default"));
      wrote |= lower ? 3 : 1;
    }
    return wrote;
  }

  @Implementation
  protected static int phoneScaleMax() {
    return Math.max(1, Math.min(4, cores()));
  }

  private static int cores() {
    return Runtime.getRuntime().availableProcessors();
  }

  @Implementation
  protected static String riderName(String text) {
    String name = text.replaceAll("[^\\p{L}\\p{N} ]", "").trim();
    return name.substring(0, Math.min(12, name.length())).trim().toUpperCase(Locale.ROOT);
  }

  @Implementation
  protected static String discProblem(String path) {
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      return (String) ShadowDiscImage.call("app.zenvanix.DiscImage", "check",
          new Class<?>[] {java.nio.channels.FileChannel.class}, file.getChannel());
    } catch (IOException e) {
      return "The disc image can't be read (" + e.getMessage() + ").";
    }
  }

  /** status and note: negative where unreadable, else 0, with the disc found unless it is the game. */
  @Implementation
  protected static String onlineCheck(String path, String checkFile) throws IOException {
    String answer;
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      String[] found = ShadowDiscImage.checkNative(file.getChannel(), file.length()).split("\n");
      answer = found[0].equals("0") ? "0\n" : "0\nthe disc found: "
          + (found[1].isEmpty() ? "no game" : found[1]);
    } catch (IOException e) {
      answer = "-1\n" + e.getMessage();
    }
    Files.write(new File(checkFile).toPath(), answer.getBytes(StandardCharsets.UTF_8));
    return answer;
  }

  @Implementation
  protected static void launcherLog(String dir, String line) throws IOException {
    Files.write(new File(dir, "launcher.log").toPath(),
        (date() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  @Implementation
  protected static String logBundle(String configDir, String target, String version,
      String device, boolean current) throws IOException {
    if (!new File(configDir, "dhd.log").isFile()) return null;
    StringBuilder text = new StringBuilder("version: " + version + "\ndevice: " + device
        + "\nlog from this run: " + (current ? "yes" : "no") + "\n");
    for (String name : new String[] {"dhd-exit.txt", "launcher.log", "dhd.log"}) {
      File part = new File(configDir, name);
      if (part.isFile()) {
        text.append("\n--- ").append(name).append(" ---\n")
            .append(new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
      }
    }
    File bundle = new File(target, "dhd-log.txt");
    Files.write(bundle.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    return bundle.getPath();
  }

  /** Only https links within the repository are opened. */
  @Implementation
  protected static String launcherLink(String url) throws IOException {
    Object safe = ShadowDiscImage.call("app.zenvanix.UpdatePage", "safe",
        new Class<?>[] {String.class}, url);
    return url.equals(safe) ? url : null;
  }

  /** The newest release from the file that dhd.release names: null where there is none. */
  @Implementation
  protected static String update() {
    String name = System.getProperty("dhd.release");
    if (name == null || !new File(name).isFile()) return null;
    try {
      String release = new String(Files.readAllBytes(new File(name).toPath()),
          StandardCharsets.UTF_8).trim();
      return newer(release.split("\n", 2)[0].trim(), VERSION) ? release : "";
    } catch (IOException e) {
      return null;
    }
  }

  private static boolean newer(String version, String than) {
    String[] a = version.split("\\."), b = than.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? Integer.parseInt("0" + a[i].replaceAll("\\D", "")) : 0;
      int y = i < b.length ? Integer.parseInt("0" + b[i].replaceAll("\\D", "")) : 0;
      if (x != y) return x > y;
    }
    return false;
  }

  @Implementation
  protected static void padMotionFocus(int active) {
    android.util.Log.i(TAG, "pad motion focus: device " + active);
  }

  private static List<String> lines(String ini) {
    try {
      return new ArrayList<>(Files.readAllLines(new File(ini).toPath(), StandardCharsets.UTF_8));
    } catch (IOException missing) {
      return new ArrayList<>();
    }
  }

  private static String date() {
    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .format(new java.util.Date());
  }
}
