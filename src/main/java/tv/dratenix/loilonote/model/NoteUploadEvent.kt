package tv.dratenix.loilonote.model

import tv.dratenix.promise.Progress

/**
 * ノート状態をポストするためのイベント
 */
class NoteUploadEvent(val status: NoteUploadStatus, val progress: Progress? = null)
