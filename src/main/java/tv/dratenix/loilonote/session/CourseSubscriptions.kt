/*
 * Keeps a list of channels and sets a change event whenever one is added or actually removed;
 * awaitChanged blocks on that event and resetChanged clears it. Iteration walks a copy-on-write
 * snapshot, so it never sees later changes.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.CopyOnWriteArrayList

import tv.dratenix.promise.AutoResetEvent

class CourseSubscriptions : Iterable<SafeCourseChannel> {
    private val changedEvent = AutoResetEvent()
    private val list = CopyOnWriteArrayList<SafeCourseChannel>()

    fun addChannel(channel: SafeCourseChannel) {
        list.add(channel)
        changedEvent.set()
    }

    fun removeChannel(channel: SafeCourseChannel) {
        // remove returns false for an absent channel, so no change is signalled then.
        if (list.remove(channel)) {
            changedEvent.set()
        }
    }

    fun awaitChanged() {
        changedEvent.await()
    }

    fun resetChanged() {
        changedEvent.reset()
    }

    override fun iterator(): Iterator<SafeCourseChannel> = list.iterator()
}
