package tv.dratenix.promise;

import android.support.annotation.NonNull;

public interface WhenCallback<T> {
	/**
	 * This is not called when the chain is already cancelled, and a null return fails it.
	 */
	Deferred<T> run(@NonNull WhenParams params) throws Exception;
}
