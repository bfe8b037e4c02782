/*
 * Thrown for WebSocket errors and malformed handshake replies, optionally wrapping the cause.
 */
package tv.dratenix.faye

class FayeProtocolException : Exception {
  constructor(): super()
  constructor(message: String): super(message)
  constructor(message: String, inner: Exception): super(message, inner)
}
