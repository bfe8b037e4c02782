/*
 * Computes where clips sit on the desktop: it places an added clip centered over another clip or
 * to its right, derives right-side and bottom-side positions from a center point, and pushes
 * existing clips right when a newly placed clip overlaps them. Every size is first mapped from
 * content size to view size through DesktopMetrics. avoidDesktopPosition reads the added clip's
 * current left and top, so that clip must already be positioned, for example by
 * setDesktopPositionOnRight.
 */
package tv.dratenix.loilonote.desktop

import android.graphics.PointF
import android.graphics.RectF

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.series.NodeUtils

object ClipLayoutUtils {

    /**
     * Centers adding on current. For example, current at left 100 with view width 200 and adding
     * width 100 gives left 100 + 100 - 50 = 150; top is found the same way.
     */
    fun setDesktopPositionOnOver(metrics: DesktopMetrics, current: Clip, adding: Clip) {
        val currentSize = metrics.getClipViewSize(current.contentWidth, current.contentHeight)
        val addingSize = metrics.getClipViewSize(adding.contentWidth, adding.contentHeight)
        adding.setClipLeftTop(
            current.clipLeft + currentSize.x * 0.5f - addingSize.x * 0.5f,
            current.clipTop + currentSize.y * 0.5f - addingSize.y * 0.5f
        )
    }

    /**
     * Vertically centers adding on current, with a gap of clipSpaceH after current's right edge,
     * widened by groupGripWidth when a grip is reserved or adding already has one.
     */
    fun setDesktopPositionOnRight(metrics: DesktopMetrics, current: Clip, adding: Clip, reserveGroupGrip: Boolean = false) {
        val currentSize = metrics.getClipViewSize(current.contentWidth, current.contentHeight)
        val addingSize = metrics.getClipViewSize(adding.contentWidth, adding.contentHeight)

        // This value is current's right edge, not a center.
        val currentCenterLeft = current.clipLeft + currentSize.x
        val newClipLeft = if (reserveGroupGrip || NodeUtils.hasGroupGrip(adding)) {
            currentCenterLeft + metrics.clipSpaceH + metrics.groupGripWidth
        } else {
            currentCenterLeft + metrics.clipSpaceH
        }
        adding.setClipLeftTop(newClipLeft, current.clipTop + currentSize.y * 0.5f - addingSize.y * 0.5f)
    }

