/*
 * Eases a displayed color toward each newly requested color over durationMillis. getColor is
 * called once per frame with the current time and the target color, and returns the color to draw;
 * inChanging tells whether a transition is running.
 */
package tv.dratenix.loilonote.ui

import android.graphics.Color

import tv.dratenix.loilonote.util.DrawUtils

class LerpColor( private val durationMillis: Long )
{
  private var hasColor = false
  private var beginColor = Color.TRANSPARENT
  private var lastColor = Color.TRANSPARENT
  private var beginMillis = 0L
  var inChanging: Boolean = false
    private set

  fun getColor( timeMillis: Long, color: Int ): Int
  {
    if( !hasColor )
    {
      lastColor = color
      hasColor = true
      return color
    }

    if( !inChanging )
    {
      if( color == lastColor )
        return color

      inChanging = true
      beginColor = lastColor
      beginMillis = timeMillis
      lastColor = color

      return beginColor
    }

    // A new target in the middle of a transition restarts the timer from the color shown at this
    // moment.
    if( lastColor != color )
    {
      beginColor = DrawUtils.lerpColor( beginMillis, timeMillis, durationMillis, beginColor, lastColor )
      beginMillis = timeMillis
      lastColor = color

      return beginColor
    }

    lastColor = color

    if( timeMillis - beginMillis >= durationMillis )
    {
      inChanging = false
      return color
    }

    return DrawUtils.lerpColor( beginMillis, timeMillis, durationMillis, beginColor, color )
  }

  /**
   * Jumps straight to color with no transition.
   */
  fun resetColor( color: Int )
  {
    lastColor = color
    hasColor = true
    inChanging = false
  }
}
