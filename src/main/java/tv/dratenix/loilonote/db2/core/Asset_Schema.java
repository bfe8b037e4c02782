/*
 * Maps the Asset model to an SQLite table through the Orma library: each ColumnDef reads one Asset
 * property, converts it to the form stored in the database, and reads it back from a cursor. The
 * column order is serverId, remoteId, fileExtension, description, cache, byteLength, createdAt,
 * lastAccessedAt, then id. That same order is repeated in defaultResultColumns, getColumns,
 * getInsertStatement, convertToArgs, bindArgs and the cursor offsets in newModelFromCursor, so
 * changing a column means changing all of them together. Timestamps are stored as TEXT through
 * TypeAdapters, and booleans are stored as 1 or 0.
 */
package tv.dratenix.loilonote.db2.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.gfx.android.orma.ColumnDef;
import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Schema;
import com.github.gfx.android.orma.annotation.OnConflict;
import com.github.gfx.android.orma.internal.Aliases;
import com.github.gfx.android.orma.internal.Schemas;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import tv.dratenix.loilonote.db2.TypeAdapters;

public class Asset_Schema implements Schema<Asset> {

    /**
     * Shared schema with no table alias, built by the no-argument constructor and passed through
     * Schemas.register.
     */
    public static final Asset_Schema INSTANCE =
            Schemas.register(new Asset_Schema());

    public final ColumnDef<Asset, Long> serverId;

    public final ColumnDef<Asset, String> remoteId;

    public final ColumnDef<Asset, String> fileExtension;

    public final ColumnDef<Asset, String> description;

    public final ColumnDef<Asset, Boolean> cache;

    public final ColumnDef<Asset, Long> byteLength;

    public final ColumnDef<Asset, Timestamp> createdAt;

    public final ColumnDef<Asset, Timestamp> lastAccessedAt;

    public final ColumnDef<Asset, Long> id;

    /**
     * Alias string taken from the ColumnPath, or null when the schema uses the plain table name;
     * getEscapedTableAlias wraps it in backticks.
     */
    @Nullable
    private final String tableAlias;

    public Asset_Schema() {
        this(null);
    }

