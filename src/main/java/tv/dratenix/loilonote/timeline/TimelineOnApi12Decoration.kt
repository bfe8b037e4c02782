/*
 * Draws a timestamp label in the gap under each timeline row whose ViewHolder has hasOffset set.
 * getItemOffsets reserves that gap by giving the row a bottom offset of offsetValue. onDraw then
 * paints into the same space, so both methods must agree on hasOffset and offsetValue. The Paints
 * are built once and reused on every draw pass.
 */
package tv.dratenix.loilonote.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.TimeStamper

class TimelineOnApi12Decoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * The gap height in pixels. It also sets the pill's side padding and its corner radius.
     */
    private val offsetValue = context.resources.getDimensionPixelSize(R.dimen.timeline_last_read_timestamp_height)
    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.state_pink)
    }
    private val textPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = context.resources.getDimension(R.dimen.list_section_text_size)
        color = ContextCompat.getColor(context, R.color.simple_list_view_section_text)
    }
    private val textRectPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.state_pink)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // The reset is needed because outRect can hold values from an earlier item. Rows that are
        // not this fragment's ViewHolder, or that have no offset, get no extra space.
        outRect.set(0, 0, 0, 0)
        (parent.getChildViewHolder(view) as? TimelineOnApi12Fragment.ViewHolder)?.apply {
            if (hasOffset) {
                outRect.bottom = offsetValue
            }
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        (parent.layoutManager as? LinearLayoutManager)?.apply {
            val firstPosition = findFirstVisibleItemPosition()
            val lastPosition = findLastVisibleItemPosition()

            // Only visible positions are scanned, and a position with no matching ViewHolder is
            // skipped.
            for (position in firstPosition..lastPosition) {
                val holder = parent.findViewHolderForAdapterPosition(position) as? TimelineOnApi12Fragment.ViewHolder ?: continue
                if (!holder.hasOffset) continue

                val timestamp = TimeStamper.getTimestampStringWithToday(holder.context, holder.timestamp)

                val l = holder.itemView.left.toFloat()
                val t = holder.itemView.bottom.toFloat()
                val r = holder.itemView.right.toFloat()
                // The strip fills only the upper half of the gap, because offsetValue / 2 is
                // integer division.
                val b = holder.itemView.bottom.toFloat() + offsetValue / 2

                c.drawRect(l, t, r, b, backgroundPaint)

                val timestampBounds = Rect()
                textPaint.getTextBounds(timestamp, 0, timestamp.length, timestampBounds)

                val timestampWidth = timestampBounds.right - timestampBounds.left
                val timestampHeight = timestampBounds.bottom - timestampBounds.top

                // The pill is centred on the canvas and is as wide as the text plus offsetValue.
                // For example, a canvas of 1080, text of 100 and an offset of 40 give a pill from
                // 470 to 610.
                val rectL = (c.width / 2 - timestampWidth / 2 - offsetValue / 2).toFloat()
                val rectT = holder.itemView.bottom.toFloat()
                val rectR = (c.width / 2 + timestampWidth / 2 + offsetValue / 2).toFloat()
                val rectB = holder.itemView.bottom.toFloat() + offsetValue

                val textRect = RectF(rectL, rectT, rectR, rectB)
                // A radius of half the gap rounds the pill's ends. Its top half lies over the
                // strip, which has the same colour.
                c.drawRoundRect(textRect, (offsetValue / 2).toFloat(), (offsetValue / 2).toFloat(), textRectPaint)

                val textX = (c.width / 2).toFloat()
                // drawText takes a baseline, so the text goes half its height below the gap's
                // midline. With an offset of 40 and a text height of 20, the baseline is bottom +
                // 30.
                val textY = holder.itemView.bottom.toFloat() + offsetValue / 2 + timestampHeight / 2

                c.drawText(timestamp, textX, textY, textPaint)
            }
        }
    }
}
