package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * Lists other teachers' courses as copy destinations in the copy-note dialog; a tap reports the
 * row's course.
 */
class QueryCopyNoteToNotOwnItemAdapter(val context: Context, val source: NotOwnCoursesListViewSource) :
        RecyclerView.Adapter<QueryCopyNoteToItemViewHolder>() {
    init {
        // Ids come from the course id, so the list can keep rows matched to their courses across
        // changes.
        this.setHasStableIds(true)
    }

    private val inflater = LayoutInflater.from(context)

    private var onCopyToSelected: ((Course?) -> Unit)? = null

    fun setOnCopyToSelected(listener: ((Course?) -> Unit)?) {
        this.onCopyToSelected = listener
    }

    /**
     * A row with no item, or an item with no course, gets id 0.
     */
    override fun getItemId(position: Int) = this.source.getItemAt(position)?.course?.id ?: 0L

    override fun getItemCount() = this.source.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueryCopyNoteToItemViewHolder {
        return QueryCopyNoteToItemViewHolder(
            context, inflater.inflate(R.layout.layout_simple_list_cell, parent, false) as SimpleListCell
        )
    }

    override fun onBindViewHolder(holder: QueryCopyNoteToItemViewHolder, position: Int) {
        // A position with no item returns without binding the holder.
        val item = this.source.getItemAt(position) ?: return

        holder.item = item
        // True for the final row; any position at or past size - 1 also counts as last.
        holder.isLastItem = (source.size - 1) <= position
        // The first row of a section is drawn with an offset to set the sections apart.
        holder.hasOffset = item.isSectionFirst
        holder.cellType = QueryCopyNoteToItemViewHolder.CellType.COURSE
        holder.cellView.setOnClickListener {
            // ClickBacklash.accept drops taps that come too soon after an earlier one.
            if (ClickBacklash.accept()) {
                // Reports the course of the item bound here, which may be null.
                this.onCopyToSelected?.invoke(item.course)
            }
        }
        holder.updateCellView()
    }
}
