// Stands in for Orma's annotation (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.annotation;

/** Marks a model property stored as a column; indexed columns get an index. */
public @interface Column {
    boolean indexed() default false;
}
