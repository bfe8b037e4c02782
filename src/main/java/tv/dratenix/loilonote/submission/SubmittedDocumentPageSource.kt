/*
 * Supplies the image for one page of a submitted document as a lazily loaded, mipmapped source.
 * promiseGetImage first serves the nearest level held in imageCache. If nothing is shown yet, it
 * fetches a small preview. It then fetches the requested level, storing each result in the cache
 * and reporting it through onProgress. refresh empties that cache and notifies registered
 * observers. Thumbnails come from the app's user session, and without one the load fails with
 * SignedOutException.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.graphics.Color
import java.util.concurrent.atomic.AtomicBoolean
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubmittedDocumentTag
import tv.dratenix.loilonote.model.clip.MipmapCache
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.ConcurrentObservable
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

class SubmittedDocumentPageSource(
    val document: SubmittedDocumentTag,
    val pageIndex: Int
) : LazyLoadingImageSource {

    /**
     * Adds notifyContentUpdated, which calls onContentUpdated on each observer registered through
     * the base class.
     */
    private class Observable : ConcurrentObservable<LazyLoadingImageSource.Observer>() {
        fun notifyContentUpdated() {
            mObservers.forEach { it.onContentUpdated() }
        }
    }
    private val observable = Observable()
    
    internal val imageCache = MipmapCache()

    /**
     * Clearing before notifying means any observer that reloads in response finds no cached
     * levels.
     */
    fun refresh() {
        imageCache.clear()
        observable.notifyContentUpdated()
    }

    /**
     * Passes the document's direct thumbnail and annotation URLs along with the page and level;
     * throws SignedOutException when there is no user session or the session call yields null.
     */
    internal fun promiseResolveThumbnail(context: Context, requestLevel: MipmapLevel): Promise<BitmapAndOrientation?> =
            promiseWhen {
        getDrateNixApp(context).userSession?.promiseGetMutableDocumentThumbnailWithDirectUrls(
                document.id,
                pageIndex,
                requestLevel,
                document.directDocumentThumbnailUrls,
                document.directAnnotationThumbnailUrls) { }?.get(it) ?: throw SignedOutException()
    }

    override fun promiseGetImage(context: Context, requestLevel: MipmapLevel, currentLevel: MipmapLevel?,
                                 onProgress: (MipmapProgress) -> Unit): Promise<Unit> {
        // Snapshot of the cache state, passed along when storing loaded images.
        val currentTimestampMillis = imageCache.current

        return promiseWhen {
            // Starts true when the caller already shows some level, so a later fetch failure is
            // then ignored by the failed handler.
            val imageLoaded = AtomicBoolean(currentLevel != null)

            // An exact cached match at requestLevel ends the load here without any fetch.
            val cacheRestored = imageCache.restoreNearest(requestLevel, currentLevel)
            if (cacheRestored != null) {
                // Run callback if it will provide a better image.
                onProgress(MipmapProgress(cacheRestored.level, cacheRestored.image, false, it))
                imageLoaded.set(true)

                // If it provides an exact image, complete here.
                if (cacheRestored.level == requestLevel) return@promiseWhen deferSuccess(Unit)
            }

            promiseWhen {
                // If no image available yet, resolve 100px-equivalent first.
                if (!imageLoaded.get() && requestLevel.width > MipmapLevel.LEVEL_100.width) promiseResolveThumbnail(context,
                        MipmapLevel.LEVEL_100).succeeded {
                    defer {
                        // Stores with the cache snapshot taken before loading began, not a fresh
                        // one.
                        imageCache.store(MipmapLevel.LEVEL_100, it.value!!, currentTimestampMillis)
                        onProgress(MipmapProgress(MipmapLevel.LEVEL_100, it.value!!, false, it))
                        imageLoaded.set(true)
                    }
                }.get(it) else deferSuccess(Unit)

            }.then { res ->
                // Then resolve the requested level.
                promiseResolveThumbnail(context, requestLevel).succeeded {
                    defer {
                        // The requested level is fetched even after a preview, and it replaces the
                        // preview through onProgress.
                        imageCache.store(requestLevel, it.value!!, currentTimestampMillis)
                        onProgress(MipmapProgress(requestLevel, it.value!!, false, it))
                        imageLoaded.set(true)
                    }
                }.get(res)

            }.failed { res ->
                // If image is loaded previously, ignore this error.
                if (imageLoaded.get()) deferSuccess(Unit) else res.asDeferred()
            }.get(it)
        }
    }

    override val emptyBackgroundColor: Int get() = Color.TRANSPARENT

    override val hasImage: Boolean get() = true

    override fun registerObserver(observer: LazyLoadingImageSource.Observer) = observable.registerObserver(observer)

    override fun unregisterObserver(observer: LazyLoadingImageSource.Observer) = observable.unregisterObserver(observer)
}
