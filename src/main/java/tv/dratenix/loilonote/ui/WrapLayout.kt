/*
 * Arranges child views in one row or, when they do not fit, in two rows, grouping each child by
 * its LayoutParams.placement as left, right, fixed-width center or flexible center. onMeasure
 * measures every visible child and sums margin-inclusive widths and counts per group. It then
 * compares the one-row width with the spec width; on overflow it picks where the row break falls
 * and stores that in lineCount and lineChangePosition. A matching height helper fills line
 * heights, the clamped flexible width and the second-row left totals. onLayout reads all of these
 * fields, so it must follow an onMeasure over the same children, and it ends by notifying the
 * optional listener.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R

/**
 * The public mutable fields below are written during measure and read during layout. Changing them
 * from outside between the two passes shifts where children are placed.
 */
class WrapLayout : ViewGroup {
    /**
     * Gap in pixels between neighbouring children of a group and between groups. It comes from the
     * styled attributes and defaults to 0.
     */
    var horizontalSpace: Int = 0
    /**
     * Gap between the first and second row. It is added to the height only when two rows are used.
     */
    var verticalSpace: Int = 0

    /**
     * Tallest margin-inclusive child on the first row. In the one-row case it also holds vertical
     * padding and is clamped to suggestedMinimumHeight; in two-row cases onMeasure adds padding
     * afterwards.
     */
    var firstLineHeight: Int = 0
    /**
     * Tallest margin-inclusive child on the second row. It is reset to 0 by every height helper,
     * so it stays 0 for a single row.
     */
    var secondLineHeight: Int = 0

    /**
     * Set to 1 or 2 by onMeasure; onLayout takes the multi-row path only when it is above 1.
     */
    var lineCount: Int = 0

    // 左寄せの子の幅の合計と数
    var leftChildrenWidth: Int = 0
    /**
     * Widths include horizontal margins but not horizontalSpace. Any placement value other than
     * right, center or flexible center is counted here.
     */
    var leftChildCount: Int = 0

    // 右寄せの子の幅の合計と数
    var rightChildrenWidth: Int = 0
    var rightChildCount: Int = 0

    // 中央寄せ（固定幅）の子の幅の合計と数
    var fixedCenterChildrenWidth: Int = 0
    var fixedCenterChildCount: Int = 0

    // 中央寄せ（可変幅）：指定した幅を超えない範囲で中央配置として振る舞う
    var flexibleCenterChildWidth: Int = 0
    /**
     * First holds the sum of capped flexible widths from measureWidthOfEachAlignment. Each height
     * helper then replaces it with a single child's width clamped to the room left, so with
     * several flexible children the last one visited sets it.
     */
    var flexibleCenterChildCount: Int = 0

    /**
     * Merged measured states of all counted children. It is passed to resolveSizeAndState, and for
     * the height it is shifted left by 16 so the height state bits line up.
     */
    var childState: Int = 0

    // 左寄せの子が折り返したときの二行目の幅と数
    var secondLineLeftChildrenWidth: Int = 0
    /**
     * Reset and filled only by measureHeightOnMultiLineChangeInLeft; the other cases leave earlier
     * values in place, and only the IN_LEFT_CHILDREN layout reads them.
     */
    var secondLineLeftChildCount: Int = 0

    /**
     * Called once at the end of every onLayout, after all children are placed.
     */
    private var onLaidOutListener: OnLaidOutListener? = null

    /**
     * Where the break falls when two rows are needed. Everything after the break position goes to
     * the second row.
     */
    enum class LineChangePosition {
        NO_CHANGE,
        IN_LEFT_CHILDREN,
        BETWEEN_LEFT_AND_CENTER,
        BETWEEN_CENTER_AND_RIGHT
    }

    /**
     * Set only on the two-row path of onMeasure. A later one-row pass leaves it unchanged, which
     * is harmless because layoutMultiLine reads it only when lineCount is above 1.
     */
    var lineChangePosition: LineChangePosition = LineChangePosition.NO_CHANGE

