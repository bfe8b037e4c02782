package tv.dratenix.promise.http;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * A response whose body was read as a JSON object.
 */
public class ResponseJsonObject extends ResponseUnit {
	@NonNull
	private final JsonObject mBody;

	/**
	 * For an error status whose body is no JSON object, the body is an empty object.
	 */
	public ResponseJsonObject(@NonNull Response response, @NonNull JsonObject body) {
		super(response);
		mBody = body;
	}

	@NonNull
	public JsonObject getBody() {
		return mBody;
	}
}
