/*
 * Describes the Document table to Orma: its seven columns, their SQLite types and flags, the
 * CREATE TABLE and CREATE INDEX SQL, and how a Document is written to and read back from SQLite.
 * The insert SQL, convertToArgs and bindArgs list the columns in the same order. The default
 * result columns and newModelFromCursor also use that order, with id last. So a row can travel
 * from a model into statement parameters and from cursor positions back into a model. Timestamps
 * go through TypeAdapters in both directions and are kept as TEXT. The id column is left out of
 * inserts when autoId is true.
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

/**
 * Schema for Document; the shared INSTANCE is passed to Schemas.register when this class is
 * initialised, and the constructor that takes a column path gives an aliased variant.
 */
public class Document_Schema implements Schema<Document> {
    /**
     * An instance of {@link com.github.gfx.android.orma.Schema} for {@link Document}.
     */
    public static final Document_Schema INSTANCE = Schemas.register(new Document_Schema());

    /**
     * A column definition of {@link Document#serverId}.
     * <ul>
     * <li>SQLite type: INTEGER, Java type: long</li>
     * </ul>
     */
    public final ColumnDef<Document, Long> serverId;

    /**
     * A column definition of {@link Document#remoteId}.
     * <ul>
     * <li>SQLite type: INTEGER, Java type: long</li>
     * </ul>
     */
    public final ColumnDef<Document, Long> remoteId;

    /**
     * A column definition of {@link Document#fileExtension}.
     * <ul>
     * <li>SQLite type: TEXT, Java type: java.lang.String</li>
     * </ul>
     */
    public final ColumnDef<Document, String> fileExtension;

    /**
     * A column definition of {@link Document#byteLength}.
     * <ul>
     * <li>SQLite type: INTEGER, Java type: long</li>
     * </ul>
     */
    public final ColumnDef<Document, Long> byteLength;

    /**
     * A column definition of {@link Document#createdAt}.
     * <ul>
     * <li>SQLite type: TEXT, Java type: java.sql.Timestamp</li>
     * </ul>
     */
    public final ColumnDef<Document, java.sql.Timestamp> createdAt;

    /**
     * A column definition of {@link Document#lastAccessedAt}.
     * <ul>
     * <li>SQLite type: TEXT, Java type: java.sql.Timestamp</li>
     * </ul>
     */
    public final ColumnDef<Document, java.sql.Timestamp> lastAccessedAt;

    /**
     * A column definition of {@link Document#id}.
     * <ul>
     * <li>SQLite type: INTEGER, Java type: long</li>
     * </ul>
     */
    public final ColumnDef<Document, Long> id;
    /**
     * Table alias, or null when built without a column path; getTableAlias returns it and
     * getEscapedTableAlias wraps it in backticks.
     */
    @Nullable
    private final String alias;
    /**
     * Qualified names of all seven columns in the fixed order that newModelFromCursor reads by
     * offset; filled once in the constructor.
     */
    private final String[] defaultResultColumns;

    /**
     * Unaliased schema, as used for INSTANCE.
     */
    public Document_Schema() {
        this(null);
    }

    /**
     * Creates a new instance of {@link Document_Schema}
     * with a table alias.
     *
     * @param columnPath An alias object returned from {@link Aliases.ColumnPath#getAlias()}, which can be null
     */
    public Document_Schema(@Nullable Aliases.ColumnPath columnPath) {
        // A null column path leaves the alias null, so getEscapedTableAlias also returns null for
        // this instance.
        alias = columnPath != null ? columnPath.getAlias() : null;

        // Each column is an anonymous ColumnDef holding its name, Java type, SQLite type and
        // flags. get reads the model value, getFromCursor reads a row value, and getSerialized
        // gives the value written to the database. INDEXED here matches one of the statements from
        // getCreateIndexStatements.
        serverId = new ColumnDef<Document, Long>(this,
                "serverId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public Long get(@NonNull Document model) {
                return model.getServerId();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor,
                                        int columnIndex) {
                return cursor.getLong(columnIndex);

            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Document model) {
                // For a long column the serialized value is the model value itself, with no type
                // adapter.
                return model.getServerId();            }
        };

