/*
 * Tests LastExit, which turns Android's newest exit record into a reason in plain words and a
 * report written to LastExit.FILE. exit builds a record through ShadowActivityManager, each time
 * one minute later than the last, optionally with a trace stream, and reads it with a fresh Phone.
 * field, message and tombstone hand-encode a small protobuf native-crash record so that the
 * report's signal and frame lines can be checked. The tests cover telling an exit once, reading a
 * tombstone that is whole, cut or plain text, the wording for each reason, and a record older than
 * the game's crash log.
 */
package app.zenvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: how the last run ended. */
@RunWith(RobolectricTestRunner.class)
public class LastExitTest {
  private static final int VISIBLE = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
  private static final int BACKGROUND = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
  private Phone phone;
  /**
   * Epoch milliseconds; each exit adds 60,000, so each record is newer than the last unless a test
   * steps back.
   */
  private long time = 1_700_000_000_000L;

  /** Android's newest exit record, as a new process of the app reads it. */
  private LastExit exit(int reason, int status, int importance, byte[] trace) throws Exception {
    phone = new Phone(1L << 33);
    ApplicationExitInfoBuilder record = ApplicationExitInfoBuilder.newBuilder().setReason(reason)
        .setStatus(status).setImportance(importance).setTimestamp(time += 60_000).setPid(4321)
        .setProcessName(phone.app.getPackageName());
    if (trace != null) record.setTraceInputStream(new ByteArrayInputStream(trace));
    shadowOf(phone.app.getSystemService(ActivityManager.class)).addApplicationExitInfo(record.build());
    return LastExit.record(phone.app);
  }

  private String written() throws Exception {
    return Files.readString(phone.file(LastExit.FILE).toPath());
  }

  /** A protobuf field: a varint for a Long, else length-delimited bytes or text. */
  private static byte[] field(int number, Object value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
        : value instanceof byte[] ? (byte[]) value : null;
    // The tag is number << 3, with wire type 0 for a varint or 2 for length-delimited data; for
    // example, field 6 with text "ab" is 0x32, then 2, then the bytes.
    long[] parts = bytes == null ? new long[] {number << 3, (Long) value} : new long[] {number << 3 | 2, bytes.length};
    for (long v : parts) {
      // Base-128 encoding: each byte carries the low seven bits and sets the high bit while more
      // bytes follow, so 300 is written as 0xAC 0x02.
      for (; (v & ~0x7fL) != 0; v >>>= 7) out.write((int) (v & 0x7f) | 0x80);
      out.write((int) v);
    }
    if (bytes != null) out.writeBytes(bytes);
    return out.toByteArray();
  }

