// A stand-in for the engine's native library (libmain), which can't run here: the disc rules of
// app.zenvanix.DiscImage, as a Robolectric shadow registered in robolectric.properties.
package libmain;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "app.zenvanix.DiscImage")
public class ShadowDiscImage {
  static final long BLOCK = 256 << 10, PROGRESS_STEP = 1 << 20, MARGIN = 64 << 20, LOW = 32 << 20;
  private static final int SECTOR = 2048;
  private static final AtomicLong tokens = new AtomicLong();

  @Implementation
  protected static long[] rules() {
    return new long[] {BLOCK, PROGRESS_STEP, MARGIN, LOW};
  }

  /** kind, id and volume bytes, one a line, read through DiscImage.readAt. */
  @Implementation
  protected static String checkNative(FileChannel file, long total) throws IOException {
    ByteBuffer pvd = read(file, 16L * SECTOR, SECTOR);
    if (pvd == null || pvd.get(0) != 1 || !"CD001".equals(text(pvd, 1, 5))) return "1\n\n0";
    int blockSize = pvd.getShort(128) & 0xffff;
    long volume = (pvd.getInt(80) & 0xffffffffL) * blockSize;
    String cnf = systemCnf(file, blockSize, pvd.getInt(156 + 2), pvd.getInt(156 + 10));
    // A root directory or SYSTEM.CNF past the end of a cut image is the cut's.
    if (cnf == null) return (total < volume ? "4" : "2") + "\n\n" + volume;
    String id = bootId(cnf);
    if (total < volume) return "4\n" + id + "\n" + volume;
    return (id.equals(gameId()) ? "0\n" : "3\n") + id + "\n" + volume;
  }

  @Implementation
  protected static String verdictNative(int kind, long written, long reportedSize,
      boolean sizeKnown, long volumeBytes) {
    if (sizeKnown ? reportedSize != written : reportedSize > written) {
      return "The copy holds " + written + " bytes, but " + reportedSize + " were declared.";
    }
    return written < volumeBytes ? (String) constant("app.zenvanix.DiscImage", "CUT") : null;
  }

  @Implementation
  protected static long roomNeeded(long copyBytes, long freeBytes) {
    return Math.max(0, copyBytes + MARGIN - freeBytes);
  }

  @Implementation
  protected static long publishBegin() {
    return tokens.incrementAndGet();
  }

  @Implementation
  protected static synchronized int publish(long token, String copy, String target) {
    // The later import wins.
    if (token < tokens.get()) return 1;
    try {
      Files.move(new File(copy).toPath(), new File(target).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      return 0;
    } catch (IOException | RuntimeException e) {
      return -1;
    }
  }

  /** SYSTEM.CNF's text, from the root directory's records; null where there is none. */
  private static String systemCnf(FileChannel file, int blockSize, int extent, int length)
      throws IOException {
    ByteBuffer dir = read(file, (long) extent * blockSize, length);
    if (dir == null) return null;
    for (int at = 0; at < length; ) {
      int size = dir.get(at) & 0xff;
      // A zero length pads to the next sector.
      if (size == 0) { at = (at / SECTOR + 1) * SECTOR; continue; }
      String name = text(dir, at + 33, dir.get(at + 32) & 0xff);
      if (name.equals("SYSTEM.CNF;1") || name.equals("SYSTEM.CNF")) {
        ByteBuffer cnf = read(file, (long) dir.getInt(at + 2) * blockSize, dir.getInt(at + 10));
        return cnf == null ? null : text(cnf, 0, cnf.limit());
      }
      at += size;
    }
    return null;
  }

  /** The BOOT2 file as an id: cdrom0:\ABCD_123.45;1 reads as ABCD-12345. */
  private static String bootId(String cnf) {
    for (String line : cnf.split("\r?\n")) {
      String[] pair = line.split("=", 2);
      if (pair.length == 2 && pair[0].trim().equals("BOOT2")) {
        String file = pair[1].trim();
        file = file.substring(Math.max(file.lastIndexOf('\\'), file.lastIndexOf(':')) + 1);
        return file.replaceAll(";.*", "").replace('_', '-').replace(".", "");
      }
    }
    return "";
  }

  static String gameId() {
    return ((String) constant("app.zenvanix.DiscImport", "DISC_NAME")).replace(".iso", "");
  }

  private static ByteBuffer read(FileChannel file, long at, int length) throws IOException {
    ByteBuffer into = ByteBuffer.allocate(Math.max(length, 0)).order(ByteOrder.LITTLE_ENDIAN);
    Object whole = call("app.zenvanix.DiscImage", "readAt",
        new Class<?>[] {FileChannel.class, long.class, ByteBuffer.class}, file, at, into);
    return (Boolean) whole ? into : null;
  }

  private static String text(ByteBuffer b, int at, int length) {
    return new String(b.array(), at, length, StandardCharsets.US_ASCII);
  }

  /** A package-private member of the app, as native code reaches it. */
  static Object call(String type, String name, Class<?>[] types, Object... args)
      throws IOException {
    try {
      Method m = Class.forName(type).getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static Object constant(String type, String name) {
    try {
      Field f = Class.forName(type).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
