/*
 * A ViewGroup that inflates a fixed set of children (submission message, count-down text, a right
 * info block holding course and note names, a profile button and a guide button) and measures and
 * places them itself. The constructors pick the button set: on screens whose smallest width is at
 * least 600dp, or in edit mode, the profile button is invisible but still takes part in layout and
 * the guide button is gone; otherwise the profile button is gone and the guide button is shown.
 * onMeasure sizes each visible child with its margins, decides whether the right info must drop to
 * a second row, stores that in isWrapped and resolves this view's size. onLayout then reads
 * isWrapped and the measured sizes to place the top-row children vertically centred in a band the
 * height of the navigation button, with the right info either beside that row or below it. The
 * show and hide methods change child text and visibility, which changes what the next measure pass
 * counts.
 */
package tv.dratenix.loilonote.desktop

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.path_markup.PathMarkupTextButton
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.Math2D

class DesktopInfoView : ViewGroup {

    // True when the right info is laid out on its own row below the submission row.
    private var isWrapped = false

    // The layout has to be inflated before the child views below are looked up.
    init {
        ViewGroup.inflate(getContext(), R.layout.layout_desktop_info, this)
    }

    /**
     * Each lookup throws NullPointerException at construction if the inflated layout lacks the id
     * or the view has a different type, because the safe cast gives null and the not-null
     * assertion rejects it.
     */
    private val submissionMessageView = (findViewById<View>(R.id.desktop_info_submission_message) as? SubmissionMessageView)!!
    private val submissionCountDownView = (findViewById<View>(R.id.desktop_info_submission_count_down) as? TextView)!!
    private val rightInfoView = (findViewById<View>(R.id.desktop_info_right_info) as? LinearLayout)!!
    private val courseNameLabel = (findViewById<View>(R.id.desktop_info_course_name) as? TextView)!!
    private val noteNameLabel = (findViewById<View>(R.id.desktop_info_note_name) as? TextView)!!
    private val profileButton = (findViewById<View>(R.id.desktop_info_profile_button) as? PathMarkupTextButton)!!
    private val guideButton = (findViewById<View>(R.id.desktop_info_guide_button) as? ImageButton)!!

    /**
     * True when the smallest screen width is 768dp or more.
     */
    private fun isHighResTablet(): Boolean {
        return resources.configuration.smallestScreenWidthDp >= 768
    }
    /**
     * Read once at construction; onLayout uses it to find the horizontal point the submission
     * message is centred on.
     */
    private val navigationButtonWidth = resources.getDimensionPixelSize(R.dimen.desktop_frame_tool_bar_sw)
    /**
     * Height of the band that top-row children are vertically centred in, and half of it is added
     * to the measured height so the centred row fits.
     */
    private val navigationButtonHeight = resources.getDimensionPixelSize(R.dimen.desktop_frame_navigation_button_height)

    /**
     * True when the smallest screen width is 600dp or more; any width passing the 768dp test also
     * passes this one.
     */
    private fun isLowTablet(): Boolean {
        return resources.configuration.smallestScreenWidthDp >= 600
    }

    private fun isTablet(): Boolean {
        // Returns true in edit mode so the layout preview uses the tablet arrangement; otherwise
        // the result equals smallestScreenWidthDp >= 600.
        return if (isInEditMode) true else isHighResTablet() || isLowTablet()
    }

    /**
     * Reads back the label text, giving null when the label holds no text.
     */
    var courseName: String?
        get() = courseNameLabel.text?.toString()
        set(value) {
            courseNameLabel.text = value
        }

    var noteName: String?
        get() = noteNameLabel.text?.toString()
        set(value) {
            LoiLog.d("noteName=$value")
            noteNameLabel.text = value
        }

    /**
     * Backed by the profile button's text, so it can be set even while that button is gone.
     */
    var userName: String?
        get() = profileButton.text?.toString()
        set(value) {
            profileButton.text = value
        }
    /**
     * The Kotlin properties already produce JVM setters named setCourseName and so on, so these
     * functions are given other JVM names to avoid a signature clash; Kotlin callers may use
     * either form.
     */
    @JvmName("changeCourseName") fun setCourseName(value: String?) { courseName = value }
    @JvmName("changeNoteName") fun setNoteName(value: String?) { noteName = value }
    @JvmName("changeUserName") fun setUserName(value: String?) { userName = value }

    /**
     * Property initializers run before this body, so the child views are already found here.
     * INVISIBLE rather than GONE keeps the profile button measured and laid out, since those
     * passes test it with != GONE, and that choice also selects the profile branch in onMeasure
     * and onLayout.
     */
    constructor(context: Context?) : super(context) {
        if (isTablet()) {
            profileButton.visibility = View.INVISIBLE
            guideButton.visibility = View.GONE
        } else {
            profileButton.visibility = View.GONE
            guideButton.visibility = View.VISIBLE
        }
    }

