/*
 * Spaces and decorates the rows of a submission list built from SubmissionListItemViewHolder.
 * getItemOffsets reserves room around each row from the holder's hasOffset, isLastItem and
 * cellStyle. onDraw then fills that room for rows with hasOffset. REMARKABLE rows get a border
 * around the cell, and other rows get a divider above them plus an optional section title. Both
 * methods read state that the holder's updateCellView sets, so that state must be current before
 * layout and drawing.
 */
package tv.dratenix.loilonote.submission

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

class SubmissionListItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Also used as the border color of disabled REMARKABLE cells.
     */
    private val dividerColor: Int = ContextCompat.getColor(context, R.color.simple_list_view_divider)
    private val remarkableColor: Int = ContextCompat.getColor(context, R.color.state_blue)

    private val sectionPaint: Paint = Paint().apply {
        isAntiAlias = true
        textSize = context.resources.getDimension(R.dimen.list_section_text_size)
        color = ContextCompat.getColor(context, R.color.simple_list_view_section_text)
    }
    private val dividerPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = dividerColor

        strokeWidth = context.resources.getDimension(R.dimen.divider)
    }

    /**
     * No color is set here because onDraw assigns it for each cell, depending on whether the cell
     * is enabled.
     */
    private val remarkableStrokePaint: Paint = Paint().apply {
        isAntiAlias = true

        strokeWidth = context.resources.getDimension(R.dimen.divider)
    }

    private var spaceHeight: Int = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)
    private var remarkableHorizontalPadding: Int = context.resources.getDimensionPixelSize(R.dimen.list_item_horizontal_padding)
    private val sectionSpaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_section_space_height)
    private var sectionPaddingLeft: Int = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_left)
    private var sectionPaddingBottom: Int = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_bottom)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // Clears any values left in the reused rect, so holders of other types and rows without
        // flags get zero offsets.
        outRect.set(0, 0, 0, 0)

        // Views of any other holder type are neither offset nor drawn over.
        val holder = parent.getChildViewHolder(view) as? SubmissionListItemViewHolder ?: return

        // The top gap holds what onDraw draws. REMARKABLE rows use spaceHeight for the border, and
        // other rows use sectionSpaceHeight for the divider and section title.
        if (holder.hasOffset) {
            if (holder.cellView.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
                outRect.top = spaceHeight
            }
            else {
                outRect.top = sectionSpaceHeight
            }
        }

        if (holder.isLastItem) {
            outRect.bottom = spaceHeight
        }

        // Insets REMARKABLE cells on both sides, so the vertical border lines drawn just outside
        // the cell stay within the list bounds.
        if (holder.cellView.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
            outRect.left = remarkableHorizontalPadding
            outRect.right = outRect.left
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Decorations are drawn only when the list uses a LinearLayoutManager.
        val layoutManager = parent.layoutManager as? LinearLayoutManager ?: return

        // When nothing is visible, both positions are RecyclerView.NO_POSITION. The loop then runs
        // once, finds no holder and stops.
        val firstVisibleItemPosition: Int = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition: Int = layoutManager.findLastVisibleItemPosition()

        var currentIdx = firstVisibleItemPosition
        while (currentIdx <= lastVisibleItemPosition) {
            val holder = parent.findViewHolderForAdapterPosition(currentIdx) as? SubmissionListItemViewHolder
            // Rows without a holder of this type, or without hasOffset, get nothing drawn. The
            // loop still stops at the last visible position.
            if (holder == null || !holder.hasOffset) {
                if (currentIdx == lastVisibleItemPosition) break
                currentIdx++
                continue
            }
            if (holder.cellView.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
                if (!holder.cellView.isEnabled) {
                    remarkableStrokePaint.color = dividerColor
                }
                else {
                    remarkableStrokePaint.color = remarkableColor
                }

                // Shifting by half the stroke width puts the whole line outside the cell. For
                // example, a 2px stroke gives an offset of 1, so the line covers the 2px just
                // beyond the edge.
                val offset = remarkableStrokePaint.strokeWidth * 0.5f

                // The four lines are the left, top, right and bottom edges. Each is extended by
                // the offset so the corners close.
                c.drawLine(holder.cellView.left - offset, holder.cellView.top - offset, holder.cellView.left - offset, holder.cellView.bottom + offset, remarkableStrokePaint)
                c.drawLine(holder.cellView.left - offset, holder.cellView.top - offset, holder.cellView.right + offset, holder.cellView.top - offset, remarkableStrokePaint)
                c.drawLine(holder.cellView.right + offset, holder.cellView.top - offset, holder.cellView.right + offset, holder.cellView.bottom + offset, remarkableStrokePaint)
                c.drawLine(holder.cellView.left - offset, holder.cellView.bottom + offset, holder.cellView.right + offset, holder.cellView.bottom + offset, remarkableStrokePaint)
            }
            else {
                val offset = dividerPaint.strokeWidth * 0.5f
                // The divider spans only the cell's width and sits just above its top, inside the
                // space that getItemOffsets reserved.
                c.drawLine(holder.cellView.left.toFloat(), holder.cellView.top - offset, holder.cellView.right.toFloat(), holder.cellView.top - offset, dividerPaint)

                holder.sectionTitle?.let {
                    val xPos = holder.cellView.left + sectionPaddingLeft
                    // Sets the text baseline so the descent and sectionPaddingBottom end at the
                    // cell top. For example, a top of 100, a fontMetrics.bottom of 4 and a padding
                    // of 6 give a baseline at 90.
                    val yPos = holder.cellView.top - sectionPaint.fontMetrics.bottom - sectionPaddingBottom
                    c.drawText(it, xPos.toFloat(), yPos, sectionPaint)
                }
            }
            if (currentIdx == lastVisibleItemPosition) break
            currentIdx++
        }
    }
}
