/*
 * Specializes the destination dialog for moving an item: it supplies the move footer label,
 * reports the chosen folder as a move, and does nothing on cancel.
 */
package tv.dratenix.loilonote.material_box

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.MaterialBoxFolder

class QueryMoveToDialogFragment : QueryDestinationDialogFragment() {
    override val footerText: String
        get() = getString(R.string.move_to_this_folder)

    /**
     * The parent fragment is preferred over the activity, and the move is dropped if neither
     * implements the listener.
     */
    override fun onSelected(source: MaterialBoxViewItem, destination: MaterialBoxFolder) {
        (parentFragment as? OnDestinationSelectListener ?: activity as? OnDestinationSelectListener)
            ?.onMoveDestinationSelected(source, destination)
    }

    override fun onCanceled() {}

    companion object {
        fun newInstance(sourceItem: MaterialBoxViewItem, destinationRootFolder: MaterialBoxFolder?): QueryDestinationDialogFragment =
            QueryMoveToDialogFragment().apply {
                arguments = QueryDestinationDialogFragment.createArguments(sourceItem, destinationRootFolder)
            }
    }
}
