/*
 * Converts notes and documents between in-memory clips and a JSON body, optionally wrapped in a
 * zip archive. Writing runs zipNote or zipDocument, then a serialize*Body method, then
 * serializeData. serializeData writes metadata, a frames array built by per-type writers, the
 * connections between clips, and group states. Reading runs an unzip* or deserialize* method, then
 * readData and readFrames. Those build clips keyed by id, then relink the connections and fold
 * groups. Positions are multiplied by notePointsPerPixel on write and by pixelsPerNotePoint on
 * read. Times are held in microseconds but stored as seconds. A note body wraps "data" in an
 * envelope with "format" and "version"; a document body is the bare data object.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.support.v4.util.ArrayMap
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.StringReader
import java.io.StringWriter
import java.io.Writer
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.desktop.DesktopDimens
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.model.clip.AudioContent
import tv.dratenix.loilonote.model.clip.BgmGadget
import tv.dratenix.loilonote.model.clip.BgmMode
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ColorContent
import tv.dratenix.loilonote.model.clip.DrawnClip
import tv.dratenix.loilonote.model.clip.DrawnGadget
import tv.dratenix.loilonote.model.clip.Gadgets
import tv.dratenix.loilonote.model.clip.MapAnnotation
import tv.dratenix.loilonote.model.clip.MapClip
import tv.dratenix.loilonote.model.clip.MapContent
import tv.dratenix.loilonote.model.clip.MapRegion
import tv.dratenix.loilonote.model.clip.NarrationGadget
import tv.dratenix.loilonote.model.clip.PdfClip
import tv.dratenix.loilonote.model.clip.PdfContent
import tv.dratenix.loilonote.model.clip.PictureClip
import tv.dratenix.loilonote.model.clip.PictureContent
import tv.dratenix.loilonote.model.clip.TextClip
import tv.dratenix.loilonote.model.clip.TextGadget
import tv.dratenix.loilonote.model.clip.TransitionFrame
import tv.dratenix.loilonote.model.clip.TransitionGadget
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.loilonote.model.clip.VideoContent
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.model.clip.WebContent
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.Volume
import tv.dratenix.rendering.layers.HorizontalAlignment
import tv.dratenix.rendering.layers.VerticalAlignment
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ColorStringConverter
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.Json
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.Zip
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedDouble
import tv.dratenix.utils.kotlin.getNamedFloat
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonArray
import tv.dratenix.utils.kotlin.safeAsJsonObject

/**
 * Holds no fields. Each method works only on its arguments and the Context it is given.
 */
object NoteSerializer {

