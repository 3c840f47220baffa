package org.lorvolin.port135495;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {

    /**
     * Run the update check. Runtime failures are logged instead of being
     * passed on to the caller.
     */
    public static void show(Activity host) {
        // Only RuntimeException is caught; Errors still propagate to the caller.
        try {
            s.g(host);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135495", "Update check unavailable", e);
        }
    }
}
