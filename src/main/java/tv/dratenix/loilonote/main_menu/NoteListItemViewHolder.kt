/*
 * Holds one SimpleListCell and the state the adapter binds into it. updateCellView turns that
 * state into the cell's background, style, text and enabled flag. The item decoration then reads
 * hasOffset, isLastItem and cellStyle. A null item marks the create-new-note row.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.support.v7.widget.RecyclerView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.getDrateNixApp

class NoteListItemViewHolder(val context: Context, val cellView: SimpleListCell) : RecyclerView.ViewHolder(cellView) {

    var item: NoteListItem? = null
    var hasOffset: Boolean = false
    var isLastItem: Boolean = false

    var isRenaming: Boolean = false
    var isDeleting: Boolean = false
    var isCopying: Boolean = false
    var canDeleting: Boolean = false

    // 0 when there is no session or no open note
    private val activeNoteId: Long get() = context.getDrateNixApp().userSession?.note?.id ?: 0L

    fun updateCellView() {
        item.also {
            cellView.apply {
                item.let {
                    if (it == null) {
                        cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                        cellView.cellStyle = SimpleListCell.CellStyle.REMARKABLE
                        cellView.text = this@NoteListItemViewHolder.context.getString(R.string.create_new_note)
                        // The create-new-note cell is disabled in any mode, so the decoration
                        // draws its box in the divider color.
                        cellView.isEnabled = !(isDeleting || isRenaming || isCopying)
                    } else {
                        // A green background marks the note that is open in the current session.
                        if (this@NoteListItemViewHolder.activeNoteId == it.tag.localId) {
                            cellView.backgroundStyle = SimpleListCell.BackgroundStyle.GREEN
                        } else {
                            cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                        }
                        if (isDeleting) {
                            // The DELETE style is used only while the adapter is in deleting mode.
                            cellView.cellStyle = SimpleListCell.CellStyle.DELETE
                        } else {
                            cellView.cellStyle = SimpleListCell.CellStyle.NORMAL
                        }
                        cellView.text = it.tag.title
                        // Note cells stay enabled in every mode, so clicks still reach the mode
                        // handlers.
                        cellView.isEnabled = true
                    }
                }
            }
        }
    }
}
