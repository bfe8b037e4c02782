/*
 * Two-value upload flag; NoteUploadEventHolder starts out at UPLOAD_FINISHED.
 */
package tv.dratenix.loilonote.model

enum class NoteUploadStatus {
    UPLOADING,
    UPLOAD_FINISHED,
}
