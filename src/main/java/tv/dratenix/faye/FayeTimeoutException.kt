/*
 * Exception type for timeouts, with optional message and wrapped cause.
 */
package tv.dratenix.faye

class FayeTimeoutException : Exception {
  constructor(): super()
  constructor(message: String): super(message)
  constructor(message: String, inner: Exception): super(message, inner)
}