  private static byte[] message(byte[]... fields) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] f : fields) out.writeBytes(f);
    return out.toByteArray();
  }

  private static byte[] tombstone(String library) {
    // Encodes a frame (pc 0x4e3a252d and the library), a thread 42 named render holding it, and a
    // record with pid and tid 42, signal 11 named SIGSEGV, and a map entry that keys the thread by
    // 42.
    byte[] frame = message(field(1, 0x4e3a252dL), field(6, library));
    byte[] thread = message(field(1, 42L), field(2, "render"), field(4, frame));
    return message(field(5, 42L), field(6, 42L), field(10, message(field(1, 11L), field(2, "SIGSEGV"))),
        field(16, message(field(1, 42L), field(2, thread))));
  }

  @Test
  public void theLauncherTellsTheLastExitOnce() throws Exception {
    exit(ApplicationExitInfo.REASON_CRASH, 0, VISIBLE, null);
    JSONObject snapshot = phone.start(null).connect().call("snapshot", null).getJSONObject("value");
    assertEquals("It crashed.", snapshot.getJSONObject("last_exit").getString("why"));
    assertEquals(JSONObject.NULL, phone.call("snapshot", null).getJSONObject("value").get("last_exit"));
    // Stepping back a minute makes the next record carry the same time as the one already told, so
    // it isn't told again.
    time -= 60_000;
    exit(ApplicationExitInfo.REASON_CRASH, 0, VISIBLE, null);
    phone.start(null).connect();
    assertEquals(JSONObject.NULL, phone.call("snapshot", null).getJSONObject("value").get("last_exit"));
  }

  @Test
  public void nativeCrashesReadTheirTombstone() throws Exception {
    LastExit driver = exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 11, VISIBLE,
        tombstone("/vendor/lib64/egl/libGLES_mali.so"));
    assertEquals("The graphics driver crashed.", driver.why);
    // The pc is printed as 16 hex digits, so 0x4e3a252d becomes 000000004e3a252d.
    assertTrue(written(), written().contains("#00 pc 000000004e3a252d  /vendor/lib64/egl/libGLES_mali.so"));
    assertTrue(written().contains("signal 11 (SIGSEGV)"));
    byte[] whole = tombstone("/data/app/lib/arm64/libmain.so");
    // A crash in the app's own library gets the general wording rather than the driver one.
    assertEquals("It crashed.", exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 11, VISIBLE, whole).why);
    // Dropping the last 5 bytes still yields a report, marked as read in part.
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 11, VISIBLE, Arrays.copyOf(whole, whole.length - 5));
    assertTrue(written(), written().contains("(the tombstone was read in part)"));
    // A plain-text trace is accepted too; its frame line is re-indented to two spaces.
    String text = "pid: 42, tid: 42, name: render\n      #00 pc 0000000000001234  /system/lib64/libc.so\n";
    assertEquals("It crashed.", exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 6, VISIBLE,
        text.getBytes(StandardCharsets.UTF_8)).why);
    assertTrue(written().contains("  #00 pc 0000000000001234  /system/lib64/libc.so"));
  }

  @Test
  public void eachReasonIsToldInPlainWords() throws Exception {
    assertEquals("It stopped responding.", exit(ApplicationExitInfo.REASON_ANR, 0, VISIBLE,
        "\"main\" prio=5 tid=1 Blocked\n".getBytes(StandardCharsets.UTF_8)).why);
    assertTrue(written().contains("trace:\n  \"main\" prio=5 tid=1 Blocked"));
    // Exiting by itself with a nonzero status counts as a crash, and with status 0 it ended
    // normally, with no reason given.
    assertEquals("It crashed.", exit(ApplicationExitInfo.REASON_EXIT_SELF, 3, VISIBLE, null).why);
    assertNull(exit(ApplicationExitInfo.REASON_EXIT_SELF, 0, VISIBLE, null).why);
    assertTrue(written().contains("how it ended: normally"));
    assertEquals("It ran out of memory.", exit(ApplicationExitInfo.REASON_LOW_MEMORY, 0, VISIBLE, null).why);
    assertTrue(written().contains("(on the screen)"));
    // Running out of memory is reported only when the app was on the screen.
    assertNull(exit(ApplicationExitInfo.REASON_LOW_MEMORY, 0, BACKGROUND, null).why);
    assertTrue(written().contains("(in the background)"));
  }

  @Test
  public void aRecordOlderThanTheLogIsNotThatRunsEnd() throws Exception {
    File log = new Phone(1L << 33).file("dhd.log");
    Files.writeString(log.toPath(), "crash: SIGSEGV at 0000dead in thread render\n");
    // The game's log is stamped 5,001 ms after the record's time, so the record counts as older
    // than that run.
    log.setLastModified(time + 60_000 + 5_001);
    LastExit stale = exit(ApplicationExitInfo.REASON_CRASH, 0, VISIBLE, null);
    assertNull(stale.why);
    assertTrue(written().contains("Android kept no record (its newest is from"));
    int sdk = Build.VERSION.SDK_INT;
    // Android keeps exit records only from API 30, so at 29 the reason comes from the game's crash
    // log and no system record is written; finally restores the real level for the other tests.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    try {
      LastExit below30 = exit(ApplicationExitInfo.REASON_CRASH, 0, VISIBLE, null);
      assertEquals("It crashed.", below30.why);
      assertTrue(written().contains("crash report: crash: SIGSEGV at 0000dead in thread render"));
      assertFalse(written().contains("system record: CRASH"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
