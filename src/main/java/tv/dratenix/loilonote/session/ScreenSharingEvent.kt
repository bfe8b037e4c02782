package tv.dratenix.loilonote.session

/**
 * ユーザセッションの画面共有操作イベント
 *
 * @property courseId コースID
 * @property command 画面共有コマンド
 */
class ScreenSharingEvent constructor(
    val courseId: Long,
    val command: ScreenSharingCommand
)
