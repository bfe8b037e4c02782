/*
 * Resolves a document's page thumbnails, ink attachment layers and document body for the signed-in
 * user's session, using local cache files recorded in the database first and downloading from the
 * server when a file is missing or stale. Each resolver pushes a scheduler from serialSchedulerMap
 * and a progress distributor from progressManager, both taken for a download key, onto the promise
 * scope. It then runs its check-cache-then-download step with getOn on that scheduler, so work for
 * one key is queued there and every waiting caller gets the progress. Thumbnail entry points try
 * the annotation-layer thumbnail first and fall back to the plain document thumbnail. Ink entry
 * points try the page's attachment layer, which is the latest one checked against a server
 * generation or a fixed snapshot, and then the gadget's asset. Patch and flush calls use a
 * separate per-page patch scheduler.
 */
package tv.dratenix.loilonote.session

import kotlin.jvm.internal.Ref
import android.graphics.Bitmap
import android.graphics.PointF
import android.media.ExifInterface
import java.io.File
import java.io.IOException
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateCacheFile
import tv.dratenix.loilonote.db2.createOrUpdateDocumentThumbnail
import tv.dratenix.loilonote.db2.findDocumentAnnotationSnapshotThumbnailBy
import tv.dratenix.loilonote.db2.findDocumentAnnotationThumbnailBy
import tv.dratenix.loilonote.db2.findDocumentBy
import tv.dratenix.loilonote.db2.findDocumentSnapshotThumbnailBy
import tv.dratenix.loilonote.db2.findDocumentThumbnailBy
import tv.dratenix.loilonote.db2.removeCacheFileById
import tv.dratenix.loilonote.db2.removeDocumentAnnotationThumbnailById
import tv.dratenix.loilonote.db2.removeDocumentById
import tv.dratenix.loilonote.db2.removeDocumentThumbnailById
import tv.dratenix.loilonote.db2.updateDocumentAnnotationSnapshotThumbnailLastAccessTime
import tv.dratenix.loilonote.db2.updateDocumentAnnotationThumbnailLastAccessTime
import tv.dratenix.loilonote.db2.updateDocumentLastAccessTime
import tv.dratenix.loilonote.db2.updateDocumentSnapshotThumbnailLastAccessedTime
import tv.dratenix.loilonote.db2.updateDocumentThumbnailLastAccessTime
import tv.dratenix.loilonote.model.DocumentAttachmentStore
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.DrawnGadget
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.loilonote.util.AssetUtils
import tv.dratenix.loilonote.util.concurrent.SerialSchedulerMap
import tv.dratenix.loilonote.util.simplify
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.napis.downloadAnnotationLayerThumbnail
import tv.dratenix.napis.directGet
import tv.dratenix.napis.downloadAnnotationLayerSnapshotThumbnail
import tv.dratenix.napis.downloadFile
import tv.dratenix.napis.getAttachmentLayerSnapshot
import tv.dratenix.napis.downloadDocumentSnapshotThumbnail
import tv.dratenix.napis.downloadDocumentThumbnail
import tv.dratenix.napis.getAnnotationLayerThumbnailGeneration
import tv.dratenix.napis.getAttachmentLayer
import tv.dratenix.napis.getDocumentThumbnailGeneration
import tv.dratenix.napis.headAttachmentLayer
import tv.dratenix.napis.markDocumentAsRead
import tv.dratenix.napis.patchAttachmentLayer
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferCancel
import tv.dratenix.promise.kotlin.deferFailure
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.promise.kotlin.promiseNotImpl
import tv.dratenix.promise.kotlin.promiseSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.ink.MutableInkObjectDataSet
import tv.dratenix.series.NodeUtils
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.FilePathUtils
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.TempFile
import tv.dratenix.utils.kotlin.getNamedLong

/**
 * Returns the cached page thumbnail file for this server, document, page and size, or null. When
 * targetGeneration is given, a cached file only counts if its database row carries that
 * generation. Example: the row has generation 3 and the caller passes 4, so the row is removed,
 * the file is deleted and null is returned, and the caller downloads a fresh copy. Passing null
 * accepts any existing file whatever its generation.
 */
internal fun UserSessionCore.getDocumentThumbnailCacheFile(
    documentId: Long,
    pageIndex: Int,
    thumbSize: ThumbnailSize,
    targetGeneration: Long? = null
): File? =
    Database.open().use { db ->
        val serverId = signedInUser.token.server.id

        // The `return null` leaves the whole function from inside the `use` lambda; because `use`
        // is inline and closes in a finally block, the database is still closed on this path.
        val tag = db.findDocumentThumbnailBy(serverId, documentId, pageIndex, thumbSize)
            ?: return null

        // The file name depends on the extension stored in the row, which can be jpg or png
        // depending on how the file was produced, so the row must be read before the file can be
        // located.
        val cacheFile = LocalFileManager.getDocumentThumbnailCacheFile(
            context,
            serverId,
            documentId,
            pageIndex,
            thumbSize,
            tag.extension
        )
        // There are three outcomes: a matching file refreshes the row's last access time and is
        // returned; a file with the wrong generation is dropped with its row; a missing file only
        // drops its row.
        val isCacheAvailable = if (cacheFile.exists()) {
            if (targetGeneration == null || tag.generation == targetGeneration) {
                db.updateDocumentThumbnailLastAccessTime(tag.id)
                true
            } else {
                // The row is removed and the outdated file is deleted together, so no row is left
                // pointing at deleted content.
                db.removeDocumentThumbnailById(tag.id)
                FileUtils.delete(cacheFile)
                false
            }
        } else {
            // The row outlived its file, for example after the file was removed from disk, so it
            // is removed to keep the database consistent with the cache directory.
            db.removeDocumentThumbnailById(tag.id)
            false
        }
        if (isCacheAvailable) {
            cacheFile
        } else {
            null
        }
    }

/**
 * Asks the server for the current generation of one page thumbnail without downloading the image.
 * DocumentThumbnailGenerationSuccess turns the response into a nullable Long, which callers pass
 * as targetGeneration to reject outdated cache files.
 */
internal fun UserSessionCore.promiseGetDocumentThumbnailGeneration(
    documentId: Long,
    index: Int,
    size: ThumbnailSize
): Promise<Long?> =
    promiseRunUserFunction {
        // The size is sent as ThumbnailSize.key, and noBody(true) builds the request without
        // reading a response body.
        it.value.client.getDocumentThumbnailGeneration(it.value.token, documentId, index, size.key)
            .noBody(true)
            .promise()
            .get(it)
    }.succeeded(DocumentThumbnailGenerationSuccess)

/**
 * Downloads a page thumbnail through the authenticated API into a file and forwards each
 * HttpProgress update to the caller's reporter. The file it produces is what the resolvers decode;
 * this function does not touch the database.
 */
internal fun UserSessionCore.promiseDownloadDocumentThumbnailFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    progressReporter: ProgressReporter<Progress>
): Promise<File> =
    promiseRunDownload {
        // The same key and token pair from the session value is used by every download in this
        // file.
        it.value.client.downloadDocumentThumbnail(it.value.token, documentId, pageIndex, thumbSize.key)
            .asFile()
            .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
            .promise().get(it)
    }

/**
 * Downloads a thumbnail from a ready-made URL with directGet, so no session token is attached to
 * the request. The documentId, pageIndex and thumbSize parameters are not used in the request
 * itself.
 */
internal fun UserSessionCore.promiseDirectDownloadDocumentThumbnailFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    directUrl: String,
    progressReporter: ProgressReporter<Progress>
): Promise<File> =
    promiseRunDownload {
        it.value.client.directGet(directUrl)
            .asFile()
            .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
            .promise().get(it)
    }

/**
 * 生成 small thumbnail 缩略图。
 * @param midThumbnailFile middle thumbnail
 */
