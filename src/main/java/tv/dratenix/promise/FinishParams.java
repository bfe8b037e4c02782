package tv.dratenix.promise;

import android.support.annotation.Nullable;

/**
 * Parameters of the closing callback of a chain, run whatever the chain ended in.
 */
public interface FinishParams<T> extends ResultParams<T> {
	T getValue();

	/**
	 * This is set for a failure. Read a cancel through asResult, not here.
	 */
	@Nullable
	Exception getException();
}
