/*
 * Immutable touch sample of a position and a timestamp in milliseconds, built directly or from one
 * pointer of an Android MotionEvent.
 */
package tv.dratenix.rendering.ink;

import android.view.MotionEvent;

public final class StrokePoint
{
    private final float mX;
    private final float mY;
    private final long mMills;

    public StrokePoint( float x, float y, long mills )
    {
        mX = x;
        mY = y;
        mMills = mills;
    }

    public static StrokePoint fromMotionEvent( MotionEvent motionEvent )
    {
        // Uses the pointer that triggered the event, as given by getActionIndex.
        return fromMotionEvent( motionEvent, motionEvent.getActionIndex() );
    }

    public static StrokePoint fromMotionEvent( MotionEvent motionEvent, int index )
    {
        // The timestamp belongs to the event, so all pointers of one event share it; the event's
        // historical samples are not read.
        return new StrokePoint(
            motionEvent.getX(index),
            motionEvent.getY(index),
            motionEvent.getEventTime()
        );
    }

    public float getX()
    {
        return mX;
    }

    public float getY()
    {
        return mY;
    }

    public long getMills()
    {
        return mMills;
    }

    @Override
    public String toString()
    {
        return "StrokePoint{" +
                "mX=" + mX +
                ", mY=" + mY +
                ", mMills=" + mMills +
                '}';
    }
}
