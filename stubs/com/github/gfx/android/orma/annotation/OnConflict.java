// Stands in for Orma's annotation (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.annotation;

/** The conflict clause of an INSERT: plain, or INSERT OR ROLLBACK/ABORT/FAIL/IGNORE/REPLACE. */
public @interface OnConflict {
    int NONE = 0;
    int ROLLBACK = 1;
    int ABORT = 2;
    int FAIL = 3;
    int IGNORE = 4;
    int REPLACE = 5;
}
