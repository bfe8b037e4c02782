package tv.dratenix.loilonote.model

/**
 * コースのファイル提出が行われる事を通知する
 * @param courseId 対象コースID
 * @param durationMills 提出までの待機時間 (msec)
 */
data class WillBeSentEvent(
        val courseId: Long,
        val durationMills: Long
)
