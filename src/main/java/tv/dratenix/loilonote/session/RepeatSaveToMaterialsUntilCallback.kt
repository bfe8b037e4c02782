/*
 * Decides, under saveMaterialsLock, whether a repeated save-to-materials loop should stop: it
 * answers false while saveMaterialsQueue still has an entry and true once it is empty.
 */
package tv.dratenix.loilonote.session

import kotlin.concurrent.withLock
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.UntilCallback
import tv.dratenix.promise.UntilParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog

internal class RepeatSaveToMaterialsUntilCallback<TIn>(
        private val session: UserSession) : UntilCallback {
    override fun run(params: UntilParams): Deferred<Boolean> =
        defer {
            session.saveMaterialsLock.withLock {
                if (session.saveMaterialsQueue.peek() != null) {
                    LoiLog.d("saveMaterialQueue has some remains. Continue to save to materials.")
                    false
                } else {
                    LoiLog.d("saveMaterialQueue has no material. Stop to save to materials.")
                    // Clearing the handle under the same lock as the empty check keeps the two
                    // consistent for any other code that takes this lock.
                    session.saveMaterialsHandle = null
                    true
                }
            }
        }
}
