/*
 * An image button that keeps its own checked flag and shows a drawable built from styled
 * attributes. The checked state has its own markup, colors, sizes and outline settings. Each
 * constructor reads the attributes through prepareDrawable. setChecked refreshes the drawable
 * state, and onCreateDrawableState adds state_checked so the drawable sees whether the button is
 * checked. The flag is saved into and restored from a SavedState parcel, alongside the view's own
 * state.
 */
package tv.dratenix.loilonote.path_markup

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.support.v7.widget.AppCompatImageButton
import android.util.AttributeSet
import android.widget.Checkable

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

open class PathMarkupManualToggleButton : AppCompatImageButton, Checkable {
  constructor(context: Context?) : super(context) {
    prepareDrawable(null, 0)
  }
  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    prepareDrawable(attrs, 0)
  }
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    prepareDrawable(attrs, defStyleAttr)
  }

  /**
   * Backs isChecked. Only setChecked changes it, so the drawable state is refreshed each time it
   * changes.
   */
  private var _isChecked = false

  override fun isChecked(): Boolean = _isChecked
  override fun toggle() {
    setChecked(!_isChecked)
  }

  private fun prepareDrawable(attrs: AttributeSet?, defStyle: Int) {
    // Attributes are read by index into the styleable array. Each one that is not set falls back
    // to the default given where it is read.
    val attributes = context.obtainStyledAttributes(attrs, R.styleable.PathMarkupManualToggleButton, defStyle, 0)

    // When the markup at index 0 is missing, nothing is built or set, and any image set elsewhere
    // stays.
    val drawable: CheckablePathMarkupDrawable? = attributes.getString(0)?.let { markup ->
      val color = attributes.getColor(2, Color.BLACK)
      // A pressed color is passed only when the attribute is present; otherwise null is passed.
      val pressedColor = if (attributes.hasValue(24)) {
        attributes.getColor(24, color)
      } else {
        null
      }
      val width = attributes.getDimensionPixelSize(28, 0)
      val top = attributes.getDimensionPixelSize(4, 0)
      val right = attributes.getDimensionPixelSize(8, 0)
      val bottom = attributes.getDimensionPixelSize(12, 0)
      val left = attributes.getDimensionPixelSize(10, 0)
      val baseline = attributes.getDimensionPixelSize(6, 0)
      val margin = Rect(right, bottom, left, baseline)
      val rotation = attributes.getInt(26, 0)
      val pathRotation = PathMarkupDrawer.rotationFromInt(rotation)
      val drawOutline = attributes.getBoolean(18, false)
      val outlineStrokeWidth = attributes.getDimension(22, 0f)
      val outlineColor = attributes.getColor(16, Color.BLACK)
      val outlinePressedColor = if (attributes.hasValue(20)) {
        attributes.getColor(20, outlineColor)
      } else {
        null
      }
      val outlineAlpha = attributes.getFloat(14, 1f)

      CheckablePathMarkupDrawable(context, markup, color, pressedColor, width, top, margin,
          pathRotation, drawOutline, outlineStrokeWidth, outlineColor, outlinePressedColor, outlineAlpha).apply {
        // The checked state falls back to the unchecked markup and attributes.
        (attributes.getString(1) ?: markup).let {
          val onColor = attributes.getColor(3, color)
          val onOutlineColor = attributes.getColor(17, outlineColor)
          // The checked pressed colors are again null unless their own attributes are set; they do
          // not inherit the unchecked pressed colors. The checked rotation falls back to the raw
          // unchecked integer before being mapped.
          setOnState(
              it,
              onColor,
              if (attributes.hasValue(25)) {
                attributes.getColor(25, onColor)
              } else {
                null
              },
              attributes.getDimensionPixelSize(29, width),
              attributes.getDimensionPixelSize(5, top),
              Rect(
                  attributes.getDimensionPixelSize(9, right),
                  attributes.getDimensionPixelSize(13, bottom),
                  attributes.getDimensionPixelSize(11, left),
                  attributes.getDimensionPixelSize(7, baseline)
              ),
              PathMarkupDrawer.rotationFromInt(attributes.getInt(27, rotation)),
              attributes.getBoolean(19, drawOutline),
              attributes.getDimension(23, outlineStrokeWidth),
              onOutlineColor,
              if (attributes.hasValue(21)) {
                attributes.getColor(21, onOutlineColor)
              } else {
                null
              },
              attributes.getFloat(15, outlineAlpha)
          )
        }
      }
    }

    // Recycled only after every read, including those inside the checked-state block.
    drawable?.let(::setImageDrawable)
    attributes.recycle()
  }

  /**
   * Only a real change refreshes the drawable state, which triggers onCreateDrawableState;
   * repeated calls with the same value do nothing.
   */
  override fun setChecked(checked: Boolean) {
    if (_isChecked != checked) {
      _isChecked = checked
      refreshDrawableState()
    }
  }

  override fun onCreateDrawableState(extraSpace: Int): IntArray {
    // Reserve one slot for the checked state.
    val drawableState = super.onCreateDrawableState(extraSpace + 1)
    // Unchecked buttons leave the reserved slot unused.
    if (isChecked) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState
  }

  /**
   * Parcels the checked flag after the parent view state. The parcel constructor reads it back in
   * the same order, which keeps the two in step.
   */
  class SavedState : BaseSavedState {
    var checked: Boolean = false

    constructor(superState: Parcelable) : super(superState)
    private constructor(parcel: Parcel) : super(parcel) {
      checked = parcel.readBoolean()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
      super.writeToParcel(out, flags)
      out.writeBoolean(checked)
    }

    override fun toString(): String =
        "PathMarkupManualToggleButton.SavedState{${Integer.toHexString(System.identityHashCode(this))}"
            .plus(" checked=$checked}")

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<SavedState> {
        // A null parcel yields null rather than a state.
        override fun createFromParcel(source: Parcel?): SavedState? = source?.let { SavedState(it) }
        override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
      }
    }
  }

  /**
   * Wraps the parent's state, so onRestoreInstanceState can unwrap it before applying the checked
   * flag.
   */
  override fun onSaveInstanceState(): Parcelable = SavedState(super.onSaveInstanceState()).also {
    it.checked = isChecked
  }

  /**
   * state must be a SavedState; any other Parcelable makes the cast throw. Assigning isChecked
   * goes through setChecked, so the drawable refreshes only if the flag actually changed.
   */
  override fun onRestoreInstanceState(state: Parcelable) {
    (state as SavedState).let {
      super.onRestoreInstanceState(it.superState)
      isChecked = it.checked
      requestLayout()
    }
  }

  companion object {
    /**
     * Single-entry array, merged into the drawable state only while checked.
     */
    private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
  }
}
