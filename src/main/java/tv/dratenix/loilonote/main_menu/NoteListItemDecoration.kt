/*
 * Adds spacing and borders to note list rows, driven by the flags that the adapter sets on each
 * NoteListItemViewHolder. getItemOffsets reserves space above rows with hasOffset, below the last
 * item, and at both sides of REMARKABLE cells. onDraw then paints inside that reserved space for
 * the visible rows: a four-sided box around REMARKABLE cells and a single line above other rows
 * with hasOffset. Colors and sizes are read once from resources in init. onDraw draws nothing
 * unless the layout manager is a LinearLayoutManager.
 */
package tv.dratenix.loilonote.main_menu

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

class NoteListItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val dividerColor: Int =
        ContextCompat.getColor(context, R.color.simple_list_view_divider)
    private val remarkableColor: Int =
        ContextCompat.getColor(context, R.color.state_blue)
    private val dividerPaint: Paint = Paint()
    private val remarkableStrokePaint: Paint = Paint()
    /**
     * The gap in pixels reserved above and below rows, wide enough to hold the drawn lines.
     */
    private var spaceHeight: Int
    private var remarkableHorizontalPadding: Int

    init {
        dividerPaint.isAntiAlias = true
        dividerPaint.color = dividerColor
        dividerPaint.strokeWidth = context.resources.getDimension(R.dimen.divider)

        remarkableStrokePaint.isAntiAlias = true
        // The color is set on every onDraw call, because it depends on whether the cell is
        // enabled.
        remarkableStrokePaint.strokeWidth = context.resources.getDimension(R.dimen.divider)

        spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)
        remarkableHorizontalPadding = context.resources.getDimensionPixelSize(R.dimen.list_item_horizontal_padding)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Clears outRect so that rows matching none of the cases below get no spacing.
        outRect.set(0, 0, 0, 0)
        // Views held by any other holder type keep zero offsets.
        val holder: NoteListItemViewHolder = (parent.getChildViewHolder(view) as? NoteListItemViewHolder) ?: return
        if (holder.hasOffset) {
            outRect.top = spaceHeight
        }
        if (holder.isLastItem) {
            outRect.bottom = spaceHeight
        }
        // Only the REMARKABLE style is inset horizontally, which leaves room for the box's side
        // lines.
        if (holder.cellView.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
            outRect.left = remarkableHorizontalPadding
            outRect.right = remarkableHorizontalPadding
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = (parent.layoutManager as? LinearLayoutManager) ?: return
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        // Positions with no attached NoteListItemViewHolder are skipped by the null check below.
        for (i in firstPosition .. lastPosition) {
            val holder = parent.findViewHolderForAdapterPosition(i) as? NoteListItemViewHolder
            if (holder != null) {
                if (holder.hasOffset) {
                    // separete two cases and use different logic.
                    if (holder.cellView.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
                        run {
                            // change remarkable color
                            if (!holder.cellView.isEnabled) {
                                // A disabled box is drawn in the divider color; an enabled one is
                                // drawn in blue.
                                remarkableStrokePaint.color = dividerColor
                            } else {
                                remarkableStrokePaint.color = remarkableColor
                            }
                            // Strokes are centered on their coordinates, so shifting each one by
                            // half its width keeps it just outside the cell. For example, a 2px
                            // stroke gives offset 1, and the left line at left-1 covers left-2 to
                            // left.
                            val offset = remarkableStrokePaint.strokeWidth * 0.5f

                            // draw square
                            c.drawLine(
                                holder.cellView.left - offset,
                                holder.cellView.top - offset,
                                holder.cellView.left - offset,
                                holder.cellView.bottom + offset,
                                remarkableStrokePaint
                            )
                            c.drawLine(
                                holder.cellView.left - offset,
                                holder.cellView.top - offset,
                                holder.cellView.right + offset,
                                holder.cellView.top - offset,
                                remarkableStrokePaint
                            )
                            c.drawLine(
                                holder.cellView.right + offset,
                                holder.cellView.top - offset,
                                holder.cellView.right + offset,
                                holder.cellView.bottom + offset,
                                remarkableStrokePaint
                            )
                            c.drawLine(
                                holder.cellView.left - offset,
                                holder.cellView.bottom + offset,
                                holder.cellView.right + offset,
                                holder.cellView.bottom + offset,
                                remarkableStrokePaint
                            )
                        }
                    } else {
                        // draw separete line
                        val offset = dividerPaint.strokeWidth * 0.5f
                        // The divider spans the cell's width and sits just above its top, inside
                        // the spaceHeight gap.
                        c.drawLine(
                            holder.cellView.left.toFloat(),
                            holder.cellView.top - offset,
                            holder.cellView.right.toFloat(),
                            holder.cellView.top - offset,
                            dividerPaint
                        )
                    }
                }
            }
        }
    }
}
