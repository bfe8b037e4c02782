/*
 * Turns picked or recorded media into note clips and gadgets by copying the data into local asset
 * files and recording each asset in the database. Each asset builder opens a Database connection
 * and a Connection.Transaction, creates an asset row, links it to the note, writes the data file
 * and any thumbnails through TempFiles, and calls detachAll only once every step has succeeded;
 * any throwable marks the transaction failed and is rethrown. The Uri and File overloads only work
 * out a name, an extension and a readable source, then hand off to a shared builder, and the
 * promise functions run those builders inside defer. PDF import instead spreads its rows over
 * several connections held together by one IsolatedTransaction, makes one clip per page, groups
 * and folds them, and commits at the end. Text, drawn, web and map clips without assets are built
 * in memory only.
 */
package tv.dratenix.loilonote.session

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.IsolatedTransaction
import tv.dratenix.loilonote.db2.createAsset
import tv.dratenix.loilonote.db2.createOrUpdateLocalAssetThumbnail
import tv.dratenix.loilonote.db2.insertLocalAssetReference
import tv.dratenix.loilonote.db2.setAssetByteLength
import tv.dratenix.loilonote.db2.temporaryCreateAsset
import tv.dratenix.loilonote.db2.temporaryCreateLocalAssetReference
import tv.dratenix.loilonote.db2.temporaryCreateLocalAssetThumbnail
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.model.clip.AudioContent
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ColorContent
import tv.dratenix.loilonote.model.clip.DrawnClip
import tv.dratenix.loilonote.model.clip.DrawnGadget
import tv.dratenix.loilonote.model.clip.Gadgets
import tv.dratenix.loilonote.model.clip.MapClip
import tv.dratenix.loilonote.model.clip.MapContent
import tv.dratenix.loilonote.model.clip.NarrationGadget
import tv.dratenix.loilonote.model.clip.PdfClip
import tv.dratenix.loilonote.model.clip.PdfContent
import tv.dratenix.loilonote.model.clip.PictureClip
import tv.dratenix.loilonote.model.clip.PictureContent
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.loilonote.model.clip.TextClip
import tv.dratenix.loilonote.model.clip.TextGadget
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.loilonote.model.clip.VideoContent
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.model.clip.WebContent
import tv.dratenix.loilonote.util.AssetUtils
import tv.dratenix.loilonote.util.MediaUtil
import tv.dratenix.loilonote.util.VideoInfo
import tv.dratenix.loilonote.util.getDisplaySizeF
import tv.dratenix.loilonote.util.queryByteLength
import tv.dratenix.loilonote.util.queryDisplayName
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.Volume
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.ExecutionContext
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.HorizontalAlignment
import tv.dratenix.rendering.layers.VerticalAlignment
import tv.dratenix.rendering.utils.PdfCompat
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BitmapContainer
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.FilePathUtils
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.TempFile
import tv.dratenix.utils.TempFiles

//
// VideoClip
//

private fun UserSessionCore.createAndSaveAssetThumbnail(
    connection: Connection,
    tempFiles: TempFiles,
    originalBitmap: Bitmap,
    serverId: Long,
    localAssetId: Long,
    thumbnailSize: ThumbnailSize,
    thumbnailExtension: String,
    thumbnailCompressFormat: CompressFormat,
    pageIndex: Int = 0
) {
    // The thumbnail path is keyed by server id, local asset id, page index, size and extension,
    // and is created through tempFiles so it stays attached until the caller's detachAll.
    val thumbnailFile = tempFiles.create(
                LocalFileManager.ensureAssetThumbnailDataFile(context,
                        serverId, localAssetId, pageIndex,
                        thumbnailSize, thumbnailExtension))

    AssetUtils.saveThumbnailFile(originalBitmap, thumbnailFile.file(),
            thumbnailCompressFormat, thumbnailSize)
    // The byte length is read after the file has been written, so the thumbnail row records the
    // size actually on disk.
    connection.createOrUpdateLocalAssetThumbnail(localAssetId, pageIndex,
            thumbnailSize, thumbnailExtension, thumbnailFile.file().length())
}

/**
 * Shared video builder: copies the stream behind videoFd into a new asset file, then writes a
 * medium and a small JPEG thumbnail from videoInfo.bitmap. All of this happens in one transaction,
 * so the asset row, the note link and the thumbnail rows are created together, or the transaction
 * is marked failed.
 */
