/*
 * Maps stroke velocity to a pen line width and eases each result toward the previous one. The
 * width therefore falls quickly when the stroke slows and rises slowly when it speeds up.
 */
package tv.dratenix.rendering.ink;

public final class PenWidthCalculator implements StrokeWidthCalculator
{
    private final float mBaseWidth;
    private final float mWidthScale;
    /**
     * Previous smoothed coefficient; it is only read once mHasLastCoeff is true, so its initial
     * value of 1 never takes part.
     */
    private float mLastCoeff;
    private boolean mHasLastCoeff;

    public PenWidthCalculator( float baseWidth, float widthScale )
    {
        mBaseWidth = baseWidth;
        mWidthScale = widthScale;
        mLastCoeff = 1;
    }

    private static float coeffFromVelocity( float velocity )
    {
        // Clamps velocity * 0.0025 into 0..1, so any velocity of 400 or more gives 1, then raises
        // it to the power 1.5; for example, velocity 100 gives 0.25^1.5 = 0.125.
        float coeff = Math.max( 0, Math.min(1, velocity * 0.0025f) );
        return (float)Math.pow( coeff, 1.5 );
    }

    private static float widthFromCoeff( float coeff, float baseWidth )
    {
        // Coefficient 0 gives 0.5; coefficient 1 with baseWidth 2 gives 0.5 + 3 * 1.8 = 5.9.
        return 0.5f + ( baseWidth + 1 ) * ( coeff * 1.8f );
    }

    @Override
    public float widthFromVelocity( float velocity )
    {
        float coeff = coeffFromVelocity( velocity );
        if( mHasLastCoeff )
        {
            // A drop moves halfway to the new value and a rise only a fifth: last 1 and new 0
            // gives 0.5, while last 0 and new 1 gives 0.2.
            if( coeff < mLastCoeff )
            {
                coeff += mLastCoeff;
                coeff *= 0.5f;
            }
            else
            {
                coeff += mLastCoeff * 4;
                coeff *= 0.2f;
            }
        }
        mLastCoeff = coeff;
        mHasLastCoeff = true;
        return widthFromCoeff( mLastCoeff, mBaseWidth ) * mWidthScale;
    }

    @Override
    public float defaultWidth()
    {
        // Fixed width, independent of baseWidth, for strokes that have no velocity.
        return 3.0f * mWidthScale;
    }
}
