/*
 * Three-value note lifecycle state, carried by NoteStateEvent.
 */
package tv.dratenix.loilonote.model

enum class NoteState {
    Closed,
    Opening,
    Opened,
}
