/*
 * Renders a zoomable, scrollable grid of document items and turns touch, mouse-wheel and fling
 * input into changes to that grid. LayoutManager keeps a LayoutState that converts the view size,
 * a header offset, the item count and a single scale value into a column/row grid, cell sizes and
 * a translation. onLayout feeds that state through setSpec, and onDraw reads it to place each
 * renderer in its cell. Touches go through GestureRestriction, which classifies the gesture, and
 * through DragManager, which binds pointer IDs to renderers that accepted a drag. A manipulation
 * runs beginManipulation, then any updateLayout calls, then endManipulation, which snaps the scale
 * to whole columns, clamps the scroll position and may start an OverScroller fling that
 * computeScroll drains frame by frame.
 */
package tv.dratenix.loilonote.submission

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.view.OnApplyWindowInsetsListener
import android.support.v4.view.ViewCompat
import android.support.v4.view.WindowInsetsCompat
import android.util.AttributeSet
import android.util.SparseArray
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller

import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.ui.LerpColor
import tv.dratenix.utils.Math2D

class DocumentGridView : View {
    companion object {
        /**
         * Returns the top-left corner of the cell at index in row-major order. A non-positive
         * column count returns the origin, so the modulo and division never run with zero.
         * Example: 3 columns, cellWidth 100, cellHeight 80, index 7 gives column 1 and row 2, so
         * the result is (100, 160).
         */
        private fun getCellPosition(gridSize: GridSize, cellWidth: Float, cellHeight: Float, index: Int): PointF {
            if (0 >= gridSize.columnCount) return PointF(0f, 0f)
            val x = index % gridSize.columnCount
            val y = index / gridSize.columnCount
            return PointF(cellWidth * x, cellHeight * y)
        }

        /**
         * Each column owns an equal slot of screenWidth/columnCount, which can be wider than the
         * drawn cell width while the scale sits between column steps. The cell size comes from the
         * scaled minimum sizes. The cell size, slot origin, slot width and cell height go to
         * Math2D.uniformRect, which writes the result into dest in grid coordinates, with no
         * translation applied.
         */
        private fun getCellRect(index: Int, dest: RectF, state: LayoutState, minCellWidth: Float, minCellHeight: Float) {
            val cellSpaceWidth = state.screenWidth.toFloat() / state.gridSize.columnCount
            val cellWidth = state.getCellWidth(minCellWidth)
            val cellHeight = state.getCellHeight(minCellHeight)
            val cellPoint = DocumentGridView.getCellPosition(state.gridSize, cellSpaceWidth, cellHeight, index)
            Math2D.uniformRect(cellWidth, cellHeight, cellPoint.x, cellPoint.y, cellSpaceWidth, cellHeight, dest)
        }
    }

    /**
     * Keeps the pointer position at drag start, so move reports the total offset since the drag
     * began rather than the change per event. Example: a start of (50, 60) and a current position
     * of (80, 40) call onScroll(30, -20).
     */
    internal class DragItem(val renderer: DocumentGridViewItemRenderer, val dragStartPointerX: Float,
            val dragStartPointerY: Float) {
        fun move(x: Float, y: Float) {
            val moveX = x - dragStartPointerX
            val moveY = y - dragStartPointerY
            renderer.onScroll(moveX, moveY)
        }

        fun setFling(velocityX: Float, velocityY: Float) {
            renderer.onFling(velocityX, velocityY)
        }
    }

    /**
     * Maps pointer IDs to active drags, so several pointers can each drag a different renderer at
     * the same time.
     */
    internal class DragManager {
        val isDragging: Boolean get() = draggingMap.size() > 0
        /**
         * Returns true as soon as any active drag's renderer reports exclusive capture. It returns
         * false when no drag is active.
         */
        fun isCaptureExclusive(): Boolean {
            for (i in 0..draggingMap.size() - 1) {
                if (getAt(i).renderer.isCaptureExclusive()) return true
            }
            return false
        }

        private val draggingMap = SparseArray<DragItem>()

        fun getDraggingCount(): Int = draggingMap.size()

        /**
         * index is a position in the sparse array, from 0 until getDraggingCount(), not a pointer
         * ID.
         */
        fun getAt(index: Int): DragItem = draggingMap[draggingMap.keyAt(index)]

        fun isCaptured(pointerID: Int): Boolean {
            return draggingMap.indexOfKey(pointerID) >= 0
        }

        fun find(pointerID: Int): DragItem? {
            return draggingMap[pointerID]
        }

        /**
         * The renderer gets onScrollBegin first and decides for itself whether to capture. The
         * drag is stored only if the renderer reports isCaptured afterwards. On false the map is
         * left unchanged.
         */
        fun register(viewState: DocumentGridViewState, pointerID: Int, renderer: DocumentGridViewItemRenderer,
                x: Float, y: Float): Boolean {
            renderer.onScrollBegin(viewState)
            if (!renderer.isCaptured) return false
            draggingMap.put(pointerID, DragItem(renderer, x, y))
            return true
        }

        /**
         * Removes the entry before calling onScrollEnd. It returns the removed item so the caller
         * can read where the renderer was dropped. An unknown pointer returns null and changes
         * nothing.
         */
        fun unregister(pointerID: Int): DragItem? {
            val i = draggingMap[pointerID] ?: return null
            draggingMap.delete(pointerID)
            i.renderer.onScrollEnd()
            return i
        }

        /**
         * Cancelled drags get cancelScroll instead of onScrollEnd, and then every entry is dropped
         * at once.
         */
        fun cancelAll() {
            for (i in 0..draggingMap.size() - 1) {
                getAt(i).renderer.cancelScroll()
            }
            draggingMap.clear()
        }
    }

    /**
     * Snapshot for listeners: the grid size, the total grid height, and the scroll position as a
     * positive distance, which is translateY negated.
     */
    data class GridState(
            val size: GridSize,
            val height: Float,
            val scrollOffset: Float
    )

