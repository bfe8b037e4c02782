/*
 * Shows a spinner dialog that the user cannot dismiss while a user group is deleted, and reports
 * how it ended. onActivityCreated gets the view model, watches its result, and passes it the group
 * id read from the arguments. Each result is handled on a later UI pass. It is skipped if the
 * fragment has stopped or its cancel token is set. Otherwise the dialog closes, and either the
 * error goes to the app bus or a listener receives the id.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.DeleteUserGroupDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class DeleteUserGroupDialogFragment : AppCompatDialogFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Back presses and outside taps cannot close the dialog, so it closes only in the result
		// handler below.
		isCancelable = false
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		return requireContext().let { context ->
			SpinnerProgressDialog(context).apply {
				setMessage(context.getString(R.string.deleting))
			}
		}
	}

	private var viewModel: DeleteUserGroupDialogViewModel? = null
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		viewModel = ViewModelProviders
			.of(this)
			.get(DeleteUserGroupDialogViewModel::class.java)

		// With this fragment as lifecycle owner, LiveData delivers updates only while the fragment
		// is at least STARTED. It also removes the observer when the fragment is destroyed.
		viewModel?.result?.observe(this, Observer { result ->
			if (result == null) return@Observer

			// Deferred to a later UI pass; a result delivered once the fragment has stopped is
			// dropped.
			postOnUi {
				if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
				if (result.cancelToken.isCanceled) return@postOnUi

				// The fragment does not show the error itself. The exception goes to the app-wide
				// bus, and if getDrateNixApp returns null the event is lost.
				if (result.exception !== null) {
					dismiss()
					getDrateNixApp()?.busPost(ExceptionEvent(result.exception))
				} else {
					val groupId = arguments
						?.getLong(USER_GROUP_ID_TAG)
						?: 0

					// The parent fragment is tried first and then the activity. If neither
					// implements OnCompletedListener, the completion is not reported.
					dismiss()

					// 0 means no group id was passed in the arguments
					if (groupId != 0L) {
						(parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener)
							?.onDeleteGroupCompleted(groupId)
					}
				}
			}
		})

		// Null arguments give null here, and that null goes to the view model without the 0
		// fallback used on the result path.
		val userGroupId = arguments
			?.getLong(USER_GROUP_ID_TAG)

		viewModel?.deleteUserGroup(userGroupId)
	}

	interface OnCompletedListener {
		fun onDeleteGroupCompleted(id: Long)
	}

	companion object {
		private val USER_GROUP_ID_TAG = createTag("user_group_id")

		/**
		 * The id is stored under the key that both the deletion request and the completion
		 * callback read back.
		 */
		fun newInstance(id: Long) = DeleteUserGroupDialogFragment()
			.apply {
				arguments = Bundle().apply {
					putLong(USER_GROUP_ID_TAG, id)
				}
			}
	}
}
