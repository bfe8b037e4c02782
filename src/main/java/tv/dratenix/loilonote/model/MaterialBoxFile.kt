/*
 * Represents one material-box file that comes either from a remote asset (when assetProxy is set)
 * or from a stored document (found by id), and supplies its display text, thumbnails and clips.
 * promiseGetImage first reports the nearest cached mipmap level or a placeholder drawable. It may
 * then fetch a LEVEL_100 preview, and finally fetches the requested level, storing each result in
 * imageCache and reporting it through onProgress. Thumbnails and clips both go through the app's
 * userSession, and a missing session turns into SignedOutException. writeToParcel and CREATOR
 * handle the fields in the same order, so a change to one must be matched in the other.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.model.clip.AssetClips
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.model.clip.MipmapCache
import tv.dratenix.loilonote.model.clip.ParcelableClipStore
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.loilonote.util.readDate
import tv.dratenix.loilonote.util.writeDate
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.DateFormatter
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

class MaterialBoxFile(var name: String,
                      override val id: Long,
                      val extension: String,
                      val publisher: UserTag,
                      val timestamp: Date?,
                      val assetProxy: String?,
                      internal val imageCache: MipmapCache = MipmapCache()) : MaterialBoxItem, DocumentSource {

    /**
     * A document-backed file (no assetProxy) can always make clips; the fragment extension only
     * logs a warning and still yields true. Asset-backed files defer to SupportedMediaTypes for
     * their extension.
     */
    val canMakeClip: Boolean
        get() = if (assetProxy == null) {
            if (extension.lowercase() == SupportedMediaTypes.LOILONOTE_FRAGMENT_EXTENSION)
                LoiLog.w("Unexpected document extension. (" + extension + ")")
            true
        } else SupportedMediaTypes.canMakeClip(extension)

    override val key: String
        get() = "files/" + id

    /**
     * Fragment files show the bare name; any other extension is appended directly, with no
     * separator added here.
     */
    override val displayName: String
        get() = if (extension.lowercase() == SupportedMediaTypes.LOILONOTE_FRAGMENT_EXTENSION)
            name
        else
            name + extension

    override val emptyBackgroundColor: Int
        get() = Color.WHITE

    override val hasImage: Boolean
        get() = true

    override fun getCaption(context: Context): String? {
        // A file without a timestamp has no caption.
        val _timestamp = timestamp ?: return null
        return DateFormatter.formatDisplayDateTimeString(context, _timestamp)
    }

    override fun isFolder(): Boolean
        = false

    override val documentTitle: String
        get() = name

    override fun rename(newName: String) {
        name = newName
    }

    /**
     * Observers are ignored; image updates reach callers only through the onProgress callback of
     * promiseGetImage.
     */
    override fun registerObserver(observer: LazyLoadingImageSource.Observer) = Unit

    override fun unregisterObserver(observer: LazyLoadingImageSource.Observer) = Unit

    /**
     * An asset thumbnail failure resolves to null rather than failing, so callers skip it quietly;
     * a document thumbnail failure propagates.
     */
    private fun promiseResolveThumbnail(context: Context, requestLevel: MipmapLevel): Promise<BitmapAndOrientation?> = promiseWhen {
        val userSession = context.drateNixApp.userSession ?: throw SignedOutException()

        if (assetProxy != null) {
            userSession.promiseGetAssetThumbnail(AssetTag.fromRemoteId(assetProxy, extension, name), 0, ThumbnailSize.fromMipmapLevel(requestLevel), null) { }
                        .failed {
                            deferSuccess(null)
                        }.get(it)
        } else {
            userSession.promiseGetDocumentThumbnail(id, 0, requestLevel) { }.get(it)
        }
    }

    override fun promiseGetImage(context: Context, requestLevel: MipmapLevel, currentLevel: MipmapLevel?, onProgress: (MipmapProgress) -> Unit): Promise<Unit> = promiseWhen {
        // Starts true when the caller already shows some level. The value is shared across the
        // nested promise steps and decides at the end whether a failure is swallowed.
        val hasImage = AtomicBoolean(currentLevel != null)

        val fromCache = imageCache.restoreNearest(requestLevel, currentLevel)
        if (fromCache != null) {
            onProgress(MipmapProgress(fromCache.level, fromCache.image, false, it))
            hasImage.set(true)

            // An exact cache hit ends the call with no network request; a nearer but different
            // level still goes on to fetch.
            if (fromCache.level == requestLevel)
                return@promiseWhen deferSuccess(Unit)
        } else {
            // With nothing cached, the placeholder drawable is reported at the requested level
            // with the flag set to true. This does not set hasImage, so a later failure still
            // propagates.
            val bmp = BitmapFactory.decodeResource(context.resources, R.drawable.material_file)
            onProgress(MipmapProgress(requestLevel, BitmapAndOrientation(bmp), true, it))
        }

        promiseWhen {
            // The preview step runs only when nothing real is shown yet and the request is wider
            // than LEVEL_100. For example, a larger request on an empty cache first fetches
            // LEVEL_100, so a real image appears sooner.
            if (!hasImage.get() && requestLevel.width > MipmapLevel.LEVEL_100.width) {
                // The cache's current state is read before the request starts and passed to store
                // together with the result.
                val current = imageCache.current
                promiseResolveThumbnail(context, MipmapLevel.LEVEL_100).succeeded {
                    defer<Unit> {
                        it.value?.let { value ->
                            imageCache.store(MipmapLevel.LEVEL_100, value, current)
                            onProgress(MipmapProgress(MipmapLevel.LEVEL_100, value, false, it))
                            hasImage.set(true)
                        }
                    }
                }.get(it)
            } else
                deferSuccess(Unit)
        }.then {
            // The requested level is always fetched after the optional preview, even if the
            // preview step found nothing.
            val current = imageCache.current
            promiseResolveThumbnail(context, requestLevel).succeeded {
                defer<Unit> {
                    it.value?.let { value ->
                        imageCache.store(requestLevel, value, current)
                        onProgress(MipmapProgress(requestLevel, value, false, it))
                        hasImage.set(true)
                    }
                }
            }.get(it)
        }.failed {
            // If any image was shown, whether from the caller, the cache or the preview, the
            // failure becomes success; otherwise it is passed on to the caller.
            if (hasImage.get())
                deferSuccess(Unit)
            else
                it.asDeferred()
        }.get(it)
    }

    /**
     * Assets are turned into clips remotely, and documents load theirs by id. Without a session
     * the call fails with SignedOutException instead of throwing.
     */
    override fun promiseGetClips(context: Context): Promise<ParcelableClipStore> = context.drateNixApp.userSession?.let { userSession ->
        if (assetProxy != null) {
            userSession.promiseCreateClipsFromAsset(AssetTag.fromRemoteId(assetProxy, extension, name)).succeeded {
                defer { AssetClips(it.value) }
            }
        } else {
            userSession.promiseGetDocumentClips(id) { }.succeeded {
                defer { DocumentClips(id, it.value) }
            }
        }
    } ?: promiseFail(SignedOutException())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        LoiLog.d("writeToParcel")
        // The write order (name, id, extension, publisher, timestamp, assetProxy, imageCache) must
        // match the read order in createFromParcel.
        dest?.writeString(name)
        dest?.writeLong(id)
        dest?.writeString(extension)
        dest?.writeParcelable(publisher, 0)
        dest?.writeDate(timestamp)
        dest?.writeString(assetProxy)
        dest?.writeParcelable(imageCache, 0)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<MaterialBoxFile> = object : Parcelable.Creator<MaterialBoxFile> {
            override fun createFromParcel(source: Parcel?): MaterialBoxFile? {
                LoiLog.d("createFromParcel")
                // A missing name, extension or publisher yields null instead of a partly built
                // file.
                source ?: return null
                val name = source.readString() ?: return null
                val id = source.readLong()
                val extension = source.readString() ?: return null
                val publisher = source.readParcelable<UserTag>(UserTag::class.java.classLoader) ?: return null
                val timestamp = source.readDate()
                val margedId = source.readString()
                // A missing cache falls back to a new empty MipmapCache, so unparcelling does not
                // fail on it.
                val imageCache = source.readParcelable<MipmapCache>(MipmapCache::class.java.classLoader) ?: MipmapCache()

                return MaterialBoxFile(
                        name, id, extension, publisher, timestamp, margedId, imageCache
                )
            }

            override fun newArray(size: Int): Array<MaterialBoxFile?> {
                return arrayOfNulls(size)
            }
        }
    }

}
