package tv.dratenix.promise.http;

import android.support.annotation.NonNull;

import okhttp3.Response;

/**
 * A response whose body was read as text.
 */
public class ResponseString extends ResponseUnit {
	@NonNull
	private final String mBody;

	/**
	 * The whole body as text; it is empty when the response had none.
	 */
	public ResponseString(@NonNull Response response, @NonNull String body) {
		super(response);
		mBody = body;
	}

	@NonNull
	public String getBody() {
		return mBody;
	}
}
