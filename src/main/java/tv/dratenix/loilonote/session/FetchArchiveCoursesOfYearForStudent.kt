/*
 * Requests the student's archived courses with the session client and token and resolves with the
 * response as a JSON array.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.getArchivedCoursesForStudent
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray

internal object FetchArchiveCoursesOfYearForStudent: (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonArray> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>) =
        it.value.client.getArchivedCoursesForStudent(it.value.token).asJsonArray().promise().get(it)
}
