/*
 * Represents a submission as shown in a course list, with its dates, submitted status and reveal
 * setting, and derives display values from them. At construction the open flag is computed from
 * serverNow and expiryDate through SubmissionUtils.checkActive, and updateState refreshes it.
 * isReveal, countDown, getCategory and the comparator all read that flag. The replace methods
 * return copies with one field changed, and each copy recomputes its flag from the copied
 * serverNow. Writing to and reading from a Parcel share one field order, and the companion
 * comparator sorts open submissions ahead of closed ones.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import java.util.Comparator
import java.util.Date
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.CountDown
import tv.dratenix.loilonote.util.dateToCalendar
import tv.dratenix.loilonote.util.isSameDay
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.readDate
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.loilonote.util.writeDate
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.utils.DateFormatter

class SubmissionHeadline(val courseId: Long,

                         @get:JvmName("getNumber")
                         val number: Long,
                         val message: String,
                         val creationDate: Date,
                         val expiryDate: Date?,
                         val submitted: Boolean,
                         val submitDate: Date?,
                         val hideAuthor: Boolean,
                         val revealAnswer: RevealAnswer,
                         var serverNow: Date) : Parcelable {

    /**
     * Cached result of checkActive. Once it is false it stays false for this instance, because
     * updateState returns early for closed headlines.
     */
    private var opened: Boolean = SubmissionUtils.checkActive(serverNow, expiryDate)

    @get:JvmName("isOpened")
    val isOpened: Boolean
        get() {
            return opened
        }

    /**
     * Like the other replace methods, this builds a fresh instance, so the copy's open flag is
     * recomputed rather than copied.
     */
    fun replaceMessage(newMessage: String): SubmissionHeadline {
        return SubmissionHeadline(
                courseId,
                number,
                newMessage,
                creationDate,
                expiryDate,
                submitted,
                submitDate,
                hideAuthor,
                revealAnswer,
                serverNow
        )
    }

    fun replaceHideAuthor(newHideAuthor: Boolean): SubmissionHeadline {
        return SubmissionHeadline(
                courseId,
                number,
                message,
                creationDate,
                expiryDate,
                submitted,
                submitDate,
                newHideAuthor,
                revealAnswer,
                serverNow
        )
    }

    fun replaceRevealAnswer(newRevealAnswer: RevealAnswer): SubmissionHeadline {
        return SubmissionHeadline(
                courseId,
                number,
                message,
                creationDate,
                expiryDate,
                submitted,
                submitDate,
                hideAuthor,
                newRevealAnswer,
                serverNow
        )
    }

    /**
     * The copy's open flag is recomputed against this new expiry date, so the copy can be open or
     * closed independently of this instance.
     */
    fun replaceExpiryDate(newExpiryDate: Date?): SubmissionHeadline {
        return SubmissionHeadline(
                courseId,
                number,
                message,
                creationDate,
                newExpiryDate,
                submitted,
                submitDate,
                hideAuthor,
                revealAnswer,
                serverNow
        )
    }

    val isReveal: Boolean
        get() {
            // YES always reveals, YES_IF_CLOSED reveals only once the open flag is false, and any
            // other value hides answers.
            return when (revealAnswer) {
                RevealAnswer.YES -> true
                RevealAnswer.YES_IF_CLOSED ->
                    !opened
                else -> false
            }
        }

    val state: SubmissionState
        get() {
            if (!submitted) {
                return SubmissionState.NOT_SUBMITTED
            }

            // Lateness is judged only when both dates exist. Because the comparison is strict, a
            // submission made at exactly the expiry instant counts as after expiration.
            expiryDate?.let { expiryDate ->
                submitDate?.let { submitDate ->
                    if (expiryDate > submitDate) {
                        return SubmissionState.SUBMITTED_BEFORE_EXPIRATION
                    } else {
                        return SubmissionState.SUBMITTED_AFTER_EXPIRATION
                    }
                }
            }

            // Reached when the submission has been made but either the expiry date or the submit
            // date is missing.
            return SubmissionState.SUBMITTED
        }

    /**
     * This is the sort key used by the comparator; it falls back to the creation date when no
     * expiry is set.
     */
    val timestamp: Date
        get() = expiryDate ?: creationDate

    fun updateState(serverNow: Date) {

        // A closed headline is frozen: its serverNow is not advanced, which has no visible effect
        // because countDown already returns null once closed.
        if (!opened)
            return

        this.serverNow = serverNow
        this.opened = SubmissionUtils.checkActive(serverNow, expiryDate)
    }

    val countDown: CountDown?
        get() {
            // No countdown is shown for a closed submission or one without a deadline. Otherwise
            // it is measured from the last stored serverNow, so it only moves forward as
            // updateState is called.
            if (!opened)
                return null

            expiryDate?.let {
                return CountDown.getCountDown(serverNow, it)
            }

            return null
        }

    fun getCountDownLongText(context: Context): String {
        // Gives an empty string whenever there is no countdown.
        return countDown?.getLongText(context) ?: ""
    }

    fun getCountDownShortText(context: Context): String {
        return countDown?.getShortText(context) ?: ""
    }

    fun getCategory(context: Context): String {
        // All open submissions share one section heading. Closed ones are headed by their
        // formatted expiry date, or by their creation date when no expiry exists.
        return when {
            opened -> context.getString(R.string.waiting_for_answers)
            expiryDate != null ->
                context.getString(
                        R.string.submission_closed_section_format,
                        DateFormatter.formatDisplayDateString(context, expiryDate)
                )
            else -> DateFormatter.formatDisplayDateString(context, creationDate)
        }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(courseId)
        dest?.writeLong(number)
        dest?.writeString(message)
        dest?.writeDate(creationDate)
        dest?.writeDate(expiryDate)
        dest?.writeBoolean(submitted)
        dest?.writeDate(submitDate)
        dest?.writeBoolean(hideAuthor)
        // RevealAnswer is stored by ordinal, so reordering its constants changes how existing
        // parcels decode.
        dest?.writeInt(revealAnswer.ordinal)
        dest?.writeDate(serverNow)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubmissionHeadline> {
            override fun createFromParcel(source: Parcel?): SubmissionHeadline? {
                // A missing parcel, message, creation date or server time yields null instead of
                // a half-built headline.
                val courseId = source?.readLong() ?: return null
                val submissionNumber = source.readLong()
                val message = source.readString() ?: return null
                val creationDate = source.readDate() ?: return null
                val expiryDate = source.readDate()
                val submitted = source.readBoolean()
                val submitDate = source.readDate()
                val hideAuthor = source.readBoolean()
                // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
                val revealAnswer = RevealAnswer.values()[source.readInt()]
                val serverNow = source.readDate() ?: return null

                return SubmissionHeadline(
                        courseId,
                        submissionNumber,
                        message,
                        creationDate,
                        expiryDate,
                        submitted,
                        submitDate,
                        hideAuthor,
                        revealAnswer,
                        serverNow
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<SubmissionHeadline>(size)
        }

        // open submissions come first; closed ones on the same day put those
        // with an expiry date first, otherwise newest first
        val comparator: Comparator<SubmissionHeadline> = Comparator { submission1, submission2 ->
            when {
                // When both are open, the earlier timestamp comes first, so one expiring tomorrow
                // sorts ahead of one expiring next week.
                submission1.isOpened && submission2.isOpened -> {
                    submission1.timestamp.compareTo(submission2.timestamp)
                }
                submission1.isOpened -> {
                    -1
                }
                submission2.isOpened -> {
                    1
                }
                // When both are closed on the same calendar day, the one with an expiry date wins
                // even if it is older. For example, a closed submission whose timestamp is its
                // 9:00 expiry sorts before one created at 15:00 with no expiry. Closed submissions
                // from different days sort newest first.
                isSameDay(dateToCalendar(submission1.timestamp),
                        dateToCalendar(submission2.timestamp)) -> {
                    when {
                        submission1.expiryDate != null &&
                                submission2.expiryDate == null -> -1
                        submission1.expiryDate == null &&
                                submission2.expiryDate != null -> 1
                        else ->
                            submission2.timestamp.compareTo(submission1.timestamp)
                    }
                }
                else ->
                    submission2.timestamp.compareTo(submission1.timestamp)
            }
        }
    }
}
