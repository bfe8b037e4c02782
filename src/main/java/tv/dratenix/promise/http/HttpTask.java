package tv.dratenix.promise.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.dratenix.promise.Defer;
import tv.dratenix.promise.Deferred;
import tv.dratenix.promise.ExecutionContext;
import tv.dratenix.promise.ProgressReporter;
import tv.dratenix.promise.Promise;
import tv.dratenix.promise.Promises;
import tv.dratenix.promise.WhenCallback;
import tv.dratenix.promise.WhenParams;

/**
 * An HTTP call that is made when a promise of it runs. asJsonObject, asJsonArray, asString,
 * noBody, writeTo and asFile choose what the response body is read into; unless error statuses
 * are allowed, a status outside 2xx fails the promise with HttpResponseException. The listeners
 * see each response before its body is read, and each failure.
 */
public final class HttpTask {
	/**
	 * Called with each response once the call returns, before the status check and the body read,
	 * so it also sees error statuses.
	 */
	public interface OnResponseListener {
		void onResponse(@NonNull ResponseUnit response);
	}

	/**
	 * Called with whatever the read step throws, just before the promise fails with it. A run that
	 * was already cancelled makes no call and reports nothing.
	 */
	public interface OnFailureListener {
		void onFailure(@NonNull Throwable throwable);
	}

	/** Reads the body of a response that passed the status check. */
	private interface BodyReader<T> {
		T read(@NonNull Response response, @NonNull ExecutionContext context, @Nullable ProgressReporter<HttpProgress> reporter) throws IOException;
	}

	/**
	 * At most this many bytes are copied per read when a body is written to a file.
	 */
	private static final int BUFFER_SIZE = 8192;

	@NonNull
	private final Call mCall;
	@Nullable
	private OnResponseListener mOnResponseListener;
	@Nullable
	private OnFailureListener mOnFailureListener;

	public HttpTask(@NonNull Call call) {
		mCall = call;
	}

	public HttpTask setOnResponseListener(@Nullable OnResponseListener listener) {
		mOnResponseListener = listener;
		return this;
	}

	public HttpTask setOnFailureListener(@Nullable OnFailureListener listener) {
		mOnFailureListener = listener;
		return this;
	}

	public Reader<ResponseJsonObject> asJsonObject() {
		return asJsonObject(false);
	}

	/** An error status whose body is no JSON object gives an empty object. */
	public Reader<ResponseJsonObject> asJsonObject(boolean allowErrorStatus) {
		return new Reader<>(allowErrorStatus, new BodyReader<ResponseJsonObject>() {
			@Override
			public ResponseJsonObject read(@NonNull Response response, @NonNull ExecutionContext context, @Nullable ProgressReporter<HttpProgress> reporter) throws IOException {
				// readJson gives JsonNull for an error status whose body is no JSON, which then
				// falls to the empty-object branch below.
				final JsonElement json = readJson(response);
				if (json.isJsonObject()) {
					return new ResponseJsonObject(response, json.getAsJsonObject());
				}
				// Reached only when error statuses are allowed, since otherwise the status check
				// has already thrown.
				if (!response.isSuccessful()) {
					return new ResponseJsonObject(response, new JsonObject());
				}
				throw new JsonParseException("The body is not a JSON object.");
			}
		});
	}

	public Reader<ResponseJsonArray> asJsonArray() {
		// There is no allowErrorStatus here, so an error status always fails with
		// HttpResponseException before the body is read.
		return new Reader<>(false, new BodyReader<ResponseJsonArray>() {
			@Override
			public ResponseJsonArray read(@NonNull Response response, @NonNull ExecutionContext context, @Nullable ProgressReporter<HttpProgress> reporter) throws IOException {
				final JsonElement json = readJson(response);
				if (!json.isJsonArray()) {
					throw new JsonParseException("The body is not a JSON array.");
				}
				return new ResponseJsonArray(response, json.getAsJsonArray());
			}
		});
	}

	public Reader<ResponseString> asString() {
		return asString(false);
	}

	public Reader<ResponseString> asString(boolean allowErrorStatus) {
		return new Reader<>(allowErrorStatus, new BodyReader<ResponseString>() {
			@Override
			public ResponseString read(@NonNull Response response, @NonNull ExecutionContext context, @Nullable ProgressReporter<HttpProgress> reporter) throws IOException {
				return new ResponseString(response, readString(response));
			}
		});
	}

	public Reader<ResponseNoBody> noBody() {
		return noBody(false);
	}

	public Reader<ResponseNoBody> noBody(boolean allowErrorStatus) {
		return new Reader<>(allowErrorStatus, new BodyReader<ResponseNoBody>() {
			@Override
			public ResponseNoBody read(@NonNull Response response, @NonNull ExecutionContext context, @Nullable ProgressReporter<HttpProgress> reporter) {
				return new ResponseNoBody(response);
			}
		});
	}

