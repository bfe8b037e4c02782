/*
 * The three submission changes: deletion, creation and message update.
 */
package tv.dratenix.loilonote.model

enum class SubmissionAction {
  DELETE,
  NEW,
  UPDATE_MESSAGE,
}
