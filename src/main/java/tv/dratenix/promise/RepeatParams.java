package tv.dratenix.promise;

/**
 * Parameters of the body of a repeat, run again each time its until check answers false.
 */
public interface RepeatParams extends EntryParams {
}
