package tv.dratenix.loilonote.model

/**
 * コースのファイル配信が行われる事を通知する
 * @param courseId 配信予定のコースID
 * @param durationMills 配信までの待機時間 (msec)
 */
data class WillBeDistributedEvent(
        val courseId: Long,
        val durationMills: Long
)
