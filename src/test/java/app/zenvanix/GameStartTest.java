package app.zenvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the game's start. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
  @Test
  public void withoutDiscOpensTheLaunchersDiscChoice() {
    DhdActivity game = Robolectric.buildActivity(DhdActivity.class).create().get();
    Intent next = shadowOf(game).getNextStartedActivity();
    assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(LauncherActivity.DISC, next.getAction());
    assertTrue(game.isFinishing());
  }
}
