/*
 * Represents a stored document snapshot as a timeline document. Its page image is fetched as a
 * thumbnail through the signed-in user session and kept in a mipmap cache owned by each instance.
 * promiseGetImage first shows the nearest cached level, then, when nothing is on screen yet, loads
 * a small preview before the requested level, reporting each image through onProgress. The cache
 * and the hasImage flag are shared across these steps, and the flag decides whether a later
 * failure is swallowed. Parcelling writes and reads the four constructor values in the same order.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicBoolean
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.clip.MipmapCache
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

class TimelineSubmissionDocument (
    val id: Long,
    val extension: String,
    override val pageCount: Int,
    val snapshotId: Long
): TimelineDocument, Parcelable {
    @Suppress("unused")
    constructor():this(0,"",0,0)

    /**
     * The cache is not written to the parcel, so a recreated instance starts with nothing cached.
     */
    private val imageCache = MipmapCache()

    override val hasImage = true

    /**
     * Registration is ignored, so images reach the caller only through promiseGetImage's
     * onProgress callback.
     */
    override fun registerObserver(observer: LazyLoadingImageSource.Observer) {}

    override fun unregisterObserver(observer: LazyLoadingImageSource.Observer) {}

    override val emptyBackgroundColor: Int
        get() = Color.TRANSPARENT

    /**
     * Fetches the thumbnail of page index 0 of this snapshot at the given level, and throws
     * SignedOutException inside promiseWhen when there is no user session.
     */
    private fun promiseResolveThumbnail(
        context: Context,
        requestLevel: MipmapLevel
    ): Promise<BitmapAndOrientation?> = promiseWhen { cancelState ->
        when (val userSession = context.drateNixApp.userSession) {
            null -> throw SignedOutException()
            else -> userSession.promiseGetDocumentSnapshotThumbnail(
                id,
                0,
                requestLevel,
                {},
                snapshotId
            ).get(cancelState)
        }
    }

    override fun promiseGetImage(
        context: Context,
        requestLevel: MipmapLevel,
        currentLevel: MipmapLevel?,
        onProgress: (MipmapProgress) -> Unit
    ) = promiseWhen { cancelState ->
        val hasImage = AtomicBoolean(currentLevel != null)

        // A cached image is reported at once, and if its level equals the requested one the fetch
        // steps are skipped.
        imageCache.restoreNearest(requestLevel, currentLevel)?.also { cache ->
            onProgress(MipmapProgress(cache.level, cache.image, false, cancelState))
            hasImage.set(true)
        }?.takeIf { cache ->
            cache.level == requestLevel
        }?.let {
            deferSuccess(Unit)
        } ?: promiseWhen {
            // Show a small preview first while nothing is displayed yet
            if (!hasImage.get() && requestLevel.width > MipmapLevel.LEVEL_200.width) {
                // Captured before the fetch starts and passed to store with the new image.
                val current = imageCache.current
                promiseResolveThumbnail(context, MipmapLevel.LEVEL_200).succeeded {
                    defer {
                        imageCache.store(MipmapLevel.LEVEL_200, it.value!!, current)
                        onProgress(MipmapProgress(MipmapLevel.LEVEL_200, it.value!!, false, it))
                        hasImage.set(true)
                    }
                }.get(it)
            } else {
                deferSuccess(Unit)
            }
        }.then {
            val current = imageCache.current
            promiseResolveThumbnail(context, requestLevel).succeeded {
                defer {
                    imageCache.store(requestLevel, it.value!!, current)
                    onProgress(MipmapProgress(requestLevel, it.value!!, false, it))
                    hasImage.set(true)
                }
            }.get(it)
        }.failed {
            // Failure is ignored when some image has already been shown
            when (hasImage.get()) {
                true -> deferSuccess(Unit)
                else -> it.asDeferred()
            }
        }.get(cancelState)
    }

    override fun describeContents() = 0

    /**
     * The write order must match the read order in createFromParcel: id, extension, pageCount,
     * snapshotId.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(extension)
        dest?.writeInt(pageCount)
        dest?.writeLong(snapshotId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimelineSubmissionDocument> {
            // A null parcel yields zero ids, an empty extension and zero pages.
            override fun createFromParcel(source: Parcel?) = TimelineSubmissionDocument(
                id = source?.readLong() ?: 0,
                extension = source?.readString() ?: "",
                pageCount = source?.readInt() ?: 0,
                snapshotId = source?.readLong() ?: 0
            )

            override fun newArray(size: Int) = arrayOfNulls<TimelineSubmissionDocument>(size)
        }
    }
}
