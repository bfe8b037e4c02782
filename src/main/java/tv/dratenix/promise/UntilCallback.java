package tv.dratenix.promise;

/**
 * Decides after each round of a loop: true stops it (the round's outcome becomes the loop's),
 * false runs the round again.
 */
public interface UntilCallback {
	Deferred<Boolean> run(UntilParams params) throws Exception;
}
