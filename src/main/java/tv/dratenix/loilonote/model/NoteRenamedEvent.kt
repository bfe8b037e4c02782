package tv.dratenix.loilonote.model

/**
 * ノートのタイトルが変更を受信した際に通知するイベントが発行クラス
 */
class NoteRenamedEvent(val localNoteId: Long)