    @JvmStatic
    @Throws(IOException::class)
    fun unzipNoteVersion(zipFile: File): Long {
        // The file stream is closed by use once the version is read, including when reading or
        // parsing throws.
        return zipFile.inputStream().use { unzipNoteVersion(it) }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun unzipNoteVersion(zipStream: InputStream): Long {
        // Takes the archive entry named "version" through Zip.unzipEntry and passes its text to
        // deserializeNoteVersion. Both the entry stream and the reader are closed by use.
        return Zip.unzipEntry(zipStream, "version")
                .use { InputStreamReader(it).use { reader -> deserializeNoteVersion(reader) } }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deserializeNoteVersion(reader: Reader): Long {
        // The whole reader is drained into a buffer first, because parseLong needs the complete
        // text.
        val buf = StringWriter()
        FileUtils.copy(reader, buf)
        // parseLong does not trim its input. The text "42" yields 42L, but "42\n" or an empty
        // entry throws NumberFormatException rather than IOException.
        return java.lang.Long.parseLong(buf.toString())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun unzipNoteBody(context: Context,
                      isDownloaded: Boolean,
                      checkCompatibility: Boolean,
                      zipFile: File
    ): ArrayList<Clip> {
        // File overload; it only opens the stream and delegates to the InputStream overload below.
        return zipFile.inputStream()
                .use { unzipNoteBody(context, isDownloaded, checkCompatibility, it) }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun unzipNoteBody(context: Context,
                      isDownloaded: Boolean,
                      checkCompatibility: Boolean,
                      zipStream: InputStream
    ): ArrayList<Clip> {
        // Reads only the "body" entry; any "version" entry is ignored here. Compatibility is
        // judged from the "version" key inside the JSON body instead.
        return Zip.unzipEntry(zipStream, "body")
                .use {
                    InputStreamReader(it).use { reader ->
                        deserializeNoteBody(
                            context,
                            isDownloaded,
                            checkCompatibility,
                            reader
                        )
                    }
                }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deserializeNoteBody(context: Context,
                            isDownloaded: Boolean,
                            checkCompatibility: Boolean,
                            file: File
    ): ArrayList<Clip> {
        // Reads a plain body file that is not zipped, in the same format as the zip's "body"
        // entry.
        return file.inputStream()
                .use { InputStreamReader(it).use { reader -> deserializeNoteBody(context, isDownloaded, checkCompatibility, reader) } }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deserializeNoteBody(context: Context,
                            isDownloaded: Boolean,
                            checkCompatibility: Boolean,
                            reader: Reader
    ): ArrayList<Clip> {
        // Walks the top-level envelope key by key, comparing keys without regard to case. Keys may
        // come in any order, because each one is handled on its own as it streams past.
        return JsonReader(reader).use { json ->
            var clips: ArrayList<Clip>? = null
            json.beginObject()
            while (json.hasNext()) {
                val name = json.nextName()
                when {
                    name.equals("data", ignoreCase = true) ->
                        clips = readData(context, isDownloaded, json)
                    // A JSON null "version" falls through to the else branch and is skipped.
                    // Calling nextString on a NULL token would throw IllegalStateException.
                    name.equals("version", ignoreCase = true) &&
                            json.peek() != JsonToken.NULL -> {
                        // nextString also accepts a numeric token and returns its text, so a
                        // version written as a number is read too.
                        val version = json.nextString()
                        if (checkCompatibility) {
                            // The check runs only when the caller asks for it. If "version" comes
                            // after "data" in the stream, every clip has already been built when
                            // this runs.
                            NoteFormat.ensureCompatible(version)
                        }
                    }
                    // The format string is only logged; it does not change how the body is parsed.
                    name.equals("format", ignoreCase = true) &&
                            json.peek() != JsonToken.NULL ->
                        LoiLog.d("format=" + json.nextString())
                    else ->
                        json.skipValue()
                }
            }
            // Consumes the closing brace of the envelope; nothing after it is read.
            json.endObject()
            // A body without "data" gives an empty list, never null.
            clips ?: arrayListOf()
        }
    }

    /**
     * Walks the same envelope as deserializeNoteBody, but collects the assets of the frames
     * instead of returning clips. The version is only logged here and is never checked for
     * compatibility.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun pickAssetsInNoteBody(context: Context,
                             isDownloaded: Boolean,
                             reader: Reader
    ): ArrayList<AssetTag> {
        // The JsonReader is closed by use, which also closes the reader that was passed in.
        return JsonReader(reader).use { json ->
            var assets: ArrayList<AssetTag>? = null
            json.beginObject()
            while (json.hasNext()) {
                val name = json.nextName()
                when {
                    name.equals("data", ignoreCase = true) ->
                        assets = readAssets(context, isDownloaded, json)
                    name.equals("version", ignoreCase = true) &&
                            json.peek() != JsonToken.NULL ->
                        LoiLog.d("version=" + json.nextString())
                    name.equals("format", ignoreCase = true) &&
                            json.peek() != JsonToken.NULL ->
                        LoiLog.d("format=" + json.nextString())
                    else ->
                        json.skipValue()
                }
            }
            json.endObject()
            assets ?: arrayListOf()
        }
    }

    @Throws(IOException::class)
    fun unzipDocumentBody(context: Context,
                          isDownloaded: Boolean,
                          zipFile: File
    ): ArrayList<Clip> {
        return zipFile.inputStream()
                .use { unzipDocumentBody(context, isDownloaded, it) }
    }

    @Throws(IOException::class)
    fun unzipDocumentBody(context: Context,
                          isDownloaded: Boolean,
                          zipStream: InputStream
    ): ArrayList<Clip> {
        // A document archive has only a "body" entry; no version entry is read.
        return Zip.unzipEntry(zipStream, "body")
                .use { InputStreamReader(it).use { reader -> deserializeDocumentBody(context, isDownloaded, reader) } }
    }

    @Throws(IOException::class)
    fun deserializeDocumentBody(context: Context,
                                isDownloaded: Boolean,
                                file: File
    ): ArrayList<Clip> {
        // Reads a plain document body file that is not zipped.
        return file.inputStream()
                .use { InputStreamReader(it).use { reader -> deserializeDocumentBody(context, isDownloaded, reader) } }
    }

    @Throws(IOException::class)
    fun deserializeDocumentBody(context: Context,
                                isDownloaded: Boolean,
                                reader: Reader
    ): ArrayList<Clip> {
        // A document body is the data object itself, with no format or version envelope. readData
        // opens that object itself.
        return JsonReader(reader).use { json -> readData(context, isDownloaded, json) }
    }

    /**
     * Example: 1_500_000 µs gives 1.5 s.
     */
    private fun microsToSeconds(micros: Long): Double {
        return micros / 1e6
    }

    /**
     * toLong truncates toward zero, so 1.2345678 s gives 1_234_567 µs. A round trip can lose one
     * microsecond when the product lands just below a whole number. NaN becomes 0, and values out
     * of range clamp to the Long limits.
     */
    private fun secondsToMicros(seconds: Double): Long {
        return (seconds * 1e6).toLong()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun zipNote(context: Context,
                currentUser: UserTag,
                clips: Iterable<Clip>,
                version: Long,
                forUpload: Boolean,
                zipFile: File
    ) {
        // outputStream() truncates any existing file, so the archive replaces what was there
        // before.
        zipFile.outputStream().use { zipNote(context, currentUser, clips, version, forUpload, it)  }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun zipNote(context: Context,
                currentUser: UserTag,
                clips: Iterable<Clip>,
                version: Long,
                forUpload: Boolean,
                zipStream: OutputStream
    ) {
        // Writes the "version" entry, then the "body" entry, under the names that unzipNoteVersion
        // and unzipNoteBody look up. Each entry's writer is closed before the next entry opens,
        // which flushes its buffered characters into that entry.
        Zip.zip(zipStream).use {zip ->
            zip.putNextEntry("version").use { OutputStreamWriter(it).use { writer -> serializeNoteVersion(version, writer) } }
            zip.putNextEntry("body").use { OutputStreamWriter(it).use { writer -> serializeNoteBody(context, currentUser, clips, forUpload, writer) } }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun serializeNoteVersion(version: Long, writer: Writer) {
        // Writes only the decimal digits, with no newline. deserializeNoteVersion relies on this,
        // since parseLong would reject trailing whitespace.
        FileUtils.copy(StringReader(version.toString()), writer)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun serializeNoteBody(context: Context,
                          currentUser: UserTag,
                          clips: Iterable<Clip>,
                          forUpload: Boolean,
                          writer: Writer
    ) {
        // Builds the note envelope: format "note", the current format version, then the data
        // object. closing the JsonWriter through use also closes the writer that was passed in.
        JsonWriter(writer).use {
            it.beginObject()
            it.name("format").value("note")
            it.name("version").value(NoteFormat.CURRENT_VERSION)
            it.name("data").beginObject()
            // The scale is computed once per body and passed down, so every frame in it uses the
            // same factor.
            serializeData(currentUser, clips, forUpload, DesktopDimens.notePointsPerPixel(context), it)
            it.endObject()
            it.endObject()
            // Pushes buffered JSON to the underlying writer before use closes it.
            it.flush()
        }
    }

    /**
     * Document archives carry only a body entry, so nothing records a version for them.
     */
    @Throws(IOException::class)
    fun zipDocument(context: Context,
                    currentUser: UserTag,
                    clips: Iterable<Clip>,
                    forUpload: Boolean,
                    zipFile: File
    ) {
        zipFile.outputStream().use { zipDocument(context, currentUser, clips, forUpload, it) }
    }

    @Throws(IOException::class)
    fun zipDocument(context: Context,
                    currentUser: UserTag,
                    clips: Iterable<Clip>,
                    forUpload: Boolean,
                    zipStream: OutputStream
    ) {
        Zip.zip(zipStream).use {zip ->
            zip.putNextEntry("body").use { OutputStreamWriter(it).use { writer -> serializeDocumentBody(context, currentUser, clips, forUpload, writer) } }
        }
    }

    @Throws(IOException::class)
    fun serializeDocumentBody(context: Context,
                              currentUser: UserTag,
                              clips: Iterable<Clip>,
                              forUpload: Boolean,
                              writer: Writer
    ) {
        JsonWriter(writer).use {
            it.beginObject()
            // Data keys go straight into the top-level object; deserializeDocumentBody expects
            // exactly this shape.
            serializeData(currentUser, clips, forUpload, DesktopDimens.notePointsPerPixel(context), it)
            it.endObject()
            it.flush()
        }
    }

    /**
     * clips is iterated three times (frames, connections, group states). It must yield the same
     * elements on each pass, or the sections would disagree.
     */
    @Throws(IOException::class)
    private fun serializeData(currentUser: UserTag,
                              clips: Iterable<Clip>,
                              forUpload: Boolean,
                              notePointsPerPixel: Float,
                              w: JsonWriter
    ) {
        // metadata
        w.name("metadata").beginObject()
        // readData skips "metadata" entirely, so this object is only informational for readers of
        // the file.
        w.name("created_by").value("android")
        w.endObject()

        // frames
        w.name("frames").beginArray()
        // A clip whose type frameValue does not handle writes no frame. A connection naming it is
        // dropped on read, because readData links only ids found among the frames.
        clips.forEach { frameValue(w, it, currentUser, forUpload, notePointsPerPixel) }
        w.endArray()

        // connections
        w.name("connections").beginArray()
        // Only each clip's single next link is written. The "to" value is the id of that link's
        // outlet clip, and the flag records which of NodeUtils.As to use when readData reconnects.
        clips.forEach { clip ->
            clip.next?.let {
                w.beginObject() // connection
                w.name("from").value(clip.id)
                w.name("to").value(it.outlet.id)
                w.name("as_different_group").value(it.asDifferentGroup())
                w.endObject() // connection
            }
        }
        w.endArray()

        // group state
        w.name("group_states").beginArray()
        // An entry is written only for a clip that NodeUtils reports as top of a group and not as
        // an end. readData acts only on entries whose is_folded is true, so writing an unfolded
        // group has no effect on read.
        clips.forEach { clip ->
            if (NodeUtils.isTopOfGroup(clip) && !NodeUtils.isEnd(clip)) {
                w.beginObject() // state
                w.name("top_of_group").value(clip.id)
                w.name("is_folded").value(clip.isFolded())
                w.endObject() // state
            }
        }
        w.endArray()
    }

    @Throws(IOException::class)
    private fun frameMetadataValue(writer: JsonWriter,
                                   clip: Clip,
                                   currentUser: UserTag,
                                   notePointsPerPixel: Float
    ) {
        // Writes the shared metadata of a frame. Duration is converted to seconds, and position is
        // converted from pixels to note points. Example: clipLeft 100 px with notePointsPerPixel
        // 0.5 gives "left": 50.0.
        writer.beginObject()

        // duration
        writer.name("duration").value(microsToSeconds(clip.durationUs))

        // position
        NoteSerializer.positionValue(writer.name("position"),
                clip.clipLeft * notePointsPerPixel, clip.clipTop * notePointsPerPixel)

        // author
        clip.author?.let {
            writer.name("author").beginObject()
            if (it.isEmpty()) {
                // NOTE: 現在編集しているユーザが author になるようにしておく
                writer.name("id").value(currentUser.id)
                writer.name("name").value(currentUser.name)
            } else {
                // A non-empty author is stored as it is. A null author writes no "author" key, and
                // getNamedAuthor then reads it back as null.
                writer.name("id").value(it.id)
                writer.name("name").value(it.name)
            }
            writer.endObject()
        }

        writer.endObject()
    }

    @Throws(IOException::class)
    private fun frameValue(w: JsonWriter,
                           clip: Clip,
                           currentUser: UserTag,
                           forUpload: Boolean,
                           notePointsPerPixel: Float
    ) {
        // Picks the writer from clip.type and casts to the matching subclass. A clip whose type
        // and class disagree would throw ClassCastException. TEXT is written with the type string
        // "title", which readFrames maps back to TextClip.
        when (clip.type) {
            Clip.Type.PICTURE ->
                pictureFrameValue(w, clip as PictureClip, currentUser, forUpload, notePointsPerPixel)
            Clip.Type.VIDEO ->
                videoFrameValue(w, clip as VideoClip, currentUser, forUpload, notePointsPerPixel)
            Clip.Type.AUDIO ->
                audioFrameValue(w, clip as AudioClip, currentUser, forUpload, notePointsPerPixel)
            Clip.Type.PDF ->
                pdfFrameValue(w, clip as PdfClip, currentUser, forUpload, notePointsPerPixel)
            Clip.Type.DRAWN ->
                drawnFrameValue(w, clip as DrawnClip, currentUser, forUpload, notePointsPerPixel)
            Clip.Type.TEXT ->
                titleFrameValue(w, clip as TextClip, currentUser, forUpload, notePointsPerPixel)
            Clip.Type.WEB ->
                webFrameValue(w, clip as WebClip, currentUser, forUpload, notePointsPerPixel)
            Clip.Type.MAP ->
                mapFrameValue(w, clip as MapClip, currentUser, forUpload, notePointsPerPixel)
            else ->
                LoiLog.w("Unknown clip type was detected.")
        }
    }

    /**
     * Lowercase names that getNamedHorizontalAlignment matches case-insensitively. Any other value
     * is written as "left".
     */
    private fun horizontalAlignmentToString(hAlignment: HorizontalAlignment): String {
        return when(hAlignment) {
            HorizontalAlignment.LEFT -> "left"
            HorizontalAlignment.CENTER -> "center"
            HorizontalAlignment.RIGHT -> "right"
            else -> "left"
        }
    }

    /**
     * Lowercase names that getNamedVerticalAlignment matches. Any other value is written as "top".
     */
    private fun verticalAlignmentToString(vAlignment: VerticalAlignment): String {
        return when(vAlignment) {
            VerticalAlignment.TOP -> "top"
            VerticalAlignment.MIDDLE -> "middle"
            VerticalAlignment.BOTTOM -> "bottom"
            else -> "top"
        }
    }

    /**
     * getNamedTransitionFrame reads this back and uses (0.5, 0.5) as the center when "center" is
     * missing.
     */
    @Throws(IOException::class)
    private fun transitionFrameValue(writer: JsonWriter, frame: TransitionFrame) {
        writer.beginObject()

        writer.name("center").beginObject()
        writer.name("x").value(frame.centerX)
        writer.name("y").value(frame.centerY)
        writer.endObject()

        writer.name("scale").value(frame.scale)

        writer.endObject() // frame
    }

    /**
     * Anything other than NEW or CONTINUE is written as "none". getNamedBgmMode maps unknown
     * strings to NONE, so all three modes survive a round trip.
     */
    @Throws(IOException::class)
    private fun bgmModeValue(writer: JsonWriter, mode: BgmMode) {
        if (mode == BgmMode.NEW) {
            writer.value("new")
        } else if (mode == BgmMode.CONTINUE) {
            writer.value("continue")
        } else {
            writer.value("none")
        }
    }

    /**
     * The title gadget is always written. Every other gadget is written only when it is non-null.
     * The keys "annotations" and "naration" must stay spelled exactly as getNamedGadgets reads
     * them.
     */
    @Throws(IOException::class)
    private fun gadgetsValue(writer: JsonWriter, gadgets: Gadgets, forUpload: Boolean) {
        writer.beginObject()

        // text
        gadgets.text.let { text ->
            writer.name("title").beginObject()

            writer.name("text").value(text.text)
            writer.name("font_size").value(text.fontSize)
            // colorFromString in getNamedColor reads this string back. If it cannot parse the
            // string, the reader falls back to the clip's default text color.
            writer.name("forecolor").value(ColorStringConverter.colorToString(text.foreColor))
            writer.name("h_alignment").value(horizontalAlignmentToString(text.hAlignment))
            writer.name("v_alignment").value(verticalAlignmentToString(text.vAlignment))

            writer.endObject()
        }

        // drawn
        gadgets.drawn?.let { drawn ->
            writer.name("drawn").beginObject()

            // The canvas is required on read: getNamedDrawnGadget returns null without it, so the
            // gadget would be dropped.
            writer.name("canvas").beginObject()
            writer.name("width").value(drawn.size.x)
            writer.name("height").value(drawn.size.y)
            writer.endObject()

            drawn.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }

            writer.endObject()
        }

        // annotation
        gadgets.annotation?.let { annotation ->
            writer.name("annotations").beginObject()

            writer.name("canvas").beginObject()
            writer.name("width").value(annotation.size.x)
            writer.name("height").value(annotation.size.y)
            writer.endObject()

            annotation.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }

            writer.endObject()
        }

        // narration
        gadgets.narration?.let { narration ->
            writer.name("naration").beginObject()

            // Converted to seconds; getNamedNarrationGadget converts it back to microseconds with
            // truncation.
            writer.name("start_point").value(microsToSeconds(narration.startTimeUs))

            narration.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }

            writer.endObject() // narration
        }

        // transition
        gadgets.transition?.let { transition ->
            writer.name("transition").beginObject()

            // name() must be followed by exactly one value; transitionFrameValue supplies it as an
            // object.
            transitionFrameValue(writer.name("start"), transition.start)
            transitionFrameValue(writer.name("end"), transition.end)

            writer.endObject()
        }

        // bgm
        gadgets.bgm?.let { bgm ->
            writer.name("bgm").beginObject()

            // Passing the writer after name("play") makes the mode string the value of that key.
            bgmModeValue(writer.name("play"), bgm.play)

            bgm.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }

            writer.endObject()
        }

        writer.endObject() // gadgets
    }

    @Throws(IOException::class)
    private fun pictureFrameValue(writer: JsonWriter,
                                  clip: PictureClip,
                                  currentUser: UserTag,
                                  forUpload: Boolean,
                                  notePointsPerPixel: Float
    ) {
        // Every frame writer follows the same shape: id, type, metadata, content, then gadgets.
        // The type strings must match the when branches in readFrames, or the frame is silently
        // dropped on read.
        writer.beginObject()

        writer.name("id").value(clip.id)
        writer.name("type").value("picture")

        frameMetadataValue(writer.name("metadata"),
                clip, currentUser, notePointsPerPixel)

        writer.name("content").beginObject()
        clip.content.let { content ->
            sizeValue(writer.name("size"), content.size)
            content.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }
        }
        writer.endObject() // content

        gadgetsValue(writer.name("gadgets"), clip.gadgets, forUpload)

        writer.endObject() // frame
    }

    @Throws(IOException::class)
    private fun videoFrameValue(writer: JsonWriter,
                                clip: VideoClip,
                                currentUser: UserTag,
                                forUpload: Boolean,
                                notePointsPerPixel: Float
    ) {
        writer.beginObject()

        writer.name("id").value(clip.id)
        writer.name("type").value("video")

        frameMetadataValue(writer.name("metadata"), clip, currentUser, notePointsPerPixel)

        writer.name("content").beginObject()
        clip.content.let { content ->
            sizeValue(writer.name("size"), content.size)

            content.playbackRange.let { range ->
                writer.name("in_point").value(microsToSeconds(range.inPointUs))
                writer.name("out_point").value(microsToSeconds(range.outPointUs))
            }

            content.volume.let { volume ->
                writer.name("source_volume").value(volume.value.toDouble())
                writer.name("is_source_muted").value(volume.isMute)
            }

            content.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }
        }
        writer.endObject()

        gadgetsValue(writer.name("gadgets"), clip.gadgets, forUpload)

        writer.endObject() // frame
    }

    @Throws(IOException::class)
    private fun audioFrameValue(writer: JsonWriter,
                                clip: AudioClip,
                                currentUser: UserTag,
                                forUpload: Boolean,
                                notePointsPerPixel: Float
    ) {
        writer.beginObject()

        writer.name("id").value(clip.id)
        writer.name("type").value("audio")

        frameMetadataValue(writer.name("metadata"), clip, currentUser, notePointsPerPixel)

        writer.name("content").beginObject()

        clip.content.let { content ->
            sizeValue(writer.name("size"), content.size)

            content.playbackRange.let { range ->
                writer.name("in_point").value(microsToSeconds(range.inPointUs))
                writer.name("out_point").value(microsToSeconds(range.outPointUs))
            }

            content.volume.let { volume ->
                writer.name("source_volume").value(volume.value.toDouble())
                writer.name("is_source_muted").value(volume.isMute)
            }

            // Audio content adds a background color to the fields video content has; the reader
            // falls back to Color.WHITE if it is missing or cannot be parsed.
            writer.name("backcolor").value(ColorStringConverter.colorToString(content.color))

            content.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }
        }

        writer.endObject() // content

        gadgetsValue(writer.name("gadgets"), clip.gadgets, forUpload)

        writer.endObject() // frame
    }

    @Throws(IOException::class)
    private fun pdfFrameValue(writer: JsonWriter, clip: PdfClip,
                              currentUser: UserTag,
                              forUpload: Boolean,
                              notePointsPerPixel: Float
    ) {
        writer.beginObject()

        writer.name("id").value(clip.id)
        writer.name("type").value("pdf")

        frameMetadataValue(writer.name("metadata"), clip, currentUser, notePointsPerPixel)

        writer.name("content").beginObject()
        clip.content.let { content ->
            sizeValue(writer.name("page_size"), content.size)

            // Written as an integer and read back with getNamedInt.
            writer.name("page_index").value(content.pageIndex)

            content.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }
        }
        writer.endObject() // content

        gadgetsValue(writer.name("gadgets"), clip.gadgets, forUpload)

        writer.endObject() // frame
    }

    @Throws(IOException::class)
    private fun drawnFrameValue(writer: JsonWriter,
                                clip: DrawnClip,
                                currentUser: UserTag,
                                forUpload: Boolean,
                                notePointsPerPixel: Float
    ) {
        writer.beginObject()

        writer.name("id").value(clip.id)
        writer.name("type").value("drawn")

        frameMetadataValue(writer.name("metadata"), clip, currentUser, notePointsPerPixel)

        writer.name("content").beginObject()
        // Drawn and text content carry no asset, only size and background color. Any asset for
        // these clips is written under gadgets.
        clip.content.let { content ->
            sizeValue(writer.name("size"), content.size)
            writer.name("backcolor").value(ColorStringConverter.colorToString(content.color))
        }
        writer.endObject()

        gadgetsValue(writer.name("gadgets"), clip.gadgets, forUpload)

        writer.endObject() // frame
    }

    @Throws(IOException::class)
    private fun titleFrameValue(writer: JsonWriter,
                                clip: TextClip,
                                currentUser: UserTag,
                                forUpload: Boolean,
                                notePointsPerPixel: Float
    ) {
        writer.beginObject()

        writer.name("id").value(clip.id)
        // TextClip is stored with the type string "title". On read it gets
        // TextGadget.textClipDefault as its title fallback.
        writer.name("type").value("title")

        frameMetadataValue(writer.name("metadata"), clip, currentUser, notePointsPerPixel)

        writer.name("content").beginObject()
        clip.content.let { content ->
            sizeValue(writer.name("size"), content.size)
            writer.name("backcolor").value(ColorStringConverter.colorToString(content.color))
        }
        writer.endObject()

        gadgetsValue(writer.name("gadgets"), clip.gadgets, forUpload)

        writer.endObject() // frame
    }

    @Throws(IOException::class)
    private fun webFrameValue(writer: JsonWriter,
                              clip: WebClip,
                              currentUser: UserTag,
                              forUpload: Boolean,
                              notePointsPerPixel: Float
    ) {
        writer.beginObject()

        writer.name("id").value(clip.id)
        writer.name("type").value("web")

        frameMetadataValue(writer.name("metadata"), clip, currentUser, notePointsPerPixel)

        writer.name("content").beginObject()
        clip.content.let { content ->
            sizeValue(writer.name("size"), content.size)
            writer.name("uri").value(content.uri)
            content.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }
        }
        writer.endObject() // content

        gadgetsValue(writer.name("gadgets"), clip.gadgets, forUpload)

        writer.endObject() // frame
    }

    /**
     * NORMAL, and any value other than SATELLITE and HYBRID, is written as "standard".
     * getNamedMapType turns any string it does not recognize back into NORMAL.
     */
    private fun getMapTypeSting(mapType: MapType): String {
        return when (mapType) {
            MapType.SATELLITE -> "satellite"
            MapType.HYBRID -> "hybrid"
            else -> "standard"
        }
    }

    @Throws(IOException::class)
    private fun mapFrameValue(writer: JsonWriter,
                              clip: MapClip,
                              currentUser: UserTag,
                              forUpload: Boolean,
                              notePointsPerPixel: Float
    ) {
        writer.beginObject()

        writer.name("id").value(clip.id)
        writer.name("type").value("map")

        frameMetadataValue(writer.name("metadata"), clip, currentUser, notePointsPerPixel)

        writer.name("content").beginObject()
        clip.content.let { content ->
            sizeValue(writer.name("size"), content.size)
            // This "type" lives inside the content object, so it does not clash with the
            // frame-level "type".
            writer.name("type").value(getMapTypeSting(content.mapType))

            writer.name("is_empty").value(content.isEmpty())

            // Written only when present. On read, the region is null unless both center and span
            // are present.
            content.region?.let { region ->
                writer.name("region").beginObject()

                writer.name("center").beginObject()
                writer.name("lat").value(region.center.latitude)
                writer.name("long").value(region.center.longitude)
                writer.endObject()

                writer.name("span").beginObject()
                writer.name("lat").value(region.span.latitude)
                writer.name("long").value(region.span.longitude)
                writer.endObject()

                writer.endObject()
            }

            content.annotations?.let { annotations ->
                writer.name("annotations").beginArray()

                // Each annotation must have a position to be read back; an entry without one is
                // skipped by safeAsMapAnnotation.
                annotations.forEach {annotation ->

                    writer.beginObject()

                    writer.name("position").beginObject()
                    writer.name("lat").value(annotation.location.latitude)
                    writer.name("long").value(annotation.location.longitude)
                    writer.endObject()

                    writer.name("title").value(annotation.title)
                    writer.name("title_auto_generated").value(annotation.isTitleAutoGenerated)

                    writer.endObject()
                }

                writer.endArray()
            }


            content.asset?.let { asset ->
                assetValue(writer.name("asset"), asset, forUpload)
            }
        }
        writer.endObject() // content

        gadgetsValue(writer.name("gadgets"), clip.gadgets, forUpload)

        writer.endObject() // frame
    }

    @Throws(IOException::class)
    private fun positionValue(writer: JsonWriter, left: Float, top: Float) {
        writer.beginObject()
        writer.name("left").value(left)
        writer.name("top").value(top)
        writer.endObject()
    }

    @Throws(IOException::class)
    private fun sizeValue(writer: JsonWriter, size: PointF) {
        writer.beginObject()
        writer.name("width").value(size.x)
        writer.name("height").value(size.y)
        writer.endObject()
    }

    /**
     * description, extension and remote_id are written only when non-null. local_id is left out of
     * upload bodies, and also whenever Database.isValidObjectId rejects it.
     */
    @Throws(IOException::class)
    private fun assetValue(writer: JsonWriter, asset: AssetTag, forUpload: Boolean) {
        writer.beginObject()
        asset.description?.let { writer.name("description").value(it) }
        asset.extension?.let { writer.name("extension").value(it) }
        if (!forUpload && Database.isValidObjectId(asset.localId)) {
            writer.name("local_id").value(asset.localId)
        }
        asset.remoteId?.let { writer.name("remote_id").value(it) }
        writer.endObject()
    }

    /**
     * Reads a data object into clips. Connections and group states are kept as JSON trees and
     * applied only after the whole object is read, because they may name frames that come later in
     * the stream.
     */
    @Throws(IOException::class)
    private fun readData(context: Context, isDownloaded: Boolean, json: JsonReader): ArrayList<Clip> {
        // Converts stored note points back to pixels for this device.
        val pixelsPerNotePoint = DesktopDimens.pixelsPerNotePoint(context)

        var clips: MutableMap<String, Clip>? = null
        var connections: JsonArray? = null
        var groupStates: JsonArray? = null

        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            when {
                name.equals("frames", ignoreCase = true) ->
                    clips = readFrames(isDownloaded, pixelsPerNotePoint, json)
                name.equals("connections", ignoreCase = true) ->
                    connections = Json.parse(json).safeAsJsonArray()
                name.equals("group_states", ignoreCase = true) ->
                    groupStates = Json.parse(json).safeAsJsonArray()
                else ->
                    json.skipValue()
            }
        }
        json.endObject()

        // Without frames there is nothing to connect or fold, so any connections and group states
        // are ignored.
        if (clips == null || clips.size <= 0) {
            return arrayListOf()
        }

        // A connection needs both "from" and "to" as strings, and both ids must be among the clips
        // read. Otherwise it is skipped. Example: {"from":"a","to":"b","as_different_group":true}
        // calls NodeUtils.connect(a, false, b, DIFFERENT_GROUP).
        connections?.forEach { element ->
            element.safeAsJsonObject()?.let { connection ->
                connection.getNamedString("from")?.let { fromClipId ->
                    connection.getNamedString("to")?.let{ toClipId ->
                        val from = clips[fromClipId]
                        val to = clips[toClipId]
                        if (from != null && to != null) {
                            val typeOfTo = if (connection.getNamedBoolean("as_different_group"))
                                NodeUtils.As.DIFFERENT_GROUP else NodeUtils.As.SAME_GROUP
                            NodeUtils.connect(from, false, to, typeOfTo)
                        }
                    }
                }
            }
        }

        // Runs after every connection is made, so foldGroup sees the linked group under its top
        // clip. Entries with is_folded false, or with an unknown id, change nothing.
        groupStates?.forEach { element ->
            element.safeAsJsonObject()?.let { state ->
                if (state.getNamedBoolean("is_folded")) {
                    state.getNamedString("top_of_group")?.let { id ->
                        clips[id]?.let { topOfGroup ->
                            NodeUtils.foldGroup(topOfGroup)
                        }
                    }
                }
            }
        }

        // The order is that of the frames in the file.
        return ArrayList(clips.values)
    }

    /**
     * Builds the clips fully and then asks each one for its assets through listAssets. Connections
     * and group states are skipped, since assets do not depend on them.
     */
    @Throws(IOException::class)
    private fun readAssets(context: Context, isDownloaded: Boolean, json: JsonReader): ArrayList<AssetTag> {
        val pixelsPerNotePoint = DesktopDimens.pixelsPerNotePoint(context)

        var clips: MutableMap<String, Clip>? = null

        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            when {
                name.equals("frames", ignoreCase = true) ->
                    clips = readFrames(isDownloaded, pixelsPerNotePoint, json)
                else ->
                    json.skipValue()
            }
        }
        json.endObject()

        return if (clips == null || clips.size <= 0) {
            arrayListOf()
        } else {
            // Assets are gathered clip by clip, in frame order. An asset shared by several clips
            // is added once for each clip.
            ArrayList<AssetTag>().also { assets ->
                clips.values.forEach { it.listAssets { asset -> assets.add(asset) } }
            }
        }
    }

