/*
 * Hands out FrameEvents in two groups and signals them. invalidate sets every event in both
 * groups, while update sets only the update group. Events are added at the end of their group and
 * never removed here.
 */
package tv.dratenix.rendering.utils;

import java.util.ArrayDeque;
import java.util.Deque;

public final class FrameInvalidator {
	private final Deque<FrameEvent> mInvalidators;
	private final Deque<FrameEvent> mUpdaters;

	public FrameInvalidator() {
		mInvalidators = new ArrayDeque<FrameEvent>();
		mUpdaters = new ArrayDeque<FrameEvent>();
	}

	public FrameEvent addInvalidateEvent() {
		FrameEvent frameEvent = new FrameEvent();
		mInvalidators.addLast(frameEvent);
		return frameEvent;
	}

	public FrameEvent addUpdateEvent() {
		FrameEvent frameEvent = new FrameEvent();
		mUpdaters.addLast(frameEvent);
		return frameEvent;
	}

	public void invalidate() {
		for (FrameEvent invalidator : mInvalidators) {
			invalidator.set();
		}
		for (FrameEvent updater : mUpdaters) {
			updater.set();
		}
	}

	public void update() {
		for (FrameEvent updater : mUpdaters) {
			updater.set();
		}
	}
}
