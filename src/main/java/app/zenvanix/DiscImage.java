package app.zenvanix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * The disc image and its verdict. The checks and the thresholds are native rules; this
 * file turns their answers into sentences and copies the disc.
 */
final class DiscImage {

    /**
     * The check: null = Downhill Domination (USA), SCUS-97177; on a rejection, a sentence
     * built from the native answer.
     */
    static String check(FileChannel file) throws IOException {
        // The native answer is one string of kind, found ID and volume length on separate lines;
        // Answer unpacks it.
        Answer answer = answer(file);
        return words(answer);
    }

    private static String words(Answer answer) {
        return switch (answer.kind) {
            case GAME -> null;
            case NOT_ISO ->
                    "That file isn't a disc image (no ISO 9660 volume in it).";
            case NO_CNF ->
                    "That file has no SYSTEM.CNF, so it isn't a PlayStation 2 game disc.";
            case CUT_KIND -> CUT;
            // Every kind not named above lands here as another disc. An empty ID gives the generic
            // sentence.
            default -> answer.id.isEmpty()
                    // Another disc: the native answer may hold the found ID.
                    ? "That PlayStation 2 disc isn't Downhill Domination (USA), SCUS-97177."
                    : "That disc is " + answer.id
                            + ", not Downhill Domination (USA), SCUS-97177.";
        };
    }

    /**
     * The copy, checked on the copy: the native verdict on the written and declared sizes
     * comes first; without one, the copy's own check decides.
     */
    static String checkCopy(FileChannel copy, long written, long reportedSize, boolean sizeKnown)
            throws IOException {
        Answer answer = answer(copy);
        String verdict = verdictNative(answer.kind, written, reportedSize, sizeKnown,
                answer.volume);
        // A native size verdict always wins. Only when it is null does the copy's own kind decide,
        // so a game-kind copy with matching sizes yields null.
        return verdict != null ? verdict : words(answer);
    }

    /**
     * The arithmetic of the copy check on plain numbers: null = the copy holds what it
     * declares and matches the volume.
     */
    static String completeness(long written, long reportedSize, boolean sizeKnown, long volumeBytes) {
        // GAME is passed as the kind, so only the size arithmetic can produce a rejection here.
        return verdictNative(GAME, written, reportedSize, sizeKnown, volumeBytes);
    }

    /** The volume length of the checked file; 0 where the answer holds none. */
    static long volumeBytes(FileChannel image) throws IOException {
        return answer(image).volume;
    }

    private static Answer answer(FileChannel file) throws IOException {
        // The channel's current length is handed to the native check as the file's total.
        return new Answer(checkNative(file, file.size()));
    }

    /** Reads exactly; false where the file ends first. */
    private static boolean readAt(FileChannel file, long at, ByteBuffer into)
            throws IOException {
        while (into.hasRemaining()) {
            // The read offset follows the buffer's position, so the buffer must start at position
            // 0 for the read to begin at `at`. A read of 0 counts as the end, like -1, so the loop
            // cannot spin.
            if (file.read(into, at + into.position()) <= 0) return false;
        }
        return true;
    }

    /**
     * The copy, cancellable between blocks, with a progress report every PROGRESS_STEP
     * bytes. Returns the number of bytes written.
     */
    static long copy(InputStream from, OutputStream to, BooleanSupplier cancelled,
                     LongConsumer progress) throws IOException {
        byte[] block = new byte[BLOCK];
        long written = 0, lastPrint = 0;
        // A read of 0 also ends the loop, so a BLOCK of 0 would copy nothing.
        for (int read; (read = from.read(block)) > 0; ) {
            // Cancellation is checked after a block is read and before it is written, so a
            // cancelled block never reaches the output.
            if (cancelled.getAsBoolean()) throw new IOException("the copy was cancelled");
            to.write(block, 0, read);
            written += read;
            // A report is sent once at least PROGRESS_STEP bytes have gone by since the last one.
            // With a step of 1000 and blocks of 600, reports come at 1200 and 2400. A tail shorter
            // than the step is not reported.
            if (written - lastPrint >= PROGRESS_STEP) {
                lastPrint = written;
                progress.accept(written);
            }
        }
        return written;
    }

    // ---- publishing ---------------------------------------------------------------------------

    /** A token for one publishing run. */
    static native long publishBegin();

    static native int publish(long token, String copy, String target);

    /** The room to free for the copy; 0 where there is enough. */
    static native long roomNeeded(long copyBytes, long freeBytes);

    // ---- the rules ----------------------------------------------------------------------------

    private static native String checkNative(FileChannel file, long total) throws IOException;

    private static native String verdictNative(int kind, long written, long reportedSize,
                                                boolean sizeKnown, long volumeBytes);

    /** One native answer, unpacked: kind, found ID, volume length, one per line. */
    private static final class Answer {
        final int kind;
        final String id;
        final long volume;

        Answer(String line) {
            // The limit of 3 keeps the third part whole. Missing parts fall back to "" and 0. A
            // non-numeric kind or volume throws NumberFormatException.
            String[] part = line.split("\n", 3);
            kind = Integer.parseInt(part[0]);
            id = part.length > 1 ? part[1] : "";
            volume = part.length > 2 ? Long.parseLong(part[2]) : 0;
        }
    }

    // ---- one rule set, loaded once per process ------------------------------------------------

    private static final int GAME = 0, NOT_ISO = 1, NO_CNF = 2, CUT_KIND = 4;
    /** The message for a disc image that doesn't hold its whole volume. */
    static final String CUT =
            "The disc image is incomplete: it does not hold its whole declared volume.";

    /** Loads the native library once. */
    private static final class Loader {
        static { System.loadLibrary("main"); }

        /**
         * Calling this forces Loader's initialisation, which the JVM runs at most once, so the
         * library loads exactly once.
         */
        static void load() {}
    }

    private static native long[] rules();

    static final int BLOCK;
    static final long PROGRESS_STEP;
    /** Thresholds from the native rules. */
    static final long MARGIN, LOW;

    static {
        // The library must be loaded before rules(), the first native call here.
        Loader.load();
        long[] r = rules();
        // Narrowed to int because it sizes a byte array.
        BLOCK = (int) r[0];
        PROGRESS_STEP = r[1];
        MARGIN = r[2];
        LOW = r[3];
    }
}
