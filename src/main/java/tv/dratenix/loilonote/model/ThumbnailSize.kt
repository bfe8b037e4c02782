/*
 * Maps mipmap levels and string keys onto the two thumbnail sizes.
 */
package tv.dratenix.loilonote.model

import tv.dratenix.support.LoiLog
import tv.dratenix.utils.MipmapLevel

enum class ThumbnailSize(val key:String) {
    SMALL("small"),
    MEDIUM("medium");

    companion object {
        fun fromMipmapLevel(level: MipmapLevel): ThumbnailSize {
            return when {
                // Any level narrower than LEVEL_200 becomes SMALL; LEVEL_200 itself and wider
                // levels become MEDIUM.
                level.width < MipmapLevel.LEVEL_200.width -> ThumbnailSize.SMALL
                else -> ThumbnailSize.MEDIUM
            }
        }

        fun fromKeyString(key: String): ThumbnailSize {
            return when(key) {
                "small" -> ThumbnailSize.SMALL
                "medium" -> ThumbnailSize.MEDIUM
                else -> {
                    // Unrecognised keys, such as "Small" with a capital, are logged and fall back
                    // to MEDIUM.
                    LoiLog.w("Unknown thumbnail size key. key=$key")
                    ThumbnailSize.MEDIUM
                }
            }
        }
    }
}
