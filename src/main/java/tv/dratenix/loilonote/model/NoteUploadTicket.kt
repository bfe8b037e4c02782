/*
 * NoteTag extended with upload request and trigger times and a version number.
 */
package tv.dratenix.loilonote.model

import java.util.Date

class NoteUploadTicket(localId: Long, remoteId: Long, courseId: Long, title: String, editAt: Date, val uploadRequestAt: Date, val uploadTriggerAt: Date, val version: Long) : NoteTag(localId, remoteId, courseId, title, editAt) {
    /**
     * Builds a new ticket with the given remote id and version; all other fields are copied
     * unchanged.
     */
    fun makeUploaded(uploadedRemoteId: Long, uploadedVersion: Long): NoteUploadTicket {
        return NoteUploadTicket(localId, uploadedRemoteId, courseId, title, editAt, uploadRequestAt, uploadTriggerAt, uploadedVersion)
    }
}
