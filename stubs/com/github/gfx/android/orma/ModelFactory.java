// Stands in for Orma's ModelFactory (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

/** Makes a model to insert; see OrmaConnection.createModel. */
public interface ModelFactory<Model> {
    Model call();
}
