// Stands in for Orma's annotation (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.annotation;

/** Names the static methods that turn a model type into a storable type and back. */
public @interface StaticTypeAdapter {
    Class<?> targetType();

    Class<?> serializedType();

    String serializer();

    String deserializer();
}
