/*
 * Success callback that passes on only the body text of an HTTP string response, deferred.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.http.ResponseString
import tv.dratenix.promise.kotlin.defer

internal class NotOwnCourseByUserGroupTeacherCallback : SuccessCallback<ResponseString, String> by SuccessCallback({ params ->
  defer { params.value.body }
})
