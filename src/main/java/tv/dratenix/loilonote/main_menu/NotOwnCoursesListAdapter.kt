/*
 * Adapts a NotOwnCoursesListViewSource to a RecyclerView. Each position is read from the source
 * and bound into a CourseListItemViewHolder as a plain item cell that cannot be deleted. A tap
 * forwards the item's course to onOpenCourseSelected.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.util.ClickBacklash

class NotOwnCoursesListAdapter(val context: Context, val source: NotOwnCoursesListViewSource):
    RecyclerView.Adapter<CourseListItemViewHolder>() {
    init {
        this.setHasStableIds(true)
    }

    private val inflater = LayoutInflater.from(context)

    var onOpenCourseSelected: ((Course?) -> Unit)? = null

    /**
     * Stable ids come from the course id. A missing item or a null course gives 0, so such
     * positions share one id.
     */
    override fun getItemId(position: Int) = this.source.getItemAt(position)?.course?.id ?: 0L

    override fun getItemCount() = this.source.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseListItemViewHolder {
        return CourseListItemViewHolder(
            context, inflater.inflate(R.layout.layout_simple_list_cell, parent, false) as SimpleListCell
        )
    }

    override fun onBindViewHolder(holder: CourseListItemViewHolder, position: Int) {
        // Positions at or past the source's end are left unbound, so the holder keeps whatever it
        // showed before.
        val item = this.source.getItemAt(position) ?: return

        holder.item = item
        holder.canDelete = false
        // With a size of 5, only position 4 (or any later one) is marked as last.
        holder.isLastItem = (source.size - 1) <= position
        holder.isDeleting = false
        holder.cellType = CourseListItemViewHolder.CellType.ITEM
        // The offset follows the section-start flag that the source's reset computed.
        holder.hasOffset = item.isSectionFirst

        holder.cellView.setOnClickListener {
            // The callback fires only when ClickBacklash.accept returns true; otherwise the tap is
            // dropped.
            if (!ClickBacklash.accept()) return@setOnClickListener

            this.onOpenCourseSelected?.invoke(item.course)
        }

        // This runs after every holder field above is assigned, so the cell is refreshed from the
        // complete state.
        holder.updateCellView()
    }
}
