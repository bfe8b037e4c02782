/*
 * Maps LocalAssetReference objects to and from the `LocalAssetReference` SQLite table for Orma. It
 * describes the seven columns, supplies the CREATE, DROP and index SQL, builds INSERT statements,
 * turns a model into bind values, and rebuilds a model from a cursor row. The column order is
 * localAssetId, localNoteId, isSaveExperienced, isUploading, isCompleted, createdAt, then id. The
 * result-column array, the INSERT column list, convertToArgs, bindArgs and newModelFromCursor all
 * follow that order, so a column added or moved in one place must be changed in every one of them.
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

@SuppressWarnings({"unused", "WeakerAccess"})
public class LocalAssetReference_Schema implements Schema<LocalAssetReference> {

    // Shared unaliased schema, created without an alias and registered with Orma's Schemas
    // registry when the class loads.
    public static final LocalAssetReference_Schema INSTANCE = Schemas.register(new LocalAssetReference_Schema());

    // Table alias used when this schema takes part in a joined query; null means the table is
    // referenced by its plain name.
    @Nullable
    private final String alias;

    public final ColumnDef<LocalAssetReference, Long> id;

    public final ColumnDef<LocalAssetReference, Long> localAssetId;

    public final ColumnDef<LocalAssetReference, Long> localNoteId;

    public final ColumnDef<LocalAssetReference, Boolean> isSaveExperienced;

    public final ColumnDef<LocalAssetReference, Boolean> isUploading;

    public final ColumnDef<LocalAssetReference, Boolean> isCompleted;

    public final ColumnDef<LocalAssetReference, java.sql.Timestamp> createdAt;

    // Qualified names of all seven columns, computed once in the constructor, with id last;
    // newModelFromCursor reads result columns by position in this same order.
    private final String[] defaultResultColumns;

    public LocalAssetReference_Schema() {
        this(null);
    }

    // Takes the alias from aliasPath when one is given and leaves it null otherwise; every
    // ColumnDef is built after the alias is set, so qualified names are derived from it.
    public LocalAssetReference_Schema(@Nullable Aliases.ColumnPath aliasPath) {
        alias = aliasPath != null
                ? aliasPath.getAlias()
                :  null;
        // Primary key flagged AUTO_VALUE and AUTOINCREMENT, so an insert may leave it out and let
        // SQLite assign the next rowid.
        id = new ColumnDef<LocalAssetReference, Long>(
                this,
                "id",
                long.class,
                "INTEGER",
                ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @NonNull
            @Override
            public java.lang.Long get(@NonNull LocalAssetReference m) {
                return m.getId();
            }
            @NonNull
            @Override
            public java.lang.Long getSerialized(@NonNull LocalAssetReference m) {
                return m.getId();
            }
            @NonNull
            @Override
            public java.lang.Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int index) { return c.getLong(index); }
        };
        localAssetId = new ColumnDef<LocalAssetReference, Long>(
                this,
                "localAssetId",
                long.class,
                "INTEGER",
                ColumnDef.INDEXED) {
            @NonNull
            @Override
            public java.lang.Long get(@NonNull LocalAssetReference m) {
                return m.getLocalAssetId();
            }
            @NonNull
            @Override
            public java.lang.Long getSerialized(@NonNull LocalAssetReference m) {
                return m.getLocalAssetId();
            }
            @NonNull
            @Override
            public java.lang.Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int index) { return c.getLong(index); }
        };
        localNoteId = new ColumnDef<LocalAssetReference, Long>(
                this,
                "localNoteId",
                long.class,
                "INTEGER",
                ColumnDef.INDEXED) {
            @NonNull
            @Override
            public java.lang.Long get(@NonNull LocalAssetReference m) {
                return m.getLocalNoteId();
            }
            @NonNull
            @Override
            public java.lang.Long getSerialized(@NonNull LocalAssetReference m) {
                return m.getLocalNoteId();
            }
            @NonNull
            @Override
            public java.lang.Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int index) { return c.getLong(index); }
        };
        // Booleans are stored as 1 or 0 in a BOOLEAN column, and any nonzero value reads back as
        // true; isUploading and isCompleted use the same mapping.
        isSaveExperienced = new ColumnDef<LocalAssetReference, Boolean>(
                this,
                "isSaveExperienced",
                boolean.class,
                "BOOLEAN",
                0) {
            @NonNull
            @Override
            public java.lang.Boolean get(@NonNull LocalAssetReference m) {
                return m.isSaveExperienced();
            }
            @NonNull
            @Override
            public java.lang.Boolean getSerialized(@NonNull LocalAssetReference m) {
                return m.isSaveExperienced();
            }
            @NonNull
            @Override
            public java.lang.Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int index) { return c.getLong(index) != 0; }
        };
        isUploading = new ColumnDef<LocalAssetReference, Boolean>(
                this,
                "isUploading",
                boolean.class,
                "BOOLEAN",
                0) {
            @NonNull
            @Override
            public java.lang.Boolean get(@NonNull LocalAssetReference m) {
                return m.isUploading();
            }
            @NonNull
            @Override
            public java.lang.Boolean getSerialized(@NonNull LocalAssetReference m) {
                return m.isUploading();
            }
            @NonNull
            @Override
            public java.lang.Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int index) { return c.getLong(index) != 0; }
        };
        isCompleted = new ColumnDef<LocalAssetReference, Boolean>(
                this,
                "isCompleted",
                boolean.class,
                "BOOLEAN",
                0) {
            @NonNull
            @Override
            public java.lang.Boolean get(@NonNull LocalAssetReference m) {
                return m.isCompleted();
            }
            @NonNull
            @Override
            public java.lang.Boolean getSerialized(@NonNull LocalAssetReference m) {
                return m.isCompleted();
            }
            @NonNull
            @Override
            public java.lang.Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int index) { return c.getLong(index) != 0; }
        };
        // The Java value is a Timestamp, but the stored form is TEXT, so get and getSerialized
        // return different types here.
        createdAt = new ColumnDef<LocalAssetReference, java.sql.Timestamp>(
                this,
                "createdAt",
                java.sql.Timestamp.class,
                "TEXT",
                0) {
            @NonNull
            @Override
            public java.sql.Timestamp get(@NonNull LocalAssetReference m) {
                return m.getCreatedAt();
            }
            // Converts the timestamp to its stored string through TypeAdapters; getFromCursor
            // reverses the conversion with deserializeSqlTimestamp on the column's string.
            @NonNull
            @Override
            public java.lang.String getSerialized(@NonNull LocalAssetReference m) {
                return TypeAdapters.serializeSqlTimestamp(m.getCreatedAt());
            }
            @NonNull
            @Override
            public java.sql.Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int index) { return TypeAdapters.deserializeSqlTimestamp(c.getString(index)); }
        };
        // id is placed last to match the CREATE TABLE column order and the indexes read in
        // newModelFromCursor.
        defaultResultColumns = new String[]{
            this.localAssetId.getQualifiedName()
        ,   this.localNoteId.getQualifiedName()
        ,   this.isSaveExperienced.getQualifiedName()
        ,   this.isUploading.getQualifiedName()
        ,   this.isCompleted.getQualifiedName()
        ,   this.createdAt.getQualifiedName()
        ,   this.id.getQualifiedName()
        };
    }

    @NonNull
    @Override
    public Class<LocalAssetReference> getModelClass() {
        return LocalAssetReference.class;
    }

    @Nullable
    @Override
    public String getTableAlias() {
        return alias;
    }

    // Wraps the alias in backticks for use in SQL, so alias "a" becomes "`a`"; returns null when
    // there is no alias.
    @Nullable
    @Override
    public String getEscapedTableAlias() {
        return alias != null
                ? '`' + alias + '`'
                : null;
    }

    @NonNull
    @Override
    public ColumnDef<LocalAssetReference, ?> getPrimaryKey() {
        return id;
    }

    // Builds a new fixed-size list on each call, in the same column order as defaultResultColumns,
    // with id last.
    @NonNull
    @Override
    public List<ColumnDef<LocalAssetReference, ?>> getColumns() {
        ColumnDef<LocalAssetReference, ?>[] columns = new ColumnDef[]{
            this.localAssetId
        ,   this.localNoteId
        ,   this.isSaveExperienced
        ,   this.isUploading
        ,   this.isCompleted
        ,   this.createdAt
        ,   this.id
        };

        return Arrays.asList(columns);
    }

    @NonNull
    @Override
    public String[] getDefaultResultColumns() {
        return defaultResultColumns;
    }

    // One index for each column flagged INDEXED: localAssetId and localNoteId.
    @NonNull
    @Override
    public List<String> getCreateIndexStatements() {
        return Arrays.asList(
                "CREATE INDEX `index_localAssetId_on_LocalAssetReference` ON `LocalAssetReference` (`localAssetId`)"
        ,   "CREATE INDEX `index_localNoteId_on_LocalAssetReference` ON `LocalAssetReference` (`localNoteId`)"
        );
    }

    // Builds the INSERT SQL text with positional placeholders; bindArgs and convertToArgs fill
    // those placeholders in the same column order.
    @NonNull
    @Override
    public String getInsertStatement(@OnConflict int onConflict, boolean skipPrimaryKey) {
        StringBuilder sb = new StringBuilder();

        sb.append("INSERT");

        // Adds the SQLite conflict clause; for example, REPLACE gives "INSERT OR REPLACE INTO
        // ...", and NONE gives a plain "INSERT INTO ...".
        switch (onConflict) {
        case OnConflict.NONE:
            break; // do nothing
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
        // Any value outside the six known OnConflict constants is rejected before any SQL is
        // returned.
        default:
            throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
        }

        // When skipPrimaryKey is true, id is left out and only six placeholders are used, so
        // SQLite's AUTOINCREMENT supplies the key; otherwise the model's own id goes in the
        // seventh slot.
        if (skipPrimaryKey) {
            sb.append(" INTO `LocalAssetReference` (`localAssetId`,`localNoteId`,`isSaveExperienced`,`isUploading`,`isCompleted`,`createdAt`) VALUES (?,?,?,?,?,?)");
        } else {
            sb.append(" INTO `LocalAssetReference` (`localAssetId`,`localNoteId`,`isSaveExperienced`,`isUploading`,`isCompleted`,`createdAt`,`id`) VALUES (?,?,?,?,?,?,?)");
        }

        return sb.toString();
    }

    // Produces bind values for getInsertStatement as an array, with booleans converted to 1 or 0
    // and the timestamp converted to text.
    @NonNull
    @Override
    public Object[] convertToArgs(@NonNull OrmaConnection conn, @NonNull LocalAssetReference model, boolean skipPrimaryKey) {
        // Array length follows the placeholder count: 6 when the key is skipped and 7 when it is
        // included, with id at index 6.
        Object[] values = new Object[skipPrimaryKey ? 6 : 7];

        values[0] = model.getLocalAssetId();
        values[1] = model.getLocalNoteId();
        values[2] = model.isSaveExperienced() ? 1 : 0;
        values[3] = model.isUploading() ? 1 : 0;
        values[4] = model.isCompleted() ? 1 : 0;
        // createdAt is NOT NULL in the table, so a missing value is rejected here with a message
        // rather than left to fail at the database.
        if (model.getCreatedAt() == null) {
            throw new IllegalArgumentException("LocalAssetReference.createdAt must not be null, or use @Nullable to declare it as NULL");
        }
        values[5] = TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());

        if (!skipPrimaryKey) {
            values[6] = model.getId();
        }

        return values;
    }

    // Binds the same values as convertToArgs directly onto a compiled statement; SQLite parameter
    // indexes start at 1, so column slot n in that array becomes parameter n+1.
    @Override
    public void bindArgs(@NonNull OrmaConnection conn, @NonNull SQLiteStatement stmt, @NonNull LocalAssetReference model, boolean skipPrimaryKey) {
        stmt.bindLong(1, model.getLocalAssetId());
        stmt.bindLong(2, model.getLocalNoteId());
        stmt.bindLong(3, model.isSaveExperienced() ? 1L : 0L);
        stmt.bindLong(4, model.isUploading() ? 1L : 0L);
        stmt.bindLong(5, model.isCompleted() ? 1L : 0L);
        // Unlike convertToArgs, this method has no null check on createdAt before serializing it.
        stmt.bindString(6, TypeAdapters.serializeSqlTimestamp(model.getCreatedAt()));

        if (!skipPrimaryKey) {
            stmt.bindLong(7, model.getId());
        }
    }

    // Reads one row whose seven columns start at subsetBegin, in the defaultResultColumns order,
    // so a joined query can place this table's columns at any offset.
    @NonNull
    @Override
    public LocalAssetReference newModelFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int subsetBegin) {
        long localAssetId = cursor.getLong(subsetBegin + 0);
        long localNoteId = cursor.getLong(subsetBegin + 1);
        boolean isSaveExperienced = cursor.getLong(subsetBegin + 2) != 0;
        boolean isUploading = cursor.getLong(subsetBegin + 3) != 0;
        boolean isCompleted = cursor.getLong(subsetBegin + 4) != 0;
        java.sql.Timestamp createdAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(subsetBegin + 5));
        // id comes last in the row but first in the constructor's parameter list.
        long id = cursor.getLong(subsetBegin + 6);

        return new LocalAssetReference(id, localAssetId, localNoteId, isSaveExperienced, isUploading, isCompleted, createdAt);
    }

    // Every data column is NOT NULL; id is the INTEGER PRIMARY KEY with AUTOINCREMENT, which keeps
    // SQLite from reusing rowids of deleted rows.
    @NonNull
    @Override
    public String getCreateTableStatement() {
        return "CREATE TABLE `LocalAssetReference` (`localAssetId` INTEGER NOT NULL, `localNoteId` INTEGER NOT NULL, `isSaveExperienced` BOOLEAN NOT NULL, `isUploading` BOOLEAN NOT NULL, `isCompleted` BOOLEAN NOT NULL, `createdAt` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)";
    }

    @NonNull
    @Override
    public String getDropTableStatement() {
        return "DROP TABLE IF EXISTS `LocalAssetReference`";
    }

    @NonNull
    @Override
    public String getEscapedTableName() {
        return "`LocalAssetReference`";
    }

    // Adds " AS `alias`" when an alias is set, for example "`LocalAssetReference` AS `a`";
    // otherwise it is just the escaped table name.
    @NonNull
    @Override
    public String getSelectFromTableClause() {
        return "`LocalAssetReference`" + (alias != null ? " AS " + getEscapedTableAlias() : "");
    }

    @NonNull
    @Override
    public String getTableName() {
        return "LocalAssetReference";
    }
}
