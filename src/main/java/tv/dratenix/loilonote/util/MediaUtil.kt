/*
 * Reads stream presence, video size, a frame and the duration from media through
 * MediaMetadataRetriever, given either a content Uri or a File. Each public method creates its own
 * retriever, points it at the source, delegates to a private extractor and releases the retriever
 * in finally, so no retriever outlives a call. File overloads open a FileInputStream and pass its
 * descriptor, keeping the stream open with use until the retriever is released.
 */
package tv.dratenix.loilonote.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import java.io.FileInputStream
import java.io.File
import java.io.IOException
import tv.dratenix.support.LoiLog

object MediaUtil {
    class StreamTypes (val hasVideo: Boolean, val hasAudio: Boolean)

    private fun getStreamTypes(retriever: MediaMetadataRetriever): StreamTypes {
        val hasVideo = retriever.extractMetadata(METADATA_KEY_HAS_VIDEO)
        val hasAudio = retriever.extractMetadata(METADATA_KEY_HAS_AUDIO)
        LoiLog.d("hasVideo=${hasVideo}, hasAudio=${hasAudio}")
        /**
         * A stream type counts as present whenever its metadata key returns any value, whatever
         * that value's text is.
         */
        return StreamTypes(hasVideo != null, hasAudio != null)
    }

    @Throws(IOException::class)
    fun getStreamTypes(context: Context, uri: Uri): StreamTypes {
        val retriever = MediaMetadataRetriever()
        try {
            // If setDataSource throws, the finally block still releases the retriever before the
            // exception reaches the caller.
            retriever.setDataSource(context, uri)
            return getStreamTypes(retriever)
        } finally {
            retriever.release()
        }
    }

    fun getStreamTypes(file: File): StreamTypes {
        FileInputStream(file).use {
            val retriever = MediaMetadataRetriever()
            try {
                // The descriptor stays valid only while use keeps the stream open, so the
                // retriever is released inside that block, before the stream closes.
                retriever.setDataSource(it.fd)
                return getStreamTypes(retriever)
            } finally {
                retriever.release()
            }
        }
    }

    /**
     * Takes the frame at time 0.
     */
    private fun extractVideoInfo(retriever: MediaMetadataRetriever): VideoInfo = extractVideoInfo(retriever, 0)

    private fun extractVideoInfo(retriever: MediaMetadataRetriever, time: Long): VideoInfo {
        // The duration metadata is in milliseconds; multiplying by 1000 gives microseconds, so
        // 2500 ms becomes 2500000.
        val duration = retriever.extractMetadata(METADATA_KEY_DURATION).toLong() * 1000
        val rotation = retriever.extractMetadata(METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
        // The bitmap from getFrameAtTime goes into the returned VideoInfo; if anything after this
        // line throws, the catch recycles it so it is not left behind.
        val frame = retriever.getFrameAtTime(time) ?: throw IllegalStateException("Unsupported format.")
        try {
            // Width and height fall back to the decoded frame's size when the metadata is missing.
            val width = retriever.extractMetadata(METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: frame.width
            val height = retriever.extractMetadata(METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: frame.height
            // Only quarter turns change orientation: a 1920x1080 video with rotation 90 is passed
            // with the numbers swapped, 1080 then 1920, while 0 and 180 keep the order.
            if (rotation == 90 || rotation == 270) {
                // Rotated video: swap width and height.
                LoiLog.d("video flip xy. rotation=${rotation}")
                return VideoInfo(height, width, duration, frame)
            }
            return VideoInfo(width, height, duration, frame)
        } catch (ex: Exception) {
            frame.recycle()
            throw ex
        }
    }

    @Throws(IOException::class)
    fun queryVideoInfo(context: Context, uri: Uri): VideoInfo = queryVideoInfo(context, uri, 0)

    @Throws(IOException::class)
    fun queryVideoInfo(file: File): VideoInfo {
        FileInputStream(file).use {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(it.fd)
                return extractVideoInfo(retriever)
            } finally {
                retriever.release()
            }
        }
    }

    @Throws(IOException::class)
    fun queryVideoInfo(context: Context, uri: Uri, time: Long): VideoInfo {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // time is handed to getFrameAtTime, which takes microseconds.
            return extractVideoInfo(retriever, time)
        } finally {
            retriever.release()
        }
    }

    fun queryVideoInfo(file: File, time: Long): VideoInfo {
        FileInputStream(file).use {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(it.fd)
                return extractVideoInfo(retriever, time)
            } finally {
                retriever.release()
            }
        }
    }

    private fun queryDurationUs(retriever: MediaMetadataRetriever): Long {
        return retriever.extractMetadata(METADATA_KEY_DURATION).toLong() * 1000
    }

    fun queryDurationUs(context: Context, uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            return queryDurationUs(retriever)
        } finally {
            retriever.release()
        }
    }

    @Throws(IOException::class)
    fun queryDurationUs(file: File): Long {
        FileInputStream(file).use {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(it.fd)
                return queryDurationUs(retriever)
            } finally {
                retriever.release()
            }
        }
    }
}
