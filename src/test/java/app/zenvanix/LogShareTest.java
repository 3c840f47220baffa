/*
 * Tests sharing the log through the launcher's share_log call and its SHARE_LOG shortcut, and
 * LogProvider on its own. The share tests read the chooser's inner intent and open its stream
 * through the content resolver, so the provider serves what the chooser would get. The shortcut
 * test uses Phone.answer to finish the chooser, which is when the launcher ends. The provider test
 * builds the provider directly and checks each refused name, mode and write call.
 */
package app.zenvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 10: sharing the log. */
@RunWith(RobolectricTestRunner.class)
public class LogShareTest {
  private final Phone phone;

  public LogShareTest() throws ReflectiveOperationException {
    phone = new Phone(1L << 33);
  }

  @Test
  public void shareLogOffersTheBundleThatLogProviderServes() throws Exception {
    // share_log finds nothing to bundle without a dhd.log, so one is written first.
    Files.writeString(phone.file("dhd.log").toPath(), "engine: started\n");
    phone.start(null).connect().call("share_log", null);
    Intent chooser = phone.started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the send intent; the stream URI is taken from that inner intent.
    Uri stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
        .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    String text;
    try (InputStream in = phone.app.getContentResolver().openInputStream(stream)) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    assertTrue(text, text.contains("engine: started"));
    assertTrue(text.contains("how it ended: Android kept no record"));
    assertTrue(text.contains("launcher: WebView"));
  }

  @Test
  public void theShortcutSharesAndClosesOrSaysThereIsNoLog() throws Exception {
    // With no dhd.log the shortcut starts nothing, shows a toast and finishes.
    phone.start(LauncherActivity.SHARE_LOG);
    assertNull(phone.started());
    assertEquals("There is no log yet.", ShadowToast.getTextOfLatestToast());
    assertTrue(phone.launcher.isFinishing());

    // A second Phone shares the same application files folder, so this writes the log the next
    // start sees.
    Files.writeString(new Phone(1L << 33).file("dhd.log").toPath(), "engine: started\n");
    phone.start(LauncherActivity.SHARE_LOG);
    Intent chooser = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The launcher stays open while the chooser is in front and finishes only after its result
    // arrives.
    assertFalse(phone.launcher.isFinishing());
    phone.answer(chooser, Activity.RESULT_OK, null);
    assertTrue(phone.launcher.isFinishing());
  }

  @Test
  public void logProviderServesOneSharedFileReadOnly() throws Exception {
    LogProvider provider = Robolectric.setupContentProvider(LogProvider.class, LogProvider.AUTHORITY);
    File folder = LogShare.folder(phone.app);
    folder.mkdirs();
    File log = new File(folder, "dhd-log.txt");
    Files.writeString(log.toPath(), "four");
    Uri uri = LogProvider.uri(log);
    provider.openFile(uri, "r").close();
    try (Cursor c = provider.query(uri, null, null, null, null)) {
      c.moveToFirst();
      assertEquals("dhd-log.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // The file holds "four", 4 bytes.
      assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    // A query for a file that does not exist gives null instead of an empty cursor.
    assertNull(provider.query(LogProvider.uri(new File("gone.txt")), null, null, null, null));
    try {
      provider.openFile(uri, "rw");
      // fail throws AssertionError, which the SecurityException catch below does not take, so the
      // test fails.
      fail("written");
    } catch (SecurityException readOnly) {
    }
    Uri base = Uri.parse("content://" + LogProvider.AUTHORITY);
    // Refused: a hidden name, a name with a backslash, a name under a subfolder and a file that
    // does not exist.
    for (Uri refused : new Uri[] {base.buildUpon().appendPath(".hidden").build(),
        base.buildUpon().appendPath("a\\b").build(), base.buildUpon().appendPath("x").appendPath("dhd-log.txt").build(),
        LogProvider.uri(new File("gone.txt"))}) {
      try {
        provider.openFile(refused, "r");
        fail(refused.toString());
      } catch (FileNotFoundException expected) {
      }
    }
    // Insert, update and delete all throw UnsupportedOperationException.
    for (Runnable write : new Runnable[] {() -> provider.insert(uri, null), () -> provider.update(uri, null, null, null),
        () -> provider.delete(uri, null, null)}) {
      try {
        write.run();
        fail("written");
      } catch (UnsupportedOperationException expected) {
      }
    }
  }
}
