/*
 * Collects pointer events into a back map of per-id queues, and after a flip turns the front map
 * into a JSON array with each pointer's points packed little-endian and Base64-encoded. pushBack
 * holds the read lock and flip holds the write lock, so no swap happens while an event is being
 * added. The intended order is pushBack as needed, then flip, packFront and clearFront. clearFront
 * hands the emptied queues to a recycle bin, and later pushes reuse them.
 */
package tv.dratenix.loilonote.session

import android.support.v4.util.ArrayMap
import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import tv.dratenix.loilonote.ui.TrajectoryPointerEvent
import tv.dratenix.utils.ColorStringConverter
import tv.dratenix.utils.DoubleBuffered
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write

class TrajectoryPointerBuffer {
	private val lock = ReentrantReadWriteLock()

	private val recycleBin = ArrayDeque<ArrayDeque<TrajectoryPointerEvent>>()
	private val doubleBuffer = DoubleBuffered<ArrayMap<String, ArrayDeque<TrajectoryPointerEvent>>>().apply {
		setFront(ArrayMap())
		setBack(ArrayMap())
	}

	private val front get() = doubleBuffer.getFront()

	fun pushBack(event: TrajectoryPointerEvent) {
		lock.readLock().withLock {
			val back = doubleBuffer.getBack()
			// Reuses the id's queue, else a recycled one, else a new one. The bin has its own lock
			// because several callers can hold the read lock at once.
			val queue = back[event.id] ?: synchronized(recycleBin) { recycleBin.pollFirst() } ?: ArrayDeque()
			back[event.id] = queue
			queue.addLast(event)
		}
	}

	fun flip() {
		lock.write {
			doubleBuffer.flip()
		}
	}

	/**
	 * Emptied queues go to the recycle bin so that later pushBack calls can reuse them instead of
	 * allocating.
	 */
	fun clearFront() {
		front.forEach {
			it.value.clear()
			synchronized(recycleBin) { recycleBin.addLast(it.value) }
		}
		front.clear()
	}

	fun packFront(): JsonArray? {
		// Null is also returned below when no pointer had a known type.
		if (front.size <= 0) {
			return null
		}

		val result = JsonArray()

		front.forEach {
			val events = it.value
			val head = events.firstOrNull() ?: return@forEach

			val pointer = JsonObject()

			pointer.addProperty("id", head.id)
			pointer.addProperty("color", ColorStringConverter.colorToString(head.color))

			// Milliseconds become seconds: 1500 gives 1.5.
			pointer.addProperty("duration", head.durationMillis / 1000.0)

			// Only types 0 and 1 are written. Any other type skips this id, leaving it out of the
			// array.
			when (head.type) {
				0 -> {
					pointer.addProperty("type", "laserPointer")
					pointer.addProperty("radius", head.pivotRadius)
				}
				1 -> {
					pointer.addProperty("type", "spotlight")
					pointer.addProperty("pivotRadius", head.pivotRadius)
					pointer.addProperty("rangeRadius", head.rangeRadius)
				}
				else -> return@forEach
			}

			// Per point: x and y as floats, then mills * 10 as an int
			val buffer = ByteBuffer.allocate(4 * 3 * events.size)
						.order(ByteOrder.LITTLE_ENDIAN)

			// Twelve bytes per event, so three events fill the 36 bytes allocated.
			events.forEach { event ->
				buffer.putFloat(event.point.x)
				buffer.putFloat(event.point.y)
				// Truncated to an int after scaling, so mills of 25 is stored as 250.
				buffer.putInt((10 * event.point.mills).toInt())
			}

			val packedPoints = Base64.encodeToString(buffer.array(), Base64.NO_WRAP)

			pointer.addProperty("points", packedPoints)

			result.add(pointer)
		}

		if (result.size() <= 0) {
			return null
		}

		return result
	}

	/**
	 * Empties both maps and the bin under the write lock, so pushes and flips wait until the reset
	 * finishes.
	 */
	fun reset() {
		lock.write {
			doubleBuffer.getFront().clear()
			doubleBuffer.getBack().clear()
			recycleBin.clear()
		}
	}
}