internal fun UserSessionCore.promiseCreateSmallThumbnailFileFromMediumThumbnailFile(
    midThumbnailFile: File,
    documentId: Long, pageIndex: Int
): Promise<File> =
    promiseWhen { whenParams ->
        val downloadKey = getDownloadDocumentThumbnailKey(
            documentId, pageIndex, ThumbnailSize.SMALL
        )
        // This scheduler is keyed like the SMALL thumbnail download, so creating the small file is
        // queued with any other SMALL work for the same page.
        val scopedScheduler =
            whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        // The inner promise is what runs on the scheduler; the outer one only sets up the scope
        // that holds the scheduler.
        promiseWhen { params ->
            val serverId = signedInUser.token.server.id
            // Sources whose extension cannot carry alpha are re-encoded as JPEG, and all others as
            // PNG, so transparency in the medium thumbnail survives in the small one.
            val compressFormat =
                if (SupportedMediaTypes.notHaveAlpha(FilePathUtils.getExtension(midThumbnailFile.path))) {
                    Bitmap.CompressFormat.JPEG
                } else {
                    Bitmap.CompressFormat.PNG
                }
            // The medium file is decoded in full before saveThumbnailFile scales it down to the
            // SMALL size.
            val orig = BitmapUtil.safeDecodeFile(context, midThumbnailFile)
            // The image is written to a temporary file first and moved into place afterwards, so
            // the cache path never holds a half-written image. The TempFile is pushed onto this
            // promise's scope.
            val tempFile = params.scope.push(
                TempFile(
                    LocalFileManager.ensureDocumentThumbnailTempFile(
                        context,
                        serverId, documentId, pageIndex, ThumbnailSize.SMALL
                    )
                )
            )
            AssetUtils.saveThumbnailFile(
                orig,
                tempFile.file(), compressFormat, ThumbnailSize.SMALL
            )
            // The byte length is read from the finished temp file and stored in the database row
            // together with the extension.
            val length = tempFile.file().length()
            // The extension comes from the chosen compress format, so it matches the name that
            // getDocumentThumbnailCacheFile later rebuilds from the row's extension.
            val extension = BitmapUtil.getExtension(compressFormat)
            // The target is the regular SMALL cache path, so later calls to
            // getDocumentThumbnailCacheFile find this file without any download.
            if (!tempFile.renameTo(
                    LocalFileManager.getDocumentThumbnailCacheFile(
                        context,
                        serverId,
                        documentId,
                        pageIndex,
                        ThumbnailSize.SMALL,
                        extension
                    )
                )
            ) {
                // A failed move is reported as an IOException, which fails the promise before any
                // database row is written.
                throw IOException("Failed to move file.(${tempFile.file().path})")
            }
            // The new SMALL row takes the generation of the MEDIUM row it was derived from, or 0
            // if no MEDIUM row exists. Example: the medium row has generation 9, so the small row
            // is stored with 9 and passes a later check against server generation 9.
            Database.open().use { db ->
                val midThumbnailTag = db.findDocumentThumbnailBy(
                    serverId, documentId, pageIndex,
                    ThumbnailSize.MEDIUM
                )
                db.createOrUpdateDocumentThumbnail(
                    serverId, documentId, pageIndex, ThumbnailSize.SMALL,
                    extension, midThumbnailTag?.generation ?: 0, length
                )
            }
            // The detached file is handed on as the result, and the caller decodes it.
            deferSuccess(tempFile.detach()!!)
        }.getOn(scopedScheduler.get(), whenParams)
    }

/**
 * Resolves a page thumbnail without checking the server generation: it uses any cached file or
 * downloads one, then decodes it with its EXIF orientation. If a SMALL request fails with an
 * exception that shouldRetryToGetThumbnail accepts, it takes the MEDIUM thumbnail from the cache
 * or a download and builds the small file from it. Failures for other sizes, or other exceptions,
 * are passed on unchanged.
 */
internal fun UserSessionCore.promiseResolveDocumentThumbnail(
    documentId: Long, index: Int,
    size: ThumbnailSize,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation> =
    promiseWhen { whenParams ->
        val downloadKey = getDownloadDocumentThumbnailKey(documentId, index, size)
        // The scheduler and the progress distributor live on the outer scope, so they stay held
        // until the inner work run with getOn has finished.
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        // Each progress event for this key is wrapped in a Transfer that is bound to this call's
        // parameters before it reaches onProgress.
        val progressDistributor =
            whenParams.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(whenParams, it)) })
        promiseWhen { params ->
            val cacheFile = getDocumentThumbnailCacheFile(documentId, index, size)
            if (cacheFile != null) {
                deferSuccess(cacheFile)
            } else {
                promiseDownloadDocumentThumbnailFile(
                    documentId, index, size,
                    progressDistributor
                ).get(params)
            }
        }
            .succeeded<BitmapAndOrientation> { p ->
                deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, p.value))
            }
            .getOn(scopedScheduler.get(), whenParams)
    }.failed {
        // In this fallback the MEDIUM download is not queued on the MEDIUM key's scheduler, and
        // its progress goes straight to onProgress rather than through a progress distributor.
        if (size == ThumbnailSize.SMALL && shouldRetryToGetThumbnail(it.exception)) {
            // small 取不到时，用 medium 生成
            promiseWhen { whenParams ->
                getDocumentThumbnailCacheFile(documentId, index, ThumbnailSize.MEDIUM)
                    ?.let { midThumbFile -> deferSuccess(midThumbFile) }
                    ?: promiseDownloadDocumentThumbnailFile(
                        documentId, index, ThumbnailSize.MEDIUM,
                        ProgressReporter { progress -> onProgress(Transfer(whenParams, progress)) }
                    ).get(whenParams)
            }
                .succeeded { p ->
                    promiseCreateSmallThumbnailFileFromMediumThumbnailFile(p.value, documentId, index).get(p)
                }
                .succeeded<BitmapAndOrientation> { p ->
                    deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, p.value))
                }
                .get(it)
        } else {
            // Any failure that is not retried keeps its original exception.
            deferFailure(it.exception)
        }
    }

/**
 * Resolves a page thumbnail that may have changed on the server. It first asks for the current
 * generation and passes it as targetGeneration, so an outdated cached file is deleted and
 * downloaded again. Example: the server reports 7 and the cache row holds 5, so the cache is
 * discarded and the image is downloaded; if the server reports null, any cached file is accepted.
 */
internal fun UserSessionCore.promiseResolveMutableDocumentThumbnail(
    documentId: Long, index: Int,
    size: ThumbnailSize,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation> =
    promiseWhen { whenParams ->
        val downloadKey = getDownloadDocumentThumbnailKey(documentId, index, size)
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        val progressDistributor =
            whenParams.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(whenParams, it)) })
        promiseGetDocumentThumbnailGeneration(documentId, index, size)
            .succeeded {
                val cacheFile = getDocumentThumbnailCacheFile(documentId, index, size, it.value)
                if (cacheFile != null) {
                    deferSuccess(cacheFile)
                } else {
                    promiseDownloadDocumentThumbnailFile(
                        documentId, index, size,
                        progressDistributor
                    ).get(it)
                }
            }
            .succeeded<BitmapAndOrientation> { p ->
                deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, p.value))
            }
            .getOn(scopedScheduler.get(), whenParams)
    }.failed {
        // A failed SMALL request retries through promiseResolveDocumentThumbnail, which ignores
        // generations and can itself build the small file from the medium one.
        if (size == ThumbnailSize.SMALL && shouldRetryToGetThumbnail(it.exception)) {
            promiseResolveDocumentThumbnail(documentId, index, size, onProgress).get(it)
        } else {
            deferFailure(it.exception)
        }
    }

/**
 * Uses a pre-issued direct URL for the thumbnail when one applies, and otherwise uses the API path
 * through promiseResolveMutableDocumentThumbnail.
 */
internal fun UserSessionCore.promiseResolveMutableDocumentThumbnailWithDirectUrls(
    documentId: Long, index: Int,
    size: ThumbnailSize,
    directUrls: DocumentThumbnailUrls?,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation> {
    // 直链只用于第一页
    if (index == 0 && directUrls != null && !directUrls.isExpired) {
        // The generation that comes with the URLs becomes the targetGeneration for the cache
        // check, so a cached file produced from an older URL set is replaced.
        val generation = directUrls.generation
        // A URL set may lack an entry for this size; in that case the code skips to the API path
        // at the end of the function.
        val url = directUrls.getUrl(size)
        if (url != null) {
            return promiseWhen { whenParams ->
                val downloadKey = getDownloadDocumentThumbnailKey(documentId, index, size)
                val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
                val progressDistributor =
                    whenParams.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(whenParams, it)) })
                promiseWhen { params ->
                    val cacheFile = getDocumentThumbnailCacheFile(documentId, index, size, generation)
                    if (cacheFile != null) {
                        deferSuccess(cacheFile)
                    } else {
                        promiseDirectDownloadDocumentThumbnailFile(
                            documentId, index, size, url,
                            progressDistributor
                        ).get(params)
                    }
                }
                    .succeeded<BitmapAndOrientation> { p ->
                        deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, p.value))
                    }
                    .getOn(scopedScheduler.get(), whenParams)
            }.failed {
                // Any failure on the direct path, whether a cache error, a network error or a
                // rejected URL, falls back to the API-based resolver, which checks generations on
                // its own.
                promiseResolveMutableDocumentThumbnail(documentId, index, size, onProgress).get(it)
            }
        }
    }
    // This is reached for pages other than the first, for missing or expired URL sets, and when no
    // URL exists for the size.
    return promiseResolveMutableDocumentThumbnail(documentId, index, size, onProgress)
}

