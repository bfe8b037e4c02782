/*
 * Promise when-step that runs OpenIncompatibleNoteGetter through callOnUi and gives it the target
 * course. The step parameter is ignored.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

internal class OpenIncompatibleNoteLambda(val session: UserSession, val course: Course) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(it: WhenParams) = callOnUi(OpenIncompatibleNoteGetter(this))
}