private fun UserSessionCore.createVideoContent(
    noteId: Long,
    videoFd: FileDescriptor,
    videoInfo: VideoInfo,
    videoExtension: String,
    name: String
): VideoContent {

    LoiLog.d("video width=${videoInfo.width}, height=${videoInfo.height}, " +
            "durationUs=${videoInfo.durationUs}")

    // The connection and its transaction are closed by use. On failure, the catch below calls
    // notifyFailed before the exception leaves the use block.
    Database.open().use { connection ->
        Connection.Transaction(connection.orma).use {

            try {
                // The server id of the signed-in user's token picks the folder for every file this
                // asset writes.
                val serverId = signedInUser.token.server.id
                val assetTag = connection.createAsset(
                        serverId, videoExtension, name, false)

                // Links the new asset to the note, so the asset is recorded as used by that note.
                connection.insertLocalAssetReference(assetTag.localId, noteId)

                // Files created through tempFiles stay attached until detachAll. That call comes
                // only after the copy, the length update and both thumbnails have succeeded, so an
                // exception leaves them attached.
                TempFiles().use { tempFiles ->

                    // VideoAssetファイルを作る
                    val videoFile = tempFiles.create(
                            LocalFileManager.ensureAssetDataFile(context,
                                    serverId, assetTag.localId, videoExtension))

                    // Copies from the descriptor's current position. The File overload opens a
                    // fresh stream, so it starts at the beginning.
                    FileUtils.copy(videoFd, videoFile.file())

                    // The asset length comes from the copied file, not from the size reported for
                    // the source.
                    connection.setAssetByteLength(assetTag.localId, videoFile.file().length())

                    // MediumThumbnailAssetファイルを作る
                    createAndSaveAssetThumbnail(connection, tempFiles, videoInfo.bitmap,
                            serverId, assetTag.localId,
                            ThumbnailSize.MEDIUM,
                            SupportedMediaTypes.IMAGE_JPEG.extension,
                            CompressFormat.JPEG)

                    // SmallThumbnailAssetファイルを作る
                    createAndSaveAssetThumbnail(connection, tempFiles, videoInfo.bitmap,
                            serverId, assetTag.localId,
                            ThumbnailSize.SMALL,
                            SupportedMediaTypes.IMAGE_JPEG.extension,
                            CompressFormat.JPEG)

                    // Must come before the return, because returning from inside use ends the
                    // TempFiles block straight away.
                    tempFiles.detachAll()

                    // The playback range runs from 0 to the probed duration, so a new clip covers
                    // the whole video.
                    return VideoContent(PointF(videoInfo.width.toFloat(), videoInfo.height.toFloat()),
                            assetTag, PlaybackRange(0, videoInfo.durationUs), Volume(false, 1f))
                }
            } catch (exception: Throwable) {
                // Marks the transaction failed so that closing it does not keep a partly built
                // asset. The original exception is then rethrown to the caller.
                it.notifyFailed()
                throw exception
            }
        }
    }
}

/**
 * File overload: the name is the file name without its extension, and the extension is taken from
 * the path, not from the content.
 */
private fun UserSessionCore.createVideoContent(noteId: Long, videoFile: File): VideoContent {
    val name = FilePathUtils.getFileNameWithoutExtension(videoFile.path)
    val extension = FilePathUtils.getExtension(videoFile.path)

    // videoInfo stays open until the content is built, because its bitmap is used for both
    // thumbnails.
    MediaUtil.queryVideoInfo(videoFile).use { videoInfo ->
        videoFile.inputStream().use { stream ->
            return createVideoContent(noteId, stream.fd, videoInfo, extension, name)
        }
    }
}

/**
 * Uri overload: checks the size, then resolves the name and extension from the content resolver
 * before copying through a file descriptor.
 */
