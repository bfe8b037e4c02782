/*
 * Keeps a rectangle inset from a fixed width and height by padding, and eases it toward the new
 * inset over PaddingAnim.DURATION_NANOS when the padding changes. reset places it at once. On each
 * frame, next notices a padding change or the end of a transition, and update writes the eased
 * rectangle into mRect. The dirty flag stays set during a transition until the caller clears it.
 */
package tv.dratenix.rendering.utils;

import android.graphics.Rect;

import tv.dratenix.utils.Math2D;

public final class ClientRect {
	private final Rect mRect = new Rect();
	private final Rect mFromRect = new Rect();
	private final Rect mToRect = new Rect();
	private Rect mPadding;
	private int mWidth;
	private int mHeight;
	private boolean mInTransition;
	private boolean mIsDirty;
	private long mStartNanoTime;

	public boolean isDirty() {
		return mIsDirty;
	}

	public void clearDirty() {
		mIsDirty = false;
	}

	public Rect getRect() {
		return mRect;
	}

	public void reset(int width, int height, Rect padding) {
		mWidth = width;
		mHeight = height;
		mPadding = padding;
		mRect.left = mPadding.left;
		mRect.top = mPadding.top;
		mRect.right = mWidth - mPadding.right;
		mRect.bottom = mHeight - mPadding.bottom;
		mInTransition = false;
		mIsDirty = true;
	}

	public void next(long nanos, Rect padding) {
		// Padding is held by reference, so a change has to arrive as a Rect with new values;
		// mutating the held Rect in place compares as equal.
		if (!padding.equals(mPadding)) {
			mIsDirty = true;
			mPadding = padding;
			if (mInTransition) {
				// During a transition, the current eased position is written back into mFromRect,
				// each edge read before it is overwritten, so the new transition starts where the
				// rectangle is now.
				long currentNanos = mStartNanoTime;
				transformRect(currentNanos, nanos, mFromRect, mToRect, mFromRect);
			} else {
				mInTransition = true;
				mFromRect.set(mRect);
			}

			mToRect.left = mPadding.left;
			mToRect.top = mPadding.top;
			mToRect.right = mWidth - mPadding.right;
			mToRect.bottom = mHeight - mPadding.bottom;
			mStartNanoTime = nanos;
		} else if (mInTransition) {
			mIsDirty = true;
			long elapsedNanos = nanos - mStartNanoTime;
			// An elapsed time that is negative or past the duration ends the transition and snaps
			// to the target.
			if (elapsedNanos < 0L || elapsedNanos > PaddingAnim.DURATION_NANOS) {
				mInTransition = false;
				mRect.set(mToRect);
			}
		}

	}

	public void update(long nanos) {
		if (mInTransition) {
			transformRect(mStartNanoTime, nanos, mFromRect, mToRect, mRect);
		}

	}

	private static void transformRect(long startNanoTime, long nanoTime, Rect fromRect, Rect toRect, Rect out) {
		long elapse = nanoTime - startNanoTime;
		// Progress runs from 0 to 1 with a quadratic ease-out; for example, a left edge moving
		// from 0 to 40 at progress 0.5 becomes 20.
		float progress = Math2D.quadraticEaseOut(elapse, PaddingAnim.DURATION_NANOS, 0.0F, 1.0F);
		out.left = Math.round(Math2D.lerp((float)fromRect.left, (float)toRect.left, progress));
		out.top = Math.round(Math2D.lerp((float)fromRect.top, (float)toRect.top, progress));
		out.right = Math.round(Math2D.lerp((float)fromRect.right, (float)toRect.right, progress));
		out.bottom = Math.round(Math2D.lerp((float)fromRect.bottom, (float)toRect.bottom, progress));
	}
}
