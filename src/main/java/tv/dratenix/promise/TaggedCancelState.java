package tv.dratenix.promise;

import android.support.annotation.NonNull;

/**
 * A tag together with the cancel token of the chain that it belongs to.
 */
public interface TaggedCancelState extends Tagged {
	/**
	 * Children made by get read this token, so cancelling it cancels them.
	 */
	@NonNull
	CancelToken getCancelToken();
}
