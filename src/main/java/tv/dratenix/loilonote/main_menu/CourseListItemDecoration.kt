/*
 * Spaces and decorates the course list bound by CourseListItemAdapter, reading the flags that
 * adapter sets on each CourseListItemViewHolder. getItemOffsets reserves room above rows flagged
 * hasOffset, below the last row and beside REMARKABLE cells. onDraw then paints into that room for
 * visible hasOffset rows: either a full outline around a REMARKABLE cell, or a divider plus, for
 * course rows, the group name above the cell. Colors, paints and pixel sizes are resolved once
 * from resources in init.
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

class CourseListItemDecoration(
    context: Context
) : RecyclerView.ItemDecoration() {
    private val dividerColor: Int
    private val remarkableColor: Int
    private val dividerPaint: Paint
    /**
     * This paint is shared across rows, so onDraw sets its color before each outline, since the
     * color depends on whether that cell is enabled.
     */
    private val remarkableStrokePaint: Paint
    private val sectionPaint: Paint

    private var spaceHeight: Int
    private var remarkableHorizontalPadding: Int
    private var sectionSpaceHeight: Int
    private var sectionPaddingLeft: Int
    private var sectionPaddingBottom: Int

    init {
        this.dividerColor = ContextCompat.getColor(context, R.color.simple_list_view_divider)
        this.remarkableColor = ContextCompat.getColor(context, R.color.state_blue)

        this.dividerPaint = Paint().apply {
            isAntiAlias = true
            color = dividerColor
            strokeWidth = context.resources.getDimension(R.dimen.divider)
        }

        this.sectionPaint = Paint().apply {
            isAntiAlias = true
            textSize = context.resources.getDimension(R.dimen.list_section_text_size)
            color = ContextCompat.getColor(context, R.color.simple_list_view_section_text)
        }

        this.remarkableStrokePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = context.resources.getDimension(R.dimen.divider)
        }

        this.spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)
        this.remarkableHorizontalPadding = context.resources.getDimensionPixelSize(R.dimen.list_item_horizontal_padding)
        this.sectionSpaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_section_space_height)
        this.sectionPaddingLeft = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_left)
        this.sectionPaddingBottom = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_bottom)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Starts from zero so a reused rect never keeps offsets from a previous row; only the
        // cases below add space.
        outRect.set(0, 0, 0, 0)

        // Views held by another holder type get no offsets.
        val holder = parent.getChildViewHolder(view) as? CourseListItemViewHolder

        if (holder != null) {
            if (holder.hasOffset) {
                // Course rows that start a section get the taller section gap, which onDraw fills
                // with the group name. Other section starts get the plain gap.
                if (holder.cellType == CourseListItemViewHolder.CellType.ITEM) {
                    outRect.top = sectionSpaceHeight
                } else {
                    outRect.top = spaceHeight
                }
            }

            if (holder.isLastItem) {
                outRect.bottom = spaceHeight
            }

            if (holder.cellView.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
                // Insets outline-style cells on both sides, leaving horizontal room for the
                // outline onDraw draws just outside the cell bounds.
                outRect.left = remarkableHorizontalPadding
                outRect.right = remarkableHorizontalPadding
            }
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Needs a LinearLayoutManager to find the visible range; with any other manager nothing is
        // drawn.
        val layoutManager = parent.layoutManager as? LinearLayoutManager ?: return

        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

        for (pos in firstVisiblePosition..lastVisiblePosition) {
            val holder = parent.findViewHolderForAdapterPosition(pos) as? CourseListItemViewHolder

            // Only section-first rows are decorated, so rows between them get no divider or
            // outline from here.
            if (holder == null || !holder.hasOffset) {
                continue
            }

            if (holder.cellView.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
                // The shared paint is recolored per row: the divider color for disabled cells, the
                // highlight color otherwise.
                if (!holder.cellView.isEnabled) {
                    remarkableStrokePaint.color = dividerColor
                } else {
                    remarkableStrokePaint.color = remarkableColor
                }

                // Each line is moved outward by half the stroke width, so the stroke's inner edge
                // lies on the cell's edge instead of over its content.
                val halfStrokeWidth = remarkableStrokePaint.strokeWidth * 0.5f

                c.drawLine(
                    holder.cellView.left - halfStrokeWidth,
                    holder.cellView.top - halfStrokeWidth,
                    holder.cellView.left - halfStrokeWidth,
                    holder.cellView.bottom + halfStrokeWidth,
                    remarkableStrokePaint)

                c.drawLine(
                    holder.cellView.left - halfStrokeWidth,
                    holder.cellView.top - halfStrokeWidth,
                    holder.cellView.right + halfStrokeWidth,
                    holder.cellView.top - halfStrokeWidth,
                    remarkableStrokePaint)

                c.drawLine(
                    holder.cellView.right + halfStrokeWidth,
                    holder.cellView.top - halfStrokeWidth,
                    holder.cellView.right + halfStrokeWidth,
                    holder.cellView.bottom + halfStrokeWidth,
                    remarkableStrokePaint)

                c.drawLine(
                    holder.cellView.left - halfStrokeWidth,
                    holder.cellView.bottom + halfStrokeWidth,
                    holder.cellView.right + halfStrokeWidth,
                    holder.cellView.bottom + halfStrokeWidth,
                    remarkableStrokePaint)
            } else {
                val halfStrokeWidth = dividerPaint.strokeWidth * 0.5f
                // Centered half a stroke above the top, so the divider's lower edge rests on the
                // cell's top edge.
                c.drawLine(
                    holder.cellView.left.toFloat(),
                    holder.cellView.top.toFloat() - halfStrokeWidth,
                    holder.cellView.right.toFloat(),
                    holder.cellView.top.toFloat() - halfStrokeWidth,
                    dividerPaint)

                if (holder.cellType == CourseListItemViewHolder.CellType.ITEM) {
                    // The text goes in the section gap that getItemOffsets reserved above course
                    // rows. The baseline is top minus fontMetrics.bottom minus
                    // sectionPaddingBottom, so the lowest glyph part ends sectionPaddingBottom
                    // above the cell. For example, top 200, bottom 5 and padding 8 give baseline
                    // 187. A null group name draws no text.
                    holder.item?.course?.userGroupName?.let { userGroupName ->
                        c.drawText(
                            userGroupName,
                            holder.cellView.left.toFloat() + sectionPaddingLeft,
                            holder.cellView.top.toFloat() - sectionPaint.fontMetrics.bottom - sectionPaddingBottom.toFloat(),
                            sectionPaint)
                    }
                }
            }
        }
    }
}
