/*
 * DesktopMetrics reads desktop dimensions from DesktopDimens once, at construction, and turns them
 * into geometry for clip views: hit-test squares, clip view sizes, bounds and layout params, plus
 * the rectangles and link points of connector rolls, group grips and ports. The sizing methods
 * fall back to the default clip size when content width or height is almost zero. Otherwise they
 * hand the default clip area to Math2D.fitWithinArea. The port methods write into a
 * caller-supplied PointF, and both the in-port and out-port entry points route to the private
 * getClipPortPosition or to getGroupGripPortPosition. All fields are vals, so results depend only
 * on the arguments.
 */
package tv.dratenix.loilonote.desktop

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.view.ViewGroup
import tv.dratenix.loilonote.model.clip.ClipPort
import tv.dratenix.utils.Math2D

class DesktopMetrics(context: Context) {

    /**
     * Half of one hit-test cell, so the square from getHitTestArea is one cell wide; for example,
     * a 40-unit cell gives a radius of 20.
     */
    private val hitTestCellRadius: Float = 0.5f * DesktopDimens.getHitTestCell(context)
    val avoidToolBarWidth: Float = DesktopDimens.getAvoidToolBarWidth(context)
    val avoidStatusBarHeight: Float = DesktopDimens.getAvoidStatusBarHeight(context)

    val defaultClipWidth: Float = DesktopDimens.getDefaultClipWidth(context)
    val defaultClipHeight: Float = DesktopDimens.getDefaultClipHeight(context)
    val clipMoveThreshold: Float = DesktopDimens.getClipMoveThreshold(context)
    val clipMargin: Float = DesktopDimens.getClipMargin(context)

    val groupGripCenterOffsetX: Float = DesktopDimens.getGroupGripCenterOffsetX(context)
    val groupGripRadius: Float = DesktopDimens.getGroupGripRadius(context)
    /**
     * Derived once from the radius and used as both the width and height of getGroupGripBounds.
     */
    val groupGripDiameter: Float = 2f * groupGripRadius
    val groupGripWidth: Float = DesktopDimens.getGroupGripWidth(context)

    val connectorRollOffsetX: Float = DesktopDimens.getConnectorRollOffsetX(context)
    val connectorRollOffsetY: Float = DesktopDimens.getConnectorRollOffsetY(context)
    val connectorRollWidth: Float = DesktopDimens.getConnectorRollWidth(context)
    val connectorRollHeight: Float = DesktopDimens.getConnectorRollHeight(context)

    val underClipOffsetX: Float = DesktopDimens.getUnderClipOffsetX(context)
    val underClipOffsetY: Float = DesktopDimens.getUnderClipOffsetY(context)

    val clipSpaceH: Float = DesktopDimens.getClipSpaceH(context)
    val clipSpaceV: Float = DesktopDimens.getClipSpaceV(context)

    val clipInitialOffsetX: Float = DesktopDimens.getClipInitialOffsetX(context)
    val clipInitialOffsetY: Float = DesktopDimens.getClipInitialOffsetY(context)

    /**
     * Centers the square on the touch point; with radius 20, the point (100, 100) yields RectF(80,
     * 80, 120, 120).
     */
    fun getHitTestArea(x: Float, y: Float): RectF {
        return RectF(x - hitTestCellRadius, y - hitTestCellRadius, x + hitTestCellRadius, y + hitTestCellRadius)
    }

    /**
     * The target area is the product of the default size, so a 200 by 150 default passes 30000
     * whatever the content's scale. Zero or near-zero content skips fitting and returns the
     * default size as is.
     */
    fun getClipViewSize(clipContentWidth: Float, clipContentHeight: Float): PointF {
        val ret: PointF
        if (Math2D.isAlmostZero(clipContentWidth) || Math2D.isAlmostZero(clipContentHeight)) {
            ret = PointF(defaultClipWidth, defaultClipHeight)
        } else {
            ret = Math2D.fitWithinArea(
                defaultClipWidth * defaultClipHeight,
                clipContentWidth,
                clipContentHeight
            )
        }
        return ret
    }

    fun getClipViewBounds(
        clipLeft: Float,
        clipTop: Float,
        clipContentWidth: Float,
        clipContentHeight: Float
    ): RectF {
        val size = getClipViewSize(clipContentWidth, clipContentHeight)
        return RectF(clipLeft, clipTop, clipLeft + size.x, clipTop + size.y)
    }

    /**
     * Does the same work as the allocating overload but writes into the given PointF; the two
     * branches must stay in step with it.
     */
    fun getClipViewSize(clipContentWidth: Float, clipContentHeight: Float, size: PointF) {
        if (Math2D.isAlmostZero(clipContentWidth) || Math2D.isAlmostZero(clipContentHeight)) {
            size.x = defaultClipWidth
            size.y = defaultClipHeight
        } else {
            Math2D.fitWithinArea(
                defaultClipWidth * defaultClipHeight,
                clipContentWidth,
                clipContentHeight,
                size
            )
        }
    }

