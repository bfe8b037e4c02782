/*
 * Holds decoded bitmaps for one clip, keyed by mipmap level. Each level is held through a weak
 * reference that the garbage collector may clear, while the narrowest level stored is also kept by
 * a strong reference. Callers read current before loading and pass it to store; clear bumps that
 * counter so results from earlier loads are discarded. restoreNearest serves the requested level
 * or the first live fallback. Parcelling keeps only the narrowest level, its bitmap and the
 * counter.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.MipmapEntry
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapSpec

/**
 * minLevel and minCache form a strong pair that outlives garbage collection of the weak map, and
 * snapshot seeds the generation counter.
 */
class MipmapCache(private var minLevel: MipmapLevel? = null, private var minCache: BitmapAndOrientation? = null, snapshot: Int = 1) : Parcelable {

    private val lock = ReentrantLock()
    private val caches = ArrayMap<MipmapLevel, WeakReference<BitmapAndOrientation>>(MipmapLevel.values().size)
    /**
     * Generation number that clear increments: a load begun when it read 3 stores nothing once
     * clear has moved it to 4.
     */
    private val counter = AtomicInteger(snapshot)
    val current: Int get() {
        lock.withLock {
            return counter.get()
        }
    }

    fun clear() {
        lock.withLock {
            counter.incrementAndGet()
            caches.clear()
            minLevel = null
            minCache = null
        }
    }

    fun restoreNearest(requestLevel: MipmapLevel, currentLevel: MipmapLevel?): MipmapEntry? {
        // The lock is reentrant, so the nested restore calls take it again without blocking; null
        // comes back only when neither the exact level nor any listed fallback is still live.
        lock.withLock {
            val restoreRequest = this.restore(requestLevel)
            if (restoreRequest != null) {
                return MipmapEntry(requestLevel, restoreRequest)
            }
            MipmapSpec.listLevel(requestLevel, currentLevel).forEach {
                val restored = this.restore(it)
                if (restored != null) {
                    return MipmapEntry(it, restored)
                }
            }
        }
        return null
    }

    fun restore(level: MipmapLevel): BitmapAndOrientation? {
        var result: BitmapAndOrientation? = null
        lock.withLock {
            val weakRef = caches[level]
            if (weakRef != null) {
                result = weakRef.get()
                if (result == null) {
                    // GC has collected
                    caches.remove(level)
                }
            }
        }
        return result
    }

    fun store(level: MipmapLevel, bitmap: BitmapAndOrientation, targetCounter: Int) {
        lock.withLock {
            // A mismatch means clear ran after the caller read current, so the bitmap belongs to
            // an older generation and is dropped.
            if (counter.get() == targetCounter) {
                caches[level] = WeakReference(bitmap)

                if (this.minLevel == null) {
                    this.minLevel = level
                    this.minCache = bitmap
                } else {
                    this.minLevel?.let {
                        // The narrowest width wins, and on equal width the newer bitmap replaces
                        // the older one.
                        if (it.width >= level.width) {
                            this.minLevel = level
                            this.minCache = bitmap
                        }
                    }
                }
            }
        }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        val level: MipmapLevel?
        val bitmap: BitmapAndOrientation?
        var counter = 0
        // Fields are copied under the lock so the three values written come from one state, while
        // the parcel writes happen outside it.
        lock.withLock {
            level = minLevel
            bitmap = minCache
            counter = this.counter.get()
        }
        // -1 encodes a missing level; createFromParcel reads the three values back in this same
        // order.
        dest?.writeInt(level?.ordinal ?: -1)
        dest?.writeParcelable(bitmap, 0)
        dest?.writeInt(counter)
    }

    companion object {
        @JvmField final val CREATOR: Parcelable.Creator<MipmapCache> = object : Parcelable.Creator<MipmapCache> {
            override fun createFromParcel(source: Parcel?): MipmapCache? {
                source ?: return null
                val levOrdinal = source.readInt()
                var level: MipmapLevel? = null
                if (levOrdinal >= 0) {
                    // The ordinal indexes straight into values(), so the enum order must be the
                    // same when written and when read.
                    level = MipmapLevel.values()[levOrdinal]
                }
                var bitmap: BitmapAndOrientation? = source.readParcelable(BitmapAndOrientation::class.java.classLoader)
                val counter = source.readInt()
                // The weak map of the new cache starts empty; only the narrowest level and its
                // bitmap come back.
                return MipmapCache(level, bitmap, counter)
            }

            override fun newArray(size: Int): Array<MipmapCache?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
