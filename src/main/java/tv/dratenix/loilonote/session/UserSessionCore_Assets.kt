/*
 * Finds, downloads or builds the files behind an asset and its thumbnails for the signed-in user's
 * server, then turns asset files into clips. Every lookup first resolves the asset in the local
 * database. It then checks cached files on disk before doing any network work. Work on the same
 * asset, or on the same asset, index and size, runs through a serial scheduler taken from
 * serialSchedulerMap by a shared key. Progress reporters from progressManager use the same keys.
 * When a thumbnail download fails because the server lacks it, the code builds one locally, either
 * from the medium thumbnail or from the full asset file by media type, and records the result in
 * the database. The PDF, video and audio branches of clip creation read page sizes or durations
 * from the downloaded file.
 */
package tv.dratenix.loilonote.session

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateRemoteAssetThumbnail
import tv.dratenix.loilonote.db2.findLocalAssetThumbnailBy
import tv.dratenix.loilonote.db2.findRemoteAssetThumbnailBy
import tv.dratenix.loilonote.db2.removeLocalAssetThumbnailById
import tv.dratenix.loilonote.db2.removeRemoteAssetThumbnailById
import tv.dratenix.loilonote.db2.resolveAsset
import tv.dratenix.loilonote.db2.updateAssetLastAccessTimeById
import tv.dratenix.loilonote.db2.updateAssetLastAccessTimeBy
import tv.dratenix.loilonote.db2.updateLocalAssetThumbnailLastAccessTime
import tv.dratenix.loilonote.db2.updateRemoteAssetThumbnailLastAccessTime
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.VoidThumbnailException
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.model.clip.AudioContent
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.Gadgets
import tv.dratenix.loilonote.model.clip.PdfClip
import tv.dratenix.loilonote.model.clip.PdfContent
import tv.dratenix.loilonote.model.clip.PictureClip
import tv.dratenix.loilonote.model.clip.PictureContent
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.loilonote.model.clip.TextGadget
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.loilonote.model.clip.VideoContent
import tv.dratenix.loilonote.util.AssetUtils
import tv.dratenix.loilonote.util.MediaUtil
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.Volume
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.utils.PdfCompat
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapContainer
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.FilePathUtils
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.TempFile

/**
 * Returns the cached thumbnail for one asset, index and size, or null. It tries the remote cache
 * first, keyed by server and remote id, then the local data file keyed by the local id. A database
 * row whose file no longer exists is deleted on the way, so the same stale row is not found again.
 * A hit refreshes that row's last access time.
 */
internal fun UserSessionCore.getAssetThumbnailCacheFile(
    dbAsset: AssetTag,
    index: Int,
    size: ThumbnailSize
): File? {
    // One connection serves the whole lookup, and use closes it on every early return@use as well.
    return Database.open().use { db ->
        val serverId = signedInUser.token.server.id
        // This is null both when the asset has no remote id and when the remote row is missing or
        // stale; either way the lookup falls through to the local thumbnail.
        val dbRemoteAssetThumbnail = dbAsset.remoteId?.let { remoteId ->
            db.findRemoteAssetThumbnailBy(serverId, remoteId, index, size)?.let {
                val cacheFile = LocalFileManager.getAssetThumbnailCacheFile(
                    context,
                    serverId,
                    remoteId,
                    index,
                    size,
                    it.extension
                )
                // The row only says which extension was saved. The file itself can be gone, so its
                // existence decides between a hit and cleanup.
                if (cacheFile.exists()) {
                    db.updateRemoteAssetThumbnailLastAccessTime(it.id)
                    return@let cacheFile
                }
                // The stale remote row is removed before returning null, and the local lookup
                // below still runs.
                db.removeRemoteAssetThumbnailById(it.id)
                return@let null
            }
        }
        // A remote hit wins even if a local thumbnail for the same asset also exists.
        if (dbRemoteAssetThumbnail != null) {
            return@use dbRemoteAssetThumbnail
        }
        val localId = dbAsset.localId
        // An asset with no valid local object id cannot have a local thumbnail row, so the query
        // is skipped.
        if (!Database.isValidObjectId(localId)) {
            return@use null
        }
        val dbLocalAssetThumbnail = db.findLocalAssetThumbnailBy(
            localId,
            index,
            size
        ) ?: return@use null
        // Local thumbnails live under the data-file path keyed by local id, not under the cache
        // path used for remote ids.
        val dataFile = LocalFileManager.getAssetThumbnailDataFile(
            context,
            serverId,
            localId,
            index,
            size,
            dbLocalAssetThumbnail.extension
        )
        // Same cleanup as the remote branch: the row is dropped when its file has vanished, and
        // the caller sees a miss.
        if (!dataFile.exists()) {
            db.removeLocalAssetThumbnailById(dbLocalAssetThumbnail.id)
            return@use null
        }
        db.updateLocalAssetThumbnailLastAccessTime(dbLocalAssetThumbnail.id)
        return@use dataFile
    }
}

