/*
 * Draws a grid of document cells supplied by a ComparisonPlayerSource, with one renderer per
 * document kept in a map keyed by documentId. Assigning a source detaches the old source's
 * callbacks, releases the old renderers and builds new ones, then subscribes to update callbacks.
 * Each update runs begin, added/updated/removed, then end; begin clears both draw-order lists,
 * which the item callbacks then refill. Layout sizes every renderer to one grid cell, and drawing
 * paints the back list and then the front list, tracking readiness and animation.
 */
package tv.dratenix.loilonote.screen_sharing

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Build
import android.support.v4.util.ArrayMap
import android.util.AttributeSet
import android.view.View
import tv.dratenix.loilonote.submission.DocumentGridViewPalette

class ComparisonPlayer : View {

    constructor(context: Context?) : super(context) {
        // Each constructor builds the palette because it is a non-null val with no initializer;
        // every renderer shares this one palette.
        palette = DocumentGridViewPalette(this.context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        palette = DocumentGridViewPalette(this.context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        palette = DocumentGridViewPalette(this.context)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        palette = DocumentGridViewPalette(this.context)
    }

    internal val palette: DocumentGridViewPalette

    /**
     * Owns the renderers: whatever removes one from this map also clears its onInvalidated and
     * releases it.
     */
    internal val itemRenderers = ArrayMap<Long, ComparisonPlayerItemRenderer>()
    internal val zBackList = ArrayList<ComparisonPlayerItemRenderer>()
    internal val zFrontList = ArrayList<ComparisonPlayerItemRenderer>()

    private val workRect = RectF()

    var source: ComparisonPlayerSource? = null
        set(source) {
            // Reassigning the same source is a no-op, so its renderers are not rebuilt.
            if (field != source) {
                field?.onBeginUpdate = null
                field?.onItemAdded = null
                field?.onItemUpdated = null
                field?.onItemsRemoved = null
                field?.onEndUpdate = null

                // Recycling first stops the old renderers from invalidating this view after the
                // switch.
                recycle()

                field = source
                if (field != null) {
                    // init without update
                    for (item in field!!.items) {
                        val itemRenderer = ComparisonPlayerItemRenderer(context, palette, item.value)
                        itemRenderer.onInvalidated = { invalidate() }
                        itemRenderers.put(item.value.documentId, itemRenderer)
                        zBackList.add(itemRenderer)
                    }
                    // Sizes the new renderers now, because a layout pass may not follow the
                    // assignment.
                    applyItemSizeAll()
                    invalidate()

                    // register callbacks
                    field!!.onBeginUpdate = {
                        zFrontList.clear()
                        zBackList.clear()
                    }
                    // Since onBeginUpdate empties both lists, only items reported here or through
                    // onItemUpdated during the current update get drawn afterwards.
                    field!!.onItemAdded = { item ->
                        val itemRenderer = ComparisonPlayerItemRenderer(context, palette, item)
                        itemRenderer.onInvalidated = { invalidate() }
                        itemRenderers.put(item.documentId, itemRenderer)
                        zBackList.add(itemRenderer)
                    }
                    field!!.onItemUpdated = { item, isInteracting ->
                        val itemRenderer = itemRenderers[item.documentId]
                        if (itemRenderer != null) {
                            // Interacting items go to the front list, which onDraw paints last so
                            // they appear on top.
                            if (isInteracting) {
                                zFrontList.add(itemRenderer)
                            } else {
                                zBackList.add(itemRenderer)
                            }
                        } else {
                            // An update for an unknown documentId is handled like an addition.
                            val itemRenderer = ComparisonPlayerItemRenderer(context, palette, item)
                            itemRenderer.onInvalidated = { invalidate() }
                            itemRenderers.put(item.documentId, itemRenderer)
                            zBackList.add(itemRenderer)
                        }
                    }
                    field!!.onItemsRemoved = { items ->
                        for (item in items) {
                            // Removal only drops the map entry and releases the renderer.
                            val itemRenderer = itemRenderers.remove(item.documentId)
                            if (itemRenderer != null) {
                                itemRenderer.onInvalidated = null
                                itemRenderer.release()
                            }
                        }
                    }
                    field!!.onEndUpdate = { hasPartsChanged ->
                        if (hasPartsChanged) {
                            // requestLayout leads to onLayout, which resizes every renderer to the
                            // new cell size.
                            requestLayout()
                        }
                        invalidate()
                    }
                }
            }
        }

    /**
     * Until the view has a nonzero size and the source can lay out, cell sizes are 0 and onDraw
     * draws nothing.
     */
    val canLayout: Boolean get() = (width > 0 && height > 0 && source?.canLayout ?: false)

    val cellWidth: Float get() {
        if (!canLayout) { return 0f }
        // Example: width 1080 with 3 columns gives cells 360 wide.
        return width.toFloat() / source!!.columnCount
    }
    val cellHeight: Float get() {
        if (!canLayout) { return 0f }
        // Scales the view height by scrollableHeight/screenHeight, then splits it among the rows,
        // e.g. height 1000, scrollable 3000, screen 1500, 4 rows gives 500.
        return height.toFloat() * source!!.scrollableHeight / source!!.screenHeight / source!!.rowCount
    }

    fun getCellRect(index: Int, dest: RectF) {
        val source = source ?: return

        // Converts the source's scroll offset into view pixels and negates it so the rows move up,
        // e.g. offset 300, height 1000, screenHeight 1500 gives -200.
        val sourceOffsetY = -source.scrollOffset * height / source.screenHeight
        val cellWidth = cellWidth
        val cellHeight = cellHeight

        // Cells are in row-major order: index 7 with 3 columns lands in column 1, row 2.
        val columnIndex = index % source.columnCount
        val rowIndex = index / source.columnCount

        val x = columnIndex * cellWidth
        val y = sourceOffsetY + rowIndex * cellHeight

        dest.set(x, y, x + cellWidth, y + cellHeight)
    }

    /**
     * Holds the combined readiness from the last onDraw; onReadyChanged fires only when it flips.
     */
    var isReadied: Boolean = true
    var onReadyChanged: (() -> Unit)? = null

    private fun recycle() {
        zFrontList.clear()
        zBackList.clear()
        for (itemRenderer in itemRenderers.values) {
            itemRenderer.onInvalidated = null
            itemRenderer.release()
        }
        itemRenderers.clear()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Every layout pass pushes the current cell size to all renderers.
        applyItemSizeAll()
    }

    private fun applyItemSizeAll() {
        if (!canLayout) { return }
        // Cell sizes are rounded to whole pixels before they are passed to the renderers.
        val w = Math.round(cellWidth)
        val h = Math.round(cellHeight)
        for (itemRenderer in itemRenderers.values) {
            itemRenderer.setClientSize(w, h)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) { return }
        if (!canLayout) { return }

        // One timestamp is shared by every renderer drawn in this frame.
        val now = System.currentTimeMillis()
        var isAnimating = false
        var isReadied = true
        // Each renderer is positioned by its item's order, not by its position in the list.
        for (itemRenderer in zBackList) {
            getCellRect(itemRenderer.item.order, workRect)
            itemRenderer.draw(canvas, width, height, workRect, now, source!!.anonymous)
            if (itemRenderer.isAnimating) {
                isAnimating = true
            }
            if (!itemRenderer.isReadied) { isReadied = false }
        }
        // Drawn after the back list so that interacting items overlap the others.
        for (itemRenderer in zFrontList) {
            getCellRect(itemRenderer.item.order, workRect)
            itemRenderer.draw(canvas, width, height, workRect, now, source!!.anonymous)
            if (itemRenderer.isAnimating) {
                isAnimating = true
            }
            if (!itemRenderer.isReadied) { isReadied = false }
        }

        if (isReadied != this.isReadied) {
            this.isReadied = isReadied
            onReadyChanged?.invoke()
        }
        // Another frame is scheduled while any renderer still reports that it is animating.
        if (isAnimating) {
            postInvalidateOnAnimation()
        }
    }

}
