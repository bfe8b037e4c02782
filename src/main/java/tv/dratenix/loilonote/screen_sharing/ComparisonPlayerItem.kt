/*
 * Represents one document in a comparison viewer, tracking its current page and the furthest page
 * reached, and handing out per-page image sources kept in a small LRU cache. Each
 * ComparisonImageSource answers image requests by first reusing a cached mipmap level, then, if
 * nothing is shown yet, fetching a small thumbnail, then fetching the requested level, and
 * reporting each image through onProgress. The author's user tag is loaded asynchronously:
 * loadAuthor starts the request and unloadAuthor cancels it, with onAuthorLoaded fired on the UI
 * thread. The item can be written to and restored from a Parcel.
 */
package tv.dratenix.loilonote.screen_sharing

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicBoolean
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.MipmapCache
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.ConcurrentObservable
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

class ComparisonPlayerItem(val documentId: Long, pageIndex: Int, val authorId: Long, var order: Int):
        ComparisonDocumentPager.Source,
        Parcelable {

    /**
     * Starts at the constructor's page index and grows only through setPageIndex; a restored
     * parcel overwrites it after construction.
     */
    override var maxPageIndex: Int
        private set
    override val pageIndex: Int
        get() = currentPage
    private var currentPage: Int

    override var onRefreshPage: ((index: Int) -> Unit)? = null
    override var onChangePage: (() -> Unit)? = null

    var missing = false
    /**
     * Non-null while an author request is in flight, which lets loadAuthor ignore repeated calls.
     */
    private var loadingToken: Canceller? = null
    var author: UserTag? = null
        private set

    /**
     * Dropping the cached source makes the next getPageAt build a new one with an empty image
     * cache.
     */
    fun refreshPageAt(index: Int) {
        pageCache.remove(index)
        onRefreshPage?.invoke(index)
    }

    /**
     * A cache hit returns the same instance, so observers already registered on it keep getting
     * updates. A miss creates and caches a new source.
     */
    override fun getPageAt(index: Int): LazyLoadingImageSource? {
        pageCache.get(index)?.let {
            LoiLog.d("Use Cache")
            return it
        }
        return ComparisonImageSource(documentId, index).apply { pageCache.put(index, this) }
    }

    /**
     * Holds at most three sources, so caching a fourth page evicts the least recently used one.
     */
    private val pageCache = android.support.v4.util.LruCache<Int, ComparisonImageSource>(3)

    init {
        maxPageIndex = pageIndex
        currentPage = pageIndex
    }

    /**
     * Listeners fire only on a real change. For example, with page 0 and max 0, setting 4 gives
     * max 4, and then setting 2 leaves max at 4.
     */
    fun setPageIndex(value: Int) {
        if (currentPage == value) {
            return
        }
        currentPage = value
        maxPageIndex = maxOf(maxPageIndex, value)
        onChangePage?.invoke()
    }

    class ComparisonImageSource(val documentId: Long, val pageIndex: Int): LazyLoadingImageSource {

        private val observable = Observable()
        internal val imageCache = MipmapCache()

        /**
         * Clears all stored levels and notifies observers, so the next promiseGetImage finds
         * nothing cached and fetches again.
         */
        fun refresh() {
            imageCache.clear()
            observable.notifyContentUpdated()
        }

        /**
         * Without a user session this throws SignedOutException inside the promise, so the failure
         * reaches the caller's chain rather than escaping synchronously.
         */
        internal fun promiseResolveThumbnail(context: Context, requestLevel: MipmapLevel) = promiseWhen {
            val userSession = context.drateNixApp.userSession ?: throw SignedOutException()
            userSession.promiseGetMutableDocumentThumbnail(documentId, pageIndex, requestLevel) {
            }.get(it)
        }


        override fun registerObserver(observer: LazyLoadingImageSource.Observer) {
            observable.registerObserver(observer)
        }

        override fun unregisterObserver(observer: LazyLoadingImageSource.Observer) {
            observable.unregisterObserver(observer)
        }

        override fun promiseGetImage(context: Context, requestLevel: MipmapLevel, currentLevel: MipmapLevel?, onProgress: (MipmapProgress) -> Unit): Promise<Unit> {
            // Read once, before any fetch starts, and passed unchanged to both store calls below.
            val current = this.imageCache.current
            return promiseWhen {
                // Records whether any image has been shown. It starts true when the caller already
                // displays some level.
                val ab = AtomicBoolean(currentLevel != null)
                // A cached level near the request is reported at once, and an exact match ends the
                // request with no fetch.
                imageCache.restoreNearest(requestLevel, currentLevel)?.let { entry ->
                    onProgress(MipmapProgress(entry.level, entry.image, false, it))
                    ab.set(true)
                    if (entry.level == requestLevel) {
                        return@promiseWhen deferSuccess(Unit)
                    }
                }
                // Without any image yet, show a small thumbnail before the requested level
                promiseWhen {
                    // The thumbnail step runs only when nothing is shown yet and the request is
                    // wider than LEVEL_100. A request for LEVEL_100 itself goes straight to the
                    // direct fetch.
                    if (!ab.get() && requestLevel.width > MipmapLevel.LEVEL_100.width) {
                        promiseResolveThumbnail(context, MipmapLevel.LEVEL_100)
                                .succeeded {
                                    defer {
                                        imageCache.store(MipmapLevel.LEVEL_100, it.value as BitmapAndOrientation, current)
                                        onProgress(MipmapProgress(MipmapLevel.LEVEL_100, it.value as BitmapAndOrientation, false, it))
                                        ab.set(true)
                                    }
                                }
                                .get(it)
                    }
                    else {
                        deferSuccess(Unit)
                    }
                }.then {
                    // Runs after the thumbnail step, whether or not that step fetched anything.
                    promiseResolveThumbnail(context, requestLevel)
                            .succeeded {
                                defer {
                                    imageCache.store(requestLevel, it.value as BitmapAndOrientation, current)
                                    onProgress(MipmapProgress(requestLevel, it.value as BitmapAndOrientation, false, it))
                                    ab.set(true)
                                }
                            }
                            .get(it)
                }
                        .failed {
                            // If a thumbnail or cached image was already shown, a failed fetch
                            // resolves as success. Otherwise the failure propagates to the caller.
                            if (ab.get()) {
                                deferSuccess(Unit)
                            }
                            else {
                                it.asDeferred()
                            }
                        }
                        .get(it)
            }
        }

        override val hasImage: Boolean
            get() = true
        override val emptyBackgroundColor: Int
            get() = Color.TRANSPARENT


        /**
         * Forwards a content-updated event to every registered observer.
         */
        private class Observable : ConcurrentObservable<LazyLoadingImageSource.Observer>() {
            fun notifyContentUpdated() {
                for (observer in mObservers) {
                    observer.onContentUpdated()
                }
            }
        }
    }

    /**
     * Returns early while a request is in flight or once an author is set. An authorId of 0 sets
     * an empty UserTag synchronously without firing onAuthorLoaded.
     */
    fun loadAuthor(context: Context) {
        if (loadingToken != null || author != null) {
            return
        }
        if (authorId == 0L) {
            author = UserTag()
            return
        }
        // With no session nothing is recorded, so a later call can try again.
        val userSession = context.drateNixApp.userSession ?: return
        loadingToken = userSession.promiseRetrieveUser(authorId)
                .finish {
                    // Results are applied on the UI thread. A cancelled result is dropped so it
                    // cannot overwrite state after unloadAuthor.
                    runOnUi {
                        val result = it.asResult()
                        if (result.cancelToken.isCanceled) return@runOnUi
                        // A failed lookup still sets an empty UserTag, which stops later
                        // loadAuthor calls from retrying.
                        if (result.exception != null) {
                            loadingToken = null
                            author = UserTag()
                            onAuthorLoaded?.invoke()
                        } else {
                            loadingToken = null
                            author = result.value
                            onAuthorLoaded?.invoke()
                        }
                    }
                }
                .submitOn(AUTHOR_RETRIEVER)
    }


    /**
     * Cancels any pending request. The author is cleared only when its id is 0, so a loaded author
     * with a nonzero id is kept and not fetched again.
     */
    fun unloadAuthor() {
        loadingToken?.cancel()
        loadingToken = null
        if (author?.id == 0L) {
            author = null
        }
    }


    var onAuthorLoaded: (() -> Unit)? = null

    /**
     * The write order must match the read order in createFromParcel: documentId, pageIndex,
     * authorId, order, maxPageIndex, author.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(documentId)
        dest?.writeInt(pageIndex)
        dest?.writeLong(authorId)
        dest?.writeInt(order)
        dest?.writeInt(maxPageIndex)
        dest?.writeParcelable(author, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComparisonPlayerItem> {
            // A null parcel yields null instead of an item.
            override fun createFromParcel(source: Parcel?): ComparisonPlayerItem? {
                if (source != null) {
                    val documentId = source.readLong()
                    val pageIndex = source.readInt()
                    val authorId = source.readLong()
                    val order = source.readInt()
                    // Read here but assigned after construction, because the constructor resets
                    // maxPageIndex to the page index.
                    val maxPage = source.readInt()
                    // A parcel without an author yields an item whose author is left unset.
                    source.readParcelable<UserTag>(UserTag::class.java.classLoader).let {user ->
                        return ComparisonPlayerItem(documentId, pageIndex, authorId, order).apply {
                            author = user
                            maxPageIndex = maxPage
                        }
                    }
                }
                return null
            }

            override fun newArray(size: Int): Array<ComparisonPlayerItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Shared by every item to run author lookups.
         */
        private val AUTHOR_RETRIEVER = Scheduler(8)

    }
}
