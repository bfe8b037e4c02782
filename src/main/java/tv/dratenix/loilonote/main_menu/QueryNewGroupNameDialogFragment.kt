package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * Dialog that asks for the name of a new user group and reports a non-empty name to the parent
 * fragment or else the activity.
 */
class QueryNewGroupNameDialogFragment : AppCompatDialogFragment() {
    interface OnQueryGroupNameListener {
        fun onGroupNameCreated(groupName: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set in onCreate so that theme already holds this style when onCreateDialog passes it to
        // the builder.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_DrateNixNote_Dialog_Alert_EditText)
        // Back and outside taps do not close the dialog; only its buttons do.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the dialog lays the view out itself.
        val inputContent = LayoutInflater.from(this.context).inflate(R.layout.layout_edittext_with_alert, null) as TextInputLayout
        val editText = inputContent.findViewById<TextInputEditText>(R.id.layout_edittext_with_alert_edittext)

        val dialog = AlertDialog.Builder(requireContext(), theme)
                .setTitle(getString(R.string.create_new_group))
                .setView(inputContent)
                // The real handler is set in the show listener, so OK keeps the dialog open while
                // the name is empty.
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()

        // getButton returns the buttons only once the dialog is shown, so OK is wired here.
        dialog.setOnShowListener {
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Sets the starting state, so OK is disabled when there is no name yet, including
            // after recreation with text restored.
            okButton.isEnabled = editText.text.toString().isNotBlank()
            okButton.setOnClickListener {
                // Trimmed, so "  Team  " is reported as "Team" and a name of spaces alone is
                // refused.
                val name = editText.text.toString().trim()
                if (isResumed && ClickBacklash.accept() && name.isNotEmpty()) {
                    // Dismisses before reporting, so the listener runs with the dialog already
                    // closed.
                    dismiss()
                    (parentFragment as? OnQueryGroupNameListener ?: activity as? OnQueryGroupNameListener)?.onGroupNameCreated(name)
                }
            }
        }

        // Added before the dialog is shown, when getButton can still be null; hence the safe call
        // below.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val isEmpty = s.toString().isBlank()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !isEmpty
                // A blank field shows a prompt under the input, and typing clears it.
                inputContent.error = if (isEmpty) getString(R.string.type_group_name) else null
            }
        })

        return dialog
    }
}
