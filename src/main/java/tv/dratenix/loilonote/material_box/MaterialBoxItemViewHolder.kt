/*
 * Renders one material box item into a SimpleListCell. The adapter sets viewItem and the four mode
 * flags, then calls applyState. applyState first writes what every mode shares (background,
 * caption, shared marker and name), then sets the cell style and enabled state for the mode, then
 * shows the icon. Modes are checked in the order renaming, deleting, moving, copying; the first
 * flag that is set wins, and normal mode applies when none is set. In every edit mode, a folder is
 * disabled when isEditableFolder returns true for its type.
 */
package tv.dratenix.loilonote.material_box

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxFolderType

class MaterialBoxItemViewHolder(val context: Context, val cellView: SimpleListCell) : RecyclerView.ViewHolder(cellView) {
    /**
     * Null until the adapter binds an item. applyState returns without touching the cell while it
     * is null, so the cell keeps whatever it showed before.
     */
    var viewItem: MaterialBoxViewItem? = null
    private var isRenaming = false
    private var isDeleting = false
    private var isMoving = false
    private var isCopying = false

    fun isRenaming(): Boolean {
        return isRenaming
    }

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

    fun applyState() {
        val viewItem = this.viewItem ?: return

        // The shared state is written first, so each mode method only has to set the cell style
        // and isEnabled.
        applyCommonState(viewItem)

        if (isRenaming) {
            applyStateInRenaming(viewItem)
        } else if (isDeleting) {
            applyStateInDeleting(viewItem)
        } else if (isMoving) {
            applyStateInMoving(viewItem)
        } else if (isCopying) {
            applyStateInCopying(viewItem)
        } else {
            applyStateInNormal(viewItem)
        }

        // show icon
        cellView.showImage(viewItem.item as LazyLoadingImageSource)
    }

    private fun applyCommonState(viewItem: MaterialBoxViewItem) {
        // Set on every bind, so a reused cell never keeps a background from an earlier item.
        cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL

        // apply caption
        val caption = viewItem.item.getCaption(context)
        // A null caption hides the caption view with GONE, so it takes no space. Otherwise the
        // caption text is set and made visible.
        if (caption == null) {
            cellView.captionVisibility = View.GONE
        } else {
            cellView.caption = caption
            cellView.captionVisibility = View.VISIBLE
        }

        cellView.isShared = viewItem.isShared
        cellView.text = viewItem.item.displayName
    }

    private fun applyStateInNormal(viewItem: MaterialBoxViewItem) {
        // In normal mode folders get DRILL_DOWN and files get NORMAL; every item is enabled.
        if (viewItem.item.isFolder()) {
            cellView.cellStyle = SimpleListCell.CellStyle.DRILL_DOWN
        } else {
            cellView.cellStyle = SimpleListCell.CellStyle.NORMAL
        }

        cellView.isEnabled = true
    }

    /**
     * Example: a PRIVATE_FOLDER folder is disabled here, while a folder of any other type, or any
     * file, stays enabled.
     */
    private fun applyStateInRenaming(viewItem: MaterialBoxViewItem) {
        cellView.cellStyle = SimpleListCell.CellStyle.NORMAL

        if (viewItem.item.isFolder()) {
            val folder = viewItem.item as MaterialBoxFolder
            if (isEditableFolder(folder.folderType)) {
                cellView.isEnabled = false
            } else {
                cellView.isEnabled = true
            }
        } else {
            cellView.isEnabled = true
        }
    }

    private fun applyStateInDeleting(viewItem: MaterialBoxViewItem) {
        // Only items that stay enabled get the DELETE style. The excluded folders keep NORMAL, so
        // they look like plain rows as well as being disabled.
        if (viewItem.item.isFolder()) {
            val folder = viewItem.item as MaterialBoxFolder
            if (isEditableFolder(folder.folderType)) {
                // If it is an editable folder, it cannot be deleted, so it will be disabled
                cellView.cellStyle = SimpleListCell.CellStyle.NORMAL
                cellView.isEnabled = false
            } else {
                cellView.cellStyle = SimpleListCell.CellStyle.DELETE
                cellView.isEnabled = true
            }
        } else {
            cellView.cellStyle = SimpleListCell.CellStyle.DELETE
            cellView.isEnabled = true
        }
    }

    /**
     * Uses the same enable rule as renaming mode, with the NORMAL style for every item.
     */
    private fun applyStateInMoving(viewItem: MaterialBoxViewItem) {
        cellView.cellStyle = SimpleListCell.CellStyle.NORMAL

        if (viewItem.item.isFolder()) {
            val folder = viewItem.item as MaterialBoxFolder
            if (isEditableFolder(folder.folderType)) {
                cellView.isEnabled = false
            } else {
                cellView.isEnabled = true
            }
        } else {
            cellView.isEnabled = true
        }
    }

    /**
     * Uses the same enable rule as renaming and moving modes.
     */
    private fun applyStateInCopying(viewItem: MaterialBoxViewItem) {
        cellView.cellStyle = SimpleListCell.CellStyle.NORMAL

        if (viewItem.item.isFolder()) {
            val folder = viewItem.item as MaterialBoxFolder
            if (isEditableFolder(folder.folderType)) {
                cellView.isEnabled = false
            } else {
                cellView.isEnabled = true
            }
        } else {
            cellView.isEnabled = true
        }
    }

    /**
     * Returns true for exactly four types: PRIVATE_FOLDER, SHARED_IN_SCHOOL_FOLDER,
     * SHARED_IN_TEACHERS_FOLDER and SHARED_IN_CLASS_FOLDER. Every other MaterialBoxFolderType
     * gives false.
     */
    private fun isEditableFolder(folderType: MaterialBoxFolderType): Boolean {
        return when (folderType) {
            MaterialBoxFolderType.PRIVATE_FOLDER,
            MaterialBoxFolderType.SHARED_IN_SCHOOL_FOLDER,
            MaterialBoxFolderType.SHARED_IN_TEACHERS_FOLDER,
            MaterialBoxFolderType.SHARED_IN_CLASS_FOLDER -> true
            else -> false
        }
    }
}
