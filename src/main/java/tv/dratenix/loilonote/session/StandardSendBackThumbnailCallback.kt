/*
 * Continues a send-back for a list of clips in two chained steps. First thumbnails are created and
 * uploaded. Then the clips are zipped into a temp document, which is submitted with their asset
 * remote ids. The background image list and annotation layer package start empty, are handed to
 * the thumbnail step and are then passed to the submission. Progress from both steps goes through
 * the stage's shared composer, whose stage is moved to 3 and then 4. It reaches onProgress only
 * when compose returns a value.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.napis.standardSendBackSubmissionDocument
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.utils.TempFile

internal class StandardSendBackThumbnailCallback(
    private val stage: SendBackSuccessCallback,
    private val clips: ArrayList<Clip>,
    private val simplifiedResult: SuccessParams<*>
) : SuccessCallback<Any?, ResponseJsonObject> {
    override fun run(params: SuccessParams<Any?>): Deferred<ResponseJsonObject> {
        stage.progressComposer.next(3)

        val size = clips.size
        val backgroundImageBodies = ArrayList<File>(size)
        val malup = MutableAnnotationLayerUploadPackage(size)

        // Progress during the thumbnail step is reported with simplifiedResult, while progress
        // from the submission below is reported with hct.
        return stage.outer.core.promiseCreateUploadThumbnailOfClips(params,
            clips, backgroundImageBodies, malup
        ) {
            stage.progressComposer.compose(it)?.also {
                stage.outer.onProgress.invoke(
                    Transfer(simplifiedResult, it)
                )
            }
        }.succeeded(object : SuccessCallback<Any?, ResponseJsonObject> {
            override fun run(params: SuccessParams<Any?>): Deferred<ResponseJsonObject> {
                stage.progressComposer.next(4)

                // The temp zip is closed by use when this block returns; get runs the submission
                // started inside it to its end first, so the upload has read the zip by then.
                return TempFile(
                    LocalFileManager.createTempFile(
                        stage.outer.core.context,
                        "document", SupportedMediaTypes.LOILONOTE_FRAGMENT_EXTENSION
                    )
                ).use { tempZipFile ->
                    NoteSerializer.zipDocument(stage.outer.core.context, stage.outer.author,
                        clips, true, tempZipFile.file())

                    // The remote ids come from the same clips that were just zipped, so the
                    // archive and the id list describe one set.
                    val assetRemoteIds = listAssetRemoteIds(clips)

                    // The token and client come from hct. size sends the clip count, and
                    // replyDocument links the submission to the outer documentClips id.
                    stage.outer.core.promiseRunUserFunction { hct ->
                        hct.value.client.standardSendBackSubmissionDocument(
                            hct.value.token,
                            stage.outer.courseId, stage.outer.author.id, size, tempZipFile.file(), assetRemoteIds,
                            backgroundImageBodies, malup,
                            replyDocument = stage.outer.documentClips.id
                        ) {
                            stage.progressComposer.compose(it)?.also {
                                stage.outer.onProgress.invoke(
                                    Transfer(hct, it)
                                )
                            }
                        }.asJsonObject().promise().get(hct)
                    }.get(params)
                }
            }
        }).get(params)
    }
}
