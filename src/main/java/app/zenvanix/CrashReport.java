package app.zenvanix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the bytes a tombstone arrives in into something that reads.
 *
 * A tombstone comes either as text or as the protobuf stream of
 * tombstone.proto; the protobuf shape is decoded here, straight against
 * the wire format.
 */
final class CrashReport {

    private CrashReport() {}

    // ApplicationExitInfo.REASON_* values.
    static final int REASON_EXIT_SELF = 1;
    static final int REASON_SIGNALED = 2;
    static final int REASON_LOW_MEMORY = 3;
    static final int REASON_CRASH = 4;
    static final int REASON_CRASH_NATIVE = 5;
    static final int REASON_ANR = 6;
    static final int REASON_EXCESSIVE_RESOURCE_USAGE = 9;
    /** RunningAppProcessInfo.IMPORTANCE_VISIBLE - the user could see the
     * app when it went, rather than it running in the background. */
    static final int IMPORTANCE_VISIBLE = 200;

    /** The exit status the crash handler leaves with. */
    static final int CRASH_HANDLER_EXIT = 3;

    private static final String[] REASONS = {
            // ApplicationExitInfo.REASON_*, indexed by value.
            "UNKNOWN",
            "EXIT_SELF",
            "SIGNALED",
            "LOW_MEMORY",
            "CRASH",
            "CRASH_NATIVE",
            "ANR",
            "INITIALIZATION_FAILURE",
            "PERMISSION_CHANGE",
            "EXCESSIVE_RESOURCE_USAGE",
            "USER_REQUESTED",
            "USER_STOPPED",
            "DEPENDENCY_DIED",
            "OTHER",
            "FREEZER",
            "PACKAGE_STATE_CHANGE",
            "PACKAGE_UPDATED",
    };

    /**
     * Out-of-range values, including negative ones, still get a name. For example, 42 gives
     * "REASON_42".
     */
    static String reasonName(int reason) {
        return reason >= 0 && reason < REASONS.length
                ? REASONS[reason] : "REASON_" + reason;
    }

    /** The one line that says what happened, or null when there is
     * nothing to explain. Running out of memory and using too much of
     * the phone only count while the app was visible. */
    static String why(int reason, int status, int importance, boolean driver) {
        // A lower importance value means nearer the foreground, so anything from 1 up to 200
        // counts as visible. An importance of 0 or less counts as not visible.
        boolean visible = importance > 0 && importance <= IMPORTANCE_VISIBLE;
        switch (reason) {
            case REASON_EXIT_SELF:
                // Only exit status 3 is the crash handler's own exit. Any other self-exit is the
                // app quitting normally.
                return status == CRASH_HANDLER_EXIT ? "It crashed." : null;
            case REASON_SIGNALED:
                // SIGILL, SIGABRT, SIGBUS, SIGFPE or SIGSEGV
                if (status == 4 || status == 6 || status == 7
                        || status == 8 || status == 11) {
                    return "It crashed.";
                }
                return null;   // killed from outside - nothing to explain
            case REASON_LOW_MEMORY:
                return visible ? "It ran out of memory." : null;
            case REASON_CRASH:
                return "It crashed.";
            case REASON_CRASH_NATIVE:
                // The driver flag comes from driverCrash on the same exit's tombstone.
                return driver ? "The graphics driver crashed." : "It crashed.";
            case REASON_ANR:
                return "It stopped responding.";
            case REASON_EXCESSIVE_RESOURCE_USAGE:
                return visible ? "Android stopped it for using too much of the phone." : null;
            default:
                return null;
        }
    }

    /**
     * Whether the faulting stack is the GPU driver's: the library named
     * on the first frame of the backtrace, e.g.
     *   #00 pc 000000004e3a252d  /vendor/lib64/egl/libGLES_mali.so
     */
    private static final Pattern DRIVER = Pattern.compile(
            "(?i)(libvulkan|vulkan\\.|/hw/vulkan|libgles|libegl_|mali|" +
                    "adreno|libgsl|libllvm-qcom|qglinternal|" +
                    "pvr|powervr|libimg|libsrv_um|xclipse|libgpudataproducer)");
    /**
     * (?m) lets ^ match at every line start. Group 1 is the first non-blank token after the pc
     * value, which is the library path.
     */
    private static final Pattern FRAME0 = Pattern.compile(
            "(?m)^\\s*#00 pc [0-9a-fA-F]+\\s+(\\S+)");

