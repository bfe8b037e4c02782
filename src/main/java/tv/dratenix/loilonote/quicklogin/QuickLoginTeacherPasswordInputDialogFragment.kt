/*
 * Shows a non-cancelable password prompt whose OK button is enabled only while the field holds
 * text, and hands any non-empty password to a child progress dialog that validates it. OK clicks
 * and the Enter key both lead to requestLogin, which shows
 * QuickLoginValidateTeacherPasswordDialogFragment in the child fragment manager. That child calls
 * back onQuickLoginValidateTeacherPasswordSucceeded, which dismisses this dialog and notifies the
 * parent fragment or, failing that, the activity. The show listener and the text watcher share
 * validate, so the button state follows the text from the moment the dialog appears.
 */
package tv.dratenix.loilonote.quicklogin

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class QuickLoginTeacherPasswordInputDialogFragment : AppCompatDialogFragment(),
    QuickLoginValidateTeacherPasswordDialogFragment.InteractionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme set here is read back through `theme` when the AlertDialog.Builder is created
        // below.
        setStyle(STYLE_NORMAL, R.style.Theme_DrateNixNote_Dialog_Alert_EditText)

        // The back key and outside touches cannot close the prompt, so it leaves through the
        // Cancel button or through a successful validation.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        val inputLayout = inflater.inflate(R.layout.layout_edittext_with_alert, null) as TextInputLayout
        inputLayout.isCounterEnabled = false
        inputLayout.isPasswordVisibilityToggleEnabled = false
        val input = inputLayout.findViewById<TextInputEditText>(R.id.layout_edittext_with_alert_edittext)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.setText("")
        input.selectAll()

        val builder = AlertDialog.Builder(requireContext(), theme)
        builder.setTitle(R.string.type_in_teacher_password)
        builder.setView(inputLayout)
        // The listener is left null here and replaced in onShow, so that tapping OK does not
        // trigger the dialog's automatic dismissal.
        builder.setPositiveButton(getString(R.string.ok), null)
        builder.setNegativeButton(getString(R.string.cancel), null)

        val dialog = builder.create()
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface?) {
                inputLayout.error = null
                inputLayout.isErrorEnabled = false
                inputLayout.invalidate()

                // The button exists only once the dialog is shown, which is why the click listener
                // is attached here rather than on the builder.
                val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                Companion.validate(input.text.toString(), inputLayout, positiveButton)

                positiveButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Clicks arriving while the fragment is not resumed are ignored, so no
                        // child dialog is shown after state may have been saved.
                        if (!isResumed) return

                        if (ClickBacklash.accept()) {
                            requestLogin(input.text.toString())
                        }
                    }
                })
            }
        })
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(c: Editable?) {
                // This can run before the dialog is shown, when getButton can still return null;
                // validate accepts a nullable button for that case.
                val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                Companion.validate(c.toString(), inputLayout, positiveButton)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(c: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        input.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, keyEvent: KeyEvent): Boolean {
                // Only the key-down of Enter triggers a request, so a single press (down plus up)
                // requests once, and returning true consumes the key.
                if (keyEvent.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                    requestLogin(input.text.toString())
                    return true
                }
                return false
            }
        })

        return dialog
    }

    fun requestLogin(password: String) {
        handleException(this) {
            // An empty password does nothing and shows no error.
            if (password.isNotEmpty()) {
                QuickLoginValidateTeacherPasswordDialogFragment.newInstance(password)
                    .show(childFragmentManager, null)
            }
        }
    }

    override fun onQuickLoginValidateTeacherPasswordSucceeded() {
        // A success that arrives while this fragment is not resumed is dropped here.
        if (!isResumed) return

        dismiss()

        // The parent fragment is preferred over the activity; if neither implements the listener,
        // the success is not reported.
        val listener = parentFragment as? InteractionListener ?: activity as? InteractionListener
        listener?.onQuickLoginTeacherPasswordInputDialogSucceeded()
    }

    companion object {
        /**
         * The button is enabled exactly when the text is non-empty; both branches clear any error,
         * and a null button, as before showing, only clears the error.
         */
        fun validate(text: String, inputLayout: TextInputLayout, okButton: Button?) {
            if (text.isEmpty()) {
                okButton?.isEnabled = false
                inputLayout.error = null
            } else {
                okButton?.isEnabled = true
                inputLayout.error = null
            }
        }
    }

    interface InteractionListener {
        fun onQuickLoginTeacherPasswordInputDialogSucceeded()
    }
}
