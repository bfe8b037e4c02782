/*
 * Turns a WebSocket connection into a blocking message source: the library's listener callbacks
 * run on its own threads and each text frame, error or disconnect becomes a WebSocketMessage on a
 * bounded queue, which a consumer drains with poll or take. The queue and the last-received
 * timestamp are the only state shared between those callback threads and the caller. The member
 * connect is private, so the companion connect is the only path that opens the socket. It first
 * picks a system proxy for the URI, then builds the client and connects it. After that, the client
 * is ready for send and for reading the queue.
 */
package tv.dratenix.faye

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame

import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import tv.dratenix.promise.Detachable
import tv.dratenix.support.LoiLog

/**
 * 受信メッセージのキューイング機能をもつ WebSocket クライアントクラス
 * 
 * @param    serverURI   接続先 WebSocket サーバーの URI
 * @param    timeoutMillis   接続時のタイムアウト時間. (ミリ秒単位)
 * @param    proxy   接続に使用するプロキシ
 * 
 */
class QueuedWebSocketClient(serverURI: String, timeoutMillis: Int, proxy: Proxy) : Closeable {

    ///  受信メッセージキュー
    private val receivedQueue: LinkedBlockingQueue<WebSocketMessage> = LinkedBlockingQueue(1024)

    /// 最後にメッセージを受信した時間 (1970.1.1 00:00:00 からのミリ秒)
    private val _lastReceivedTimeMills: AtomicLong = AtomicLong(System.currentTimeMillis())

    /// 最後にメッセージを受信した時間 (1970.1.1 00:00:00 からのミリ秒)
    val lastReceivedTimeMills: Long
        get() = _lastReceivedTimeMills.get()

    /// WebSocket ソケット
    private val socket: WebSocket

    /**
     * Settings are applied inside apply so the proxy is set on the factory before createSocket,
     * which is the step that uses it.
     */
    init {

        // ソケットの作成
        this.socket = WebSocketFactory()
                .apply {
                    // Only an HTTP proxy with an InetSocketAddress is applied. A SOCKS proxy,
                    // NO_PROXY or any other address type leaves the factory connecting directly.
                    if (proxy != Proxy.NO_PROXY
                            && proxy.type() == Proxy.Type.HTTP
                            && proxy.address() != null) {
                        (proxy.address() as? InetSocketAddress)?.let {inetAddr ->
                            LoiLog.d("Proxy found. host=${inetAddr.hostName}, port=${inetAddr.port}")
                            proxySettings.host = inetAddr.hostName
                            proxySettings.port = inetAddr.port
                        }
                    }

                }
                .createSocket(serverURI, timeoutMillis)
                .addListener(object: WebSocketAdapter() {

                    /**
                     * エラー受信時のイベントリスナー
                     */
                    override fun onError(socket: WebSocket, cause: WebSocketException) {
                        try {
                            LoiLog.w("Enter onError", cause)
                            // put blocks when the queue already holds 1024 entries, so a slow
                            // consumer stalls this callback thread. ERROR entries carry an empty
                            // text and the cause.
                            receivedQueue.put(WebSocketMessage(WebSocketMessageType.ERROR, "", cause))
                            LoiLog.d("Leave onError")
                        } catch (e: InterruptedException) {
                            LoiLog.d("Interrupted at onError", e)
                            // The interrupt flag is restored so the callback thread can see it.
                            // The event that was being queued is lost.
                            Thread.currentThread().interrupt()
                        } catch (e: Throwable) {
                            LoiLog.w("Error occurred at onError", e)
                            // Rethrown after logging, so the library still sees the failure.
                            throw e
                        }
                    }

                    /**
                     * WebSocket Close 受信時 (または送信時) のイベントリスナー
                     */
                    override fun onDisconnected(socket: WebSocket, serverCloseFrame: WebSocketFrame?, clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
                        try {
                            val queueSize = receivedQueue.size
                            LoiLog.d("Enter onDisconnected : remote=$closedByServer, queue size=$queueSize, thread id=${Thread.currentThread().id}")
                            // Queued whether the server or this client closed the connection, so a
                            // consumer waiting in take wakes up on either side's close.
                            receivedQueue.put(WebSocketMessage(WebSocketMessageType.CLOSE, "", null))
                            LoiLog.d("Leave onDisconnected")
                        } catch (e: InterruptedException) {
                            LoiLog.d("Interrupted at onDisconnected", e)
                            Thread.currentThread().interrupt()
                        } catch (e: Throwable) {
                            LoiLog.e("Error occurred at onDisconnected", e)
                            throw e
                        }
                    }

                    /**
                     * WebSocket 接続時のイベントリスナー
                     */
                    override fun onConnected(socket: WebSocket, headers: Map<String, List<String>>) {
                        try {
                            // Resets the timestamp on connect, so idle time is measured from the
                            // handshake and not from construction.
                            _lastReceivedTimeMills.set(System.currentTimeMillis())
                            LoiLog.d("onConnected : $headers")
                        } catch (e: InterruptedException) {
                            LoiLog.d("Interrupted at onConnected", e)
                            Thread.currentThread().interrupt()
                        } catch (e: Throwable) {
                            LoiLog.w("Error occurred at onConnected", e)
                            throw e
                        }
                    }

                    /**
                     * メッセージ受信時のイベントリスナー
                     */
                    override fun onTextMessage(socket: WebSocket, message: String) {
                        try {
                            // The timestamp is set before put, so it advances even if put then
                            // blocks on a full queue.
                            _lastReceivedTimeMills.set(System.currentTimeMillis())
                            LoiLog.d("Enter onMessage : $message")
                            receivedQueue.put(WebSocketMessage(WebSocketMessageType.MESSAGE, message, null))
                            LoiLog.d("Leave onMessage")
                        } catch (e: InterruptedException) {
                            LoiLog.d("Interrupted at onMessage", e)
                            Thread.currentThread().interrupt()
                        } catch (e: Throwable) {
                            LoiLog.w("Error occurred at onMessage", e)
                            throw e
                        }
                    }

                })
                .addExtension("permessage-deflate")
    }

