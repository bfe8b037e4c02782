/*
 * Maps the Note model to a SQLite table named Note through the Orma Schema interface. Each
 * ColumnDef field pairs one table column with the model getter that supplies its value and the
 * cursor read that restores it. Inserts go through getInsertStatement, and its placeholders are
 * then filled either as an Object array by convertToArgs or directly on a SQLiteStatement by
 * bindArgs. Reads come back through newModelFromCursor, which rebuilds a Note from consecutive
 * cursor columns. All of these, plus getColumns, defaultResultColumns and the CREATE TABLE text,
 * share one column order with id last, so a column moved in one place must move in all of them.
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
 * A schema class for {@link Note}.
 */
public class Note_Schema implements Schema<Note> {
    /**
     * Shared unaliased instance, built with the no-argument constructor so its alias is null. The
     * object is passed through Schemas.register, and this field holds whatever that call returns.
     */
    public static final Note_Schema INSTANCE = Schemas.register(new Note_Schema());

    /**
     * Table alias taken from the parent column path when one is given, otherwise null;
     * getTableAlias and getEscapedTableAlias both return null in that case.
     */
    @Nullable
    private final String alias;

    /**
     * Qualified names of all twenty columns in the shared order, id last. They are computed once
     * in the constructor and handed out as-is by getDefaultResultColumns.
     */
    @NonNull
    private final String[] defaultResultColumns;

    /**
     * Primary key column, matching the INTEGER PRIMARY KEY AUTOINCREMENT column in the CREATE
     * TABLE text. It is the only column that the insert statements may leave out.
     */
    public final ColumnDef<Note, Long> id;

    /**
     * The serverId, remoteId, userId, courseId and listOrder columns carry the INDEXED flag, and
     * each has a matching CREATE INDEX entry in getCreateIndexStatements, so adding or removing
     * the flag means editing that list too.
     */
    public final ColumnDef<Note, Long> serverId;

    public final ColumnDef<Note, Long> remoteId;

    public final ColumnDef<Note, Long> userId;

    public final ColumnDef<Note, Long> courseId;

    public final ColumnDef<Note, String> title;

    public final ColumnDef<Note, Long> listOrder;

    public final ColumnDef<Note, Long> version;

    /**
     * Boolean columns such as this one are declared BOOLEAN but hold integers: writes store 1 or
     * 0, and reads treat any nonzero value as true.
     */
    public final ColumnDef<Note, Boolean> edited;

    /**
     * Timestamp columns such as this one are declared TEXT. Values are converted only through
     * TypeAdapters.serializeSqlTimestamp on the way in and deserializeSqlTimestamp on the way out.
     */
    public final ColumnDef<Note, Timestamp> editAt;

    public final ColumnDef<Note, Boolean> uploadRequested;

    public final ColumnDef<Note, Timestamp> uploadRequestAt;

    /**
     * uploadTriggerAt is the only timestamp column with the INDEXED flag, and the last entry in
     * getCreateIndexStatements backs it.
     */
    public final ColumnDef<Note, Timestamp> uploadTriggerAt;

    public final ColumnDef<Note, Timestamp> uploadingAt;

    public final ColumnDef<Note, Boolean> conflicted;

    public final ColumnDef<Note, Boolean> deleting;

    public final ColumnDef<Note, Boolean> missing;

    public final ColumnDef<Note, Long> byteLength;

    public final ColumnDef<Note, Timestamp> createdAt;

    public final ColumnDef<Note, Timestamp> lastAccessedAt;

    /**
     * Builds the unaliased form, which is the one INSTANCE uses.
     */
    public Note_Schema() {
        this(null);
    }