    /**
     * Mutable layout model. The single scale value is clamped separately into the X and Y ranges
     * to give scaleX and scaleY. The scale ranges stay NaN until setSpec computes them.
     * writeToParcel and CREATOR must keep the same field order.
     */
    data class LayoutState(
            var screenWidth: Int = 0,
            var screenHeight: Int = 0,
            var itemCount: Int = 0,
            var offsetY: Int = 0,
            var maxGridSize: GridSize = GridSize(0, 0),
            var gridSize: GridSize = GridSize(0, 0),
            var minScaleX: Float = Float.NaN,
            var minScaleY: Float = Float.NaN,
            var maxScaleX: Float = Float.NaN,
            var maxScaleY: Float = Float.NaN,
            var scale: Float = 1f,
            var translateX: Float = 0f,
            var translateY: Float = 0f) : Parcelable {

        /**
         * Height left below the header and inset area (offsetY), floored at zero.
         */
        val clientHeight: Int
            get() = Math.max(0, screenHeight - offsetY)

        /**
         * Needs a positive width, a positive client height and at least one item. Most getters
         * below fall back to the unscaled minimum sizes when this is false.
         */
        val canLayout: Boolean
            get() = screenWidth > 0 && clientHeight > 0 && itemCount > 0

        /**
         * Smallest of the two axis minimums, so the shared scale can reach the lower bound of
         * either axis while scaleX and scaleY clamp on their own.
         */
        val minScale: Float
            get() = Math.min(minScaleX, minScaleY)

        /**
         * Largest of the two axis maximums, for the same reason as minScale.
         */
        val maxScale: Float
            get() = Math.max(maxScaleX, maxScaleY)

        val scaleX: Float
            get() = Math2D.clamp(scale, minScaleX, maxScaleX)

        val scaleY: Float
            get() = Math2D.clamp(scale, minScaleY, maxScaleY)

        /**
         * Width of a drawn cell: the minimum width times scaleX, or the plain minimum width before
         * layout is possible.
         */
        fun getCellWidth(minCellWidth: Float): Float {
            if (!canLayout) return minCellWidth
            return minCellWidth * scaleX
        }

        /**
         * Rows stretch to fill the client height when there are only a few of them. Example:
         * clientHeight 900, 2 rows and a minimum of 200 give 450 per row.
         */
        private fun getRealMinCellHeight(minCellHeight: Float): Float {
            if (!canLayout || gridSize.rowCount <= 0) return minCellHeight
            return Math.max(clientHeight.toFloat() / gridSize.rowCount, minCellHeight)
        }

        /**
         * The result is never below the fill height from getRealMinCellHeight. Because of that,
         * rows times cell height is at least clientHeight once layout is possible.
         */
        fun getCellHeight(minCellHeight: Float, scale: Float): Float {
            if (!canLayout) return minCellHeight
            return Math.max(getRealMinCellHeight(minCellHeight), minCellHeight * scale)
        }

        fun getCellHeight(minCellHeight: Float): Float {
            return getCellHeight(minCellHeight, scaleY)
        }

        /**
         * Total height of every row at the current scaleY.
         */
        fun getGridHeight(minCellHeight: Float): Float {
            return getCellHeight(minCellHeight) * gridSize.rowCount
        }

        /**
         * Lowest translateY at which the grid bottom still meets the screen bottom. Example:
         * clientHeight 900, offsetY 100 and grid height 1500 give 900 - 1500 + 100 = -500. Because
         * the grid is at least clientHeight tall, this stays at or below maxY.
         */
        fun getMinY(minCellHeight: Float): Float {
            return clientHeight - getGridHeight(minCellHeight) + offsetY
        }

        /**
         * Highest translateY, which puts the grid top right under the header offset.
         */
        val maxY: Float
            get() = offsetY.toFloat()

        /**
         * Clamps translateY before negating it, so an over-scrolled state reports the position it
         * will settle at.
         */
        fun toGridState(minCellHeight: Float): GridState {
            val scrollY = -Math2D.clamp(translateY, getMinY(minCellHeight), maxY)
            return GridState(gridSize, getGridHeight(minCellHeight), scrollY)
        }

        /**
         * The write order must match createFromParcel: four ints, then two GridSize parcelables,
         * then seven floats. A null dest writes nothing.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeInt(screenWidth)
            dest?.writeInt(screenHeight)
            dest?.writeInt(itemCount)
            dest?.writeInt(offsetY)
            dest?.writeParcelable(maxGridSize, 0)
            dest?.writeParcelable(gridSize, 0)
            dest?.writeFloat(minScaleX)
            dest?.writeFloat(minScaleY)
            dest?.writeFloat(maxScaleX)
            dest?.writeFloat(maxScaleY)
            dest?.writeFloat(scale)
            dest?.writeFloat(translateX)
            dest?.writeFloat(translateY)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<LayoutState> = object : Parcelable.Creator<LayoutState> {
                // Returns null for a null parcel or when either GridSize cannot be read. The seven
                // floats are read straight into the constructor in declaration order.
                override fun createFromParcel(parcel: Parcel?): LayoutState? {
                    if (parcel == null) return null
                    val screenWidth = parcel.readInt()
                    val screenHeight = parcel.readInt()
                    val itemCount = parcel.readInt()
                    val offsetY = parcel.readInt()
                    val maxGridSize = parcel.readParcelable<GridSize>(GridSize::class.java.classLoader) ?: return null
                    val gridSize = parcel.readParcelable<GridSize>(GridSize::class.java.classLoader) ?: return null
                    return LayoutState(
                            screenWidth,
                            screenHeight,
                            itemCount,
                            offsetY,
                            maxGridSize,
                            gridSize,
                            parcel.readFloat(),
                            parcel.readFloat(),
                            parcel.readFloat(),
                            parcel.readFloat(),
                            parcel.readFloat(),
                            parcel.readFloat(),
                            parcel.readFloat()
                    )
                }

                override fun newArray(size: Int): Array<LayoutState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Owns the LayoutState and every calculation that changes it. templateWidth and templateHeight
     * are passed only to GridLayouter, and the view builds this class with 4f and 3f.
     */
    internal class LayoutManager(
            private val templateWidth: Float,
            private val templateHeight: Float,
            private val minCellWidth: Float,
            private val minCellHeight: Float) {
        /**
         * Replaced as a whole by the view when it enters or leaves comparing mode and when saved
         * state is restored.
         */
        var state = LayoutState()

        /**
         * Called after setSpec computes a layout, after each updateLayout, and at the end of
         * fixLayout.
         */
        var onGridLayoutChanged: (() -> Unit)? = null

        val cellWidth: Float
            get() = state.getCellWidth(minCellWidth)

        private fun getCellHeight(scale: Float): Float {
            return state.getCellHeight(minCellHeight, scale)
        }

        val cellHeight: Float
            get() = state.getCellHeight(minCellHeight)
        val gridHeight: Float
            get() = state.getGridHeight(minCellHeight)
        val maxY: Float
            get() = state.maxY
        val minY: Float
            get() = state.getMinY(minCellHeight)

        /**
         * Gesture flags. isManipulating is set only when beginManipulation runs with a layout that
         * can be computed. isCaptured means an anchor cell has been taken by setCapture.
         */
        var isManipulating = false
            private set
        var isScaling = false
            private set
        var isScaleExperienced = false
            private set
        var hasFling = false
            private set
        var velocityX = 0f
            private set
        var velocityY = 0f
            private set
        var isCaptured = false
            private set

        /**
         * When true, the next updateLayout takes a fresh anchor at its focus point. Set at the
         * start of a manipulation and whenever scaling begins or ends.
         */
        private var isCapturing = false
        /**
         * Anchor taken at the focus point: a cell index plus the fraction within that cell.
         * updateLayout and fixLayout place this same spot back under the focus so content does not
         * slide while zooming. It starts as -1/NaN until captured.
         */
        private var captureGridPoint = GridPoint(-1, Float.NaN, Float.NaN)

        /**
         * Returns true only when a new layout was computed. A zero or negative size wipes the spec
         * but keeps scale and translation. An unchanged spec on a valid layout returns false
         * early. The change in offsetY is added to translateY so content keeps its place relative
         * to the header.
         */
        fun setSpec(screenWidth: Int, screenHeight: Int, itemCount: Int, offsetY: Int, shouldReset: Boolean): Boolean {
            if (!(screenWidth > 0 && screenHeight > 0)) {
                state.screenWidth = 0
                state.screenHeight = 0
                state.itemCount = 0
                state.offsetY = 0
                return false
            }
            if (state.canLayout
                    && state.screenWidth == screenWidth && state.screenHeight == screenHeight
                    && state.itemCount == itemCount && state.offsetY == offsetY) return false
            state.screenWidth = screenWidth
            state.screenHeight = screenHeight
            state.itemCount = itemCount
            state.translateY += offsetY - state.offsetY
            state.offsetY = offsetY
            if (!state.canLayout) return false
            val clientHeight = state.clientHeight
            // maxGridSize is the grid GridLayouter reports for these sizes. The minimum scale is
            // the scale at which its cells fill the screen.
            state.maxGridSize = GridLayouter.getLayoutSize(screenWidth.toDouble(), clientHeight.toDouble(),
                    templateWidth.toDouble(), templateHeight.toDouble(), minCellWidth.toDouble(), itemCount)
            // Example: screenWidth 1200, minCellWidth 200 and 4 columns in maxGridSize give
            // fitCellWidth 300, so minScaleX is 1.5. maxScaleX is 1200/200 = 6, where one cell
            // spans the full width.
            val fitCellWidth = Math.max(minCellWidth, screenWidth.toFloat() / state.maxGridSize.columnCount)
            val fitCellHeight = Math.max(minCellHeight, clientHeight.toFloat() / state.maxGridSize.rowCount)
            state.minScaleX = fitCellWidth / minCellWidth
            state.minScaleY = fitCellHeight / minCellHeight
            state.maxScaleX = screenWidth.toFloat() / minCellWidth
            // The vertical maximum is capped both by the horizontal maximum and by the scale at
            // which one cell fills the client height.
            state.maxScaleY = Math.min(state.maxScaleX, clientHeight.toFloat() / minCellHeight)
            if (shouldReset) {
                state.scale = state.minScale
            } else {
                state.scale = Math2D.clamp(state.scale, state.minScale, state.maxScale)
            }
            // Builds the grid from the chosen scale, then snaps the scale so the column slots
            // divide the width exactly. Example: width 1200, minCellWidth 200 and scale 2.5 give
            // cellWidth 500, which gives 2 columns, so the scale becomes 600/200 = 3.
            val scaleX = Math2D.clamp(state.scale, state.minScaleX, state.maxScaleX)
            val cellWidth = minCellWidth * scaleX
            state.gridSize = getGridSize(cellWidth)
            // Once the grid has as many columns as maxGridSize or more, the scale falls back to
            // the fill-screen minimum instead of the slot-based value.
            if (state.gridSize.columnCount >= state.maxGridSize.columnCount) {
                state.scale = state.minScale
            } else {
                val cellSpaceWidth = state.screenWidth.toFloat() / state.gridSize.columnCount
                state.scale = cellSpaceWidth / minCellWidth
            }
            // Clamping must run after the scale changes, because minY depends on the new cell
            // height. Horizontal offset is always cleared.
            state.translateY = Math2D.clamp(state.translateY, minY, maxY)
            state.translateX = 0f
            this.onGridLayoutChanged?.invoke()
            return true
        }

        /**
         * Re-runs setSpec with the stored sizes, so it does nothing while no size has been set
         * yet.
         */
        fun setItemCount(itemCount: Int) {
            setSpec(state.screenWidth, state.screenHeight, itemCount, state.offsetY, false)
        }

        /**
         * Adding a column shrinks the cells, which zooms out around the focus point.
         */
        fun incrementGridSize(focusX: Float, focusY: Float) {
            updateGridSize(state.gridSize.columnCount + 1, focusX, focusY)
        }

        fun decrementGridSize(focusX: Float, focusY: Float) {
            updateGridSize(state.gridSize.columnCount - 1, focusX, focusY)
        }

        /**
         * The scale delta is the ratio of the new slot width to the old one. Example: 1200 px
         * going from 3 to 4 columns gives 300/400 = 0.75, which updateLayout multiplies into the
         * current scale.
         */
        fun updateGridSize(newColumnCount: Int, focusX: Float, focusY: Float) {
            val scaleDelta = state.screenWidth.toFloat() / newColumnCount / (state.screenWidth.toFloat() / state.gridSize.columnCount)
            updateLayout(scaleDelta, focusX, focusY, false)
        }

        /**
         * Applies a multiplicative scale change and keeps the captured anchor under the focus
         * point. An anchor is taken first if none exists or a fresh one was requested. clipScale
         * keeps the scale inside its range. The grid is rebuilt for the new cell width, and the
         * anchor's new position sets the translation.
         */
        fun updateLayout(scaleDelta: Float, focusX: Float, focusY: Float, scrollOnly: Boolean) {
            if (!state.canLayout) return
            if (!isCaptured || isCapturing) {
                setCapture(focusX, focusY)
            }
            val c = clipScale(state.scale * scaleDelta, state.minScale, state.maxScale)
            val scaleX = Math2D.clamp(c.first, state.minScaleX, state.maxScaleX)
            val cellWidth = minCellWidth * scaleX
            val cellHeight = getCellHeight(Math2D.clamp(c.first, state.minScaleY, state.maxScaleY))
            val gridSize = getGridSize(cellWidth)
            // An empty previous grid also counts as a change, so the first pass can move freely
            // along X.
            val gridSizeChanged = state.gridSize.isEmpty
                    || state.gridSize.columnCount != gridSize.columnCount
                    || state.gridSize.rowCount != gridSize.rowCount
            state.gridSize = gridSize
            val cellSpaceWidth = state.screenWidth.toFloat() / state.gridSize.columnCount
            val capturePos = getCellPosition(state.gridSize, cellSpaceWidth, cellHeight, captureGridPoint.index)
            capturePos.x += cellSpaceWidth * captureGridPoint.fractionX
            var x = -capturePos.x + focusX
            // While the column count stays the same, the horizontal offset can shrink or hold but
            // cannot grow past the current translateX in either direction. Sideways drift is
            // allowed only when the grid reflows.
            if (!gridSizeChanged) {
                if (x > 0) x = Math.min(x, state.translateX)
                else if (x < 0) x = Math.max(x, state.translateX)
            }
            capturePos.y += cellHeight * captureGridPoint.fractionY
            var y = -capturePos.y + focusY
            // In scroll-only mode the grid may not be pulled further past the top (maxY) or the
            // bottom than it already is. The bottom limit uses the cell height at the new scale.
            if (scrollOnly) {
                if (y > maxY)
                    y = Math.min(y, Math.max(maxY, state.translateY))
                else {
                    val minY = state.clientHeight - cellHeight * state.gridSize.rowCount + state.offsetY
                    if (y < minY)
                        y = Math.max(y, Math.min(minY, state.translateY))
                }
            }
            state.scale = c.first
            state.translateX = x
            state.translateY = y
            this.onGridLayoutChanged?.invoke()
        }

        /**
         * Settles the layout after a gesture. Without an anchor it only clears X and clamps Y.
         * With an anchor it finds the anchor's current screen Y, snaps the scale to the column
         * grid with the same rule as setSpec, and moves translateY so the anchor keeps that screen
         * Y. Any correction clears hasFling, so no fling starts from a position that was just
         * corrected.
         */
        fun fixLayout() {
            if (!isCaptured) {
                if (!Math2D.isAlmostZero(state.translateX)) {
                    state.translateX = 0f
                    hasFling = false
                }
                val clampedY = Math2D.clamp(state.translateY, minY, maxY)
                if (!Math2D.isAlmostZero(state.translateY - clampedY)) {
                    state.translateY = clampedY
                    hasFling = false
                }
                this.onGridLayoutChanged?.invoke()
                return
            }
            val beforeRect = RectF()
            getCellRect(captureGridPoint.index, beforeRect)
            // Screen Y of the anchor before snapping, from the old cell rect plus the current
            // translation.
            val focusY = beforeRect.top + state.translateY + beforeRect.height() * captureGridPoint.fractionY
            val cellSpaceWidth = state.screenWidth.toFloat() / state.gridSize.columnCount
            val newScale = if (state.gridSize.columnCount >= state.maxGridSize.columnCount) {
                state.minScale
            } else {
                cellSpaceWidth / minCellWidth
            }
            val newCellHeight = getCellHeight(Math2D.clamp(newScale, state.minScaleY, state.maxScaleY))
            val afterPos = getCellPosition(state.gridSize, cellSpaceWidth, newCellHeight, captureGridPoint.index)
            afterPos.y += newCellHeight * captureGridPoint.fractionY
            state.scale = newScale
            if (!Math2D.isAlmostZero(state.translateX)) {
                state.translateX = 0f
                hasFling = false
            }
            state.translateY = -afterPos.y + focusY
            val clampedY = Math2D.clamp(state.translateY, minY, maxY)
            if (!Math2D.isAlmostZero(state.translateY - clampedY)) {
                state.translateY = clampedY
                hasFling = false
            }
            this.onGridLayoutChanged?.invoke()
        }

        /**
         * Runs the same settling steps as fixLayout on a copy. The gridState getter can then
         * report where the grid will land mid-gesture, without touching the live state or
         * hasFling. When no manipulation is running it returns the current state, which clamps Y
         * on its own.
         */
        fun simulateFixLayout(): GridState {
            if (!isManipulating) return state.toGridState(minCellHeight)
            val state = state.copy()
            if (!isCaptured) {
                if (!Math2D.isAlmostZero(state.translateX)) {
                    state.translateX = 0f
                }
                val clampedY = Math2D.clamp(state.translateY, state.getMinY(minCellHeight), state.maxY)
                if (!Math2D.isAlmostZero(state.translateY - clampedY)) {
                    state.translateY = clampedY
                }
                return state.toGridState(minCellHeight)
            }
            val beforeRect = RectF()
            DocumentGridView.getCellRect(captureGridPoint.index, beforeRect, state, minCellWidth, minCellHeight)
            val focusY = beforeRect.top + state.translateY + beforeRect.height() * captureGridPoint.fractionY
            val cellSpaceWidth = state.screenWidth.toFloat() / state.gridSize.columnCount
            val newScale = if (state.gridSize.columnCount >= state.maxGridSize.columnCount) {
                state.minScale
            } else { cellSpaceWidth / minCellWidth }
            val clampedScaleY = Math2D.clamp(newScale, state.minScaleY, state.maxScaleY)
            val newCellHeight = state.getCellHeight(minCellHeight, clampedScaleY)
            val afterPos = getCellPosition(state.gridSize, cellSpaceWidth, newCellHeight, captureGridPoint.index)
            afterPos.y += newCellHeight * captureGridPoint.fractionY
            state.scale = newScale
            if (!Math2D.isAlmostZero(state.translateX)) {
                state.translateX = 0f
            }
            state.translateY = -afterPos.y + focusY
            val clampedY = Math2D.clamp(state.translateY, minY, maxY)
            if (!Math2D.isAlmostZero(state.translateY - clampedY)) {
                state.translateY = clampedY
            }
            return state.toGridState(minCellHeight)
        }

        /**
         * Column count is how many cells of this width fit the screen. The +0.5 keeps a width that
         * is a hair too large from losing a column. Example: floor(1200.5/400.0001) is 3, not 2. A
         * near-zero width puts every item in one row. Rows are rounded up, so 10 items in 3
         * columns give 4 rows. Both counts are at least 1.
         */
        private fun getGridSize(cellWidth: Float): GridSize {
            val columnCount: Int
            if (Math2D.isAlmostZero(cellWidth)) {
                columnCount = state.itemCount
            } else {
                columnCount = Math.floor((state.screenWidth.toDouble() + 0.5) / cellWidth).toInt()
                        .let { Math.max(1, it) }
            }
            val rowCount = Math.ceil(state.itemCount.toDouble() / columnCount.toDouble()).toInt()
            return GridSize(columnCount, Math.max(1, rowCount))
        }

        /**
         * Converts a focus point to a cell index plus the fraction within that cell, using slot
         * width and scaleY height. Row and column are clamped into the grid, so a focus outside it
         * anchors to an edge cell, and the fraction can then fall outside 0..1.
         */
        private fun getGridPoint(focusX: Float, focusY: Float): GridPoint {
            val cellSpaceWidth = state.screenWidth.toFloat() / state.gridSize.columnCount
            val cellSpaceHeight = getCellHeight(state.scaleY)
            val localX = (focusX - state.translateX) / cellSpaceWidth
            val localY = (focusY - state.translateY) / cellSpaceHeight
            val column = Math2D.clamp(Math.floor(localX.toDouble()).toInt(), 0, state.gridSize.columnCount - 1)
            val row = Math2D.clamp(Math.floor(localY.toDouble()).toInt(), 0, state.gridSize.rowCount - 1)
            val index = state.gridSize.columnCount * row + column
            return GridPoint(index, localX - column, localY - row)
        }

        /**
         * Same mapping as getGridPoint, but returns -1 outside the grid instead of clamping. In a
         * partly filled last row, the index can point past the last item.
         */
        fun hitTestCell(focusX: Float, focusY: Float): Int {
            val cellSpaceWidth = state.screenWidth.toFloat() / state.gridSize.columnCount
            val cellSpaceHeight = getCellHeight(state.scaleY)
            val localX = (focusX - state.translateX) / cellSpaceWidth
            val localY = (focusY - state.translateY) / cellSpaceHeight
            val column = Math.floor(localX.toDouble()).toInt()
            if (column < 0 || column >= state.gridSize.columnCount) return -1
            val row = Math.floor(localY.toDouble()).toInt()
            if (row < 0 || row >= state.gridSize.rowCount) return -1
            return state.gridSize.columnCount * row + column
        }

        /**
         * first is the scale clamped into range. second is a resistance factor that is 1 inside
         * the range and slightly below 1 past a bound. Example: min 1.5 and requested 1.0 give
         * (1.5 - 0.05)/1.5, about 0.967.
         */
        private fun clipScale(scale: Float, minScale: Float, maxScale: Float): Pair<Float, Float> {
            if (minScale > scale) {
                return Pair(minScale, (minScale - (minScale - scale) * 0.1f) / minScale)
            }
            if (maxScale < scale) {
                return Pair(maxScale, (maxScale - (maxScale - scale) * 0.1f) / maxScale)
            }
            return Pair(scale, 1f)
        }

        /**
         * Writes the rect in grid coordinates. onDraw adds translateX and translateY itself.
         */
        fun getCellRect(index: Int, dest: RectF) {
            DocumentGridView.getCellRect(index, dest, state, minCellWidth, minCellHeight)
        }

        /**
         * Fling and capture are cleared even when no layout can be computed. Only a layout that
         * can be computed starts a manipulation and requests a fresh anchor.
         */
        fun beginManipulation() {
            hasFling = false
            isCaptured = false
            if (!state.canLayout) return
            isCapturing = true
            isManipulating = true
        }

        /**
         * Settles the layout only if a manipulation was running. keepScaleExperienced lets a lift
         * that leaves other pointers down keep isScaleExperienced.
         */
        fun endManipulation(keepScaleExperienced: Boolean = false) {
            if (isManipulating) {
                fixLayout()
            }
            if (!keepScaleExperienced) isScaleExperienced = false
            isCapturing = false
            isManipulating = false
            isCaptured = false
        }

        /**
         * Ignored outside a manipulation. The stored velocities are used by the view's
         * endManipulation to start the scroller.
         */
        fun setFling(velocityX: Float, velocityY: Float) {
            if (!isManipulating) return
            this.velocityX = velocityX
            this.velocityY = velocityY
            hasFling = true
        }

        /**
         * Requests a fresh anchor, so the next updateLayout anchors at the scale gesture's focus
         * rather than the earlier scroll anchor.
         */
        fun beginScaling() {
            isCapturing = true
            isScaleExperienced = true
            isScaling = true
        }

        /**
         * Also requests a fresh anchor, so scrolling after the pinch anchors at the remaining
         * pointer's position.
         */
        fun endScaling() {
            isCapturing = true
            isScaling = false
        }

        /**
         * Ignored when no manipulation is running. Otherwise it stores the anchor from the current
         * layout and clears the pending request.
         */
        fun setCapture(focusX: Float, focusY: Float) {
            if (!isManipulating) return
            captureGridPoint = getGridPoint(focusX, focusY)
            isCapturing = false
            isCaptured = true
        }
    }

    /**
     * Decides which single gesture a touch sequence becomes. It records where pointers went down
     * while undecided, then locks in paging or scrolling by the dominant axis of movement. Scaling
     * and dragging are set from outside.
     */
    internal class GestureRestriction internal constructor(context: Context) {
        enum class Mode { IDLE, PENDING, SCROLLING, PAGING, SCALING, DRAGGING }

        /**
         * Paging touch slop in pixels, scaled for the device by ViewConfiguration.
         */
        private val touchSlop: Int = ViewConfiguration.get(context).scaledPagingTouchSlop
        /**
         * Several flags can be set at once, so the order of these checks sets the priority:
         * dragging, scaling, paging, scrolling, pending, idle.
         */
        val mode: Mode
            get() {
                if (isDragging)
                    return GestureRestriction.Mode.DRAGGING
                if (isScaling)
                    return GestureRestriction.Mode.SCALING
                if (isPaging)
                    return GestureRestriction.Mode.PAGING
                if (isScrolling)
                    return GestureRestriction.Mode.SCROLLING
                if (isPending)
                    return GestureRestriction.Mode.PENDING
                return GestureRestriction.Mode.IDLE
            }

        private var isPending: Boolean = false
        private var isScrolling: Boolean = false
        private var isPaging: Boolean = false
        private var isScaling: Boolean = false
        private var isDragging: Boolean = false
        /**
         * Down positions by pointer ID, recorded only while the mode is PENDING.
         */
        private var pointers: SparseArray<PointF> = SparseArray()

        /**
         * The first down from IDLE starts PENDING. Later pointers are recorded only while the
         * gesture is still undecided, and a pointer ID already present keeps its original
         * position.
         */
        internal fun onPointerDown(event: MotionEvent) {
            if (mode == GestureRestriction.Mode.IDLE) {
                isPending = true
            }
            if (mode != GestureRestriction.Mode.PENDING) return
            val pointerID = event.getPointerId(event.actionIndex)
            if (pointers[pointerID] != null) return
            pointers.put(pointerID, PointF(event.getX(event.actionIndex), event.getY(event.actionIndex)))
        }

        /**
         * Compares each pointer's travel from its down point. The dominant axis must pass the
         * slop: horizontal sets paging and vertical sets scrolling. The first pointer to cross
         * decides, and the mode then leaves PENDING so later moves return at once. Example with
         * slop 16: dx 20 and dy 5 give paging. Equal travel counts as vertical.
         */
        internal fun onPointerMove(event: MotionEvent) {
            if (mode != GestureRestriction.Mode.PENDING) return
            for (i in 0..event.pointerCount - 1) {
                val pointerID = event.getPointerId(i)
                val point = pointers[pointerID] ?: continue
                val diffX = Math.abs(event.getX(i) - point.x)
                val diffY = Math.abs(event.getY(i) - point.y)
                if (diffX > diffY) {
                    if (diffX > touchSlop) {
                        isPaging = true
                        return
                    }
                } else {
                    if (diffY > touchSlop) {
                        isScrolling = true
                        return
                    }
                }
            }
        }

        /**
         * Lifting the last pointer resets every flag. Any other lift only forgets that pointer's
         * down position.
         */
        fun onPointerUp(event: MotionEvent) {
            if (event.pointerCount <= 1) {
                reset()
            } else {
                val pointerID = event.getPointerId(event.actionIndex)
                pointers.remove(pointerID)
            }
        }

        /**
         * True when this up event lifts the final pointer. The view negates it to keep the
         * scale-experienced flag while other fingers remain.
         */
        fun testOnPointerUp(event: MotionEvent): Boolean {
            return event.pointerCount <= 1
        }

        /**
         * Ignored while dragging. Starting a pinch cancels a paging decision.
         */
        fun beginScaling() {
            if (isDragging) return
            isPaging = false
            isScaling = true
        }

        fun endScaling() {
            isScaling = false
        }

        fun notifyDragging() {
            isDragging = true
        }

        fun reset() {
            isPending = false
            isScrolling = false
            isPaging = false
            isScaling = false
            isDragging = false
            pointers.clear()
        }
    }

    /**
     * Parcels the live layout and the stashed comparing-mode layout after the base view state. The
     * read order in the parcel constructor matches writeToParcel.
     */
    class SavedState : View.BaseSavedState {
        var currentLayoutState: LayoutState? = null
        var savedLayoutState: LayoutState? = null

        constructor(parcel: Parcel?) : super(parcel) {
            currentLayoutState = parcel?.readParcelable(LayoutState::class.java.classLoader)
            savedLayoutState = parcel?.readParcelable(LayoutState::class.java.classLoader)
        }

        constructor(superState: Parcelable?) : super(superState)

        override fun writeToParcel(out: Parcel?, flags: Int) {
            super.writeToParcel(out, flags)
            out?.writeParcelable(currentLayoutState, 0)
            out?.writeParcelable(savedLayoutState, 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel?): SavedState? {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Each constructor runs setup, which adds the insets listener on API 21 and above.
     */
    constructor(context: Context?) : super(context) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup()
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setup()
    }

    /**
     * Declared before layoutManager because its minimum cell sizes are read in that initializer,
     * and property initializers run in declaration order.
     */
    internal val palette = DocumentGridViewPalette(getContext())
    private val workRect = RectF()
    private val lerpBackColor = LerpColor(333)
    /**
     * Layout stashed when entering comparing mode so it can be put back when leaving it.
     */
    private var savedLayoutState: LayoutState? = null
    /**
     * Target background color. The plain grid color applies when there is no source or the source
     * is idle or ready to compare; the comparing color applies otherwise. lerpBackColor eases
     * between them.
     */
    private val currentBackColor: Int
        get() {
            val currentState = source?.viewState
            return when (currentState) {
                null, DocumentGridViewState.IDLE, DocumentGridViewState.READY_COMPARING -> palette.gridBackColor
                else -> palette.comparingGridBackColor
            }
        }

    val isGridLaidOut: Boolean
        get() = layoutManager.state.canLayout
    val clientWidth: Int
        get() = layoutManager.state.screenWidth
    val clientHeight: Int
        get() = layoutManager.state.clientHeight
    /**
     * Reports the layout the grid will settle at, not the live translation, so listeners do not
     * see overscroll.
     */
    val gridState: GridState
        get() = layoutManager.simulateFixLayout()

    /**
     * Forwards every layout change to the view-level listener with this view as the argument.
     */
    internal val layoutManager = LayoutManager(4f, 3f, palette.minCellWidth, palette.minCellHeight).apply {
        onGridLayoutChanged = {
            this@DocumentGridView.onGridLayoutChanged?.invoke(this@DocumentGridView)
        }
    }
    internal val dragManager = DragManager()
    internal val itemRenderers = ArrayList<DocumentGridViewItemRenderer>()
    /**
     * Setting the same source does nothing. Otherwise the old source's callbacks are detached and
     * every renderer is released before the new source is wired up, so callbacks from the old
     * renderers stop reaching this view.
     */
    var source: DocumentGridViewSource? = null
        set(value) {
            if (field == value) return
            field?.onViewStateChanged = null
            field?.onItemsChanged = null
            field?.onItemAdded = null
            field?.onItemRemoved = null
            for (renderer in itemRenderers) {
                renderer.onInvalidated = null
                renderer.onPageChanged = null
                renderer.release()
            }
            itemRenderers.clear()

            field = value
            if (value != null) {
                // Comparisons use the declaration order of DocumentGridViewState values. Crossing
                // into IN_COMPARING or later stashes the layout, and resets it if the selection
                // size differs, so the next onLayout recomputes it. Crossing back restores the
                // stash only when its item count differs from the current one; with no stash the
                // layout is reset.
                value.onViewStateChanged = lambda@ { prev, next ->
                    stopScroll()
                    if (prev < DocumentGridViewState.IN_COMPARING && next >= DocumentGridViewState.IN_COMPARING) {
                        savedLayoutState = layoutManager.state.copy()
                        val current = source
                        if (current != null && current.selectedCount != layoutManager.state.itemCount) {
                            layoutManager.state = LayoutState()
                        }
                    } else if (prev >= DocumentGridViewState.IN_COMPARING && next < DocumentGridViewState.IN_COMPARING) {
                        val s = savedLayoutState
                        if (s != null) {
                            if (layoutManager.state.itemCount != s.itemCount) {
                                layoutManager.state = s
                            }
                            savedLayoutState = null
                        } else {
                            layoutManager.state = LayoutState()
                        }
                    }
                    bringSelectionToFront()
                    requestLayout()
                    invalidate()
                }
                // A change to the items refreshes each renderer's image visibility and redraws.
                value.onItemsChanged = lambda@ {
                    for (renderer in itemRenderers) {
                        renderer.updateImageVisibility()
                        invalidate()
                    }
                }
                // A renderer is created only when a signed-in user tag is available. Without one
                // the item gets no renderer and is not drawn.
                value.onItemAdded = lambda@ { item ->
                    val user = getDrateNixApp(this).userSession?.signedInUser?.user?.toTag() ?: return@lambda
                    val renderer = DocumentGridViewItemRenderer(context, palette, user, value.headlineAndClock, item)
                    // Redraws only while the item is still in the source, so late callbacks from
                    // removed items do nothing.
                    renderer.onInvalidated = lambda@ {
                        (value.items.find { it == item })?.let {
                            invalidate()
                        }
                    }
                    // A page change counts as a click in idle or ready modes. In comparing modes
                    // it toggles the item's selection instead.
                    renderer.onPageChanged = {
                        (value.items.find { it == item })?.let {
                            invalidate()
                            when (source?.viewState) {
                                null, DocumentGridViewState.IDLE, DocumentGridViewState.READY_COMPARING ->
                                    onItemClicked?.invoke(item)
                                else -> source?.toggleSelection(item)
                            }
                        }
                    }
                    itemRenderers.add(renderer)
                }
                // Renderers are matched by user id. Removing one asks the next layout to reset the
                // grid size, which returns the scale to its minimum.
                value.onItemRemoved = lambda@ { item ->
                    val renderer = itemRenderers.find { it.item.user.id == item.user.id } ?: return@lambda
                    renderer.onInvalidated = null
                    renderer.onPageChanged = null
                    itemRenderers.remove(renderer)
                    renderer.release()

                    shouldResetGridSize = true
                    requestLayout()
                    invalidate()
                }
                // Builds renderers for the items already in the new source, wired the same way as
                // in onItemAdded.
                for (i in value.items) {
                    val user = getDrateNixApp(this).userSession?.signedInUser?.user?.toTag() ?: continue
                    val renderer = DocumentGridViewItemRenderer(context, palette, user, value.headlineAndClock, i)
                    renderer.onInvalidated = lambda@ {
                        (value.items.find { it == i })?.let {
                            invalidate()
                        }
                    }
                    renderer.onPageChanged = {
                        (value.items.find { it == i })?.let {
                            invalidate()
                            when (source?.viewState) {
                                null, DocumentGridViewState.IDLE, DocumentGridViewState.READY_COMPARING ->
                                    onItemClicked?.invoke(i)
                                else -> source?.toggleSelection(i)
                            }
                        }
                    }
                    itemRenderers.add(renderer)
                }
                shouldResetGridSize = true
            }
            bringSelectionToFront()
            requestLayout()
            invalidate()
        }

    /**
     * Consumed by onLayout once setSpec succeeds. While true, setSpec resets the scale to minScale
     * instead of keeping it.
     */
    internal var shouldResetGridSize = true

    /**
     * Drives flings; computeScroll copies its position into the layout translation.
     */
    private val scroller = OverScroller(context)
    /**
     * Passed to each renderer's draw call. Cleared when the scroller finishes or is stopped.
     */
    private var inFling = false

    /**
     * Bottom of a header drawn above the grid. contentOffsetY keeps grid content and touches below
     * it in the non-comparing modes.
     */
    var measuredHeaderBottom: Int = 0
    private var windowInsetTop: Int = 0

    internal val gestureRestriction = GestureRestriction(context)
    /**
     * Long presses are turned off so a held finger is never reported as a long press.
     */
    private val gestureDetector = GestureDetector(getContext(), DocumentGridViewGestureListener(this)).apply {
        setIsLongpressEnabled(false)
    }
    private val scaleGestureDetector = ScaleGestureDetector(getContext(), DocumentGridViewScaleListener(this))

    var onItemClicked: ((item: DocumentGridViewItem) -> Unit)? = null
    var onItemCheckChanged: ((item: DocumentGridViewItem) -> Unit)? = null
    var onGridLayoutChanged: ((grid: DocumentGridView) -> Unit)? = null

    /**
     * On API 21 and above the top system inset comes from this listener; below that,
     * fitSystemWindows records it. The insets pass on unchanged.
     */
    private fun setup() {
        if (Build.VERSION.SDK_INT >= 21) {
            ViewCompat.setOnApplyWindowInsetsListener(this, object : android.support.v4.view.OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View?, insets: WindowInsetsCompat?): WindowInsetsCompat? {
                    windowInsetTop = insets?.systemWindowInsetTop ?: 0
                    return insets
                }
            })
        }
    }

    /**
     * true turns quick-scale off, so the flag is inverted on the way to the detector.
     */
    fun disableQuickScale(value: Boolean) {
        scaleGestureDetector.setQuickScaleEnabled(!value)
    }

    override fun fitSystemWindows(insets: Rect?): Boolean {
        if (Build.VERSION.SDK_INT < 21 && !isInEditMode) {
            windowInsetTop = insets?.top ?: 0
        }
        return super.fitSystemWindows(insets)
    }

    /**
     * Stores a copy of the live layout, so later changes to the live state do not alter the saved
     * one.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return SavedState(super.onSaveInstanceState()).apply {
            currentLayoutState = layoutManager.state.copy()
            savedLayoutState = this@DocumentGridView.savedLayoutState
        }
    }

    /**
     * States this view did not create go to the base class unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) {
            return super.onRestoreInstanceState(state)
        }
        super.onRestoreInstanceState(state.getSuperState())
        state.currentLayoutState?.let { layoutManager.state = it }
        savedLayoutState = state.savedLayoutState
    }

    /**
     * Space reserved above the grid. Idle and ready modes keep the larger of the inset and the
     * header bottom. Comparing modes keep only the inset, so the grid also covers the header area.
     */
    private val contentOffsetY: Int
        get() {
            val currentState = source?.viewState
            return when (currentState) {
                null, DocumentGridViewState.IDLE, DocumentGridViewState.READY_COMPARING ->
                    Math.max(windowInsetTop, measuredHeaderBottom)
                else -> windowInsetTop
            }
        }

    /**
     * Idle and ready modes lay out every item; comparing modes lay out only the selected ones.
     * After a new comparing layout the selection is trimmed to fit the grid, and listeners hear
     * about it only if something was trimmed. Renderer sizes are pushed on every layout pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val source = source ?: return
        if (source.viewState == DocumentGridViewState.IDLE ||
                source.viewState == DocumentGridViewState.READY_COMPARING) {
            if (layoutManager.setSpec(width, height, source.count, contentOffsetY, shouldResetGridSize)) {
                shouldResetGridSize = false
            }
        } else {
            if (layoutManager.setSpec(width, height, source.selectedCount, contentOffsetY, shouldResetGridSize)) {
                shouldResetGridSize = false
                val gridSize = layoutManager.state.gridSize
                if (source.trimSelection(gridSize)) {
                    this.onGridLayoutChanged?.invoke(this)
                }
            }
        }
        applyItemSizeAll()
    }

    /**
     * Cell sizes are rounded to whole pixels, and nothing is pushed until a layout can be
     * computed.
     */
    private fun applyItemSizeAll() {
        if (layoutManager.state.canLayout) {
            val width = Math.round(layoutManager.cellWidth)
            val height = Math.round(layoutManager.cellHeight)
            for (i in itemRenderers) {
                i.setClientSize(width, height)
            }
        }
    }

    /**
     * In IN_COMPARING with only part of the items selected, moves the selected renderers to the
     * end of the list in selection order. Draw order follows list order, so these draw on top.
     */
    private fun bringSelectionToFront() {
        val source = source ?: return
        if (source.viewState != DocumentGridViewState.IN_COMPARING) return
        if (source.count == source.selectedCount) return
        for (item in source.selectionOrderedItems) {
            val renderer = itemRenderers.find lambda@ { it.item.user.id == item?.user?.id } ?: continue
            itemRenderers.remove(renderer)
            itemRenderers.add(renderer)
        }
    }

    private fun bringRendererToFront(renderer: DocumentGridViewItemRenderer) {
        itemRenderers.remove(renderer)
        itemRenderers.add(renderer)
    }

    /**
     * Draws the eased background, then a highlight on the cell under each exclusive drag, then
     * each renderer in list order at the cell of its current order. A renderer whose item has no
     * order is reset instead of drawn.
     */
    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        val current = System.currentTimeMillis()
        val source = this.source ?: return

        canvas.drawColor(lerpBackColor.getColor(current, currentBackColor))
        var invalidating = lerpBackColor.inChanging
        // The highlight marks the cell where an exclusively dragged renderer's center would land
        // if dropped now.
        for (i in 0..dragManager.getDraggingCount() - 1) {
            val item = dragManager.getAt(i)
            if (!item.renderer.isCaptureExclusive()) continue
            val currentX = item.renderer.currentCenterX
            val currentY = item.renderer.currentCenterY
            val gridIndex: Int = layoutManager.hitTestCell(currentX, currentY)
            if (gridIndex < 0) continue
            layoutManager.getCellRect(gridIndex, workRect)
            // Shifts the grid-space rect by the layout translation into view coordinates.
            workRect.left += layoutManager.state.translateX
            workRect.top += layoutManager.state.translateY
            workRect.right += layoutManager.state.translateX
            workRect.bottom += layoutManager.state.translateY
            canvas.drawRect(workRect, palette.cellHighlightPaint)
        }
        val suppressName = source.viewMode == DocumentGridViewMode.SUPPRESS_NAME
        val hideAnswer = source.hideAnswer
        for (renderer in itemRenderers) {
            val order = source.findOrderByItem(renderer.item)
            if (order >= 0) {
                layoutManager.getCellRect(order, workRect)
                renderer.draw(canvas, width, height, workRect, layoutManager.state.translateX, layoutManager.state.translateY,
                        layoutManager.isManipulating, inFling, current, suppressName, hideAnswer, source.viewState)
                if (renderer.isAnimating) {
                    invalidating = true
                }
            } else {
                renderer.reset()
            }
        }
        // Frames are requested here only while no fling runs, because computeScroll already
        // requests one per fling frame.
        if (invalidating && scroller.isFinished) {
            postInvalidateOnAnimation()
        }
    }

