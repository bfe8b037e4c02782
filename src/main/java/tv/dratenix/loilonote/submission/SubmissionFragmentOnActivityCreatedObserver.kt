/*
 * Receives user-info maps keyed by Long from LiveData, drops null results, and posts
 * UserInfoUpdateTask to the UI thread.
 */
package tv.dratenix.loilonote.submission

import android.arch.lifecycle.Observer

import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

internal class SubmissionFragmentOnActivityCreatedObserver(
	val fragment: SubmissionFragment
) : Observer<Result<Map<Long, UserInfo>>> {
	override fun onChanged(result: Result<Map<Long, UserInfo>>?) {
		result ?: return
		postOnUi(UserInfoUpdateTask(this, result))
	}
}