    /**
     * The alias is set before this schema is handed to any ColumnDef. Every column definition is
     * built before the defaultResultColumns array, because that array calls getQualifiedName on
     * each field, and a field read before its assignment would still be null.
     */
    public Note_Schema(@Nullable Aliases.ColumnPath parentColumnPath) {
        this.alias = (parentColumnPath != null) ? parentColumnPath.getAlias() : null;

        // For each column, get returns the model value and getSerialized returns the form stored
        // in the table. getFromCursor reads the value back from a column index chosen by the
        // caller. For plain long and String columns, get and getSerialized return the same value.
        id = new ColumnDef<Note, Long>(this, "id", long.class, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {
            @NonNull
            @Override
            public Long get(@NonNull Note m) {
                return m.getId();
            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Note m) {
                return m.getId();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                // Reads the key with getLong, the same accessor newModelFromCursor uses for id at
                // offset 19.
                return cursor.getLong(columnIndex);
            }
        };

        serverId = new ColumnDef<Note, Long>(this, "serverId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public Long get(@NonNull Note m) {
                return m.getServerId();
            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Note m) {
                return m.getServerId();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        remoteId = new ColumnDef<Note, Long>(this, "remoteId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public Long get(@NonNull Note m) {
                return m.getRemoteId();
            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Note m) {
                return m.getRemoteId();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        userId = new ColumnDef<Note, Long>(this, "userId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public Long get(@NonNull Note m) {
                return m.getUserId();
            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Note m) {
                return m.getUserId();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        courseId = new ColumnDef<Note, Long>(this, "courseId", long.class, "INTEGER", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public Long get(@NonNull Note m) {
                return m.getCourseId();
            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Note m) {
                return m.getCourseId();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        // title is stored as TEXT with no flags and no index. convertToArgs rejects a null title
        // before it builds any arguments.
        title = new ColumnDef<Note, String>(this, "title", String.class, "TEXT", 0) {
            @NonNull
            @Override
            public String get(@NonNull Note m) {
                return m.getTitle();
            }

            @NonNull
            @Override
            public String getSerialized(@NonNull Note m) {
                return m.getTitle();
            }

            @NonNull
            @Override
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getString(columnIndex);
            }
        };

        listOrder = new ColumnDef<Note, Long>(this, "listOrder", long.class, "INTEGER", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public Long get(@NonNull Note m) {
                return m.getListOrder();
            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Note m) {
                return m.getListOrder();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        version = new ColumnDef<Note, Long>(this, "version", long.class, "INTEGER", 0) {
            @NonNull
            @Override
            public Long get(@NonNull Note m) {
                return m.getVersion();
            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Note m) {
                return m.getVersion();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        edited = new ColumnDef<Note, Boolean>(this, "edited", boolean.class, "BOOLEAN", 0) {
            @NonNull
            @Override
            public Boolean get(@NonNull Note m) {
                return m.getEdited();
            }

            @NonNull
            @Override
            public Boolean getSerialized(@NonNull Note m) {
                return m.getEdited();
            }

            @NonNull
            @Override
            public Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                // A stored 1 reads back as true and 0 as false. Any other value, such as 2, also
                // reads as true, because only zero maps to false.
                return cursor.getLong(columnIndex) != 0;
            }
        };

        editAt = new ColumnDef<Note, Timestamp>(this, "editAt", Timestamp.class, "TEXT", 0) {
            @NonNull
            @Override
            public Timestamp get(@NonNull Note m) {
                return m.getEditAt();
            }

            @NonNull
            @Override
            public String getSerialized(@NonNull Note m) {
                // getSerialized returns the text form, so its declared type is String, while get
                // returns the Timestamp itself.
                return TypeAdapters.serializeSqlTimestamp(m.getEditAt());
            }

            @NonNull
            @Override
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                // Reads the column as a string and converts it back with the TypeAdapters method
                // that matches the serializer.
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));
            }
        };

        uploadRequested = new ColumnDef<Note, Boolean>(this, "uploadRequested", boolean.class, "BOOLEAN", 0) {
            @NonNull
            @Override
            public Boolean get(@NonNull Note m) {
                return m.getUploadRequested();
            }

            @NonNull
            @Override
            public Boolean getSerialized(@NonNull Note m) {
                return m.getUploadRequested();
            }

            @NonNull
            @Override
            public Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex) != 0;
            }
        };

        uploadRequestAt = new ColumnDef<Note, Timestamp>(this, "uploadRequestAt", Timestamp.class, "TEXT", 0) {
            @NonNull
            @Override
            public Timestamp get(@NonNull Note m) {
                return m.getUploadRequestAt();
            }

            @NonNull
            @Override
            public String getSerialized(@NonNull Note m) {
                return TypeAdapters.serializeSqlTimestamp(m.getUploadRequestAt());
            }

            @NonNull
            @Override
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));
            }
        };

        uploadTriggerAt = new ColumnDef<Note, Timestamp>(this, "uploadTriggerAt", Timestamp.class, "TEXT", ColumnDef.INDEXED) {
            @NonNull
            @Override
            public Timestamp get(@NonNull Note m) {
                return m.getUploadTriggerAt();
            }

            @NonNull
            @Override
            public String getSerialized(@NonNull Note m) {
                return TypeAdapters.serializeSqlTimestamp(m.getUploadTriggerAt());
            }

            @NonNull
            @Override
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));
            }
        };

        uploadingAt = new ColumnDef<Note, Timestamp>(this, "uploadingAt", Timestamp.class, "TEXT", 0) {
            @NonNull
            @Override
            public Timestamp get(@NonNull Note m) {
                return m.getUploadingAt();
            }

            @NonNull
            @Override
            public String getSerialized(@NonNull Note m) {
                return TypeAdapters.serializeSqlTimestamp(m.getUploadingAt());
            }

            @NonNull
            @Override
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));
            }
        };

        conflicted = new ColumnDef<Note, Boolean>(this, "conflicted", boolean.class, "BOOLEAN", 0) {
            @NonNull
            @Override
            public Boolean get(@NonNull Note m) {
                return m.getConflicted();
            }

            @NonNull
            @Override
            public Boolean getSerialized(@NonNull Note m) {
                return m.getConflicted();
            }

            @NonNull
            @Override
            public Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex) != 0;
            }
        };

        deleting = new ColumnDef<Note, Boolean>(this, "deleting", boolean.class, "BOOLEAN", 0) {
            @NonNull
            @Override
            public Boolean get(@NonNull Note m) {
                return m.getDeleting();
            }

            @NonNull
            @Override
            public Boolean getSerialized(@NonNull Note m) {
                return m.getDeleting();
            }

            @NonNull
            @Override
            public Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex) != 0;
            }
        };

        missing = new ColumnDef<Note, Boolean>(this, "missing", boolean.class, "BOOLEAN", 0) {
            @NonNull
            @Override
            public Boolean get(@NonNull Note m) {
                return m.getMissing();
            }

            @NonNull
            @Override
            public Boolean getSerialized(@NonNull Note m) {
                return m.getMissing();
            }

            @NonNull
            @Override
            public Boolean getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex) != 0;
            }
        };

        byteLength = new ColumnDef<Note, Long>(this, "byteLength", long.class, "INTEGER", 0) {
            @NonNull
            @Override
            public Long get(@NonNull Note m) {
                return m.getByteLength();
            }

            @NonNull
            @Override
            public Long getSerialized(@NonNull Note m) {
                return m.getByteLength();
            }

            @NonNull
            @Override
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        };

        createdAt = new ColumnDef<Note, Timestamp>(this, "createdAt", Timestamp.class, "TEXT", 0) {
            @NonNull
            @Override
            public Timestamp get(@NonNull Note m) {
                return m.getCreatedAt();
            }

            @NonNull
            @Override
            public String getSerialized(@NonNull Note m) {
                return TypeAdapters.serializeSqlTimestamp(m.getCreatedAt());
            }

            @NonNull
            @Override
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));
            }
        };

        lastAccessedAt = new ColumnDef<Note, Timestamp>(this, "lastAccessedAt", Timestamp.class, "TEXT", 0) {
            @NonNull
            @Override
            public Timestamp get(@NonNull Note m) {
                return m.getLastAccessedAt();
            }

            @NonNull
            @Override
            public String getSerialized(@NonNull Note m) {
                return TypeAdapters.serializeSqlTimestamp(m.getLastAccessedAt());
            }

            @NonNull
            @Override
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(cursor.getString(columnIndex));
            }
        };

        // The order here matches getColumns, the insert column lists and the offsets in
        // newModelFromCursor. id comes twentieth, so a cursor built from these names puts id at
        // offset 19.
        defaultResultColumns = new String[]{
                serverId.getQualifiedName(),
                remoteId.getQualifiedName(),
                userId.getQualifiedName(),
                courseId.getQualifiedName(),
                title.getQualifiedName(),
                listOrder.getQualifiedName(),
                version.getQualifiedName(),
                edited.getQualifiedName(),
                editAt.getQualifiedName(),
                uploadRequested.getQualifiedName(),
                uploadRequestAt.getQualifiedName(),
                uploadTriggerAt.getQualifiedName(),
                uploadingAt.getQualifiedName(),
                conflicted.getQualifiedName(),
                deleting.getQualifiedName(),
                missing.getQualifiedName(),
                byteLength.getQualifiedName(),
                createdAt.getQualifiedName(),
                lastAccessedAt.getQualifiedName(),
                id.getQualifiedName(),
        };
    }

    @NonNull
    @Override
    public Class<Note> getModelClass() {
        return Note.class;
    }

    @Nullable
    @Override
    public String getTableAlias() {
        // Returns the alias unquoted; getEscapedTableAlias gives the backtick-quoted form.
        return alias;
    }

    /**
     * Wraps the alias in backticks for use in SQL, so an alias n becomes `n`. Without an alias it
     * returns null rather than an empty string.
     */
    @Nullable
    @Override
    public String getEscapedTableAlias() {
        if (this.alias != null) {
            return '`' + alias + '`';
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public ColumnDef<Note, ?> getPrimaryKey() {
        // The id column is the one flagged PRIMARY_KEY.
        return id;
    }

    @NonNull
    @Override
    public List<ColumnDef<Note, ?>> getColumns() {
        // Builds a fresh fixed-size list on each call, in the shared column order with id last.
        // Adding to or removing from it throws, as it does for any Arrays.asList result.
        return Arrays.asList(
                serverId,
                remoteId,
                userId,
                courseId,
                title,
                listOrder,
                version,
                edited,
                editAt,
                uploadRequested,
                uploadRequestAt,
                uploadTriggerAt,
                uploadingAt,
                conflicted,
                deleting,
                missing,
                byteLength,
                createdAt,
                lastAccessedAt,
                id
        );
    }

    @NonNull
    @Override
    public String[] getDefaultResultColumns() {
        // Returns the array built in the constructor itself, not a copy, so a caller that writes
        // into it changes what every later call sees.
        return defaultResultColumns;
    }

    @NonNull
    @Override
    public List<String> getCreateIndexStatements() {
        // Holds six index statements, one for each column carrying the INDEXED flag. Each index is
        // named index_<column>_on_Note and targets the raw table name Note rather than the alias.
        return Arrays.asList(
                "CREATE INDEX `index_serverId_on_Note` ON `Note` (`serverId`)",
                "CREATE INDEX `index_remoteId_on_Note` ON `Note` (`remoteId`)",
                "CREATE INDEX `index_userId_on_Note` ON `Note` (`userId`)",
                "CREATE INDEX `index_courseId_on_Note` ON `Note` (`courseId`)",
                "CREATE INDEX `index_listOrder_on_Note` ON `Note` (`listOrder`)",
                "CREATE INDEX `index_uploadTriggerAt_on_Note` ON `Note` (`uploadTriggerAt`)"
        );
    }

    @NonNull
    @Override
    public String getInsertStatement(@OnConflict int onConflict, boolean inlineAutoIncrementPrimaryKey) {
        // Builds the INSERT text in two parts: an optional conflict clause chosen by onConflict,
        // then one of two fixed column lists depending on whether id is left for SQLite to assign.
        final StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        switch (onConflict) {
            // NONE adds nothing, giving a plain INSERT INTO. REPLACE, for example, yields INSERT
            // OR REPLACE INTO `Note` (...).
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
                // Any value outside the six OnConflict cases is rejected here, before any SQL is
                // returned.
                throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
        }
        // When true, id is left out and nineteen placeholders are produced. When false, id is
        // listed last with a twentieth placeholder, so convertToArgs and bindArgs must be called
        // with the same flag value as this method.
        if (inlineAutoIncrementPrimaryKey) {
            sb.append(" INTO `Note` (`serverId`,`remoteId`,`userId`,`courseId`,`title`,`listOrder`,`version`,`edited`,`editAt`,`uploadRequested`,`uploadRequestAt`,`uploadTriggerAt`,`uploadingAt`,`conflicted`,`deleting`,`missing`,`byteLength`,`createdAt`,`lastAccessedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        } else {
            sb.append(" INTO `Note` (`serverId`,`remoteId`,`userId`,`courseId`,`title`,`listOrder`,`version`,`edited`,`editAt`,`uploadRequested`,`uploadRequestAt`,`uploadTriggerAt`,`uploadingAt`,`conflicted`,`deleting`,`missing`,`byteLength`,`createdAt`,`lastAccessedAt`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        }
        return sb.toString();
    }

    @Override
    @NonNull
    public Object[] convertToArgs(@NonNull OrmaConnection conn, @NonNull Note model, boolean inlineAutoIncrementPrimaryKey) {
        // Sizes the array to match the placeholder count of getInsertStatement for the same flag:
        // 19 slots without id, or 20 with id in slot 19.
        Object[] args = new Object[inlineAutoIncrementPrimaryKey ? 19 : 20];
        args[0] = model.getServerId();
        args[1] = model.getRemoteId();
        args[2] = model.getUserId();
        args[3] = model.getCourseId();
        // Each object-typed value is checked for null before its slot is filled. The first null
        // among title and the six timestamps throws IllegalArgumentException and no array is
        // returned. These are NOT NULL columns in the CREATE TABLE text.
        if (model.getTitle() == null) {
            throw new IllegalArgumentException("Note.title must not be null, or use @Nullable to declare it as NULL");
        }
        args[4] = model.getTitle();
        args[5] = model.getListOrder();
        args[6] = model.getVersion();
        // Booleans become the integers 1 or 0, the form the BOOLEAN columns are decoded from on
        // read; conflicted, deleting and missing below follow the same encoding.
        args[7] = model.getEdited() ? 1 : 0;
        if (model.getEditAt() == null) {
            throw new IllegalArgumentException("Note.editAt must not be null, or use @Nullable to declare it as NULL");
        }
        args[8] = TypeAdapters.serializeSqlTimestamp(model.getEditAt());
        args[9] = model.getUploadRequested() ? 1 : 0;
        if (model.getUploadRequestAt() == null) {
            throw new IllegalArgumentException("Note.uploadRequestAt must not be null, or use @Nullable to declare it as NULL");
        }
        args[10] = TypeAdapters.serializeSqlTimestamp(model.getUploadRequestAt());
        if (model.getUploadTriggerAt() == null) {
            throw new IllegalArgumentException("Note.uploadTriggerAt must not be null, or use @Nullable to declare it as NULL");
        }
        args[11] = TypeAdapters.serializeSqlTimestamp(model.getUploadTriggerAt());
        if (model.getUploadingAt() == null) {
            throw new IllegalArgumentException("Note.uploadingAt must not be null, or use @Nullable to declare it as NULL");
        }
        args[12] = TypeAdapters.serializeSqlTimestamp(model.getUploadingAt());
        args[13] = model.getConflicted() ? 1 : 0;
        args[14] = model.getDeleting() ? 1 : 0;
        args[15] = model.getMissing() ? 1 : 0;
        args[16] = model.getByteLength();
        if (model.getCreatedAt() == null) {
            throw new IllegalArgumentException("Note.createdAt must not be null, or use @Nullable to declare it as NULL");
        }
        args[17] = TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());
        if (model.getLastAccessedAt() == null) {
            throw new IllegalArgumentException("Note.lastAccessedAt must not be null, or use @Nullable to declare it as NULL");
        }
        args[18] = TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt());
        // Only the 20-slot form carries id. In the 19-slot form, index 19 does not exist.
        if (!inlineAutoIncrementPrimaryKey) {
            args[19] = model.getId();
        }
        return args;
    }

    @Override
    public void bindArgs(@NonNull OrmaConnection conn, @NonNull SQLiteStatement stmt, @NonNull Note model, boolean inlineAutoIncrementPrimaryKey) {
        // Binds the same values as convertToArgs directly onto a compiled statement. SQLite
        // parameter indexes start at 1, so array slot n becomes parameter n + 1; createdAt, for
        // example, is slot 17 and parameter 18.
        stmt.bindLong(1, model.getServerId());
        stmt.bindLong(2, model.getRemoteId());
        stmt.bindLong(3, model.getUserId());
        stmt.bindLong(4, model.getCourseId());
        stmt.bindString(5, model.getTitle());
        stmt.bindLong(6, model.getListOrder());
        stmt.bindLong(7, model.getVersion());
        stmt.bindLong(8, model.getEdited() ? 1 : 0);
        stmt.bindString(9, TypeAdapters.serializeSqlTimestamp(model.getEditAt()));
        stmt.bindLong(10, model.getUploadRequested() ? 1 : 0);
        stmt.bindString(11, TypeAdapters.serializeSqlTimestamp(model.getUploadRequestAt()));
        stmt.bindString(12, TypeAdapters.serializeSqlTimestamp(model.getUploadTriggerAt()));
        stmt.bindString(13, TypeAdapters.serializeSqlTimestamp(model.getUploadingAt()));
        stmt.bindLong(14, model.getConflicted() ? 1 : 0);
        stmt.bindLong(15, model.getDeleting() ? 1 : 0);
        stmt.bindLong(16, model.getMissing() ? 1 : 0);
        stmt.bindLong(17, model.getByteLength());
        stmt.bindString(18, TypeAdapters.serializeSqlTimestamp(model.getCreatedAt()));
        stmt.bindString(19, TypeAdapters.serializeSqlTimestamp(model.getLastAccessedAt()));
        // Parameter 20 exists only in the statement built with inlineAutoIncrementPrimaryKey
        // false, so this guard must use the same flag as getInsertStatement.
        if (!inlineAutoIncrementPrimaryKey) {
            stmt.bindLong(20, model.getId());
        }
    }

    @NonNull
    @Override
    public Note newModelFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor cursor, int idx) {
        // Reads twenty consecutive columns in the order of defaultResultColumns, where idx is the
        // cursor position of serverId. With idx 5, for example, title is read from column 9 and id
        // from column 24.
        final long _serverId = cursor.getLong(idx + 0);
        final long _remoteId = cursor.getLong(idx + 1);
        final long _userId = cursor.getLong(idx + 2);
        final long _courseId = cursor.getLong(idx + 3);
        final String _title = cursor.getString(idx + 4);
        final long _listOrder = cursor.getLong(idx + 5);
        final long _version = cursor.getLong(idx + 6);
        // Booleans are decoded as nonzero, the inverse of the 1 or 0 written by convertToArgs and
        // bindArgs.
        final boolean _edited = cursor.getLong(idx + 7) != 0;
        // Timestamps are restored from their stored text with deserializeSqlTimestamp, the
        // counterpart of the serializer used when writing.
        final Timestamp _editAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(idx + 8));
        final boolean _uploadRequested = cursor.getLong(idx + 9) != 0;
        final Timestamp _uploadRequestAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(idx + 10));
        final Timestamp _uploadTriggerAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(idx + 11));
        final Timestamp _uploadingAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(idx + 12));
        final boolean _conflicted = cursor.getLong(idx + 13) != 0;
        final boolean _deleting = cursor.getLong(idx + 14) != 0;
        final boolean _missing = cursor.getLong(idx + 15) != 0;
        final long _byteLength = cursor.getLong(idx + 16);
        final Timestamp _createdAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(idx + 17));
        final Timestamp _lastAccessedAt = TypeAdapters.deserializeSqlTimestamp(cursor.getString(idx + 18));
        // id is read last, from offset 19, but passed first to the Note constructor, whose
        // parameter order differs from the column order.
        final long _id = cursor.getLong(idx + 19);
        return new Note(
                _id,
                _serverId,
                _remoteId,
                _userId,
                _courseId,
                _title,
                _listOrder,
                _version,
                _edited,
                _editAt,
                _uploadRequested,
                _uploadRequestAt,
                _uploadTriggerAt,
                _uploadingAt,
                _conflicted,
                _deleting,
                _missing,
                _byteLength,
                _createdAt,
                _lastAccessedAt);
    }

    @NonNull
    @Override
    public String getCreateTableStatement() {
        // Every column except id is NOT NULL. id is declared INTEGER PRIMARY KEY AUTOINCREMENT and
        // placed last, matching the shared column order.
        return "CREATE TABLE `Note` (`serverId` INTEGER NOT NULL, `remoteId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `courseId` INTEGER NOT NULL, `title` TEXT NOT NULL, `listOrder` INTEGER NOT NULL, `version` INTEGER NOT NULL, `edited` BOOLEAN NOT NULL, `editAt` TEXT NOT NULL, `uploadRequested` BOOLEAN NOT NULL, `uploadRequestAt` TEXT NOT NULL, `uploadTriggerAt` TEXT NOT NULL, `uploadingAt` TEXT NOT NULL, `conflicted` BOOLEAN NOT NULL, `deleting` BOOLEAN NOT NULL, `missing` BOOLEAN NOT NULL, `byteLength` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAccessedAt` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)";
    }

    @NonNull
    @Override
    public String getDropTableStatement() {
        // IF EXISTS keeps the drop from failing when the table is absent.
        return "DROP TABLE IF EXISTS `Note`";
    }

    @NonNull
    @Override
    public String getEscapedTableName() {
        // Backtick-quoted table name, the same text as getSelectFromTableClause; neither of them
        // includes the alias.
        return "`Note`";
    }

    @NonNull
    @Override
    public String getSelectFromTableClause() {
        return "`Note`";
    }

    @NonNull
    @Override
    public String getTableName() {
        // Unquoted name, matching the table name written inside the CREATE TABLE, CREATE INDEX and
        // INSERT text.
        return "Note";
    }
}