    static boolean driverCrash(String tombstone) {
        if (tombstone == null) return false;
        Matcher frame = FRAME0.matcher(tombstone);
        // Only frame #00's library is tested, so a driver frame deeper in the stack does not
        // count. The DRIVER match is a case-insensitive substring match anywhere in the path.
        return frame.find() && DRIVER.matcher(frame.group(1)).find();
    }

    static final int TOMBSTONE_MAX = 8 * 1024 * 1024;

    /**
     * The tombstone, readable - whichever shape the bytes came in: text
     * reads straight as text, anything else is decoded as protobuf.
     */
    static String tombstone(byte[] raw) {
        if (raw == null || raw.length == 0) return null;
        // Only the first 256 bytes decide. Anything else goes to the protobuf decoder.
        if (looksLikeText(raw))
            return clip(new String(raw, StandardCharsets.UTF_8));
        try {
            // summary() handles IllegalStateException itself. Any other RuntimeException from the
            // decode ends up here, and the byte count is reported in its place.
            return clip(summary(raw));
        } catch (RuntimeException badStream) {
            return "(a tombstone of " + raw.length + " bytes that could not be read: "
                    + badStream.getMessage() + ")";
        }
    }

    static String text(byte[] raw) {
        if (raw == null || raw.length == 0) return null;
        return clip(new String(raw, StandardCharsets.UTF_8));
    }

    /**
     * The last max bytes of a file, or all of it if it is smaller.
     */
    static String tail(File f, int max) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long size = r.length();
            byte[] bytes = new byte[(int) Math.min(size, max)];
            // This seeks to the last bytes, so the start of the read can split a multi-byte UTF-8
            // character. For example, with a 300 KiB file and max 256 KiB, reading starts at
            // offset 44 KiB.
            r.seek(size - bytes.length);
            r.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    static final int TRACE_MAX = 24 * 1024;

    // Cut at a line end where there is one, so no line is left half.
    private static String clip(String text) {
        // The limit counts chars, not bytes. The result can run past TRACE_MAX by the length of
        // the trailing note.
        if (text.length() <= TRACE_MAX) return text;
        // This searches backward from index TRACE_MAX. A cut at 0 or no newline at all falls back
        // to a hard cut at TRACE_MAX.
        int cut = text.lastIndexOf('\n', TRACE_MAX);
        return text.substring(0, cut > 0 ? cut : TRACE_MAX)
                + "\n(the rest of the trace left out)";
    }

    private static boolean looksLikeText(byte[] raw) {
        int ok = 0;
        int limit = Math.min(raw.length, 256);
        for (int i = 0; i < limit; i++) {
            int b = raw[i] & 0xff;
            if (b == '\n' || b == '\r' || b == '\t' || (b >= 0x20 && b < 0x7f)) ok++;
        }
        // Every byte checked must be printable ASCII, tab, CR or LF. UTF-8 text with a non-ASCII
        // byte in its first 256 bytes is therefore read as protobuf.
        return ok == limit;
    }

    static final int LOG_TAIL = 256 * 1024;

    /** The line in a log that names how dhd died - a native crash's
     * handler line ("crash: SIGSEGV at ... in thread ..."), or host64's
     * message for a memory access it couldn't serve. */
    private static final Pattern LOG_CRASH = Pattern.compile(
            "crash: SIG(?:SEGV|BUS|ILL|FPE) at [0-9A-Fa-f]+ in thread [^\\r\\n]*"
            + "|host64 memory: access of uncommitted guest address 0x[0-9a-f]+");

    static String logCrash(String log) {
        if (log == null) return null;
        Matcher hit = LOG_CRASH.matcher(log);
        return hit.find() ? hit.group() : null;
    }

