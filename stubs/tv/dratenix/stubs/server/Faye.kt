/*
 * Stand-in for the school's note service's notification endpoint (/notification): a Faye (Bayeux)
 * server over a websocket, as tv.dratenix.faye.FayeClient speaks it - handshake, connect (held for
 * the advised timeout, as a Faye server holds it), subscribe, unsubscribe, disconnect and publish -
 * that delivers what the service publishes to the clients subscribed to a course channel.
 */
package tv.dratenix.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Faye(private val timeoutMillis: Long = 45000) {
    private class Client(val id: String, val socket: WebSocket) {
        val subscriptions: MutableSet<String> = ConcurrentHashMap.newKeySet()
        @Volatile var pendingConnect: ScheduledFuture<*>? = null
    }

    private val clients = ConcurrentHashMap<String, Client>()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "faye-connect").apply { isDaemon = true } }
    private val messageIds = AtomicLong()

    /** A listener for one websocket opened on /notification. */
    fun listener(): WebSocketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val parsed = parseJson(text)
            val messages = if (parsed is JsonArray) parsed.toList() else listOf(parsed)
            val replies = JsonArray()
            for (message in messages) {
                if (message is JsonObject) handle(webSocket, message)?.let { replies.add(it) }
            }
            if (replies.size() > 0) webSocket.send(replies.toString())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    }

    private fun drop(socket: WebSocket) {
        clients.values.removeIf { client -> (client.socket === socket).also { if (it) client.pendingConnect?.cancel(false) } }
    }

    private fun advice() = obj("reconnect" to "retry", "interval" to 0, "timeout" to timeoutMillis)

    private fun handle(socket: WebSocket, message: JsonObject): JsonObject? {
        val channel = message.get("channel")?.asString ?: return null
        val id = message.get("id")
        val clientId = message.get("clientId")?.asString
        val client = clientId?.let { clients[it] }
        fun reply(successful: Boolean, vararg extra: Pair<String, Any?>) = obj(
            "channel" to channel, "clientId" to clientId, "successful" to successful, *extra
        ).apply {
            if (id != null) add("id", id)
            if (!successful) addProperty("error", "401::Unknown client")
        }
        return when (channel) {
            "/meta/handshake" -> {
                // The handshake is accepted whatever version and connection types it names, unlike
                // a Faye server, which refuses one that shares no connection type with it.
                val newClient = Client(UUID.randomUUID().toString(), socket)
                clients[newClient.id] = newClient
                obj("channel" to channel, "successful" to true, "version" to "1.0", "clientId" to newClient.id,
                    "supportedConnectionTypes" to listOf("websocket"), "advice" to advice()).apply { if (id != null) add("id", id) }
            }
            "/meta/connect" -> {
                if (client == null) return reply(false, "advice" to obj("reconnect" to "handshake"))
                // The reply is held for the advised timeout; FayeClient answers each reply with the
                // next connect, so an earlier reply would make the pair loop.
                if (client.pendingConnect?.isDone != false) {
                    val held = reply(true, "advice" to advice())
                    client.pendingConnect = scheduler.schedule({ send(client, held) }, timeoutMillis, TimeUnit.MILLISECONDS)
                }
                null
            }
            "/meta/subscribe" -> {
                if (client == null) return reply(false)
                val subscription = message.get("subscription")?.asString ?: return reply(false)
                client.subscriptions.add(subscription)
                reply(true, "subscription" to subscription)
            }
            "/meta/unsubscribe" -> {
                if (client == null) return reply(false)
                val subscription = message.get("subscription")?.asString
                client.subscriptions.remove(subscription)
                reply(true, "subscription" to subscription)
            }
            "/meta/disconnect" -> {
                if (client != null) {
                    client.pendingConnect?.cancel(false)
                    clients.remove(client.id)
                }
                reply(client != null)
            }
            else -> {
                if (client == null) return reply(false)
                message.get("data")?.let { publish(channel, it) }
                reply(true)
            }
        }
    }

    private fun send(client: Client, message: JsonObject) {
        client.socket.send(JsonArray().apply { add(message) }.toString())
    }

    /** Delivers data to every client subscribed to the channel, e.g. "/course/42". */
    fun publish(channel: String, data: JsonElement) {
        val message = obj("channel" to channel, "data" to data, "id" to messageIds.incrementAndGet().toString())
        clients.values.filter { channel in it.subscriptions }.forEach { send(it, message) }
    }
}
