/*
 * Receives submission-details results from LiveData, drops null ones, and posts
 * SubmissionDetailsUpdateTask to the UI thread to apply them.
 */
package tv.dratenix.loilonote.submission

import android.arch.lifecycle.Observer

import tv.dratenix.loilonote.model.SubmissionDetails
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

internal class SubmissionDetailsObserver(
	val fragment: SubmissionFragment
) : Observer<Result<SubmissionDetails>> {
	override fun onChanged(result: Result<SubmissionDetails>?) {
		result ?: return
		postOnUi(SubmissionDetailsUpdateTask(this, result))
	}
}
