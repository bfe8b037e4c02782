/*
 * Maps server-scoped assets, documents, notes and course lists onto files, and hands out temp and
 * camera scratch files. Persistent local copies (asset files, note bodies, course JSON) go under
 * the app's internal files dir, while server copies (remote assets, documents, thumbnails,
 * attachment layers, snapshots) go under the cache root, which prefers external cache. Every tree
 * starts at the servers folder, then the hex server id, then a kind folder and an item id. get*
 * functions only compose a File without touching disk, while ensure* functions first create the
 * parent directories through FileUtils.ensureDirs, so callers about to write should use the
 * ensure* form.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import java.io.File
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.DateFormatter
import tv.dratenix.utils.FileUtils

/**
 * Stateless singleton: every value comes from the Context passed in plus the constant-like names
 * below, so calls from any thread compose the same paths for the same inputs.
 */
object LocalFileManager {

    /**
     * Holds the servers folder name that deleteObsoleteDirs removes from the cache root; outside
     * code can read it but not reassign it.
     */
    private object ObsoleteDirs
    {
        var SERVERS_DIR_NAME = "servers"
            private set
    }

    /**
     * Every data and cache path below is built from this name, so changing it points all lookups
     * at a new tree and leaves files under the old name in place.
     */
    private var SERVERS_DIR_NAME = "servers2"

    /**
     * Asset and document thumbnail folders share the value "thumbnails" but are separate fields,
     * so either can be renamed without moving the other.
     */
    private var ASSETS_DIR_NAME = "assets"
    private var ASSET_FILE_NAME = "asset"
    private var ASSET_THUMB_DIR_NAME = "thumbnails"
    private var DOCUMENTS_DIR_NAME = "documents"
    private var DOCUMENT_FILE_NAME = "document"
    private var DOCUMENT_THUMB_DIR_NAME = "thumbnails"
    private var DOCUMENT_ANNOTATION_THUMB_DIR_NAME = "annotation_thumbnails"
    private var DOCUMENT_SNAPSHOT_DIR_NAME = "snapshots"

    /**
     * The users, courses and notes names only appear under the data root, never under the cache
     * root.
     */
    private var USERS_DIR_NAME = "users"
    private var COURSES_DIR_NAME = "courses"
    private var COURSES_SCHOOL_FILE_NAME = "school_courses.json"
    private var COURSES_TEACHER_FILE_NAME = "teacher_courses.json"
    private var COURSES_STUDENT_FILE_NAME = "student_courses.json"
    private var NOTES_DIR_NAME = "notes"
    private var NOTE_FILE_NAME = "body"

    /**
     * Prefix for in-progress file names, which also end in ".tmp", so a work file never shares a
     * name with the finished file in the same directory.
     */
    private var WORK_PREFIX = "work"

    /**
     * Both temp names contain a slash, so File(root, name) resolves two levels deep and ensureDirs
     * has to create both the temp folder and its child.
     */
    private var TEMP_DATA_DIR_NAME = "temp/data"
    private var TEMP_CAMERA_DIR_NAME = "temp/camera"

    //---------------------------------------------------
    // Root Directories

    fun getDataRootDir (context : Context) : File {
        // Internal app-private storage; clearing the app cache does not remove files here, which
        // is why local assets and notes live under this root.
        return context.filesDir
    }

    fun getCacheRootDir (context : Context) : File {
        // externalCacheDir is null when shared storage is unavailable; the internal cacheDir is
        // then used, so two calls can return different roots if storage availability changes
        // between them.
        val cacheRootDir = context.externalCacheDir

        return if (cacheRootDir != null) {
            cacheRootDir
        }
        else {
            LoiLog.i("externalCacheDir is null. use cacheDir.")
            context.cacheDir
        }
    }

    /**
     * Delete unused old directories
     */
    fun deleteObsoleteDirs (context: Context) {
        // Goes through getCacheRootDir, so it removes the old servers folder from whichever cache
        // root is current at call time; the data root is not touched.
        FileUtils.delete(File(getCacheRootDir(context), ObsoleteDirs.SERVERS_DIR_NAME))
    }

