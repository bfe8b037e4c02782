package tv.dratenix.promise;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Hands data on together with the cancel token and tag of the chain that produced it.
 */
public class Transfer<T> implements TaggedCancelState {
	@NonNull
	private final TaggedCancelState mState;
	private final T mData;

	public Transfer(@NonNull TaggedCancelState state, T data) {
		// Cancel and tag are read through the state on each call, so a later cancel shows.
		mState = state;
		mData = data;
	}

	public T getData() {
		return mData;
	}

	@NonNull
	@Override
	public CancelToken getCancelToken() {
		return mState.getCancelToken();
	}

	@Nullable
	@Override
	public Object getTag() {
		return mState.getTag();
	}
}
