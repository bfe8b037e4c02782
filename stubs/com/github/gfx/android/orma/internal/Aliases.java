// Stands in for Orma's internal.Aliases (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.internal;

/** Table aliases for a schema reached through a column path. */
public class Aliases {
    public static class ColumnPath {
        private final String alias;

        public ColumnPath(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }
    }
}
