/*
 * Success step for refreshed course info. It defers RefreshedCourseInfoSupplier with the received
 * params, and the same PortableCourseInfo it returns becomes this step's value.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class RefreshedCourseInfoCallback(internal val outer: RefreshCourseInfoFunction): SuccessCallback<PortableCourseInfo, PortableCourseInfo> {

	override fun run(params: SuccessParams<PortableCourseInfo>): Deferred<PortableCourseInfo> = defer(RefreshedCourseInfoSupplier(this, params))
}
