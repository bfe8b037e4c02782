/*
 * Launches external camera, document-picker and share activities, then routes what comes back into
 * import and export dialogs shown in the child fragment manager. Temporary output files for camera
 * captures and PDF exports are held in three fields that survive recreation through the saved
 * instance state. Each launch calls onMediaProvidingStarted first, and onActivityResult or a
 * failed launch calls onMediaProvidingCompleted. The dialog listener callbacks delete the matching
 * temporary file once an import or export finishes, fails or is canceled.
 */
package tv.dratenix.loilonote.session

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.app.ShareCompat
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import java.io.File
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.desktop.AudioImportDialogFragment
import tv.dratenix.loilonote.desktop.PdfExportAlertDialogFragment
import tv.dratenix.loilonote.desktop.PdfExportDialogFragment
import tv.dratenix.loilonote.desktop.PdfImportDialogFragment
import tv.dratenix.loilonote.desktop.PictureImportDialogFragment
import tv.dratenix.loilonote.desktop.VideoImportDialogFragment
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.document.GetAssetFileDialogFragment
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.ExtraOutput
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.PictureClip
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.support.LoiLog

/**
 * Subclasses call the protected launchers and override the two media-providing hooks; this class
 * implements the listener interfaces of the dialogs it shows so it can clean up temporary files
 * when they report back.
 */
