package tv.dratenix.promise;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What the callbacks that see a whole outcome receive.
 */
final class StepParams<T> implements FailParams<T>, ThenParams<T>, FinishParams<T>, WatchParams<T> {
	@NonNull
	private final Result<T> mResult;
	@NonNull
	private final Execution mExecution;

	StepParams(@NonNull Result<T> result, @NonNull Execution execution) {
		mResult = result;
		mExecution = execution;
	}

	@NonNull
	@Override
	public Result<T> asResult() {
		return mResult;
	}

	@Override
	public T getValue() {
		return mResult.getValue();
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public Exception getException() {
		return mResult.getException();
	}

	@NonNull
	@Override
	public Deferred<T> asDeferred() {
		return Defer.of(mResult);
	}

	@NonNull
	@Override
	public CancelToken getCancelToken() {
		return mResult.getCancelToken();
	}

	@NonNull
	@Override
	public ArrayCloseableStack getScope() {
		return mExecution.getScope();
	}

	@Nullable
	@Override
	public Object getTag() {
		return mExecution.getTag();
	}
}
