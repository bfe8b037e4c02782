/*
 * Maps LocalAssetThumbnail objects to and from a SQLite table through Orma's Schema interface. The
 * constructor builds one ColumnDef per field. Each ColumnDef reads its value from a model, gives
 * the stored form (timestamps become text through TypeAdapters), and reads the value back from a
 * cursor. The insert SQL, convertToArgs, bindArgs, newModelFromCursor and the default result
 * columns all rely on one shared column order: localAssetId, pageIndex, sizeType, fileExtension,
 * byteLength, createdAt, lastAccessedAt, and id last. An optional table alias is fixed at
 * construction and is used only in the alias getters and the select clause.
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
 * A shared unaliased schema is created when the class loads and handed to Schemas.register, and
 * the value that call returns is kept in INSTANCE.
 */
public class LocalAssetThumbnail_Schema implements Schema<LocalAssetThumbnail> {public static final LocalAssetThumbnail_Schema INSTANCE = Schemas.register(new LocalAssetThumbnail_Schema());
    /**
     * Null when the schema was built without a column path; getEscapedTableAlias and
     * getSelectFromTableClause both check for null before using it.
     */
    @Nullable
    private final String $alias;
    public final ColumnDef<LocalAssetThumbnail, Long> id;
    public final ColumnDef<LocalAssetThumbnail, Long> localAssetId;
    public final ColumnDef<LocalAssetThumbnail, Integer> pageIndex;
    public final ColumnDef<LocalAssetThumbnail, String> sizeType;
    public final ColumnDef<LocalAssetThumbnail, String> fileExtension;
    public final ColumnDef<LocalAssetThumbnail, Long> byteLength;
    public final ColumnDef<LocalAssetThumbnail, Timestamp> createdAt;
    public final ColumnDef<LocalAssetThumbnail, Timestamp> lastAccessedAt;
    /**
     * Built once in the constructor from qualified column names and returned as-is by
     * getDefaultResultColumns, so its order must match the cursor offsets read in
     * newModelFromCursor.
     */
    private final String[] $defaultResultColumns;

    public LocalAssetThumbnail_Schema() {
        // Passing a null path yields a schema with no alias, as used for INSTANCE.
        this((Aliases.ColumnPath) null);
    }

