/*
 * Runs a Faye client over a queued WebSocket: connect performs the handshake and returns a client
 * holding the server-assigned clientId and the advice timeout. Frames are then read with poll or
 * take, and handleReceiveData takes one decoded message object at a time. keepAlive, when called,
 * resends connect requests and detects a silent server. The subscriptions set is shared by
 * subscribe, unsubscribe, publish and handleReceiveData, which only surfaces messages for channels
 * in it, while lastClientConnectTimeMills is updated both by keepAlive and by successful connect
 * replies so connects are not sent twice within one interval.
 */
package tv.dratenix.faye

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.Closeable
import java.util.concurrent.TimeUnit

import tv.dratenix.promise.Detachable
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ConcurrentSet
import tv.dratenix.utils.Json
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedDouble
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonArray
import tv.dratenix.utils.kotlin.safeAsJsonObject

class FayeClient(
  private val webSocketClient: QueuedWebSocketClient,
  private val clientId: String,
  timeout: Double
) : Closeable {
  /**
   * Advice timeout truncated to a whole number, e.g. 45000.0 gives 45000; it is both the connect
   * resend interval and half of the silence limit in keepAlive.
   */
  val keepAliveIntervalMills: Long = timeout.toLong()
  /**
   * Channels whose messages handleReceiveData passes on and to which publish is allowed to send.
   */
  private val subscriptions: ConcurrentSet<String> = ConcurrentSet()

  /**
   * Starts at construction time, so the first keepAlive resend waits a full interval after the
   * connect already sent by connect.
   */
  private var lastClientConnectTimeMills: Long = System.currentTimeMillis()

  /**
   * Throws FayeCloseException when nothing has been received for twice the interval, otherwise
   * sends a connect only if a full interval has passed since the last one. Example with interval
   * 45000: last receipt 95000 ms ago gives 95000 >= 90000 and throws; last receipt 10000 ms ago
   * and last connect 30000 ms ago returns without sending.
   */
  fun keepAlive() {
    val nowTimeMills = System.currentTimeMillis()
    if (nowTimeMills - this.webSocketClient.lastReceivedTimeMills >= 2 * this.keepAliveIntervalMills) {
      LoiLog.w("Maybe closed.")
      throw FayeCloseException("Maybe closed.")
    }
    if (nowTimeMills - this.lastClientConnectTimeMills < this.keepAliveIntervalMills) return
    this.webSocketClient.send(FayeMessageFactory.createConnectMessage(this.clientId))
    this.lastClientConnectTimeMills = nowTimeMills
  }

  /**
   * Dispatches by the channel field: meta replies are checked for success, throwing
   * FayeChannelException on failure, and yield null; user channel messages yield data only when
   * subscribed; a missing or unsubscribed channel yields null.
   */
  fun handleReceiveData(data: JsonObject): FayeUserChannelData? {
    when (data.getNamedString("channel")) {
      FayeChannels.CONNECT -> { handleConnectMessage(data); return null }
      FayeChannels.DISCONNECT -> { handleDisconnectMessage(data); return null }
      FayeChannels.SUBSCRIBE -> { handleSubscribeMessage(data); return null }
      FayeChannels.UNSUBSCRIBE -> { handleUnsubscribeMessage(data); return null }
      null -> return null
      else -> {
        // Non-null here because the null case was matched above.
        val channel = data.getNamedString("channel")!!
        if (this.subscriptions.has(channel)) {
          return handleChannelMessage(channel, data)
        }
        return null
      }
    }
  }

  /**
   * A successful connect reply triggers the next connect at once and resets the timer, so
   * keepAlive does not send a duplicate within the same interval.
   */
  @Throws(FayeChannelException::class)
  private fun handleConnectMessage(data: JsonObject) {
    if (!data.getNamedBoolean("successful")) {
      throw FayeChannelException(FayeChannels.CONNECT)
    }

    this.webSocketClient.send(FayeMessageFactory.createConnectMessage(this.clientId))
    this.lastClientConnectTimeMills = System.currentTimeMillis()
  }

  @Throws(FayeChannelException::class)
  private fun handleDisconnectMessage(data: JsonObject) {
    if (!data.getNamedBoolean("successful")) {
      throw FayeChannelException(FayeChannels.DISCONNECT)
    }
  }

  @Throws(FayeChannelException::class)
  private fun handleSubscribeMessage(data: JsonObject) {
    if (!data.getNamedBoolean("successful")) {
      throw FayeChannelException(FayeChannels.SUBSCRIBE)
    }
  }

  @Throws(FayeChannelException::class)
  private fun handleUnsubscribeMessage(data: JsonObject) {
    if (!data.getNamedBoolean("successful")) {
      throw FayeChannelException(FayeChannels.UNSUBSCRIBE)
    }
  }

  /**
   * Messages without an object-valued data field produce null instead of user data.
   */
  private fun handleChannelMessage(channel: String, data: JsonObject): FayeUserChannelData? {
    val payload = data.getNamedObject("data") ?: return null
    return FayeUserChannelData(channel, payload)
  }

  fun disconnect() {
    this.send(FayeMessageFactory.createDisconnectMessage(this.clientId))
  }

  /**
   * The channel is recorded without waiting for the server's reply.
   */
  fun subscribe(channel: String) {
    this.send(FayeMessageFactory.createSubscribeMessage(this.clientId, channel, null))
    this.subscriptions.add(channel)
  }

  /**
   * Removing before sending means messages on this channel that arrive afterwards are already
   * dropped by handleReceiveData.
   */
  fun unsubscribe(channel: String) {
    this.subscriptions.remove(channel)
    this.send(FayeMessageFactory.createUnsubscribeMessage(this.clientId, channel))
  }

  /**
   * Does nothing for channels not subscribed through this client.
   */
  fun publish(channel: String, data: JsonObject, extension: JsonObject?) {
    if (!this.subscriptions.has(channel)) return
    this.send(FayeMessageFactory.createPublishMessage(this.clientId, channel, data, extension))
  }

  /**
   * Skips frames whose text does not give a JSON array and keeps waiting; the timeout applies to
   * each wait, so the total time can exceed it when such frames arrive. Returns null once a wait
   * times out; error and close frames are rethrown as FayeProtocolException and
   * FayeCloseException.
   */
  fun poll(timeout: Long, timeUnit: TimeUnit): JsonArray? {
    while (true) {
      val msg = this.webSocketClient.poll(timeout, timeUnit) ?: return null
      when (msg.messageType) {
        WebSocketMessageType.ERROR -> throw FayeProtocolException("WebSocket protocol error.", msg.error!!)
        WebSocketMessageType.CLOSE -> throw FayeCloseException()
        else -> {
          val data = Json.parse(msg.message).safeAsJsonArray()
          if (data != null) return data
        }
      }
    }
  }

  /**
   * Blocking counterpart of poll with the same frame handling but no timeout.
   */
  fun take(): JsonArray {
    while (true) {
      val msg = this.webSocketClient.take()
      when (msg.messageType) {
        WebSocketMessageType.ERROR -> throw FayeProtocolException("WebSocket protocol error.", msg.error!!)
        WebSocketMessageType.CLOSE -> throw FayeCloseException()
        else -> {
          val data = Json.parse(msg.message).safeAsJsonArray()
          if (data != null) return data
        }
      }
    }
  }

  fun send(message: String) {
    this.webSocketClient.send(message)
  }

  /**
   * Closes the socket without sending a Faye disconnect; that is the separate disconnect call.
   */
  override fun close() {
    this.webSocketClient.close()
  }

  companion object {
    /**
     * Sends a handshake, validates the reply's channel, success flag, clientId and advice, sends
     * the first connect, and hands the socket to a new client. Any throw leaves the socket
     * attached so Detachable closes it.
     */
    @Throws(FayeProtocolException::class, FayeChannelException::class, FayeConnectException::class, InterruptedException::class)
    fun connect(uri: String, timeoutMillis: Int = 10 * 1000): FayeClient {
      // The socket is closed on failure unless it has been detached.
      Detachable(QueuedWebSocketClient.connect(uri, timeoutMillis)).use {
        detachable ->
          val webSocketClient = detachable.ref()
          webSocketClient.send(FayeMessageFactory.createHandshakeMessage())

          // The first frame after the handshake is taken as its reply; take blocks until one
          // arrives.
          val handshakeMsg = webSocketClient.take()
          when (handshakeMsg.messageType) {
            WebSocketMessageType.ERROR -> throw FayeProtocolException("WebSocket protocol error.", handshakeMsg.error!!)
            WebSocketMessageType.CLOSE -> throw FayeCloseException()
            else -> {}
          }
          val handshakeRes = Json.parse(handshakeMsg.message).asJsonArray
          // Only the first element is inspected; further elements are ignored.
          if (handshakeRes.size() <= 0) {
            throw FayeProtocolException("Faye handshake protocol error.")
          }

          val handshakeData = handshakeRes.get(0).safeAsJsonObject()
                              ?: throw FayeProtocolException("Faye handshake protocol error.")
          val channel = handshakeData.getNamedString("channel")
                        ?: throw FayeProtocolException("Faye handshake protocol error.")
          if (channel != FayeChannels.HANDSHAKE) {
            throw FayeProtocolException("Faye handshake protocol error.")
          }

          if (!handshakeData.getNamedBoolean("successful")) {
            throw FayeChannelException(FayeChannels.HANDSHAKE)
          }

          val clientId = handshakeData.getNamedString("clientId")
                         ?: throw FayeProtocolException("Faye handshake protocol error.")

          // advice must be present; its timeout becomes keepAliveIntervalMills.
          val timeout = (handshakeData.getNamedObject("advice")
                         ?: throw FayeProtocolException("Faye handshake protocol error."))
            .getNamedDouble("timeout")

          // Send the first connect request.
          webSocketClient.send(FayeMessageFactory.createConnectMessage(clientId))

          // detach passes ownership to the client so the use block no longer closes the socket.
          return FayeClient(detachable.detach(), clientId, timeout)
      }
    }
  }
}