    /**
     * A LinkedHashMap keeps the frames in file order. If two frames share an id, the later frame
     * replaces the earlier value but keeps the earlier slot in the order.
     */
    @Throws(IOException::class)
    private fun readFrames(isDownloaded: Boolean, pixelsPerNotePoint: Float, json: JsonReader
    ): MutableMap<String, Clip> {
        val clips = LinkedHashMap<String, Clip>()

        if (JsonToken.BEGIN_ARRAY != json.peek()) {
            return clips
        }

        json.beginArray()
        while (json.hasNext()) {
            // Each frame is parsed into a tree first. A frame missing "id", "type" or "metadata"
            // is skipped, and so is one whose type string matches no branch below.
            Json.parse(json).safeAsJsonObject()?.let {
                it.getNamedString("id")?.let { id ->
                    it.getNamedString("type")?.let { type ->
                        it.getNamedObject("metadata")?.let { metadata ->
                            val durationUs = secondsToMicros(metadata.getNamedDouble("duration"))

                            // A missing position becomes (0, 0). Example: a left of 50 note points
                            // with pixelsPerNotePoint 2.0 gives 100 px.
                            val position = metadata.getNamedPosition("position", pixelsPerNotePoint)

                            val author = metadata.getNamedAuthor("author")

                            // When a content reader returns null, for instance because the size is
                            // missing, the frame is dropped. Title and audio frames use
                            // TextGadget.textClipDefault as the title fallback; all other types
                            // use otherClipDefault.
                            when (type) {
                                "picture" ->
                                    it.getNamedPictureContent("content", isDownloaded)?.let { content ->
                                        clips.put(id, PictureClip(id,
                                                position.x, position.y,
                                                durationUs, author, content,
                                                it.getNamedGadgets("gadgets", isDownloaded, TextGadget.otherClipDefault())))
                                    }
                                "video" ->
                                    it.getNamedVideoContent("content", isDownloaded, durationUs)
                                            ?.let { content ->
                                                clips.put(id, VideoClip(id,
                                                        position.x, position.y,
                                                        durationUs, author, content,
                                                        it.getNamedGadgets("gadgets", isDownloaded, TextGadget.otherClipDefault())))
                                            }
                                "pdf" ->
                                    it.getNamedPdfContent("content", isDownloaded)?.let { content ->
                                        clips.put(id, PdfClip(id,
                                                position.x, position.y,
                                                durationUs, author, content,
                                                it.getNamedGadgets("gadgets", isDownloaded, TextGadget.otherClipDefault())))
                                    }
                                "title" ->
                                    it.getNamedColorContent("content")?.let { content ->
                                        clips.put(id, TextClip(id,
                                                position.x, position.y,
                                                durationUs, author, content,
                                                it.getNamedGadgets("gadgets", isDownloaded, TextGadget.textClipDefault())))
                                    }
                                "drawn" ->
                                    it.getNamedColorContent("content")?.let { content ->
                                        clips.put(id, DrawnClip(id,
                                                position.x, position.y,
                                                durationUs, author, content,
                                                it.getNamedGadgets("gadgets", isDownloaded, TextGadget.otherClipDefault())))
                                    }
                                "web" ->
                                    it.getNamedWebContent("content", isDownloaded)?.let { content ->
                                        clips.put(id, WebClip(id,
                                                position.x, position.y,
                                                durationUs, author, content,
                                                it.getNamedGadgets("gadgets", isDownloaded, TextGadget.otherClipDefault())))
                                    }
                                "map" ->
                                    it.getNamedMapContent("content", isDownloaded)?.let { content ->
                                        clips.put(id, MapClip(id,
                                                position.x, position.y,
                                                durationUs, author, content,
                                                it.getNamedGadgets("gadgets", isDownloaded, TextGadget.otherClipDefault())))
                                    }
                                "audio" ->
                                    it.getNamedAudioContent("content", isDownloaded, durationUs)
                                            ?.let { content ->
                                                clips.put(id, AudioClip(id,
                                                        position.x, position.y,
                                                        durationUs, author, content,
                                                        it.getNamedGadgets("gadgets", isDownloaded, TextGadget.textClipDefault())))
                                            }
                            }
                        }
                    }
                }
            }
        }
        json.endArray()

        return clips
    }

