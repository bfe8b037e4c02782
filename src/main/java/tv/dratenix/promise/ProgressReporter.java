package tv.dratenix.promise;

/**
 * Receives the progress of a piece of work, on whatever thread does the work.
 */
public interface ProgressReporter<T> {
	/**
	 * This can be called on a background thread, so move to the UI thread before touching views.
	 */
	void report(T progress);
}
