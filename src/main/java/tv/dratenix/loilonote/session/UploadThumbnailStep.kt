package tv.dratenix.loilonote.session

import android.graphics.Bitmap
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.TempFile

/**
 * Writes the rendered page thumbnail to a temp file and uploads it for the generation of dataSet;
 * a page that rendered no bitmap uploads nothing.
 */
internal class UploadThumbnailStep(
    val owner: ResolveLayerThumbnail,
    val dataSet: InkObjectDataSet
) : SuccessCallback<Bitmap?, Unit> {
    override fun run(params: SuccessParams<Bitmap?>): Deferred<Unit> {
        // A null bitmap ends the step successfully, so a page without a thumbnail does not fail
        // the chain.
        val bitmap = params.value ?: return deferSuccess(Unit)
        val core = owner.owner.owner.core
        // The temp file is pushed onto the scope, so it is released once the upload has read it.
        val thumbFile = params.scope.push(TempFile(LocalFileManager.createTempFile(core.context, "thumb", SupportedMediaTypes.IMAGE_PNG.extension)))
        // PNG keeps the thumbnail lossless. The file is written fully before the upload reads it.
        BitmapUtil.writeToFile(bitmap, thumbFile.file(), Bitmap.CompressFormat.PNG)
        // The upload runs as a user function; DeferUploadResult gives this step its outcome.
        return core.promiseRunUserFunction(UploadThumbnailWhen(this, thumbFile))
            .succeeded(DeferUploadResult(this))
            .get(params)
    }
}
