/*
 * Maps DocumentAnnotationThumbnail objects to and from a SQLite table of the same name for the
 * Orma library, describing ten columns and producing the table, index and insert SQL for them.
 * Each column is a ColumnDef built in the constructor, and its anonymous subclass reads the value
 * from a model, gives its stored form and reads it back from a cursor. Writes go through
 * getInsertStatement and then either convertToArgs or bindArgs, which fill the placeholders in the
 * same column order. Reads go through newModelFromCursor, which expects the columns in the order
 * of getDefaultResultColumns. The two Timestamp columns are kept as TEXT via TypeAdapters, and a
 * schema may carry a table alias used by the alias getters and the select clause.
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
 * The shared INSTANCE has no alias; a schema with an alias comes from the ColumnPath constructor,
 * and each instance builds its own ColumnDefs and result column array.
 */
public class DocumentAnnotationThumbnail_Schema implements Schema<DocumentAnnotationThumbnail> {
    /**
     * Created when the class loads and passed through Schemas.register, whose return value becomes
     * the shared schema used when no alias is wanted.
     */
    public static final DocumentAnnotationThumbnail_Schema INSTANCE = Schemas.register(new DocumentAnnotationThumbnail_Schema());

    /**
     * Null when the schema was built without a ColumnPath; then both alias getters return null and
     * the select clause has no AS part.
     */
    @Nullable
    private final String alias;

    /**
     * Primary key column; it sits last in every column list here, matching the CREATE TABLE
     * statement and the read at offset + 9 in newModelFromCursor.
     */
    public final ColumnDef<DocumentAnnotationThumbnail, Long> id;

    public final ColumnDef<DocumentAnnotationThumbnail, Long> serverId;

    public final ColumnDef<DocumentAnnotationThumbnail, Long> remoteId;

    public final ColumnDef<DocumentAnnotationThumbnail, Integer> pageIndex;

    public final ColumnDef<DocumentAnnotationThumbnail, String> sizeType;

    public final ColumnDef<DocumentAnnotationThumbnail, String> fileExtension;

    public final ColumnDef<DocumentAnnotationThumbnail, Long> generation;

    public final ColumnDef<DocumentAnnotationThumbnail, Long> byteLength;

    public final ColumnDef<DocumentAnnotationThumbnail, Timestamp> createdAt;

    public final ColumnDef<DocumentAnnotationThumbnail, Timestamp> lastAccessedAt;

    /**
     * Qualified column names in the order newModelFromCursor reads them; reordering this without
     * changing that method would put values into the wrong constructor arguments.
     */
    private final String[] defaultResultColumns;

    public DocumentAnnotationThumbnail_Schema() {
        // The cast selects the ColumnPath constructor, giving a schema with no alias.
        this((Aliases.ColumnPath)null);
    }

    /**
     * Takes the alias from the path when one is given; every ColumnDef below is built against this
     * schema instance.
     */
    public DocumentAnnotationThumbnail_Schema(@Nullable Aliases.ColumnPath aliasPath) {
        this.alias = aliasPath != null ? aliasPath.getAlias() : null;

        // The flags mark id as primary key, auto-assigned and AUTOINCREMENT, which matches `id
        // INTEGER PRIMARY KEY AUTOINCREMENT` in getCreateTableStatement.
        this.id = new ColumnDef<DocumentAnnotationThumbnail, Long>(this, "id", long.class, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return model.getId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                // Reads the raw long at the position the caller passes; the other columns follow
                // the same pattern with getInt or getString.
                return cursor.getLong(index);
            }
        };

        // INDEXED here, as on remoteId, pageIndex and lastAccessedAt, corresponds to one of the
        // four CREATE INDEX statements; adding or removing the flag needs a matching change there.
        this.serverId = new ColumnDef<DocumentAnnotationThumbnail, Long>(this, "serverId", long.class, "INTEGER", ColumnDef.INDEXED){
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getServerId();
            }


