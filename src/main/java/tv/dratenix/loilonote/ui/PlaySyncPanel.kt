/*
 * A sync-status panel that inflates its own layout, shows a text label and reports clicks on its
 * button to onDoNotWaitButtonClicked. Outside the layout editor it starts GONE. show fades it in
 * after a 2,000 ms delay and makes it VISIBLE only when that fade starts. hide fades it out at
 * once and sets GONE when the fade ends. Both methods check and flip isVisible, so a repeated call
 * of the same method is ignored, and each cancels the view's running animation first.
 */
package tv.dratenix.loilonote.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import tv.dratenix.loilonote.R

/**
 * A panel view that shows the current sync status.
 *
 * The view also shows a "Do not wait" button, which causes a [onDoNotWaitButtonClicked] callback.
 */
class PlaySyncPanel : FrameLayout {

    //
    //  initialization
    //

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    /**
     * Indicates whether the view is currently visible.
     */
    private var isVisible = false


    /**
     * A [TextView] showing the sync status message.
     */
    private var countLabelView: TextView? = null


    /**
     * The sync status message.
     */
    var countLabel: String
        get() = this.countLabelView?.text?.toString() ?: ""
        set(value) { this.countLabelView?.text = value }
    /**
     * Gives Java callers a setter named changeCountLabel. If the label view was not found during
     * init, the value is dropped and countLabel reads as "".
     */
    @JvmName("changeCountLabel") fun setCountLabel(value: String) { countLabel = value }


    /**
     * Callback invoked when the "Do not wait" button is clicked by the user.
     */
    var onDoNotWaitButtonClicked: (() -> Unit)? = null


    init {
        val handler: PlaySyncPanel = this@PlaySyncPanel
        // Inflates with this panel as the parent, so the layout's views become its children and
        // can be found just below.
        FrameLayout.inflate(context, R.layout.layout_play_sync_panel, handler)

        // Uses a safe cast, so a missing view or one that is not a TextView leaves the label view
        // null.
        this.countLabelView = findViewById(R.id.play_sync_panel_count_label) as? TextView
        findViewById<View>(R.id.play_sync_panel_do_not_wait_button)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Reads the callback at click time, so a callback assigned after construction is
                // still called.
                onDoNotWaitButtonClicked?.invoke()
            }
        })

        if (!isInEditMode) {
            visibility = View.GONE
        }
    }


    /**
     * Show the view.
     */
    fun show() {
        // isVisible records the requested state rather than the actual visibility, because the
        // view stays GONE through the start delay.
        if (!isVisible) {
            isVisible = true
            animate().cancel()
            // Resets alpha to 0 so the fade-in starts fully transparent, even when a fade-out was
            // cut off partway.
            alpha = 0f
            animate()
                .alpha(1f)
                .setDuration(240L)
                .setStartDelay(2_000L)
                .setInterpolator(DecelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationStart(animation: Animator?) {
                        // Switches to VISIBLE only when the delayed animation begins, so the panel
                        // stays out of layout during the first 2,000 ms.
                        visibility = View.VISIBLE
                    }

                })
        }
    }


    /**
     * Hide the view.
     */
    fun hide() {
        if (isVisible) {
            isVisible = false
            // Stops a pending or running fade-in from show before the fade-out is set up.
            animate().cancel()
            animate()
                .alpha(0f)
                .setDuration(240L)
                .setStartDelay(0L)
                .setInterpolator(DecelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationEnd(animation: Animator) {
                        // Sets GONE only after alpha reaches 0, so the 240 ms fade-out stays
                        // visible until it finishes.
                        visibility = View.GONE
                    }

                })
        }
    }

}
