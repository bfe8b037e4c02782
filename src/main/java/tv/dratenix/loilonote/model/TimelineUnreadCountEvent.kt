package tv.dratenix.loilonote.model

/**
 * タイムラインの未読数更新イベント
 */
data class TimelineUnreadCountEvent(val courseId: Long, val count: Int)
