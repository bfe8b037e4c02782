/*
 * Uploads a rendered thumbnail file once an HTTP client and token are available. The request is
 * made without a response body, and its progress is ignored.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.uploadDocumentThumbnail
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseNoBody
import tv.dratenix.utils.TempFile

internal class UploadThumbnailWhen(
    private val owner: UploadThumbnailStep,
    private val thumbFile: TempFile
) : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseNoBody> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<ResponseNoBody> {
        val client = it.value.client
        val token = it.value.token

        // The document id and page index come from the step four owners up, and the generation
        // comes from the owning UploadThumbnailStep's data set.
        val documentId = owner.owner.owner.owner.documentId
        val pageIndex = owner.owner.owner.owner.pageIndex
        val generation = owner.dataSet.generation

        return client.uploadDocumentThumbnail(
            token,
            documentId,
            pageIndex,
            generation,
            thumbFile.file(),
            IgnoreHttpProgress
        )
            .noBody(true)
            .promise()
            .get(it)
    }
}
