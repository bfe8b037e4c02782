/*
 * Lets the user choose a submission deadline, kept as five calendar fields (year, month, day,
 * hour, minute). These fields start from the given expiry date or, if there is none, from the
 * server's current time. On first creation they are read from the fragment arguments and after
 * recreation from saved state. The date and time pickers and three preset buttons overwrite them
 * and set the edited flag. Nothing is reported until the dialog is cancelled; then the fields are
 * compared with the initial arguments and any change goes to the parent fragment, or else the
 * activity, through the listener interface.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Calendar
import java.util.Date

import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.dialog.DatePickerDialogFragment
import tv.dratenix.loilonote.dialog.TimePickerDialogFragment
import tv.dratenix.loilonote.session.ServerClock
import tv.dratenix.loilonote.util.createCalendar
import tv.dratenix.loilonote.util.dateToCalendar
import tv.dratenix.loilonote.util.isSameDay
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.utils.DateFormatter

class EditSubmissionExpiryDateDialogFragment : AppCompatDialogFragment(), DatePickerDialogFragment.OnDateSetListener, TimePickerDialogFragment.OnTimeSetListener {
    /**
     * Implemented by the parent fragment or the activity; onCancel checks them in that order and
     * calls this only when it finds a change.
     */
    interface OnExpiryDateChangedListener {
        fun onEditSubmissionExpiryDateChanged(expiryDate: Date)
    }

    companion object {
        /**
         * 10 * 60 * 1000 = 600000 ms, added to the server time by the after-ten-minutes button.
         */
        private const val TEN_MINUTES_PER_MILLIS = 10 * 60 * 1000L

        private val SERVER_CLOCK_TAG = createTag("server_clock")
        private val COURSE_ID_TAG = createTag("course_id")
        private val SUBMISSION_NUMBER_TAG = createTag("submission_number")
        /**
         * Written only into the arguments and never into saved state, so onCancel reads it from
         * the arguments alone.
         */
        private val HAS_EXPIRY_DATE = createTag("has_expiry_date")
        private val YEAR_TAG = createTag("year")
        private val MONTH_TAG = createTag("month")
        private val DAY_TAG = createTag("day")
        private val HOUR_OF_DAY_TAG = createTag("hour_of_day")
        private val MINUTE_TAG = createTag("minute")
        /**
         * Written only into saved state, so a newly built instance always starts as not edited.
         */
        private val EDITED_TAG = createTag("is_edited")

        /**
         * A null expiryDate seeds the fields from serverClock.serverNow and stores HAS_EXPIRY_DATE
         * as false. The dialog then shows the current server time, while onCancel can still tell
         * that no deadline existed before.
         */
        fun newInstance(serverClock: ServerClock, courseId: Long, submissionNumber: Long, expiryDate: Date?): EditSubmissionExpiryDateDialogFragment {
            val fragment = EditSubmissionExpiryDateDialogFragment()

            val fragmentArguments = Bundle().apply {
                putParcelable(SERVER_CLOCK_TAG, serverClock)
                putLong(COURSE_ID_TAG, courseId)
                putLong(SUBMISSION_NUMBER_TAG, submissionNumber)
                putBoolean(HAS_EXPIRY_DATE, expiryDate != null)
                val expiry = dateToCalendar(expiryDate ?: serverClock.serverNow)
                putInt(YEAR_TAG, expiry.get(Calendar.YEAR))
                // Stored exactly as Calendar returns it, so January is 0; the same value is passed
                // on unchanged to createCalendar and the date picker.
                putInt(MONTH_TAG, expiry.get(Calendar.MONTH))
                putInt(DAY_TAG, expiry.get(Calendar.DAY_OF_MONTH))
                putInt(HOUR_OF_DAY_TAG, expiry.get(Calendar.HOUR_OF_DAY))
                putInt(MINUTE_TAG, expiry.get(Calendar.MINUTE))
            }

            fragment.arguments = fragmentArguments

            return fragment
        }
    }

    private var dayTextView: TextView? = null
    private var timeTextView: TextView? = null

    /**
     * Nullable because it is read from a Bundle; while it is null the preset buttons do nothing
     * and getDayString compares against device time.
     */
    private var serverClock: ServerClock? = null
    private var courseId = 0L
    private var submissionNumber = 0L
    private var year = 0
    private var month = 0
    private var day = 0
    private var hourOfDay = 0
    private var minute = 0

    /**
     * Set by every picker callback and preset button, and saved across recreation so that onCancel
     * still sees edits made before a rotation.
     */
    private var isEdited = false

    /**
     * Shows the today label when the chosen date falls on the server's current day; otherwise it
     * shows a formatted date, so a deadline set for tomorrow shows that date.
     */
    private fun getDayString(context: Context): String {
        val displayDate = createCalendar(year, month, day)
        return if (isSameDay(dateToCalendar(serverClock?.serverNow ?: Date()), displayDate)) {
            context.resources.getString(R.string.today)
        } else {
            DateFormatter.formatDisplayDateString(context, displayDate.time)
        }
    }

    private fun getTimeString(context: Context): String {
        return DateFormatter.formatDisplayTimeString(context, createCalendar(year, month, day, hourOfDay, minute).time)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes precedence over arguments, so after recreation the edited values are
        // restored rather than the initial ones. If both are null, every field stays zero.
        with(savedInstanceState ?: arguments) {
            if (this == null) return

            serverClock = getParcelable(SERVER_CLOCK_TAG)
            courseId = getLong(COURSE_ID_TAG)
            submissionNumber = getLong(SUBMISSION_NUMBER_TAG)
            year = getInt(YEAR_TAG)
            month = getInt(MONTH_TAG)
            day = getInt(DAY_TAG)
            hourOfDay = getInt(HOUR_OF_DAY_TAG)
            minute = getInt(MINUTE_TAG)
        }

        // Arguments never contain EDITED_TAG, so on first creation this is always false.
        isEdited = savedInstanceState?.getBoolean(EDITED_TAG, false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_edit_submission_expiry_date_dialog, container, false)
        dayTextView = fragmentView.findViewById<View>(R.id.edit_submission_expiry_date_dialog_date_text) as? TextView
        timeTextView = fragmentView.findViewById<View>(R.id.edit_submission_expiry_date_dialog_time_text) as? TextView

        dayTextView?.text = getDayString(requireContext())
        timeTextView?.text = getTimeString(requireContext())

        updateDateTimeUI()

        dayTextView?.setOnClickListener {
            // A click is acted on only while the fragment is resumed and ClickBacklash.accept()
            // returns true. The picker is shown on the child fragment manager, seeded with the
            // current fields.
            if (isResumed && ClickBacklash.accept()) {
                DatePickerDialogFragment
                    .newInstance(year, month, day)
                    .show(childFragmentManager, null)
            }
        }

        timeTextView?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                TimePickerDialogFragment
                    .newInstance(hourOfDay, minute)
                    .show(childFragmentManager, null)
            }
        }

        fragmentView.findViewById<View>(R.id.edit_submission_expiry_date_dialog_shut_up_now_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                // Without a server clock the preset buttons do nothing.
                val clock = serverClock ?: return@setOnClickListener
                val displayedNow = dateToCalendar(clock.serverNow)
                applyCalendar(displayedNow)
            }
        }

        fragmentView.findViewById<View>(R.id.edit_submission_expiry_date_dialog_shut_up_after_10_min_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                val clock = serverClock ?: return@setOnClickListener
                // For example, a server time of 14:55:30 becomes 15:05:30; applyCalendar keeps
                // only 15:05 because seconds are not stored.
                val displayedNow = dateToCalendar(Date(clock.serverNow.time + TEN_MINUTES_PER_MILLIS))
                applyCalendar(displayedNow)
            }
        }

        fragmentView.findViewById<View>(R.id.edit_submission_expiry_date_dialog_shut_up_today_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                val clock = serverClock ?: return@setOnClickListener
                val displayedNow = dateToCalendar(clock.serverNow)
                // Always 22:00 on the server's current day, even if that time has already passed;
                // at 23:10 this sets a deadline 70 minutes in the past.
                val todayTenPm = createCalendar(displayedNow.get(Calendar.YEAR), displayedNow.get(Calendar.MONTH), displayedNow.get(Calendar.DAY_OF_MONTH), 22, 0)
                applyCalendar(todayTenPm)
            }
        }

        return fragmentView
    }

    /**
     * Cancelling is the only path by which a chosen deadline reaches the listener.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)

        with(arguments) {
            // Report a change only if the date differs from the initial one
            val hasChanges = if (this != null) {
                val argYear = getInt(YEAR_TAG)
                val argMonth = getInt(MONTH_TAG)
                val argDay = getInt(DAY_TAG)
                val argHour = getInt(HOUR_OF_DAY_TAG)
                val argMinute = getInt(MINUTE_TAG)

                // Without an initial expiry date any edit counts as a change. Otherwise this
                // compares at minute precision, so returning to the initial minute reports
                // nothing even after edits. Seconds never take part, because only these five
                // fields are kept.
                (!getBoolean(HAS_EXPIRY_DATE) && isEdited) ||
                    year != argYear || month != argMonth || day != argDay || hourOfDay != argHour || minute != argMinute
            } else {
                // Without arguments there is nothing to compare against, so any edit counts as a
                // change.
                isEdited
            }
            if (!hasChanges) return

            val expiryDate = createCalendar(year, month, day, hourOfDay, minute).time

            // The parent fragment is asked first and the activity second; if neither implements
            // the interface, the change is dropped without notice.
            val listener = (parentFragment as? OnExpiryDateChangedListener) ?: (activity as? OnExpiryDateChangedListener)
            listener?.onEditSubmissionExpiryDateChanged(expiryDate)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog.setTitle(R.string.submission_set_time_and_date_for_deadline)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        with(outState) {
            // Uses the same keys as the arguments so that onCreate can read either Bundle.
            // HAS_EXPIRY_DATE is not written here because onCancel reads it only from the
            // arguments.
            putParcelable(SERVER_CLOCK_TAG, serverClock)
            putLong(COURSE_ID_TAG, courseId)
            putLong(SUBMISSION_NUMBER_TAG, submissionNumber)
            putInt(YEAR_TAG, year)
            putInt(MONTH_TAG, month)
            putInt(DAY_TAG, day)
            putInt(HOUR_OF_DAY_TAG, hourOfDay)
            putInt(MINUTE_TAG, minute)
            putBoolean(EDITED_TAG, isEdited)
        }
    }

    override fun onDatePickerDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // If the fragment is detached, the picked date is discarded entirely and not only the
        // label update.
        val context = context ?: return

        this.year = year
        this.month = monthOfYear
        this.day = dayOfMonth
        isEdited = true
        dayTextView?.text = getDayString(context)
    }

    /**
     * Changes the hour and minute but leaves the date fields as they are, so only the time label
     * needs updating.
     */
    override fun onTimePickerTimeSet(hourOfDay: Int, minute: Int) {
        val context = context ?: return

        this.hourOfDay = hourOfDay
        this.minute = minute
        isEdited = true
        timeTextView?.text = getTimeString(context)
    }

    private fun updateDateTimeUI() {
        val context = context ?: return

        dayTextView?.text = getDayString(context)
        timeTextView?.text = getTimeString(context)
    }

    /**
     * Copies the five fields and drops seconds and milliseconds. It marks the dialog as edited
     * even when the values equal the current ones, which makes onCancel report a change when there
     * was no initial expiry date.
     */
    private fun applyCalendar(calendar: Calendar) {
        this.year = calendar.get(Calendar.YEAR)
        this.month = calendar.get(Calendar.MONTH)
        this.day = calendar.get(Calendar.DAY_OF_MONTH)
        this.hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        this.minute = calendar.get(Calendar.MINUTE)
        isEdited = true
        updateDateTimeUI()
    }
}
