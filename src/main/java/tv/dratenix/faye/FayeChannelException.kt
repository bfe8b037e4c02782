/*
 * Exception carrying the Faye channel whose reply failed; FayeClient throws it when a meta reply
 * reports unsuccessful.
 */
package tv.dratenix.faye

class FayeChannelException : Exception {
  val channel: String

  constructor(channel: String): super() {
    this.channel = channel
  }
  constructor(channel: String, message: String): super(message) {
    this.channel = channel
  }
  constructor(channel: String, message: String, inner: Exception): super(message, inner) {
    this.channel = channel
  }
}
