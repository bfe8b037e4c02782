/*
 * Calls getCoursesForTeacher with the client and token held in the success params and reads the
 * response as a plain string. The returned deferred comes from passing those same params to get.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.getCoursesForTeacher
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseString

// TODO これだけなら普通にメソッドで書いた方が良いかもしれない
internal object SameNameSubjectsRequest:
    (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseString>
{
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<ResponseString> =
        it.value.client.getCoursesForTeacher(it.value.token)
            .asString()
            .promise()
            .get(it)
}
