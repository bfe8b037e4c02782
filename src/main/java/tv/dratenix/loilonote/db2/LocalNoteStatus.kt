/*
 * Lists the four statuses a locally held note can have.
 */
package tv.dratenix.loilonote.db2

enum class LocalNoteStatus {
    MISSING,
    NEW,
    OLD,
    CONFLICTED
}
