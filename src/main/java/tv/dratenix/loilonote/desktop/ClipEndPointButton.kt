/*
 * A compound button view that inflates a fixed layout, binds its icon, count and check badges,
 * label, arrow, progress bar and flash mask, then fills the label and icon from styled attributes.
 * The badge mode and count text survive state saving through SavedState. appeal() scales the icon
 * and arrow up or back. startFlash(duration) loops a pulse on the mask and uses a Handler to stop
 * it once a wall-clock end time passes. Detaching from the window stops the flash and cancels the
 * scale animations.
 */
package tv.dratenix.loilonote.desktop

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.path_markup.PathMarkupView
import tv.dratenix.promise.Progress

class ClipEndPointButton : FrameLayout {
    lateinit var icon: ImageButton
        private set
    private lateinit var countBadge: TextView
    private lateinit var checkBadge: PathMarkupView
    private lateinit var label: TextView
    private lateinit var arrow: View
    private lateinit var progressBar: ProgressBar
    private lateinit var flashMask: ImageView
    /**
     * Holds the last scale state that appeal applied, so repeated calls with the same value do
     * nothing.
     */
    private var isAppealed: Boolean = false
    /**
     * Non-null only while a timed flash is pending; the runnable checks it on each wake, so
     * setting it to null ends the timed loop.
     */
    private var flashTimer: Handler? = null
    /**
     * Absolute end time in wall-clock milliseconds; a later startFlash(duration) call can move it
     * while the timer is running.
     */
    private var flashEndMills: Long = 0
    private var animSet: AnimatorSet? = null

    var isVisibleArrow: Boolean
        get() = arrow.visibility == View.VISIBLE
        set(value) {
            if (value) {
                arrow.visibility = View.VISIBLE
            } else {
                arrow.visibility = View.GONE
            }
        }


