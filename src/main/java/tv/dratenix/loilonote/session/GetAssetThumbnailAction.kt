/*
 * Turns an asset tag into a decoded thumbnail bitmap. It uses a cached file when one exists and
 * downloads the file otherwise. The serial scheduler and progress distributor for the thumbnail
 * key are pushed onto the incoming scope before any work starts. The resulting file goes to
 * GetAssetThumbnailCallback, which decodes it.
 */
package tv.dratenix.loilonote.session

import java.io.FileNotFoundException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.resolveAsset
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation

internal class GetAssetThumbnailAction(
        val core: UserSessionCore,
        val asset: AssetTag,
        val index: Int,
        val size: ThumbnailSize,
        val onProgress: (Transfer<Progress>) -> Unit) : (WhenParams) -> Deferred<BitmapAndOrientation> {
    override fun invoke(it: WhenParams): Deferred<BitmapAndOrientation> {
        val serverId = core.signedInUser.token.server.id
        // The database is closed by use once the lookup returns. An unresolved asset fails with a
        // FileNotFoundException.
        val tag = Database.open().use { it.resolveAsset(serverId, asset) }
                ?: throw FileNotFoundException("Asset not found.")
        // Work on the same thumbnail is serialized and its progress shared under one key.
        val downloadAssetThumbnailKey = getDownloadAssetThumbnailKey(tag.localId, index, size)
        val serialScheduler = it.scope.push(
            core.serialSchedulerMap.get(downloadAssetThumbnailKey))
        // Progress is wrapped in a Transfer paired with this call's WhenParams before it reaches
        // onProgress.
        val progressDistributor = it.scope.push(
            core.progressManager.get(downloadAssetThumbnailKey) { p -> onProgress(Transfer(it, p)) })

        return promiseWhen {
            val file = core.getAssetThumbnailCacheFile(tag, index, size)
            // A cached file succeeds at once without a network request.
            return@promiseWhen if (file != null) {
                deferSuccess(file)
            } else {
                // An asset with no remote id cannot be downloaded, so it fails with a
                // FileNotFoundException that has no message.
                val remoteId = tag.remoteId ?: throw FileNotFoundException()
                core.promiseDownloadAssetThumbnailFile(
                    remoteId, index, size, progressDistributor)
                    .get(it)
            }
        }
            .succeeded(GetAssetThumbnailCallback(this))
            .getOn(serialScheduler.get(), it)
    }
}
