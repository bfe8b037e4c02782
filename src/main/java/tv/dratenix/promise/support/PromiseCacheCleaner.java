/*
 * Callback handed a non-null data value whose cache should be cleared.
 */
package tv.dratenix.promise.support;

import android.support.annotation.NonNull;

public interface PromiseCacheCleaner<TData> {
	void onClearDataCache(@NonNull final TData data);
}
