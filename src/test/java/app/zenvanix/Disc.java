package app.zenvanix;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Makes small disc images: an ISO 9660 volume whose root directory holds SYSTEM.CNF. */
final class Disc {
  private Disc() {}

  /** The game's boot file: its id, DiscImport.DISC_NAME less .iso, as SYSTEM.CNF names it. */
  static final String GAME = DiscImport.DISC_NAME
      .replaceAll("^(\\w{4})-(\\d{3})(\\d+)\\.iso$", "cdrom0:\\\\$1_$2.$3;1");

  /** The game's image. */
  static File game(File to) throws IOException {
    return write(to, GAME, 24, -1);
  }

  /**
   * An image of {@code blocks} sectors whose SYSTEM.CNF boots {@code boot} (no SYSTEM.CNF for
   * null), cut to {@code length} bytes unless that is negative.
   */
  static File write(File to, String boot, int blocks, int length) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(blocks * 2048).order(ByteOrder.LITTLE_ENDIAN);
    b.put(16 * 2048, (byte) 1).put(16 * 2048 + 1, "CD001".getBytes(StandardCharsets.US_ASCII));
    b.putInt(16 * 2048 + 80, blocks).putShort(16 * 2048 + 128, (short) 2048);
    b.put(16 * 2048 + 156, (byte) 34).putInt(16 * 2048 + 158, 18).putInt(16 * 2048 + 166, 2048);
    byte[] cnf = ("BOOT2 = " + boot + "\r\nVER = 1.00\r\n").getBytes(StandardCharsets.US_ASCII);
    byte[] name = (boot == null ? "README.TXT;1" : "SYSTEM.CNF;1").getBytes(StandardCharsets.US_ASCII);
    b.put(18 * 2048, (byte) 46).putInt(18 * 2048 + 2, 19).putInt(18 * 2048 + 10, cnf.length);
    b.put(18 * 2048 + 32, (byte) name.length).put(18 * 2048 + 33, name).put(19 * 2048, cnf);
    Files.write(to.toPath(), length < 0 ? b.array() : Arrays.copyOf(b.array(), length));
    return to;
  }
}