    /**
     * Each frame the scroller position replaces the translation directly, and listeners are told.
     * When the scroller stops, inFling is cleared.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            layoutManager.state.translateX = scroller.currX.toFloat()
            layoutManager.state.translateY = scroller.currY.toFloat()
            postInvalidateOnAnimation()
            this.onGridLayoutChanged?.invoke(this)
        } else {
            inFling = false
        }
    }

    /**
     * Each wheel event is one complete manipulation. Positive vertical scroll removes a column
     * (larger cells), other values add one, all around the pointer. endManipulation then snaps and
     * clamps.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_SCROLL -> {
                layoutManager.beginManipulation()
                layoutManager.beginScaling()
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0) {
                    layoutManager.decrementGridSize(event.x, event.y)
                } else {
                    layoutManager.incrementGridSize(event.x, event.y)
                }
                layoutManager.endScaling()
                endManipulation()
                return true
            }
        }
        return false
    }

    /**
     * If the base view consumes the event, or the view is disabled, every gesture, drag and
     * manipulation is cancelled. Touches above contentOffsetY are ignored unless a gesture is
     * already running, which leaves the header area free.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (super.onTouchEvent(event)) {
            gestureRestriction.reset()
            dragManager.cancelAll()
            endManipulation()
            return true
        }
        if (!isEnabled) {
            gestureRestriction.reset()
            dragManager.cancelAll()
            endManipulation()
            return false
        }

        if (event.y >= contentOffsetY ||
                gestureRestriction.mode != GestureRestriction.Mode.IDLE ||
                layoutManager.isManipulating ||
                layoutManager.isScaling ||
                scaleGestureDetector.isInProgress ||
                dragManager.isDragging
        ) {
            val action = event.actionMasked
            val source = this.source
            when {
                source == null -> return false
                action == MotionEvent.ACTION_DOWN -> onPointerDown(event, source)
                action == MotionEvent.ACTION_MOVE -> onPointerMove(event)
                action == MotionEvent.ACTION_POINTER_DOWN -> onPointerDown(event, source)
            }
            // The pointer bookkeeping above runs before both detectors, so drags and gesture mode
            // are decided before the scale and gesture listeners see the event.
            scaleGestureDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            // endManipulation runs before onPointerUp, because onPointerUp can reset
            // gestureRestriction. keepExperienced is read first for the same reason.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
                val keepExperienced = !gestureRestriction.testOnPointerUp(event)
                endManipulation(keepExperienced)
                onPointerUp(event, source)
            }
            return true
        }

        return false
    }

    /**
     * Any new pointer stops a fling. No drag starts while scaling, and a pointer already dragging
     * is not registered twice. A renderer is offered the drag only if it is not already captured
     * and hit-tests the point.
     */
    private fun onPointerDown(event: MotionEvent, source: DocumentGridViewSource) {
        stopScroll()
        this.gestureRestriction.onPointerDown(event)
        if (this.layoutManager.isScaling) return
        val pointerID = event.getPointerId(event.actionIndex)
        if (this.dragManager.isCaptured(pointerID)) return

        val fx = event.getX(event.actionIndex)
        val fy = event.getY(event.actionIndex)
        val gridIndex: Int = this.layoutManager.hitTestCell(fx, fy)
        if (gridIndex < 0) return

        val item = source.findItemByOrder(gridIndex) ?: return
        val renderer = this.itemRenderers.find { it.item.user.id == item.user.id } ?: return
        if (!renderer.isCaptured && renderer.hitTest(fx, fy)) {
            if (this.dragManager.register(source.viewState, pointerID, renderer, fx, fy)) {
                // An exclusive drag takes over the whole gesture: the mode becomes DRAGGING, any
                // layout manipulation is settled, and the renderer moves to the front so it draws
                // above the others.
                if (renderer.isCaptureExclusive()) {
                    this.gestureRestriction.notifyDragging()
                    this.endManipulation()
                    this.bringRendererToFront(renderer)
                }
            }
        }
    }

