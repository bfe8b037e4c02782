/*
 * Lays out a login wizard from three kinds of children, tagged by the childType of this class's
 * own LayoutParams: a navigation band at the top, content below it, and a login button centered
 * horizontally over the top of the content area. onMeasure measures the navigation first, then
 * measures content and button in the height left below it. onLayout places the children, marks the
 * view as laid out and then calls applySlide. applySlide moves the navigation and button down by
 * slideRatio times a distance derived from the measured heights, and fades the button in. Setting
 * slideRatio before the first layout only stores the value until onLayout applies it.
 */
package tv.dratenix.loilonote.quicklogin

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.utils.Math2D

/**
 * Loilonote クイックログインのウィザードを管理する ViewGroup
 */
class QuickLoginWizardLayout : ViewGroup {

    /**
     * False until onLayout has run and again after detaching; applySlide does nothing while it is
     * false, so no translation is computed from an unmeasured height.
     */
    private var isPreLaidOut = false

    /**
     * ログインボタンの高さ
     */
    var loginButtonHeight = 0

    /**
     * コンテンツの高さ
     */
    var contentHeight = 0

    /**
     * ナビゲーション部の高さ
     */
    var navigationHeight = 0

    /**
     * ログインボタンのスライド割合
     */
    var slideRatio = 0f

        set(value) {
            // The value is stored even when applySlide returns early, so a ratio set before layout
            // still takes effect at the end of onLayout.
            field = value
            applySlide()
        }

    /**
     * ログインボタンスライド割合の指定を反映させる
     */
    fun applySlide() {
        if (!isPreLaidOut) return

        // This local shadows the contentHeight field. It is the downward move that puts the top of
        // the navigation-plus-button block at height/2 - (navigationHeight + loginButtonHeight)/2.
        // For example, with height 1000, navigation 200, button 100 and paddingTop 0, it is 500 -
        // 150 = 350, and a slideRatio of 0.5 gives a translation of 175.
        val contentHeight = (height * 0.5f - (navigationHeight + loginButtonHeight) * 0.5f) - paddingTop

        val translation = contentHeight * slideRatio

        for (childIndex in (0 until childCount)) {
            val child = getChildAt(childIndex)

            if (child.visibility == View.GONE) {
                continue
            }

            val p = child.layoutParams as LayoutParams

            // Content children are not moved; only navigation and button follow the slide.
            when (p.childType) {
                // ナビゲーション部は垂直位置を変えてスライドを表現
                LayoutParams.CHILD_TYPE_NAVIGATION -> {
                    child.translationY = translation
                }
                // ログインボタンは垂直位置を変えてスライドを表現し、透明度を変化させる
                LayoutParams.CHILD_TYPE_LOGIN_BUTTON -> {
                    // スライド割合がほぼ 0 の場合、非表示とする
                    child.visibility = if (Math2D.isAlmostZero(slideRatio)) View.INVISIBLE else View.VISIBLE
                    // スライドを表現
                    child.translationY = translation
                    // ログインボタンに対して、スライド割合に応じて透明度をかける
                    child.alpha = slideRatio
                }
            }
        }
    }

    /*
     * コンストラクタ
     */
    constructor(context: Context?) : super(context)

