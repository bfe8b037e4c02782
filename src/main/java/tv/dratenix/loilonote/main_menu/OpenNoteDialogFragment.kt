/*
 * Shows a non-cancelable progress dialog while a note is opened through OpenNoteDialogViewModel,
 * then reports the outcome to whichever parent fragment or activity implements OnOpenNoteListener.
 * newInstance stores the note id and course in the arguments, and onCreate restores them.
 * onActivityCreated gets the view model, observes progress and result, then calls openNote. The
 * Cancel button calls reset. A result is handled only while the fragment is at least STARTED, and
 * canceled or unhandled results close the session's note.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.IncompatibleNoteFormatException
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.OpenNoteDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

class OpenNoteDialogFragment : AppCompatDialogFragment() {

    /**
     * Callers look for this first on the parent fragment, then on the activity; if neither
     * implements it, the result reaches no listener.
     */
    interface OnOpenNoteListener {
        fun onNoteOpened(message: String)
        fun onIncompatibleNoteFormat(localNoteId: Long, course: Course)
    }

    private var viewModel: OpenNoteDialogViewModel? = null

    /**
     * Stays 0 when no arguments are set, which is also what getLong returns for a missing key.
     */
    internal var localNoteId: Long = 0
    internal var course: Course? = null

    private var isStarted = false

    companion object {
        private val LOCAL_NOTE_ID_TAG = createTag("local_note_id")
        private val COURSE_TAG = createTag("course")

        fun newInstance(localNoteId: Long, course: Course) = OpenNoteDialogFragment().apply {
            // The bundle gets Course's class loader so getParcelable can rebuild the Course in
            // onCreate.
            arguments = Bundle(Course::class.java.classLoader).apply {
                putLong(LOCAL_NOTE_ID_TAG, localNoteId)
                putParcelable(COURSE_TAG, course)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches do not close the dialog, so the Cancel button is the
        // only user exit.
        isCancelable = false

        arguments?.run {
            localNoteId = getLong(LOCAL_NOTE_ID_TAG)
            course = getParcelable(COURSE_TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return HorizontalProgressDialog(context).apply {
            setMessage(context.getString(R.string.loading))
            // progress.current is assigned unchanged, so the view model's values are read against
            // this max; a current of 250 fills a quarter of the bar.
            progressMax = 1000
            setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.cancel)
            ) { _, _ -> viewModel?.reset() }
        }
    }

    override fun onStart() {
        super.onStart()
        isStarted = true

        (dialog as? HorizontalProgressDialog)
                ?.getButton(DialogInterface.BUTTON_NEGATIVE)
                ?.setOnClickListener {
                    // Replaces the button's click handling once the dialog exists; taps are
                    // ignored unless the fragment is resumed and ClickBacklash accepts them, which
                    // filters rapid repeats.
                    if (isResumed && ClickBacklash.accept()) viewModel?.reset()
                }
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this)
                .get(OpenNoteDialogViewModel::class.java)
        viewModel?.apply {
                    progress?.observe(
                            this@OpenNoteDialogFragment,
                            Observer { progress ->
                                if (progress == null) return@Observer
                                (dialog as? HorizontalProgressDialog)?.progress = progress.current
                            }
                    )

                    result?.observe(
                            this@OpenNoteDialogFragment,
                            Observer { result ->
                                if (result == null) return@Observer
                                // Handling is posted to the UI thread. Results that land while the
                                // fragment is not started are dropped.
                                postOnUi {
                                    // Checked again inside the posted block because the lifecycle
                                    // may have changed between posting and running.
                                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

                                    (if (!result.cancelToken.isCanceled) {
                                        val exception = result.exception
                                        if (exception != null) {
                                            dismiss()

                                            // A local copy of the mutable property allows the
                                            // smart cast to non-null Course.
                                            val course = course
                                            // An incompatible-format error with no course falls
                                            // through to the bus like any other exception.
                                            if (exception is IncompatibleNoteFormatException && course != null) {
                                                ((parentFragment as? OnOpenNoteListener)
                                                        ?: (activity as? OnOpenNoteListener))?.onIncompatibleNoteFormat(localNoteId, course)
                                            } else {
                                                drateNixApp?.busPost(ExceptionEvent(exception))
                                            }
                                        } else {
                                            val value = result.value
                                            dismiss()
                                            ((parentFragment as? OnOpenNoteListener)
                                                    ?: (activity as? OnOpenNoteListener))?.onNoteOpened(value)
                                        }
                                    } else {
                                        null
                                    }) ?: run {
                                        // Canceled, or nobody handled the result.
                                        LoiLog.d("Canceled.")
                                        dismiss()
                                        // Releases the note the view model may have opened, since
                                        // nobody will use it.
                                        drateNixApp?.userSession?.closeNote()
                                    }
                                }
                            }
                    )

                    // Called after both observers are registered, so progress and result updates
                    // from the load are observed.
                    openNote(localNoteId, course)
                }
    }
}
