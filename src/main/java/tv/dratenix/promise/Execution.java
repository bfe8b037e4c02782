package tv.dratenix.promise;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The state one run of a chain carries from step to step: cancel token, tag, scope, and the
 * counter of the loop it runs in. It is also what the first step of a chain and the body of a
 * repeat receive.
 */
final class Execution implements WhenParams, RepeatParams {
	/** Cancel token of a run, cancelled by its canceller or with the run it was started from. */
	static final class Token implements CancelToken, Canceller {
		@Nullable
		private final CancelToken mParent;
		private volatile boolean mCanceled;

		Token(@Nullable CancelToken parent) {
			mParent = parent;
		}

		@Override
		public boolean isCanceled() {
			return mCanceled || (mParent != null && mParent.isCanceled());
		}

		@Override
		public void cancel() {
			mCanceled = true;
		}
	}

	@NonNull
	private final CancelToken mCancelToken;
	@NonNull
	private final ArrayCloseableStack mScope;
	@Nullable
	private final Object mTag;
	@NonNull
	private final AtomicInteger mIndex;

	Execution(@NonNull CancelToken cancelToken, @NonNull ArrayCloseableStack scope, @Nullable Object tag, @NonNull AtomicInteger index) {
		mCancelToken = cancelToken;
		mScope = scope;
		mTag = tag;
		mIndex = index;
	}

	Execution withIndex(@NonNull AtomicInteger index) {
		return new Execution(mCancelToken, mScope, mTag, index);
	}

	@NonNull
	@Override
	public CancelToken getCancelToken() {
		return mCancelToken;
	}

	@NonNull
	@Override
	public ArrayCloseableStack getScope() {
		return mScope;
	}

	@Nullable
	@Override
	public Object getTag() {
		return mTag;
	}

	@NonNull
	@Override
	public AtomicInteger getIndex() {
		return mIndex;
	}

	boolean isCanceled() {
		return mCancelToken.isCanceled();
	}

	/** A successful result of this run. */
	<T> Result<T> success(T value) {
		return new Result<>(value, null, mCancelToken);
	}

	<T> Result<T> failure(@NonNull Exception exception) {
		return new Result<>(null, exception, mCancelToken);
	}

	/**
	 * Runs a step callback and waits for the deferred it returns. A thrown exception fails the
	 * step; a null deferred too.
	 */
	<T> Result<T> call(@NonNull Callable<Deferred<T>> step) {
		final Deferred<T> deferred;
		try {
			deferred = step.call();
		} catch (Exception e) {
			return failure(e);
		}
		if (deferred == null) {
			return failure(new NullPointerException("A step returned no deferred."));
		}
		return adopt(deferred.asResult());
	}

	/** Restates a finished result as an outcome of this run. */
	<T> Result<T> adopt(@NonNull Result<T> result) {
		if (result.getCancelToken().isCanceled()) {
			return result.getCancelToken() == Result.CANCELED ? result : Results.<T>cancel();
		}
		if (result.getException() != null) {
			return failure(result.getException());
		}
		return success(result.getValue());
	}
}
