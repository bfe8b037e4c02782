/*
 * Carries one timeline entry across Android Parcel boundaries: writeToParcel writes the fields in
 * a fixed order, and CREATOR reads them back in that same order to rebuild the entry. The reply,
 * submission, assignment and share sub-entries are nullable parcelables written in sequence, so
 * the two sides must keep identical field order or every later field is misread. hasOffset is the
 * only mutable field and travels with the entry through the parcel.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.readDate
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.loilonote.util.writeDate
import java.util.Date

class TimelineOnApi12Entry(
  /**
   * 作成日時
   */
  val timestamp: Date?,

  /**
   *エントリーID
   */
  val entryId: Long,

  /**
   * タイムライン種別
   */
  val type: String,

  /**
   * エントリー作成ユーザータグ
   */
  val from: UserTag,

  val replyEntry: TimelineReplyEntry?,

  val submissionEntry: TimelineSubmissionEntry?,

  val assignmentEntry: TimelineAssignmentEntry?,

  val shareEntry: TimelineShareEntry?,

  /**
   * タイムゾーン補正を適用済みか
   */
  var hasOffset: Boolean

  ) : Parcelable {

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<TimelineOnApi12Entry> = object : Parcelable.Creator<TimelineOnApi12Entry> {
      override fun createFromParcel(source: Parcel?): TimelineOnApi12Entry {
        // Reads fields positionally in the order writeToParcel wrote them; a null source yields a
        // null timestamp and sub-entries, entryId 0, an empty type, a fresh UserTag and hasOffset
        // false.
        return TimelineOnApi12Entry(
          timestamp = source?.readDate(),
          entryId = source?.readLong() ?: 0L,
          type = source?.readString() ?: "",
          from = source?.readParcelable<UserTag>(UserTag::class.java.classLoader) ?: UserTag(),
          replyEntry = source?.readParcelable(TimelineReplyEntry::class.java.classLoader),
          submissionEntry = source?.readParcelable(TimelineSubmissionEntry::class.java.classLoader),
          assignmentEntry = source?.readParcelable(TimelineAssignmentEntry::class.java.classLoader),
          shareEntry = source?.readParcelable(TimelineShareEntry::class.java.classLoader),
          hasOffset = source?.readBoolean() ?: false)
      }

      // Gives the platform a typed array of nulls for it to fill when unparcelling lists of
      // entries.
      override fun newArray(size: Int): Array<TimelineOnApi12Entry?> {
        return arrayOfNulls(size)
      }
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * A sub-entry left null is written as a null marker that readParcelable turns back into null, so
   * absent sub-entries round-trip.
   */
  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest?.writeDate(timestamp)
    dest?.writeLong(entryId)
    dest?.writeString(type)
    dest?.writeParcelable(from, 0);
    dest?.writeParcelable(replyEntry, 0)
    dest?.writeParcelable(submissionEntry, 0)
    dest?.writeParcelable(assignmentEntry, 0)
    dest?.writeParcelable(shareEntry, 0)
    dest?.writeBoolean(hasOffset)
  }
}