    /**
     * Same button setup as the one-argument constructor, used when the view is inflated from XML.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        if (isTablet()) {
            profileButton.visibility = View.INVISIBLE
            guideButton.visibility = View.GONE
        } else {
            profileButton.visibility = View.GONE
            guideButton.visibility = View.VISIBLE
        }
    }

    /**
     * Same button setup as the one-argument constructor.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (isTablet()) {
            profileButton.visibility = View.INVISIBLE
            guideButton.visibility = View.GONE
        } else {
            profileButton.visibility = View.GONE
            guideButton.visibility = View.VISIBLE
        }
    }

    /**
     * Same button setup; this super constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        if (isTablet()) {
            profileButton.visibility = View.INVISIBLE
            guideButton.visibility = View.GONE
        } else {
            profileButton.visibility = View.GONE
            guideButton.visibility = View.VISIBLE
        }
    }

    /**
     * Measures the five children first, then resolves this view's size in one of two branches
     * chosen by the profile button's visibility, setting isWrapped on the way for onLayout to
     * read.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxWidth = 0
        var maxHeight = 0
        // Collects the children's measured-state flags, such as too-small, so resolveSizeAndState
        // can pass them up.
        var childState = 0

        // Tested with != GONE, so an invisible profile button is still counted. maxWidth and
        // maxHeight end up holding its outer size including margins.
        if (profileButton.visibility != View.GONE) {
            measureChildWithMargins(profileButton, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val layoutParams = profileButton.layoutParams as MarginLayoutParams
            maxWidth += profileButton.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin
            maxHeight += profileButton.measuredHeight + layoutParams.topMargin
            maxHeight += layoutParams.bottomMargin
            childState = View.combineMeasuredStates(childState, profileButton.measuredState)
        }

        var guideButtonWidth = 0
        var guideButtonHeight = 0
        // The guide button counts only when VISIBLE; an invisible guide button is neither measured
        // here nor placed in onLayout.
        if (guideButton.visibility == View.VISIBLE) {
            measureChildWithMargins(guideButton, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val layoutParams = guideButton.layoutParams as MarginLayoutParams
            guideButtonWidth += guideButton.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin
            guideButtonHeight += guideButton.measuredHeight + layoutParams.topMargin
            guideButtonHeight += layoutParams.bottomMargin
            childState = View.combineMeasuredStates(childState, guideButton.measuredState)
        }

        var rightInfoViewWidth = 0
        var rightInfoViewHeight = 0
        // The right info is offered the full width with no space subtracted, since it may sit on
        // its own row.
        if (rightInfoView.visibility == View.VISIBLE) {
            measureChildWithMargins(rightInfoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val layoutParams = rightInfoView.layoutParams as MarginLayoutParams
            rightInfoViewWidth += rightInfoView.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin
            rightInfoViewHeight += rightInfoView.measuredHeight + layoutParams.topMargin
            rightInfoViewHeight += layoutParams.bottomMargin
            childState = View.combineMeasuredStates(childState, rightInfoView.measuredState)
        }

        var submissionCountDownWidth = 0
        var submissionCountDownHeight = 0
        if (submissionCountDownView.visibility == View.VISIBLE) {
            // Offered the width left after the guide button's outer width. This must run before
            // the message is measured, because the message's used width includes this result.
            measureChildWithMargins(submissionCountDownView, widthMeasureSpec, guideButtonWidth, heightMeasureSpec, 0)
            val layoutParams = submissionCountDownView.layoutParams as MarginLayoutParams
            submissionCountDownWidth += submissionCountDownView.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin
            submissionCountDownHeight += submissionCountDownView.measuredHeight + layoutParams.topMargin
            submissionCountDownHeight += layoutParams.bottomMargin
            childState = View.combineMeasuredStates(childState, submissionCountDownView.measuredState)
        }

        var submissionMessageViewWidth = 0
        var submissionMessageViewHeight = 0
        if (submissionMessageView.visibility == View.VISIBLE) {
            // Offered what is left after the guide button and count-down, so a long message is
            // narrowed rather than pushing them out.
            measureChildWithMargins(submissionMessageView, widthMeasureSpec, guideButtonWidth + submissionCountDownWidth, heightMeasureSpec, 0)
            val layoutParams = submissionMessageView.layoutParams as MarginLayoutParams
            submissionMessageViewWidth += submissionMessageView.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin
            submissionMessageViewHeight += submissionMessageView.measuredHeight + layoutParams.topMargin
            submissionMessageViewHeight += layoutParams.bottomMargin
            childState = View.combineMeasuredStates(childState, submissionMessageView.measuredState)
        }

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Padding only; child sizes are added to these in each case below.
        val desiredWidth = paddingLeft + paddingRight
        val desiredHeight = paddingTop + paddingBottom
        val resolvedWidth: Int
        val resolvedHeight: Int

        // With the profile button present the right info is always stacked under the top row.
        if (profileButton.visibility != View.GONE) {
            isWrapped = true

            when (widthMode) {
                // Takes the wider of the top row and the right info row, each clamped to the
                // available size. Example: widthSize 500, padding 20, profile 100, message 200,
                // count-down 80 gives a top row of 400; right info 250 gives 270; the result is
                // 400 when the suggested minimum is smaller.
                MeasureSpec.AT_MOST -> resolvedWidth =
                        Math.max(
                                Math.min(widthSize, Math.max(maxWidth + submissionMessageViewWidth + submissionCountDownWidth + desiredWidth, suggestedMinimumWidth)),
                                Math.min(widthSize, Math.max(rightInfoViewWidth + desiredWidth, suggestedMinimumWidth))
                        )
                MeasureSpec.EXACTLY -> resolvedWidth = widthSize
                else -> resolvedWidth =
                        Math.max(
                                Math.max(maxWidth + submissionMessageViewWidth + submissionCountDownWidth + desiredWidth, suggestedMinimumWidth),
                                Math.max(rightInfoViewWidth + desiredWidth, suggestedMinimumWidth)
                        )
            }

            // Top-row children are centred on half the band height, so the row reaches down by
            // half the tallest child plus half the band. Example: band 48, tallest child 32 gives
            // round(16 + 24) = 40; with right info 30 and no padding the height is 70.
            when (heightMode) {
                MeasureSpec.AT_MOST -> resolvedHeight = Math.min(heightSize, rightInfoViewHeight + desiredHeight + Math.round(Math2D.max(submissionCountDownHeight, submissionMessageViewHeight, maxHeight, guideButtonHeight) * 0.5f + navigationButtonHeight * 0.5f))
                MeasureSpec.EXACTLY -> resolvedHeight = heightSize
                else -> resolvedHeight = rightInfoViewHeight + desiredHeight + Math.round(Math2D.max(submissionCountDownHeight, submissionMessageViewHeight, maxHeight, guideButtonHeight) * 0.5f + navigationButtonHeight * 0.5f)
            }
        } else {
            // Wraps only when there is submission content, meaning count-down or message has
            // width, and everything on one row would exceed widthSize. Example: widthSize 400,
            // count-down 60, message 200, right info 150, guide 48, padding 0 gives 458 > 400, so
            // it wraps and the width is max(min(400, 308), min(400, 150)) = 308.
            when (widthMode) {
                MeasureSpec.AT_MOST -> if (submissionCountDownWidth + submissionMessageViewWidth > 0 && submissionCountDownWidth + submissionMessageViewWidth + rightInfoViewWidth + guideButtonWidth + desiredWidth > widthSize) {
                    isWrapped = true
                    resolvedWidth = Math.max(Math.min(widthSize, Math.max(submissionCountDownWidth + submissionMessageViewWidth + guideButtonWidth + desiredWidth, suggestedMinimumWidth)), Math.min(widthSize, Math.max(rightInfoViewWidth + desiredWidth, suggestedMinimumWidth)))
                } else {
                    isWrapped = false
                    resolvedWidth = Math.min(widthSize, Math.max(submissionCountDownWidth + submissionMessageViewWidth + rightInfoViewWidth + guideButtonWidth + desiredWidth, suggestedMinimumWidth))
                }
                MeasureSpec.EXACTLY -> {
                    // Uses the same overflow test against the exact width, which is then taken as
                    // is.
                    isWrapped = submissionCountDownWidth + submissionMessageViewWidth > 0 && submissionCountDownWidth + submissionMessageViewWidth + rightInfoViewWidth + guideButtonWidth + desiredWidth > widthSize
                    resolvedWidth = widthSize
                }
                else -> {
                    // With no width limit the row never wraps.
                    isWrapped = false
                    resolvedWidth = Math.max(submissionCountDownWidth + submissionMessageViewWidth + rightInfoViewWidth + desiredWidth, suggestedMinimumWidth)
                }
            }
            when (heightMode) {
                // Wrapped: the right info sits below the centred row, so the heights add. Without
                // wrapping, the taller of the row band and the right info is used.
                MeasureSpec.AT_MOST -> if (isWrapped) {
                    resolvedHeight = Math.min(heightSize, rightInfoViewHeight + desiredHeight + Math.round(Math2D.max(submissionCountDownHeight, submissionMessageViewHeight, guideButtonHeight) * 0.5f + navigationButtonHeight * 0.5f))
                } else {
                    resolvedHeight = Math.min(heightSize, Math.max(Math.round(Math2D.max(submissionCountDownHeight, submissionMessageViewHeight, guideButtonHeight) * 0.5f + navigationButtonHeight * 0.5f), rightInfoViewHeight) + desiredHeight)
                }
                MeasureSpec.EXACTLY -> resolvedHeight = heightSize
                else -> if (isWrapped) {
                    resolvedHeight = rightInfoViewHeight + desiredHeight + Math.round(Math2D.max(submissionCountDownHeight, submissionMessageViewHeight, guideButtonHeight) * 0.5f + navigationButtonHeight * 0.5f)
                } else {
                    resolvedHeight = Math.max(Math.round(Math2D.max(submissionCountDownHeight, submissionMessageViewHeight, guideButtonHeight) * 0.5f + navigationButtonHeight * 0.5f), rightInfoViewHeight) + desiredHeight
                }
            }
        }
        // Reconciles the computed sizes with the parent's specs and attaches the children's
        // states, with the height state shifted into the height position as the framework expects.
        setMeasuredDimension(View.resolveSizeAndState(resolvedWidth, widthMeasureSpec, childState), View.resolveSizeAndState(resolvedHeight, heightMeasureSpec, childState shl MEASURED_HEIGHT_STATE_SHIFT))
    }

    /**
     * Places children in local coordinates using the sizes and the isWrapped value from the last
     * onMeasure, so it depends on measurement having run with the current visibilities.
     */
    override fun onLayout(isChanged: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentLeft = paddingLeft
        // r - l is this view's own width, so parentRight is the inner right edge in local
        // coordinates.
        val parentRight = r - l - paddingRight
        val parentTop = paddingTop
        val parentWidth = parentRight - parentLeft
        // Horizontal centre the submission message is aligned to
        val navigationButtonRight = (r + navigationButtonWidth - l) * 0.5f - navigationButtonWidth

        if (profileButton.visibility != View.GONE) {
            val layoutParams = profileButton.layoutParams as MarginLayoutParams
            val profileButtonWidth = profileButton.measuredWidth
            val profileButtonHeight = profileButton.measuredHeight
            // Centres the button vertically in the band. Example: band 48, button 32 gives
            // round(24 - 16) = 8 below the top padding.
            val profileButtonTop = Math.round(navigationButtonHeight * 0.5f - profileButtonHeight * 0.5f) + parentTop
            val profileButtonLeft = parentRight - profileButtonWidth - layoutParams.rightMargin
            val profileButtonBottom = profileButtonTop + profileButtonHeight

            profileButton.layout(profileButtonLeft, profileButtonTop, profileButtonLeft + profileButtonWidth, profileButtonBottom)

            // Tracks the lowest bottom, with bottom margin, of the top-row children; the right
            // info is placed below it.
            var infoViewBottom = Math.max(0, profileButtonBottom + layoutParams.bottomMargin)
            // An outer width reserved at the right for the profile button, not a coordinate;
            // countDownViewRight below is likewise an outer width reserved at the left.
            val messageViewRight = profileButtonWidth + layoutParams.leftMargin + layoutParams.rightMargin
            var countDownViewRight = 0
            // Outer left edge of the message; stays 0 when the message is hidden, which lets the
            // count-down fall back to the left edge.
            var messageViewLeft = 0

            if (submissionCountDownView.visibility == View.VISIBLE) {
                val submissionCountDownViewLayoutParams = submissionCountDownView.layoutParams as MarginLayoutParams
                countDownViewRight = submissionCountDownView.measuredWidth + submissionCountDownViewLayoutParams.leftMargin + submissionCountDownViewLayoutParams.rightMargin
            }

            if (submissionMessageView.visibility == View.VISIBLE) {
                val submissionMessageViewLayoutParams = submissionMessageView.layoutParams as MarginLayoutParams
                val submissionMessageViewWidth = submissionMessageView.measuredWidth
                val submissionMessageViewHeight = submissionMessageView.measuredHeight
                val submissionMessageViewTop = Math.round(navigationButtonHeight * 0.5f - submissionMessageViewHeight * 0.5f) + parentTop

                // When the gap between the count-down and the profile button can't hold the
                // message's outer width, the message fills exactly that gap, so it may be drawn
                // narrower than measured.
                if (parentWidth - countDownViewRight - messageViewRight <= submissionMessageViewLayoutParams.leftMargin + submissionMessageViewWidth + submissionMessageViewLayoutParams.rightMargin) {
                    val submissionMessageViewLeft = countDownViewRight + parentLeft + submissionMessageViewLayoutParams.leftMargin
                    val submissionMessageViewRight = parentRight - messageViewRight - submissionMessageViewLayoutParams.rightMargin

                    messageViewLeft = submissionMessageViewLeft - submissionMessageViewLayoutParams.leftMargin
                    submissionMessageView.layout(submissionMessageViewLeft, submissionMessageViewTop, submissionMessageViewRight, submissionMessageViewTop + submissionMessageViewHeight)
                } else {
                    // Centres the message on navigationButtonRight, then clamps it between the
                    // count-down's end and the point where it would touch the profile reservation.
                    // Example: inner edges 0 and 1000, count-down 100, profile 120, message 200,
                    // no margins, centre 460: max(100, 360) = 360, min(360, 680) = 360, so the
                    // message spans 360 to 560.
                    messageViewLeft = Math.min(Math.max(countDownViewRight + parentLeft, Math.round(navigationButtonRight - submissionMessageViewWidth * 0.5f - submissionMessageViewLayoutParams.leftMargin)), parentRight - messageViewRight - submissionMessageViewWidth - submissionMessageViewLayoutParams.rightMargin - submissionMessageViewLayoutParams.leftMargin)

                    val submissionMessageViewLeft = messageViewLeft + submissionMessageViewLayoutParams.leftMargin
                    submissionMessageView.layout(submissionMessageViewLeft, submissionMessageViewTop, submissionMessageViewWidth + submissionMessageViewLeft, submissionMessageViewTop + submissionMessageViewHeight)
                }
                infoViewBottom = Math.max(infoViewBottom, submissionMessageViewTop + submissionMessageViewHeight + submissionMessageViewLayoutParams.bottomMargin)
            }

            if (submissionCountDownView.visibility == View.VISIBLE) {
                val submissionCountDownViewLayoutParams = submissionCountDownView.layoutParams as MarginLayoutParams
                val submissionCountDownViewWidth = submissionCountDownView.measuredWidth
                val submissionCountDownViewHeight = submissionCountDownView.measuredHeight
                // Puts the count-down just left of the message, but never past the left padding
                // plus margin. Example: message outer left 360, count-down 80 wide, no margins
                // gives 280.
                val submissionCountDownViewLeft = Math.max(parentLeft + submissionCountDownViewLayoutParams.leftMargin, messageViewLeft - submissionCountDownViewLayoutParams.rightMargin - submissionCountDownViewWidth)
                val submissionCountDownViewTop = parentTop + Math.round(navigationButtonHeight * 0.5f - submissionCountDownViewHeight * 0.5f)
                submissionCountDownView.layout(submissionCountDownViewLeft, submissionCountDownViewTop, submissionCountDownViewWidth + submissionCountDownViewLeft, submissionCountDownViewTop + submissionCountDownViewHeight)
                infoViewBottom = Math.max(infoViewBottom, submissionCountDownViewTop + submissionCountDownViewHeight + submissionCountDownViewLayoutParams.bottomMargin)
            }

            if (rightInfoView.visibility == View.VISIBLE) {
                val rightInfoViewLayoutParams = rightInfoView.layoutParams as MarginLayoutParams
                val rightInfoViewWidth = rightInfoView.measuredWidth
                val rightInfoViewHeight = rightInfoView.measuredHeight
                // Right-aligned and placed under the lowest top-row child.
                val rightInfoViewLeft = parentRight - rightInfoViewWidth - rightInfoViewLayoutParams.rightMargin
                val rightInfoViewTop = infoViewBottom + rightInfoViewLayoutParams.topMargin
                rightInfoView.layout(rightInfoViewLeft, rightInfoViewTop, rightInfoViewLeft + rightInfoViewWidth, rightInfoViewTop + rightInfoViewHeight)
            }
        } else if (isWrapped) {
            var infoViewBottom = 0
            if (guideButton.visibility == View.VISIBLE) {
                val guideButtonLayoutParams = guideButton.layoutParams as MarginLayoutParams
                val guideButtonWidth = guideButton.measuredWidth
                val guideButtonHeight = guideButton.measuredHeight
                val guideButtonLeft = parentRight - guideButtonWidth - guideButtonLayoutParams.rightMargin
                val guideButtonTop = Math.round(navigationButtonHeight * 0.5f - guideButtonHeight * 0.5f) + parentTop
                val guideButtonBottom = guideButtonTop + guideButtonHeight

                guideButton.layout(guideButtonLeft, guideButtonTop, guideButtonLeft + guideButtonWidth, guideButtonBottom)

                // The guide button's bottom starts the right info row's top edge.
                infoViewBottom = Math.max(0, guideButtonBottom + guideButtonLayoutParams.bottomMargin)
            }

            var messageViewLeft = 0
            var countDownViewRight = 0
            if (submissionCountDownView.visibility == View.VISIBLE) {
                val submissionCountDownViewLayoutParams = submissionCountDownView.layoutParams as MarginLayoutParams
                countDownViewRight = submissionCountDownView.measuredWidth + submissionCountDownViewLayoutParams.leftMargin + submissionCountDownViewLayoutParams.rightMargin
            }

            if (submissionMessageView.visibility == View.VISIBLE) {
                val submissionMessageViewLayoutParams = submissionMessageView.layoutParams as MarginLayoutParams
                val submissionMessageViewWidth = submissionMessageView.measuredWidth
                val submissionMessageViewHeight = submissionMessageView.measuredHeight
                val submissionMessageViewTop = Math.round(navigationButtonHeight * 0.5f - submissionMessageViewHeight * 0.5f) + parentTop

                // Here the space test subtracts only the count-down width; when the message can't
                // fit, it spans from after the count-down to the right padding edge.
                if (parentWidth - countDownViewRight <= submissionMessageViewLayoutParams.leftMargin + submissionMessageViewWidth + submissionMessageViewLayoutParams.rightMargin) {
                    val messageViewLeftAbsolute = countDownViewRight + parentLeft + submissionMessageViewLayoutParams.leftMargin

                    messageViewLeft = messageViewLeftAbsolute - submissionMessageViewLayoutParams.leftMargin
                    submissionMessageView.layout(messageViewLeftAbsolute, submissionMessageViewTop, parentRight - submissionMessageViewLayoutParams.rightMargin, submissionMessageViewTop + submissionMessageViewHeight)
                } else {
                    // Centred on navigationButtonRight and clamped only against the count-down on
                    // the left.
                    messageViewLeft = Math.max(countDownViewRight + parentLeft, Math.round(navigationButtonRight - submissionMessageViewWidth * 0.5f - submissionMessageViewLayoutParams.leftMargin))

                    val messageViewLeftAbsolute = messageViewLeft + submissionMessageViewLayoutParams.leftMargin
                    submissionMessageView.layout(messageViewLeftAbsolute, submissionMessageViewTop, messageViewLeftAbsolute + submissionMessageViewWidth, submissionMessageViewTop + submissionMessageViewHeight)
                }
                infoViewBottom = Math.max(infoViewBottom, submissionMessageViewTop + submissionMessageViewHeight + submissionMessageViewLayoutParams.bottomMargin)
            }

            if (submissionCountDownView.visibility == View.VISIBLE) {
                val submissionCountDownViewLayoutParams = submissionCountDownView.layoutParams as MarginLayoutParams
                val submissionCountDownViewWidth = submissionCountDownView.measuredWidth
                val submissionCountDownViewHeight = submissionCountDownView.measuredHeight
                // Same rule as the profile branch: directly left of the message, not past the left
                // padding plus margin.
                val submissionCountDownViewLeft = Math.max(parentLeft + submissionCountDownViewLayoutParams.leftMargin, messageViewLeft - submissionCountDownViewLayoutParams.rightMargin - submissionCountDownViewWidth)
                val submissionCountDownViewTop = parentTop + Math.round(navigationButtonHeight * 0.5f - submissionCountDownViewHeight * 0.5f)
                val submissionCountDownViewBottom = submissionCountDownViewTop + submissionCountDownViewHeight

                submissionCountDownView.layout(submissionCountDownViewLeft, submissionCountDownViewTop, submissionCountDownViewWidth + submissionCountDownViewLeft, submissionCountDownViewBottom)
                infoViewBottom = Math.max(infoViewBottom, submissionCountDownViewBottom + submissionCountDownViewLayoutParams.bottomMargin)
            }

            if (rightInfoView.visibility == View.VISIBLE) {
                val rightInfoViewLayoutParams = rightInfoView.layoutParams as MarginLayoutParams
                val rightInfoViewWidth = rightInfoView.measuredWidth
                val rightInfoViewHeight = rightInfoView.measuredHeight
                val rightInfoViewLeft = parentRight - rightInfoViewWidth - rightInfoViewLayoutParams.rightMargin
                // Stacked below whichever of guide button, message or count-down reaches lowest.
                val rightInfoViewTop = infoViewBottom + rightInfoViewLayoutParams.topMargin
                rightInfoView.layout(rightInfoViewLeft, rightInfoViewTop, rightInfoViewLeft + rightInfoViewWidth, rightInfoViewTop + rightInfoViewHeight)
            }
        } else {

            // Accumulates the outer widths of the right-hand group so the message stays clear of
            // it.
            var buttonRight = 0
            if (guideButton.visibility == View.VISIBLE) {
                val guideButtonLayoutParams = guideButton.layoutParams as MarginLayoutParams
                val guideButtonWidth = guideButton.measuredWidth
                val guideButtonHeight = guideButton.measuredHeight
                val guideButtonLeft = parentRight - guideButtonWidth - guideButtonLayoutParams.rightMargin
                val guideButtonTop = Math.round(navigationButtonHeight * 0.5f - guideButtonHeight * 0.5f) + parentTop

                guideButton.layout(guideButtonLeft, guideButtonTop, guideButtonLeft + guideButtonWidth, guideButtonTop + guideButtonHeight)
                buttonRight = guideButtonWidth + guideButtonLayoutParams.leftMargin + guideButtonLayoutParams.rightMargin
            }

            if (rightInfoView.visibility == View.VISIBLE) {
                val rightInfoViewLayoutParams = rightInfoView.layoutParams as MarginLayoutParams
                val rightInfoViewWidth = rightInfoView.measuredWidth
                val rightInfoViewHeight = rightInfoView.measuredHeight
                val rightInfoViewLeft = parentRight - buttonRight - rightInfoViewWidth - rightInfoViewLayoutParams.rightMargin
                // In this arrangement the right info is centred in the band instead of being
                // stacked.
                val rightInfoViewTop = Math.round(navigationButtonHeight * 0.5f - rightInfoViewHeight * 0.5f) + parentTop

                rightInfoView.layout(rightInfoViewLeft, rightInfoViewTop, rightInfoViewLeft + rightInfoViewWidth, rightInfoViewTop + rightInfoViewHeight)
                buttonRight += rightInfoViewWidth + rightInfoViewLayoutParams.leftMargin + rightInfoViewLayoutParams.rightMargin
            }

            var messageViewLeft = 0
            var countDownViewRight = 0
            if (submissionCountDownView.visibility == View.VISIBLE){
                val submissionCountDownViewLayoutParams = submissionCountDownView.layoutParams as MarginLayoutParams
                countDownViewRight = submissionCountDownView.measuredWidth + submissionCountDownViewLayoutParams.leftMargin + submissionCountDownViewLayoutParams.rightMargin
            }

            if (submissionMessageView.visibility == View.VISIBLE){
                val submissionMessageViewLayoutParams = submissionMessageView.layoutParams as MarginLayoutParams
                val submissionMessageViewWidth = submissionMessageView.measuredWidth
                val submissionMessageViewHeight = submissionMessageView.measuredHeight
                val submissionMessageViewTop = Math.round(navigationButtonHeight * 0.5f - submissionMessageViewHeight * 0.5f) + parentTop

                // When the space left after the right-hand group and the count-down can't hold the
                // message, the message fills that space.
                if (parentWidth - buttonRight - countDownViewRight <= submissionMessageViewLayoutParams.leftMargin + submissionMessageViewWidth + submissionMessageViewLayoutParams.rightMargin) {
                    val messageViewLeftAbsolute = countDownViewRight + parentLeft + submissionMessageViewLayoutParams.leftMargin

                    messageViewLeft = messageViewLeftAbsolute - submissionMessageViewLayoutParams.leftMargin
                    submissionMessageView.layout(messageViewLeftAbsolute, submissionMessageViewTop, parentRight - buttonRight - submissionMessageViewLayoutParams.rightMargin, submissionMessageViewTop + submissionMessageViewHeight)
                } else {
                    // Outer right edge of the message: its centred position, clamped to the
                    // right-hand group's left edge. Example: parentRight 1000, group 300 gives
                    // 700; centre 460 and width 200 give 560; the right edge is 560 and the left
                    // is max(count-down end, 360).
                    val messageViewRightAbsolute = Math.min(parentRight - buttonRight, Math.round(navigationButtonRight + submissionMessageViewWidth * 0.5f + submissionMessageViewLayoutParams.rightMargin))
                    messageViewLeft = Math.max(countDownViewRight + parentLeft, messageViewRightAbsolute - submissionMessageViewWidth - submissionMessageViewLayoutParams.leftMargin - submissionMessageViewLayoutParams.rightMargin)

                    // Left and right come from the clamped outer box rather than the measured
                    // width, so the message is narrowed when the clamps cut into it.
                    submissionMessageView.layout(messageViewLeft + submissionMessageViewLayoutParams.leftMargin, submissionMessageViewTop, messageViewRightAbsolute - submissionMessageViewLayoutParams.rightMargin, submissionMessageViewTop + submissionMessageViewHeight)
                }
            }

            if (submissionCountDownView.visibility == View.VISIBLE) {
                val submissionCountDownViewLayoutParams = submissionCountDownView.layoutParams as MarginLayoutParams
                val submissionCountDownViewWidth = submissionCountDownView.measuredWidth
                val submissionCountDownViewHeight = submissionCountDownView.measuredHeight
                val submissionCountDownViewLeft = Math.max(parentLeft + submissionCountDownViewLayoutParams.leftMargin, messageViewLeft - submissionCountDownViewLayoutParams.rightMargin - submissionCountDownViewWidth)
                val submissionCountDownViewTop = parentTop + Math.round(navigationButtonHeight * 0.5f - submissionCountDownViewHeight * 0.5f)

                submissionCountDownView.layout(submissionCountDownViewLeft, submissionCountDownViewTop, submissionCountDownViewWidth + submissionCountDownViewLeft, submissionCountDownViewTop + submissionCountDownViewHeight)
            }
        }
    }

