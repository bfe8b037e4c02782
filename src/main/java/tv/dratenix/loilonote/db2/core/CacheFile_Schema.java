/*
 * Maps the CacheFile model to a SQLite table named CacheFile: one ColumnDef per field, the CREATE
 * TABLE, CREATE INDEX, INSERT and DROP statements, and the conversions between CacheFile objects
 * and statement arguments or cursor rows. The column order key, path, byteLength, createdAt,
 * lastAccessedAt, id is shared by getColumns, the default result columns, the INSERT column list,
 * convertToArgs, bindArgs and newModelFromCursor, so a change to one must be made in all.
 * Timestamps are stored as TEXT through TypeAdapters, and id is an autoincrementing INTEGER
 * primary key that an insert may leave out. A shared instance with no alias is registered in
 * INSTANCE.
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

public class CacheFile_Schema implements Schema<CacheFile> {

    /**
     * Built with the no-argument constructor, so it has no alias, and registered through
     * Schemas.register when the class is first loaded.
     */
    public static final CacheFile_Schema INSTANCE = Schemas.register(new CacheFile_Schema());

    @Nullable
    private final String $alias;

    public final ColumnDef<CacheFile, String> key;

    public final ColumnDef<CacheFile, String> path;

    public final ColumnDef<CacheFile, Long> byteLength;

    public final ColumnDef<CacheFile, Timestamp> createdAt;

    public final ColumnDef<CacheFile, Timestamp> lastAccessedAt;

    public final ColumnDef<CacheFile, Long> id;

    /**
     * Qualified names of all six columns, built once in the constructor in the shared order that
     * newModelFromCursor's offsets rely on.
     */
    private final String[] $defaultResultColumns;

    public CacheFile_Schema() {
        this(null);
    }

    public CacheFile_Schema(@Nullable Aliases.ColumnPath columnPath) {
        // With no ColumnPath the alias stays null, and getEscapedTableAlias then also returns
        // null.
        this.$alias = columnPath != null ? columnPath.getAlias() : null;

        // Defined first here, yet id sits last in every column list and in the INSERT statement.
        this.id = new ColumnDef<CacheFile, Long>(this, "id", long.class, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @Override
            @NonNull
            public Long get(@NonNull CacheFile object) {
                return object.getId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull CacheFile object) {
                return object.getId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                // The long from the cursor is boxed to Long to fit the ColumnDef type.
                return cursor.getLong(index);
            }
        };

        // INDEXED here matches index_key_on_CacheFile in getCreateIndexStatements.
        this.key = new ColumnDef<CacheFile, String>(this, "key", String.class, "TEXT", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public String get(@NonNull CacheFile object) {
                return object.getKey();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull CacheFile object) {
                return object.getKey();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getString(index);
            }
        };

        // Flags are 0: path has no index or key role, though the table still declares it NOT NULL.
        this.path = new ColumnDef<CacheFile, String>(this, "path", String.class, "TEXT", 0) {
            @Override
            @NonNull
            public String get(@NonNull CacheFile object) {
                return object.getPath();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull CacheFile object) {
                return object.getPath();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getString(index);
            }
        };

        // Declared as long.class, so the model value is a primitive and convertToArgs needs no
        // null check for it.
        this.byteLength = new ColumnDef<CacheFile, Long>(this, "byteLength", long.class, "INTEGER", 0) {
            @Override
            @NonNull
            public Long get(@NonNull CacheFile object) {
                return object.getByteLength();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull CacheFile object) {
                return object.getByteLength();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };

        // The model holds a Timestamp but the column is TEXT, so get returns the Timestamp while
        // getSerialized returns the string that is stored.
        this.createdAt = new ColumnDef<CacheFile, Timestamp>(this, "createdAt", Timestamp.class, "TEXT", 0) {
            @Override
            @NonNull
            public Timestamp get(@NonNull CacheFile object) {
                return object.getCreatedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull CacheFile object) {
                return TypeAdapters.serializeSqlTimestamp(object.getCreatedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                // Reading reverses the write path: the stored string goes through
                // TypeAdapters.deserializeSqlTimestamp.
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(index));
            }
        };

        // Same TEXT mapping as createdAt, plus INDEXED, matching
        // index_lastAccessedAt_on_CacheFile.
        this.lastAccessedAt = new ColumnDef<CacheFile, Timestamp>(this, "lastAccessedAt", Timestamp.class, "TEXT", ColumnDef.INDEXED) {
            @Override
            @NonNull
            public Timestamp get(@NonNull CacheFile object) {
                return object.getLastAccessedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull CacheFile object) {
                return TypeAdapters.serializeSqlTimestamp(object.getLastAccessedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int index) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(index));
            }
        };

        this.$defaultResultColumns = new String[]{
                key.getQualifiedName(), path.getQualifiedName(), byteLength.getQualifiedName(), createdAt.getQualifiedName(), lastAccessedAt.getQualifiedName(), id.getQualifiedName()
        };
    }

    @Override
    @NonNull
    public Class<CacheFile> getModelClass() {
        return CacheFile.class;
    }

    @Override
    @Nullable
    public String getTableAlias() {
        return $alias;
    }

    @Override
    @Nullable
    public String getEscapedTableAlias() {
        // Backticks quote the alias for SQL: alias c becomes `c`, and null stays null.
        return $alias != null ? "`" + $alias + "`" : null;
    }

    @NonNull
    @Override
    public ColumnDef<CacheFile, ?> getPrimaryKey() {
        return id;
    }

    @NonNull
    @Override
    public List<ColumnDef<CacheFile, ?>> getColumns() {
        // A new fixed-size list on each call, in the shared order with id last.
        return Arrays.asList(key, path, byteLength, createdAt, lastAccessedAt, id);
    }

    @NonNull
    @Override
    public String[] getDefaultResultColumns() {
        return $defaultResultColumns;
    }

    @NonNull
    @Override
    public List<String> getCreateIndexStatements() {
        // Both indexes are separate statements, apart from the CREATE TABLE text.
        return Arrays.asList(
                "CREATE INDEX `index_key_on_CacheFile` ON `CacheFile` (`key`)",
                "CREATE INDEX `index_lastAccessedAt_on_CacheFile` ON `CacheFile` (`lastAccessedAt`)");
    }

    @NonNull
    @Override
    public String getInsertStatement(@OnConflict int onConflict, boolean withoutPrimaryKey) {
        final StringBuilder $sql = new StringBuilder();
        $sql.append("INSERT");
        // Each OnConflict value adds SQLite's OR action after INSERT, so REPLACE gives "INSERT OR
        // REPLACE INTO `CacheFile` ..."; NONE leaves a plain INSERT.
        switch (onConflict) {
        case OnConflict.NONE: // nop
            break;
        case OnConflict.ROLLBACK:
            $sql.append(" OR ROLLBACK");
            break;
        case OnConflict.ABORT:
            $sql.append(" OR ABORT");
            break;
        case OnConflict.FAIL:
            $sql.append(" OR FAIL");
            break;
        case OnConflict.IGNORE:
            $sql.append(" OR IGNORE");
            break;
        case OnConflict.REPLACE:
            $sql.append(" OR REPLACE");
            break;
        default:
            // Any other value is rejected before any SQL text is returned.
            throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
        }
        // Without the primary key, id and its placeholder are left out so SQLite assigns the id;
        // the five placeholders then match args 0 to 4 of convertToArgs.
        if (withoutPrimaryKey) {
            $sql.append(" INTO `CacheFile` (`key`,`path`,`byteLength`,`createdAt`,`lastAccessedAt`) VALUES (?,?,?,?,?)");
        } else {
            $sql.append(" INTO `CacheFile` (`key`,`path`,`byteLength`,`createdAt`,`lastAccessedAt`,`id`) VALUES (?,?,?,?,?,?)");
        }
        return $sql.toString();
    }

    @NonNull
    @Override
    public Object[] convertToArgs(@NonNull OrmaConnection conn, @NonNull CacheFile object, boolean withoutPrimaryKey) {
        // Size follows the INSERT form: 5 values without the key, 6 with it, where id takes index
        // 5.
        final int $numArgs = withoutPrimaryKey ? 5 : 6;
        final Object[] $args = new Object[$numArgs];
        //noinspection ConstantConditions
        if (object.getKey() == null) {
            throw new IllegalArgumentException("CacheFile.key must not be null, or use @Nullable to declare it as NULL");
        }
        $args[0] = object.getKey();
        //noinspection ConstantConditions
        if (object.getPath() == null) {
            throw new IllegalArgumentException("CacheFile.path must not be null, or use @Nullable to declare it as NULL");
        }
        $args[1] = object.getPath();
        $args[2] = object.getByteLength();
        //noinspection ConstantConditions
        if (object.getCreatedAt() == null) {
            throw new IllegalArgumentException("CacheFile.createdAt must not be null, or use @Nullable to declare it as NULL");
        }
        // Timestamps go in as serialized text, the same form getSerialized and the Timestamp
        // conditions use.
        $args[3] = TypeAdapters.serializeSqlTimestamp(object.getCreatedAt());
        //noinspection ConstantConditions
        if (object.getLastAccessedAt() == null) {
            throw new IllegalArgumentException("CacheFile.lastAccessedAt must not be null, or use @Nullable to declare it as NULL");
        }
        $args[4] = TypeAdapters.serializeSqlTimestamp(object.getLastAccessedAt());
        if (!withoutPrimaryKey) {
            $args[5] = object.getId();
        }
        return $args;
    }

    @Override
    public void bindArgs(@NonNull OrmaConnection conn, @NonNull SQLiteStatement stmt, @NonNull CacheFile object, boolean withoutPrimaryKey) {
        // SQLiteStatement indexes start at 1, so each value sits one past its convertToArgs slot:
        // key is bound at 1 here and stored at 0 there.
        stmt.bindString(1, object.getKey());
        stmt.bindString(2, object.getPath());
        stmt.bindLong(3, object.getByteLength());
        stmt.bindString(4, TypeAdapters.serializeSqlTimestamp(object.getCreatedAt()));
        stmt.bindString(5, TypeAdapters.serializeSqlTimestamp(object.getLastAccessedAt()));
        // Index 6 is bound only when the INSERT text includes the id column; otherwise there are
        // just five placeholders.
        if (!withoutPrimaryKey) {
            stmt.bindLong(6, object.getId());
        }
    }

    @NonNull
    @Override
    public CacheFile newModelFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int offset) {
        // Cursor columns arrive in $defaultResultColumns order from offset, while the constructor
        // takes id first, so with offset 0 id is read from column 5 and key from column 0.
        CacheFile object = new CacheFile(
                cursor.getLong(offset + 5),
                cursor.getString(offset + 0),
                cursor.getString(offset + 1),
                cursor.getLong(offset + 2),
                TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 3)),
                TypeAdapters.deserializeSqlTimestamp(cursor.getString(offset + 4)));
        return object;
    }

    @NonNull
    @Override
    public String getCreateTableStatement() {
        // Every column but id is NOT NULL, which convertToArgs's null checks mirror; id, as
        // INTEGER PRIMARY KEY AUTOINCREMENT, gets its value from SQLite when an INSERT leaves it
        // out.
        return "CREATE TABLE `CacheFile` (`key` TEXT NOT NULL, `path` TEXT NOT NULL, `byteLength` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAccessedAt` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)";
    }

    @Override
    @NonNull
    public String getDropTableStatement() {
        // IF EXISTS lets the drop succeed when the table is already gone.
        return "DROP TABLE IF EXISTS `CacheFile`";
    }

    @Override
    @NonNull
    public String getEscapedTableName() {
        return "`CacheFile`";
    }

    @Override
    @NonNull
    public String getSelectFromTableClause() {
        // The FROM target is the bare escaped table name, without $alias.
        return "`CacheFile`";
    }

    @Override
    @NonNull
    public String getTableName() {
        return "CacheFile";
    }
}
