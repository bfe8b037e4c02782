/*
 * Builds a variable-width ink stroke from raw input for the pen and brush tools. Each raw point is
 * smoothed by StrokeSmoother. Width comes from the speed between consecutive smoothed points,
 * averaged over the last three speeds and mapped by a pen or brush width calculator. Points are
 * added to the GLInkStroke in transformed coordinates only when the raw input moves at least one
 * unit on some axis; smaller moves just update the stroke's last raw point. detach finishes the
 * stroke with the smoother's end point and hands it to the caller.
 */
package tv.dratenix.rendering.gl.ink;

import java.util.ArrayDeque;
import java.util.Deque;

import tv.dratenix.rendering.ink.BrushWidthCalculator;
import tv.dratenix.rendering.ink.InkTool;
import tv.dratenix.rendering.ink.PenWidthCalculator;
import tv.dratenix.rendering.ink.StrokePoint;
import tv.dratenix.rendering.ink.StrokeSmoother;
import tv.dratenix.rendering.ink.StrokeWidthCalculator;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public class GLVWInkStrokeTracker implements GLInkStrokeTracker {
    /**
     * Scales distance before it is divided by time; the result only feeds the width calculator.
     */
    private static final float MOVING_SCALE = 0.25f;

    private GLInkStroke mStroke;
    private final StrokeSmoother mStrokeSmoother;
    private StrokePoint mPrevPoint;
    private StrokePoint mPrevRawPoint;
    private final ScaleTranslation mTransform;
    private final float mDensity;
    private final WidthSmoother mWidthSmoother;
    private final StrokeWidthCalculator mWidthCalculator;
    private float mPrevWidth;

    private GLInkStrokeDrawer mDrawer;

    public GLVWInkStrokeTracker(InkTool tool, int maskId, float minInkWidth, float maxInkWidth, ScaleTranslation transform, float density) {
        mDensity = density;

        if (tool == InkTool.BRUSH) {
            mWidthCalculator = new BrushWidthCalculator(minInkWidth, maxInkWidth);
        } else if (tool == InkTool.PEN) {
            mWidthCalculator = new PenWidthCalculator(minInkWidth, maxInkWidth);
        } else {
            throw new IllegalArgumentException("tool");
        }

        mTransform = transform;
        mStroke = new GLInkStroke(tool, maskId);
        mWidthSmoother = new WidthSmoother();
        mStrokeSmoother = new StrokeSmoother();

        mDrawer = new GLInkStrokeDrawer(mStroke, density, false);
    }

    /**
     * Speed in density-scaled units per second. For example, 200 px in 100 ms at density 2 gives
     * 200/2 = 100, times 0.25 = 25, divided by 0.1 s = 250. Zero or negative elapsed time returns
     * 0, which avoids dividing by zero.
     */
    private static float getVelocity(float x1, float y1, long mills1, float x2, float y2, long mills2, float density) {
        final long ms = mills2 - mills1;
        if (ms <= 0) {
            return 0;
        }
        final float s = ms * 0.001f;
        final float length = Math2D.vectorLength(x2 - x1, y2 - y1);
        final float mm = length / density * MOVING_SCALE;
        return mm / s;
    }

    @Override
    public boolean tryPush(StrokePoint rawPoint) {
        final StrokePoint point = mStrokeSmoother.filter(rawPoint);
        // A previous point is needed for a speed, so the very first point only seeds state.
        if (mPrevPoint != null && mPrevRawPoint != null) {
            // Width is computed before the movement check, so even a rejected point adds its speed
            // to WidthSmoother's history.
            final float width = getWidth(mPrevPoint.getX(), mPrevPoint.getY(), mPrevPoint.getMills(), point.getX(), point.getY(), point.getMills());
            // The threshold applies to raw coordinates: a move from (10,10) to (10.6,10.9) is
            // treated as a pause.
            if (Math.abs(rawPoint.getX() - mPrevRawPoint.getX()) >= 1 || Math.abs(rawPoint.getY() - mPrevRawPoint.getY()) >= 1) {
                // The first accepted move also stores the remembered previous point, so the stroke
                // starts where the touch began; both points share the same width.
                if (mStroke.getPointCount() <= 0) {
                    mStroke.addPoint(mTransform.transformX(mPrevPoint.getX()), mTransform.transformY(mPrevPoint.getY()), width, mTransform.transformX(mPrevRawPoint.getX()), mTransform.transformY(mPrevRawPoint.getY()));
                }

                mStroke.addPoint(mTransform.transformX(point.getX()), mTransform.transformY(point.getY()), width, mTransform.transformX(rawPoint.getX()), mTransform.transformY(rawPoint.getY()));
                mPrevPoint = point;
                mPrevRawPoint = rawPoint;
                mPrevWidth = width;

                return true;
            } else {
                // keep paused
                if (mStroke.getPointCount() <= 0) {
                    // While paused, the stroke's last raw point follows the input. It uses the
                    // default width before any point is stored and the last width after.
                    mStroke.setLastRawPoint(mTransform.transformX(rawPoint.getX()), mTransform.transformY(rawPoint.getY()), mWidthCalculator.defaultWidth());
                } else {
                    mStroke.setLastRawPoint(mTransform.transformX(rawPoint.getX()), mTransform.transformY(rawPoint.getY()), mPrevWidth);
                }
                return false;
            }
        } else {
            // First call: remember the point and show it with the default width, but add nothing
            // to the stroke yet.
            mPrevPoint = point;
            mPrevRawPoint = rawPoint;
            mStroke.setLastRawPoint(mTransform.transformX(rawPoint.getX()), mTransform.transformY(rawPoint.getY()), mWidthCalculator.defaultWidth());

            return false;
        }
    }

    private float getWidth(float x1, float y1, long mills1, float x2, float y2, long mills2) {

        final float velocity = mWidthSmoother.filter(getVelocity(x1, y1, mills1, x2, y2, mills2, mDensity));
        return mWidthCalculator.widthFromVelocity(velocity);
    }

    @Override
    public GLInkObject detach() {
        // The stroke is taken out first, so a second detach returns null and close leaves alone a
        // stroke the caller now owns.
        final GLInkStroke stroke = mStroke;
        mStroke = null;

        if (stroke != null) {
            // The smoother's end point finishes the stroke, and an empty stroke gets one point
            // where a previous or end point exists, so a tap is still kept.
            final StrokePoint endPoint = mStrokeSmoother.getEndPoint();
            if (endPoint != null) {
                if (mPrevPoint == null) {
                    stroke.addPoint(mTransform.transformX(endPoint.getX()), mTransform.transformY(endPoint.getY()), mWidthCalculator.defaultWidth(), mTransform.transformX(endPoint.getX()), mTransform.transformY(endPoint.getY()));
                } else if (Math.abs(endPoint.getX() - mPrevPoint.getX()) >= 1 || Math.abs(endPoint.getY() - mPrevPoint.getY()) >= 1) {
                    if (stroke.getPointCount() <= 0) {
                        mPrevWidth = mWidthCalculator.defaultWidth();
                        stroke.addPoint(mTransform.transformX(mPrevPoint.getX()), mTransform.transformY(mPrevPoint.getY()), mPrevWidth, mTransform.transformX(mPrevPoint.getX()), mTransform.transformY(mPrevPoint.getY()));
                    }

                    stroke.addPoint(mTransform.transformX(endPoint.getX()), mTransform.transformY(endPoint.getY()), mPrevWidth, mTransform.transformX(endPoint.getX()), mTransform.transformY(endPoint.getY()));
                } else {
                    if (stroke.getPointCount() <= 0) {
                        stroke.addPoint(mTransform.transformX(mPrevPoint.getX()), mTransform.transformY(mPrevPoint.getY()), mWidthCalculator.defaultWidth(), mTransform.transformX(mPrevPoint.getX()), mTransform.transformY(mPrevPoint.getY()));
                    }
                }
            } else if (mPrevPoint != null && stroke.getPointCount() <= 0) {
                stroke.addPoint(mTransform.transformX(mPrevPoint.getX()), mTransform.transformY(mPrevPoint.getY()), mWidthCalculator.defaultWidth(), mTransform.transformX(mPrevPoint.getX()), mTransform.transformY(mPrevPoint.getY()));
            }
            // Computes the remaining segments through the last point, after the closing points
            // have been added.
            stroke.computeSegmentsUntilLast();
        }

        return stroke;
    }

    @Override
    public GLInkStrokeDrawer getDrawer() {
        return mDrawer;
    }

    @Override
    public void close() {
        if (mDrawer != null) {
            mDrawer.release();
            mDrawer = null;
        }

        if (mStroke != null) {
            mStroke.close();
            mStroke = null;
        }
    }

    private final class WidthSmoother {

        /**
         * Three-entry moving average: speeds 30, 60 and 90 give 60; adding 120 drops the 30 and
         * gives 90.
         */
        private static final int HISTORY_SIZE = 3;
        private final Deque<Float> mHistory = new ArrayDeque<>(HISTORY_SIZE);

        public float filter(float velocity) {

            if (mHistory.size() >= HISTORY_SIZE) {
                mHistory.removeFirst();
            }

            mHistory.addLast(velocity);

            double sum = 0;
            for (float item : mHistory) {
                sum += item;
            }
            // Size is at least 1 here because a value was just added.
            return (float)(sum / mHistory.size());
        }
    }

}
