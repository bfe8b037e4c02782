/*
 * Shows a readied count and a receiver count beside a loop icon, and signals when the readied
 * count falls short. setCount writes both numbers and switches between two looks: while behind,
 * the icon turns red, the three text views are checked and the icon rotates; otherwise it turns
 * green, they are unchecked and the rotation is cleared. isAppeal records whether the rotation
 * runs, so that it is started and cleared only on a change, and detaching from the window always
 * returns the view to the idle look.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.CheckedTextView
import android.widget.FrameLayout

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.path_markup.PathMarkupView

/**
 * All four constructors repeat the same inflation, lookups, animation and color setup, so a change
 * to any of it must be made in each.
 */
class SyncCountView : FrameLayout {

    /**
     * The subviews are looked up with as?, so a missing id or a wrong type leaves null, and every
     * use goes through a safe call.
     */
    private val icLoopView: PathMarkupView?
    private val readiedCountView: CheckedTextView?
    private val slashView: CheckedTextView?
    private val receiverCountView: CheckedTextView?

    private val stateGreenColor: Int
    /**
     * Colors are resolved once per view: green for the idle look, red while behind.
     */
    private val stateRedColor: Int

    private val rotateAnimation: RotateAnimation

    private var isAppeal = false

    constructor(context: Context?) : super(context) {
        // Passing this as root attaches the layout's children here, which the lookups below rely
        // on.
        FrameLayout.inflate(this.context, R.layout.layout_sync_count_view, this)

        icLoopView = findViewById(R.id.sync_count_view_ic_loop) as? PathMarkupView
        readiedCountView = findViewById(R.id.sync_count_view_readied_count) as? CheckedTextView
        slashView = findViewById(R.id.sync_count_view_slash) as? CheckedTextView
        receiverCountView = findViewById(R.id.sync_count_view_receiver_count) as? CheckedTextView

        // Turns from 0 to 360 degrees around the icon's center, at 0.5 of its own width and
        // height.
        rotateAnimation =
                RotateAnimation(
                        0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                )
        // One full turn every 2000 ms at constant speed, restarting from 0 without end until
        // cleared.
        rotateAnimation.duration = 2000L
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.repeatMode = Animation.RESTART
        rotateAnimation.interpolator = LinearInterpolator()

        stateGreenColor = ContextCompat.getColor(this.context, R.color.state_lime_green)
        stateRedColor = ContextCompat.getColor(this.context, R.color.state_red)
    }

    /**
     * Same setup as the one-argument constructor; this is the form used when the view is inflated
     * from XML.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        FrameLayout.inflate(this.context, R.layout.layout_sync_count_view, this)

        icLoopView = findViewById(R.id.sync_count_view_ic_loop) as? PathMarkupView
        readiedCountView = findViewById(R.id.sync_count_view_readied_count) as? CheckedTextView
        slashView = findViewById(R.id.sync_count_view_slash) as? CheckedTextView
        receiverCountView = findViewById(R.id.sync_count_view_receiver_count) as? CheckedTextView

        rotateAnimation =
                RotateAnimation(
                        0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                )
        rotateAnimation.duration = 2000L
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.repeatMode = Animation.RESTART
        rotateAnimation.interpolator = LinearInterpolator()

        stateGreenColor = ContextCompat.getColor(this.context, R.color.state_lime_green)
        stateRedColor = ContextCompat.getColor(this.context, R.color.state_red)
    }

    constructor(
            context: Context?,
            attrs: AttributeSet?,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        FrameLayout.inflate(this.context, R.layout.layout_sync_count_view, this)

        icLoopView = findViewById(R.id.sync_count_view_ic_loop) as? PathMarkupView
        readiedCountView = findViewById(R.id.sync_count_view_readied_count) as? CheckedTextView
        slashView = findViewById(R.id.sync_count_view_slash) as? CheckedTextView
        receiverCountView = findViewById(R.id.sync_count_view_receiver_count) as? CheckedTextView

        rotateAnimation =
                RotateAnimation(
                        0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                )
        rotateAnimation.duration = 2000L
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.repeatMode = Animation.RESTART
        rotateAnimation.interpolator = LinearInterpolator()

        stateGreenColor = ContextCompat.getColor(this.context, R.color.state_lime_green)
        stateRedColor = ContextCompat.getColor(this.context, R.color.state_red)
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
            context: Context?,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        FrameLayout.inflate(this.context, R.layout.layout_sync_count_view, this)

        icLoopView = findViewById(R.id.sync_count_view_ic_loop) as? PathMarkupView
        readiedCountView = findViewById(R.id.sync_count_view_readied_count) as? CheckedTextView
        slashView = findViewById(R.id.sync_count_view_slash) as? CheckedTextView
        receiverCountView = findViewById(R.id.sync_count_view_receiver_count) as? CheckedTextView

        rotateAnimation =
                RotateAnimation(
                        0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                )
        rotateAnimation.duration = 2000L
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.repeatMode = Animation.RESTART
        rotateAnimation.interpolator = LinearInterpolator()

        stateGreenColor = ContextCompat.getColor(this.context, R.color.state_lime_green)
        stateRedColor = ContextCompat.getColor(this.context, R.color.state_red)
    }

    /* lifecycle */
    override fun onAttachedToWindow() {
        // Nothing is restored on attach; the look is set again only by the next setCount.
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAppeal()
    }

    /**
     * Example: setCount(3, 5) shows 3 and 5 and, since 3 < 5, starts the appeal; setCount(5, 5) or
     * setCount(6, 5) stops it.
     */
    fun setCount(readiedCount: Int, receiverCount: Int) {
        readiedCountView?.text = readiedCount.toString()
        receiverCountView?.text = receiverCount.toString()
        if (readiedCount < receiverCount) {
            startAppeal()
        } else {
            stopAppeal()
        }
    }

    private fun startAppeal() {
        // While detached this returns before any change, so a setCount that arrives before attach
        // leaves the idle look until it is called again.
        if (!isAttachedToWindow) {
            return
        }

        icLoopView?.setPathColor(stateRedColor)
        readiedCountView?.isChecked = true
        slashView?.isChecked = true
        receiverCountView?.isChecked = true

        // Repeated calls while still behind skip this, so the rotation is not restarted from 0.
        if (!isAppeal) {
            isAppeal = true
            icLoopView?.startAnimation(rotateAnimation)
        }
    }

    private fun stopAppeal() {
        // The colors and checks are reset on every call; only clearing the animation depends on
        // isAppeal.
        icLoopView?.setPathColor(stateGreenColor)
        readiedCountView?.isChecked = false
        slashView?.isChecked = false
        receiverCountView?.isChecked = false

        if (isAppeal) {
            isAppeal = false
            icLoopView?.clearAnimation()
        }
    }
}
