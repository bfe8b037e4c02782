/*
 * Groups an asset file with its thumbnail index entries and thumbnail files keyed by string.
 */
package tv.dratenix.loilonote.session

import java.io.File

internal class AssetUploadPackage(
        val assetFile: File,
        val thumbnailIndex: Collection<String?>,
        val thumbnailFiles: Map<String, File>
)
