/*
 * Holds the conflicting notes and which of them is current.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.NoteTag

class ConflictNoteInfo(val conflictNotes: List<NoteTag>) {
    var currentNoteId: Long? = null
}
