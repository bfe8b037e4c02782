package tv.dratenix.rendering.utils;

import tv.dratenix.utils.Stopwatch;

/**
 * Keeps the animating flag set until 100 ms have passed since the last setAnimation call.
 */
public final class AnimationState {
	private final Stopwatch mStopwatch;
	private boolean mIsAnimating;

	public AnimationState() {
		mStopwatch = new Stopwatch();
	}

	public void reset() {
		mIsAnimating = false;
	}

	public void setAnimation() {
		mIsAnimating = true;
		mStopwatch.restart();
	}

	/** handle update on animation frame
	 * @return true if the animation has just been stopped */
	public boolean tryStopAnimation() {
		// 100000000 ns is 100 ms. Each new setAnimation call restarts this window.
		if(mIsAnimating && mStopwatch.elapsedNanoTime() > 100000000L) {
			mIsAnimating = false;
			return true;
		} else {
			return false;
		}
	}

	public boolean isAnimating() {
		return mIsAnimating;
	}
}
