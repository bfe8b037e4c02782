/*
 * Shows one desktop clip as a view group: a thumbnail, an under-clip, a connector roll, a group
 * grip, an author name and badges for video, audio, web and map clips, all sized and placed by
 * hand from their layout params. Assigning a clip resets layout and transition state, loads the
 * clip's stored position into the view's translation, then calls applyClipState, which sets child
 * visibility from the clip and NodeUtils and takes any transition the clip holds. startAnimation
 * runs that transition; before the first layout it parks it in pendingTransition, and onLayout
 * replays it by posting to the UI thread. Translation changes are written back into the clip, so
 * the clip and the view keep the same position.
 */
package tv.dratenix.loilonote.desktop

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.Clip.TransitionMode.FOLD
import tv.dratenix.loilonote.model.clip.Clip.TransitionMode.SLIDE
import tv.dratenix.loilonote.model.clip.Clip.TransitionMode.UNFOLD
import tv.dratenix.loilonote.model.clip.Clip.TransitionMode.WAIT_TRANSITION
import tv.dratenix.loilonote.model.clip.Clip.TransitionMode.ZOOM
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.series.NodeUtils
import tv.dratenix.utils.DurationUnit

class ClipView : ViewGroup, DesktopView.DraggingView {
    /**
     * Order matters: layout and transition state are cleared and the running animation cancelled
     * before the new clip is applied. This keeps a deferred or running transition from being
     * replayed against the new clip. A null clip also clears the thumbnail's source.
     */
    var clip: Clip? = null
        set(value) {
            field = value
            isLayouted = false
            pendingTransition = null
            stopAnimation()
            thumbnailView?.source = value as LazyLoadingImageSource?
            syncClipTranslation()
            applyClipState()
        }

    /**
     * Each child is looked up once in init with a safe cast, so it stays null if the layout has no
     * view of that id and type. Every later use goes through ?. except the under-clip in onLayout.
     */
    private var thumbnailView: LazyLoadingImageView? = null
    private var underClip: View? = null
    private var connectorRoll: View? = null
    private var groupGrip: ViewSwitcher? = null
    private var authorNameView: TextView? = null
    private var durationClipCaption: RelativeLayout? = null
    private var videoIcon: View? = null
    private var audioIcon: View? = null
    private var durationView: TextView? = null
    private var playIcon: View? = null
    private var webIcon: View? = null
    private var mapIcon: View? = null

    init {
        // Turned off because the group grip is laid out at negative x and the author name below
        // this view's bottom edge, so both would otherwise be cut off.
        clipChildren = false
        ViewGroup.inflate(context, R.layout.layout_desktop_clip, this)
        thumbnailView = findViewById<View>(R.id.desktop_clip_thumbnail_view) as? LazyLoadingImageView
        underClip = findViewById<View>(R.id.desktop_clip_under_clip) as? View
        connectorRoll = findViewById<View>(R.id.desktop_clip_connector_roll) as? View
        groupGrip = findViewById<View>(R.id.desktop_clip_group_grip) as? ViewSwitcher
        authorNameView = findViewById<View>(R.id.desktop_clip_author_name_view) as? TextView
        durationClipCaption = findViewById<View>(R.id.desktop_clip_duration_caption) as? RelativeLayout
        videoIcon = findViewById<View>(R.id.desktop_clip_video_icon) as? View
        audioIcon = findViewById<View>(R.id.desktop_clip_audio_icon) as? View
        durationView = findViewById<View>(R.id.desktop_clip_video_play_time) as? TextView
        playIcon = findViewById<View>(R.id.desktop_clip_play_icon) as? View
        webIcon = findViewById<View>(R.id.desktop_clip_web_icon) as? View
        mapIcon = findViewById<View>(R.id.desktop_clip_map_icon) as? View
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attr: AttributeSet) : super(context, attr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * A clip view always reports false here.
     */
    override val isDesktop: Boolean
        get() = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // applyClipState returns early while detached, so any clip set before attaching is only
        // applied here.
        applyClipState()
    }

