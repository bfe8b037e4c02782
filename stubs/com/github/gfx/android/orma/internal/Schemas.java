// Stands in for Orma's internal.Schemas (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.internal;

import com.github.gfx.android.orma.Schema;

import java.util.HashMap;
import java.util.Map;

/** The registry of the shared schema instance of each model class. */
public class Schemas {
    private static final Map<Class<?>, Schema<?>> schemas = new HashMap<>();

    public static synchronized <S extends Schema<?>> S register(S schema) {
        schemas.put(schema.getModelClass(), schema);
        return schema;
    }
}
