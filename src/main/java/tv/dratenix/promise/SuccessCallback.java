package tv.dratenix.promise;

public interface SuccessCallback<T, R> {
	/**
	 * The returned deferred's outcome becomes the step's. A null return or a throw fails it.
	 */
	Deferred<R> run(SuccessParams<T> params) throws Exception;
}
