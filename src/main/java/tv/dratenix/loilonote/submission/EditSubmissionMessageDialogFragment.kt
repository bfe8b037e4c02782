/*
 * Shows a non-cancelable alert dialog for editing a submission message, prefilled from its
 * arguments and limited to MAX_MESSAGE_LENGTH characters with a counter. Each text change
 * re-validates, enabling or disabling OK and flagging empty input. OK or Enter closes the dialog
 * when the text is unchanged; otherwise, for 1 to 110 characters, it shows an
 * UpdateSubmissionMessageDialogFragment in the child fragment manager. Only the success callback
 * from that update closes the dialog and forwards the new message to the parent fragment or
 * activity. Instances must come from newInstance, because course id, submission number and
 * original message are read back from the arguments.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.Button
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * Implements OnSucceededListener because the update dialog's success callback is what finally
 * dismisses this dialog.
 */
class EditSubmissionMessageDialogFragment : AppCompatDialogFragment(), UpdateSubmissionMessageDialogFragment.OnSucceededListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_DrateNixNote_Dialog_Alert_EditText)
        // Back presses and outside touches do not close the dialog, so it closes only through
        // Cancel, the unchanged-text path or a successful update.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If arguments are missing this is null, so no typed text counts as unchanged and every
        // submit goes to requestEditMessage.
        val message = arguments?.getString(MESSAGE_TAG)

        val inputLayout = LayoutInflater.from(context).inflate(R.layout.layout_edittext_with_alert, null) as TextInputLayout
        inputLayout.counterMaxLength = MAX_MESSAGE_LENGTH
        inputLayout.isCounterEnabled = true

        val editText = inputLayout.findViewById<TextInputEditText>(R.id.layout_edittext_with_alert_edittext)
        editText.setText(message)
        // Selecting the prefilled message lets the first keystroke replace it.
        editText.selectAll()

        val builder = AlertDialog.Builder(requireContext(), theme)
        builder.setTitle(getString(R.string.submission_message_hint))
        builder.setView(inputLayout)
        // The listener is null here and is replaced on the real button after show, since
        // AlertDialog's built-in handling dismisses on click and the dialog must stay open while
        // the update runs.
        builder.setPositiveButton(getString(R.string.ok), null)
        builder.setNegativeButton(getString(R.string.cancel), null)

        val dialog = builder.create()
        // getButton returns the button only once the dialog is shown, which is why the button is
        // wired up in this listener.
        dialog.setOnShowListener {
            inputLayout.error = null
            inputLayout.isErrorEnabled = false
            inputLayout.invalidate()

            val positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
            // The first check uses the no-error variant, so an empty prefilled message disables OK
            // without showing an error before the user types.
            validateWithNoError(editText.text.toString(), inputLayout, positiveButton)

            positiveButton.setOnClickListener { _ ->
                if (isResumed && ClickBacklash.accept()) {
                    val newMessage = editText.text.toString()
                    // Unchanged text closes the dialog without sending an update.
                    if (message == newMessage) {
                        dismiss()
                    } else {
                        requestEditMessage(newMessage)
                    }
                }
            }
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
                val context = requireContext()
                validate(context, s.toString(), inputLayout, positiveButton)
            }
        })

        // Enter on key down submits like OK and returns true, so the key is consumed and no
        // newline is inserted; the length rule is still enforced inside requestEditMessage.
        editText.setOnKeyListener { v, keyCode, event ->
            return@setOnKeyListener when {
                event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER -> {
                    val newMessage = editText.text.toString()
                    if (message == newMessage) {
                        dismiss()
                    } else {
                        requestEditMessage(newMessage)
                    }
                    true
                }
                else -> false
            }
        }

        return dialog
    }

    /**
     * Text outside 1 to 110 characters is ignored and the dialog stays open; for example, 111
     * characters sends nothing.
     */
    fun requestEditMessage(message: String) {
        if (0 < message.length && message.length <= MAX_MESSAGE_LENGTH) {
            handleException {
                // The early return happens only when arguments is null; getLong on a present
                // Bundle yields a value.
                val courseId = arguments?.getLong(COURSE_ID_TAG) ?: return@handleException
                val submissionNumber = arguments?.getLong(SUBMISSION_NUMBER_TAG) ?: return@handleException
                UpdateSubmissionMessageDialogFragment.newInstance(courseId, submissionNumber, message).show(childFragmentManager, null)
            }
        }
    }

    /**
     * Dismisses first, then notifies the parent fragment if it implements OnSubmittedListener,
     * otherwise the activity; with neither, the message is dropped.
     */
    override fun onUpdateSubmissionMessageSucceeded(message: String) {
        dismiss()
        val listener = parentFragment as? OnSubmittedListener ?: activity as? OnSubmittedListener
        listener?.onEditSubmissionMessageSubmitted(message)
    }

    interface OnSubmittedListener {
        fun onEditSubmissionMessageSubmitted(message: String)
    }

    companion object {
        private val COURSE_ID_TAG = createTag(this, "course_id")
        private val SUBMISSION_NUMBER_TAG = createTag(this, "submission_number")
        private val MESSAGE_TAG = createTag(this, "message")

        /**
         * Empty text disables OK, hides the counter and shows an error; 1 to 110 characters
         * enables OK and clears the error; longer text disables OK but keeps the counter and shows
         * no error.
         */
        private fun validate(context: Context, text: String, inputLayout: TextInputLayout, okButton: Button?) {
            when {
                text.isEmpty() -> {
                    if (okButton != null) {
                        okButton.isEnabled = false
                    }
                    inputLayout.isCounterEnabled = false
                    inputLayout.error = context.getString(R.string.type_title)
                }
                text.length <= MAX_MESSAGE_LENGTH -> {
                    if (okButton != null) {
                        okButton.isEnabled = true
                    }

                    inputLayout.isCounterEnabled = true
                    inputLayout.error = null
                }
                else -> {
                    if (okButton != null) {
                        okButton.isEnabled = false
                    }

                    inputLayout.isCounterEnabled = true
                    inputLayout.error = null
                }
            }
        }

        /**
         * Same as validate except that empty text keeps the counter and shows no error.
         */
        fun validateWithNoError(text: String, inputLayout: TextInputLayout, okButton: Button?) {
            when {
                text.isEmpty() -> {
                    if (okButton != null) {
                        okButton.isEnabled = false
                    }
                    inputLayout.isCounterEnabled = true
                    inputLayout.error = null
                }
                text.length <= MAX_MESSAGE_LENGTH -> {
                    if (okButton != null) {
                        okButton.isEnabled = true
                    }

                    inputLayout.isCounterEnabled = true
                    inputLayout.error = null
                }
                else -> {
                    if (okButton != null) {
                        okButton.isEnabled = false
                    }

                    inputLayout.isCounterEnabled = true
                    inputLayout.error = null
                }
            }
        }

        fun newInstance(courseId: Long, submissionNumber: Long, message: String): EditSubmissionMessageDialogFragment {
            val f = EditSubmissionMessageDialogFragment()
            val arguments = Bundle()
            arguments.putLong(COURSE_ID_TAG, courseId)
            arguments.putLong(SUBMISSION_NUMBER_TAG, submissionNumber)
            arguments.putString(MESSAGE_TAG, message)
            f.arguments = arguments
            return f
        }

        /**
         * Shared by the counter, both validators and requestEditMessage, so changing it changes
         * all of them together.
         */
        private const val MAX_MESSAGE_LENGTH: Int = 110
    }
}