    /**
     * Dragged renderers follow their pointers only in paging or dragging mode. In other modes this
     * method does not move them.
     */
    private fun onPointerMove(event: MotionEvent) {
        this.gestureRestriction.onPointerMove(event)
        if (this.gestureRestriction.mode == GestureRestriction.Mode.PAGING ||
                this.gestureRestriction.mode == GestureRestriction.Mode.DRAGGING) {
            for (i in 0..event.pointerCount - 1) {
                val pointerID = event.getPointerId(i)
                val item = this.dragManager.find(pointerID) ?: continue
                item.move(event.getX(i), event.getY(i))
                this.postInvalidateOnAnimation()
            }
        }
    }

    /**
     * In EDIT_COMPARING, dropping a renderer over a cell calls replaceSelection from its old order
     * to that cell. If the cell holds an item, both renderers move to the front and the target's
     * renderer must not be captured itself. An empty cell is replaced directly. A drop outside the
     * grid changes nothing.
     */
    private fun onPointerUp(event: MotionEvent, source: DocumentGridViewSource) {
        this.gestureRestriction.onPointerUp(event)
        val pointerID = event.getPointerId(event.actionIndex)
        val dragItem = this.dragManager.unregister(pointerID)
        if (dragItem == null) return
        if (source.viewState == DocumentGridViewState.EDIT_COMPARING) {
            val beforeIndex = source.findOrderByItem(dragItem.renderer.item)
            if (beforeIndex >= 0) {
                val dropX = dragItem.renderer.currentCenterX
                val dropY = dragItem.renderer.currentCenterY
                val afterIndex = this.layoutManager.hitTestCell(dropX, dropY)
                if (afterIndex >= 0) {
                    val afterItem = source.findItemByOrder(afterIndex)
                    if (afterItem != null) {
                        val renderer = this.itemRenderers.find { !it.isCaptured && it.item.user.id == afterItem.user.id }
                        if (renderer != null) {
                            this.bringRendererToFront(renderer)
                            this.bringRendererToFront(dragItem.renderer)
                            source.replaceSelection(beforeIndex, afterIndex)
                            this.onGridLayoutChanged?.invoke(this)
                        }
                    } else {
                        source.replaceSelection(beforeIndex, afterIndex)
                        this.onGridLayoutChanged?.invoke(this)
                    }
                }
            }
        }
        this.postInvalidateOnAnimation()
    }

