/*
 * Tests how DhdActivity is reached and what it hands the engine. The play call starts the game
 * with LAUNCHER_CHECKED and finishes the launcher, while editing the touch layout keeps the
 * launcher open, and the next launcher reports reopen as "touch-editor" only once. A direct start
 * logs the screen aspect, the check and the editor argument under SDL, and a disc that isn't the
 * game's sends the player back to the launcher's disc choice.
 */
package app.zenvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 7, play, and job 8, the game's start. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
  private final Phone phone;

  public GameStartTest() throws ReflectiveOperationException {
    // Every test uses this phone's files location for the disc image.
    phone = new Phone(1L << 33);
  }

  private static List<String> sdl() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) lines.add(item.msg);
    return lines;
  }

  @Test
  public void playStartsTheGameAndTheEditorComesBackOnce() throws Exception {
    Disc.game(phone.file(DiscImport.DISC_NAME));
    phone.start(null).connect().call("play", null);
    Intent game = phone.started();
    assertEquals(DhdActivity.class.getName(), game.getComponent().getClassName());
    assertTrue(game.getBooleanExtra(DhdActivity.LAUNCHER_CHECKED, false));
    assertTrue(phone.launcher.isFinishing());

    Phone editing = new Phone(1L << 33).start(null).connect();
    editing.call("play", new JSONObject().put("edit_touch_layout", true));
    Intent editor = phone.started();
    assertTrue(editor.getBooleanExtra(DhdActivity.EDIT_TOUCH_LAYOUT, false));
    // The launcher stays open when the touch layout editor starts.
    assertFalse(editing.launcher.isFinishing());
    Phone back = new Phone(1L << 33).start(null).connect();
    assertEquals("touch-editor", back.call("snapshot", null).getJSONObject("value").get("reopen"));
    // reopen is given once; the next snapshot has null.
    assertEquals(JSONObject.NULL, back.call("snapshot", null).getJSONObject("value").get("reopen"));
  }

  @Test
  public void theEngineGetsTheScreenTheCheckAndTheEditor() throws Exception {
    Disc.game(phone.file(DiscImport.DISC_NAME));
    Intent intent = new Intent(phone.app, DhdActivity.class)
        .putExtra(DhdActivity.LAUNCHER_CHECKED, true).putExtra(DhdActivity.EDIT_TOUCH_LAYOUT, true);
    DhdActivity game = Robolectric.buildActivity(DhdActivity.class, intent).setup().get();
    int[] size = Screen.size(game);
    // Long side over short side, so the aspect is the same in either orientation; for example,
    // 2400 by 1080 gives 2.2222.
    double aspect = (double) Math.max(size[0], size[1]) / Math.min(size[0], size[1]);
    List<String> sdl = sdl();
    // On failure, the message shows every SDL line.
    assertTrue(sdl.toString(), sdl.contains("setenv DHD_MONITOR_ASPECT=" + aspect));
    assertTrue(sdl.contains("setenv DHD_LAUNCHER_CHECKED=1"));
    assertTrue(sdl.contains("arguments [--touch-editor]"));
    assertFalse(game.isFinishing());

    // With the game's disc present, starting the launcher goes straight to the game and finishes
    // the launcher.
    phone.start(null);
    assertEquals(DhdActivity.class.getName(), phone.started().getComponent().getClassName());
    assertTrue(phone.launcher.isFinishing());
  }

  @Test
  public void withoutTheGamesDiscOpensTheLaunchersDiscChoice() throws Exception {
    Disc.write(phone.file(DiscImport.DISC_NAME), "cdrom0:\\SLES_123.45;1", 24, -1);
    DhdActivity game = Robolectric.buildActivity(DhdActivity.class).create().get();
    Intent next = shadowOf(game).getNextStartedActivity();
    assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(LauncherActivity.DISC, next.getAction());
    assertTrue(game.isFinishing());
    // The wrong disc's image is deleted as well.
    assertFalse(phone.file(DiscImport.DISC_NAME).exists());
  }
}
