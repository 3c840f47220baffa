/*
 * Tests the disc import through the page bridge. pick posts pick_disc and answers the document
 * picker the app opens, and events collects the job's disc-import events until the last one is
 * done or problem. The main path checks the stage order, the copied bytes, and the snapshot,
 * check_disc, retry_import and delete_original calls that follow. Other tests feed images that
 * fail each check, a phone with too little space, a phone with no picker, and two imports where
 * the second overtakes the first. DiscImage.copy is also tested directly for its progress steps
 * and its cancellation.
 */
package app.zenvanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5, the disc import, and job 6, the disc read for the online check. */
@RunWith(RobolectricTestRunner.class)
public class DiscImportTest {
  private Phone phone;
  /**
   * Call ids start above 100 and grow with each pick, so each reply can be found by its own id.
   */
  private int id = 100;

  private void start(long freeBytes) throws Exception {
    phone = new Phone(freeBytes).start(null).connect();
  }

  /** pick_disc, answered with the file (cancelled for null); its reply's value. */
  private Object pick(File picked) throws Exception {
    // before is the page's message count before this call, so reply looks only at messages that
    // arrive after it.
    int before = phone.page.getReceivedMessages().size(), call = ++id;
    phone.post("{\"id\": " + call + ", \"call\": \"pick_disc\"}");
    Intent[] asked = new Intent[1];
    // Waits for either the picker intent or a reply; a reply with no picker comes when the app
    // answers at once, as in the noPicker case.
    Phone.idle(() -> (asked[0] = shadowOf(phone.app).getNextStartedActivity()) != null
        || phone.reply(call, before) != null);
    if (asked[0] != null) {
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked[0].getAction());
      // A null file is answered as a cancelled pick; otherwise its file: URI is returned as the
      // chosen document.
      phone.answer(asked[0], picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
          picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
    }
    JSONObject[] reply = new JSONObject[1];
    Phone.idle(() -> (reply[0] = phone.reply(call, before)) != null);
    // The caller gets value on success (the job object, or JSONObject.NULL for a cancel) and the
    // error otherwise, which may be a string or a coded object.
    return reply[0].getBoolean("ok") ? reply[0].get("value") : reply[0].get("error");
  }

