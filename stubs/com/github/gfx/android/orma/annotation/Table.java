// Stands in for Orma's annotation (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.annotation;

/** Marks a model class whose table the generated schema describes. */
public @interface Table {
}
