/*
 * Success step after course info is refetched for an unlock request. It defers
 * UnlockScreenSupplier, which stores the info and reports whether the screen is unlocked.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class UnlockScreenCallback(internal val outer: RequestUnlockScreenFunction): SuccessCallback<PortableCourseInfo, Boolean> {

	override fun run(params: SuccessParams<PortableCourseInfo>): Deferred<Boolean> = defer(UnlockScreenSupplier(this, params))
}
