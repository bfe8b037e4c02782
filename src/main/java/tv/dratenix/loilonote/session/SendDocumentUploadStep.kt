package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.utils.ProgressComposer

/**
 * Stage two of SendDocumentTask, once the assets are uploaded: makes the clip thumbnails, then
 * zips and shares the document (SendDocumentShareStep).
 */
internal class SendDocumentUploadStep(
    val outer: SendDocumentTask,
    val progressComposer: ProgressComposer,
    val textClips: List<Clip>
) : SuccessCallback<Unit, Unit> {
    override fun run(uploadAssetsResult: SuccessParams<Unit>): Deferred<Unit> {
        // Stage 2 covers the thumbnails; the share step moves on to stage 3.
        progressComposer.next(2)

        // Both are filled by the thumbnail stage and passed unchanged into the share call.
        val resources = ArrayList<File>(textClips.size)
        // One slot per text clip, sized up front.
        val annotations = MutableAnnotationLayerUploadPackage(textClips.size)

        // The share step starts only once every thumbnail has been made, since it reads resources
        // and annotations.
        return outer.session.promiseCreateUploadThumbnailOfClips(uploadAssetsResult, textClips, resources, annotations,
            SendDocumentProgressListener(this, uploadAssetsResult))
            .succeeded(SendDocumentShareStep(this, uploadAssetsResult, resources, annotations))
            .get(uploadAssetsResult)
    }
}
