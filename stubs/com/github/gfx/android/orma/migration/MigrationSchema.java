// Stands in for Orma's migration.MigrationSchema (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.migration;

import java.util.List;

/** What a migration needs of a table: its name and the statements that create it and its indexes. */
public interface MigrationSchema {
    String getTableName();

    String getCreateTableStatement();

    List<String> getCreateIndexStatements();
}
