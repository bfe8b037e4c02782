/*
 * Holds the ordered rows of a paged submission list plus state derived from them: the numbers
 * already shown, the opened headlines, and flags for reaching the list end or needing a refetch.
 * append takes pages in order and clears everything when a page is marked latest. remove and
 * CREATOR rebuild the derived state by walking the rows in order. The server clock from the latest
 * page drives both the expiry time and the same-day check when naming a new submission. Only rows,
 * clock, last number and the invalidated flag go into a Parcel.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.SubmissionHeadline
import tv.dratenix.loilonote.model.SubmissionList
import tv.dratenix.loilonote.session.ServerClock
import tv.dratenix.loilonote.util.dateToCalendar
import tv.dratenix.loilonote.util.isSameDay
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.support.LoiLog
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor parameters let CREATOR hand over state rebuilt from a Parcel; numberSet must
 * match the numbers of the rows added afterwards, or duplicate filtering goes wrong.
 */
class SubmissionListViewSource(
  private val numberSet: HashSet<Long> = HashSet<Long>(),
  val openedHeadlines: ArrayMap<Long, SubmissionHeadline> = ArrayMap<Long, SubmissionHeadline>(),
  isInvalidated: Boolean = false,
  oldest: Boolean = false,
  serverClock: ServerClock? = null,
  lastSubmissionNumber: Long? = null
) : Parcelable {
  /**
   * Rows in display order; a row's section-start flag is judged only against the row before it.
   */
  private val items = ArrayList<SubmissionListItem>()

  var isInvalidated = isInvalidated
    private set
  var oldest = oldest
    private set
  var serverClock = serverClock
    private set
  var lastSubmissionNumber = lastSubmissionNumber
    private set

  val itemCount: Int
    get() = items.size

  fun getItemAt(itemIndex: Int): SubmissionListItem {
    return items[itemIndex]
  }

  /**
   * Only sets the flag; the rows stay, and the next append clears the flag again.
   */
  fun invalidate() {
    isInvalidated = true
  }

  /**
   * Returns true after a reset by a latest page or when at least one new number was added.
   * Example: rows [1 'Today'] and page [2 'Today', 1, 3 'Earlier'] skip 1 as a duplicate, add 2
   * with isSectionFirst false and 3 with true, and return true.
   */
  fun append(context: Context, list: SubmissionList): Boolean {
    var reset = false

    isInvalidated = false

    if (list.latest) {
      numberSet.clear()
      items.clear()
      openedHeadlines.clear()

      serverClock = list.serverClock

      oldest = false

      reset = true
    }

    // Once a page marked oldest has been taken, later non-latest pages are ignored and false is
    // returned.
    if (oldest) {
      return false
    }

    val oldItemCount = items.size

    oldest = list.oldest
    lastSubmissionNumber = list.lastSubmissionNumber

    list.headlines.forEach { headline ->
      if (!numberSet.contains(headline.number)) {
        numberSet.add(headline.number)

        if (headline.isOpened) {
          openedHeadlines.put(headline.number, headline)
        }

        val sectionTitle = headline.getCategory(context)
        val prevItem = items.lastOrNull()
        items.add(SubmissionListItem(sectionTitle, headline).also {
          it.isSectionFirst = prevItem == null || prevItem.sectionTitle != sectionTitle
        })
      } else {
        LoiLog.d("Overlapped.")
      }
    }

    // Flags the final row so the end of the list can be shown.
    if (list.oldest) {
      items.lastOrNull()?.isOldest = true
    }

    return reset || (oldItemCount != items.size)
  }

  /**
   * Returns false and changes nothing if no row has that number.
   */
  fun remove(number: Long): Boolean {
    if (!items.removeAll { it.headline.number == number }) {
      return false
    }

    // The removed row may have carried the end flag, so the new last row takes it over.
    if (oldest) {
      items.lastOrNull()?.isOldest = true
    }

    // Derived state is rebuilt from the remaining rows, so a section that lost its first row gets
    // a new one.
    numberSet.clear()
    openedHeadlines.clear()

    var prevSectionTitle: String? = null
    items.forEach { item ->
      if (!numberSet.contains(item.headline.number)) {
        numberSet.add(item.headline.number)

        if (item.headline.isOpened) {
          openedHeadlines.put(item.headline.number, item.headline)
        }

        if (prevSectionTitle == null || prevSectionTitle != item.sectionTitle) {
          item.isSectionFirst = true
          prevSectionTitle = item.sectionTitle
        } else {
          item.isSectionFirst = false
        }
      } else {
        LoiLog.w("Overlapped.")
      }

      if (item.isOldest) {
        oldest = true
      }
    }

    return true
  }

  fun clearItems() {
    items.clear()
  }

  /**
   * Adds TIMESPAN_10_MINUTES_MILLIS (900000 ms) to the server's current time, or to the device
   * time when no server clock is held.
   */
  fun newExpiryDate(): Date {
    val currentDate = serverClock?.serverNow ?: Date()
    return Date(currentDate.time + TIMESPAN_10_MINUTES_MILLIS)
  }

  fun newSubmissionMessage(context: Context): String {
    // 現在の日付を取得する（サーバー時刻）
    val currentDate = serverClock?.serverNow ?: Date()
    val currentCalendar = dateToCalendar(currentDate)

    // デフォルトの提出メッセージの接頭辞を取得する
    val basisMessage = context.getString(R.string.submission_message_default_format, "")

    // 'A'〜'Z' の接尾辞のうち、次に使う文字を求める
    var maxSuffixCode = 65

    // Example: if today's messages end in the suffixes A and C, the result uses 'D'; with none it
    // stays 'A', and a Z keeps it at 'Z' because of the min(90, …) cap.
    items.forEach {
      // サーバー時刻と日付が等しいものだけチェックする
      if (!isSameDay(currentCalendar, dateToCalendar(it.headline.timestamp))) {
        return@forEach
      }

      if (it.headline.message.startsWith(basisMessage) && (it.headline.message.length > basisMessage.length)) {
        // Only the one character right after the prefix is read; the length check above ensures it
        // exists.
        val suffix = it.headline.message.substring(basisMessage.length, basisMessage.length + 1)

        val suffixCode = suffix.toCharArray().first().toInt()

        if (65 <= suffixCode && suffixCode <= 90) {
          maxSuffixCode = max(maxSuffixCode, min(90, suffixCode + 1))
        }
      }
    }

    return context.getString(R.string.submission_message_default_format, maxSuffixCode.toChar().toString())
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * numberSet, openedHeadlines and oldest are not written, since CREATOR derives them from the
   * rows; a null lastSubmissionNumber is written as 0L. The write order must match CREATOR's read
   * order.
   */
  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest?.writeTypedList(items)
    dest?.writeParcelable(serverClock, 0)
    dest?.writeLong(lastSubmissionNumber ?: 0L)
    dest?.writeBoolean(isInvalidated)
  }

  companion object {
    const val TIMESPAN_10_MINUTES_MILLIS = 900000L

    @JvmField
    val CREATOR = object : Parcelable.Creator<SubmissionListViewSource> {
      override fun createFromParcel(source: Parcel?): SubmissionListViewSource? {
        if (source == null) {
          return null
        }

        val items = source.createTypedArrayList(SubmissionListItem.CREATOR)
        val serverClock = source.readParcelable<ServerClock>(ServerClock::class.java.classLoader)
        val lastSubmissionNumber = source.readLong()
        val isInvalidated = source.readBoolean()

        val numberSet = HashSet<Long>()
        val openedHeadlines = ArrayMap<Long, SubmissionHeadline>()

        var oldest = false
        var prevSectionTitle: String? = null
        // Mirrors the rebuild in remove: a duplicate keeps its row but is not counted again, and
        // oldest becomes true if any row carries the end flag.
        items?.forEach { item ->
          if (!numberSet.contains(item.headline.number)) {
            numberSet.add(item.headline.number)

            if (item.headline.isOpened) {
              openedHeadlines.put(item.headline.number, item.headline)
            }

            if (prevSectionTitle == null || prevSectionTitle != item.sectionTitle) {
              item.isSectionFirst = true
              prevSectionTitle = item.sectionTitle
            } else {
              item.isSectionFirst = false
            }
          } else {
            LoiLog.w("Overlapped.")
          }

          if (item.isOldest) {
            oldest = true
          }
        }

        // Rows are added after construction because items is private and not a constructor
        // parameter.
        return SubmissionListViewSource(
          numberSet, openedHeadlines, isInvalidated, oldest, serverClock,
          lastSubmissionNumber
        ).also { viewSource ->
          items?.let { viewSource.items.addAll(it) }
        }
      }

      override fun newArray(size: Int): Array<SubmissionListViewSource?> {
        return arrayOfNulls(size)
      }
    }
  }
}
