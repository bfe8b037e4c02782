/*
 * Measures frames per second, averaged over batches of sampleCount ticks.
 */
package tv.dratenix.rendering.utils;

import tv.dratenix.utils.Stopwatch;

public class FrameRateCounter {
	private final Stopwatch mStopwatch;
	private final int mSampleCount;
	private long mCount;
	private double mFps;

	public FrameRateCounter(int sampleCount) {
		mCount = -1L;
		mFps = 0.0D;
		mSampleCount = sampleCount;
		mStopwatch = Stopwatch.startNew();
	}

	public double getFps() {
		return mFps;
	}

	public String getFpsText() {
		return String.format("%1$6.3f fps", mFps);
	}

	/**
	 * The first tick only starts timing. With sampleCount 60, the next 60 ticks over one second
	 * give mFps 60, and tick returns true before a new batch begins.
	 */
	public boolean tick() {
		if (mCount < 0L) {
			mStopwatch.restart();
		}

		++mCount;
		if (mCount >= (long)mSampleCount) {
			average();
			return true;
		} else {
			return false;
		}
	}

	private void average() {
		long elapsedNanos = mStopwatch.elapsedNanoTime();
		mStopwatch.restart();
		mFps = (double)mCount / ((double)elapsedNanos * 1.0E-9D);
		mCount = 0L;
	}
}
