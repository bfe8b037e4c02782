/*
 * Pairs a submission headline with the server clock that sets its time-dependent state, and
 * carries both through Android parcels. Because the setter is private, each replace method stores
 * whatever the headline's matching replace call returns, while updateTime passes the clock's
 * current server time into the headline. Parceling writes the clock first and the headline second,
 * and CREATOR reads them back in that same order.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import tv.dratenix.loilonote.session.ServerClock
import tv.dratenix.napis.RevealAnswer

class SubmissionHeadlineAndClock(
    val serverClock: ServerClock,
    headline: SubmissionHeadline
) : Parcelable {
    var headline: SubmissionHeadline = headline
        private set

    fun replaceMessage(message: String) {
        headline = headline.replaceMessage(message)
    }

    fun replaceHideAuthor(newHideAuthor: Boolean) {
        headline = headline.replaceHideAuthor(newHideAuthor)
    }

    fun replaceRevealAnswer(newRevealAnswer: RevealAnswer) {
        headline = headline.replaceRevealAnswer(newRevealAnswer)
    }

    fun replaceExpiryDate(newExpiryDate: Date?) {
        headline = headline.replaceExpiryDate(newExpiryDate)
    }

    /**
     * The headline reference is not reassigned here; any state change happens inside the
     * headline's own updateState.
     */
    fun updateTime() {
        headline.updateState(serverClock.serverNow)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(serverClock, 0)
        dest?.writeParcelable(headline, 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubmissionHeadlineAndClock> {
            // Both reads are forced non-null, so a parcel lacking either value throws instead of
            // returning an object.
            override fun createFromParcel(source: Parcel?): SubmissionHeadlineAndClock? {
                if (source == null) return null
                return SubmissionHeadlineAndClock(
                    source.readParcelable(ServerClock::class.java.classLoader)!!,
                    source.readParcelable(SubmissionHeadline::class.java.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<SubmissionHeadlineAndClock?> =
                arrayOfNulls(size)
        }
    }

}
