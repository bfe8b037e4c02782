/*
 * Converts ink drawing data sets to and from JSON, either as a zip archive holding one entry named
 * "data" or as a standalone partial JSON string. Full documents nest canvas and contents inside a
 * "data" object next to version and format, while partial documents put canvas, contents,
 * generation, garbage and ignore_base at the top level. Both formats share readSize and
 * readContents when reading and writeDataSet when writing, so a change to the canvas or contents
 * layout affects both. Every reader, writer and stream opened here is closed through use, even
 * when parsing throws.
 */
package tv.dratenix.loilonote.model

import android.graphics.PointF

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.StringReader
import java.io.StringWriter
import java.io.Writer

import tv.dratenix.rendering.ink.ImmutableInkObjectDataSet
import tv.dratenix.rendering.ink.InkObjectData
import tv.dratenix.rendering.ink.InkObjectDataParser
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.Json
import tv.dratenix.utils.Zip
import tv.dratenix.utils.kotlin.getNamedFloat

object DrawSerializer {
    fun unzip(zipFile: File): InkObjectDataSet {
        // The stream for the "data" entry and its reader are both closed once deserialization
        // returns or throws.
        return Zip.unzipEntry(zipFile, "data").use {
            InputStreamReader(it).use(this::deserializeDataSet)
        }
    }

    fun unzip(zipStream: InputStream): InkObjectDataSet {
        return Zip.unzipEntry(zipStream, "data").use {
            InputStreamReader(it).use(this::deserializeDataSet)
        }
    }

    fun deserializeDataSet(data: String): InkObjectDataSet {
        return StringReader(data).use(this::deserializeDataSet)
    }

    /**
     * The top level must be a JSON object. Only "data" is kept: version and format are just
     * logged, and if "data" appears more than once the last one wins.
     */
    fun deserializeDataSet(reader: Reader): InkObjectDataSet {
        return JsonReader(reader).use {
            var data: InkObjectDataSet? = null

            it.beginObject()
            while (it.hasNext()) {
                // Property names are matched case-insensitively; unmatched or null values are skipped.
                val name = it.nextName()
                when {
                    name.equals("data", ignoreCase = true) -> data = readData(it)

                    name.equals("version", ignoreCase = true) && it.peek() != JsonToken.NULL -> {
                        val version = it.nextString()
                        LoiLog.d("version=$version")
                    }

                    name.equals("format", ignoreCase = true) && it.peek() != JsonToken.NULL -> {
                        val format = it.nextString()
                        LoiLog.d("format=$format")
                    }

                    else -> it.skipValue()
                }
            }
            it.endObject()

            // The whole object has been consumed by this point; only a missing "data" key fails
            // here, while malformed content inside it fails earlier in readData.
            data ?: throw IOException("Format error.")
        }
    }

    fun deserializePartialDataSet(file: File): InkObjectDataSet? {
        return FileInputStream(file).use { input ->
            InputStreamReader(input).use(this::deserializePartialDataSet)
        }
    }

    fun deserializePartialDataSet(data: String): InkObjectDataSet? {
        return StringReader(data).use(this::deserializePartialDataSet)
    }

    fun deserializePartialDataSet(reader: Reader): InkObjectDataSet? {
        return JsonReader(reader).use {
            // A bare JSON null returns null instead of throwing, so callers of every partial
            // overload must handle a null result.
            if (it.peek() == JsonToken.NULL) {
                return@use null
            }

            var generation: Long? = null
            var size: PointF? = null
            var contents: Iterable<InkObjectData>? = null
            var garbage: Iterable<String>? = null
            var isIgnoreBase: Boolean? = null

            it.beginObject()
            while (it.hasNext()) {
                // Values of an unexpected token type are skipped.
                val name = it.nextName()
                when {
                    name.equals("version", ignoreCase = true) && it.peek() == JsonToken.STRING -> {
                        val version = it.nextString()
                        LoiLog.d("version=$version")
                    }

                    name.equals("generation", ignoreCase = true) && it.peek() == JsonToken.NUMBER -> {
                        generation = it.nextLong()
                        LoiLog.d("generation=$generation")
                    }

                    name.equals("canvas", ignoreCase = true) && it.peek() == JsonToken.BEGIN_OBJECT -> {
                        size = readSize(it)
                    }

                    name.equals("contents", ignoreCase = true) && it.peek() == JsonToken.BEGIN_ARRAY -> {
                        contents = readContents(it)
                    }

                    name.equals("garbage", ignoreCase = true) && it.peek() == JsonToken.BEGIN_ARRAY -> {
                        garbage = readGarbage(it)
                    }

                    name.equals("ignore_base", ignoreCase = true) && it.peek() == JsonToken.BOOLEAN -> {
                        isIgnoreBase = it.nextBoolean()
                    }

                    else -> it.skipValue()
                }
            }
            it.endObject()

            // Defaults for absent keys are generation -1, width and height NaN, empty lists and
            // ignoreBase false; the last argument is always -1L. For example, {"contents":[]}
            // gives generation -1 and a NaN canvas size.
            ImmutableInkObjectDataSet(
                generation ?: -1,
                size?.x ?: Float.NaN,
                size?.y ?: Float.NaN,
                contents ?: listOf(),
                garbage ?: listOf(),
                isIgnoreBase ?: false,
                -1L
            )
        }
    }

