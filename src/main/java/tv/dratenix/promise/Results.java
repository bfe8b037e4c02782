package tv.dratenix.promise;

import android.support.annotation.NonNull;

/**
 * Makes finished results.
 */
public final class Results {
	private Results() {
	}

	/**
	 * These results carry fixed tokens, so on their own they never read cancelled.
	 */
	public static <T> Result<T> success(T value) {
		return new Result<>(value, null, Result.NEVER_CANCELED);
	}

	public static <T> Result<T> fail(@NonNull Exception exception) {
		return new Result<>(null, exception, Result.NEVER_CANCELED);
	}

	/**
	 * Value and exception are null, and only the token marks the cancel.
	 */
	public static <T> Result<T> cancel() {
		return new Result<>(null, null, Result.CANCELED);
	}
}