    //---------------------------------------------------
    // Temp

    fun getTempDir (context : Context) : File {
        // Only composes the path; use ensureTempDir or createTempFile before writing into it.
        return File(getCacheRootDir(context), TEMP_DATA_DIR_NAME)
    }

    fun ensureTempDir (context : Context) : File {
        val dir = getTempDir(context)
        FileUtils.ensureDirs(dir)
        return dir
    }

    /**
     * File.createTempFile throws IllegalArgumentException for a prefix shorter than three
     * characters and inserts generated characters between prefix and extension, creating a new
     * empty file inside the ensured temp dir.
     */
    fun createTempFile (context : Context, prefixMustBeOver3Char: String = "tmp", extension: String = ".tmp") : File {
        return File.createTempFile(prefixMustBeOver3Char, extension, ensureTempDir(context))
    }

    //---------------------------------------------------
    // Temp camera output

    fun getTempCameraOutputDir (context: Context) : File {
        // Resolves against context.externalCacheDir directly rather than through getCacheRootDir,
        // so this folder does not switch to the internal cacheDir the way the temp data folder
        // does.
        return File(context.externalCacheDir, TEMP_CAMERA_DIR_NAME)
    }

    private fun ensureTempCameraOutputDir (context: Context) : File {
        val dir = getTempCameraOutputDir(context)
        FileUtils.ensureDirs(dir)
        return dir
    }

    /**
     * Create temporary file for camera output
     *
     * @return temporary file for camera output
     */
    fun createTempCameraOutputFile (
            context: Context,
            prefix : String = "tmp",
            extension: String = ".tmp"
    ) : File {
        // The folder is created once before the loop; each iteration only tries a new name.
        val dir = ensureTempCameraOutputDir(context)
        // createNewFile returns false when the name already exists, so the loop keeps asking
        // DateFormatter for a new name until one is free; each returned file is new and empty, and
        // an IOException from createNewFile ends the loop by propagating.
        while (true) {
            val fileName = DateFormatter.createFileName(context, prefix, extension)
            val file = File(dir, fileName)
            if (file.createNewFile()) {
                return file
            }
        }
    }

    //---------------------------------------------------
    // Cache

    fun getServersDataDir (context : Context) : File {
        // Data and cache variants share the same relative name, so the two trees mirror each other
        // under different roots.
        return File(getDataRootDir(context), SERVERS_DIR_NAME)
    }

    fun getServersCacheDir (context : Context) : File {
        return File(getCacheRootDir(context), SERVERS_DIR_NAME)
    }

    /**
     * Both ids are written in hex, e.g. serverId 255 and localAssetId 26 give
     * servers2/ff/assets/1a; a negative id becomes a sixteen-digit two's-complement string such as
     * ffffffffffffffff for -1.
     */
    fun getAssetDataDir (context : Context, serverId: Long, localAssetId: Long) : File {
        return File(getDataRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + ASSETS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(localAssetId))
    }