private fun UserSessionCore.createVideoContent(noteId: Long, videoUri: Uri): VideoContent {

    val videoFileSize = context.queryByteLength(videoUri)
    val videoByteLengthMaxInGB = 1
    // A size of null (unknown) is rejected too. The limit is decimal, so 1,200,000,000 bytes is
    // over 1 × 1,000,000,000 and throws.
    if (videoFileSize == null || videoFileSize > (videoByteLengthMaxInGB * 1_000_000_000L)) {
        throw UnsupportedOperationException(context.getString(R.string.video_size_limit_error_format, videoByteLengthMaxInGB))
    }

    // Falls back to an empty asset name when the provider gives no display name.
    val displayName = context.queryDisplayName(videoUri) ?: ""

    val mimeType = context.contentResolver.getType(videoUri)
    // The extension is derived from the MIME type the resolver reports, not from the Uri path.
    val extension = SupportedMediaTypes.getDefaultExtension(mimeType)

    MediaUtil.queryVideoInfo(context, videoUri).use { videoInfo ->
        context.contentResolver.openFileDescriptor(videoUri, "r").use { descriptor ->
            return createVideoContent(noteId, descriptor.fileDescriptor, videoInfo, extension, displayName)
        }
    }
}

/**
 * Builds a VideoClip owned by the signed-in user. The clip duration is copied from the content's
 * playback range, so it equals the probed duration.
 */
fun UserSessionCore.promiseCreateVideoClip(
    noteId: Long, file: File) = promiseWhen { whenParams ->

    defer {
        val tag = signedInUser.user.toTag()
        val content = createVideoContent(noteId, file)
        val gadgets = Gadgets(TextGadget.otherClipDefault())
        VideoClip(content.playbackRange.durationUs, tag, content, gadgets)
    }
}

/**
 * Same as the File variant, but the source is read through the content resolver and the 1 GB limit
 * applies.
 */
fun UserSessionCore.promiseCreateVideoClip(
    noteId: Long, contentUri: Uri) = promiseWhen { _ ->

    defer {
        val tag = signedInUser.user.toTag()
        val content = createVideoContent(noteId, contentUri)
        val gadgets = Gadgets(TextGadget.otherClipDefault())
        VideoClip(content.playbackRange.durationUs, tag, content, gadgets)
    }
}

//
// AudioClip
//

private fun UserSessionCore.createAudioContent(
        noteId: Long,
        audioFd: FileDescriptor,
        durationUs: Long,
        audioExtension: String,
        name: String): AudioContent {
    // Audio follows the video path without thumbnails: only the data file and its byte length are
    // written.
    LoiLog.d("durationUs=$durationUs")

    Database.open().use { connection ->
        Connection.Transaction(connection.orma).use {

            try {
                val serverId = signedInUser.token.server.id
                val assetTag = connection.createAsset(serverId, audioExtension, name, false)
                connection.insertLocalAssetReference(assetTag.localId, noteId)

                TempFiles().use { tempFiles ->

                    // AudioAssetファイルを作る
                    val audioFile = tempFiles.create(LocalFileManager.ensureAssetDataFile(context,
                            serverId, assetTag.localId, audioExtension))
                    // Copies from the descriptor's current position into the asset file.
                    FileUtils.copy(audioFd, audioFile.file())
                    // Records the length of the copied file, not the source size.
                    connection.setAssetByteLength(assetTag.localId, audioFile.file().length())

                    // Detaching only after the length update means a failed update leaves the
                    // copied file attached to tempFiles.
                    tempFiles.detachAll()

                    return AudioContent(-1, assetTag, PlaybackRange(0, durationUs), Volume(false, 1f))
                }
            } catch (exception: Throwable) {
                it.notifyFailed()
                throw exception
            }
        }
    }
}

/**
 * File overload: name and extension come from the path, and the duration is probed before the file
 * is opened for copying.
 */
private fun UserSessionCore.createAudioContent(noteId: Long, audioFile: File): AudioContent {
    val name = FilePathUtils.getFileNameWithoutExtension(audioFile.path)
    val extension = FilePathUtils.getExtension(audioFile.path)

    // The duration is read from the file itself and becomes the end of the playback range.
    val durationUs = MediaUtil.queryDurationUs(audioFile)
    audioFile.inputStream().use { audioStream ->
        return createAudioContent(noteId, audioStream.fd, durationUs, extension, name)
    }
}

/**
 * Uri overload: name from the display name (empty if absent), extension from the MIME type,
 * duration probed through the context.
 */
private fun UserSessionCore.createAudioContent(noteId: Long, audioUri: Uri): AudioContent {

    val audioName = context.queryDisplayName(audioUri) ?: ""

    val mimeType = context.contentResolver.getType(audioUri)
    val audioExtension = SupportedMediaTypes.getDefaultExtension(mimeType)

    val durationUs = MediaUtil.queryDurationUs(context, audioUri)
    context.contentResolver.openFileDescriptor(audioUri, "r").use { descriptor ->
        return createAudioContent(noteId, descriptor.fileDescriptor, durationUs, audioExtension, audioName)
    }
}

