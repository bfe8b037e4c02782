/*
 * Renders the header bar above a grid of submitted documents and turns taps on its controls into
 * calls on an OnInteractionListener. That listener is looked up on the parent fragment first and
 * then on the activity. Data flows in only through updateUi, which hands one
 * DocumentGridViewSource to each section updater in turn. isTeacher is read once in onCreate, and
 * it decides both the sort presets and which controls each role sees. View references live from
 * onCreateView to onDestroyView, and every view call goes through ?. so updates do nothing to
 * views whose fields are cleared. The expiry-date popup is tracked in a field and closed in
 * onStop.
 */
package tv.dratenix.loilonote.submission

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import java.util.Date
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.SubmissionReplyState
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.path_markup.PathMarkupTextButton
import tv.dratenix.loilonote.ui.AutoScrollTextView
import tv.dratenix.loilonote.ui.DataAdapter
import tv.dratenix.loilonote.ui.ManualToggleImageView
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.utils.DateFormatter
import tv.dratenix.utils.TextWith

class SubmissionHeaderFragment : Fragment() {
    /**
     * Contract the host must implement. Each event looks up the parent fragment first and then the
     * activity, so if neither implements this interface the event is dropped with no error.
     */
    interface OnInteractionListener {
        fun onSubmissionHeaderStarted()
        fun onSubmissionHeaderBackButtonClicked()
        fun onSubmissionHeaderMessageButtonClicked()
        fun onSubmissionHeaderExpiryButtonClicked()
        fun onSubmissionHeaderMaskToggleButtonClicked()
        fun onSubmissionHeaderSortOrderItemSelected(viewMode: DocumentGridViewMode)
        fun onSubmissionHeaderRevealToggleButtonClicked()
        fun onSubmissionHeaderCollectiveSendBackButtonClicked()
        fun onSubmissionHeaderReadyCompareButtonClicked()
        fun onSubmissionHeaderShareScreenButtonClicked()
    }

    /**
     * Stays false unless every step of the signed-in user chain is non-null. It is set only in
     * onCreate, so the presets and visibility built from it follow that one reading.
     */
    private var isTeacher = false
    private var backButton: PathMarkupTextButton? = null
    private var messageView: AutoScrollTextView? = null
    private var messageButton: LongTextButton? = null
    private var messageButtonHost: View? = null
    private var expiryButton: View? = null
    private var countDownIcon: View? = null
    private var countDownLabel: TextView? = null
    private var countDownOval: View? = null
    private var closedIcon: View? = null
    private var closedClickable: TextView? = null
    private var closedLabel: TextView? = null
    private var shareScreenButton: View? = null
    private var maskToggleButton: ManualToggleImageView? = null
    private var sortOrderSpinner: Spinner? = null
    private var revealToggleButton: PathMarkupManualToggleButton? = null
    private var collectiveSendBackButton: TextView? = null
    private var readyCompareButton: Button? = null

    /**
     * Non-null only between showExpiryDatePopup and a dismissal; both the dismiss listener and
     * dismissExpiryDatePopup reset it to null.
     */
    private var expiryDatePopup: PopupWindow? = null
    /**
     * The spinner adapter is built on this same list, so a spinner position is an index into it
     * and the listener maps positions back through it.
     */
    private val sortOrderPreset = arrayListOf<TextWith<DocumentGridViewMode>>()
    private val sortOrderSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Guards against positions outside the preset list, for example if the list and the
            // adapter's view of it ever differ in size.
            if (position < 0 || position >= sortOrderPreset.size) { return }
            val sortOrder = sortOrderPreset[position].value
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderSortOrderItemSelected(sortOrder)
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // let assigns only a non-null value, so a missing session or user leaves the role as
        // student.
        getDrateNixApp()?.userSession?.signedInUser?.user?.isTeacher?.let {
            this.isTeacher = it
        }

