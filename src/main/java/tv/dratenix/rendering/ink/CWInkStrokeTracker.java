/*
 * Tracks one in-progress stroke drawn at a constant width. Each raw point is smoothed, then
 * dropped if it lies within one unit of the last kept point on both axes; otherwise it is
 * transformed and appended. Drawing and path building skip the last point. detach hands over the
 * stroke with the smoother's end point added.
 */
package tv.dratenix.rendering.ink;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import tv.dratenix.utils.ScaleTranslation;

/**
 * Constant width ink stroke tracker
 */
public final class CWInkStrokeTracker implements InkStrokeTracker {
	private InkStroke mStroke;
	private final ScaleTranslation mTransform;
	private final StrokeSmoother mSmoother;
	private final float mWidth;
	private StrokePoint mPrevPoint;
	private boolean mIsUncacheable;

	public CWInkStrokeTracker(InkTool tool, int paintColor, float strokeWidth, float screenDensity, ScaleTranslation transform) {
		// The width is scaled by screen density once, so every point in the stroke shares it.
		mWidth = strokeWidth * screenDensity;
		mTransform = transform;
		mStroke = new InkStroke(tool, paintColor);
		// Only highlighter strokes are uncacheable and go through appendUncacheableTo.
		mIsUncacheable = tool == InkTool.HIGHLIGHTER;
		mSmoother = new StrokeSmoother();
	}

	@Override
	public String getId() {
		return mStroke.getId();
	}

	@Override
	public boolean tryPush(StrokePoint p) {
		StrokePoint smoothedP = mSmoother.filter(p);
		// The distance test uses smoothed coordinates before the transform, not the stored ones.
		if (mPrevPoint != null && Math.abs(smoothedP.getX() - mPrevPoint.getX()) < 1.0F && Math.abs(smoothedP.getY() - mPrevPoint.getY()) < 1.0F) {
			return false;
		}

		mStroke.addPoint(new InkPoint(
				mTransform.transformX(smoothedP.getX()),
				mTransform.transformY(smoothedP.getY()),
				mWidth));
		mPrevPoint = smoothedP;
		return true;
	}

	@Override
	public int drawTo(Canvas canvas, int beginningVertex) {
		return mStroke.drawWithoutLastTo(canvas, beginningVertex);
	}

	@Override
	public boolean isUncacheable() {
		return mIsUncacheable;
	}

	@Override
	public int appendUncacheableTo(Path path, Paint paint, int beginningVertex) {
		// The paint is set up only at the first vertex, so later incremental calls keep building
		// with the same paint.
		if (beginningVertex == 0) {
			paint.reset();
			paint.setColor(mStroke.getPaintColor());
			paint.setAntiAlias(true);
		}
		return mStroke.appendWithoutLastTo(path, beginningVertex);
	}

	@Override
	public InkStroke detach() {
		InkStroke result = mStroke;
		// After detach the tracker no longer holds a stroke, so a second detach returns null.
		mStroke = null;
		if (result != null) {
			// The smoother's end point holds the tail still pending in the smoother; without it
			// the stroke would end short.
			StrokePoint endPoint = mSmoother.getEndPoint();
			if (endPoint != null) {
				result.addPoint(new InkPoint(
						mTransform.transformX(endPoint.getX()),
						mTransform.transformY(endPoint.getY()),
						mWidth));
			}
		}
		return result;
	}
}