    /**
     * Every constructor calls prepareAttrs, so the spacing attributes are read whichever
     * constructor inflates the view.
     */
    constructor(context: Context) : super(context) {
        prepareAttrs(context, null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        prepareAttrs(context, attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        prepareAttrs(context, attrs, defStyleAttr, 0)
    }

    /**
     * The four-argument ViewGroup constructor only exists from API 21, hence the annotation.
     */
    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        prepareAttrs(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Fixed and flexible center children are handled as one center group for spacing and
     * centering.
     */
    val centerChildCount: Int
        get() {
            return fixedCenterChildCount + flexibleCenterChildCount
        }

    /**
     * During onMeasure's fit test this uses the summed capped flexible widths. By layout time it
     * uses the width clamped by the height helper.
     */
    val centerChildrenWidth: Int
        get() {
            return fixedCenterChildrenWidth + flexibleCenterChildWidth
        }

    /**
     * Reads the dimensions at indexes 0 and 1 of the WrapLayout styleable into horizontalSpace and
     * verticalSpace, defaulting each to 0. It recycles the TypedArray so it is not held after use.
     */
    private fun prepareAttrs(c: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val typedArray = c.obtainStyledAttributes(
            attrs, R.styleable.WrapLayout,
            defStyleAttr, defStyleRes
        )
        horizontalSpace = typedArray.getDimensionPixelSize(0, 0)
        verticalSpace = typedArray.getDimensionPixelSize(1, 0)
        typedArray.recycle()
    }

    /**
     * Clears every group total, then measures each child against the parent's own specs with no
     * width already used, so each child may take the full width whatever its siblings need.
     * Example for a flexible child: measured 300, margins 8 and 8, certified_width 200 gives
     * min(316, 216) = 216 added to the flexible total.
     */
    private fun measureWidthOfEachAlignment(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        leftChildrenWidth = 0
        leftChildCount = 0

        rightChildrenWidth = 0
        rightChildCount = 0

        fixedCenterChildrenWidth = 0
        fixedCenterChildCount = 0

        flexibleCenterChildWidth = 0
        flexibleCenterChildCount = 0

        childState = 0

        // GONE children are skipped, so they add neither width nor a spacing gap.
        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child == null || child.visibility == View.GONE) {
                continue
            }

            // Measuring happens before the cast, so a child without WrapLayout.LayoutParams is
            // still measured but counted in no group and left out of childState.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as? WrapLayout.LayoutParams ?: continue
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin

            if (lp.placement == LayoutParams.PLACEMENT_CENTER) {
                fixedCenterChildrenWidth += childWidth
                fixedCenterChildCount++
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                // The cap is certified_width plus the child's horizontal margins. With
                // certified_width left at its default of 0, the cap is just the margins.
                val withMarginWithCurrent =
                    Math.min(childWidth, lp.certified_width + lp.leftMargin + lp.rightMargin)
                flexibleCenterChildWidth += withMarginWithCurrent
                flexibleCenterChildCount++
            } else if (lp.placement == LayoutParams.PLACEMENT_RIGHT) {
                rightChildrenWidth += childWidth
                rightChildCount++
            } else {
                leftChildrenWidth += childWidth
                leftChildCount++
            }

            childState = View.combineMeasuredStates(childState, child.measuredState)
        }
    }

    /**
     * Width the view would need with every group on one row: all group widths, one horizontalSpace
     * between each pair of adjacent children across groups, and horizontal padding. Example: left
     * 100 (2 children), center 80 (1), right 60 (1), space 10, padding 16 each gives 240 + 3*10 +
     * 32 = 302. The max(0, …) stops zero children from producing a negative gap.
     */
    private fun measureVirtualWidthOnSingleLine(): Int {
        return leftChildrenWidth +
                centerChildrenWidth +
                rightChildrenWidth +
                Math.max(0, (leftChildCount + rightChildCount + centerChildCount - 1)) * horizontalSpace +
                paddingLeft +
                paddingRight
    }

    /**
     * One-row case: firstLineHeight becomes the tallest margin-inclusive child of any group. The
     * flexible width is clamped to the room left after the right group, the left group, the fixed
     * center group and four horizontalSpace gaps. Example: specWidth 400, no padding, one left
     * child of 100, one right child of 60, no fixed center, space 10 gives 400 - 60 - 10 - 100 -
     * 10 - 10 = 210, so a 300-wide flexible child is limited to 210.
     */
    private fun measureHeightOnSingleLine(specWidth: Int) {
        val offsetLeftX =
            paddingLeft + leftChildrenWidth + Math.max(0, (leftChildCount - 1)) * horizontalSpace
        val offsetRightX =
            specWidth -
                    paddingRight -
                    rightChildrenWidth -
                    Math.max(0, (rightChildCount - 1)) * horizontalSpace -
                    horizontalSpace -
                    offsetLeftX -
                    horizontalSpace -
                    fixedCenterChildrenWidth -
                    Math.max(0, (fixedCenterChildCount - 1)) * horizontalSpace - horizontalSpace

        firstLineHeight = 0
        secondLineHeight = 0
        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child == null || child.visibility == View.GONE) {
                continue
            }

            val lp = child.layoutParams as? LayoutParams ?: continue
            firstLineHeight = Math.max(
                firstLineHeight,
                (child.measuredHeight + lp.topMargin + lp.bottomMargin)
            )

            // 可変幅の子は残りの余白に収まるよう幅を制限する
            if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                val withMarginWithCurrent =
                    child.measuredWidth + lp.leftMargin + lp.rightMargin
                // The value is the smaller of the room left and this child's margin-inclusive
                // measured width. It replaces the earlier sum rather than adding to it.
                flexibleCenterChildWidth = Math.min(offsetRightX, withMarginWithCurrent)
            }
        }
        // Padding is added here because the one-row branch of onMeasure passes firstLineHeight
        // straight to resolveSizeAndState.
        firstLineHeight += paddingTop + paddingBottom
        firstLineHeight = Math.max(firstLineHeight, suggestedMinimumHeight)
    }

    /**
     * Right group alone moves to the second row; left and center stay on the first, so only those
     * set firstLineHeight. The flexible room leaves out the right group because it no longer
     * shares the row. Example: specWidth 400, left end at 100, no fixed center, space 10 gives 400
     * - 10 - 100 - 10 - 10 = 270.
     */
    private fun measureHeightOnMultiLineChangedBetweenCenterAndRight(specWidth: Int) {
        val offsetLeftX =
            paddingLeft + leftChildrenWidth + Math.max(0, (leftChildCount - 1)) * horizontalSpace
        val offsetRightX =
            specWidth -
                    paddingRight -
                    horizontalSpace -
                    offsetLeftX -
                    horizontalSpace -
                    fixedCenterChildrenWidth -
                    Math.max(0, (fixedCenterChildCount - 1)) * horizontalSpace - horizontalSpace

        firstLineHeight = 0
        secondLineHeight = 0


        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child == null || child.visibility == View.GONE) {
                continue
            }

            val lp = child.layoutParams as? LayoutParams ?: continue
            if (lp.placement == LayoutParams.PLACEMENT_RIGHT) {
                secondLineHeight = Math.max(
                    secondLineHeight,
                    (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                )
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER) {
                firstLineHeight = Math.max(
                        firstLineHeight,
                        (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                    )
            }
            else if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                firstLineHeight = Math.max(
                    firstLineHeight,
                    (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                )
                val withMarginWithCurrent =
                    child.measuredWidth + lp.leftMargin + lp.rightMargin
                flexibleCenterChildWidth = Math.min(offsetRightX, withMarginWithCurrent)
            }
            else {
                firstLineHeight =
                    Math.max(
                        firstLineHeight,
                        (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                    )
            }
        }
    }

    /**
     * Left group alone stays on the first row; center and right share the second row. The room for
     * the flexible child therefore starts at paddingLeft and subtracts the right group, the fixed
     * center group and their gaps.
     */
    private fun measureHeightOnMultiLineChangedBetweenLeftAndCenter(specWidth: Int) {
        val offsetLeftX = paddingLeft
        val offsetRightX =
            specWidth -
                    paddingRight -
                    rightChildrenWidth -
                    Math.max(0, (rightChildCount - 1)) * horizontalSpace -
                    horizontalSpace -
                    offsetLeftX -
                    fixedCenterChildrenWidth -
                    Math.max(0, (fixedCenterChildCount - 1)) * horizontalSpace - horizontalSpace

        firstLineHeight = 0
        secondLineHeight = 0

        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child == null || child.visibility == View.GONE) {
                continue
            }

            val lp = child.layoutParams as? LayoutParams ?: continue
            if (lp.placement == LayoutParams.PLACEMENT_RIGHT) {
                secondLineHeight = Math.max(
                    secondLineHeight,
                    (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                )
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER) {
                secondLineHeight = Math.max(
                    secondLineHeight,
                    (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                )
            }
            else if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                secondLineHeight = Math.max(
                    secondLineHeight,
                    (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                )
                val withMarginWithCurrent =
                    child.measuredWidth + lp.leftMargin + lp.rightMargin
                flexibleCenterChildWidth = Math.min(offsetRightX, withMarginWithCurrent)
            }
            else {
                firstLineHeight =
                    Math.max(
                        firstLineHeight,
                        (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                    )
            }
        }
    }

    /**
     * The left group itself wraps. Left children are walked in order, and each one advances
     * currentXPosition by its margin-inclusive width plus horizontalSpace. The first child whose
     * running end is not below specWidth - paddingRight, and every later left child, goes to the
     * second row with center and right. Example: specWidth 300, no padding, space 10, three left
     * children of 120 each: 130 and 260 fit, 390 does not, so the second row gets 1 left child of
     * width 120.
     */
    private fun measureHeightOnMultiLineChangeInLeft(specWidth: Int) {
        var occurredFirstLineBreak = false
        var currentXPosition = paddingLeft
        secondLineLeftChildrenWidth = 0
        secondLineLeftChildCount = 0

        firstLineHeight = 0
        secondLineHeight = 0

        // Holds the margin-inclusive width of the last flexible child visited. It is only clamped
        // after the loop, once the second-row left totals it depends on are known.
        var maxInlineRemain = 0

        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child == null || child.visibility == View.GONE) {
                continue
            }

            val lp = child.layoutParams as? LayoutParams ?: continue
            if (lp.placement == LayoutParams.PLACEMENT_RIGHT) {
                secondLineHeight = Math.max(
                    secondLineHeight,
                    (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                )
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER) {
                secondLineHeight = Math.max(
                    secondLineHeight,
                    (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                )
            }
            else if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                secondLineHeight = Math.max(
                    secondLineHeight,
                    (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                )
                maxInlineRemain = lp.leftMargin + child.measuredWidth + lp.rightMargin
            }
            else {
                // After the first break, no later left child returns to the first row, even a
                // narrower one.
                if (!occurredFirstLineBreak) {
                    currentXPosition += (lp.leftMargin + child.measuredWidth + lp.rightMargin) + horizontalSpace
                    if (currentXPosition < specWidth - paddingRight) {
                        firstLineHeight =
                            Math.max(
                                firstLineHeight,
                                (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                            )
                    } else {
                        occurredFirstLineBreak = true
                        secondLineLeftChildCount++
                        secondLineLeftChildrenWidth +=
                            lp.leftMargin + child.measuredWidth + lp.rightMargin
                        secondLineHeight =
                            Math.max(
                                secondLineHeight,
                                (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                            )
                    }
                } else {
                    secondLineLeftChildCount++
                    secondLineLeftChildrenWidth +=
                        lp.leftMargin + child.measuredWidth + lp.rightMargin
                    secondLineHeight =
                        Math.max(
                            secondLineHeight,
                            (child.measuredHeight + lp.topMargin + lp.bottomMargin)
                        )
                }
            }
        }

        // Center and right children share the second row with the wrapped left children, so the
        // flexible room is measured from the end of those.
        val offsetLeftX =
            paddingLeft +
                    secondLineLeftChildrenWidth +
                    Math.max(0, (secondLineLeftChildCount - 1)) * horizontalSpace
        val offsetRightX =
            specWidth -
                    paddingRight -
                    rightChildrenWidth -
                    Math.max(0, (rightChildCount - 1)) * horizontalSpace -
                    horizontalSpace -
                    offsetLeftX -
                    horizontalSpace -
                    fixedCenterChildrenWidth -
                    Math.max(0, (fixedCenterChildCount - 1)) * horizontalSpace - horizontalSpace
        // Example: specWidth 300, no padding, one wrapped left child of 120, no right or fixed
        // center children, space 10 gives 300 - 10 - 120 - 10 - 10 = 150. A 200-wide flexible
        // child is clamped to 150.
        flexibleCenterChildWidth = Math.min(offsetRightX, maxInlineRemain)
    }

    /**
     * The fit test uses strict less-than, so an exact fit goes to two rows. Example:
     * singleLineWidth 302 against specWidth 302 takes the two-row branch.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureWidthOfEachAlignment(widthMeasureSpec, heightMeasureSpec)

        // The width requested is always the spec size, so the view fills the width offered. Under
        // UNSPECIFIED, resolveSizeAndState returns that size as is.
        val specWidth = MeasureSpec.getSize(widthMeasureSpec)
        val singleLineWidth = measureVirtualWidthOnSingleLine()

        if (singleLineWidth < specWidth) {
            lineCount = 1

            measureHeightOnSingleLine(specWidth)

            setMeasuredDimension(
                View.resolveSizeAndState(specWidth, widthMeasureSpec, childState),
                View.resolveSizeAndState(firstLineHeight, heightMeasureSpec, childState.shl(16))
            )
        } else {
            lineCount = 2

            // First-row width if only the right group moves down: left and center with gaps
            // between them plus horizontal padding.
            val lineInCenterAndRightWidth =
                leftChildrenWidth +
                        centerChildrenWidth +
                        Math.max(0, (leftChildCount + centerChildCount - 1)) * horizontalSpace +
                        paddingLeft +
                        paddingRight

            // First-row width if center and right both move down: the left group alone.
            val lineInLeftWidth =
                leftChildrenWidth +
                        Math.max(0, (leftChildCount - 1)) * horizontalSpace +
                        paddingLeft +
                        paddingRight

            // The checks run from the break that moves the fewest children to the one that moves
            // the most. They try dropping only the right group, then center and right, and finally
            // wrapping inside the left group.
            if (lineInCenterAndRightWidth < specWidth) {
                lineChangePosition = LineChangePosition.BETWEEN_CENTER_AND_RIGHT
                measureHeightOnMultiLineChangedBetweenCenterAndRight(specWidth)
            } else if (lineInLeftWidth < specWidth) {
                lineChangePosition = LineChangePosition.BETWEEN_LEFT_AND_CENTER
                measureHeightOnMultiLineChangedBetweenLeftAndCenter(specWidth)
            } else {
                lineChangePosition = LineChangePosition.IN_LEFT_CHILDREN
                measureHeightOnMultiLineChangeInLeft(specWidth)
            }

            // Two rows: both line heights, the vertical gap and vertical padding, but never less
            // than suggestedMinimumHeight.
            val totalHeight =
                Math.max(
                    firstLineHeight + verticalSpace + secondLineHeight + paddingTop + paddingBottom,
                    suggestedMinimumHeight
                )
            setMeasuredDimension(
                View.resolveSizeAndState(specWidth, widthMeasureSpec, childState),
                View.resolveSizeAndState(totalHeight, heightMeasureSpec, childState.shl(16))
            )
        }
    }

    /**
     * Placement relies entirely on lineCount, lineChangePosition and the totals left by the most
     * recent onMeasure.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (lineCount > 1) {
            layoutMultiLine(l, r)
        } else {
            layoutSingleLine(l, r)
        }
        onLaidOutListener?.onLaidOut()
    }

    /**
     * Center placement: the center group is centered on the view's midpoint unless it would come
     * within horizontalSpace of the left group's end or the right group's start. In that case it
     * is centered in the gap between them. Example: width 400, left end 100, right start 340,
     * center width 80, space 10 gives a start of 200 - 40 = 160; a center width of 300 instead
     * gives (340 - 100) / 2 + 100 - 150 = 70. Integer division truncates.
     */
    private fun layoutSingleLine(l: Int, r: Int) {
        val width = r - l
        val offsetTopY = paddingTop

        var offsetLeftX = paddingLeft + leftChildrenWidth +
                Math.max(0, (leftChildCount - 1)) * horizontalSpace
        // Start of the right group; right children are placed rightwards from here, each after a
        // horizontalSpace except the first.
        var offsetRightX = width - paddingRight -
                rightChildrenWidth -
                Math.max(0, (rightChildCount - 1)) * horizontalSpace
        var offsetCenterX = width / 2
        if ((offsetCenterX - (centerChildrenWidth / 2)) < (offsetLeftX + horizontalSpace) ||
            (offsetCenterX + (centerChildrenWidth / 2)) > (offsetRightX - horizontalSpace)
        ) {
            offsetCenterX = (offsetRightX - offsetLeftX) / 2 + offsetLeftX
        }
        // The center coordinate turns into the left edge where the first center child begins.
        offsetCenterX -= (centerChildrenWidth / 2)

        var rightChildIndex = 0
        var centerChildIndex = 0
        var leftChildIndex = 0

        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }

            val lp = child.layoutParams as? LayoutParams ?: continue
            if (lp.placement == LayoutParams.PLACEMENT_RIGHT) {
                if (rightChildIndex > 0) {
                    offsetRightX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetRightX,
                    lp.topMargin + offsetTopY,
                    lp.leftMargin + offsetRightX + child.measuredWidth,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetRightX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                rightChildIndex++
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER) {
                if (centerChildIndex > 0) {
                    offsetCenterX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetCenterX,
                    lp.topMargin + offsetTopY,
                    lp.leftMargin + offsetCenterX + child.measuredWidth,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetCenterX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                centerChildIndex++
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                if (centerChildIndex > 0) {
                    offsetCenterX += horizontalSpace
                }

                // Laid out at flexibleCenterChildWidth less its margins rather than at its measured
                // width; the child is not re-measured at that width.
                child.layout(
                    lp.leftMargin + offsetCenterX,
                    lp.topMargin + offsetTopY,
                    offsetCenterX + flexibleCenterChildWidth - lp.rightMargin,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                // flexibleCenterChildWidth already includes the child's margins, so advancing by
                // it alone keeps the next center child clear of them.
                offsetCenterX += flexibleCenterChildWidth

                centerChildIndex++
            } else {
                if (leftChildIndex > 0) {
                    offsetLeftX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetLeftX,
                    lp.topMargin + offsetTopY,
                    lp.leftMargin + offsetLeftX + child.measuredWidth,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetLeftX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                leftChildIndex++
            }
        }
    }

    /**
     * Two rows with the left group wrapped. Center and right children go on the second row at
     * paddingTop + firstLineHeight + verticalSpace, and centering is checked against the end of
     * the wrapped left children. Left children use their own running x, nextLineAccessLeft,
     * starting at paddingLeft, and apply the same break test as
     * measureHeightOnMultiLineChangeInLeft so both passes split them identically.
     */
    private fun layoutMultiLineChangedInLeftChildren(l: Int, r: Int) {
        val width = r - l
        var offsetTopY = paddingTop

        var offsetLeftX = paddingLeft + secondLineLeftChildrenWidth +
                Math.max(0, (secondLineLeftChildCount - 1)) * horizontalSpace
        var offsetRightX = width - paddingRight -
                rightChildrenWidth -
                Math.max(0, (rightChildCount - 1)) * horizontalSpace

        var offsetCenterX = width / 2
        if ((offsetCenterX - (centerChildrenWidth / 2)) < (offsetLeftX + horizontalSpace) ||
            (offsetCenterX + (centerChildrenWidth / 2)) > (offsetRightX - horizontalSpace)
        ) {
            offsetCenterX = (offsetRightX - offsetLeftX) / 2 + offsetLeftX
        }
        offsetCenterX -= (centerChildrenWidth / 2)

        var rightChildIndex = 0
        var centerChildIndex = 0
        var leftChildIndex = 0
        var occurredFirstLineBreak = false

        var nextLineAccessLeft = paddingLeft

        // From here offsetTopY is the second row's top; first-row left children use paddingTop
        // directly.
        offsetTopY = firstLineHeight + offsetTopY
        offsetTopY += verticalSpace

        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }

            val lp = child.layoutParams as? LayoutParams ?: continue

            if (lp.placement == LayoutParams.PLACEMENT_RIGHT) {
                if (rightChildIndex > 0) {
                    offsetRightX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetRightX,
                    lp.topMargin + offsetTopY,
                    lp.leftMargin + offsetRightX + child.measuredWidth,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetRightX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                rightChildIndex++
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER) {
                if (centerChildIndex > 0) {
                    offsetCenterX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetCenterX,
                    lp.topMargin + offsetTopY,
                    lp.leftMargin + offsetCenterX + child.measuredWidth,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetCenterX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                centerChildIndex++
            }
            else if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                if (centerChildIndex > 0) {
                    offsetCenterX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetCenterX,
                    lp.topMargin + offsetTopY,
                    offsetCenterX + flexibleCenterChildWidth - lp.rightMargin,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetCenterX += flexibleCenterChildWidth

                centerChildIndex++
            }
            else {
                if (leftChildIndex > 0) {
                    nextLineAccessLeft += horizontalSpace
                }

                // 一行目に収まらなくなった子から後はすべて二行目に配置する
                val yPosition: Int
                val thisLinePosition = lp.leftMargin + nextLineAccessLeft +
                        child.measuredWidth + lp.rightMargin
                // Running end plus horizontalSpace must stay below width - paddingRight, matching
                // the test in measure.
                if (thisLinePosition + horizontalSpace < width - paddingRight && !occurredFirstLineBreak) {
                    yPosition = paddingTop
                } else if (!occurredFirstLineBreak) {
                    occurredFirstLineBreak = true
                    yPosition = offsetTopY
                    // With center children on the second row, wrapped left children restart at
                    // paddingLeft. Otherwise they are pushed right to end just before the right
                    // group.
                    if (centerChildCount > 0) {
                        nextLineAccessLeft = paddingLeft
                    }
                    else {
                        // Uses offsetRightX as it stands when the break occurs, which depends on
                        // how many right children came earlier in child order. Example: width 300,
                        // no padding, no right children, one wrapped child of 120 gives 300 - 0 -
                        // 120 = 180, flush with the right edge.
                        nextLineAccessLeft = (
                                offsetRightX - (if (offsetRightX < (width - paddingRight)) horizontalSpace else 0) -
                                (secondLineLeftChildrenWidth +
                                        Math.max(0, (secondLineLeftChildCount - 1)) * horizontalSpace)
                        )
                    }
                } else {
                    yPosition = offsetTopY
                }

                child.layout(
                    lp.leftMargin + nextLineAccessLeft,
                    lp.topMargin + yPosition,
                    lp.leftMargin + nextLineAccessLeft + child.measuredWidth,
                    lp.topMargin + yPosition + child.measuredHeight
                )
                nextLineAccessLeft += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)
                leftChildIndex++
            }
        }
    }

    /**
     * Left group alone on the first row, packed from paddingLeft. Center and right share the
     * second row. Centering only checks the right group because no left children share that row,
     * and the fallback centers between paddingLeft and the right group's start.
     */
    private fun layoutMultiLineChangedBetweenLeftAndCenter(l: Int, r: Int) {
        val width = r - l
        val offsetTopY = paddingTop

        var offsetLeftX = paddingLeft
        var offsetRightX = width - paddingRight -
                rightChildrenWidth -
                Math.max(0, (rightChildCount - 1)) * horizontalSpace
        var offsetCenterX = width / 2
        if ((offsetCenterX + (centerChildrenWidth / 2)) > (offsetRightX - horizontalSpace)
        ) {
            offsetCenterX = (offsetRightX - offsetLeftX) / 2 + offsetLeftX
        }
        offsetCenterX -= (centerChildrenWidth / 2)

        var rightChildIndex = 0
        var centerChildIndex = 0
        var leftChildIndex = 0

        // Second-row top is paddingTop + firstLineHeight + verticalSpace. Center, flexible and
        // right children use it.
        var offsetSecondLineTopY = firstLineHeight + offsetTopY
        offsetSecondLineTopY += verticalSpace

        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }

            val lp = child.layoutParams as? LayoutParams ?: continue
            if (lp.placement == LayoutParams.PLACEMENT_RIGHT) {
                if (rightChildIndex > 0) {
                    offsetRightX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetRightX,
                    lp.topMargin + offsetSecondLineTopY,
                    lp.leftMargin + offsetRightX + child.measuredWidth,
                    lp.topMargin + offsetSecondLineTopY + child.measuredHeight
                )
                offsetRightX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                rightChildIndex++
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER) {
                if (centerChildIndex > 0) {
                    offsetCenterX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetCenterX,
                    lp.topMargin + offsetSecondLineTopY,
                    lp.leftMargin + offsetCenterX + child.measuredWidth,
                    lp.topMargin + offsetSecondLineTopY + child.measuredHeight
                )
                offsetCenterX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                centerChildIndex++
            }
            else if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                if (centerChildIndex > 0) {
                    offsetCenterX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetCenterX,
                    lp.topMargin + offsetSecondLineTopY,
                    offsetCenterX + flexibleCenterChildWidth - lp.rightMargin,
                    lp.topMargin + offsetSecondLineTopY + child.measuredHeight
                )
                offsetCenterX += flexibleCenterChildWidth

                centerChildIndex++
            }
            else {
                if (leftChildIndex > 0) {
                    offsetLeftX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetLeftX,
                    lp.topMargin + offsetTopY,
                    lp.leftMargin + offsetLeftX + child.measuredWidth,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetLeftX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                leftChildIndex++
            }
        }
    }

    /**
     * Right group alone on the second row; center shares the first row with the left group.
     * Centering only checks the left group's end, and the fallback centers between that end and
     * width - paddingRight. Example: width 400, left end 200, center width 120, space 10: 200 - 60
     * = 140 < 210, so the center becomes (400 - 200) / 2 + 200 = 300 and the start 240.
     */
    private fun layoutMultiLineChangedBetweenCenterAndRight(l: Int, r: Int) {
        val width = r - l
        val offsetTopY = paddingTop

        var offsetLeftX = paddingLeft + leftChildrenWidth +
                Math.max(0, (leftChildCount - 1)) * horizontalSpace
        var offsetRightX = width - paddingRight -
                rightChildrenWidth -
                Math.max(0, (rightChildCount - 1)) * horizontalSpace
        var offsetCenterX = width / 2
        if ((offsetCenterX - (centerChildrenWidth / 2)) < (offsetLeftX + horizontalSpace))
        {
            offsetCenterX = (width - paddingRight - offsetLeftX) / 2 + offsetLeftX
        }
        offsetCenterX -= (centerChildrenWidth / 2)

        var rightChildIndex = 0
        var centerChildIndex = 0
        var leftChildIndex = 0

        var offsetSecondLineTopY = firstLineHeight + offsetTopY
        offsetSecondLineTopY += verticalSpace

        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }

            val lp = child.layoutParams as? LayoutParams ?: continue
            if (lp.placement == LayoutParams.PLACEMENT_RIGHT) {
                if (rightChildIndex > 0) {
                    offsetRightX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetRightX,
                    lp.topMargin + offsetSecondLineTopY,
                    lp.leftMargin + offsetRightX + child.measuredWidth,
                    lp.topMargin + offsetSecondLineTopY + child.measuredHeight
                )
                offsetRightX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                rightChildIndex++
            } else if (lp.placement == LayoutParams.PLACEMENT_CENTER) {
                if (centerChildIndex > 0) {
                    offsetCenterX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetCenterX,
                    lp.topMargin + offsetTopY,
                    lp.leftMargin + offsetCenterX + child.measuredWidth,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetCenterX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                centerChildIndex++
            }
            else if (lp.placement == LayoutParams.PLACEMENT_CENTER_FLEXIBLE) {
                if (centerChildIndex > 0) {
                    offsetCenterX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetCenterX,
                    lp.topMargin + offsetTopY,
                    offsetCenterX + flexibleCenterChildWidth - lp.rightMargin,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetCenterX += flexibleCenterChildWidth

                centerChildIndex++
            }
            else {
                if (leftChildIndex > 0) {
                    offsetLeftX += horizontalSpace
                }

                child.layout(
                    lp.leftMargin + offsetLeftX,
                    lp.topMargin + offsetTopY,
                    lp.leftMargin + offsetLeftX + child.measuredWidth,
                    lp.topMargin + offsetTopY + child.measuredHeight
                )
                offsetLeftX += (child.measuredWidth + lp.leftMargin +
                        lp.rightMargin)

                leftChildIndex++
            }
        }
    }

    /**
     * The else branch serves BETWEEN_CENTER_AND_RIGHT and also NO_CHANGE, the value left when no
     * two-row measure has run yet.
     */
    private fun layoutMultiLine(l: Int, r: Int) {
        when (lineChangePosition) {
            LineChangePosition.IN_LEFT_CHILDREN -> layoutMultiLineChangedInLeftChildren(l, r)
            LineChangePosition.BETWEEN_LEFT_AND_CENTER -> layoutMultiLineChangedBetweenLeftAndCenter(
                l,
                r
            )
            else -> layoutMultiLineChangedBetweenCenterAndRight(
                l,
                r
            )
        }
    }

    /**
     * Children added without params get WRAP_CONTENT in both directions and the default left
     * placement.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams? {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Params from XML read placement and certified_width through the LayoutParams attribute
     * constructor.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams? {
        return LayoutParams(context, attrs)
    }

    /**
     * In the true branch p is smart-cast, so the MarginLayoutParams constructor runs and margins
     * are copied; otherwise only width and height carry over.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? {
        return if (p is ViewGroup.MarginLayoutParams) LayoutParams(p) else LayoutParams(p)
    }

    /**
     * When this returns false, ViewGroup converts the params through generateLayoutParams(p)
     * before adding the child, so measure and layout normally see this class.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return (p is LayoutParams)
    }

    /**
     * placement takes any int. Values other than the right, center and flexible-center constants
     * fall into the else branches and are handled as left.
     */
    class LayoutParams : ViewGroup.MarginLayoutParams {
        var placement: Int = PLACEMENT_LEFT
        /**
         * Upper bound in pixels on a flexible center child's width, margins excluded, used only in
         * the one-row fit test.
         */
        var certified_width: Int = 0

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            val typedArray = c.obtainStyledAttributes(
                attrs,
                R.styleable.WrapLayout_Layout
            )
            // Placement is read from index 1 of the WrapLayout_Layout styleable and
            // certified_width from index 0, defaulting to left and 0.
            placement = typedArray.getInt(
                1,
                PLACEMENT_LEFT
            )
            certified_width =
                typedArray.getDimensionPixelSize(0, 0)
            typedArray.recycle()
        }

        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams?) : super(source)
        constructor(source: ViewGroup.MarginLayoutParams?) : super(source)

        /**
         * The constants other than PLACEMENT_LEFT have private setters, so outside code can read
         * them but not change them.
         */
        companion object {
            val PLACEMENT_LEFT: Int = 0
            var PLACEMENT_RIGHT: Int = 1
                private set
            var PLACEMENT_CENTER: Int = 2
                private set
            var PLACEMENT_CENTER_FLEXIBLE: Int = 3
                private set
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    fun setOnLaidOutListener(listener:OnLaidOutListener) {
        onLaidOutListener = listener
    }

    interface OnLaidOutListener {
        fun onLaidOut()
    }
}