    /*
     * コンストラクタ
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /*
     * コンストラクタ
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /*
     * コンストラクタ
     */
    @TargetApi(21)
    @Suppress("unused")
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int):
            super(context, attrs, defStyleAttr, defStyleRes)

    @SuppressLint("NewApi")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The three passes below share maxWidth and childState. Navigation must be measured first
        // because its height shrinks the height spec given to content and button.
        val count = childCount
        var maxWidth = 0
        var maxHeight = 0
        var childState = 0

        /*
         * ナビゲーション領域の測定
         */
        navigationHeight = 0

        for (childIndex in (0 until count)) {
            val child = getChildAt(childIndex)

            if (child.visibility == GONE) {
                continue
            }

            val lp = child.layoutParams as LayoutParams

            if (lp.childType == LayoutParams.CHILD_TYPE_NAVIGATION) {
                this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                maxWidth = Math.max(maxWidth, child.measuredWidth + lp.leftMargin + lp.rightMargin)
                navigationHeight = Math.max(navigationHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
                childState = ViewGroup.combineMeasuredStates(childState, child.measuredState)
            }
        }

        /*
         * コンテンツ領域の測定
         */
        val size = MeasureSpec.getSize(heightMeasureSpec)
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // With AT_MOST or EXACTLY, the navigation height is taken off the available height and
        // floored at 0: size 800 and navigation 120 give 680 in the same mode. UNSPECIFIED passes
        // the parent spec through unchanged.
        val contentHeightSpec: Int = when(mode) {
            MeasureSpec.AT_MOST, MeasureSpec.EXACTLY -> MeasureSpec.makeMeasureSpec(Math.max(0, size - navigationHeight), mode)
            else -> heightMeasureSpec
        }

        // Reset so the max below reflects only this pass.
        contentHeight = 0

        for (childIndex in (0 until count)) {
            val child = getChildAt(childIndex)

            if (child.visibility == GONE) {
                continue
            }

            val lp = child.layoutParams as LayoutParams

            if (lp.childType == LayoutParams.CHILD_TYPE_CONTENT) {
                this.measureChildWithMargins(child, widthMeasureSpec, 0, contentHeightSpec, 0)
                maxWidth = Math.max(maxWidth, child.measuredWidth + lp.leftMargin + lp.rightMargin)
                contentHeight = Math.max(contentHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
                childState = ViewGroup.combineMeasuredStates(childState, child.measuredState)
            }
        }

        /*
         * ログインボタンの測定
         */
        for (childIndex in (0 until count)) {
            val child = getChildAt(childIndex)

            if (child.visibility == GONE) {
                continue
            }

            val lp = child.layoutParams as LayoutParams

            if (lp.childType == LayoutParams.CHILD_TYPE_LOGIN_BUTTON) {
                // The button gets the same reduced height spec as the content, because it is
                // placed at the content's top.
                this.measureChildWithMargins(child, widthMeasureSpec, 0, contentHeightSpec, 0)
                maxWidth = Math.max(maxWidth, child.measuredWidth + lp.leftMargin + lp.rightMargin)
                // Only the tallest button plus its margins counts here; applySlide reads this
                // value.
                loginButtonHeight = Math.max(loginButtonHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
                childState = ViewGroup.combineMeasuredStates(childState, child.measuredState)
            }
        }

        /*
         * 自身のサイズ算出
         */
        maxWidth += paddingLeft + paddingRight
        // The button's height is not added because it overlaps the content area.
        maxHeight = navigationHeight + contentHeight + paddingTop + paddingBottom

        maxWidth = Math.max(maxWidth, suggestedMinimumWidth)
        maxHeight = Math.max(maxHeight, suggestedMinimumHeight)

        val widthSizeAndState = ViewGroup.resolveSizeAndState(maxWidth, widthMeasureSpec, childState)
        // Width takes the combined child state as is, while height takes it shifted into the
        // height-state bits, as resolveSizeAndState expects.
        val heightSizeAndState = ViewGroup.resolveSizeAndState(maxHeight, heightMeasureSpec, childState shl ViewGroup.MEASURED_HEIGHT_STATE_SHIFT)

        setMeasuredDimension(widthSizeAndState, heightSizeAndState)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val count = childCount

        val parentLeft = paddingLeft
        // Uses this view's own bounds rather than the parameters; the resulting width is the same.
        val parentRight = this.right - this.left - paddingRight

        val parentTop = paddingTop

        for (childIndex in (0 until count)) {
            val child = getChildAt(childIndex)

            if (child.visibility == GONE) {
                continue
            }

            val lp = child.layoutParams as LayoutParams

            val width: Int = child.measuredWidth
            val height: Int = child.measuredHeight

            when (lp.childType) {
                // ナビゲーション領域は横方向中央寄せ、縦方向は中央
                LayoutParams.CHILD_TYPE_NAVIGATION -> {
                    // Centered in the padded width, then nudged by the margin difference: width
                    // 400, child 100 and no margins give x = 150.
                    val x = parentLeft + ((parentRight - parentLeft - width) / 2) + lp.leftMargin - lp.rightMargin
                    // Centered vertically inside the band of navigationHeight measured in
                    // onMeasure.
                    val y = parentTop + ((navigationHeight - height) / 2) + lp.topMargin - lp.bottomMargin

                    child.layout(x, y, x + width, y + height)
                }
                // コンテンツは横方向インデントなし、縦方向はナビゲーション領域の下
                LayoutParams.CHILD_TYPE_CONTENT -> {
                    val x = parentLeft + lp.leftMargin
                    val y = parentTop + navigationHeight + lp.topMargin

                    child.layout(x, y, x + width, y + height)
                }
                // ログインボタンは横方向中央寄せ、縦方向はコンテンツと同じ位置
                LayoutParams.CHILD_TYPE_LOGIN_BUTTON -> {
                    val x = parentLeft + ((parentRight - parentLeft - width) / 2) + lp.leftMargin - lp.rightMargin
                    // Same top as the content, so before any slide the button sits at the top of
                    // the content area.
                    val y = parentTop + navigationHeight + lp.topMargin

                    child.layout(x, y, x + width, y + height)
                }
            }
        }

        // Set only after every child has bounds, so applySlide can now use the new height and the
        // measured band heights.
        isPreLaidOut = true

        applySlide()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // After reattaching, the slide is not applied again until a fresh layout pass.
        isPreLaidOut = false
    }

    override fun generateDefaultLayoutParams(): LayoutParams? {
        // Both dimensions are MATCH_PARENT, and childType stays 0, so a child added without params
        // is treated as content.
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams? {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? {
        // In the first branch p is smart-cast, so the MarginLayoutParams constructor is chosen and
        // the margins are kept; other params fall back to the plain constructor with zero margins.
        return if (p is ViewGroup.MarginLayoutParams) LayoutParams(p) else LayoutParams(p)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        // Only this class's LayoutParams is accepted, so onMeasure and onLayout can cast each
        // child's params without a check.
        return p is LayoutParams
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {

        companion object {
            // コンテンツ要素
            val CHILD_TYPE_CONTENT = 0
            // ナビゲーション部
            val CHILD_TYPE_NAVIGATION = 1
            // ログインボタン
            val CHILD_TYPE_LOGIN_BUTTON = 2
        }

        /**
         * A child whose type is not 0, 1 or 2 matches none of the branches, so it is never
         * measured or placed.
         */
        var childType = 0

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            val a = c.obtainStyledAttributes(attrs, R.styleable.QuickLoginWizardLayout_Layout)
            // Reads the first attribute of the styleable and defaults to content when the
            // attribute is absent; the TypedArray must be recycled afterwards.
            childType = a.getInt(0, CHILD_TYPE_CONTENT)
            a.recycle()
        }

        constructor(width: Int, height: Int) : super(width, height)

        constructor(source: ViewGroup.LayoutParams?) : super(source)

        constructor(source: ViewGroup.MarginLayoutParams?) : super(source)

        /**
         * The cast selects the MarginLayoutParams superclass constructor, so the margins are
         * copied.
         */
        constructor(source: LayoutParams?) : super(source as ViewGroup.MarginLayoutParams?)
    }
}