    fun avoidDesktopPosition(metrics: DesktopMetrics, current: Clip, adding: Clip) {
        val addingSize = metrics.getClipViewSize(adding.contentWidth, adding.contentHeight)

        // gIndex is matched against positions in groups, the group tops listed from the first node
        // onward.
        val gIndex = NodeUtils.getGroupIndex(current)
        val groups = NodeUtils.getTop(current).enumerateUntilEnd().filter { NodeUtils.isTopOfGroup(it) }
        // Collect clips whose bounds (including group grip) overlap the area of the added clip.
        val collidingClips = ArrayList<Clip>()
        for (group in groups) {
            for (clip in group.enumerateUntilEndOfGroup()) {
                if (clip == adding) continue
                val r = metrics.getClipViewBounds(clip.clipLeft, clip.clipTop, clip.contentWidth, clip.contentHeight)
                // Adding the grip to the clip's rectangle means a grip that overlaps the added
                // clip also counts as a collision.
                if (NodeUtils.hasGroupGrip(clip)) {
                    val g = metrics.getGroupGripBounds(r.left, r.top, r.height())
                    r.union(g)
                }
                // RectF.intersect returns true on overlap and also shrinks r to the overlap; r is
                // not used afterwards.
                val intersect = r.intersect(
                    adding.clipLeft, adding.clipTop, adding.clipLeft + addingSize.x, adding.clipTop + addingSize.y
                )
                if (intersect) {
                    collidingClips += clip
                }
            }
        }

        // When nothing overlaps, no clip moves.
        if (collidingClips.size <= 0) return

        // The shift is spacing plus the added clip's width, plus its grip. For example, clipSpaceH
        // 20, width 200 and grip 10 give 230.
        var offsetX = metrics.clipSpaceH + addingSize.x
        if (NodeUtils.hasGroupGrip(adding)) {
            offsetX += metrics.groupGripWidth
        }
        // These bounds leave out group grips, unlike the collision test above.
        val addingBoundCol = ArrayList<RectF>(collidingClips.size)
        for (clip in collidingClips) {
            val r = metrics.getClipViewBounds(clip.clipLeft, clip.clipTop, clip.contentWidth, clip.contentHeight)
            addingBoundCol.add(r)
        }
        // Shift clips that lie right of or level with a colliding clip; other groups move as a whole.
        groups.forEachIndexed { groupIndex, group ->
            if (groupIndex == gIndex) {
                for (clip in group.enumerateUntilEndOfGroup()) {
                    if (clip == adding) continue
                    val r = metrics.getClipViewBounds(clip.clipLeft, clip.clipTop, clip.contentWidth, clip.contentHeight)
                    // A clip in the same group moves if it overlaps some colliding clip vertically
                    // and its right edge lies past that clip's left edge; a non-empty colliding
                    // clip always meets this test itself.
                    if (addingBoundCol.any { it.left < r.right && it.top < r.bottom && r.top < it.bottom }) {
                        clip.clipLeft = clip.clipLeft + offsetX
                    }
                }
            } else {
                // Another group moves as a whole if any member collides or meets the same test, so
                // its internal layout is kept.
                if (group.enumerateUntilEndOfGroup().any {
                        if (it == adding) false
                        else if (it in collidingClips) true
                        else {
                            val r = metrics.getClipViewBounds(it.clipLeft, it.clipTop, it.contentWidth, it.contentHeight)
                            addingBoundCol.any { r2 -> r2.left < r.right && r2.top < r.bottom && r.top < r2.bottom }
                        }
                    }) {
                    for (clip in group.enumerateUntilEndOfGroup()) {
                        clip.clipLeft = clip.clipLeft + offsetX
                    }
                }
            }
        }
    }

    fun getRightSidePosition(metrics: DesktopMetrics, fromCenterX: Float, fromCenterY: Float, toClipSize: PointF, dest: PointF) {
        // Puts the target's center at fromCenterX + defaultClipWidth + clipSpaceH, then subtracts
        // half the target width to get its left edge.
        dest.x = fromCenterX + metrics.defaultClipWidth + metrics.clipSpaceH - toClipSize.x * 0.5f
        dest.y = fromCenterY - toClipSize.y * 0.5f
    }

    /**
     * Same as the overload above, but returns a newly allocated point.
     */
    fun getRightSidePosition(metrics: DesktopMetrics, fromCenterX: Float, fromCenterY: Float, toClipSize: PointF): PointF {
        val dest = PointF()
        getRightSidePosition(metrics, fromCenterX, fromCenterY, toClipSize, dest)
        return dest
    }

    fun getBottomSidePosition(metrics: DesktopMetrics, fromRowCenterX: Float, fromRowBottom: Float, toClipSize: PointF, dest: PointF) {
        dest.x = fromRowCenterX - toClipSize.x * 0.5f
        // Puts the target's center half a default clip height plus clipSpaceV below the row
        // bottom, then converts that center to a top edge.
        dest.y = fromRowBottom + metrics.defaultClipHeight * 0.5f + metrics.clipSpaceV - toClipSize.y * 0.5f
    }

    /**
     * Same as the overload above, but returns a newly allocated point.
     */
    fun getBottomSidePosition(metrics: DesktopMetrics, fromRowCenterX: Float, fromRowBottom: Float, toClipSize: PointF): PointF {
        val dest = PointF()
        getBottomSidePosition(metrics, fromRowCenterX, fromRowBottom, toClipSize, dest)
        return dest
    }

}
