/*
 * Caps sleeping to a fixed time budget, measured by a Stopwatch that starts at construction and
 * restarts on startCountDown.
 */
package tv.dratenix.utils;

import java.util.concurrent.TimeUnit;

public final class TimeKeeper{
	private final Stopwatch mStopwatch;
	private final long mIntervalNanos;

	public TimeKeeper(long amount, TimeUnit unit){
		mStopwatch = Stopwatch.startNew();
		mIntervalNanos = unit.toNanos(amount);
	}

	public void startCountDown(){
		mStopwatch.restart();
	}

	/**
	 * Sleeps the smaller of the request and what remains of the budget. It returns false without
	 * sleeping once the budget is spent, and true only when the whole request fit. Example: with a
	 * 1 s budget, 800 ms used and 500 ms requested, it sleeps 200 ms and returns false.
	 */
	public boolean sleepWithinIntervals(long amount, TimeUnit unit) throws InterruptedException{
		long elapsed = mStopwatch.elapsedNanoTime();
		long lastNanos = mIntervalNanos - elapsed;

		if(lastNanos <= 0){
			return false;
		}

		long requestedNanos = unit.toNanos(amount);
		long actualNanos = Math.min(lastNanos, requestedNanos);
		TimeUnit.NANOSECONDS.sleep(actualNanos);
		return actualNanos >= requestedNanos;
	}
}
