/*
 * Shows the done button for editing a submission list and reports edit state to whichever host
 * implements the listener: the parent fragment first, otherwise the activity. onStart and onStop
 * bracket the edit session with started and stopped calls, and a click on done makes a third call
 * between them.
 */
package tv.dratenix.loilonote.submission

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.ClickBacklash

class SubmissionListEditFragment : Fragment() {
	/**
	 * Callbacks for the host. The host is looked up afresh at each call, so a host that implements
	 * none of them is simply never called.
	 */
	interface OnSubmissionListEditInteractionListener {
		fun onSubmissionListEditStarted()
		fun onSubmissionListEditStopped()
		fun onSubmissionListEditDoneButtonClicked()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_submission_list_edit, container, false)

		view.findViewById<View?>(R.id.submission_list_edit_done_button)?.setOnClickListener {
			// Clicks count only while the fragment is resumed and ClickBacklash.accept() returns
			// true, so a click during a transition is dropped.
			if (isResumed && ClickBacklash.accept()) {
				(parentFragment as? OnSubmissionListEditInteractionListener ?: activity as? OnSubmissionListEditInteractionListener)
					?.onSubmissionListEditDoneButtonClicked()
			}
		}

		return view
	}

	override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
		// Keep the view in place while it is removed without an explicit animation
		if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
			return AnimationUtils.loadAnimation(context, R.anim.stable_short)
		}

		return super.onCreateAnimation(transit, enter, nextAnim)
	}

	override fun onStart() {
		super.onStart()

		(parentFragment as? OnSubmissionListEditInteractionListener ?: activity as? OnSubmissionListEditInteractionListener)
				?.onSubmissionListEditStarted()
	}

	override fun onStop() {
		super.onStop()

		(parentFragment as? OnSubmissionListEditInteractionListener ?: activity as? OnSubmissionListEditInteractionListener)
				?.onSubmissionListEditStopped()
	}
}