    override fun onDetachedFromWindow() {
        // Cancelling and clearing isLayouted means that after a reattach, any transition waits for
        // a new layout pass instead of using old sizes.
        stopAnimation()
        isLayouted = false
        pendingTransition = null
        super.onDetachedFromWindow()
    }

    /**
     * Measure specs from the parent are ignored and the size is read straight from layoutParams,
     * so the desktop must give this view exact pixel sizes. Only badges that are VISIBLE get
     * measured. GONE and INVISIBLE ones keep their last measurement.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = layoutParams.width
        val height = layoutParams.height
        setMeasuredDimension(width, height)
        thumbnailView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        underClip?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

        connectorRoll?.let {
            it.measure(
                MeasureSpec.makeMeasureSpec(it.layoutParams.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(it.layoutParams.height, MeasureSpec.EXACTLY)
            )
        }
        groupGrip?.let {
            it.measure(
                MeasureSpec.makeMeasureSpec(it.layoutParams.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(it.layoutParams.height, MeasureSpec.EXACTLY)
            )
        }
        // UNSPECIFIED mode lets the name take its natural text size regardless of the layout param
        // values.
        authorNameView?.let {
            it.measure(
                MeasureSpec.makeMeasureSpec(it.layoutParams.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(it.layoutParams.height, MeasureSpec.UNSPECIFIED)
            )
        }

        playIcon?.let {
            if (it.visibility == View.VISIBLE) {
                it.measure(
                    MeasureSpec.makeMeasureSpec(it.layoutParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(it.layoutParams.height, MeasureSpec.EXACTLY)
                )
            }
        }
        // The caption always spans the clip's full width, and only its height is left free.
        durationClipCaption?.let {
            if (it.visibility == View.VISIBLE) {
                it.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(it.layoutParams.height, MeasureSpec.UNSPECIFIED)
                )
            }
        }
        webIcon?.let {
            if (it.visibility == View.VISIBLE) {
                it.measure(
                    MeasureSpec.makeMeasureSpec(it.layoutParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(it.layoutParams.height, MeasureSpec.EXACTLY)
                )
            }
        }
        mapIcon?.let {
            if (it.visibility == View.VISIBLE) {
                it.measure(
                    MeasureSpec.makeMeasureSpec(it.layoutParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(it.layoutParams.height, MeasureSpec.EXACTLY)
                )
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Set first so that the handlePendingTransition posted at the end of this method takes the
        // animating path of startAnimation.
        isLayouted = true

        thumbnailView?.let {
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
        }
        underClip?.let {
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
        }

        connectorRoll?.let {
            // Pinned to the top-right corner.
            it.layout(measuredWidth - it.measuredWidth, 0, measuredWidth, it.measuredHeight)
        }
        // The grip sits fully to the left of the clip, from minus its width to zero, and is
        // centred vertically. For example, with a clip 100 high and a grip 40 high: top = round(50
        // - 20) = 30 and bottom = 70.
        groupGrip?.let {
            it.layout(
                - it.measuredWidth,
                Math.round(measuredHeight * 0.5f - it.measuredHeight * 0.5f),
                0,
                Math.round(measuredHeight * 0.5f + it.measuredHeight * 0.5f)
            )
        }
        // Placed just under the clip, shifted by the under-clip's translationY so it follows that
        // view. This line assumes the under-clip view exists.
        authorNameView?.let {
            it.layout(
                0,
                Math.round(measuredHeight.toFloat() + underClip!!.translationY),
                it.measuredWidth,
                Math.round(measuredHeight.toFloat() + underClip!!.translationY + it.measuredHeight)
            )
        }

        // Centred on the clip the same way as the grip is centred vertically.
        playIcon?.let {
            if (it.visibility == View.VISIBLE) {
                it.layout(
                    Math.round(measuredWidth * 0.5f - it.measuredWidth * 0.5f),
                    Math.round(measuredHeight * 0.5f - it.measuredHeight * 0.5f),
                    Math.round(measuredWidth * 0.5f + it.measuredWidth * 0.5f),
                    Math.round(measuredHeight * 0.5f + it.measuredHeight * 0.5f)
                )
            }
        }
        // The caption, web badge and map badge all share the bottom-left corner. applyClipState
        // shows at most one of the two icons, and it hides the caption whenever one is shown.
        durationClipCaption?.let {
            if (it.visibility == View.VISIBLE) {
                it.layout(
                    0,
                    measuredHeight - it.measuredHeight,
                    it.measuredWidth,
                    measuredHeight
                )
            }
        }
        webIcon?.let {
            if (it.visibility == View.VISIBLE) {
                it.layout(
                    0,
                    measuredHeight - it.measuredHeight,
                    it.measuredWidth,
                    measuredHeight
                )
            }
        }
        mapIcon?.let {
            if (it.visibility == View.VISIBLE) {
                it.layout(
                    0,
                    measuredHeight - it.measuredHeight,
                    it.measuredWidth,
                    measuredHeight
                )
            }
        }

        if (clip != null && pendingTransition != null) {
            // Posted rather than run inline, so the animation starts only after this layout pass
            // has finished.
            postOnUi {
                handlePendingTransition()
            }
        }
    }

    override fun setTranslationX(translationX: Float) {
        // Every translation set on this view is mirrored into the clip, including moveBy and the
        // start positions set in startAnimation.
        super.setTranslationX(translationX)
        clip?.clipLeft = translationX
    }

    override fun setTranslationY(translationY: Float) {
        super.setTranslationY(translationY)
        clip?.clipTop = translationY
    }

    /**
     * Calls the super setters so the position is read from the clip without being written straight
     * back into it.
     */
    private fun syncClipTranslation() {
        clip?.let {
            super.setTranslationX(it.clipLeft)
            super.setTranslationY(it.clipTop)
        }
    }

