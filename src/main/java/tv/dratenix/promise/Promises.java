package tv.dratenix.promise;

import android.support.annotation.NonNull;

import java.util.List;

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

	/** Runs the chains at once; succeeds with their values in order, or fails with the first failure. */
	public static <T> Promise<List<T>> whenAll(@NonNull List<? extends Promise<? extends T>> promises) {
		return Promise.all(promises);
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
