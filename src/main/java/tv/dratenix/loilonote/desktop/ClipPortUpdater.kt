/*
 * Picks which side of each clip a link leaves from and which side it enters on, based on where the
 * two linked clips sit relative to each other. A Ranking turns the direction between two
 * rectangles into three ranked side indices with scores, where lower is better. The updater
 * filters those through disabled sides, a look-ahead at the following link and a distance check
 * between real port positions. Each updatePorts call first evaluates the target ranking, then
 * writes the outlet's in port, then the source's out port. The public entry points walk a group, a
 * series or the links around a dragged pair, and call updatePorts once per link.
 */
package tv.dratenix.loilonote.desktop

import android.graphics.PointF

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ClipPort
import tv.dratenix.series.NodeUtils
import tv.dratenix.utils.Math2D
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sign

/**
 * Keeps two rankings so that the look-ahead in decideOutletPort can evaluate the next link without
 * overwriting the target link's entries, which callers still hold as references.
 */
internal class ClipPortUpdater(private val metrics: DesktopMetrics) {
    /**
     * Rated for the link being updated; its Entry objects are reused and overwritten by every
     * evaluate call.
     */
    private val targetRanking = Ranking(metrics)
    /**
     * Rated only for the look-ahead link from the outlet to its own next visible outlet.
     */
    private val nextRanking = Ranking(metrics)

    /**
     * A direction index from 0 to 3 read two ways: as the side a link leaves the source by, and as
     * the opposite side it enters the outlet by, so index 0 means RIGHT out and LEFT in.
     */
    private class Entry {
        var portIndex = 0

        // Lower is better: evaluate gives the straight-on side 0 to 0.5, a lateral side 0.5 to 1,
        // and the fallbacks a fixed 1.0 or 2.0.
        var score = 0.0

        val sourcePort get() = LookupTables.SOURCE_PORT_LOOKUP_TABLE[portIndex]
        val outletPort get() = LookupTables.OUTLET_PORT_LOOKUP_TABLE[portIndex]
    }

    private class Ranking(private val metrics: DesktopMetrics) {
        private val best = Entry()
        private val second = Entry()
        private val third = Entry()

        /**
         * Returns the direction index the source may not leave by: LEFT for a clip with a group
         * grip, else the side its incoming link already uses when keepSourceIn is set, else -1,
         * which matches no index.
         */
        private fun getSourceDisablePortIndex(clip: Clip, keepSourceIn: Boolean): Int =
                when {
                    NodeUtils.hasGroupGrip(clip) -> LookupTables.sourcePortToIndex(ClipPort.LEFT)
                    keepSourceIn -> LookupTables.sourcePortToIndex(clip.inClipPort)
                    else -> -1
                }

        /**
         * Returns the index whose in side the outlet may not take: RIGHT for a group grip, else
         * its current out side when keepOutletOut is set and it has a visible next outlet, else
         * -1.
         */
        private fun getOutletDisablePortIndex(clip: Clip, keepOutletOut: Boolean): Int =
                when {
                    NodeUtils.hasGroupGrip(clip) -> LookupTables.outletPortToIndex(ClipPort.RIGHT)
                    keepOutletOut && NodeUtils.getVisibleNextOutlet(clip) != null ->
                        LookupTables.outletPortToIndex(clip.outClipPort)
                    else -> -1
                }

