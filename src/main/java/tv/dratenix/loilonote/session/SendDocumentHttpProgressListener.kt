/*
 * Converts HTTP progress reported during a document request into RUNNING SendDocumentEvents on the
 * session bus, sent to the ticket's toAll recipients.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress

internal class SendDocumentHttpProgressListener(
    private val outer: SendDocumentRequestStep,
    private val args: SuccessParams<*>
) : (HttpProgress) -> Unit {

    override fun invoke(it: HttpProgress) {
        // A null from compose drops this update, so no event is posted for it.
        val progress = this.outer.outer.outer.progressComposer.compose(it) ?: return

        this.outer.outer.outer.outer.session.bus.post(
            SendDocumentEvent(
                this.outer.outer.outer.outer.ticket.toAll,
                this.args,
                PublishState.RUNNING,
                progress
            )
        )
    }

}
