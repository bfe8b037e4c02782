/*
 * Builds UPDATE statements for Asset rows: setter methods record new column values in the
 * inherited contents, and condition methods narrow which rows the update reaches, each returning
 * the builder so calls chain. Setters key their values by the backquoted column name, while
 * conditions read their columns from the schema field and use the same operators and IN helpers as
 * the selector. Timestamps, whether written or compared, pass through
 * TypeAdapters.serializeSqlTimestamp so stored and compared values share one form.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Updater;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * A <code>UPDATE</code> statement builder for the model class.
 */
@SuppressWarnings("unchecked")
public class Asset_Updater extends Updater<Asset, Asset_Updater> {

	/**
	 * Used only by the condition methods; the setters name their columns with literal keys
	 * instead.
	 */
	final Asset_Schema schema;

	public Asset_Updater(OrmaConnection conn, Asset_Schema schema) {
		super(conn);
		this.schema = schema;
	}

    /**
     * Builds an updater from a relation, taking the relation's schema so its conditions use the
     * same columns.
     */
    public Asset_Updater(Asset_Relation another) {
        super(another);
        this.schema = another.getSchema();
    }

	@Override @NonNull
	public Asset_Schema getSchema() {
        return schema;
    }

	/**
	 * Each setter stores its value in contents under the column name wrapped in backquotes, then
	 * returns this so setters and conditions can chain.
	 */
	public Asset_Updater serverId(long value) {
		contents.put("`serverId`", value);
		return this;
	}

	/**
	 * The only setter that accepts null: a null argument goes through putNull so the column is
	 * written as NULL, any other string is stored as given.
	 */
	public Asset_Updater remoteId(@Nullable String value) {
		if (value == null) {
			contents.putNull("`remoteId`");
		} else {
			contents.put("`remoteId`", value);
		}
		return this;
	}

	public Asset_Updater fileExtension(@NonNull String value) {
		contents.put("`fileExtension`", value);
		return this;
	}

	public Asset_Updater description(@NonNull String value) {
		contents.put("`description`", value);
		return this;
	}

	/**
	 * The boolean is handed to contents unchanged; its conversion to a stored value is left to
	 * contents.
	 */
	public Asset_Updater cache(boolean value) {
		contents.put("`cache`", value);
		return this;
	}

	public Asset_Updater byteLength(long value) {
		contents.put("`byteLength`", value);
		return this;
	}

