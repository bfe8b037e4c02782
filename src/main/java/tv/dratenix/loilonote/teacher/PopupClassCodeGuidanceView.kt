/*
 * Shows a guidance popup over the participants button: a text frame and a circle highlight, each
 * moved into place by translations computed from panel and button sizes. The host calls
 * setOffsetParameters with the measurements, then showPopup or dismissPopup; isVisible survives
 * recreation through SavedState. On each layout while no loop runs, offsets and visibility are
 * reapplied and, if visible, two loops start: the text frame sways left and back, and the circle
 * fades while growing, then resets. Both loops restart themselves while inAnimation is true, and a
 * touch clears it.
 */
package tv.dratenix.loilonote.teacher

import android.annotation.TargetApi
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

class PopupClassCodeGuidanceView : LinearLayout {
    /**
     * Length in ms of the outward leg of both loops; moveBackDuration is the short return leg.
     */
    private val moveOverDuration = 600.toLong()
    private val moveBackDuration = 70.toLong()
    /**
     * DecelerateInterpolator factor; above 1 the slowdown at the end is stronger than the default.
     */
    private val moveOverInterpolator = 1.1f
    /**
     * 15 dp in pixels; at density 2 the text frame sways 30 px left and then back.
     */
    private val textTranslateOffset = 15 * resources.displayMetrics.density
    /**
     * Added to the circle's scale, not a pixel size; at density 2 a scale of 1.0 grows to 1.4,
     * then returns to 1.0.
     */
    private val circleScaleOffset = 0.2f * resources.displayMetrics.density
    private var textView: View? = null
    internal var highlightView: ImageView? = null
    /**
     * While true, later layouts skip the offset reset, and the end actions keep restarting both
     * loops.
     */
    internal var inAnimation = false
    /**
     * Requested visibility, kept apart from the view's visibility so it can be saved and restored.
     */
    private var isVisible = false
    var highlightInitialWidth: Int = 0
    var highlightInitialHeight: Int = 0
    var highlightLayoutOffsetX: Int = 0
    var highlightLayoutOffsetY: Int = 0
    var textLayoutOffsetX: Int = 0
    var textLayoutOffsetY: Int = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Runs for every constructor, after the superclass constructor.
     */
    init {
        initialSetup(context)
    }

    private fun initialSetup(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Inflating with this view as root attaches the children here, so the lookups below search
        // this view.
        val view = inflater.inflate(R.layout.layout_popup_class_code_guide, this)
        textView = view.findViewById(R.id.popup_class_code_guide_text_frame)
        // The as? cast leaves highlightView null if the view is missing or not an ImageView; later
        // uses are null-guarded.
        highlightView = view.findViewById(R.id.popup_class_code_guide_circle) as? ImageView
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        LoiLog.d("PopupClassCodeGuidanceView on Layout")
        super.onLayout(changed, l, t, r, b)

        // Stops a relayout, such as one caused by the layoutParams change in offsetLayout, from
        // restarting loops that are already running.
        if (inAnimation) return

        offsetLayout()

        // Applies isVisible here too, so a flag restored by onRestoreInstanceState takes effect on
        // the next layout.
        showOrDismissPopup()
        if (visibility == View.VISIBLE) {
            inAnimation = true
            moveOverTextFrame()
            flashHighlight()
        }
    }

    fun setOffsetParameters(
            panelWidth: Int,                        // 画面幅
            panelHeight: Int,                       // 画面縦幅
            panelPaddingBottom: Int,                // グリッドパネルの下 Padding
            participantsButtonImageWidth: Int,      // 参加者ボタン画像幅
            participantsButtonImageHeight: Int,     // 参加者ボタン画像縦幅
            participantsButtonTextHeight: Int,      // 参加者ボタンテキスト縦幅
            participantsButtonPaddingBottom: Int    // 参加者ボタンの下 Padding
    ) {
        // Example: panelWidth 1000 and image width 100 give 450; panelHeight 800, paddings 40 and
        // 10, text height 20 and image height 100 give Y = 400-40-10-20-50 = 280.
        this.textLayoutOffsetX = (panelWidth / 2) - (participantsButtonImageWidth / 2)
        this.textLayoutOffsetY =
                (panelHeight / 2) - panelPaddingBottom - participantsButtonPaddingBottom - participantsButtonTextHeight -
                        (participantsButtonImageHeight / 2)
        this.highlightLayoutOffsetX = (panelWidth / 2) - (participantsButtonImageWidth / 2)
        // The circle uses the same vertical offset as the text frame.
        this.highlightLayoutOffsetY = this.textLayoutOffsetY
        this.highlightInitialWidth = participantsButtonImageWidth
        this.highlightInitialHeight = participantsButtonImageHeight
        offsetLayout()
    }

