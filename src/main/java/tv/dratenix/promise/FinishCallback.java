package tv.dratenix.promise;

public interface FinishCallback<T> {
	/**
	 * A thrown exception turns the outcome into a failure; otherwise the outcome passes on
	 * unchanged.
	 */
	void run(FinishParams<T> params) throws Exception;
}
