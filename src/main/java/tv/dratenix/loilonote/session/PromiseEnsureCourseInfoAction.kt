/*
 * On the UI thread, yields the session's current course channel. If the channel is null because
 * course info has not been loaded, it throws CourseInfoNotLoadedException instead.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseInfoNotLoadedException
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

class PromiseEnsureCourseInfoAction(
  private val session: UserSession
) : (WhenParams) -> Deferred<SafeCourseChannel> {

  override fun invoke(it: WhenParams): Deferred<SafeCourseChannel> = callOnUi {
    session._courseChannel.get() ?: run { throw CourseInfoNotLoadedException() }
  }
}