    /**
     * abortAnimation and forceFinished both stop the scroller at its current position; inFling is
     * cleared with them.
     */
    private fun stopScroll() {
        if (!this.scroller.isFinished) {
            this.scroller.abortAnimation()
            this.scroller.forceFinished(true)
            this.inFling = false
        }
    }

    /**
     * Without a running manipulation only the flags are cleared. Otherwise the layout settles,
     * comparing modes trim the selection to the new grid, and renderer sizes update. A fling
     * starts from the settled translation only if none of the settling steps cancelled it.
     */
    private fun endManipulation(keepScaleExperienced: Boolean = false) {
        if (!this.layoutManager.isManipulating) {
            this.layoutManager.endManipulation(keepScaleExperienced)
            return
        }
        this.layoutManager.endManipulation(keepScaleExperienced)
        val source = this.source
        if (source != null && source.viewState != DocumentGridViewState.IDLE &&
                source.viewState != DocumentGridViewState.READY_COMPARING) {
            if (source.trimSelection(this.layoutManager.state.gridSize)) {
                this.onGridLayoutChanged?.invoke(this)
            }
        }
        this.applyItemSizeAll()
        if (this.layoutManager.hasFling) {
            this.scroller.forceFinished(true)
            // Horizontal bounds are both 0, so the fling moves only along Y, between minY and
            // maxY, with no overscroll.
            this.scroller.fling(Math.round(this.layoutManager.state.translateX), Math.round(this.layoutManager.state.translateY),
                    this.layoutManager.velocityX.toInt(), this.layoutManager.velocityY.toInt(),
                    0, 0,
                    this.layoutManager.minY.toInt(), this.layoutManager.maxY.toInt(),
                    0, 0)
            this.inFling = true
            this.postInvalidateOnAnimation()
        } else {
            this.invalidate()
        }
    }
}