    /**
     * All three constructors run the same steps; children must be bound before applyAttrs reads
     * label and icon, because lateinit fields throw if read unassigned. Turning clipping off lets
     * the scaled icon, arrow and mask draw past their bounds.
     */
    constructor(context: Context) : super(context) {
        FrameLayout.inflate(getContext(), R.layout.layout_clip_end_point_button, this)
        this.icon = findViewById(R.id.clip_end_point_button_icon)
        this.countBadge = findViewById(R.id.clip_end_point_button_count)
        this.checkBadge = findViewById(R.id.clip_end_point_button_check)
        this.label = findViewById(R.id.clip_end_point_button_label)
        this.arrow = findViewById(R.id.clip_end_point_button_arrow)
        this.progressBar = findViewById(R.id.clip_end_point_button_progress_bar)
        this.flashMask = findViewById(R.id.clip_end_point_button_flash_mask)
        clipChildren = false
        clipToPadding = false
        applyAttrs(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        FrameLayout.inflate(getContext(), R.layout.layout_clip_end_point_button, this)
        this.icon = findViewById(R.id.clip_end_point_button_icon)
        this.countBadge = findViewById(R.id.clip_end_point_button_count)
        this.checkBadge = findViewById(R.id.clip_end_point_button_check)
        this.label = findViewById(R.id.clip_end_point_button_label)
        this.arrow = findViewById(R.id.clip_end_point_button_arrow)
        this.progressBar = findViewById(R.id.clip_end_point_button_progress_bar)
        this.flashMask = findViewById(R.id.clip_end_point_button_flash_mask)
        clipChildren = false
        clipToPadding = false
        applyAttrs(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        FrameLayout.inflate(getContext(), R.layout.layout_clip_end_point_button, this)
        this.icon = findViewById(R.id.clip_end_point_button_icon)
        this.countBadge = findViewById(R.id.clip_end_point_button_count)
        this.checkBadge = findViewById(R.id.clip_end_point_button_check)
        this.label = findViewById(R.id.clip_end_point_button_label)
        this.arrow = findViewById(R.id.clip_end_point_button_arrow)
        this.progressBar = findViewById(R.id.clip_end_point_button_progress_bar)
        this.flashMask = findViewById(R.id.clip_end_point_button_flash_mask)
        clipChildren = false
        clipToPadding = false
        applyAttrs(attrs, defStyle)
    }

    /**
     * An unset label attribute gives null text, and the icon is replaced only when its attribute
     * is present, so the layout's default drawable is kept otherwise.
     */
    private fun applyAttrs(attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ClipEndPointButton, defStyleAttr, 0)
        // Index 1: label text, index 0: icon drawable
        label.text = typedArray.getString(1)
        if (typedArray.hasValue(0)) {
            icon.setImageDrawable(typedArray.getDrawable(0))
        }
        typedArray.recycle()
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The base state can be null, so EMPTY_STATE is used because the SavedState constructor
        // needs a non-null parcelable.
        val state = SavedState(super.onSaveInstanceState() ?: BaseSavedState.EMPTY_STATE)
        // If both badges were visible, the check badge wins; a count badge with null text is saved
        // as "0".
        state.badgeState = when {
            checkBadge.visibility == View.VISIBLE -> SavedState.BADGE_STATE_CHECK
            countBadge.visibility == View.VISIBLE -> {
                state.badgeCount = countBadge.text?.toString() ?: "0"
                SavedState.BADGE_STATE_COUNT
            }
            else -> SavedState.BADGE_STATE_HIDDEN
        }
        return state
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // A null state or one of another type hides the badge; only the check and count modes are
        // restored.
        val savedState = state as? SavedState
        super.onRestoreInstanceState(savedState?.superState)
        if (savedState != null && savedState.badgeState == SavedState.Companion.BADGE_STATE_CHECK) {
            showCheckBadge()
        } else if (savedState != null && savedState.badgeState == SavedState.Companion.BADGE_STATE_COUNT) {
            showCountBadge(savedState.badgeCount)
        } else {
            hideBadge()
        }
    }

    /**
     * Parcel layout: the base state, then the badge mode as an int, then the count string only in
     * count mode. The reader and writer must keep this same order.
     */
    class SavedState : BaseSavedState {
        companion object {
            const val BADGE_STATE_HIDDEN = 0
            const val BADGE_STATE_COUNT = 1
            const val BADGE_STATE_CHECK = 2

            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel?): SavedState? {
                    return if (source == null) null else SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }

        var badgeState : Int = BADGE_STATE_HIDDEN
        var badgeCount : String = "0"

        constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            badgeState = parcel.readInt()
            // The string is read only in count mode, matching writeToParcel.
            if (badgeState == BADGE_STATE_COUNT) {
                 badgeCount = parcel.readString() ?: "0"
            }
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(badgeState)
            if (badgeState == BADGE_STATE_COUNT) {
                out.writeString(badgeCount)
            }
        }
    }

    fun setOnIconClickListener(listener: (View) -> Unit) {
        icon.setOnClickListener(listener)
    }

    /**
     * Does nothing while detached. Example: appeal(true) with the arrow visible scales both views
     * to 1.1 over 200 ms, and a second appeal(true) is ignored. With the arrow hidden,
     * appeal(true) leaves the flag unchanged, but appeal(false) still scales back to 1.0.
     */
    fun appeal(value: Boolean) {
        if (!isAttachedToWindow) return
        if ((value && !isAppealed) || (!value && isAppealed)) {
            if (!isVisibleArrow && value) return

            val scaleXY = if (value) 1.1f else 1.0f
            icon.animate().scaleX(scaleXY).scaleY(scaleXY).setDuration(200L)
            arrow.animate().scaleX(scaleXY).scaleY(scaleXY).setDuration(200L)
            isAppealed = value
        }
    }

    /**
     * The max is fixed at 1000, so progress.current is read as parts per thousand; a current of
     * 250 fills a quarter of the bar.
     */
    fun setProgress(progress: Progress) {
        progressBar.max = 1000
        progressBar.progress = progress.current
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        // INVISIBLE keeps the bar's layout space, so nearby views do not shift when it hides.
        progressBar.visibility = View.INVISIBLE
    }

