package tv.dratenix.loilonote.session

import java.io.StringReader
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.napis.shareDocumentWithAll
import tv.dratenix.napis.shareDocumentWithIndividuals
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.series.NodeUtils
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.TempFile

/**
 * Uploads a serialized document in three progress stages (assets, thumbnails, document), posting
 * RUNNING events, then shares it with the whole course or with listed recipients.
 */
internal class SendDocumentTask(private val core: UserSessionCore, private val ticket: SendDocumentTicket): (WhenParams) -> Deferred<Unit> {
    override fun invoke(entry: WhenParams): Deferred<Unit> {
        // Only the first deserialized item is used, and its top node must be a Clip or the cast
        // throws.
        val node = StringReader(ticket.document).use { reader ->
            val document = NodeUtils.getTop(NoteSerializer.deserializeDocumentBody(core.context, false, reader).first())
            document as Clip
        }

        // Every clip from the top node to the end is sent, so the counts below equal this list's
        // size.
        val textClips = node.enumerateUntilEnd().toList()

        // Three stages: assets, thumbnails, document
        val progress = ProgressComposer(3)
        progress.next(1)

        return core.promiseUploadAssetsInClips(textClips) { p ->
            progress.compose(p)?.also {
                core.bus.post(SendDocumentEvent(ticket.toAll, entry, PublishState.RUNNING, it))
            }
        }.succeeded { uploadAssetsResult ->
            progress.next(2)

            // Both are filled by the thumbnail stage and passed unchanged into the share call.
            val resources = ArrayList<Any?>(textClips.size)
            val annotations = MutableAnnotationLayerUploadPackage(textClips.size)

            core.promiseCreateUploadThumbnailOfClips(uploadAssetsResult, textClips, resources, annotations) { p ->
                progress.compose(p)?.also {
                    core.bus.post(SendDocumentEvent(ticket.toAll, uploadAssetsResult, PublishState.RUNNING, it))
                }
            }.succeeded { thumbnailsResult ->
                progress.next(3)

                // The author is set only after thumbnails are made and before zipping, so the
                // zipped document carries the ticket's author.
                textClips.forEach { it.author = ticket.author }

                // The temp file is pushed onto the asset stage's scope, which owns its cleanup.
                val tempFile = uploadAssetsResult.scope.push(TempFile(LocalFileManager.createTempFile(core.context, "document", SupportedMediaTypes.LOILONOTE_FRAGMENT_EXTENSION)))
                NoteSerializer.zipDocument(core.context, ticket.author, textClips, true, tempFile.file())

                val assetIds = listAssetRemoteIds(textClips)
                core.promiseRunUserFunction { arguments ->
                    when {
                        // Both branches report progress through the same composer, now in stage 3.
                        ticket.toAll -> shareDocumentWithAll(arguments.value.client, arguments.value.token, ticket.courseId, textClips.size, tempFile.file(), assetIds, resources, annotations) { p ->
                            progress.compose(p)?.also {
                                core.bus.post(SendDocumentEvent(ticket.toAll, arguments, PublishState.RUNNING, it))
                            }
                        }.asJsonObject().promise().get(arguments)
                        else -> shareDocumentWithIndividuals(arguments.value.client, arguments.value.token, ticket.courseId, ticket.sendTo, textClips.size, tempFile.file(), assetIds, resources, annotations) { p ->
                            progress.compose(p)?.also {
                                core.bus.post(SendDocumentEvent(ticket.toAll, arguments, PublishState.RUNNING, it))
                            }
                        }.asJsonObject().promise().get(arguments)
                    }
                }.succeeded {
                    // The share response is dropped; the task only signals completion.
                    deferSuccess(Unit)
                }.get(thumbnailsResult)
            }.get(uploadAssetsResult)
        }.get(entry)
    }
}