        // Clearing first keeps the list at exactly these entries in this order, which the spinner
        // positions depend on. A teacher ends up with four presets and a student with three.
        sortOrderPreset.clear()
        sortOrderPreset.add(TextWith(DocumentGridViewMode.ORDER_BY_TIMESTAMP_ASCENDING, getString(R.string.submission_order)))
        sortOrderPreset.add(TextWith(DocumentGridViewMode.ORDER_BY_TIMESTAMP_DESCENDING, getString(R.string.update_order)))
        sortOrderPreset.add(TextWith(DocumentGridViewMode.ORDER_BY_SIGN_IN_ID, getString(R.string.student_number_order)))
        // SUPPRESS_NAME exists only for teachers, so a student's list holds positions 0 to 2 only.
        if (isTeacher) {
            sortOrderPreset.add(TextWith(DocumentGridViewMode.SUPPRESS_NAME, getString(R.string.name_display_off)))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_submission_header, container, false)
        backButton = view.findViewById<View>(R.id.submission_header_back_button) as? PathMarkupTextButton
        messageView = view.findViewById<View>(R.id.submission_header_message) as? AutoScrollTextView
        messageButton = view.findViewById<View>(R.id.submission_header_message_button) as? LongTextButton
        messageButtonHost = view.findViewById(R.id.submission_header_message_button_host)
        expiryButton = view.findViewById(R.id.submission_header_expiry_button)
        countDownIcon = view.findViewById(R.id.submission_header_count_down_icon)
        countDownLabel = view.findViewById<View>(R.id.submission_header_count_down_label) as? TextView
        countDownOval = view.findViewById(R.id.submission_header_count_down_oval)
        closedIcon = view.findViewById(R.id.submission_header_closed_icon)
        closedClickable = view.findViewById<View>(R.id.submission_header_closed_clickable) as? TextView
        closedLabel = view.findViewById<View>(R.id.submission_header_closed_label) as? TextView
        shareScreenButton = view.findViewById(R.id.submission_header_share_screen_button)
        maskToggleButton = view.findViewById<View>(R.id.submission_header_mask_toggle_button) as? ManualToggleImageView
        sortOrderSpinner = view.findViewById<View>(R.id.submission_header_sort_order_spinner) as? Spinner
        revealToggleButton = view.findViewById<View>(R.id.submission_header_reveal_toggle_button) as? PathMarkupManualToggleButton
        collectiveSendBackButton = view.findViewById<View>(R.id.submission_header_collective_send_back) as? TextView
        readyCompareButton = view.findViewById<View>(R.id.submission_header_ready_compare_button) as? Button

        val sortOrderAdapter = object : DataAdapter<TextWith<DocumentGridViewMode>>(requireContext(),
                R.layout.layout_text_spinner_item, R.layout.layout_text_spinner_dropdown_item, sortOrderPreset) {
            // The dropdown layout's root is itself the TextView, while the collapsed spinner item
            // keeps its TextView under an id, so the two view types are bound differently.
            override fun onBind(view: View, position: Int, type: ViewType) {
                val itemData = safeGetItem(position)
                if (type == ViewType.DROP_DOWN_VIEW) {
                    (view as? TextView)?.text = itemData.text
                } else {
                    (view.findViewById<View>(R.id.text_spinner_item_text_view) as? TextView)?.text = itemData.text
                }
            }
        }
        sortOrderSpinner?.adapter = sortOrderAdapter

        // Role-based visibility is fixed once per view creation. Teachers get the message button
        // and share-screen button, and students get the scrolling message text instead.
        if (isTeacher) {
            messageView?.visibility = View.GONE
            messageButton?.visibility = View.VISIBLE
            messageButtonHost?.visibility = View.VISIBLE
            shareScreenButton?.visibility = View.VISIBLE
        } else {
            messageView?.visibility = View.VISIBLE
            messageButton?.visibility = View.GONE
            messageButtonHost?.visibility = View.GONE
            shareScreenButton?.visibility = View.GONE
        }