    /**
     * Margin-aware layout params; every child position above reads margins through a
     * MarginLayoutParams cast.
     */
    class LayoutParams : MarginLayoutParams {

        constructor(c: Context, attributes: AttributeSet?) : super(c, attributes)

        constructor(width: Int, height: Int) : super(width, height)

        constructor(source: ViewGroup.LayoutParams?) : super(source)

        constructor(source: MarginLayoutParams?) : super(source)

        /**
         * The cast picks the MarginLayoutParams copy constructor so margins are copied.
         */
        constructor(source: DesktopInfoView.LayoutParams?) : super(source as MarginLayoutParams?)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        // Params of any other type fail this check, and the framework then converts them with
        // generateLayoutParams when a child is added.
        return p is DesktopInfoView.LayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams? {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? {
        // Both arms call LayoutParams(p), but the smart cast in the first arm selects the margin
        // copy constructor, keeping margins; the second keeps only width and height.
        return if (p is MarginLayoutParams) LayoutParams(p) else LayoutParams(p)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams? {
        // Used when children are inflated into this view, reading size and margin attributes from
        // XML.
        return LayoutParams(context, attrs)
    }

    override fun getAccessibilityClassName(): CharSequence {
        // Reports this class's name to accessibility services.
        return DesktopInfoView::class.java.name
    }

    override fun shouldDelayChildPressedState(): Boolean {
        // Children show pressed feedback at once instead of after the delay used for scrolling
        // containers.
        return false
    }

    /**
     * Showing the message makes it count in the next measure, which can switch the non-profile
     * arrangement to wrapped.
     */
    fun showSubmissionMessage(message: String) {
        submissionMessageView.showMessage(message)
        submissionMessageView.visibility = View.VISIBLE
    }

    /**
     * A gone message adds no width, so once the count-down is also gone the non-profile
     * arrangement never wraps.
     */
    fun hideSubmissionMessage() {
        submissionMessageView.visibility = View.GONE
        submissionMessageView.hideMessage()
    }

    /**
     * Forwarded to the message view without changing any visibility here.
     */
    fun showSubmissionCheckMark() {
        submissionMessageView.showCheckMark()
    }

    fun hideSubmissionCheckMark() {
        submissionMessageView.hideCheckMark()
    }

    /**
     * A visible count-down adds its width to the overflow test and reduces the width offered to
     * the message.
     */
    fun showSubmissionCountDown(text: String) {
        submissionCountDownView.text = text
        submissionCountDownView.visibility = View.VISIBLE
    }

    fun hideSubmissionCountDown() {
        submissionCountDownView.visibility = View.GONE
        // Text is reset to "0" after the view is hidden.
        submissionCountDownView.text = "0"
    }

    /**
     * The same Kotlin function is wrapped into a separate listener for each view; passing null
     * clears both, and the clicked view is passed to the function.
     */
    fun setOnSubmissionClickListener(listener: ((View) -> Unit)?) {
        submissionMessageView.setOnClickListener(listener?.let { kotlinLambda -> View.OnClickListener { view -> kotlinLambda(view) } })
        submissionCountDownView.setOnClickListener(listener?.let { kotlinLambda -> View.OnClickListener { view -> kotlinLambda(view) } })
    }

    fun guideButtonClickListener(listener: ((View) -> Unit)?) {
        // Passing null removes the guide button's click listener.
        guideButton.setOnClickListener(listener?.let { kotlinLambda -> View.OnClickListener { view -> kotlinLambda(view) } })
    }

}
