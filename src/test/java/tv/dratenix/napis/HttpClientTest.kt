/*
 * Checks the HTTP client's requests and response handling against a local MockWebServer. Each test
 * queues canned responses, runs a client call through its promise chain and waits on it with a
 * state that never cancels. It then checks the result and the request the server recorded. JUnit
 * builds a new instance for each test, so each test gets its own started server and client, and
 * the server is shut down after the test.
 */
package tv.dratenix.napis

import java.io.File

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

import tv.dratenix.promise.CancelToken
import tv.dratenix.promise.Promise
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils

/** The API calls against a server on this machine. */
class HttpClientTest {
    /**
     * Started at construction, because the fields below read server.url while they initialize, so
     * this field must stay first.
     */
    private val server = MockWebServer().apply { start() }
    private val client = HttpClient(HttpClient.Args("Note", false, "2.6.1", 261, "Pixel", "15"))
    /**
     * Built from the server's root URL, so every call in these tests goes to the mock server.
     */
    private val information = ServerInformation.unsafeCreate(server.url("/").toString())
    private val token = SignedInToken(ServerIdentity(1, information), "secret", 5)

    /**
     * The cancel token always returns false, so the wait is never reported as cancelled.
     */
    private val run = object : TaggedCancelState {
        override fun getCancelToken() = CancelToken { false }
        override fun getTag(): Any? = null
    }

    /**
     * Waits on the promise and wraps the outcome, so tests read either value or exception.
     */
    private fun <T> Promise<T>.await() = get(run).asResult()

    @After
    fun stop() = server.shutdown()

    @Test
    fun jsonResponseIsRead() {
        server.enqueue(MockResponse().setBody("{\"api_version\":5}"))

        val result = client.getApiVersion(information).asJsonObject().promise().await()

        assertEquals(5, result.value.body.get("api_version").asInt)
        val request = server.takeRequest()
        assertEquals("/api", request.path)
        // Built from the Args: "Note", "2.6.1" and 261, then "Pixel" and "15", give
        // Note/2.6.1(261) (Pixel; Android 15).
        assertEquals("Note/2.6.1(261) (Pixel; Android 15)", request.getHeader("User-Agent"))
    }

    @Test
    fun errorStatusFailsUnlessAllowed() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("{\"message\":\"missing\"}"))
        // Responses are served in queue order: the 404 goes to the first call and the 403 to the
        // second.
        server.enqueue(MockResponse().setResponseCode(403).setBody("<html>no</html>"))

        val refused = client.getUserInfo(token, 7).asJsonObject().promise().await().exception
        assertTrue(refused is HttpResponseException)
        // assertTrue does not narrow the type, so the explicit cast is needed to read the fields.
        refused as HttpResponseException
        assertEquals(404, refused.code)
        assertEquals("GET", refused.requestMethod)
        assertEquals("/api/users/7", refused.requestUrl!!.encodedPath())

        // Allowed, the status reaches the caller, which checks it itself; a body that is no JSON reads as {}.
        val allowed = client.getUserInfo(token, 7).asJsonObject(true).promise().await().value
        assertEquals(403, allowed.code)
        assertEquals(0, allowed.body.size())
        // For the 403 it throws an HttpResponseException that carries the same code.
        val checked = runCatching { HttpUtils.ensureSuccessStatusCode(allowed) }.exceptionOrNull() as HttpResponseException
        assertEquals(403, checked.code)
    }

    @Test
    fun subjectRenameSendsTheName() {
        server.enqueue(MockResponse().setBody("{\"id\":4}"))

        client.renameSubject(token, 4, "Music").asJsonObject().promise().await()

        val request = server.takeRequest()
        assertEquals("/api/subjects/4/rename", request.path)
        // The name is sent form-encoded in the request body.
        assertTrue(request.body.readUtf8().contains("name=Music"))
    }

    @Test
    fun downloadWritesFileAndReportsProgress() {
        // 40000 bytes, enough that the download reports progress more than once.
        val bytes = ByteArray(40000) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(bytes))
            .setHeader("Content-Type", "image/png")
            .setHeader("Content-Disposition", "attachment; filename=\"3_42_m\"; filename*=UTF-8''3_42_m.png"))
        val file = File.createTempFile("download", ".tmp").apply { deleteOnExit() }
        val reports = mutableListOf<HttpProgress>()

        val result = client.downloadAnnotationLayerThumbnail(token, 3, 0, "m")
            .writeTo(file).progress { reports.add(it) }.promise().await()

        assertTrue(bytes.contentEquals(file.readBytes()))
        // The expected .png matches both the filename* value 3_42_m.png and the image/png
        // Content-Type.
        assertEquals(".png", HttpUtils.getContentFileExtension(result.value.headers, result.value.contentType))
        assertEquals(40000L, reports.last().rawCurrent)
        // At the end, the full 40000 raw bytes read as a current of 1000.
        assertEquals(1000, reports.last().current)
        assertTrue(reports.size > 1)
    }

    @Test
    fun multipartUploadSendsFieldsAndFile() {
        server.enqueue(MockResponse().setBody("{\"id\":3}"))
        // Set on HttpClient itself, not on the client instance, and sent as the device_id field.
        HttpClient.deviceId = "device-1"
        val thumb = File.createTempFile("thumb", ".png").apply { deleteOnExit(); writeBytes(ByteArray(5000) { 7 }) }
        val reports = mutableListOf<HttpProgress>()

        val result = client.uploadDocumentThumbnail(token, 3, 0, 42, thumb) { reports.add(it) }
            .asJsonObject().promise().await()

        assertEquals(3, result.value.body.get("id").asInt)
        val request = server.takeRequest()
        assertEquals("/api/documents/3/thumbnail/0", request.path)
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data; boundary="))
        val body = request.body.readUtf8()
        // The temp file's name is random, yet the part is expected to be named thumb.png.
        for (part in listOf("name=\"auth_token\"", "secret", "name=\"device_id\"", "device-1", "name=\"generation\"", "42",
                "name=\"data\"; filename=\"thumb.png\"", "Content-Type: image/png")) {
            assertTrue(part, body.contains(part))
        }
        // Upload progress counts the whole multipart body, boundaries included, so it ends equal
        // to the recorded body size.
        assertEquals(request.bodySize, reports.last().rawCurrent)
        assertEquals(request.bodySize, reports.last().rawMax)
    }
}
