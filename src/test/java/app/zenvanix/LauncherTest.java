/*
 * Tests LauncherActivity end to end under Robolectric, with Phone playing Android, the WebView and
 * the page. Each test starts the launcher through Phone.start, which waits until a WebView shows,
 * another activity starts or the launcher finishes. Phone.connect then hands the test the page's
 * end of the message channel. Phone.call posts a JSON line with an id, call and args, and returns
 * the reply carrying the same id. Settings come from dhd.ini in the app's files folder, read as
 * "key = value" lines by the libmain shadows.
 */
package app.zenvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's jobs: its start, the snapshot, settings, the direct start and the page's calls. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  /**
   * JUnit makes a new instance for each test method, so each test gets a fresh Phone and reset
   * static state.
   */
  private final Phone phone;

  public LauncherTest() throws ReflectiveOperationException {
    // 1L << 33 is 8,589,934,592 bytes, registered as the files folder's free space.
    phone = new Phone(1L << 33);
  }

  private static JSONObject args(String key, Object value) throws Exception {
    return new JSONObject().put(key, value);
  }

  /**
   * Overwrites the whole dhd.ini, so every test states all the settings it relies on.
   */
  private void ini(String text) throws Exception {
    Files.writeString(phone.file("dhd.ini").toPath(), text);
  }

  @Test
  public void iconStartRemovesStaleCopiesServesThePageAndConnects() throws Exception {
    File stale = phone.file(DiscImport.DISC_NAME + ".1-1.part");
    File running = phone.file(DiscImport.DISC_NAME + ".2-2.part");
    stale.createNewFile();
    running.createNewFile();
    // DiscImport's static "running" set holds the .part names of imports in progress; adding one
    // makes the start keep that copy and delete only the other.
    Field jobs = DiscImport.class.getDeclaredField("running");
    jobs.setAccessible(true);
    @SuppressWarnings("unchecked") Set<String> names = (Set<String>) jobs.get(null);
    names.add(running.getName());
    try {
      phone.start(null);
    } finally {
      // The set is static and Phone does not reset it, so the name is removed even when start
      // throws, or it would leak into later tests.
      names.remove(running.getName());
    }
    assertFalse(stale.exists());
    assertTrue(running.exists());
    assertEquals(200, phone.request(LauncherActivity.BASE + "index.html").getStatusCode());
    assertEquals(LauncherActivity.CSP,
        phone.request(LauncherActivity.BASE + "index.html").getResponseHeaders().get("Content-Security-Policy"));
    assertEquals("text/javascript", phone.request(LauncherActivity.BASE + "launcher.js").getMimeType());
    // The refused URLs are another host, an explicit :443 port, the origin outside the base path,
    // a path with a ".." segment and a non-served extension.
    for (String refused : new String[] {"https://elsewhere.example/launcher/index.html",
        "https://appassets.androidplatform.net:443/launcher/index.html",
        LauncherActivity.ORIGIN + "/index.html", LauncherActivity.BASE + "../launcher/index.html",
        LauncherActivity.BASE + "index.txt"}) {
      assertEquals(refused, 403, phone.request(refused).getStatusCode());
    }
    // The reply's "ok" proves the channel works right after the page finishes loading.
    assertTrue(phone.connect().call("snapshot", null).getBoolean("ok"));
  }

  @Test
  public void snapshotCorrectsIsoAndTellsTheNotesOnce() throws Exception {
    // The ini names a different iso; the snapshot must point it at the imported disc, both in its
    // reply and in dhd.ini itself.
    ini("iso = /elsewhere.iso\n");
    File disc = Disc.game(phone.file(DiscImport.DISC_NAME));
    LauncherActivity.editorMark(phone.app, true);
    phone.start(null).connect();
    JSONObject first = phone.call("snapshot", null).getJSONObject("value");
    assertEquals(disc.getPath(), first.getJSONObject("settings").getString("iso"));
    assertEquals(disc.getPath(), Native.read(phone.file("dhd.ini").getPath(), "iso"));
    assertEquals(disc.length(), first.getLong("disc_size"));
    assertEquals("touch-editor", first.get("reopen"));
    // The libmain shadow lowers the scale on fewer than 4 cores; only then is a "performance" note
    // expected.
    assertEquals(Runtime.getRuntime().availableProcessors() < 4 ? "performance" : JSONObject.NULL,
        first.get("start_note"));
    // Both notes are told once: a second snapshot gives null for each.
    JSONObject second = phone.call("snapshot", null).getJSONObject("value");
    assertEquals(JSONObject.NULL, second.get("reopen"));
    assertEquals(JSONObject.NULL, second.get("start_note"));
  }

  @Test
  public void settingsAreOfferedSavedAndErrorsAnswered() throws Exception {
    phone.start(null).connect();
    assertEquals("launcher", phone.call("settings_schema", null).getJSONArray("value")
        .getJSONObject(0).getString("key"));
    assertTrue(phone.call("save_setting", args("key", "rider").put("value", "Ann")).getBoolean("ok"));
    assertEquals("Ann", phone.call("snapshot", null).getJSONObject("value")
        .getJSONObject("settings").getString("rider"));
    JSONObject noKey = phone.call("save_setting", args("value", "1"));
    assertFalse(noKey.getBoolean("ok"));
    assertEquals("no such call: fly", phone.call("fly", null).getString("error"));
    // Neither the non-JSON line nor the call without an id may get a reply. The count therefore
    // rises by exactly one, from the rider_name reply.
    int before = phone.page.getReceivedMessages().size();
    phone.post("not json");
    phone.post("{\"call\": \"snapshot\"}");
    // " ann! " loses "!", trims to "ann" and upper-cases to "ANN".
    assertEquals("ANN", phone.call("rider_name", args("text", " ann! ")).getString("value"));
    assertEquals(before + 1, phone.page.getReceivedMessages().size());
  }

  @Test
  public void directStartOnlyWithTheLauncherOffAndTheGamesDisc() throws Exception {
    // A direct start needs the launcher off and the game's own disc; the next steps break one
    // condition at a time.
    ini("launcher = off\n");
    Disc.game(phone.file(DiscImport.DISC_NAME));
    phone.start(null);
    assertNull(phone.web());
    assertEquals(DhdActivity.class.getName(),
        shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(phone.launcher.isFinishing());
    // The OPEN action shows the launcher even when the ini turns it off.
    assertTrue(phone.start(LauncherActivity.OPEN).web() != null);
    ini("launcher = 0\n");
    // By ShadowDiscImage.bootId this boot file reads as SLES-12345, another game's id, so the
    // launcher shows.
    Disc.write(phone.file(DiscImport.DISC_NAME), "cdrom0:\\SLES_123.45;1", 24, -1);
    assertTrue(phone.start(null).web() != null);
    phone.file(DiscImport.DISC_NAME).delete();
    assertTrue(phone.start(null).web() != null);
  }

  @Test
  public void checkUpdateTellsANewerReleaseAndItsSafePage() throws Exception {
    phone.start(null).connect();
    File release = phone.file("release.txt");
    System.setProperty("dhd.release", release.getPath());
    try {
      // "9.0" beats the stub's version 1.2.0 at the first part, 9 > 1.
      Files.writeString(release.toPath(), "9.0\n" + UpdatePage.REPOSITORY + "releases/tag/9.0\n");
      JSONObject newer = phone.call("check_update", null).getJSONObject("value");
      assertTrue(newer.getBoolean("newer"));
      assertEquals("9.0", newer.getJSONObject("release").getString("version"));
      assertEquals(UpdatePage.REPOSITORY + "releases/tag/9.0", newer.getJSONObject("release").getString("page"));
      // A page outside the repository is answered with UpdatePage.RELEASES instead.
      Files.writeString(release.toPath(), "9.0\nhttps://elsewhere.example/\n");
      assertEquals(UpdatePage.RELEASES, phone.call("check_update", null).getJSONObject("value")
          .getJSONObject("release").getString("page"));
      // "1.0" against 1.2.0: 1 equals 1, then 0 < 2, so it is not newer.
      Files.writeString(release.toPath(), "1.0\n");
      assertFalse(phone.call("check_update", null).getJSONObject("value").getBoolean("newer"));
      // Without the file the shadow finds no release, and the call answers with the
      // footer.checkFailed error code.
      release.delete();
      assertEquals("footer.checkFailed",
          phone.call("check_update", null).getJSONObject("error").getString("code"));
    } finally {
      System.clearProperty("dhd.release");
    }
  }

  @Test
  public void openLinkOpensOnlyTheRepositorysLinks() throws Exception {
    phone.start(null).connect();
    String page = UpdatePage.REPOSITORY + "releases";
    assertTrue(phone.call("open_link", args("url", page)).getBoolean("ok"));
    Intent view = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(page, view.getDataString());
    assertFalse(phone.call("open_link", args("url", "https://elsewhere.example/")).getBoolean("ok"));
    // getNextStartedActivity consumed the first intent, so null here means the refused link
    // started nothing.
    assertNull(shadowOf(phone.app).getNextStartedActivity());
  }

  @Test
  public void licencesRiderNameAndTheResumedEvent() throws Exception {
    phone.start(null).connect();
    assertTrue(phone.call("licences", null).getString("value").contains("GNU General Public License"));
    // Dropping "-", "'" gives "annmarie oneil the 2nd"; cutting to 12 characters gives "annmarie
    // one", upper-cased.
    assertEquals("ANNMARIE ONE", phone.call("rider_name", args("text", "  ann-marie o'neil the 2nd "))
        .getString("value"));
    assertTrue(phone.events("resumed").isEmpty());
    phone.controller.pause().resume();
    // One main-looper round delivers the event posted on resume.
    Phone.idle(() -> true);
    assertEquals(1, phone.events("resumed").size());
  }
}
