/*
 * Contract for turning stroke velocity into a line width, plus a fallback width for strokes
 * without velocity.
 */
package tv.dratenix.rendering.ink;

public interface StrokeWidthCalculator
{
    float widthFromVelocity( float velocity );
    float defaultWidth();
}