        /**
         * Fills best, second and third from the geometry of two rectangles; the disabled indices
         * only change the result in the near, aligned case below.
         */
        private fun evaluate(
                sourceX: Float,
                sourceY: Float,
                sourceWidth: Float,
                sourceHeight: Float,
                sourceDisablePortIndex: Int,
                outletX: Float,
                outletY: Float,
                outletWidth: Float,
                outletHeight: Float,
                outletDisablePortIndex: Int
        ) {
            val sourceCenterX = sourceX + 0.5f * sourceWidth
            val sourceCenterY = sourceY + 0.5f * sourceHeight
            val outletCenterX = outletX + 0.5f * outletWidth
            val outletCenterY = outletY + 0.5f * outletHeight
            // View y grows downward, so 90 degrees points to the bottom, which matches index 1.
            val dx = outletCenterX - sourceCenterX
            val dy = outletCenterY - sourceCenterY
            // Direction from source to outlet split into four sectors: 0 = right, 1 = bottom, 2 = left, 3 = top.
            val t = (Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())) + 360.0) % 360.0
            // Rounds to the nearest sector, so any t from 315 up gives 4, which the next line
            // folds back to 0; for t = 350, t / 90 = 3.89 rounds to 4.
            val sourcePortIndexByAngle = Math.round(t / (360.0 / 4.0) % 4.0).toInt()
            val sourcePortIndex = sourcePortIndexByAngle % 4
            // Signed offset from the sector centre, from -0.5 to 0.5; for t = 350 it is 3.89 - 4 =
            // -0.11, giving an angleScore of 0.89.
            val angleInSector = (t.toDouble() / (360.0 / 4.0) - sourcePortIndexByAngle)
            val angleScore = 1.0 - angleInSector.absoluteValue
            // The adjacent side the angle leans toward: ceil of a non-zero offset of at most 0.5
            // is 1, so this is sourcePortIndex plus or minus 1. At t = 350 that is -1, which wraps
            // to 3 (top). An offset of exactly 0 gives sourcePortIndex itself, which the let
            // replaces with the next index.
            val outletLateralPortIndex =
                    (
                            sourcePortIndex +
                                    angleInSector.sign * ceil(angleInSector.absoluteValue)
                            ).toInt().let {
                                if (sourcePortIndex == (it + 4) % 4) (sourcePortIndex + 1) % 4 else (it + 4) % 4
                            }
            // The other adjacent side, mirrored across the sector; using the unwrapped
            // sourcePortIndexByAngle keeps the sum right across the 0/4 wrap, so t = 350 gives (4
            // - 3 + 4) % 4 = 1 (bottom).
            val otherLateralPortIndex =
                    (sourcePortIndexByAngle - (outletLateralPortIndex - sourcePortIndex) + 4) % 4

            // Axis at right angles to the chosen side: vertical for left and right, horizontal for
            // top and bottom.
            val sourcePerpendicular = LookupTables.PERPENDICULAR_LOOKUP_TABLE[sourcePortIndex]
            // Half the smaller of the two rectangles' extents across that axis, for example half
            // the lower height when the side is left or right.
            val perpendicularDiameter =
                    0.5f * min(
                            Math2D.vectorLength(
                                    sourcePerpendicular.x * sourceWidth,
                                    sourcePerpendicular.y * sourceHeight
                            ),
                            Math2D.vectorLength(
                                    sourcePerpendicular.x * outletWidth,
                                    sourcePerpendicular.y * outletHeight
                            )
                    )
            // How far apart the centres are across that axis, with the sign dropped.
            val distanceByPerpendicular =
                    Math2D.vectorLength(
                            sourcePerpendicular.x * dx,
                            sourcePerpendicular.y * dy
                    )

            // NOTE:
            // Too near to set port as opposite direction.
            if (sourcePortIndex == outletDisablePortIndex && distanceByPerpendicular < perpendicularDiameter ||
                    sourcePortIndex == sourceDisablePortIndex && distanceByPerpendicular < perpendicularDiameter
            ) {
                // The direct side is disabled and the centres lie within half the smaller extent
                // of each other across the axis, so only the lateral sides and the back side are
                // ranked, with the back side last at 2.0.
                best.portIndex = outletLateralPortIndex
                best.score = angleScore
                second.portIndex = otherLateralPortIndex
                second.score = 1.0
                third.portIndex = (sourcePortIndex + 2) % 4
                third.score = 2.0
                return
            }