	/**
	 * Both timestamp setters serialize before storing, so the written value has the same form that
	 * the lastAccessedAt conditions compare against.
	 */
	public Asset_Updater createdAt(@NonNull Timestamp value) {
		contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(value));
		return this;
	}

	public Asset_Updater lastAccessedAt(@NonNull Timestamp value) {
		contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(value));
		return this;
	}

	/**
	 * Conditions limit which rows receive the values above and mirror the selector's serverId
	 * conditions.
	 */
	public Asset_Updater serverIdEq(long value) {
		return where(schema.serverId, "=", value);
	}

	public Asset_Updater serverIdNotEq(long value) {
		return where(schema.serverId, "<>", value);
	}

	public Asset_Updater serverIdIn(@NonNull Collection<Long> value) {
		return in(false, schema.serverId, value);
	}

	public Asset_Updater serverIdNotIn(@NonNull Collection<Long> value) {
		return in(true, schema.serverId, value);
	}

	public final Asset_Updater serverIdIn(@NonNull Long... value) {
		return serverIdIn(Arrays.asList(value));
	}

	public final Asset_Updater serverIdNotIn(@NonNull Long... value) {
		return serverIdNotIn(Arrays.asList(value));
	}

	public Asset_Updater serverIdLt(long value) {
		return where(schema.serverId, "<", value);
	}

	public Asset_Updater serverIdLe(long value) {
		return where(schema.serverId, "<=", value);
	}

	public Asset_Updater serverIdGt(long value) {
		return where(schema.serverId, ">", value);
	}

	public Asset_Updater serverIdGe(long value) {
		return where(schema.serverId, ">=", value);
	}

	public Asset_Updater serverIdBetween(long min, long max) {
		return whereBetween(schema.serverId, min, max);
	}

	/**
	 * The operator string holds the whole test with a leading space and no value, since IS NULL
	 * takes no operand.
	 */
	public Asset_Updater remoteIdIsNull() {
		return where(schema.remoteId, " IS NULL");
	}

	public Asset_Updater remoteIdIsNotNull() {
		return where(schema.remoteId, " IS NOT NULL");
	}

	public Asset_Updater remoteIdEq(@NonNull String value) {
		return where(schema.remoteId, "=", value);
	}

	public Asset_Updater remoteIdNotEq(@NonNull String value) {
		return where(schema.remoteId, "<>", value);
	}

	public Asset_Updater remoteIdIn(@NonNull Collection<String> value) {
		return in(false, schema.remoteId, value);
	}

	public Asset_Updater remoteIdNotIn(@NonNull Collection<String> value) {
		return in(true, schema.remoteId, value);
	}

	public final Asset_Updater remoteIdIn(@NonNull String... value) {
		return remoteIdIn(Arrays.asList(value));
	}

	public final Asset_Updater remoteIdNotIn(@NonNull String... value) {
		return remoteIdNotIn(Arrays.asList(value));
	}

	public Asset_Updater remoteIdLt(@NonNull String value) {
		return where(schema.remoteId, "<", value);
	}

	public Asset_Updater remoteIdLe(@NonNull String value) {
		return where(schema.remoteId, "<=", value);
	}

	public Asset_Updater remoteIdGt(@NonNull String value) {
		return where(schema.remoteId, ">", value);
	}

	public Asset_Updater remoteIdGe(@NonNull String value) {
		return where(schema.remoteId, ">=", value);
	}

	public Asset_Updater lastAccessedAtEq(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Updater lastAccessedAtNotEq(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
	}

	/**
	 * The Func1 serializes each Timestamp as the IN list is built, so the list holds stored-form
	 * strings.
	 */
	public Asset_Updater lastAccessedAtIn(@NonNull Collection<Timestamp> value) {
		return in(false, schema.lastAccessedAt, value, new Func1<Timestamp, String>() {
			@Override
			public String call(Timestamp value) {
				return TypeAdapters.serializeSqlTimestamp(value);
			}
		});
	}

	public Asset_Updater lastAccessedAtNotIn(@NonNull Collection<Timestamp> value) {
		return in(true, schema.lastAccessedAt, value, new Func1<Timestamp, String>() {
			@Override
			public String call(Timestamp value) {
				return TypeAdapters.serializeSqlTimestamp(value);
			}
		});
	}

	/**
	 * Varargs wrappers delegate to the Collection forms, so serialization lives in one place.
	 */
	public final Asset_Updater lastAccessedAtIn(@NonNull Timestamp... value) {
		return lastAccessedAtIn(Arrays.asList(value));
	}

	public final Asset_Updater lastAccessedAtNotIn(@NonNull Timestamp... value) {
		return lastAccessedAtNotIn(Arrays.asList(value));
	}

	public Asset_Updater lastAccessedAtLt(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Updater lastAccessedAtLe(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Updater lastAccessedAtGt(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
	}

	public Asset_Updater lastAccessedAtGe(@NonNull Timestamp value) {
		return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
	}

	/**
	 * The id conditions follow the same operator and IN pattern as the serverId ones.
	 */
	public Asset_Updater idEq(long value) {
		return where(schema.id, "=", value);
	}

	public Asset_Updater idNotEq(long value) {
		return where(schema.id, "<>", value);
	}

	public Asset_Updater idIn(@NonNull Collection<Long> value) {
		return in(false, schema.id, value);
	}

	public Asset_Updater idNotIn(@NonNull Collection<Long> value) {
		return in(true, schema.id, value);
	}

	public final Asset_Updater idIn(@NonNull Long... value) {
		return idIn(Arrays.asList(value));
	}

	public final Asset_Updater idNotIn(@NonNull Long... value) {
		return idNotIn(Arrays.asList(value));
	}

	public Asset_Updater idLt(long value) {
		return where(schema.id, "<", value);
	}

	public Asset_Updater idLe(long value) {
		return where(schema.id, "<=", value);
	}

	public Asset_Updater idGt(long value) {
		return where(schema.id, ">", value);
	}

	public Asset_Updater idGe(long value) {
		return where(schema.id, ">=", value);
	}

	/**
	 * Passes the lower bound first and the upper bound second to whereBetween, like
	 * serverIdBetween.
	 */
	public Asset_Updater idBetween(long min, long max) {
		return whereBetween(schema.id, min, max);
	}

}
