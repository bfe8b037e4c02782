package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.removeAssetById
import tv.dratenix.loilonote.db2.removeLocalAssetThumbnailByAssetId
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.utils.FileUtils

internal class SendBackFailCallback(val outer: SendBackSuccessCallback,
                                    val clips: ArrayList<Clip>) : FailCallback<ResponseJsonObject> {
  /**
   * Removes local assets that never got a remote id, then passes the original failure on unchanged
   * through params.asDeferred().
   */
  override fun run(params: FailParams<ResponseJsonObject>): Deferred<ResponseJsonObject> {
    // Failed
    clips.forEach { clip ->
      clip.gadgets.listAssets { asset ->
        if (asset.localId != 0L && asset.remoteId == null) {
          // A local asset that never got a remote id: clean it up.
          val serverId = outer.outer.core.signedInUser.server.id
          // The database is opened per asset and closed by use, so each removal has its own
          // connection and transaction.
          Database.open().use { connection ->
            // The asset is a local asset that must have no remote counterpart,
            // let's delete it from the DB...
            Connection.Transaction(connection.orma).use { transaction ->
              try {
                // Both rows are removed in one transaction, so the asset and its thumbnail are
                // deleted together or neither is.
                connection.removeAssetById(asset.localId)
                connection.removeLocalAssetThumbnailByAssetId(asset.localId)
              } catch (e: Throwable) {
                // The transaction is marked failed before rethrowing so closing it does not commit
                // a partial delete; the error then escapes this callback.
                transaction.notifyFailed()
                throw e
              }
            }
            // ...and then delete the saved asset from the local storage
            FileUtils.delete(LocalFileManager.getAssetDataDir(outer.outer.core.context,
                serverId, asset.localId))
          }
        }

      }
    }
    // The failure is returned as is, so callers still see the send as failed after cleanup.
    return params.asDeferred()
  }
}