    /**
     * Moves relative to the current position through the overridden setters, so the clip follows.
     * For example, with translationX at 10, moveBy(5f, 0f) gives 15 and clipLeft = 15.
     */
    fun moveBy(x: Float, y: Float) {
        translationX += x
        translationY += y
    }

    /**
     * Runs only while attached, and onAttachedToWindow calls it again. Without a clip, only the
     * play, web and map badges are hidden, and everything else keeps its old state.
     */
    fun applyClipState() {
        if (!isAttachedToWindow) return
        val itClip = clip ?: run {
            playIcon?.visibility = View.GONE
            webIcon?.visibility = View.GONE
            mapIcon?.visibility = View.GONE
            return
        }

        // The name is set to INVISIBLE, not GONE, when the clip's author is the signed-in user.
        // Without a session, selfUserId falls back to 0.
        val authorId = itClip.author?.id
        authorNameView?.text = itClip.author?.name
        val user = this.getDrateNixApp().userSession?.signedInUser?.user
        val selfUserId = user?.userId ?: 0
        if (authorId != null && selfUserId == authorId) {
            authorNameView?.visibility = View.INVISIBLE
        }
        else {
            authorNameView?.visibility = View.VISIBLE
        }

        // Every branch sets every badge, so switching a view between clip types leaves no stale
        // icon. Video and audio differ only in which media icon is shown.
        when (itClip.type) {
            Clip.Type.VIDEO -> {
                playIcon?.visibility = View.VISIBLE
                durationClipCaption?.visibility = View.VISIBLE
                durationView?.text = DurationUnit.MICROSECONDS.formatH_MM_SS(itClip.durationUs)
                videoIcon?.visibility = View.VISIBLE
                audioIcon?.visibility = View.GONE
                webIcon?.visibility = View.GONE
                mapIcon?.visibility = View.GONE
            }

            Clip.Type.AUDIO -> {
                playIcon?.visibility = View.VISIBLE
                durationClipCaption?.visibility = View.VISIBLE
                durationView?.text = DurationUnit.MICROSECONDS.formatH_MM_SS(itClip.durationUs)
                videoIcon?.visibility = View.GONE
                audioIcon?.visibility = View.VISIBLE
                webIcon?.visibility = View.GONE
                mapIcon?.visibility = View.GONE
            }

            Clip.Type.WEB -> {
                playIcon?.visibility = View.GONE
                durationClipCaption?.visibility = View.GONE
                durationView?.text = ""
                videoIcon?.visibility = View.GONE
                audioIcon?.visibility = View.GONE
                webIcon?.visibility = View.VISIBLE
                mapIcon?.visibility = View.GONE
            }

            Clip.Type.MAP -> {
                playIcon?.visibility = View.GONE
                durationClipCaption?.visibility = View.GONE
                durationView?.text = ""
                videoIcon?.visibility = View.GONE
                audioIcon?.visibility = View.GONE
                webIcon?.visibility = View.GONE
                mapIcon?.visibility = View.VISIBLE
            }

            else -> {
                playIcon?.visibility = View.GONE
                durationClipCaption?.visibility = View.GONE
                durationView?.text = ""
                videoIcon?.visibility = View.GONE
                audioIcon?.visibility = View.GONE
                webIcon?.visibility = View.GONE
                mapIcon?.visibility = View.GONE
            }
        }

        // The clip's transition is taken here and used for this pass only. A clip with no
        // transition that NodeUtils does not count as visible hides the whole view, and no other
        // state is applied.
        val transition = itClip.clearClipTransition()
        if (transition == null && !NodeUtils.isVisible(itClip)) {
            visibility = View.INVISIBLE
            connectorRoll?.visibility = View.INVISIBLE
            underClip?.visibility = View.INVISIBLE
            groupGrip?.visibility = View.INVISIBLE
            return
        }

        if (NodeUtils.hasGroupGrip(itClip)) {
            // Child 1 of the switcher is shown for a folded clip and child 0 otherwise.
            if (itClip.isFolded) {
                groupGrip?.displayedChild = 1
            }
            else {
                groupGrip?.displayedChild = 0
            }
            groupGrip?.visibility = View.VISIBLE
        }
        else {
            groupGrip?.visibility = View.INVISIBLE
        }

        // A waiting transition hides the connector roll, but a fold that ends on an end node keeps
        // the roll visible while the node folds away.
        val isHiddenWithConnectorRoll = transition?.mode == WAIT_TRANSITION
        val hideWithFolding = transition?.mode == FOLD && NodeUtils.isEnd(itClip)

        // The roll stays hidden while connecting, whatever the node state is.
        if (!isConnecting && ((NodeUtils.hasConnectorRoll(itClip) && !isHiddenWithConnectorRoll) || hideWithFolding)) {
            connectorRoll?.visibility = View.VISIBLE
        }
        else {
            connectorRoll?.visibility = View.INVISIBLE
        }

        // The under-clip is also kept visible during a wait when the next clip is hidden and
        // neither has nor is running a transition of its own.
        val nextClip = NodeUtils.getNextOutlet(itClip) as Clip?
        if (NodeUtils.hasUnderNode(itClip) && (!isHiddenWithConnectorRoll || nextClip != null && !NodeUtils.isVisible(nextClip) && !nextClip.hasClipTransition && !nextClip.inClipTransition)) {
            underClip?.visibility = View.VISIBLE
        }
        else {
            underClip?.visibility = View.INVISIBLE
        }

        visibility = View.VISIBLE

        if (transition != null) {
            startAnimation(itClip, transition)
        }
        else {
            // Restores full opacity in case an earlier fold or unfold left the thumbnail faded.
            thumbnailView?.alpha = 1f
        }
    }

