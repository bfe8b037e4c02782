/*
 * Converts HTTP progress from a document request step into RUNNING SendDocumentEvents posted on
 * the session bus, addressed to the ticket's toAll recipients.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress

internal class SendDocumentAssetProgressListener(
    private val outer: SendDocumentRequestStep,
    private val args: SuccessParams<*>
) : (HttpProgress) -> Unit {

    override fun invoke(it: HttpProgress) {
        // When compose returns null this update is dropped and no event is posted.
        val progress = this.outer.outer.outer.progressComposer.compose(it) ?: return

        this.outer.outer.outer.outer.session.bus.post(
            SendDocumentEvent(
                this.outer.outer.outer.outer.ticket.toAll,
                args,
                PublishState.RUNNING,
                progress
            )
        )
    }

}
