package tv.dratenix.promise;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The outcome of a piece of work: a value, an exception, or a cancel token that reads cancelled.
 */
public final class Result<T> {
	/**
	 * This is the token of every result made by Results.cancel, and it always reads cancelled.
	 */
	static final CancelToken CANCELED = new CancelToken() {
		@Override
		public boolean isCanceled() {
			return true;
		}
	};

	static final CancelToken NEVER_CANCELED = new CancelToken() {
		@Override
		public boolean isCanceled() {
			return false;
		}
	};

	private final T mValue;
	@Nullable
	private final Exception mException;
	@NonNull
	private final CancelToken mCancelToken;

	Result(T value, @Nullable Exception exception, @NonNull CancelToken cancelToken) {
		mValue = value;
		mException = exception;
		mCancelToken = cancelToken;
	}

	public T getValue() {
		return mValue;
	}

	public Exception getException() {
		return mException;
	}

	@NonNull
	public CancelToken getCancelToken() {
		return mCancelToken;
	}

	/**
	 * The token is read on each call. A success tied to a run's token stops counting as one once
	 * the run is cancelled.
	 */
	boolean isSucceeded() {
		return mException == null && !mCancelToken.isCanceled();
	}

	/**
	 * A cancel wins over an exception, so a cancelled failure is neither failed nor succeeded.
	 */
	boolean isFailed() {
		return mException != null && !mCancelToken.isCanceled();
	}

	@SuppressWarnings("unchecked")
	<R> Result<R> cast() {
		return (Result<R>) this;
	}
}
