/*
 * Holds a video clip's frame size, optional asset, playback range, volume and a system-mute flag,
 * and lets media components read, change and watch those settings. Getters read under a shared
 * read lock, and each setter compares and replaces its value under the write lock. Only if the
 * value really changed does the setter mark the optional dirty state, notify registered observers
 * after releasing the lock, or both. The setters differ: a playback range change only marks the
 * clip dirty, system mute only notifies, and volume and the in and out point setters do both. The
 * clip is parcelable, writing and reading four values in a fixed order.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.util.copy
import tv.dratenix.media.MediaSettingsAdapter
import tv.dratenix.media.MediaSettingsObserver
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.Volume
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ConcurrentObservable

class VideoContent(
        override val size: PointF,
        val asset: AssetTag?,
        playbackRange: PlaybackRange,
        volume: Volume
) : Content, MediaSettingsAdapter {

    /**
     * Assigned after construction. When it is null, changes are still stored and observers still
     * notified, but nothing records that the clip needs saving.
     */
    var dirtyState: DirtyState? = null

    /**
     * Makes each read-compare-replace one atomic step, so two setters cannot both see the old
     * value and overwrite each other.
     */
    private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()

    private val observable: ConcurrentObservable<MediaSettingsObserver> = ConcurrentObservable()

    override fun getPlaybackRange(): PlaybackRange = lock.read {
            _playbackRange.get()
        }
        override fun setPlaybackRange(playbackRange: PlaybackRange) {
            val changed = lock.write {
                // getAndSet returns the previous range, which is compared with the new one, so
                // storing an equal range leaves the dirty state untouched.
                _playbackRange.getAndSet(playbackRange) != playbackRange
            }
            if (changed) {
                dirtyState?.setDirty()

                // 通知しない！
            }
        }
    private val _playbackRange = AtomicReference<PlaybackRange>(playbackRange)

    override fun isSystemMute(): Boolean = lock.read {
            _isSystemMute.get()
        }
        fun setSystemMute(isMute: Boolean) {
            LoiLog.d("[volume] setSystemMute = $isMute")

            val changed = lock.write {
                // Mute is runtime-only state: a change notifies through onVolumeChanged but never
                // marks the clip dirty, and it is not written to the parcel.
                _isSystemMute.getAndSet(isMute) != isMute
            }
            if (changed) {
                observable.notifyEach { observer ->
                    observer.onVolumeChanged(this)
                }
            }
        }
    private val _isSystemMute = AtomicBoolean()

    override fun getVolume(): Volume = lock.read {
            _volume.get()
        }
        fun setVolume(volume: Volume) {
            val changed = lock.write {
                // An equal volume returns false, so neither the dirty mark nor onVolumeChanged
                // fires.
                if (_volume.get() != volume) {
                    _volume.set(volume)
                    true
                } else {
                    false
                }
            }
            if (changed) {
                dirtyState?.setDirty()
                observable.notifyEach { observer ->
                    observer.onVolumeChanged(this)
                }
            }
        }
    private val _volume = AtomicReference<Volume>(volume)

    fun setInPointUs(value: Long) {
        val changed = lock.write {
            // Only the in point is replaced and the out point is kept. For example, a range of
            // (1000, 5000) with value 2000 becomes (2000, 5000) and fires onInPointChanged, while
            // value 1000 changes nothing.
            val range = _playbackRange.get()
            if (range.inPointUs != value) {
                _playbackRange.set(PlaybackRange(value, range.outPointUs))
                true
            } else {
                false
            }
        }
        if (changed) {
            dirtyState?.setDirty()
            observable.notifyEach { observer ->
                observer.onInPointChanged(this)
            }
        }
    }

    fun setOutPointUs(value: Long) {
        val changed = lock.write {
            // Mirrors setInPointUs: a range of (1000, 5000) with value 4000 becomes (1000, 4000)
            // and fires onOutPointChanged.
            val range = _playbackRange.get()
            if (range.outPointUs != value) {
                _playbackRange.set(PlaybackRange(range.inPointUs, value))
                true
            } else {
                false
            }
        }
        if (changed) {
            dirtyState?.setDirty()
            observable.notifyEach { observer ->
                observer.onOutPointChanged(this)
            }
        }
    }

    fun applyCurrentToInPoint() {
        // Stores nothing itself; it only asks each observer to act on the current position.
        observable.notifyEach { observer ->
            observer.onCurrentToInPointRequested(this)
        }
    }

    fun applyCurrentToOutPoint() {
        observable.notifyEach { observer ->
            observer.onCurrentToOutPointRequested(this)
        }
    }

    override fun registerObserver(observer: MediaSettingsObserver) {
        observable.registerObserver(observer)
    }

    override fun unregisterObserver(observer: MediaSettingsObserver) {
        observable.unregisterObserver(observer)
    }

    /**
     * The copy starts with no dirty state, no observers and mute false. It reuses the current
     * range and volume objects, which are read without taking the lock.
     */
    fun copy(): VideoContent =
            VideoContent(
                    size = size.copy(),
                    asset = asset?.copy(),
                    playbackRange = _playbackRange.get(),
                    volume = _volume.get()
            )

    /**
     * Gives 1 or 0, matching what listAssets passes to its callback.
     */
    override fun countAssets(): Int =
            if (asset != null) 1 else 0

    override fun listAssets(addToList: (AssetTag) -> Unit) {
        asset?.let(addToList)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // Holding the read lock means the range and volume are written from one consistent moment.
        // The write order must match createFromParcel, and the mute flag and dirty state are not
        // saved.
        lock.read {
            dest?.writeParcelable(size, 0)
            dest?.writeParcelable(asset, 0)
            dest?.writeParcelable(_playbackRange.get(), 0)
            dest?.writeParcelable(_volume.get(), 0)
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoContent> {
            // Reads the four values in exactly the order writeToParcel wrote them. A null parcel
            // yields null rather than a clip.
            override fun createFromParcel(source: Parcel?): VideoContent? = source?.run {
                VideoContent(
                        size = readParcelable<PointF>(PointF::class.java.classLoader),
                        asset = readParcelable<AssetTag>(AssetTag::class.java.classLoader),
                        playbackRange = readParcelable<PlaybackRange>(PlaybackRange::class.java.classLoader),
                        volume = readParcelable<Volume>(Volume::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<VideoContent?> = arrayOfNulls(size)
        }
    }
}
