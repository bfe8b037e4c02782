/*
 * Sends the document submission with a client and token supplied by the session. It uploads the
 * zipped clips, remote asset ids, thumbnails and annotations for the ticket's course and
 * submission number. Upload progress goes through SubmitHttpProgressLambda, and the call resolves
 * with the JSON response.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.submitDocument
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.utils.TempFile

internal class SubmitUploadLambda(
    val outer: SubmitZipCallback<*>,
    private val tempZipFile: TempFile,
    private val assets: Collection<String>) : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonObject> {
  override fun invoke(args: SuccessParams<HttpClientAndToken>): Deferred<ResponseJsonObject> {
    // Both client and token arrive as the value promiseRunUserFunction passes in.
    val client = args.value.client
    val token = args.value.token

    return client.submitDocument(
        token,
        /* courseId = */ outer.outer.outer.ticket.courseId,
        /* submissionNumber = */ outer.outer.outer.ticket.submissionNumber,
        /* numberOfClips = */ outer.outer.clips.size,
        tempZipFile.file(),
        assets,
        /* documentThumbnails = */ outer.documentThumbnails,
        /* annotations = */ outer.annotations,
        SubmitHttpProgressLambda(this, args)
    ).asJsonObject().promise().get(args)
  }
}
