package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.napis.shareDocumentWithAll
import tv.dratenix.napis.shareDocumentWithIndividuals
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject

/**
 * Shares the zipped document with the whole course or with the ticket's recipients; both report
 * progress through the same composer, now in stage 3.
 */
internal class SendDocumentRequestStep(
    val outer: SendDocumentShareStep,
    private val documentFile: File,
    private val assetIds: Collection<String>
) : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonObject> {
    /**
     * Runs as a user function, so arguments.value carries the client and token for this call.
     */
    override fun invoke(arguments: SuccessParams<HttpClientAndToken>): Deferred<ResponseJsonObject> {
        val ticket = outer.outer.outer.ticket
        // The server is told one page per text clip.
        val pageCount = outer.outer.textClips.size
        return when {
            // toAll takes precedence, and sendTo is read only when it is false. Course-wide
            // sharing reports HTTP progress, while sharing with individuals reports per-asset
            // progress.
            ticket.toAll -> arguments.value.client.shareDocumentWithAll(arguments.value.token, ticket.courseId, pageCount, documentFile, assetIds, outer.resources, outer.annotations,
                SendDocumentHttpProgressListener(this, arguments)).asJsonObject().promise().get(arguments)
            else -> arguments.value.client.shareDocumentWithIndividuals(arguments.value.token, ticket.courseId, ticket.sendTo, pageCount, documentFile, assetIds, outer.resources, outer.annotations,
                SendDocumentAssetProgressListener(this, arguments)).asJsonObject().promise().get(arguments)
        }
    }
}
