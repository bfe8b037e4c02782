/*
 * Feeds a RecyclerView list of material box items from a MaterialBoxViewSource, inflating one
 * SimpleListCell layout per row and wrapping it in a MaterialBoxItemViewHolder. Four mode flags
 * (renaming, deleting, moving, copying) are copied into each holder when a row is bound, and the
 * same flags decide which callback a tap fires. Callers set the callbacks and flags through the
 * getter and setter pairs. Nothing here calls a notify method, so a flag change only shows on rows
 * bound after it. Every tap is first gated by ClickBacklash.accept().
 */
package tv.dratenix.loilonote.material_box

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.util.ClickBacklash

class MaterialBoxItemAdapter(val context: Context, private val viewSource: MaterialBoxViewSource) : RecyclerView.Adapter<MaterialBoxItemViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * The mode flags are checked in the order renaming, deleting, moving, copying, so if several
     * are set the first one wins. With none set, a tap opens the folder or file.
     */
    private var isRenaming = false
    private var isDeleting = false
    private var isMoving = false
    private var isCopying = false
    /**
     * Callbacks may stay null; the click handler calls them with a safe call, so a tap with no
     * callback set does nothing.
     */
    private var onFolderClick: ((MaterialBoxFolder) -> Unit)? = null
    private var onFileClick: ((MaterialBoxFile) -> Unit)? = null
    private var onRenameItemSelected: ((MaterialBoxViewItem) -> Unit)? = null
    private var onDeleteItemSelected: ((MaterialBoxViewItem) -> Unit)? = null
    private var onMoveItemSelected: ((MaterialBoxViewItem) -> Unit)? = null
    private var onCopyItemSelected: ((MaterialBoxViewItem) -> Unit)? = null

    init {
        // Stable ids come from viewSource.getIdAt, so RecyclerView matches rows across data
        // changes by id rather than by position.
        this.setHasStableIds(true)
    }

    fun getOnFolderClick(): ((MaterialBoxFolder) -> Unit)? {
        return onFolderClick
    }

    fun setOnFolderClick(f: ((MaterialBoxFolder) -> Unit)?) {
        onFolderClick = f
    }

    fun getOnFileClick(): ((MaterialBoxFile) -> Unit)? {
        return onFileClick
    }

    fun setOnFileClick(f: ((MaterialBoxFile) -> Unit)?) {
        onFileClick = f
    }

    fun getOnRenameItemSelected(): ((MaterialBoxViewItem) -> Unit)? {
        return onRenameItemSelected
    }

    fun setOnRenameItemSelected(f: ((MaterialBoxViewItem) -> Unit)?) {
        onRenameItemSelected = f
    }

    fun getOnDeleteItemSelected(): ((MaterialBoxViewItem) -> Unit)? {
        return onDeleteItemSelected
    }

    fun setOnDeleteItemSelected(f: ((MaterialBoxViewItem) -> Unit)?) {
        onDeleteItemSelected = f
    }

    fun getOnMoveItemSelected(): ((MaterialBoxViewItem) -> Unit)? {
        return onMoveItemSelected
    }

    fun setOnMoveItemSelected(f: ((MaterialBoxViewItem) -> Unit)?) {
        onMoveItemSelected = f
    }

    fun getOnCopyItemSelected(): ((MaterialBoxViewItem) -> Unit)? {
        return onCopyItemSelected
    }

    fun setOnCopyItemSelected(f: ((MaterialBoxViewItem) -> Unit)?) {
        onCopyItemSelected = f
    }

    fun isRenaming(): Boolean {
        return isRenaming
    }

    /**
     * Only stores the flag. Rows already on screen keep their old look until they are bound again.
     */
    fun setRenaming(isRenaming: Boolean) {
        this.isRenaming = isRenaming
    }

    fun isDeleting(): Boolean {
        return isDeleting
    }

    fun setDeleting(isDeleting: Boolean) {
        this.isDeleting = isDeleting
    }

    fun isMoving(): Boolean {
        return isMoving
    }

    fun setMoving(isMoving: Boolean) {
        this.isMoving = isMoving
    }

    fun isCopying(): Boolean {
        return isCopying
    }

    fun setCopying(isCopying: Boolean) {
        this.isCopying = isCopying
    }

    /**
     * The position is passed straight to the view source, so it must lie within 0 until
     * getItemCount().
     */
    override fun getItemId(position: Int): Long {
        return viewSource.getIdAt(position)
    }

    override fun getItemCount(): Int {
        return viewSource.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MaterialBoxItemViewHolder {
        // Every row uses this one layout, because getItemViewType always returns 1. The cast
        // requires the layout's root view to be a SimpleListCell.
        var cellView = inflater.inflate(R.layout.layout_simple_list_cell, parent, false) as SimpleListCell
        return MaterialBoxItemViewHolder(context, cellView)
    }

    override fun onBindViewHolder(holder: MaterialBoxItemViewHolder, position: Int) {
        val viewItem = viewSource.getViewItemAt(position)
        // The item and all four flags must be on the holder before applyState, which reads them to
        // pick the cell style and enabled state.
        holder.viewItem = viewItem
        holder.setRenaming(isRenaming)
        holder.setDeleting(isDeleting)
        holder.setMoving(isMoving)
        holder.setCopying(isCopying)
        holder.applyState()
        // Each bind replaces the listener from the holder's previous item. The lambda captures
        // viewItem, but it reads the adapter's mode flags at tap time, not their values at bind
        // time.
        holder.cellView.setOnClickListener {
            // When accept() returns false the tap is dropped before any callback runs.
            if (!ClickBacklash.accept()) {
                return@setOnClickListener
            }

            if (isRenaming) {
                onRenameItemSelected?.invoke(viewItem)
            } else if (isDeleting) {
                onDeleteItemSelected?.invoke(viewItem)
            } else if (isMoving) {
                onMoveItemSelected?.invoke(viewItem)
            } else if (isCopying) {
                onCopyItemSelected?.invoke(viewItem)
            } else {
                // isFolder() decides the cast: a folder goes to onFolderClick as
                // MaterialBoxFolder, and anything else goes to onFileClick as MaterialBoxFile.
                if (viewItem.item.isFolder()) {
                    onFolderClick?.invoke(viewItem.item as MaterialBoxFolder)
                } else {
                    onFileClick?.invoke(viewItem.item as MaterialBoxFile)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }
}
