/*
 * Smooths a stream of stroke points by averaging position and time over the latest samples, up to
 * three at a time. It also keeps the newest raw sample, so a caller can end the stroke exactly
 * where the input ended.
 */
package tv.dratenix.rendering.ink;

import java.util.ArrayDeque;

// simple moving average
public class StrokeSmoother
{
    private final ArrayDeque<StrokePoint> mHistory;
    private StrokePoint mLastMeanPoint;

    private final static int MAX_SAMPLE_COUNT = 3;

    public StrokeSmoother()
    {
        mHistory = new ArrayDeque<StrokePoint>(MAX_SAMPLE_COUNT);
    }

    public StrokePoint filter( StrokePoint point )
    {
        mHistory.addLast(point);
        // The first point has nothing to average with, so it passes through unchanged and leaves
        // mLastMeanPoint null.
        if( mHistory.size() <= 1 )
            return point;

        double sumX = 0.0, sumY = 0.0;
        long sumMills = 0;

        for( StrokePoint i : mHistory )
        {
            sumX += i.getX();
            sumY += i.getY();
            sumMills += i.getMills();
        }

        double meanX = sumX / mHistory.size();
        double meanY = sumY / mHistory.size();
        long meanMills = sumMills / mHistory.size();

        // Trimming after the mean leaves two samples, so each later call averages the new point
        // with the two before it.
        if( mHistory.size() >= MAX_SAMPLE_COUNT )
            mHistory.removeFirst();

        return mLastMeanPoint = new StrokePoint( (float)meanX, (float)meanY, meanMills );
    }

    public StrokePoint getEndPoint()
    {
        if( mLastMeanPoint == null )
            return null;
        if( mHistory.size() <= 0 )
            return null;
        // Returns the latest raw sample, not the mean; the result stays null until at least two
        // points have been filtered.
        return mHistory.peekLast();
    }
}
