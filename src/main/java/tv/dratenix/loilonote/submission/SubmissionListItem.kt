/*
 * Pairs a submission headline with its section title and travels as a Parcelable. Fields are
 * written and read in the same order: title, headline, isOldest.
 */
package tv.dratenix.loilonote.submission

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.SubmissionHeadline
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class SubmissionListItem(
	val sectionTitle: String,
	val headline: SubmissionHeadline
) : Parcelable {
	/**
	 * Not written to the parcel, so it is false on every unparcelled copy.
	 */
	var isSectionFirst = false

	var isOldest: Boolean = false

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeString(sectionTitle)
		dest?.writeParcelable(headline, 0)
		dest?.writeBoolean(isOldest)
	}

	override fun describeContents() = 0

	companion object {
		@JvmField val CREATOR: Parcelable.Creator<SubmissionListItem> = object : Parcelable.Creator<SubmissionListItem> {
			override fun createFromParcel(source: Parcel?): SubmissionListItem? = source?.run {
				SubmissionListItem(
					sectionTitle = readString(),
					headline = readParcelable<SubmissionHeadline>(SubmissionHeadline::class.java.classLoader)
				).apply {
					// Read after the constructor's two reads, to match the write order.
					isOldest = readBoolean()
				}
			}

			override fun newArray(size: Int): Array<SubmissionListItem?> = arrayOfNulls(size)
		}
	}
}
