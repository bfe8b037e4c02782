// Stands in for Orma's annotation (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.annotation;

/** Several type adapters declared on one class. */
public @interface StaticTypeAdapters {
    StaticTypeAdapter[] value();
}
