package tv.dratenix.promise;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * A gate: set opens it for every waiter until reset closes it again.
 */
public final class ManualResetEvent {
	private boolean mSignaled;

	public ManualResetEvent(boolean initialState) {
		mSignaled = initialState;
	}

	/** Opens the gate; true when it was closed. */
	public synchronized boolean set() {
		final boolean changed = !mSignaled;
		mSignaled = true;
		// Wakes every waiter. Reset does not notify, since no waiter waits for the closed state.
		notifyAll();
		return changed;
	}

	/** Closes the gate; true when it was open. */
	public synchronized boolean reset() {
		final boolean changed = mSignaled;
		mSignaled = false;
		return changed;
	}

	public synchronized boolean isSignaled() {
		return mSignaled;
	}

	public synchronized void await() throws InterruptedException {
		// The loop guards against spurious wakeups and against a reset before the waiter runs.
		while (!mSignaled) {
			wait();
		}
	}

	/** Waits at most the timeout; true when the gate is open. */
	public synchronized boolean await(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
		long remaining = unit.toNanos(timeout);
		// One deadline keeps wakeups from stretching the total wait. Differences of nanoTime stay
		// correct across overflow.
		final long deadline = System.nanoTime() + remaining;
		while (!mSignaled) {
			// A timeout of zero or less only reports the current state.
			if (remaining <= 0) {
				return false;
			}
			TimeUnit.NANOSECONDS.timedWait(this, remaining);
			remaining = deadline - System.nanoTime();
		}
		return true;
	}
}