            // Normal case: the side facing the outlet wins, the lateral side the angle leans to
            // comes next, and the other lateral side is last; the back side is never ranked here.
            best.portIndex = sourcePortIndex
            best.score = angleInSector.absoluteValue
            second.portIndex = outletLateralPortIndex
            second.score = angleScore
            third.portIndex = otherLateralPortIndex
            third.score = 1.0
        }

        /**
         * Rates the link from source to outlet; the outlet is restricted only for a group grip
         * here, because keepOutletOut is passed as false.
         */
        fun evaluate(source: Clip, outlet: Clip, keepSourceIn: Boolean) {
            val sourceDisablePortIndex = getSourceDisablePortIndex(source, keepSourceIn)
            val sourceX = source.clipLeft
            val sourceY = source.clipTop
            val sourceSize = metrics.getClipViewSize(source.contentWidth, source.contentHeight)
            val outletDisablePortIndex = getOutletDisablePortIndex(outlet, false)
            val outletX = outlet.clipLeft
            val outletY = outlet.clipTop
            val outletSize = metrics.getClipViewSize(outlet.contentWidth, outlet.contentHeight)
            // A grouped outlet is approached at its grip, so the geometry uses the grip bounds
            // instead of the clip's rectangle.
            if (NodeUtils.hasGroupGrip(outlet)) {
                val gripBounds =
                        metrics.getGroupGripBounds(
                                outletX,
                                outletY,
                                outletSize.y
                        )

                evaluate(
                        sourceX,
                        sourceY,
                        sourceSize.x,
                        sourceSize.y,
                        sourceDisablePortIndex,
                        gripBounds.left,
                        gripBounds.top,
                        gripBounds.width(),
                        gripBounds.height(),
                        outletDisablePortIndex
                )
            } else {
                evaluate(
                        sourceX,
                        sourceY,
                        sourceSize.x,
                        sourceSize.y,
                        sourceDisablePortIndex,
                        outletX,
                        outletY,
                        outletSize.x,
                        outletSize.y,
                        outletDisablePortIndex
                )
            }
        }

        /**
         * Returns the live Entry objects, so read them before this ranking is evaluated again;
         * when best is disabled, second is used.
         */
        fun getBestSourcePortEntry(source: Clip, keepSourceIn: Boolean): Entry {
            val sourceDisablePortIndex = getSourceDisablePortIndex(source, keepSourceIn)
            return if (best.portIndex == sourceDisablePortIndex) second else best
        }

        /**
         * Falls to third when either of the top two is disabled, so this and
         * getBestSourcePortEntry always return two different entries, and neither is the disabled
         * one.
         */
        fun getSecondSourcePortEntry(source: Clip, keepSourceIn: Boolean): Entry {
            val sourceDisablePortIndex = getSourceDisablePortIndex(source, keepSourceIn)
            return when {
                sourceDisablePortIndex == best.portIndex -> third
                sourceDisablePortIndex == second.portIndex -> third
                else -> second
            }
        }

        /**
         * Same selection as for the source, but checked against the outlet's disabled in side.
         */
        fun getBestOutletPortEntry(outlet: Clip, keepOutletOut: Boolean): Entry {
            val outletDisablePortIndex = getOutletDisablePortIndex(outlet, keepOutletOut)
            return if (best.portIndex == outletDisablePortIndex) second else best
        }

        fun getSecondOutletPortEntry(outlet: Clip, keepOutletOut: Boolean): Entry {
            val outletDisablePortIndex = getOutletDisablePortIndex(outlet, keepOutletOut)
            return when {
                outletDisablePortIndex == best.portIndex -> third
                outletDisablePortIndex == second.portIndex -> third
                else -> second
            }
        }
    }

    private class XY(val x: Float, val y: Float)

    private object LookupTables {
        val SOURCE_PORT_LOOKUP_TABLE =
                arrayOf(
                        ClipPort.RIGHT,
                        ClipPort.BOTTOM,
                        ClipPort.LEFT,
                        ClipPort.TOP
                )

        /**
         * Each entry is the side opposite the source table's entry at the same index, since a link
         * leaving right enters left.
         */
        val OUTLET_PORT_LOOKUP_TABLE =
                arrayOf(
                        ClipPort.LEFT,
                        ClipPort.TOP,
                        ClipPort.RIGHT,
                        ClipPort.BOTTOM
                )

        val PERPENDICULAR_LOOKUP_TABLE =
                arrayOf(
                        XY(0.0f, 1.0f),
                        XY(-1.0f, 0.0f),
                        XY(0.0f, -1.0f),
                        XY(1.0f, 0.0f)
                )

        /**
         * Inverse of SOURCE_PORT_LOOKUP_TABLE.
         */
        fun sourcePortToIndex(at: ClipPort): Int =
                when (at) {
                    ClipPort.LEFT -> 2
                    ClipPort.TOP -> 3
                    ClipPort.RIGHT -> 0
                    ClipPort.BOTTOM -> 1
                }

        /**
         * Inverse of OUTLET_PORT_LOOKUP_TABLE, so an outlet's side maps to the direction index
         * that would produce it.
         */
        fun outletPortToIndex(at: ClipPort): Int =
                when (at) {
                    ClipPort.LEFT -> 0
                    ClipPort.TOP -> 1
                    ClipPort.RIGHT -> 2
                    ClipPort.BOTTOM -> 3
                }
    }

    /**
     * Reads targetRanking, so it must run after targetRanking.evaluate; it throws
     * IllegalArgumentException when the outlet has no prev.
     */
    private fun decideOutletPort(outlet: Clip, keepOutletOut: Boolean): ClipPort {
        val prev = outlet.prev ?: throw IllegalArgumentException()
        // When prev.asDifferentGroup() is true or the out side is to be kept, the look-ahead is
        // skipped.
        if (prev.asDifferentGroup() || keepOutletOut) {
            return targetRanking.getBestOutletPortEntry(
                    outlet,
                    keepOutletOut
            ).outletPort
        }

        val nextOutlet = NodeUtils.getVisibleNextOutlet(outlet) ?: return targetRanking.getBestOutletPortEntry(
                outlet,
                false
        ).outletPort

        val bestOutlet = targetRanking.getBestOutletPortEntry(
                outlet,
                false
        )
        // Look-ahead on the separate ranking: the outlet becomes the source of the following link,
        // so its preferred out side there can be compared with the in side picked here.
        nextRanking.evaluate(outlet, nextOutlet, false)
        val bestSource = nextRanking.getBestSourcePortEntry(nextOutlet, false)
        // When the in side and the following link's out side would be the same side and the in
        // side scores worse, the in side moves to its second choice; scores of 0.3 against 0.1
        // move it, while 0.1 against 0.3 keep it.
        return if (bestOutlet.outletPort == bestSource.sourcePort &&
                bestOutlet.score > bestSource.score
        ) {
            targetRanking.getSecondOutletPortEntry(outlet, false).outletPort
        } else {
            bestOutlet.outletPort
        }
    }

    /**
     * Where a link would end on the outlet for the given side, taken from metrics and the outlet's
     * group grip state.
     */
    private fun getCandidateInPortPosition(outlet: Clip, portType: ClipPort): PointF {
        val clipX = outlet.clipLeft
        val clipY = outlet.clipTop
        val clipSize = metrics.getClipViewSize(outlet.contentWidth, outlet.contentHeight)
        val point = PointF()
        metrics.getClipInPortPosition(
                portType,
                clipX,
                clipY,
                clipSize.x,
                clipSize.y,
                NodeUtils.hasGroupGrip(outlet),
                point
        )
        return point
    }

    private fun getCandidateOutPortPosition(source: Clip, portType: ClipPort): PointF {
        val clipX = source.clipLeft
        val clipY = source.clipTop
        val clipSize = metrics.getClipViewSize(source.contentWidth, source.contentHeight)
        val point = PointF()
        metrics.getClipOutPortPosition(
                portType,
                clipX,
                clipY,
                clipSize.x,
                clipSize.y,
                source.isFolded,
                point
        )
        return point
    }

    /**
     * Squared distance from this out-port candidate to the chosen in port; squaring keeps the
     * order, so no root is needed.
     */
    private fun getSourcePortScore(source: Clip, entry: Entry, candidateInPort: PointF): Float {
        val candidateOutPort = getCandidateOutPortPosition(source, entry.sourcePort)
        return Math2D.vectorLengthSq(
                candidateInPort.x - candidateOutPort.x,
                candidateInPort.y - candidateOutPort.y
        )
    }

    /**
     * Of the two allowed source sides, with the source's in side excluded, returns the one whose
     * out port lies closer to the outlet's in port; a tie keeps the best-ranked side.
     */
    private fun decideSourcePort(source: Clip, outlet: Clip, outletPort: ClipPort): ClipPort {
        val candidateInPort = getCandidateInPortPosition(outlet, outletPort)
        val bestSource = targetRanking.getBestSourcePortEntry(source, true)
        val secondSource = targetRanking.getSecondSourcePortEntry(source, true)
        val bestScore =
                getSourcePortScore(
                        source, bestSource, candidateInPort
                )
        val secondScore =
                getSourcePortScore(
                        source, secondSource, candidateInPort
                )
        return if (bestScore > secondScore) {
            secondSource.sourcePort
        } else {
            bestSource.sourcePort
        }
    }

    /**
     * Order matters: evaluate fills targetRanking, the outlet's in port is set from it, and the
     * source's out port is then chosen against that in port's position.
     */
    private fun updatePorts(source: Clip, outlet: Clip, keepOutletOut: Boolean) {
        targetRanking.evaluate(source, outlet, true)
        val port = decideOutletPort(outlet, keepOutletOut)
        outlet.inClipPort = port
        source.outClipPort = decideSourcePort(
                source, outlet,
                port
        )
    }

    /**
     * Walks forward from the group's top, updating each clip with its visible next outlet. It
     * stops at the end of the chain, or after updating the link into a clip that is the top of
     * another group.
     */
    fun updatePortsInGroup(root: Clip) {
        var outlet = NodeUtils.getTopOfGroup(root)
        while (true) {
            val source = NodeUtils.getVisibleNextOutlet(outlet!!)
            if (source != null) {
                updatePorts(outlet, source, false)
            }

            if (source == null || NodeUtils.isTopOfGroup(source)) {
                return
            }
            outlet = source
        }
    }

    /**
     * A root inside a group updates only that group; a group top first refreshes the group before
     * it, found through getPrevSource, and then its own group.
     */
    fun updatePortsInSeries(root: Clip) {
        if (!NodeUtils.isTopOfGroup(root)) {
            updatePortsInGroup(root)
            return
        }

        val prevSource = NodeUtils.getPrevSource(root)
        if (prevSource != null) {
            updatePortsInGroup(prevSource)
        }

        updatePortsInGroup(root)
    }

    /**
     * Updates the link entering sourceSide and the link leaving outletSide; the second call passes
     * keepOutletOut, so outletOfOutlet does not take its in port on the side its own out link
     * uses.
     */
    fun updatePortsForDragging(sourceSide: Clip, outletSide: Clip) {
        val sourceOfSource =
                if (sourceSide.inClipTransition) {
                    NodeUtils.getPrevSource(sourceSide)
                } else {
                    NodeUtils.getVisiblePrevSource(sourceSide)
                }
        if (sourceOfSource != null) {
            updatePorts(
                    sourceOfSource,
                    sourceSide,
                    false
            )
        }

        val outletOfOutlet = NodeUtils.getVisibleNextOutlet(outletSide)
        if (outletOfOutlet == null) {
            return
        }

        // A folded outletSide outside a transition links onward from the top of its group, so that
        // clip becomes the source.
        if (outletSide.isFolded && !outletSide.inClipTransition) {
            updatePorts(
                    NodeUtils.getTopOfGroup(outletSide),
                    outletOfOutlet,
                    true
            )
        } else {
            updatePorts(
                    outletSide,
                    outletOfOutlet,
                    true
            )
        }
    }
}
