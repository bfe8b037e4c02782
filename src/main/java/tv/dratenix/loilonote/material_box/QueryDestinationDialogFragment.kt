/*
 * Shows a paged dialog in which the user picks a folder as the destination for a material box
 * item. onCreate reads the source item and root folder from the arguments that createArguments
 * builds. onRequestInitialPage then hands them to a header, content and footer page. The content
 * page reports back through its listener callbacks, which take effect only while this fragment is
 * resumed. A chosen folder dismisses the dialog and goes to the subclass's onSelected, and each
 * cancel path goes to onCanceled.
 */
package tv.dratenix.loilonote.material_box

import android.content.DialogInterface
import android.os.Bundle
import tv.dratenix.loilonote.core.PageHostDialogFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxItem

abstract class QueryDestinationDialogFragment : PageHostDialogFragment(), QueryDestinationDialogContentFragment.OnDestinationSelectListener {
    interface OnDestinationSelectListener {
        fun onNewFolderCreatedAtDestinationSelectDialog(newFolder: MaterialBoxFolder, location: MaterialBoxFolder)
        fun onCopyDestinationSelected(sourceItem: MaterialBoxViewItem, destinationFolder: MaterialBoxFolder)
        fun onMoveDestinationSelected(sourceItem: MaterialBoxViewItem, destinationFolder: MaterialBoxFolder)
    }

    private var sourceItem: MaterialBoxViewItem? = null
    private var destinationRootFolder: MaterialBoxFolder? = null

    abstract val footerText : String
    abstract fun onSelected(source: MaterialBoxViewItem, destination: MaterialBoxFolder)
    abstract fun onCanceled()

    /**
     * Returns the source's id only when the source is a folder whose type is a sub-folder, and
     * null for any other item or folder type.
     */
    private val ignoreSubFolderId : Long?
        get() {
            return (sourceItem?.item as? MaterialBoxFolder)?.let {
                folder -> if (folder.folderType.isSubFolder()) folder.id else null
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments are missing, both fields stay null.
        sourceItem = arguments?.getParcelable(SOURCE_ITEM_TAG)
        destinationRootFolder = arguments?.getParcelable(DESTINATION_TAG)
    }

    override fun onRequestInitialPage(savedInstanceState: Bundle?) {
        // The first page always passes true as the root flag, and a null root folder makes the
        // header show the material box title instead.
        val header = QueryDestinationDialogHeaderFragment.newInstance(true, destinationRootFolder)
        val content = QueryDestinationDialogContentFragment.newInstance(destinationRootFolder, ignoreSubFolderId)
        val footer = QueryDestinationDialogFooterFragment.newInstance(footerText)
        setInitialPage(header, content, footer)
    }

    /**
     * Goes to the parent fragment first and to the activity only if the parent does not implement
     * the listener; if neither does, the event is dropped.
     */
    override fun onNewFolderCreated(newFolder: MaterialBoxFolder, location: MaterialBoxFolder) {
        if (isResumed) {
            (parentFragment as? OnDestinationSelectListener ?: activity as? OnDestinationSelectListener)
                ?.onNewFolderCreatedAtDestinationSelectDialog(newFolder, location)
        }
    }

    override fun onDestinationSelected(folder: MaterialBoxFolder) {
        if (!isResumed) { return }
        // The dialog is dismissed before the subclass is told, so a null sourceItem still closes
        // it but reports no selection.
        dismiss()
        onSelected(sourceItem  ?: return, folder)
    }

    override fun onDestinationSelectCanceled() {
        if (!isResumed) { return }
        onCanceled()
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // super.onCancel runs even when not resumed; only the subclass hook is skipped.
        if (!isResumed) { return }
        onCanceled()
    }

    companion object {
        private val SOURCE_ITEM_TAG = createTag(this, "source_item")
        private val DESTINATION_TAG = createTag(this, "destination")

        /**
         * The bundle uses MaterialBoxViewItem's class loader so the parcelables can be read back;
         * destinationRootFolder may be null.
         */
        fun createArguments(sourceItem: MaterialBoxViewItem, destinationRootFolder: MaterialBoxFolder?) = Bundle(MaterialBoxViewItem::class.java.classLoader)
            .apply {
                putParcelable(SOURCE_ITEM_TAG, sourceItem)
                putParcelable(DESTINATION_TAG, destinationRootFolder)
            }
    }
}
