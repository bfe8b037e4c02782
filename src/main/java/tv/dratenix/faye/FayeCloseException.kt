/*
 * Thrown when the socket closes or the server seems silent.
 */
package tv.dratenix.faye

class FayeCloseException : Exception {
  constructor(): super()
  constructor(message: String): super(message)
  constructor(message: String, inner: Exception): super(message, inner)
}
