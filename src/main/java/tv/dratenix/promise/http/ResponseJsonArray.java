package tv.dratenix.promise.http;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;

import okhttp3.Response;

/**
 * A response whose body was read as a JSON array.
 */
public class ResponseJsonArray extends ResponseUnit {
	@NonNull
	private final JsonArray mBody;

	/**
	 * The body is the parsed array; the response's own body has already been read.
	 */
	public ResponseJsonArray(@NonNull Response response, @NonNull JsonArray body) {
		super(response);
		mBody = body;
	}

	@NonNull
	public JsonArray getBody() {
		return mBody;
	}
}
