package tv.dratenix.promise;

import android.support.annotation.NonNull;

/**
 * Parameters of a step that sees the whole outcome of the step before it.
 */
public interface ResultParams<T> extends ExecutionContext {
	/**
	 * The outcome as it came, with its own cancel token and exception.
	 */
	@NonNull
	Result<T> asResult();
}
