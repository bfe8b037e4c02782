package tv.dratenix.loilonote.session

/**
 * ユーザセッションの画面共有レディ操作イベント
 *
 * @property courseId コースID
 * @property screenSharingId 画面共有ID
 * @property userId 対象のユーザID
 * @property isReadied 画面共有の準備完了状態フラグ
 */
class ScreenSharingReadyEvent constructor(
    val courseId: Long,
    val screenSharingId: String,
    val userId: Long,
    val isReadied: Boolean
)