/**
 * Returns the cached thumbnail of one page at a fixed snapshot, or null. A snapshot is identified
 * by snapshotId, so no generation check applies; an existing file only has its last access time
 * refreshed.
 */
internal fun UserSessionCore.getDocumentSnapshotThumbnailCacheFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    snapshotId: Long
): File? =
    Database.open().use { db ->
        val serverId = signedInUser.token.server.id
        // The `return null` inside `use` returns from the function, and the database is still
        // closed because `use` is inline.
        val tag =
            db.findDocumentSnapshotThumbnailBy(serverId, documentId, pageIndex, snapshotId, thumbSize)
                ?: return null
        val cacheFile = LocalFileManager.getDocumentSnapshotThumbnailCacheFile(
            context,
            serverId,
            documentId,
            pageIndex,
            thumbSize,
            tag.extension,
            snapshotId
        )
        if (cacheFile.exists()) {
            db.updateDocumentSnapshotThumbnailLastAccessedTime(tag.id)
            cacheFile
        } else {
            db.removeDocumentThumbnailById(tag.id)
            null
        }
    }

/**
 * Downloads the thumbnail of one page at a given snapshot through the authenticated API, with
 * progress forwarded to the reporter.
 */
internal fun UserSessionCore.promiseDownloadDocumentSnapshotThumbnailFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    snapshotId: Long, progressReporter: ProgressReporter<Progress>
): Promise<File> =
    promiseRunDownload {
        it.value.client.downloadDocumentSnapshotThumbnail(
            it.value.token,
            documentId,
            snapshotId,
            pageIndex,
            thumbSize.key
        )
            .asFile()
            .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
            .promise().get(it)
    }

/**
 * Resolves a snapshot page thumbnail from the cache or by download, on a scheduler keyed by
 * document, page, size and snapshot. On a retryable SMALL failure it calls itself with MEDIUM and
 * returns the medium bitmap; unlike the document variant, no small file is produced here.
 */
internal fun UserSessionCore.promiseResolveDocumentSnapshotThumbnail(
    documentId: Long, index: Int, size: ThumbnailSize,
    snapshotId: Long, onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation> {
    return promiseWhen { whenParams ->
        val downloadKey =
            getDownloadDocumentSnapshotThumbnailKey(documentId, index, size, snapshotId)
        // The scheduler key includes snapshotId, so different snapshots of the same page are
        // queued independently.
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        val progressDistributor =
            whenParams.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(whenParams, it)) })
        promiseWhen { whenParams1 ->
            val cacheFile =
                getDocumentSnapshotThumbnailCacheFile(documentId, index, size, snapshotId)
            if (cacheFile != null) {
                deferSuccess(cacheFile)
            } else {
                promiseDownloadDocumentSnapshotThumbnailFile(
                    documentId, index, size, snapshotId,
                    progressDistributor
                ).get(whenParams1)
            }
        }
            .succeeded<BitmapAndOrientation> { p ->
                deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, p.value))
            }
            .getOn(scopedScheduler.get(), whenParams)
    }.failed {
        // The recursive MEDIUM call cannot recurse again, because the retry only applies to SMALL.
        if (size == ThumbnailSize.SMALL && shouldRetryToGetThumbnail(it.exception)) {
            promiseResolveDocumentSnapshotThumbnail(
                documentId, index, ThumbnailSize.MEDIUM, snapshotId, onProgress
            ).get(it)
        } else {
            deferFailure(it.exception)
        }
    }
}

/**
 * Does the same as getDocumentThumbnailCacheFile, but for annotation-layer thumbnails: a
 * generation mismatch deletes the row and the file, a missing file drops the row, and a match
 * refreshes the access time.
 */
internal fun UserSessionCore.getDocumentAnnotationThumbnailCacheFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    targetGeneration: Long? = null
): File? =
    Database.open().use { db ->
        val serverId = signedInUser.token.server.id

        // Returning from inside `use` still closes the database.
        val tag = db.findDocumentAnnotationThumbnailBy(serverId, documentId, pageIndex, thumbSize)
            ?: return null

        val cacheFile = LocalFileManager.getDocumentAnnotationThumbnailCacheFile(
            context,
            serverId,
            documentId,
            pageIndex,
            thumbSize,
            tag.extension
        )
        val isCacheAvailable = if (cacheFile.exists()) {
            // A null targetGeneration accepts any generation; the generation-checked resolver
            // passes the server's value here.
            if (targetGeneration == null || tag.generation == targetGeneration) {
                db.updateDocumentAnnotationThumbnailLastAccessTime(tag.id)
                true
            } else {
                db.removeDocumentAnnotationThumbnailById(tag.id)
                FileUtils.delete(cacheFile)
                false
            }
        } else {
            db.removeDocumentAnnotationThumbnailById(tag.id)
            false
        }
        if (isCacheAvailable) {
            cacheFile
        } else {
            null
        }
    }

/**
 * 直接使用，如果有缓存就返回，没有就只返回 `null`
 */
private fun UserSessionCore.getDocumentAnnotationSnapshotThumbnailCacheFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    snapshotId: Long
): File? =
    Database.open().use { db ->
        val serverId = signedInUser.token.server.id
        // Rows are matched on snapshotId as well as page and size.
        val tag = db.findDocumentAnnotationSnapshotThumbnailBy(
            serverId, documentId, pageIndex, snapshotId, thumbSize
        )
            ?: return null
        // The path also includes snapshotId, so each snapshot's file is stored separately.
        val cacheFile = LocalFileManager.getDocumentAnnotationSnapshotThumbnailCacheFile(
            context,
            serverId,
            documentId,
            pageIndex,
            thumbSize,
            tag.extension,
            snapshotId
        )
        if (cacheFile.exists()) {
            db.updateDocumentAnnotationSnapshotThumbnailLastAccessTime(tag.id)
            cacheFile
        } else {
            null
        }
    }

/**
 * Asks the server for the current generation of one page's annotation thumbnail.
 * DocumentAnnotationThumbnailGenerationCallback turns the response into a nullable Long.
 */
private fun UserSessionCore.promiseGetDocumentAnnotationThumbnailGeneration(
    documentId: Long, index: Int,
    size: ThumbnailSize
): Promise<Long?> = promiseRunUserFunction {
    it.value.client.getAnnotationLayerThumbnailGeneration(it.value.token, documentId, index, size.key)
        .noBody().promise().get(it)
}.succeeded(DocumentAnnotationThumbnailGenerationCallback)

/**
 * Downloads an annotation-layer thumbnail through the authenticated API into a file, with progress
 * forwarded.
 */
internal fun UserSessionCore.promiseDownloadDocumentAnnotationThumbnailFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    progressReporter: ProgressReporter<Progress>
): Promise<File> =
    promiseRunDownload {
        it.value.client.downloadAnnotationLayerThumbnail(it.value.token, documentId, pageIndex, thumbSize.key)
            .asFile()
            .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
            .promise().get(it)
    }

/**
 * Downloads an annotation thumbnail from a direct URL without a session token. The id, page and
 * size parameters are not sent.
 */
internal fun UserSessionCore.promiseDirectDownloadDocumentAnnotationThumbnailFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    directUrl: String,
    progressReporter: ProgressReporter<Progress>
): Promise<File> =
    promiseRunDownload {
        it.value.client.directGet(directUrl)
            .asFile()
            .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
            .promise().get(it)
    }

/**
 * Resolves a page's annotation thumbnail from the cache or by download and decodes it. A 404
 * response is turned into a successful null, which the public entry points read as "no annotation
 * thumbnail, use the plain document thumbnail".
 */