    /**
     * The title gadget is read first, because the Gadgets constructor needs it. The optional
     * gadgets are then set one by one. When there is no gadgets object, only the default title is
     * kept.
     */
    private fun JsonObject.getNamedGadgets(name: String, isDownloaded: Boolean, defaultText: TextGadget
    ): Gadgets {
        return getNamedObject(name)?.let { gadgets ->
            val gadgetsObject = Gadgets(gadgets.getNamedTextGadget("title", defaultText))
            gadgetsObject.drawn = gadgets.getNamedDrawnGadget("drawn", isDownloaded)
            gadgetsObject.annotation = gadgets.getNamedDrawnGadget("annotations", isDownloaded)
            gadgetsObject.narration = gadgets.getNamedNarrationGadget("naration", isDownloaded)
            gadgetsObject.transition = gadgets.getNamedTransitionGadget("transition")
            gadgetsObject.bgm = gadgets.getNamedBgmGadget("bgm", isDownloaded)
            gadgetsObject
        } ?: Gadgets(defaultText)
    }

    /**
     * Both a missing key and a string that colorFromString rejects with IllegalArgumentException
     * yield defaultColor.
     */
    private fun JsonObject.getNamedColor(name: String, defaultColor: Int): Int {
        return getNamedString(name)?.let {
            try {
                ColorStringConverter.colorFromString(it)
            } catch (exception: IllegalArgumentException) {
                defaultColor
            }
        } ?: defaultColor
    }

