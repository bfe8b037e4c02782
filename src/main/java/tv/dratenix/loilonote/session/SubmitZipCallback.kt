/*
 * Builds and sends the submission package. It advances the shared progress composer to stage 3,
 * zips the clips into a temp file and collects their assets' remote ids. It then runs
 * SubmitUploadLambda through promiseRunUserFunction and, on success, SubmitNotifyCallback. The
 * thumbnails and annotations held here are read later by SubmitUploadLambda.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.utils.TempFile

internal class SubmitZipCallback<TIn>(
    val outer: UploadSuccessCallback,
    private val uploadAssetsResult: SuccessParams<*>,
    val documentThumbnails: ArrayList<File>,
    val annotations: MutableAnnotationLayerUploadPackage) : SuccessCallback<TIn, Unit> {

  override fun run(params: SuccessParams<TIn>): Deferred<Unit> {
    outer.progressComposer.next(3 /* index 3 */)
    // The temp file is pushed onto the scope of the asset-upload result rather than this call's
    // params, and the same file is later read by SubmitUploadLambda.
    val tempZipFile = uploadAssetsResult.scope.push(
        TempFile(LocalFileManager.createTempFile(outer.outer.core.context, "document",
            SupportedMediaTypes.LOILONOTE_FRAGMENT_EXTENSION)))
    NoteSerializer.zipDocument(
        outer.outer.core.context,
        outer.outer.ticket.author,
        /* clips = */ outer.clips,
        true,
        tempZipFile.file()
    )
    // Collected from the same clips that were just zipped and passed on as the request's asset
    // list.
    val assets = listAssetRemoteIds(outer.clips)
    return outer.outer.core.promiseRunUserFunction(SubmitUploadLambda(this, tempZipFile, assets))
    .succeeded(SubmitNotifyCallback(this))
    .get(params)
  }
}
