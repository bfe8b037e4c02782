/*
 * Unchecked exception, separate from the runtime's OutOfMemoryError, whose constructors hand
 * message and cause straight to RuntimeException.
 */
package tv.dratenix.utils;

public class OutOfMemoryException extends RuntimeException {
	public OutOfMemoryException() {}

	public OutOfMemoryException(String message) {
		super(message);
	}

	public OutOfMemoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public OutOfMemoryException(Throwable cause) {
		super(cause);
	}
}
