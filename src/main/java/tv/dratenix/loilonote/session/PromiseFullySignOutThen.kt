/*
 * Step of a then chain that ignores the value of the step before it. On the UI thread, it posts a
 * NotificationStatusEvent with NO_SESSION on the session core's bus. The post runs through getOn
 * with UserSession.NOTIFICATION_CLIENT and the incoming params as tag.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.NotificationStatus
import tv.dratenix.loilonote.model.NotificationStatusEvent
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Tagged
import tv.dratenix.promise.ThenCallback
import tv.dratenix.promise.ThenParams
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.promiseWhen

class PromiseFullySignOutThen<T>(
  private val session: UserSession
) : ThenCallback<T, Unit> {

  override fun run(params: ThenParams<T>): Deferred<Unit> {
    return promiseWhen {
      callOnUi {
        session.core.bus.post(NotificationStatusEvent(NotificationStatus.NO_SESSION))
      }
    }.getOn(UserSession.NOTIFICATION_CLIENT, params as Tagged)
  }
}
