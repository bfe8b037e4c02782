/*
 * Prepares app storage by clearing temporary and obsolete files, moving local copies of cacheable
 * assets and their thumbnails into the server cache area, and evicting old cache entries until
 * free space and the cache size limit are satisfied. promiseCleanUp is the entry point and runs
 * these steps in a fixed order inside one deferred task: database migration, directory cleanup,
 * asset moves, then eviction. Each step opens its own database connection through
 * Database.open().use, so no connection is shared between steps. keepFreeSpace repeatedly picks
 * the single oldest waste entry across eight cache kinds, deletes its file and its database row,
 * then re-measures.
 */
package tv.dratenix.loilonote.bootstrap

import android.content.Context
import java.io.File
import java.util.Date
import kotlin.Pair
import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.findServerIdByAssetId
import tv.dratenix.loilonote.db2.listCacheableAssets
import tv.dratenix.loilonote.db2.setAssetCached
import tv.dratenix.loilonote.db2.clearAssetByteLength
import tv.dratenix.loilonote.db2.peekWasteAssetCache
import tv.dratenix.loilonote.db2.getAssetCacheBytes
import tv.dratenix.loilonote.db2.listLocalAssetThumbnails
import tv.dratenix.loilonote.db2.removeLocalAssetThumbnailById
import tv.dratenix.loilonote.db2.moveLocalAssetThumbnailToRemote
import tv.dratenix.loilonote.db2.peekWasteAssetThumbnailCache
import tv.dratenix.loilonote.db2.removeRemoteAssetThumbnailById
import tv.dratenix.loilonote.db2.getAssetThumbnailCacheBytes
import tv.dratenix.loilonote.db2.documentCacheBytes
import tv.dratenix.loilonote.db2.peekWasteDocumentCache
import tv.dratenix.loilonote.db2.removeDocumentById
import tv.dratenix.loilonote.db2.getDocumentThumbnailCacheBytes
import tv.dratenix.loilonote.db2.getDocumentSnapshotThumbnailCacheBytes
import tv.dratenix.loilonote.db2.getDocumentAnnotationThumbnailCacheBytes
import tv.dratenix.loilonote.db2.getDocumentAnnotationSnapshotThumbnailCacheBytes
import tv.dratenix.loilonote.db2.peekWasteDocumentThumbnailCache
import tv.dratenix.loilonote.db2.peekWasteDocumentSnapshotThumbnailCache
import tv.dratenix.loilonote.db2.peekWasteDocumentAnnotationThumbnailCache
import tv.dratenix.loilonote.db2.peekWasteDocumentAnnotationSnapshotThumbnailCache
import tv.dratenix.loilonote.db2.removeDocumentThumbnailById
import tv.dratenix.loilonote.db2.removeDocumentSnapshotThumbnailById
import tv.dratenix.loilonote.db2.removeDocumentAnnotationThumbnailById
import tv.dratenix.loilonote.db2.removeDocumentAnnotationSnapshotThumbnailById
import tv.dratenix.loilonote.db2.getNoteCacheBytes
import tv.dratenix.loilonote.db2.getCacheFileBytes
import tv.dratenix.loilonote.db2.peekWasteCacheFile
import tv.dratenix.loilonote.db2.removeCacheFileById
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.preferences.CacheSizeLimit
import tv.dratenix.loilonote.session.UserSession
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.Stopwatch
import tv.dratenix.utils.TempFile

object UserDataCleaner {

    /**
     * Cutoff passed to every peekWaste query, 60 * 60 * 1000 = 3,600,000 ms, so the reference time
     * is one hour before keepFreeSpace starts.
     */
    private const val LAST_ACCESS_THRESHOLD_MILLIS = 60 * 60 * 1000L

    /**
     * 1000 * 1000 * 1000 = 1,000,000,000 bytes; while usable space on the cache volume is below
     * this, eviction continues whatever the size limit says.
     */
    private const val KEEPING_FREE_SPACE_BYTES = 1000 * 1000 * 1000L

    /**
     * The whole temp directory is deleted, not just its contents, by passing the directory itself
     * to FileUtils.delete.
     */
    fun cleanUpTempFiles(context: Context) {
        val tempDir = LocalFileManager.getTempDir(context)
        FileUtils.delete(tempDir)
    }

    fun cleanUpTempCameraOutputFiles(context: Context) {
        val tempCameraOutputDir = LocalFileManager.getTempCameraOutputDir(context)
        FileUtils.delete(tempCameraOutputDir)
    }

