/*
 * Turns a stream of raw input points into a GLInkStroke. Each pushed point is smoothed, then
 * dropped if it moved less than one unit on both axes from the last accepted point. Otherwise it
 * is appended with its smoothed and raw coordinates mapped through the transform. detach hands the
 * finished stroke to the caller after appending the smoother's end point and computing segments,
 * which leaves close to release only the drawer built on that stroke.
 */
package tv.dratenix.rendering.gl.ink;

import tv.dratenix.rendering.ink.InkTool;
import tv.dratenix.rendering.ink.StrokePoint;
import tv.dratenix.rendering.ink.StrokeSmoother;
import tv.dratenix.utils.ScaleTranslation;

public class GLCWInkStrokeTracker implements GLInkStrokeTracker {
    private final StrokeSmoother mSmoother;
    private final ScaleTranslation mTransform;
    private final float mWidth;
    private StrokePoint mPrevPoint;
    private GLInkStroke mStroke;
    private GLInkStrokeDrawer mDrawer;

    public GLCWInkStrokeTracker(InkTool tool, int id, float width, float scale, ScaleTranslation transform, float arcSize) {
        // Width is stored already scaled, for example width 2 at scale 1.5 gives 3 for every
        // point.
        mWidth     = width * scale;
        mTransform = transform;
        mStroke    = new GLInkStroke(tool, id);
        mSmoother  = new StrokeSmoother();

        mDrawer    = new GLInkStrokeDrawer(mStroke, arcSize,
            tool == InkTool.HIGHLIGHTER);
    }

    @Override
    public boolean tryPush(StrokePoint rawPoint) {
        StrokePoint point = mSmoother.filter(rawPoint);

        // The one-unit threshold is checked on untransformed smoothed coordinates; a rejected
        // point still records its transformed raw position as the stroke's last raw point.
        if (mPrevPoint != null && Math.abs(point.getX() - mPrevPoint.getX()) < 1 &&
            Math.abs(point.getY() - mPrevPoint.getY()) < 1) {
            mStroke.setLastRawPoint(
                mTransform.transformX(rawPoint.getX()),
                mTransform.transformY(rawPoint.getY()),
                mWidth);

            return false;
        }

        mStroke.addPoint(
            mTransform.transformX(point.getX()),
            mTransform.transformY(point.getY()),
            mWidth,
            mTransform.transformX(rawPoint.getX()),
            mTransform.transformY(rawPoint.getY())
        );

        mPrevPoint = point;
        return true;
    }

    @Override
    public GLInkObject detach() {
        GLInkStroke stroke = mStroke;
        // Clearing the field first means a second detach returns null, and close will not close a
        // stroke the caller now owns.
        mStroke = null;

        if (stroke != null) {
            StrokePoint point = mSmoother.getEndPoint();

            if (point != null && (mPrevPoint == null ||
                Math.abs(point.getX() - mPrevPoint.getX()) >= 1.0f ||
                Math.abs(point.getY() - mPrevPoint.getY()) >= 1.0f)) {
                // The end point supplies its own coordinates for both the smoothed and the raw
                // positions.
                stroke.addPoint(
                    mTransform.transformX(point.getX()),
                    mTransform.transformY(point.getY()),
                    mWidth,
                    mTransform.transformX(point.getX()),
                    mTransform.transformY(point.getY())
                );
            }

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
}