/**
 * The clip length is taken from the content's playback range, which runs from 0 to the probed
 * duration.
 */
fun UserSessionCore.promiseCreateAudioClip(
    noteId: Long, file: File) = promiseWhen { whenParams ->

    defer {
        val tag = signedInUser.user.toTag()
        val content = createAudioContent(noteId, file)
        val gadgets = Gadgets(TextGadget.otherClipDefault())
        AudioClip(content.playbackRange.durationUs, tag, content, gadgets)
    }
}

fun UserSessionCore.promiseCreateAudioClip(
    noteId: Long, contentUri: Uri) = promiseWhen { _ ->

    defer {
        val tag = signedInUser.user.toTag()
        val content = createAudioContent(noteId, contentUri)
        val gadgets = Gadgets(TextGadget.otherClipDefault())
        AudioClip(content.playbackRange.durationUs, tag, content, gadgets)
    }
}

//
// PictureClip
//

private fun UserSessionCore.createPictureContent(
        noteId: Long, pictureFile: File, name: String): PictureContent {

    // The output format and extension follow the MIME type found by probing the file, so the asset
    // extension can differ from the extension on the source name.
    val pictureInfo = BitmapUtil.queryBitmapInfo(pictureFile)
    val compressFormat = BitmapUtil.getCompressFormatFromMimeType(pictureInfo.mimeType)
    val pictureExtension = BitmapUtil.getExtension(compressFormat)

    Database.open().use { connection ->
        Connection.Transaction(connection.orma).use {
            try {
                val serverId = signedInUser.token.server.id
                val tag = connection.createAsset(serverId, pictureExtension, name, false)
                connection.insertLocalAssetReference(tag.localId, noteId)

                TempFiles().use { tempFiles ->
                    // PictureAssetファイルを作る
                    val assetFile = tempFiles.create(LocalFileManager.ensureAssetDataFile(
                                                    context, serverId, tag.localId, pictureExtension))
                    // savePictureAssetFile writes the asset and returns a bitmap. The
                    // BitmapContainer closes that bitmap after both thumbnails have been written
                    // and its size has been read.
                    BitmapContainer(AssetUtils.savePictureAssetFile(context, pictureFile, pictureInfo,
                            assetFile.file(), compressFormat)).use { bitmap ->
                        connection.setAssetByteLength(tag.localId, assetFile.file().length())

                        // MediumThumbnailAssetファイルを作る
                        createAndSaveAssetThumbnail(connection, tempFiles, bitmap.get(),
                                serverId, tag.localId,
                                ThumbnailSize.MEDIUM, pictureExtension, compressFormat)

                        // SmallThumbnailAssetファイルを作る
                        createAndSaveAssetThumbnail(connection, tempFiles, bitmap.get(),
                                serverId, tag.localId,
                                ThumbnailSize.SMALL, pictureExtension, compressFormat)

                        tempFiles.detachAll()

                        // The content size is the size of the returned bitmap, not a size taken
                        // from the source file.
                        return PictureContent(
                                PointF(bitmap.get().width.toFloat(), bitmap.get().height.toFloat()),
                                tag)
                    }
                }
            } catch (exception: Throwable) {
                it.notifyFailed()
                throw exception
            }
        }
    }
}

private fun UserSessionCore.createPictureContent(noteId: Long, pictureFile: File): PictureContent {
    val name = FilePathUtils.getFileNameWithoutExtension(pictureFile.path)
    return createPictureContent(noteId, pictureFile, name)
}

/**
 * The Uri is first copied into a temp file because the shared builder reads the picture from a
 * File.
 */
private fun UserSessionCore.createPictureContent(noteId: Long, pictureUri: Uri): PictureContent {

    val name = context.queryDisplayName(pictureUri) ?: ""
    val mimeType = context.contentResolver.getType(pictureUri)
    // The MIME-based extension only names the temp copy. The asset's own extension is chosen again
    // from the probed bitmap info.
    val extension = SupportedMediaTypes.getDefaultExtension(mimeType)

    TempFile(LocalFileManager.createTempFile(context, "pic", extension)).use { tempFile ->
        context.contentResolver.openFileDescriptor(pictureUri, "r").use { parcelFileDescriptor ->
            FileUtils.copy(parcelFileDescriptor.fileDescriptor, tempFile.file())
        }

        // The call runs inside the TempFile use block, so the copy still exists while the asset is
        // built.
        return createPictureContent(noteId, tempFile.file(), name)
    }
}

