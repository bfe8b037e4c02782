package tv.dratenix.promise.http;

import android.support.annotation.Nullable;

import tv.dratenix.promise.Progress;

/**
 * Bytes sent or received so far out of the whole body; a body of unknown length has a max of -1
 * and stays at 0 until it ends.
 */
public final class HttpProgress implements Progress {
	private final long mRawCurrent;
	private final long mRawMax;

	public HttpProgress(long rawCurrent, long rawMax) {
		mRawCurrent = rawCurrent;
		mRawMax = rawMax;
	}

	@Override
	public int getCurrent() {
		// The value is clamped to 0..1000: 250 of 1000 bytes gives 250, and 1500 of 1000 gives
		// 1000.
		return (int) Math.round(Math.max(0, Math.min(1, getPercentage())) * 1000);
	}

	@Override
	public long getRawCurrent() {
		return mRawCurrent;
	}

	@Override
	public long getRawMax() {
		return mRawMax;
	}

	@Nullable
	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public double getPercentage() {
		// A max of zero or less, as for an unknown length, gives 0.
		return mRawMax > 0 ? mRawCurrent / (double) mRawMax : 0;
	}
}
