/*
 * A FrameLayout that caps the sizes in its measure specs at maximums read from XML attributes,
 * keeping each spec's mode, before the normal FrameLayout measuring runs.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import tv.dratenix.loilonote.R

class LimitSizeLayout : FrameLayout
{
  constructor( context: Context? ) : super( context )
  {
    setup( context, null, 0, 0 )
  }

  constructor( context: Context?, attrs: AttributeSet? ) : super( context, attrs )
  {
    setup( context, attrs, 0, 0 )
  }

  constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int ) : super( context, attrs, defStyleAttr )
  {
    setup( context, attrs, defStyleAttr, 0 )
  }

  @TargetApi(21)
  constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int ) : super( context, attrs, defStyleAttr, defStyleRes )
  {
    setup( context, attrs, defStyleAttr, defStyleRes )
  }

  private fun setup( context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int )
  {
    if( context == null )
      return

    val a = context.obtainStyledAttributes( attrs, R.styleable.LimitSizeLayout, defStyleAttr, defStyleRes )

    if( a != null )
    {
      // Index 1 is taken as the maximum width and index 0 as the maximum height, so these must
      // match the order of R.styleable.LimitSizeLayout; an absent attribute gives 0.
      maxWidth = a.getDimensionPixelSize( 1, 0 )
      maxHeight = a.getDimensionPixelSize( 0, 0 )

      a.recycle()
    }
  }

  // Zero or less means no limit on that axis. These initializers run before each constructor body,
  // so they do not overwrite what setup read.
  private var maxWidth = 0
  private var maxHeight = 0

  override fun onMeasure( widthMeasureSpec: Int, heightMeasureSpec: Int )
  {
    var replaceWidthMS = widthMeasureSpec
    var replaceHeightMS = heightMeasureSpec

    if( maxWidth > 0 )
    {
      val widthMode = MeasureSpec.getMode( widthMeasureSpec )

      // E.g. AT_MOST 800 with maxWidth 500 becomes AT_MOST 500, and EXACTLY 800 becomes EXACTLY
      // 500.
      replaceWidthMS = MeasureSpec.makeMeasureSpec(
        Math.min( MeasureSpec.getSize( widthMeasureSpec ), maxWidth ), widthMode )
    }

    if( maxHeight > 0 )
    {
      val heightMode = MeasureSpec.getMode( heightMeasureSpec )

      replaceHeightMS = MeasureSpec.makeMeasureSpec(
        Math.min( MeasureSpec.getSize( heightMeasureSpec ), maxHeight ), heightMode )
    }

    super.onMeasure( replaceWidthMS, replaceHeightMS )
  }
}
