/*
 * Maps supported image, video, audio and PDF formats to MimeTypeInfo records, and answers
 * file-type questions from either a file extension or a MIME type. The init block registers each
 * constant in its category's extension map and in a shared MIME-type map and extension set, and
 * every lookup reads only those collections. Image and PDF types are decided from the lookup
 * alone. Video and audio types are confirmed by probing the media's streams through MediaUtil,
 * because some extensions belong to both categories.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.net.Uri
import tv.dratenix.loilonote.util.MediaUtil
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.TreeMap

object SupportedMediaTypes {
    val IMAGE_JPEG = MimeTypeInfo.Builder("image/jpeg", ".jpg")
            .addExtensions(".jpeg", ".jpe")
            .build()
    val IMAGE_PNG = MimeTypeInfo("image/png", ".png")
    val IMAGE_BMP = MimeTypeInfo.Builder("image/x-ms-bmp", ".bmp")
            .addMimeTypes("image/bmp")
            .build()
    val IMAGE_GIF = MimeTypeInfo("image/gif", ".gif")
    val IMAGE_WEBP = MimeTypeInfo("image/webp", ".webp")
    val VIDEO_MP4 = MimeTypeInfo("video/mp4", ".mp4")
    val VIDEO_M4V = MimeTypeInfo.Builder("video/x-m4v", ".m4v")
            .addMimeTypes("video/m4v")
            .build()
    val VIDEO_3GPP = MimeTypeInfo.Builder("video/3gpp", ".3gp")
            .addExtensions(".3gpp")
            .build()
    val VIDEO_3GPP2 = MimeTypeInfo.Builder("video/3gpp2", ".3g2")
            .addExtensions(".3gpp2")
            .build()
    val VIDEO_MKV = MimeTypeInfo("video/x-matroska", ".mkv")
    val VIDEO_MOV = MimeTypeInfo.Builder("video/quicktime", ".mov")
            .addExtensions(".qt")
            .build()
    val AUDIO_M4A = MimeTypeInfo.Builder("audio/x-m4a", ".m4a")
            .addMimeTypes("audio/m4a")
            .addMimeTypes("audio/mp4")
            .addExtensions(".mp4")
            .build()
    val AUDIO_AAC = MimeTypeInfo.Builder("audio/aac", ".aac")
            .addMimeTypes("audio/x-aac")
            .addMimeTypes("audio/aac-adts")
            .addMimeTypes("audio/vnd.dlna.adts")
            .addExtensions(".adts")
            .build()
    val AUDIO_MP3 = MimeTypeInfo.Builder("audio/mp3", ".mp3")
            .addMimeTypes("audio/mpeg")
            .addExtensions(".mpga")
            .build()
    val AUDIO_3GPP = MimeTypeInfo.Builder("audio/3gpp", ".3gp")
            .addExtensions(".3gpp")
            .build()
    val AUDIO_WAV = MimeTypeInfo.Builder("audio/wav", ".wav")
            .addMimeTypes("audio/x-wav")
            .build()
    val AUDIO_OGG = MimeTypeInfo("audio/ogg", ".ogg")
    val APPLICATION_PDF = MimeTypeInfo("application/pdf", ".pdf")
    /**
     * The setter is private, so only this object can reassign these extensions.
     */
    var LOILONOTE_NOTE_EXTENSION = ".lnnote"
        private set
    var LOILONOTE_FRAGMENT_EXTENSION = ".lnfragment"
        private set
    var LOILONOTE_STROKE_EXTENSION = ".lnstroke"
        private set
    /**
     * Takes the stroke extension's value when this property is initialized, so a later
     * reassignment of that property does not change this array.
     */
    val LOILONOTE_STROKE_EXTENSIONS = arrayOf<String>(LOILONOTE_STROKE_EXTENSION, ".instroke")

    /**
     * Holds both primary and variant extensions, each with its leading dot; a HashSet is
     * case-sensitive, unlike the TreeMaps below.
     */
    private val SUPPORTED_EXTENSIONS = HashSet<String>()
    /**
     * Case-insensitive keys let "IMAGE/JPEG" find the same entry as "image/jpeg"; both primary and
     * variant MIME types map to one shared record.
     */
    private val MIME_TYPE_TO_MIME_TYPE_INFO_MAP = TreeMap<String, MimeTypeInfo>(String.CASE_INSENSITIVE_ORDER)
    private val IMAGE_EXTENSION_TO_MIME_TYPE_INFO_MAP = TreeMap<String, MimeTypeInfo>(String.CASE_INSENSITIVE_ORDER)
    private val VIDEO_EXTENSION_TO_MIME_TYPE_INFO_MAP = TreeMap<String, MimeTypeInfo>(String.CASE_INSENSITIVE_ORDER)
    private val AUDIO_EXTENSION_TO_MIME_TYPE_INFO_MAP = TreeMap<String, MimeTypeInfo>(String.CASE_INSENSITIVE_ORDER)
    private val PDF_EXTENSION_TO_MIME_TYPE_INFO_MAP = TreeMap<String, MimeTypeInfo>(String.CASE_INSENSITIVE_ORDER)

    /**
     * Must stay below the map declarations, because object initializers run in source order and
     * the maps would not yet exist here. Duplicates across categories are intended: ".3gp" is in
     * both the video and audio maps, and ".mp4" is in the video map and, as an M4A variant, in the
     * audio map.
     */
    init {
        addToPdfExtensionMap(APPLICATION_PDF)
        addToImageExtensionMap(IMAGE_JPEG)
        addToImageExtensionMap(IMAGE_PNG)
        addToImageExtensionMap(IMAGE_BMP)
        addToImageExtensionMap(IMAGE_GIF)
        addToImageExtensionMap(IMAGE_WEBP)
        addToVideoExtensionMap(VIDEO_MP4)
        addToVideoExtensionMap(VIDEO_M4V)
        addToVideoExtensionMap(VIDEO_3GPP)
        addToVideoExtensionMap(VIDEO_3GPP2)
        addToVideoExtensionMap(VIDEO_MKV)
        addToVideoExtensionMap(VIDEO_MOV)
        addToAudioExtensionMap(AUDIO_M4A)
        addToAudioExtensionMap(AUDIO_AAC)
        addToAudioExtensionMap(AUDIO_MP3)
        addToAudioExtensionMap(AUDIO_3GPP)
        addToAudioExtensionMap(AUDIO_WAV)
        addToAudioExtensionMap(AUDIO_OGG)
        LOILONOTE_NOTE_EXTENSION = ".lnnote"
        LOILONOTE_FRAGMENT_EXTENSION = ".lnfragment"
        LOILONOTE_STROKE_EXTENSION = ".lnstroke"
    }

    /**
     * A key registered again overwrites the earlier record; the extension set simply ignores
     * repeats.
     */
    private fun addToMimeTypeMap(mimeTypeInfo: MimeTypeInfo) {
        MIME_TYPE_TO_MIME_TYPE_INFO_MAP[mimeTypeInfo.mimeType] = mimeTypeInfo
        for (s in mimeTypeInfo.mimeTypeVariations) {
            MIME_TYPE_TO_MIME_TYPE_INFO_MAP[s] = mimeTypeInfo
        }
        SUPPORTED_EXTENSIONS.add(mimeTypeInfo.extension)
        for (s in mimeTypeInfo.extensionVariations) {
            SUPPORTED_EXTENSIONS.add(s)
        }
    }

    /**
     * Registers the primary and variant extensions so either resolves to the same record. The
     * three functions below follow the same pattern for their own category maps.
     */
    private fun addToImageExtensionMap(mimeTypeInfo: MimeTypeInfo) {
        IMAGE_EXTENSION_TO_MIME_TYPE_INFO_MAP[mimeTypeInfo.extension] = mimeTypeInfo
        for (s in mimeTypeInfo.extensionVariations) {
            IMAGE_EXTENSION_TO_MIME_TYPE_INFO_MAP[s] = mimeTypeInfo
        }
        addToMimeTypeMap(mimeTypeInfo)
    }

    private fun addToVideoExtensionMap(mimeTypeInfo: MimeTypeInfo) {
        VIDEO_EXTENSION_TO_MIME_TYPE_INFO_MAP[mimeTypeInfo.extension] = mimeTypeInfo
        for (s in mimeTypeInfo.extensionVariations) {
            VIDEO_EXTENSION_TO_MIME_TYPE_INFO_MAP[s] = mimeTypeInfo
        }
        addToMimeTypeMap(mimeTypeInfo)
    }

    private fun addToAudioExtensionMap(mimeTypeInfo: MimeTypeInfo) {
        AUDIO_EXTENSION_TO_MIME_TYPE_INFO_MAP[mimeTypeInfo.extension] = mimeTypeInfo
        for (s in mimeTypeInfo.extensionVariations) {
            AUDIO_EXTENSION_TO_MIME_TYPE_INFO_MAP[s] = mimeTypeInfo
        }
        addToMimeTypeMap(mimeTypeInfo)
    }

    private fun addToPdfExtensionMap(mimeTypeInfo: MimeTypeInfo) {
        PDF_EXTENSION_TO_MIME_TYPE_INFO_MAP[mimeTypeInfo.extension] = mimeTypeInfo
        for (s in mimeTypeInfo.extensionVariations) {
            PDF_EXTENSION_TO_MIME_TYPE_INFO_MAP[s] = mimeTypeInfo
        }
        addToMimeTypeMap(mimeTypeInfo)
    }

    /**
     * Returns the live, case-insensitively sorted key view, including variant types such as
     * "audio/mpeg".
     */
    val SUPPORTED_MIME_TYPES: Collection<String>
        get() = MIME_TYPE_TO_MIME_TYPE_INFO_MAP.keys

    /**
     * Resolves variants to the primary extension, for example "audio/mpeg" to ".mp3". An
     * unregistered type throws IllegalArgumentException with the type as its message.
     */
    fun getDefaultExtension(mimeType: String): String {
        val mimeTypeInfo = MIME_TYPE_TO_MIME_TYPE_INFO_MAP[mimeType] ?: throw IllegalArgumentException(mimeType)

        return mimeTypeInfo.extension
    }

    /**
     * True only for the JPEG family: ".jpe" returns true, ".png" returns false, and an unknown or
     * non-image extension also returns false.
     */
    fun notHaveAlpha(extension: String): Boolean {
        val info = IMAGE_EXTENSION_TO_MIME_TYPE_INFO_MAP[extension]
        if (info == null) {
            return false
        }

        return info.mimeType == IMAGE_JPEG.mimeType
    }

    /**
     * The extension must include its dot, because "jpg" matches nothing. Lowercasing is needed
     * because the set is case-sensitive.
     */
    fun canMakeClip(extension: String): Boolean {
        val lowerExtension = extension.lowercase(Locale.getDefault())

        return SUPPORTED_EXTENSIONS.contains(lowerExtension)
    }

    /**
     * Images and PDFs are decided by extension alone. For example, ".mp4" is in both the video and
     * audio maps, so the probe decides: a video stream wins over an audio stream, and a file with
     * neither stream is UNKNOWN.
     */
    fun getClipType(file: File, extension: String): Clip.Type {
        val lowerExtension = extension.lowercase(Locale.getDefault())
        if (IMAGE_EXTENSION_TO_MIME_TYPE_INFO_MAP.containsKey(lowerExtension)) {
            return Clip.Type.PICTURE
        }
        if (PDF_EXTENSION_TO_MIME_TYPE_INFO_MAP.containsKey(lowerExtension)) {
            return Clip.Type.PDF
        }
        val isVideo = VIDEO_EXTENSION_TO_MIME_TYPE_INFO_MAP.containsKey(lowerExtension)
        val isAudio = AUDIO_EXTENSION_TO_MIME_TYPE_INFO_MAP.containsKey(lowerExtension)
        if (isVideo || isAudio) {
            val streamTypes = MediaUtil.getStreamTypes(file)
            if (streamTypes.hasVideo) {
                return Clip.Type.VIDEO
            }
            if (streamTypes.hasAudio) {
                return Clip.Type.AUDIO
            }
        }
        return Clip.Type.UNKNOWN
    }

    @Throws(IOException::class)
    fun getClipType(context: Context, uri: Uri, mimeType: String): Clip.Type {
        val mimeTypeInfo = MIME_TYPE_TO_MIME_TYPE_INFO_MAP[mimeType]
            ?: return Clip.Type.UNKNOWN
        // Categorizes by the record's primary extension. For example, "audio/mp4" resolves to
        // ".m4a", which is in the audio map only. "audio/3gpp" resolves to ".3gp", which is also a
        // video key, so the stream probe still picks VIDEO if a video stream exists.
        if (IMAGE_EXTENSION_TO_MIME_TYPE_INFO_MAP.containsKey(mimeTypeInfo.extension)) {
            return Clip.Type.PICTURE
        }
        if (PDF_EXTENSION_TO_MIME_TYPE_INFO_MAP.containsKey(mimeTypeInfo.extension)) {
            return Clip.Type.PDF
        }
        val isVideo = VIDEO_EXTENSION_TO_MIME_TYPE_INFO_MAP.containsKey(mimeTypeInfo.extension)
        val isAudio = AUDIO_EXTENSION_TO_MIME_TYPE_INFO_MAP.containsKey(mimeTypeInfo.extension)
        if (isVideo || isAudio) {
            val streamTypes = MediaUtil.getStreamTypes(context, uri)
            if (streamTypes.hasVideo) {
                return Clip.Type.VIDEO
            }
            if (streamTypes.hasAudio) {
                return Clip.Type.AUDIO
            }
        }
        return Clip.Type.UNKNOWN
    }
}
