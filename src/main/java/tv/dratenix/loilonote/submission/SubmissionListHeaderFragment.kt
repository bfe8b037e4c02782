/*
 * Builds the submission list header with close and edit buttons. Clicks go to the parent fragment
 * or, failing that, the activity, when either implements the header listener. The edit button is
 * kept in a field so that onActivityCreated can set its visibility from the signed-in user after
 * the view exists. onDestroyView clears that field again.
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
import android.widget.Button
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.util.ClickBacklash

class SubmissionListHeaderFragment : Fragment() {
	interface OnSubmissionListHeaderInteractionListener {
		fun onSubmissionListHeaderCloseButtonClicked()
		fun onSubmissionListHeaderEditButtonClicked()
	}

	/**
	 * Set in onCreateView and cleared in onDestroyView; it is null outside that span, or when the
	 * layout holds no Button with that id.
	 */
	private var editButton: Button? = null

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_submission_list_header, container, false)

		view.findViewById<View?>(R.id.submission_list_header_close_button)?.setOnClickListener {
			if (isResumed && ClickBacklash.accept()) {
				(parentFragment as? OnSubmissionListHeaderInteractionListener ?: activity as? OnSubmissionListHeaderInteractionListener)
						?.onSubmissionListHeaderCloseButtonClicked()
			}
		}

		editButton = view.findViewById<View?>(R.id.submission_list_header_edit_button) as? Button
		editButton?.setOnClickListener {
			if (isResumed && ClickBacklash.accept()) {
				(parentFragment as? OnSubmissionListHeaderInteractionListener ?: activity as? OnSubmissionListHeaderInteractionListener)
					?.onSubmissionListHeaderEditButtonClicked()
			}
		}

		return view
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// Only teachers may edit the submission list
		if (drateNixApp?.userSession?.signedInUser?.user?.isTeacher == true) {
			editButton?.visibility = View.VISIBLE
		} else {
			editButton?.visibility = View.INVISIBLE
		}
	}

	override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
		// Keep the view in place while it is removed without an explicit animation
		if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
			return AnimationUtils.loadAnimation(context, R.anim.stable_short)
		}

		return super.onCreateAnimation(transit, enter, nextAnim)
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// Drops the reference so the fragment does not keep the destroyed view's button alive.
		editButton = null
	}
}