    /**
     * For each cacheable asset, copies its local data file into the cache path keyed by the remote
     * id, marks the row cached, deletes the original, then moves its medium and small thumbnails
     * the same way.
     */
    fun handleCacheableAssets(context: Context) {
        Database.open().use {
            val cacheableAssets = it.listCacheableAssets()
            cacheableAssets.forEach { assetTag ->
                val remoteId = assetTag.remoteId ?: return@forEach

                val serverId = it.findServerIdByAssetId(assetTag.localId)
                // An invalid server id skips both the data file move and the thumbnail moves for
                // this asset.
                if (!Database.isValidObjectId(serverId)) {
                    return@forEach
                }

                val dataFile = LocalFileManager.getAssetDataFile(context, serverId, assetTag.localId, assetTag.extension ?: "")
                if (dataFile.exists()) {
                    // Copying into a temp file and renaming it means the cache path only receives
                    // a finished file; detach is reached only after the copy, the rename and
                    // setAssetCached all succeed.
                    TempFile(LocalFileManager.ensureAssetTempFile(context, serverId, remoteId)).use { tempFile ->

                        FileUtils.copy(dataFile, tempFile.file())
                        val cacheFile = LocalFileManager.getAssetCacheFile(context, serverId, remoteId, assetTag.extension ?: "")
                        tempFile.renameTo(cacheFile)
                        LoiLog.d("Move asset to cache dir. from=${dataFile.absolutePath}, to=${tempFile.file().absolutePath}")
                        it.setAssetCached(assetTag.localId)

                        tempFile.detach()
                    }

                    // Reached only when the block above returns normally, so a failed copy or
                    // rename throws out of this method and leaves the original data file in place.
                    FileUtils.delete(dataFile)

                }

                // Only these two sizes are moved; thumbnail rows of other sizes keep their local
                // entries.
                for (size in arrayOf(ThumbnailSize.MEDIUM, ThumbnailSize.SMALL)) {
                    moveAssetThumbnailsToRemote(context, it, assetTag.localId, serverId, remoteId, size)
                }
            }
        }
    }

    /**
     * Mirrors the asset move for each local thumbnail row of one size, re-keying the file from the
     * local asset id to the remote asset id and updating the row through
     * moveLocalAssetThumbnailToRemote.
     */
    private fun moveAssetThumbnailsToRemote(context: Context, database: Connection, localAssetId: Long, serverId: Long, remoteAssetId: String, thumbnailSize: ThumbnailSize) {
        database.listLocalAssetThumbnails(localAssetId, thumbnailSize).forEach { assetThumbnailTag ->
            val localThumbFile = LocalFileManager.getAssetThumbnailDataFile(context, serverId, localAssetId, assetThumbnailTag.pageIndex, assetThumbnailTag.size, assetThumbnailTag.extension)
            // A row whose file is gone is dropped instead of moved, so no remote row is created
            // for a missing file.
            if (!localThumbFile.exists()) {
                database.removeLocalAssetThumbnailById(assetThumbnailTag.id)
                return@forEach
            }

            TempFile(LocalFileManager.ensureAssetThumbnailTempFile(context, serverId, remoteAssetId, assetThumbnailTag.pageIndex, assetThumbnailTag.size)).use { tempFile ->
                FileUtils.copy(localThumbFile, tempFile.file())
                tempFile.renameTo(LocalFileManager.getAssetThumbnailCacheFile(context, serverId, remoteAssetId, assetThumbnailTag.pageIndex, assetThumbnailTag.size, assetThumbnailTag.extension))
                LoiLog.d("Move asset thumbnail to cache dir. from=${localThumbFile.absolutePath}, to=${tempFile.file().absolutePath}")
                database.moveLocalAssetThumbnailToRemote(serverId, remoteAssetId, assetThumbnailTag)
                tempFile.detach()
            }

            // Runs after the temp-file block completes, so the local thumbnail is deleted only
            // once its cache copy and row move are done.
            FileUtils.delete(localThumbFile)
        }
    }

    /**
     * The comparison is strict: with a limit of 500,000,000, a total of 500,000,001 returns true
     * and a total of exactly 500,000,000 returns false. UNLIMITED returns false before limitBytes
     * is read.
     */
    private fun isOverCacheSizeLimit(totalCacheBytes: Long, cacheSizeLimit: CacheSizeLimit): Boolean {
        if (cacheSizeLimit == CacheSizeLimit.UNLIMITED) {
            return false
        }

        val cacheSizeLimitBytes = cacheSizeLimit.limitBytes
        if (cacheSizeLimitBytes < totalCacheBytes) {
            LoiLog.i("cacheSizeLimit($cacheSizeLimitBytes) < totalCacheBytes($totalCacheBytes)")
            return true
        }

        return false
    }

