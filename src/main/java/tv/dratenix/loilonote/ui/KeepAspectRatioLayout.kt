/*
 * Sizes and places every visible child inside one rectangle, clientRect, which is computed from
 * the size given to setTargetSize and from the measure spec's width and height. onMeasure fills
 * clientRect and measures the children to its size. onLayout then lays each child exactly at that
 * rect, so it depends on onMeasure having run first. Calling setTargetSize requests a new layout
 * pass, which recomputes clientRect.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import tv.dratenix.utils.Math2D

class KeepAspectRatioLayout : ViewGroup
{
  constructor( context: Context? ) : super( context )
  constructor( context: Context?, attrs: AttributeSet? ) : super( context, attrs )
  constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int ) : super( context, attrs, defStyleAttr )
  @TargetApi(21) constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int ) : super( context, attrs, defStyleAttr, defStyleRes )

  // NaN means no target size has been set; until both values are usable, clientRect covers the
  // whole measured area.
  private var targetWidth = Float.NaN
  private var targetHeight = Float.NaN

  private val clientRect = RectF()

  private fun updateChildLayoutSize( w: Int, h: Int )
  {
    // Math2D.uniformRect writes the rect only when both target values pass the NaN, infinity and
    // near-zero check; otherwise the rect is the full w by h area at origin 0,0.
    if( !Math2D.isNanOrInfiniteOrAlmostZero( targetWidth ) && !Math2D.isNanOrInfiniteOrAlmostZero( targetHeight ) )
      Math2D.uniformRect( targetWidth, targetHeight, 0f, 0f, w.toFloat(), h.toFloat(), clientRect )
    else
      clientRect.set( 0f, 0f, w.toFloat(), h.toFloat() )
  }

  override fun onMeasure( widthMeasureSpec: Int, heightMeasureSpec: Int )
  {
    val widthSize = View.MeasureSpec.getSize( widthMeasureSpec )
    val heightSize = View.MeasureSpec.getSize( heightMeasureSpec )

    updateChildLayoutSize( widthSize, heightSize )

    val innerWidth = Math.round( clientRect.width() )
    val innerHeight = Math.round( clientRect.height() )

    // The space outside clientRect is passed as used width and height, so each child's spec
    // shrinks to the rect; e.g. a 1000 px spec with a 600 px rect gives 400 used and leaves 600
    // for the child.
    val horzMargin = Math.max( 0, widthSize - innerWidth )
    val vertMargin = Math.max( 0, heightSize - innerHeight )

    var childState = 0

    for( i in 0 .. childCount - 1 )
    {
      val subView = getChildAt( i )

      if( subView == null || subView.visibility == View.GONE )
        continue

      measureChildWithMargins(
          subView, widthMeasureSpec, horzMargin, heightMeasureSpec, vertMargin )

      childState = View.combineMeasuredStates( childState, subView.measuredState )
    }

    // The view always reports the spec's full size; only the children's too-small state bits are
    // merged in.
    setMeasuredDimension(
        View.resolveSizeAndState( widthSize, widthMeasureSpec, childState ),
        View.resolveSizeAndState( heightSize, heightMeasureSpec, childState shl View.MEASURED_HEIGHT_STATE_SHIFT ) )
  }

  override fun onLayout( changed: Boolean, l: Int, t: Int, r: Int, b: Int )
  {
    val ll = Math.round( clientRect.left )
    val tt = Math.round( clientRect.top )
    val rr = Math.round( clientRect.right )
    val bb = Math.round( clientRect.bottom )

    for( i in 0 .. childCount - 1 )
    {
      val subView = getChildAt( i )

      if( subView == null || subView.visibility == View.GONE )
        continue

      // Child margins and this view's padding are ignored here; every child gets the same bounds.
      subView.layout( ll, tt, rr, bb )
    }
  }

  fun setTargetSize( targetWidth: Float, targetHeight: Float )
  {
    if( Math2D.isAlmostZero( this.targetWidth - targetWidth ) && Math2D.isAlmostZero( this.targetHeight - targetHeight ) )
      return

    this.targetWidth = targetWidth
    this.targetHeight = targetHeight

    requestLayout()
  }

  override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams? = MarginLayoutParams( MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT )
  override fun generateLayoutParams( attrs: AttributeSet? ): ViewGroup.LayoutParams? = MarginLayoutParams( context, attrs )
  override fun generateLayoutParams( p: ViewGroup.LayoutParams? ): ViewGroup.LayoutParams? = MarginLayoutParams( p )
  // measureChildWithMargins needs MarginLayoutParams, so children are given them and required to
  // have them.
  override fun checkLayoutParams( p: ViewGroup.LayoutParams? ): Boolean = p is MarginLayoutParams
}
