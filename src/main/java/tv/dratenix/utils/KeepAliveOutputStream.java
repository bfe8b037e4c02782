/*
 * Passes every write and flush straight to the wrapped output stream but ignores close, so code
 * that closes its output leaves the underlying stream open for its owner.
 */
package tv.dratenix.utils;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

public final class KeepAliveOutputStream extends OutputStream {
	@NonNull
	private final OutputStream mStream;

	public KeepAliveOutputStream(@NonNull final OutputStream stream) {
		mStream = stream;
	}

	@Override
	public void close() {
		/* Do nothing */
	}

	@Override
	public void flush() throws IOException {
		mStream.flush();
	}

	@Override
	public void write(@NonNull final byte[] buffer) throws IOException {
		mStream.write(buffer);
	}

	@Override
	public void write(@NonNull final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
		mStream.write(buffer, byteOffset, byteCount);
	}

	@Override
	public void write(final int oneByte) throws IOException {
		mStream.write(oneByte);
	}
}
