/*
 * Keeps one Faye connection open for the session's course notification channels, as the body of a
 * repeated task. Each run groups the course subscriptions into one sink per channel name, waits
 * until the network is online, connects and subscribes every sink. It then drives a LoopTask with
 * four handlers: one reconciles subscription changes, one sends keep-alives, one passes received
 * messages to sinks and one reacts to offline events. The notification status follows each phase,
 * and an interrupt sends a disconnect while online before it propagates.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonArray
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import tv.dratenix.faye.FayeClient
import tv.dratenix.loilonote.model.NotificationStatus
import tv.dratenix.loilonote.util.concurrent.LoopTask
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.RepeatParams
import tv.dratenix.promise.Results
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal class ServeNotificationsRepeatBlock (private val outer: ServeNotificationsBody) :
    (RepeatParams) -> Deferred<Unit> {
  override fun invoke(it: RepeatParams) = defer {
    val index = it.index
    // Sinks live in a context pushed for this run; subscriptions that share one channel name share
    // one sink.
    val context = it.scope.push(CourseSubscriptionContext())

    // The flag is cleared before the list is read, so changes made after this point wake the
    // change handler below.
    outer.courseSubscriptions.resetChanged()
    for (channel in outer.courseSubscriptions) {
      val channels = context.subscriptions
      val sink = channels.getOrPut(channel.channel) {
        CourseChannelSink(outer.session, outer.networkAdapterAcceralator, channel.courseId)
      }
      sink.addChannel(channel)
      sink.resetState()
    }

    outer.session.networkStatus.awaitOnline()

    outer.session.notificationStatus = NotificationStatus.CONNECTING

    FayeClient.connect(outer.session.signedInUser.token.server.notificationUrl).use { client ->
      outer.session.notificationStatus = NotificationStatus.CONNECTED
      index.set(0)

      if (context.subscriptions.size > 0) {
        outer.session.notificationStatus = NotificationStatus.SUBSCRIBING

        for ((channelName, sink) in context.subscriptions) {
          client.subscribe(channelName)
          sink.subscribed = true
          sink.refreshCourseInfo()
        }

        outer.session.notificationStatus = NotificationStatus.SUBSCRIBED
      }

      try {
        val task = LoopTask()
        // Reconciles sinks with the current list: every channel is marked missing, channels still
        // present are unmarked or added, then missing channels are dropped and sinks left empty
        // are unsubscribed and closed.
        task.register { outer.courseSubscriptions.awaitChanged() }.then {
          for (sink in context.subscriptions.values) {
            sink.setMissingAllChannels()
          }

          val appendChannels = mutableListOf<SafeCourseChannel>()
          for (channel in outer.courseSubscriptions) {
            val sink = context.subscriptions[channel.channel]
            if (sink == null) {
              appendChannels.add(channel)
            } else {
              if (sink.containsChannel(channel)) {
                channel.missingInBackground = false
              } else {
                sink.addChannel(channel)
              }
            }
          }

          for (sink in context.subscriptions.values) {
            sink.removeMissingAllChannels()
          }

          // filter returns a copy of the map, so entries can be removed from the original inside
          // this loop.
          for ((topic, sink) in context.subscriptions.filter { (_, sink) -> sink.hasNoChannels }) {
            client.unsubscribe(topic)
            context.subscriptions.remove(topic)
            sink.close()
          }

          if (appendChannels.size > 0) {
            for (channel in appendChannels) {
              val channels = context.subscriptions
              val sink = channels.getOrPut(channel.channel) {
                CourseChannelSink(outer.session, outer.networkAdapterAcceralator, channel.courseId)
              }
              sink.addChannel(channel)
            }

            outer.session.notificationStatus = NotificationStatus.SUBSCRIBING

            // Only sinks created for new channel names are still unsubscribed, so existing sinks
            // are not subscribed twice.
            for ((topic, sink) in context.subscriptions.filter { (_, sink) -> sink.subscribed.not() }) {
              client.subscribe(topic)
              sink.subscribed = true
              sink.refreshCourseInfo()
            }

            outer.session.notificationStatus = NotificationStatus.SUBSCRIBED
          }

          if (context.subscriptions.size <= 0) {
            outer.session.notificationStatus = NotificationStatus.CONNECTED
          }
        }

        // Half the server keep-alive interval, clamped to 1 second .. 1 minute.
        val keepAlive = min(
            60000L,
            max(1000L, client.keepAliveIntervalMills / 2))

        // For example, an interval of 30000 ms sleeps 15000 ms, while 500 ms gives 250 and is
        // raised to 1000.
        task.register { TimeUnit.MILLISECONDS.sleep(keepAlive) }.then {
          LoiLog.d("Sending keep alive.")
          client.keepAlive()
        }

        task.register {
          try {
            Results.success(client.take())
          } catch (e: InterruptedException) {
            throw e
          } catch (e: Exception) {
            LoiLog.e("Error received.", e)
            Results.fail<JsonArray>(e)
          }
        }.then { result ->
          if (result.cancelToken.isCanceled.not()) {
            // Unless the run was canceled, a receive error is rethrown here, which ends this run
            // after use closes the client.
            val exception = result.exception
            if (exception != null) {
              throw exception
            }
            result.value.forEach { message ->
              message.safeAsJsonObject()?.let { json ->
                val notification = client.handleReceiveData(json)
                if (null != notification) {
                  // A notification whose channel has no sink is ignored.
                  context.subscriptions[notification.channel]?.handleNotifications(notification.data)
                }
              }
            }
          }
        }

        task.register { outer.onOfflineEvent.await() }.then { _ ->
          outer.session.networkStatus.ensureOnline()
        }

        task.loop(it.cancelToken)
      } catch (ex: InterruptedException) {
        // A disconnect is sent only while online, and the interrupt is then rethrown to the
        // caller.
        if (outer.session.networkStatus.isOnline) {
          client.disconnect()
        }
        throw ex
      }
    }
  }
}
