package tv.dratenix.promise;

import android.support.annotation.NonNull;

/**
 * Parameters of a step run when the step before it failed.
 */
public interface FailParams<T> extends ResultParams<T> {
	/**
	 * This is never null, because the params are made only for a failed outcome.
	 */
	@NonNull
	Exception getException();

	/** Passes the failure on unchanged. */
	@NonNull
	Deferred<T> asDeferred();
}
