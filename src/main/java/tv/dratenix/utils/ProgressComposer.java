package tv.dratenix.utils;

import android.support.annotation.Nullable;

import tv.dratenix.promise.Progress;

/**
 * Maps progress of successive sub-tasks onto one overall 0..1000 scale. Progress is counted from
 * the first chunk that starts before completion, not from zero.
 */
public final class ProgressComposer {
	private long mOffset = -1;
	private long mStart = -1;
	private long mEnd = 0;
	private final long mMax;

	public ProgressComposer(final long maxProgress) {
		mMax = maxProgress;
	}

	public ProgressComposer(final int maxProgress) {
		this((long) maxProgress);
	}

	/* Set the range of the next chunk of progress */
	public void next(final long start, final long end) {
		mStart = start;
		mEnd = end;
	}

	/* Set the range of the next chunk of progress */
	public void next(final int start, final int end) {
		next((long) start, (long) end);
	}

	/* Set the next chunk of progress starting from the end of the last one */
	public void next(final int end) {
		next(mEnd, end);
	}

	/* Start progress out at 0 */
	public Progress start() {
		return new SimpleProgress(0, 1000);
	}

	/** Map a partial progress into the current chunk of the overall range
	 *
	 * The result is scaled to `[0, 1000]`; returns null if the first partial
	 * progress received is already complete
	 */
	@Nullable
	public Progress compose(final Progress partial) {
		// The offset is fixed once, on the first call; a partial that is already complete at that
		// point is dropped with null.
		if (mOffset < 0) {
			if (partial.getCurrent() < 1000) {
				mOffset = mStart;
			}
			else {
				return null;
			}
		}

		final double range = (mEnd - mStart);
		final double partialProgressRatio = (partial.getPercentage());
		final long totalMax = mMax - mOffset;
		// At least 1, so a zero or negative remaining range cannot cause division by zero.
		final double normalizedTotalMax = Math.max(1, totalMax);
		final double normalizedRange = range * partialProgressRatio;
		final double normalizedStart = Math.max(0, (mStart - mOffset)) + normalizedRange;
		// Clamped to [0, 1000]; for example, offset 0, max 100, chunk 20..60 at 50% gives 40 and
		// then 400.
		final long composedValue = Math.round((Math.max(0, Math.min(normalizedTotalMax, normalizedStart)) / normalizedTotalMax) * 1000);
		return new SimpleProgress(composedValue, 1000, partial.getMessage());
	}

	/** Get the progress for 100% complete */
	public Progress finish() {
		return SimpleProgress.FINISH;
	}
}
