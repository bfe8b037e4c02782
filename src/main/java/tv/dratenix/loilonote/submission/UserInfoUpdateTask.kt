/*
 * Applies a user-info result on the UI thread with the same guards as SubmissionDetailsUpdateTask:
 * nothing happens unless the fragment is resumed and the result isn't canceled.
 */
package tv.dratenix.loilonote.submission

import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.promise.Result

internal class UserInfoUpdateTask(
	private val observer: SubmissionFragmentOnActivityCreatedObserver,
	private val result: Result<Map<Long, UserInfo>>
) : () -> Unit {
	override fun invoke() {
		val fragment = this.observer.fragment
		if (!fragment.isResumed) {
			return
		}
		if (result.cancelToken.isCanceled) {
			return
		}

		// A failure is reported as an ExceptionEvent on the app bus, and viewSource stays
		// untouched.
		result.exception?.let { e ->
			if (fragment.listStatusViewModel?.hasRunning != true) {
				fragment.circleIndicator?.stop()
			}
			fragment.getDrateNixApp()?.busPost(ExceptionEvent(e))
			return
		}

		val userInfoMap = result.value

		if (fragment.listStatusViewModel?.hasRunning != true) {
			fragment.circleIndicator?.stop()
		}

		fragment.hostFragment?.viewSource?.also { viewSource ->
			viewSource.mergeUserInfoMap(userInfoMap)
			viewSource.handleItemsChanged()
		}
	}
}