    // ------------------------------------------------------------------
    // tombstone.proto, read directly. The cases are whole keys: field
    // number shifted left by three, or'd with the wire type.

    /** The frames in a report are bounded, like the text is. */
    private static final int FRAMES_MAX = 48;

    /**
     * Key example: field 16, length-delimited, is 16 << 3 | 2 = 130, which arrives as the two
     * varint bytes 0x82 0x01. Later fields of the same number overwrite earlier ones.
     */
    @SuppressWarnings("unchecked")
    private static String summary(byte[] raw) {
        Proto p = new Proto(raw, 0, raw.length);
        String fingerprint = "", timestamp = "";
        List<String> causes = new ArrayList<>();
        long pid = 0, tid = 0;
        String signal = "", abort = "";
        List<Object[]> threads = new ArrayList<Object[]>();
        boolean truncated = false;
        // Any IllegalStateException from Proto ends the loop. Fields decoded before it keep their
        // values.
        try {
        while (p.next()) {
            switch (p.key()) {
                case 18:  fingerprint = p.string(); break;
                case 34:  timestamp = p.string(); break;
                case 40:  pid = p.varint(); break;
                case 48:  tid = p.varint(); break;
                case 82:  signal = signal(p.message()); break;
                case 114: abort = p.string(); break;
                case 122:   // causes
                        for (Proto c = p.message(); c.next(); ) {
                            if (c.key() == 10) causes.add(c.string());
                            else c.skip();
                        }
                        break;
                // Each map entry has its key in field 1 and the Thread in field 2 (key 18). The
                // map key is skipped, and the Thread's own tid is used.
                case 130:   // threads, a map<int32, Thread>
                        for (Proto e = p.message(); e.next(); ) {
                            if (e.key() == 18) threads.add(thread(e.message()));
                            else e.skip();
                        }
                        break;
                default: p.skip();
            }
        }
        } catch (IllegalStateException cutShort) {
            truncated = true;   // the part read stands; the rest wasn't there
        }

        String name = ""; List<Frame> frames = new ArrayList<Frame>();
        // The last thread whose tid matches wins. With no match, including when tid was never set
        // (0), the name stays empty and no frames are printed.
        for (Object[] t : threads) if ((long) t[0] == tid) {
            name = (String) t[1]; frames = (List<Frame>) t[2];
        }

        StringBuilder s = new StringBuilder();
        if (!fingerprint.isEmpty())
            s.append("Build fingerprint: '").append(fingerprint).append("'\n");
        if (!timestamp.isEmpty()) s.append("Timestamp: ").append(timestamp).append('\n');
        s.append("pid: ").append(pid).append(", tid: ").append(tid)
         .append(", name: ").append(name).append('\n');
        if (!signal.isEmpty()) s.append(signal).append('\n');
        if (!abort.isEmpty()) s.append("Abort message: '").append(abort).append("'\n");
        for (String cause : causes) s.append("Cause: ").append(cause).append('\n');

        s.append("backtrace:\n");
        int n = 0;
        for (Frame f : frames) {
            // For example, 60 frames print as #00 to #47 followed by "(12 more frames)".
            if (n == FRAMES_MAX) {
                s.append("      (").append(frames.size() - n).append(" more frames)\n");
                break;
            }
            s.append(String.format(Locale.US,
                    "      #%02d pc %016x  %s", n++, f.relPc,
                    f.file.isEmpty() ? "<unknown>" : f.file));
            if (!f.function.isEmpty())
                s.append(" (").append(f.function).append('+').append(f.offset).append(')');
            if (!f.buildId.isEmpty())
                s.append(" (BuildId: ").append(f.buildId).append(')');
            s.append('\n');
        }
        if (frames.isEmpty()) s.append("      (no frames for the crashing thread)\n");
        if (truncated) s.append("(the tombstone was read in part)\n");
        return s.toString();
    }