	/** Writes the body to the file, reporting the bytes received. */
	public Reader<ResponseFile> writeTo(@NonNull final File file) {
		return new Reader<>(false, new BodyReader<ResponseFile>() {
			@Override
			public ResponseFile read(@NonNull Response response, @NonNull ExecutionContext context, @Nullable ProgressReporter<HttpProgress> reporter) throws IOException {
				final ResponseBody body = response.body();
				copy(body, file, context, reporter);
				// An absent body leaves an empty file and a null content type.
				return new ResponseFile(response, file, body != null ? body.contentType() : null);
			}
		});
	}

	/** Writes the body to a temporary file, which is deleted when the submitted chain has ended. */
	public Reader<File> asFile() {
		return new Reader<>(false, new BodyReader<File>() {
			@Override
			public File read(@NonNull Response response, @NonNull ExecutionContext context, @Nullable ProgressReporter<HttpProgress> reporter) throws IOException {
				final File file = File.createTempFile("http", ".tmp");
				// The deletion is registered before the copy, so the file is also removed when the
				// copy fails or is cancelled.
				context.getScope().push(new Closeable() {
					@Override
					public void close() {
						//noinspection ResultOfMethodCallIgnored
						file.delete();
					}
				});
				copy(response.body(), file, context, reporter);
				return file;
			}
		});
	}

	@NonNull
	private static String readString(@NonNull Response response) throws IOException {
		final ResponseBody body = response.body();
		// The whole body is read into memory. An absent body reads as "".
		return body != null ? body.string() : "";
	}

	/** An error status whose body is no JSON reads as JSON null. */
	@NonNull
	private static JsonElement readJson(@NonNull Response response) throws IOException {
		final String text = readString(response);
		try {
			return JsonParser.parseString(text);
		} catch (JsonParseException e) {
			if (!response.isSuccessful()) {
				return JsonNull.INSTANCE;
			}
			throw e;
		}
	}

	private static void copy(@Nullable ResponseBody body, @NonNull File file, @NonNull ExecutionContext context, @Nullable ProgressReporter<HttpProgress> reporter) throws IOException {
		// contentLength is -1 when the length is unknown, so progress then carries max -1. It is 0
		// when there is no body. For example, a 20000-byte body could report 8192, 16384, then
		// 20000.
		final long max = body != null ? body.contentLength() : 0;
		long received = 0;
		// The file is opened, and so created or truncated, before the null check. A missing body
		// therefore still leaves an empty file.
		try (OutputStream output = new FileOutputStream(file)) {
			if (body == null) {
				return;
			}
			try (InputStream input = body.byteStream()) {
				final byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = input.read(buffer)) >= 0) {
					// Cancellation is checked after each read and before the write, so the bytes
					// already written stay in the file. writeTo keeps that partial file, while
					// asFile's scope deletes it.
					if (context.getCancelToken().isCanceled()) {
						throw new InterruptedIOException("Canceled.");
					}
					output.write(buffer, 0, read);
					received += read;
					if (reporter != null) {
						reporter.report(new HttpProgress(received, max));
					}
				}
			}
		}
	}

	/**
	 * How the response of a task is checked and read; promise() makes the call each time the
	 * chain runs.
	 */
	public final class Reader<T> {
		private final boolean mAllowErrorStatus;
		@NonNull
		private final BodyReader<T> mBodyReader;
		@Nullable
		private ProgressReporter<HttpProgress> mProgressReporter;

		Reader(boolean allowErrorStatus, @NonNull BodyReader<T> bodyReader) {
			mAllowErrorStatus = allowErrorStatus;
			mBodyReader = bodyReader;
		}

		/** Receives the download progress of the body. */
		public Reader<T> progress(@Nullable ProgressReporter<HttpProgress> reporter) {
			mProgressReporter = reporter;
			return this;
		}

		@NonNull
		public Promise<T> promise() {
			// The listener fields are read when the step runs, so a listener set after promise()
			// still applies.
			return Promises.when(new WhenCallback<T>() {
				@Override
				public Deferred<T> run(@NonNull WhenParams params) throws Exception {
					// An already cancelled run makes no call and does not reach the failure
					// listener.
					if (params.getCancelToken().isCanceled()) {
						return Defer.cancel();
					}
					try {
						return Defer.success(read(params));
					} catch (Exception e) {
						final OnFailureListener listener = mOnFailureListener;
						if (listener != null) {
							listener.onFailure(e);
						}
						// Rethrown so that the promise fails with the same exception after the
						// listener has seen it.
						throw e;
					}
				}
			});
		}

		private T read(@NonNull ExecutionContext context) throws IOException {
			// A call runs once; a chain run again makes it anew.
			final Call call = mCall.isExecuted() ? mCall.clone() : mCall;
			// The response is closed once the body reader returns or throws, so every reader must
			// finish with the body inside this block.
			try (Response response = call.execute()) {
				final ResponseUnit unit = new ResponseUnit(response);
				final OnResponseListener listener = mOnResponseListener;
				if (listener != null) {
					listener.onResponse(unit);
				}
				if (!mAllowErrorStatus) {
					// An error status fails here, before the body is read, so no progress is
					// reported for it.
					HttpUtils.ensureSuccessStatusCode(unit);
				}
				return mBodyReader.read(response, context, mProgressReporter);
			}
		}
	}
}
