/*
 * Signals across frames with three counters: set bumps current, beginFrame takes a snapshot of it,
 * and endFrame publishes that snapshot. So isSignaled stays true after a frame if set was called
 * after that frame began.
 */
package tv.dratenix.rendering.utils;

import java.util.concurrent.atomic.AtomicInteger;

public final class FrameEvent {
	private volatile AtomicInteger mCurrent;
	private volatile AtomicInteger mBegin;
	private volatile AtomicInteger mEnd;

	public FrameEvent() {
		mCurrent = new AtomicInteger();
		mBegin = new AtomicInteger();
		mEnd = new AtomicInteger();
	}

	public void set() {
		mCurrent.getAndIncrement();
	}

	public boolean isSignaled() {
		return mCurrent.get() != mEnd.get();
	}

	public void beginFrame() {
		mBegin.set(mCurrent.get());
	}

	public void endFrame() {
		mEnd.set(mBegin.get());
	}
}
