/*
 * Stand-in for the school's note service (the server behind tv.dratenix.napis.DrateNixNoteApi):
 * reads a request the way the app builds it - auth pair and paging in the query string, url-encoded
 * forms, multipart forms with files, raw JSON bodies - and writes the JSON and file answers that the
 * app's parsers read.
 */
package tv.dratenix.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** One named field of a form; a file part carries its file name and content type. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** A request as the service reads it. */
class Call(request: RecordedRequest) {
    val method: String = request.method ?: "GET"
    val url: HttpUrl = request.requestUrl
    /** The service's address as the app reached it, for the links it hands out. */
    val base: String = "${url.scheme()}://${request.getHeader("Host") ?: "${url.host()}:${url.port()}"}"
    val body: ByteArray = request.body.readByteArray()
    private val contentType: String = request.getHeader("Content-Type") ?: ""
    val parts: Map<String, Part> = when {
        contentType.startsWith("application/x-www-form-urlencoded") -> parseForm(String(body, Charsets.UTF_8))
        contentType.startsWith("multipart/") -> parseMultipart(body, boundaryOf(contentType))
        else -> emptyMap()
    }

    /** A field from the query string or the form, whichever has it. */
    fun param(name: String): String? = url.queryParameter(name) ?: parts[name]?.text

    fun long(name: String): Long? = param(name)?.trim()?.toLongOrNull()

    fun bool(name: String): Boolean? = param(name)?.let { it == "true" || it == "1" }

    fun json(): JsonElement = parseJson(String(body, Charsets.UTF_8))

    /** A JSON array field, e.g. assets or thumbnail_index, as a list of its elements. */
    fun jsonList(name: String): List<JsonElement> = (param(name)?.let { parseJson(it) } as? JsonArray)?.toList() ?: emptyList()

    private companion object {
        fun boundaryOf(contentType: String): String =
            contentType.split(';').map { it.trim() }.first { it.startsWith("boundary=") }.substring("boundary=".length).trim('"')

        fun parseForm(text: String): Map<String, Part> = text.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val i = pair.indexOf('=')
            val name = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            val value = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            name to Part(name, null, null, value.toByteArray(Charsets.UTF_8))
        }

        fun parseMultipart(body: ByteArray, boundary: String): Map<String, Part> {
            val parts = LinkedHashMap<String, Part>()
            val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
            var start = indexOf(body, delimiter, 0)
            while (start >= 0) {
                var headerStart = start + delimiter.size
                // "--" after the delimiter closes the body.
                if (headerStart + 1 < body.size && body[headerStart] == '-'.code.toByte() && body[headerStart + 1] == '-'.code.toByte()) break
                headerStart += 2 // CRLF
                val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
                if (headerEnd < 0) break
                val next = indexOf(body, "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1), headerEnd + 4)
                if (next < 0) break
                val headers = String(body, headerStart, headerEnd - headerStart, Charsets.UTF_8).split("\r\n")
                val disposition = headers.firstOrNull { it.lowercase(Locale.ROOT).startsWith("content-disposition:") } ?: ""
                val type = headers.firstOrNull { it.lowercase(Locale.ROOT).startsWith("content-type:") }?.substringAfter(':')?.trim()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (name != null) parts[name] = Part(name, fileName, type, body.copyOfRange(headerEnd + 4, next))
                start = next + 2
            }
            return parts
        }

        fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - pattern.size) {
                for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

fun parseJson(text: String): JsonElement = try { JsonParser().parse(text) } catch (e: Exception) { JsonNull.INSTANCE }

private val ISO8601 = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }
private val HTTP_DATE = ThreadLocal.withInitial { SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }

fun iso(date: Date?): String? = date?.let { ISO8601.get().format(it) }

/** A JSON value from a Kotlin one: numbers, strings, booleans, dates, lists, maps and JSON stay what they are. */
fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is String -> JsonPrimitive(value)
    is Date -> JsonPrimitive(iso(value))
    is Iterable<*> -> JsonArray().apply { value.forEach { add(toJson(it)) } }
    is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k.toString(), toJson(v)) } }
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, toJson(v)) } }

fun respond(code: Int): MockResponse = MockResponse().setResponseCode(code).setHeader("Date", HTTP_DATE.get().format(Date()))

fun json(value: Any?, code: Int = 200): MockResponse =
    respond(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(toJson(value).toString())

fun error(code: Int, message: String): MockResponse = json(obj("message" to message, "error" to message), code)

fun bytes(data: ByteArray, contentType: String?, fileName: String? = null): MockResponse =
    respond(200).setHeader("Content-Type", contentType ?: "application/octet-stream")
        .apply { if (fileName != null) setHeader("Content-Disposition", "attachment; filename=\"$fileName\"") }
        .setBody(Buffer().write(data))
