/*
 * Success step that turns a JSON array response into a list of strings by deferring
 * SubjectNamesCollector on the received params.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray
import tv.dratenix.promise.kotlin.defer

internal object SubjectNamesCallback: SuccessCallback<ResponseJsonArray, List<String>> {

	override fun run(params: SuccessParams<ResponseJsonArray>): Deferred<List<String>> = defer(SubjectNamesCollector(params))
}
