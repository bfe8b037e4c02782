/*
 * Faye meta channel names, compared with incoming channel fields and written into outgoing
 * requests.
 */
package tv.dratenix.faye

object FayeChannels {
  const val HANDSHAKE: String = "/meta/handshake"
  const val CONNECT: String = "/meta/connect"
  const val DISCONNECT: String = "/meta/disconnect"
  const val SUBSCRIBE: String = "/meta/subscribe"
  const val UNSUBSCRIBE: String = "/meta/unsubscribe"
}
