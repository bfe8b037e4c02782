/*
 * Turns a send ticket into a deferred result by deserializing the ticket's document text, casting
 * its top node to Clip, and passing the clips from enumerateUntilEnd to
 * promiseUploadAssetsInClips. Progress callbacks become SendDocumentEvent posts on the session
 * bus, and on success control continues in SendDocumentUploadStep, which receives the same
 * ProgressComposer.
 */
package tv.dratenix.loilonote.session

import java.io.StringReader
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.series.NodeUtils
import tv.dratenix.utils.ProgressComposer

internal class SendDocumentTask(val session: UserSessionCore, val ticket: SendDocumentTicket): (WhenParams) -> Deferred<Unit> {
    override fun invoke(entry: WhenParams): Deferred<Unit> {
        val node = StringReader(ticket.document).use { reader ->
            val document = NodeUtils.getTop(NoteSerializer.deserializeDocumentBody(session.context, false, reader).first())
            document as Clip
        }

        val textClips = node.enumerateUntilEnd().toList()

        // Three stages: assets, thumbnails, document
        val progress = ProgressComposer(3)
        progress.next(1)

        return session.promiseUploadAssetsInClips(textClips) { p ->
            progress.compose(p)?.also {
                session.bus.post(SendDocumentEvent(ticket.toAll, entry, PublishState.RUNNING, it))
            }
        }.succeeded(SendDocumentUploadStep(this, progress, textClips)).get(entry)
    }
}
