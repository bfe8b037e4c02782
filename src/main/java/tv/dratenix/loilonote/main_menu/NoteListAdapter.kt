/*
 * Feeds a RecyclerView with one fixed create-new-note row at position 0, followed by one row per
 * note from the source. Every row uses the same cell layout. onBindViewHolder copies the adapter's
 * mode flags into the holder, sets the layout hints that the item decoration reads, installs a
 * click listener and then asks the holder to redraw. The listeners read the mode flags when the
 * click happens, so a mode change affects clicks at once, but a cell's look only changes after it
 * is rebound.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.util.ClickBacklash

class NoteListAdapter(val context: Context, val source: NoteListViewSource) : RecyclerView.Adapter<NoteListItemViewHolder>() {
    companion object {
        const val VIEW_TYPE_CELL = 0
        /**
         * The number of fixed rows ahead of the notes; getItemCount and adapterPositionToItemIndex
         * both shift by it.
         */
        const val STATIC_ITEM_COUNT = 1
        const val STATIC_NEW_NOTE_POSITION = 0
        /**
         * The stable id of the fixed row; note rows use tag.localId, so ids stay unique only while
         * no note has this value.
         */
        const val NEW_NOTE_ID = 0L
    }

    init {
        // Stable ids let RecyclerView match rows across data changes through getItemId.
        setHasStableIds(true)
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The mode flags choose where a note click goes, checked in the order renaming, copying,
     * deleting; if none is set, the click opens the note.
     */
    var isRenaming = false
    var isDeleting = false
    var isCopying = false

    var onOpenNoteSelected: ((NoteListItem)->Unit)? = null
    var onRenameNoteSelected: ((NoteListItem)->Unit)? = null
    var onCopyNoteSelected: ((NoteListItem)->Unit)? = null
    var onDeleteNoteSelected: ((NoteListItem)->Unit)? = null
    var onNewNoteClicked: (()->Unit)? = null

    /**
     * Even an empty source gives one row, the create-new-note cell.
     */
    override fun getItemCount(): Int =
        source.size + STATIC_ITEM_COUNT

    override fun getItemId(position: Int): Long {
        if (position == STATIC_NEW_NOTE_POSITION) {
            return NEW_NOTE_ID
        }
        // Position 3 maps to source index 2.
        val index = adapterPositionToItemIndex(position)
        return source.getItemAt(index).tag.localId
    }

    override fun getItemViewType(position: Int): Int = VIEW_TYPE_CELL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteListItemViewHolder {
        val inflated = inflater.inflate(R.layout.layout_simple_list_cell, parent, false)
        // The cast requires the layout's root view to be a SimpleListCell; any other root throws
        // ClassCastException here.
        return NoteListItemViewHolder(context, inflated as SimpleListCell)
    }

    override fun onBindViewHolder(holder: NoteListItemViewHolder, position: Int) {
        holder.isCopying = this.isCopying
        holder.isRenaming = this.isRenaming
        holder.isDeleting = this.isDeleting

        if (position == STATIC_NEW_NOTE_POSITION) {
            // A null item tells the holder to draw this row as the create-new-note cell.
            holder.item = null
            // With hasOffset set, the decoration reserves space above this row and draws a box
            // around it.
            holder.hasOffset = true
            holder.isLastItem = false
            holder.canDeleting = false
            holder.cellView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // backlash
                    if (!ClickBacklash.accept()) return

                    // don't act if deleting mode
                    if (isDeleting) {
                        // Copying mode does not block this click; only deleting and renaming do.
                        return
                    }

                    // don't act if renaming mode
                    if (isRenaming) {
                        return
                    }

                    onNewNoteClicked?.invoke()
                }
            })
        } else {
            val index = adapterPositionToItemIndex(position)
            val item = source.getItemAt(index)
            holder.item = item
            // Only the first note (position 1, index 0) gets top space and a divider line.
            holder.hasOffset = index <= 0
            // With 3 notes, only index 2 is true, and it gets bottom space.
            holder.isLastItem = index >= source.size - 1
            holder.canDeleting = true
            holder.cellView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!ClickBacklash.accept()) return

                    if (isRenaming) {
                        onRenameNoteSelected?.invoke(item)
                    } else if (isCopying) {
                        onCopyNoteSelected?.invoke(item)
                    } else if (isDeleting) {
                        onDeleteNoteSelected?.invoke(item)
                    } else {
                        onOpenNoteSelected?.invoke(item)
                    }
                }
            })
        }
        // This runs last, because the holder draws from the flags and item set above.
        holder.updateCellView()
    }

    private fun adapterPositionToItemIndex(position: Int): Int =
        position - STATIC_ITEM_COUNT
}
