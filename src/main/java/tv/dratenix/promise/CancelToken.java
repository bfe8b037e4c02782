package tv.dratenix.promise;

/**
 * Tells whether the work it belongs to has been cancelled.
 */
public interface CancelToken {
	/**
	 * True once cancel() has been called on the chain's Canceller.
	 */
	boolean isCanceled();
}
