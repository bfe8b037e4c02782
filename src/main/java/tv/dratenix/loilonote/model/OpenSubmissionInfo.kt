/*
 * Keeps one course's open submissions behind a read-write lock and turns them into counts, a
 * summary message and a countdown text for display. Read-only members take the read lock for their
 * whole computation. Mutating methods first give up any read holds the current thread has, then
 * take the write lock and change the list or an entry. They take those read holds back before
 * releasing the write lock. updateState refreshes every entry against the server clock and drops
 * the ones that are no longer open.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.session.ServerClock
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock

class OpenSubmissionInfo(
    val courseId: Long,
    private val serverClock: ServerClock,
    private val submissions: ArrayList<OpenSubmission>
) {
    /**
     * Guards the list and the submitted and message fields of its entries that the methods below
     * change.
     */
    private val lock = ReentrantReadWriteLock()

    val count: Int
        get() {
            val readLock = lock.readLock().apply { lock() }
            try {
                return submissions.size
            } finally {
                readLock.unlock()
            }
        }

    val unsubmittedCount: Int
        get() {
            val readLock = lock.readLock().apply { lock() }
            try {
                return submissions.count { !it.submitted }
            } finally {
                readLock.unlock()
            }
        }

    fun getMessage(context: Context): String? {
        val readLock = lock.readLock().apply { lock() }
        try {
            val count = submissions.size
            // An empty list yields null, so there is no message to show.
            if (count <= 0) {
                return null
            }
            val unsubmittedCount = submissions.count { !it.submitted }
            // When every entry is submitted, the text names the first entry overall and counts all
            // the others; otherwise only unsubmitted entries are named and counted.
            if (unsubmittedCount <= 0) {
                val first = submissions.first()
                return when (count) {
                    1 -> first.message
                    else -> {
                        val restCount = count - 1
                        // Example: 12 entries, all submitted, gives restCount 11 and the plain
                        // "and others" string; 5 entries give restCount 4 and the less-than-10
                        // variant.
                        if (restCount < 10) {
                            context.getString(
                                R.string.submission_messages_and_others_less_than_10,
                                first.message,
                                restCount
                            )
                        } else {
                            context.getString(
                                R.string.submission_messages_and_others,
                                first.message,
                                restCount
                            )
                        }
                    }
                }
            }
            // unsubmittedCount is above zero here, so this predicate always finds a match.
            val first = submissions.first { !it.submitted }
            return when (unsubmittedCount) {
                1 -> first.message
                else -> {
                    val restCount = unsubmittedCount - 1
                    if (restCount < 10) {
                        context.getString(
                            R.string.submission_messages_and_others_less_than_10,
                            first.message,
                            restCount
                        )
                    } else {
                        context.getString(
                            R.string.submission_messages_and_others,
                            first.message,
                            restCount
                        )
                    }
                }
            }
        } finally {
            readLock.unlock()
        }
    }

    fun getCountDownText(context: Context): String? {
        val readLock = lock.readLock().apply { lock() }
        try {
            if (submissions.size <= 0) {
                return null
            }
            // Also null when every entry is already submitted.
            return submissions.firstOrNull { !it.submitted }?.getCountDownLongText(context)
        } finally {
            readLock.unlock()
        }
    }

    val isCompleted: Boolean
        get() {
            val readLock = lock.readLock().apply { lock() }
            try {
                // An empty list counts as completed.
                if (submissions.size <= 0) {
                    return true
                }
                return submissions.all { s -> s.submitted }
            } finally {
                readLock.unlock()
            }
        }

    fun notifySubmitted(submissionNumber: Long) {
        // Release read holds of this thread before taking the write lock, and restore them afterwards.
        val readLock = lock.readLock()
        // ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so taking the write
        // lock while this thread still holds reads would block forever. If the thread already
        // holds the write lock, the write lock is simply reentered and the reads stay.
        val readHoldCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 0 until readHoldCount) {
            readLock.unlock()
        }

        val writeLock = lock.writeLock().apply { lock() }
        try {
            // An unknown number changes nothing, and the finally block still restores the read
            // holds.
            val submission = submissions.firstOrNull { it.number == submissionNumber } ?: return
            submission.submitted = true
        } finally {
            // Taking the reads back while still holding the write lock is a permitted downgrade,
            // so no other writer can get in between.
            for (i in 0 until readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }

    fun updateMessage(submissionNumber: Long, message: String): Boolean {
        val readLock = lock.readLock()
        val readHoldCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 0 until readHoldCount) {
            readLock.unlock()
        }

        val writeLock = lock.writeLock().apply { lock() }
        try {
            // Returns true only when the text actually changed; an unknown number or the same text
            // gives false.
            val submission = submissions.firstOrNull { it.number == submissionNumber } ?: return false
            if (submission.message != message) {
                submission.message = message
                return true
            }
            return false
        } finally {
            for (i in 0 until readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }

    fun deleteSubmission(submissionNumber: Long): Boolean {
        val readLock = lock.readLock()
        val readHoldCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 0 until readHoldCount) {
            readLock.unlock()
        }

        val writeLock = lock.writeLock().apply { lock() }
        try {
            // Removes every entry with that number and reports whether any were removed.
            return submissions.removeAll { s -> s.number == submissionNumber }
        } finally {
            for (i in 0 until readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }

    fun updateState(): Boolean {
        val readLock = lock.readLock()
        val readHoldCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 0 until readHoldCount) {
            readLock.unlock()
        }

        val writeLock = lock.writeLock().apply { lock() }
        try {
            // Server time is read once, so every entry is judged against the same instant.
            val now = serverClock.serverNow
            // Entries to drop are collected first, because removing them inside the loop would
            // make the iterator throw ConcurrentModificationException.
            val delete = mutableListOf<OpenSubmission>()
            for (submission in submissions) {
                submission.updateState(now)
                if (!submission.isOpened) {
                    delete.add(submission)
                }
            }
            for (submission in delete) {
                submissions.remove(submission)
            }
            // True when at least one entry was dropped.
            return delete.size > 0
        } finally {
            for (i in 0 until readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }
}