    /**
     * The remote asset id is inserted as given, not hex-encoded, so any separator inside it adds
     * further directory levels.
     */
    private fun getAssetCacheDir (context : Context, serverId: Long, remoteAssetId: String) : File {
        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + ASSETS_DIR_NAME +
                File.separator + remoteAssetId)
    }

    /**
     * The extension is appended verbatim, so it must carry its own dot: ".png" gives "asset.png".
     */
    fun getAssetFileName (extension: String) : String {
        return ASSET_FILE_NAME + extension
    }

    /**
     * Always "work_asset.tmp", one fixed work name per asset folder.
     */
    fun getWorkAssetFileName () : String {
        return WORK_PREFIX + "_" + ASSET_FILE_NAME + ".tmp"
    }

    /**
     * Thumbnails sit inside the asset's own data folder, so deleting that folder also removes its
     * thumbnails.
     */
    private fun getAssetThumbnailDataDir (context : Context, serverId: Long, localAssetId: Long) : File {
        return File(getDataRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + ASSETS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(localAssetId) +
                File.separator + ASSET_THUMB_DIR_NAME)
    }

    private fun getAssetThumbnailCacheDir (context : Context, serverId: Long, remoteAssetId: String) : File {
        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + ASSETS_DIR_NAME +
                File.separator + remoteAssetId +
                File.separator + ASSET_THUMB_DIR_NAME)
    }

    /**
     * Get file name of asset thumbnail
     * @return file name of asset thumbnail
     */
    fun getAssetThumbnailFileName (index: Int, size : ThumbnailSize, extension: String) : String {
        // Index first, then the size key: index 2 with ".jpg" gives "2_" + size.key + ".jpg", one
        // file per index and size pair.
        return index.toString() + "_" + size.key + extension
    }

    fun getWorkAssetThumbnailFileName (index : Int, size: ThumbnailSize) : String {
        // Same index and size as the final name but with the work prefix and ".tmp", e.g. index 2
        // gives "work_2_" + size.key + ".tmp".
        return WORK_PREFIX + "_" + index + "_" + size.key + ".tmp"
    }

    //---------------------------------------------------

    fun ensureAssetDataDir (context : Context, serverId: Long, localAssetId: Long) : File {
        // Creates the whole chain down to the asset folder so the caller can write immediately.
        val dir = getAssetDataDir(context, serverId, localAssetId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    /**
     * Does not create anything; the file or its folder may not exist yet.
     */
    fun getAssetDataFile (context : Context, serverId: Long, localAssetId: Long, extension: String) : File {
        return File(getAssetDataDir(context, serverId, localAssetId), getAssetFileName(extension))
    }
    fun ensureAssetDataFile (context : Context, serverId: Long, localAssetId: Long, extension: String) : File {
        // Ensures only the folder; the returned file itself is not created.
        return File(ensureAssetDataDir(context, serverId, localAssetId), getAssetFileName(extension))
    }

    fun ensureAssetThumbnailDataDir (context : Context, serverId: Long, localAssetId: Long) : File {
        val dir = getAssetThumbnailDataDir(context, serverId, localAssetId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    fun getAssetThumbnailDataFile (context : Context, serverId: Long, localAssetId: Long, index: Int, size : ThumbnailSize, extension: String) : File {
        return File(getAssetThumbnailDataDir(context, serverId, localAssetId), getAssetThumbnailFileName(index, size, extension))
    }
    fun ensureAssetThumbnailDataFile (context : Context, serverId: Long, localAssetId: Long, index: Int, size : ThumbnailSize, extension: String) : File {
        // Creates the thumbnails folder, which also creates the asset folder above it.
        return File(ensureAssetThumbnailDataDir(context, serverId, localAssetId), getAssetThumbnailFileName(index, size, extension));
    }

    //---------------------------------------------------

    fun ensureAssetCacheDir (context : Context, serverId: Long, remoteAssetId: String) : File {
        // Cache counterpart of ensureAssetDataDir, keyed by the raw remote asset id.
        val dir = getAssetCacheDir(context, serverId, remoteAssetId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    fun getAssetCacheFile (context : Context, serverId: Long, remoteAssetId: String, extension: String) : File {
        return File(getAssetCacheDir(context, serverId, remoteAssetId), getAssetFileName(extension))
    }
    /**
     * Returns the fixed work name inside the asset cache folder, so two concurrent downloads of
     * the same asset would resolve to the same work file.
     */
    fun ensureAssetTempFile (context : Context, serverId: Long, remoteAssetId: String) : File {
        return File(ensureAssetCacheDir(context, serverId, remoteAssetId), getWorkAssetFileName());
    }

    fun ensureAssetThumbnailCacheDir (context : Context, serverId: Long, remoteAssetId: String) : File {
        val dir = getAssetThumbnailCacheDir(context, serverId, remoteAssetId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    /**
     * Same naming as the data-side thumbnail, so a thumbnail keeps its file name when moved
     * between the data and cache trees.
     */
    fun getAssetThumbnailCacheFile (context : Context, serverId: Long, remoteAssetId: String, index: Int, size : ThumbnailSize, extension: String) : File {
        return File(getAssetThumbnailCacheDir(context, serverId, remoteAssetId), getAssetThumbnailFileName(index, size, extension))
    }
    fun ensureAssetThumbnailTempFile (context : Context, serverId: Long, remoteAssetId: String, index: Int, size : ThumbnailSize) : File {
        return File(ensureAssetThumbnailCacheDir(context, serverId, remoteAssetId), getWorkAssetThumbnailFileName(index, size));
    }

    //---------------------------------------------------
    // Cache Document

    private fun getDocumentCacheDir (context : Context, serverId: Long, remoteId: Long) : File {
        // Unlike remote asset ids, the remote document id is a Long and is written in hex, e.g.
        // 4096 gives documents/1000.
        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + DOCUMENTS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteId))
    }

    fun getDocumentFileName (extension: String) : String {
        return DOCUMENT_FILE_NAME + extension
    }

    fun getWorkDocumentFileName () : String {
        // Always "work_document.tmp" inside the document's cache folder.
        return WORK_PREFIX + "_" + DOCUMENT_FILE_NAME + ".tmp"
    }

    private fun getDocumentThumbnailCacheDir (context : Context, serverId: Long, remoteId: Long) : File {
        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + DOCUMENTS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteId) +
                File.separator + DOCUMENT_THUMB_DIR_NAME)
    }
    /**
     * Same format as the asset thumbnail name; document thumbnails, annotation thumbnails and both
     * snapshot variants all reuse it.
     */
    fun getDocumentThumbnailFileName (index: Int, size : ThumbnailSize, extension: String) : String {
        return index.toString() + "_" + size.key + extension
    }
    fun getWorkDocumentThumbnailFileName (index : Int, size: ThumbnailSize) : String {
        return WORK_PREFIX + "_" + index + "_" + size.key + ".tmp"
    }

    /**
     * Parent of every other per-document cache folder below, so deleting it removes the document,
     * its thumbnails, layers and snapshots together.
     */
    fun ensureDocumentCacheDir (context : Context, serverId: Long, remoteId: Long) : File {
        val dir = getDocumentCacheDir(context, serverId, remoteId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    fun getDocumentCacheFile (context : Context, serverId: Long, remoteId: Long, extension: String) : File {
        return File(getDocumentCacheDir(context, serverId, remoteId), getDocumentFileName(extension))
    }
    /**
     * Ensures only the folder; the document file itself is created by whoever writes it.
     */
    fun ensureDocumentCacheFile (context : Context, serverId: Long, remoteId: Long, extension: String) : File {
        return File(ensureDocumentCacheDir(context, serverId, remoteId), getDocumentFileName(extension))
    }
    fun ensureDocumentTempFile (context : Context, serverId: Long, remoteId: Long) : File {
        return File(ensureDocumentCacheDir(context, serverId, remoteId), getWorkDocumentFileName());
    }

    /**
     * Creates the document folder as well, since the thumbnails folder is nested inside it.
     */
    fun ensureDocumentThumbnailCacheDir (context : Context, serverId: Long, remoteId: Long) : File {
        val dir = getDocumentThumbnailCacheDir(context, serverId, remoteId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    fun getDocumentThumbnailCacheFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize, extension: String) : File {
        return File(getDocumentThumbnailCacheDir(context, serverId, remoteId), getDocumentThumbnailFileName(index, size, extension))
    }
    fun ensureDocumentThumbnailCacheFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize, extension: String) : File  {
        return File(ensureDocumentThumbnailCacheDir(context, serverId, remoteId), getDocumentThumbnailFileName(index, size, extension))
    }
    fun ensureDocumentThumbnailTempFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize) : File {
        // The work name differs from the final name, so a half-written thumbnail never sits at the
        // path returned by getDocumentThumbnailCacheFile.
        return File(ensureDocumentThumbnailCacheDir(context, serverId, remoteId), getWorkDocumentThumbnailFileName(index, size))
    }

    /**
     * Annotation thumbnails use a sibling folder of thumbnails with the same file names, so the
     * same index and size can exist once in each without clashing.
     */
    private fun getDocumentAnnotationThumbnailCacheDir (context : Context, serverId: Long, remoteId: Long) : File {
        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + DOCUMENTS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteId) +
                File.separator + DOCUMENT_ANNOTATION_THUMB_DIR_NAME)
    }

    fun ensureDocumentAnnotationThumbnailCacheDir (context : Context, serverId: Long, remoteId: Long) : File {
        val dir = getDocumentAnnotationThumbnailCacheDir(context, serverId, remoteId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    fun getDocumentAnnotationThumbnailCacheFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize, extension: String) : File {
        return File(getDocumentAnnotationThumbnailCacheDir(context, serverId, remoteId), getDocumentThumbnailFileName(index, size, extension))
    }
    fun ensureDocumentAnnotationThumbnailTempFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize) : File  {
        return File(ensureDocumentAnnotationThumbnailCacheDir(context, serverId, remoteId), getWorkDocumentThumbnailFileName(index, size))
    }

    private fun getDocumentSnapshotThumbnailCacheDir (context : Context, serverId: Long, remoteId: Long, snapshotId: Long) : File {
        // The snapshot folder name is decimal, not hex: snapshotId 26 gives
        // thumbnails/snapshots/26 under the document folder.
        val snapshotFolderName = getDocumentSnapshotFolderName(snapshotId)

        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + DOCUMENTS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteId) +
                File.separator + DOCUMENT_THUMB_DIR_NAME +
                File.separator + DOCUMENT_SNAPSHOT_DIR_NAME +
                File.separator + snapshotFolderName)
    }

    /**
     * Creates the snapshots folder inside the ordinary thumbnails folder, so removing the
     * thumbnails folder also drops every snapshot's thumbnails.
     */
    fun ensureDocumentSnapshotThumbnailCacheDir (context : Context, serverId: Long, remoteId: Long, snapshotId: Long) : File {
        val dir = getDocumentSnapshotThumbnailCacheDir(context, serverId, remoteId, snapshotId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    fun getDocumentSnapshotThumbnailCacheFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize, extension: String, snapshotId: Long) : File {
        return File(getDocumentSnapshotThumbnailCacheDir(context, serverId, remoteId, snapshotId), getDocumentThumbnailFileName(index, size, extension))
    }
    fun ensureDocumentSnapshotThumbnailTempFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize, snapshotId: Long) : File {
        return File(ensureDocumentSnapshotThumbnailCacheDir(context, serverId, remoteId, snapshotId), getWorkDocumentThumbnailFileName(index, size))
    }

    /**
     * Mirrors the snapshot thumbnail layout under annotation_thumbnails instead of thumbnails.
     */
    private fun getDocumentAnnotationSnapshotThumbnailCacheDir (context : Context, serverId: Long, remoteId: Long, snapshotId: Long) : File {
        val snapshotFolderName = getDocumentSnapshotFolderName(snapshotId)

        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + DOCUMENTS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteId) +
                File.separator + DOCUMENT_ANNOTATION_THUMB_DIR_NAME +
                File.separator + DOCUMENT_SNAPSHOT_DIR_NAME +
                File.separator + snapshotFolderName)
    }

    fun ensureDocumentAnnotationSnapshotThumbnailCacheDir (context : Context, serverId: Long, remoteId: Long, snapshotId: Long) : File {
        val dir = getDocumentAnnotationSnapshotThumbnailCacheDir(context, serverId, remoteId, snapshotId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    /**
     * The snapshotId comes last here but third in the directory helper, so argument order differs
     * between the File and Dir calls.
     */
    fun getDocumentAnnotationSnapshotThumbnailCacheFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize, extension: String, snapshotId: Long) : File  {
        return File(getDocumentAnnotationSnapshotThumbnailCacheDir(context, serverId, remoteId, snapshotId), getDocumentThumbnailFileName(index, size, extension))
    }
    fun ensureDocumentAnnotationSnapshotThumbnailTempFile (context : Context, serverId: Long, remoteId: Long, index: Int, size : ThumbnailSize, snapshotId: Long) : File {
        return File(ensureDocumentAnnotationSnapshotThumbnailCacheDir(context, serverId, remoteId, snapshotId), getWorkDocumentThumbnailFileName(index, size))
    }

    private fun getDocumentAttachmentLayerFolderName (layerType: DocumentAttachmentLayerType) : String {
        // The layer type's key becomes a folder directly under the document folder, next to
        // thumbnails and annotation_thumbnails.
        return layerType.key
    }

    private fun getDocumentAttachmentLayerFileName (page : Int) : String {
        // Decimal page number with no padding: page 3 gives "3.lnlayer", page 12 gives
        // "12.lnlayer".
        return page.toString() + ".lnlayer"
    }

    /**
     * One folder per layer type per document, holding one file per page.
     */
    private fun getDocumentAttachmentLayerCacheDir (context : Context, serverId: Long, remoteId: Long, layerType: DocumentAttachmentLayerType) : File {
        val layerFolderName = getDocumentAttachmentLayerFolderName(layerType)

        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + DOCUMENTS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteId) +
                File.separator + layerFolderName)
    }

    private fun ensureDocumentAttachmentLayerCacheDir (context : Context, serverId: Long, remoteId: Long, layerType: DocumentAttachmentLayerType) : File {
        val dir = getDocumentAttachmentLayerCacheDir(context, serverId, remoteId, layerType)
        FileUtils.ensureDirs(dir)
        return dir
    }

    /**
     * Does not create the layer folder; use ensureDocumentAttachmentLayerCacheFile before writing.
     */
    fun getDocumentAttachmentLayerCacheFile (context : Context, serverId: Long, remoteId: Long, layerType: DocumentAttachmentLayerType, page: Int) : File {
        return File(getDocumentAttachmentLayerCacheDir(context, serverId, remoteId, layerType), getDocumentAttachmentLayerFileName(page))
    }

    fun ensureDocumentAttachmentLayerCacheFile (context : Context, serverId: Long, remoteId: Long, layerType: DocumentAttachmentLayerType, page: Int) : File  {
        // The layer folder helpers are private, so callers reach layer files only through the
        // page-level functions here.
        return File(ensureDocumentAttachmentLayerCacheDir(context, serverId, remoteId, layerType), getDocumentAttachmentLayerFileName(page))
    }

    private fun getDocumentSnapshotFolderName (snapshotId: Long) : String {
        // Plain decimal, in contrast to the hex server, document and note ids.
        return snapshotId.toString()
    }

    private fun getDocumentAttachmentLayerSnapshotCacheDir (context : Context, serverId: Long, remoteId: Long, layerType: DocumentAttachmentLayerType, snapshotId: Long) : File {
        val layerFolderName = getDocumentAttachmentLayerFolderName(layerType)
        val snapshotFolderName = getDocumentSnapshotFolderName(snapshotId)

        // e.g. serverId 1, remoteId 16, snapshotId 7, page 3 resolve to
        // servers2/1/documents/10/<layer key>/snapshots/7/3.lnlayer.
        return File(getCacheRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + DOCUMENTS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteId) +
                File.separator + layerFolderName +
                File.separator + DOCUMENT_SNAPSHOT_DIR_NAME +
                File.separator + snapshotFolderName)
    }

    private fun ensureDocumentAttachmentLayerSnapshotCacheDir (context : Context, serverId: Long, remoteId: Long, layerType: DocumentAttachmentLayerType, snapshotId: Long) : File {
        // Creates the layer folder too, as the snapshots folder is nested inside it.
        val dir = getDocumentAttachmentLayerSnapshotCacheDir(context, serverId, remoteId, layerType, snapshotId)
        FileUtils.ensureDirs(dir)
        return dir
    }
    fun getDocumentAttachmentLayerSnapshotCacheFile (context : Context, serverId: Long, remoteId: Long, layerType: DocumentAttachmentLayerType, snapshotId: Long, page: Int) : File  {
        return File(getDocumentAttachmentLayerSnapshotCacheDir(context, serverId, remoteId, layerType, snapshotId), getDocumentAttachmentLayerFileName(page))
    }
    fun ensureDocumentAttachmentLayerSnapshotCacheFile (context : Context, serverId: Long, remoteId: Long, layerType: DocumentAttachmentLayerType, snapshotId: Long, page: Int) : File  {
        return File(ensureDocumentAttachmentLayerSnapshotCacheDir(context, serverId, remoteId, layerType, snapshotId), getDocumentAttachmentLayerFileName(page))
    }

    //---------------------------------------------------
    // Note user

    fun getNoteDir (context : Context, serverId: Long, remoteUserId: Long, localNoteId: Long) : File {
        // Notes live under the data root, keyed by server, remote user and local note, all in hex:
        // serverId 1, user 16, note 10 give servers2/1/users/10/notes/a.
        return File(getDataRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + USERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteUserId) +
                File.separator + NOTES_DIR_NAME +
                File.separator + java.lang.Long.toHexString(localNoteId))
    }

    fun ensureNoteDir (context : Context, serverId: Long, remoteUserId: Long, localNoteId: Long) : File {
        // Creates every level from servers2 down to the note folder.
        val dir = getNoteDir(context, serverId, remoteUserId, localNoteId)
        FileUtils.ensureDirs(dir)
        return dir
    }

    fun getNoteDataFile (context : Context, serverId: Long, remoteUserId: Long, localNoteId: Long) : File {
        // The note body file name has no extension.
        return File(getNoteDir(context, serverId, remoteUserId, localNoteId), NOTE_FILE_NAME)
    }

    fun ensureNoteDataFile (context : Context, serverId: Long, remoteUserId: Long, localNoteId: Long) : File {
        // Ensures only the note folder; the body file is left for the caller to create.
        return File(ensureNoteDir(context, serverId, remoteUserId, localNoteId), NOTE_FILE_NAME)
    }

    private fun getCoursesDir (context : Context, serverId: Long, remoteUserId: Long) : File {
        // Same user branch as the notes folder, so one user's notes and course lists share
        // servers2/<server>/users/<user>.
        return File(getDataRootDir(context), SERVERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(serverId) +
                File.separator + USERS_DIR_NAME +
                File.separator + java.lang.Long.toHexString(remoteUserId) +
                File.separator + COURSES_DIR_NAME)
    }

    /**
     * Only composes the path; nothing in this object creates the courses folder, so writers must
     * create it themselves.
     */
    fun getTeacherCoursesFile (context: Context, serverId: Long, remoteUserId: Long): File {
        return File(getCoursesDir(context, serverId, remoteUserId), COURSES_TEACHER_FILE_NAME)
    }

    fun getStudentCoursesFile (context: Context, serverId: Long, remoteUserId: Long): File {
        return File(getCoursesDir(context, serverId, remoteUserId), COURSES_STUDENT_FILE_NAME)
    }

    fun getSchoolCoursesFile (context: Context, serverId: Long, remoteUserId: Long): File {
        return File(getCoursesDir(context, serverId, remoteUserId), COURSES_SCHOOL_FILE_NAME)
    }

    /**
     * Suffix callers can read; only this object can reassign it.
     */
    var BACKUP_EXTENSION = ".bak"
        private set

}