/**
 * Starts the thumbnail download through promiseRunDownload. The caller's Progress reporter is
 * wrapped so that each HttpProgress the action reports is forwarded to it unchanged.
 */
internal fun UserSessionCore.promiseDownloadAssetThumbnailFile(
    remoteAssetId: String,
    index: Int,
    size: ThumbnailSize,
    progress: ProgressReporter<Progress>
): Promise<File> {
    return promiseRunDownload(
        DownloadAssetThumbnailFileAction(
            this,
            remoteAssetId,
            index,
            size,
            ProgressReporter<HttpProgress> { progress.report(it) }
        )
    )
}

/**
 * Builds a SMALL thumbnail by downscaling the file that SmallThumbnailFromMediumOuter produces. It
 * works under the SMALL thumbnail key, so it is serialized with downloads and other builds of the
 * same small thumbnail. The new file is stored as a remote cache entry.
 */
private fun UserSessionCore.promiseCreateSmallSizeAssetThumbnailFileFromMediumSize(
    asset: AssetTag,
    index: Int,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<File> {
    return promiseWhen(
        SmallThumbnailFromMediumOuter(
            this,
            asset,
            index,
            { onProgress(it as Transfer<Progress>) }
        )
    ).succeeded {
            val mediumSizeAssetThumbnailFile = it.value
            val serverId = signedInUser.token.server.id
            // The asset is resolved again here because the key and the cache paths need its stored
            // local and remote ids. An unknown asset fails with FileNotFoundException.
            val dbAsset = Database.open().use { db ->
                db.resolveAsset(serverId, asset) ?: throw FileNotFoundException("Asset not found.")
            }
            // The key uses the SMALL size and the local id, the same parts
            // promiseGetAssetThumbnailFile uses for a small request. Both paths therefore queue on
            // one scheduler.
            val key = getDownloadAssetThumbnailKey(
                dbAsset.localId,
                index,
                ThumbnailSize.SMALL
            )

            val scheduler = it.scope.push(serialSchedulerMap.get(key))
            promiseWhen {
                // The cache is checked again inside the serialized block, because a task that held
                // the key earlier may already have written the small thumbnail.
                val cacheFile = getAssetThumbnailCacheFile(
                    dbAsset,
                    index,
                    ThumbnailSize.SMALL
                )
                if (cacheFile != null) {
                    return@promiseWhen cacheFile.deferSuccess()
                }
                // Generated thumbnails are named and recorded by remote id, so an asset without
                // one cannot be cached here and fails.
                val remoteId = dbAsset.remoteId ?: throw FileNotFoundException()
                val extension = FilePathUtils.getExtension(mediumSizeAssetThumbnailFile.path)
                // The output format follows the medium file's extension: types that notHaveAlpha
                // reports as alpha-free are written as JPEG, and all others as PNG to keep
                // transparency.
                val format = if (SupportedMediaTypes.notHaveAlpha(extension)) {
                    Bitmap.CompressFormat.JPEG
                } else {
                    Bitmap.CompressFormat.PNG
                }
                val mediumSizeBitmap = BitmapUtil.safeDecodeFile(context, mediumSizeAssetThumbnailFile)
                // The temp file sits next to the thumbnail cache and is pushed onto the promise
                // scope, like the scheduler above.
                val tempFile = it.scope.push(
                    TempFile(
                        LocalFileManager.ensureAssetThumbnailTempFile(
                            context,
                            serverId,
                            remoteId,
                            index,
                            ThumbnailSize.SMALL
                        )
                    )
                )
                AssetUtils.saveThumbnailFile(
                    mediumSizeBitmap,
                    tempFile.file(),
                    format,
                    ThumbnailSize.SMALL
                )
                // The size is read before the rename, so the database records the bytes just
                // written.
                val fileSize = tempFile.file().length()
                // The extension comes from the chosen format, not from the medium file, so the
                // cache file name and the database row match the actual encoding.
                val fileExtension = BitmapUtil.getExtension(format)
                val dstFile = LocalFileManager.getAssetThumbnailCacheFile(
                    context,
                    serverId,
                    remoteId,
                    index,
                    ThumbnailSize.SMALL,
                    fileExtension
                )
                // A failed move raises IOException. shouldRetryToGetThumbnail does not treat that
                // as retryable, so callers see it as a final failure.
                if (!tempFile.renameTo(dstFile)) {
                    throw IOException("Failed to move file.(${tempFile.file().path})")
                }
                // The row is written only after the file is in its final place, so a row from this
                // path never names an unmoved file.
                Database.open().use { db ->
                    db.createOrUpdateRemoteAssetThumbnail(
                        serverId,
                        remoteId,
                        index,
                        ThumbnailSize.SMALL,
                        fileExtension,
                        fileSize
                    )
                }
                return@promiseWhen tempFile.detach()!!.deferSuccess()
            }.getOn(scheduler.get(), it)
        }
}

/**
 * Renders a drawn (stroke) asset into a PNG thumbnail. The ink data is unzipped from the asset
 * file. The optional thumbnailBitmapSize, the caller's content size, is passed to the renderer.
 * The file is then moved into the remote cache and recorded.
 */
private fun UserSessionCore.createAssetThumbnailFileFromDrawnAssetFile(
    file: File,
    serverId: Long,
    remoteId: String,
    index: Int,
    size: ThumbnailSize,
    thumbnailBitmapSize: PointF?
): File {
    val inkObjectDataSet = DrawSerializer.unzip(file)
    val tempFile = TempFile(
        LocalFileManager.ensureAssetThumbnailTempFile(
            context,
            serverId,
            remoteId,
            index,
            size
        )
    )
    // use closes the TempFile whether the block returns or throws, including when the rename or
    // the database write fails.
    tempFile.use {
        AssetUtils.saveDrawnThumbnailFile(
            inkObjectDataSet,
            it.file(),
            size,
            thumbnailBitmapSize
        )
        val fileSize = it.file().length()
        // Drawn thumbnails are always PNG, whatever the source file extension is.
        val extension = SupportedMediaTypes.IMAGE_PNG.extension
        val dstFile = LocalFileManager.getAssetThumbnailCacheFile(
            context,
            serverId,
            remoteId,
            index,
            size,
            extension
        )
        // A rename failure throws before any database row is written for this thumbnail.
        if (!it.renameTo(dstFile)) {
            throw IOException("Failed to move file.(${it.file().path})")
        }
        Database.open().use { db ->
            db.createOrUpdateRemoteAssetThumbnail(
                serverId,
                remoteId,
                index,
                size,
                extension,
                fileSize
            )
        }
        // The result comes from detach() on the TempFile after the move, not from dstFile
        // directly.
        return it.detach()!!
    }
}

/**
 * Renders one PDF page into a JPEG thumbnail. Here index is the page number passed to openPage, so
 * an index outside the page count fails inside the renderer.
 */
private fun UserSessionCore.createAssetThumbnailFileFromPdfAssetFile(
    file: File,
    serverId: Long,
    remoteId: String,
    index: Int,
    size: ThumbnailSize
): File {
    // The descriptor and the renderer are both closed by use, in reverse order, after the
    // thumbnail is stored.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
        PdfCompat.createPdfRenderer(pfd).use { renderer ->
            val tempFile = TempFile(
                LocalFileManager.ensureAssetThumbnailTempFile(
                    context,
                    serverId,
                    remoteId,
                    index,
                    size
                )
            )
            tempFile.use {
                // The page is closed before the file size is read and the file is moved.
                renderer.openPage(index).use { page ->
                    val thumbnailBitmapSize =
                        AssetUtils.getThumbnailBitmapSize(page.width.toFloat(), page.height.toFloat(), size)
                    // The matrix maps page units to bitmap pixels separately on each axis. For
                    // example, a 612 by 792 page with a 306 by 396 thumbnail size gives a scale of
                    // 0.5 on both axes.
                    val transform = Matrix()
                    transform.postScale(
                        thumbnailBitmapSize.x.toFloat() / page.width,
                        thumbnailBitmapSize.y.toFloat() / page.height
                    )
                    // The bitmap is filled white before rendering, so transparent page areas come
                    // out white in the JPEG.
                    BitmapContainer(
                        Bitmap.createBitmap(
                            thumbnailBitmapSize.x,
                            thumbnailBitmapSize.y,
                            Bitmap.Config.ARGB_8888
                        )
                    ).use { bitmap ->
                        bitmap.get().eraseColor(Color.WHITE)
                        // 1: render for display
                        page.render(
                            bitmap.get(),
                            null,
                            transform,
                            1
                        )
                        // JPEG suits this output because the background is opaque white.
                        BitmapUtil.writeToFile(bitmap.get(), it.file(), Bitmap.CompressFormat.JPEG)
                    }
                }
                // The file is complete here, since the page and bitmap blocks have ended.
                val fileSize = it.file().length()
                val extension = SupportedMediaTypes.IMAGE_JPEG.extension
                val dstFile = LocalFileManager.getAssetThumbnailCacheFile(
                    context,
                    serverId,
                    remoteId,
                    index,
                    size,
                    extension
                )
                if (!it.renameTo(dstFile)) {
                    throw IOException("Failed to move file.(${it.file().path})")
                }
                Database.open().use { db ->
                    db.createOrUpdateRemoteAssetThumbnail(
                        serverId,
                        remoteId,
                        index,
                        size,
                        extension,
                        fileSize
                    )
                }
                // return@use leaves the tempFile block, and its value becomes the result of the
                // renderer and descriptor blocks as well.
                return@use it.detach()!!
            }
        }
    }
}

