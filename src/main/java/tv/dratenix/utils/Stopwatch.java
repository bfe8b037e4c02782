/*
 * Measures elapsed time from construction or the last restart with
 * SystemClock.elapsedRealtimeNanos, which keeps counting while the device sleeps and ignores
 * wall-clock changes.
 */
package tv.dratenix.utils;

import android.os.SystemClock;

public final class Stopwatch{
	public static Stopwatch startNew(){
		return new Stopwatch();
	}

	private long mStartNanoTime;

	public Stopwatch(){
		mStartNanoTime = SystemClock.elapsedRealtimeNanos();
	}

	public final long elapsedNanoTime(){
		return SystemClock.elapsedRealtimeNanos() - mStartNanoTime;
	}

	public final long elapsedMillis(){
		// Integer division truncates, so 1.9 ms reports 1.
		return (SystemClock.elapsedRealtimeNanos() - mStartNanoTime) / 1000000;
	}

	public void restart(){
		mStartNanoTime = SystemClock.elapsedRealtimeNanos();
	}
}
