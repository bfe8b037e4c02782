package tv.dratenix.promise;

public interface FailCallback<T> {
	/**
	 * The returned outcome replaces the failure. A throw or a null return fails the step.
	 */
	Deferred<T> run(FailParams<T> params) throws Exception;
}
