/*
 * Shows a progress dialog while one material box item is moved into a destination folder, on top
 * of MaterialBoxEditProgressDialogFragment. newInstance stores the item and the folder as
 * parcelable arguments. runPromise reads them back and hands them to the move view model, and
 * onSucceeded reads them again to notify a host implementing OnMoveItemListener. onFailed does
 * nothing here.
 */
package tv.dratenix.loilonote.material_box

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.view_models.MaterialBoxEditProgressDialogViewModel
import tv.dratenix.loilonote.view_models.MaterialBoxMoveProgressDialogViewModel

class MaterialBoxMoveProgressDialogFragment : MaterialBoxEditProgressDialogFragment() {

    companion object {
        private const val SOURCE_TAG: String = "source"
        private const val DESTINATION_TAG: String = "destination"

        fun newInstance(sourceItem: MaterialBoxViewItem, destinationFolder: MaterialBoxFolder): MaterialBoxMoveProgressDialogFragment {
            val fragment = MaterialBoxMoveProgressDialogFragment()
            // The bundle uses MaterialBoxViewItem's class loader so that its parcelables can be
            // read back.
            val bundle = Bundle(MaterialBoxViewItem::class.java.classLoader)
            bundle.putParcelable(SOURCE_TAG, sourceItem)
            bundle.putParcelable(DESTINATION_TAG, destinationFolder)
            fragment.arguments = bundle
            return fragment
        }
    }

    interface OnMoveItemListener {
        fun onMoveItemSucceeded(sourceItem: MaterialBoxViewItem, destinationFolder: MaterialBoxFolder)
    }

    override fun getMaterialBoxEditProgressDialogViewModel(): MaterialBoxEditProgressDialogViewModel? {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so later calls get
        // the same instance.
        return ViewModelProviders.of(this).get(MaterialBoxMoveProgressDialogViewModel::class.java)
    }

    override fun runPromise() {
        val sourceItem = arguments?.getParcelable<MaterialBoxViewItem>(SOURCE_TAG)
        val destinationFolder = arguments?.getParcelable<MaterialBoxFolder>(DESTINATION_TAG)
        // Either argument may be null here, and the view model receives it unchanged. A null
        // viewModel skips the call entirely.
        viewModel?.editMaterialBoxItem(sourceItem, destinationFolder)
    }

    /**
     * The parent fragment is tried as listener before the activity. If neither implements
     * OnMoveItemListener, the success is not reported.
     */
    override fun onSucceeded() {
        // Unlike runPromise, these reads use !!, so missing arguments throw here.
        val sourceItem = arguments!!.getParcelable<MaterialBoxViewItem>(SOURCE_TAG)!!
        val destinationFolder = arguments!!.getParcelable<MaterialBoxFolder>(DESTINATION_TAG)!!
        (parentFragment as? OnMoveItemListener
                ?: activity as? OnMoveItemListener)?.onMoveItemSucceeded(sourceItem, destinationFolder)
    }

    override fun onFailed() {
        // nop
    }
}