    /**
     * The author's id comes from getNamedLong, and a missing name becomes the empty string.
     * frameMetadataValue treats an empty author as the current user when writing.
     */
    private fun JsonObject.getNamedAuthor(name: String): UserTag? {
        return getNamedObject(name)?.let {
            UserTag(
                it.getNamedLong("id"),
                it.getNamedString("name") ?: ""
            )
        }
    }

    private fun JsonObject.getNamedPosition(name: String, pixelsPerNotePoint: Float): PointF {
        // Uses let, not ?.let, so a missing position object still produces a point, at (0, 0).
        return getNamedObject(name).let {
            val left = (it?.getNamedFloat("left") ?: 0.0f) * pixelsPerNotePoint
            val top = (it?.getNamedFloat("top") ?: 0.0f) * pixelsPerNotePoint
            PointF(left, top)
        }
    }

    private fun JsonObject.getNamedAsset(name: String, isDownloaded: Boolean): AssetTag? {
        return getNamedObject(name)?.let {
            // Downloaded bodies always get local id 0L, whatever the file holds. Other bodies
            // default to 0L when local_id is missing.
            AssetTag(if (!isDownloaded) it.getNamedLong("local_id", 0L) else 0L,
                     it.getNamedString("remote_id"),
                     it.getNamedString("extension"),
                     it.getNamedString("description"))
        }
    }

