package tv.dratenix.promise.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * A response with a status outside 2xx; made from the status alone, it knows nothing else.
 */
public class HttpResponseException extends IOException {
	private final int mCode;
	@Nullable
	private final Headers mHeaders;
	@Nullable
	private final String mRequestMethod;
	@Nullable
	private final HttpUrl mRequestUrl;
	private final long mSentRequestAtMillis;
	private final long mReceivedResponseAtMillis;

	/**
	 * Built from the code alone, so headers, method and URL stay null and both times stay 0.
	 */
	public HttpResponseException(int code) {
		this(code, "HTTP " + code, null);
	}

	public HttpResponseException(int code, @Nullable String message) {
		this(code, message, null);
	}

	public HttpResponseException(int code, @Nullable Throwable cause) {
		this(code, "HTTP " + code, cause);
	}

	/**
	 * Each constructor that takes no response ends here, so none of them carries request data.
	 */
	public HttpResponseException(int code, @Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
		mCode = code;
		mHeaders = null;
		mRequestMethod = null;
		mRequestUrl = null;
		mSentRequestAtMillis = 0;
		mReceivedResponseAtMillis = 0;
	}

	/**
	 * The message is the code and the reason, for example 404 Not Found. The request data comes
	 * from the response.
	 */
	public HttpResponseException(@NonNull ResponseUnit response) {
		super(response.getCode() + " " + response.getMessage());
		mCode = response.getCode();
		mHeaders = response.getHeaders();
		mRequestMethod = response.getRequestMethod();
		mRequestUrl = response.getRequestUrl();
		mSentRequestAtMillis = response.getSentRequestAtMillis();
		mReceivedResponseAtMillis = response.getReceivedResponseAtMillis();
	}

	public int getCode() {
		return mCode;
	}

	@Nullable
	public Headers getHeaders() {
		return mHeaders;
	}

	@Nullable
	public String getRequestMethod() {
		return mRequestMethod;
	}

	@Nullable
	public HttpUrl getRequestUrl() {
		return mRequestUrl;
	}

	public long getSentRequestAtMillis() {
		return mSentRequestAtMillis;
	}

	public long getReceivedResponseAtMillis() {
		return mReceivedResponseAtMillis;
	}
}
