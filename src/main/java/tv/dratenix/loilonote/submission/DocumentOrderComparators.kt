/*
 * Supplies the sort orders for document grid items, one per grid view mode. Three helpers each
 * rank one field: teachers before others, GOOD status before any other status, and sign-in ids in
 * string order with nulls last. Each comparator chains these helpers with the document timestamp
 * in its own order and returns the first nonzero result. getOrderComparator picks a comparator
 * through a lookup table.
 */
package tv.dratenix.loilonote.submission

import tv.dratenix.loilonote.model.UserStatus

object DocumentOrderComparators {
  /**
   * Nulls sort after any id, and two nulls are equal. Otherwise String.compareTo orders by UTF-16
   * code units, so case matters and "B" sorts before "a".
   */
  fun compareSignInId(left: String?, right: String?): Int {
    if (left == null && right == null)
      return 0
    if (left == null)
      return 1
    if (right == null)
      return -1
    return left.compareTo(right)
  }

  /**
   * A null flag counts as not a teacher, so true sorts before false or null, and any two
   * non-teachers tie.
   */
  fun compareTeacher(left: Boolean?, right: Boolean?): Int {
    val leftTeacher = left ?: false
    val rightTeacher = right ?: false
    if (leftTeacher && !rightTeacher)
      return -1
    if (!leftTeacher && rightTeacher)
      return 1
    return 0
  }

  /**
   * Only GOOD is ranked: null and every other status are equal to one another and sort after GOOD.
   */
  fun compareUserStatus(left: UserStatus?, right: UserStatus?): Int {
    val leftGood = left == UserStatus.GOOD
    val rightGood = right == UserStatus.GOOD
    if (leftGood && !rightGood)
      return -1
    if (!leftGood && rightGood)
      return 1
    return 0
  }

  /**
   * When both items have timestamps their comparison is returned even if it is 0, so status and
   * sign-in id break ties only between two items without a document timestamp.
   */
  val byTimeStampAscending: Comparator<DocumentGridViewItem> = Comparator { left, right ->
    val teacherCompared = compareTeacher(left.user.isTeacher, right.user.isTeacher)
    if (teacherCompared != 0)
      return@Comparator teacherCompared

    val leftTimestamp = left.document?.timestamp
    val rightTimestamp = right.document?.timestamp

    if (leftTimestamp != null && rightTimestamp != null)
      return@Comparator leftTimestamp.compareTo(rightTimestamp)

    if (leftTimestamp != null)
      return@Comparator -1
    if (rightTimestamp != null)
      return@Comparator 1

    val statusCompared = compareUserStatus(left.status, right.status)
    if (statusCompared != 0)
      return@Comparator statusCompared

    val comparedSignInId = compareSignInId(left.user.signInId, right.user.signInId)
    if (comparedSignInId != 0)
      return@Comparator comparedSignInId

    return@Comparator 0
  }

  /**
   * The teacher flag is checked only after the timestamp, so a teacher's item falls among the
   * others by time, and teacher rank counts only between items lacking timestamps.
   */
  val byShuffleTimeStampAscending: Comparator<DocumentGridViewItem> = Comparator { left, right ->
    val leftTimestamp = left.document?.timestamp
    val rightTimestamp = right.document?.timestamp

    if (leftTimestamp != null && rightTimestamp != null)
      return@Comparator leftTimestamp.compareTo(rightTimestamp)

    if (leftTimestamp != null)
      return@Comparator -1
    if (rightTimestamp != null)
      return@Comparator 1

    val statusCompared = compareUserStatus(left.status, right.status)
    if (statusCompared != 0)
      return@Comparator statusCompared

    val teacherCompared = compareTeacher(left.user.isTeacher, right.user.isTeacher)
    if (teacherCompared != 0)
      return@Comparator teacherCompared

    val comparedSignInId = compareSignInId(left.user.signInId, right.user.signInId)
    if (comparedSignInId != 0)
      return@Comparator comparedSignInId

    return@Comparator 0
  }

  val byTimestampDescending: Comparator<DocumentGridViewItem> = Comparator { left, right ->
    val teacherCompared = compareTeacher(left.user.isTeacher, right.user.isTeacher)
    if (teacherCompared != 0)
      return@Comparator teacherCompared

    val leftTimestamp = left.document?.timestamp
    val rightTimestamp = right.document?.timestamp

    // The arguments are swapped to reverse the order: timestamps 9 and 5 put 9 first. Items
    // without a timestamp still sort last, because the checks below keep the ascending signs.
    if (leftTimestamp != null && rightTimestamp != null)
      return@Comparator rightTimestamp.compareTo(leftTimestamp)

    if (leftTimestamp != null)
      return@Comparator -1
    if (rightTimestamp != null)
      return@Comparator 1

    val statusCompared = compareUserStatus(left.status, right.status)
    if (statusCompared != 0)
      return@Comparator statusCompared

    val comparedSignInId = compareSignInId(left.user.signInId, right.user.signInId)
    if (comparedSignInId != 0)
      return@Comparator comparedSignInId

    return@Comparator 0
  }

  /**
   * Timestamps and status are ignored here.
   */
  val bySignInId: Comparator<DocumentGridViewItem> = Comparator { left, right ->
    val teacherCompared = compareTeacher(left.user.isTeacher, right.user.isTeacher)
    if (teacherCompared != 0)
      return@Comparator teacherCompared

    val comparedSignInId = compareSignInId(left.user.signInId, right.user.signInId)
    if (comparedSignInId != 0)
      return@Comparator comparedSignInId

    return@Comparator 0
  }

  private val lut: Map<DocumentGridViewMode, Comparator<DocumentGridViewItem>> = mapOf(
    DocumentGridViewMode.ORDER_BY_TIMESTAMP_ASCENDING to byTimeStampAscending,
    DocumentGridViewMode.ORDER_BY_TIMESTAMP_DESCENDING to byTimestampDescending,
    DocumentGridViewMode.ORDER_BY_SIGN_IN_ID to bySignInId,
    DocumentGridViewMode.SUPPRESS_NAME to byShuffleTimeStampAscending
  )

  /**
   * Any mode missing from lut falls back to the ascending timestamp order.
   */
  fun getOrderComparator(viewMode: DocumentGridViewMode): Comparator<DocumentGridViewItem> =
      lut[viewMode] ?: byTimeStampAscending
}