internal fun UserSessionCore.promiseResolveDocumentAnnotationThumbnail(
    documentId: Long, index: Int,
    size: ThumbnailSize,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation?> =
    promiseWhen { whenParams ->
        val downloadKey = getDownloadDocumentAnnotationThumbnailKey(documentId, index, size)
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        val progressDistributor =
            whenParams.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(whenParams, it)) })
        // No generation is passed, so any cached annotation file is accepted.
        promiseWhen { params ->
            val cacheFile = getDocumentAnnotationThumbnailCacheFile(
                documentId, index, size
            )
            if (cacheFile != null) {
                deferSuccess(cacheFile)
            } else {
                promiseDownloadDocumentAnnotationThumbnailFile(
                    documentId, index, size,
                    progressDistributor
                ).get(params)
            }
        }
            .failed {
                // The cache lookup itself raises no HTTP errors, so a 404 here comes from the
                // download. The handler is placed before the decode step, so the null passes
                // through it.
                val e = it.exception
                // Other status codes and exceptions keep failing the promise.
                if (e is HttpResponseException && e.code == 404) deferSuccess<File?>(null)
                else deferFailure(e)
            }
            .succeeded<BitmapAndOrientation?> { p ->
                p.value?.let { cacheFile ->
                    deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, cacheFile))
                } ?: kotlin.run { deferSuccess(null) }
            }
            .getOn(scopedScheduler.get(), whenParams)
    }

/**
 * Downloads the annotation thumbnail of a page at a snapshot, with progress forwarded.
 */
private fun UserSessionCore.promiseDownloadDocumentAnnotationSnapshotThumbnailFile(
    documentId: Long, pageIndex: Int, thumbSize: ThumbnailSize,
    snapshotId: Long, progressReporter: ProgressReporter<Progress>
): Promise<File> =
    promiseRunDownload {
        it.value.client.downloadAnnotationLayerSnapshotThumbnail(
            it.value.token,
            documentId,
            snapshotId,
            pageIndex,
            thumbSize.key
        )
            .asFile()
            .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
            .promise().get(it)
    }

/**
 * Resolves a snapshot's annotation thumbnail from the cache or by download. A 404 becomes a null
 * result, and there is no size fallback.
 */
internal fun UserSessionCore.promiseResolveDocumentAnnotationSnapshotThumbnail(
    documentId: Long, index: Int, size: ThumbnailSize,
    snapshotId: Long, onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation?> {
    return promiseWhen { whenParams ->
        val downloadKey =
            getDownloadDocumentAnnotationSnapshotThumbnailKey(documentId, index, size, snapshotId)
        // The scheduler key includes snapshotId, so each snapshot is queued separately.
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        val progressDistributor =
            whenParams.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(whenParams, it)) })
        promiseWhen { whenParams1 ->
            val cacheFile =
                getDocumentAnnotationSnapshotThumbnailCacheFile(documentId, index, size, snapshotId)
            if (cacheFile != null) {
                deferSuccess(cacheFile)
            } else {
                promiseDownloadDocumentAnnotationSnapshotThumbnailFile(
                    documentId, index, size, snapshotId,
                    progressDistributor
                ).get(whenParams1)
            }
        }
            .failed {
                // A 404 means the snapshot has no annotation thumbnail for this page, and the null
                // tells callers to use the snapshot document thumbnail.
                val e = it.exception
                if (e is HttpResponseException && e.code == 404) deferSuccess<File?>(null)
                else deferFailure(e)
            }
            .succeeded<BitmapAndOrientation?> { p ->
                p.value?.let { cacheFile ->
                    deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, cacheFile))
                } ?: kotlin.run { deferSuccess(null) }
            }
            .getOn(scopedScheduler.get(), whenParams)
    }
}

/**
 * Resolves a possibly changed annotation thumbnail: it fetches the server generation, rejects
 * cached files of another generation, and downloads on a miss. Because the 404 handler follows
 * both the generation request and the download, a 404 from either one yields null.
 */
internal fun UserSessionCore.promiseResolveMutableDocumentAnnotationThumbnail(
    documentId: Long, index: Int, size: ThumbnailSize,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation?> =
    promiseWhen { whenParams ->
        val downloadKey = getDownloadDocumentAnnotationThumbnailKey(documentId, index, size)
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        val progressDistributor =
            whenParams.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(whenParams, it)) })
        // A null generation from the server lets getDocumentAnnotationThumbnailCacheFile accept
        // any cached file.
        promiseGetDocumentAnnotationThumbnailGeneration(documentId, index, size)
            .succeeded {
                val cacheFile =
                    getDocumentAnnotationThumbnailCacheFile(documentId, index, size, it.value)
                if (cacheFile != null) {
                    deferSuccess(cacheFile)
                } else {
                    promiseDownloadDocumentAnnotationThumbnailFile(
                        documentId, index, size,
                        progressDistributor
                    ).get(it)
                }
            }
            .failed {
                // This covers a 404 from the generation request as well as from the download.
                val e = it.exception
                if (e is HttpResponseException && e.code == 404) deferSuccess<File?>(null)
                else deferFailure(e)
            }
            .succeeded<BitmapAndOrientation?> { p ->
                p.value?.let { cacheFile ->
                    deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, cacheFile))
                } ?: kotlin.run { deferSuccess(null) }
            }
            .getOn(scopedScheduler.get(), whenParams)
    }

/**
 * Uses a direct URL for the first page's annotation thumbnail when one applies, and otherwise uses
 * promiseResolveMutableDocumentAnnotationThumbnail. On the direct path, only a 404 is turned into
 * null; other errors fail the promise without a retry through the API.
 */
internal fun UserSessionCore.promiseResolveMutableDocumentAnnotationThumbnailWithDirectUrls(
    documentId: Long, index: Int, size: ThumbnailSize,
    directUrls: DocumentThumbnailUrls?,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation?> {
    // 直链只用于第一页
    if (index == 0 && directUrls != null && !directUrls.isExpired) {
        // The URL set's generation is used to reject annotation cache files produced from an older
        // set.
        val generation = directUrls.generation
        // A missing URL for this size falls through to the API-based resolver.
        val url = directUrls.getUrl(size)
        if (url != null) {
            return promiseWhen { whenParams ->
                val downloadKey = getDownloadDocumentAnnotationThumbnailKey(documentId, index, size)
                val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
                val progressDistributor =
                    whenParams.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(whenParams, it)) })
                promiseWhen { params ->
                    val cacheFile =
                        getDocumentAnnotationThumbnailCacheFile(documentId, index, size, generation)
                    if (cacheFile != null) {
                        deferSuccess(cacheFile)
                    } else {
                        promiseDirectDownloadDocumentAnnotationThumbnailFile(
                            documentId, index, size, url,
                            progressDistributor
                        ).get(params)
                    }
                }
                    .failed {
                        val e = it.exception
                        if (e is HttpResponseException && e.code == 404) deferSuccess<File?>(null)
                        else deferFailure(e)
                    }
                    .succeeded<BitmapAndOrientation?> { p ->
                        p.value?.let { cacheFile ->
                            deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, cacheFile))
                        } ?: kotlin.run { deferSuccess(null) }
                    }
                    .getOn(scopedScheduler.get(), whenParams)
            }
        }
    }
    // Used when the page is not the first, the URL set is missing or expired, or there is no URL
    // for the size.
    return promiseResolveMutableDocumentAnnotationThumbnail(documentId, index, size, onProgress)
}

/**
 * Returns a page thumbnail for a mipmap level. The annotation-layer thumbnail is used when it
 * exists, and the plain document thumbnail when the annotation step yields null. A failure other
 * than a 404 in the annotation step fails the whole promise without trying the document thumbnail.
 */
