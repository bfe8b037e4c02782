/*
 * Shows a "checking" spinner while a view model looks up subjects with a given name within a user
 * group, then passes the SameNameSubjects it finds to a listener. newInstance packs the group tag
 * and subject name into the arguments. onActivityCreated observes the view model's result and then
 * starts the lookup with both values. Each result is handled on a later UI pass and is skipped if
 * the fragment has stopped or the token is canceled. A failure goes to the app bus, while a
 * success reaches the parent fragment or the activity.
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
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.session.SameNameSubjects
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.GetSameNameSubjectsDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class GetSameNameSubjectsDialogFragment : AppCompatDialogFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The dialog cannot be cancelled by back press or an outside tap, so it closes only once a
		// result is handled.
		isCancelable = false
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		return requireContext().let { context ->
			SpinnerProgressDialog(context).apply {
				setMessage(context.getString(R.string.checking))
			}
		}
	}

	private var viewModel: GetSameNameSubjectsDialogViewModel? = null
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		viewModel = ViewModelProviders
			.of(this)
			.get(GetSameNameSubjectsDialogViewModel::class.java)

		// Observing with this fragment as owner limits delivery to active lifecycle states, and
		// the observer is cleared when the fragment is destroyed.
		viewModel?.result?.observe(this, Observer { result ->
			if (result == null) return@Observer

			postOnUi {
				// Results arriving once the fragment has stopped are ignored.
				if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
				// A result whose cancel token is set is dropped without dismissing the dialog.
				if (result.cancelToken.isCanceled) return@postOnUi

				// On error the dialog is closed before the exception is posted. No listener is
				// called in this case.
				if (result.exception !== null) {
					dismiss()
					getDrateNixApp()?.busPost(ExceptionEvent(result.exception))
				} else {
					val subjects = result.value

					dismiss()

					(parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener)
						?.onGetSameNameSubjectsCompleted(subjects)
				}
			}
		})

		// If the arguments are missing, both reads give null, and those nulls are passed to the
		// lookup unchanged.
		val userGroupTag = arguments
			?.getParcelable<UserGroupTag>(USER_GROUP_TAG)

		val subjectName = arguments
			?.getString(SUBJECT_NAME_TAG)

		// The observer is already registered at this point, so the result of this call is handled
		// by the code above.
		viewModel?.loadSameNAmeSubjects(userGroupTag, subjectName)
	}

	interface OnCompletedListener {
		fun onGetSameNameSubjectsCompleted(subjects: SameNameSubjects)
	}

	companion object {
		private val USER_GROUP_TAG = createTag("user_group")
		private val SUBJECT_NAME_TAG = createTag("subject_name")

		fun newInstance(userGroup: UserGroupTag, subjectName: String) = GetSameNameSubjectsDialogFragment()
			.apply {
				// The Bundle gets UserGroupTag's class loader so that getParcelable can rebuild
				// the tag when the arguments are read back.
				arguments = Bundle(UserGroupTag::class.java.classLoader).apply {
					putParcelable(USER_GROUP_TAG, userGroup)
					putString(SUBJECT_NAME_TAG, subjectName)
				}
			}
	}
}