open class MediaProviderFragment : Fragment(),
        PdfImportDialogFragment.OnPdfImportCompletedListener,
        PdfExportAlertDialogFragment.OnClickListener,
        PdfExportDialogFragment.OnCompletedListener,
        VideoImportDialogFragment.OnCompletedListener,
        AudioImportDialogFragment.OnCompletedListener,
        PictureImportDialogFragment.OnCompletedListener,
        GetAssetFileDialogFragment.OnCompletedListener {

    /**
     * Non-null from the moment a photo capture is launched until the capture is canceled or its
     * import completes or fails; launchImageCapture also reads it as a busy flag and refuses to
     * start a second capture meanwhile.
     */
    private var cameraImageOutputFile: ExtraOutput? = null
    /**
     * Same lifecycle as cameraImageOutputFile, but for video capture; it also blocks a second
     * launchVideoCapture while set.
     */
    private var cameraVideoOutputFile: ExtraOutput? = null
    /**
     * Holds the PDF being exported; exportPdf sets it and onPdfExportCompleted replaces it, and it
     * is deleted on share return, failure or cancel.
     */
    private var tmpPdfFile: ExtraOutput? = null

    /**
     * The camera app can run long enough for this fragment to be recreated, so the pending output
     * paths are rebuilt from the bundle; otherwise the capture result would find a null field and
     * throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the fragment has no context yet, nothing is restored and all three fields stay
        // null.
        val context = this.context ?: return

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CAMERA_IMAGE_OUTPUT_URI_TAG)) {
                cameraImageOutputFile =
                        ExtraOutput(context, File(savedInstanceState.getString(CAMERA_IMAGE_OUTPUT_URI_TAG)))
            }
            if (savedInstanceState.containsKey(CAMERA_VIDEO_OUTPUT_URI_TAG)) {
                cameraVideoOutputFile =
                        ExtraOutput(context, File(savedInstanceState.getString(CAMERA_VIDEO_OUTPUT_URI_TAG)))
            }
            if (savedInstanceState.containsKey(TMP_PDF_FILE_URI_TAG)) {
                tmpPdfFile = ExtraOutput(context, File(savedInstanceState.getString(TMP_PDF_FILE_URI_TAG)))
            }
        }
    }

    /**
     * Only non-null fields are written, so a key exists in the bundle exactly when a file was
     * pending, which is what onCreate checks with containsKey.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        cameraImageOutputFile?.let {
            outState.putString(CAMERA_IMAGE_OUTPUT_URI_TAG, it.file.absolutePath)
        }
        cameraVideoOutputFile?.let {
            outState.putString(CAMERA_VIDEO_OUTPUT_URI_TAG, it.file.absolutePath)
        }
        tmpPdfFile?.let {
            outState.putString(TMP_PDF_FILE_URI_TAG, it.file.absolutePath)
        }
    }

    //region Media providing

    protected open fun onMediaProvidingStarted() {}
    /**
     * Counterpart of onMediaProvidingStarted; onActivityResult calls it for every request code,
     * and each launcher calls it when the launch throws after the started hook ran.
     */
    protected open fun onMediaProvidingCompleted() {}

    //endregion

    //region Camera functions

    private fun ensureFirstChildFragment() {}

    /**
     * Runs only while resumed and while no earlier photo capture is pending. It creates a
     * temporary JPEG, passes its URI to the camera as EXTRA_OUTPUT and waits for onActivityResult.
     */
    protected fun launchImageCapture() = handleException {
        if (!isResumed) return@handleException

        if (cameraImageOutputFile != null) {
            LoiLog.d("cameraImageOutputFile != null")
            return@handleException
        }

        ensureFirstChildFragment()

        val context = requireContext()

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A null result means no installed app handles the capture action, so the user gets a
        // message and the started hook is never called.
        if (intent.resolveActivity(context.packageManager) == null) {
            val message = context.getString(R.string.cannot_launch_camera_no_app)
            MessageDialogFragment
                    .newInstance(message)
                    .show(childFragmentManager, null)
            return@handleException
        }
        // Called before the file is created so that the outer catch can pair any later failure
        // with onMediaProvidingCompleted.
        onMediaProvidingStarted()
        try {
            val output = ExtraOutput(
                    context,
                    LocalFileManager.createTempCameraOutputFile(
                            context,
                            "PIC_",
                            SupportedMediaTypes.IMAGE_JPEG.extension))
            // Stored before launching so that onSaveInstanceState can record the path while the
            // camera is in front.
            cameraImageOutputFile = output
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output.uri)
                // If the launch throws, the inner catch deletes the fresh file and clears the
                // field, then the outer catch runs the completed hook before rethrowing.
                startActivityForResult(intent, ACTION_IMAGE_CAPTURE_RESULT_CODE)
            } catch (e: Throwable) {
                // startActivityForResult の失敗。ファイル生成後なのでファイルの削除が必要
                cameraImageOutputFile?.delete()
                cameraImageOutputFile = null
                throw e
            }
        } catch (e: Throwable) {
            onMediaProvidingCompleted()
            throw e
        }
    }

    /**
     * The camera writes into the file passed as EXTRA_OUTPUT, so the result intent is not read;
     * the stored file goes to PictureImportDialogFragment with the camera button id as its
     * entrance. The file is kept until the picture import listener deletes it, and it is removed
     * at once only if this step throws.
     */
    private fun onActionImageCaptureResult() = handleException {
        try {
            val file = cameraImageOutputFile?.file
            if (file != null) {
                LoiLog.d("0 path=${file.absolutePath}, length=${file.length()}")
                PictureImportDialogFragment.newInstance(
                        file,
                        R.id.desktop_frame_camera_button
                )
                        .show(childFragmentManager, null)
            } else {
                throw UnsupportedOperationException("Failed to receive captured result.")
            }
        } catch (e: Throwable) {
            cameraImageOutputFile?.delete()
            cameraImageOutputFile = null
            throw e
        }
    }

    /**
     * Video counterpart of launchImageCapture, with a temporary MP4 file and the same guards and
     * cleanup order.
     */
    protected fun launchVideoCapture() = handleException {
        if (!isResumed) return@handleException

        if (cameraVideoOutputFile != null) {
            LoiLog.d("cameraVideoOutputFile != null")
            return@handleException
        }

        ensureFirstChildFragment()

        val context = requireContext()

        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (intent.resolveActivity(context.packageManager) == null) {
            val message = context.getString(R.string.cannot_launch_camera_no_app)
            MessageDialogFragment
                    .newInstance(message)
                    .show(childFragmentManager, null)
            return@handleException
        }
        onMediaProvidingStarted()
        try {
            val output = ExtraOutput(
                    context,
                    LocalFileManager.createTempCameraOutputFile(
                            context,
                            "VID_",
                            SupportedMediaTypes.VIDEO_MP4.extension))
            cameraVideoOutputFile = output
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output.uri)
                // These MediaStore extras ask for high quality, at most 1200 seconds (20 minutes)
                // of recording and at most 400,000,000 bytes of output.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 1200)
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 400000000L)
                startActivityForResult(intent, ACTION_VIDEO_CAPTURE_RESULT_CODE)
            } catch (e: Throwable) {
                // startActivityForResult の失敗。ファイル生成後なのでファイルの削除が必要
                cameraVideoOutputFile?.delete()
                cameraVideoOutputFile = null
                throw e
            }
        } catch (e: Throwable) {
            onMediaProvidingCompleted()
            throw e
        }
    }

    /**
     * Hands the recorded file to VideoImportDialogFragment; the video import listeners delete it
     * later, and this method deletes it only if it throws.
     */
    private fun onActionVideoCaptureResult() = handleException {
        try {
            val file = cameraVideoOutputFile?.file
            if (file != null) {
                LoiLog.d("path=${file.absolutePath}, length=${file.length()}")
                VideoImportDialogFragment.newInstance(
                        file,
                        R.id.desktop_frame_camera_button
                )
                        .show(childFragmentManager, null)
            } else {
                throw UnsupportedOperationException("Failed to receive captured result.")
            }
        } catch (e: Throwable) {
            cameraVideoOutputFile?.delete()
            cameraVideoOutputFile = null
            throw e
        }
    }

    //endregion

    //region Document function

    protected fun launchContentPicker() = handleException {
        // Unlike the camera launchers, no temporary file is created and no pending state is
        // checked, so repeated calls simply start the picker again.
        if (!isResumed) return@handleException

        ensureFirstChildFragment()

        onMediaProvidingStarted()
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            // The type must be set for ACTION_OPEN_DOCUMENT; the wildcard is then narrowed by
            // EXTRA_MIME_TYPES to the supported list.
            intent.type = "*/*"
            val mimeTypes = SupportedMediaTypes.SUPPORTED_MIME_TYPES
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, ACTION_GET_CONTENT_RESULT_CODE)
        } catch (e: Throwable) {
            onMediaProvidingCompleted()
            throw e
        }
    }

    /**
     * A missing context, URI or MIME type makes this return without any message. Otherwise the
     * clip type chosen by SupportedMediaTypes.getClipType selects the import dialog; PDF takes
     * only the URI, while picture, video and audio all use the picture button id as entrance.
     */
    private fun onActionGetContentResult(data: Intent) = handleException {
        LoiLog.d("isResumed = $isResumed")

        val context = this.context ?: return@handleException

        val uri = data.data ?: return@handleException
        val mimeType = context.contentResolver.getType(uri) ?: return@handleException

        when (SupportedMediaTypes.getClipType(context, uri, mimeType)) {
            Clip.Type.PDF -> {
                PdfImportDialogFragment
                        .newInstance(uri)
                        .show(childFragmentManager, null)
            }
            Clip.Type.PICTURE -> {
                PictureImportDialogFragment
                        .newInstance(
                                uri,
                                R.id.desktop_frame_picture_button
                        )
                        .show(childFragmentManager, null)
            }
            Clip.Type.VIDEO -> {
                VideoImportDialogFragment
                        .newInstance(
                                uri,
                                R.id.desktop_frame_picture_button
                        )
                        .show(childFragmentManager, null)
            }
            Clip.Type.AUDIO -> {
                AudioImportDialogFragment
                        .newInstance(
                                uri,
                                R.id.desktop_frame_picture_button
                        )
                        .show(childFragmentManager, null)
            }
            else -> {
                // Any other clip type surfaces as an exception whose message includes the
                // unsupported MIME type.
                throw Exception(context.getString(R.string.not_supported_format, mimeType))
            }
        }
    }

    //endregion

    //region Export functions

    protected fun exportPdf(clips: PortableClips) = handleException {
        // The temporary PDF is created and stored before any dialog opens, so every later path
        // (share return, failure, cancel) can delete it.
        if (!isResumed) return@handleException

        val context = this.context ?: return@handleException

        val tmpPdfFile = ExtraOutput(
                context,
                LocalFileManager.createTempFile(context, "PDF", SupportedMediaTypes.APPLICATION_PDF.extension)
        )
        this.tmpPdfFile = tmpPdfFile

        // Page count above which the user is asked to confirm before exporting
        val smallTestedNumberOfPages = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 30 else 100
        // With 50 clips on API 22 the threshold is 30, so 30 < 50 and the confirmation alert
        // appears; on API 23 or later the threshold is 100 and export starts directly. Exactly 30
        // clips on the older API still export without asking, because the comparison is strict.
        if (smallTestedNumberOfPages < clips.clips.size) {
            PdfExportAlertDialogFragment
                    .newInstance(
                            clips,
                            tmpPdfFile.file.absolutePath,
                            smallTestedNumberOfPages
                    )
                    .show(childFragmentManager, null)
        } else {
            PdfExportDialogFragment
                    .newInstance(
                            clips,
                            tmpPdfFile.file.absolutePath
                    )
                    .show(childFragmentManager, null)
        }
    }

    /**
     * GetAssetFileDialogFragment fetches the asset as a file and reports back through
     * onGetAssetFileCompleted or onGetAssetFileFailed.
     */
    protected fun exportFile(asset: AssetTag) = handleException {
        if (!isResumed) return@handleException

        GetAssetFileDialogFragment
                .newInstance(asset)
                .show(childFragmentManager, null)
    }

    /**
     * Shares the fetched file through a FileProvider URI whose authority is the package name; the
     * MIME type is looked up from the lowercased extension, and the subject is built as
     * description plus the original extension.
     */
    override fun onGetAssetFileCompleted(file: File, description: String?) { handleException {
        val context = this.context ?: return@handleException

        onMediaProvidingStarted()
        try {
            val fileUri = FileProvider.getUriForFile(context, context.packageName, file)

            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            val intent = ShareCompat.IntentBuilder
                    .from(activity)
                    .setType(mimeType)
                    .setStream(fileUri)
                    .setSubject("$description.${file.extension}")
                    .intent
            // The read grant lets the receiving app open the content URI, which it could not read
            // otherwise.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            try {
                startActivityForResult(intent, ACTION_EXPORT_FILE_CODE)
            } catch (e: ActivityNotFoundException) {
                // A missing share target becomes an exception naming the MIME type; the outer
                // catch still runs the completed hook first.
                throw Exception(getString(R.string.no_app_supporting) + "($mimeType)")
            }
        } catch (e: Throwable) {
            onMediaProvidingCompleted()
            throw e
        }
    } }

    /**
     * Errors are posted as an ExceptionEvent on the application bus; nothing is posted when
     * getDrateNixApp returns null.
     */
    override fun onGetAssetFileFailed(e: Exception) {
        getDrateNixApp()?.busPost(ExceptionEvent(e))
    }

    //endregion

    //region Common components

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The completed hook runs first for every request code, including cancellations and the
        // file-export code, which has no branch of its own; this pairs each started hook from a
        // successful launch.
        LoiLog.d("Enter. requestCode=$requestCode, resultCode=$resultCode")
        onMediaProvidingCompleted()
        when (requestCode) {
            ACTION_GET_CONTENT_RESULT_CODE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onActionGetContentResult(data)
                } else {
                    return
                }
            }
            ACTION_IMAGE_CAPTURE_RESULT_CODE -> {
                // Any result other than RESULT_OK deletes the pending capture file here, because
                // no import dialog will ever run for it.
                if (resultCode == Activity.RESULT_OK) {
                    onActionImageCaptureResult()
                } else {
                    cameraImageOutputFile?.delete()
                    cameraImageOutputFile = null
                    return
                }
            }
            ACTION_VIDEO_CAPTURE_RESULT_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    onActionVideoCaptureResult()
                } else {
                    cameraVideoOutputFile?.delete()
                    cameraVideoOutputFile = null
                    return
                }
            }
            // The temporary PDF is deleted whatever the share activity returned, since the
            // receiving app has finished with the stream by then.
            ACTION_PDF_EXPORT_RESULT_CODE -> {
                tmpPdfFile?.delete()
                tmpPdfFile = null
            }
        }
        LoiLog.d("Leave.")
    }

    //endregion

    //region AudioImportDialogFragment.OnCompletedListener

    override fun onAudioImportCompleted(clip: AudioClip, entranceId: Int) {}

    //endregion

    //region VideoImportDialogFragment.OnCompletedListener

    override fun onVideoImportCompleted(clip: VideoClip, entranceId: Int) {
        // Called for picker imports as well as camera imports; when no camera video is pending the
        // field is null and nothing is deleted.
        cameraVideoOutputFile?.delete()
        cameraVideoOutputFile = null
    }

    override fun onVideoImportFailed(e: Exception) {
        cameraVideoOutputFile?.delete()
        cameraVideoOutputFile = null

        getDrateNixApp()?.busPost(ExceptionEvent(e))
    }

    //endregion

    //region PictureImportDialogFragment.OnCompletedListener

    override fun onPictureImportCompleted(clip: PictureClip, entranceId: Int) {
        // Deletes the pending camera photo once its import finishes; with no pending capture this
        // does nothing.
        cameraImageOutputFile?.delete()
        cameraImageOutputFile = null
    }

    override fun onPictureImportFailed(e: Exception) {
        cameraImageOutputFile?.delete()
        cameraImageOutputFile = null

        getDrateNixApp()?.busPost(ExceptionEvent(e))
    }

    //endregion

    //region PDF import / export listeners

    override fun onPdfImportCompleted(clips: List<Clip>) {}

    /**
     * The path passed here is the one exportPdf gave to the alert dialog, so the export writes to
     * the same temporary file that tmpPdfFile still tracks.
     */
    override fun onPdfExportConfirmed(clips: PortableClips, _tmpPdfFileUriString: String) { handleException {
        if (!isResumed) return@handleException

        PdfExportDialogFragment
                .newInstance(clips, _tmpPdfFileUriString)
                .show(childFragmentManager, null)
    } }

    /**
     * Requires only the STARTED state, not RESUMED, and a signed-in session, or it throws
     * SignedOutException. The finished file replaces tmpPdfFile so that the share return, or a
     * failure here, deletes it.
     */
    override fun onPdfExportCompleted(file: File) { handleException {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@handleException

        val context = this.context ?: return@handleException

        val dratenixApplication = getDrateNixApp()
        val userSession = dratenixApplication?.userSession ?: throw SignedOutException()

        onMediaProvidingStarted()
        try {
            val tmpPdfFile = ExtraOutput(context, file)
            this.tmpPdfFile = tmpPdfFile
            try {
                // The subject joins the group name, user name, subject name and note title with no
                // separators, then appends the .pdf extension.
                val subject = StringBuilder()
                        .append(userSession.courseChannel?.userGroupName)
                        .append(userSession.signedInUser.user.name)
                        .append(userSession.courseChannel?.subjectName)
                        .append(userSession.note.title)
                        .append(".pdf")
                        .toString()

                val mimeType = SupportedMediaTypes.APPLICATION_PDF.mimeType
                val fileUri = FileProvider
                        .getUriForFile(context, context.packageName, tmpPdfFile.file)
                val intent = ShareCompat.IntentBuilder
                        .from(activity)
                        .setType(mimeType)
                        .setStream(fileUri)
                        .setSubject(subject)
                        .intent
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                try {
                    startActivityForResult(intent, ACTION_PDF_EXPORT_RESULT_CODE)
                } catch (e: ActivityNotFoundException) {
                    throw Exception(getString(R.string.no_app_supporting) + "($mimeType)")
                }
            } catch (e: Throwable) {
                // A failure before the share activity starts removes the PDF at once, because
                // onActivityResult will not be reached for it.
                this.tmpPdfFile?.delete()
                this.tmpPdfFile = null
                throw e
            }
        } catch (e: Throwable) {
            onMediaProvidingCompleted()
            throw e
        }
    } }

    /**
     * Deletes the partial PDF and reports the error on the application bus.
     */
    override fun onPdfExportFailed(e: Exception) {
        tmpPdfFile?.delete()
        tmpPdfFile = null

        getDrateNixApp()?.busPost(ExceptionEvent(e))
    }

    /**
     * Cancellation only removes the temporary PDF and posts nothing.
     */
    override fun onPdfExportCanceled() {
        tmpPdfFile?.delete()
        tmpPdfFile = null
    }

    //endregion

    companion object {
        /**
         * Request codes that onActivityResult switches on; they must stay distinct, and the
         * support fragment accepts only values that fit in the lower 16 bits.
         */
        private const val ACTION_GET_CONTENT_RESULT_CODE = 0x01
        private const val ACTION_IMAGE_CAPTURE_RESULT_CODE = 0x02
        private const val ACTION_VIDEO_CAPTURE_RESULT_CODE = 0x03
        private const val ACTION_PDF_EXPORT_RESULT_CODE = 0x04
        private const val ACTION_EXPORT_FILE_CODE = 0x05

        /**
         * Bundle keys under which onSaveInstanceState stores the absolute paths of the pending
         * files.
         */
        private val CAMERA_IMAGE_OUTPUT_URI_TAG = createTag("camera_image_output_uri")
        private val CAMERA_VIDEO_OUTPUT_URI_TAG = createTag("camera_video_output_uri")
        private val TMP_PDF_FILE_URI_TAG = createTag("tmp_pdf_file_uri")
    }
}
