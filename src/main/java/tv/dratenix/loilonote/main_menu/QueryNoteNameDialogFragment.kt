/*
 * Asks the user for a note title in a non-cancelable alert dialog, prefilled with an existing
 * tag's title when renaming or with a formatted current date otherwise. newInstance stores the
 * optional NoteTag in the arguments, and onCreate reads it back into noteTag before onCreateDialog
 * builds the views. The first show and every later text change run validate, which toggles the OK
 * button and the layout's counter and error text. OK clicks and the Enter key both go to
 * requestCreateNoteName, which rechecks the same rules, dismisses, escapes the name and hands it
 * to the parent fragment or activity listener.
 */
package tv.dratenix.loilonote.main_menu

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.Button
import java.util.Date
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.RemoteFileNameUtils
import tv.dratenix.utils.DateFormatter

class QueryNoteNameDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val NOTE_TAG = createTag("note")

        /**
         * @brief ノートのタイトル入力欄を検証する。
         */
        @SuppressLint("StringFormatInvalid")
        private fun validate(context: Context, text: String, inputLayout: TextInputLayout, okButton: Button?) {
            // Checks run in this order, so an empty title reports the missing-title error before
            // any length or character check.
            when {
                text.isEmpty() -> {
                    okButton?.isEnabled = false
                    inputLayout.isCounterEnabled = false
                    inputLayout.error = context.getString(R.string.type_title)
                }
                // Too long: OK is disabled but no error text is set, and the counter is turned on
                // so the counter alone shows the overflow against MAX_FILE_NAME_LENGTH.
                text.length > RemoteFileNameUtils.MAX_FILE_NAME_LENGTH -> {
                    okButton?.isEnabled = false
                    inputLayout.isCounterEnabled = true
                    inputLayout.error = null
                }
                // Rejected characters get an error that lists INVALID_NAME_CHARS_RAW, and the
                // counter is hidden so only that error shows.
                !RemoteFileNameUtils.canUseFileName(text) -> {
                    okButton?.isEnabled = false
                    inputLayout.isCounterEnabled = false
                    inputLayout.error = context.getString(R.string.cannot_use_characters, RemoteFileNameUtils.INVALID_NAME_CHARS_RAW)
                }
                else -> {
                    okButton?.isEnabled = true
                    inputLayout.isCounterEnabled = true
                    inputLayout.error = null
                }
            }
        }

        /**
         * With no tag, no arguments bundle is set, so noteTag stays null and the dialog acts as a
         * new-note prompt with a date-based default name.
         */
        fun newInstance(tag: NoteTag? = null): QueryNoteNameDialogFragment {
            return QueryNoteNameDialogFragment().also {
                if ( tag != null ) {
                    // The bundle gets NoteTag's class loader so the parcelable can be read back in
                    // onCreate.
                    val bundle = Bundle(NoteTag::class.java.classLoader)
                    bundle.putParcelable(NOTE_TAG, tag)
                    it.arguments = bundle
                }
            }
        }
    }

    /**
     * Null means a new note is being named; non-null picks the rename title and the default text,
     * and is passed back unchanged with the result.
     */
    private var noteTag: NoteTag? = null

    interface OnQueryNoteNameListener{
        fun onNoteNameCreated(noteName: String, tag: NoteTag?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_DrateNixNote_Dialog_Alert_EditText)
        // The dialog cannot be closed by back or an outside tap, only by the Cancel button or a
        // successful submit.
        isCancelable = false

        arguments?.let {
            noteTag = it.getParcelable(NOTE_TAG)
        }
    }

    private fun createDefaultNoteName() : String {
        // Use the current date and time as the note name
        val now = Date()
        val nameDate = DateFormatter.formatDisplayDateString(requireContext(), now)
        return String.format(requireContext().getString(R.string.default_note_name_format), nameDate)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(this.context)
        val inputContent = inflater.inflate(R.layout.layout_edittext_with_alert, null)

        (inputContent as TextInputLayout).let {
            it.counterMaxLength = RemoteFileNameUtils.MAX_FILE_NAME_LENGTH
            it.isCounterEnabled = true // set false on showing error
        }

        val editText = inputContent.findViewById<TextInputEditText>(R.id.layout_edittext_with_alert_edittext)
        // Renaming starts from the current title; a new note starts from the date-based name.
        val defaultTitle = noteTag?.title ?: createDefaultNoteName()
        editText.setText(defaultTitle)
        editText.selectAll() // force cursor on EditText

        // create AlertDialog using inputContent (.xml)
        val builder = AlertDialog.Builder(requireContext(), theme)
        val title = if (noteTag == null) R.string.input_new_note_title else R.string.input_rename_note_title
        builder.setTitle(getString(title))
        builder.setView(inputContent)
        // No listener is given here; the real handler is attached in the show listener, once
        // getButton can return the button.
        builder.setPositiveButton(getString(R.string.ok), null)
        builder.setNegativeButton(getString(R.string.cancel), null)
        val dialog = builder.create()

        dialog.setOnShowListener {
            // modify OK Button ( don't close Dialog automatically )
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            inputContent.error = null
            inputContent.isErrorEnabled = false // clear error messages
            inputContent.invalidate()

            validate(requireContext(), editText.text.toString(), inputContent, okButton)

            okButton.setOnClickListener {
                // Taps are ignored unless the fragment is resumed and ClickBacklash.accept allows
                // this one.
                if (isResumed && ClickBacklash.accept()) {
                    requestCreateNoteName(editText.text.toString())
                }
            }
        }

        editText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validate(requireContext(), s.toString(), inputContent, dialog.getButton(AlertDialog.BUTTON_POSITIVE))
            }
        })

        // Enter on key-down submits and consumes the event; every other key returns false so
        // normal editing goes on.
        editText.setOnKeyListener { view, keyCode, event ->
            when {
                (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) -> {
                    requestCreateNoteName(editText.text.toString())
                    return@setOnKeyListener true
                }
            }

            return@setOnKeyListener false
        }

        return dialog
    }

    private fun requestCreateNoteName(name: String) {
        when {
            // The same rules as validate are checked again because Enter reaches this method even
            // while OK is disabled; an invalid name does nothing and the dialog stays open.
            name.isNotEmpty() && name.length <= RemoteFileNameUtils.MAX_FILE_NAME_LENGTH && RemoteFileNameUtils.canUseFileName(name) -> {
                dismiss()
                // The dialog is dismissed first, then the escaped name and noteTag go to the
                // parent fragment if it implements the listener, else to the activity; if neither
                // does, the name is dropped.
                val fixedNoteName = RemoteFileNameUtils.escapeInvalidFileNameChars(name)
                (parentFragment as? OnQueryNoteNameListener ?: activity as? OnQueryNoteNameListener)?.onNoteNameCreated(fixedNoteName, noteTag)
            }
        }
    }

}