    /**
     * Unlike the partial reader, this requires "canvas". "contents" may be absent, in which case
     * null is passed to the data set, and generation is fixed at 0.
     */
    private fun readData(json: JsonReader): InkObjectDataSet {
        var size: PointF? = null
        var contents: Iterable<InkObjectData>? = null

        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            when {
                name.equals("canvas", ignoreCase = true) -> size = readSize(json)
                name.equals("contents", ignoreCase = true) -> contents = readContents(json)
                else -> json.skipValue()
            }
        }
        json.endObject()

        if (size == null) {
            throw IOException("Format error.")
        }

        return ImmutableInkObjectDataSet(0, size.x, size.y, contents)
    }

    private fun readSize(json: JsonReader): PointF {
        // The canvas value is read as one parsed element, and its width and height are taken from
        // it.
        val elem = Json.parse(json).asJsonObject

        val x = elem.getNamedFloat("width")
        val y = elem.getNamedFloat("height")

        return PointF(x, y)
    }

    private fun readContents(json: JsonReader): Iterable<InkObjectData> {
        val contents = ArrayList<InkObjectData>()

        json.beginArray()
        while (json.hasNext()) {
            // Entries for which the parser returns null are dropped, so the result can be shorter
            // than the JSON array.
            val content = InkObjectDataParser.parseFrom(json)
            if (content != null) {
                contents.add(content)
            }
        }
        json.endArray()

        return contents
    }

    private fun readGarbage(json: JsonReader): Iterable<String> {
        val garbage = ArrayList<String>()

        json.beginArray()
        while (json.hasNext()) {
            // Each garbage element is read with nextString.
            garbage.add(json.nextString())
        }
        json.endArray()

        return garbage
    }

    fun zip(dataSet: InkObjectDataSet, zipFile: File) {
        Zip.zip(zipFile).use { zip ->
            zip.putNextEntry("data").use {
                OutputStreamWriter(it).use { writer ->
                    serializeDataSet(dataSet, writer)
                }
            }
        }
    }

    fun zip(dataSet: InkObjectDataSet, zipStream: OutputStream) {
        Zip.zip(zipStream).use { zip ->
            zip.putNextEntry("data").use {
                OutputStreamWriter(it).use { writer ->
                    serializeDataSet(dataSet, writer)
                }
            }
        }
    }

    fun serializeDataSet(dataSet: InkObjectDataSet, writer: Writer) {
        JsonWriter(writer).use { json ->
            json.beginObject()
            // The order here is fixed: version and format come first, then the "data" object is
            // opened for writeDataSet to fill. The two endObject calls close "data" and then the
            // root.
            json
                .name("version").value("1.1.0.0")
                .name("format").value("drawn")
                .name("data").beginObject()
            writeDataSet(dataSet, json)
            json
                .endObject()
                .endObject()
            // Buffered output is pushed to the underlying writer before use closes the JsonWriter.
            json.flush()
        }
    }

    fun serializePartialDataSet(dataSet: InkObjectDataSet): String {
        return StringWriter().use { stringWriter ->
            JsonWriter(stringWriter).use { json ->
                json.beginObject()
                // Generation is not written here, so a partial round trip reads it back as -1.
                json.name("version").value("1.1.0.0")
                writeDataSet(dataSet, json)
                json.name("ignore_base").value(dataSet.isIgnoreBase)
                json.name("garbage").beginArray()
                // When tryGetGarbage returns null, an empty "garbage" array is still written,
                // which the reader turns back into an empty list.
                dataSet.tryGetGarbage()?.forEach { json.value(it) }
                json.endArray()
                json.endObject()
                json.flush()
            }
            // The string is read only after the inner use block has flushed and closed the
            // JsonWriter, so the JSON is complete.
            stringWriter.toString()
        }
    }

    private fun writeDataSet(dataSet: InkObjectDataSet, json: JsonWriter) {
        json.name("canvas").beginObject()
        // Float dimensions are widened to double for JsonWriter.
        json.name("width").value(dataSet.width.toDouble())
        json.name("height").value(dataSet.height.toDouble())
        json.endObject()
        json.name("contents").beginArray()
        // Each content object writes its own JSON through the shared writer, in list order.
        dataSet.contents.forEach { it.writeTo(json) }
        json.endArray()
    }
}