/**
 * Builds a PictureClip from a file; no duration is involved.
 */
fun UserSessionCore.promiseCreatePictureClip(
    noteId: Long, file: File) = promiseWhen { _ ->

    defer {
        val tag = signedInUser.user.toTag()
        val content = createPictureContent(noteId, file)
        val gadgets = Gadgets(TextGadget.otherClipDefault())
        PictureClip(tag, content, gadgets)
    }
}

fun UserSessionCore.promiseCreatePictureClip(
    noteId: Long, contentUri: Uri) = promiseWhen { _ ->

    defer {
        val tag = signedInUser.user.toTag()
        val content = createPictureContent(noteId, contentUri)
        val gadgets = Gadgets(TextGadget.otherClipDefault())
        PictureClip(tag, content, gadgets)
    }
}

//
// TextClip
//

fun UserSessionCore.createTextClip(foreColor: Int, backColor: Int): TextClip {
    // Text clips create no asset and touch no database: the background color becomes the content
    // and the fore color goes to the text gadget.
    val tag = signedInUser.user.toTag()
    val content = ColorContent(backColor)
    // The text gadget is aligned to the top-left.
    val gadget = TextGadget(foreColor, HorizontalAlignment.LEFT, VerticalAlignment.TOP)
    val gadgets = Gadgets(gadget)

    return TextClip(tag, content, gadgets)
}

//
// DrawnClip
//

private fun UserSessionCore.createAndSaveDrawnAssetThumbnail(
    connection: Connection,
    tempFiles: TempFiles,
    dataSet: InkObjectDataSet,
    serverId: Long,
    localAssetId: Long,
    thumbnailSize: ThumbnailSize,
    thumbnailExtension: String,
    aspectRatio: PointF?
) {
    // Drawn thumbnails always use page index 0, since a stroke asset has a single page.
    val thumbnailFile = tempFiles.create(
            LocalFileManager.ensureAssetThumbnailDataFile(context,
                    serverId, localAssetId, 0,
                    thumbnailSize, thumbnailExtension))

    // Renders the ink data set straight to a thumbnail file. aspectRatio is passed through
    // unchanged and may be null.
    AssetUtils.saveDrawnThumbnailFile(dataSet,
            thumbnailFile.file(), thumbnailSize, aspectRatio)
    connection.createOrUpdateLocalAssetThumbnail(
            localAssetId, 0, thumbnailSize,
            thumbnailExtension, thumbnailFile.file().length())
}

/**
 * Stores an ink data set as a zipped stroke asset with two PNG thumbnails and returns a gadget
 * pointing at it, all in one transaction.
 */
fun UserSessionCore.createDrawnGadget(
        noteId: Long, dataSet: InkObjectDataSet, contentSize: PointF?): DrawnGadget {
    Database.open().use { connection ->
        Connection.Transaction(connection.orma).use {

            try {
                val strokeExtension = SupportedMediaTypes.LOILONOTE_STROKE_EXTENSION
                val serverId = signedInUser.token.server.id

                val assetTag = connection.createAsset(
                        serverId, strokeExtension, "drawn", false)

                // A noteId of 0 creates the asset without linking it to any note.
                if (noteId != 0L) {
                    connection.insertLocalAssetReference(assetTag.localId, noteId)
                }

                TempFiles().use { tempFiles ->

                    // StrokeAssetファイルを作る
                    val strokeFile = tempFiles.create(
                            LocalFileManager.ensureAssetDataFile(context,
                                    serverId, assetTag.localId, strokeExtension))

                    // Serializes the data set into the asset file. The byte length is read only
                    // after the zip is written.
                    DrawSerializer.zip(dataSet, strokeFile.file())
                    connection.setAssetByteLength(assetTag.localId, strokeFile.file().length())

                    // MediumThumbnailAssetファイルを作る
                    createAndSaveDrawnAssetThumbnail(connection, tempFiles, dataSet,
                            serverId, assetTag.localId,
                            ThumbnailSize.MEDIUM,
                            SupportedMediaTypes.IMAGE_PNG.extension, contentSize)

                    // SmallThumbnailAssetファイルを作る
                    createAndSaveDrawnAssetThumbnail(connection, tempFiles, dataSet,
                            serverId, assetTag.localId,
                            ThumbnailSize.SMALL,
                            SupportedMediaTypes.IMAGE_PNG.extension, contentSize)

                    tempFiles.detachAll()

                    // The gadget size is the data set's width and height. contentSize only affects
                    // the thumbnails.
                    return DrawnGadget(PointF(
                            dataSet.width.toFloat(), dataSet.height.toFloat()), assetTag)
                }
            } catch (exception: Throwable) {
                it.notifyFailed()
                throw exception
            }
        }
    }
}