    /**
     * Before layout, the view jumps to the transition's start position, scale and alpha, so it
     * does not show at its final place before the deferred animation begins. A waiting transition
     * keeps its current position and scale.
     */
    private fun startAnimation(itClip: Clip, transition: Clip.Transition) {
        if (!isLayouted) {
            // Defer the animation until layout because the clip doesn't have
            // correct size yet and the translation would be broken
            pendingTransition = transition
            if (transition.mode != WAIT_TRANSITION) {
                translationX = transition.fromX
                translationY = transition.fromY
                scaleX = transition.fromScale
                scaleY = transition.fromScale
            }
            when (transition.mode) {
                FOLD -> {
                    thumbnailView?.alpha = 1f
                }
                UNFOLD -> {
                    thumbnailView?.alpha = 0f
                }
                else -> {
                    thumbnailView?.alpha = 1f
                }
            }
            return
        }

        // Cleared so a later layout pass does not start this transition a second time.
        pendingTransition = null

        // Paired with endClipTransition in the end listener.
        itClip.beginClipTransition()

        val animator = animate()
        val duration: Long
        val interpolator: TimeInterpolator
        // Animating the translation to its current value keeps the view still, so a wait only lets
        // the 300 ms duration pass.
        if (transition.mode == WAIT_TRANSITION) {
            animator.translationX(translationX)
                .translationY(translationY)

        }
        else {
            translationX = transition.fromX
            translationY = transition.fromY
            animator.translationX(transition.toX)
                .translationY(transition.toY)

            scaleX = transition.fromScale
            scaleY = transition.fromScale
            animator.scaleX(transition.toScale)
                .scaleY(transition.toScale)
        }
        when (transition.mode) {
            FOLD -> {
                thumbnailView?.alpha = 1f
                // This fade runs on the thumbnail's own animator, so stopAnimation does not cancel
                // it.
                thumbnailView?.animate()?.alpha(0f)?.setInterpolator(AccelerateInterpolator())?.setDuration(300)
            }
            UNFOLD -> {
                thumbnailView?.alpha = 0f
                thumbnailView?.animate()?.alpha(1f)?.setInterpolator(DecelerateInterpolator())?.setDuration(300)
            }
            else -> {
                thumbnailView?.alpha = 1f
            }
        }
        // Slide takes 1000 ms with ease-in-out, zoom takes 500 ms, and every other mode takes 300
        // ms with deceleration.
        when (transition.mode) {
            SLIDE -> {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 1000
            }
            ZOOM -> {
                interpolator = DecelerateInterpolator()
                duration = 500
            }
            else -> {
                interpolator = DecelerateInterpolator()
                duration = 300
            }
        }
        animator.setInterpolator(interpolator)
            .setDuration(duration)
            .setUpdateListener { animator ->
            itClip.setClipLeftTop(translationX, translationY)
            itClip.clipTransitionFraction = animator.animatedFraction
            transition.update()
        }.setListener(object : AnimatorListenerAdapter() {
            // Android also calls onAnimationEnd after a cancel, so stopAnimation still runs this
            // cleanup on the captured clip. applyClipState then applies the current clip and may
            // start its next transition.
            override fun onAnimationEnd(animation: Animator) {
                itClip.endClipTransition()
                transition.finish()
                applyClipState()
            }
        })
    }

