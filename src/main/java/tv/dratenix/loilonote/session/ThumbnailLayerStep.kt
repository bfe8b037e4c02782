package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.ink.InkObjectDataSet

/**
 * With the document's clips loaded, puts the page's layer on its drawn asset (ResolveLayerThumbnail),
 * renders the page thumbnail from the result and uploads it (UploadThumbnailStep).
 */
internal class ThumbnailLayerStep(
    val owner: UpdateDocumentThumbnailCallback,
    val layerDataSet: InkObjectDataSet
) : SuccessCallback<ArrayList<Clip>, Unit> {
    override fun run(params: SuccessParams<ArrayList<Clip>>): Deferred<Unit> {
        // pageIndex must be within the clip list; an out-of-range index fails the promise.
        val pageClip = params.value[owner.pageIndex]
        // resolve is handed on to UploadThumbnailStep, which reaches core through it.
        val resolve = ResolveLayerThumbnail(this, pageClip)
        // The thumbnail is rendered from merged.value, the layer put on the asset, and the same
        // data set goes on to the upload.
        return promiseWhen(resolve)
            .succeeded { merged ->
                pageClip.promiseCreateDocumentPageThumbnail(owner.core.context, merged.value)
                    .succeeded(UploadThumbnailStep(resolve, merged.value))
                    .get(merged)
            }
            .get(params)
    }
}
