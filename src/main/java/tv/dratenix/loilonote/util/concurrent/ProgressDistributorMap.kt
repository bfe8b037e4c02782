/*
 * Fans progress reports out to every listener registered under the same string key. get registers
 * a listener and returns a distributor. Reporting through it calls every listener under that key,
 * the caller's own included. Closing removes only that listener, and the key's entry is dropped
 * once its last listener is gone. One lock-guarded map holds the per-key listener sets.
 */
package tv.dratenix.loilonote.util.concurrent

import android.support.v4.util.ArrayMap

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import tv.dratenix.promise.ProgressReporter

class ProgressDistributorMap<TProgress> {
	interface ProgressDistributor<TProgress>: ProgressReporter<TProgress>, Closeable

	private val map = ProgressReportersMap<TProgress>()

	fun get(key: String, reporter: (TProgress) -> Unit): ProgressDistributor<TProgress>
	{
		return SimpleProgressDistributor(map, key, reporter)
	}

	private class SimpleProgressDistributor<TProgress>(
		private val map: ProgressReportersMap<TProgress>,
		private val key: String,
		private val reporter: (TProgress) -> Unit
	): ProgressDistributor<TProgress> {
		/**
		 * Registers the listener right away and holds the key's set directly, not a lookup by key.
		 */
		private val distributor: ProgressReporter<TProgress> = map.get(key, reporter)
		private var isClosed: Boolean = false

		override fun report(progress: TProgress)
		{
			distributor.report(progress)
		}

		override fun close()
		{
			// A second close returns early, so the listener is removed only once.
			if (isClosed) {
				return
			}

			isClosed = true
			map.remove(key, reporter)
		}
	}

	private class ProgressReportersMap<TProgress> {
		/**
		 * Guards the ArrayMap, which is not thread-safe itself, against concurrent get and remove.
		 */
		private val lock: Lock = ReentrantLock()
		private val reportersMap: MutableMap<String, ProgressReporterSet<TProgress>> = ArrayMap()

		fun get(key: String, reporter: (TProgress) -> Unit): ProgressReporter<TProgress>
		{
			lock.withLock {
				var progressReporterSet = reportersMap[key]

				if (progressReporterSet == null) {
					progressReporterSet = ProgressReporterSet()
					reportersMap[key] = progressReporterSet
				}

				progressReporterSet.add(reporter)

				return progressReporterSet
			}
		}

		fun remove(key: String, reporter: (TProgress) -> Unit)
		{
			lock.withLock {
				val progressReporterSet = reportersMap[key] ?: return

				// Removal matches by equality of the function object. If one function was added
				// twice, the first close leaves one copy and the key stays.
				if (progressReporterSet.remove(reporter) <= 0) {
					reportersMap.remove(key)
				}
			}
		}
	}

	private class ProgressReporterSet<TProgress>: ProgressReporter<TProgress>
	{
		/**
		 * Copy-on-write lets listeners be added or removed while a report is iterating, with no
		 * exception.
		 */
		private val reporters = CopyOnWriteArrayList<(TProgress) -> Unit>()

		override fun report(progress: TProgress)
		{
			reporters.forEach { it(progress) }
		}

		fun add(reporter: (TProgress) -> Unit)
		{
			reporters.add(reporter)
		}

		fun remove(reporter: (TProgress) -> Unit): Int
		{
			reporters.remove(reporter)
			return reporters.size
		}
	}
}
