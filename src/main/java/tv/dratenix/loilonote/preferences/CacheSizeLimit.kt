/*
 * Lists the cache size caps a user can choose, each carrying its limit in decimal bytes, with
 * UNLIMITED marked by -1. The companion supplies the default and builds the option list shown to
 * the user. That list drops caps larger than the cache volume and always appends UNLIMITED last
 * with a localized label. ApplicationPreferences stores the chosen constant's index into values(),
 * so the order of the constants determines what stored settings mean.
 */
package tv.dratenix.loilonote.preferences

import android.content.Context
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.utils.TextWith

enum class CacheSizeLimit(val limitBytes: Long) {
    UNLIMITED(-1L),
    LESS_THAN_500MB(500L * 1000L * 1000L),
    LESS_THAN_001GB(1L * 1000L * 1000L * 1000L),
    LESS_THAN_002GB(2L * 1000L * 1000L * 1000L),
    LESS_THAN_003GB(3L * 1000L * 1000L * 1000L),
    LESS_THAN_005GB(5L * 1000L * 1000L * 1000L),
    LESS_THAN_010GB(10L * 1000L * 1000L * 1000L),
    LESS_THAN_020GB(20L * 1000L * 1000L * 1000L),
    LESS_THAN_030GB(30L * 1000L * 1000L * 1000L),
    LESS_THAN_050GB(50L * 1000L * 1000L * 1000L),
    LESS_THAN_100GB(100L * 1000L * 1000L * 1000L);

    companion object {
        val DEFAULT = LESS_THAN_001GB

        /**
         * Uses decimal units and integer division, so 500_000_000 gives "500MB" and 2_000_000_000
         * gives "2GB". Anything from 1 GB upward is shown in GB.
         */
        private fun bytesToString(bytes: Long): String {
            return if (bytes >= LESS_THAN_001GB.limitBytes) {
                "${bytes / (1000L * 1000L * 1000L)}GB"
            } else {
                "${bytes / (1000L * 1000L)}MB"
            }
        }

        fun listAvailableOptions(context: Context): List<TextWith<CacheSizeLimit>> {
            // Example: on a 32 GB volume (32_000_000_000 bytes), the options are 500MB through
            // 30GB followed by the unlimited entry, and 50GB and 100GB are left out.
            val totalSpace = LocalFileManager.getCacheRootDir(context).totalSpace
            return enumValues<CacheSizeLimit>()
                    .filter { it != UNLIMITED }
                    .filter { it.limitBytes <= totalSpace }
                    .map {
                        TextWith(it, bytesToString(it.limitBytes))
                    }.toMutableList().apply {
                        add(TextWith(UNLIMITED, context.getString(R.string.unlimited)))
                    }
        }
    }
}
