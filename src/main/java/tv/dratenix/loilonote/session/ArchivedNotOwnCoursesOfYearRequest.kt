/*
 * Calls getArchivedAllCoursesInSchool with the client and token held in the success params and
 * reads the response as a JSON array. The returned deferred comes from passing those same params
 * to get.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.getArchivedAllCoursesInSchool
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray

// TODO これだけなら普通にメソッドで書いた方が良いかもしれない
internal object ArchivedNotOwnCoursesOfYearRequest:
    (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonArray>
{
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<ResponseJsonArray> =
        it.value.client.getArchivedAllCoursesInSchool(it.value.token)
            .asJsonArray()
            .promise()
            .get(it)
}