        backButton?.setOnClickListener {
            // Taps are ignored unless the fragment is resumed, so events from a pausing or
            // stopping fragment never reach the host. The same guard is repeated on every button
            // below.
            if (!isResumed) { return@setOnClickListener }
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderBackButtonClicked()
        }
        messageButton?.setOnClickListener {
            if (!isResumed) { return@setOnClickListener }
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderMessageButtonClicked()
        }
        expiryButton?.setOnClickListener {
            if (!isResumed) { return@setOnClickListener }
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderExpiryButtonClicked()
        }
        maskToggleButton?.setOnClickListener {
            if (!isResumed) { return@setOnClickListener }
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderMaskToggleButtonClicked()
        }
        revealToggleButton?.setOnClickListener {
            if (!isResumed) { return@setOnClickListener }
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderRevealToggleButtonClicked()
        }
        collectiveSendBackButton?.setOnClickListener {
            if (!isResumed) { return@setOnClickListener }
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderCollectiveSendBackButtonClicked()
        }
        readyCompareButton?.setOnClickListener {
            if (!isResumed) { return@setOnClickListener }
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderReadyCompareButtonClicked()
        }
        shareScreenButton?.setOnClickListener {
            if (!isResumed) { return@setOnClickListener }
            ((parentFragment as? OnInteractionListener)
                    ?: (activity as? OnInteractionListener))
                    ?.onSubmissionHeaderShareScreenButtonClicked()
        }
        return view
    }

    /**
     * Every start tells the host; the header shows nothing from a DocumentGridViewSource until
     * updateUi or a section updater is called.
     */
    override fun onStart() {
        super.onStart()
        ((parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener))
                ?.onSubmissionHeaderStarted()
    }

    override fun onStop() {
        super.onStop()
        // Closes the expiry popup when the fragment stops, so the popup does not stay on screen
        // after the header leaves view.
        dismissExpiryDatePopup()
    }

    override fun onDestroyView() {
        // Drops references into the view hierarchy being destroyed; later updater calls then skip
        // these views through ?.
        readyCompareButton = null
        revealToggleButton = null
        sortOrderSpinner = null
        maskToggleButton = null
        shareScreenButton = null
        closedLabel = null
        closedClickable = null
        closedIcon = null
        countDownOval = null
        countDownLabel = null
        countDownIcon = null
        expiryButton = null
        messageButtonHost = null
        messageButton = null
        messageView = null
        backButton = null
        super.onDestroyView()
    }

    /**
     * Refreshes every section from one source. The share-screen button is enabled only when
     * documentCount is above zero, so an empty grid disables it.
     */
    fun updateUi(viewSource: DocumentGridViewSource) {
        updateMessageUi(viewSource)
        updateExpiryUi(viewSource)
        updateMaskToggleUi(viewSource)
        updateSortOrderUi(viewSource)
        updateRevealToggleUi(viewSource)
        updateCollectiveSendBackUi(viewSource)
        updateReadyCompareButton(viewSource)
        shareScreenButton?.isEnabled = viewSource.documentCount > 0
    }

    fun updateMessageUi(viewSource: DocumentGridViewSource) {
        // The same message goes to both views; onCreateView makes only one of them visible for the
        // current role.
        val message = viewSource.headlineAndClock.headline.message
        messageView?.scrollText = message
        messageButton?.longText = message
    }

    fun updateExpiryUi(viewSource: DocumentGridViewSource) {
        val timeRemaining = viewSource.headlineAndClock
        // Without an attached context nothing is updated at all, because getString and the
        // countdown text both need one.
        val context = this.context ?: return

        if (!timeRemaining.headline.isOpened) {
            countDownIcon?.visibility = View.GONE
            countDownLabel?.visibility = View.GONE
            countDownOval?.visibility = View.GONE

            // A closed header with no expiry date reads "no expiry", and one with a date reads
            // "closed". Both variants get the same text so that either can be shown.
            if (timeRemaining.headline.expiryDate == null) {
                closedClickable?.text = getString(R.string.submission_no_expiry)
                closedLabel?.text = getString(R.string.submission_no_expiry)
            } else {
                closedClickable?.text = getString(R.string.submission_closed)
                closedLabel?.text = getString(R.string.submission_closed)
            }

            // Teachers see the clickable closed text with its icon, while students see the plain
            // label.
            if (isTeacher) {
                closedIcon?.visibility = View.VISIBLE
                closedClickable?.visibility = View.VISIBLE
                closedLabel?.visibility = View.GONE
            } else {
                closedIcon?.visibility = View.GONE
                closedClickable?.visibility = View.GONE
                closedLabel?.visibility = View.VISIBLE
            }
        } else {
            // When open, the countdown label and oval are shown to both roles but the icon only to
            // teachers, and all closed-state views are hidden.
            if (isTeacher) {
                countDownIcon?.visibility = View.VISIBLE
            } else {
                countDownIcon?.visibility = View.GONE
            }
            countDownLabel?.text = timeRemaining.headline.getCountDownLongText(context)
            countDownLabel?.visibility = View.VISIBLE
            countDownOval?.visibility = View.VISIBLE
            closedIcon?.visibility = View.GONE
            closedClickable?.visibility = View.GONE
            closedLabel?.visibility = View.GONE
        }
    }

    fun updateSortOrderUi(viewSource: DocumentGridViewSource) {
        // For a student, hideAuthor hides the spinner and detaches its listener. Otherwise both
        // roles take the same path.
        if (!isTeacher) {
            if (viewSource.headlineAndClock.headline.hideAuthor) {
                sortOrderSpinner?.onItemSelectedListener = null
                sortOrderSpinner?.visibility = View.GONE
            } else {
                sortOrderSpinner?.visibility = View.VISIBLE
                // The listener is detached while the selection is synced from viewSource and
                // attached again afterwards, so the setSelection call is made while no listener is
                // attached.
                sortOrderSpinner?.onItemSelectedListener = null
                syncSortOrderUiSelection(viewSource)
                sortOrderSpinner?.onItemSelectedListener = sortOrderSelectedListener
            }
        } else {
            sortOrderSpinner?.visibility = View.VISIBLE
            sortOrderSpinner?.onItemSelectedListener = null
            syncSortOrderUiSelection(viewSource)
            sortOrderSpinner?.onItemSelectedListener = sortOrderSelectedListener
        }
    }

    private fun syncSortOrderUiSelection(viewSource: DocumentGridViewSource) {
        // Finds the preset matching the current view mode. For a teacher in SUPPRESS_NAME mode
        // this gives index 3, but a student's three-entry list has no match.
        val selectedIndex = sortOrderPreset.indexOfFirst {
            it.value == viewSource.viewMode
        }
        // An unmatched view mode leaves the spinner's current selection as it is.
        if (selectedIndex < 0) { return }
        sortOrderSpinner?.setSelection(selectedIndex)
    }

    fun updateMaskToggleUi(viewSource: DocumentGridViewSource) {
        if (!isTeacher) {
            maskToggleButton?.visibility = View.GONE
        } else {
            // The checked state mirrors hideAnswer and is set before the button is made visible.
            maskToggleButton?.setChecked(viewSource.hideAnswer)
            maskToggleButton?.visibility = View.VISIBLE
        }
    }

    fun updateRevealToggleUi(viewSource: DocumentGridViewSource) {
        if (!isTeacher) {
            revealToggleButton?.visibility = View.GONE
        } else {
            // Any revealAnswer value other than NO counts as revealed.
            revealToggleButton?.setChecked(
                    viewSource.headlineAndClock.headline.revealAnswer != RevealAnswer.NO)
            revealToggleButton?.visibility = View.VISIBLE
        }
    }

    fun updateCollectiveSendBackUi(viewSource: DocumentGridViewSource) {
        if (!isTeacher) {
            collectiveSendBackButton?.visibility = View.GONE
        } else {
            // Enabled only if at least one item's document is in ANNOTATING state. An item with a
            // null document or replyState does not count, and an empty list leaves the button
            // disabled.
            collectiveSendBackButton?.isEnabled = viewSource.items.any {
                it.document?.replyState?.annotationState == SubmissionReplyState.AnnotationState.ANNOTATING
            }
            collectiveSendBackButton?.visibility = View.VISIBLE
        }
    }

    fun updateReadyCompareButton(viewSource: DocumentGridViewSource) {
        if (!isTeacher) {
            // Students see the button only while answers are revealed in some form, while teachers
            // always see it.
            if (viewSource.headlineAndClock.headline.revealAnswer != RevealAnswer.NO) {
                readyCompareButton?.visibility = View.VISIBLE
            } else {
                readyCompareButton?.visibility = View.GONE
            }
        } else {
            readyCompareButton?.visibility = View.VISIBLE
        }
    }

    fun showExpiryDatePopup(expiryDate: Date?) {
        // Returns early for a null date, for a popup already showing (so repeated taps never stack
        // popups) or when detached.
        if (expiryDate == null) { return }
        if (expiryDatePopup?.isShowing == true) { return }
        val context = this.context ?: return

        @SuppressLint("InflateParams")
        val contentView = View.inflate(this.context, R.layout.layout_submission_expiry_date_popup, null)
        // The popup is focusable, has a background and is outside-touchable, so a touch outside it
        // closes it.
        val popup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_background_mtrl_mult))
        popup.isOutsideTouchable = true
        val textView = popup.contentView.findViewById<View>(R.id.submission_expiry_date_popup_text_view) as? TextView
        textView?.text = DateFormatter.formatDisplayDateTimeString(context, expiryDate)
        // Clearing the field on dismissal lets a later call show a new popup.
        popup.setOnDismissListener {
            expiryDatePopup?.setOnDismissListener(null)
            expiryDatePopup = null
        }
        expiryDatePopup = popup

        // Show just below the expiry button, aligned to the end edge
        val location = IntArray(2)
        // Window coordinates of the button. Its top plus its height gives the popup's y, so a
        // button at y 40 with height 48 places the popup at y 88. With x 0 and the END gravity,
        // the popup is flush with the end edge.
        expiryButton?.getLocationInWindow(location)
        val popupY = location[1] + (expiryButton?.height ?: 0)
        popup.showAtLocation(expiryButton, Gravity.END or Gravity.TOP, 0, popupY)
    }

    private fun dismissExpiryDatePopup() {
        // The listener is removed before dismiss, and the field is reset here directly instead of
        // through the callback.
        expiryDatePopup?.setOnDismissListener(null)
        expiryDatePopup?.dismiss()
        expiryDatePopup = null
    }
}