        remoteId = new ColumnDef<Document, Long>(this,
                "remoteId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public Long get(@NonNull Document model) {
                return model.getRemoteId();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor,
                                        int columnIndex) {
                return cursor.getLong(columnIndex);

            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Document model) {
                return model.getRemoteId();            }
        };

        // Flags are 0, so there is no index; the TEXT column is declared NOT NULL in the create
        // statement.
        fileExtension = new ColumnDef<Document, String>(this,
                "fileExtension", java.lang.String.class, "TEXT", 0) {
            @NonNull
            @Override
            public String get(@NonNull Document model) {
                return model.getFileExtension();
            }

            @NonNull
            @Override
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor,
                                        int columnIndex) {
                return cursor.getString(columnIndex);

            }

            @NonNull
            @Override
            public String getSerialized(@NonNull Document model) {
                return model.getFileExtension();            }
        };

        byteLength = new ColumnDef<Document, Long>(this,
                "byteLength", long.class, "INTEGER", 0) {
            @NonNull
            @Override
            public Long get(@NonNull Document model) {
                return model.getByteLength();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor,
                                        int columnIndex) {
                return cursor.getLong(columnIndex);

            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Document model) {
                return model.getByteLength();            }
        };

        // Timestamp columns use TEXT in SQLite; the Java value and the stored value differ in
        // type, which is why getSerialized returns a String while get returns a Timestamp.
        createdAt = new ColumnDef<Document, java.sql.Timestamp>(this,
                "createdAt", java.sql.Timestamp.class, "TEXT", 0) {
            @NonNull
            @Override
            public java.sql.Timestamp get(@NonNull Document model) {
                return model.getCreatedAt();
            }

            @NonNull
            @Override
            public java.sql.Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor,
                                        int columnIndex) {
                // Reads the stored text and turns it back into a Timestamp with the adapter that
                // mirrors serializeSqlTimestamp.
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));

            }

            @NonNull
            @Override
            public java.lang.String getSerialized(@NonNull Document model) {
                // Produces the text form that is stored in the column and also used by the
                // lastAccessedAt filters in Document_Relation.
                return TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());            }
        };

        // Same TEXT mapping as createdAt, but INDEXED, matching the lastAccessedAt index
        // statement.
        lastAccessedAt = new ColumnDef<Document, java.sql.Timestamp>(this,
                "lastAccessedAt", java.sql.Timestamp.class, "TEXT", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public java.sql.Timestamp get(@NonNull Document model) {
                return model.getLastAccessedAt();
            }

            @NonNull
            @Override
            public java.sql.Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor,
                                        int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));

            }

            @NonNull
            @Override
            public java.lang.String getSerialized(@NonNull Document model) {
                return TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt());            }
        };

        // Primary key with AUTO_VALUE and AUTOINCREMENT flags; this is the column that inserts
        // leave out when autoId is true.
        id = new ColumnDef<Document, Long>(this,
                "id", long.class, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @NonNull
            @Override
            public Long get(@NonNull Document model) {
                return model.getId();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor,
                                        int columnIndex) {
                return cursor.getLong(columnIndex);

            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Document model) {
                return model.getId();            }
        };


        // This order must stay in step with the offsets in newModelFromCursor: serverId at 0
        // through id at 6. Reordering one without the other would read values into the wrong
        // fields.
        defaultResultColumns = new String[]{
                serverId.getQualifiedName(),
                remoteId.getQualifiedName(),
                fileExtension.getQualifiedName(),
                byteLength.getQualifiedName(),
                createdAt.getQualifiedName(),
                lastAccessedAt.getQualifiedName(),
                id.getQualifiedName(),
                };
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Class<Document> getModelClass() {
        return Document.class;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getTableAlias() {
        return alias;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getEscapedTableAlias() {
        // Example: an alias of d gives `d`; with no alias the result is null, not an empty string.
        return alias != null ? ("`" + alias + "`") : null;
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public ColumnDef<Document, ?> getPrimaryKey() {
        // The id column serves as primary key; Document_Relation.reload relies on it through idEq.
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public List<ColumnDef<Document, ?>> getColumns() {
        // Builds a fixed-size list on each call, in the same column order as defaultResultColumns.
        return java.util.Arrays.asList(
                serverId,
                remoteId,
                fileExtension,
                byteLength,
                createdAt,
                lastAccessedAt,
                id
        );
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public String[] getDefaultResultColumns() {
        // Returns the array built in the constructor, not a copy.
        return defaultResultColumns;
    }



    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public java.util.List<java.lang.String> getCreateIndexStatements() {
        // One statement per INDEXED column: serverId, remoteId and lastAccessedAt; the names
        // follow index_<column>_on_Document.
        return java.util.Arrays.asList(
            "CREATE INDEX `index_serverId_on_Document` ON `Document` (" +
                        "`serverId`" +
                    ")",
            "CREATE INDEX `index_remoteId_on_Document` ON `Document` (" +
                        "`remoteId`" +
                    ")",
            "CREATE INDEX `index_lastAccessedAt_on_Document` ON `Document` (" +
                        "`lastAccessedAt`" +
                    ")"
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getCreateTableStatement() {

        // Every column except id is NOT NULL, which is why convertToArgs rejects null
        // fileExtension, createdAt and lastAccessedAt. id is INTEGER PRIMARY KEY AUTOINCREMENT, so
        // SQLite assigns it when an insert omits it.
        return "CREATE TABLE `Document` (" +
                "`serverId` INTEGER NOT NULL, " +
                "`remoteId` INTEGER NOT NULL, " +
                "`fileExtension` TEXT NOT NULL, " +
                "`byteLength` INTEGER NOT NULL, " +
                "`createdAt` TEXT NOT NULL, " +
                "`lastAccessedAt` TEXT NOT NULL, " +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT" +
                ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getDropTableStatement() {
        // IF EXISTS makes dropping a missing table succeed rather than fail.
        return "DROP TABLE IF EXISTS `Document`";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getEscapedTableName() {
        return "`Document`";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getSelectFromTableClause() {
        return "`Document`";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getTableName() {
        return "Document";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getInsertStatement(@OnConflict int onConflict, boolean autoId) {
        // Assembles INSERT, an optional OR clause for the conflict algorithm, then the column list
        // and placeholders.
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");

        // NONE adds nothing, leaving a plain INSERT; each other known value adds its matching OR
        // clause.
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
            // Any value outside the six known algorithms fails here before SQL is built.
            default:
                throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
        }

        // With autoId the id column and its placeholder are dropped, giving six ? instead of
        // seven. Example: IGNORE with autoId true yields INSERT OR IGNORE INTO `Document` with the
        // six non-id columns and six placeholders.
        if (autoId) {
            sb.append(" INTO `Document` (`serverId`,`remoteId`,`fileExtension`,`byteLength`,`createdAt`,`lastAccessedAt`) VALUES (?,?,?,?,?,?)");
        } else {
            sb.append(" INTO `Document` (`serverId`,`remoteId`,`fileExtension`,`byteLength`,`createdAt`,`lastAccessedAt`,`id`) VALUES (?,?,?,?,?,?,?)");
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public Object[] convertToArgs(@NonNull OrmaConnection conn, @NonNull Document model, boolean autoId) {
        // Array length follows the placeholder count of getInsertStatement with the same autoId:
        // six, or seven when id is included. Indices 0 to 6 follow the insert column order.
        Object[] a = new Object[autoId ? 6 : 7];
        a[0] = model.getServerId();
        a[1] = model.getRemoteId();

        // Null checks match the NOT NULL columns and throw IllegalArgumentException before any
        // value reaches SQLite.
        if (model.getFileExtension() != null) {
            a[2] = model.getFileExtension();
        } else {
            throw new java.lang.IllegalArgumentException("Document.fileExtension must not be null, or use @Nullable to declare it as NULL");
        }
        a[3] = model.getByteLength();

        // Timestamps are stored in serialized text form, the same form getFromCursor later reads
        // back.
        if (model.getCreatedAt() != null) {
            a[4] = TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());
        } else {
            throw new java.lang.IllegalArgumentException("Document.createdAt must not be null, or use @Nullable to declare it as NULL");
        }

        if (model.getLastAccessedAt() != null) {
            a[5] = TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt());
        } else {
            throw new java.lang.IllegalArgumentException("Document.lastAccessedAt must not be null, or use @Nullable to declare it as NULL");
        }

        // id is placed last, at index 6, only when the statement lists the id column.
        if (!autoId) {
            a[6] = model.getId();
        }
        return a;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindArgs(@NonNull OrmaConnection conn, @NonNull SQLiteStatement stmt,
            @NonNull Document model, boolean autoId) {
        // Binding positions are 1-based and follow the placeholder order of getInsertStatement:
        // serverId is 1, and id is 7 when autoId is false.
        stmt.bindLong(1, model.getServerId());
        stmt.bindLong(2, model.getRemoteId());
        stmt.bindString(3, model.getFileExtension());
        stmt.bindLong(4, model.getByteLength());
        stmt.bindString(5, TypeAdapters.serializeSqlTimestamp(model.getCreatedAt()));
        stmt.bindString(6, TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt()));
        // With autoId the statement has only six placeholders, so binding position 7 would not
        // match it.
        if (!autoId) {
            stmt.bindLong(7, model.getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Document newModelFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor,
            int offset) {
        // offset is where the Document columns start in the cursor row, and each field adds its
        // fixed position from defaultResultColumns. Example: with offset 3, fileExtension is read
        // at 5 and id at 9.
        long _serverId = cursor.getLong(offset + 0);
        long _remoteId = cursor.getLong(offset + 1);
        String _fileExtension = cursor.getString(offset + 2);
        long _byteLength = cursor.getLong(offset + 3);
        java.sql.Timestamp _createdAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 4));
        java.sql.Timestamp _lastAccessedAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 5));
        long _id = cursor.getLong(offset + 6);
        // The Document constructor takes id first, unlike the cursor layout where id is last.
        return new Document(_id, _serverId, _remoteId, _fileExtension, _byteLength, _createdAt, _lastAccessedAt);
    }
}
