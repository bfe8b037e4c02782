/*
 * A button that shows scrolling text on the left and an icon at the right edge, both inflated from
 * a layout resource into this view. Each constructor inflates the layout, looks up the two
 * children by id and then runs setup, which takes the initial text from the styled attributes.
 * onMeasure sizes the icon first and gives the text the remaining width. onLayout right-aligns the
 * icon, left-aligns the text, clips the text before the icon and centers both vertically.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.path_markup.PathMarkupView

class LongTextDropDownButton : ViewGroup
{
  constructor( context: Context? ) : super( context )
  {
    ViewGroup.inflate( getContext(), R.layout.layout_long_text_drop_down_button, this )

    // Fails with a NullPointerException if the layout lacks this id or the view there has a
    // different type.
    textView = ( findViewById( R.id.long_text_drop_down_button_text ) as? AutoScrollTextView )!!
    iconView = ( findViewById( R.id.long_text_drop_down_button_icon ) as? PathMarkupView )!!

    setup( null, 0, 0 )
  }

  constructor( context: Context?, attrs: AttributeSet? ) : super( context, attrs )
  {
    ViewGroup.inflate( getContext(), R.layout.layout_long_text_drop_down_button, this )

    textView = ( findViewById( R.id.long_text_drop_down_button_text ) as? AutoScrollTextView )!!
    iconView = ( findViewById( R.id.long_text_drop_down_button_icon ) as? PathMarkupView )!!

    setup( attrs, 0, 0 )
  }

  constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int ) : super( context, attrs, defStyleAttr )
  {
    ViewGroup.inflate( getContext(), R.layout.layout_long_text_drop_down_button, this )

    textView = ( findViewById( R.id.long_text_drop_down_button_text ) as? AutoScrollTextView )!!
    iconView = ( findViewById( R.id.long_text_drop_down_button_icon ) as? PathMarkupView )!!

    setup( attrs, defStyleAttr, 0 )
  }

  @TargetApi(21)
  constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int ) : super( context, attrs, defStyleAttr, defStyleRes )
  {
    ViewGroup.inflate( getContext(), R.layout.layout_long_text_drop_down_button, this )

    textView = ( findViewById( R.id.long_text_drop_down_button_text ) as? AutoScrollTextView )!!
    iconView = ( findViewById( R.id.long_text_drop_down_button_icon ) as? PathMarkupView )!!

    setup( attrs, defStyleAttr, defStyleRes )
  }

  private fun setup( attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int )
  {
    val a = getContext().obtainStyledAttributes( attrs, R.styleable.LongTextDropDownButton, defStyleAttr, defStyleRes )

    // Attribute index 0 is the text; when it is absent the text is empty.
    textView.scrollText = a.getString( 0 ) ?: ""

    a.recycle()
  }

  private val textView: AutoScrollTextView
  private val iconView: PathMarkupView

  // Changing the text can change the measured width, which is why the setter requests a new layout
  // pass as well as a redraw.
  var longText: String
    get() = textView.scrollText
    set( v )
    {
      textView.scrollText = v

      requestLayout()
      invalidate()
    }

  override fun getAccessibilityClassName(): CharSequence = LongTextDropDownButton::class.java.name

  // Press feedback on the children is not delayed, as it would be in a scrolling container.
  override fun shouldDelayChildPressedState(): Boolean = false

  override fun onMeasure( widthMeasureSpec: Int, heightMeasureSpec: Int )
  {
    // The icon is measured against the full spec, so it keeps its own size and the text absorbs
    // any shortage.
    measureChildWithMargins( iconView, widthMeasureSpec, 0, heightMeasureSpec, 0 )

    var parentLP = iconView.layoutParams as MarginLayoutParams
    var innerWidth = iconView.measuredWidth + parentLP.leftMargin + parentLP.rightMargin
    var innerHeight = iconView.measuredHeight + parentLP.topMargin + parentLP.bottomMargin

    var childState = View.combineMeasuredStates( 0, iconView.measuredState )

    // The text gets the width left over after the icon.
    measureChildWithMargins( textView, widthMeasureSpec, innerWidth, heightMeasureSpec, 0 )

    parentLP = textView.layoutParams as MarginLayoutParams
    innerWidth += textView.measuredWidth + parentLP.leftMargin + parentLP.rightMargin
    innerHeight = Math.max( textView.measuredHeight + parentLP.topMargin + parentLP.bottomMargin, innerHeight )

    childState = View.combineMeasuredStates( childState, textView.measuredState )

    val widthMode = View.MeasureSpec.getMode( widthMeasureSpec )
    val heightMode = View.MeasureSpec.getMode( heightMeasureSpec )

    var parentWidth = View.MeasureSpec.getSize( widthMeasureSpec )
    var parentHeight = View.MeasureSpec.getSize( heightMeasureSpec )

    val horzPadding = paddingLeft + paddingRight
    val vertPadding = paddingTop + paddingBottom

    // Content width is raised to at least the suggested minimum; e.g. AT_MOST 300 with a 32 px
    // icon box, a 200 px text box and 16 px padding gives 248. EXACTLY keeps the spec size, and
    // UNSPECIFIED uses the content width.
    when( widthMode )
    {
      View.MeasureSpec.AT_MOST -> parentWidth = Math.min( parentWidth, Math.max( innerWidth + horzPadding, suggestedMinimumWidth ) )
      View.MeasureSpec.EXACTLY -> { }
      else -> parentWidth = Math.max( innerWidth + horzPadding, suggestedMinimumWidth )
    }

    when( heightMode )
    {
      // Height uses the taller of the two boxes plus padding, with no suggested minimum.
      View.MeasureSpec.AT_MOST -> parentHeight = Math.min( parentHeight, innerHeight + vertPadding )
      View.MeasureSpec.EXACTLY -> { }
      else -> parentHeight = innerHeight + vertPadding
    }

    setMeasuredDimension(
        View.resolveSizeAndState( parentWidth, widthMeasureSpec, childState ),
        View.resolveSizeAndState( parentHeight, heightMeasureSpec, childState shl View.MEASURED_HEIGHT_STATE_SHIFT ) )
  }

  override fun onLayout( changed: Boolean, l: Int, t: Int, r: Int, b: Int )
  {
    val pl = paddingLeft
    val pr = r - l - paddingRight
    val pt = paddingTop
    // Despite its name, pb is the content height, the space between the top and bottom padding.
    val pb = b - t - paddingBottom - pt

    val childParent = iconView.layoutParams as MarginLayoutParams
    val iconWidth = iconView.measuredWidth
    val iconHeight = iconView.measuredHeight
    val rr = pr - iconWidth - childParent.rightMargin
    // tc is the vertical center of the content area, and each child's margin box is centered on
    // it; e.g. pt 8 and content height 48 give tc 32, and a 24 px icon with no margins gets top
    // 20.
    val tc = pt + pb * 0.5f
    val tt = Math.round( tc - ( childParent.topMargin + iconHeight + childParent.bottomMargin ) * 0.5f + childParent.topMargin )

    iconView.layout( rr, tt, iconWidth + rr, iconHeight + tt )

    val textParent = textView.layoutParams as MarginLayoutParams
    val textWidth = textView.measuredWidth
    val textHeight = textView.measuredHeight

    val lr = pl + textParent.leftMargin
    // The text's right edge is cut back so it stops before the icon's left margin, even when its
    // measured width is larger.
    val rrr = Math.min( lr + textWidth, rr - childParent.leftMargin - textParent.rightMargin )
    val ttt = Math.round( tc - ( textParent.topMargin + textHeight + textParent.bottomMargin ) * 0.5f + textParent.topMargin )

    textView.layout( lr, ttt, rrr, ttt + textHeight )
  }

  // Inflated children receive this LayoutParams through generateLayoutParams(attrs), so the
  // MarginLayoutParams casts in measuring and layout hold.
  override fun checkLayoutParams(lp: ViewGroup.LayoutParams?): Boolean = lp is LayoutParams
  override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams? = LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT )
  override fun generateLayoutParams( lp: ViewGroup.LayoutParams? ): ViewGroup.LayoutParams? = LayoutParams( lp )
  override fun generateLayoutParams( attrs: AttributeSet? ): ViewGroup.LayoutParams? = LayoutParams( context, attrs )

  class LayoutParams : ViewGroup.MarginLayoutParams
  {
    constructor( c: Context, attrs: AttributeSet? ) : super( c, attrs )
    constructor( width: Int, height: Int) : super( width, height )

    constructor( source: ViewGroup.LayoutParams? ) : super( source )
    constructor( source: ViewGroup.MarginLayoutParams? ) : super( source )
    constructor( source: LongTextDropDownButton.LayoutParams? ) : super( source )
  }
}
