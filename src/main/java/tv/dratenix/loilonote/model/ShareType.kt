/*
 * Lists the two share modes, sending and distributing.
 */
package tv.dratenix.loilonote.model

enum class ShareType {
  SEND,
  DISTRIBUTE
}