    public LocalAssetThumbnail_Schema(@Nullable Aliases.ColumnPath columnPath) {
        // Only the alias is taken from the path; every column below is then built against this
        // schema instance.
        this.$alias = columnPath == null ? null : columnPath.getAlias();
        // The primary key, auto-value and autoincrement flags match the id column in the CREATE
        // TABLE statement, which lets getInsertStatement leave id out so SQLite assigns it.
        this.id = new ColumnDef<LocalAssetThumbnail, Long>(this, "id", Long.TYPE, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @Override
            @NonNull
            public Long get(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getId();
            }

            // The offset is the cursor column index supplied by the caller; this column's value is
            // read from that single position.
            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
                return cursor.getLong(offset);
            }
        };
        // The INDEXED flag corresponds to the localAssetId index listed in
        // getCreateIndexStatements.
        this.localAssetId = new ColumnDef<LocalAssetThumbnail, Long>(this, "localAssetId", Long.TYPE, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Long get(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getLocalAssetId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getLocalAssetId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
                return cursor.getLong(offset);
            }
        };
        // Stored as INTEGER and read back with getInt, so values are limited to the int range.
        this.pageIndex = new ColumnDef<LocalAssetThumbnail, Integer>(this, "pageIndex", Integer.TYPE, "INTEGER", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Integer get(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getPageIndex();
            }

            @Override
            @NonNull
            public Integer getSerialized(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getPageIndex();
            }

            @Override
            @NonNull
            public Integer getFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
                return cursor.getInt(offset);
            }
        };
        // Flags of 0 mean no index; the table still declares this column NOT NULL, and
        // convertToArgs rejects a null value.
        this.sizeType = new ColumnDef<LocalAssetThumbnail, String>(this, "sizeType", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getSizeType();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getSizeType();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
                return cursor.getString(offset);
            }
        };
        this.fileExtension = new ColumnDef<LocalAssetThumbnail, String>(this, "fileExtension", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getFileExtension();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getFileExtension();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
                return cursor.getString(offset);
            }
        };
        // Stored with the same INTEGER affinity as the ids and read back as a long.
        this.byteLength = new ColumnDef<LocalAssetThumbnail, Long>(this, "byteLength", Long.TYPE, "INTEGER", 0) {
            @Override
            @NonNull
            public Long get(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getByteLength();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getByteLength();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
                return cursor.getLong(offset);
            }
        };
        // The SQL type is TEXT even though the Java type is Timestamp: get returns the Timestamp,
        // while getSerialized returns the string produced by TypeAdapters, which is what is
        // written to the row.
        this.createdAt = new ColumnDef<LocalAssetThumbnail, Timestamp>(this, "createdAt", Timestamp.class, "TEXT", 0) {
            @Override
            @NonNull
            public Timestamp get(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getCreatedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return TypeAdapters.serializeSqlTimestamp(localAssetThumbnail.getCreatedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
                // Reads the stored text and converts it back to a Timestamp, the reverse of
                // getSerialized above.
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset));
            }
        };
        // Same text encoding as createdAt, but marked INDEXED to match the lastAccessedAt index.
        this.lastAccessedAt = new ColumnDef<LocalAssetThumbnail, Timestamp>(this, "lastAccessedAt", Timestamp.class, "TEXT", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Timestamp get(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return localAssetThumbnail.getLastAccessedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull LocalAssetThumbnail localAssetThumbnail) {
                return TypeAdapters.serializeSqlTimestamp(localAssetThumbnail.getLastAccessedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset));
            }
        };
        // The id comes last here, as in getColumns, the insert statement and newModelFromCursor,
        // so all of them agree on position 7.
        this.$defaultResultColumns = new String[]{this.localAssetId.getQualifiedName(), this.pageIndex.getQualifiedName(), this.sizeType.getQualifiedName(), this.fileExtension.getQualifiedName(), this.byteLength.getQualifiedName(), this.createdAt.getQualifiedName(), this.lastAccessedAt.getQualifiedName(), this.id.getQualifiedName()};
    }

    @Override
    @NonNull
    public Class<LocalAssetThumbnail> getModelClass() {
        return LocalAssetThumbnail.class;
    }

    @Override
    @Nullable
    public String getTableAlias() {
        return this.$alias;
    }

    @Override
    @Nullable
    public String getEscapedTableAlias() {
        // An alias of t gives `t` in backticks; with no alias the result is null rather than an
        // empty string.
        return this.$alias != null ? "`" + this.$alias + "`" : null;
    }

    @Override
    @NonNull
    public ColumnDef<LocalAssetThumbnail, ?> getPrimaryKey() {
        return this.id;
    }

    @Override
    @NonNull
    public List<ColumnDef<LocalAssetThumbnail, ?>> getColumns() {
        // A new fixed-size list is created on each call, in the same order as the default result
        // columns.
        return Arrays.asList(new ColumnDef[]{this.localAssetId, this.pageIndex, this.sizeType, this.fileExtension, this.byteLength, this.createdAt, this.lastAccessedAt, this.id});
    }

    @Override
    @NonNull
    public String[] getDefaultResultColumns() {
        // The internal array itself is returned, so a caller that changes an entry changes it for
        // every later query that uses this schema.
        return this.$defaultResultColumns;
    }

    @Override
    @NonNull
    public List<String> getCreateIndexStatements() {
        // One index for each column built with ColumnDef.INDEXED: localAssetId, pageIndex and
        // lastAccessedAt.
        return Arrays.asList(new String[]{"CREATE INDEX `index_localAssetId_on_LocalAssetThumbnail` ON `LocalAssetThumbnail` (`localAssetId`)", "CREATE INDEX `index_pageIndex_on_LocalAssetThumbnail` ON `LocalAssetThumbnail` (`pageIndex`)", "CREATE INDEX `index_lastAccessedAt_on_LocalAssetThumbnail` ON `LocalAssetThumbnail` (`lastAccessedAt`)"});
    }

    @Override
    @NonNull
    public String getInsertStatement(@OnConflict int i, boolean z) {
        StringBuilder append = new StringBuilder().append("INSERT");
        // Maps the OnConflict code to an SQLite conflict clause; 0 leaves a plain INSERT. For
        // example, i = 4 and z = true produce INSERT OR IGNORE INTO with seven columns and seven
        // placeholders.
        switch (i) {
            case 0:
                break;
            case 1:
                append.append(" OR ROLLBACK");
                break;
            case 2:
                append.append(" OR ABORT");
                break;
            case 3:
                append.append(" OR FAIL");
                break;
            case 4:
                append.append(" OR IGNORE");
                break;
            case 5:
                append.append(" OR REPLACE");
                break;
            default:
                // Any code outside 0 to 5 is rejected before any SQL is built.
                throw new IllegalArgumentException("Invalid OnConflict algorithm: " + i);
        }
        // When z is true the id column and its placeholder are left out, so SQLite assigns the
        // autoincrement key; when false the model's id is inserted explicitly.
        if (z) {
            append.append(" INTO `LocalAssetThumbnail` (`localAssetId`,`pageIndex`,`sizeType`,`fileExtension`,`byteLength`,`createdAt`,`lastAccessedAt`) VALUES (?,?,?,?,?,?,?)");
        } else {
            append.append(" INTO `LocalAssetThumbnail` (`localAssetId`,`pageIndex`,`sizeType`,`fileExtension`,`byteLength`,`createdAt`,`lastAccessedAt`,`id`) VALUES (?,?,?,?,?,?,?,?)");
        }
        return append.toString();
    }

    @Override
    @NonNull
    public Object[] convertToArgs(@NonNull OrmaConnection ormaConnection, @NonNull LocalAssetThumbnail localAssetThumbnail, boolean z) {
        // The array has 7 slots when id is omitted and 8 otherwise, one per placeholder of the
        // statement built with the same z.
        Object[] objArr = new Object[(z ? 7 : 8)];
        objArr[0] = localAssetThumbnail.getLocalAssetId();
        objArr[1] = localAssetThumbnail.getPageIndex();
        // The reference-typed fields are checked in column order, so the first null found throws
        // before the array is returned.
        if (localAssetThumbnail.getSizeType() == null) {
            throw new IllegalArgumentException("LocalAssetThumbnail.sizeType must not be null, or use @Nullable to declare it as NULL");
        }
        objArr[2] = localAssetThumbnail.getSizeType();
        if (localAssetThumbnail.getFileExtension() == null) {
            throw new IllegalArgumentException("LocalAssetThumbnail.fileExtension must not be null, or use @Nullable to declare it as NULL");
        }
        objArr[3] = localAssetThumbnail.getFileExtension();
        objArr[4] = localAssetThumbnail.getByteLength();
        if (localAssetThumbnail.getCreatedAt() == null) {
            throw new IllegalArgumentException("LocalAssetThumbnail.createdAt must not be null, or use @Nullable to declare it as NULL");
        }
        // Timestamps go in as their TypeAdapters string form, matching the TEXT columns.
        objArr[5] = TypeAdapters.serializeSqlTimestamp(localAssetThumbnail.getCreatedAt());
        if (localAssetThumbnail.getLastAccessedAt() == null) {
            throw new IllegalArgumentException("LocalAssetThumbnail.lastAccessedAt must not be null, or use @Nullable to declare it as NULL");
        }
        objArr[6] = TypeAdapters.serializeSqlTimestamp(localAssetThumbnail.getLastAccessedAt());
        // The id goes into the last slot only when the insert statement includes the id column.
        if (!z) {
            objArr[7] = localAssetThumbnail.getId();
        }
        return objArr;
    }

    /**
     * SQLiteStatement binding indexes start at 1, so each value sits one position higher than its
     * slot in convertToArgs, in the same column order.
     */
    @Override
    public void bindArgs(@NonNull OrmaConnection ormaConnection, @NonNull SQLiteStatement sQLiteStatement, @NonNull LocalAssetThumbnail localAssetThumbnail, boolean z) {
        sQLiteStatement.bindLong(1, localAssetThumbnail.getLocalAssetId());
        sQLiteStatement.bindLong(2, localAssetThumbnail.getPageIndex());
        sQLiteStatement.bindString(3, localAssetThumbnail.getSizeType());
        sQLiteStatement.bindString(4, localAssetThumbnail.getFileExtension());
        sQLiteStatement.bindLong(5, localAssetThumbnail.getByteLength());
        // Both timestamps are bound as strings from TypeAdapters, the same form getSerialized
        // returns.
        sQLiteStatement.bindString(6, TypeAdapters.serializeSqlTimestamp(localAssetThumbnail.getCreatedAt()));
        sQLiteStatement.bindString(7, TypeAdapters.serializeSqlTimestamp(localAssetThumbnail.getLastAccessedAt()));
        if (!z) {
            // Index 8 exists only in the statement built with z false; binding it for the
            // seven-placeholder form would be out of range.
            sQLiteStatement.bindLong(8, localAssetThumbnail.getId());
        }
    }

    @Override
    @NonNull
    public LocalAssetThumbnail newModelFromCursor(@NonNull OrmaConnection ormaConnection, @NonNull Cursor cursor, int offset) {
        // The offset is where this table's columns begin in the row, so with offset 0 the fields
        // occupy columns 0 to 7, and with offset 3 id is read from column 10.
        long localAssetId = cursor.getLong(offset + 0);
        int pageIndex = cursor.getInt(offset + 1);
        String sizeType = cursor.getString(offset + 2);
        String fileExtension = cursor.getString(offset + 3);
        long byteLength = cursor.getLong(offset + 4);
        Timestamp createdAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 5));
        Timestamp lastAccessedAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 6));
        long id = cursor.getLong(offset + 7);
        // The constructor takes id first, although the cursor holds it last.
        return new LocalAssetThumbnail(id, localAssetId, pageIndex, sizeType, fileExtension, byteLength, createdAt, lastAccessedAt);
    }

    @Override
    @NonNull
    public String getCreateTableStatement() {
        // id is declared last to match the shared column order; every other column is NOT NULL,
        // matching the null checks in convertToArgs.
        return "CREATE TABLE `LocalAssetThumbnail` (`localAssetId` INTEGER NOT NULL, `pageIndex` INTEGER NOT NULL, `sizeType` TEXT NOT NULL, `fileExtension` TEXT NOT NULL, `byteLength` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAccessedAt` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)";
    }

    @Override
    @NonNull
    public String getDropTableStatement() {
        // IF EXISTS keeps the drop from failing when the table is absent.
        return "DROP TABLE IF EXISTS `LocalAssetThumbnail`";
    }

    @Override
    @NonNull
    public String getEscapedTableName() {
        return "`LocalAssetThumbnail`";
    }

    /**
     * With alias t this gives `LocalAssetThumbnail` AS `t`; without an alias it is just the
     * escaped table name.
     */
    @Override
    @NonNull
    public String getSelectFromTableClause() {
        // Returns the escaped table name, followed by the alias when the schema has one.
        return "`LocalAssetThumbnail`" + (this.$alias != null ? " AS " + getEscapedTableAlias() : "");
    }

    @Override
    @NonNull
    public String getTableName() {
        // The unescaped name; use getEscapedTableName when building SQL by hand.
        return "LocalAssetThumbnail";
    }
}
