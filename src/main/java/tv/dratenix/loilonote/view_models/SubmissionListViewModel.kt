/*
 * Both public loaders build the same promise and differ only in going through submit or resubmit,
 * whose handling comes from LoaderViewModel. The promise resolves the user session, picks the
 * current course, fetches submissions with the given before and serverClock, and passes the
 * resulting SubmissionList to source on the UI thread.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import java.util.Date
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubmissionList
import tv.dratenix.loilonote.session.ServerClock
import tv.dratenix.loilonote.submission.SubmissionListViewSource
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.promiseSuccess

/**
 * Loads the submissions of the current course and appends them to [source].
 */
open class SubmissionListViewModel(application: Application) : LoaderViewModel(application) {
    /**
     * Every successful load, including the no-course case, calls append on this one instance.
     */
    val source = SubmissionListViewSource()

    fun loadListSubmissions(before: Long?, serverClock: ServerClock?) = submit { promise(before, serverClock) }

    fun reloadListSubmissions(before: Long?, serverClock: ServerClock?) = resubmit { promise(before, serverClock) }

    /**
     * Fails at once with SignedOutException when the application holds no user session, so neither
     * branch below runs without a session.
     */
    private fun promise(before: Long?, serverClock: ServerClock?): Promise<Unit> {
        val userSession = (getApplication() as DrateNixNoteApplication).userSession ?: return promiseFail(
            SignedOutException()
        )

        // Without a course there is nothing to fetch, so an empty list is appended instead.
        val courseId = userSession.courseChannel?.courseId ?: run {
            // Built locally without a server call, so its clock is the device's current Date with
            // a null second argument.
            val receivedSubmissionList = SubmissionList(
                true,
                true,
                ServerClock(Date(), null),
                emptyList(),
                null
            )

            // The cast relies on params.value being the SubmissionList given to promiseSuccess,
            // and callOnUi runs append on the UI thread.
            return promiseSuccess(receivedSubmissionList).then { params ->
                callOnUi<Unit> {
                    source.append(getApplication(), params.value as SubmissionList)
                }
            }
        }

        // Only a successful fetch reaches append, and a failed fetch has no handler here.
        return userSession.promiseListSubmissions(courseId, before, serverClock).succeeded { params ->
            callOnUi<Unit> {
                source.append(getApplication(), params.value as SubmissionList)
            }
        }
    }
}
