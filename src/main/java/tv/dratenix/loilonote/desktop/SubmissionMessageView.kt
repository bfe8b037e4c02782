/*
 * Lays out an optional check mark and an optional message side by side in one row, each centered
 * vertically. onMeasure and onLayout walk the two children in the same order, check mark first,
 * and skip any child that is not VISIBLE. The show and hide methods therefore control size and
 * arrangement through visibility alone. Children use the nested LayoutParams, whose margins both
 * passes add in.
 */
package tv.dratenix.loilonote.desktop

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.path_markup.PathMarkupView
import tv.dratenix.loilonote.ui.AutoScrollTextView

class SubmissionMessageView : ViewGroup {

  /**
   * Both children come from the inflated layout in init and are never null after that.
   */
  private val textView: AutoScrollTextView
  private val checkMarkView: PathMarkupView

  constructor(context: Context?) : super(context)

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
      super(context, attrs, defStyleAttr)

  @TargetApi(21)
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
      super(context, attrs, defStyleAttr, defStyleRes)

  /**
   * Runs for whichever constructor is used, after the superclass constructor; the casts with !!
   * throw NullPointerException if the layout lacks either id or holds another view type there.
   */
  init {
    inflate(getContext(), R.layout.layout_submission_message, this)

    textView = (findViewById(R.id.submission_message_text) as? AutoScrollTextView)!!
    checkMarkView = (findViewById(R.id.submission_message_check_mark) as? PathMarkupView)!!
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    var childState = 0
    var layoutWidth = 0
    var layoutHeight = 0

    if (checkMarkView.visibility == View.VISIBLE) {
      // heightUsed is still 0 here, because the check mark is measured first.
      measureChildWithMargins(checkMarkView, widthMeasureSpec, layoutWidth, heightMeasureSpec,
          layoutHeight)

      val lp = checkMarkView.layoutParams as MarginLayoutParams
      // Width adds up across the children while height takes the maximum; for example, a 24px mark
      // with 4px margins on each side next to 100px of unmargined text gives 132 before padding.
      layoutWidth += checkMarkView.measuredWidth + lp.leftMargin + lp.rightMargin
      layoutHeight = Math.max(layoutHeight,
          checkMarkView.measuredHeight + lp.topMargin + lp.bottomMargin)
      childState = View.combineMeasuredStates(childState, checkMarkView.measuredState)
    }

    if (textView.visibility == View.VISIBLE) {
      // Passing the width used so far as widthUsed leaves the text only what remains after the
      // check mark, while its height is measured against the full spec.
      measureChildWithMargins(textView, widthMeasureSpec, layoutWidth, heightMeasureSpec, 0)

      val lp = textView.layoutParams as MarginLayoutParams
      layoutWidth += textView.measuredWidth + lp.leftMargin + lp.rightMargin
      layoutHeight = Math.max(layoutHeight,
          textView.measuredHeight + lp.topMargin + lp.bottomMargin)
      childState = View.combineMeasuredStates(childState, textView.measuredState)
    }

    layoutWidth += paddingLeft + paddingRight
    layoutHeight += paddingTop + paddingBottom

    val measuredWidth = Math.max(layoutWidth, suggestedMinimumWidth)
    val measuredHeight = Math.max(layoutHeight, suggestedMinimumHeight)
    // Width state goes in as it is, but height state is shifted back up, because measuredState
    // stores it in the low bits below MEASURED_HEIGHT_STATE_SHIFT.
    setMeasuredDimension(View.resolveSizeAndState(measuredWidth, widthMeasureSpec, childState),
        View.resolveSizeAndState(measuredHeight, heightMeasureSpec,
            childState shl View.MEASURED_HEIGHT_STATE_SHIFT))
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    var layoutLeft = paddingLeft
    val paddingTop = paddingTop
    val availableTop = paddingTop
    val availableBottom = bottom - top - paddingBottom
    // Both children are centered on this line; with a height of 100 and 10px top and bottom
    // padding, middle is 50, so a 30px child gets a top of 35.
    val middle = availableTop + (availableBottom - availableTop) * 0.5f

    if (checkMarkView.visibility == View.VISIBLE) {
      val lp = checkMarkView.layoutParams as MarginLayoutParams
      val width = checkMarkView.measuredWidth
      val height = checkMarkView.measuredHeight
      layoutLeft += lp.leftMargin
      val layoutTop = Math.round(middle - height * 0.5f)
      checkMarkView.layout(layoutLeft, layoutTop, layoutLeft + width, layoutTop + height)
      // Moving past the mark's right margin makes the text start after it, and the text then takes
      // its measured width.
      layoutLeft += width + lp.rightMargin
    }

    if (textView.visibility == View.VISIBLE) {
      val lp = textView.layoutParams as MarginLayoutParams
      val width = textView.measuredWidth
      val height = textView.measuredHeight
      layoutLeft += lp.leftMargin
      val layoutTop = Math.round(middle - height * 0.5f)
      textView.layout(layoutLeft, layoutTop, layoutLeft + width, layoutTop + height)
    }
  }

  /**
   * Only the nested LayoutParams pass, so addView converts other params through
   * generateLayoutParams, which keeps the MarginLayoutParams casts in measure and layout valid.
   */
  override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is LayoutParams

  override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams? =
      LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

  /**
   * In the first branch p is smart-cast, so the MarginLayoutParams constructor runs and copies the
   * margins; otherwise only width and height carry over.
   */
  override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? =
      if (p is MarginLayoutParams) LayoutParams(p) else LayoutParams(p)

  /**
   * Used when children are inflated from XML, so margins are read from their attributes.
   */
  override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams? =
      LayoutParams(context, attrs)

  /**
   * Returning false lets children show pressed state at once rather than after the delay used in
   * scrolling containers.
   */
  override fun shouldDelayChildPressedState(): Boolean = false

  override fun getAccessibilityClassName(): CharSequence =
      SubmissionMessageView::class.java.name

  /*
  ** MESSAGE
   */

  fun showMessage(message: String) {
    // The text is set before the view becomes visible, so the next measure pass sizes it for the
    // new message.
    textView.setScrollText(message)
    textView.visibility = View.VISIBLE
  }

  fun hideMessage() {
    // The text is cleared as well as hidden; GONE takes the view out of measure and layout.
    textView.setScrollText("")
    textView.visibility = View.GONE
  }

  /*
  ** CHECK MARK
   */

  fun showCheckMark() {
    checkMarkView.visibility = View.VISIBLE
  }

  fun hideCheckMark() {
    checkMarkView.visibility = View.GONE
  }

  /**
   * Adds no fields; the constructors mirror MarginLayoutParams so generateLayoutParams can build
   * this type from any source.
   */
  class LayoutParams : MarginLayoutParams {

    constructor(c: Context, attrs: AttributeSet?) : super(c, attrs)
    constructor(width: Int, height: Int) : super(width, height)
    constructor(source: ViewGroup.LayoutParams?) : super(source)
    constructor(source: MarginLayoutParams?) : super(source)
    constructor(source: LayoutParams?) : super(source)
  }
}
