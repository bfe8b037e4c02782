/*
 * Converts java.sql.Timestamp values to and from strings so the ORM, through the annotation below,
 * can store them as text columns. Writing uses Timestamp.toString, and reading accepts that layout
 * or a date-only one.
 */
package tv.dratenix.loilonote.db2;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.annotation.StaticTypeAdapter;
import com.github.gfx.android.orma.annotation.StaticTypeAdapters;

import java.sql.Timestamp;

@StaticTypeAdapters({
@StaticTypeAdapter(
  targetType=Timestamp.class,
  serializedType=String.class,
  serializer="serializeSqlTimestamp",
  deserializer="deserializeSqlTimestamp"
)
})
public class TypeAdapters {
    public static String serializeSqlTimestamp(@NonNull Timestamp timestamp) {
        return timestamp.toString();
    }

    public static Timestamp deserializeSqlTimestamp(@NonNull String value) {
        try {
            // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.f...] layout that
            // serializeSqlTimestamp writes, and throws IllegalArgumentException for anything else.
            return Timestamp.valueOf(value);
        } catch (IllegalArgumentException e) {
            // Fall back to parsing a date-only value
            java.sql.Date date = java.sql.Date.valueOf(value);
            // A date-only string becomes midnight of that day in local time. Text that fits
            // neither layout throws from Date.valueOf.
            return new Timestamp(date.getTime());
        }
    }
}
