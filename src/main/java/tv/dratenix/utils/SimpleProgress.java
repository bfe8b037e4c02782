/*
 * Reports an immutable progress snapshot as a raw current/max pair with an optional message, also
 * expressed as a fraction and as a per-mille value from 0 to 1000. The static helpers do the
 * conversions, and the instance getters pass them the stored pair.
 */
package tv.dratenix.utils;

import android.support.annotation.Nullable;

import tv.dratenix.promise.Progress;

public class SimpleProgress implements Progress{

	/**
	 * Completed progress, 1000 of 1000.
	 */
	public static final SimpleProgress FINISH = new SimpleProgress(1000, 1000);

	/**
	 * Rounds the fraction to per-mille and clamps it. 1 of 3 gives 333, a current above the max is
	 * pinned to 1000, and a negative current is pinned to 0.
	 */
	public static int getCurrent(long rawCurrent, long rawMax){
		return Math.max(0, Math.min(1000, (int)Math.round(getPercentage(rawCurrent, rawMax) * 1000)));
	}

	public static double getPercentage(long rawCurrent, long rawMax){
		// A zero or negative maximum reports 0 instead of dividing by zero.
		if(rawMax <= 0){
			return 0;
		}
		return rawCurrent / (double)rawMax;
	}

	private final long mRawCurrent;

	private final long mRawMax;

	@Nullable
	private final String mMessage;

	public SimpleProgress(int current, int maximum, @Nullable String message){
		this((long) current, maximum, message);
	}

	public SimpleProgress(int current, int maximum){
		this((long) current, maximum);
	}

	public SimpleProgress(long rawCurrent, long rawMax, @Nullable String message){
		mRawCurrent = rawCurrent;
		mRawMax = rawMax;
		mMessage = message;
	}

	public SimpleProgress(long rawCurrent, long rawMax){
		this(rawCurrent, rawMax, null);
	}

	@Override
	public int getCurrent(){
		return getCurrent(mRawCurrent, mRawMax);
	}

	@Override
	public long getRawCurrent(){
		return mRawCurrent;
	}

	@Override
	public long getRawMax(){
		return mRawMax;
	}

	@Nullable
	@Override
	public String getMessage(){
		return mMessage;
	}

	@Override
	public double getPercentage(){
		return getPercentage(mRawCurrent, mRawMax);
	}
}
