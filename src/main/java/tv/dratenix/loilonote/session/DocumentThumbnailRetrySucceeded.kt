package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

/**
 * Builds the SMALL thumbnail file from the MEDIUM one and decodes it with its orientation.
 */
internal class DocumentThumbnailRetrySucceeded(val owner: DocumentThumbnailRetryCallback) : SuccessCallback<File, BitmapAndOrientation> {
    override fun run(params: SuccessParams<File>): Deferred<BitmapAndOrientation> {
        // The value here is the MEDIUM file; the SMALL file is made from it and then decoded. A
        // failed build skips the decode and fails the result.
        return owner.core.promiseCreateSmallThumbnailFileFromMediumThumbnailFile(params.value, owner.documentId, owner.index)
                .succeeded { deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(owner.core.context, it.value)) }
                .get(params)
    }
}