            @NonNull
            @Override
            public Long getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return model.getServerId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };

        this.remoteId = new ColumnDef<DocumentAnnotationThumbnail, Long>(this, "remoteId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getRemoteId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return model.getRemoteId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };

        this.pageIndex = new ColumnDef<DocumentAnnotationThumbnail, Integer>(this, "pageIndex", int.class, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Integer get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getPageIndex();
            }

            @Override
            @NonNull
            public Integer getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return model.getPageIndex();
            }

            @Override
            @NonNull
            public Integer getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                return cursor.getInt(index);
            }
        };

        // A flag value of 0 means no index; the CREATE TABLE statement still declares the column
        // NOT NULL, and convertToArgs rejects a null value for it.
        this.sizeType = new ColumnDef<DocumentAnnotationThumbnail, String>(this, "sizeType", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getSizeType();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return model.getSizeType();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                return cursor.getString(index);
            }
        };

        this.fileExtension = new ColumnDef<DocumentAnnotationThumbnail, String>(this, "fileExtension", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getFileExtension();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return model.getFileExtension();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                return cursor.getString(index);
            }
        };

        this.generation = new ColumnDef<DocumentAnnotationThumbnail, Long>(this, "generation", long.class, "INTEGER", 0) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getGeneration();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return model.getGeneration();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };

        this.byteLength = new ColumnDef<DocumentAnnotationThumbnail, Long>(this, "byteLength", long.class, "INTEGER", 0) {
            @Override
            @NonNull
            public Long get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getByteLength();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return model.getByteLength();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };

        // Stored as TEXT although the model type is Timestamp, so get and getSerialized return
        // different types.
        this.createdAt = new ColumnDef<DocumentAnnotationThumbnail, Timestamp>(this, "createdAt", Timestamp.class, "TEXT", 0) {
            @Override
            @NonNull
            public Timestamp get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getCreatedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                // getSerialized gives the string written to the table, while get above returns the
                // Timestamp object itself.
                return TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                // Reverses the serializer above, turning the stored string back into a Timestamp.
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(index));
            }
        };

        this.lastAccessedAt = new ColumnDef<DocumentAnnotationThumbnail, Timestamp>(this, "lastAccessedAt", Timestamp.class, "TEXT", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Timestamp get(@NonNull DocumentAnnotationThumbnail model) {
                return model.getLastAccessedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull DocumentAnnotationThumbnail model) {
                return TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int index) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(index));
            }
        };

        // Built once per schema instance, after every ColumnDef above exists, since each name
        // comes from those objects.
        this.defaultResultColumns = new String[]{
                serverId.getQualifiedName(),
                remoteId.getQualifiedName(),
                pageIndex.getQualifiedName(),
                sizeType.getQualifiedName(),
                fileExtension.getQualifiedName(),
                generation.getQualifiedName(),
                byteLength.getQualifiedName(),
                createdAt.getQualifiedName(),
                lastAccessedAt.getQualifiedName(),
                id.getQualifiedName(),
        };
    }

    @NonNull
    public Class<DocumentAnnotationThumbnail> getModelClass() {
        return DocumentAnnotationThumbnail.class;
    }

    @Nullable
    public String getTableAlias() {
        return this.alias;
    }

    @Nullable
    public String getEscapedTableAlias() {
        // Wraps the alias in backticks for use in SQL, so alias d gives `d`; without an alias the
        // result stays null.
        return this.alias != null ? "`" + this.alias + "`" : null;
    }

    @NonNull
    public ColumnDef<DocumentAnnotationThumbnail, ?> getPrimaryKey() {
        return this.id;
    }

    @NonNull
    public List<ColumnDef<DocumentAnnotationThumbnail, ?>> getColumns() {
        // Same order as defaultResultColumns and the insert column list: the nine data columns,
        // then id.
        return Arrays.asList(
                this.serverId,
                this.remoteId,
                this.pageIndex,
                this.sizeType,
                this.fileExtension,
                this.generation,
                this.byteLength,
                this.createdAt,
                this.lastAccessedAt,
                this.id
        );
    }

    @NonNull
    public String[] getDefaultResultColumns() {
        // Returns the array built in the constructor itself rather than a copy, so all callers
        // share it.
        return this.defaultResultColumns;
    }

    @NonNull
    public List<String> getCreateIndexStatements() {
        // One index per INDEXED column, each named index_<column>_on_<table>.
        return Arrays.asList(
                "CREATE INDEX `index_serverId_on_DocumentAnnotationThumbnail` ON `DocumentAnnotationThumbnail` (`serverId`)",
                "CREATE INDEX `index_remoteId_on_DocumentAnnotationThumbnail` ON `DocumentAnnotationThumbnail` (`remoteId`)",
                "CREATE INDEX `index_pageIndex_on_DocumentAnnotationThumbnail` ON `DocumentAnnotationThumbnail` (`pageIndex`)",
                "CREATE INDEX `index_lastAccessedAt_on_DocumentAnnotationThumbnail` ON `DocumentAnnotationThumbnail` (`lastAccessedAt`)"
        );
    }

    @NonNull
    public String getInsertStatement(@OnConflict int onConflict, boolean appendPrimaryKey) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT");
        // Maps the OnConflict code to an SQL clause: 0 adds nothing, 1 to 5 add ROLLBACK, ABORT,
        // FAIL, IGNORE or REPLACE, and any other value throws before the column part is built. For
        // example onConflict 4 with appendPrimaryKey true gives INSERT OR IGNORE INTO with nine
        // placeholders.
        switch(onConflict) {
            case 1:
                sql.append(" OR ROLLBACK");
                break;
            case 2:
                sql.append(" OR ABORT");
                break;
            case 3:
                sql.append(" OR FAIL");
                break;
            case 4:
                sql.append(" OR IGNORE");
                break;
            case 5:
                sql.append(" OR REPLACE");
                break;
            case 0:
                break;
            default:
                throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
        }

        // When appendPrimaryKey is true the id column is left out, so SQLite assigns it; when
        // false, id is listed last and takes the tenth placeholder, which convertToArgs and
        // bindArgs fill only in that case.
        if (appendPrimaryKey) {
            sql.append(" INTO `DocumentAnnotationThumbnail` (`serverId`,`remoteId`,`pageIndex`,`sizeType`,`fileExtension`,`generation`,`byteLength`,`createdAt`,`lastAccessedAt`) VALUES (?,?,?,?,?,?,?,?,?)");
        } else {
            sql.append(" INTO `DocumentAnnotationThumbnail` (`serverId`,`remoteId`,`pageIndex`,`sizeType`,`fileExtension`,`generation`,`byteLength`,`createdAt`,`lastAccessedAt`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?)");
        }

        return sql.toString();
    }

    @NonNull
    public Object[] convertToArgs(@NonNull OrmaConnection connection, @NonNull DocumentAnnotationThumbnail model, boolean appendPrimaryKey) {
        // Sized to match the placeholders of getInsertStatement for the same flag: 9 without id,
        // 10 with it.
        Object[] $result = new Object[appendPrimaryKey ? 9 : 10];
        $result[0] = model.getServerId();
        $result[1] = model.getRemoteId();
        $result[2] = model.getPageIndex();
        // The nested checks stop at the first null among sizeType, fileExtension, createdAt and
        // lastAccessedAt and throw, so such a model fails here rather than at the NOT NULL
        // constraint in SQLite.
        if (model.getSizeType() == null) {
            throw new IllegalArgumentException("DocumentAnnotationThumbnail.sizeType must not be null, or use @Nullable to declare it as NULL");
        } else {
            $result[3] = model.getSizeType();
            if (model.getFileExtension() == null) {
                throw new IllegalArgumentException("DocumentAnnotationThumbnail.fileExtension must not be null, or use @Nullable to declare it as NULL");
            } else {
                $result[4] = model.getFileExtension();
                $result[5] = model.getGeneration();
                $result[6] = model.getByteLength();
                if (model.getCreatedAt() == null) {
                    throw new IllegalArgumentException("DocumentAnnotationThumbnail.createdAt must not be null, or use @Nullable to declare it as NULL");
                } else {
                    // Timestamps go in as the TypeAdapters string form, the same text the
                    // createdAt ColumnDef produces in getSerialized.
                    $result[7] = TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());
                    if (model.getLastAccessedAt() == null) {
                        throw new IllegalArgumentException("DocumentAnnotationThumbnail.lastAccessedAt must not be null, or use @Nullable to declare it as NULL");
                    } else {
                        $result[8] = TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt());
                        if (!appendPrimaryKey) {
                            $result[9] = model.getId();
                        }

                        return $result;
                    }
                }
            }
        }
    }

    public void bindArgs(@NonNull OrmaConnection connection, @NonNull SQLiteStatement stmt, @NonNull DocumentAnnotationThumbnail model, boolean appendPrimaryKey) {
        // Positions are 1-based, unlike the 0-based array in convertToArgs, so serverId binds at 1
        // and id, when included, at 10.
        stmt.bindLong(1, model.getServerId());
        stmt.bindLong(2, model.getRemoteId());
        stmt.bindLong(3, model.getPageIndex());
        stmt.bindString(4, model.getSizeType());
        stmt.bindString(5, model.getFileExtension());
        stmt.bindLong(6, model.getGeneration());
        stmt.bindLong(7, model.getByteLength());
        stmt.bindString(8, TypeAdapters.serializeSqlTimestamp(model.getCreatedAt()));
        stmt.bindString(9, TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt()));
        if (!appendPrimaryKey) {
            // Bound only when the insert SQL lists id, which keeps the statement and its bindings
            // in step.
            stmt.bindLong(10, model.getId());
        }

    }

    @NonNull
    public DocumentAnnotationThumbnail newModelFromCursor(@NonNull OrmaConnection connection, @NonNull Cursor cursor, int offset) {
        // Column i of this schema is read at offset + i, so the columns can start partway through
        // a row; with offset 3, serverId comes from cursor column 3 and id from column 12.
        long serverId = cursor.getLong(offset + 0);
        long remoteId = cursor.getLong(offset + 1);
        int pageIndex = cursor.getInt(offset + 2);
        String sizeType = cursor.getString(offset + 3);
        String fileExtension = cursor.getString(offset + 4);
        long generation = cursor.getLong(offset + 5);
        long byteLength = cursor.getLong(offset + 6);
        Timestamp createdAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 7));
        Timestamp lastAccessedAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 8));
        long id = cursor.getLong(offset + 9);
        // The constructor takes id first, unlike the cursor layout where id is read last.
        return new DocumentAnnotationThumbnail(id, serverId, remoteId, pageIndex, sizeType, fileExtension, generation, byteLength, createdAt, lastAccessedAt);
    }

    @NonNull
    public String getCreateTableStatement() {
        // Every data column is NOT NULL and id comes last, matching the column order used by
        // inserts and reads.
        return "CREATE TABLE `DocumentAnnotationThumbnail` (`serverId` INTEGER NOT NULL, `remoteId` INTEGER NOT NULL, `pageIndex` INTEGER NOT NULL, `sizeType` TEXT NOT NULL, `fileExtension` TEXT NOT NULL, `generation` INTEGER NOT NULL, `byteLength` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAccessedAt` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)";
    }

    @NonNull
    public String getDropTableStatement() {
        // IF EXISTS keeps the drop from failing when the table is absent.
        return "DROP TABLE IF EXISTS `DocumentAnnotationThumbnail`";
    }

    @NonNull
    public String getEscapedTableName() {
        return "`DocumentAnnotationThumbnail`";
    }

    @NonNull
    public String getSelectFromTableClause() {
        // With alias d this returns `DocumentAnnotationThumbnail` AS `d`; without an alias it is
        // only the escaped table name.
        return "`DocumentAnnotationThumbnail`" + (this.alias != null ? " AS " + getEscapedTableAlias() : "");
    }

    @NonNull
    public String getTableName() {
        // Unescaped form of the name in getEscapedTableName; renaming the table means changing
        // both and every SQL string above.
        return "DocumentAnnotationThumbnail";
    }
}