    private fun offsetLayout() {
        // X is negated, so a positive offset moves the children left; Y is used as is and moves
        // them down.
        textView?.translationX = -(this.textLayoutOffsetX.toFloat())
        textView?.translationY = this.textLayoutOffsetY.toFloat()
        highlightView?.translationX = -(this.highlightLayoutOffsetX.toFloat())
        highlightView?.translationY = this.highlightLayoutOffsetY.toFloat()

        // Returns here if highlightView or its layout params are absent; the translations above
        // are still applied.
        val layoutParams = highlightView?.layoutParams ?: return
        // Resets the circle to the button image size before any scaling.
        layoutParams.width = highlightInitialWidth
        layoutParams.height = highlightInitialHeight
        highlightView?.layoutParams = layoutParams
    }

    internal fun moveOverTextFrame() {
        // translationXBy is relative, so after one full cycle the frame is back where it started.
        textView?.animate()
                ?.setDuration(moveOverDuration)
                ?.setInterpolator(DecelerateInterpolator(moveOverInterpolator))
                ?.translationXBy(-textTranslateOffset)
                ?.withEndAction { runOnUi { moveBackTextFrame() }}
    }

    internal fun moveBackTextFrame() {
        textView?.animate()
                ?.setDuration(moveBackDuration)
                ?.translationXBy(textTranslateOffset)
                ?.withEndAction {
                    runOnUi {
                        // The flag is checked only at the end of the return leg, so after a stop
                        // the frame finishes its moves and rests at its base offset.
                        if (inAnimation) moveOverTextFrame()
                    }
                }
    }

    internal fun flashHighlight() {
        highlightView?.animate()
                ?.setDuration(moveOverDuration)
                ?.alpha(0f)
                ?.scaleXBy(circleScaleOffset)
                ?.scaleYBy(circleScaleOffset)
                ?.withEndAction { runOnUi { reconstituteHighlight() } }
    }

    internal fun reconstituteHighlight() {
        // The circle is hidden while alpha goes back to 0.5 and the scale shrinks, so the reset is
        // not seen.
        highlightView?.visibility = View.INVISIBLE
        highlightView?.animate()
                ?.setDuration(moveBackDuration)
                ?.alpha(0.5f)
                ?.scaleXBy(-circleScaleOffset)
                ?.scaleYBy(-circleScaleOffset)
                ?.withEndAction {
                    runOnUi {
                        highlightView?.visibility = View.VISIBLE
                        // When stopped, the loop ends here with the circle visible at alpha 0.5
                        // and its base scale.
                        if (inAnimation) flashHighlight()
                    }
                }
    }

    private fun stopAnimation() {
        // Only clears the flag; each running leg finishes, and the next onLayout may start the
        // loops again.
        inAnimation = false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The event is posted and the loops stopped only when ClickBacklash.accept() returns true.
        if (ClickBacklash.accept()) {
            getDrateNixApp().busPost(PopupClassCodeGuidanceEvent())
            stopAnimation()
        }
        // Every touch is consumed, accepted or not, so none reach the views beneath the popup.
        return true
    }

    fun showPopup() {
        isVisible = true
        showOrDismissPopup()
    }

    fun dismissPopup() {
        isVisible = false
        showOrDismissPopup()
    }

    private fun showOrDismissPopup() {
        if (isVisible) {
            visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the hidden popup takes no layout space.
            visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        return SavedState(superState).apply {
            this.visible = isVisible
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Expects a SavedState; the cast throws for any other type.
        state as SavedState
        super.onRestoreInstanceState(state.superState)
        // Only the flag is restored; the visibility follows on the next showOrDismissPopup call,
        // as in onLayout.
        isVisible = state.visible
    }

    class SavedState : View.BaseSavedState {
        var visible = false

        companion object {
            @JvmField
            // ↑ Parcelable.Creatorはrequired modifier: publicが求められるているので外部から読める必要がある
            // (他のクラスから参照しないのにpublicが必要とはこれいかに…)
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel?): SavedState? {
                    // A null parcel gives null.
                    return parcel?.let { SavedState(it) }
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }

        constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            // Reads in the same order writeToParcel writes: superclass data first, then this
            // boolean.
            this.visible = parcel.readBoolean()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeBoolean(visible)
        }

        override fun toString(): String {
            return "PopupClassCodeGuidanceView.SavedState{" +
                    "${Integer.toHexString(System.identityHashCode(this))}" +
                    " visible=$visible}"
        }
    }

}
