/*
 * Requests all courses in the school with the client and token from the params, reading the reply
 * as text.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.getAllCoursesInSchool
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseString

internal class NotOwnCourseBySubjectSchoolRequest
  : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseString> by {
    it.value.client.getAllCoursesInSchool(it.value.token).asString()
    .promise().get(it)
}
