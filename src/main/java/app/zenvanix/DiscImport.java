package app.zenvanix;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The disc import in one place: the picked document is copied into the app directory,
 * checked there and published under the disc's name.
 */
final class DiscImport {

    static final String DISC_NAME = "SCUS-97177.iso";

    private static final String TAG = "ZenvaNix";

    private DiscImport() {}

    /** Where the copy of the disc is kept. */
    static File disc(Context c) { return new File(c.getFilesDir(), DISC_NAME); }

    /** Free bytes on the app's own file system. */
    static long freeBytes(Context c) {
        return new StatFs(c.getFilesDir().getPath()).getAvailableBytes();
    }

    /** Logs a launcher line to logcat and to launcher.log. */
    static void log(Context c, String line) {
        Log.i(TAG, "launcher: " + line);
        try { Native.launcherLog(c.getFilesDir().getPath(), line); }
        catch (Throwable t) { Log.w(TAG, "launcher.log: " + t); }
    }

    // ---- leftovers from cut-off copies --------------------------------------------------------

    /** The temp files of running jobs, so they aren't taken for leftovers. */
    private static final Object JOBS = new Object();
    /**
     * Guarded by JOBS. It holds the temp names of jobs between the start and end of run().
     */
    private static final Set<String> running = new HashSet<>();

    /** Numbers the import jobs. */
    private static final AtomicInteger numbers = new AtomicInteger();

    /** Deletes leftover .part copies that no running job owns. */
    static void removeStaleCopies(Context c) {
        File[] leftovers = c.getFilesDir().listFiles();
        if (leftovers == null) return;
        // Jobs register and unregister under the same lock, so a job's name cannot change state
        // between the contains check and the delete.
        synchronized (JOBS) {
            for (File f : leftovers) {
                String name = f.getName();
                // Only names of the form DISC_NAME + "." … ".part" match. The published disc
                // itself lacks the suffix and is never deleted here.
                if (name.startsWith(DISC_NAME + ".") && name.endsWith(".part")
                    && !running.contains(name)) f.delete();
            }
        }
    }

    /** A coded message: a code and its string parameters, given in pairs. */
    static JSONObject coded(String code, String... paramPairs) {
        JSONObject o = new JSONObject();
        JSONObject params = new JSONObject();
        put(o, "code", code);
        // An odd trailing key without a value is ignored.
        for (int i = 0; i + 1 < paramPairs.length; i += 2) put(params, paramPairs[i], paramPairs[i + 1]);
        put(o, "params", params);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        // For string and number values with a non-null key this never throws.
        try { o.put(key, value); }
        catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    }

    /** Bytes as GiB with one decimal, in US number format. */
    static String gb(long bytes) {
        // For example, 4,700,000,000 bytes gives "4.4 GB". The no-break space keeps number and
        // unit on one line.
        return String.format(Locale.US, "%.1f\u00a0GB", bytes / (double) (1L << 30));
    }

    /** Where a job's events go. */
    interface Events { void send(JSONObject event); }

    /**
     * One disc import: the copy, its check, its publishing. Events leave as
     * {job, stage, …} objects; stage "problem" carries a string or a coded
     * {code, params} object.
     */
    static final class Job implements Runnable {

        /**
         * Field initialisers run before the constructor body, so `number` is set when the temp
         * name is built.
         */
        final int number = numbers.incrementAndGet();
        final Uri uri;
        private final Context context; // the application context
        private final Events events;
        private final File temp;
        /**
         * The publishing token is taken when the job is created, not when it runs.
         */
        private final long generation = DiscImage.publishBegin();
        private volatile boolean cancelled;

        Job(Context ctx, Uri picked, Events sink) {
            context = ctx.getApplicationContext();
            uri = picked;
            events = sink;
            // Hex milliseconds plus the job number keep two jobs started in the same millisecond
            // on different files.
            temp = new File(context.getFilesDir(), DISC_NAME + "."
                    + Long.toHexString(System.currentTimeMillis()) + "-" + number + ".part");
        }

        void start() { new Thread(this, "disc copy").start(); }

        /**
         * Set under JOBS so it orders with the check made just before publish.
         */
        void cancel() { synchronized (JOBS) { cancelled = true; } }

        @Override
        public void run() {
            // Registered before any file exists, so removeStaleCopies never deletes this job's
            // copy.
            synchronized (JOBS) { running.add(temp.getName()); }
            try {
                send("checking", null);
                work();
            } catch (Throwable t) {
                Log.w(TAG, "disc copy: " + t);
                // getMessage may be null; String.valueOf turns it into "null" rather than failing.
                problem(coded("disc.problem.copyFailed", "detail", String.valueOf(t.getMessage())));
            } finally {
                // This runs on every exit, including a cancel, an early return and a failure, so
                // no .part file outlives the job by this path.
                temp.delete();
                synchronized (JOBS) { running.remove(temp.getName()); }
            }
        }

