/*
 * Makes an image view behave as a checkable control: the checked flag lives in a private field,
 * and changes to it are shown through the standard checked drawable state so that state-list
 * drawables can draw the checked look. setChecked and toggle update the flag and call
 * refreshDrawableState, and onCreateDrawableState then adds the checked state to the array. Across
 * instance-state saves, SavedState wraps the parent's state together with the flag, and restoring
 * applies the flag again through setChecked.
 */
package tv.dratenix.loilonote.ui

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

/**
 * Implementation of [ImageView] which supports toggle controls.
 */
class ManualToggleImageView : AppCompatImageView, Checkable {

    companion object {

        /**
         * A single-entry state array that is merged into the drawable state only while the view is
         * checked.
         */
        private val CHECKED_STATE_SET = intArrayOf(
            android.R.attr.state_checked
        )

    }

    private var _isChecked: Boolean = false


    //
    //  initialization
    //

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    override fun isChecked(): Boolean {
        return _isChecked
    }

    override fun toggle() {
        setChecked(!_isChecked)
    }

    override fun setChecked(checked: Boolean) {
        // Returns early when the value is unchanged, so repeated calls with the same value do not
        // rebuild the drawable state.
        if (_isChecked != checked) {
            _isChecked = checked
            refreshDrawableState()
        }
    }


    override fun onCreateDrawableState(extraSpace: Int): IntArray? {
        // Asks the parent for extraSpace + 1 slots so that mergeDrawableStates has room for the
        // one checked state it adds.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked()) {
            AppCompatImageView.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }


    override fun onSaveInstanceState(): Parcelable {
        val state = SavedState(super.onSaveInstanceState())
        state.checked = isChecked()
        return state
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The cast expects the object built by onSaveInstanceState, and any other Parcelable type
        // throws ClassCastException.
        val ss = state as SavedState
        super.onRestoreInstanceState(ss.superState)
        setChecked(ss.checked)
        requestLayout()
    }

    class SavedState : View.BaseSavedState {

        constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            // Reads the flag after the parent state, in the same order that writeToParcel writes
            // it.
            this.checked = parcel.readBoolean()
        }

        var checked: Boolean = false

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeBoolean(this.checked)
        }

        override fun toString(): String {
            return "ManualToggleImageButton.SavedState{" +
                    Integer.toHexString(System.identityHashCode(this)) +
                    " checked=" + checked + "}"
        }

        companion object {

            @JvmField @Suppress("unused")
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel?): SavedState? {
                    // A null parcel gives null instead of a SavedState.
                    if (source == null) return null
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