    /**
     * Matched without regard to case. A missing or unrecognized mode becomes NONE.
     */
    private fun JsonObject.getNamedBgmMode(name: String): BgmMode {
        return getNamedString(name)?.let {
            when {
                it.equals("continue", ignoreCase = true) ->
                    BgmMode.CONTINUE
                it.equals("new", ignoreCase = true) ->
                    BgmMode.NEW
                else -> BgmMode.NONE
            }
        } ?: BgmMode.NONE
    }

    /**
     * The asset is optional; the gadget exists whenever the object does.
     */
    private fun JsonObject.getNamedBgmGadget(name: String, isDownloaded: Boolean): BgmGadget? {
        return getNamedObject(name)?.let {
            BgmGadget(it.getNamedBgmMode("play"),
                      it.getNamedAsset("asset", isDownloaded))
        }
    }

    /**
     * Matched without regard to case. A missing or unknown value keeps the caller's default.
     */
    private fun JsonObject.getNamedHorizontalAlignment(name: String, defaultValue: HorizontalAlignment
    ): HorizontalAlignment {
        return getNamedString(name)?.let {
            when {
                it.equals("left", ignoreCase = true) ->
                    HorizontalAlignment.LEFT
                it.equals("center", ignoreCase = true) ->
                    HorizontalAlignment.CENTER
                it.equals("right", ignoreCase = true) ->
                    HorizontalAlignment.RIGHT
                else ->
                    defaultValue
            }
        } ?: defaultValue
    }

