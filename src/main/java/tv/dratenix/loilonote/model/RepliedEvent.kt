package tv.dratenix.loilonote.model

/**
 * repliedイベントを受け取るためのデータクラス
 *
 * @param courseId コースID
 * @param documentId ノートのドキュメントID
 * @param pageCount ページ数
 * @param snapshotId ノートのスナップショットID
 */
data class RepliedEvent(
  val courseId: Long,
  val documentId: Long,
  val pageCount: Int,
  val snapshotId: Long
)
