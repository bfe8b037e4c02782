package tv.dratenix.promise;

import android.support.annotation.NonNull;

import java.io.Closeable;
import java.io.IOException;

/**
 * Owns a resource until detach() hands it over; closing it before then closes the resource.
 */
public final class Detachable<T extends Closeable> implements Closeable {
	private T mRef;

	public Detachable(@NonNull T ref) {
		mRef = ref;
	}

	public T ref() {
		if (mRef == null) {
			throw new IllegalStateException("Already detached.");
		}
		return mRef;
	}

	public T detach() {
		final T ref = ref();
		mRef = null;
		return ref;
	}

	@Override
	public void close() throws IOException {
		final T ref = mRef;
		mRef = null;
		if (ref != null) {
			ref.close();
		}
	}
}
