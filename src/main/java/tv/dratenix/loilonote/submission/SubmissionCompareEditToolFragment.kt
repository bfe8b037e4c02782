/*
 * Inflates the edit-tool panel for the submission compare view and forwards its two events, the
 * fragment starting and the done button being clicked. Both go to an InteractionListener found on
 * the parent fragment, or else on the activity.
 */
package tv.dratenix.loilonote.submission

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R

class SubmissionCompareEditToolFragment: Fragment() {
    interface InteractionListener {
        fun onSubmissionCompareEditToolStarted()
        fun onSubmissionCompareEditToolDoneButtonClicked()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_submission_compare_edit_tool,
            container,
            false
        )

        view?.findViewById<View>(
            R.id.submission_compare_tool_edit_done_button
        )?.let { doneButton ->
            doneButton.setOnClickListener {
                // Clicks that arrive while the fragment is not resumed are dropped, so the
                // listener only hears clicks from an active fragment.
                if (!this.isResumed) {
                    return@setOnClickListener
                }

                val listener = (this.parentFragment as? InteractionListener) ?:
                    (this.activity as? InteractionListener)
                listener?.onSubmissionCompareEditToolDoneButtonClicked()
            }
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so the listener is notified again each time the fragment restarts
        // after a stop.
        val listener = (this.parentFragment as? InteractionListener) ?:
            (this.activity as? InteractionListener)
        listener?.onSubmissionCompareEditToolStarted()
    }
}