    public Asset_Schema(@Nullable Aliases.ColumnPath tableAlias) {
        // Only the alias string is kept, and a null ColumnPath gives a null alias.
        this.tableAlias = (tableAlias != null ? tableAlias.getAlias() : null);
        // The flags mark id as primary key, auto value and autoincrement, which is why the
        // withoutAutoId paths leave it out so SQLite can assign it.
        this.id = new ColumnDef<Asset, Long>(this, "id", long.class, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @Override
            @NonNull
            public Long get(@NonNull Asset m) {
                return m.getId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull Asset m) {
                return get(m);
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        // The INDEXED flag here matches the serverId index in getCreateIndexStatements.
        this.serverId = new ColumnDef<Asset, Long>(this, "serverId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull Asset m) {
                return m.getServerId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull Asset m) {
                return get(m);
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        // remoteId is the only column flagged NULLABLE, so its getFromCursor checks isNull first
        // and maps a NULL cell to Java null.
        this.remoteId = new ColumnDef<Asset, String>(this, "remoteId", String.class, "TEXT", ColumnDef.NULLABLE | ColumnDef.INDEXED) {
            @Override
            @Nullable
            public String get(@NonNull Asset m) {
                return m.getRemoteId();
            }

            @Override
            @Nullable
            public String getSerialized(@NonNull Asset m) {
                return get(m);
            }

            @Override
            @Nullable
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                if (cursor.isNull(columnIndex)) {
                    return null;
                } else {
                    return cursor.getString(columnIndex);
                }
            }
        };

        this.fileExtension = new ColumnDef<Asset, String>(this, "fileExtension", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull Asset m) {
                return m.getFileExtension();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull Asset m) {
                return get(m);
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getString(columnIndex);
            }
        };

        this.description = new ColumnDef<Asset, String>(this, "description", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull Asset m) {
                return m.getDescription();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull Asset m) {
                return get(m);
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getString(columnIndex);
            }
        };

        // The column is declared BOOLEAN but holds 1 or 0; reading treats any nonzero value as
        // true, so a stored 2 also reads back as true.
        this.cache = new ColumnDef<Asset, Boolean>(this, "cache", boolean.class, "BOOLEAN", 0) {
            @Override
            @NonNull
            public Boolean get(@NonNull Asset m) {
                return m.getCache();
            }

            @Override
            @NonNull
            public Boolean getSerialized(@NonNull Asset m) {
                return get(m);
            }

            @Override
            @NonNull
            public Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex) != 0;
            }
        };

        this.byteLength = new ColumnDef<Asset, Long>(this, "byteLength", long.class, "INTEGER", 0) {
            @Override
            @NonNull
            public Long get(@NonNull Asset m) {
                return m.getByteLength();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull Asset m) {
                return get(m);
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        // get returns a Timestamp but getSerialized returns a String, because the value is stored
        // as TEXT through TypeAdapters and parsed back on read.
        this.createdAt = new ColumnDef<Asset, Timestamp>(this, "createdAt", Timestamp.class, "TEXT", 0) {
            @Override
            @NonNull
            public Timestamp get(@NonNull Asset m) {
                return m.getCreatedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull Asset m) {
                return TypeAdapters.serializeSqlTimestamp(get(m));
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));
            }
        };

        // Stored as TEXT exactly like createdAt, and also indexed to match the lastAccessedAt
        // index statement.
        this.lastAccessedAt = new ColumnDef<Asset, Timestamp>(this, "lastAccessedAt", Timestamp.class, "TEXT", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Timestamp get(@NonNull Asset m) {
                return m.getLastAccessedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull Asset m) {
                return TypeAdapters.serializeSqlTimestamp(get(m));
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));
            }
        };

        // Built last, after every ColumnDef exists, because it reads their qualified names; its
        // order sets the cursor offsets 0 to 8 that newModelFromCursor reads, with id at offset 8.
        this.defaultResultColumns = new String[] {
            serverId.getQualifiedName(),
            remoteId.getQualifiedName(),
            fileExtension.getQualifiedName(),
            description.getQualifiedName(),
            cache.getQualifiedName(),
            byteLength.getQualifiedName(),
            createdAt.getQualifiedName(),
            lastAccessedAt.getQualifiedName(),
            id.getQualifiedName()
        };
    }

    @Override
    @NonNull
    public Class<Asset> getModelClass() {
        return Asset.class;
    }

    @Override
    @Nullable
    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    @Nullable
    public String getEscapedTableAlias() {
        // Backticks quote the alias for use in SQL; when there is no alias the result stays null.
        return tableAlias != null ? "`" + tableAlias + "`" : null;
    }

    @NonNull
    @Override
    public ColumnDef<Asset, ?> getPrimaryKey() {
        return id;
    }

    @NonNull
    @Override
    public List<ColumnDef<Asset, ?>> getColumns() {
        // Builds a new list on each call, in the same order as the insert columns, with id last.
        return Arrays.asList(
            serverId,
            remoteId,
            fileExtension,
            description,
            cache,
            byteLength,
            createdAt,
            lastAccessedAt,
            id
        );
    }

    /**
     * Assigned once in the constructor and returned as is by getDefaultResultColumns.
     */
    private final String[] defaultResultColumns;

    @NonNull
    public String[] getDefaultResultColumns() {
        return defaultResultColumns;
    }

    @NonNull
    public List<String> getCreateIndexStatements() {
        // One index for each column flagged INDEXED, each named index_<column>_on_Asset.
        return Arrays.asList(
                "CREATE INDEX `index_serverId_on_Asset` ON `Asset` (`serverId`)",
                "CREATE INDEX `index_remoteId_on_Asset` ON `Asset` (`remoteId`)",
                "CREATE INDEX `index_lastAccessedAt_on_Asset` ON `Asset` (`lastAccessedAt`)"
        );
    }

    @NonNull
    @Override
    public String getInsertStatement(@OnConflict int onConflict, boolean withoutAutoId) {
        // For example, IGNORE with withoutAutoId true gives "INSERT OR IGNORE INTO `Asset` (...)"
        // with eight columns and eight placeholders.
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        switch (onConflict) {
            case OnConflict.NONE: break;
            case OnConflict.ROLLBACK: sb.append(" OR ROLLBACK"); break;
            case OnConflict.ABORT: sb.append(" OR ABORT"); break;
            case OnConflict.FAIL: sb.append(" OR FAIL"); break;
            case OnConflict.IGNORE: sb.append(" OR IGNORE"); break;
            case OnConflict.REPLACE: sb.append(" OR REPLACE"); break;
            // An unknown conflict value throws here instead of producing an invalid statement.
            default: throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
        }
        // Leaving out id means eight placeholders, so SQLite assigns the autoincrement key itself.
        if (withoutAutoId) {
            sb.append(" INTO `Asset` (`serverId`,`remoteId`,`fileExtension`,`description`,`cache`,`byteLength`,`createdAt`,`lastAccessedAt`) VALUES (?,?,?,?,?,?,?,?)");
        } else {
            sb.append(" INTO `Asset` (`serverId`,`remoteId`,`fileExtension`,`description`,`cache`,`byteLength`,`createdAt`,`lastAccessedAt`,`id`) VALUES (?,?,?,?,?,?,?,?,?)");
        }
        return sb.toString();
    }

    @Override
    @NonNull
    public Object[] convertToArgs(@NonNull OrmaConnection conn, @NonNull Asset m, boolean withoutAutoId) {
        // The array length must equal the placeholder count from getInsertStatement for the same
        // withoutAutoId flag: 8 without id, 9 with it.
        Object[] result = new Object[withoutAutoId ? 8 : 9];
        result[0] = m.getServerId();
        // A null remoteId leaves slot 1 at its default null, which binds as SQL NULL.
        if (m.getRemoteId() != null) {
            result[1] = m.getRemoteId();
        }
        // Each NOT NULL reference column is checked in column order, and an
        // IllegalArgumentException is thrown before any value reaches the database; the first null
        // field found is the one reported.
        if (m.getFileExtension() == null) {
            throw new IllegalArgumentException("Asset.fileExtension must not be null, or use @Nullable to declare it as NULL");
        } else {
            result[2] = m.getFileExtension();
        }
        if (m.getDescription() == null) {
            throw new IllegalArgumentException("Asset.description must not be null, or use @Nullable to declare it as NULL");
        } else {
            result[3] = m.getDescription();
        }
        // Stored as 1 or 0 to match the cache column's cursor reading.
        result[4] = m.getCache() ? 1 : 0;
        result[5] = m.getByteLength();
        if (m.getCreatedAt() == null) {
            throw new IllegalArgumentException("Asset.createdAt must not be null, or use @Nullable to declare it as NULL");
        } else {
            result[6] = TypeAdapters.serializeSqlTimestamp(m.getCreatedAt());
        }
        if (m.getLastAccessedAt() == null) {
            throw new IllegalArgumentException("Asset.lastAccessedAt must not be null, or use @Nullable to declare it as NULL");
        } else {
            result[7] = TypeAdapters.serializeSqlTimestamp(m.getLastAccessedAt());
        }
        // id goes into slot 8 only when the statement has a ninth placeholder.
        if (!withoutAutoId) {
            result[8] = m.getId();
        }
        return result;
    }

    @Override
    public void bindArgs(@NonNull OrmaConnection conn, @NonNull SQLiteStatement stmt, @NonNull Asset m, boolean withoutAutoId) {
        // Statement positions are 1-based, so the value at convertToArgs index k binds at position
        // k + 1.
        stmt.bindLong(1, m.getServerId());
        if (m.getRemoteId() != null) {
            stmt.bindString(2, m.getRemoteId());
        } else {
            // An explicit bindNull keeps the nullable remoteId slot set to NULL.
            stmt.bindNull(2);
        }
        stmt.bindString(3, m.getFileExtension());
        stmt.bindString(4, m.getDescription());
        stmt.bindLong(5, m.getCache() ? 1L : 0L);
        stmt.bindLong(6, m.getByteLength());
        stmt.bindString(7, TypeAdapters.serializeSqlTimestamp(m.getCreatedAt()));
        stmt.bindString(8, TypeAdapters.serializeSqlTimestamp(m.getLastAccessedAt()));
        if (!withoutAutoId) {
            // Position 9 exists only in the statement that includes id.
            stmt.bindLong(9, m.getId());
        }
    }

    @Override
    @NonNull
    public Asset newModelFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndexOffset) {
        // Reads nine consecutive columns starting at columnIndexOffset, in defaultResultColumns
        // order. The offset allows the Asset columns to start later in a row: with offset 3,
        // serverId is read at 3 and id at 11.
        final long serverId = cursor.getLong(columnIndexOffset + 0);
        final String remoteId = cursor.isNull(columnIndexOffset + 1) ? null : cursor.getString(columnIndexOffset + 1);
        final String fileExtension = cursor.getString(columnIndexOffset + 2);
        final String description = cursor.getString(columnIndexOffset + 3);
        final boolean cache = cursor.getLong(columnIndexOffset + 4) != 0;
        final long byteLength = cursor.getLong(columnIndexOffset + 5);
        final Timestamp createdAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndexOffset + 6));
        final Timestamp lastAccessedAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndexOffset + 7));
        final long id = cursor.getLong(columnIndexOffset + 8);
        // The Asset constructor takes id first, unlike the column order, so arguments are passed
        // by role, not by position.
        return new Asset(id, serverId, remoteId, fileExtension, description, cache, byteLength, createdAt, lastAccessedAt);
    }

    @Override
    @NonNull
    public String getCreateTableStatement() {
        // remoteId is the only column without NOT NULL, which matches its NULLABLE flag. id is
        // INTEGER PRIMARY KEY AUTOINCREMENT, which is what lets inserts without id get a generated
        // key.
        return "CREATE TABLE `Asset` (`serverId` INTEGER NOT NULL, `remoteId` TEXT , `fileExtension` TEXT NOT NULL, `description` TEXT NOT NULL, `cache` BOOLEAN NOT NULL, `byteLength` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAccessedAt` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)";
    }

    @Override
    @NonNull
    public String getDropTableStatement() {
        // IF EXISTS keeps a drop of an absent table from raising an error.
        return "DROP TABLE IF EXISTS `Asset`";
    }

    @NonNull
    @Override
    public String getEscapedTableName() {
        // The table name is quoted with backticks, and no alias is applied here.
        return "`Asset`";
    }
    
    @NonNull
    @Override
    public String getSelectFromTableClause() {
        // The FROM clause uses the plain quoted table name, and no alias is added.
        return "`Asset`";
    }

    @NonNull
    @Override
    public String getTableName() {
        // Unquoted name, as used inside the hand-written SQL strings above.
        return "Asset";
    }
}