fun UserSessionCore.promiseGetDocumentThumbnail(
    documentId: Long, index: Int, level: MipmapLevel,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation?> =
    promiseWhen {
        // fromMipmapLevel picks the one ThumbnailSize used by both the annotation lookup and the
        // document lookup.
        val size = ThumbnailSize.fromMipmapLevel(level)
        promiseResolveDocumentAnnotationThumbnail(documentId, index, size, onProgress)
            .succeeded { params ->
                params.value?.let { thumbnail -> deferSuccess<BitmapAndOrientation?>(thumbnail) }
                    ?: promiseResolveDocumentThumbnail(documentId, index, size, onProgress).get(params)
            }
            .get(it)
    }

/**
 * Does the same as promiseGetDocumentThumbnail for a fixed snapshot: the snapshot's annotation
 * thumbnail is used first, then the snapshot's document thumbnail.
 */
fun UserSessionCore.promiseGetDocumentSnapshotThumbnail(
    documentId: Long, index: Int, level: MipmapLevel,
    onProgress: (Transfer<Progress>) -> Unit, snapshotId: Long
): Promise<BitmapAndOrientation?> =
    promiseWhen {
        val size = ThumbnailSize.fromMipmapLevel(level)
        promiseResolveDocumentAnnotationSnapshotThumbnail(documentId, index, size, snapshotId, onProgress)
            .succeeded { params ->
                params.value?.let { thumbnail -> deferSuccess<BitmapAndOrientation?>(thumbnail) }
                    ?: promiseResolveDocumentSnapshotThumbnail(
                        documentId, index, size, snapshotId, onProgress
                    ).get(params)
            }
            .get(it)
    }

/**
 * Does the same as promiseGetDocumentThumbnail, but both lookups check the server generation, so
 * changed thumbnails are downloaded again instead of served from the cache.
 */
fun UserSessionCore.promiseGetMutableDocumentThumbnail(
    documentId: Long,
    index: Int,
    level: MipmapLevel,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation?> =
    promiseWhen {
        val size = ThumbnailSize.fromMipmapLevel(level)
        promiseResolveMutableDocumentAnnotationThumbnail(documentId, index, size, onProgress)
            .succeeded { params ->
                params.value?.let { thumbnail -> deferSuccess<BitmapAndOrientation?>(thumbnail) }
                    ?: promiseResolveMutableDocumentThumbnail(documentId, index, size, onProgress).get(params)
            }
            .get(it)
    }

/**
 * Generation-checked thumbnail lookup that uses direct URLs where they apply, with separate URL
 * sets for the annotation thumbnail and the document thumbnail. The result type is non-null
 * because the document step only succeeds with a decoded bitmap.
 */
fun UserSessionCore.promiseGetMutableDocumentThumbnailWithDirectUrls(
    documentId: Long,
    index: Int,
    level: MipmapLevel,
    directDocThumbUrls: DocumentThumbnailUrls?,
    directAnnotThumbUrls: DocumentThumbnailUrls?,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<BitmapAndOrientation> =
    promiseWhen {
        val size = ThumbnailSize.fromMipmapLevel(level)
        promiseResolveMutableDocumentAnnotationThumbnailWithDirectUrls(
            documentId, index, size, directAnnotThumbUrls, onProgress
        )
            .succeeded { params ->
                params.value?.let { thumbnail -> deferSuccess<BitmapAndOrientation>(thumbnail) }
                    ?: promiseResolveMutableDocumentThumbnailWithDirectUrls(
                        documentId, index, size, directDocThumbUrls, onProgress
                    ).get(params)
            }
            .get(it)
    }

/**
 * Returns the cached attachment-layer file for a page and layer type, or null. The path is fixed
 * by server, document, layer type and page, so no database lookup is needed to find it. An
 * existing file is then registered or refreshed under cacheId with its absolute path and size, and
 * a missing one has its cacheId row removed.
 */
private fun UserSessionCore.getDocumentAttachmentLayerCacheFile(
    cacheId: String,
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType
): File? {
    // The server id keeps cache files of different servers apart.
    val serverId = signedInUser.token.server.id
    val cacheFile = LocalFileManager.getDocumentAttachmentLayerCacheFile(
        context,
        serverId, documentId, layerType,
        pageIndex
    )
    // The database is only opened in the branch that needs it, and it is closed again by `use`.
    return if (cacheFile.exists()) {
        Database.open().use { db ->
            db.createOrUpdateCacheFile(cacheId, cacheFile.absolutePath, cacheFile.length())
        }
        cacheFile
    } else {
        Database.open().use { db ->
            db.removeCacheFileById(cacheId)
        }
        null
    }
}

/**
 * Does the same as getDocumentAttachmentLayerCacheFile for a fixed snapshot; the path also
 * includes snapshotId.
 */
internal fun UserSessionCore.getDocumentAttachmentLayerSnapshotCacheFile(
    cacheId: String,
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType,
    snapshotId: Long
): File? {
    val serverId = signedInUser.token.server.id
    val cacheFile = LocalFileManager.getDocumentAttachmentLayerSnapshotCacheFile(
        context,
        serverId, documentId, layerType,
        snapshotId, pageIndex
    )
    return if (cacheFile.exists()) {
        Database.open().use { db ->
            db.createOrUpdateCacheFile(cacheId, cacheFile.absolutePath, cacheFile.length())
        }
        cacheFile
    } else {
        Database.open().use { db ->
            db.removeCacheFileById(cacheId)
        }
        null
    }
}

/**
 * Sends a HEAD request for a page's attachment layer. HeadDocumentAttachmentLayerSuccessCallback
 * turns the response into the layer's current generation, or null.
 */
private fun UserSessionCore.promiseHeadDocumentAttachmentLayer(
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType
): Promise<Long?> {
    return promiseRunUserFunction {
        it.value.client.headAttachmentLayer(it.value.token, documentId, layerType, pageIndex)
            .noBody().promise().get(it)
    }.succeeded(HeadDocumentAttachmentLayerSuccessCallback)
}

/**
 * Downloads the whole attachment layer into a file and parses it with
 * DrawSerializer.deserializePartialDataSet, which may yield null.
 */
private fun UserSessionCore.promiseDownloadDocumentAttachmentLayer(
    cacheId: String,
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType,
    progressReporter: ProgressReporter<Progress>
): Promise<InkObjectDataSet?> {
    return promiseRunDownload {
        it.value.client.getAttachmentLayer(it.value.token, documentId, layerType, pageIndex)
            .asFile()
            .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
            .promise().get(it)
    }.succeeded {
        // Parsing runs inside defer, so its result becomes the value of the chained promise.
        defer { DrawSerializer.deserializePartialDataSet(it.value) }
    }
}

/**
 * Returns the complete attachment layer. A HEAD request first gets the server generation, and a
 * cached file is reused only if it parses to that same generation. Example: HEAD reports 12 and
 * the cache parses to generation 12, so FINISH is reported and the cached set is returned; if it
 * parses to 11, the file and its row are deleted and the layer is downloaded. A 404 from either
 * request gives null, meaning the page has no such layer.
 */
internal fun UserSessionCore.promiseFullGetDocumentAttachmentLayer(
    cacheId: String,
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType,
    progressReporter: ProgressReporter<Progress>
): Promise<InkObjectDataSet?> {
    return promiseHeadDocumentAttachmentLayer(documentId, pageIndex, layerType)
        .succeeded { p ->
            val generation = p.value
            val cacheFile = getDocumentAttachmentLayerCacheFile(
                cacheId,
                documentId, pageIndex, layerType
            )
            // Calling getDocumentAttachmentLayerCacheFile also refreshes or removes the cacheId
            // row as a side effect.
            if (cacheFile != null) {
                val baseInkDataSet = DrawSerializer.deserializePartialDataSet(cacheFile)
                // A null or negative server generation never matches, so in that case the layer is
                // always downloaded again.
                if (generation != null && generation >= 0 && baseInkDataSet?.generation == generation) {
                    // Download progress would never arrive on this path, so completion is reported
                    // directly.
                    progressReporter.report(SimpleProgress.FINISH)
                    // The labelled return leaves only the succeeded lambda and resolves the chain
                    // with the cached data set.
                    return@succeeded deferSuccess<InkObjectDataSet?>(baseInkDataSet)
                }
                // The stale or unreadable file and its row are dropped before the new download.
                FileUtils.delete(cacheFile)
                Database.open().use { db ->
                    db.removeCacheFileById(cacheId)
                }
            }
            promiseDownloadDocumentAttachmentLayer(
                cacheId,
                documentId, pageIndex, layerType,
                progressReporter
            ).get(p)
        }
        .failed {
            // A 404 from the HEAD request or from the download means there is no layer, so the
            // result is null rather than a failure.
            val e = it.exception
            if (e is HttpResponseException && e.code == 404) deferSuccess<InkObjectDataSet?>(null)
            else deferFailure(e)
        }
}

/**
 * Fetches the attachment layer for a given generation. A positive generation is sent as a request
 * parameter and the response body is parsed as a string. A generation of null or below 1 takes the
 * full path instead, which uses the HEAD check and the cache. Example: generation 0 uses
 * promiseFullGetDocumentAttachmentLayer; generation 5 requests the layer with 5.
 */
private fun UserSessionCore.promisePartialGetDocumentAttachmentLayer(
    cacheId: String,
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType,
    generation: Long?, progressReporter: ProgressReporter<Progress>
): Promise<InkObjectDataSet?> {
    return if (generation != null && generation > 0) {
        promiseRunUserFunction {
            // This branch neither reads nor writes the cache file.
            it.value.client.getAttachmentLayer(it.value.token, documentId, layerType, pageIndex, generation)
                .asString()
                .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
                .promise().get(it)
        }.then {
            // then receives both outcomes. An exception fails the promise, a response body is
            // parsed, and a result with neither cancels the promise.
            val result = it.asResult()
            result.exception?.let { e -> deferFailure<InkObjectDataSet?>(e) }
                ?: result.value?.let { response ->
                    deferSuccess(DrawSerializer.deserializePartialDataSet(response.body))
                }
                ?: deferCancel()
        }
    } else {
        // cacheId is only used on this path, to name the cache row.
        promiseFullGetDocumentAttachmentLayer(
            cacheId,
            documentId, pageIndex, layerType, progressReporter
        )
    }
}

/**
 * Returns a snapshot's attachment layer from the cache or by download, parsed into an ink data
 * set. A 404 gives null, meaning the snapshot has no such layer for this page.
 */
internal fun UserSessionCore.promiseGetDocumentAttachmentLayerSnapshot(
    cacheId: String,
    documentId: Long,
    layerType: DocumentAttachmentLayerType,
    snapshotId: Long, index: Int?,
    progressReporter: ProgressReporter<Progress>
): Promise<InkObjectDataSet?> =
    promiseRunDownload {
        // The cache path uses page 0 when index is null, while the request passes index to the
        // server unchanged, including null.
        getDocumentAttachmentLayerSnapshotCacheFile(cacheId, documentId, index ?: 0, layerType, snapshotId)
            ?.let { cacheFile -> deferSuccess(cacheFile) }
            ?: it.value.client.getAttachmentLayerSnapshot(
                it.value.token, documentId, layerType, snapshotId, index
            )
                .asFile()
                .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
                .promise().get(it)
    }
        .succeeded {
            // A file from the cache and a freshly downloaded file are parsed the same way.
            defer { DrawSerializer.deserializePartialDataSet(it.value) }
        }
        .failed {
            // The 404 mapping is chained after parsing, so only a 404 ends as a null result; every
            // other failure propagates.
            val e = it.exception
            if (e is HttpResponseException && e.code == 404) deferSuccess<InkObjectDataSet?>(null)
            else deferFailure(e)
        }

/**
 * Builds the ink data set that a gadget starts from when the page has no attachment layer. With no
 * gadget, the result is an empty canvas sized from the content size. With no asset, it is an empty
 * canvas of the gadget's own size if both sides are usable, and the default canvas otherwise. With
 * an asset, the asset file is fetched and parsed. Example: a size of 0 by 300 counts as almost
 * zero, so the default canvas is used.
 */
internal fun UserSessionCore.promiseGetAssetInkObjectDataSet(
    contentWidth: Float,
    contentHeight: Float,
    gadget: DrawnGadget?,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<InkObjectDataSet?> =
    promiseWhen { params ->
        when {
            gadget == null -> {
                // No download happens on these paths, so FINISH is reported at once to close any
                // progress display.
                onProgress(Transfer(params, SimpleProgress.FINISH))
                deferSuccess<InkObjectDataSet?>(getDefaultInkObjectDataSet(contentWidth, contentHeight))
            }
            gadget.asset == null -> {
                // Each side is checked separately; NaN, infinity or a near-zero value on either
                // side is enough to use the default canvas.
                if (!Math2D.isNanOrInfiniteOrAlmostZero(gadget.size.x) &&
                    !Math2D.isNanOrInfiniteOrAlmostZero(gadget.size.y)
                ) {
                    onProgress(Transfer(params, SimpleProgress.FINISH))
                    deferSuccess<InkObjectDataSet?>(
                        MutableInkObjectDataSet().apply {
                            // recycle is called on a new MutableInkObjectDataSet with the gadget's
                            // width and height.
                            this.recycle(
                                gadget.size.x,
                                gadget.size.y
                            )
                        }
                    )
                } else {
                    onProgress(Transfer(params, SimpleProgress.FINISH))
                    deferSuccess<InkObjectDataSet?>(getDefaultInkObjectDataSet(contentWidth, contentHeight))
                }
            }
            else ->
                promiseGetAssetFile(gadget.asset, onProgress)
                    .succeeded<InkObjectDataSet?> {
                        // The asset file is parsed with the same deserializer as the attachment
                        // layers.
                        defer { DrawSerializer.deserializePartialDataSet(it.value) }
                    }
                    .get(params)
        }
    }

/**
 * Builds an empty ink data set whose size is DrawnGadget.getCanvasSize computed for the given
 * content width and height.
 */
private fun UserSessionCore.getDefaultInkObjectDataSet(
    width: Float,
    height: Float
): InkObjectDataSet {
    val baseInitialSize = DrawnGadget.getCanvasSize(context, PointF(width, height))
    return MutableInkObjectDataSet().apply {
        this.recycle(
            baseInitialSize.x,
            baseInitialSize.y
        )
    }
}

/**
 * The layer put on top of the given base: the base's size and trimmed contents are attached first,
 * then the layer is merged over them. Without a base the layer stands alone.
 */
private fun InkObjectDataSet.withBase(base: InkObjectDataSet?): InkObjectDataSet =
    if (base == null) this else MutableInkObjectDataSet().apply {
        // The base is attached before the merge, so the layer's contents are merged over the
        // base's trimmed contents.
        attachBase(base.width, base.height, base.trimContents())
        // Inside apply, `this` is the new data set, so the receiver layer has to be named as
        // this@withBase.
        merge(this@withBase)
    }

/**
 * Fetches one page's attachment layer at a given generation, with the work queued on the same
 * attachment-layer key that is used by the full fetch and by the thumbnail refresh.
 */
fun UserSessionCore.promiseGetInkObjectLayerDataSet(
    documentId: Long,
    pageIndex: Int,
    layerType: DocumentAttachmentLayerType,
    generation: Long,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<InkObjectDataSet?> =
    promiseWhen { params ->
        val downloadKey = getDownloadDocumentAttachmentLayerKey(documentId, pageIndex, layerType)
        // The download key also serves as the cacheId of the cache row, which ties the database
        // row to the scheduler key.
        val scopedScheduler = params.scope.push(serialSchedulerMap.get(downloadKey))
        val progressDistributor =
            params.scope.push(progressManager.get(downloadKey) { onProgress(Transfer(params, it)) })
        // A generation of 1 or more is fetched by generation, and any smaller value uses the full
        // fetch with the cache.
        promisePartialGetDocumentAttachmentLayer(
            downloadKey,
            documentId, pageIndex, layerType, generation,
            progressDistributor
        ).getOn(scopedScheduler.get(), params)
    }

/**
 * Returns the ink data set for a gadget on a document page. The page's attachment layer is used
 * when it exists and has content; when the attachment step gives null, the data set is built from
 * the gadget's asset or a blank canvas.
 */
fun UserSessionCore.promiseGetInkObjectFullDataSet(
    contentWidth: Float,
    contentHeight: Float,
    gadget: DrawnGadget?,
    documentPageTag: DocumentPageTag?,
    layerType: DocumentAttachmentLayerType,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<InkObjectDataSet?> =
    promiseWhen {
        // Only a null result falls through; a failure of the attachment step fails the whole
        // promise.
        promiseGetInkObjectFullDataSetIfAttachmentExists(gadget, documentPageTag, layerType, onProgress)
            .succeeded { params ->
                params.value?.let { dataSet -> deferSuccess<InkObjectDataSet?>(dataSet) }
                    ?: promiseGetAssetInkObjectDataSet(contentWidth, contentHeight, gadget, onProgress)
                        .get(params)
            }
            .get(it)
    }

/**
 * Loads the page's attachment layer as a complete ink data set, or null. There is no tag or the
 * store is NOTHING: null. The store is LATEST: full fetch checked against the server generation.
 * Any other store: the snapshot named by the tag. The layer is then returned alone, returned as
 * null, or merged over the gadget's asset, as decided below.
 */
fun UserSessionCore.promiseGetInkObjectFullDataSetIfAttachmentExists(
    gadget: DrawnGadget?,
    documentPageTag: DocumentPageTag?,
    layerType: DocumentAttachmentLayerType,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<InkObjectDataSet?> =
    if (documentPageTag == null || documentPageTag.attachment.attachmentStore == DocumentAttachmentStore.NOTHING) {
        // A null result tells promiseGetInkObjectFullDataSet to use the asset instead.
        promiseSuccess(null)
    } else if (documentPageTag.attachment.attachmentStore == DocumentAttachmentStore.LATEST) {
        // LATEST pages use the attachment-layer key, the same one used by
        // promiseGetInkObjectLayerDataSet.
        promiseWhen { whenParams ->
            val downloadKey = getDownloadDocumentAttachmentLayerKey(
                documentPageTag.documentId,
                documentPageTag.pageIndex, layerType
            )
            val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
            val progressDistributor =
                whenParams.scope.push(progressManager.get(downloadKey) {
                    onProgress(
                        Transfer(
                            whenParams,
                            it
                        )
                    )
                })
            promiseFullGetDocumentAttachmentLayer(
                downloadKey,
                documentPageTag.documentId, documentPageTag.pageIndex, layerType,
                progressDistributor
            ).getOn(scopedScheduler.get(), whenParams)
        }
            .succeeded { params ->
                val layerDataSet = params.value
                when {
                    // No layer on the server, or a 404, gives null.
                    layerDataSet == null -> deferSuccess<InkObjectDataSet?>(null)
                    // A layer marked to ignore its base is returned as it is, without loading the
                    // asset.
                    layerDataSet.isIgnoreBase -> deferSuccess<InkObjectDataSet?>(layerDataSet)
                    // `tryGetBase()?.none() != false` is true when the base is null (null !=
                    // false) or empty. A layer with no contents and no usable base gives null, so
                    // callers fall back. Example: empty contents with a base of 3 items is kept;
                    // empty contents with no base gives null.
                    layerDataSet.contents.none() && layerDataSet.tryGetBase()?.none() != false ->
                        deferSuccess<InkObjectDataSet?>(null)
                    else -> {
                        // Without an asset there is nothing to put under the layer, so it is
                        // returned as it is.
                        val asset = gadget?.asset
                        if (asset == null) {
                            deferSuccess<InkObjectDataSet?>(layerDataSet)
                        } else {
                            // The asset is parsed into a data set and becomes the base that the
                            // layer is merged over; a null parse leaves the layer alone.
                            promiseGetAssetFile(asset, onProgress)
                                .succeeded { p -> defer { DrawSerializer.deserializePartialDataSet(p.value) } }
                                .succeeded<InkObjectDataSet?> { p -> deferSuccess(layerDataSet.withBase(p.value)) }
                                .get(params)
                        }
                    }
                }
            }
    } else {
        // Snapshot pages use a key that includes snapshotId, so fetches of different snapshots are
        // queued separately.
        promiseWhen { whenParams ->
            val downloadKey = getDownloadDocumentAttachmentLayerSnapshotKey(
                documentPageTag.documentId,
                documentPageTag.pageIndex, layerType, documentPageTag.attachment.snapshotId
            )
            val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
            val progressDistributor =
                whenParams.scope.push(progressManager.get(downloadKey) {
                    onProgress(
                        Transfer(
                            whenParams,
                            it
                        )
                    )
                })
            promiseGetDocumentAttachmentLayerSnapshot(
                downloadKey,
                documentPageTag.documentId, layerType,
                documentPageTag.attachment.snapshotId, documentPageTag.pageIndex,
                progressDistributor
            ).getOn(scopedScheduler.get(), whenParams)
        }
            .succeeded { params ->
                val layerDataSet = params.value
                // The same rules as in the LATEST branch apply to the snapshot layer.
                when {
                    layerDataSet == null -> deferSuccess<InkObjectDataSet?>(null)
                    layerDataSet.isIgnoreBase -> deferSuccess<InkObjectDataSet?>(layerDataSet)
                    layerDataSet.contents.none() && layerDataSet.tryGetBase()?.none() != false ->
                        deferSuccess<InkObjectDataSet?>(null)
                    else -> {
                        val asset = gadget?.asset
                        if (asset == null) {
                            deferSuccess<InkObjectDataSet?>(layerDataSet)
                        } else {
                            promiseGetAssetFile(asset, onProgress)
                                .succeeded { p -> defer { DrawSerializer.deserializePartialDataSet(p.value) } }
                                .succeeded<InkObjectDataSet?> { p -> deferSuccess(layerDataSet.withBase(p.value)) }
                                .get(params)
                        }
                    }
                }
            }
    }

/**
 * Produces simplified copies of a document's clips, reporting progress. The copy is taken from the
 * first element with copyUntilEnd, and no other element of clips is read here; an empty iterable
 * makes first() throw NoSuchElementException. The copy is then walked by promiseForEach with a
 * SimplifyDocumentClipsStep that gets this session, the progress callback, a fresh counter and the
 * note id.
 */
fun UserSessionCore.promiseSimplifyDocumentClips(
    noteId: Long,
    clips: Iterable<Clip>,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<ArrayList<Clip>> {
    val copiedClips = clips.first().copyUntilEnd()
    // The copied list is passed both as the items to walk and as the value the promise resolves
    // with.
    return promiseForEach(copiedClips, copiedClips, SimplifyDocumentClipsStep(this, { onProgress(it as Transfer<Progress>) }, Ref.IntRef(), copiedClips, noteId))
}

/**
 * Renders a gadget's thumbnail at the given size. When the page has an attachment layer, it is
 * simplified and drawn into a bitmap. Otherwise the gadget's asset thumbnail for page 0 is used,
 * and null is returned when there is no asset. Progress is not reported.
 */
fun UserSessionCore.promiseGetDrawnThumbnail(
    gadget: DrawnGadget?,
    size: ThumbnailSize,
    pageTag: DocumentPageTag?,
    layerType: DocumentAttachmentLayerType,
    contentSize: PointF?
): Promise<BitmapAndOrientation?> =
    promiseGetInkObjectFullDataSetIfAttachmentExists(
        gadget, pageTag, layerType, { }
    )
        .succeeded {
            val layerDataSet = it.value
            if (layerDataSet != null) {
                // Only the simplified contents are checked for emptiness and drawn.
                val simplified = layerDataSet.simplify()
                // A layer whose contents are empty after simplifying gives no thumbnail.
                if (!simplified.contents.any()) {
                    deferSuccess<BitmapAndOrientation?>(null)
                } else {
                    // The bitmap is drawn here rather than read from a photo, so its orientation
                    // is fixed to ORIENTATION_NORMAL.
                    deferSuccess<BitmapAndOrientation?>(
                        BitmapAndOrientation(
                            AssetUtils.createDrawnThumbnail(simplified, size, contentSize),
                            ExifInterface.ORIENTATION_NORMAL
                        )
                    )
                }
            } else {
                val asset = gadget?.asset
                // With no layer and no asset, there is nothing to show.
                if (asset == null) {
                    deferSuccess<BitmapAndOrientation?>(null)
                } else {
                    promiseGetAssetThumbnail(
                        asset, 0, size,
                        contentSize,
                        { }
                    ).get(it)
                }
            }
        }

/**
 * Returns the cached document body file, or null. The row is found by server and document, and its
 * extension gives the path. An existing file refreshes the access time, and a missing file drops
 * its row, both by the row's localId.
 */
private fun UserSessionCore.getDocumentCacheFile(
    serverId: Long,
    documentId: Long
): File? =
    Database.open().use { db ->
        val tag = db.findDocumentBy(serverId, documentId)
            ?: return null
        val cacheFile = LocalFileManager.getDocumentCacheFile(
            context,
            serverId, documentId, tag.extension
        )
        if (cacheFile.exists()) {
            db.updateDocumentLastAccessTime(tag.localId)
            cacheFile
        } else {
            db.removeDocumentById(tag.localId)
            null
        }
    }

/**
 * Downloads the whole document body into a file through the authenticated API, with progress
 * forwarded.
 */
private fun UserSessionCore.promiseDownloadDocumentFile(
    documentId: Long,
    progressReporter: ProgressReporter<Progress>
): Promise<File> = promiseRunDownload {
    it.value.client.downloadFile(it.value.token, documentId)
        .asFile()
        .progress(ProgressReporter<HttpProgress> { progress -> progressReporter.report(progress) })
        .promise().get(it)
}

/**
 * Loads a document's clips. The body file comes from the cache or a download queued on the
 * document's key. After that, the zip is unpacked and the clips are collected, starting from the
 * top clip of the first node and enumerating until the end.
 */
fun UserSessionCore.promiseGetDocumentClips(
    documentId: Long,
    onProgress: (Transfer<Progress>) -> Unit
): Promise<ArrayList<Clip>> =
    promiseWhen { whenParams ->
        val serverId = signedInUser.token.server.id
        val downloadKey = getDownloadDocumentKey(documentId)
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        val progressDistributor =
            whenParams.scope.push(progressManager.get(downloadKey) {
                onProgress(
                    Transfer(
                        whenParams,
                        it
                    )
                )
            })
        promiseWhen { whenParams1 ->
            val cacheFile = getDocumentCacheFile(serverId, documentId)
            if (cacheFile != null) {
                deferSuccess(cacheFile)
            } else {
                promiseDownloadDocumentFile(documentId, progressDistributor)
                    .get(whenParams1)
            }
        }
            .getOn(scopedScheduler.get(), whenParams)
    }.succeeded { p ->
        defer {
            // Unpacking happens after the scheduled step has finished, so it is not queued on the
            // document key. first() throws if the unpacked result is empty.
            NoteSerializer.unzipDocumentBody(context, true, p.value).let {
                NodeUtils.getTop<Clip>(it.first()).enumerateUntilEnd().toCollection(ArrayList<Clip>())
            }
        }
    }

/**
 * Tells the server that the document has been read; exchange(Unit) discards the response.
 */
fun UserSessionCore.promiseMarkDocumentAsRead(documentId: Long): Promise<Unit> =
    promiseRunUserFunction {
        it.value.client.markDocumentAsRead(it.value.token, documentId)
            .noBody(false).promise().get(it)
    }.exchange(Unit)

/**
 * Returns the scheduler for patches to one page and layer type. It uses a patch key separate from
 * the download keys, so patches and downloads are queued apart.
 */
fun UserSessionCore.getDocumentAttachmentLayerPatchScheduler(
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType
): SerialSchedulerMap.ScopedScheduler =
    serialSchedulerMap.get(getDocumentAttachmentLayerPatchKey(documentId, pageIndex, layerType))

/**
 * Serializes the data set, sends it as a PATCH to the page's layer, and resolves with the
 * "generation" field of the JSON response. This function does not push the patch scheduler itself.
 */
fun UserSessionCore.promisePatchDocumentAttachmentLayer(
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType,
    dataSet: InkObjectDataSet
): Promise<Long> =
    promiseWhen { whenParams ->
        val data = DrawSerializer.serializePartialDataSet(dataSet)
        promiseRunUserFunction {
            it.value.client.patchAttachmentLayer(it.value.token, documentId, layerType.key, pageIndex, data)
                .asJsonObject()
                .promise().get(it)
        }.get(whenParams)
    }.succeeded {
        // getNamedLong reads the "generation" field inside defer, so a missing or malformed field
        // fails the promise.
        defer { it.value.body.getNamedLong("generation") }
    }

fun UserSessionCore.promiseFlushDocumentAttachmentLayer(
    documentId: Long, pageIndex: Int,
    layerType: DocumentAttachmentLayerType
): Promise<Unit> =
    promiseWhen { whenParams ->
        val scopedScheduler = whenParams.scope.push(
            getDocumentAttachmentLayerPatchScheduler(
                documentId,
                pageIndex,
                layerType
            )
        )
        // 在补丁调度器上排一个空任务，等之前排队的补丁执行完
        promiseWhen { deferSuccess(Unit) }
            .getOn(scopedScheduler.get(), whenParams)
    }

/**
 * Refreshes a page's document thumbnail after its extension layer may have changed. It first loads
 * the extension layer on the layer's key, with the generation check and no progress reporting, and
 * then resolves the MEDIUM thumbnail with the generation check. Only completion is reported.
 */
fun UserSessionCore.promiseUpdateDocumentThumbnail(
    documentId: Long,
    pageIndex: Int
): Promise<Unit> =
    promiseWhen { whenParams ->
        val downloadKey = getDownloadDocumentAttachmentLayerKey(
            documentId,
            pageIndex,
            DocumentAttachmentLayerType.EXTENSION_LAYER
        )
        // The extension-layer key is shared with the other layer fetches, so this load is queued
        // with them.
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        promiseFullGetDocumentAttachmentLayer(
            downloadKey,
            documentId, pageIndex, DocumentAttachmentLayerType.EXTENSION_LAYER,
            ProgressReporter<Progress> { }
        ).getOn(scopedScheduler.get(), whenParams)
    }.succeeded {
        // Going through the generation-checked resolver replaces a cached MEDIUM thumbnail whose
        // generation has changed on the server.
        promiseResolveMutableDocumentThumbnail(documentId, pageIndex, ThumbnailSize.MEDIUM) { }
            .exchange(Unit).get(it)
    }

/**
 * Loads a page's annotation layer, writes a MEDIUM PNG thumbnail of it to outputFile if the layer
 * exists, refreshes the annotation thumbnail cache, and resolves with the layer or null. When the
 * layer is null, outputFile is not written.
 */
fun UserSessionCore.promiseGetAnnotationInkDataSetAndCreateThumbnail(
    documentId: Long, pageIndex: Int,
    outputFile: File
): Promise<InkObjectDataSet?> =
    promiseWhen { whenParams ->
        val downloadKey = getDownloadDocumentAttachmentLayerKey(
            documentId,
            pageIndex,
            DocumentAttachmentLayerType.ANNOTATION_LAYER
        )
        // The annotation-layer key is used, so this load is queued with other fetches of the same
        // page's annotation layer.
        val scopedScheduler = whenParams.scope.push(serialSchedulerMap.get(downloadKey))
        promiseFullGetDocumentAttachmentLayer(
            downloadKey,
            documentId, pageIndex, DocumentAttachmentLayerType.ANNOTATION_LAYER,
            ProgressReporter<Progress> { }
        ).getOn(scopedScheduler.get(), whenParams)
    }.succeeded {
        val dataSet = it.value
        if (dataSet != null) {
            // The simplified layer is drawn without a content size and saved as PNG at MEDIUM
            // size.
            AssetUtils.saveThumbnailFile(
                AssetUtils.createDrawnThumbnail(
                    dataSet.simplify(),
                    ThumbnailSize.MEDIUM,
                    null
                ),
                outputFile,
                Bitmap.CompressFormat.PNG, ThumbnailSize.MEDIUM
            )
        }
        // exchange replaces the refresh's Unit with the loaded data set, which becomes this
        // promise's result.
        promiseUpdateDocumentAnnotationThumbnail(documentId, pageIndex)
            .exchange(dataSet).get(it)
    }

/**
 * Re-resolves the MEDIUM annotation thumbnail with the server generation check, so an outdated
 * cached file is replaced. The bitmap is discarded.
 */
fun UserSessionCore.promiseUpdateDocumentAnnotationThumbnail(
    documentId: Long,
    pageIndex: Int
): Promise<Unit> =
    promiseWhen {
        promiseResolveMutableDocumentAnnotationThumbnail(documentId, pageIndex, ThumbnailSize.MEDIUM) { }
            .exchange(Unit).get(it)
    }

/**
 * Picks the thumbnail refresh for a layer type. EXTENSION_LAYER refreshes the document thumbnail,
 * ANNOTATION_LAYER refreshes the annotation thumbnail, and every other type gives promiseNotImpl.
 */
fun UserSessionCore.promiseUpdateDocumentAttachmentLayerThumbnail(
    documentId: Long,
    pageIndex: Int,
    layerType: DocumentAttachmentLayerType
): Promise<Unit> =
    when (layerType) {
        DocumentAttachmentLayerType.EXTENSION_LAYER ->
            promiseUpdateDocumentThumbnail(documentId, pageIndex)
        DocumentAttachmentLayerType.ANNOTATION_LAYER ->
            promiseUpdateDocumentAnnotationThumbnail(documentId, pageIndex)
        else -> promiseNotImpl()
    }
