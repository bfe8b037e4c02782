/*
 * Holds the editable settings of an audio clip: display size, colour, an optional asset, a
 * playback range, a volume and a system mute flag. Most setters compare the new value with the old
 * one under the write lock. Only on a real change do they mark the shared dirtyState and notify
 * the registered MediaSettingsObservers, and they do this after the lock is released. Parceling
 * writes size, colour, asset, range and volume in a fixed order, which CREATOR reads back in the
 * same order. The mute flag, the observers and dirtyState are not parceled or copied.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.util.copy
import tv.dratenix.media.MediaSettingsAdapter
import tv.dratenix.media.MediaSettingsObserver
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.Volume
import tv.dratenix.rendering.layers.SolidColorLayerContent
import tv.dratenix.support.Action1
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ConcurrentObservable

/**
 * 音声ファイルの Clip Content
 */
class AudioContent(override val size: PointF,
                   color: Int,
                   val asset: AssetTag?,
                   playbackRange: PlaybackRange,
                   volume: Volume): Content,
    SolidColorLayerContent, MediaSettingsAdapter {

  private val observable = ConcurrentObservable<MediaSettingsObserver>()

  var dirtyState: DirtyState? = null

  /**
   * Lets a setter read the current range and store a derived one as a single step, so concurrent
   * in-point and out-point edits each start from the other's stored result.
   */
  private val lock = ReentrantReadWriteLock()

  private val _color = AtomicInteger(color)
  override fun getColor(): Int = _color.get()
  /**
   * Unlike the other setters, this marks dirty even when the colour is unchanged and notifies no
   * observer.
   */
  fun setColor(color: Int) {
    _color.set(color)
    dirtyState?.setDirty()
  }

  /**
   * Uses DEFAULT_SIZE, which is 640 by 480.
   */
  constructor(color: Int, asset: AssetTag?, playbackRange: PlaybackRange, volume: Volume)
      : this(DEFAULT_SIZE, color, asset, playbackRange, volume)

  private val _playbackRange = AtomicReference(playbackRange)
  override fun getPlaybackRange(): PlaybackRange {
    lock.read {
      return _playbackRange.get()
    }
  }
  override fun setPlaybackRange(playbackRange: PlaybackRange) {
    val isChanged = lock.write {
      // getAndSet returns the previous range, and != uses equals, so storing an equal range counts
      // as no change and leaves the dirty state untouched.
      return@write _playbackRange.getAndSet(playbackRange) != playbackRange
    }
    // Marks dirty but sends no observer callback, unlike setInPointUs and setOutPointUs.
    if (isChanged) {
      dirtyState?.setDirty()
    }
  }

  fun setInPointUs(value: Long) {
    val isChanged = lock.write {
      val range = _playbackRange.get()
      // The out point is kept. For example, a range of (0, 5000000) with value 1000000 becomes
      // (1000000, 5000000), while the same in point returns false with no dirty mark or callback.
      if (range.inPointUs == value) {
        return@write false
      } else {
        _playbackRange.set(PlaybackRange(value, range.outPointUs))
        return@write true
      }
    }
    if (isChanged) {
      dirtyState?.setDirty()
      observable.notifyEach(Action1 {
        it.onInPointChanged(this)
      })
    }
  }

  fun setOutPointUs(value: Long) {
    val isChanged = lock.write {
      val range = _playbackRange.get()
      if (range.outPointUs == value) {
        return@write false
      } else {
        _playbackRange.set(PlaybackRange(range.inPointUs, value))
        return@write true
      }
    }
    if (isChanged) {
      dirtyState?.setDirty()
      observable.notifyEach(Action1 {
        it.onOutPointChanged(this)
      })
    }
  }

  /**
   * Changes nothing here and only asks observers to apply their current position to the in point.
   */
  fun applyCurrentToInPoint() {
    observable.notifyEach(Action1 {
      it.onCurrentToInPointRequested(this)
    })
  }

  fun applyCurrentToOutPoint() {
    observable.notifyEach(Action1 {
      it.onCurrentToOutPointRequested(this)
    })
  }

  private val _isSystemMute = AtomicBoolean(false)
  override fun isSystemMute(): Boolean {
    lock.read {
      return _isSystemMute.get()
    }
  }
  /**
   * A change in mute notifies onVolumeChanged but does not mark dirty, because the flag is not
   * part of the parceled state.
   */
  fun setSystemMute(value: Boolean) {
    LoiLog.d("[volume] setSystemMute = $value")
    val isChanged = lock.write {
      return@write _isSystemMute.getAndSet(value) != value
    }
    if (isChanged) {
      observable.notifyEach(Action1 {
        it.onVolumeChanged(this)
      })
    }
  }

  private val _volume = AtomicReference(volume)
  override fun getVolume(): Volume = lock.read {
    return@read _volume.get()
  }
  fun setVolume(value: Volume) {
    val isChanged = lock.write {
      if (_volume.get() == value) {
        return@write false
      } else {
        _volume.set(value)
        return@write true
      }
    }
    if (isChanged) {
      dirtyState?.setDirty()
      observable.notifyEach(Action1 {
        it.onVolumeChanged(this)
      })
    }
  }

  /**
   * Returns 0 or 1, matching the number of tags that listAssets passes to addToList.
   */
  override fun countAssets(): Int = if (asset != null) 1 else 0

  override fun listAssets(addToList: (AssetTag) -> Unit) {
    asset?.let {
      addToList(it)
    }
  }

  override fun registerObserver(observer: MediaSettingsObserver) {
    observable.registerObserver(observer)
  }

  override fun unregisterObserver(observer: MediaSettingsObserver) {
    observable.unregisterObserver(observer)
  }

  /**
   * Size and asset get fresh copies, while range and volume are the stored instances. The new
   * object starts with no observers, no dirtyState and mute off.
   */
  fun copy(): AudioContent {
    return AudioContent(size.copy(),
        color,
        asset?.copy(),
        _playbackRange.get(),
        _volume.get())
  }

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel?, flags: Int) {
    // The write order here must match the read order in createFromParcel.
    lock.read {
      dest?.writeParcelable(size, 0)
      dest?.writeInt(color)
      dest?.writeParcelable(asset, 0)
      dest?.writeParcelable(_playbackRange.get(), 0)
      dest?.writeParcelable(_volume.get(), 0)
    }
  }

  companion object {
    val DEFAULT_SIZE = PointF(640f, 480f)

    @JvmField
    val CREATOR = object : Parcelable.Creator<AudioContent> {
      override fun createFromParcel(source: Parcel?): AudioContent? {
        if (source == null) return null
        val size = source.readParcelable<PointF>(PointF::class.java.classLoader)!!
        val color = source.readInt()
        // Only the asset may come back null. The !! on size, range and volume throws if any of
        // them is missing.
        val asset = source.readParcelable<AssetTag>(AssetTag::class.java.classLoader)
        val playbackRange = source.readParcelable<PlaybackRange>(PlaybackRange::class.java.classLoader)!!
        val volume = source.readParcelable<Volume>(Volume::class.java.classLoader)!!
        return AudioContent(size, color, asset, playbackRange, volume)
      }

      override fun newArray(size: Int): Array<AudioContent?> = arrayOfNulls(size)
    }
  }

}
