/*
 * Event object whose only content is an immutable NoteState value.
 */
package tv.dratenix.loilonote.model

class NoteStateEvent(val state: NoteState)
