/*
 * Shows a dialog that cannot be canceled, with one text field where the user types a name, and
 * hands the result to subclass hooks. onCreateDialog wraps the field in a TextInputLayout, fills
 * it with initialText fully selected, and builds an AlertDialog. The OK and Cancel buttons get
 * their real click handlers only in the show listener, so a tap does not close the dialog by
 * default. validate runs once on show and again after every edit, and enables OK only for a
 * non-empty name within the length limit that canUseFileName accepts. OK never dismisses here, so
 * onOkButtonClicked decides whether the dialog closes.
 */
package tv.dratenix.loilonote.material_box

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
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
import android.view.View
import android.widget.Button
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.RemoteFileNameUtils

@Suppress("MemberVisibilityCanBePrivate")
abstract class QueryNameDialogFragment : AppCompatDialogFragment() {
    abstract val initialText: String

    abstract val title: String?

    abstract val message: String?

    abstract fun onOkButtonClicked(name: String)

    abstract fun onCancelButtonClicked()

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        // setStyle must run before the dialog is built, because onCreateDialog reads the chosen
        // style back through theme when it makes the AlertDialog.Builder.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_DrateNixNote_Dialog_Alert_EditText)

        // Back presses and touches outside the dialog do nothing, so the two buttons (or Enter)
        // are the only ways out.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast fails at runtime if the root of layout_edittext_with_alert is not a
        // TextInputLayout.
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_edittext_with_alert, null)
                as TextInputLayout
        // This is the same limit that validate's second branch checks, so the counter and the OK
        // state agree on what counts as too long.
        contentView.counterMaxLength = RemoteFileNameUtils.MAX_FILE_NAME_LENGTH
        contentView.isCounterEnabled = true

        val editText = contentView.findViewById<TextInputEditText>(R.id.layout_edittext_with_alert_edittext)
        editText.setText(initialText)
        // Selecting the whole suggested name means the first keystroke replaces it.
        editText.selectAll()

        val dialogBuilder = AlertDialog.Builder(requireContext(), theme)

        dialogBuilder.setTitle(title)
        message?.let { dialogBuilder.setMessage(it) }
        dialogBuilder.setView(contentView)
        // The listeners are null because getButton returns nothing until the dialog is shown, so
        // the real handlers are attached in onShow below.
        dialogBuilder.setPositiveButton(getString(R.string.ok), null)
        dialogBuilder.setNegativeButton(getString(R.string.cancel), null)

        val dialog = dialogBuilder.create()

        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInstance: DialogInterface?) {
                contentView.error = null
                contentView.isErrorEnabled = false

                contentView.invalidate()

                val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

                // Checking the starting text here means an empty or invalid initialText shows OK
                // disabled from the first frame.
                validate(requireContext(), editText.text.toString(), contentView, okButton)

                okButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // A click counts only while the fragment is resumed and
                        // ClickBacklash.accept() returns true; the dialog stays open unless the
                        // subclass dismisses it.
                        if (isResumed && ClickBacklash.accept()) {
                            onOkButtonClicked(editText.text.toString())
                        }
                    }
                })

                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (isResumed && ClickBacklash.accept()) {
                            // The dialog is dismissed before the subclass hook runs, so the hook
                            // sees a closed dialog.
                            dismiss()

                            onCancelButtonClicked()
                        }
                    }
                })
            }
        })

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The button passed here can be null if an edit happens before the dialog is
                // shown, which is why validate takes a nullable Button.
                validate(requireContext(), s.toString(), contentView, dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Do nothing.
            }
        })

        editText.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Enter acts as one tap on OK, so it follows the same enable state set by
                // validate() and the same ClickBacklash guard; key repeats are ignored.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    if (event.repeatCount == 0 && okButton != null && okButton.isEnabled) {
                        okButton.performClick()
                    }

                    // Every Enter key-down is consumed even when OK is disabled, so the field
                    // never receives a newline; key-ups and other keys return false and pass
                    // through.
                    return true
                }

                return false
            }
        })

        return dialog
    }

    companion object {
        @SuppressLint("StringFormatInvalid")
        internal fun validate(context: Context, text: String, inputLayout: TextInputLayout, okButton: Button?) {
            if (text.isEmpty()) {
                okButton?.isEnabled = false

                inputLayout.isCounterEnabled = false
                inputLayout.error = context.getString(R.string.type_title)
            }
            else if (text.length > RemoteFileNameUtils.MAX_FILE_NAME_LENGTH) {
                okButton?.isEnabled = false

                inputLayout.isCounterEnabled = true
                inputLayout.error = null
            }
            else if (!RemoteFileNameUtils.canUseFileName(text)) {
                okButton?.isEnabled = false

                inputLayout.isCounterEnabled = false
                inputLayout.error = context.getString(R.string.cannot_use_characters,
                        RemoteFileNameUtils.INVALID_NAME_CHARS_RAW)
            }
            else {
                okButton?.isEnabled = true

                inputLayout.isCounterEnabled = true
                inputLayout.error = null
            }
        }
    }
}
