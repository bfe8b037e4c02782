/*
 * Shows a dialog built from a spinner layout with one line of text; message may be set before or
 * after the dialog is created.
 */
package tv.dratenix.loilonote.ui

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.TextView

import tv.dratenix.loilonote.R

class SpinnerProgressDialog(context: Context) : AlertDialog(context) {
    /* subviews */
    private var messageTextView: TextView? = null

    /* properties */
    var message: String? = null
        set(value) {
            field = value
            // Before onCreate the text view is null, so the value is only stored and onCreate
            // applies it.
            messageTextView?.text = value
        }

    /* lifecycle */
    override fun onCreate(savedInstanceState: Bundle?) {
        val view = layoutInflater.inflate(R.layout.dialog_progress_spinner, null)
        messageTextView = view.findViewById(R.id.progress_spinner_message_text_view) as TextView?
        messageTextView?.text = this.message
        setView(view)
        super.onCreate(savedInstanceState)
    }
}
