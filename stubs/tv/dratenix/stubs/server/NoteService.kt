/*
 * Stand-in for the school's note service that the app signs in to (the server URL a user enters):
 * starts the HTTP endpoints of NoteApi and the /notification Faye websocket on one port of this
 * machine, with its starting data read from a seed file.
 *
 * Usage: NoteService <port> [seed.json]
 */
package tv.dratenix.stubs.server

import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.MockWebServer

object NoteService {
    const val DEFAULT_SEED = "stubs/tv/dratenix/stubs/server/seed.json"

    fun start(port: Int, seed: File): MockWebServer {
        val server = MockWebServer()
        server.setDispatcher(NoteApi(Store.load(seed), Faye()))
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 8080
        val server = start(port, File(args.getOrNull(1) ?: DEFAULT_SEED))
        println("Note service stand-in on http://127.0.0.1:${server.port}")
        Thread.currentThread().join()
    }
}
