package tv.dratenix.faye

import android.app.Application

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Faye client against a websocket server on this machine; Robolectric only for its log. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the app's own application class is not in the build yet
class FayeClientTest {
    /** Answers each message the client sends with what reply gives for it, if anything. */
    private class FayeServer(private val reply: (JsonObject) -> String?) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        /**
         * Filled on the server's thread. The test blocks on take() until each message has arrived.
         */
        val received = LinkedBlockingQueue<JsonObject>()
        private val started = CountDownLatch(1)

        fun url(): String {
            // Port 0 lets the system pick a free port, so url() waits for onStart before the bound
            // port is read.
            start()
            started.await()
            return "ws://127.0.0.1:$port/notification"
        }

        override fun onMessage(conn: WebSocket, message: String) {
            val msg = JsonParser.parseString(message).asJsonObject
            received.add(msg)
            // A null reply sends nothing, as for /meta/connect.
            reply(msg)?.let { conn.send(it) }
        }

        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onError(conn: WebSocket?, ex: Exception) {}
    }

    private val servers = mutableListOf<FayeServer>()

    /**
     * handshake and subscribe set the successful fields. handshakeReply replaces the whole
     * handshake answer.
     */
    private fun server(handshake: Boolean = true, subscribe: Boolean = true, handshakeReply: String? = null) =
        FayeServer { msg ->
            when (msg.get("channel").asString) {
                FayeChannels.HANDSHAKE -> handshakeReply
                    ?: "[{\"channel\":\"/meta/handshake\",\"successful\":$handshake,\"clientId\":\"c1\",\"advice\":{\"timeout\":45000.0}}]"
                // The subscribe reply also carries a message on the new channel, so one take()
                // returns both.
                FayeChannels.SUBSCRIBE -> "[{\"channel\":\"/meta/subscribe\",\"successful\":$subscribe}," +
                    "{\"channel\":\"${msg.get("subscription").asString}\",\"data\":{\"text\":\"hello\"}}]"
                else -> null
            }
        }.also { servers.add(it) }

    /**
     * Stops every server a test made, even when the test fails.
     */
    @After
    fun stop() = servers.forEach { it.stop(1000) }

    @Test(timeout = 20000)
    fun handshakeSubscribeDeliverAndClose() {
        val server = server()
        val client = FayeClient.connect(server.url())
        assertEquals(45000L, client.keepAliveIntervalMills)

        client.subscribe("/users/1")
        val delivered = client.take().map { client.handleReceiveData(it.asJsonObject) }
        // The meta reply yields null, and only the channel message is delivered.
        assertNull(delivered[0])
        assertEquals("/users/1", delivered[1]!!.channel)
        assertEquals("hello", delivered[1]!!.data.get("text").asString)

        // What the client sent: the handshake, a connect with the id the server gave, the subscription.
        assertEquals("/meta/handshake", server.received.take().get("channel").asString)
        val connect = server.received.take()
        assertEquals("/meta/connect", connect.get("channel").asString)
        assertEquals("c1", connect.get("clientId").asString)
        assertEquals("/users/1", server.received.take().get("subscription").asString)

        // The server goes away: a reader waiting for messages learns it.
        server.connections.forEach { it.close() }
        assertThrows(FayeCloseException::class.java) { client.take() }
        client.close()
    }

    @Test(timeout = 20000)
    fun refusalsAndBrokenServersFail() {
        val refused = assertThrows(FayeChannelException::class.java) { FayeClient.connect(server(handshake = false).url()) }
        assertEquals(FayeChannels.HANDSHAKE, refused.channel)

        // An empty reply array holds no handshake answer at all.
        assertThrows(FayeProtocolException::class.java) { FayeClient.connect(server(handshakeReply = "[]").url()) }

        FayeClient.connect(server(subscribe = false).url()).use { client ->
            client.subscribe("/users/1")
            val reply = client.take()[0].asJsonObject
            val error = assertThrows(FayeChannelException::class.java) { client.handleReceiveData(reply) }
            assertEquals(FayeChannels.SUBSCRIBE, error.channel)
        }

        // The socket is closed once its port is read, so nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        assertThrows(FayeConnectException::class.java) { FayeClient.connect("ws://127.0.0.1:$port/notification", 2000) }
    }
}
