/*
 * Represents a shared timeline document whose images are fetched as thumbnails through the
 * signed-in user session and kept in a per-instance mipmap cache. promiseGetImage first reports
 * the nearest cached level. It may then fetch a small level-200 preview, and finally fetches the
 * requested level, passing each image to onProgress as it arrives. The object is parcelable by
 * writing its three constructor values in a fixed order.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicBoolean
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.clip.MipmapCache
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

class TimelineShareDocument(
	val id: Long,
	val extension: String,
	override val pageCount: Int
) : TimelineDocument, Parcelable
{
	constructor(): this(0, "", 0)

	override val hasImage = true
	override val emptyBackgroundColor: Int
		get() = Color.TRANSPARENT

	internal val imageCache = MipmapCache()
	// Always asks for page 0 of the document by id. With no user session, the promise fails with
	// SignedOutException.
	internal fun promiseResolveThumbnail(context: Context, requestLevel: MipmapLevel) = promiseWhen {
		getDrateNixApp(context).userSession?.promiseGetDocumentThumbnail(id, 0, requestLevel) {
			// do nothing
		}?.get(it) ?: throw SignedOutException()
	}

	override fun promiseGetImage(
		context: Context,
		requestLevel: MipmapLevel,
		currentLevel: MipmapLevel?,
		onProgress: (MipmapProgress) -> Unit
	) = promiseWhen {
		// Records whether any image has already reached the caller, and a non-null currentLevel
		// counts as already shown. It decides whether the level-200 preview is fetched. It also
		// decides whether a later failure is turned into success.
		val ab = AtomicBoolean(currentLevel != null)
		val entry = imageCache.restoreNearest(requestLevel, currentLevel)
		if (entry != null) {
			onProgress(MipmapProgress(entry.level, entry.image, false, it))
			ab.set(true)
			if (entry.level == requestLevel) {
				// if requested, returns rapidly.
				return@promiseWhen deferSuccess(Unit)
			}
		}

		// level 200 is cache target of thumbnail
		promiseWhen { p ->
			if (!ab.get() && requestLevel.width > MipmapLevel.LEVEL_200.width) {
				// Example: a request wider than LEVEL_200 with no currentLevel and an empty cache
				// fetches and reports level 200 first, then the requested level.
				val current = imageCache.current
				promiseResolveThumbnail(context, MipmapLevel.LEVEL_200).succeeded { rst ->
					defer {
						imageCache.store(MipmapLevel.LEVEL_200, rst.value!!, current)
						onProgress(MipmapProgress(MipmapLevel.LEVEL_200, rst.value!!, false, rst))
						ab.set(true)
					}
				}.get(p)
			} else deferSuccess(Unit)
		}.then { t ->
			val current = imageCache.current
			// Runs after the preview step, so the requested level is stored and reported last. If
			// this fetch fails after an earlier image was reported, the whole promise still
			// succeeds.
			promiseResolveThumbnail(context, requestLevel).succeeded { rst ->
				defer {
					imageCache.store(requestLevel, rst.value!!, current)
					onProgress(MipmapProgress(requestLevel, rst.value!!, false, rst))
					ab.set(true)
				}
			}.get(t)
		}.failed { f ->
			if(ab.get()) deferSuccess(Unit) else f.asDeferred()
		}.get(it)
	}

	// Observers are not kept, so images reach callers only through onProgress.
	override fun registerObserver(observer: LazyLoadingImageSource.Observer) {
		// do nothing
	}

	override fun unregisterObserver(observer: LazyLoadingImageSource.Observer) {
		// do nothing
	}

	override fun describeContents() = 0

	// The write order of id, extension and pageCount must match the reads in createFromParcel.
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeLong(id)
		dest?.writeString(extension)
		dest?.writeInt(pageCount)
	}

	companion object {
		@JvmField val CREATOR = object : Parcelable.Creator<TimelineShareDocument>
		{
			// A null parcel yields the same defaults as the no-arg constructor.
			override fun createFromParcel(source: Parcel?) = TimelineShareDocument(
				source?.readLong() ?: 0,
				source?.readString() ?: "",
				source?.readInt() ?: 0
			)

			override fun newArray(size: Int) = arrayOfNulls<TimelineShareDocument?>(size)
		}
	}
}
