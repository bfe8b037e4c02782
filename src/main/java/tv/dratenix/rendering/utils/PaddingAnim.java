/*
 * Maps content of a given size onto a padded screen as two ScaleTranslations: one fits the content
 * into the padded area, and one shifts it by the left and top padding. Both ease over
 * DURATION_NANOS when the screen size or padding changes. reset sets them at once, while update,
 * called each frame, starts or retargets a transition and reports whether one is running. The
 * getters evaluate the eased value at a given time, and getTransform chains the content, body and
 * offset transforms.
 */
package tv.dratenix.rendering.utils;

import android.graphics.Rect;
import android.graphics.RectF;

import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public final class PaddingAnim {
	/**
	 * ClientRect reads this too, so both animate over the same span.
	 */
	public static long DURATION_NANOS = 300000000L;
	private Rect mPadding;
	private RectF mNoPaddingClientRect;
	private ScaleTranslation mFromContentTransform;
	private ScaleTranslation mToContentTransform;
	private ScaleTranslation mFromOffsetTransform;
	private ScaleTranslation mToOffsetTransform;
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mInTransition;
	private long mStartNanoTime;

	public PaddingAnim() {
		mNoPaddingClientRect = new RectF();
		mFromContentTransform = ScaleTranslation.IDENTITY;
		mToContentTransform = ScaleTranslation.IDENTITY;
		mFromOffsetTransform = ScaleTranslation.IDENTITY;
		mToOffsetTransform = ScaleTranslation.IDENTITY;
	}

	private static RectF uniformRectWithoutOffset(float width, float height, int screenWidth, int screenHeight, Rect padding) {
		// Clamped to at least 1 so padding wider than the screen cannot give a zero or negative
		// area; a width of 1080 with 600 padding on each side gives 1.
		float paddedWidth = (float)Math.max(1, screenWidth - padding.left - padding.right);
		float paddedHeight = (float)Math.max(1, screenHeight - padding.top - padding.bottom);
		return Math2D.uniformRect(width, height, paddedWidth, paddedHeight);
	}

	private static ScaleTranslation createContentTransform(float width, float height, RectF rect) {
		// The scale maps content size to rect size, and the translation moves to the rect's
		// corner; content 640 wide in a rect 1280 wide gives xScale 2.
		float xScale = rect.width() / width;
		float yScale = rect.height() / height;
		return new ScaleTranslation(xScale, yScale, rect.left, rect.top);
	}

	private static ScaleTranslation createContentTransform(float width, float height, int screenWidth, int screenHeight, Rect padding) {
		RectF rectWoOffset = uniformRectWithoutOffset(width, height, screenWidth, screenHeight, padding);
		return createContentTransform(width, height, rectWoOffset);
	}

	private static ScaleTranslation lerpTransform(long elapse, long duration, ScaleTranslation from, ScaleTranslation to) {
		// All four components share one quadratic ease-out progress, so scale and translation move
		// in step.
		float progress = Math2D.quadraticEaseOut(elapse, duration, 0.0F, 1.0F);
		float xScale = Math2D.lerp(from.scaleX, to.scaleX, progress);
		float yScale = Math2D.lerp(from.scaleY, to.scaleY, progress);
		float transX = Math2D.lerp(from.translateX, to.translateX, progress);
		float transY = Math2D.lerp(from.translateY, to.translateY, progress);
		return new ScaleTranslation(xScale, yScale, transX, transY);
	}

	public boolean hasNoPadding() {
		// Reads the padding stored by reset or update, so one of them must run first.
		return Math2D.isAlmostZero(mPadding.left) && Math2D.isAlmostZero(mPadding.top) && Math2D.isAlmostZero(mPadding.right) && Math2D.isAlmostZero(mPadding.bottom);
	}

	public boolean isInTransition() {
		return mInTransition;
	}

	public RectF getNoPaddingClientRect() {
		return mNoPaddingClientRect;
	}

	public ScaleTranslation getContentTransform(long nanos) {
		if (!mInTransition) {
			return mToContentTransform;
		} else {
			long elapse = nanos - mStartNanoTime;
			// A time before the start or past the duration yields the target, so a clock that goes
			// back or a late frame never extrapolates.
			return elapse >= 0L && elapse <= DURATION_NANOS ? lerpTransform(elapse, DURATION_NANOS, mFromContentTransform, mToContentTransform) : mToContentTransform;
		}
	}

	public ScaleTranslation getOffsetTransform(long nanos) {
		if (!mInTransition) {
			return mToOffsetTransform;
		} else {
			long elapse = nanos - mStartNanoTime;
			return elapse >= 0L && elapse <= DURATION_NANOS ? lerpTransform(elapse, DURATION_NANOS, mFromOffsetTransform, mToOffsetTransform) : mToOffsetTransform;
		}
	}

	public ScaleTranslation getTransform(long nanos, ScaleTranslation bodyTransform) {
		ScaleTranslation contentTransform = getContentTransform(nanos);
		ScaleTranslation offsetTransform = getOffsetTransform(nanos);
		return contentTransform.multiply(bodyTransform).multiply(offsetTransform);
	}

	public void reset(int screenWidth, int screenHeight, Rect padding, float contentWidth, float contentHeight) {
		// Validation runs first, so an invalid size throws before any state changes.
		LayerUtils.ensureContentSize(contentWidth, contentHeight);
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mPadding = padding;
		// Fitted to the full screen without padding; only reset sets it, and update leaves it
		// alone.
		mNoPaddingClientRect = Math2D.uniformRect(contentWidth, contentHeight, (float)screenWidth, (float)screenHeight);
		mToContentTransform = createContentTransform(contentWidth, contentHeight, screenWidth, screenHeight, padding);
		mFromContentTransform = mToContentTransform;
		mToOffsetTransform = new ScaleTranslation(1.0F, 1.0F, (float)padding.left, (float)padding.top);
		mFromOffsetTransform = mToOffsetTransform;
		mInTransition = false;
	}

	/**
	 * Returns true while a transition runs, including the frame that ends it, and when a change
	 * starts one; it returns false only when idle with no change. Padding is held by reference, so
	 * a change has to come as a Rect with new values.
	 */
	public boolean update(long nanos, int screenWidth, int screenHeight, Rect padding, float contentWidth, float contentHeight) {
		LayerUtils.ensureContentSize(contentWidth, contentHeight);
		if (screenWidth == mScreenWidth && screenHeight == mScreenHeight && padding.equals(mPadding)) {
			if (mInTransition) {
				long elapse = nanos - mStartNanoTime;
				if (elapse < 0L || elapse > DURATION_NANOS) {
					mInTransition = false;
				}

				return true;
			} else {
				return false;
			}
		} else {
			if (mInTransition) {
				// Retargeting mid-transition starts from the transforms as eased now, so a change
				// during an animation causes no jump.
				mFromContentTransform = getContentTransform(nanos);
				mFromOffsetTransform = getOffsetTransform(nanos);
			} else {
				mFromContentTransform = mToContentTransform;
				mFromOffsetTransform = mToOffsetTransform;
			}

			mToContentTransform = createContentTransform(contentWidth, contentHeight, screenWidth, screenHeight, padding);
			mToOffsetTransform = new ScaleTranslation(1.0F, 1.0F, (float)padding.left, (float)padding.top);
			mStartNanoTime = nanos;
			mInTransition = true;
			mScreenWidth = screenWidth;
			mScreenHeight = screenHeight;
			mPadding = padding;
			return true;
		}
	}
}
