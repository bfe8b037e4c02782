/*
 * Shows a dialog for typing a numeric group code and looks up the matching user group. The OK
 * button is enabled only while the field is non-empty: `validate` runs once when the dialog is
 * shown and again after every edit. Pressing OK or the Enter key shows a
 * `GetUserGroupByCodeDialogFragment` as a child of this fragment. This fragment is that child's
 * `OnCompletedListener`; on completion it dismisses itself and passes the found tag to a parent
 * fragment or activity that implements `OnSucceededListener`.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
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
import android.widget.Button

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.util.ClickBacklash

class UserGroupCodeInputDialogFragment() :
    AppCompatDialogFragment(),
    GetUserGroupByCodeDialogFragment.OnCompletedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.Theme_DrateNixNote_Dialog_Alert_EditText)
        // With this off, back presses and outside touches do not close the dialog, so only the
        // buttons can close it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inputLayout =
            LayoutInflater.from(context)
                .inflate(R.layout.layout_edittext_with_alert, null) as TextInputLayout

        inputLayout.isCounterEnabled = false

        val editText: TextInputEditText =
            inputLayout.findViewById<TextInputEditText>(R.id.layout_edittext_with_alert_edittext).apply {
                inputType = InputType.TYPE_CLASS_NUMBER

                setText("")

                selectAll()
            }

        val dialog: AlertDialog =
            AlertDialog.Builder(requireContext(), theme)
                .setTitle(R.string.enter_group_code)
                .setView(inputLayout)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()

        // `getButton` only returns the buttons once the dialog is shown, so the OK wiring and the
        // first check have to wait until then.
        dialog.setOnShowListener {
            inputLayout.error = null
            inputLayout.isErrorEnabled = false
            inputLayout.invalidate()

            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            okButton.setOnClickListener {
                if (!isResumed) return@setOnClickListener

                if (!ClickBacklash.accept()) return@setOnClickListener

                requestGetUserGroup(editText.text.toString())
            }

            // The field starts empty, so this first call leaves OK disabled.
            validate(editText.text.toString(), inputLayout, okButton)
        }

        editText.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // This can run before the dialog is shown, when `getButton` gives null;
                    // `validate` accepts a null button.
                    val okButton: Button? = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

                    validate(s.toString(), inputLayout, okButton)
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {}
            }
        )

        // The Enter key calls the lookup without the `isResumed` and `ClickBacklash` checks used
        // by the OK button; an empty code is still ignored by `requestGetUserGroup`.
        editText.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                requestGetUserGroup(editText.text.toString())

                true
            } else {
                false
            }
        }

        return dialog
    }

    /**
     * Shows the lookup dialog only for a non-empty code, inside `handleException`. It uses
     * `childFragmentManager` so the lookup dialog belongs to this fragment.
     */
    fun requestGetUserGroup(code: String) {
        handleException {
            if (code.isNotEmpty()) {
                GetUserGroupByCodeDialogFragment.newInstance(code)
                    .show(childFragmentManager, null)
            }
        }
    }

    /**
     * The parent fragment is tried first, then the activity; if neither implements the listener,
     * the tag is dropped after dismissing.
     */
    override fun onGetUserGroupByCodeCompleted(tag: UserGroupTag) {
        dismiss()

        ((parentFragment as? OnSucceededListener) ?: (activity as? OnSucceededListener))?.onUserGroupCodeInputSucceeded(tag)
    }

    interface OnSucceededListener {
        fun onUserGroupCodeInputSucceeded(tag: UserGroupTag)
    }

    companion object {
        /**
         * Both branches clear the error, so only the button state depends on the text: "" disables
         * OK, while "42" enables it.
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
}