    /**
     * Matched without regard to case. A missing or unknown value keeps the caller's default.
     */
    private fun JsonObject.getNamedVerticalAlignment(name: String, defaultValue: VerticalAlignment
    ): VerticalAlignment {
        return getNamedString(name)?.let {
            when {
                it.equals("top", ignoreCase = true) ->
                    VerticalAlignment.TOP
                it.equals("middle", ignoreCase = true) ->
                    VerticalAlignment.MIDDLE
                it.equals("bottom", ignoreCase = true) ->
                    VerticalAlignment.BOTTOM
                else ->
                    defaultValue
            }
        } ?: defaultValue
    }

    /**
     * Missing text becomes the empty string. Color, alignments and font size each fall back to the
     * matching field of defaultValue, so the result mixes the file's values with defaults. A
     * non-object element yields defaultValue itself.
     */
    private fun textGadgetFromJson(json: JsonElement, defaultValue: TextGadget): TextGadget {
        return json.safeAsJsonObject()?.let { obj ->
            val text = obj.getNamedString("text") ?: ""
            val fontSize = obj.getNamedFloat("font_size", defaultValue.fontSize)
            TextGadget(
                obj.getNamedColor("forecolor", defaultValue.foreColor),
                obj.getNamedHorizontalAlignment("h_alignment", defaultValue.hAlignment),
                obj.getNamedVerticalAlignment("v_alignment", defaultValue.vAlignment),
                fontSize,
                text
            )
        } ?: defaultValue
    }

    /**
     * Used for the "title" gadget, which getNamedGadgets always needs as a non-null value.
     */
    private fun JsonObject.getNamedTextGadget(name: String, defaultValue: TextGadget): TextGadget {
        return getNamedObject(name)?.let { textGadgetFromJson(it, defaultValue) } ?: defaultValue
    }

    private fun JsonObject.getNamedSize(name: String): PointF? {
        return getNamedObject(name)?.let { size ->
            val width = size.getNamedFloat("width")
            val height = size.getNamedFloat("height")

            // A zero-sized value is only logged; the size is still returned.
            if (Math2D.isAlmostZero(width) || Math2D.isAlmostZero(height)) {
                LoiLog.w("Invalid value. name=$name, width=$width, height=$height")
            }

            PointF(width, height)
        }
    }

    /**
     * The canvas size is required, and the gadget is null without it. The asset is optional.
     */
    private fun JsonObject.getNamedDrawnGadget(name: String, isDownloaded: Boolean): DrawnGadget? {
        return getNamedObject(name)?.let {
            it.getNamedSize("canvas")?.let {canvas ->
                DrawnGadget(canvas,
                            it.getNamedAsset("asset", isDownloaded))
            }
        }
    }

    /**
     * Converts the start point from seconds to microseconds, truncating. Example: 0.25 gives
     * 250_000.
     */
    private fun JsonObject.getNamedNarrationGadget(name: String, isDownloaded: Boolean): NarrationGadget? {
        return getNamedObject(name)?.let {
            val startPoint = it.getNamedDouble("start_point")
            NarrationGadget(
                secondsToMicros(startPoint),
                it.getNamedAsset("asset", isDownloaded))
        }
    }

    private fun JsonObject.getNamedPoint(name: String): PointF? {
        return getNamedObject(name)?.let {
            val x = it.getNamedFloat("x")
            val y = it.getNamedFloat("y")
            PointF(x, y)
        }
    }

    /**
     * A missing center defaults to (0.5, 0.5). The center is widened from Float to Double for
     * TransitionFrame.
     */
    private fun JsonObject.getNamedTransitionFrame(name: String): TransitionFrame? {
        return getNamedObject(name)
                ?.let { frame ->
                    val center = frame.getNamedPoint("center") ?: PointF(0.5f, 0.5f)
                    val scale = frame.getNamedDouble("scale")

                    TransitionFrame(center.x.toDouble(), center.y.toDouble(), scale)
                }
    }