/**
 * A drawn clip starts as a white color content with no asset. Ink is attached later through
 * createDrawnGadget.
 */
fun UserSessionCore.createDrawnClip(): DrawnClip {
    val tag = signedInUser.user.toTag()
    val content = ColorContent(Color.WHITE)
    val gadgets = Gadgets(TextGadget.otherClipDefault())

    return DrawnClip(tag, content, gadgets)
}

//
// WebClip
//

fun UserSessionCore.createWebContent(noteId: Long, snapshot: Bitmap, uri: String, title: String?): WebContent {
    // Web snapshots are always stored as JPEG, whatever the format of the source bitmap.
    val compressFormat = CompressFormat.JPEG
    val fileExtension = BitmapUtil.getExtension(compressFormat)

    Database.open().use { connection ->
        Connection.Transaction(connection.orma).use {

            try {
                val serverId = signedInUser.token.server.id

                // When the page has no title, the asset is named "WEB".
                val pictureTag = connection.createAsset(serverId, fileExtension, title?: "WEB", false)
                connection.insertLocalAssetReference(pictureTag.localId, noteId)

                TempFiles().use { tempFiles ->

                    // PictureAssetファイルを作る
                    val pictureFile = tempFiles.create(
                            LocalFileManager.ensureAssetDataFile(
                                    context, serverId, pictureTag.localId, fileExtension))
                    // The snapshot is written as the asset file, and the same bitmap feeds both
                    // thumbnails.
                    AssetUtils.savePictureAssetFile(snapshot, pictureFile.file(), compressFormat)
                    connection.setAssetByteLength(pictureTag.localId, pictureFile.file().length())

                    // MediumThumbnailAssetファイルを作る
                    createAndSaveAssetThumbnail(connection, tempFiles, snapshot,
                            serverId, pictureTag.localId,
                            ThumbnailSize.MEDIUM, fileExtension, compressFormat)

                    // SmallThumbnailAssetファイルを作る
                    createAndSaveAssetThumbnail(connection, tempFiles, snapshot,
                            serverId, pictureTag.localId,
                            ThumbnailSize.SMALL, fileExtension, compressFormat)

                    tempFiles.detachAll()

                    // The content size comes from the snapshot bitmap, and the uri is kept on the
                    // content alongside the asset tag.
                    return WebContent(PointF(snapshot.width.toFloat(), snapshot.height.toFloat()),
                            uri, pictureTag)
                }
            } catch (exception: Throwable) {
                it.notifyFailed()
                throw exception
            }
        }
    }
}

/**
 * An empty web clip takes its size from the display size and creates no asset.
 */
fun UserSessionCore.createWebClip(): WebClip {
    val aspectRatio = context.getDisplaySizeF(true)
    val tag = signedInUser.user.toTag()
    val content = WebContent(aspectRatio)
    val gadgets = Gadgets(TextGadget.otherClipDefault())
    return WebClip(tag, content, gadgets)
}

//
// MapClip
//

fun UserSessionCore.createMapClip(): MapClip {
    // A map clip, like a web clip, is sized from the display and creates no asset.
    val aspectRatio = context.getDisplaySizeF(true)
    val tag = signedInUser.user.toTag()
    val content = MapContent(aspectRatio)
    val gadgets = Gadgets(TextGadget.otherClipDefault())

    return MapClip(tag, content, gadgets)
}

//
// PdfClip
//

