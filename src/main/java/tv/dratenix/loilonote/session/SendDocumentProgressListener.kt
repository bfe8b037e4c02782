/*
 * Converts upload-step Progress into RUNNING SendDocumentEvents on the session bus, carrying
 * uploadAssetsResult as the event's params.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessParams

internal class SendDocumentProgressListener(
    private val outer: SendDocumentUploadStep,
    private val uploadAssetsResult: SuccessParams<*>
) : (Progress) -> Unit {

    override fun invoke(it: Progress) {
        // A null from the composer means no event is posted; otherwise the composed value becomes
        // the event's progress.
        val progress = this.outer.progressComposer.compose(it) ?: return

        this.outer.outer.session.bus.post(
            SendDocumentEvent(
                this.outer.outer.ticket.toAll,
                uploadAssetsResult,
                PublishState.RUNNING,
                progress
            )
        )
    }

}
