package tv.dratenix.promise.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import tv.dratenix.promise.ProgressReporter;

/**
 * Sends the body it wraps and reports the bytes written so far after each write.
 */
public class ProgressRequestBody extends RequestBody {
	@NonNull
	private final RequestBody mBody;
	@Nullable
	private final ProgressReporter<HttpProgress> mReporter;

	public ProgressRequestBody(@NonNull RequestBody body, @Nullable ProgressReporter<HttpProgress> reporter) {
		mBody = body;
		mReporter = reporter;
	}

	@Nullable
	@Override
	public MediaType contentType() {
		return mBody.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return mBody.contentLength();
	}

	@Override
	public void writeTo(@NonNull BufferedSink sink) throws IOException {
		// Without a reporter the body is written straight through, with no extra buffer.
		if (mReporter == null) {
			mBody.writeTo(sink);
			return;
		}
		// -1 when the wrapped body's length is unknown; reports then carry max -1.
		final long max = contentLength();
		// Each writeTo call counts from 0, so a body written again, for example on a retry,
		// reports from the start.
		final BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
			private long mWritten;

			@Override
			public void write(@NonNull Buffer source, long byteCount) throws IOException {
				// Counting sits below the extra buffer, so one report follows each chunk that
				// buffer emits, not each write the body makes.
				super.write(source, byteCount);
				mWritten += byteCount;
				mReporter.report(new HttpProgress(mWritten, max));
			}
		});
		mBody.writeTo(counting);
		// Pushes the bytes still held in the wrapping buffer, so they are written and counted. The
		// buffer is not closed, since that would close the caller's sink.
		counting.flush();
	}
}
