package tv.dratenix.loilonote.model

/**
 * ノートの編集競合時にポストされるイベント
 */
class NoteEditConflictedEvent
