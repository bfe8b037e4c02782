/*
 * A progress dialog for copying a material box item into a folder. It plugs the copy view model
 * into the inherited edit-progress flow and hands that model the source item and destination
 * folder taken from its arguments. On success it reports the destination folder to a listener, and
 * on failure it does nothing.
 */
package tv.dratenix.loilonote.material_box

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.view_models.MaterialBoxCopyProgressDialogViewModel
import tv.dratenix.loilonote.view_models.MaterialBoxEditProgressDialogViewModel

class MaterialBoxCopyProgressDialogFragment : MaterialBoxEditProgressDialogFragment() {

	override fun getMaterialBoxEditProgressDialogViewModel(): MaterialBoxEditProgressDialogViewModel? {
		// ViewModelProviders.of(this) scopes the model to this fragment, so the same instance is
		// returned for as long as the fragment's scope lives.
		return ViewModelProviders.of(this).get(MaterialBoxCopyProgressDialogViewModel::class.java)
	}
	
	override fun runPromise() {
		// Either argument comes back null when the bundle lacks it, and it is passed on unchecked.
		viewModel?.editMaterialBoxItem(arguments?.getParcelable(SOURCE_TAG), arguments?.getParcelable(DESTINATION_TAG))
	}

	override fun onSucceeded() {
		// No listener is told anything when the destination argument is missing.
		arguments?.getParcelable<MaterialBoxFolder>(DESTINATION_TAG)?.let {
			// The parent fragment is tried before the activity. If neither implements the
			// interface, the success is silently dropped.
			val listener = (parentFragment as? OnCopyItemListener)
					?: (activity as? OnCopyItemListener)
			listener?.onCopyItemSucceeded(it)
		}
	}
	
	override fun onFailed() {
		// do nothing
	}

	interface OnCopyItemListener {
		fun onCopyItemSucceeded(destinationFolder: MaterialBoxFolder)
	}
	
	companion object {
		private const val SOURCE_TAG = "source"
		private const val DESTINATION_TAG = "destination"
		
		fun newInstance(sourceItem: MaterialBoxViewItem, destinationFolder: MaterialBoxFolder): MaterialBoxCopyProgressDialogFragment {
			val fragment = MaterialBoxCopyProgressDialogFragment()
			// The bundle gets this class loader so that the parcelable source item can be
			// unmarshalled when the arguments are read back.
			fragment.arguments = Bundle(MaterialBoxViewItem::class.java.classLoader).also {
				it.putParcelable(SOURCE_TAG, sourceItem)
				it.putParcelable(DESTINATION_TAG, destinationFolder)
			}
			return fragment
		}
	}
}