    /**
     * Both start and end frames are required; if either is missing, the whole transition is null.
     */
    private fun JsonObject.getNamedTransitionGadget(name: String): TransitionGadget? {
        return getNamedObject(name)
                ?.let { transition ->
                    transition.getNamedTransitionFrame("start")
                            ?.let { start ->
                                transition.getNamedTransitionFrame("end")
                                        ?.let { end ->
                                            TransitionGadget(start, end)
                                        }
                            }
                }
    }

    /**
     * Null when "size" is missing, which makes readFrames drop the picture frame.
     */
    private fun JsonObject.getNamedPictureContent(name: String, isDownloaded: Boolean): PictureContent? {
        return getNamedObject(name)?.let {
            it.getNamedSize("size")?.let { size ->
                PictureContent(size, it.getNamedAsset("asset", isDownloaded))
            }
        }
    }

    private fun JsonObject.getNamedVideoContent(name: String, isDownloaded: Boolean, durationUs: Long
    ): VideoContent? {
        return getNamedObject(name)?.let {
            it.getNamedSize("size")?.let { size ->
                val inPointUs = secondsToMicros(it.getNamedDouble("in_point", 0.0))
                // A missing out point defaults to the frame's duration. Example: durationUs
                // 3_000_000 gives 3.0 s and then 3_000_000 µs again.
                val outPointUs = secondsToMicros(it.getNamedDouble("out_point", microsToSeconds(durationUs)))
                val playbackRange = PlaybackRange(inPointUs, outPointUs)

                // A missing volume reads as 1.0 and a missing mute flag as false.
                val volumeValue = it.getNamedDouble("source_volume", 1.0)
                val isMuted = it.getNamedBoolean("is_source_muted", false)
                val volume = Volume(isMuted, volumeValue.toFloat())

                VideoContent(size, it.getNamedAsset("asset", isDownloaded), playbackRange, volume)
            }
        }
    }

    /**
     * Parses like getNamedVideoContent, plus a "backcolor" that defaults to Color.WHITE.
     */
    private fun JsonObject.getNamedAudioContent(name: String, isDownloaded: Boolean, durationUs: Long
    ): AudioContent? {
        return getNamedObject(name)?.let {
            it.getNamedSize("size")?.let { size ->
                val inPointUs = secondsToMicros(it.getNamedDouble("in_point", 0.0))
                val outPointUs = secondsToMicros(it.getNamedDouble("out_point", microsToSeconds(durationUs)))
                val playbackRange = PlaybackRange(inPointUs, outPointUs)

                val volumeValue = it.getNamedDouble("source_volume", 1.0)
                val isMuted = it.getNamedBoolean("is_source_muted", false)
                val volume = Volume(isMuted, volumeValue.toFloat())

                val color = it.getNamedColor("backcolor", Color.WHITE)

                AudioContent(size, color, it.getNamedAsset("asset", isDownloaded), playbackRange, volume)
            }
        }
    }

    /**
     * Requires "page_size", the key pdfFrameValue writes. The page index comes from getNamedInt.
     */
    private fun JsonObject.getNamedPdfContent(name: String, isDownloaded: Boolean): PdfContent? {
        return getNamedObject(name)?.let {
            it.getNamedSize("page_size")?.let { size ->
                val pageIndex = it.getNamedInt("page_index")
                PdfContent(size, it.getNamedAsset("asset", isDownloaded), pageIndex)
            }
        }
    }

    /**
     * Size is required; the uri and the asset may be absent.
     */
    private fun JsonObject.getNamedWebContent(name: String, isDownloaded: Boolean): WebContent? {
        return getNamedObject(name)?.let {
            it.getNamedSize("size")?.let { size ->
                WebContent(size, it.getNamedString("uri"), it.getNamedAsset("asset", isDownloaded))
            }
        }
    }

    /**
     * Reads the keys "lat" and "long", the same keys the map writer uses for points.
     */
    private fun JsonObject.getNamedLatLng(name: String): MapPoint? {
        return getNamedObject(name)?.let {
            val latitude = it.getNamedDouble("lat")
            val longitude = it.getNamedDouble("long")
            MapPoint(latitude, longitude)
        }
    }

    /**
     * Null unless both center and span are present.
     */
    private fun JsonObject.getNamedMapRegion(name: String): MapRegion? {
        return getNamedObject(name)?.let {
            it.getNamedLatLng("center")?.let {center ->
                it.getNamedLatLng("span")?.let {span ->
                    MapRegion(center, span)
                }
            }
        }
    }

    /**
     * Requires a position. A missing title becomes the empty string.
     */
    private fun JsonElement.safeAsMapAnnotation(): MapAnnotation? {
        return safeAsJsonObject()?.let {
            it.getNamedLatLng("position")?.let {location ->
                MapAnnotation(location,
                    it.getNamedString("title") ?: "",
                    it.getNamedBoolean("title_auto_generated")
                )
            }
        }
    }

    /**
     * Never returns null: a missing array gives an empty list, and entries that cannot be read are
     * left out.
     */
    private fun JsonObject.getNamedMapAnnotations(name: String): List<MapAnnotation> {
        val annotations = ArrayList<MapAnnotation>()

        getNamedArray(name)?.let { array ->
            array.forEach { element ->
                element.safeAsMapAnnotation()?.let { annotation ->
                    annotations.add(annotation)
                }
            }
        }

        return annotations
    }

    /**
     * Matched without regard to case. "standard", and any unknown or missing value, becomes
     * NORMAL.
     */
    private fun JsonObject.getNamedMapType(name: String): MapType {
        return getNamedString(name)?.let { value ->
            when {
                value.equals("hybrid", ignoreCase = true) -> MapType.HYBRID
                value.equals("satellite", ignoreCase = true) -> MapType.SATELLITE
                else -> MapType.NORMAL
            }
        } ?: MapType.NORMAL
    }

    /**
     * Only size is required. Type, region, annotations and asset each fall back on their own.
     */
    private fun JsonObject.getNamedMapContent(name: String, isDownloaded: Boolean): MapContent? {
        return getNamedObject(name)?.let {
            it.getNamedSize("size")?.let { size ->
                MapContent(size,
                        it.getNamedMapType("type"),
                        it.getNamedMapRegion("region"),
                        it.getNamedMapAnnotations("annotations"),
                        it.getNamedAsset("asset", isDownloaded))
            }
        }
    }

    /**
     * Shared by "title" and "drawn" frames. The background color defaults to Color.WHITE.
     */
    private fun JsonObject.getNamedColorContent(name: String): ColorContent? {
        return getNamedObject(name)?.let {
            it.getNamedSize("size")?.let { size ->
                ColorContent(size, it.getNamedColor("backcolor", Color.WHITE))
            }
        }
    }
}