/**
 * Builds a picture thumbnail from the decoded asset image, keeping the same JPEG or PNG choice by
 * source extension as the small-from-medium path.
 */
private fun UserSessionCore.createAssetThumbnailFileFromPictureAssetFile(
    file: File,
    serverId: Long,
    remoteId: String,
    index: Int,
    size: ThumbnailSize
): File {
    val extension = FilePathUtils.getExtension(file.path)
    val format = if (SupportedMediaTypes.notHaveAlpha(extension)) {
        Bitmap.CompressFormat.JPEG
    } else {
        Bitmap.CompressFormat.PNG
    }
    // The whole asset image is decoded before the temp file exists, so a decode failure leaves no
    // temp file behind.
    val bitmap = BitmapUtil.safeDecodeFile(context, file)
    val tempFile = TempFile(
        LocalFileManager.ensureAssetThumbnailTempFile(
            context,
            serverId,
            remoteId,
            index,
            size
        )
    )
    tempFile.use {
        AssetUtils.saveThumbnailFile(
            bitmap,
            it.file(),
            format,
            size
        )
        val fileSize = it.file().length()
        // As in the medium path, the stored extension follows the chosen format, not the source
        // file.
        val fileExtension = BitmapUtil.getExtension(format)
        val dstFile = LocalFileManager.getAssetThumbnailCacheFile(
            context,
            serverId,
            remoteId,
            index,
            size,
            fileExtension
        )
        if (!it.renameTo(dstFile)) {
            throw IOException("Failed to move file.(${it.file().path})")
        }
        Database.open().use { db ->
            db.createOrUpdateRemoteAssetThumbnail(
                serverId,
                remoteId,
                index,
                size,
                fileExtension,
                fileSize
            )
        }
        return it.detach()!!
    }
}

