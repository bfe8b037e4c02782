/*
 * Uploads one asset's data file and its medium thumbnails, then saves the remote id the server
 * returns. The asset is resolved from the database for the signed-in server, and the upload is
 * keyed by its local id. That key selects a serial scheduler and a progress distributor. The work
 * runs on that scheduler, so it re-reads the database before uploading. The result is true when
 * the asset ends up with a remote id, and false when the asset or its data file is missing.
 */
package tv.dratenix.loilonote.session

import android.support.v4.util.ArrayMap
import java.io.File
import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.listLocalAssetThumbnails
import tv.dratenix.loilonote.db2.removeLocalAssetReferenceByAssetId
import tv.dratenix.loilonote.db2.resolveAsset
import tv.dratenix.loilonote.db2.saveAssetRemoteId
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.kotlin.getNamedString

internal class UploadAssetAction(private val core: UserSessionCore, private val asset: AssetTag, private val onProgress: (Progress) -> Unit) : (WhenParams) -> Deferred<Boolean> {
    override fun invoke(args: WhenParams): Deferred<Boolean> {
        val serverId = core.signedInUser.token.server.id

        // An asset that cannot be resolved for this server yields false without starting any
        // upload.
        val tag = Database.open().use { it.resolveAsset(serverId, asset) } ?: return deferSuccess(false)

        val uploadAssetKey = getUploadAssetKey(tag.localId)

        // The scheduler and the distributor are both fetched with the same key, which is derived
        // from the local id.
        val serialAssetUploader = args.scope.push(core.serialSchedulerMap.get(uploadAssetKey))
        val progressDistributor = args.scope.push(core.progressManager.get(uploadAssetKey, onProgress))

        return promiseWhen { args2 ->
            val aup = Database.open().use { db ->
                tag.apply(db.resolveAsset(serverId, tag));

                // If the asset is already uploaded, the caller's asset is updated and progress is
                // finished, with no network request.
                if (tag.remoteId != null) {
                    asset.apply(tag);
                    progressDistributor.report(SimpleProgress.FINISH)
                    return@promiseWhen deferSuccess(true)
                }

                // A null extension is passed as an empty string.
                val localAssetFile = LocalFileManager.getAssetDataFile(core.context,serverId, tag.localId, tag.extension ?: "")

                // If the data file is missing, the result is false and nothing is sent.
                if (!localAssetFile.exists()) {
                    return@promiseWhen deferSuccess(false)
                }

                val localThumbnailURIs = mutableListOf<String?>()
                val localThumbnails = ArrayMap<String, File>()

                ThumbnailSize.MEDIUM.let { key ->
                    db.listLocalAssetThumbnails(tag.localId, key).let { list ->
                        if (list.isNotEmpty()) {
                            // With thumbnails for pages 0 and 2 in that order, the list becomes
                            // [thumb0, null, thumb2].
                            list.forEach { item ->
                                // Pad skipped pages so each entry sits at its page index
                                while (item.pageIndex > localThumbnailURIs.size) {
                                    localThumbnailURIs.add(null)
                                }

                                LocalFileManager.getAssetThumbnailDataFile(core.context, serverId, tag.localId, item.pageIndex, key, item.extension).let { file ->
                                    if (file.exists()) {
                                        // The name ties each list slot to its file in the map, and
                                        // a page whose file is missing keeps a null slot so later
                                        // pages stay aligned.
                                        val uri = "thumb${item.pageIndex}"

                                        localThumbnailURIs.add(uri)
                                        localThumbnails.put(uri, file)
                                    } else {
                                        localThumbnailURIs.add(null)
                                    }
                                }
                            }
                        }
                    }
                }

                // The package is the value of the use block, so the database is closed before the
                // network request starts.
                AssetUploadPackage(localAssetFile, localThumbnailURIs, localThumbnails)
            }

            core.promiseRunUserFunction(UploadAssetRequest(UploadAssetWithDistributor(progressDistributor), aup))
                .succeeded { result ->
                    defer {
                        val json = result.value.body
                        // A response without a "result" string fails the promise, and nothing is
                        // written to the database.
                        val remoteId = json.getNamedString("result") ?: throw ServerProtocolException("Invalid server response.")
                        Database.open().use { db ->
                            Connection.Transaction(db.orma).use { transaction ->
                                try {
                                    db.saveAssetRemoteId(tag.localId, serverId, remoteId)
                                    db.removeLocalAssetReferenceByAssetId(tag.localId)
                                } catch (e: Throwable) {
                                    // The transaction is flagged as failed, and the error is
                                    // rethrown so it also fails the promise.
                                    transaction.notifyFailed()
                                    throw e
                                }
                            }
                            // The caller's asset is reloaded from the database so that it carries
                            // the saved remote id.
                            asset.apply(db.resolveAsset(serverId, tag))
                        }
                        true
                    }
                }
                .get(args2)
        }.getOn(serialAssetUploader.get(), args)
    }
}
