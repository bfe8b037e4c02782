package tv.dratenix.promise;

import android.support.annotation.NonNull;

/**
 * The state a step runs in: cancel token, tag, and the scope that closes what is pushed onto it
 * when the submitted chain ends.
 */
public interface ExecutionContext extends TaggedCancelState {
	/**
	 * The steps of a run share the scope, and chains taken in with get share their parent's.
	 */
	@NonNull
	ArrayCloseableStack getScope();
}
