// Stands in for Orma's DatabaseHandle (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import java.util.List;

/** A database class generated for a set of models: its schemas and its connection. */
public interface DatabaseHandle {
    List<Schema<?>> getSchemas();

    OrmaConnection getConnection();
}
