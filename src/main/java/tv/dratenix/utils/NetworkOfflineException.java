/*
 * Unchecked exception for an offline network; its four constructors pass message and cause
 * unchanged to RuntimeException.
 */
package tv.dratenix.utils;

public class NetworkOfflineException extends RuntimeException {
	public NetworkOfflineException() {}

	public NetworkOfflineException(String message) {
		super(message);
	}

	public NetworkOfflineException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetworkOfflineException(Throwable cause) {
		super(cause);
	}
}