  /** The job's events until its last: done or problem. */
  private List<JSONObject> events(int job) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    Phone.idle(() -> {
      try {
        // The list is rebuilt from all events on each pass, keeping only this job's, and the wait
        // ends once the last kept event is done or problem.
        out.clear();
        for (JSONObject e : phone.events("disc-import")) if (e.getInt("job") == job) out.add(e);
        return !out.isEmpty() && out.get(out.size() - 1).getString("stage").matches("done|problem");
      } catch (Exception e) {
        // JSON errors are wrapped because the idle condition can't throw checked exceptions.
        throw new IllegalStateException(e);
      }
    });
    return out;
  }

  private Object problem(File picked) throws Exception {
    List<JSONObject> events = events(((JSONObject) pick(picked)).getInt("job"));
    // The last event's problem, which is either a text or an object with code and params.
    return events.get(events.size() - 1).get("problem");
  }

  @Test
  public void theGamesImageIsCopiedCheckedAndPublished() throws Exception {
    // 1L << 33 bytes is 8 GiB free, far more than the 24-sector image of 49,152 bytes.
    start(1L << 33);
    File image = Disc.game(new File(phone.app.getCacheDir(), "picked.iso"));
    int job = ((JSONObject) pick(image)).getInt("job");
    List<JSONObject> events = events(job);
    assertEquals("checking", events.get(0).getString("stage"));
    assertEquals("copying", events.get(1).getString("stage"));
    assertEquals(image.length(), events.get(1).getLong("total"));
    assertEquals("done", events.get(2).getString("stage"));
    assertEquals(image.length(), events.get(2).getLong("size"));
    assertArrayEquals(Files.readAllBytes(image.toPath()),
        Files.readAllBytes(phone.file(DiscImport.DISC_NAME).toPath()));
    // After the import, snapshot reports the published size, check_disc reads the game's disc as a
    // US release, and retry_import runs the same import again as the next job.
    assertEquals(image.length(), phone.call("snapshot", null).getJSONObject("value").getLong("disc_size"));
    assertTrue(phone.call("check_disc", null).getJSONObject("value").getBoolean("usa"));
    assertEquals(job + 1, phone.call("retry_import", null).getJSONObject("value").getInt("job"));
    assertEquals("done", events(job + 1).get(2).getString("stage"));
    assertFalse(phone.call("delete_original", new JSONObject().put("job", job)).getBoolean("value"));
  }

  @Test
  public void problemsAreReportedAsEvents() throws Exception {
    start(1L << 33);
    File dir = phone.app.getCacheDir();
    // 40,000 bytes reach past offset 32,769, where Disc puts the volume marker, but they are all
    // zero, so the file fails as not being a disc image.
    Files.write(new File(dir, "notes.txt").toPath(), new byte[40_000]);
    assertTrue(((String) problem(new File(dir, "notes.txt"))).contains("isn't a disc image"));
    // A null boot writes the root entry as README.TXT;1, so the volume has no SYSTEM.CNF.
    assertTrue(((String) problem(Disc.write(new File(dir, "a.iso"), null, 24, -1))).contains("no SYSTEM.CNF"));
    // A different boot file is reported by its id in the SLES-12345 form.
    assertTrue(((String) problem(Disc.write(new File(dir, "b.iso"), "cdrom0:\\SLES_123.45;1", 24, -1)))
        .contains("SLES-12345"));
    // 40 sectors are 81,920 bytes, cut here to 45,000; the header and SYSTEM.CNF end at sector 20
    // (40,960 bytes), so they read fine and the cut is what is reported.
    assertEquals(DiscImage.CUT, problem(Disc.write(new File(dir, "c.iso"), Disc.GAME, 40, 45_000)));
    // A file that doesn't exist fails when it is opened, as a coded problem rather than text.
    assertEquals("disc.problem.openFailed", ((JSONObject) problem(new File(dir, "missing.iso"))).getString("code"));
    // A cancelled pick replies with null and publishes no disc.
    assertEquals(JSONObject.NULL, pick(null));
    assertFalse(phone.file(DiscImport.DISC_NAME).exists());
    assertEquals(JSONObject.NULL, new Phone(1L << 33).start(null).connect().call("retry_import", null).get("value"));
  }

  @Test
  public void noRoomAndNoPicker() throws Exception {
    start(1L << 20);
    JSONObject noRoom = (JSONObject) problem(Disc.game(new File(phone.app.getCacheDir(), "p.iso")));
    assertEquals("disc.problem.noRoom", noRoom.getString("code"));
    // The free space in params is text formatted by DiscImport.gb from the phone's free bytes.
    assertEquals(DiscImport.gb(1L << 20), noRoom.getJSONObject("params").getString("free"));
    // With checkActivities on, starting an intent that no activity handles throws, so the app
    // can't open a picker.
    shadowOf(phone.app).checkActivities(true);
    assertEquals("disc.problem.noPicker", ((JSONObject) pick(null)).getString("code"));
  }

  @Test
  public void aSecondImportCancelsTheFirst() throws Exception {
    start(1L << 33);
    // JOBS is DiscImport's private static lock object. Holding it lets both picks happen before
    // any job runs, and afterwards only the second job's events exist and the published disc is
    // the game's.
    Field jobs = DiscImport.class.getDeclaredField("JOBS");
    jobs.setAccessible(true);
    File other = Disc.write(new File(phone.app.getCacheDir(), "other.iso"), "cdrom0:\\SLES_123.45;1", 24, -1);
    File game = Disc.game(new File(phone.app.getCacheDir(), "game.iso"));
    JSONObject first;
    // The first job waits at its start until the second has cancelled it.
    synchronized (jobs.get(null)) {
      first = (JSONObject) pick(other);
      pick(game);
    }
    events(first.getInt("job") + 1);
    for (JSONObject e : phone.events("disc-import")) assertEquals(first.getInt("job") + 1, e.getInt("job"));
    assertArrayEquals(Files.readAllBytes(game.toPath()), Files.readAllBytes(phone.file(DiscImport.DISC_NAME).toPath()));
  }

  @Test
  public void copyReportsEachStepAndStopsBetweenBlocks() throws Exception {
    List<Long> steps = new ArrayList<>();
    // 3 MiB and 100 bytes: progress comes after each full 1 MiB block, and the final 100 bytes add
    // no step.
    byte[] data = new byte[3 * (1 << 20) + 100];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(data.length, DiscImage.copy(new ByteArrayInputStream(data), out, () -> false, steps::add));
    assertEquals(List.of(1L << 20, 2L << 20, 3L << 20), steps);
    int[] asked = {0};
    ByteArrayOutputStream cut = new ByteArrayOutputStream();
    try {
      // The cancel check is false the first time and true afterwards, so exactly one block is
      // written before copy throws IOException.
      DiscImage.copy(new ByteArrayInputStream(data), cut, () -> asked[0]++ > 0, n -> { });
      throw new AssertionError("not cancelled");
    } catch (IOException cancelled) {
      assertEquals(DiscImage.BLOCK, cut.size());
    }
  }

  @Test
  public void checkDiscReadsTheDiscOrSaysWhyNot() throws Exception {
    start(1L << 33);
    assertEquals("No disc image is chosen.", phone.call("check_disc", null).getString("error"));
    File disc = phone.file(DiscImport.DISC_NAME);
    // Writes a non-US disc straight to the published name, without going through an import.
    Disc.write(disc, "cdrom0:\\SLES_123.45;1", 24, -1);
    assertFalse(phone.call("check_disc", null).getJSONObject("value").getBoolean("usa"));
    disc.delete();
    // Reading it fails: as root, no file mode makes a file unreadable.
    Files.createSymbolicLink(disc.toPath(), new File("/proc/self/mem").toPath());
    // A read failure comes back as ok false, not as an exception.
    assertFalse(phone.call("check_disc", null).getBoolean("ok"));
  }
}
