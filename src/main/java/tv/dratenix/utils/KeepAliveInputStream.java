/*
 * Wraps an input stream so that every read, skip, mark, reset and available call goes straight to
 * the wrapped stream, while close does nothing. A consumer that closes whatever it reads can then
 * finish without ending the underlying stream. The owner of the wrapped stream must still close
 * it.
 */
package tv.dratenix.utils;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public final class KeepAliveInputStream extends InputStream {
	@NonNull
	private final InputStream mStream;

	public KeepAliveInputStream(@NonNull final InputStream stream) {
		mStream = stream;
	}

	@Override
	public int available() throws IOException {
		return mStream.available();
	}

	@Override
	public void close() {
		/* Do nothing */
	}

	@Override
	public void mark(final int readlimit) {
		mStream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return mStream.markSupported();
	}

	@Override
	public int read() throws IOException {
		return mStream.read();
	}

	@Override
	public int read(@NonNull final byte[] buffer) throws IOException {
		return mStream.read(buffer);
	}

	@Override
	public int read(@NonNull final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
		return mStream.read(buffer, byteOffset, byteCount);
	}

	@Override
	public synchronized void reset() throws IOException {
		mStream.reset();
	}

	@Override
	public long skip(final long byteCount) throws IOException {
		return mStream.skip(byteCount);
	}
}
