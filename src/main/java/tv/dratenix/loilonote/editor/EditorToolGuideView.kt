/*
 * Shows a guide bubble with a text label and one of two arrows next to a tool button, placed by
 * translation and bobbing up and down while visible. requestOffsetLayout either computes offsets
 * at once, when the button and label are already laid out, or waits until both the WrapLayout and
 * the label report a layout, then calls setOffsetParameters. Showing is delayed 350 ms through a
 * cancellable UI post; dismissing cancels that post, fades out and hides the view. The bob is
 * moveOver and moveBack starting each other from end actions while inAnimation is true, and
 * onLayout restarts or stops it.
 */
package tv.dratenix.loilonote.editor

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.path_markup.PathMarkupView
import tv.dratenix.loilonote.ui.WrapLayout
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.runOnUi

class EditorToolGuideView : LinearLayout {

    /**
     * Requested show or dismiss state read by showOrDismissPopup; it can differ from the real
     * visibility while the 350 ms delay or the fade-out runs.
     */
    private var isVisible = false
    private var offsetX = 0
    private var offsetY = 0
    /**
     * Non-null only while a delayed show is pending; it lets dismissPopup cancel the show and lets
     * repeated showPopup calls be ignored.
     */
    private var delayHandle: Cancellable? = null
    private var onWrapLayoutAndTextViewLaidOutListener: OnWrapLayoutAndTextViewLaidOutListener? = null
    /**
     * While true, each animation end action starts the next leg, and onLayout returns early so a
     * layout pass does not reset the translation mid-bob.
     */
    internal var inAnimation = false

    val guidanceView: View
    val arrow: PathMarkupView
    val longArrow: PathMarkupView
    val textView: EditorToolGuideTextView

    /**
     * The bob rises quickly (70 ms) and sinks slowly (600 ms); the 1.1 factor goes to
     * DecelerateInterpolator on the rise only.
     */
    private val moveOverDuration: Long = 70
    private val moveBackDuration: Long = 600
    private val moveOverInterpolator: Float = 1.1f

    /**
     * Bob height in pixels, 15 dp; at density 2.0 this is 30 px.
     */
    private val viewTranslateOffset: Float
    /**
     * Gap in pixels between the button and the bubble, from density.toInt() * 7, so density is
     * truncated first: 1.5 gives 7 px, 2.75 gives 14 px.
     */
    private val buttonMargin: Int

    /**
     * Pairs the two layout callbacks; the flags let an implementation act only once both have
     * arrived.
     */
    interface OnWrapLayoutAndTextViewLaidOutListener {
        fun onWrapLayoutLaidOut()
        fun onTextViewLaidOUt()
        var isWrapLayoutLaidOut: Boolean
        var isTextViewLaidOut: Boolean
    }

    /**
     * All four constructors run the same setup; only the superclass call differs.
     */
    constructor(context: Context) : super(context) {
        this.viewTranslateOffset = 15 * this.resources.displayMetrics.density
        this.buttonMargin = this.resources.displayMetrics.density.toInt() * 7

        // With a non-null root the layout is attached to this view and inflate returns this view,
        // so the next line sets this view's own layout params.
        val rootView = LayoutInflater.from(context).inflate(
                R.layout.layout_popup_draw_guidance, this)
        rootView.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.guidanceView = rootView.findViewById(R.id.popup_draw_guide_view_frame)
        this.arrow = rootView.findViewById(R.id.popup_draw_guide_arrow)
        this.longArrow = rootView.findViewById(R.id.popup_draw_guide_long_arrow)
        this.textView = rootView.findViewById(R.id.popup_draw_guide_text_view)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.viewTranslateOffset = 15 * this.resources.displayMetrics.density
        this.buttonMargin = this.resources.displayMetrics.density.toInt() * 7

        val rootView = LayoutInflater.from(context).inflate(
                R.layout.layout_popup_draw_guidance, this)
        rootView.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.guidanceView = rootView.findViewById(R.id.popup_draw_guide_view_frame)
        this.arrow = rootView.findViewById(R.id.popup_draw_guide_arrow)
        this.longArrow = rootView.findViewById(R.id.popup_draw_guide_long_arrow)
        this.textView = rootView.findViewById(R.id.popup_draw_guide_text_view)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.viewTranslateOffset = 15 * this.resources.displayMetrics.density
        this.buttonMargin = this.resources.displayMetrics.density.toInt() * 7

        val rootView = LayoutInflater.from(context).inflate(
                R.layout.layout_popup_draw_guidance, this)
        rootView.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.guidanceView = rootView.findViewById(R.id.popup_draw_guide_view_frame)
        this.arrow = rootView.findViewById(R.id.popup_draw_guide_arrow)
        this.longArrow = rootView.findViewById(R.id.popup_draw_guide_long_arrow)
        this.textView = rootView.findViewById(R.id.popup_draw_guide_text_view)
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.viewTranslateOffset = 15 * this.resources.displayMetrics.density
        this.buttonMargin = this.resources.displayMetrics.density.toInt() * 7

        val rootView = LayoutInflater.from(context).inflate(
                R.layout.layout_popup_draw_guidance, this)
        rootView.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.guidanceView = rootView.findViewById(R.id.popup_draw_guide_view_frame)
        this.arrow = rootView.findViewById(R.id.popup_draw_guide_arrow)
        this.longArrow = rootView.findViewById(R.id.popup_draw_guide_long_arrow)
        this.textView = rootView.findViewById(R.id.popup_draw_guide_text_view)
    }

