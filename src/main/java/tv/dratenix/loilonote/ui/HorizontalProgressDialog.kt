/*
 * Shows an AlertDialog with a message, a horizontal progress bar and two text views that give the
 * progress as formatted numbers and as a bold percentage. Properties may be set before the dialog
 * is created: they are only stored then, and onCreate inflates the layout and copies them into the
 * bar and the message view. After that, each setter updates its view directly and calls
 * onProgressChanged. That queues at most one pending message, so a burst of updates redraws the
 * two texts once.
 */
package tv.dratenix.loilonote.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.ProgressBar
import android.widget.TextView
import java.text.NumberFormat
import tv.dratenix.loilonote.R

/* Horizontal progress alert dialog */
class HorizontalProgressDialog : AlertDialog {
	/**
	 * Before onCreate both the bar and the handler are null, so only the field changes.
	 */
	var progress: Int = 0
        set(value) {
			field = value
			this.progressBar?.progress = value
			onProgressChanged()
		}
	/**
	 * JvmName gives this method a JVM name apart from the property's own setProgress setter, so
	 * Java code sees it as changeProgress.
	 */
	@JvmName("changeProgress") fun setProgress(value: Int) { progress = value }
	var progressMax: Int = 0
        set(value) {
			field = value
			this.progressBar?.max = value
			onProgressChanged()
		}
	var progressNumberFormat: String? = null
        set(value) {
			field = value
			onProgressChanged()
		}
	var progressPercentFormat: NumberFormat? = null
        set(value) {
			field = value
			onProgressChanged()
		}
	var message: String? = null
        set(value) {
			field = value
			this.messageTextView?.text = value
			onProgressChanged()
		}
	private var messageTextView: TextView? = null
	private var progressBar: ProgressBar? = null
	private var progressNumberTextView: TextView? = null
	private var progressPercentTextView: TextView? = null

	constructor(context: Context) : super(context) {
	}

	private var viewUpdateHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
		// Handler to handle dialog components update

		this.viewUpdateHandler = object: Handler() {
            override fun handleMessage(msg: Message) {
				super.handleMessage(msg)

				// Reads the bar rather than the fields, so the texts show the values the bar
				// actually holds.
				val progress = this@HorizontalProgressDialog.progressBar?.progress
				// The number format gets progress then max: a format of %1$d/%2$d shows 3/10. The
				// percent text formats progress divided by max as a double: 3 of 4 gives 0.75,
				// which a percent NumberFormat shows as 75%. A null format leaves its text empty.
				val progressMax = this@HorizontalProgressDialog.progressBar?.max

				// Update progress number
				this@HorizontalProgressDialog.progressNumberTextView?.text = if(this@HorizontalProgressDialog.progressNumberFormat != null) String.format(this@HorizontalProgressDialog.progressNumberFormat!!, progress, progressMax) else ""

				// Update progress percent
				this@HorizontalProgressDialog.progressPercentTextView?.text = if(this@HorizontalProgressDialog.progressPercentFormat != null) SpannableString(this@HorizontalProgressDialog.progressPercentFormat!!.format(progressMax?.let{progress?.toDouble()?.div(it)})).apply { this.setSpan(StyleSpan(Typeface.BOLD), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } else ""
			}
		}

		// Set up dialog view

		val view = this.getLayoutInflater().inflate(R.layout.dialog_progress_horizontal, null)
		this.messageTextView = view.findViewById<TextView>(R.id.progress_horizontal_message_text_view)
		this.progressBar = view.findViewById<ProgressBar>(R.id.progress_horizontal_progress_bar)
		this.progressNumberTextView = view.findViewById<TextView>(R.id.progress_horizontal_number_text_view)
		this.progressPercentTextView = view.findViewById<TextView>(R.id.progress_horizontal_percent_text_view)

		this.messageTextView?.text = this.message
		// The max goes first, since the bar clamps progress to its current max.
		this.progressBar?.max = this.progressMax
		this.progressBar?.progress = this.progress

		// The view is set before super.onCreate, which builds the dialog's content from it.
		this.setView(view)

		// The handler exists by now, so this queues the first text refresh, which runs after
		// creation finishes.
		this.onProgressChanged()

		super.onCreate(savedInstanceState)
	}

	private fun onProgressChanged() {
		this.viewUpdateHandler?.let {
			// Message 0 is the only message ever sent, so skipping while one is pending folds
			// rapid updates into a single refresh.
			if(!it.hasMessages(0)) {
				it.sendEmptyMessage(0)
			}
		}
	}
}
