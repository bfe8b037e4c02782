/*
 * Keeps a stack of undo actions recorded while work is in progress and runs them when closed,
 * unless commit has emptied the stack first. Actions are registered either as plain
 * RollbackObjects or as TemporaryObjects, which hand their wrapped value back to the caller. On
 * close, a database connection is opened and the actions are popped last-registered first. Each
 * action runs in its own transaction, and failures are logged rather than thrown, so the remaining
 * actions still run.
 */
package tv.dratenix.loilonote.db2

import java.io.Closeable
import java.util.ArrayDeque

import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.support.LoiLog

class IsolatedTransaction : Closeable {
    interface RollbackObject {
        fun rollback(connection: Connection)
    }

    /**
     * Holds a value plus removal callbacks; rollback runs each callback, in the order given,
     * against the connection's OrmaDatabase.
     */
    class TemporaryObject<T>(private val value: T, private vararg val removeObjects: (OrmaDatabase) -> Unit) : RollbackObject {
        /**
         * Lets a caller pass exactly one callback, which is spread into the vararg array.
         */
        constructor(value: T, removeObject: (OrmaDatabase) -> Unit) : this(value, *arrayOf(removeObject))

        override fun rollback(connection: Connection) {
            for (removeObject in removeObjects)
                removeObject(connection.orma)
        }


        companion object {
            fun <T> unsafeGetValue(obj: TemporaryObject<T>): T {
                return obj.value
            }
        }
    }

    private val rollbackStack = ArrayDeque<RollbackObject>()

    fun addRollbackObject(obj: RollbackObject) {
        rollbackStack.addLast(obj)
    }

    /**
     * Registers the object and returns its wrapped value, so the caller can use it straight away.
     */
    fun <T> addTemporaryObject(obj: TemporaryObject<T>): T {
        rollbackStack.addLast(obj)
        return TemporaryObject.unsafeGetValue(obj)
    }

    fun commit() {
        rollbackStack.clear()
    }

    override fun close() {
        // With nothing to undo, close returns without opening a connection.
        if (rollbackStack.isEmpty()) return
        try {
            Database.open().use { connection ->
                // Undo in reverse order of registration, each object in its own transaction.
                while (rollbackStack.isNotEmpty()) {
                    val obj = rollbackStack.pollLast()
                    try {
                        Connection.Transaction(connection.orma).use { transaction ->
                            try {
                                obj.rollback(connection)
                            } catch (e: Throwable) {
                                // Marks the transaction failed before the exception leaves the use
                                // block.
                                transaction.notifyFailed()
                                throw e
                            }
                        }
                    } catch (e: Exception) {
                        // Caught per object, so one failed undo does not stop the older ones from
                        // being undone.
                        LoiLog.w("Failed to rollback in isolated transaction.", e)
                    }
                }
            }
        } catch (e: Exception) {
            // Also covers a failure to open the connection itself.
            LoiLog.w("Failed to rollback in isolated transaction.", e)
        }
    }
}
