/*
 * Keeps the status and progress of the last event given to holdEvent, starting from
 * UPLOAD_FINISHED with no progress.
 */
package tv.dratenix.loilonote.model

import tv.dratenix.promise.Progress

class NoteUploadEventHolder() {
    var currentStatus: NoteUploadStatus = NoteUploadStatus.UPLOAD_FINISHED
        private set
    var currentProgress: Progress? = null
        private set

    fun holdEvent(event: NoteUploadEvent) {
        currentStatus = event.status
        currentProgress = event.progress
    }
}
