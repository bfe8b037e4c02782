package tv.dratenix.promise;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * A signal that lets one waiter through and closes again; a set with nobody waiting is kept for
 * the next waiter, and several sets before then count as one.
 */
public final class AutoResetEvent {
	private boolean mSignaled;

	public AutoResetEvent() {
	}

	public synchronized void set() {
		mSignaled = true;
		// notify, not notifyAll: only one waiter can take the signal, so waking the rest would
		// only send them back to wait.
		notify();
	}

	public synchronized void reset() {
		mSignaled = false;
	}

	public synchronized void await() throws InterruptedException {
		// The loop also guards against spurious wakeups.
		while (!mSignaled) {
			wait();
		}
		mSignaled = false;
	}

	/** Waits at most the timeout; true when it was signalled (and took the signal). */
	public synchronized boolean await(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
		long remaining = unit.toNanos(timeout);
		final long deadline = System.nanoTime() + remaining;
		while (!mSignaled) {
			if (remaining <= 0) {
				return false;
			}
			// timedWait releases the monitor while waiting. remaining is recomputed from the
			// deadline, so wakeups do not stretch the total wait.
			TimeUnit.NANOSECONDS.timedWait(this, remaining);
			remaining = deadline - System.nanoTime();
		}
		mSignaled = false;
		return true;
	}
}
