/*
 * Requests the teacher's courses with the client and token from the params, reading the reply as
 * text and continuing from them.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.getCoursesForTeacher
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseString

internal class NotOwnCourseByUserGroupTeacherRequest
  : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseString> by {
    it.value.client.getCoursesForTeacher(it.value.token).asString()
    .promise().get(it)
}
