/*
 * Builds read queries over CacheFile rows on top of Orma's Selector. Each condition method turns a
 * Java value into an SQL comparison on the key, lastAccessedAt or id column, and the order methods
 * add sort terms. The four byteLength methods run the accumulated query as a single aggregate.
 * Timestamps pass through TypeAdapters.serializeSqlTimestamp before comparison, so they are
 * matched in the same serialized form the column holds. The schema field, fixed at construction,
 * supplies every column object the methods refer to.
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

public class CacheFile_Selector extends Selector<CacheFile, CacheFile_Selector> {
	/**
	 * Column handles for key, lastAccessedAt, id and byteLength; final, so a selector keeps the
	 * schema it was built with for its whole life.
	 */
	final CacheFile_Schema schema;

	public CacheFile_Selector(OrmaConnection conn, CacheFile_Schema schema) {
		super(conn);
		this.schema = schema;
	}

	/**
	 * Copy constructor used by clone(); the base copies the source selector's state, and the
	 * schema is taken from the source.
	 */
	public CacheFile_Selector(CacheFile_Selector selector) {
		super(selector);
		this.schema = (CacheFile_Schema) selector.getSchema();
	}

	/**
	 * Built from a relation, taking the schema from it so column references match that relation's
	 * table.
	 */
	public CacheFile_Selector(CacheFile_Relation relation) {
		super(relation);
		this.schema = (CacheFile_Schema) relation.getSchema();
	}

	@Override
	public CacheFile_Selector clone() {
		return new CacheFile_Selector(this);
	}

	@NonNull
	@Override
	public CacheFile_Schema getSchema() {
		return schema;
	}

	/**
	 * Key conditions pass the string as is, unlike the timestamp conditions below, which need
	 * conversion first.
	 */
	public CacheFile_Selector keyEq(@NonNull String key) {
		return where(schema.key, "=", key);
	}

	public CacheFile_Selector keyNotEq(@NonNull String key) {
		return where(schema.key, "<>", key);
	}

	/**
	 * The boolean picks IN (false) or NOT IN (true); keyNotIn is the same call with true.
	 */
	public CacheFile_Selector keyIn(@NonNull Collection<String> keys) {
		return in(false, schema.key, keys);
	}

	public CacheFile_Selector keyNotIn(@NonNull Collection<String> keys) {
		return in(true, schema.key, keys);
	}

	/**
	 * Varargs forms wrap the array with Arrays.asList and defer to the collection overload, so
	 * keyIn("a", "b") filters exactly as keyIn on a list of "a" and "b".
	 */
	public final CacheFile_Selector keyIn(@NonNull String... keys) {
		return keyIn(java.util.Arrays.asList(keys));
	}

	public final CacheFile_Selector keyNotIn(@NonNull String... keys) {
		return keyNotIn(java.util.Arrays.asList(keys));
	}

	public CacheFile_Selector keyLt(@NonNull String key) {
		return where(schema.key, "<", key);
	}

	public CacheFile_Selector keyLe(@NonNull String key) {
		return where(schema.key, "<=", key);
	}

	public CacheFile_Selector keyGt(@NonNull String key) {
		return where(schema.key, ">", key);
	}

	public CacheFile_Selector keyGe(@NonNull String key) {
		return where(schema.key, ">=", key);
	}

	/**
	 * The timestamp is serialized before comparison, so equality is tested on the column's
	 * serialized value; a Timestamp matches a row only if it serializes to the identical string.
	 */
	public CacheFile_Selector lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	public CacheFile_Selector lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	/**
	 * The Func1 serializes each element, so the IN list uses the same form as the single-value
	 * timestamp conditions.
	 */
	public CacheFile_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAts) {
		return in(false, schema.lastAccessedAt, lastAccessedAts, new Func1<Timestamp, String>() {
			@Override
			public String call(Timestamp lastAccessedAt) {
				return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
			}
		});
	}

	public CacheFile_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAts) {
		return in(true, schema.lastAccessedAt, lastAccessedAts, new Func1<Timestamp, String>() {
			@Override
			public String call(Timestamp lastAccessedAt) {
				return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
			}
		});
	}

	public final CacheFile_Selector lastAccessedAtIn(@NonNull Timestamp... lastAccessedAts) {
		return lastAccessedAtIn(java.util.Arrays.asList(lastAccessedAts));
	}

	public final CacheFile_Selector lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAts) {
		return lastAccessedAtNotIn(java.util.Arrays.asList(lastAccessedAts));
	}

	/**
	 * Range tests compare serialized values, so their results follow the SQL ordering of that
	 * serialized form.
	 */
	public CacheFile_Selector lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	public CacheFile_Selector lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	public CacheFile_Selector lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	public CacheFile_Selector lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	/**
	 * id conditions take the primitive long directly; no adapter is involved.
	 */
	public CacheFile_Selector idEq(long id) {
		return where(schema.id, "=", id);
	}

	public CacheFile_Selector idNotEq(long id) {
		return where(schema.id, "<>", id);
	}

	public CacheFile_Selector idIn(@NonNull Collection<Long> ids) {
		return in(false, schema.id, ids);
	}

	public CacheFile_Selector idNotIn(@NonNull Collection<Long> ids) {
		return in(true, schema.id, ids);
	}

	public final CacheFile_Selector idIn(@NonNull Long... ids) {
		return idIn(java.util.Arrays.asList(ids));
	}

	public final CacheFile_Selector idNotIn(@NonNull Long... ids) {
		return idNotIn(java.util.Arrays.asList(ids));
	}

	public CacheFile_Selector idLt(long id) {
		return where(schema.id, "<", id);
	}

	public CacheFile_Selector idLe(long id) {
		return where(schema.id, "<=", id);
	}

	public CacheFile_Selector idGt(long id) {
		return where(schema.id, ">", id);
	}

	public CacheFile_Selector idGe(long id) {
		return where(schema.id, ">=", id);
	}

	/**
	 * start must be the lower bound: SQL BETWEEN includes both ends, so idBetween(3, 5) matches
	 * ids 3, 4 and 5, while idBetween(5, 3) matches no row.
	 */
	public CacheFile_Selector idBetween(long start, long end) {
		return whereBetween(schema.id, start, end);
	}

	public CacheFile_Selector orderByKeyAsc() {
		return orderBy(schema.key.orderInAscending());
	}

	public CacheFile_Selector orderByKeyDesc() {
		return orderBy(schema.key.orderInDescending());
	}

	public CacheFile_Selector orderByLastAccessedAtAsc() {
		return orderBy(schema.lastAccessedAt.orderInAscending());
	}

	public CacheFile_Selector orderByLastAccessedAtDesc() {
		return orderBy(schema.lastAccessedAt.orderInDescending());
	}

	public CacheFile_Selector orderByIdAsc() {
		return orderBy(schema.id.orderInAscending());
	}

	public CacheFile_Selector orderByIdDesc() {
		return orderBy(schema.id.orderInDescending());
	}

	/**
	 * Runs the current conditions as SELECT MIN(byteLength). An aggregate always yields exactly
	 * one row, so moveToFirst lands on it. When no row matches, that value is NULL and null is
	 * returned rather than 0.
	 */
	@Nullable
	public Long minByByteLength() {
		Cursor cursor = this.executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
		try {
			cursor.moveToFirst();
			// Non-null values are read through the column's own cursor reader, giving the column's
			// Long type.
			return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
		} finally {
			// Closed in finally so the cursor is released even if reading the value throws.
			cursor.close();
		}
	}

	@Nullable
	public Long maxByByteLength() {
		Cursor cursor = this.executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
		try {
			cursor.moveToFirst();
			return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * SUM gives NULL when no row matches, so an empty result returns null, not 0; rows of 100 and
	 * 250 bytes give 350.
	 */
	@Nullable
	public Long sumByByteLength() {
		Cursor cursor = this.executeWithColumns(schema.byteLength.buildCallExpr("SUM"));
		try {
			cursor.moveToFirst();
			// The total is read straight as a long rather than through the column reader.
			return cursor.isNull(0) ? null : cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * AVG yields a real, so it is read as a Double; rows of 100 and 250 bytes give 175.0, and no
	 * matching row gives null.
	 */
	@Nullable
	public Double avgByByteLength() {
		Cursor cursor = this.executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
		try {
			cursor.moveToFirst();
			return cursor.isNull(0) ? null : cursor.getDouble(0);
		} finally {
			cursor.close();
		}
	}
}
