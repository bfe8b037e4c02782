/*
 * Entry step for getting an asset's medium thumbnail. It resolves the asset row for the signed-in
 * user's server and builds a key from the local id, index and MEDIUM size. It then runs
 * SmallThumbnailFromMediumInner on the serial scheduler for that key.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.FileNotFoundException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.resolveAsset
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.promiseWhen

internal class SmallThumbnailFromMediumOuter(
        val userSession: UserSessionCore,
        private val asset: AssetTag,
        val index: Int,
        val onProgress: (Any?) -> Unit
) : (WhenParams) -> Deferred<File> {
    override fun invoke(it: WhenParams): Deferred<File> {
        val serverId = userSession.signedInUser.token.server.id
        // Maps the given AssetTag to its stored row; if no row is found, the step fails.
        val dbAsset = Database.open().use { db -> db.resolveAsset(serverId, asset) }
                ?: throw FileNotFoundException("Asset not found.")
        val key = getDownloadAssetThumbnailKey(dbAsset.localId, index, ThumbnailSize.MEDIUM)
        val saveScheduler = it.scope.push(userSession.serialSchedulerMap.get(key))

        // The inner step is queued on the keyed scheduler, so its work runs there.
        return promiseWhen(SmallThumbnailFromMediumInner(this, dbAsset, key)).getOn(saveScheduler.get(), it)
    }
}
