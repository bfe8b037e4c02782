/*
 * Holds a clip's BGM setting, a play mode plus an optional asset, and makes it Parcelable;
 * writeToParcel and CREATOR must use the same order, the mode ordinal first and then the asset.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.model.AssetTag

/**
 * BGMの大枠を表すクリップの隠し設定
 */
class BgmGadget(
    /**
     * 再生モード
     */
    val play: BgmMode,
    /**
     * 現在BGMに使用されている要素
     */
    val asset: AssetTag?
) : Parcelable {

  fun copy(): BgmGadget {
    // copy() is also called on the asset, and a null asset stays null.
    return BgmGadget(this.play, this.asset?.copy())
  }

  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest?.writeInt(play.ordinal)
    dest?.writeParcelable(asset, 0)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<BgmGadget> = object : Parcelable.Creator<BgmGadget> {
      override fun createFromParcel(source: Parcel?): BgmGadget? {
        source ?: return null
        // The mode is stored as its ordinal, so reordering the BgmMode entries changes how written
        // parcels read back, and an out-of-range value throws.
        val play = BgmMode.values()[source.readInt()]
        val asset = source.readParcelable<AssetTag>(AssetTag::class.java.classLoader)
        return BgmGadget(play, asset)
      }

      override fun newArray(size: Int): Array<BgmGadget?> {
        return arrayOfNulls(size)
      }
    }
  }
}
