package tv.dratenix.promise;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Parameters of a step run when the step before it succeeded, with that step's value.
 */
public class SuccessParams<T> implements ExecutionContext {
	private final T mValue;
	@NonNull
	private final CancelToken mCancelToken;
	@NonNull
	private final ArrayCloseableStack mScope;
	@Nullable
	private final Object mTag;

	/**
	 * Token, scope and tag are the run's. The token is read live, so a cancel made during the step
	 * shows here.
	 */
	public SuccessParams(T value, @NonNull CancelToken cancelToken, @NonNull ArrayCloseableStack scope, @Nullable Object tag) {
		mValue = value;
		mCancelToken = cancelToken;
		mScope = scope;
		mTag = tag;
	}

	public T getValue() {
		return mValue;
	}

	/** Passes the value on unchanged. */
	@NonNull
	public Deferred<T> asDeferred() {
		return Defer.success(mValue);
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
}
