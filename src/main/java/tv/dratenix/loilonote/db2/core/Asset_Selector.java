/*
 * Builds SELECT queries over Asset rows by chaining filter and ordering calls, then runs aggregate
 * queries over whatever rows those conditions select. Every filter and ordering method reads its
 * column object from the schema held in the field, hands it to an inherited helper with an
 * operator and value, and returns the builder so calls chain. Timestamp arguments are first turned
 * into their stored serialized form through TypeAdapters. The aggregate methods run a one-column
 * query built from the column's SQL function call, read the single result row and close the cursor
 * before returning.
 */
package tv.dratenix.loilonote.db2.core;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Selector;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * A <code>SELECT</code> statement builder for the model class.
 */
@SuppressWarnings("unchecked")
public class Asset_Selector extends Selector<Asset, Asset_Selector> {

    /**
     * Column source for every condition, ordering and aggregate below; assigned once in each
     * constructor and final afterwards.
     */
    final Asset_Schema schema;

    public Asset_Selector(OrmaConnection conn, Asset_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor; the schema comes from the source's getSchema, so the new builder filters
     * on the same column objects as the source.
     */
    public Asset_Selector(Asset_Selector another) {
        super(another);
        this.schema = another.getSchema();
    }

    /**
     * Builds a selector from a relation, taking the relation's schema so conditions use the same
     * columns as the relation.
     */
    public Asset_Selector(Asset_Relation another) {
        super(another);
        this.schema = another.getSchema();
    }

    /**
     * Goes through the copy constructor, so the clone carries whatever the superclass copy takes
     * plus the same schema object.
     */
    @Override
    public Asset_Selector clone() {
        return new Asset_Selector(this);
    }

	@Override @NonNull
	public Asset_Schema getSchema() {
        return schema;
    }

	/**
	 * Each serverId comparison passes its operator text and the long value to where, and returns
	 * the builder.
	 */
	public Asset_Selector serverIdEq(long value) {
		return where(schema.serverId, "=", value);
	}

	public Asset_Selector serverIdNotEq(long value) {
		return where(schema.serverId, "<>", value);
	}

	/**
	 * The boolean picks the form: false gives IN here and true gives NOT IN in the paired method
	 * below.
	 */
	public Asset_Selector serverIdIn(@NonNull Collection<Long> value) {
		return in(false, schema.serverId, value);
	}

	public Asset_Selector serverIdNotIn(@NonNull Collection<Long> value) {
		return in(true, schema.serverId, value);
	}

	/**
	 * Varargs forms wrap the array with Arrays.asList and delegate, so serverIdIn(1L, 2L) behaves
	 * exactly like serverIdIn(Arrays.asList(1L, 2L)), and a change to the Collection version
	 * covers both.
	 */
	public final Asset_Selector serverIdIn(@NonNull Long... value) {
		return serverIdIn(Arrays.asList(value));
	}

	public final Asset_Selector serverIdNotIn(@NonNull Long... value) {
		return serverIdNotIn(Arrays.asList(value));
	}

	public Asset_Selector serverIdLt(long value) {
		return where(schema.serverId, "<", value);
	}

	public Asset_Selector serverIdLe(long value) {
		return where(schema.serverId, "<=", value);
	}

	public Asset_Selector serverIdGt(long value) {
		return where(schema.serverId, ">", value);
	}

	public Asset_Selector serverIdGe(long value) {
		return where(schema.serverId, ">=", value);
	}

	/**
	 * Passes the lower bound first and the upper bound second to whereBetween.
	 */
	public Asset_Selector serverIdBetween(long min, long max) {
		return whereBetween(schema.serverId, min, max);
	}

	/**
	 * The operator string carries its own leading space and no value, since IS NULL takes no
	 * operand; remoteIdEq cannot stand in for this because its argument is NonNull and = NULL
	 * never matches in SQL.
	 */
	public Asset_Selector remoteIdIsNull() {
		return where(schema.remoteId, " IS NULL");
	}

	public Asset_Selector remoteIdIsNotNull() {
		return where(schema.remoteId, " IS NOT NULL");
	}

	public Asset_Selector remoteIdEq(@NonNull String value) {
		return where(schema.remoteId, "=", value);
	}

	public Asset_Selector remoteIdNotEq(@NonNull String value) {
		return where(schema.remoteId, "<>", value);
	}

	public Asset_Selector remoteIdIn(@NonNull Collection<String> value) {
		return in(false, schema.remoteId, value);
	}

	public Asset_Selector remoteIdNotIn(@NonNull Collection<String> value) {
		return in(true, schema.remoteId, value);
	}

	public final Asset_Selector remoteIdIn(@NonNull String... value) {
		return remoteIdIn(Arrays.asList(value));
	}

	public final Asset_Selector remoteIdNotIn(@NonNull String... value) {
		return remoteIdNotIn(Arrays.asList(value));
	}

	/**
	 * These compare text values, so ordering follows string comparison rather than numeric value,
	 * e.g. "10" sorts before "9" under the default binary collation.
	 */
	public Asset_Selector remoteIdLt(@NonNull String value) {
		return where(schema.remoteId, "<", value);
	}

	public Asset_Selector remoteIdLe(@NonNull String value) {
		return where(schema.remoteId, "<=", value);
	}

	public Asset_Selector remoteIdGt(@NonNull String value) {
		return where(schema.remoteId, ">", value);
	}

	public Asset_Selector remoteIdGe(@NonNull String value) {
		return where(schema.remoteId, ">=", value);
	}

	/**
	 * The Timestamp is serialized before comparison, so the condition matches the same form that
	 * the updater's timestamp setters write.
	 */
	public Asset_Selector lastAccessedAtEq(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Selector lastAccessedAtNotEq(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> value) {
		// The Func1 converts each Timestamp in the collection to its serialized string as the IN
		// list is built, keeping list values in the stored form.
		return in(false, schema.lastAccessedAt, value, new Func1<Timestamp, String>() {
	        @Override
	        public String call(Timestamp value) {
	            return TypeAdapters.serializeSqlTimestamp(value);
	        }
	    });
	}

	public Asset_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> value) {
		return in(true, schema.lastAccessedAt, value, new Func1<Timestamp, String>() {
	        @Override
	        public String call(Timestamp value) {
	            return TypeAdapters.serializeSqlTimestamp(value);
	        }
	    });
	}

	/**
	 * Varargs wrappers delegate to the Collection forms above, so serialization happens in one
	 * place.
	 */
	public final Asset_Selector lastAccessedAtIn(@NonNull Timestamp... value) {
		return lastAccessedAtIn(Arrays.asList(value));
	}

	public final Asset_Selector lastAccessedAtNotIn(@NonNull Timestamp... value) {
		return lastAccessedAtNotIn(Arrays.asList(value));
	}

	public Asset_Selector lastAccessedAtLt(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Selector lastAccessedAtLe(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Selector lastAccessedAtGt(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Selector lastAccessedAtGe(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
	}

	/**
	 * The id conditions follow the same operator and IN pattern as the serverId ones.
	 */
	public Asset_Selector idEq(long value) {
		return where(schema.id, "=", value);
	}

	public Asset_Selector idNotEq(long value) {
		return where(schema.id, "<>", value);
	}

	public Asset_Selector idIn(@NonNull Collection<Long> value) {
		return in(false, schema.id, value);
	}

	public Asset_Selector idNotIn(@NonNull Collection<Long> value) {
		return in(true, schema.id, value);
	}

	public final Asset_Selector idIn(@NonNull Long... value) {
		return idIn(Arrays.asList(value));
	}

	public final Asset_Selector idNotIn(@NonNull Long... value) {
		return idNotIn(Arrays.asList(value));
	}

	public Asset_Selector idLt(long value) {
		return where(schema.id, "<", value);
	}

	public Asset_Selector idLe(long value) {
		return where(schema.id, "<=", value);
	}

	public Asset_Selector idGt(long value) {
		return where(schema.id, ">", value);
	}

	public Asset_Selector idGe(long value) {
		return where(schema.id, ">=", value);
	}

	public Asset_Selector idBetween(long min, long max) {
		return whereBetween(schema.id, min, max);
	}

	/**
	 * Each ordering method passes the column's ascending or descending term to orderBy and returns
	 * the builder.
	 */
	public Asset_Selector orderByServerIdAsc() {
		return orderBy(schema.serverId.orderInAscending());
	}

	public Asset_Selector orderByServerIdDesc() {
		return orderBy(schema.serverId.orderInDescending());
	}

	public Asset_Selector orderByRemoteIdAsc() {
		return orderBy(schema.remoteId.orderInAscending());
	}

	public Asset_Selector orderByRemoteIdDesc() {
		return orderBy(schema.remoteId.orderInDescending());
	}

	public Asset_Selector orderByLastAccessedAtAsc() {
		return orderBy(schema.lastAccessedAt.orderInAscending());
	}

	public Asset_Selector orderByLastAccessedAtDesc() {
		return orderBy(schema.lastAccessedAt.orderInDescending());
	}

	public Asset_Selector orderByIdAsc() {
		return orderBy(schema.id.orderInAscending());
	}

	public Asset_Selector orderByIdDesc() {
		return orderBy(schema.id.orderInDescending());
	}

    /**
     * SQL MIN yields NULL when no rows match, which comes back as null; otherwise the value is
     * read through the column's getFromCursor so it converts like an ordinary read.
     */
    @Nullable
	public Long minByServerId() {
		Cursor c = executeWithColumns(schema.serverId.buildCallExpr("MIN"));
		try {
			// An aggregate without GROUP BY returns exactly one row, so moveToFirst lands on the
			// result even when nothing matched.
			c.moveToFirst();
			return c.isNull(0) ? null : schema.serverId.getFromCursor(conn, c, 0);
		} finally {
			// The finally block closes the cursor even when reading the value throws.
			c.close();
		}
	}

    @Nullable
	public Long maxByServerId() {
		Cursor c = executeWithColumns(schema.serverId.buildCallExpr("MAX"));
		try {
			c.moveToFirst();
			return c.isNull(0) ? null : schema.serverId.getFromCursor(conn, c, 0);
		} finally {
			c.close();
		}
	}

    /**
     * Unlike MIN and MAX, the sum is read straight as a long; serverIds 3 and 4 give 7, and no
     * matching rows give null.
     */
    @Nullable
	public Long sumByServerId() {
        Cursor c = executeWithColumns(schema.serverId.buildCallExpr("SUM"));
		try {
			c.moveToFirst();
			return c.isNull(0) ? null : c.getLong(0);
		} finally {
			c.close();
		}
	}

    /**
     * Returned as a Double because the mean can be fractional: serverIds 1 and 2 give 1.5.
     */
    @Nullable
	public Double avgByServerId() {
        Cursor c = executeWithColumns(schema.serverId.buildCallExpr("AVG"));
		try {
			c.moveToFirst();
			return c.isNull(0) ? null : c.getDouble(0);
		} finally {
			c.close();
		}
	}

    /**
     * The byteLength aggregates mirror the serverId ones but over byteLength, for which this
     * builder has no filter methods.
     */
    @Nullable
	public Long minByByteLength() {
		Cursor c = executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
		try {
			c.moveToFirst();
			return c.isNull(0) ? null : schema.byteLength.getFromCursor(conn, c, 0);
		} finally {
			c.close();
		}
	}

    @Nullable
	public Long maxByByteLength() {
		Cursor c = executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
		try {
			c.moveToFirst();
			return c.isNull(0) ? null : schema.byteLength.getFromCursor(conn, c, 0);
		} finally {
			c.close();
		}
	}

    @Nullable
	public Long sumByByteLength() {
        Cursor c = executeWithColumns(schema.byteLength.buildCallExpr("SUM"));
		try {
			c.moveToFirst();
			return c.isNull(0) ? null : c.getLong(0);
		} finally {
			c.close();
		}
	}

    /**
     * The mean byte length can be fractional: lengths 100 and 301 give 200.5, and no matching rows
     * give null.
     */
    @Nullable
	public Double avgByByteLength() {
        Cursor c = executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
		try {
			c.moveToFirst();
			return c.isNull(0) ? null : c.getDouble(0);
		} finally {
			c.close();
		}
	}

}
