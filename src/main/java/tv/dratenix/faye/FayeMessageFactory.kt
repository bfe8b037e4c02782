/*
 * Builds each Faye request as a single JSON object serialized to a string for
 * QueuedWebSocketClient.send. Every message names its channel, and all but the handshake carry the
 * clientId returned by the handshake.
 */
package tv.dratenix.faye

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object FayeMessageFactory {
  @JvmStatic
  fun createHandshakeMessage(): String {
    val msg = JsonObject()
    msg.addProperty("channel", FayeChannels.HANDSHAKE)
    msg.addProperty("version", "1.0")
    msg.addProperty("minimumVersion", "1.0beta")
    val supportedConnectionTypes = JsonArray()
    supportedConnectionTypes.add("long-polling")
    supportedConnectionTypes.add("callback-polling")
    supportedConnectionTypes.add("iframe")
    supportedConnectionTypes.add("websocket")
    msg.add("supportedConnectionTypes", supportedConnectionTypes)
    return msg.toString()
  }

  @JvmStatic
  fun createConnectMessage(clientId: String): String {
    val msg = JsonObject()
    msg.addProperty("channel", FayeChannels.CONNECT)
    msg.addProperty("clientId", clientId)
    msg.addProperty("connectionType", "websocket")
    return msg.toString()
  }

  @JvmStatic
  fun createDisconnectMessage(clientId: String): String {
    val msg = JsonObject()
    msg.addProperty("channel", FayeChannels.DISCONNECT)
    msg.addProperty("clientId", clientId)
    return msg.toString()
  }

  @JvmStatic
  fun createSubscribeMessage(clientId: String, channel: String, connectionExtension: JsonObject?): String {
    val msg = JsonObject()
    msg.addProperty("channel", FayeChannels.SUBSCRIBE)
    msg.addProperty("clientId", clientId)
    msg.addProperty("subscription", channel)
    if (connectionExtension != null) {
      msg.add("ext", connectionExtension)
    }
    return msg.toString()
  }

  @JvmStatic
  fun createUnsubscribeMessage(clientId: String, channel: String): String {
    val msg = JsonObject()
    msg.addProperty("channel", FayeChannels.UNSUBSCRIBE)
    msg.addProperty("clientId", clientId)
    msg.addProperty("subscription", channel)
    return msg.toString()
  }

  @JvmStatic
  fun createPublishMessage(clientId: String, channel: String, data: JsonObject, extension: JsonObject?): String {
    val msg = JsonObject()
    msg.addProperty("channel", channel)
    msg.addProperty("clientId", clientId)
    msg.add("data", data)
    if (extension != null) {
      msg.add("ext", extension)
    }
    return msg.toString()
  }
}