    /**
     * Math.round converts to whole pixels, so a computed width of 120.5 becomes 121.
     */
    fun createClipLayoutParams(
        clipContentWidth: Float,
        clipContentHeight: Float
    ): ViewGroup.LayoutParams {
        val clipViewSize = getClipViewSize(clipContentWidth, clipContentHeight)
        return ViewGroup.LayoutParams(
            Math.round(clipViewSize.x),
            Math.round(clipViewSize.y)
        )
    }

    /**
     * The roll's right edge sits at the clip's right edge plus connectorRollOffsetX. With clipX 0,
     * width 200, roll width 30 and offset 10, it spans 180 to 210 horizontally.
     */
    fun getConnectorRollBounds(clipX: Float, clipY: Float, clipWidth: Float): RectF {
        val left = clipX + clipWidth - connectorRollWidth + connectorRollOffsetX
        val top = clipY + connectorRollOffsetY
        val right = left + connectorRollWidth
        val bottom = top + connectorRollHeight
        return RectF(left, top, right, bottom)
    }

    /**
     * The grip is a square of one diameter centered at clipX + groupGripCenterOffsetX and at the
     * clip's vertical middle, the same center getGroupGripPortPosition uses.
     */
    fun getGroupGripBounds(clipX: Float, clipY: Float, clipHeight: Float): RectF {
        val left = clipX + groupGripCenterOffsetX - groupGripRadius
        val top = clipY + 0.5f * clipHeight - groupGripRadius
        val right = left + groupGripDiameter
        val bottom = top + groupGripDiameter
        return RectF(left, top, right, bottom)
    }

    /**
     * isFolded is passed as useUnderClip, so only a folded clip moves its RIGHT and BOTTOM
     * out-ports by the under-clip offsets.
     */
    fun getClipOutPortPosition(
        port: ClipPort,
        clipX: Float,
        clipY: Float,
        clipWidth: Float,
        clipHeight: Float,
        isFolded: Boolean,
        dest: PointF
    ) {
        getClipPortPosition(
            port,
            clipX,
            clipY,
            clipWidth,
            clipHeight,
            isFolded,
            dest
        )
    }

    /**
     * In-ports never use the under-clip offsets. A link that crosses groups lands on the group
     * grip instead of the clip edge.
     */
    fun getClipInPortPosition(
        port: ClipPort,
        clipX: Float,
        clipY: Float,
        clipWidth: Float,
        clipHeight: Float,
        asDifferentGroup: Boolean,
        dest: PointF
    ) {
        if (asDifferentGroup) {
            getGroupGripPortPosition(
                port,
                clipX,
                clipY,
                clipHeight,
                dest
            )
        } else {
            getClipPortPosition(
                port,
                clipX,
                clipY,
                clipWidth,
                clipHeight,
                false,
                dest
            )
        }
    }

    /**
     * TOP and BOTTOM sit on the grip circle's top and bottom. Every other port lands on the grip's
     * left edge at the clip's mid-height.
     */
    fun getGroupGripPortPosition(
        port: ClipPort,
        clipX: Float,
        clipY: Float,
        clipHeight: Float,
        dest: PointF
    ) {
        when (port) {
            ClipPort.TOP -> {
                // This uses groupGripCenterOffsetX as the x, the same center getGroupGripBounds
                // uses.
                dest.x = clipX + groupGripCenterOffsetX
                dest.y = clipY + 0.5f * clipHeight - groupGripRadius
            }
            ClipPort.BOTTOM -> {
                dest.x = clipX + groupGripCenterOffsetX
                dest.y = clipY + 0.5f * clipHeight + groupGripRadius
            }
            else -> {
                dest.x = clipX + groupGripCenterOffsetX - groupGripRadius
                dest.y = clipY + 0.5f * clipHeight
            }
        }
    }

    /**
     * Only RIGHT and BOTTOM honor useUnderClip, while TOP and the remaining ports ignore it. For a
     * clip at (0, 0), 200 by 100, RIGHT gives (200, 50), or (208, 58) with under-clip offsets of
     * 8.
     */
    private fun getClipPortPosition(
        port: ClipPort,
        clipX: Float,
        clipY: Float,
        clipWidth: Float,
        clipHeight: Float,
        useUnderClip: Boolean,
        dest: PointF
    ) {
        when (port) {
            ClipPort.TOP -> {
                dest.x = clipX + 0.5f * clipWidth
                dest.y = clipY
            }
            ClipPort.RIGHT -> if (useUnderClip) {
                dest.x = clipX + underClipOffsetX + clipWidth
                dest.y = clipY + underClipOffsetY + 0.5f * clipHeight
            } else {
                dest.x = clipX + clipWidth
                dest.y = clipY + 0.5f * clipHeight
            }
            ClipPort.BOTTOM -> if (useUnderClip) {
                dest.x = clipX + underClipOffsetX + 0.5f * clipWidth
                dest.y = clipY + underClipOffsetY + clipHeight
            } else {
                dest.x = clipX + 0.5f * clipWidth
                dest.y = clipY + clipHeight
            }
            else -> {
                dest.x = clipX
                dest.y = clipY + 0.5f * clipHeight
            }
        }
    }

    /**
     * Returns a new PointF at the clip's top-right corner on each call.
     */
    fun getClipConnectorSourcePoint(clipX: Float, clipY: Float, clipWidth: Float): PointF {
        return PointF(clipX + clipWidth, clipY)
    }
}
