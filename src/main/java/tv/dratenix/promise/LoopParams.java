package tv.dratenix.promise;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What an until check receives.
 */
final class LoopParams implements UntilParams {
	@NonNull
	private final Result<Object> mResult;
	@NonNull
	private final Execution mExecution;

	LoopParams(@NonNull Result<?> result, @NonNull Execution execution) {
		mResult = result.cast();
		mExecution = execution;
	}

	@NonNull
	@Override
	public Result<Object> asResult() {
		return mResult;
	}

	@NonNull
	@Override
	public AtomicInteger getIndex() {
		return mExecution.getIndex();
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
