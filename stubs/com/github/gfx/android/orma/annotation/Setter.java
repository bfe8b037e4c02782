// Stands in for Orma's annotation (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.annotation;

/** Names the column that a constructor parameter receives. */
public @interface Setter {
    String value();
}