    private fun shouldRecycleCache(usableSpaceBytes: Long, cacheSizeLimit: CacheSizeLimit): Boolean {
        // Checked first, so the database totals in getTotalCacheBytes are only summed when free
        // space is adequate.
        if (usableSpaceBytes < KEEPING_FREE_SPACE_BYTES) {
            LoiLog.i("usableSpaceBytes($usableSpaceBytes) < KEEPING_FREE_SPACE_BYTES($KEEPING_FREE_SPACE_BYTES)")
            return true
        }

        return isOverCacheSizeLimit(getTotalCacheBytes(), cacheSizeLimit)
    }

    /**
     * Opens a fresh connection on each call, and keepFreeSpace calls it once per loop pass, so
     * totals reflect the entry removed in the previous pass.
     */
    private fun getTotalCacheBytes(): Long {
        return Database.open().use {
            val notes = it.getNoteCacheBytes()
            val assets = it.getAssetCacheBytes()
            val assetThumbnails = it.getAssetThumbnailCacheBytes()
            val documents = it.documentCacheBytes
            val documentThumbnails = it.getDocumentThumbnailCacheBytes()
            val documentSnapshotThumbnails = it.getDocumentSnapshotThumbnailCacheBytes()
            val documentAnnotationThumbnails = it.getDocumentAnnotationThumbnailCacheBytes()
            val documentAnnotationSnapshotThumbnails = it.getDocumentAnnotationSnapshotThumbnailCacheBytes()
            val others = it.getCacheFileBytes()

            // `notes` not included in `totalCacheBytes`.
            val totalCacheBytes = (assets + assetThumbnails + documents + documentThumbnails + documentSnapshotThumbnails + documentAnnotationThumbnails + documentAnnotationSnapshotThumbnails + others)
            LoiLog.d("Total cache bytes=$totalCacheBytes (asset=$assets, asset thumb=$assetThumbnails, doc=$documents, doc thumb=$documentThumbnails, snap thumb=$documentSnapshotThumbnails, annot thumb=$documentAnnotationThumbnails, annot snap thumb=$documentAnnotationSnapshotThumbnails ,other cache=$others, [excluded]note=$notes)")
            return totalCacheBytes
        }
    }

    /**
     * Returns the pair with the earlier date, or the non-null one if only one is present. When
     * both dates are equal, before is false, so right wins; for example, two pairs both dated
     * 10:00 return right.
     */
    private fun choose(left: Pair<Date, *>?, right: Pair<Date, *>?): Pair<Date, *>? {
        if (left == null) {
            return right
        }

        if (right == null) {
            return left
        }

        return if (left.first.before(right.first)) {
            left
        } else {
            right
        }
    }