/**
 * Builds a video thumbnail from the frame at time zero, saved as JPEG.
 */
private fun UserSessionCore.createAssetThumbnailFileFromVideoAssetFile(
    file: File,
    serverId: Long,
    remoteId: String,
    index: Int,
    size: ThumbnailSize
): File {
    // The retriever is released in finally, so it is freed even when setDataSource or frame
    // extraction throws.
    val retriever = MediaMetadataRetriever()
    val bitmap = try {
        retriever.setDataSource(file.path)
        retriever.getFrameAtTime(0L)
    } finally {
        retriever.release()
    }
    val tempFile = TempFile(
        LocalFileManager.ensureAssetThumbnailTempFile(
            context,
            serverId,
            remoteId,
            index,
            size
        )
    )
    tempFile.use {
        // Video thumbnails are always JPEG.
        AssetUtils.saveThumbnailFile(
            bitmap,
            it.file(),
            Bitmap.CompressFormat.JPEG,
            size
        )
        val fileSize = it.file().length()
        val extension = SupportedMediaTypes.IMAGE_JPEG.extension
        val dstFile = LocalFileManager.getAssetThumbnailCacheFile(
            context,
            serverId,
            remoteId,
            index,
            size,
            extension
        )
        if (!it.renameTo(dstFile)) {
            throw IOException("Failed to move file.(${it.file().path})")
        }
        Database.open().use { db ->
            db.createOrUpdateRemoteAssetThumbnail(
                serverId,
                remoteId,
                index,
                size,
                extension,
                fileSize
            )
        }
        return it.detach()!!
    }
}

/**
 * Fallback that generates a thumbnail from the full asset file. It first obtains the file through
 * promiseGetAssetFile, which may download it. It then takes the thumbnail key's scheduler,
 * rechecks the cache and dispatches on the file type.
 */
