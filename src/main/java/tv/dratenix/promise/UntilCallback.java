package tv.dratenix.promise;

/**
 * Decides after each round of a loop: a deferred true stops it (the round's outcome becomes the
 * loop's), anything else runs the round again.
 */
public interface UntilCallback {
	/**
	 * Only a Boolean true stops the loop, and a failure ends it failed.
	 */
	Deferred<?> run(UntilParams params) throws Exception;
}
