package tv.dratenix.promise.http;

import android.support.annotation.NonNull;

import okhttp3.Response;

/**
 * A response whose body, if any, was not read (HEAD, or a status alone).
 */
public class ResponseNoBody extends ResponseUnit {
	/**
	 * The body, if any, is left unread and is closed with the response.
	 */
	public ResponseNoBody(@NonNull Response response) {
		super(response);
	}
}
