package tv.dratenix.promise.http;

import java.util.Date;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * What every response carries, whatever its body was read into: status, headers, the request it
 * answers and the times it was sent and received.
 */
public class ResponseUnit {
	/**
	 * HttpTask closes the response before this is handed on, so only the status, headers and
	 * request data stay readable.
	 */
	@NonNull
	private final Response mResponse;

	public ResponseUnit(@NonNull Response response) {
		mResponse = response;
	}

	@NonNull
	public Protocol getProtocol() {
		return mResponse.protocol();
	}

	public int getCode() {
		return mResponse.code();
	}

	@NonNull
	public String getMessage() {
		return mResponse.message();
	}

	@NonNull
	public Headers getHeaders() {
		return mResponse.headers();
	}

	@NonNull
	public String getRequestMethod() {
		return mResponse.request().method();
	}

	@NonNull
	public HttpUrl getRequestUrl() {
		return mResponse.request().url();
	}

	/**
	 * Both times are wall-clock milliseconds by this device's clock.
	 */
	public long getSentRequestAtMillis() {
		return mResponse.sentRequestAtMillis();
	}

	public long getReceivedResponseAtMillis() {
		return mResponse.receivedResponseAtMillis();
	}

	/** When the response arrived, by this device's clock. */
	@NonNull
	public Date getLocalDate() {
		return new Date(mResponse.receivedResponseAtMillis());
	}

	/** The server's Date header; null when it is missing or cannot be parsed. */
	@Nullable
	public Date getServerDate() {
		return mResponse.headers().getDate("Date");
	}

	/**
	 * Package-private; the status check uses it.
	 */
	boolean isSuccessful() {
		return mResponse.isSuccessful();
	}

	/**
	 * The body as text, read without consuming it, so it is there only before a reader has taken
	 * it; null when there is none or it cannot be read.
	 */
	@Nullable
	public String bodyToString() {
		if (mResponse.body() == null) {
			return null;
		}
		// This copies the whole remaining body into memory. A body that a reader has already
		// closed throws IllegalStateException, which gives null.
		try (ResponseBody peeked = mResponse.peekBody(Long.MAX_VALUE)) {
			return peeked.string();
		} catch (IOException | IllegalStateException e) {
			return null;
		}
	}
}
