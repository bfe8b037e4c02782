/*
 * Checked downcast that returns the object typed as the given class, or null when it is not an
 * instance.
 */
package tv.dratenix.support;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class Types {

    @Nullable
    public static <T>T as(@NonNull Class<T> t, @Nullable Object source) {
        // isInstance is false for null, so a null source also gives null.
        if (!t.isInstance(source)) {
            return null;
        }
        return t.cast(source);
    }
}
