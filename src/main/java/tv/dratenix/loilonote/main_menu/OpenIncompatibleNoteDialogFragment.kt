/*
 * Shows a progress dialog that the user cannot dismiss and asks a view model to open a note, using
 * the local id and course from the fragment arguments. Progress updates move the bar. The result
 * is handled once the fragment is at least started. On success the dialog is dismissed and the
 * parent fragment or activity listener gets the message. On an exception it dismisses and posts an
 * ExceptionEvent. When canceled it dismisses and closes the note in the user session. The Cancel
 * button only calls reset on the view model; it never dismisses the dialog directly.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.OpenIncompatibleNoteDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

class OpenIncompatibleNoteDialogFragment: AppCompatDialogFragment() {
  private var isStarted = false

  private var viewModel: OpenIncompatibleNoteDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With this off, back presses and outside touches do not dismiss the dialog, so dismissal
    // comes from the result handling.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    val builder = HorizontalProgressDialog(context)
    builder.setMessage(context.getString(R.string.loading))
    // progress.current is assigned directly against this maximum, so a value of 500 shows the bar
    // half full.
    builder.progressMax = 1000
    // The empty listener only creates the button; onStart replaces its click handling.
    builder.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> })
    return builder
  }

  override fun onStart() {
    super.onStart()

    isStarted = true
    // This runs on every start. The dialog already exists because onCreateDialog ran earlier.
    dialog.let { it as? HorizontalProgressDialog }
      ?.getButton(DialogInterface.BUTTON_NEGATIVE)
      ?.setOnClickListener {
        // A click is ignored unless the fragment is resumed and ClickBacklash.accept() returns
        // true.
        if(!isResumed || !ClickBacklash.accept()) return@setOnClickListener
        val viewModel = viewModel ?: return@setOnClickListener
        viewModel.reset()
      }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The observers are tied to this fragment's lifecycle, so they receive values only while it is
    // active.
    viewModel = ViewModelProviders
      .of(this).get(OpenIncompatibleNoteDialogViewModel::class.java)
      .also {
        it.progress.observe(
          this,
          Observer { progress ->
            progress ?: return@Observer
            (dialog as? HorizontalProgressDialog)?.progress = progress.current
          }
        )
        it.result.observe(
          this,
          Observer { result ->
            result ?: return@Observer

            // The result is handled on the UI thread, and only while started, so dismiss is not
            // called on a stopped fragment.
            postOnUi {
              if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

              // A null outcome (canceled or unhandled) falls through to the cancel handling below.
              result.let {
                if (it.cancelToken.isCanceled) return@let null

                val exception = it.exception
                if (exception != null) {
                  dismiss()
                  // busPost's return value becomes the outcome of let, so a null here also leads
                  // into the run block below.
                  return@let drateNixApp?.busPost(ExceptionEvent(exception))
                }

                val message = it.value

                dismiss()

                // The parent fragment is tried first and the activity second. If neither
                // implements the interface, nothing is notified.
                val listener = parentFragment as? OnOpenNoteListener
                  ?: activity as? OnOpenNoteListener

                listener?.onIncompatibleNoteOpened(message)
              } ?: run {
                LoiLog.d("Canceled.")
                dismiss()
                drateNixApp?.userSession?.closeNote()
              }
            }
          }
        )
      }.also {
        // The open request is made only after both observers are attached.
        val viewModel = it ?: return@also

        // When arguments is null, both values are null. A missing id key makes getLong return 0.
        viewModel.openIncompatibleNote(
          localNoteId = arguments?.getLong(LOCAL_NOTE_ID_TAG),
          course = arguments?.getParcelable<Course>(COURSE_TAG)
        )
      }
  }

  override fun onStop() {
    super.onStop()

    isStarted = false
  }

  companion object {
    private val LOCAL_NOTE_ID_TAG = Companion.createTag("local_note_id")
    private val COURSE_TAG = Companion.createTag("course")

    fun newInstance(
      localNoteId: Long,
      course: Course
    ): OpenIncompatibleNoteDialogFragment {
      return OpenIncompatibleNoteDialogFragment().apply {
        // The bundle is given Course's class loader so that the Course parcelable can be read
        // back.
        arguments = Bundle(Course::class.java.classLoader).apply {
          putLong(LOCAL_NOTE_ID_TAG, localNoteId)
          putParcelable(COURSE_TAG, course)
        }
      }
    }
  }

  interface OnOpenNoteListener {
    fun onIncompatibleNoteOpened(message: String)
  }
}
