package tv.dratenix.promise;

/**
 * Parameters of an until check: the outcome of the round that just ended and the loop's counter.
 */
public interface UntilParams extends ResultParams<Object>, EntryParams {
}
