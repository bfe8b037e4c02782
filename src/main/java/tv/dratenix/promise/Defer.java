package tv.dratenix.promise;

import android.support.annotation.NonNull;

/**
 * Makes finished deferred outcomes for step callbacks to return.
 */
public final class Defer {
	private Defer() {
	}

	public static <T> Deferred<T> success(T value) {
		return new Deferred<>(Results.success(value));
	}

	public static <T> Deferred<T> fail(@NonNull Exception exception) {
		return new Deferred<>(Results.<T>fail(exception));
	}

	public static <T> Deferred<T> cancel() {
		return new Deferred<>(Results.<T>cancel());
	}

	static <T> Deferred<T> of(@NonNull Result<T> result) {
		return new Deferred<>(result);
	}
}
