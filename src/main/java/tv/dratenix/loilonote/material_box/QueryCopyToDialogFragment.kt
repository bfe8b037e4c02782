/*
 * Copy variant of the destination dialog. It labels the footer with the copy string. On selection,
 * it reports the source item and chosen folder to onCopyDestinationSelected on the parent
 * fragment, or on the activity when the parent does not implement the listener.
 */
package tv.dratenix.loilonote.material_box

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.MaterialBoxFolder

/**
 * 教材ボックス内のフォルダやファイルを別フォルダに「コピー」するときの移動先を選択するダイアログを描画するフラグメントです。
 */
class QueryCopyToDialogFragment : QueryDestinationDialogFragment() {
    override val footerText: String get() = getString(R.string.copy_to_this_folder)

    override fun onSelected(source: MaterialBoxViewItem, destination: MaterialBoxFolder) {
        (parentFragment as? QueryDestinationDialogFragment.OnDestinationSelectListener
            ?: activity as? QueryDestinationDialogFragment.OnDestinationSelectListener)?.onCopyDestinationSelected(source, destination)
    }

    /**
     * Cancelling reports nothing to any listener.
     */
    override fun onCanceled() {}

    companion object {
        fun newInstance(sourceItem: MaterialBoxViewItem, destinationRootFolder: MaterialBoxFolder?): QueryDestinationDialogFragment {
            val f = QueryCopyToDialogFragment()
            f.arguments = QueryDestinationDialogFragment.createArguments(sourceItem, destinationRootFolder)
            return f
        }
    }

}