    fun keepFreeSpace(context: Context) {
        val serversCacheDir = LocalFileManager.getServersCacheDir(context)
        // With no cache directory there is nothing to measure or evict.
        if (!serversCacheDir.exists()) {
            return
        }

        val stopwatch = Stopwatch.startNew()
        // Computed once, so entries accessed after this point are not treated as waste during this
        // run even though the loop may take a while.
        val lastAccessSince = Date(System.currentTimeMillis() - LAST_ACCESS_THRESHOLD_MILLIS)
        val cacheSizeLimit = context.getDrateNixApp().preferences.cacheSizeLimit
        // One entry is removed per pass; the loop ends when shouldRecycleCache returns false or
        // when the database block returns false because no candidate is left.
        while (true) {
            LoiLog.d("Cache usable space=${serversCacheDir.usableSpace} / ${serversCacheDir.totalSpace}")
            if (!shouldRecycleCache(serversCacheDir.usableSpace, cacheSizeLimit)) {
                break
            }

            if (!Database.open().use {
                    val assetCache = it.peekWasteAssetCache(lastAccessSince)
                    val assetThumbnailCache = it.peekWasteAssetThumbnailCache(lastAccessSince)
                    val documentCache = it.peekWasteDocumentCache(lastAccessSince)
                    val documentThumbnailCache = it.peekWasteDocumentThumbnailCache(lastAccessSince)
                    val documentSnapshotThumbnailCache = it.peekWasteDocumentSnapshotThumbnailCache(lastAccessSince)
                    val documentAnnotationThumbnailCache = it.peekWasteDocumentAnnotationThumbnailCache(lastAccessSince)
                    val documentAnnotationSnapshotThumbnailCache = it.peekWasteDocumentAnnotationSnapshotThumbnailCache(lastAccessSince)
                    val cacheFile = it.peekWasteCacheFile(lastAccessSince)

                    // The nested calls fold the eight candidates left to right, yielding the one
                    // with the oldest date. The branches then compare that result against each
                    // candidate in turn, so the branch for the chosen kind runs and removes
                    // exactly that entry.
                    when (choose(choose(choose(choose(choose(choose(choose(assetCache, assetThumbnailCache), documentCache), documentThumbnailCache), documentSnapshotThumbnailCache), documentAnnotationThumbnailCache), documentAnnotationSnapshotThumbnailCache), cacheFile)) {
                        null -> return@use false
                        assetCache -> {
                            // Non-null here because choose only returns one of its inputs, and the
                            // null case is handled by the first branch.
                            val (_, assetTag) = assetCache!!
                            val serverId = it.findServerIdByAssetId(assetTag.localId)
                            // The file is deleted only for a valid server id, but the asset's byte
                            // length is cleared either way, so the same asset row can still change
                            // state when no server id is found.
                            if (Database.isValidObjectId(serverId)) {
                                FileUtils.delete(LocalFileManager.getAssetCacheFile(context, serverId, assetTag.remoteId!!, assetTag.extension ?: ""))
                            }
                            it.clearAssetByteLength(assetTag.localId)
                        }
                        assetThumbnailCache -> {
                            val (_, tag) = assetThumbnailCache!!
                            FileUtils.delete(LocalFileManager.getAssetThumbnailCacheFile(context, tag.serverId, tag.assetId, tag.pageIndex, tag.size, tag.extension))
                            it.removeRemoteAssetThumbnailById(tag.id)
                        }
                        documentCache -> {
                            val (_, tag) = documentCache!!
                            // A document cache entry removes the document row itself, not just a
                            // cache marker, unlike the asset branch.
                            FileUtils.delete(LocalFileManager.getDocumentCacheFile(context, tag.serverId, tag.remoteId, tag.extension))
                            it.removeDocumentById(tag.localId)
                        }
                        documentThumbnailCache -> {
                            val (_, tag) = documentThumbnailCache!!
                            FileUtils.delete(LocalFileManager.getDocumentThumbnailCacheFile(context, tag.serverId, tag.documentId, tag.pageIndex, tag.size, tag.extension))
                            it.removeDocumentThumbnailById(tag.id)
                        }
                        documentSnapshotThumbnailCache -> {
                            val (_, tag) = documentSnapshotThumbnailCache!!
                            FileUtils.delete(LocalFileManager.getDocumentSnapshotThumbnailCacheFile(context, tag.serverId, tag.documentId, tag.pageIndex, tag.size, tag.extension, tag.snapshotId))
                            it.removeDocumentSnapshotThumbnailById(tag.id)
                        }
                        documentAnnotationThumbnailCache -> {
                            val (_, tag) = documentAnnotationThumbnailCache!!
                            FileUtils.delete(LocalFileManager.getDocumentAnnotationThumbnailCacheFile(context, tag.serverId, tag.documentId, tag.pageIndex, tag.size, tag.extension))
                            it.removeDocumentAnnotationThumbnailById(tag.id)
                        }
                        documentAnnotationSnapshotThumbnailCache -> {
                            val (_, tag) = documentAnnotationSnapshotThumbnailCache!!
                            FileUtils.delete(LocalFileManager.getDocumentAnnotationSnapshotThumbnailCacheFile(context, tag.serverId, tag.documentId, tag.pageIndex, tag.size, tag.extension, tag.snapshotId))
                            it.removeDocumentAnnotationSnapshotThumbnailById(tag.id)
                        }
                        cacheFile -> {
                            val (_, tag) = cacheFile!!
                            // Generic cache files keep their full path in the row, so no
                            // LocalFileManager lookup is needed.
                            FileUtils.delete(File(tag.path))
                            it.removeCacheFileById(tag.id)
                        }
                        else -> return@use false
                    }

                    // True sends the outer loop back to re-check free space and the size limit
                    // after this single removal.
                    return@use true
                }) {
                break
            }
        }
        LoiLog.i("keepFreeSpace spent=${stopwatch.elapsedNanoTime()}ns")
    }

    /**
     * The steps run in order inside one deferred task. Migration comes first because the steps
     * after it query the database, and handleCacheableAssets runs before keepFreeSpace so newly
     * moved cache files are counted and can be evicted. An exception in any step skips the steps
     * after it, and the failed handler logs it.
     */
    fun promiseCleanUp(context: Context): Promise<Unit> {
        return promiseWhen {
            defer {
                Database.migrate()

                LoiLog.d("Cleaning old version app files.")
                LocalFileManager.deleteObsoleteDirs(context)

                LoiLog.d("Cleaning temp files.")
                cleanUpTempFiles(context)
                cleanUpTempCameraOutputFiles(context)

                LoiLog.d("Cleaning unreferenced asset files.")
                // Unreferenced assets are deleted before the cacheable-asset pass, so that pass
                // works only on assets that remain.
                UserSession.unsafeDeleteUnreferencedAssets(context)

                LoiLog.d("Handle cacheable asset files.")
                handleCacheableAssets(context)
                keepFreeSpace(context)
            }
        }.failed {
            defer {
                LoiLog.w("Failed to clean.", it.exception)
            }
        }
    }

}
