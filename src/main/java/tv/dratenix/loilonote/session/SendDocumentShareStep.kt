package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.TempFile

/**
 * Stage three of SendDocumentTask, once the thumbnails are made: zips the document and shares it
 * through SendDocumentRequestStep.
 */
internal class SendDocumentShareStep(
    val outer: SendDocumentUploadStep,
    private val uploadAssetsResult: SuccessParams<Unit>,
    val resources: ArrayList<File>,
    val annotations: MutableAnnotationLayerUploadPackage
) : SuccessCallback<Any?, Unit> {
    override fun run(thumbnailsResult: SuccessParams<Any?>): Deferred<Unit> {
        // Stage 3 covers zipping and sharing; the share call's progress is reported within it.
        outer.progressComposer.next(3)

        val session = outer.outer.session
        val ticket = outer.outer.ticket
        // The author is set only after thumbnails are made and before zipping, so the
        // zipped document carries the ticket's author.
        outer.textClips.forEach { it.author = ticket.author }

        // The temp file is pushed onto the asset stage's scope, which owns its cleanup.
        val tempFile = uploadAssetsResult.scope.push(TempFile(LocalFileManager.createTempFile(session.context, "document", SupportedMediaTypes.LOILONOTE_FRAGMENT_EXTENSION)))
        // Zipping runs synchronously here, so the file is complete before the share request reads
        // it.
        NoteSerializer.zipDocument(session.context, ticket.author, outer.textClips, true, tempFile.file())

        // The share request names the document's assets by their remote ids.
        val assetIds = listAssetRemoteIds(outer.textClips)
        // Run as a user function, which supplies the client and token that SendDocumentRequestStep
        // needs.
        return session.promiseRunUserFunction(SendDocumentRequestStep(this, tempFile.file(), assetIds))
            .succeeded {
                // The share response is dropped; the task only signals completion.
                deferSuccess(Unit)
            }.get(thumbnailsResult)
    }
}
