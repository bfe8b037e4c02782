package tv.dratenix.promise;

/**
 * Something that can be called off.
 */
public interface Cancellable {
	/**
	 * For Dispatcher.postWithCancel it removes only work not yet run; later calls do nothing.
	 */
	void cancel();
}
