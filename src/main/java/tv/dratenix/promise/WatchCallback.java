package tv.dratenix.promise;

public interface WatchCallback<T> {
	/**
	 * A throw turns the outcome into a failure, and a return passes it on unchanged.
	 */
	void run(WatchParams<T> params) throws Exception;
}
