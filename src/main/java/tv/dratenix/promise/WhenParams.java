package tv.dratenix.promise;

/**
 * Parameters of the first step of a chain.
 */
public interface WhenParams extends ExecutionContext {
}
