// Stands in for Orma's annotation (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.annotation;

/** Marks the model property that is the table's primary key. */
public @interface PrimaryKey {
    boolean autoincrement() default false;
}
