package tv.dratenix.promise;

import android.support.annotation.NonNull;

/**
 * Starts chains.
 */
public final class Promises {
	private Promises() {
	}

	/** A chain whose first step is the callback. */
	public static <T> Promise<T> when(@NonNull WhenCallback<T> callback) {
		return Promise.start(callback);
	}

	/** A chain that succeeds with the value. */
	public static <T> Promise<T> success(T value) {
		return Promise.of(Results.success(value));
	}

	/** A chain that fails with the exception. */
	public static <T> Promise<T> fail(@NonNull Exception exception) {
		return Promise.of(Results.<T>fail(exception));
	}
}
