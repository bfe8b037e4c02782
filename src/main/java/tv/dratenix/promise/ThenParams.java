package tv.dratenix.promise;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Parameters of a step run whatever the step before it ended in.
 */
public interface ThenParams<T> extends ResultParams<T> {
	T getValue();

	/**
	 * This is set for a failure. Read a cancel through asResult, not here.
	 */
	@Nullable
	Exception getException();

	/** Passes the outcome on unchanged. */
	@NonNull
	Deferred<T> asDeferred();
}