    /**
     * Keys: 8 is number, 18 is name, 24 is code, 34 is code name, 64 is the has-address flag, and
     * 72 is the fault address. The address is shown only when the flag is nonzero.
     */
    private static String signal(Proto p) {
        long number = 0, code = 0, faultAddr = 0;
        String name = "", codeName = "";
        boolean hasAddr = false;
        while (p.next()) {
            switch (p.key()) {
                case 8:  number = p.varint(); break;
                case 18: name = p.string(); break;
                case 24: code = p.varint(); break;
                case 34: codeName = p.string(); break;
                case 64: hasAddr = p.varint() != 0; break;
                case 72: faultAddr = p.varint(); break;
                default: p.skip();
            }
        }
        // A negative int32 code arrives as a 64-bit varint. Casting to int restores the negative
        // value.
        return String.format(Locale.US,
                "signal %d (%s), code %d (%s)%s", number, name, (int) code, codeName,
                hasAddr ? String.format(Locale.US, ", fault addr 0x%x", faultAddr) : "");
    }

    /**
     * The element order tid (Long), name, frames is what summary() casts back.
     */
    private static Object[] thread(Proto p) {
        long tid = 0; String name = "";
        List<Frame> frames = new ArrayList<Frame>();
        while (p.next()) {
            switch (p.key()) {
                case 8:  tid = p.varint(); break;
                case 18: name = p.string(); break;
                case 34: frames.add(frame(p.message())); break;
                default: p.skip();
            }
        }
        return new Object[] {tid, name, frames};
    }

    /**
     * Keys: 8 is relPc, 34 is function, 40 is offset, 50 is file, and 66 is buildId.
     */
    private static Frame frame(Proto p) {
        Frame f = new Frame();
        while (p.next()) {
            switch (p.key()) {
                case 8:  f.relPc = p.varint(); break;
                case 34: f.function = p.string(); break;
                case 40: f.offset = p.varint(); break;
                case 50: f.file = p.string(); break;
                case 66: f.buildId = p.string(); break;
                default: p.skip();
            }
        }
        return f;
    }

    private static final class Frame {
        long relPc, offset;
        String function = "", file = "", buildId = "";
    }

    /** A protobuf wire reader that knows nothing but wire types -
     * "next()", "key()", "skip()" - so the decode above is just the
     * field list. */
    private static final class Proto {
        final byte[] b;
        int at;
        final int end;
        int field, wire;

        Proto(byte[] b, int at, int end) { this.b = b; this.at = at; this.end = end; }

        /**
         * A reader ends at its own end, so a sub-message never reads into its parent's later
         * bytes.
         */
        boolean next() {
            if (at >= end) return false;
            long key = varint();
            field = (int) (key >>> 3);
            wire = (int) (key & 7);
            return true;
        }

        int key() { return (field << 3) | wire; }

        long varint() {
            long result = 0;
            // A varint may take at most 10 bytes (shifts 0 to 63). A longer one throws "bad
            // number".
            for (int shift = 0; shift < 64; shift += 7) {
                if (at >= end) throw new IllegalStateException("cut short");
                byte x = b[at++];
                result |= (long) (x & 0x7f) << shift;
                if ((x & 0x80) == 0) return result;
            }
            throw new IllegalStateException("bad number");
        }

        int length() {
            long len = varint();
            // A length is checked against the bytes left before anything is read. A varint too
            // large for a long reads as negative and is caught here.
            if (len < 0 || len > end - at) throw new IllegalStateException("bad length");
            return (int) len;
        }

        /**
         * The sub-reader shares the array, bounded to this field. The parent steps past the field
         * at once, whether or not the sub-reader is used.
         */
        Proto message() { int len = length(); Proto sub = new Proto(b, at, at + len); at += len; return sub; }

        String string() { int len = length(); String s = new String(b, at, len, StandardCharsets.UTF_8); at += len; return s; }

        /**
         * Wire types 3 and 4 (groups) and 6 and 7 throw, which ends the decode as truncated.
         */
        void skip() {
            switch (wire) {
                case 0: varint(); break;
                // Fixed-size fields move the position first. The check after the switch catches a
                // field that runs past the end.
                case 1: at += 8; break;
                case 2: at += length(); break;
                case 5: at += 4; break;
                default: throw new IllegalStateException("wire type " + wire);
            }
            if (at > end) throw new IllegalStateException("cut short");
        }
    }
}
