/*
 * Adds spacing and draws borders for the destination list, based on flags the adapter sets on each
 * MaterialBoxDestinationHolder. getItemOffsets turns hasOffset and isLastItem into top and bottom
 * gaps and insets REMARKABLE cells on both sides. onDraw then walks the visible rows of a
 * LinearLayoutManager. For rows with hasOffset, it outlines REMARKABLE cells in blue and draws a
 * divider above other cells. Both methods depend on applyState having set the holder's cellStyle
 * before layout.
 */
package tv.dratenix.loilonote.material_box

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell

class MaterialBoxDestinationDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /* properties */

    private val dividerPaint = Paint().also { paint ->
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(context, R.color.simple_list_view_divider)
        // The stroke width comes from the divider dimension; onDraw uses half of it to shift lines
        // outward.
        paint.strokeWidth = context.resources.getDimension(R.dimen.divider)
    }

    private val remarkableStrokePaint = Paint().also { paint ->
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(context, R.color.state_blue)
        paint.strokeWidth = context.resources.getDimension(R.dimen.divider)
    }

    /**
     * Pixel gap placed above hasOffset rows and below the last row.
     */
    private var spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)

    /**
     * Applied to both the left and right of REMARKABLE cells only.
     */
    private var remarkableHorizontalPadding = context.resources.getDimensionPixelSize(R.dimen.list_item_horizontal_padding);

    /* override methods */

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // 一度 outRect を初期化する
        outRect.set(0, 0, 0, 0)

        // Views not held by a MaterialBoxDestinationHolder keep the zeroed offsets.
        parent.getChildViewHolder(view)?.let { it as? MaterialBoxDestinationHolder }?.also { holder ->
            // 先頭項目の位置指定のためのクッション
            if (holder.hasOffset) {
                // Both the new-folder row and the first folder row have hasOffset, so each gets
                // this gap above it.
                outRect.top = spaceHeight
            }

            // 末尾項目の位置指定のためのクッション
            if (holder.isLastItem) {
                outRect.bottom = spaceHeight
            }

            // New Folder を Shared Folder とは別枠で表示するための左右マージン
            if (holder.cellView.cellStyle === SimpleListCell.CellStyle.REMARKABLE) {
                outRect.left = remarkableHorizontalPadding
                outRect.right = remarkableHorizontalPadding
            }
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Under any other layout manager nothing is drawn.
        parent.layoutManager?.let { it as? LinearLayoutManager }?.also { layoutManager ->
            val firstIndex = layoutManager.findFirstVisibleItemPosition()
            val lastIndex = layoutManager.findLastVisibleItemPosition()
            // Inclusive range over the visible adapter positions; rows whose holder is not found
            // are skipped.
            for (index in firstIndex..lastIndex) {
                (parent.findViewHolderForAdapterPosition(index) as? MaterialBoxDestinationHolder)?.also { holder ->
                    if (holder.hasOffset) {
                        if (holder.cellView.cellStyle === SimpleListCell.CellStyle.REMARKABLE) {
                            // Paint strokes are centred on the line, so moving each edge out by
                            // half the width keeps the whole stroke outside the cell; a 2px stroke
                            // shifts out by 1px.
                            val offset = remarkableStrokePaint.strokeWidth * 0.5f
                            // 左の縦線
                            c.drawLine(
                                    holder.cellView.left - offset,
                                    holder.cellView.top - offset,
                                    holder.cellView.left - offset,
                                    holder.cellView.bottom + offset,
                                    remarkableStrokePaint)
                            // トップの線
                            c.drawLine(
                                    holder.cellView.left - offset,
                                    holder.cellView.top - offset,
                                    holder.cellView.right + offset,
                                    holder.cellView.top - offset,
                                    remarkableStrokePaint)
                            // 右の縦線
                            c.drawLine(
                                    holder.cellView.right + offset,
                                    holder.cellView.top - offset,
                                    holder.cellView.right + offset,
                                    holder.cellView.bottom + offset,
                                    remarkableStrokePaint)
                            // ボトムの線
                            c.drawLine(
                                    holder.cellView.left - offset,
                                    holder.cellView.bottom + offset,
                                    holder.cellView.right + offset,
                                    holder.cellView.bottom + offset,
                                    remarkableStrokePaint)
                        } else {
                            // The divider sits just above the first folder row, inside the top gap
                            // from getItemOffsets, with its stroke ending at the cell top.
                            val offset = dividerPaint.strokeWidth * 0.5f
                            c.drawLine(
                                    holder.cellView.left.toFloat(),
                                    holder.cellView.top - offset,
                                    holder.cellView.right.toFloat(),
                                    holder.cellView.top - offset,
                                    dividerPaint)
                        }
                    }
                }
            }
        }
    }
}
