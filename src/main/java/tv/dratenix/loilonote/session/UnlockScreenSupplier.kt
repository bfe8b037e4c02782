/*
 * Imports the fetched info into the current course channel first, then returns true only when that
 * info says the screen is not locked. A still-locked screen yields false.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.promise.SuccessParams

internal class UnlockScreenSupplier(internal val outer: UnlockScreenCallback, internal val params: SuccessParams<*>): () -> Boolean {

	override fun invoke(): Boolean {
		val channel = this@UnlockScreenSupplier.outer.outer.currentCourse

		channel.importInfo(this@UnlockScreenSupplier.params.value as PortableCourseInfo)

		return !((this@UnlockScreenSupplier.params.value as PortableCourseInfo).isScreenLocked)
	}
}
