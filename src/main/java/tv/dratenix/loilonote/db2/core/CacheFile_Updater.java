/*
 * Builds an UPDATE over CacheFile rows on Orma's Updater. The setter methods record new column
 * values in the inherited contents, keyed by backtick-quoted column names. The condition methods
 * narrow which rows change, using the same key, lastAccessedAt and id comparisons as the matching
 * selector. Timestamps are serialized with TypeAdapters.serializeSqlTimestamp both when set and
 * when compared, so stored and compared forms agree. Setters return this updater, so value and
 * condition calls chain before the update runs.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Updater;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

public class CacheFile_Updater extends Updater<CacheFile, CacheFile_Updater> {
	/**
	 * Supplies the column handles that the condition methods compare against.
	 */
	final CacheFile_Schema schema;

	public CacheFile_Updater(OrmaConnection conn, CacheFile_Schema schema) {
		super(conn);
		this.schema = schema;
	}

	/**
	 * Built from a relation, taking its schema so conditions refer to that relation's columns.
	 */
	public CacheFile_Updater(CacheFile_Relation relation) {
		super(relation);
		this.schema = (CacheFile_Schema) relation.getSchema();
	}

	@NonNull
	@Override
	public CacheFile_Schema getSchema() {
		return schema;
	}

	public CacheFile_Updater key(@NonNull String key) {
		// Names are backtick-quoted so key is read as an identifier, not a keyword; calling a
		// setter twice for one column keeps only the last value put.
		contents.put("`key`", key);
		return this;
	}

	public CacheFile_Updater path(@NonNull String path) {
		contents.put("`path`", path);
		return this;
	}

	/**
	 * The long is stored as given, with no conversion.
	 */
	public CacheFile_Updater byteLength(long byteLength) {
		contents.put("`byteLength`", byteLength);
		return this;
	}

	/**
	 * createdAt and lastAccessedAt store the serialized string, the same form the timestamp
	 * conditions below compare against.
	 */
	public CacheFile_Updater createdAt(@NonNull Timestamp createdAt) {
		contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(createdAt));
		return this;
	}

	public CacheFile_Updater lastAccessedAt(@NonNull Timestamp lastAccessedAt) {
		contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
		return this;
	}

	public CacheFile_Updater keyEq(@NonNull String key) {
		return where(schema.key, "=", key);
	}

	public CacheFile_Updater keyNotEq(@NonNull String key) {
		return where(schema.key, "<>", key);
	}

	/**
	 * The boolean picks IN (false) or NOT IN (true), matching the selector's rule.
	 */
	public CacheFile_Updater keyIn(@NonNull Collection<String> keys) {
		return in(false, schema.key, keys);
	}

	public CacheFile_Updater keyNotIn(@NonNull Collection<String> keys) {
		return in(true, schema.key, keys);
	}

	/**
	 * Wraps the varargs array with Arrays.asList and defers to the collection overload.
	 */
	public final CacheFile_Updater keyIn(@NonNull String... keys) {
		return keyIn(java.util.Arrays.asList(keys));
	}

	public final CacheFile_Updater keyNotIn(@NonNull String... keys) {
		return keyNotIn(java.util.Arrays.asList(keys));
	}

	public CacheFile_Updater keyLt(@NonNull String key) {
		return where(schema.key, "<", key);
	}

	public CacheFile_Updater keyLe(@NonNull String key) {
		return where(schema.key, "<=", key);
	}

	public CacheFile_Updater keyGt(@NonNull String key) {
		return where(schema.key, ">", key);
	}

	public CacheFile_Updater keyGe(@NonNull String key) {
		return where(schema.key, ">=", key);
	}

	/**
	 * Serialized first, so the condition matches rows whose stored lastAccessedAt serializes to
	 * the same string.
	 */
	public CacheFile_Updater lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	public CacheFile_Updater lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	/**
	 * Each element is serialized by the Func1 before it goes into the IN list.
	 */
	public CacheFile_Updater lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAts) {
		return in(false, schema.lastAccessedAt, lastAccessedAts, new Func1<Timestamp, String>() {
			@Override
			public String call(Timestamp lastAccessedAt) {
				return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
			}
		});
	}

	public CacheFile_Updater lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAts) {
		return in(true, schema.lastAccessedAt, lastAccessedAts, new Func1<Timestamp, String>() {
			@Override
			public String call(Timestamp lastAccessedAt) {
				return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
			}
		});
	}

	public final CacheFile_Updater lastAccessedAtIn(@NonNull Timestamp... lastAccessedAts) {
		return lastAccessedAtIn(java.util.Arrays.asList(lastAccessedAts));
	}

	public final CacheFile_Updater lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAts) {
		return lastAccessedAtNotIn(java.util.Arrays.asList(lastAccessedAts));
	}

	/**
	 * Range tests compare serialized strings, so results follow that form's SQL ordering.
	 */
	public CacheFile_Updater lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	public CacheFile_Updater lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	public CacheFile_Updater lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	public CacheFile_Updater lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
		return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
	}

	/**
	 * id conditions take the primitive long directly, with no adapter.
	 */
	public CacheFile_Updater idEq(long id) {
		return where(schema.id, "=", id);
	}

	public CacheFile_Updater idNotEq(long id) {
		return where(schema.id, "<>", id);
	}

	public CacheFile_Updater idIn(@NonNull Collection<Long> ids) {
		return in(false, schema.id, ids);
	}

	public CacheFile_Updater idNotIn(@NonNull Collection<Long> ids) {
		return in(true, schema.id, ids);
	}

	public final CacheFile_Updater idIn(@NonNull Long... ids) {
		return idIn(java.util.Arrays.asList(ids));
	}

	public final CacheFile_Updater idNotIn(@NonNull Long... ids) {
		return idNotIn(java.util.Arrays.asList(ids));
	}

	public CacheFile_Updater idLt(long id) {
		return where(schema.id, "<", id);
	}

	public CacheFile_Updater idLe(long id) {
		return where(schema.id, "<=", id);
	}

	public CacheFile_Updater idGt(long id) {
		return where(schema.id, ">", id);
	}

	public CacheFile_Updater idGe(long id) {
		return where(schema.id, ">=", id);
	}

	/**
	 * start is the lower bound: idBetween(3, 5) updates ids 3 through 5, while reversed bounds
	 * match no row under SQL BETWEEN.
	 */
	public CacheFile_Updater idBetween(long start, long end) {
		return whereBetween(schema.id, start, end);
	}
}
