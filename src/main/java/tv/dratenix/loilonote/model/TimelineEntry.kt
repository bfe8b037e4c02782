/*
 * Represents one timeline item as a parcelable image source whose image is the document's
 * thumbnail, fetched through the signed-in user session. promiseGetImage first reports the nearest
 * cached mipmap, may then fetch a LEVEL_200 preview, and finally fetches the requested level. Each
 * fetched result is stored in this entry's MipmapCache and reported through onProgress. The chain
 * fails only if no image was ever shown.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.clip.MipmapCache
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.DateFormatter
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

class TimelineEntry : LazyLoadingImageSource, Parcelable {
    val timestamp : Date?
    val documentId : Long
    val from : UserTag
    val to : List<UserTag>
    val pageCount : Int
    /**
     * This is the only mutable field, so the read state can change after construction; it is
     * parceled as a single byte.
     */
    var isRead : Boolean

    constructor(timestamp : Date?,
                documentId : Long,
                pageCount : Int,
                from : UserTag,
                to : List<UserTag>,
                isRead : Boolean
    ) {
        this.timestamp = timestamp
        this.documentId = documentId
        this.pageCount = pageCount
        this.from = from
        this.to = to
        this.isRead = isRead
    }

    override val emptyBackgroundColor: Int get() {
        return 0x00000000
    }

    /**
     * Holds the thumbnails fetched by promiseGetImage, keyed by mipmap level. It lives as long as
     * the entry, so a later request can start from the nearest stored level.
     */
    private val imageCache : MipmapCache = MipmapCache()
    override fun registerObserver(observer: LazyLoadingImageSource.Observer) {
    }

    override fun unregisterObserver(observer: LazyLoadingImageSource.Observer) {
    }

    override val hasImage: Boolean get() {
        return true
    }

    /**
     * Fails with SignedOutException when the app has no user session. Otherwise it asks the
     * session for this document's thumbnail at requestLevel, passing 0 and a progress callback
     * that does nothing.
     */
    private fun promiseResolveThumbnail(context: Context, requestLevel: MipmapLevel): Promise<BitmapAndOrientation?> =
            promiseWhen {
                val userSession =
                    context.getDrateNixApp().userSession ?: throw SignedOutException()
                userSession.promiseGetDocumentThumbnail(documentId, 0, requestLevel, {}).get(it)
            }

    override fun promiseGetImage(context: Context, requestLevel: MipmapLevel, currentLevel: MipmapLevel?, onProgress: (MipmapProgress) -> Unit): Promise<Unit> {
        // hasImage starts true when the caller passes a currentLevel, since something is already
        // shown. It is an AtomicBoolean so that every nested callback can set the same flag.
        return promiseWhen { whenParams ->
            val hasImage = AtomicBoolean(currentLevel != null)
            imageCache.restoreNearest(requestLevel, currentLevel)?.also {
                onProgress(MipmapProgress(it.level, it.image, false, whenParams))
                hasImage.set(true)
                // An exact cache hit ends the chain here with no session fetch. A different nearby
                // level is only shown as a placeholder.
                if (it.level == requestLevel) {
                    return@promiseWhen deferSuccess(Unit)
                }
            }

            // 要求サイズが大きい場合は、先に小さいサムネイルを取得して表示する
            promiseWhen { innerParams ->
                if (!hasImage.get() && requestLevel.width > MipmapLevel.LEVEL_200.width) {
                    // This step is skipped when anything is already shown or when the request is
                    // no wider than LEVEL_200. For example, with currentLevel null, an empty cache
                    // and a larger request, the code makes two fetches.
                    val current = imageCache.current
                    promiseResolveThumbnail(context, MipmapLevel.LEVEL_200).succeeded {
                        defer {
                            imageCache.store(MipmapLevel.LEVEL_200, it.value!!, current)
                            onProgress(MipmapProgress(MipmapLevel.LEVEL_200, it.value!!, false, it))
                            hasImage.set(true)
                        }
                    } .get(innerParams)
                } else {
                    deferSuccess(Unit)
                }
            }.then<Unit> { thenParams ->
                val current = imageCache.current
                promiseResolveThumbnail(context, requestLevel).succeeded {
                    defer {
                        imageCache.store(requestLevel, it.value!!, current)
                        onProgress(MipmapProgress(requestLevel, it.value!!, false, it))
                        hasImage.set(true)
                    }
                } .get(thenParams)
            }.failed {
                // A failure is absorbed once any level was shown. If the LEVEL_200 preview arrived
                // but the full fetch failed, the caller still gets success; otherwise the failure
                // is passed on.
                if (hasImage.get()) {
                    deferSuccess(Unit)
                } else {
                    it.asDeferred()
                }
            } .get(whenParams)
        }
    }

    /**
     * ドキュメント ID と送信者だけを持つ DocumentSource を返す。
     */
    fun toDocumentSource(): DocumentSource = SimpleDocumentSource(documentId, from)

    /**
     * The field order here must match createFromParcel. A null dest writes nothing, and isRead is
     * written as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(DateFormatter.dateTimeToStringISO8601(timestamp))
        dest?.writeLong(documentId)
        dest?.writeInt(pageCount)
        dest?.writeParcelable(from, 0)
        dest?.writeTypedList(to)
        dest?.writeByte(if (isRead) { 1 } else { 0 })
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimelineEntry> {
            // Reads fields in writeToParcel's order. With a null source, the numbers become 0,
            // from becomes UserTag(), to becomes an empty list and isRead becomes false.
            override fun createFromParcel(source: Parcel?): TimelineEntry? = TimelineEntry(
                timestamp = DateFormatter.dateTimeFromStringISO8601(source?.readString()),
                documentId = source?.readLong() ?: 0,
                pageCount = source?.readInt() ?: 0,
                from = source?.readParcelable(UserTag::class.java.classLoader) ?: UserTag(),
                to = ArrayList<UserTag>().also {
                    source?.readTypedList(it, UserTag.CREATOR)
                },
                isRead = (source?.readByte() ?: 0) != 0.toByte()
            )

            override fun newArray(size: Int): Array<TimelineEntry?> {
                return Array(size, { null })
            }
        }
    }
}
