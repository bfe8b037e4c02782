/*
 * Describes the `Server` table to the Orma library: the uri, createdAt and id columns, the SQL
 * that creates the table and its uri index, and how a Server model becomes insert arguments and is
 * rebuilt from a cursor row. Each column is a ColumnDef subclass that reads the matching Server
 * getter; createdAt converts between Timestamp and its TEXT form through TypeAdapters. The column
 * order uri, createdAt, id is shared by the default result columns, the insert statement, the
 * argument arrays and the cursor reader, so those four must change together. Server_Selector and
 * Server_Updater take their column references from an instance of this schema.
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

public class Server_Schema implements Schema<Server> {
    public final ColumnDef<Server, String> uri;

    public final ColumnDef<Server, Timestamp> createdAt;

    public final ColumnDef<Server, Long> id;

    private final String[] defaultResultColumns;

    /**
     * Table alias taken from the column path, or null when the schema refers to the table by its
     * own name; getTableAlias and getEscapedTableAlias expose it.
     */
    @Nullable
    private final String alias;

    /**
     * Shared instance with no alias, registered with Orma's Schemas when the class loads.
     */
    public static final Server_Schema INSTANCE = Schemas.register(new Server_Schema());

    public Server_Schema() {
        this(null);
    }

    /**
     * A null column path leaves the alias null, which is what the no-argument constructor and
     * INSTANCE use.
     */
    public Server_Schema(@Nullable Aliases.ColumnPath columnPath) {
        alias = columnPath != null ? columnPath.getAlias() : null;
        // The flags mark id as an auto-assigned INTEGER PRIMARY KEY AUTOINCREMENT, matching
        // getCreateTableStatement, which is why inserts may leave it out.
        id = new ColumnDef<Server, Long>(
                this,
                "id",
                long.class,
                "INTEGER",
                ColumnDef.PRIMARY_KEY
                | ColumnDef.AUTO_VALUE
                | ColumnDef.AUTOINCREMENT) {
            @Override
            @NonNull
            public Long get(@NonNull Server m) {
                return m.getId();
            }

            @Override
            @NonNull
            public Long getSerialized(@NonNull Server m) {
                return m.getId();
            }

            @Override
            @NonNull
            public Long getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int columnIndex) {
                return c.getLong(columnIndex);
            }
        };
        // INDEXED corresponds to the index that getCreateIndexStatements creates on uri.
        uri = new ColumnDef<Server, String>(
                this,
                "uri",
                String.class,
                "TEXT",
                ColumnDef.INDEXED) {
            @Override
            @NonNull
            public String get(@NonNull Server m) {
                return m.getUri();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull Server m) {
                return m.getUri();
            }

            @Override
            @NonNull
            public String getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int columnIndex) {
                return c.getString(columnIndex);
            }
        };
        // Stored as TEXT: get yields the Timestamp itself, while getSerialized and getFromCursor
        // go through TypeAdapters to and from the string form.
        createdAt = new ColumnDef<Server, Timestamp>(
                this,
                "createdAt",
                Timestamp.class,
                "TEXT",
                0) {
            @Override
            @NonNull
            public Timestamp get(@NonNull Server m) {
                return m.getCreatedAt();
            }

            @Override
            @NonNull
            public String getSerialized(@NonNull Server m) {
                return TypeAdapters.serializeSqlTimestamp(m.getCreatedAt());
            }

            @Override
            @NonNull
            public Timestamp getFromCursor(@NonNull OrmaConnection conn, @NonNull Cursor c, int columnIndex) {
                return TypeAdapters.deserializeSqlTimestamp(c.getString(columnIndex));
            }
        };

        // Qualified names in the order uri, createdAt, id; newModelFromCursor reads offsets 0, 1
        // and 2 in this same order, so reordering here breaks row reading.
        this.defaultResultColumns = new String[] {
                this.uri.getQualifiedName(),
                this.createdAt.getQualifiedName(),
                this.id.getQualifiedName()
        };
    }

    @Override
    @NonNull
    public Class<Server> getModelClass() {
        return Server.class;
    }

    @Override
    @Nullable
    public String getTableAlias() {
        return alias;
    }

    @Override
    @Nullable
    public String getEscapedTableAlias() {
        // Wraps the alias in backticks, so an alias s gives `s`; with no alias the result is null.
        return alias != null ? "`" + alias + "`" : null;
    }

    @Override
    @NonNull
    public ColumnDef<Server, ?> getPrimaryKey() {
        return id;
    }

    @Override
    @NonNull
    public List<ColumnDef<Server, ?>> getColumns() {
        // Same order as defaultResultColumns and the insert statement.
        return Arrays.asList(
                uri,
                createdAt,
                id);
    }

    @Override
    @NonNull
    public String[] getDefaultResultColumns() {
        return defaultResultColumns;
    }

     @Override
     @NonNull
     public List<String> getCreateIndexStatements() {
         // A single index on uri, matching the INDEXED flag on that column.
         return Arrays.asList(
         "CREATE INDEX `index_uri_on_Server` ON `Server` (`uri`)");
     }

    @Override
    @NonNull
    public String getInsertStatement(
            @OnConflict final int onConflict,
            final boolean skipAutoIncrementedPrimaryKey) {
        final StringBuilder sb = new StringBuilder()
            .append("INSERT");
        // Maps the OnConflict code to SQLite's INSERT OR clause; NONE leaves a plain INSERT.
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
        // Any code other than the six handled values is rejected before any SQL is built.
        default:
            throw new IllegalArgumentException(
                    "Invalid OnConflict algorithm: " + 
                    onConflict);            }
        // With the key skipped, SQLite assigns id; for example REPLACE with skip set gives INSERT
        // OR REPLACE INTO `Server` (`uri`,`createdAt`) VALUES (?,?).
        if (skipAutoIncrementedPrimaryKey) {
            sb.append(" INTO `Server` (`uri`,`createdAt`) VALUES (?,?)");
        } else {
            sb.append(" INTO `Server` (`uri`,`createdAt`,`id`) VALUES (?,?,?)");
        }
        return sb.toString();
    }

    @Override
    @NonNull
    public Object[] convertToArgs(
            @NonNull OrmaConnection conn,
            @NonNull Server model,
            boolean skipAutoIncrementedPrimaryKey) {
        // Two slots when id is skipped and three otherwise, in the same order as the insert
        // placeholders.
        Object[] array = new Object[skipAutoIncrementedPrimaryKey ? 2 : 3];
        // A null uri or createdAt is refused here because both columns are NOT NULL in the table.
        if (model.getUri() != null) {
            array[0] = model.getUri();
        } else {
            throw new IllegalArgumentException(
                    "Server.uri must not be null, or use @Nullable to declare it as NULL");
        }
        if (model.getCreatedAt() != null) {
            array[1] = TypeAdapters.serializeSqlTimestamp(model.getCreatedAt());
        } else {
            throw new IllegalArgumentException(
                    "Server.createdAt must not be null, or use @Nullable to declare it as NULL");
        }
        if (! skipAutoIncrementedPrimaryKey) {
            array[2] = model.getId();
        }
        return array;
    }

    @Override
    public void bindArgs(
            @NonNull OrmaConnection conn,
            @NonNull SQLiteStatement stmt,
            @NonNull Server model,
            boolean skipAutoIncrementedPrimaryKey) {
        // Bind positions 1, 2 and 3 match the placeholders of getInsertStatement; position 3 is
        // bound only when the statement includes id.
        stmt.bindString(1, model.getUri());
        stmt.bindString(2, TypeAdapters.serializeSqlTimestamp(model.getCreatedAt()));
        if (! skipAutoIncrementedPrimaryKey) {
            stmt.bindLong(3, model.getId());
        }
    }

    @Override
    @NonNull
    public Server newModelFromCursor(
            @NonNull OrmaConnection conn,
            @NonNull Cursor c,
            int columnIndex) {
        // columnIndex is where uri sits in the row; createdAt and id follow at +1 and +2, as laid
        // out by defaultResultColumns.
        String uriValue = c.getString(columnIndex + 0);
        Timestamp createdAtValue = TypeAdapters.deserializeSqlTimestamp(c.getString(columnIndex + 1));
        long idValue = c.getLong(columnIndex + 2);
        // The Server constructor takes id first, unlike the column order.
        return new Server(
                idValue,
                uriValue,
                createdAtValue);
    }

    @Override
    @NonNull
    public String getCreateTableStatement() {
        // uri and createdAt are NOT NULL; AUTOINCREMENT makes SQLite avoid reusing ids of deleted
        // rows.
        return "CREATE TABLE `Server` (`uri` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)";
    }

    @Override
    @NonNull
    public String getDropTableStatement() {
        return "DROP TABLE IF EXISTS `Server`";
    }

    @Override
    @NonNull
    public String getEscapedTableName() {
        return "`Server`";
    }

    @Override
    @NonNull
    public String getSelectFromTableClause() {
        return "`Server`";
    }

    @Override
    @NonNull
    public String getTableName() {
        return "Server";
    }
}
