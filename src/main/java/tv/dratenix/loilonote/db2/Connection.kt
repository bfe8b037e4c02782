/*
 * Runs a block inside a SQLite transaction on the OrmaDatabase's writable database, and commits it
 * unless the block throws. runInTransaction creates a Transaction, whose constructor begins the
 * transaction. If the block throws, the Transaction is marked failed before use closes it, so
 * close ends the transaction without calling setTransactionSuccessful and SQLite rolls the changes
 * back. The top-level helpers turn values into bind strings and throw when an insert or single-row
 * change reports an unexpected result.
 */
package tv.dratenix.loilonote.db2

import android.database.sqlite.SQLiteDatabase
import java.io.Closeable
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.support.LoiLog

/**
 * Special class as part which controls in transaction scope.
 *
 * Note:
 *    1. [Connection] instance MUST NOT be gracefully closed by itself.
 *    2. This class provides just three methods, [getOrma], [runInTransaction] (also called [transaction]), [close]
 */
class Connection(val orma: OrmaDatabase) : Closeable {
    inline fun <T> runInTransaction(func: () -> T): T = Transaction(orma).use {
        try {
            func()
        } catch (e: Throwable) {
            // Marking failure before use closes the Transaction is what prevents the commit, and
            // the original exception is then rethrown unchanged.
            it.notifyFailed()
            throw e
        }
    }

    inline fun <T> transaction(func: () -> T): T = runInTransaction(func)

    override fun close() {
        /* DO NOTHING */
    }

    class Transaction(orma: OrmaDatabase) : Closeable {
        private val db: SQLiteDatabase = orma.connection.writableDatabase

        private var isFailed: Boolean = false
        private var isClosed: Boolean = false

        init {
            LoiLog.v("Enter transaction.")
            db.beginTransaction()
            LoiLog.v("Begin transaction.")
        }

        fun notifyFailed() {
            isFailed = true
        }

        private fun commit() {
            LoiLog.v("Commit transaction.")
            db.setTransactionSuccessful()
            LoiLog.v("Leave transaction.")
        }

        override fun close() {
            // A second close does nothing, so endTransaction pairs with exactly one
            // beginTransaction.
            if (isClosed) return
            isClosed = true
            if (!isFailed) commit()
            LoiLog.v("End transaction.")
            db.endTransaction()
            LoiLog.v("Leave transaction.")
        }
    }
}

fun Any?.toBindableString() = when (this) {
    null -> null
    is Boolean -> when (this) {
        true -> "1"
        else -> "0"
    }
    else -> this.toString()
}

fun ensureInsert(expression: () -> Long): Long = expression().also { id ->
    if (id <= 0) throw RuntimeException("Failed to insert. ($id)")
}

fun ensureExecuteSingle(expression: () -> Int) {
    expression().also { count ->
        if (count != 1) throw RuntimeException("Failed to modify. ($count)")
    }
}
