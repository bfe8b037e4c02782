/*
 * Exception type for connection failures, declared by FayeClient.connect.
 */
package tv.dratenix.faye

class FayeConnectException : Exception {
  constructor(): super()
  constructor(message: String): super(message)
  constructor(message: String, inner: Exception): super(message, inner)
}
