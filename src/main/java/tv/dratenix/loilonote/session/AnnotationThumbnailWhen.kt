/*
 * Renders a page's annotation thumbnail. A temporary PNG file is pushed onto the promise scope,
 * and the ink data set for documentId and pageIndex is drawn into it. On success, the file is
 * passed to UploadAnnotationThumbnailCallback.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.utils.TempFile

internal class AnnotationThumbnailWhen(
    val core: UserSessionCore,
    val documentId: Long,
    val pageIndex: Int
) : (WhenParams) -> Deferred<Unit> {
    /**
     * The returned deferred is the whole chain, bound to the same WhenParams through get(it).
     */
    override fun invoke(it: WhenParams): Deferred<Unit> {
        val tmp = it.scope.push(TempFile(LocalFileManager.createTempFile(core.context, "thumb", SupportedMediaTypes.IMAGE_PNG.extension)))
        // On success the same TempFile is handed on to UploadAnnotationThumbnailCallback, so it must
        // outlive this call.
        return core.promiseGetAnnotationInkDataSetAndCreateThumbnail(documentId, pageIndex, tmp.file())
            .succeeded(UploadAnnotationThumbnailCallback(this, tmp))
            .get(it)
    }

}