    /**
     * The post can run after a detach or a clip change, both of which clear state, so attachment,
     * clip and pending transition are all checked again here.
     */
    private fun handlePendingTransition() {
        if (!isAttachedToWindow) return
        val itClip = clip ?: return
        val transition = pendingTransition ?: return
        startAnimation(itClip, transition)
    }

    fun stopAnimation() {
        // Cancels only this view's animator, not the thumbnail's fade.
        animate().cancel()
    }

    /**
     * While true, the connector roll stays hidden. Each toggle reapplies the clip state at once.
     */
    private var isConnecting: Boolean = false

    fun beginConnecting() {
        isConnecting = true
        applyClipState()
    }

    fun endConnecting() {
        isConnecting = false
        applyClipState()
    }

    /**
     * Set by onLayout and cleared on a clip change and on detach. It decides whether
     * startAnimation runs now or defers.
     */
    private var isLayouted: Boolean = false
    private var pendingTransition: Clip.Transition? = null

    private var isVisible: Boolean = false
    private var visibleSize: PointF? = null
    /**
     * Stores the values and passes them on to the thumbnail view.
     */
    fun setVisibleSize(isVisible: Boolean, visibleSize: PointF) {
        this.isVisible = isVisible
        this.visibleSize = visibleSize
        thumbnailView?.setVisibleSize(isVisible, visibleSize)
    }
}
