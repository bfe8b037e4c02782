package tv.dratenix.promise;

import android.support.annotation.Nullable;

/**
 * Parameters of a watcher, which sees the outcome and passes it on unchanged.
 */
public interface WatchParams<T> extends ResultParams<T> {
	T getValue();

	/**
	 * Set for a failure; otherwise null, as in finish.
	 */
	@Nullable
	Exception getException();
}
