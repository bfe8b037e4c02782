package tv.dratenix.promise;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Closes what was pushed onto it, last pushed first. Every item is closed even when one fails;
 * the first failure is thrown after all were tried.
 */
public final class ArrayCloseableStack implements Closeable {
	private final ArrayList<AutoCloseable> mItems = new ArrayList<>();

	public <T extends AutoCloseable> T push(T item) {
		// Pushes may come from other threads while the stack closes; anything pushed then is still
		// closed by the same loop.
		synchronized (mItems) {
			mItems.add(item);
		}
		return item;
	}

	/** Runs the action when the stack is closed, in turn with what was pushed. */
	public void push(final Runnable onClose) {
		push(new Closeable() {
			@Override
			public void close() {
				onClose.run();
			}
		});
	}

	@Override
	public void close() throws IOException {
		Exception first = null;
		while (true) {
			final AutoCloseable item;
			synchronized (mItems) {
				if (mItems.isEmpty()) {
					break;
				}
				// Each item is taken off under the lock but closed outside it, so a slow close
				// does not block push.
				item = mItems.remove(mItems.size() - 1);
			}
			try {
				item.close();
			} catch (Exception e) {
				if (first == null) {
					first = e;
				}
			}
		}
		// An empty stack, or one where every close succeeded, throws nothing. Other checked
		// exceptions are wrapped to fit the declared IOException.
		if (first instanceof IOException) {
			throw (IOException) first;
		}
		if (first instanceof RuntimeException) {
			throw (RuntimeException) first;
		}
		if (first != null) {
			throw new IOException(first);
		}
	}
}