    /**
     * Stops the timer and the animations before the base detach, so nothing keeps animating a view
     * that is off the window.
     */
    override fun onDetachedFromWindow() {
        stopFlash()
        icon.animate().cancel()
        arrow.animate().cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Example: startFlash(3000) at time t, then startFlash(5000) at t+1000, moves the end to
     * t+6000 without a second timer. The runnable wakes at t+3000, sees 3000 ms left and posts
     * itself again.
     */
    fun startFlash(durationMills: Long) {
        flashEndMills = System.currentTimeMillis() + durationMills
        if (flashTimer == null) {
            // Must run before the Handler is assigned, because the no-arg startFlash sets
            // flashTimer to null.
            startFlash()
            // The no-arg Handler constructor binds to the calling thread's Looper, so this must
            // run on a looper thread.
            flashTimer = Handler()
            // Re-checks the end time until the flash period has passed, then stops the flash
            val run: Runnable = object : Runnable {
                override fun run() {
                    // A runnable left over from a stopped or restarted flash exits here instead of
                    // stopping a newer flash.
                    if (flashTimer == null) return
                    val now = System.currentTimeMillis()
                    if (flashEndMills <= now) {
                        stopFlash()
                    } else {
                        val remainMills = flashEndMills - now
                        flashTimer?.postDelayed(this, remainMills)
                    }
                }
            }
            // The first run happens at once: it stops right away for a zero or negative duration,
            // or otherwise posts the delayed check.
            run.run()
        }
    }

    /**
     * Called directly, this flashes with no end time, because it drops any pending timed stop.
     */
    fun startFlash() {
        flashTimer = null
        animSet?.cancel()
        animSet = AnimatorSet()
        // Three tracks play together for 800 ms a cycle. Alpha rises from 0 to 0.3 in 200 ms and
        // falls back in 600 ms. Both scales hold at 1.0 for 200 ms, then grow to 1.3 in 600 ms, so
        // the mask expands as it fades.
        animSet?.playTogether(
                AnimatorSet().apply {
                    playSequentially(
                            ObjectAnimator.ofFloat(flashMask, "alpha", 0.0f, 0.3f).setDuration(200).apply { interpolator = DecelerateInterpolator() },
                            ObjectAnimator.ofFloat(flashMask, "alpha", 0.3f, 0.0f).setDuration(600).apply { interpolator = AccelerateInterpolator() }
                    )
                },
                AnimatorSet().apply {
                    playSequentially(
                            ObjectAnimator.ofFloat(flashMask, "scaleX", 1.0f, 1.0f).setDuration(200),
                            ObjectAnimator.ofFloat(flashMask, "scaleX", 1.0f, 1.3f).setDuration(600).apply { interpolator = DecelerateInterpolator() }
                    )
                },
                AnimatorSet().apply {
                    playSequentially(
                            ObjectAnimator.ofFloat(flashMask, "scaleY", 1.0f, 1.0f).setDuration(200),
                            ObjectAnimator.ofFloat(flashMask, "scaleY", 1.0f, 1.3f).setDuration(600).apply { interpolator = DecelerateInterpolator() }
                    )
                }
        )
        // Loop the flash by restarting the current set when it ends
        animSet?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                animSet?.start()
            }
        })
        // The mask is hidden between flashes, so it is shown before the set starts.
        flashMask.visibility = View.VISIBLE
        animSet?.start()
    }

    /**
     * Clearing the timer flag makes any posted runnable return without acting on its next wake.
     */
    fun stopFlash() {
        flashTimer = null
        flashMask.visibility = View.INVISIBLE
        animSet?.cancel()
        animSet = null
    }

    /**
     * The restore step uses this String overload to put back the saved text as it was.
     */
    private fun showCountBadge(count: String) {
        checkBadge.visibility = View.GONE
        countBadge.text = count
        countBadge.visibility = View.VISIBLE
    }

    fun showCountBadge(count: Int) {
        showCountBadge(count.toString())
    }

    /**
     * The count and check badges are never shown together; the count text goes back to "0" when
     * hidden.
     */
    fun showCheckBadge() {
        countBadge.visibility = View.GONE
        countBadge.text = "0"
        checkBadge.visibility = View.VISIBLE
    }

    fun hideBadge() {
        checkBadge.visibility = View.GONE
        countBadge.text = "0"
        countBadge.visibility = View.GONE
    }
}