        /** Copies the picked document to a temp file, checks the copy and publishes it. */
        private void work() throws IOException {
            ParcelFileDescriptor pfd;
            try {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                // openFileDescriptor may return null, which is treated as an open failure.
                if (pfd == null) throw new IOException("the provider gave no file");
            } catch (Throwable t) {
                problem(coded("disc.problem.openFailed", "detail", String.valueOf(t.getMessage())));
                return;
            }
            // Stream handed over: from here on closing through the stream is all there is --
            // the descriptor must not be closed a second time beside it.
            try (ParcelFileDescriptor.AutoCloseInputStream input =
                         new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {

                // The declared size: the descriptor's, else the provider's. Android reports
                // an unknown length as -1.
                long total = pfd.getStatSize();
                // A size of 0 is treated as unknown, the same as -1.
                boolean knownSize = total > 0;
                if (!knownSize) total = documentSize();
                // With a provider's size, `total` may be positive while knownSize stays false. The
                // copy check is told which case applies.
                log(context, "import " + number + ": " + documentName() + ", "
                        + (knownSize ? total + " bytes"
                                : total > 0 ? total + " bytes by its provider (a stream)"
                                : "size unknown (a stream)"));
                if (knownSize) {
                    // A file that is no disc is refused before any byte is copied. A check
                    // that can't read the file leaves the verdict to the copy's check;
                    // only an IOException counts as such.
                    String rejection;
                    try { rejection = DiscImage.check(input.getChannel()); }
                    catch (IOException e) {
                        Log.i(TAG, "the file can't be checked before copying (" + e
                                + "); its copy is checked");
                        rejection = null;
                    }
                    // A rejection here ends the job before any room check or copy.
                    if (rejection != null) { problem(rejection); return; }
                }
                if (cancelled) return;

                // Room for the copy, as the native rule computes it.
                long free = freeBytes(context);
                // `total` may be 0 when neither source knows the size. The native rule then
                // decides on that 0.
                long needed = DiscImage.roomNeeded(total, free);
                if (needed > 0) {
                    problem(coded("disc.problem.noRoom", "need", gb(needed), "free", gb(free)));
                    return;
                }

                progress(0, total);
                long written;
                // An effectively final copy of `total` for the progress lambda.
                long declared = total;
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    written = DiscImage.copy(input, out, () -> cancelled,
                            n -> progress(n, declared));
                    // Forces the copied bytes to storage before they are checked and published.
                    out.getFD().sync();
                } catch (Throwable t) {
                    // After a cancel nothing is reported, including the "cancelled" IOException
                    // thrown by copy.
                    if (!cancelled) {
                        // A failed write on a nearly full file system is reported as out of space.
                        problem(freeBytes(context) < DiscImage.LOW
                                ? coded("disc.problem.outOfSpace")
                                : coded("disc.problem.copyFailed", "detail", String.valueOf(t.getMessage())));
                    }
                    return;
                }
                if (cancelled) return;

                // The copy is read back and checked against the written and declared sizes.
                String verdict = null;
                try (RandomAccessFile check = new RandomAccessFile(temp, "r")) {
                    verdict = DiscImage.checkCopy(check.getChannel(), written, total, knownSize);
                } catch (Throwable t) {
                    verdict = "The copy can't be read (" + t.getMessage() + ").";
                }
                if (verdict != null) {
                    Log.w(TAG, "disc copy: " + verdict + " (" + written + " bytes, size " + total
                            + (knownSize ? "" : " from the provider") + ")");
                    problem(verdict);
                    return;
                }

                File target = disc(context);
                synchronized (JOBS) {
                    // cancel() takes the same lock, so nothing is published after a cancel.
                    if (cancelled) return;
                    int published = DiscImage.publish(generation, temp.getPath(), target.getPath());
                    // A result of 1 ends the job here with no event. 0 continues to "done". Any
                    // other value is reported as a storing failure.
                    if (published == 1) {
                        return;
                    }
                    if (published != 0) verdict = "The copy can't be stored.";
                }
                if (verdict != null) { problem(verdict); return; }

                log(context, "import " + number + ": done: copied and checked (" + written + " bytes)");
                new File(context.getFilesDir(), "iso-check.txt").delete();
                JSONObject done = event("done");
                put(done, "deletable", deletable());
                put(done, "size", written);
                events.send(done);
            }
        }

        /** Deletes the picked document; false where that fails. */
        boolean deleteOriginal() {
            try { return DocumentsContract.deleteDocument(context.getContentResolver(), uri); }
            catch (Throwable t) {
                Log.w(TAG, "the original couldn't be deleted: " + t);
                return false;
            }
        }

        private String documentName() {
            try (Cursor c = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A null cursor, an empty result or a null column all give the fallback name.
                if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            } catch (Throwable ignored) {}
            return "a document with no name";
        }

        private long documentSize() {
            try (Cursor c = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.SIZE}, null, null, null)) {
                // Negative sizes are clamped, so 0 always means unknown.
                if (c != null && c.moveToFirst() && !c.isNull(0)) return Math.max(0, c.getLong(0));
            } catch (Throwable ignored) {}
            return 0;
        }

        private boolean deletable() {
            ContentResolver r = context.getContentResolver();
            try (Cursor c = r.query(uri,
                    new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
                return c != null && c.moveToFirst()
                        && (c.getInt(0) & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
            } catch (Throwable t) { return false; }
        }

        private JSONObject event(String stage) {
            JSONObject e = new JSONObject();
            put(e, "job", number);
            put(e, "stage", stage);
            return e;
        }

        /** After a cancel nothing is delivered anymore. */
        private void send(String stage, JSONObject e) {
            // After a cancel, send, progress and problem all drop their events.
            if (cancelled) return;
            events.send(e == null ? event(stage) : e);
        }

        private void progress(long done, long total) {
            if (cancelled) return;
            JSONObject e = event("copying");
            put(e, "done", done);
            put(e, "total", total);
            events.send(e);
        }

        /** @param problem a string or a coded JSONObject */
        private void problem(Object problem) {
            if (cancelled) return;
            log(context, "import " + number + ": problem: " + problem);
            JSONObject e = event("problem");
            put(e, "problem", problem);
            events.send(e);
        }
    }
}
