/*
 * Maps DocumentSnapshotThumbnail objects to and from one SQLite table for the Orma library. It
 * holds one ColumnDef per column and returns the table's create, index and drop SQL. It also
 * builds insert SQL, turns a model into insert arguments or statement bindings, and rebuilds
 * models from cursor rows. A single column order runs through defaultResultColumns, getColumns,
 * the insert column lists, the argument and bind positions, and the cursor offsets in
 * newModelFromCursor: serverId through lastAccessedAt, then id last. Changing a column means
 * editing every one of these places together. Timestamps are stored as TEXT through TypeAdapters.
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
 * DocumentSnapshotThumbnailのOrmaスキーマ
 */
public class DocumentSnapshotThumbnail_Schema implements Schema<DocumentSnapshotThumbnail> {

    /**
     * Shared instance built with no column path, so its alias is null; it is passed through
     * Schemas.register before being stored.
     */
    public static final DocumentSnapshotThumbnail_Schema INSTANCE = Schemas.register(new DocumentSnapshotThumbnail_Schema());

    /**
     * Null when the schema is built without a column path; getTableAlias and getEscapedTableAlias
     * then both return null.
     */
    @Nullable
    private final String alias;

    /**
     * Auto-increment primary key; declared first here but placed last in every column list,
     * argument array and cursor read.
     */
    public final ColumnDef<DocumentSnapshotThumbnail, Long> id;

    public final ColumnDef<DocumentSnapshotThumbnail, Long> serverId;

    public final ColumnDef<DocumentSnapshotThumbnail, Long> remoteId;
    /**
     * 何ページ目かを表します。
     */
    public final ColumnDef<DocumentSnapshotThumbnail, Integer> pageIndex;
    /**
     * このサムネイルの大元となったDocumentSnapshot
     */
    public final ColumnDef<DocumentSnapshotThumbnail, Long> snapshotId;
    /**
     * サムネイルのサイズをあらわす名前
     */
    public final ColumnDef<DocumentSnapshotThumbnail, String> sizeType;
    /**
     * サムネイル画像のファイルの拡張子
     */
    public final ColumnDef<DocumentSnapshotThumbnail, String> fileExtension;
    /**
     * サムネイルの実データの大きさ
     */
    public final ColumnDef<DocumentSnapshotThumbnail, Long> byteLength;
    /**
     * サムネイルが作成された日時
     */
    public final ColumnDef<DocumentSnapshotThumbnail, Timestamp> createdAt;
    /**
     * サムネイルが最後にアクセスされた日時
     */
    public final ColumnDef<DocumentSnapshotThumbnail, Timestamp> lastAccessedAt;

    /**
     * Built once in the constructor and returned as the same array on every call. Its order must
     * match the offsets read in newModelFromCursor, where serverId is at offset + 0 and id is at
     * offset + 9.
     */
    private final String[] defaultResultColumns;

    /**
     * Delegates with a null path, which leaves alias null.
     */
    public DocumentSnapshotThumbnail_Schema() {
        this(null);
    }

    public DocumentSnapshotThumbnail_Schema(@Nullable Aliases.ColumnPath path) {
        // Only the alias is kept from the path; a null path gives an unaliased schema.
        this.alias = (path != null) ? path.getAlias() : null;

        // The AUTO_VALUE and AUTOINCREMENT flags match the create statement's INTEGER PRIMARY KEY
        // AUTOINCREMENT. When insert SQL is built with stripAutoincrementPrimaryKey set, id is
        // left out and SQLite assigns it.
        this.id = new ColumnDef<DocumentSnapshotThumbnail, Long>(this, "id", long.class, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return model.getId();
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                // The row argument is passed to Cursor.getLong as a column index, so it selects
                // which column of the current row is read.
                long id = cursor.getLong(row);
                return id;
            }
        };

