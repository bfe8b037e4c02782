/*
 * Turns a submit ticket's document into its clips and uploads their assets, posting progress to
 * the session bus as RUNNING submit events. When the upload succeeds, control passes to
 * UploadSuccessCallback, and the whole chain resolves to Unit.
 */
package tv.dratenix.loilonote.session

import java.io.StringReader
import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.series.NodeUtils
import tv.dratenix.utils.ProgressComposer

internal class PromiseSubmitDocumentLambda(val core: UserSessionCore, val ticket: SubmitDocumentTicket, val courseChannel: AtomicReference<SafeCourseChannel?>) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(params: WhenParams): Deferred<Unit> {
        // The reader is closed by use. Only the first deserialized body is read, and the clips are
        // every node enumerated from that body's top node.
        val clips: List<Clip> = StringReader(this.ticket.document).use {
            NodeUtils.getTop(NoteSerializer.deserializeDocumentBody(this.core.context, false, it).first()).enumerateUntilEnd().toList()
        }
        // The composer starts at step 1 for the upload, and UploadSuccessCallback moves it to step
        // 2.
        val progressComposer = ProgressComposer(3)
        progressComposer.next(1)
        return this.core.promiseUploadAssetsInClips(
            clips,
            { progress ->
                progressComposer.compose(progress) ?.let {
                    this.core.bus.post(SubmitDocumentEvent(params, PublishState.RUNNING, it))
                }
            }
        ).succeeded(UploadSuccessCallback(this, progressComposer, clips, params)).exchange(Unit).get(params)
    }
}
