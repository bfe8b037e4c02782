/*
 * Holds a video's width, height, duration and bitmap. Close recycles the bitmap once, and later
 * calls do nothing.
 */
package tv.dratenix.loilonote.util

import android.graphics.Bitmap
import java.io.Closeable

class VideoInfo(val width: Int, val height: Int, val durationUs: Long, val bitmap: Bitmap) : Closeable {
    private var isClosed = false

    override fun close() {
        if (isClosed)
            return
        isClosed = true
        bitmap.recycle()
    }
}
