/*
 * Runs after the clip assets have uploaded. It moves the shared progress composer to step 2, then
 * has the session core create upload thumbnails for the same clips, and chains SubmitZipCallback
 * on success.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.utils.ProgressComposer

internal class UploadSuccessCallback(
    val outer: PromiseSubmitDocumentLambda,
    val progressComposer: ProgressComposer,
    val clips: List<Clip>,
    val entry: WhenParams
) : SuccessCallback<Any?, Any?> {
    override fun run(params: SuccessParams<Any?>): Deferred<Unit> {
        progressComposer.next(2)

        // This local list hides the clips property and starts empty. The same instance goes both
        // to thumbnail creation and to SubmitZipCallback.
        val clips = ArrayList<File>(this.clips.size)
        val malup = MutableAnnotationLayerUploadPackage(this.clips.size)

        return this.outer.core.promiseCreateUploadThumbnailOfClips(
            params,
            this.clips,
            clips,
            malup,
            SubmitProgressLambda(this)
        ).succeeded(SubmitZipCallback(this, params, clips, malup)).get(params)
    }
}
