/*
 * Requests the free-notes list with the session's client and token, reads the response as a JSON
 * array, and ties the resulting promise to the incoming success parameters through get.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.getFreeNotes
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray

internal class FreeNotesLister: (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonArray> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>) =
        it.value.client.getFreeNotes(it.value.token).asJsonArray().promise()
            .get(it)
}
