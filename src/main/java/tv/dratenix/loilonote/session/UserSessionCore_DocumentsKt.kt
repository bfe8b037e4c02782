/*
 * Builds a SMALL snapshot thumbnail for one document page out of the MEDIUM one. First it takes
 * the MEDIUM file from the local cache, or downloads it if it is not there, and reports download
 * progress through onProgress. It then decodes that file, writes a downscaled PNG to a temp file
 * and moves the PNG into the SMALL cache path. Last, it records the SMALL file in the database and
 * returns it decoded along with its orientation.
 */
package tv.dratenix.loilonote.session

import android.graphics.Bitmap

import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateDocumentSnapshotThumbnail
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.loilonote.util.AssetUtils
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.TempFile

/**
 * ドキュメントのスナップショットのサムネイルの解像度を下げたもの(SMALL)を用意する。
 * MEDIUM のサムネイルを取得(なければダウンロード)し、それを縮小して保存する。
 *
 * @see promiseResolveDocumentSnapshotThumbnail
 */
fun UserSessionCore.promiseResolveDocumentSnapshotThumbnail(
        documentId: Long,
        index: Int,
        snapshotId: Long,
        onProgress: (Transfer<*>) -> Unit
    ): Promise<BitmapAndOrientation> {
    return promiseWhen {
        promiseWhen {
            // The key names the MEDIUM download, so the serial scheduler and progress distributor
            // are looked up per MEDIUM thumbnail; pushing them on the scope ties them to this
            // promise.
            val key = getDownloadDocumentSnapshotThumbnailKey(documentId, index, ThumbnailSize.MEDIUM, snapshotId)
            val serialScheduler = it.scope.push(serialSchedulerMap.get(key))
            val progressDistributor = it.scope.push(progressManager.get(key) { p -> onProgress(Transfer(it, p)) })
            promiseWhen {
                // This runs on the key's serial scheduler, so the cache check and the download for
                // one key are ordered, and a cache hit skips the download.
                getDocumentSnapshotThumbnailCacheFile(documentId, index, ThumbnailSize.MEDIUM, snapshotId)?.deferSuccess()
                    ?: promiseDownloadDocumentSnapshotThumbnailFile(documentId, index, ThumbnailSize.MEDIUM, snapshotId, progressDistributor).get(it)
            }.getOn(serialScheduler.get(), it)
        }.succeeded {
            val midThumbFile = it.value
            promiseWhen {
                val account = signedInUser.token.server
                val serverId = account.id
                val midBitmap = BitmapUtil.safeDecodeFile(context, midThumbFile)
                // The temp file is pushed on the scope, so it stays tied to this promise if a
                // later step throws.
                val tmpFile = it.scope.push(TempFile(LocalFileManager.ensureDocumentSnapshotThumbnailTempFile(context, serverId, documentId, index, ThumbnailSize.SMALL, snapshotId)))
                val size: Long
                midBitmap.also {
                    AssetUtils.saveThumbnailFile(it, tmpFile.file(), Bitmap.CompressFormat.PNG, ThumbnailSize.SMALL)
                    // The byte length is read from the saved temp file and is later stored as
                    // byteLength in the database row.
                    size = tmpFile.file().length()
                }

                val compressFormat = SupportedMediaTypes.IMAGE_PNG
                val extension = compressFormat.extension

                val destination = LocalFileManager.getDocumentSnapshotThumbnailCacheFile(
                    context, serverId, documentId, index, ThumbnailSize.SMALL, extension, snapshotId
                )
                // A failed move throws, so the promise fails before any database record is
                // written.
                if (!tmpFile.renameTo(destination)) {
                    throw IOException("Failed to move file.(${tmpFile.file().path})")
                }

                Database.open().use {
                    it.createOrUpdateDocumentSnapshotThumbnail(
                        serverId = serverId,
                        remoteId = documentId,
                        pageIndex = index,
                        snapshotId = snapshotId,
                        size = ThumbnailSize.SMALL,
                        extension = extension,
                        byteLength = size
                    )
                }

                // This is reached only after both the move and the database write succeed.
                tmpFile.detach()!!.deferSuccess()
            }.succeeded {
                // The SMALL file is decoded again from disk, so the result carries its
                // orientation.
                BitmapUtil.safeDecodeFileAndGetOrientation(context, it.value).deferSuccess()
            }.get(it)
        }.get(it)
    }
}
