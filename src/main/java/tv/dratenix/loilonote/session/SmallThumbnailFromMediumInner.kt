/*
 * Supplies the medium thumbnail for an asset at the parent's index. It returns the cached file
 * when one exists and otherwise downloads it. It runs on the serial scheduler that
 * SmallThumbnailFromMediumOuter picks for the key.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.FileNotFoundException

import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

internal class SmallThumbnailFromMediumInner(
        /**
         * 親へのポインタ
         */
        val outer: SmallThumbnailFromMediumOuter,
        private val dbAsset: AssetTag,
        private val key: String
) : (WhenParams) -> Deferred<File> {
    override fun invoke(it: WhenParams): Deferred<File> {
        // すでにキャッシュが存在する場合はそのまま取得
        val cachedFile = outer.userSession.getAssetThumbnailCacheFile(dbAsset, outer.index, ThumbnailSize.MEDIUM)
        if (cachedFile != null)
            return deferSuccess(cachedFile)
        // Reached only on a cache miss; without a remote id there is nothing to download.
        val remoteId = dbAsset.remoteId
                ?: throw FileNotFoundException()
        // The reporter is registered under key and pushed onto the scope. Its updates go through
        // SmallThumbnailProgressDistributor to outer.onProgress.
        val progressReporter = it.scope.push(outer.userSession.progressManager.get(key, SmallThumbnailProgressDistributor(this, it)))
        return outer.userSession.promiseDownloadAssetThumbnailFile(remoteId, outer.index, ThumbnailSize.MEDIUM, progressReporter).get(it)
    }
}