    /**
     * 使用しているリソースを解放する
     */
    override fun close() {
        LoiLog.d("close")
        // The library then calls onDisconnected on its thread, which queues a CLOSE entry for the
        // consumer.
        this.socket.disconnect()
    }

    /**
     * サーバーへの接続を行う
     */
    private fun connect() {
        try {
            this.socket.connect()
        } catch (e: Exception) {
            // Every failure, such as a handshake error or a timeout, is wrapped so that callers
            // catch a single exception type.
            throw FayeConnectException("Failed to connect.", e)
        }
    }

    /**
     * テキストメッセージの送信
     * @param    message 送信するテキストメッセージ
     */
    fun send(message: String) {
        // Sending does not touch the receive queue. It runs on the caller's thread.
        this.socket.sendText(message)
    }

    /**
     * 受信キューから指定時間待機して要素を取り出す
     * @param    timeout 待機時間
     * @param    timeUnit    待機時間の単位
     * @return   受信キューの要素、タイムアウトした場合は null
     * @throws   InterruptedException   待機中に割り込まれた場合
     */
    @Throws(InterruptedException::class)
    fun poll(timeout: Long, timeUnit: TimeUnit): WebSocketMessage? {
        // Returns null only when the timeout passes. CLOSE and ERROR entries come through here the
        // same way as text.
        return receivedQueue.poll(timeout, timeUnit)
    }

    /**
     * 受信キューから要素を取り出す (要素が届くまで待機する)
     * @return   受信キューの要素
     * @throws   InterruptedException   待機中に割り込まれた場合
     */
    @Throws(InterruptedException::class)
    fun take(): WebSocketMessage {
        // Waits with no limit, so it only returns once a callback has queued an entry or the
        // thread is interrupted.
        return receivedQueue.take()
    }


    companion object {

        private fun getProxy(serverURI: String): Proxy {
            val uri = URI.create(serverURI)
            val uriForProxy = when (uri.scheme.lowercase()) {
                "wss" -> URI.create("https" + serverURI.substring(3, serverURI.length))
                "ws" -> URI.create("http" + serverURI.substring(2, serverURI.length))
                else -> return Proxy.NO_PROXY
            }
            return (ProxySelector.getDefault().select(uriForProxy).let {
                // Only the first proxy in the list is used. An empty list means a direct
                // connection.
                if  (it.size > 0)
                    it[0]
                else
                    Proxy.NO_PROXY
            })
        }

        /**
         * WebSocket サーバーに接続する
         * @param    serverURI   接続先 WebSocket サーバーの URI
         * @param    timeoutMillis   接続時のタイムアウト時間. (ミリ秒単位)
         * @return   接続先サーバーとのソケットをもつインスタンス
         * @throws   FayeConnectException  接続に失敗した場合
         */
        fun connect(serverURI: String, timeoutMillis: Int): QueuedWebSocketClient {
            val proxy: Proxy = getProxy((serverURI))
            // use closes the Detachable on both the success and the failure path. The client
            // itself is returned only as the result of detach, after connect has returned.
            return Detachable(QueuedWebSocketClient(serverURI, timeoutMillis, proxy)).use {
                try {
                    LoiLog.i("Begin connecting. timeoutMillis=${timeoutMillis}, thread id=${Thread.currentThread().id}")
                    it.ref().connect()
                    LoiLog.i("Connected.")
                    // This is the last expression in the lambda, so its value is what use and this
                    // function return.
                    it.detach()
                } catch (e: Exception) {
                    LoiLog.e("Failed to connect.", e)
                    // Rethrown so that the caller receives the FayeConnectException after it has
                    // been logged.
                    throw e
                }
            }
        }

    }

}
