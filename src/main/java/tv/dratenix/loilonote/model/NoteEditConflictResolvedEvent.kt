package tv.dratenix.loilonote.model

/**
 * ノートの編集競合が"解放"された際にポストされるイベント<br></br>
 * イベント自体には何も情報を保持しない
 */
class NoteEditConflictResolvedEvent
