package tv.dratenix.loilonote.session

import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject

/*****************************************************************************************
 * QuickSendBackAnnotationLambda
 *****************************************************************************************/
internal class QuickSendBackAnnotationLambda(
        val outer: QuickSendBackPageLambda,
        val annotations: MutableAnnotationLayerUploadPackage) : SuccessCallback<MutableAnnotationLayerUploadPackage, ResponseJsonObject> {
    /**
     * With every page's annotation thumbnail collected, sends them in one merged request.
     */
    override fun run(params: SuccessParams<MutableAnnotationLayerUploadPackage>): Deferred<ResponseJsonObject> {
        // Moves the composer to its next share before the upload reports progress.
        outer.progressComposer.next(3)
        // Run as a user function; the collected package in params goes to the upload lambda
        // together with this callback.
        return outer.outer.core.promiseRunUserFunction(
            QuickSendBackAnnotationUploadLambda(this, params)
        ).get(params)
    }
}