fun UserSessionCore.promiseCreatePdfClips(
        noteId: Long,
        uri: Uri,
        onProgress: (Transfer<Progress>) -> Unit
) = promiseWhen { whenParams ->

    val name = context.queryDisplayName(uri) ?: ""
    // The descriptor is handed to whenParams.scope rather than a use block, so its lifetime is
    // tied to that scope and not to this function.
    val pdfFd = whenParams.scope.push(
            context.contentResolver.openFileDescriptor(uri, "r"))
    // The renderer is closed when this block ends, including when pageCount is zero.
    PdfCompat.createPdfRenderer(pdfFd).use { renderer ->
        val pageCount = renderer.pageCount
        // A PDF with no pages fails before any file or database work is done.
        if (pageCount == 0) {
            throw IOException("Empty pdf file.")
        }

        // The total is pageCount + 1: one step per page plus a final step. For 3 pages the steps
        // are 0/4, 1/4, 2/4, 3/4 and 4/4.
        onProgress(Transfer(whenParams, SimpleProgress(0, pageCount + 1L)))

        val serverId = signedInUser.token.server.id

        // The IsolatedTransaction spans several separate Database connections. Rows created here
        // are registered with it through addTemporaryObject or addRollbackObject, and commit is
        // reached only after every page has succeeded.
        TempFiles().use { tempFiles ->
            IsolatedTransaction().use { transaction ->

                // PdfAssetをつくる
                val pdfTag = Database.open().use {
                    val pdfExtension = SupportedMediaTypes.APPLICATION_PDF.extension;
                    // The cast assumes temporaryCreateAsset returns an AssetTag.
                    val tag = transaction.addTemporaryObject(it.temporaryCreateAsset(
                            serverId, pdfExtension, name, false)) as AssetTag
                    transaction.addRollbackObject(
                            it.temporaryCreateLocalAssetReference(tag.localId, noteId))
                    tag
                }

                // The whole PDF is stored once as a single asset, and every page clip points at
                // it.
                val pdfFile = tempFiles.create(
                        LocalFileManager.ensureAssetDataFile(context,
                                serverId, pdfTag.localId,
                                SupportedMediaTypes.APPLICATION_PDF.extension))
                // Copies from the same descriptor that the renderer was created on.
                FileUtils.copy(pdfFd.fileDescriptor, pdfFile.file())

                Database.open().use {
                    it.setAssetByteLength(pdfTag.localId, pdfFile.file().length())
                }

                val clips = mutableListOf<Clip>()
                val tag = signedInUser.user.toTag()
                // Each loop pass reports progress i + 1 before the page is rendered.
                for (i in 0 until pageCount) {
                    // pageNumberなのでindex+1
                    onProgress(Transfer(whenParams, SimpleProgress(i + 1L, pageCount + 1L)))

                    // Each page is opened and closed inside its own use block, because PdfRenderer
                    // allows only one open page at a time.
                    renderer.openPage(i).use { page ->

                        val thumbnailBitmapSize = AssetUtils.getThumbnailBitmapSize(
                                page.width.toFloat(), page.height.toFloat(), ThumbnailSize.MEDIUM)

                        val matrix = Matrix()
                        // Scales page points to the medium thumbnail size. For a 600x800 page and
                        // a 300x400 thumbnail, both factors are 0.5.
                        matrix.postScale(thumbnailBitmapSize.x.toFloat() / page.width,
                                thumbnailBitmapSize.y.toFloat() / page.height)

                        // ThumbnailAssetファイルを作る
                        BitmapContainer(Bitmap.createBitmap(thumbnailBitmapSize.x,
                                thumbnailBitmapSize.y, Bitmap.Config.ARGB_8888)).use { bitmap ->

                            bitmap.get().eraseColor(Color.WHITE)
                            // The bitmap is cleared to white first, so transparent areas of the
                            // page end up white in the JPEG, which has no alpha.
                            page.render(bitmap.get(), null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                            val thumbnailExtension = SupportedMediaTypes.IMAGE_JPEG.extension
                            val thumbnailCompressFormat = CompressFormat.JPEG

                            // MediumThumbnailAssetファイルを作る
                            val mediumFile = tempFiles.create(
                                    LocalFileManager.ensureAssetThumbnailDataFile(context, serverId,
                                            pdfTag.localId, i, ThumbnailSize.MEDIUM, thumbnailExtension))
                            // The rendered bitmap is already at medium size, so it is written
                            // directly. The small thumbnail below goes through saveThumbnailFile
                            // with SMALL.
                            BitmapUtil.writeToFile(bitmap.get(), mediumFile.file(), thumbnailCompressFormat)
                            val mediumLength = mediumFile.file().length()

                            // SmallThumbnailAssetファイルを作る
                            val smallFile = tempFiles.create(
                                    LocalFileManager.ensureAssetThumbnailDataFile(context, serverId,
                                            pdfTag.localId, i, ThumbnailSize.SMALL, thumbnailExtension))
                            AssetUtils.saveThumbnailFile(bitmap.get(), smallFile.file(),
                                    thumbnailCompressFormat, ThumbnailSize.SMALL)
                            val smallLength = smallFile.file().length()

                            // Both thumbnail rows use page index i and are registered for
                            // rollback, so they are undone if commit is never reached.
                            Database.open().use {
                                // DBに登録
                                transaction.addRollbackObject(it.temporaryCreateLocalAssetThumbnail(
                                        pdfTag.localId, i,
                                        ThumbnailSize.MEDIUM,
                                        thumbnailExtension, mediumLength))
                                transaction.addRollbackObject(it.temporaryCreateLocalAssetThumbnail(
                                        pdfTag.localId, i,
                                        ThumbnailSize.SMALL, thumbnailExtension, smallLength))
                            }

                            // The content keeps the page's own size in points and the page index i
                            // within the shared PDF asset.
                            val content = PdfContent(
                                    PointF(page.width.toFloat(), page.height.toFloat()),
                                    pdfTag, i)
                            val gadgets = Gadgets(TextGadget.otherClipDefault())

                            clips.add(PdfClip(tag, content, gadgets))
                        }
                    }
                }

                // Grouping & Folding.
                for (i in 0 until clips.size - 1) {
                    // Links each clip to the next one in the same group, so n pages make n − 1
                    // links and a single page makes none.
                    NodeUtils.connect(clips[i], false, clips[i + 1], NodeUtils.As.SAME_GROUP)
                }

                // Folds the group from its first clip.
                clips.firstOrNull()?.let { NodeUtils.fold(it) }

                // Commits before detachAll. If commit throws, the files are still attached to
                // tempFiles.
                transaction.commit()
                tempFiles.detachAll()

                // The final step reaches pageCount + 1 of pageCount + 1, which marks completion.
                onProgress(Transfer(whenParams, SimpleProgress(pageCount + 1L, pageCount + 1L)))

                return@promiseWhen deferSuccess<List<Clip>>(clips)
            }
        }
    }
}

//
// NarrationGadget
//

fun UserSessionCore.createNarrationGadget(
        noteId: Long, input: File, startTimeUs: Long = 0): NarrationGadget {
    // Copies a recorded audio file into a new asset named "narration", linked to the note, and
    // returns a gadget that starts at startTimeUs.
    Database.open().use { connection ->
        Connection.Transaction(connection.orma).use {

            try {
                // The asset extension is taken from the input file's path.
                val audioExtension = FilePathUtils.getExtension(input.absolutePath)
                val serverId = signedInUser.token.server.id
                val assetTag = connection.createAsset(serverId, audioExtension, "narration", false)
                connection.insertLocalAssetReference(assetTag.localId, noteId)

                // A single TempFile is used here. detach is called only after the copy and the
                // length update, so a failure leaves the file attached.
                TempFile(LocalFileManager.ensureAssetDataFile(context,
                        serverId, assetTag.localId, audioExtension)).use { file ->

                    FileUtils.copy(input, file.file())
                    connection.setAssetByteLength(assetTag.localId, file.file().length())

                    file.detach()
                }

                // Returns after the TempFile block has closed with the file already detached.
                return NarrationGadget(startTimeUs, assetTag)
            } catch (exception: Throwable) {
                it.notifyFailed()
                throw exception
            }
        }
    }
}

//
// Upload Thumbnail
//

fun UserSessionCore.promiseCreateUploadThumbnailOfClips(
        execContext: ExecutionContext,
        clips: List<Clip>,
        outputThumbnails: ArrayList<File>,
        outputAnnotations: MutableAnnotationLayerUploadPackage,
        onProgress: (Progress) -> Unit) = promiseForEach(clips,
        CreateUploadThumbnailOfClipsLambda(this, execContext,
                outputThumbnails, outputAnnotations, onProgress, clips))
