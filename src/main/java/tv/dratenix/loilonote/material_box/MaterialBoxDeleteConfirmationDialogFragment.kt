/*
 * A yes-or-no prompt before deleting a material box item. It shows the item's display name and can
 * only be closed with its buttons. On OK it hands the stored view item to the parent fragment or,
 * failing that, the activity. Cancel has no handler and only dismisses.
 */
package tv.dratenix.loilonote.material_box

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.MaterialBoxItem

class MaterialBoxDeleteConfirmationDialogFragment : AppCompatDialogFragment() {

	/**
	 * Read fresh from the arguments on each access. It is null when the view item or its item is
	 * missing.
	 */
	private val targetItem: MaterialBoxItem?
		get() {
			val viewItem: MaterialBoxViewItem? = arguments?.getParcelable(VIEW_ITEM_TAG)
			return viewItem?.item
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		isCancelable = false
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(requireContext(), theme)
		// A missing item yields an empty name in the message rather than a failure.
		builder.setMessage(requireContext().getString(R.string.confirm_delete, targetItem?.displayName ?: ""))
		builder.setNegativeButton(requireContext().getString(R.string.cancel), null)
		// The view item is read again from the arguments and passed on even if null, so the
		// listener must handle a null target.
		builder.setPositiveButton(requireContext().getString(R.string.ok)) { _, _ ->
			val viewItem: MaterialBoxViewItem? = arguments?.getParcelable(VIEW_ITEM_TAG)
			((parentFragment as? OnDeleteItemConfirmationListener)
					?: (activity as? OnDeleteItemConfirmationListener))
					?.apply { onDeleteItemConfirmed(viewItem) }
		}
		return builder.create()
	}

	interface OnDeleteItemConfirmationListener {
		/**
		 * The target may be null when the dialog's arguments lack the view item.
		 */
		fun onDeleteItemConfirmed(targetViewItem: MaterialBoxViewItem?)
	}

	companion object {
		private const val VIEW_ITEM_TAG = "view_item"

		fun newInstance(viewItem: MaterialBoxViewItem): MaterialBoxDeleteConfirmationDialogFragment {
			val fragment = MaterialBoxDeleteConfirmationDialogFragment()
			fragment.arguments = Bundle().also {
				it.putParcelable(VIEW_ITEM_TAG, viewItem)
			}
			return fragment
		}
	}

}