private fun UserSessionCore.promiseCreateAssetThumbnailFileFromAssetFile(
    asset: AssetTag,
    index: Int,
    size: ThumbnailSize,
    thumbnailBitmapSize: PointF?,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<File> {
    return promiseGetAssetFile(asset, onProgress).succeeded {
        val file = it.value
        val serverId = signedInUser.token.server.id
        val dbAsset = Database.open().use { db ->
            db.resolveAsset(serverId, asset) ?: throw FileNotFoundException("Asset not found.")
        }
        // Generated thumbnails are stored under the remote id, so a local-only asset fails here
        // with a non-retryable FileNotFoundException.
        val remoteId = dbAsset.remoteId ?: throw FileNotFoundException()
        // This is the same key promiseGetAssetThumbnailFile uses for this size, so generation and
        // download of one thumbnail never run at the same time.
        val key = getDownloadAssetThumbnailKey(dbAsset.localId, index, size)
        val scheduler = it.scope.push(serialSchedulerMap.get(key))
        promiseWhen {
            // The check is repeated after waiting for the scheduler, because an earlier holder of
            // the key may have produced the file.
            val cacheFile = getAssetThumbnailCacheFile(dbAsset, index, size)
            if (cacheFile != null) {
                return@promiseWhen cacheFile.deferSuccess()
            }
            val extension = FilePathUtils.getExtension(file.path)
            // Stroke files are checked before getClipType, so drawn assets always go to the drawn
            // renderer.
            if (extension in SupportedMediaTypes.LOILONOTE_STROKE_EXTENSIONS) {
                return@promiseWhen createAssetThumbnailFileFromDrawnAssetFile(
                    file,
                    serverId,
                    remoteId,
                    index,
                    size,
                    thumbnailBitmapSize
                ).deferSuccess()
            }
            // PDF, picture and video each have a builder. Every other clip type, such as audio,
            // fails with VoidThumbnailException.
            return@promiseWhen when (SupportedMediaTypes.getClipType(file, extension)) {
                Clip.Type.PDF -> createAssetThumbnailFileFromPdfAssetFile(
                    file,
                    serverId,
                    remoteId,
                    index,
                    size
                ).deferSuccess()
                Clip.Type.PICTURE -> createAssetThumbnailFileFromPictureAssetFile(
                    file,
                    serverId,
                    remoteId,
                    index,
                    size
                ).deferSuccess()
                Clip.Type.VIDEO -> createAssetThumbnailFileFromVideoAssetFile(
                    file,
                    serverId,
                    remoteId,
                    index,
                    size
                ).deferSuccess()
                else -> VoidThumbnailException().deferFail()
            }
        }.getOn(scheduler.get(), it)
    }
}

/**
 * Decides whether a thumbnail failure should fall back to building one locally. Only
 * ServerResourceMissingException and an HTTP 404 qualify. For example, HTTP 500 or an IOException
 * returns false.
 */
internal fun UserSessionCore.shouldRetryToGetThumbnail(exception: Exception): Boolean {
    when (exception) {
        is ServerResourceMissingException -> return true
        is HttpResponseException -> return exception.code == 404
    }
    return false
}

/**
 * Gets a thumbnail file in up to three stages. First come the cache and a download. If the server
 * lacks it and the size is SMALL, the next stage builds it from the medium thumbnail. If the
 * failure is still retryable, the last stage builds it from the full asset, and a failure there
 * goes through GetAssetThumbnailFileFailCallback with the exception that reached that stage.
 */
fun UserSessionCore.promiseGetAssetThumbnailFile(
    asset: AssetTag,
    index: Int,
    size: ThumbnailSize,
    contentSize: PointF?,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<File> {
    return promiseWhen {
        val serverId = signedInUser.token.server.id
        val dbAsset = Database.open().use { db ->
            db.resolveAsset(serverId, asset) ?: throw FileNotFoundException("Asset not found.")
        }
        // The key combines local id, index and size, so a different size of the same asset gets
        // its own queue.
        val key = getDownloadAssetThumbnailKey(dbAsset.localId, index, size)
        val scheduler = it.scope.push(serialSchedulerMap.get(key))
        // The distributor is shared per key, so every caller waiting on the same thumbnail gets
        // progress from the single download.
        val progressDistributor = it.scope.push(progressManager.get(key) { progress ->
            onProgress(Transfer(it, progress))
        })
        promiseWhen {
            // The cache check runs inside the serialized block, so a request queued behind a
            // finished download finds the file instead of downloading again.
            val cacheFile = getAssetThumbnailCacheFile(dbAsset, index, size)
            if (cacheFile != null) {
                return@promiseWhen cacheFile.deferSuccess()
            }
            // Without a remote id there is nothing to download. The FileNotFoundException is not
            // retryable and ends the chain.
            val remoteId = dbAsset.remoteId ?: throw FileNotFoundException()
            promiseDownloadAssetThumbnailFile(remoteId, index, size, progressDistributor).get(it)
        }.getOn(scheduler.get(), it)
    }.failed {
        val exception = it.exception
        // Non-retryable failures pass through both failed stages unchanged.
        if (!shouldRetryToGetThumbnail(exception)) {
            return@failed it.asDeferred()
        }
        // 中サイズのサムネイルから作れる場合は中サイズのを取る
        return@failed if (size == ThumbnailSize.SMALL) {
            // Only SMALL can come from the medium thumbnail. Other sizes pass the failure on so
            // the asset-file stage below handles them.
            LoiLog.i("Try to create thumbnail file from medium size bitmap.")
            promiseCreateSmallSizeAssetThumbnailFileFromMediumSize(
                asset,
                index,
                onProgress
            ).get(it)
        } else {
            it.asDeferred()
        }
    }.failed {
        // This failure is either the original one, for non-small sizes, or the one from the
        // small-from-medium attempt.
        val exception = it.exception
        if (!shouldRetryToGetThumbnail(exception)) {
            return@failed it.asDeferred()
        }
        LoiLog.i("Try to create thumbnail file from asset file.")
        // contentSize reaches only the drawn-asset renderer as its target bitmap size. The other
        // builders ignore it.
        return@failed promiseCreateAssetThumbnailFileFromAssetFile(
            asset,
            index,
            size,
            contentSize,
            onProgress
        ).failed(GetAssetThumbnailFileFailCallback<File>(exception)).get(it)
    }
}

/**
 * Same fallback chain as promiseGetAssetThumbnailFile, but the result is a decoded bitmap with its
 * orientation. The first stage is GetAssetThumbnailAction. Files built by the fallbacks are
 * decoded with safeDecodeFileAndGetOrientation.
 */
fun UserSessionCore.promiseGetAssetThumbnail(
    asset: AssetTag,
    index: Int,
    size: ThumbnailSize,
    contentSize: PointF?,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation> {
    return promiseWhen(
        GetAssetThumbnailAction(
            this,
            asset,
            index,
            size,
            onProgress
        )
    ).failed {
        val exception = it.exception
        if (!shouldRetryToGetThumbnail(exception)) {
            return@failed it.asDeferred()
        }
        // For sizes other than SMALL, control reaches it.asDeferred below, and the asset-file
        // stage handles the retry.
        if (size == ThumbnailSize.SMALL) {
            LoiLog.i("Try to create thumbnail from medium size bitmap.")
            return@failed promiseCreateSmallSizeAssetThumbnailFileFromMediumSize(
                asset,
                index,
                onProgress
            ).succeeded {
                // The small file built from the medium one is decoded here, so this chain still
                // returns a bitmap rather than a file.
                BitmapUtil.safeDecodeFileAndGetOrientation(context, it.value).deferSuccess()
            }.get(it)
        }
        it.asDeferred()
    }.failed {
        val exception = it.exception
        if (!shouldRetryToGetThumbnail(exception)) {
            return@failed it.asDeferred()
        }
        LoiLog.i("Try to create thumbnail from asset file.")
        // The exception captured above goes to GetAssetThumbnailFailCallback if building from the
        // asset file also fails.
        return@failed promiseCreateAssetThumbnailFileFromAssetFile(
            asset,
            index,
            size,
            contentSize,
            onProgress
        ).succeeded {
            BitmapUtil.safeDecodeFileAndGetOrientation(context, it.value).deferSuccess()
        }.failed(GetAssetThumbnailFailCallback<BitmapAndOrientation>(exception)).get(it)
    }
}


/**
 * Returns the asset's file on disk, or null. It checks the remote cache file by remote id first,
 * then the local data file by local id. A hit refreshes that asset's last access time. Unlike the
 * thumbnail lookup, a miss deletes no database rows.
 */
private fun UserSessionCore.getAssetCacheFile(
    serverId: Long,
    asset: AssetTag
): File? {
    // A null extension becomes an empty string when the cache path is built.
    asset.remoteId?.let { remoteId ->
        val cacheFile = LocalFileManager.getAssetCacheFile(
            context,
            serverId,
            remoteId,
            asset.extension ?: ""
        )
        if (cacheFile.exists()) {
            Database.open().use {
                it.updateAssetLastAccessTimeBy(serverId, remoteId)
            }
            return cacheFile
        }
    }
    // The data file is only looked for when the local id is a valid object id.
    if (Database.isValidObjectId(asset.localId)) {
        val dataFile = LocalFileManager.getAssetDataFile(
            context,
            serverId,
            asset.localId,
            asset.extension ?: ""
        )
        if (dataFile.exists()) {
            Database.open().use {
                it.updateAssetLastAccessTimeById(asset.localId)
            }
            return dataFile
        }
    }
    return null
}

/**
 * Runs the asset download through promiseRunDownload, forwarding each HttpProgress to the caller's
 * Progress reporter.
 */
private fun UserSessionCore.promiseDownloadAssetFile(
    asset: AssetTag,
    progress: ProgressReporter<Progress>
): Promise<File> {
    return promiseRunDownload(
        DownloadAssetFileLambda(
            this,
            asset,
            ProgressReporter<HttpProgress> { progress.report(it) }
        )
    )
}

/**
 * Returns the asset's file, downloading it when no cached copy exists. The key depends only on the
 * local id, so concurrent requests for one asset share a scheduler and a progress distributor, and
 * a later request finds the earlier download in the cache.
 */
fun UserSessionCore.promiseGetAssetFile(
    asset: AssetTag,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<File> {
    return promiseWhen {
        val serverId = signedInUser.token.server.id
        val dbAsset = Database.open().use { db ->
            db.resolveAsset(serverId, asset) ?: throw FileNotFoundException("Asset not found.")
        }
        val key = getDownloadAssetKey(dbAsset.localId)
        val scheduler = it.scope.push(serialSchedulerMap.get(key))
        val progressDistributor = it.scope.push(progressManager.get(key) { progress ->
            onProgress(Transfer(it, progress))
        })
        promiseWhen {
            val cacheFile = getAssetCacheFile(serverId, dbAsset)
            if (cacheFile != null) {
                // On a cache hit the distributor gets FINISH directly, so listeners see completion
                // without any download progress.
                progressDistributor.report(SimpleProgress.FINISH)
                return@promiseWhen cacheFile.deferSuccess()
            }
            // The value is discarded; the line only fails early with a clear message when there is
            // no remote id to download.
            dbAsset.remoteId ?: throw FileNotFoundException("Remote id is null.")
            promiseDownloadAssetFile(dbAsset, progressDistributor).get(it)
        }.getOn(scheduler.get(), it)
    }
}

/**
 * Logs the asset's description and extension, then runs UploadAssetAction with the caller's
 * progress callback.
 */
internal fun UserSessionCore.promiseUploadAsset(
    asset: AssetTag,
    onProgress: (Progress) -> Unit
): Promise<Boolean> {
    LoiLog.d("upload ${asset.description} , ${asset.extension}")
    return promiseWhen(
        UploadAssetAction(
            this,
            asset,
            onProgress
        )
    )
}

/**
 * The progress callback receives an untyped value, which is cast to Progress before it reaches the
 * caller.
 */
fun UserSessionCore.promiseUploadAssetsInClips(
    clips: Collection<Clip>,
    onProgress: (Progress) -> Unit
): Promise<Unit> {
    return promiseWhen(
        UploadAssetsInClipsLambda(
            this,
            clips,
            { onProgress(it as Progress) }
        )
    )
}

/**
 * Turns an asset into clips. It gets the file as promiseGetAssetFile does, under the same
 * per-asset key, but reports progress through ClipProgressListener, and a cache hit reports no
 * FINISH. It then builds one clip per PDF page, or a single picture, video or audio clip.
 */
fun UserSessionCore.promiseCreateClipsFromAsset(asset: AssetTag): Promise<ArrayList<Clip>> {
    return promiseWhen {
        val serverId = signedInUser.token.server.id
        val dbAsset = Database.open().use { db ->
            db.resolveAsset(serverId, asset) ?: throw FileNotFoundException("Asset not found.")
        }
        val key = getDownloadAssetKey(dbAsset.localId)
        val scheduler = it.scope.push(serialSchedulerMap.get(key))
        val progressDistributor = it.scope.push(
            progressManager.get(
                key,
                ClipProgressListener
            )
        )
        promiseWhen {
            val cacheFile = getAssetCacheFile(serverId, dbAsset)
            if (cacheFile != null) {
                return@promiseWhen cacheFile.deferSuccess()
            }
            dbAsset.remoteId ?: throw FileNotFoundException("Remote id is null.")
            promiseDownloadAssetFile(dbAsset, progressDistributor).get(it)
        }.succeeded {
            // The stored extension is required to pick the clip type; an asset without one fails
            // before the file is inspected.
            val extension = dbAsset.extension ?: throw Exception("Unknown file format.")
            val clipType = SupportedMediaTypes.getClipType(it.value, extension)
            when (clipType) {
                Clip.Type.PDF -> {
                    // Each page becomes a PdfClip sized in page units and tied to its page number.
                    ParcelFileDescriptor.open(
                        it.value,
                        ParcelFileDescriptor.MODE_READ_ONLY
                    ).use { pfd ->
                        PdfCompat.createPdfRenderer(pfd).use { renderer ->
                            val clips = ArrayList<Clip>(renderer.pageCount)
                            val uploader = signedInUser.user.toTag()
                            // Pages are opened one at a time and closed before the next one opens.
                            for (i in 0 until renderer.pageCount) {
                                renderer.openPage(i).use { page ->
                                    clips.add(
                                        PdfClip(
                                            uploader,
                                            PdfContent(
                                                PointF(page.width.toFloat(), page.height.toFloat()),
                                                dbAsset,
                                                i
                                            ),
                                            Gadgets(TextGadget.otherClipDefault())
                                        )
                                    )
                                }
                            }
                            // Each clip is linked to the next in one group. For 3 pages that is 0
                            // to 1 and 1 to 2. With 0 pages the range 0 until -1 is empty.
                            for (i in 0 until clips.size - 1) {
                                NodeUtils.connect(
                                    clips[i],
                                    false,
                                    clips[i + 1],
                                    NodeUtils.As.SAME_GROUP
                                )
                            }
                            // Only the first clip is folded. An empty PDF yields an empty list
                            // without error.
                            clips.firstOrNull()?.also {
                                NodeUtils.fold(it)
                            }
                            clips.deferSuccess()
                        }
                    }
                }
                Clip.Type.PICTURE -> {
                    // Width and height are computed from the stored pixel size together with the
                    // EXIF orientation, so the clip size follows the orientation tag.
                    val info = BitmapUtil.queryBitmapInfo(it.value)
                    val exifOrientation = BitmapUtil.getExifOrientation(it.value.absolutePath)
                    val width = BitmapUtil.getWidth(info.width, info.height, exifOrientation)
                    val height = BitmapUtil.getHeight(info.width, info.height, exifOrientation)
                    val uploader = signedInUser.user.toTag()
                    val clip = PictureClip(
                        uploader,
                        PictureContent(
                            PointF(
                                width.toFloat(),
                                height.toFloat()
                            ),
                            dbAsset
                        ),
                        Gadgets(TextGadget.otherClipDefault())
                    )
                    val clips = arrayListOf<Clip>()
                    clips.add(clip)
                    clips.deferSuccess()
                }
                Clip.Type.VIDEO -> {
                    // The video info is closed by use after the clip is built. The clip plays the
                    // whole video from 0 to durationUs.
                    MediaUtil.queryVideoInfo(it.value).use { info ->
                        val uploader = signedInUser.user.toTag()
                        // とりあえず全尺再生で作成
                        val durationUs = info.durationUs
                        val clip = VideoClip(
                            durationUs,
                            uploader,
                            VideoContent(
                                PointF(info.width.toFloat(), info.height.toFloat()),
                                dbAsset,
                                PlaybackRange(
                                    0L,
                                    durationUs
                                ),
                                Volume(
                                    false,
                                    1.0f
                                )
                            ),
                            Gadgets(TextGadget.otherClipDefault())
                        )
                        val clips = arrayListOf<Clip>()
                        clips.add(clip)
                        clips.deferSuccess()
                    }
                }
                Clip.Type.AUDIO -> {
                    // The audio clip likewise covers the full duration, from 0 to durationUs.
                    val durationUs = MediaUtil.queryDurationUs(it.value)
                    val uploader = signedInUser.user.toTag()
                    // とりあえず全尺再生で作成
                    val clip = AudioClip(
                        durationUs,
                        uploader,
                        AudioContent(
                            -1,
                            dbAsset,
                            PlaybackRange(
                                0L,
                                durationUs
                            ),
                            Volume(
                                false,
                                1.0f
                            )
                        ),
                        Gadgets(TextGadget.otherClipDefault())
                    )
                    val clips = arrayListOf<Clip>()
                    clips.add(clip)
                    clips.deferSuccess()
                }
                else -> throw Exception("Not supported file.($extension)")
            }
        }.getOn(scheduler.get(), it)
    }
}
