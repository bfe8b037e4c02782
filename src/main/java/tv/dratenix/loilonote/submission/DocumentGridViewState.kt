/*
 * Enumerates the five modes a document grid view's state takes.
 */
package tv.dratenix.loilonote.submission

enum class DocumentGridViewState {
    IDLE,
    READY_COMPARING,
    IN_COMPARING,
    EDIT_COMPARING,
    POINTING
}
