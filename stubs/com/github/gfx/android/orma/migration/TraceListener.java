// Stands in for Orma's migration.TraceListener (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.migration;

import android.util.Log;

/** Receives what a migration does; EMPTY drops it, LOGCAT logs it. */
public interface TraceListener {
    TraceListener EMPTY = (tag, message) -> {
    };

    TraceListener LOGCAT = (tag, message) -> Log.i(tag, message);

    void onTrace(String tag, String message);
}