        // INDEXED here corresponds to the index_serverId statement in getCreateIndexStatements;
        // the same holds for remoteId, pageIndex, snapshotId and lastAccessedAt.
        this.serverId = new ColumnDef<DocumentSnapshotThumbnail, Long>(this, "serverId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getServerId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return model.getServerId();
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                long serverId = cursor.getLong(row);
                return serverId;
            }
        };

        this.remoteId = new ColumnDef<DocumentSnapshotThumbnail, Long>(this, "remoteId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getRemoteId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return model.getRemoteId();
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                long remoteId = cursor.getLong(row);
                return remoteId;
            }
        };

        // Held as int in the model and stored as INTEGER. It is read back with getInt and bound
        // with bindLong, which widens the int.
        this.pageIndex = new ColumnDef<DocumentSnapshotThumbnail, Integer>(this, "pageIndex", int.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Integer get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getPageIndex();
            }

            @Override
            @NonNull
            public Integer getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return model.getPageIndex();
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public Integer getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                int pageIndex = cursor.getInt(row);
                return pageIndex;
            }
        };

        this.snapshotId = new ColumnDef<DocumentSnapshotThumbnail, Long>(this, "snapshotId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getSnapshotId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return model.getSnapshotId();
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                long snapshotId = cursor.getLong(row);
                return snapshotId;
            }
        };

        // Flags 0 means no index; the column is still NOT NULL in the table, and convertToArgs
        // rejects a null value.
        this.sizeType = new ColumnDef<DocumentSnapshotThumbnail, String>(this, "sizeType", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getSizeType();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return model.getSizeType();
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public String getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                String sizeType = cursor.getString(row);
                return sizeType;
            }
        };

        this.fileExtension = new ColumnDef<DocumentSnapshotThumbnail, String>(this, "fileExtension", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getFileExtension();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return model.getFileExtension();
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public String getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                String fileExtension = cursor.getString(row);
                return fileExtension;
            }
        };

        // Stored as INTEGER without an index, like pageIndex but read with getLong.
        this.byteLength = new ColumnDef<DocumentSnapshotThumbnail, Long>(this, "byteLength", long.class, "INTEGER", 0) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getByteLength();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return model.getByteLength();
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                long byteLength = cursor.getLong(row);
                return byteLength;
            }
        };

        // Unlike the numeric and text columns, get and getSerialized return different types here.
        // get gives the model's Timestamp, while getSerialized gives the String that TypeAdapters
        // produces for the TEXT column.
        this.createdAt = new ColumnDef<DocumentSnapshotThumbnail, Timestamp>(this, "createdAt", Timestamp.class, "TEXT", 0) {
            @Override
            @NonNull
            public Timestamp get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getCreatedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public Timestamp getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                // The stored TEXT is turned back into a Timestamp by the same TypeAdapters pair
                // that wrote it.
                Timestamp createdAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(row));
                return createdAt;
            }
        };

        // Same Timestamp-to-TEXT mapping as createdAt, but INDEXED, with a matching index
        // statement.
        this.lastAccessedAt = new ColumnDef<DocumentSnapshotThumbnail, Timestamp>(this, "lastAccessedAt", Timestamp.class, "TEXT", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Timestamp get(@NonNull DocumentSnapshotThumbnail model) {
                return model.getLastAccessedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentSnapshotThumbnail model) {
                return TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt());
            }

            @Override
            @NonNull
            @SuppressWarnings("UnnecessaryLocalVariable")
            public Timestamp getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int row) {
                Timestamp lastAccessedAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(row));
                return lastAccessedAt;
            }
        };

        // Qualified names, collected in the fixed column order with id last.
        this.defaultResultColumns = new String[]{
            this.serverId.getQualifiedName(),
            this.remoteId.getQualifiedName(),
            this.pageIndex.getQualifiedName(),
            this.snapshotId.getQualifiedName(),
            this.sizeType.getQualifiedName(),
            this.fileExtension.getQualifiedName(),
            this.byteLength.getQualifiedName(),
            this.createdAt.getQualifiedName(),
            this.lastAccessedAt.getQualifiedName(),
            this.id.getQualifiedName()
        };
    }

    @NonNull
    @Override
    public Class<DocumentSnapshotThumbnail> getModelClass() {
        return DocumentSnapshotThumbnail.class;
    }

    @Nullable
    @Override
    public String getTableAlias() {
        return alias;
    }

    @Nullable
    @Override
    public String getEscapedTableAlias() {
        // Wraps the alias in backticks, so an alias t1 becomes `t1`; with no alias the result is
        // null, not an empty string.
        return (alias != null) ? "`" + alias + "`" : null;
    }

    @NonNull
    @Override
    public ColumnDef<DocumentSnapshotThumbnail, ?> getPrimaryKey() {
        // id is the only column with the PRIMARY_KEY flag.
        return this.id;
    }

    @NonNull
    @Override
    public List<ColumnDef<DocumentSnapshotThumbnail, ?>> getColumns() {
        // A new list is built on each call, in the same order as defaultResultColumns.
        return Arrays.asList(new ColumnDef[]{
            this.serverId,
            this.remoteId,
            this.pageIndex,
            this.snapshotId,
            this.sizeType,
            this.fileExtension,
            this.byteLength,
            this.createdAt,
            this.lastAccessedAt,
            this.id
        });
    }

    @Override
    @NonNull
    public String[] getDefaultResultColumns() {
        return defaultResultColumns;
    }

    @NonNull
    @Override
    public List<String> getCreateIndexStatements() {
        // Five index statements, one for each column built with ColumnDef.INDEXED; sizeType,
        // fileExtension, byteLength and createdAt have none.
        return Arrays.asList(new String[]{
            "CREATE INDEX `index_serverId_on_DocumentSnapshotThumbnail` ON `DocumentSnapshotThumbnail` (`serverId`)",
            "CREATE INDEX `index_remoteId_on_DocumentSnapshotThumbnail` ON `DocumentSnapshotThumbnail` (`remoteId`)",
            "CREATE INDEX `index_pageIndex_on_DocumentSnapshotThumbnail` ON `DocumentSnapshotThumbnail` (`pageIndex`)",
            "CREATE INDEX `index_snapshotId_on_DocumentSnapshotThumbnail` ON `DocumentSnapshotThumbnail` (`snapshotId`)",
            "CREATE INDEX `index_lastAccessedAt_on_DocumentSnapshotThumbnail` ON `DocumentSnapshotThumbnail` (`lastAccessedAt`)"
        });
    }

    @Override
    @NonNull
    public String getInsertStatement(@OnConflict int onConflict, boolean stripAutoincrementPrimaryKey) {
        // The statement is built as INSERT, then an optional OR clause taken from onConflict, then
        // the column list. For example, REPLACE with stripAutoincrementPrimaryKey true gives
        // INSERT OR REPLACE INTO ... with nine columns and nine placeholders.
        StringBuilder statement = new StringBuilder();
        statement.append("INSERT");
        switch (onConflict) {
            // NONE adds nothing, leaving a plain INSERT.
            case OnConflict.NONE:
                break;
            case OnConflict.ROLLBACK:
                statement.append(" OR ROLLBACK");
                break;
            case OnConflict.ABORT:
                statement.append(" OR ABORT");
                break;
            case OnConflict.FAIL:
                statement.append(" OR FAIL");
                break;
            case OnConflict.IGNORE:
                statement.append(" OR IGNORE");
                break;
            case OnConflict.REPLACE:
                statement.append(" OR REPLACE");
                break;
            default:
                // Any code outside the six OnConflict constants is rejected here instead of
                // producing malformed SQL.
                throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
        }
        // Leaving id out lets SQLite assign it. The caller must pass the same flag to
        // convertToArgs or bindArgs so the number of values matches the number of placeholders.
        if (stripAutoincrementPrimaryKey) {
            statement.append(" INTO `DocumentSnapshotThumbnail` (`serverId`,`remoteId`,`pageIndex`,`snapshotId`,`sizeType`,`fileExtension`,`byteLength`,`createdAt`,`lastAccessedAt`) VALUES (?,?,?,?,?,?,?,?,?)");
        } else {
            statement.append(" INTO `DocumentSnapshotThumbnail` (`serverId`,`remoteId`,`pageIndex`,`snapshotId`,`sizeType`,`fileExtension`,`byteLength`,`createdAt`,`lastAccessedAt`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?)");
        }
        return statement.toString();
    }

    @Override
    @NonNull
    public Object[] convertToArgs(@NonNull OrmaConnection connection, @NonNull DocumentSnapshotThumbnail model, boolean stripAutoincrementPrimaryKey) {
        // Nine slots without id and ten with it; slot i feeds placeholder i + 1 of
        // getInsertStatement's SQL.
        Object[] args = new Object[stripAutoincrementPrimaryKey ? 9 : 10];
        args[0] = model.getServerId();
        args[1] = model.getRemoteId();
        args[2] = model.getPageIndex();
        args[3] = model.getSnapshotId();
        // The four columns checked below are NOT NULL in the table; a null value stops with
        // IllegalArgumentException before any SQL runs.
        if (model.getSizeType() == null) {
            throw new IllegalArgumentException("DocumentSnapshotThumbnail.sizeType must not be null, or use @Nullable to declare it as NULL");
        }
        args[4] = model.getSizeType();
        if (model.getFileExtension() == null) {
            throw new IllegalArgumentException("DocumentSnapshotThumbnail.fileExtension must not be null, or use @Nullable to declare it as NULL");
        }
        args[5] = model.getFileExtension();
        args[6] = model.getByteLength();
        if (model.getCreatedAt() == null) {
            throw new IllegalArgumentException("DocumentSnapshotThumbnail.createdAt must not be null, or use @Nullable to declare it as NULL");
        }
        // Timestamps go into the array already serialized to String, the same form getSerialized
        // returns.
        args[7] = TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());
        if (model.getLastAccessedAt() == null) {
            throw new IllegalArgumentException("DocumentSnapshotThumbnail.lastAccessedAt must not be null, or use @Nullable to declare it as NULL");
        }
        args[8] = TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt());
        // id goes last, at index 9, matching its place at the end of the longer column list.
        if (!stripAutoincrementPrimaryKey) {
            args[9] = model.getId();
        }
        return args;
    }

    @Override
    public void bindArgs(@NonNull OrmaConnection connection, @NonNull SQLiteStatement statement, @NonNull DocumentSnapshotThumbnail model, boolean stripAutoincrementPrimaryKey) {
        // Bind indices start at 1 and follow the insert column order, so index 1 is serverId and
        // index 9 is lastAccessedAt.
        statement.bindLong(1, model.getServerId());
        statement.bindLong(2, model.getRemoteId());
        statement.bindLong(3, model.getPageIndex());
        statement.bindLong(4, model.getSnapshotId());
        statement.bindString(5, model.getSizeType());
        statement.bindString(6, model.getFileExtension());
        statement.bindLong(7, model.getByteLength());
        statement.bindString(8, TypeAdapters.serializeSqlTimestamp(model.getCreatedAt()));
        statement.bindString(9, TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt()));
        // Slot 10 exists only in the insert statement built with the same flag set to false.
        // Binding it to a nine-placeholder statement would target a parameter that is not there.
        if (!stripAutoincrementPrimaryKey) {
            statement.bindLong(10, model.getId());
        }
    }

    @Override
    @NonNull
    @SuppressWarnings("UnnecessaryLocalVariable")
    public DocumentSnapshotThumbnail newModelFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor c, int offset) {
        // Columns are read from offset onward in defaultResultColumns order. With offset 3, for
        // example, serverId comes from column 3, lastAccessedAt from 11 and id from 12. A non-zero
        // offset lets this table's columns sit after other columns in the same cursor.
        long serverId_ = c.getLong(offset + 0);
        long remoteId_ = c.getLong(offset + 1);
        int pageIndex_ = c.getInt(offset + 2);
        long snapshotId_ = c.getLong(offset + 3);
        String sizeType_ = c.getString(offset + 4);
        String fileExtension_ = c.getString(offset + 5);
        long byteLength_ = c.getLong(offset + 6);
        // Both timestamps are read as strings and passed through TypeAdapters, reversing the
        // serialization used on insert.
        Timestamp createdAt_ = TypeAdapters.deserializeSqlTimestamp(c.getString(offset + 7));
        Timestamp lastAccessedAt_ = TypeAdapters.deserializeSqlTimestamp(c.getString(offset + 8));
        long id_ = c.getLong(offset + 9);
        // The constructor takes id first, unlike the cursor layout where id comes last, so the two
        // orders must not be confused when columns change.
        DocumentSnapshotThumbnail model = new DocumentSnapshotThumbnail(
            id_,
            serverId_,
            remoteId_,
            pageIndex_,
            snapshotId_,
            sizeType_,
            fileExtension_,
            byteLength_,
            createdAt_,
            lastAccessedAt_
        );
        return model;
    }

    @NonNull
    @Override
    public String getCreateTableStatement() {
        // id is declared last to keep the column order used everywhere else. Every other column is
        // NOT NULL, which the null checks in convertToArgs reflect for the four String and
        // Timestamp columns.
        return "CREATE TABLE `DocumentSnapshotThumbnail` (`serverId` INTEGER NOT NULL, `remoteId` INTEGER NOT NULL, `pageIndex` INTEGER NOT NULL, `snapshotId` INTEGER NOT NULL, `sizeType` TEXT NOT NULL, `fileExtension` TEXT NOT NULL, `byteLength` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAccessedAt` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)";
    }

    @NonNull
    @Override
    public String getDropTableStatement() {
        // IF EXISTS makes dropping a table that does not exist a no-op instead of an error.
        return "DROP TABLE IF EXISTS `DocumentSnapshotThumbnail`";
    }

    @Override
    @NonNull
    public String getEscapedTableName() {
        return "`DocumentSnapshotThumbnail`";
    }

    @Override
    @NonNull
    public String getSelectFromTableClause() {
        // The bare escaped table name, with no alias attached, even when the schema was built with
        // a column path.
        return "`DocumentSnapshotThumbnail`";
    }

    @NonNull
    @Override
    public String getTableName() {
        // Unescaped form of the name returned by getEscapedTableName.
        return "DocumentSnapshotThumbnail";
    }

}
