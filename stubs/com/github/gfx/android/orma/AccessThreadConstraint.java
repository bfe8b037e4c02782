// Stands in for Orma's AccessThreadConstraint (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

/** What a database access on the main thread does: WARNING logs it. */
public enum AccessThreadConstraint {
    /**
     * Orma also has NONE and FATAL; this stub has only WARNING.
     */
    WARNING
}