    /**
     * super runs first; then, unless a bob is running, the stored translation is reapplied and the
     * bob is started if visible or cancelled if not.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        if (this.inAnimation) {
            return
        }

        this.offsetLayout()
        if (this.visibility == View.VISIBLE) {
            // Set before moveBack so its end action keeps the loop going.
            this.inAnimation = true
            this.moveBack()
        } else {
            this.inAnimation = false
            this.stop()
        }
    }

    /**
     * Taps on the label are forwarded to the button via performClick; a null button leaves any
     * existing listener in place.
     */
    fun setOnTextViewClickListener(button: View?) {
        button?.also { targetButton ->
            this.textView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    targetButton.performClick()
                }
            })
        }
    }

    /**
     * A null wrap layout, a null button or a GONE button dismisses the popup instead of placing
     * it.
     */
    fun requestOffsetLayout(button: View?, wrapLayout: WrapLayout?, show: Boolean) {
        if (wrapLayout == null || button == null || button.visibility == View.GONE) {
            this.dismissPopup()
            return
        }

        // Fast path when both views already have a layout; the waiting listeners below are still
        // installed for later layout passes.
        if (button.isLaidOut && this.textView.isLaidOut) {
            this.setOffsetParameters(button, wrapLayout, show)
        }

        // The forwarders read the current pair tracker each time they fire, so after dismissPopup
        // clears it these callbacks do nothing.
        wrapLayout.setOnLaidOutListener(object : WrapLayout.OnLaidOutListener {
            override fun onLaidOut() {
                onWrapLayoutAndTextViewLaidOutListener?.onWrapLayoutLaidOut()
            }
        });

        textView.setOnLaidOutListener(object : EditorToolGuideTextView.OnLaidOutListener {
            override fun onLaidOut() {
                onWrapLayoutAndTextViewLaidOutListener?.onTextViewLaidOUt()
            }
        })

        // Offsets are applied only after both the wrap layout and the text view have been laid out
        setOnWrapLayoutAndTextViewLaidOutListener(object : OnWrapLayoutAndTextViewLaidOutListener {
            // Example: the wrap layout reports first and only its flag is set; when the label
            // reports, both are set, offsets are applied and both flags reset, so the next update
            // again needs both reports.
            override var isWrapLayoutLaidOut = false
            override var isTextViewLaidOut = false
            override fun onWrapLayoutLaidOut() {
                isWrapLayoutLaidOut = true
                if (!isTextViewLaidOut) return

                setOffsetParameters(button, wrapLayout, show)

                isWrapLayoutLaidOut = false
                isTextViewLaidOut = false
            }

            override fun onTextViewLaidOUt() {
                isTextViewLaidOut = true
                if (!isWrapLayoutLaidOut) return

                setOffsetParameters(button, wrapLayout, show)

                isWrapLayoutLaidOut = false
                isTextViewLaidOut = false
            }
        })

    }

    /**
     * offsetX centres the bubble on the button: x 100, width 40, bubble width 60 gives 100 + 20 -
     * 30 = 90; button.width / 2 is integer division.
     */
    private fun setOffsetParameters(button: View, wrapLayout: WrapLayout, show: Boolean) {
        this.offsetX = (button.x + button.width / 2 - guidanceView.width / 2).toInt()
        // When the tools wrap onto more than one line the long arrow is used and the bubble moves
        // up by the button height plus margin, e.g. -(48 + 14) = -62; otherwise it sits margin
        // pixels down.
        if (wrapLayout.lineCount > 1) {
            this.arrow.visibility = View.GONE
            this.longArrow.visibility = View.VISIBLE
            this.offsetY = -(button.height + this.buttonMargin)
        } else {
            this.longArrow.visibility = View.GONE
            this.arrow.visibility = View.VISIBLE
            this.offsetY = this.buttonMargin
        }

        // Applied at once so the position is right before the show or dismiss below.
        this.offsetLayout()

        if (show) {
            this.showPopup()
        } else {
            this.dismissPopup()
        }
    }

    private fun offsetLayout() {
        translationX = offsetX.toFloat()
        translationY = offsetY.toFloat()
    }

    /**
     * Rises by viewTranslateOffset relative to the current translation; paired with moveBack the
     * net change per cycle is zero. ViewPropertyAnimator starts on its own without start().
     */
    internal fun moveOver() {
        this.animate()
                .setDuration(this.moveOverDuration)
                .setInterpolator(DecelerateInterpolator(this.moveOverInterpolator))
                .translationYBy(-this.viewTranslateOffset)
                .withEndAction(object : Runnable {
                    override fun run() {
                        // The end action checks inAnimation again, so stop or dismiss ends the
                        // loop after the current leg.
                        runOnUi {
                            if (inAnimation) {
                                moveBack()
                            }
                        }
                    }
                })
    }

    /**
     * Sinks by the same amount over 600 ms with the default interpolator, then starts moveOver if
     * the loop is still on.
     */
    internal fun moveBack() {
        this.animate()
                .setDuration(this.moveBackDuration)
                .translationYBy(this.viewTranslateOffset)
                .withEndAction(object : Runnable {
                    override fun run() {
                        runOnUi {
                            if (inAnimation) {
                                moveOver()
                            }
                        }
                    }
                })
    }

    /**
     * Cancels the bob animator and leaves translation where it stopped; the guidanceView fade uses
     * its own animator.
     */
    private fun stop() {
        this.animate().cancel()
    }

    fun showPopup() {
        this.isVisible = true
        this.showOrDismissPopup()
    }

    fun dismissPopup() {
        this.isVisible = false
        this.showOrDismissPopup()
    }

    private fun showOrDismissPopup() {
        if (this.isVisible) {
            // A show already pending is not restarted, so repeated calls do not push back the 350
            // ms delay.
            if (this.delayHandle != null) {
                return
            }

            this.delayHandle = postOnUiWithCancel({
                this.delayHandle = null
                // Resets translation to the stored offsets, dropping any bob remnant, before the
                // bob restarts and guidanceView fades in.
                this.offsetLayout()

                this.inAnimation = true
                this.moveBack()

                this.visibility = View.VISIBLE
                this.guidanceView.animate()
                        .setDuration(250)
                        .alpha(1.0f)
                        .start()
            }, 350)
        } else {
            // Clearing the pair tracker stops pending layout callbacks from placing or reshowing
            // the popup.
            this.setOnWrapLayoutAndTextViewLaidOutListener(null)
            this.cancelShow()

            this.guidanceView.animate()
                    .setDuration(250)
                    .alpha(0.0f)
                    .withEndAction(object : Runnable {
                        override fun run() {
                            // After the 250 ms fade the view is GONE and the bob loop is ended and
                            // cancelled.
                            this@EditorToolGuideView.visibility = View.GONE
                            this@EditorToolGuideView.inAnimation = false
                            this@EditorToolGuideView.stop()
                        }
                    })
                    .start()
        }
    }

    /**
     * Cancels a pending delayed show, if any, and clears the handle so a later showPopup can post
     * again.
     */
    private fun cancelShow() {
        this.delayHandle?.cancel()
        this.delayHandle = null
    }

    /**
     * Passing null detaches the pair tracker, so the layout forwarders in requestOffsetLayout do
     * nothing.
     */
    fun setOnWrapLayoutAndTextViewLaidOutListener(onWrapLayoutAndTextViewLaidOutListener: OnWrapLayoutAndTextViewLaidOutListener?) {
        this.onWrapLayoutAndTextViewLaidOutListener = onWrapLayoutAndTextViewLaidOutListener
    }
}
