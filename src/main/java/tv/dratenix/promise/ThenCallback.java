package tv.dratenix.promise;

public interface ThenCallback<T, R> {
	/**
	 * This runs even for a cancelled chain, and the returned outcome replaces the one before.
	 */
	Deferred<R> run(ThenParams<T> params) throws Exception;
}
