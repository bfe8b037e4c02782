package tv.dratenix.promise;

/**
 * Handle of a submitted chain; cancel() marks its cancel token, and the chain stops at its next
 * step.
 */
public interface Canceller extends Cancellable {
}
