/*
 * Maps rows of the DocumentAnnotationSnapshotThumbnail table to model objects for the Orma
 * library: it declares ten columns, the SQL that creates the table and its indexes, and the
 * conversions between objects and SQLite rows. One column order is shared by defaultResultColumns,
 * getColumns, the insert column list, convertToArgs, bindArgs and the cursor offsets in
 * newModelFromCursor: serverId, remoteId, pageIndex, snapshotId, sizeType, fileExtension,
 * byteLength, createdAt, lastAccessedAt, id. The two timestamp columns are stored as TEXT, through
 * TypeAdapters on both the write and read paths. An optional alias, fixed at construction, is used
 * for the qualified column names and the FROM clause. Inserts can be built with or without the id,
 * and the statement and argument methods must get the same flag.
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

public class DocumentAnnotationSnapshotThumbnail_Schema implements Schema<DocumentAnnotationSnapshotThumbnail> {
    /**
     * Shared instance with no alias, built once when the class loads and passed through
     * Schemas.register.
     */
    public static final DocumentAnnotationSnapshotThumbnail_Schema INSTANCE = Schemas.register(new DocumentAnnotationSnapshotThumbnail_Schema());

    /**
     * Null when the schema was built without a column path; then getTableAlias and
     * getEscapedTableAlias return null and the FROM clause has no AS part.
     */
    @Nullable private final String alias;

    /**
     * Each ColumnDef pairs a column name, Java type, SQL type and flags with three accessors: get
     * reads the model value, getSerialized gives the value as written to the database, and
     * getFromCursor reads it back from a cursor index.
     */
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, Long> serverId;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, Long> remoteId;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, Integer> pageIndex;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, Long> snapshotId;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, String> sizeType;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, String> fileExtension;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, Long> byteLength;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, Timestamp> createdAt;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, Timestamp> lastAccessedAt;
    public final ColumnDef<DocumentAnnotationSnapshotThumbnail, Long> id;

    /**
     * Computed once in the constructor rather than per call; its order must match the offsets
     * newModelFromCursor reads, so a reordering here would shift every field.
     */
    private final String[] defaultResultColumns;

    public DocumentAnnotationSnapshotThumbnail_Schema() {
        this(null);
    }

    /**
     * Takes the alias from the optional column path, builds each column definition bound to this
     * schema, then records their qualified names for default selects.
     */
    public DocumentAnnotationSnapshotThumbnail_Schema(@Nullable Aliases.ColumnPath columnPath) {
        alias = columnPath != null ? columnPath.getAlias() : null;
        // INDEXED here matches an entry in getCreateIndexStatements; the five indexed columns are
        // serverId, remoteId, pageIndex, snapshotId and lastAccessedAt.
        serverId = new ColumnDef<DocumentAnnotationSnapshotThumbnail, Long>(this, "serverId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getServerId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getServerId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };
        remoteId = new ColumnDef<DocumentAnnotationSnapshotThumbnail, Long>(this, "remoteId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getRemoteId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getRemoteId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };
        // The Java int is stored in an INTEGER column and read back with getInt.
        pageIndex = new ColumnDef<DocumentAnnotationSnapshotThumbnail, Integer>(this, "pageIndex", int.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Integer get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getPageIndex();
            }

            @Override
            @NonNull
            public Integer getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getPageIndex();
            }

            @Override
            @NonNull
            public Integer getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getInt(index);
            }
        };
        snapshotId = new ColumnDef<DocumentAnnotationSnapshotThumbnail, Long>(this, "snapshotId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getSnapshotId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getSnapshotId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };
        // Flag 0 means no index; the column is TEXT NOT NULL, and convertToArgs rejects a null
        // value before any SQL runs.
        sizeType = new ColumnDef<DocumentAnnotationSnapshotThumbnail, String>(this, "sizeType", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getSizeType();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getSizeType();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getString(index);
            }
        };
        fileExtension = new ColumnDef<DocumentAnnotationSnapshotThumbnail, String>(this, "fileExtension", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getFileExtension();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getFileExtension();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getString(index);
            }
        };
        byteLength = new ColumnDef<DocumentAnnotationSnapshotThumbnail, Long>(this, "byteLength", long.class, "INTEGER", 0) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getByteLength();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getByteLength();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };
        // get returns the Timestamp, while getSerialized returns the String from TypeAdapters that
        // is stored in the TEXT column; getFromCursor turns that string back into a Timestamp.
        createdAt = new ColumnDef<DocumentAnnotationSnapshotThumbnail, Timestamp>(this, "createdAt", Timestamp.class, "TEXT", 0) {
            @Override
            @NonNull
            public Timestamp get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getCreatedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return TypeAdapters.serializeSqlTimestamp(object.getCreatedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(index));
            }
        };
        // Same text conversion as createdAt, but this column is indexed and createdAt is not.
        lastAccessedAt = new ColumnDef<DocumentAnnotationSnapshotThumbnail, Timestamp>(this, "lastAccessedAt", Timestamp.class, "TEXT", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Timestamp get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getLastAccessedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return TypeAdapters.serializeSqlTimestamp(object.getLastAccessedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(index));
            }
        };
        // The only primary key; with AUTO_VALUE and AUTOINCREMENT the insert methods can leave it
        // out so SQLite assigns it.
        id = new ColumnDef<DocumentAnnotationSnapshotThumbnail, Long>(this, "id", long.class, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationSnapshotThumbnail object) {
                return object.getId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };

        // The ten qualified names in the shared column order, with id last.
        defaultResultColumns = new String[]{
            serverId.getQualifiedName(),
            remoteId.getQualifiedName(),
            pageIndex.getQualifiedName(),
            snapshotId.getQualifiedName(),
            sizeType.getQualifiedName(),
            fileExtension.getQualifiedName(),
            byteLength.getQualifiedName(),
            createdAt.getQualifiedName(),
            lastAccessedAt.getQualifiedName(),
            id.getQualifiedName()

        };
    }

    /**
     * The model type whose rows this schema reads and writes.
     */
    @Override
    @NonNull
    public Class<DocumentAnnotationSnapshotThumbnail> getModelClass() {
        return DocumentAnnotationSnapshotThumbnail.class;
    }

    /**
     * Returns the alias unquoted; getEscapedTableAlias is the backtick-quoted form.
     */
    @Override
    @Nullable
    public String getTableAlias() {
        return alias;
    }

    /**
     * For an alias "t" this returns "`t`"; with no alias it returns null rather than an empty
     * string.
     */
    @Override
    @Nullable
    public String getEscapedTableAlias() {
        return alias != null ? ("`" + alias + "`") : null;
    }

    /**
     * The id column, the single PRIMARY KEY in the create statement.
     */
    @Override
    @NonNull
    public ColumnDef<DocumentAnnotationSnapshotThumbnail, ?> getPrimaryKey() {
        return id;
    }

    @Override
    @NonNull
    public List<ColumnDef<DocumentAnnotationSnapshotThumbnail, ?>> getColumns() {
        // A fixed-size list built on each call, in the same order as the result columns and insert
        // columns.
        return Arrays.asList(
            serverId,
            remoteId,
            pageIndex,
            snapshotId,
            sizeType,
            fileExtension,
            byteLength,
            createdAt,
            lastAccessedAt,
            id

        );
    }

    @Override
    @NonNull
    public String[] getDefaultResultColumns() {
        return defaultResultColumns;
    }

    @Override
    @NonNull
    public List<String> getCreateIndexStatements() {
        // One index per INDEXED column; sizeType, fileExtension, byteLength and createdAt get
        // none, and id needs none as the primary key.
        return Arrays.asList(
            "CREATE INDEX `index_serverId_on_DocumentAnnotationSnapshotThumbnail` ON `DocumentAnnotationSnapshotThumbnail` (`serverId`)",
            "CREATE INDEX `index_remoteId_on_DocumentAnnotationSnapshotThumbnail` ON `DocumentAnnotationSnapshotThumbnail` (`remoteId`)",
            "CREATE INDEX `index_pageIndex_on_DocumentAnnotationSnapshotThumbnail` ON `DocumentAnnotationSnapshotThumbnail` (`pageIndex`)",
            "CREATE INDEX `index_snapshotId_on_DocumentAnnotationSnapshotThumbnail` ON `DocumentAnnotationSnapshotThumbnail` (`snapshotId`)",
            "CREATE INDEX `index_lastAccessedAt_on_DocumentAnnotationSnapshotThumbnail` ON `DocumentAnnotationSnapshotThumbnail` (`lastAccessedAt`)");
    }

    /**
     * Builds the statement text from the conflict mode and the id flag. For example, IGNORE with
     * the id excluded gives "INSERT OR IGNORE INTO ... VALUES" with nine placeholders, while NONE
     * adds nothing and leaves a plain INSERT. Any other mode value throws
     * IllegalArgumentException.
     */
    @Override
    @NonNull
    public String getInsertStatement(@OnConflict int onConflict, boolean excludeAutoIncrementPrimaryKey) {
        final StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        switch (onConflict) {
        case OnConflict.NONE:
            break;
        case OnConflict.ROLLBACK:
            sb.append(" OR ROLLBACK");
            break;
        case OnConflict.ABORT:
            sb.append(" OR ABORT");
            break;
        case OnConflict.FAIL:
            sb.append(" OR FAIL");
            break;
        case OnConflict.IGNORE:
            sb.append(" OR IGNORE");
            break;
        case OnConflict.REPLACE:
            sb.append(" OR REPLACE");
            break;
        default:
            throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
        }
        // Leaving out the id drops both its column and its placeholder, giving nine; this must
        // match the nine-element array from convertToArgs and the nine positions bound by
        // bindArgs.
        if (excludeAutoIncrementPrimaryKey) {
            sb.append(" INTO `DocumentAnnotationSnapshotThumbnail` (`serverId`,`remoteId`,`pageIndex`,`snapshotId`,`sizeType`,`fileExtension`,`byteLength`,`createdAt`,`lastAccessedAt`) VALUES (?,?,?,?,?,?,?,?,?)");
        } else {
            sb.append(" INTO `DocumentAnnotationSnapshotThumbnail` (`serverId`,`remoteId`,`pageIndex`,`snapshotId`,`sizeType`,`fileExtension`,`byteLength`,`createdAt`,`lastAccessedAt`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?)");
        }
        return sb.toString();
    }

    @Override
    @NonNull
    public Object[] convertToArgs(@NonNull OrmaConnection conn, @NonNull DocumentAnnotationSnapshotThumbnail object, boolean excludeAutoIncrementPrimaryKey) {
        // The array length follows the same flag as getInsertStatement; indices 0 to 8 hold the
        // nine non-id columns in insert order.
        final Object[] args = new Object[excludeAutoIncrementPrimaryKey ? 9 : 10];
        args[0] = object.getServerId();
        args[1] = object.getRemoteId();
        args[2] = object.getPageIndex();
        args[3] = object.getSnapshotId();
        // Only the four object-valued columns are checked; each is NOT NULL in the table, so the
        // check fails here with a named field instead of at the database.
        if (object.getSizeType() == null) {
            throw new IllegalArgumentException("DocumentAnnotationSnapshotThumbnail.sizeType must not be null, or use @Nullable to declare it as NULL");
        }
        args[4] = object.getSizeType();
        if (object.getFileExtension() == null) {
            throw new IllegalArgumentException("DocumentAnnotationSnapshotThumbnail.fileExtension must not be null, or use @Nullable to declare it as NULL");
        }
        args[5] = object.getFileExtension();
        args[6] = object.getByteLength();
        if (object.getCreatedAt() == null) {
            throw new IllegalArgumentException("DocumentAnnotationSnapshotThumbnail.createdAt must not be null, or use @Nullable to declare it as NULL");
        }
        // Stored as the TEXT form from TypeAdapters, the same form getSerialized gives and
        // getFromCursor reads back.
        args[7] = TypeAdapters.serializeSqlTimestamp(object.getCreatedAt());

        if (object.getLastAccessedAt() == null) {
            throw new IllegalArgumentException("DocumentAnnotationSnapshotThumbnail.lastAccessedAt must not be null, or use @Nullable to declare it as NULL");
        }
        args[8] = TypeAdapters.serializeSqlTimestamp(object.getLastAccessedAt());

        // With the id included it goes last at index 9, matching the tenth placeholder.
        if (!excludeAutoIncrementPrimaryKey) {
            args[9] = object.getId();
        }
        return args;
    }

    @Override
    public void bindArgs(@NonNull OrmaConnection conn, @NonNull SQLiteStatement stmt, @NonNull DocumentAnnotationSnapshotThumbnail object, boolean excludeAutoIncrementPrimaryKey) {
        // SQLite binding positions start at 1, so position 1 here pairs with args[0] in
        // convertToArgs and with the first column in the insert list.
        stmt.bindLong(1, object.getServerId());
        stmt.bindLong(2, object.getRemoteId());
        // The int page index is bound with bindLong, since SQLite stores every INTEGER column the
        // same way.
        stmt.bindLong(3, object.getPageIndex());
        stmt.bindLong(4, object.getSnapshotId());
        stmt.bindString(5, object.getSizeType());
        stmt.bindString(6, object.getFileExtension());
        stmt.bindLong(7, object.getByteLength());
        stmt.bindString(8, TypeAdapters.serializeSqlTimestamp(object.getCreatedAt()));
        stmt.bindString(9, TypeAdapters.serializeSqlTimestamp(object.getLastAccessedAt()));
        // Position 10 exists only in the statement built with the id, so binding it otherwise
        // would point past the last placeholder.
        if (!excludeAutoIncrementPrimaryKey) {
            stmt.bindLong(10, object.getId());
        }
    }

    /**
     * The offset lets this read rows where the table's columns do not start at cursor index 0.
     * With offset 0, serverId is read from index 0 and id from index 9, and the constructor takes
     * them in the order 9, 0, 1, …, 8.
     */
    @Override
    @NonNull
    public DocumentAnnotationSnapshotThumbnail newModelFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int offset) {
        // The id is the last result column but the first constructor argument.
        return new DocumentAnnotationSnapshotThumbnail(
            (long) cursor.getLong(offset + 9),
            (long) cursor.getLong(offset + 0),
            (long) cursor.getLong(offset + 1),
            (int) cursor.getInt(offset + 2),
            (long) cursor.getLong(offset + 3),
            (String) cursor.getString(offset + 4),
            (String) cursor.getString(offset + 5),
            (long) cursor.getLong(offset + 6),
            TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 7)),
            TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 8))

        );
    }

    /**
     * Every column but id is NOT NULL, matching the null checks in convertToArgs. With INTEGER
     * PRIMARY KEY AUTOINCREMENT, SQLite assigns the id on insert and does not reuse ids of deleted
     * rows.
     */
    @Override
    @NonNull
    public String getCreateTableStatement() {
        return "" +
            "CREATE TABLE `DocumentAnnotationSnapshotThumbnail`" +
            " (" +
            "`serverId` INTEGER NOT NULL" + ", " +
            "`remoteId` INTEGER NOT NULL" + ", " +
            "`pageIndex` INTEGER NOT NULL" + ", " +
            "`snapshotId` INTEGER NOT NULL" + ", " +
            "`sizeType` TEXT NOT NULL" + ", " +
            "`fileExtension` TEXT NOT NULL" + ", " +
            "`byteLength` INTEGER NOT NULL" + ", " +
            "`createdAt` TEXT NOT NULL" + ", " +
            "`lastAccessedAt` TEXT NOT NULL" + ", " +
            "`id` INTEGER PRIMARY KEY AUTOINCREMENT" +
            ")";
    }

    /**
     * IF EXISTS makes the drop a no-op when the table is absent.
     */
    @Override
    @NonNull
    public String getDropTableStatement() {
        return "DROP TABLE IF EXISTS `DocumentAnnotationSnapshotThumbnail`";
    }

    /**
     * Backtick-quoted form used in SQL text; getTableName returns the same name unquoted.
     */
    @Override
    @NonNull
    public String getEscapedTableName() {
        return "`DocumentAnnotationSnapshotThumbnail`";
    }

    /**
     * For an alias "t" this gives "`DocumentAnnotationSnapshotThumbnail` AS `t`", so the qualified
     * column names that use the alias can resolve.
     */
    @Override
    @NonNull
    public String getSelectFromTableClause() {
        // The table name, followed by the alias when this schema has one.
        return "`DocumentAnnotationSnapshotThumbnail`" + (alias != null ? " AS `" + alias + "`" : "");
    }

    /**
     * Unquoted name, the same text that appears in backticks throughout the SQL above.
     */
    @Override
    @NonNull
    public String getTableName() {
        return "DocumentAnnotationSnapshotThumbnail";
    }
}
