/*
 * Builds one variable-width ink stroke from raw touch points for the pen or brush tool. Each point
 * given to tryPush is smoothed by StrokeSmoother and dropped if it moved less than one unit.
 * Otherwise it becomes an InkPoint whose coordinates pass through mTransform. Its width comes from
 * velocity, averaged by WidthSmoother and mapped by the tool's StrokeWidthCalculator. detach hands
 * over the finished stroke once, adding a dot for a stroke that never moved and a final point
 * where the input ended.
 */
package tv.dratenix.rendering.ink;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayDeque;
import java.util.Deque;

import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public final class VWInkStrokeTracker implements InkStrokeTracker
{
    private final class WidthSmoother
    {
        /**
         * Holds up to eight recent values; the oldest is dropped before a new one is added, so the
         * mean spans at most eight.
         */
        private final Deque<Float> mHistory;
        private static final int HISTORY_SIZE = 8;

        public WidthSmoother()
        {
            mHistory = new ArrayDeque<Float>(HISTORY_SIZE);
        }

        public float filter( float width )
        {
            if( mHistory.size() >= HISTORY_SIZE )
                mHistory.removeFirst();

            mHistory.addLast(width);

            double sum = 0;
            for( float i : mHistory )
                sum += i;
            return (float)( sum / mHistory.size() );
        }
    }

    /**
     * Scales velocity down before the width calculators receive it.
     */
    private static final float MOVING_SCALE = 0.25f;
    private final StrokeWidthCalculator mWidthCalculator;
    private final WidthSmoother mWidthSmoother;
    private final ScaleTranslation mTransform;
    private final StrokeSmoother mStrokeSmoother;
    private InkStroke mStroke;
    /**
     * Last smoothed point that was kept; distance, velocity and the minimum-movement test are all
     * measured from it.
     */
    private StrokePoint mPrevRawPoint;
    private final float mDensity;

    public VWInkStrokeTracker( InkTool tool, int color, float baseWidth, float widthScale, ScaleTranslation transform, float density )
    {
        mDensity = density;

        // Only PEN and BRUSH have width calculators, so any other tool fails construction.
        if( tool == InkTool.PEN )
            mWidthCalculator = new PenWidthCalculator(baseWidth, widthScale);
        else if( tool == InkTool.BRUSH )
            mWidthCalculator = new BrushWidthCalculator(baseWidth, widthScale);
        else
            throw new IllegalArgumentException( "tool" );
        mTransform = transform;
        mStroke = new InkStroke( tool, color );
        mWidthSmoother = new WidthSmoother();
        mStrokeSmoother = new StrokeSmoother();
    }

    private static float getVelocity( float x1, float y1, long mills1, float x2, float y2, long mills2, float density  )
    {
        // Equal or reversed timestamps would divide by zero or give a negative value, so velocity
        // is 0 in those cases.
        final long timeDiff = mills2 - mills1;
        if( timeDiff <= 0 )
            return 0.0f;
        // Distance divided by density, times 0.25, per second; for example, 100 px at density 2
        // over 50 ms gives 50 * 0.25 / 0.05 = 250.
        return
                Math2D.vectorLength(
                    x2 - x1,
                    y2 - y1
                ) / density *
                MOVING_SCALE /
                ( timeDiff * 0.001f );
    }

    @Override
    public String getId()
    {
        return mStroke.getId();
    }

    @Override
    public boolean tryPush( StrokePoint point )
    {
        // The smoother is fed even for points rejected below, so its history includes them.
        final StrokePoint smoothedPoint = mStrokeSmoother.filter(point);
        if( mPrevRawPoint != null )
        {
            // Moves under one unit on both axes are dropped without updating mPrevRawPoint, so
            // small steps add up until one passes the threshold.
            if( Math.abs( smoothedPoint.getX() - mPrevRawPoint.getX() ) < 1 && Math.abs( smoothedPoint.getY() - mPrevRawPoint.getY() ) < 1 )
                return false;

            // Holds the width produced by getWidth, which each new InkPoint takes as its third
            // value.
            final float velocity = getWidth( mPrevRawPoint.getX(), mPrevRawPoint.getY(), mPrevRawPoint.getMills(), smoothedPoint.getX(), smoothedPoint.getY(), smoothedPoint.getMills() );

            // The first accepted movement also adds the starting point with the same width, so the
            // stroke begins where the touch started.
            if( mStroke.getPointCount() <= 0 )
            {
                mStroke.addPoint(
                    new InkPoint(
                        mTransform.transformX( mPrevRawPoint.getX() ),
                        mTransform.transformY( mPrevRawPoint.getY() ),
                        velocity
                    )
                );
            }
            mStroke.addPoint(
                new InkPoint(
                    mTransform.transformX( smoothedPoint.getX() ),
                    mTransform.transformY( smoothedPoint.getY() ),
                    velocity
                )
            );
            mPrevRawPoint = smoothedPoint;
            return true;
        }
        else
        {
            // The first push only records the starting point; nothing is added until a later point
            // moves far enough.
            mPrevRawPoint = smoothedPoint;
            return false;
        }
    }

    private float getWidth( float prevX, float prevY, long prevMills, float curX, float curY, long curMills )
    {
        // Averages this velocity with recent ones and converts the average into a width; each call
        // changes the state of both the smoother and the calculator.
        final float width = getVelocity( prevX, prevY, prevMills, curX, curY, curMills, mDensity );
        final float smoothedWidth =  mWidthSmoother.filter(width);
        return mWidthCalculator.widthFromVelocity(smoothedWidth);
    }

    @Override
    public int drawTo( Canvas canvas, int fromIndex )
    {
        return mStroke.drawWithoutLastTo( canvas, fromIndex );
    }

    @Override
    public int appendUncacheableTo( Path path, Paint paint, int fromIndex )
    {
        return 0;
    }

    @Override
    public boolean isUncacheable()
    {
        return false;
    }

    @Override
    public InkStroke detach()
    {
        final InkStroke completed = mStroke;
        if( completed == null )
            return null;
        // A stroke with no accepted movement becomes a single point at the start position, drawn
        // with the calculator's default width.
        if( completed.getPointCount() <= 0 && mPrevRawPoint != null )
        {
            completed.addPoint(
                new InkPoint(
                    mTransform.transformX( mPrevRawPoint.getX() ),
                    mTransform.transformY( mPrevRawPoint.getY() ),
                    mWidthCalculator.defaultWidth()
                )
            );
        }
        // Clearing mStroke makes any later detach return null.
        mStroke = null;
        if( completed != null )
        {
            // Appends the last raw input, because smoothed points lag behind it; this is skipped
            // when only one point was ever pushed, since getEndPoint then returns null.
            final StrokePoint p = mStrokeSmoother.getEndPoint();
            if( p != null && mPrevRawPoint != null )
            {
                final float velocity = getWidth( mPrevRawPoint.getX(), mPrevRawPoint.getY(), mPrevRawPoint.getMills(), p.getX(), p.getY(), p.getMills() );
                completed.addPoint(
                        new InkPoint(
                                mTransform.transformX( p.getX() ),
                                mTransform.transformY( p.getY() ),
                                velocity
                        )
                );

            }
        }
        return completed;
    }
}
